/*
 * Robolectric tests of the login flow against the stubbed server that StubTest provides. Each test
 * gets a fresh LoginActivity from openLogin and drives its fields, offline switch and login
 * button. It then checks the activity started next, the Session singleton and any alert shown.
 * Password logins go through typeAndLogin. Guest mode goes through the switch alone. The
 * saved-login case starts from SplashActivity and a stored preference instead of the login screen.
 * Session values are read only after the next screen has been checked or a wait has passed.
 */
package login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import activity.LoginActivity;
import activity.MainActivity;
import activity.SplashActivity;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends StubTest {
    /**
     * Rebuilt before every test, so no typed text or switch state carries over from one test to
     * the next.
     */
    private LoginActivity screen;

    @Before
    public void openLogin() {
        // setup() runs create, start, resume and makes the activity visible, so the views exist
        // and take clicks as on a shown screen.
        screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Both fields are set before the click, so the login that the click starts sees the username
     * and the password together.
     */
    private void typeAndLogin(String username, String password) {
        ((EditText) screen.findViewById(R.id.login_field_username)).setText(username);
        ((EditText) screen.findViewById(R.id.login_field_password)).setText(password);
        screen.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void savedLoginStartsMainScreen() {
        // The stored autoLogin value is a JSON object of mode, username and authentication. It is
        // written before SplashActivity is built, so it is already there when the splash starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("autoLogin", "{\"mode\":\"password\",\"username\":\"solo\",\"authentication\":\"kiwi\"}").apply();
        // Permissions are granted before the splash is built, so it starts with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // next(splash) gives the intent the splash started. Comparing the class name checks the
        // target without launching MainActivity.
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertEquals("solo", Session.getInstance().currentUser.username);
        assertEquals(0, Session.getInstance().currentUser.entries.size()); // solo's account comes without "classes"
        assertTrue(splash.isFinishing()); // a back press on the main screen leaves the app
    }

    @Test
    public void passwordLoginFillsSession() {
        typeAndLogin("amy", "pear");
        // The password login leads straight to the main screen, and the session is filled by then.
        assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
        Session session = Session.getInstance();
        assertEquals("amy", session.currentUser.username);
        assertEquals("Amy Pupil", session.currentUser.fullName);
        assertEquals(2, session.groups.size()); // the server's class and the local one
        assertEquals(4, session.groups.get(0).members.size());
        // The file base URL comes from the stub server's own URL with /files/ appended. The login
        // sets it as a side effect.
        assertEquals(stub.url() + "/files/", Network.getBaseUrl());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        // A wrong password keeps the login screen open and shows the server's text in an alert.
        typeAndLogin("amy", "banana");
        AlertDialog dialog = waitForAlert();
        assertEquals("Wrong username or password.", shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void guestModeUsesLocalClass() {
        ((SwitchCompat) screen.findViewById(R.id.switch_offline)).setChecked(false);
        // No username or password is typed: unchecking the offline switch is all it takes to make
        // this click a guest login.
        screen.findViewById(R.id.button_login).performClick();
        assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
        assertTrue(Session.getInstance().isAnonymous());
        assertEquals("Guest", Session.getInstance().currentUser.fullName);
        // Only the local class, where a password login also gets the server's one.
        assertEquals(1, Session.getInstance().groups.size());
    }

    @Test
    public void inactiveAccountAsksForActivation() {
        typeAndLogin("newbie", "lime");
        AlertDialog dialog = waitForAlert();
        assertEquals(screen.getString(R.string.activate_subscription), shadowOf(dialog).getMessage().toString());
        // The negative button declines activation. The token is cleared afterwards rather than at
        // once, so the test waits for it. No screen may have been started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> Session.getInstance().authToken == null);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
