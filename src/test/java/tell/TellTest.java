/*
 * Tests Tell, where a teacher makes, narrates, assigns and publishes photo tellings of a story.
 * openMain clears FileProvider's static root cache, grants camera, audio and storage permissions,
 * logs in as a teacher and starts MainActivity; close destroys it after each test. Helpers find
 * views of a type anywhere under a root, read stored projects from the stub's projects.json, open
 * the tellings list or the editor on a new server project, and add a photo by answering the camera
 * intent with a copied picture. Page files live in a folder named by the project's folder_id and
 * are named by the page ids in photos.json.
 */
package tell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import act.ActProjectsTest;
import activity.MainActivity;

import annotation.AnnotationView;
import annotation.Block;
import annotation.BlockCanvas;

import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectManager;
import app.project.ProjectService;

import camera.StrokeRecorder;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Story2;
import com.beltato.moooplus.StoryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fragments.TellFragment;
import fragments.TellListFragment;
import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tell: the tellings list, assigning, and the narrated photo-page editor. */
public class TellTest extends StubTest {
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void openMain() throws Exception {
        // FileProvider keeps its roots in a static cache; each test has its own files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private field of the library, read by name through reflection.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Granted up front so the editor can open the camera and microphone without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login("teacher", "apple");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    private Fragment current() {
        // Idling first commits pending fragment transactions, so the fragment found is the one now
        // shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private Story2 hotDay() {
        // The story list loads in the background, so this waits until it has entries.
        waitFor(() -> StoryManager.getInstance().stories != null && StoryManager.getInstance().stories.size() > 0);
        // Matched on the file name; with no match the test fails with an AssertionError.
        for (Story2 s : StoryManager.getInstance().stories) if (s.fileName.equals("Hot Day.xml")) return s;
        throw new AssertionError("no Hot Day story");
    }

    private static void tap(View v, float x, float y) {
        // Down and up at one point 50 ms apart read as a tap; the 500 ms idle lets click handlers
        // and short delayed steps run.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static <T extends View> List<T> find(View root, Class<T> type, List<T> out) {
        // Walks the tree depth-first, a parent before its children and children in index order, so
        // get(0) is the first match in that order.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    private static JSONObject storedProject(String name) throws Exception {
        // Returns null when no stored project has that name.
        JSONArray all = stub.readJson("projects.json").getJSONArray("projects");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i);
        return null;
    }

    /** Taps Hot Day in the library, then the Tell button on its detail. */
    private TellListFragment openTellings() {
        ActProjectsTest.tapStoryButton(main, R.id.button_tell);
        waitFor(() -> current() instanceof TellListFragment);
        return (TellListFragment) current();
    }

    /** Opens the editor on a new telling made on the server, as a row tap would. */
    private TellFragment openEditor(String name) {
        // The project is made on the server and loaded directly, then handed to onProjectReady,
        // skipping the list.
        ProjectInfo info = ProjectService.getInstance().createProject(name + " - Tell", hotDay().fileName, "tell");
        Project p = ProjectManager.getInstance().loadProject(info);
        main.onProjectReady(p);
        waitFor(() -> current() instanceof TellFragment);
        return (TellFragment) current();
    }

    /** Photo menu > Add photo; the camera app's part: the photo is written to the given URI. */
    private void addPhoto(TellFragment editor) throws Exception {
        editor.getView().findViewById(R.id.tell_button_photo).performClick();
        editor.getView().findViewById(R.id.tell_button_photoadd).performClick();
        // The editor asks the camera app for a picture written to the URI in EXTRA_OUTPUT.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // provider_paths.xml: "files" is the external files folder.
        File photo = new File(main.getExternalFilesDir(null), uri.getPath().substring("/files/".length()));
        // Files.copy without REPLACE_EXISTING throws if the file already exists.
        Files.copy(new File(stub.data, "photos/amy.png").toPath(), photo.toPath());
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        // After the result, a pause and resume follow, as when the camera app closes.
        screen.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static File dir(JSONObject stored) throws Exception {
        // The local copy of a remote project lives under RemoteProjects in a folder named by its
        // folder_id.
        return new File(AppUtils.getStoragePath("RemoteProjects/" + stored.getString("folder_id")));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void tellingIsCreatedNarratedAndSaved() throws Exception {
        TellListFragment list = openTellings();
        // With the server out of reach the telling is not made, and the list stays.
        AppUtils.serverUrl = "http://127.0.0.1:9"; // nothing listens there
        list.getView().findViewById(R.id.projectlist_button_new).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Farm");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The background create is awaited, then the main looper idled for its result, and the
        // list must still be current.
        waitForTasks(); // the create task is done
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(current() instanceof TellListFragment);
        // The stub server's address is put back for the rest of the test.
        AppUtils.serverUrl = stub.url();

        list.getView().findViewById(R.id.projectlist_button_new).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Farm");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> current() instanceof TellFragment);
        // The server stores the typed name with " - Tell" appended.
        JSONObject stored = storedProject("Farm - Tell");
        assertEquals("tell", stored.getString("type"));
        assertEquals("Hot Day.xml", stored.getString("story_file"));

        TellFragment editor = (TellFragment) current();
        View root = editor.getView();
        addPhoto(editor);
        File dir = dir(stored);
        // The first page's id is the prefix of all its files.
        String page = new JSONArray(read(new File(dir, "photos.json"))).getString(0);

        // A text block: text mode, add, tap on the page, type, finish.
        root.findViewById(R.id.tell_button_text).performClick();
        root.findViewById(R.id.tell_button_addrect).performClick();
        BlockCanvas canvas = find(root, BlockCanvas.class, new ArrayList<>()).get(0);
        // In text mode, a tap in the canvas centre after Add places the block as the canvas's
        // first child.
        tap(canvas, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        Block block = (Block) canvas.getChildAt(0);
        block.setText("Once upon a time");
        root.findViewById(R.id.tell_button_bold).performClick();
        root.findViewById(R.id.tell_button_back).performClick();
        // Back from text mode writes the page's layout file with the block's text.
        assertTrue(read(new File(dir, page + "-layout.json")).contains("Once upon a time"));

        // The narration: record, draw with the pen while the camera gives frames, stop.
        root.findViewById(R.id.tell_button_startrecord).performClick();
        List<StrokeRecorder> recorders = find(root, StrokeRecorder.class, new ArrayList<>());
        StrokeRecorder recorder = recorders.get(recorders.size() - 1); // the one made on the last resume
        assertTrue(recorder.recording);
        root.findViewById(R.id.tell_button_pen).performClick();
        AnnotationView pen = root.findViewById(R.id.tell_view_annotation);
        for (int i = 0; i < 3; i++) {
            // Three zero-filled frames, 40 ms apart, give the recorder frames while it records.
            recorder.onPreviewFrame(new byte[1920 * 1080 * 3 / 2], null);
            Thread.sleep(40);
        }
        // In pen mode the tap draws a stroke, which the macro file records as strokeDown.
        tap(pen, 10, 10);
        root.findViewById(R.id.tell_button_stoprecord).performClick();
        // The macro file is written after Stop, not at once, so the test waits for it.
        waitFor(() -> new File(dir, page + "-macro.json").exists());
        assertTrue(read(new File(dir, page + "-macro.json")).contains("strokeDown"));
        waitFor(() -> !pen.isDrawMode()); // recording done: back to hand mode

        // Back saves through the file server, then leaves the editor.
        main.onBackPressed();
        waitFor(() -> !(current() instanceof TellFragment));
        File remote = new File(stub.data, "files/" + stored.getString("folder_id"));
        // All five page files must reach the stub's files folder for this project.
        for (String name : new String[] {"photos.json", page + ".jpg", page + "-layout.json", page + "-macro.json", page + ".mp4"})
            assertTrue(name, new File(remote, name).exists());
        assertTrue(read(new File(remote, page + "-layout.json")).contains("Once upon a time"));
    }

    @Test
    public void assigningTwoMembersPostsTheirUsernames() throws Exception {
        ProjectService.getInstance().createProject("Pond - Tell", hotDay().fileName, "tell");
        View root = openTellings().getView();
        // The row shows the name without " - Tell"; the list loads in the background.
        waitFor(() -> find(root, TextView.class, new ArrayList<>()).stream().anyMatch(t -> t.getText().toString().equals("Pond")));
        TextView row = find(root, TextView.class, new ArrayList<>()).stream().filter(t -> t.getText().toString().equals("Pond")).findFirst().get();
        assertTrue(find((View) row.getParent(), TextView.class, new ArrayList<>()).stream().anyMatch(t -> t.getText().toString().equals("Story by")));
        // The first button in the row opens the assign panel.
        find((View) row.getParent(), android.widget.Button.class, new ArrayList<>()).get(0).performClick(); // assign
        View assign = root.findViewById(R.id.telllist_view_assign);
        assertEquals(View.VISIBLE, assign.getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (TextView label : find(assign, TextView.class, new ArrayList<>()))
            if (label.getText().toString().matches("Amy Pupil|Ben Pupil")) label.performClick();
        root.findViewById(R.id.actorpicker_button_others).performClick();
        waitFor(() -> new File(stub.data, "assignments.json").exists());
        JSONObject last = stub.readJson("assignments.json").getJSONArray("assignments").getJSONObject(0);
        assertEquals(storedProject("Pond - Tell").getInt("id"), last.getInt("project_id"));
        // The usernames are posted in the order amy, ben.
        assertEquals("[\"amy\",\"ben\"]", last.getJSONArray("usernames").toString());
        waitFor(() -> assign.getVisibility() == View.GONE);

        // An assign that the server fails says so.
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        File store = new File(stub.data, "assignments.json");
        // A folder in place of the file makes the server's write fail.
        assertTrue(store.delete() && store.mkdir()); // the server can no longer record it
        find((View) row.getParent(), android.widget.Button.class, new ArrayList<>()).get(0).performClick();
        root.findViewById(R.id.actorpicker_button_others).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != done);
        // The failed assign shows a dialog titled with the error string.
        assertEquals(main.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void blockLayoutIsSavedAndReadBack() throws Exception {
        // A temporary file stands in for the page's layout file as the canvas's storage key.
        File file = File.createTempFile("page", "-layout.json");
        BlockCanvas canvas = canvas(file, 800, 600);
        Block block = new Block(main);
        canvas.addView(block);
        // A block at 200, 150 with size values 200 by 150 on an 800 × 600 canvas.
        block.setBounds(200, 150, 400, 300);
        block.setDelegate(canvas);
        block.setText("Hello");
        block.setForeColor(0xff0000ff);
        canvas.saveBlocks();

        // Read back on a canvas twice the size: the block keeps its place on the content.
        BlockCanvas again = canvas(file, 1600, 1200);
        // leftMargin 400 is 200 doubled and height 600 is 300 doubled: the layout is scaled to the
        // new 1600 × 1200 content.
        again.loadBlocks();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, again.getChildCount());
        Block read = (Block) again.getChildAt(0);
        assertEquals("Hello", read.getText().toString());
        assertEquals(0xff0000ff, read.getCurrentTextColor());
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) read.getLayoutParams();
        assertEquals(400, p.leftMargin);
        assertEquals(600, p.height);
    }

    private BlockCanvas canvas(File file, int w, int h) {
        BlockCanvas canvas = new BlockCanvas(main);
        // The canvas saves to and loads from this path.
        canvas.storageKey = file.getPath();
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(canvas, new ViewGroup.LayoutParams(w, h));
        // Added to the activity's content and idled so the canvas is laid out before the content
        // size is set.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        canvas.updateContentLayout(w, h);
        return canvas;
    }

    @Test
    public void deletingAPageRemovesItsFiles() throws Exception {
        TellFragment editor = openEditor("Barn");
        // Leaving the app lets the camera go; coming back takes it again.
        StrokeRecorder recorder = org.robolectric.util.ReflectionHelpers.getField(editor, "recorder");
        assertTrue(recorder.ready);
        screen.pause();
        // Pausing releases the camera; resuming takes it again, so a photo can follow.
        assertFalse(recorder.ready);
        screen.resume();
        addPhoto(editor);
        addPhoto(editor);
        File dir = dir(storedProject("Barn - Tell"));
        JSONArray pages = new JSONArray(read(new File(dir, "photos.json")));
        assertEquals(2, pages.length());
        ViewPager pager = editor.getView().findViewById(R.id.pager);
        // After the second photo the pager shows the new page, index 1.
        assertEquals(1, pager.getCurrentItem());

        editor.getView().findViewById(R.id.tell_button_photo).performClick();
        // Deletes the current page: photos.json keeps only the first page's id and the second
        // page's picture is removed.
        editor.getView().findViewById(R.id.tell_button_photodelete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[\"" + pages.getString(0) + "\"]", read(new File(dir, "photos.json")));
        assertFalse(new File(dir, pages.getString(1) + ".jpg").exists());
        assertEquals(1, pager.getAdapter().getCount());

        // Publish saves, then publishes the telling on the server.
        editor.getView().findViewById(R.id.tell_button_exit).performClick();
        // Publish is reached from the exit menu; the server marks the project published and a
        // "Published" dialog shows.
        editor.getView().findViewById(R.id.tell_button_publish).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Published".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(storedProject("Barn - Tell").getBoolean("published"));
    }

    @Test
    public void playAllStepsThroughThePages() throws Exception {
        TellFragment editor = openEditor("Field");
        addPhoto(editor);
        addPhoto(editor);
        View root = editor.getView();
        ViewPager pager = root.findViewById(R.id.pager);
        // Stop on a page without a video does not crash; its 5 s end follows.
        root.findViewById(R.id.tell_button_startplay).performClick();
        root.findViewById(R.id.tell_button_stopplay).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tell_button_startplay).getVisibility());

        root.findViewById(R.id.tell_button_exit).performClick();
        root.findViewById(R.id.tell_button_playall).performClick();
        // Play all starts at page 0 and gives each video-less page 5 s: page 1 after 5 s, and
        // after 10 s it ends with Stop hidden.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tell_button_stopplay).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tell_button_stopplay).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, root.findViewById(R.id.tell_button_stopplay).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tell_button_startplay).getVisibility());
    }
}
