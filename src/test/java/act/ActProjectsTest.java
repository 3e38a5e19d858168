/*
 * Robolectric tests of the act flow against the stub server: a user logs in, opens Hot Day from
 * the library, accepts its download, works in the project list, casts characters in the casting
 * screen, and syncs a project folder with VideoUploader. The public static helpers drive the
 * library screens; the private helpers read rows, tiles and the server's projects.json. Each test
 * keeps its screens in the three controller fields, and close tears them down after every test, so
 * a test only needs to store the controllers it builds.
 */
package act;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import activity.MainActivity;
import activity.ProjectListActivity;
import activity.RoleActivity;
import app.project.ProjectManager;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.StoryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import camera.StrokeRecorder;
import scene.RecordTest;
import testing.StubTest;
import upload.VideoUploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Act projects and casting, with the project folder sync and the camera view. */
public class ActProjectsTest extends StubTest {
    /**
     * Set only by the tests and helpers that open that screen; a test that never opens it leaves
     * it null.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<ProjectListActivity> list;
    private ActivityController<RoleActivity> role;

    @After
    public void close() {
        // Tears down the newest screen first; null controllers are skipped.
        for (ActivityController<?> c : new ActivityController<?>[] {role, list, main}) {
            if (c != null) c.pause().stop().destroy();
        }
    }

    /** The user taps the action's button on Hot Day's detail and agrees to the story download. */
    public static ActivityController<MainActivity> storyAction(String user, String password, int button) {
        // Empties the loaded stories so no story from an earlier run is already loaded when Hot
        // Day's button is tapped.
        StoryManager.getInstance().getLoadedStories().clear();
        login(user, password);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        tapStoryButton(main.get(), button);
        // String.valueOf turns a null message into text, so the check keeps waiting instead of
        // throwing while the dialog is still empty.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("will be downloaded"));
        // The positive button agrees to the download; the caller gets main back to read the
        // activity it starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return main;
    }

    /** The user taps Hot Day in the library, then the button on its detail. */
    public static void tapStoryButton(MainActivity main, int button) {
        RecyclerView stories = main.findViewById(R.id.recycler_story);
        // The library must list both of its stories before row 0, Hot Day, is tapped.
        waitFor(() -> stories.getAdapter().getItemCount() == 2);
        storyPicture(stories, 0).performClick();
        // The detail is shown after the tap, so the button is polled for instead of looked up
        // once.
        waitFor(() -> main.findViewById(button) != null);
        main.findViewById(button).performClick();
    }

    /** The row's picture, which takes the taps, once every row shows its picture as the user sees them. */
    public static View storyPicture(RecyclerView stories, int position) {
        // Lays the list out on every poll so each position has a view holder; returns false while
        // any row's picture is missing or has no intrinsic width.
        waitFor(() -> {
            RecordTest.layout(stories, 1280, 2000);
            for (int i = 0; i < stories.getAdapter().getItemCount(); i++) {
                Drawable picture = ((ImageView) ((ViewGroup) stories.findViewHolderForAdapterPosition(i).itemView).getChildAt(0)).getDrawable();
                if (picture == null || picture.getIntrinsicWidth() <= 0) return false;
            }
            return true;
        });
        return ((ViewGroup) stories.findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    /** Amy taps Act on Hot Day, agrees to the download, and the project list opens. */
    private ProjectListActivity openList() {
        new File(AppUtils.getStorageDir(), "Thumbs").mkdirs();
        main = storyAction("amy", "pear", R.id.button_act);
        // The list is built from the intent main started, so it gets whatever story and extras the
        // act flow passed.
        list = Robolectric.buildActivity(ProjectListActivity.class, next(main.get())).setup();
        TextView message = list.get().findViewById(R.id.text_message);
        // Any text other than the loading message means the load finished, with or without
        // projects.
        waitFor(() -> !message.getText().toString().equals(list.get().getString(R.string.loading_projects)));
        return list.get();
    }

    /** The list's row whose leader is shown as the name. */
    private View row(String leader) {
        RecyclerView rows = list.get().findViewById(R.id.scroll_content);
        // Laying the list out first gives every position a view holder; returns null when no row
        // shows the leader.
        RecordTest.layout(rows, 1280, 2000);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.text_leader)).getText().toString().equals(leader)) return row;
        }
        return null;
    }

    private int rowCount() {
        return ((RecyclerView) list.get().findViewById(R.id.scroll_content)).getAdapter().getItemCount();
    }

    /** Amy's new project, opened in the casting screen. */
    private RoleActivity newProject() {
        openList().findViewById(R.id.button_new).performClick();
        Intent intent = next(list.get());
        // The new button must start the casting screen, and its intent is reused to build it.
        assertEquals(RoleActivity.class.getName(), intent.getComponent().getClassName());
        role = Robolectric.buildActivity(RoleActivity.class, intent).setup();
        return role.get();
    }

    /** The user's project on the server (the tests' users own one at most), or null. */
    public static JSONObject serverProject(String owner) {
        // Returns the first project whose owner matches; a failure reading or parsing the file is
        // rethrown unchecked so the method can be called inside waitFor lambdas.
        try {
            JSONArray projects = stub.readJson("projects.json").getJSONArray("projects");
            for (int i = 0; i < projects.length(); i++) {
                if (projects.getJSONObject(i).getString("owner").equals(owner)) return projects.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps the character's row and picks the class in the picker; returns the picker's grid. */
    private ViewGroup openPicker(int character, int classPosition) {
        ((ViewGroup) role.get().findViewById(R.id.view_roles)).getChildAt(character).performClick();
        // The class spinner exists only once the picker is showing.
        waitFor(() -> role.get().findViewById(R.id.spinner_class) != null);
        RecordTest.layout(role.get().getWindow().getDecorView(), 1280, 2000);
        ((Spinner) role.get().findViewById(R.id.spinner_class)).setSelection(classPosition);
        ViewGroup grid = role.get().findViewById(R.id.layout_content);
        // Tiles are added after the class is picked, so the grid is polled until it has children.
        waitFor(() -> grid.getChildCount() > 0);
        return grid;
    }

    /** The grid's tile whose label reads the name. */
    private static View tile(ViewGroup grid, String name) {
        // Each label follows its tile, so the match at i returns child i - 1; starting at 1 leaves
        // room for that, e.g. a label at 3 gives the tile at 2.
        for (int i = 1; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof TextView && ((TextView) grid.getChildAt(i)).getText().toString().equals(name))
                return grid.getChildAt(i - 1);
        }
        return null;
    }

    private String actorShown(int character) {
        View row = ((ViewGroup) role.get().findViewById(R.id.view_roles)).getChildAt(character);
        return ((TextView) row.findViewById(R.id.text_actor)).getText().toString();
    }

    /**
     * Resolves the path the current project stores for that character's photo to a file under
     * storage.
     */
    private File photoOf(int character) {
        return new File(AppUtils.getStoragePath(ProjectManager.getCurrent().getPhotoPath(
                ProjectManager.getCurrent().story.characters.get(character))));
    }

    @Test
    public void projectIsCreatedListedAndDeleted() throws Exception {
        openList();
        // Before anything is created, the list holds the one project the stub seeds.
        assertEquals(1, rowCount());
        // With the server out of reach no project is made, and the list stays.
        AppUtils.serverUrl = "http://127.0.0.1:9"; // nothing listens there
        list.get().findViewById(R.id.button_new).performClick();
        // The create task is awaited and the main looper drained, so a started activity would
        // already be recorded.
        waitForTasks(); // the create task is done
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        // Points the app back at the stub before the real attempt.
        AppUtils.serverUrl = stub.url();

        list.get().findViewById(R.id.button_new).performClick();
        assertEquals(RoleActivity.class.getName(), next(list.get()).getComponent().getClassName());
        JSONObject created = serverProject("amy");
        // The server's record names the story file and a name made from the leader's full name.
        assertEquals("Hot Day.xml", created.getString("story_file"));
        assertTrue(created.getString("name").startsWith("Amy Pupil - "));

        // Cycling the list through stop and start reloads it, which brings in the new project as a
        // second row.
        list.pause().stop().start().resume();
        waitFor(() -> rowCount() == 2);
        row("Amy Pupil").findViewById(R.id.button_delete).performClick();
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row goes from the list at once; the server's remove call and its record's removal
        // are awaited afterwards.
        assertEquals(1, rowCount());
        String remove = "POST /api/v3/projects/" + created.getInt("id") + "/remove";
        waitFor(() -> stub.log.contains(remove));
        waitFor(() -> serverProject("amy") == null);
    }

    @Test
    public void castingWritesPhotoAndNamesAndTheServerGetsIt() throws Exception {
        newProject();
        // Hot Day has two characters, so two casting rows.
        assertEquals(2, ((ViewGroup) role.get().findViewById(R.id.view_roles)).getChildCount());
        // Character 0, first class in the spinner.
        ViewGroup grid = openPicker(0, 0);
        assertTrue(tile(grid, "Me") != null);
        // Ben's tile is tapped only after his thumbnail is written, so the copied photo has a
        // source.
        waitFor(() -> new File(AppUtils.getStoragePath("Thumbs/ben.png")).exists());
        tile(grid, "Ben Pupil").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Ben Pupil", actorShown(0));
        assertTrue(photoOf(0).exists());
        // Picking a tile closes the picker fragment.
        assertNull(role.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        // The casting reaches the server later, as one entry: ben as Cow.
        waitFor(() -> serverProject("amy").optJSONArray("casting").length() == 1);
        JSONObject cast = serverProject("amy").getJSONArray("casting").getJSONObject(0);
        assertEquals("ben", cast.getString("username"));
        assertEquals("Cow", cast.getString("character"));
    }

    @Test
    public void nonOwnerIsRefusedAndTheFolderIsDownloaded() throws Exception {
        openList();
        // Tina's project is amy's to view but not to lead; opening it downloads its folder into
        // RemoteProjects/p1-seed.
        row("Tina Teacher").findViewById(R.id.button_next).performClick();
        role = Robolectric.buildActivity(RoleActivity.class, next(list.get())).setup();
        assertTrue(new File(AppUtils.getStoragePath("RemoteProjects/p1-seed/Duck.png")).exists());
        assertEquals("Amy Pupil", actorShown(0));

        ((ViewGroup) role.get().findViewById(R.id.view_roles)).getChildAt(0).performClick();
        // Drains the looper so the refusal's toast and sound have happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are not the project leader"));
        // The sound pool is a private field of the activity, read by reflection.
        android.media.SoundPool sounds = ReflectionHelpers.getField(role.get(), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.buzz));
        assertNull(role.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void localClassMemberIsPhotographedAddedAndDeleted() throws Exception {
        newProject();
        // Character 1, second class in the spinner, whose grid ends with a plus tile for adding a
        // member.
        ViewGroup grid = openPicker(1, 1);
        View plus = grid.getChildAt(grid.getChildCount() - 1);
        assertEquals("+", ((TextView) plus).getText().toString());
        plus.performClick();
        role.get().findViewById(R.id.button_photo).performClick();

        // The device's camera: one red frame through the preview callback.
        ViewGroup webcam = role.get().findViewById(R.id.actorpicker_view_webcam);
        Camera camera = ReflectionHelpers.getField(webcam.getChildAt(0), "camera");
        // 640 * 480 bytes of luma, filled with one value, then half as many again as interleaved
        // pairs, 460800 bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 480, (byte) 82);
        for (int i = 640 * 480; i < frame.length; i += 2) {
            frame[i] = (byte) 240;
            frame[i + 1] = (byte) 90;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        android.widget.ImageView shown = role.get().findViewById(R.id.actorpicker_image_webcam);
        // The frame counts as shown once the image view holds a 640-wide drawable.
        waitFor(() -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() == 640);
        // Advances the main looper six seconds; after that the recorder must report not ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(((StrokeRecorder) webcam.getChildAt(0)).ready);

        ((EditText) role.get().findViewById(R.id.actorpicker_field_name)).setText("Zoe");
        role.get().findViewById(R.id.button_assign).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Zoe", actorShown(1));
        Bitmap photo = BitmapFactory.decodeFile(photoOf(1).getPath());
        // The saved photo is 480 wide, not the frame's 640, and its pixel at (10, 10) is full red.
        assertEquals(480, photo.getWidth());
        assertEquals(255, Color.red(photo.getPixel(10, 10)));
        // The local class is kept as a JSON array in the app's files folder; Zoe is its first
        // entry.
        File members = new File(role.get().getFilesDir(), "localclass.json");
        JSONObject zoe = new JSONArray(new String(Files.readAllBytes(members.toPath()))).getJSONObject(0);
        assertEquals("Zoe", zoe.getString("full_name"));

        grid = openPicker(1, 1);
        // A long click on her tile asks to delete her, and the positive button confirms.
        tile(grid, "Zoe").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The array is written back empty, her thumbnail is removed, and the picker stays open.
        assertEquals("[]", new String(Files.readAllBytes(members.toPath())));
        assertFalse(new File(AppUtils.getStoragePath("Thumbs/" + zoe.getString("photo"))).exists());
        assertTrue(role.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
    }

    private ArrayList<String> sync(File folder, String[] changed) {
        // Files named in changed are marked for upload before the sync starts.
        for (String name : changed) VideoUploader.markChanged(new File(folder, name).getPath());
        VideoUploader sync = new VideoUploader(RuntimeEnvironment.getApplication(), folder.getPath(), "p1-seed");
        ArrayList<ArrayList<String>> done = new ArrayList<>();
        sync.completionListener = done::add;
        sync.progressDialog = new ProgressDialog(RuntimeEnvironment.getApplication());
        sync.start();
        // The sync reports once through its completion listener; its progress must end at 100.
        waitFor(() -> !done.isEmpty());
        assertEquals(100, sync.progressDialog.getProgress());
        // The first report is the list of paths the sync downloaded.
        return done.get(0);
    }

    @Test
    public void folderSyncDownloadsOnlyWhatChangedAndUploadsWhatWasMarked() throws Exception {
        login("amy", "pear");
        // The sync's file requests go to the stub's files route.
        Network.setBaseUrl(stub.url() + "/files/");
        File folder = new File(AppUtils.getStorageDir(), "RemoteProjects/p1-seed");
        File server = new File(stub.data, "files/p1-seed");

        // The first sync fetches the folder's two files; a second, with nothing changed, fetches
        // none.
        assertEquals(2, sync(folder, new String[0]).size());
        assertEquals(0, sync(folder, new String[0]).size());

        Files.write(new File(server, "Duck.png").toPath(), new byte[] {1, 2, 3});
        // A modification time a minute ahead makes the server copy newer, so only Duck.png is
        // fetched, now 3 bytes long.
        new File(server, "Duck.png").setLastModified(System.currentTimeMillis() + 60000);
        ArrayList<String> got = sync(folder, new String[0]);
        assertEquals(Arrays.asList(new File(folder, "Duck.png").getAbsolutePath()), got);
        assertEquals(3, new File(folder, "Duck.png").length());

        Files.write(new File(folder, "1.mp4").toPath(), new byte[] {4, 5, 6, 7});
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {8});
        // Only the marked 1.mp4 goes up: the server gets its 4 bytes, notes.txt is not sent, and
        // nothing comes down.
        assertEquals(0, sync(folder, new String[] {"1.mp4"}).size());
        assertEquals(4, new File(server, "1.mp4").length());
        assertFalse(new File(server, "notes.txt").exists());
        // Once uploaded, 1.mp4 is not fetched back by the next sync.
        assertEquals(0, sync(folder, new String[0]).size());
    }
}
