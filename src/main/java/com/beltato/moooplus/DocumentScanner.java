/*
 * Uses a NativeModule to locate a four-cornered document in a bitmap and produce a straightened
 * copy of it. scan hands a frame to the native tracker and records the corners and tracked points.
 * It then tints the native warped bytes if a tint is set and copies them into an ARGB_8888 output
 * bitmap. warpDocument does the same from corner coordinates the caller supplies. The constructor
 * stores the newest instance in a static field and initialises the native cascade. found, corners
 * and output stay in fields afterwards for callers such as getCorners.
 */
package com.beltato.moooplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import java.nio.ByteBuffer;

public class DocumentScanner {

    /**
     * Holds the most recently constructed scanner; a later constructor call replaces it.
     */
    static DocumentScanner instance;

    Bitmap input;
    public Bitmap      output;
    public boolean     found;
    public PointF[]    corners = new PointF[4];
    public PointF[]    previousCorners = new PointF[4];

    NativeModule nativeModule;

    public DocumentScanner(Activity context) {
        instance = this;
        nativeModule = new NativeModule(context);

        // initCascade returns a message that is only logged.
        String warning = nativeModule.initCascade();
        Log.i("NativeCV", warning);
    }

    public static DocumentScanner getInstance(){
        return instance;
    }

    /**
     * input is held only while detectDocument runs, then released.
     */
    public void scan(Bitmap bitmap){
        input = bitmap;
        detectDocument();
        input = null;
    }

    /**
     * pp must hold at least eight floats as x,y pairs for four corners. They are copied so the
     * native warp works on its own array and pp is left untouched.
     */
    public void warpDocument(Bitmap sourceImage, float[] pp){
        float[] original = new float [8];
        for (int i=0; i<8; i++)
            original [i] = pp[i];

        //Warp, then take the corner points back from the array
        nativeModule.warpFace(sourceImage, original);
        // Pairs 0 to 3 fill corners 0 to 3, which getCorners reads as topLeft, bottomLeft,
        // topRight and bottomRight.
        corners = new PointF [4];
        corners[0] = new PointF(original[0], original[1]);
        corners[1] = new PointF(original[2], original[3]);
        corners[2] = new PointF(original[4], original[5]);
        corners[3] = new PointF(original[6], original[7]);
        found = true;

        //Create output bitmap at the warped size, or a default one if no size is known
        byte[] bytes = nativeModule.warpedBytes;
        applyTint(bytes);
        // If either native dimension is zero, an existing output is kept; only a missing one is
        // replaced by a blank 99x99 bitmap.
        if (nativeModule.imageSize [0] != 0 && nativeModule.imageSize [1] != 0) {

            //Drop the previous output
            if (output != null) {
                output = null;
            }

            //Create bitmap...
            output = Bitmap.createBitmap(nativeModule.imageSize[0], nativeModule.imageSize[1], Bitmap.Config.ARGB_8888);
            // The byte array must hold at least width*height*4 bytes for copyPixelsFromBuffer.
            output.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
        } else {

            //Create default bitmap
            if (output == null){
                output = Bitmap.createBitmap(99, 99, Bitmap.Config.ARGB_8888);
            }
        }
    }

    /**
     * The tint is packed as 0xRRGGBB and the top byte is ignored. A value of 0 disables tinting.
     */
    public int tint;
    /**
     * Modifies bytes in place as 4-byte pixels in R, G, B, A order. It returns without change for
     * null bytes, a zero tint, or no pixel with alpha above 64.
     */
    void applyTint(byte[] bytes){
        if (bytes == null){
            return;
        }

        if (tint == 0){
            return;
        }

        //Calculate average
        int averageR = 0;
        int averageG = 0;
        int averageB = 0;
        int count = 0;
        // Only pixels with alpha above 64 count toward the average, so faint edge pixels do not
        // drag it down.
        for (int x=0; x<bytes.length; x+=4){

            int alpha = bytes[x+3]&0xFF;
            if (alpha > 64) {

                int b = bytes[x + 2] & 0xFF;
                int g = bytes[x + 1] & 0xFF;
                int r = bytes[x + 0] & 0xFF;

                averageB += b;
                averageG += g;
                averageR += r;
                count++;
            }
        }

        //Nothing found?
        if (count == 0){
            return;
        }

        //Averages per channel
        averageB /= count;
        averageG /= count;
        averageR /= count;

        int tintR = (tint >> 16) & 0xFF;
        int tintG = (tint >> 8) & 0xFF;
        int tintB = (tint) & 0xFF;

        //Shift each pixel toward the tint, scaled by its brightness relative to the average
        for (int x=0; x<bytes.length; x+=4){

            int alpha = bytes[x+3]&0xFF;
            if (alpha > 0) {

                int b = bytes[x + 2] & 0xFF;
                int g = bytes[x + 1] & 0xFF;
                int r = bytes[x + 0] & 0xFF;

                // perc is the pixel's brightness relative to the average. With average
                // (100,100,100), pixel (150,150,150) and tint (200,0,0), perc is 1.5. Red becomes
                // 150+100*1.5=300, clamped to 255, and green becomes 150-100*1.5=0.
                float percB = averageB == 0 ? 0 : (b) * 1f / averageB;
                float percG = averageG == 0 ? 0 : (g) * 1f / averageG;
                float percR = averageR == 0 ? 0 : (r) * 1f / averageR;
                float perc = (percB + percG + percR) / 3f;

                b = b + (int)((tintB - averageB) * perc);
                g = g + (int)((tintG - averageG) * perc);
                r = r + (int)((tintR - averageR) * perc);

                //Clamp
                if (b < 0) b = 0;
                else if (b > 255) b = 255;
                if (g < 0) g = 0;
                else if (g > 255) g = 255;
                if (r < 0) r = 0;
                else if (r > 255) r = 255;

                //Premultiply by alpha
                b = b * alpha / 255;
                g = g * alpha / 255;
                r = r * alpha / 255;

                bytes[x + 2] = (byte)(b&0xFF);
                bytes[x + 1] = (byte)(g&0xFF);
                bytes[x + 0] = (byte)(r&0xFF);
            } else {

                //Alpha = 0
                bytes[x+3] = 0;
                bytes[x+2] = 0;
                bytes[x+1] = 0;
                bytes[x+0] = 0;
            }
        }
    }

    void detectDocument(){
        // A zero-width frame is reported as not found without calling native code.
        if (input.getWidth() == 0){
            found = false;
            return;
        }

        // trackFace returns the four corners or null when no document is found; trackedPoints is
        // stored alongside as previousCorners.
        corners = nativeModule.trackFace(input);
        previousCorners = nativeModule.trackedPoints;
        found = (corners != null);
        if (!found){
            output = null;
            return;
        }

        //Create output bitmap at the warped size
        byte[] bytes = nativeModule.warpedBytes;
        applyTint(bytes);
        if (output != null){
            output = null;
        }
        // Any failure building the bitmap, such as a zero size or a short buffer, clears found and
        // output, so callers see no document.
        try {
            output = Bitmap.createBitmap(nativeModule.imageSize[0], nativeModule.imageSize[1], Bitmap.Config.ARGB_8888);
            output.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
        } catch (Exception ex){
            found = false;
            output = null;
            return;
        }
    }

    /**
     * When nothing is found, the Quad has valid false and keeps its default unit-square corners.
     */
    public Quad getCorners() {
        Quad result = new Quad();
        result.valid = found;
        if (found){
            result.topLeft = corners[0];
            result.bottomLeft = corners[1];
            result.topRight = corners[2];
            result.bottomRight = corners[3];
        }
        return  result;
    }
}
