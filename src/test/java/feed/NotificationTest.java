/*
 * Checks that an invitation added on the server side appears in the notifications screen and leads
 * to the role screen. After login, the test writes an unpublished project that casts ben straight
 * into projects.json. It then moves the main looper forward 15 seconds at a time until a row with
 * the invitation's date appears. That row must show the leader and the new mark, and tapping next,
 * then accepting the download, must start RoleActivity with the invitation as the current project.
 */
package feed;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import activity.MainActivity;
import activity.RoleActivity;
import app.project.ProjectManager;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.StoryManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import scene.RecordTest;
import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Invitations polled by FeedPoller, shown in NotificationFragment and opened in the role screen. */
public class NotificationTest extends StubTest {
    private ActivityController<MainActivity> screen;

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void anInvitationShowsAsNewAndOpensTheRoleScreen() throws Exception {
        login("ben", "plum");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // The notifications screen is opened only after the stories have loaded.
        waitFor(() -> StoryManager.getInstance().stories != null && !StoryManager.getInstance().stories.isEmpty());
        main.findViewById(R.id.nav_notifications).performClick();
        waitFor(() -> main.findViewById(R.id.recycler) != null);

        // The teacher casts Ben in a new project.
        JSONObject store = stub.readJson("projects.json");
        // The invitation takes next_id, and the same write raises it, as publish in the feed tests
        // does.
        int id = store.getInt("next_id");
        new java.io.File(stub.data, "files/invite" + id).mkdirs();
        store.getJSONArray("projects").put(new JSONObject().put("id", id).put("name", "Invitation").put("story_file", "Hot Day.xml")
                .put("type", "act").put("folder_id", "invite" + id).put("owner", "teacher").put("created_on", "2026-03-06 09:00:00")
                .put("last_updated", "2026-03-06 09:00:00").put("base_tell_id", 0).put("published", false)
                .put("casting", new JSONArray().put(new JSONObject().put("character", "Cow").put("username", "ben").put("fullname", "Ben Pupil"))));
        stub.writeJson("projects.json", store.put("next_id", id + 1));

        RecyclerView list = main.findViewById(R.id.recycler);
        // A one-element array, because the lambda can only capture variables that are effectively
        // final.
        int[] row = {-1};
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // the poller's next round
            RecordTest.layout(list, 1000, 2000);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // The row is found by the date its text begins with, which is the day the project
                // was created.
                if (((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_date)).getText().toString()
                        .startsWith("Mar 06, 2026")) row[0] = i;
            }
            return row[0] >= 0;
        });
        View item = list.findViewHolderForAdapterPosition(row[0]).itemView;
        assertEquals("Tina Teacher", ((TextView) item.findViewById(R.id.text_leader)).getText().toString());
        // An invitation not yet opened shows the new mark.
        assertEquals(View.VISIBLE, item.findViewById(R.id.text_new).getVisibility());

        item.findViewById(R.id.button_next).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("will be downloaded"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The started intent names RoleActivity.
        assertEquals(RoleActivity.class.getName(), next(main).getComponent().getClassName());
        // The current project's server id matches the invitation's id, so the role screen opened
        // this project.
        assertEquals(id, ProjectManager.getCurrent().serverId);
    }
}
