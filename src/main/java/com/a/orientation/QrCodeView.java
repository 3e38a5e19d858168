/*
 * Shows a camera preview on the surface and decodes QR codes from its frames with zxing.
 * startCamera opens the camera and works out the display rotation; the surface callbacks start or
 * stop the preview. Each frame either starts one background DecodeTask or is dropped while a
 * decode runs. A decoded code's points are mapped into view coordinates and passed to the listener
 * on the UI thread.
 */
package com.a.orientation;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Camera preview that decodes QR codes from the preview frames with zxing. A decoded code is reported on the UI
 * thread with its corner points in this view's coordinates (PointMapper). One frame is decoded at a time; frames
 * that come while a decode runs are skipped.
 */
public class QrCodeView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface QrCodeListener {
        void onQrDetected(String text, PointF[] points);
    }

    private static final String TAG = "QrCodeView";

    private QrCodeListener listener;
    private Camera camera;
    /**
     * True for a front camera, whose preview is mirrored; the points are mapped with it.
     */
    private boolean mirror;
    /**
     * Degrees passed to setDisplayOrientation, always 0, 90, 180 or 270; onPostExecute derives the
     * Orientation from it.
     */
    private int displayOrientation;
    private boolean surfaceReady;
    /**
     * Set while a DecodeTask runs and cleared in onPostExecute, so one frame is decoded at a time.
     */
    private boolean decoding;
    /**
     * The one reader every DecodeTask uses, which is safe only because decoding keeps decodes one
     * at a time.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private final PointMapper mapper = new PointMapper();

    public QrCodeView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setOnQRCodeReadListener(QrCodeListener listener) {
        this.listener = listener;
    }

    /** Opens the back camera (else the first one) and decodes its preview frames until stopCamera. */
    public void startCamera() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = 0;
        // Counting down means the lowest-index back camera wins; with no back camera id stays 0.
        for (int i = count - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) id = i;
        }
        Camera.getCameraInfo(id, info);
        camera = Camera.open(id);
        mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // getRotation returns 0 to 3 quarter turns, so this is 0, 90, 180 or 270.
        int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // For a back camera at orientation 90 with no rotation this gives 90. For a front camera
        // at 270 it gives (360 - 270) % 360 = 90, turning the other way because of the mirror.
        displayOrientation = mirror ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        camera.setPreviewCallback(this);
        // If the surface is not ready yet, surfaceChanged starts the preview later.
        if (surfaceReady) startPreview();
    }

    public void stopCamera() {
        // The callback is removed before release so no frame arrives for a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview() {
        if (camera == null) return;
        // Stopped first because the preview display is set while no preview runs.
        camera.stopPreview();
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.e(TAG, "Preview display", e);
        }
        camera.setDisplayOrientation(displayOrientation);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // Only the preview stops; the camera stays open and surfaceChanged restarts it.
        if (camera != null) camera.stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (decoding) return;
        Camera.Size size = cam.getParameters().getPreviewSize();
        decoding = true;
        new DecodeTask(size.width, size.height).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /** Decodes one NV21 frame (its luminance plane) in the background and reports a code on the UI thread. */
    private class DecodeTask extends AsyncTask<byte[], Void, Result> {
        final int width, height;

        DecodeTask(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        protected Result doInBackground(byte[]... frame) {
            // Only the first width*height bytes of the NV21 frame, the luminance plane, are read.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame[0], width, height, 0, 0, width, height, false);
            try {
                return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                return null;
            } finally {
                // Clears the reader's state after each attempt, found or not, before the next
                // frame.
                reader.reset();
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            // Cleared before the checks so a failed decode still lets the next frame in.
            decoding = false;
            // A result that arrives after stopCamera is dropped.
            if (result == null || camera == null) return;
            ResultPoint[] found = result.getResultPoints();
            // A display turned by 90 or 270 degrees counts as portrait, for example 90 % 180 ==
            // 90.
            Orientation orientation = displayOrientation % 180 == 90 ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
            PointF[] points = mapper.mapPoints(found, mirror, orientation, new Point(getWidth(), getHeight()),
                    new Point(width, height));
            listener.onQrDetected(result.getText(), points);
        }
    }
}
