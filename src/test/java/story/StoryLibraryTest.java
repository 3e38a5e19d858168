/*
 * Tests the story library against the stub server. openLibrary logs in as a pupil, starts
 * MainActivity and waits until the list shows the server's two stories, and serverBack resets the
 * stub's failure code and tears the activity down. Helpers open a story's detail by tapping its
 * picture, wait for a dialog by its message text, and copy the stub's request log from a mark, so
 * each check sees only the requests made after that point. The tests cover listing and search,
 * failed refreshes, the detail screen, refetching a picture that could not be read, downloading
 * and reloading a story, downloading only changed files, locked stories, and downloads that fail
 * or are refused.
 */
package story;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import act.ActProjectsTest;
import activity.MainActivity;
import activity.ProjectListActivity;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.StoryEntry;
import com.beltato.moooplus.StoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import fragments.StoryInfoFragment;
import stub.StoriesApi;
import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The story library, a story's detail and the download of its files. */
public class StoryLibraryTest extends StubTest {
    /**
     * Kept so the teardown can pause, stop and destroy the activity.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void openLibrary() {
        // StoryManager is a shared instance, so stories loaded by an earlier test are dropped
        // first.
        StoryManager.getInstance().getLoadedStories().clear();
        login("amy", "pear");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        list = main.findViewById(R.id.recycler_story);
        // The list fills from a background request, so the test waits for both stories.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @After
    public void serverBack() {
        // failWith is static; without the reset the next test's server would keep failing.
        StoriesApi.failWith = 0;
        if (screen != null) screen.pause().stop().destroy();
    }

    /** The row's picture, which takes the taps. */
    private View picture(int position) {
        // The picture, not the row, holds the click listener.
        return ActProjectsTest.storyPicture(list, position);
    }

    private StoryInfoFragment openDetail(int position) {
        picture(position).performClick();
        // The fragment swap is not immediate, so the test waits for the detail to be current.
        waitFor(() -> current() instanceof StoryInfoFragment);
        return (StoryInfoFragment) current();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for a shown dialog other than `before` whose message holds the text. */
    private static AlertDialog dialogSaying(String text, AlertDialog before) {
        // The dialog must differ from before, be showing, and have a message that contains the
        // text; String.valueOf turns a null message into "null" instead of throwing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers Yes to the "N MB will be downloaded" question that follows `before`. */
    private static AlertDialog confirmDownload(AlertDialog before) {
        AlertDialog dialog = dialogSaying("will be downloaded", before);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private List<String> requestsSince(int mark) {
        // The stub's threads append to the log, so the copy is made under its lock; mark must not
        // exceed the log's size, or subList throws.
        synchronized (stub.log) {
            return new ArrayList<>(stub.log.subList(mark, stub.log.size()));
        }
    }

    @Test
    public void libraryListsTheServersStories() {
        // The message label stays empty while the list has stories.
        assertEquals("", ((TextView) main.findViewById(R.id.story_text_message)).getText().toString());
        assertEquals("x 2", ((TextView) ((ViewGroup) ((ViewGroup) picture(0).getParent()).getChildAt(1)).getChildAt(1)).getText().toString());
        // Stories keep the server's order, Hot Day first.
        assertEquals("Hot Day", StoryManager.getInstance().stories.get(0).title);
        // The list is cached in story.json in the app's files folder.
        assertTrue(new File(main.getFilesDir(), "story.json").exists());
        // Pictures are fetched after the list, so the test waits for Hot Day's.
        waitFor(() -> requestsSince(0).contains("GET /stories/Hot Day.png"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The grade and language filters are saved as "1" and "en".
        assertEquals("1", prefs.getString("filterGrade", null));
        assertEquals("en", prefs.getString("filterLanguage", null));
    }

    @Test
    public void searchNarrowsTheList() {
        ((EditText) main.findViewById(R.id.text_search)).setText("lemon");
        assertEquals(1, list.getAdapter().getItemCount());
        ((EditText) main.findViewById(R.id.text_search)).setText("nothing like it");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.no_story), ((TextView) main.findViewById(R.id.story_text_message)).getText().toString());
    }

    @Test
    public void pullToRefreshKeepsTheCachedListWhenTheServerFails() throws Exception {
        // Every request now fails with status 500; mark keeps the log position so only the
        // refresh's requests are checked.
        StoriesApi.failWith = 500;
        int mark = stub.log.size();
        SwipeRefreshLayout pull = main.findViewById(R.id.recycler_parent);
        // The listener is a private support-library field read by name, so a renamed field breaks
        // this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); // what a pull gesture calls
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // Refreshing is on right after the call and off once the request finishes.
        assertTrue(pull.isRefreshing());
        waitFor(() -> !pull.isRefreshing());
        assertTrue(requestsSince(mark).contains("GET /api/v3/stories"));
        // The failed refresh keeps both cached stories in the list.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedAnswerLeavesTheCachedListAsItWas() throws Exception {
        StoriesApi.failWith = 200; // the server answers, with a status that is not ok
        SwipeRefreshLayout pull = main.findViewById(R.id.recycler_parent);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); // what a pull gesture calls
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        waitFor(() -> !pull.isRefreshing());
        // The cache still holds Hot Day, so a not-ok answer does not overwrite it.
        String cached = new String(Files.readAllBytes(new File(main.getFilesDir(), "story.json").toPath()));
        assertTrue(cached.contains("Hot Day"));
    }

    @Test
    public void tapOpensDetailWithCharacters() {
        openDetail(0);
        // Hot Day's two characters load after the detail opens.
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.view_characters)).getChildCount() == 2);
        assertEquals("Characters", ((TextView) main.findViewById(R.id.text_characters)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.text_synopsis)).getText().toString().startsWith("It is a hot day"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_buttons).getVisibility());
        assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.button_speak).getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.button_tell).getParent()).getVisibility());
    }

    @Test
    public void aCharacterPictureThatCannotBeReadIsFetchedAgainNextTime() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // undecodable data gives null, as on a device
        File picture = new File(stub.data, "stories/Hot Day/cow.png");
        // The good bytes are kept so the picture can be restored after the bad fetch.
        byte[] good = Files.readAllBytes(picture.toPath());
        Files.write(picture.toPath(), "not a picture".getBytes());
        String request = "GET /stories/Hot Day/cow.png";
        openDetail(0);
        waitFor(() -> requestsSince(0).contains(request));
        // The decode must be over before the good bytes return, or the first fetch could read
        // them.
        waitForTasks(); // the picture's task is done
        Files.write(picture.toPath(), good);

        main.onBackPressed();
        // Back leaves the detail for another fragment before it is opened again.
        waitFor(() -> current() != null && !(current() instanceof StoryInfoFragment));
        openDetail(0);
        // A second request shows the unreadable picture was not kept and reused.
        waitFor(() -> Collections.frequency(requestsSince(0), request) == 2);
    }

    @Test
    public void actDownloadsTheStoryAndCallsTheHost() throws Exception {
        File xml = new File(stub.data, "stories/Hot Day.xml");
        // The credits get "&amp;", which must be decoded to "&" once stored.
        Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), "UTF-8")
                .replace("A sample story", "Cow &amp; Duck").getBytes("UTF-8")); // credits with an entity
        openDetail(0);
        main.findViewById(R.id.button_act).performClick();
        // null as before means any showing download question counts.
        confirmDownload(null);
        Intent intent = next(main);
        assertEquals(ProjectListActivity.class.getName(), intent.getComponent().getClassName());
        // Hot Day's id is 101.
        assertEquals(101, intent.getIntExtra("story", 0));
        assertTrue(AppUtils.storageFileExists("Stories/Hot Day/scenes/scene1.mp4"));
        assertTrue(AppUtils.storageFileExists("Stories/Hot Day/cow.png"));
        assertFalse(AppUtils.storageFileExists("Stories/Hot Day/book")); // act leaves Listen's files
        assertEquals("Hot Day", StoryManager.getInstance().findStoryById(101).entry.name);
        assertTrue(String.valueOf(StoryManager.getInstance().findStoryById(101).entry.credits.pageAt(0).text).endsWith("Cow & Duck"));
        StoryManager.getInstance().getLoadedStories().clear();
        // With the loaded stories cleared, the recreated activity must read Hot Day back from
        // disk.
        screen.recreate(); // a new start finds the story on disk
        StoryEntry entry = StoryManager.getInstance().findStoryByName("Hot Day");
        assertEquals(2, entry.characters.size());
        assertEquals("Cow", entry.scenes.get(0).characters.get(0).name);
        // The server must log an act for story 101; waitFor covers the post arriving late.
        waitFor(() -> {
            for (Map<String, String> log : new ArrayList<>(StoriesApi.activityLog)) {
                if ("act".equals(log.get("action")) && "101".equals(log.get("story_id"))) return true;
            }
            return false;
        });
    }

    @Test
    public void onlyAChangedFileIsDownloadedAgain() {
        openDetail(0);
        main.findViewById(R.id.button_act).performClick();
        // The first dialog is kept so the second confirm waits for a new one.
        AlertDialog first = confirmDownload(null);
        next(main);
        File cow = new File(stub.data, "stories/Hot Day/cow.png");
        // Rounds down to whole seconds then adds 60 s, e.g. 1234567 ms gives 1294000; only cow.png
        // then has a changed time.
        cow.setLastModified(cow.lastModified() / 1000 * 1000 + 60000);
        int mark = stub.log.size();
        main.findViewById(R.id.button_act).performClick();
        confirmDownload(first);
        next(main);
        List<String> requests = requestsSince(mark);
        assertTrue(requests.contains("GET /stories/Hot Day/cow.png"));
        // Files unchanged since the first download, the story XML included, are not requested
        // again.
        assertFalse(requests.contains("GET /stories/Hot Day/duck.png"));
        assertFalse(requests.contains("GET /stories/Hot Day/scenes/scene1.mp4"));
        assertFalse(requests.contains("GET /stories/Hot Day.xml"));
    }

    @Test
    public void lockedStoryIsGreyedAndShowsNoActions() {
        // Row 1 is the locked story: its picture takes no taps and uses a hardware layer.
        View locked = picture(1);
        assertFalse(locked.hasOnClickListeners());
        assertEquals(View.LAYER_TYPE_HARDWARE, locked.getLayerType());
        // The locked row cannot be tapped, so the detail is opened through onStorySelected.
        main.onStorySelected(StoryManager.getInstance().findStoryById(102));
        waitFor(() -> current() instanceof StoryInfoFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.story_view_locked).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.view_buttons).getVisibility());
    }

    @Test
    public void serverErrorLeavesTheStoryUndownloaded() {
        openDetail(0);
        // Set after the detail opens so only the download's requests fail.
        StoriesApi.failWith = 500;
        main.findViewById(R.id.button_act).performClick();
        dialogSaying("has not been downloaded", null);
        assertFalse(AppUtils.storageFileExists("Stories/Hot Day.xml"));
        // No screen is started after a failed download.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aFileListThatIsNotOkLeavesTheStoryUndownloaded() {
        openDetail(0);
        StoriesApi.failWith = 200; // the server answers, with a status that is not ok
        main.findViewById(R.id.button_act).performClick();
        dialogSaying("has not been downloaded", null);
        assertFalse(AppUtils.storageFileExists("Stories/Hot Day.xml"));
    }

    @Test
    public void sayingNoToTheDownloadSavesNothing() {
        openDetail(0);
        main.findViewById(R.id.button_act).performClick();
        // Answering No gives the "has not been downloaded" message as well.
        dialogSaying("will be downloaded", null).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialogSaying("has not been downloaded", null);
        assertFalse(AppUtils.storageFileExists("Stories/Hot Day.xml"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
