package media;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import activity.MainActivity;
import activity.SpeakActivity;
import activity.SpeakPreviewActivity;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.App;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.PreviewController;
import com.beltato.moooplus.StoryManager;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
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

import camera.StrokeRecorder;
import norvibex.Segment;
import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Speak (issue 7): a take per webcam segment, the preview stepping through the segments, and Encode. */
public class SpeakTest extends StubTest {
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private static final ContentValues gallery = new ContentValues();
    private static File galleryFile;

    @Before
    public void deviceMedia() {
        // The device's part: its player knows every file, SplashActivity's copy of the finale exists,
        // and the gallery is a provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        try (InputStream raw = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.animu)) {
            Files.copy(raw, new File(AppUtils.getStoragePath("animu.mp4")).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        registerDuration(AppUtils.getStoragePath("animu.mp4"));
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    @After
    public void close() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
    }

    @Test
    public void takesArePreviewedPublishedAndEncoded() throws Exception {
        assertEquals(null, speakProject("amy"));
        SpeakActivity speak = openSpeak("amy", "pear");
        JSONObject project = speakProject("amy"); // made on the server, which had none
        assertEquals("Hot Day.xml", project.getString("story_file"));
        ViewGroup rows = speak.findViewById(R.id.speak_view_scenepicker);
        assertEquals(2, rows.getChildCount()); // the cow's and the duck's webcam segments

        record(speak, rows, 0);
        // A segment with no take: the preview is refused.
        speak.findViewById(R.id.button_preview).performClick();
        assertEquals(speak.getString(R.string.incomplete_action), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertNull(shadowOf(speak).getNextStartedActivity());
        record(speak, rows, 1);
        speak.findViewById(R.id.button_preview).performClick();
        Intent preview = shadowOf(speak).getNextStartedActivity();
        assertEquals(SpeakPreviewActivity.class.getName(), preview.getComponent().getClassName());

        // The preview: the first segment waits stopped; a fling plays on through every segment.
        ActivityController<SpeakPreviewActivity> c = Robolectric.buildActivity(SpeakPreviewActivity.class, preview).setup();
        screens.add(c);
        SpeakPreviewActivity activity = c.get();
        layout(activity.getWindow().getDecorView(), 1280, 800);
        PreviewController player = ReflectionHelpers.getField(activity, "player");
        View stopped = activity.findViewById(R.id.view_stopped), input = activity.findViewById(R.id.view_input);
        run(() -> stopped.getVisibility() == View.VISIBLE && current(player) != null);
        List<String> shown = new ArrayList<>(Arrays.asList(current(player).name));
        fling(input);
        run(() -> {
            String name = current(player).name;
            if (!name.equals(shown.get(shown.size() - 1))) shown.add(name);
            return shown.size() == 6 && stopped.getVisibility() == View.VISIBLE;
        });
        assertEquals(Arrays.asList("Hot Day", "Cow", "Duck", "The pond", "Credits", "Hot Day"), shown);

        // Publish: the takes go up with the project folder, then the server publishes the project.
        activity.findViewById(R.id.button_publish).performClick();
        run(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.published)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(speakProject("amy").getBoolean("published"));
        String folder = project.getString("folder_id");
        assertTrue(new File(stub.data, "files/" + folder + "/1.mp4").isFile());
        assertTrue(new File(stub.data, "files/" + folder + "/2.mp4").isFile());
        // Encode: every segment goes into the working MP4, which is copied into the gallery.
        File video = new File(AppUtils.getStoragePath("Published Video/video.mp4"));
        long reel = 0;
        List<Segment> segments = ((App) App.getInstance()).norviBex.segments;
        for (Segment s : segments) reel += s.getDuration();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(reel));
        activity.encode(input);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Video Published".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        long frames = 0;
        for (Segment s : segments) frames += framesOf(s, (s.getDuration() + 39) / 40);
        assertEquals(frames, countFrames(video));
        assertEquals(reel, (long) gallery.getAsLong(MediaStore.Video.Media.DURATION));
        assertTrue(gallery.getAsString(MediaStore.Video.Media.DISPLAY_NAME).startsWith("Hot Day - "));
        assertEquals(video.length(), galleryFile.length());
    }

    @Test
    public void recordingsMoveFromAnOlderLocalProject() throws Exception {
        File old = new File(AppUtils.getStoragePath("Projects/Hot Day - Speak/recordings"));
        old.mkdirs();
        for (String take : new String[]{"1.mp4", "2.mp4"}) {
            AudioSink sink = new AudioSink();
            sink.start(new File(old, take).getPath(), 64, 48, 100000, true, false);
            sink.writeFrame(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 0);
            sink.finish();
        }
        SpeakActivity speak = openSpeak("ben", "plum");
        ViewGroup rows = speak.findViewById(R.id.speak_view_scenepicker);
        for (int i = 0; i < 2; i++)
            assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.image_check).getVisibility());
        assertTrue(!old.exists());
    }

    /** The user's Speak project of Hot Day on the server, or null. */
    private static JSONObject speakProject(String owner) throws Exception {
        JSONArray projects = stub.readJson("projects.json").getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject p = projects.getJSONObject(i);
            if (p.getString("name").equals("Hot Day - Speak") && p.getString("owner").equals(owner)) return p;
        }
        return null;
    }

    /** Opens Hot Day's Speak: the download, the server project, then the recording screen. */
    private SpeakActivity openSpeak(String user, String password) {
        StoryManager.getInstance().getLoadedStories().clear();
        login(user, password);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        RecyclerView stories = main.get().findViewById(R.id.recycler_story);
        waitFor(() -> stories.getAdapter().getItemCount() == 2);
        layout(stories, 1280, 2000);
        ((ViewGroup) stories.findViewHolderForAdapterPosition(0).itemView).getChildAt(0).performClick();
        waitFor(() -> main.get().findViewById(R.id.button_speak) != null);
        main.get().findViewById(R.id.button_speak).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("will be downloaded"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // An older local Speak of the story: its recordings are taken over.
            if (dialog != null && dialog.isShowing() && main.get().getString(R.string.existing_speak).equals(String.valueOf(shadowOf(dialog).getMessage())))
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null;
        });
        ActivityController<SpeakActivity> speak = Robolectric.buildActivity(SpeakActivity.class, next[0]).setup();
        screens.add(speak);
        layout(speak.get().getWindow().getDecorView(), 1280, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return speak.get();
    }

    /** Picks the row, records a second of camera frames after the countdown, and waits for the take. */
    private static void record(SpeakActivity speak, ViewGroup rows, int row) throws Exception {
        rows.getChildAt(row).performClick();
        speak.findViewById(R.id.button_record).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Camera camera = ReflectionHelpers.getField((StrokeRecorder) ReflectionHelpers.getField(speak, "webcam"), "camera");
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) (row == 0 ? 90 : 160));
        for (int i = 0; i < 25; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(40);
        }
        speak.findViewById(R.id.button_stoprecord).performClick();
        View check = rows.getChildAt(row).findViewById(R.id.image_check);
        waitFor(() -> check.getVisibility() == View.VISIBLE && speak.findViewById(R.id.button_record).isEnabled());
        String take = ReflectionHelpers.callInstanceMethod(((App) App.getInstance()).norviBex.segments.get(row + 1), "releaseLayers");
        registerDuration(take);
    }

    /** What the device's MediaMetadataRetriever would say of a real file. */
    private static void registerDuration(String path) {
        try {
            long ms = Math.round(FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path))).getVideoTrack().getMeta().getTotalDuration() * 1000);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The trailer stops where its video's frames run out; the other segments write every step. */
    private static long framesOf(Segment segment, long steps) throws Exception {
        if (!segment.getTypeLabel().equals("TRAILER"))
            return steps;
        FrameExtractor frames = new FrameExtractor();
        frames.open(AppUtils.getStoragePath("animu.mp4"));
        long n = 0;
        while (n < steps && frames.getFrameAt(n * 40) != null) n++;
        frames.release();
        return n;
    }

    private static long countFrames(File mp4) throws Exception {
        return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta().getTotalFrames();
    }

    private static Segment current(PreviewController player) {
        return ReflectionHelpers.getField(player, "currentScene");
    }

    /** Like waitFor, but lets the main looper's clock run with real time (the segments' tickers). */
    private static void run(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static void fling(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 600, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 300, 0));
    }

    private static void layout(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    /** The gallery (MediaStore) of the device: keeps the row and writes the copy to a file. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            gallery.clear();
            gallery.putAll(values);
            return Uri.withAppendedPath(uri, "1");
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                galleryFile = File.createTempFile("gallery", ".mp4");
                return ParcelFileDescriptor.open(galleryFile, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }
}
