/*
 * Hosts the app's fragment screens in fragment_container and acts as the listener for the story,
 * feed, notification, profile, console and tell fragments and for the feed poller. onCreate stores
 * itself in the static fields and scans the Stories storage folder. It shows the story library on
 * a fresh start, starts polling only for a session that needs no login, and sets up the navigation
 * bar. Each callback either swaps in another fragment through show() or starts another activity.
 * Those activities get their input from a "story" extra or from a static field set just before
 * startActivity. Poll results are cached so a notification screen opened later can still be
 * filled.
 */
package activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectManager;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.App;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.FeedPoller;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.Story;
import com.beltato.moooplus.Story2;
import com.beltato.moooplus.StoryEntry;
import com.beltato.moooplus.StoryManager;

import fragments.BadgeFragment;
import fragments.ConsoleFragment;
import fragments.FeedFragment;
import fragments.FragmentCallback;
import fragments.NotificationFragment;
import fragments.PlayerFragment;
import fragments.ProfileFragment;
import fragments.StoryFragment;
import fragments.StoryInfoFragment;
import fragments.TellFragment;
import fragments.TellListFragment;
import fragments.WebViewFragment;

import java.io.File;
import java.util.List;

/**
 * The main screen: hosts the story library and the other screens as fragments.
 */
public class MainActivity extends AppCompatActivity implements StoryFragment.OnStorySelectedListener,
        StoryInfoFragment.StoryInfoListener, FeedFragment.FeedListener, NotificationFragment.NotificationListener,
        ProfileFragment.OnProfileUpdatedListener, ConsoleFragment.ActionListener, TellListFragment.ProjectReadyListener,
        FeedPoller.PollListener {

    /** Tracks how far the content was scrolled. */
    public static class ScrollTracker {
        /**
         * The running sum of every dy passed to track(), from both onContentScroll and
         * onStoryListScrolled; no method in this file resets it.
         */
        public int offset;

        public void track(int dy) {
            offset += dy;
        }
    }

    /**
     * Static handles to the most recently created MainActivity, assigned at the start of onCreate.
     */
    public static MainActivity instance;
    public static Activity activity;
    public static Context context;
    /**
     * Static, so the offset survives across activity instances for as long as the process lives.
     */
    public static ScrollTracker scrollTracker = new ScrollTracker();

    /**
     * Stays null when the session needed a login at creation; onDestroy checks for that.
     */
    private FeedPoller poller;
    /**
     * Null until the first poll result arrives; kept so a NotificationFragment created later can
     * be filled in navigate().
     */
    private List<ProjectInfo> notifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        activity = this;
        context = this;
        setContentView(R.layout.activity_main);
        // Runs on every creation, including recreation after a configuration change, before any
        // fragment is shown.
        StoryManager.getInstance().scanStories(new File(AppUtils.getStoragePath("Stories")));
        // Only on a first start: after recreation the FragmentManager has already restored the
        // fragment in the container, and replacing it would throw away that screen and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, StoryFragment.newInstance()).commit();
        }
        // The listener is set before start() so the poller's first result already has somewhere to
        // go.
        if (!Session.getInstance().needsLogin()) {
            poller = new FeedPoller();
            poller.setListener(this);
            poller.start();
        }
        // Must follow setContentView, because refresh() looks up the navigation views in this
        // layout.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Stops the poller started in onCreate before the activity goes away.
        if (poller != null) poller.stop();
        super.onDestroy();
    }

    /**
     * Replaces the whole content area. With addToBackStack, Back brings the previous fragment
     * back; without it, the previous fragment is dropped. commit() is asynchronous, so current()
     * does not see the new fragment until pending transactions run.
     */
    private void show(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The fragment now in the container, or null when there is none.
     */
    private Fragment current() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Refreshes the navigation bar for the current user. */
    public void refresh() {
        // Feed, notifications and badges need a non-anonymous session; the console button depends
        // only on isVerified, checked on its own.
        boolean online = !Session.getInstance().isAnonymous();
        findViewById(R.id.nav_feed).setVisibility(online ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_notifications).setVisibility(online ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_badges).setVisibility(online ? View.VISIBLE : View.GONE);
        findViewById(R.id.nav_console).setVisibility(Session.getInstance().isVerified() ? View.VISIBLE : View.GONE);
    }

    public void onContentScroll(int dy) {
        scrollTracker.track(dy);
    }

    public void onStoryListScrolled(int dy) {
        scrollTracker.track(dy);
    }

    /** android:onClick of the navigation buttons. */
    public void navigate(View view) {
        // Clears the whole back stack first, so each navigation tap starts from a root screen;
        // this is why every show() below passes false.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        int id = view.getId();
        if (id == R.id.nav_stories) {
            show(StoryFragment.newInstance(), false);
        } else if (id == R.id.nav_feed) {
            show(FeedFragment.newInstance(), false);
        } else if (id == R.id.nav_notifications) {
            NotificationFragment fragment = NotificationFragment.newInstance();
            show(fragment, false);
            // Runs the replace now so the fragment is attached before the cached list is handed to
            // it; later results reach it through onPollResult, since current() returns it.
            getSupportFragmentManager().executePendingTransactions();
            if (notifications != null) fragment.setNotifications(notifications);
        } else if (id == R.id.nav_profile) {
            show(ProfileFragment.newInstance(false), false);
        } else if (id == R.id.nav_badges) {
            show(BadgeFragment.newInstance(), false);
        } else if (id == R.id.nav_console) {
            show(ConsoleFragment.newInstance(), false);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = current();
        // A fragment implementing FragmentCallback whose canProceed() returns true consumes Back,
        // and nothing is popped. In every other case the default runs, popping the back stack or
        // finishing the activity.
        if (fragment instanceof FragmentCallback && ((FragmentCallback) fragment).canProceed()) {
            return;
        }
        super.onBackPressed();
    }

    //==========================================
    //          Story library and detail
    //==========================================

    @Override
    public void onStorySelected(Story2 story) {
        // Pushed onto the back stack, so Back returns to the library list.
        StoryInfoFragment fragment = StoryInfoFragment.newInstance();
        fragment.setStory(story);
        show(fragment, true);
    }

    @Override
    public void onStoryReady(Story2 story, ProjectInfo info) {
        Intent intent = new Intent(this, ProjectListActivity.class);
        intent.putExtra("story", story.id);
        startActivity(intent);
    }

    @Override
    public void onSpellRequested(StoryEntry entry) {
        startActivity(new Intent(this, SpellActivity.class).putExtra("story", entry.name));
    }

    @Override
    public void onListenRequested(StoryEntry entry) {
        startActivity(new Intent(this, ListenActivity.class).putExtra("story", entry.name));
    }

    @Override
    public void onTeachRequested(StoryEntry entry, int storyId) {
        // Teaching opens the same ListenActivity as listening, with the entry's name as the
        // "story" extra.
        onListenRequested(entry);
    }

    @Override
    public void onTellRequested(Story2 story) {
        // This listener routes onProjectReady back here, where the list is replaced by a
        // TellFragment that is also on the back stack.
        TellListFragment fragment = TellListFragment.newInstance(null, null);
        fragment.setNarrator(story);
        fragment.setProjectReadyListener(this);
        show(fragment, true);
    }

    @Override
    public void onSpeakReady(Project project) {
        // RoleActivity gets no extras; it relies on the current project being set here before it
        // starts.
        ProjectManager.setCurrent(project);
        startActivity(new Intent(this, RoleActivity.class));
    }

    @Override
    public void onSpeakFinished(norvibex.Project project) {
        ((App) getApplication()).norviBex = project;
        startActivity(new Intent(this, SpeakActivity.class));
    }

    @Override
    public void onProjectReady(Project project) {
        TellFragment fragment = TellFragment.newInstance();
        fragment.applyStoryInfo(project);
        show(fragment, true);
    }

    //==========================================
    //          Feed
    //==========================================

    @Override
    public void onAct(Story story) {
        // The player reads this static when it starts, so it must be assigned before
        // startActivity; onSpeak follows the same order.
        StoryPlayerBase.VideoSelection.videoId = story.projectId;
        startActivity(new Intent(this, ActPlayerActivity.class));
    }

    @Override
    public void onSpeak(Story story) {
        StoryPlayerBase.VideoSelection.videoId = story.projectId;
        startActivity(new Intent(this, SpeakPlayerActivity.class));
    }

    @Override
    public void onTell(Story story) {
        PlayerFragment player = PlayerFragment.newInstance(story);
        // The player keeps a link to the fragment it replaces, which stays on the back stack
        // beneath it.
        player.setTargetFragment(current(), 0);
        show(player, true);
    }

    //==========================================
    //          Notifications, profile, console
    //==========================================

    @Override
    public void onPollResult(List<ProjectInfo> items) {
        // Cached even when the notification screen is not showing, and pushed to it only when it
        // is the current fragment.
        notifications = items;
        Fragment fragment = current();
        if (fragment instanceof NotificationFragment) {
            ((NotificationFragment) fragment).setNotifications(items);
        }
    }

    @Override
    public void onProfileUpdated() {
        // A profile change can change the session's anonymous or verified state, so the navigation
        // buttons are re-evaluated.
        refresh();
    }

    @Override
    public void onActionClick(String code, String action, int color) {
        // Pushed onto the back stack, so Back returns to the console.
        show(WebViewFragment.newInstance(code, action, color), true);
    }
}
