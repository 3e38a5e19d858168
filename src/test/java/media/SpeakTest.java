/*
 * End-to-end Robolectric test of Speak, where a story's Speak is opened from the main screen and a
 * project is created on the stubbed server. Webcam takes are recorded per segment from synthetic
 * camera frames, and the preview screen steps through the reel before publishing and encoding.
 * deviceMedia sets up a media-info provider, the finale file and a gallery provider from
 * PreviewTest. Every ActivityController is kept in screens so that close() can tear it down.
 * openSpeak returns the recording screen, record fills one row's take, and current reads the
 * preview controller's segment by reflection. Further tests cover taking over an older local
 * project's recordings, a paused countdown, and a server that cannot make the project.
 */
package media;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import act.ActProjectsTest;
import activity.MainActivity;
import activity.SpeakActivity;
import activity.SpeakPreviewActivity;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.App;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.PreviewController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import camera.StrokeRecorder;
import norvibex.Segment;
import scene.PreviewTest;
import scene.RecordTest;
import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Speak: a take per webcam segment, the preview stepping through the segments, and Encode. */
public class SpeakTest extends StubTest {
    /**
     * Every controller built by a test, in build order, for close() to tear down. The countdown
     * test also pauses the last entry, which is the Speak screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The installed finale. Its duration caps the trailer's frame count in the encode check.
     */
    private File finale;

    @Before
    public void deviceMedia() throws Exception {
        // The device's part: its player knows every file, SplashActivity's copy of the finale exists,
        // and the gallery is a provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        finale = PreviewTest.installFinale();
        PreviewTest.Gallery.install();
    }

    @After
    public void close() {
        // Each screen is paused, stopped and destroyed after every test, even one that failed
        // halfway.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
    }

    @Test
    public void takesArePreviewedPublishedAndEncoded() throws Exception {
        // There is no project before Speak is opened, so the project read afterwards must have
        // been created by opening it.
        assertEquals(null, ActProjectsTest.serverProject("amy"));
        SpeakActivity speak = openSpeak("amy", "pear");
        JSONObject project = ActProjectsTest.serverProject("amy"); // made on the server, which had none
        assertEquals("Hot Day - Speak", project.getString("name"));
        assertEquals("Hot Day.xml", project.getString("story_file"));
        ViewGroup rows = speak.findViewById(R.id.speak_view_scenepicker);
        assertEquals(2, rows.getChildCount()); // the cow's and the duck's webcam segments

        // Only the first row gets a take at first, so the incomplete-preview refusal can be
        // checked before the second take.
        record(speak, rows, 0);
        // A segment with no take: the preview is refused.
        speak.findViewById(R.id.button_preview).performClick();
        assertEquals(speak.getString(R.string.incomplete_action), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertNull(shadowOf(speak).getNextStartedActivity());
        // With the second take every webcam row has one, and the preview is allowed.
        record(speak, rows, 1);
        speak.findViewById(R.id.button_preview).performClick();
        Intent preview = shadowOf(speak).getNextStartedActivity();
        assertEquals(SpeakPreviewActivity.class.getName(), preview.getComponent().getClassName());

        // The preview: the first segment waits stopped; a tap plays it, a fling plays on through every segment.
        ActivityController<SpeakPreviewActivity> c = Robolectric.buildActivity(SpeakPreviewActivity.class, preview).setup();
        screens.add(c);
        SpeakPreviewActivity activity = c.get();
        // A 1280x800 layout gives the views real sizes, so the touch points below, such as (600,
        // 600), fall inside the input view.
        RecordTest.layout(activity.getWindow().getDecorView(), 1280, 800);
        // The controller is a private field and is read by reflection; current() reads its segment
        // the same way.
        PreviewController player = ReflectionHelpers.getField(activity, "player");
        View stopped = activity.findViewById(R.id.view_stopped), input = activity.findViewById(R.id.view_input);
        // The wait also needs a current segment, because it can be null until the first one is
        // loaded.
        PreviewTest.idle(() -> stopped.getVisibility() == View.VISIBLE && current(player) != null);
        // Leaving the screen and coming back shows the first segment again.
        ViewGroup scene = activity.findViewById(R.id.view_scene);
        // Pausing and stopping, then starting and resuming, stands for leaving the screen and
        // coming back. The wait then needs the scene rebuilt with children.
        c.pause().stop();
        c.start().resume();
        PreviewTest.idle(() -> current(player) != null && scene.getChildCount() > 0);
        // shown records each distinct segment name in the order seen, starting from the one shown
        // after coming back.
        List<String> shown = new ArrayList<>(Arrays.asList(current(player).name));
        // A single tap plays the current segment and hides the stopped overlay.
        PreviewTest.touch(input, 600, 600);
        PreviewTest.idle(() -> stopped.getVisibility() == View.INVISIBLE);
        // The extra argument makes this touch the fling from x 900 toward x 200 at y 600.
        PreviewTest.touch(input, 900, 600, 200);
        // A name is appended only when it differs from the last one, so a segment polled many
        // times counts once. Six entries with the stopped overlay back end the wait.
        PreviewTest.idle(() -> {
            String name = current(player).name;
            if (!name.equals(shown.get(shown.size() - 1))) shown.add(name);
            return shown.size() == 6 && stopped.getVisibility() == View.VISIBLE;
        });
        // The reel wraps back to its first segment and stops there.
        assertEquals(Arrays.asList("Hot Day", "Cow", "Duck", "The pond", "Credits", "Hot Day"), shown);
        // A segment paused, then left by a fling and flung back to, plays on to the end of the reel.
        for (String paused : new String[]{"The pond", "Credits"}) {
            PreviewTest.touch(input, 600, 600);
            PreviewTest.idle(() -> stopped.getVisibility() == View.INVISIBLE);
            PreviewTest.touch(input, 900, 600, 200);
            PreviewTest.idle(() -> current(player).name.equals(paused));
            boolean pond = paused.equals("The pond");
            // The pond's layout hides one of its layers.
            int hidden = 0;
            // The count runs only for the pond. For Credits the loop never enters and hidden stays
            // 0.
            for (int i = 0; pond && i < scene.getChildCount(); i++)
                if (scene.getChildAt(i).getVisibility() == View.INVISIBLE) hidden++;
            assertEquals(pond ? 1 : 0, hidden);
            PreviewTest.touch(input, 600, 600);
            PreviewTest.idle(() -> activity.findViewById(R.id.view_paused).getVisibility() == View.VISIBLE);
            // For the pond the first fling goes 900 to 200 and the return fling 200 to 900. For
            // Credits the two are swapped, so it leaves backwards and comes back forwards.
            PreviewTest.touch(input, pond ? 900 : 200, 600, pond ? 200 : 900);
            PreviewTest.idle(() -> !current(player).name.equals(paused));
            PreviewTest.touch(input, pond ? 200 : 900, 600, pond ? 900 : 200);
            PreviewTest.idle(() -> current(player).name.equals(paused));
            // Back on the paused segment, the reel keeps playing until it wraps and stops on the
            // first segment.
            PreviewTest.idle(() -> current(player).name.equals("Hot Day") && stopped.getVisibility() == View.VISIBLE);
        }
        // At the end, a fling only moves on to the Cow: no take plays under the stopped overlay.
        PreviewTest.touch(input, 900, 600, 200);
        PreviewTest.idle(() -> current(player).name.equals("Cow"));
        // The Segment's own player field, read by reflection, is null for the Cow.
        assertNull(ReflectionHelpers.getField(current(player), "player"));
        // Two more seconds of main-looper time show that the stopped reel does not advance on its
        // own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Cow", current(player).name);
        assertEquals(View.VISIBLE, stopped.getVisibility());

        // Publish: the takes go up with the project folder, then the server publishes the project.
        activity.findViewById(R.id.button_publish).performClick();
        // The publish finishes after the click, so the wait polls for an alert titled with the
        // published string instead of checking once.
        PreviewTest.idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.published)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(ActProjectsTest.serverProject("amy").getBoolean("published"));
        // The takes are stored under the project's folder_id as 1.mp4 and 2.mp4, one for each
        // webcam row.
        String folder = project.getString("folder_id");
        assertTrue(new File(stub.data, "files/" + folder + "/1.mp4").isFile());
        assertTrue(new File(stub.data, "files/" + folder + "/2.mp4").isFile());
        // Encode: every segment goes into the working MP4, which is copied into the gallery.
        File video = new File(AppUtils.getStoragePath("Published Video/video.mp4"));
        // reel is the sum of every segment's duration. It is registered as the encoded file's
        // metadata duration, and the gallery row is later checked against it.
        long reel = 0;
        List<Segment> segments = ((App) App.getInstance()).norviBex.segments;
        for (Segment s : segments) reel += s.getDuration();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(reel));
        // The encode button is matched by its text among the window's touchables, and each match
        // is clicked.
        for (View button : activity.getWindow().getDecorView().getTouchables())
            if (button instanceof Button && ((Button) button).getText().toString().equals(activity.getString(R.string.speak_encode)))
                button.performClick();
        // The positive button confirms the prompt that the encode button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PreviewTest.idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Video Published".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The trailer stops where its video's frames run out; the other segments write every step.
        long frames = 0, trailer = RecordTest.durationOf(finale) / 40;
        for (Segment s : segments) {
            long steps = (s.getDuration() + 39) / 40;
            frames += s.getTypeLabel().equals("TRAILER") ? Math.min(steps, trailer) : steps;
        }
        // The encoded video lasts a whole number of 40 ms steps.
        assertEquals(frames * 40, RecordTest.durationOf(video));
        // The gallery row carries the reel's total from the metadata, not the step-rounded video
        // length.
        ContentValues row = PreviewTest.Gallery.rows.get(0);
        assertEquals(reel, (long) row.getAsLong(MediaStore.Video.Media.DURATION));
        assertTrue(row.getAsString(MediaStore.Video.Media.DISPLAY_NAME).startsWith("Hot Day - "));
        // The gallery copy has the same byte length as the working MP4.
        assertEquals(video.length(), new File(PreviewTest.Gallery.dir, "1.mp4").length());

        // A gallery that can't be written: the error is shown, not the published message.
        PreviewTest.Gallery.refuse = true;
        AlertDialog published = ShadowAlertDialog.getLatestAlertDialog();
        for (View button : activity.getWindow().getDecorView().getTouchables())
            if (button instanceof Button && ((Button) button).getText().toString().equals(activity.getString(R.string.speak_encode)))
                button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait needs an alert other than published that is not a progress dialog, together
        // with a second gallery row.
        PreviewTest.idle(() -> ShadowAlertDialog.getLatestAlertDialog() != published && PreviewTest.Gallery.rows.size() == 2
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals(activity.getString(R.string.error), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void recordingsMoveFromAnOlderLocalProject() throws Exception {
        // A previous local project of the same name holds two one-second takes before Speak is
        // opened.
        File old = new File(AppUtils.getStoragePath("Projects/Hot Day - Speak/recordings"));
        old.mkdirs();
        for (String take : new String[]{"1.mp4", "2.mp4"})
            RecordTest.writeTake(new File(old, take), 1);
        // openSpeak accepts the existing-speak prompt, which takes these recordings into the new
        // project.
        SpeakActivity speak = openSpeak("ben", "plum");
        ViewGroup rows = speak.findViewById(R.id.speak_view_scenepicker);
        for (int i = 0; i < 2; i++)
            assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.image_check).getVisibility());
        // The takes were moved rather than copied, so the old folder is gone.
        assertTrue(!old.exists());
    }

    @Test
    public void aCountdownPausedAndResumedCountsOnceToZero() throws Exception {
        SpeakActivity speak = openSpeak("amy", "pear");
        ViewGroup rows = speak.findViewById(R.id.speak_view_scenepicker);
        rows.getChildAt(0).performClick();
        speak.findViewById(R.id.button_record).performClick();
        // 1.5 s into the countdown, before it ends, the screen is paused and resumed. Ten more
        // seconds then run, and the label must end at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        android.widget.TextView seconds = speak.findViewById(R.id.countdown_label_second);
        screens.get(screens.size() - 1).pause().resume(); // the user leaves and comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("0", seconds.getText().toString());
    }

    @Test
    public void aSpeakProjectTheServerCannotMakeClosesItsDialog() throws Exception {
        assertTrue(new File(stub.data, "projects.json.part").mkdir()); // the server can no longer store projects
        screens.add(ActProjectsTest.storyAction("amy", "pear", R.id.button_speak));
        // screens.get(0) is the main screen just added, as this test builds no other controller.
        String message = screens.get(0).get().getString(R.string.download_project);
        // The download progress dialog must end up dismissed rather than left showing after the
        // server fails.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Opens Hot Day's Speak: the download, the server project, then the recording screen. */
    private SpeakActivity openSpeak(String user, String password) {
        ActivityController<MainActivity> main = ActProjectsTest.storyAction(user, password, R.id.button_speak);
        screens.add(main);
        // A one-element array lets the lambda hand out the started intent, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // Each poll first answers a showing existing-speak prompt, then checks whether the main
        // screen has started the next activity.
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // An older local Speak of the story: its recordings are taken over.
            if (dialog != null && dialog.isShowing() && main.get().getString(R.string.existing_speak).equals(String.valueOf(shadowOf(dialog).getMessage())))
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null;
        });
        // The recording screen is built from the very intent the main screen started.
        ActivityController<SpeakActivity> speak = Robolectric.buildActivity(SpeakActivity.class, next[0]).setup();
        screens.add(speak);
        // The layout comes before idling, so the scene picker rows are measured when posted work
        // runs.
        RecordTest.layout(speak.get().getWindow().getDecorView(), 1280, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return speak.get();
    }

    /** Picks the row, records a second of camera frames after the countdown, and waits for the take. */
    private static void record(SpeakActivity speak, ViewGroup rows, int row) throws Exception {
        rows.getChildAt(row).performClick();
        speak.findViewById(R.id.button_record).performClick();
        // Four seconds of looper time let the countdown run out before any frames are fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The camera is the private camera of the private StrokeRecorder webcam field, both read
        // by reflection.
        Camera camera = ReflectionHelpers.getField((StrokeRecorder) ReflectionHelpers.getField(speak, "webcam"), "camera");
        // 640*480*3/2 bytes is one NV21 preview frame: a full luma plane plus a half-size chroma
        // plane. Each row uses its own fill value, so the two takes differ.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) (row == 0 ? 90 : 160));
        // 25 frames 40 ms apart in real time make about one second of recording.
        for (int i = 0; i < 25; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(40);
        }
        speak.findViewById(R.id.button_stoprecord).performClick();
        View check = rows.getChildAt(row).findViewById(R.id.image_check);
        // The row's check mark and a re-enabled record button together mark the take as saved.
        waitFor(() -> check.getVisibility() == View.VISIBLE && speak.findViewById(R.id.button_record).isEnabled());
        // The row's segment sits one index later, because the reel's first segment has no row.
        String take = ReflectionHelpers.callInstanceMethod(((App) App.getInstance()).norviBex.segments.get(row + 1), "getWebcamPath");
        // The take file is registered through RecordTest so that later media reads of it find its
        // data.
        RecordTest.registerMedia(new File(take));
    }

    private static Segment current(PreviewController player) {
        // currentScene is private to PreviewController. It can be null before a segment is loaded,
        // which is why the waits check it.
        return ReflectionHelpers.getField(player, "currentScene");
    }
}
