/*
 * Runs itself as a JUnit test under Robolectric and exits with 0 when the test passes, 1
 * otherwise. The test starts the server and points the app's server URL and the https badge route
 * at it. It sets up the launcher activity, then calls follow twice, filling in and submitting the
 * login form whenever the screen reached is the login screen. follow polls the main looper until
 * an activity has been started and sets it up. print walks the visible view tree and prints each
 * non-empty text.
 */
package stub;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beltato.moooplus.AppUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device that hosts the app: starts the stub server, then the launcher activity
 * (SplashActivity) under Robolectric. It grants the permissions, types the stub account given by
 * -Duser and -Dpassword into the login screen, and prints each screen reached with the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StubServer stub = StubServer.start();
        AppUtils.serverUrl = stub.url();
        ServiceHost.route(FeedApi.badgeServiceUrl(stub));
        System.out.println("Stub server at " + stub.url());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.WAKE_LOCK);

        Activity screen = Robolectric.buildActivity(activity.SplashActivity.class).setup().get();
        print(screen);
        for (int step = 0; step < 2; step++) {
            screen = follow(screen);
            if (screen instanceof activity.LoginActivity) {
                ((EditText) screen.findViewById(com.beltato.mooo.android.R.id.login_field_username))
                        .setText(System.getProperty("user", "amy"));
                ((EditText) screen.findViewById(com.beltato.mooo.android.R.id.login_field_password))
                        .setText(System.getProperty("password", "pear"));
                System.out.println("-- typed the account, pressing Login");
                screen.findViewById(com.beltato.mooo.android.R.id.button_login).performClick();
            }
        }
        stub.stop();
    }

    /** Waits for the next activity the app starts, creates it and prints it. */
    private static Activity follow(Activity from) throws Exception {
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        if (next == null) {
            System.out.println("-- no further screen");
            return from;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the screen's frames run too
            Thread.sleep(20);
        }
        print(screen);
        return screen;
    }

    private static void print(Activity screen) {
        System.out.println("== Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + (view instanceof EditText ? "[field] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
