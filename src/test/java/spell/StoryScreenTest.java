package spell;

import android.content.Intent;
import android.os.Looper;

import act.ActProjectsTest;
import activity.MainActivity;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.StoryManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.StoriesApi;
import testing.StubTest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens a story screen as a pupil does: the library, the story's detail, an action button, the
 * download. The device's part: the media player knows every file that exists (300 ms long) and
 * the app's raw sounds, what it is given to play is kept in {@link #played}; a missing picture
 * decodes to nothing.
 */
public abstract class StoryScreenTest extends StubTest {
    protected final List<String> played = new ArrayList<>();
    private ActivityController<MainActivity> main;

    @Before
    public void mediaOfTheDevice() {
        StoryManager.getInstance().getLoadedStories().clear();
        StoriesApi.activityLog.clear();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing picture decodes to nothing
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            if (!path.startsWith("android.resource://") && !new File(path).isFile()) return null;
            played.add(path.startsWith("android.resource://") ? path.substring(path.lastIndexOf('/') + 1) : path);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    @After
    public void closeLibrary() {
        if (main != null) main.pause().stop().destroy();
    }

    /** Taps the action on Hot Day's detail, agrees to the download and returns the screen's intent. */
    protected Intent openHotDay(int button) {
        main = ActProjectsTest.storyAction("amy", "pear", button);
        return next(main.get());
    }

    /** A file of the downloaded story. */
    protected static File storyFile(String name) {
        return new File(AppUtils.getStoragePath("Stories/Hot Day/" + name));
    }

    /** The last sound given to the player: a raw resource's id, or a file path relative to the story. */
    protected String lastPlayed() {
        String last = played.get(played.size() - 1);
        return last.replace(storyFile("").getPath() + "/", "");
    }

    protected static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The form of the last quiz score the server received. */
    protected static Map<String, String> quizLog() {
        waitFor(() -> {
            for (Map<String, String> log : new ArrayList<>(StoriesApi.activityLog)) if ("quiz".equals(log.get("action"))) return true;
            return false;
        });
        Map<String, String> last = null;
        for (Map<String, String> log : new ArrayList<>(StoriesApi.activityLog)) if ("quiz".equals(log.get("action"))) last = log;
        return last;
    }
}
