package media;

import android.graphics.Bitmap;

/**
 * One video frame handed out by FrameExtractor. The bitmap belongs to the caller.
 */
public class Frame {
    public Bitmap bitmap;

    Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
