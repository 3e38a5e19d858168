/*
 * Scans QR codes with a camera view and accepts only a code whose corner points all lie inside an
 * on-screen frame image. The frame bounds are measured after layout, and detections are ignored
 * until then. A URL with a "token" query parameter yields the token, and any other text is passed
 * on unchanged as the data of the result intent before the activity finishes. The camera runs from
 * onStart to onStop.
 */
package activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.a.orientation.QrCodeView;
import com.beltato.mooo.android.R;
import com.beltato.moooplus.Quad;

import camera.StrokeRecorder;

public class QRActivity extends Activity implements QrCodeView.QrCodeListener, StrokeRecorder.QrDetectListener {

    QrCodeView qrView;
    /**
     * Frame bounds in pixels, relative to the frame's parent. A pair that is still equal, such as
     * both zero, means they are not measured yet.
     */
    int minX, maxX, minY, maxY;

    @Override
    public void onFrame(Bitmap image, float time, Quad quad, Bitmap warpedImage, Object ref) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void resetControls() {
    }

    @Override
    public void onQrDetected(String result, PointF[] points) {
        // Frame bounds not measured yet
        if (minX == maxX || minY == maxY) {
            Log.e("ASS", "MinX = " + minX);
            Log.e("ASS", "MaxX = " + maxX);
            Log.e("ASS", "MinY = " + minY);
            Log.e("ASS", "MaxY = " + maxY);
            return;
        }
        boolean inside = true;
        // Every point is checked and any point outside rejects the code. For a frame from x=100 to
        // x=500, a point at x=520 fails.
        for (PointF p : points) {
            if (p.x < minX || p.x> maxX) inside = false;
            if (p.y < minY || p.y> maxY) inside = false;
        }
        if (inside) {
            Log.e("ASS", "QR Code inside: " + result);
            String data;
            // A valid URL with a token parameter returns only that value; a URL without one is
            // returned whole.
            if (URLUtil.isValidUrl(result)) {
                Uri uri = Uri.parse(result);
                data = uri.getQueryParameter("token");
                if (data == null) data = result;
            } else {
                data = result;
            }
            Intent returnIntent = new Intent();
            returnIntent.setData(Uri.parse(data));
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            Log.e("ASS", "QR Code outside!");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        final ImageView frame = (ImageView) findViewById(R.id.qr_image_frame);
        // post runs after layout, so the frame's edges hold real positions by then.
        frame.post(new Runnable() {
            @Override
            public void run() {
                minX = frame.getLeft();
                maxX = frame.getRight();
                minY = frame.getTop();
                maxY = frame.getBottom();
            }
        });
        FrameLayout preview = (FrameLayout) findViewById(R.id.qr_view_preview);
        qrView = new QrCodeView(this);
        qrView.setOnQRCodeReadListener(this);
        preview.addView(qrView);
        // addView has already given the view FrameLayout parameters, and these are changed so the
        // camera view fills the preview.
        FrameLayout.LayoutParams qrParams = (FrameLayout.LayoutParams) qrView.getLayoutParams();
        qrParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        qrParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
    }
    @Override
    protected void onStart() {
        super.onStart();
        qrView.startCamera();
    }
    @Override
    protected void onStop() {
        qrView.stopCamera();
        super.onStop();
    }

}
