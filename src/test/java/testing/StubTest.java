package testing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import app.network.LoginTask;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Session;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.FeedApi;
import stub.ServiceHost;
import stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: one stub server on 127.0.0.1 for the whole run, and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowUndecodableFile.class)
public abstract class StubTest {
    protected static StubServer stub;

    @Before
    public void pointAtStub() throws Exception {
        if (stub == null) stub = StubServer.start();
        else stub.reset();
        AppUtils.serverUrl = stub.url();
        ServiceHost.route(FeedApi.badgeServiceUrl(stub));
        Session.reset();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits, for at most 20 s, until the AsyncTasks queued so far, which run one at a time, are done. */
    public static void waitForTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** Waits for the activity that the given one starts, and returns its intent. */
    public static Intent next(Activity activity) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Waits for the alert that follows the progress dialog, and returns it. */
    public static AlertDialog waitForAlert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Logs in through the app's LoginTask, as the login screen does, and waits for the result. */
    public static void login(String username, String password) {
        final boolean[] done = new boolean[1];
        LoginTask.LoginListener listener = new LoginTask.LoginListener() {
            public void onLoginStarted() {}
            public void onError(Exception e) { done[0] = true; }
            public void onSuccess(LoginTask task) { done[0] = true; }
        };
        new LoginTask(org.robolectric.RuntimeEnvironment.getApplication(), listener).loginWithPassword(username, password);
        waitFor(() -> done[0]);
        assertTrue("login failed", Session.getInstance().authToken != null);
    }
}
