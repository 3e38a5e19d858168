/*
 * Robolectric tests of the feed of published videos and of the players a row opens. publish adds a
 * project straight to the stub's projects.json, open logs in and waits for the story list, and
 * feed switches to the feed screen and waits for a load. A load is detected with a mark: the size
 * of stub.log before the action, after which only later entries are searched, so earlier requests
 * do not count. Rows are found by their actor label, and play starts the activity the app asked
 * for, because Robolectric records a started intent but does not launch it.
 */
package feed;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import activity.ActPlayerActivity;
import activity.MainActivity;
import activity.SpeakPlayerActivity;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.StoryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import scene.RecordTest;
import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed of published videos and its players. */
public class FeedTest extends StubTest {
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @After
    public void close() {
        // Tears down the activity only when a test opened one.
        if (screen != null) screen.pause().stop().destroy();
    }

    /** Adds (once) a published project of the given owner to the stub, with its (empty) folder; returns its id. */
    static int publish(String name, String storyFile, String owner) throws Exception {
        JSONObject store = stub.readJson("projects.json");
        JSONArray all = store.getJSONArray("projects");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i).getInt("id");
        }
        int id = store.getInt("next_id");
        String folder = "feed" + id;
        // The folder's existence is what matters here; the result of mkdirs is not checked.
        new java.io.File(stub.data, "files/" + folder).mkdirs();
        store.getJSONArray("projects").put(new JSONObject().put("id", id).put("name", name).put("story_file", storyFile)
                .put("type", "act").put("folder_id", folder).put("owner", owner).put("created_on", "2026-03-05 09:00:00")
                .put("last_updated", "2026-03-05 09:00:00").put("casting", new JSONArray()).put("base_tell_id", 0)
                .put("published", true).put("published_on", "2026-03-05 10:00:00"));
        // The new project and the raised next_id are written together, so the next publish cannot
        // reuse the id.
        stub.writeJson("projects.json", store.put("next_id", id + 1));
        return id;
    }

    /** Logs in, opens the main screen and waits for the story list, as a user starting the app. */
    private void open(String username, String password) {
        login(username, password);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // Later screens rely on the stories being loaded, so this waits until the list is
        // non-empty.
        waitFor(() -> StoryManager.getInstance().stories != null && !StoryManager.getInstance().stories.isEmpty());
    }

    /** Opens the feed screen and waits for its first load. */
    private RecyclerView feed() {
        // The log size before the click marks where this screen's requests begin.
        int mark = stub.log.size();
        main.findViewById(R.id.nav_feed).performClick();
        waitForLoad(mark);
        return main.findViewById(R.id.recycler);
    }

    private void waitForLoad(int mark) {
        waitFor(() -> {
            androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = main.findViewById(R.id.recycler_parent);
            // A load counts as done when the refresh spinner has stopped and a feeds request was
            // logged after the mark; String.valueOf of the sublist gives one string, so any entry
            // containing the path matches.
            return pull != null && !pull.isRefreshing() && String.valueOf(stub.log.subList(mark, stub.log.size())).contains("/api/v3/feeds/");
        });
    }

    private static String text(RecyclerView list, int position, int id) {
        // Lays the list out again on each call, so the view holder at position is bound; the tall
        // height makes room for more rows.
        RecordTest.layout(list, 1000, 3000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The position of the row whose actor label reads so. */
    private static int row(RecyclerView list, String actors) {
        // Scans every row, which means each call lays out and reads each label in turn; the
        // AssertionError names the missing label.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(list, i, R.id.text_actor).equals(actors)) return i;
        }
        throw new AssertionError("no row " + actors);
    }

    /** Taps a feed row and starts the activity the host asked for, as the system would. */
    private <T extends android.app.Activity> T play(RecyclerView list, int position, Class<T> type) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The tap only records an intent, and the check that follows makes sure it names the
        // expected player class.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Answers Yes to the story's "N MB will be downloaded" question. */
    private static void confirmDownload() {
        // The wait matches the question by its text, so other dialogs that are showing are passed
        // over.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("will be downloaded"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void feedListsPublishedVideosAndTheFilterNarrowsThem() throws Exception {
        publish("Hot Day - Speak", "Hot Day.xml", "solo");
        // Marks the stub video keyed "1" as teacher-reviewed before the feed loads.
        stub.writeJson("feed/videos.json", stub.readJson("feed/videos.json").put("1", new JSONObject().put("teacher_reviewed", true)));
        open("teacher", "apple");
        RecyclerView list = feed();
        // The full row count, taken to check that clearing the search brings every row back.
        int all = list.getAdapter().getItemCount();
        int reviewed = row(list, "Acted by Tina Teacher, Amy Pupil, Ben Pupil");
        assertEquals("Act", text(list, reviewed, R.id.text_type));
        // The reviewed mark is shown on the row that was marked above.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(reviewed).itemView.findViewById(R.id.image_reviewed).getVisibility());
        assertEquals("Speak", text(list, row(list, "Presented by Sam Solo"), R.id.text_type));

        ((CheckBox) main.findViewById(R.id.button_filter_notreviewed)).setChecked(false);
        // With the not-reviewed box cleared, one row is left, and the filter is saved in
        // preferences as JSON with nReviewed false.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(main)
                .getString("channelFilter", "").contains("\"nReviewed\":false"));
        ((CheckBox) main.findViewById(R.id.button_filter_notreviewed)).setChecked(true);
        ((EditText) main.findViewById(R.id.text_search)).setText("sam so");
        // The lower-case, partial query still finds the presenter, which shows the search ignores
        // case and matches part of a name.
        assertEquals("Presented by Sam Solo", text(list, 0, R.id.text_actor));
        ((EditText) main.findViewById(R.id.text_search)).setText("");
        assertEquals(all, list.getAdapter().getItemCount());

        int mark = stub.log.size();
        ((Spinner) main.findViewById(R.id.spinner_class)).setSelection(3); // the teacher's class 1A
        waitForLoad(mark);
        // Choosing the class makes the feed load from that class's path.
        assertTrue(stub.log.subList(mark, stub.log.size()).contains("GET /api/v3/feeds/classes/11"));
        // Throws if the teacher's acted video is missing from the class feed.
        row(list, "Acted by Tina Teacher, Amy Pupil, Ben Pupil");
    }

    @Test
    public void anEmptyFeedSaysSo() {
        open("solo", "kiwi");
        feed();
        ((Spinner) main.findViewById(R.id.spinner_class)).setSelection(2); // favourites: solo likes nothing
        // The empty-feed message appears once the favourites load has returned nothing.
        waitFor(() -> "No video available.".equals(((TextView) main.findViewById(R.id.text_message)).getText().toString()));
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler)).getAdapter().getItemCount());
        int mark = stub.log.size();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = main.findViewById(R.id.recycler_parent);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                org.robolectric.util.ReflectionHelpers.getField(pull, "mListener")).onRefresh(); // what a pull calls
        waitForLoad(mark);
        // The refresh asks for the favourites feed again, not the general one.
        assertTrue(stub.log.subList(mark, stub.log.size()).contains("GET /api/v3/feeds/favourite"));
    }

    @Test
    public void actAndSpeakVideosPlayTheirFirstPage() throws Exception {
        publish("Hot Day - Speak", "Hot Day.xml", "solo");
        for (String video : new String[] {"Stories/Hot Day/scenes/intro.mp4", "Stories/Hot Day/scenes/scene1.mp4",
                "Stories/Hot Day/scenes/closing.mp4", "animu.mp4"}) { // what the device would read of the files
            // Gives each file a duration of 1000 ms, which the players read through
            // MediaMetadataRetriever.
            ShadowMediaMetadataRetriever.addMetadata(AppUtils.getStoragePath(video), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        }
        open("amy", "pear");
        RecyclerView list = feed();
        ActPlayerActivity act = play(list, row(list, "Acted by Tina Teacher, Amy Pupil, Ben Pupil"), ActPlayerActivity.class);
        confirmDownload();
        // Children in view_scene mean the first page has been built.
        waitFor(() -> ((android.view.ViewGroup) act.findViewById(R.id.view_scene)).getChildCount() > 0);

        SpeakPlayerActivity speak = play(list, row(list, "Presented by Sam Solo"), SpeakPlayerActivity.class);
        confirmDownload(); // Speak's own files
        // The Speak player fills its own view_scene, which is checked the same way.
        waitFor(() -> ((android.view.ViewGroup) speak.findViewById(R.id.view_scene)).getChildCount() > 0);
    }

    @Test
    public void aVideoWhoseStoryIsUnknownGoesBack() throws Exception {
        // The story file is one the app has no story for.
        publish("Lost story", "Nowhere.xml", "solo");
        open("amy", "pear");
        RecyclerView list = feed();
        ActPlayerActivity act = play(list, row(list, "Acted by Sam Solo"), ActPlayerActivity.class);
        // With no story to play, the player finishes instead of showing a page.
        waitFor(act::isFinishing);
    }

    @Test
    public void tellPlayerComesBackWhenTheScreenIsRecreated() throws Exception {
        int id = publish("Hot Day - Tell", "Hot Day.xml", "ben");
        open("ben", "plum");
        RecyclerView list = feed();
        // The tell label has two spaces after the colon, as the row writes it.
        list.findViewHolderForAdapterPosition(row(list, "Told By:  Ben Pupil")).itemView.performClick();
        // Adds the player fragment now, so the recreate below has it to restore.
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.recreate(); // a rotation
        main = screen.get();
        // The delete button showing again means the player came back with its video.
        waitFor(() -> main.findViewById(R.id.player_button_delete).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf((WebView) main.findViewById(R.id.player_webview_comment)).getLastLoadedUrl().endsWith("/videos/" + id + "/comment"));
    }

    @Test
    public void tellPlayerLikesAndDeletesADeletableVideo() throws Exception {
        int id = publish("Hot Day - Tell", "Hot Day.xml", "ben");
        open("ben", "plum");
        RecyclerView list = feed();
        int telling = row(list, "Told By:  Ben Pupil");
        assertEquals("Tell", text(list, telling, R.id.text_type));
        list.findViewHolderForAdapterPosition(telling).itemView.performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        View delete = main.findViewById(R.id.player_button_delete), stopped = main.findViewById(R.id.player_view_stopped);
        // The delete button shows only for a video the user may delete, and the stopped mark shows
        // before playback.
        waitFor(() -> delete.getVisibility() == View.VISIBLE && stopped.getVisibility() == View.VISIBLE);
        // A tap on the player, through the window as a finger's touch arrives, starts playback.
        RecordTest.layout(main.getWindow().getDecorView(), 1280, 800);
        // Window coordinates, so the 20-pixel offset lands inside the input view.
        int[] at = new int[2];
        main.findViewById(R.id.player_view_input).getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        // A down and an up at the same point 50 ms apart make a tap.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
        // Lets 500 ms of main-thread time pass so playback can start and hide the stopped mark.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, stopped.getVisibility());
        assertEquals("0 love", ((TextView) main.findViewById(R.id.player_label_like)).getText().toString());
        // The two children match the two actors shown in the casting view.
        assertEquals(2, ((android.view.ViewGroup) main.findViewById(R.id.player_view_casting)).getChildCount());
        assertTrue(shadowOf((WebView) main.findViewById(R.id.player_webview_comment)).getLastLoadedUrl().endsWith("/videos/" + id + "/comment"));
        main.findViewById(R.id.player_button_assess).performClick();
        WebView overlay = main.findViewById(R.id.player_webview_overlay);
        assertTrue(shadowOf(overlay).getLastLoadedUrl().endsWith("/videos/" + id + "/assess"));
        // Reports the close URL as finished, as the page would when its close link is followed,
        // and this hides the overlay.
        shadowOf(overlay).getWebViewClient().onPageFinished(overlay, stub.url() + "/videos/" + id + "/close"); // its close link
        assertEquals(View.GONE, main.findViewById(R.id.player_layout_overlay).getVisibility());

        main.findViewById(R.id.player_button_like).performClick();
        // The button is selected once the server has taken the like.
        waitFor(() -> main.findViewById(R.id.player_button_like).isSelected());
        assertEquals("1 love", ((TextView) main.findViewById(R.id.player_label_like)).getText().toString());
        // The stub's videos.json now lists ben first among the video's likes.
        assertEquals("ben", stub.readJson("feed/videos.json").getJSONObject(String.valueOf(id)).getJSONArray("likes").getString(0));

        delete.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation and the result are different dialogs, so this waits for the new one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("Video removed successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The server keeps the video but marks it deleted.
        assertTrue(stub.readJson("feed/videos.json").getJSONObject(String.valueOf(id)).getBoolean("deleted"));
    }
}
