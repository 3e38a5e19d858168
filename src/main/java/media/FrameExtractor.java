package media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.File;
import java.io.IOException;

/**
 * Reads the video frames of an mp4 (H.264) at rising times in milliseconds, decoding in order with
 * jcodec's pure-Java decoder. Meant for a worker thread: every frame is decoded on the caller's
 * thread.
 */
public class FrameExtractor {
    private FileChannelWrapper channel;
    private FrameGrab grab;
    private PictureWithMetadata current, next;
    private boolean ended;
    /** The current frame, kept so that asking again before the next frame is due gives the same bitmap. */
    private Frame frame;

    public void open(String path) throws IOException {
        release();
        channel = NIOUtils.readableChannel(new File(path));
        try {
            grab = FrameGrab.createFrameGrab(channel);
        } catch (JCodecException e) {
            throw new IOException(e);
        }
    }

    /**
     * The frame shown at ms: the last one that starts at or before it (the first frame for times
     * before it). A new bitmap is made only when a later frame is due. Null once ms is past the end
     * of the last frame.
     */
    public Frame getFrameAt(long ms) throws IOException {
        double t = ms / 1000.0 + 0.0005;
        while (true) {
            if (next == null && !ended) {
                next = grab.getNativeFrameWithMetadata();
                ended = next == null;
            }
            if (next == null || (current != null && next.getTimestamp() > t))
                break;
            current = next;
            next = null;
            frame = null;
        }
        if (current == null)
            return null;
        double duration = current.getDuration() > 0 ? current.getDuration() : 0.04;
        if (ended && t >= current.getTimestamp() + duration)
            return null;
        if (frame == null)
            frame = new Frame(toBitmap(current.getPicture()));
        return frame;
    }

    public void release() {
        NIOUtils.closeQuietly(channel);
        channel = null;
        grab = null;
        current = next = null;
        frame = null;
        ended = false;
    }

    static Bitmap toBitmap(Picture picture) {
        if (picture.getCrop() != null)
            picture = picture.cropped();
        int w = picture.getWidth(), h = picture.getHeight();
        Picture rgb = Picture.create(w, h, ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        // jcodec keeps each 0..255 component as a signed byte shifted down by 128.
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[w * h];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 3)
            pixels[i] = 0xff000000 | ((data[j] + 128) << 16) | ((data[j + 1] + 128) << 8) | (data[j + 2] + 128);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
