/*
 * Wraps a native library loaded when the class is first used, plus OpenCV matrix solving. Bitmaps
 * go in as w*h ARGB int arrays, with coordinates normalized to 0..1 converted to pixels. warpFace
 * and trackFace do not return everything: they store the native byte output, the size array and
 * the tracked points in public fields, which callers read from the same instance after the call.
 * computeHomography is plain Java over OpenCV and does not touch that state.
 */
package com.beltato.moooplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class NativeModule {
    public byte[] warpedBytes;
    public int[] imageSize;
    public PointF[] trackedPoints;
    Activity activity;

    static {
        // Runs once at class load; if the library cannot be loaded, System.loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("jni_module");
    }

    public NativeModule(Activity activity) {
        this.activity = activity;
    }

    /**
     * Hands the app's storage directory path to the native side and returns whatever string it
     * reports.
     */
    public String initCascade() {
        return InitCV(AppUtils.getStorageDir().getAbsolutePath());
    }

    public void warpFace(Bitmap bitmap, float[] landmarks) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        imageSize = new int[2];
        float[] mm = new float[8];

        // Takes the first four (x, y) pairs, normalized, and turns them into whole pixels. x =
        // 0.25 on a 640-wide bitmap becomes 160, and the cast drops fractions.
        for (int i = 0; i < 8; i += 2) {
            mm[i] = (int) (landmarks[i] * w);
            mm[i + 1] = (int) (landmarks[i + 1] * h);
        }

        // imageSize is a fresh two-element array given to the native call; its contents afterwards
        // come from that call.
        warpedBytes = ApplyFaceCoordinates(w, h, pixels, mm, imageSize);
    }

    /**
     * Each row is a homogeneous point [x, y, 1]. Core.solve with SVD finds the 3×3 X that best
     * satisfies src·X = reference in the least-squares sense, and returns it row-major. A row
     * vector [x y 1] times X approximates the matching target point.
     */
    public double[] computeHomography(float[] from, float[] to) {

        try {
            Mat srcMat = new Mat(4, 3, CvType.CV_64FC1);
            srcMat.put(0, 0, from[0], from[1], 1.0);
            srcMat.put(1, 0, from[2], from[3], 1.0);
            srcMat.put(2, 0, from[4], from[5], 1.0);
            srcMat.put(3, 0, from[6], from[7], 1.0);

            Mat referenceMat = new Mat(4, 3, CvType.CV_64FC1);
            referenceMat.put(0, 0, to[0], to[1], 1.0);
            referenceMat.put(1, 0, to[2], to[3], 1.0);
            referenceMat.put(2, 0, to[4], to[5], 1.0);
            referenceMat.put(3, 0, to[6], to[7], 1.0);

            double[] homography = new double[9];

            Mat homographyMat = new Mat(3, 3, CvType.CV_64FC1);
            // The matrix starts as zeros; solve overwrites it with the result.
            homographyMat.put(0, 0, homography);

            Core.solve(srcMat, referenceMat, homographyMat, Core.DECOMP_SVD);
            double[] result = new double[9];
            homographyMat.get(0, 0, result);

            return result;
        } catch (UnsatisfiedLinkError e) {
            return new double[]{1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0};
        }

    }

    /**
     * Returns the four detected face corners as fractions of the bitmap size, or null when none is
     * found or anything throws. As a side effect it refreshes warpedBytes, imageSize and
     * trackedPoints. Multiplying by 1/w maps pixel 320 on a 640-wide bitmap to 0.5.
     */
    public PointF[] trackFace(Bitmap bitmap) {
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            float wNormal = 1f / w;
            float hNormal = 1f / h;

            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

            // Face corners; index 0 is the found flag
            float[] coords = new float[9];
            imageSize = new int[2];

            // Tracked points; index 0 is the found flag
            float[] oldPoints = new float[9];

            warpedBytes = TrackFace(w, h, pixels, coords, imageSize, oldPoints);
            // Any nonzero flag counts as tracked; otherwise trackedPoints is cleared to null.
            if (oldPoints[0] != 0f) {
                trackedPoints = new PointF[]{
                        new PointF(oldPoints[1] * wNormal, oldPoints[2] * hNormal),
                        new PointF(oldPoints[3] * wNormal, oldPoints[4] * hNormal),
                        new PointF(oldPoints[5] * wNormal, oldPoints[6] * hNormal),
                        new PointF(oldPoints[7] * wNormal, oldPoints[8] * hNormal),
                };
            } else {
                trackedPoints = null;
            }
            // The corner flag must be exactly 1, unlike the tracked-point flag above.
            if (coords[0] == 1f) {
                return new PointF[]{
                        new PointF(coords[1] * wNormal, coords[2] * hNormal),
                        new PointF(coords[3] * wNormal, coords[4] * hNormal),
                        new PointF(coords[5] * wNormal, coords[6] * hNormal),
                        new PointF(coords[7] * wNormal, coords[8] * hNormal),
                };
            }
        } catch (Exception e) {
        }
        return null;
    }

    private native String InitCV(String appDir);

    private native byte[] ApplyFaceCoordinates(int w, int h, int[] b, float[] mm, int[] size);

    private native byte[] TrackFace(int w, int h, int[] b, float[] mm, int[] size, float[] op);
}
