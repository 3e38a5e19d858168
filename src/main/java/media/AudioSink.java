package media;

import android.graphics.Bitmap;
import android.util.Log;

import com.beltato.moooplus.AppUtils;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * MP4 writer for the reel export: H.264 video (jcodec's pure-Java encoder) and 16-bit PCM audio
 * ('sowt'), muxed into one file. Fed from the render thread with frames stamped in reel
 * milliseconds and with interleaved PCM chunks at AppUtils.sampleRate / channelCount. Encoding
 * and muxing run on the sink's own thread, in the order the data came.
 */
public class AudioSink {
    /**
     * Set by the host while its screen is stopped; renderers wait while it is set.
     */
    public volatile boolean paused;

    private static final Runnable END = new Runnable() { public void run() {} };
    private final BlockingQueue<Runnable> jobs = new ArrayBlockingQueue<Runnable>(8);
    private Thread worker;

    private FileChannelWrapper channel;
    private MP4Muxer muxer;
    private MuxerTrack videoTrack, audioTrack;
    private H264Encoder encoder;
    private Transform transform;
    private ByteBuffer encoded;
    private int width, height;
    private boolean withVideo, withAudio;

    /** The last frame, held until the next one tells how long it stays on screen. */
    private Packet held;
    private long audioFrames;

    /**
     * Opens the file (creating its folder) and starts the sink's thread. maxBytes is the video bit
     * rate per second.
     */
    public void start(String path, int width, int height, int maxBytes, boolean withVideo, boolean withAudio) {
        this.width = width;
        this.height = height;
        this.withVideo = withVideo;
        this.withAudio = withAudio;
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            channel = NIOUtils.writableChannel(file);
            muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
        encoder = new H264Encoder(new H264FixedRateControl(Math.max(1, maxBytes / 25 / macroblocks)));
        // A short motion search keeps the pure-Java encoder several times faster than its default (16).
        encoder.setMotionSearchRange(4);
        transform = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);
        if (withAudio)
            audioTrack = muxer.addAudioTrack(Codec.PCM, AudioCodecMeta.fromAudioFormat(
                    new AudioFormat(AppUtils.sampleRate, 16, AppUtils.channelCount, true, false)));
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Runnable job;
                    try {
                        job = jobs.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (job == END)
                        return;
                    job.run();
                }
            }
        }, "AudioSink");
        worker.start();
    }

    /**
     * Copies the bitmap before returning, so the caller may recycle it at once. ms is the frame's
     * time in the reel.
     */
    public void writeFrame(Bitmap bitmap, final long ms) {
        if (!withVideo)
            return;
        Bitmap source = bitmap;
        if (bitmap.getWidth() != width || bitmap.getHeight() != height)
            source = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (source != bitmap)
            source.recycle();
        final Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        byte[] data = rgb.getPlaneData(0);
        for (int i = 0, j = 0; i < pixels.length; i++, j += 3) {
            int p = pixels[i];
            data[j] = (byte) (((p >> 16) & 0xff) - 128);
            data[j + 1] = (byte) (((p >> 8) & 0xff) - 128);
            data[j + 2] = (byte) ((p & 0xff) - 128);
        }
        post(new Runnable() {
            @Override
            public void run() {
                encodeFrame(rgb, ms);
            }
        });
    }

    /**
     * Interleaved 16-bit samples, appended to the audio track in the order they come.
     */
    public void writeAudio(short[] samples) {
        if (!withAudio)
            return;
        final ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        final int frames = samples.length / AppUtils.channelCount;
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    audioTrack.addFrame(Packet.createPacket(bytes, audioFrames, AppUtils.sampleRate, frames,
                            0, Packet.FrameType.KEY, null));
                    audioFrames += frames;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Waits for everything written so far, then completes and closes the file.
     */
    public void finish() {
        post(END);
        try {
            worker.join();
            if (held != null)
                addHeld(held.getPts() + 40);
            muxer.finish();
        } catch (Exception e) {
            Log.e("AudioSink", "finishing failed", e);
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }

    private void post(Runnable job) {
        try {
            jobs.put(job);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void encodeFrame(Picture rgb, long ms) {
        Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
        transform.transform(rgb, yuv);
        if (encoded == null)
            encoded = ByteBuffer.allocate(encoder.estimateBufferSize(yuv));
        encoded.clear();
        VideoEncoder.EncodedFrame frame = encoder.encodeFrame(yuv, encoded);
        if (videoTrack == null)
            videoTrack = muxer.addVideoTrack(Codec.H264,
                    VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
        try {
            if (held != null)
                addHeld(ms);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        held = Packet.createPacket(NIOUtils.clone(frame.getData()), ms, 1000, 40, 0,
                frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
    }

    /** The held frame lasts until nextMs, the time of the frame after it. */
    private void addHeld(long nextMs) throws IOException {
        long duration = nextMs - held.getPts();
        held.setDuration(duration > 0 ? duration : 40);
        videoTrack.addFrame(held);
        held = null;
    }
}
