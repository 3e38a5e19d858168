package annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The narrator's webcam inset: holds the live camera view while editing and, in tell_image_webcam,
 * the decoded frames during playback. A replayed narration can move and resize it.
 */
public class TellWebcamView extends FrameLayout {

    public TellWebcamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Places the inset at (x, y) with size w x h, in pixels of its parent. */
    public void setWebcamBounds(float x, float y, float w, float h) {
        Block.place(this, x, y, w, h);
    }
}
