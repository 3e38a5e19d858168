/*
 * Exercises the recording screen under Robolectric against a stub server. Helpers copy the story
 * from stubs/data into storage and register every wav, mp3 and mp4 with the shadow media player
 * and metadata retriever. They build the main and recording activities into the static screens
 * array and feed synthetic NV21 frames through the shadow camera's preview callback. writeTake and
 * durationOf write and measure takes with the app's own AudioSink and FrameExtractor; PreviewTest
 * reuses them along with openRecord, registerMedia and layout. close destroys every kept screen
 * and resets the array.
 */
package scene;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.widget.ImageView;

import activity.MainActivity;
import activity.RecordActivity;
import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectService;
import app.project.ProjectManager;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.ImageItem;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.StoryEntry;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import camera.StrokeRecorder;
import layers.ImageLayer;
import layers.Layer;
import media.AudioSink;
import media.FrameExtractor;
import testing.StubTest;
import upload.VideoUploader;
import video.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Act recording screen. */
public class RecordTest extends StubTest {
    /**
     * Slot 0 holds the main screen and slot 3 the recording screen. The array is static, so close
     * on any instance tears them down.
     */
    static ActivityController<?>[] screens = new ActivityController<?>[4];

    @After
    public void close() {
        for (ActivityController<?> c : screens) {
            // Every stored controller goes through pause, stop and destroy in that order.
            if (c != null) c.pause().stop().destroy();
        }
        // A fresh array, so a later close never destroys the same controller twice.
        screens = new ActivityController<?>[4];
    }

    public static void layout(View view, int w, int h) {
        // EXACTLY specs force the given size, for example 1280x800, and layout places the tree at
        // (0, 0).
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    /** Hot Day's act as the story download leaves it in storage. */
    static StoryEntry installStory() throws Exception {
        File stories = new File(AppUtils.getStorageDir(), "Stories");
        stories.mkdirs();
        // copy skips files that already exist, so installing again keeps the earlier copies.
        copy(new File("stubs/data/stories/Hot Day.xml"), new File(stories, "Hot Day.xml"));
        copy(new File("stubs/data/stories/Hot Day"), new File(stories, "Hot Day"));
        // Registers the story directory recursively, so its sounds and videos report durations.
        registerMedia(new File(stories, "Hot Day"));
        // Refers to the story by its XML path relative to the storage directory.
        return new StoryEntry("Stories/Hot Day.xml");
    }

    /** The device's media player and metadata reader know the story's sound and video files (Robolectric's replay only what is registered). */
    public static void registerMedia(File file) throws Exception {
        if (file.isDirectory()) {
            for (String name : file.list()) registerMedia(new File(file, name));
        } else if (file.getName().matches(".*\\.(wav|mp3|mp4)")) {
            // An mp4 gets its measured length. wav and mp3 files get a fixed 300 ms.
            long duration = file.getName().endsWith(".mp4") ? durationOf(file) : 300;
            // MediaInfo takes the duration and a preparation delay of 0, so prepare completes at
            // once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        }
    }

    /** The real length of an mp4, read with the app's FrameExtractor. */
    public static long durationOf(File mp4) throws Exception {
        // Probes frames at 0, 40, 80 … ms until one is null. Ten readable frames give 400 ms; a
        // file with no frame at 0 gives 0.
        FrameExtractor frames = new FrameExtractor();
        frames.open(mp4.getPath());
        long ms = 0;
        while (frames.getFrameAt(ms) != null) ms += 40;
        frames.release();
        return ms;
    }

    static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            // Recurses through directories, creating each destination folder first.
            for (String name : from.list()) copy(new File(from, name), new File(to, name));
        } else if (!to.exists()) {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /** The user's new online project of Hot Day (as ProjectListActivity makes it), the app's main screen, and the recording screen. */
    static RecordActivity openRecord(String user, String password) throws Exception {
        login(user, password);
        StoryEntry story = installStory();
        // The project is named after the user with " - test", for the installed story's XML.
        ProjectInfo info = ProjectService.getInstance().createProject(user + " - test", story.storyId + ".xml");
        info.story = story;
        // The loaded project becomes current before any screen is built, since the screens read
        // it.
        ProjectManager.setCurrent(ProjectManager.getInstance().loadProject(info));
        // Only created, not started, as the screen beneath the recording one.
        screens[0] = Robolectric.buildActivity(MainActivity.class).create();
        return openRecord();
    }

    static RecordActivity openRecord() {
        // setup brings the recording screen to resumed; the idle afterwards runs the work it
        // posted.
        ActivityController<RecordActivity> record = Robolectric.buildActivity(RecordActivity.class).setup();
        screens[3] = record;
        layout(record.get().getWindow().getDecorView(), 1280, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return record.get();
    }

    /** Feeds 640x480 NV21 camera frames: a skin-coloured face on blue, or blue only. */
    static void feed(RecordActivity record, boolean face, int frames) throws Exception {
        // NV21 holds a 640x480 Y plane (307200 bytes) followed by interleaved V/U pairs at half
        // resolution, 460800 bytes in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Inside an ellipse centred at (320, 240) with half-axes 120 by 160; with face
                // false no pixel counts as skin.
                boolean skin = face && Math.pow((x - 320) / 120.0, 2) + Math.pow((y - 240) / 160.0, 2) <= 1;
                nv21[y * 640 + x] = (byte) (skin ? 180 : 41);
                // One V/U pair per 2x2 block, so chroma is written only at even x and y.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Row y>>1 of the chroma plane is 640 bytes, or 320 pairs, and even x is
                    // already the pair's offset. For example x = 10, y = 4 gives 307200 + 1280 +
                    // 10 = 308490.
                    int uv = 640 * 480 + (y >> 1) * 640 + x;
                    nv21[uv] = (byte) (skin ? 150 : 110);     // V
                    nv21[uv + 1] = (byte) (skin ? 110 : 240); // U
                }
            }
        }
        // The camera is reached through the recorder's private fields.
        StrokeRecorder recorder = ReflectionHelpers.getField(record, "webcamView");
        Camera camera = ReflectionHelpers.getField(recorder, "camera");
        for (int i = 0; i < frames; i++) {
            // The same buffer goes in every time. The sleep and idle let each frame's posted
            // main-thread work run before the next.
            shadowOf(camera).invokePreviewCallback(nv21);
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static View view(RecordActivity record, int id) {
        return record.findViewById(id);
    }

    @Test
    public void sceneIsRecordedPlayedAndSaved() throws Exception {
        RecordActivity record = openRecord("amy", "pear");
        ViewGroup cells = record.findViewById(R.id.view_scenepicker);
        assertEquals(3, cells.getChildCount()); // scene 1, the cutscene, scene 2
        Project project = ProjectManager.getCurrent();
        File take = new File(AppUtils.getStoragePath(project.getVideoPath(project.story.scenes.get(0))));

        // Record: the 3-2-1 countdown, then the camera's frames go into the take.
        view(record, R.id.button_record).performClick();
        // The first idle shows the countdown fragment; four seconds of looper time run it out.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(record.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(null, record.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        // Twelve face frames, one per expected track entry.
        feed(record, true, 12);
        view(record, R.id.button_stoprecord).performClick();
        // Recording ends asynchronously; the record button returns once the take is written.
        waitFor(() -> view(record, R.id.button_record).isEnabled() && take.exists());
        FrameExtractor frames = new FrameExtractor();
        frames.open(take.getPath());
        int pixel = frames.getFrameAt(0).bitmap.getPixel(9, 9); // the camera's blue
        assertEquals(0, Color.red(pixel), 40);
        assertEquals(255, Color.blue(pixel), 40);
        frames.release();
        String track = new String(Files.readAllBytes(new File(take.getPath().replace(".mp4", ".xml")).toPath()));
        // Splitting on "<frame " yields one more piece than there are entries, so 12 entries means
        // one per fed frame.
        assertEquals(12, track.split("<frame ").length - 1);
        assertTrue(track.contains("valid=\"1\""));
        VideoPlayer reel = new VideoPlayer(null); // frame 0 comes before the track's first entry, and takes its quad
        reel.open(take.getPath(), take.getPath().replace(".mp4", ".xml"));
        assertTrue(reel.frameAt(0).quad.valid);
        reel.release();
        // The first cell's check mark now shows that scene 1 has a take.
        assertEquals(View.VISIBLE, ((ViewGroup) cells.getChildAt(0)).findViewById(R.id.cell_scene_image_check).getVisibility());

        // Play: the take's frames come back through the scene, then the controls return.
        ImageView snapshot = record.findViewById(R.id.view_webcam2);
        view(record, R.id.button_play).performClick();
        // The snapshot view gets a drawable once playback reaches it; the play button returning
        // marks the end.
        waitFor(() -> snapshot.getDrawable() != null);
        waitFor(() -> view(record, R.id.button_play).getVisibility() == View.VISIBLE);
        // Save: the project folder goes up to the stub's file server.
        view(record, R.id.button_save).performClick();
        File uploaded = new File(stub.data, "files/" + project.folderId + "/1.mp4");
        File uploadedTrack = new File(stub.data, "files/" + project.folderId + "/1.xml");
        // Upload is asynchronous; the copy must match the local take's length, and its XML track
        // must exist too.
        waitFor(() -> uploaded.exists() && uploaded.length() == take.length() && uploadedTrack.exists());
    }

    /** A take of the camera's frames as the recorder writes it: mp4 (AudioSink) and its XML track. */
    public static void writeTake(File mp4, int frames) throws Exception {
        AudioSink sink = new AudioSink();
        sink.start(mp4.getPath(), 640, 480, AppUtils.maxBytes, true, true);
        StringBuilder track = new StringBuilder("<track>\n");
        for (int i = 0; i < frames; i++) {
            // A fresh blue 640x480 bitmap for each frame.
            Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            // 3528 silent samples go in before each frame; PreviewTest's sample count relies on
            // this.
            sink.writeAudio(new short[3528]);
            // Frame i is stamped at i*40 ms, the same step durationOf probes with.
            sink.writeFrame(frame, i * 40);
            // t is in seconds (i*0.04). Every entry is valid and carries the same corner points.
            track.append("<frame t=\"" + i * 0.04f + "\" valid=\"1\" x1=\"0.3\" y1=\"0.2\" x2=\"0.3\" y2=\"0.8\" x3=\"0.7\" y3=\"0.2\" x4=\"0.7\" y4=\"0.8\"/>\n");
        }
        sink.finish();
        // The track goes beside the mp4 under the same name with .xml, in UTF-8.
        Files.write(new File(mp4.getPath().replace(".mp4", ".xml")).toPath(), (track + "</track>\n").getBytes("UTF-8"));
        VideoUploader.markChanged(mp4.getPath());
        VideoUploader.markChanged(mp4.getPath().replace(".mp4", ".xml"));
    }

    static ImageLayer faceSlot(RecordActivity record, int n) {
        VideoScene scene = ReflectionHelpers.getField(record, "currentScene");
        int i = 0;
        for (Layer layer : scene.scene.layers) {
            // i++ runs only for image layers because && short-circuits, so n counts image layers
            // alone, from 0. The method returns null when there are fewer than n + 1.
            if (layer instanceof ImageLayer && i++ == n) return (ImageLayer) layer;
        }
        return null;
    }

    /** Amy in Tina's project: Cow is hers, Duck is Ben's. A take of scene 1 is on the server only. */
    @Test
    public void refusedRoleNewerRemoteSceneAndNoFace() throws Exception {
        login("amy", "pear");
        StoryEntry story = installStory();
        // Written straight into the stub server's seed folder, so scene 1's take exists only
        // remotely.
        writeTake(new File(stub.data, "files/p1-seed/1.mp4"), 5);
        ProjectInfo info = null;
        // Takes the listed project with id 1; if none is listed, info stays null and the next line
        // throws.
        for (ProjectInfo p : ProjectService.getInstance().listProjects()) {
            if (p.id == 1) info = p;
        }
        info.story = story;
        Project project = ProjectManager.getInstance().loadProject(info);
        project.story = story;
        // Copies each character's username and full name from the project info, keyed by character
        // id, onto the story.
        for (ImageItem character : story.characters) {
            character.username = info.usernames.get(character.id);
            character.fullName = info.characters.get(character.id);
        }
        ProjectManager.setCurrent(project);
        // Later requests go to the project's own server.
        Network.setBaseUrl(project.server);
        screens[0] = Robolectric.buildActivity(MainActivity.class).create();
        RecordActivity record = openRecord();
        ViewGroup cells = record.findViewById(R.id.view_scenepicker);

        // Duck's scene is Ben's: recording is refused with the buzz.
        cells.getChildAt(2).performClick();
        view(record, R.id.button_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This is not your role.", ShadowToast.getTextOfLatestToast());
        SoundPool sounds = ReflectionHelpers.getField(record, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.buzz));
        // No countdown fragment was added.
        assertEquals(null, record.getSupportFragmentManager().findFragmentById(R.id.fragment_container));

        // A camera frame with no face: the placeholder slot shows instead of the face slot.
        feed(record, false, 1);
        // A frame without a face makes image slot 1 visible and hides slot 0; a face frame brings
        // slot 0 back.
        waitFor(() -> faceSlot(record, 1).view.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, faceSlot(record, 0).view.getVisibility());
        feed(record, true, 1);
        waitFor(() -> faceSlot(record, 0).view.getVisibility() == View.VISIBLE);

        // The update check marks scene 1, whose take is newer on the server; picking it downloads it first.
        View download = cells.getChildAt(0).findViewById(R.id.cell_scene_image_download);
        // The download badge appears once the background update check has run.
        waitFor(() -> download.getVisibility() == View.VISIBLE);
        cells.getChildAt(0).performClick();
        File take = new File(AppUtils.getStoragePath(project.getVideoPath(story.scenes.get(0))));
        // Picking the scene downloads the take first; the badge is gone when the take is in place.
        waitFor(() -> take.exists() && download.getVisibility() == View.GONE);
        assertEquals(story.scenes.get(0), ((VideoScene) ReflectionHelpers.getField(record, "currentScene")).scene);
        assertTrue(new File(take.getPath().replace(".mp4", ".xml")).exists());

        // Cow's scene is Amy's: the countdown starts.
        waitFor(() -> view(record, R.id.button_record).isEnabled());
        view(record, R.id.button_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(record.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** A pause without a stop, as under a system dialog: the camera is on again after the resume. */
    @Test
    public void theCameraIsOnAgainAfterAPause() throws Exception {
        RecordActivity record = openRecord("amy", "pear");
        // Resume follows pause directly, with no stop in between.
        screens[3].pause().resume();
        StrokeRecorder recorder = ReflectionHelpers.getField(record, "webcamView");
        assertNotNull(ReflectionHelpers.getField(recorder, "camera"));
        assertTrue(recorder.framesEnabled);
    }

    /** Save pressed while recording an offline project: the take ends, the project is made on the server, the take goes up. */
    @Test
    public void saveWhileRecordingConvertsAnOfflineProject() throws Exception {
        login("amy", "pear");
        StoryEntry story = installStory();
        // A local project with no server id yet.
        ProjectManager.setCurrent(ProjectManager.getInstance().openOrCreateProject("Amy local", story, null));
        screens[0] = Robolectric.buildActivity(MainActivity.class).create();
        RecordActivity record = openRecord();
        view(record, R.id.button_record).performClick();
        // Four seconds of looper time pass the countdown, so the frames below are recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        feed(record, true, 3);

        view(record, R.id.button_save).performClick();
        // Save during recording asks for confirmation; the positive button accepts it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the current project to gain a server id, then rereads it, since the folder id
        // is used below.
        waitFor(() -> ProjectManager.getCurrent().hasServerId());
        Project online = ProjectManager.getCurrent();
        File uploaded = new File(stub.data, "files/" + online.folderId + "/1.mp4");
        // The uploaded take must match the local take's length.
        waitFor(() -> uploaded.exists() && uploaded.length() == new File(AppUtils.getStoragePath(online.getVideoPath(story.scenes.get(0)))).length());
        // The stub server's project list now holds the new folder id.
        assertTrue(stub.readJson("projects.json").toString().contains(online.folderId));
    }
}
