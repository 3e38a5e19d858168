/*
 * Tests login by QR code. The login screen starts QRActivity for a result, and synthetic camera
 * frames holding a zxing-drawn code are fed to the scanner view. The scanner's result is handed
 * back to the login screen, which logs in with the token. openScanner registers a back camera and
 * opens the scanner, so every test starts from a live scanner view. showCode draws a code into a
 * frame's luma plane and waits until the view stops decoding, and returnToLogin delivers the
 * result. The cases are a code inside and outside the scan area, a URL carrying a token parameter,
 * and a code the server rejects.
 */
package qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import activity.LoginActivity;
import activity.QRActivity;

import com.a.orientation.QrCodeView;
import com.beltato.mooo.android.R;
import com.beltato.moooplus.Session;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import testing.StubTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QrLoginTest extends StubTest {
    private LoginActivity login;
    /**
     * Kept so the result can be delivered back under the same intent that started the scanner.
     */
    private Intent scanIntent;
    private QRActivity scan;
    /**
     * The scanner's camera view, the first child of the preview frame. Its private camera and
     * decoding fields are read by reflection.
     */
    private QrCodeView view;

    /** The device: one back camera mounted at 90 degrees (640x480 NV21 preview frames, ShadowCamera's default). */
    @Before
    public void openScanner() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registered as camera 0 before any activity is built, so the camera is there when the
        // scanner opens it.
        ShadowCamera.addCameraInfo(0, info);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_qr).performClick();
        // The button starts the scanner for a result, and that intent is kept for receiveResult.
        scanIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(QRActivity.class.getName(), scanIntent.getComponent().getClassName());
        scan = Robolectric.buildActivity(QRActivity.class, scanIntent).setup().get();
        // Runs the main looper's pending tasks before the preview view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        view = (QrCodeView) ((FrameLayout) scan.findViewById(R.id.qr_view_preview)).getChildAt(0);
    }

    /** Shows a camera frame holding a QR code of text, size px wide, with its top left at (x, y) of the sensor. */
    private void showCode(String text, int x, int y, int size) throws Exception {
        // The code is drawn at exactly size by size pixels, and get(i, j) is true for a dark
        // module.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 is the neutral chroma value for the whole buffer. Only the first 640*480 bytes, the
        // luma plane, are overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int j = 0; j < 480; j++)
            for (int i = 0; i < 640; i++)
                frame[j * 640 + i] = (byte) (i >= x && i < x + size && j >= y && j < y + size && code.get(i - x, j - y) ? 0 : 255);
        Camera camera = ReflectionHelpers.getField(view, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        // The wait ends once the view's private decoding flag is false, meaning it has finished
        // with this frame.
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(view, "decoding"));
    }

    /** Hands the scanner's result back to the login screen, as the system does when it finishes. */
    private void returnToLogin() {
        assertTrue(scan.isFinishing());
        // The scanner's own result code and data go back to the login screen as the system would
        // deliver them.
        shadowOf(login).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    @Test
    public void codeInFrameLogsItsAccountIn() throws Exception {
        Camera camera = ReflectionHelpers.getField(view, "camera");
        // A 320x470 surface change is sent before the previewing check.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 470);
        assertTrue(shadowOf(camera).isPreviewing());
        // Display orientation 90 matches the 90 degrees the back sensor is mounted at.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // A 200 px code at (220, 140) is centred in the 640x480 frame, with its middle at (320,
        // 240).
        showCode("QR-AMY-2", 220, 140, 200);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The scanned text comes back as the result intent's data.
        assertEquals("QR-AMY-2", shadowOf(scan).getResultIntent().getData().toString());
        returnToLogin();
        waitFor(() -> Session.getInstance().currentUser != null);
        assertEquals("amy", Session.getInstance().currentUser.username);
    }

    @Test
    public void codeOutsideFrameIsIgnored() throws Exception {
        // A code in the top-left corner is not accepted, so the scanner stays open. The same code
        // centred then finishes it.
        showCode("QR-AMY-2", 0, 0, 200);
        assertFalse(scan.isFinishing());
        showCode("QR-AMY-2", 220, 140, 200);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void urlCodeGivesItsToken() throws Exception {
        // Only the token parameter's value is returned, not the whole URL. The 240 px code at
        // (200, 120) is again centred on (320, 240).
        showCode("https://portal.example/login?token=QR-TEACHER-1&x=1", 200, 120, 240);
        assertEquals("QR-TEACHER-1", shadowOf(scan).getResultIntent().getData().toString());
    }

    @Test
    public void unknownCodeShowsServerMessage() throws Exception {
        showCode("QR-NOBODY", 220, 140, 200);
        returnToLogin();
        AlertDialog dialog = waitForAlert();
        // The alert's message contains the server's text for the unknown code, and no user is
        // logged in.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Unknown QR code."));
        assertEquals(null, Session.getInstance().currentUser);
    }
}
