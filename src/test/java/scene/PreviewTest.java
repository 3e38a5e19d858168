/*
 * Drives the preview screen under Robolectric. open goes through RecordTest's recording screen,
 * writes takes for one or both scenes and installs the finale clip, then builds PreviewActivity
 * from next(record) after the Preview click. It reads the controller's private pages and
 * currentPage by reflection. idle advances the main looper in 40 ms steps until a condition holds,
 * and every asynchronous step waits on it. Gallery is registered under the MediaStore authority,
 * so the encode's gallery inserts, file writes and updates land in its static rows and temp
 * directory. close tears down the preview and then RecordTest's screens.
 */
package scene;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import act.ActProjectsTest;
import activity.PreviewActivity;
import activity.RecordActivity;
import app.project.Project;
import app.project.ProjectManager;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.VideoPreviewController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import audio.AudioDecoder;
import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Act preview reel, its publish and its encode. */
public class PreviewTest extends StubTest {
    /**
     * Set by open and destroyed by close; it stays null in a test that never opens the screen,
     * which close checks for.
     */
    ActivityController<PreviewActivity> preview;
    /**
     * The activity's private controller, fetched by reflection so current() and reel() can read
     * its pages and currentPage.
     */
    VideoPreviewController controller;

    @After
    public void close() {
        // Pause, stop and destroy run in lifecycle order on the one controller this test built.
        if (preview != null) preview.pause().stop().destroy();
        // RecordTest keeps its screens in a static array, so a fresh instance's close still
        // destroys the main and recording screens that open created.
        new RecordTest().close();
    }

    /** Amy's project with takes for the first scene (or both), opened from the recording screen's Preview. */
    PreviewActivity open(boolean bothScenes) throws Exception {
        // Leaves a new online project current; the takes below are written at that project's video
        // paths.
        RecordActivity record = RecordTest.openRecord("amy", "pear");
        Project project = ProjectManager.getCurrent();
        // Loops over scene index 0, or 0 and 1. A scene with no take file is the one the second
        // test expects the reel to drop.
        for (int i = 0; i < (bothScenes ? 2 : 1); i++) {
            File take = new File(AppUtils.getStoragePath(project.getVideoPath(project.story.scenes.get(i))));
            // Ten 40 ms frames; registering the take lets the shadow media player and metadata
            // reader report its measured length.
            RecordTest.writeTake(take, 10);
            RecordTest.registerMedia(take);
        }
        // The reel ends on a Finale page, so the clip must be in storage and registered before the
        // preview builds its pages.
        installFinale();
        RecordTest.view(record, R.id.button_preview).performClick();
        // setup runs create, start and resume on the intent the Preview click produced.
        preview = Robolectric.buildActivity(PreviewActivity.class, next(record)).setup();
        // Gives the decor view a real 1280x800 size so touch coordinates such as x = 900 fall
        // inside the input view.
        RecordTest.layout(preview.get().getWindow().getDecorView(), 1280, 800);
        controller = ReflectionHelpers.getField(preview.get(), "controller");
        // The reel is built asynchronously; currentPage is null until the first page exists.
        idle(() -> current() != null);
        return preview.get();
    }

    /** The finale, as the splash screen leaves it in storage. */
    public static File installFinale() throws Exception {
        File finale = new File(AppUtils.getStoragePath("animu.mp4"));
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.animu)) {
            // REPLACE_EXISTING lets repeated installs overwrite an earlier copy.
            Files.copy(in, finale.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // registerMedia measures the mp4 with durationOf, so the shadow player reports the clip's
        // real length.
        RecordTest.registerMedia(finale);
        return finale;
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    public static void idle(BooleanSupplier condition) {
        // The 120 s deadline is wall-clock time, not looper time; once it passes, the assertion
        // fails the test with "timed out".
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the paused looper's clock on by 40 ms and runs every message due in
            // that span, so timed playback advances. The short sleep gives background threads real
            // time between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // BooleanSupplier loops can't throw checked exceptions, so the interrupt is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    BgmScene current() {
        // Null until the controller has loaded its first page.
        return ReflectionHelpers.getField(controller, "currentPage");
    }

    /**
     * The page names in the controller's order, for comparing against an expected list.
     */
    List<String> reel() {
        List<String> names = new ArrayList<>();
        for (BgmScene page : ReflectionHelpers.<List<BgmScene>>getField(controller, "pages"))
            names.add(page.sceneName);
        return names;
    }

    void touch(float... xs) {
        touch(preview.get().findViewById(R.id.view_input), xs);
    }

    /** A finger along y = 300 through the xs: a tap, or a fling. */
    public static void touch(View input, float... xs) {
        // All events share down time t, and event i is stamped t + i*10 ms. For touch(900, 700,
        // 500, 300) that gives DOWN at 900, MOVEs at 700 and 500, and UP at 300 after 30 ms: a
        // fast leftward swipe. Two equal xs give DOWN and UP in place, a tap. A single x sends
        // only DOWN, because the first index is checked first.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Arguments are down time, event time, action, x, y and meta state; y is fixed at 300.
            input.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], 300, 0));
        }
    }

    @Test
    public void reelStepsThroughItsPagesInOrder() throws Exception {
        open(true);
        // With takes for both scenes, both scene pages and both credit pages appear, and Closing
        // appears twice.
        List<String> order = Arrays.asList("Opening", "Scene 1", "To the pond", "Scene 2", "Closing",
                "Credit : Cow", "Credit : Duck", "Closing", "Finale");
        assertEquals(order, reel());
        View stopped = preview.get().findViewById(R.id.view_stopped), paused = preview.get().findViewById(R.id.view_paused);
        // Nothing plays yet, so the stopped overlay shows.
        assertEquals(View.VISIBLE, stopped.getVisibility());

        // A tap plays, a second one pauses.
        touch(600, 600);
        idle(() -> stopped.getVisibility() == View.INVISIBLE);
        touch(600, 600);
        idle(() -> paused.getVisibility() == View.VISIBLE);

        // A fling to the left moves on one page; past the last it is back at the first, stopped.
        for (int i = 1; i <= order.size(); i++) {
            BgmScene before = current();
            touch(900, 700, 500, 300);
            // Compares identity: the fling has taken effect once currentPage is a different page
            // object.
            idle(() -> current() != before);
            assertEquals(order.get(i % order.size()), current().sceneName);
        }
        // After the wrap, playback has stopped again.
        idle(() -> stopped.getVisibility() == View.VISIBLE);
        // A fling to the right goes back.
        touch(900, 700, 500, 300);
        idle(() -> "Scene 1".equals(current().sceneName));
        touch(300, 500, 700, 900);
        idle(() -> "Opening".equals(current().sceneName));
    }

    @Test
    public void sceneWithoutTakeIsLeftOutAndTheSwitchesChangeTheReel() throws Exception {
        PreviewActivity screen = open(false);
        // With only scene 0 recorded, Scene 2 and the Duck credit are gone, and only one Closing
        // sits before the credit.
        assertEquals(Arrays.asList("Opening", "Scene 1", "To the pond", "Closing", "Credit : Cow", "Closing", "Finale"), reel());
        List<BgmScene> pages = ReflectionHelpers.getField(controller, "pages");
        // project.json sits in the current project's folder, resolved through the storage path.
        File json = new File(AppUtils.getStoragePath(ProjectManager.getCurrent().path), "project.json");

        screen.findViewById(R.id.switch_subtitle).performClick();
        // The file is reread after each click, so this checks that the switch persisted "subtitle"
        // as true.
        assertTrue(new JSONObject(new String(Files.readAllBytes(json.toPath()))).getBoolean("subtitle"));
        // Index 1 is "Scene 1" in this seven-page reel; the switch sets that page's visible flag
        // at once.
        assertEquals(true, ReflectionHelpers.getField(pages.get(1), "visible"));
        screen.findViewById(R.id.switch_credit).performClick();
        assertTrue(new JSONObject(new String(Files.readAllBytes(json.toPath()))).getBoolean("creditName"));
        // Index 4 is "Credit : Cow", whose showName follows the credit switch.
        assertEquals(true, ReflectionHelpers.getField(pages.get(4), "showName"));
        assertEquals(screen.getString(R.string.credit_on), ((android.widget.TextView) screen.findViewById(R.id.label_credit)).getText().toString());
    }

    /** The device's gallery: a media provider that keeps the rows and the files written into them. */
    public static class Gallery extends ContentProvider {
        /**
         * Rows in insertion order; the row whose URI ends in n is rows.get(n - 1).
         */
        public static final List<ContentValues> rows = new ArrayList<>();
        public static File dir;
        /** Set, the gallery's files can't be opened, as on a full or failing storage. */
        public static boolean refuse;

        /**
         * Clears earlier rows and the refuse flag, and gives each install a new temp directory, so
         * a second install starts numbering at 1 again.
         */
        public static void install() throws Exception {
            rows.clear();
            refuse = false;
            dir = Files.createTempDirectory("gallery").toFile();
            Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        }

        public boolean onCreate() { return true; }

        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's ContentValues don't alter the row.
            rows.add(new ContentValues(values));
            // The new row's id is the 1-based row count: the first insert returns .../1, the
            // second .../2.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // With refuse set, every open fails as an unreadable file would, while insert and
            // update still succeed.
            if (refuse) throw new java.io.FileNotFoundException(uri.toString());
            // Row id n maps to dir/n.mp4; the file is created or truncated and opened write-only.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment() + ".mp4"),
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Turns the id back into an index ("2" gives rows.get(1)) and merges the new values,
            // for example IS_PENDING, into that row.
            rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).putAll(values);
            return 1;
        }

        /**
         * No reads are served: query returns null and delete removes nothing.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

        public String getType(Uri uri) { return "video/mp4"; }

        public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Test
    public void publishMarksTheProjectPublishedAndEncodeWritesTheReelIntoAnMp4AndTheGallery() throws Exception {
        // Only scene 0 has a take, so the reel is the seven-page one.
        PreviewActivity screen = open(false);
        Project project = ProjectManager.getCurrent();
        screen.findViewById(R.id.button_publish).performClick();
        // Publishing finishes asynchronously; the latest dialog's title turns to the published
        // string when done.
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && screen.getString(R.string.published).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The stub server's project for this user now carries the id the local project stores.
        assertEquals(project.serverId, ActProjectsTest.serverProject("amy").getInt("id"));
        assertTrue(ActProjectsTest.serverProject("amy").getBoolean("published"));
        // The scene-1 take was uploaded into the project's folder on the stub server.
        assertTrue(new File(stub.data, "files/" + project.folderId + "/1.mp4").exists());

        // Registered before the encode, so the app's MediaStore inserts reach Gallery.
        Gallery.install();
        List<BgmScene> pages = ReflectionHelpers.getField(controller, "pages");
        long frames = 0, millis = 0;
        for (BgmScene page : pages) {
            // Each page adds the ceiling of its duration over 40 ms: 1000 ms gives 25 frames and
            // 1001 ms gives 26. millis keeps the exact sum.
            frames += (page.getDuration() + 39) / 40;
            millis += page.getDuration();
        }
        // The device reads the finished file's length for the gallery row.
        File out = new File(AppUtils.getStoragePath("Published Video/video.mp4"));
        // The app reads the finished file's duration through MediaMetadataRetriever, so the output
        // URI is given millis in advance.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(out)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));

        screen.findViewById(R.id.button_encode).performClick();
        // The encode asks for confirmation first; the positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Video Published".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        long length = RecordTest.durationOf(out);
        // durationOf counts 40 ms frames, so the encoded length is exactly the frame total times
        // 40, and within 40 ms of the summed page durations.
        assertEquals(frames * 40, length);
        assertEquals(millis, length, 40);
        AudioDecoder audio = new AudioDecoder();
        audio.open(out.getPath(), 0);
        // 3528 samples per frame, the same count writeTake writes with each frame.
        assertEquals(frames * 3528, audio.getSamples().remaining());

        ContentValues row = Gallery.rows.get(0);
        // The single row from this encode: its relative path, the duration registered above, and
        // IS_PENDING cleared to 0.
        assertEquals("Movies/Moo-O", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertEquals(millis, (long) row.getAsLong(MediaStore.Video.Media.DURATION));
        assertEquals(0, (int) row.getAsInteger(MediaStore.Video.Media.IS_PENDING));
        // Gallery's 1.mp4 belongs to row 1 and has the same size as the encoded file.
        assertEquals(out.length(), new File(Gallery.dir, "1.mp4").length());

        // A gallery that can't be written: the error is shown and the entry is left unfinished.
        Gallery.refuse = true;
        // Kept so the wait below can tell a new dialog from the old one.
        AlertDialog published = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.button_encode).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the second insert and for a new dialog that isn't the progress dialog.
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != published && Gallery.rows.size() == 2
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals(screen.getString(R.string.error), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The second row was inserted but its file couldn't be opened, so IS_PENDING stays 1.
        assertEquals(1, (int) Gallery.rows.get(1).getAsInteger(MediaStore.Video.Media.IS_PENDING));
    }
}
