package testing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.IOException;

/**
 * Android's documented null for a file that can't be decoded: BitmapFactory.decodeFile returns null
 * where Robolectric's decoder fails on the file's bytes (such as a picture still being written);
 * any other error still throws.
 */
@Implements(BitmapFactory.class)
public class ShadowUndecodableFile extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName) {
        return decodeFile(pathName, null);
    }

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        try {
            return ShadowBitmapFactory.decodeFile(pathName, options);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) return null;
            throw e;
        }
    }
}
