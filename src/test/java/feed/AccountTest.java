/*
 * Robolectric tests that log a user in against the stub server, open MainActivity, switch screens
 * with a nav click, and then check the profile form, the password change, the badge list, the
 * teacher console and its web page against the stub's JSON files. open saves a snapshot of
 * accounts.json before logging in, and close writes it back once the activity is destroyed,
 * because the profile and password tests change that file. Loading happens off the main thread, so
 * the helpers poll with waitFor. Dialogs are read through ShadowAlertDialog's latest dialog, which
 * is why waitForDialog needs the earlier dialog to tell a new one apart.
 */
package feed;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import activity.MainActivity;

import com.beltato.mooo.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import camera.StrokeRecorder;
import fragments.BadgeFragment;
import fragments.ProfileFragment;
import fragments.WebViewFragment;
import scene.RecordTest;
import stub.ServiceHost;
import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, password, badges, console and the in-app web page. */
public class AccountTest extends StubTest {
    /**
     * Stays null until open runs, so close tears down an activity only when a test built one.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    /**
     * Holds accounts.json as it was before login; it stays null in a test that never calls open,
     * and close then writes nothing back.
     */
    private JSONObject accounts;

    @After
    public void close() throws Exception {
        // Runs the activity through pause, stop and destroy, the order a real screen leaves in.
        if (screen != null) screen.pause().stop().destroy();
        if (accounts != null) stub.writeJson("accounts.json", accounts); // ben as he was, for the other tests
    }

    /**
     * Reaches the requested screen as a user would: snapshot, login, setup (create, start,
     * resume), nav click, then a poll until the fragment container holds an instance of type,
     * which is then returned cast.
     */
    private <T extends Fragment> T open(String username, String password, int nav, Class<T> type) throws Exception {
        // The snapshot must come before the login and any edit, so the restore in close brings
        // back the state from before the test.
        accounts = stub.readJson("accounts.json");
        login(username, password);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        main.findViewById(nav).performClick();
        // The fragment swap is not applied at once, so this polls; isInstance also accepts
        // subclasses of type.
        waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /**
     * Reads the stub file again on each call, so it sees writes the app made a moment ago; a
     * username with no entry gives null.
     */
    private static JSONObject account(String username) throws Exception {
        JSONArray all = stub.readJson("accounts.json").getJSONArray("accounts");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("username").equals(username)) return all.getJSONObject(i);
        }
        return null;
    }

    /**
     * before is the dialog that was latest before the action, and the wait ends only when a
     * different one is showing; null accepts the first dialog shown; String.valueOf turns a null
     * message into "null".
     */
    private static String waitForDialog(AlertDialog before) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Fills in the change-password dialog with the same new password in both fields, so only the
     * old password decides the result, then confirms and waits for the dialog that answers.
     */
    private void changePassword(String old, String fresh) {
        main.findViewById(R.id.button_changepassword).performClick();
        // The root view of the old-password field is the dialog's window, from which the sibling
        // fields and the confirm button can all be found.
        View form = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_passwordold).getRootView();
        ((EditText) form.findViewById(R.id.text_passwordold)).setText(old);
        ((EditText) form.findViewById(R.id.text_passwordnew1)).setText(fresh);
        ((EditText) form.findViewById(R.id.text_passwordnew2)).setText(fresh);
        // Captured before confirming, so waitForDialog waits for the result dialog rather than
        // returning the form.
        AlertDialog asking = ShadowAlertDialog.getLatestAlertDialog();
        form.findViewById(R.id.button_confirm).performClick();
        waitForDialog(asking);
    }

    @Test
    public void profileSaveWithANewPhotoChangesTheAccount() throws Exception {
        ProfileFragment profile = open("ben", "plum", R.id.nav_profile, ProfileFragment.class);
        assertEquals("ben", ((TextView) main.findViewById(R.id.text_username)).getText().toString());
        // The class label is expected to end with a newline.
        assertEquals("Class 1A\n", ((TextView) main.findViewById(R.id.text_class)).getText().toString());
        ((EditText) main.findViewById(R.id.field_name)).setText("Ben Builder");
        ((EditText) main.findViewById(R.id.field_email)).setText("ben@builder.test");

        takePhoto(profile);

        saveAndWaitForBensName("Ben Builder");
        assertEquals("ben@builder.test", account("ben").getString("email"));
        // A stored photo URL under the stub's /images/ben- path shows that the upload reached the
        // server and was linked to the account.
        assertTrue(account("ben").getString("photo").startsWith(stub.url() + "/images/ben-"));
    }

    @Test
    public void profileSaveWhosePhotoUploadFailsStillChangesTheName() throws Exception {
        ProfileFragment profile = open("ben", "plum", R.id.nav_profile, ProfileFragment.class);
        ((EditText) main.findViewById(R.id.field_name)).setText("Ben Builder");
        takePhoto(profile);
        assertTrue(new java.io.File(stub.data, "images").createNewFile()); // the server can't keep the photo: no URL comes back

        // The name must still reach the server even though the photo step has no URL to send.
        saveAndWaitForBensName("Ben Builder");
    }

    /** Starts the camera, shows it a frame after the countdown, and stops it: the profile has a photo. */
    private void takePhoto(ProfileFragment profile) {
        main.findViewById(R.id.button_photo).performClick(); // the countdown runs while the camera shows
        // Private fields are read by reflection, so renaming photoCaptureView, camera or
        // photoBitmap breaks this helper at run time, not at compile time.
        StrokeRecorder recorder = ReflectionHelpers.getField(profile, "photoCaptureView");
        Camera camera = ReflectionHelpers.getField(recorder, "camera");
        // The buffer is sized like a 4:2:0 frame at 640x480: 307200 luma bytes plus 153600 chroma
        // bytes, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 120);
        shadowOf(camera).invokePreviewCallback(frame);
        // The bitmap appears only after the countdown has used a frame; the second click that
        // follows stops the camera.
        waitFor(() -> ReflectionHelpers.getField(profile, "photoBitmap") != null);
        main.findViewById(R.id.button_photo).performClick();
    }

    /** Presses Save and waits until ben's account on the server has the name. */
    private void saveAndWaitForBensName(String name) {
        main.findViewById(R.id.button_submit).performClick();
        waitFor(() -> {
            try {
                return account("ben").getString("name").equals(name);
            } catch (Exception e) {
                return false; // read while the stub was writing it
            }
        });
    }

    @Test
    public void aBadEmailIsRefused() throws Exception {
        open("ben", "plum", R.id.nav_profile, ProfileFragment.class);
        ((EditText) main.findViewById(R.id.field_email)).setText("not an email");
        main.findViewById(R.id.button_submit).performClick();
        // A refusal dialog together with an unchanged server email shows that the bad address was
        // stopped before any save.
        assertEquals("Please enter a valid email address.", waitForDialog(null));
        assertEquals("ben@school.test", account("ben").getString("email"));
    }

    @Test
    public void aChangedPasswordIsTheOneTheNextLoginUses() throws Exception {
        open("ben", "plum", R.id.nav_profile, ProfileFragment.class);
        changePassword("plum", "plum2");
        // changePassword has already waited for the result dialog, so the latest dialog is the
        // server's answer.
        assertEquals(main.getString(R.string.password_updated), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // A login with the new password is the test's final check.
        login("ben", "plum2");
    }

    @Test
    public void aWrongOldPasswordChangesNothing() throws Exception {
        open("ben", "plum", R.id.nav_profile, ProfileFragment.class);
        changePassword("wrong", "plum2");
        assertEquals("Wrong username or password.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The stub still stores the old password, so a failed check leaves the account untouched.
        assertEquals("plum", account("ben").getString("password"));
    }

    @Test
    public void badgesListShowsTheServicesBadgesNewestFirst() throws Exception {
        open("amy", "pear", R.id.nav_badges, BadgeFragment.class);
        assertEquals(View.GONE, main.findViewById(R.id.nav_console).getVisibility()); // the Console is the teachers'
        RecyclerView list = main.findViewById(R.id.recycler);
        // The stub serves two badges, and the wait holds until both are in the adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // A RecyclerView binds rows only after layout; without this,
        // findViewHolderForAdapterPosition returns null.
        RecordTest.layout(list, 1000, 2000);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("GREAT READER", ((TextView) first.findViewById(R.id.text_badge)).getText().toString());
        assertEquals("Tina Teacher", ((TextView) first.findViewById(R.id.text_sender)).getText().toString());
        assertEquals("On 10 Mar 2026, this badge was awarded to you by", ((TextView) first.findViewById(R.id.text_date)).getText().toString());
        // The picture request shows up in the stub's log once the row's image loader has asked for
        // it.
        waitFor(() -> stub.log.contains("GET /badge-service/media/badges/reader.png"));
    }

    @Test
    public void aBadgePictureThatCannotBeReadIsFetchedAgainNextTime() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // undecodable data gives null, as on a device
        File picture = new File(stub.data, "feed/reader.png");
        // The good bytes are kept so the file can be restored after the first, broken fetch.
        byte[] good = Files.readAllBytes(picture.toPath());
        Files.write(picture.toPath(), "not a picture".getBytes());
        open("amy", "pear", R.id.nav_badges, BadgeFragment.class);
        RecyclerView list = main.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        RecordTest.layout(list, 1000, 2000);
        String request = "GET /badge-service/media/badges/reader.png";
        waitFor(() -> stub.log.contains(request));
        waitForTasks(); // the picture's task is done
        // The file is restored only after the task has finished, so the first fetch surely got the
        // unreadable bytes.
        Files.write(picture.toPath(), good);

        // Pausing and resuming makes the badge screen load again, as returning to it would.
        screen.pause().resume(); // back to the badges
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        RecordTest.layout(list, 1000, 2000);
        // The stub appends to its log from its own thread, so the count is taken under its lock;
        // two requests mean the broken picture was fetched again rather than reused.
        waitFor(() -> {
            synchronized (stub.log) {
                return Collections.frequency(stub.log, request) == 2;
            }
        });
    }

    @Test
    public void aBadgeServiceThatIsDownGivesAnEmptyList() throws Exception {
        ServiceHost.route("http://127.0.0.1:9"); // nothing listens there
        open("amy", "pear", R.id.nav_badges, BadgeFragment.class);
        RecyclerView list = main.findViewById(R.id.recycler);
        // Even when the service fails, the adapter is set, and it holds no rows.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aConsoleLinkOpensItsPage() throws Exception {
        // Only the teacher account gets the console; the other tests check that the nav item is
        // hidden for a pupil.
        open("teacher", "apple", R.id.nav_console, fragments.ConsoleFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_console).getVisibility());
        // Tapping the class line of the console opens its page in a WebViewFragment.
        main.findViewById(R.id.text_class).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WebViewFragment);
        assertEquals("Class management", ((TextView) main.findViewById(R.id.text_title)).getText().toString());
        WebView web = main.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.endsWith("/manage/classes"));
        // The page is loaded with an Authorization header of "Token " plus the session's token, so
        // the server can identify the teacher.
        assertEquals("Token " + com.beltato.moooplus.Session.getInstance().authToken,
                shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        // Resolving against the stub's URL works whether the loaded URL is absolute or relative;
        // the fetch shows that the server really serves that page.
        try (InputStream page = new URL(new URL(stub.url()), url).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Class management"));
        }

        // The system recreates the screen (a rotation): the page and its title come back.
        screen.recreate();
        // recreate makes a new activity instance, so the reference has to be fetched again.
        main = screen.get();
        // Runs the work the restored fragment posted, before its views are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Class management", ((TextView) main.findViewById(R.id.text_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
