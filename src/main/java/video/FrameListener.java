package video;

import android.graphics.Bitmap;

import com.beltato.moooplus.Quad;

/**
 * Takes the frames a scene forwards from its player: the full frame, its time in seconds, the
 * tracked quad, the part of the frame to composite, and the sender.
 */
public interface FrameListener {
    void onFrame(Bitmap video, float time, Quad quad, Bitmap bitmap, Object source);
}
