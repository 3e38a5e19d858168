package video;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.util.Xml;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.DocumentScanner;
import com.beltato.moooplus.Quad;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import audio.AudioDecoder;
import media.Frame;
import media.FrameExtractor;

/**
 * Plays a recorded take: its mp4 and the per-frame XML track of the tracked quad written next to it
 * (&lt;track&gt;&lt;frame t="sec" valid="1" x1 y1 .. x4 y4/&gt;, corners normalised, in the order
 * topLeft, bottomLeft, topRight, bottomRight). Frames are decoded on the player's own thread and
 * handed to the listener from there, with the take's sound played alongside. A player opened with
 * open(video, track) is for export instead: the caller pulls frames with frameAt.
 */
public class VideoPlayer {
    public interface PlayerListener {
        void onFrame(Bitmap video, float time, Quad quad, Bitmap bitmap, Object source);

        /**
         * Playback has ended: the take ran out, or stop() or release() ended it.
         */
        void onCompleted();
    }

    public static class VideoFrame {
        /** The full frame. */
        public Bitmap video;
        /** The quad's part of the frame, the piece a scene composites. */
        public Bitmap bitmap;
        /** Seconds into the take. */
        public float time;
        public Quad quad;
    }

    private static final int STEP_MS = 40;

    public PlayerListener listener;

    private String videoPath;
    private FrameExtractor extractor;
    private long extractorMs = -1;
    private final ArrayList<Float> trackTimes = new ArrayList<Float>();
    private final ArrayList<Quad> trackQuads = new ArrayList<Quad>();

    /** Opened by play() or open(video, track, startMs): release and stop then report onCompleted. */
    private boolean playback;
    private boolean completed;
    private Thread thread;
    private boolean paused;
    private long position;
    private boolean clockReset;
    private AudioTrack audioTrack;
    private short[] sound;

    public VideoPlayer(PlayerListener listener) {
        this.listener = listener;
    }

    /** The scene's player mode; every mode plays a take the same way here. */
    public void configure(Object settings) {
    }

    /**
     * Opens the take for playback, paused at startMs; resume() starts it.
     */
    public synchronized void open(String video, String track, int startMs) {
        openFiles(video, track);
        playback = true;
        position = startMs;
        paused = true;
    }

    /**
     * Opens the take for export: frames are pulled with frameAt, and nothing plays.
     */
    public synchronized void open(String video, String track) {
        openFiles(video, track);
        playback = false;
    }

    /**
     * Opens the take and plays it from the start.
     */
    public void play(String video, String track) {
        open(video, track, 0);
        resume();
    }

    /**
     * Loads the XML track of quads (the per-frame face track of the take).
     */
    public synchronized void setAudio(String track) {
        trackTimes.clear();
        trackQuads.clear();
        try {
            InputStream in = new FileInputStream(track);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    if (e != XmlPullParser.START_TAG || !parser.getName().equals("frame"))
                        continue;
                    Quad quad = new Quad();
                    quad.valid = "1".equals(parser.getAttributeValue(null, "valid"));
                    quad.topLeft = corner(parser, 1);
                    quad.bottomLeft = corner(parser, 2);
                    quad.topRight = corner(parser, 3);
                    quad.bottomRight = corner(parser, 4);
                    trackTimes.add(Float.parseFloat(parser.getAttributeValue(null, "t")));
                    trackQuads.add(quad);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w("VideoPlayer", "no track from " + track + ": " + e);
        }
    }

    public synchronized boolean isPrepared() {
        return extractor != null;
    }

    /**
     * The frame at ms, or null past the end of the take.
     */
    public synchronized VideoFrame frameAt(long ms) {
        if (extractor == null)
            return null;
        Frame frame;
        try {
            if (ms < extractorMs) {
                extractor.release();
                extractor.open(videoPath);
            }
            extractorMs = ms;
            frame = extractor.getFrameAt(ms);
        } catch (Exception e) {
            Log.w("VideoPlayer", "decoding " + videoPath + " failed: " + e);
            return null;
        }
        if (frame == null)
            return null;
        return decodeFrame(frame.bitmap, (int) ms);
    }

    /**
     * Makes the frame for a bitmap of the take at ms, with the quad the track gives for that time.
     */
    public VideoFrame decodeFrame(Bitmap bitmap, int ms) {
        VideoFrame frame = new VideoFrame();
        frame.video = bitmap;
        frame.time = ms / 1000f;
        frame.quad = quadAt(frame.time);
        frame.bitmap = cutOut(bitmap, frame.quad);
        return frame;
    }

    /**
     * Starts playback, or continues it after pause().
     */
    public synchronized void resume() {
        if (thread == null) {
            paused = false;
            completed = false;
            startSound();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    playLoop();
                }
            }, "VideoPlayer");
            thread.start();
        } else {
            paused = false;
            clockReset = true;
            if (audioTrack != null)
                audioTrack.play();
            notifyAll();
        }
    }

    public synchronized void pause() {
        paused = true;
        if (audioTrack != null)
            audioTrack.pause();
    }

    /**
     * Moves to ms. When the player is not running, the frame there is decoded and handed to the
     * listener at once.
     */
    public void seekTo(long ms) {
        VideoFrame frame = null;
        synchronized (this) {
            position = ms;
            clockReset = true;
            if (thread == null || paused)
                frame = frameAt(ms);
        }
        if (frame != null)
            deliver(frame);
    }

    /**
     * Ends playback and reports onCompleted.
     */
    public void stop() {
        end();
    }

    /**
     * Ends playback and closes the take; reports onCompleted when a listener is still set.
     */
    public void release() {
        end();
        synchronized (this) {
            if (extractor != null)
                extractor.release();
            extractor = null;
        }
    }

    private void end() {
        boolean report;
        synchronized (this) {
            thread = null;
            stopSound();
            notifyAll();
            report = playback && !completed;
            completed = true;
        }
        PlayerListener l = listener;
        if (report && l != null)
            l.onCompleted();
    }

    private void openFiles(String video, String track) {
        if (extractor != null)
            extractor.release();
        extractor = null;
        videoPath = video;
        extractorMs = -1;
        completed = false;
        setAudio(track);
        try {
            FrameExtractor e = new FrameExtractor();
            e.open(video);
            extractor = e;
        } catch (Exception e) {
            Log.w("VideoPlayer", "cannot open " + video + ": " + e);
        }
    }

    private void playLoop() {
        Thread self = Thread.currentThread();
        long clock = System.currentTimeMillis() - position;
        while (true) {
            VideoFrame frame;
            synchronized (this) {
                while (thread == self && paused) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (thread != self)
                    return;
                if (clockReset) {
                    clock = System.currentTimeMillis() - position;
                    clockReset = false;
                }
                frame = frameAt(position);
                if (frame == null) {
                    // The take ran out: this is the end of playback.
                    thread = null;
                    completed = true;
                    stopSound();
                }
                else
                    writeSound(position);
            }
            if (frame == null) {
                PlayerListener l = listener;
                if (l != null)
                    l.onCompleted();
                return;
            }
            deliver(frame);
            long wait;
            synchronized (this) {
                position += STEP_MS;
                wait = clock + position - System.currentTimeMillis();
            }
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void deliver(VideoFrame frame) {
        PlayerListener l = listener;
        if (l != null)
            l.onFrame(frame.video, frame.time, frame.quad, frame.bitmap, this);
    }

    private void startSound() {
        AudioDecoder decoder = new AudioDecoder();
        decoder.open(videoPath, 0);
        ShortBuffer samples = decoder.getSamples();
        sound = new short[samples.remaining()];
        samples.get(sound);
        if (sound.length == 0)
            return;
        int channels = AppUtils.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int chunk = AppUtils.sampleRate * AppUtils.channelCount * STEP_MS / 1000;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AppUtils.sampleRate, channels,
                AudioFormat.ENCODING_PCM_16BIT, chunk * 2 * 8, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /** Queues the sound of the step starting at ms. */
    private void writeSound(long ms) {
        if (audioTrack == null)
            return;
        int chunk = AppUtils.sampleRate * AppUtils.channelCount * STEP_MS / 1000;
        int from = (int) (ms * AppUtils.sampleRate / 1000) * AppUtils.channelCount;
        if (from < sound.length)
            audioTrack.write(sound, from, Math.min(chunk, sound.length - from), AudioTrack.WRITE_NON_BLOCKING);
    }

    private void stopSound() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    private synchronized Quad quadAt(float time) {
        Quad quad = trackQuads.isEmpty() ? null : trackQuads.get(0); // before the first entry: its quad
        for (int i = 0; i < trackTimes.size() && trackTimes.get(i) <= time + 0.001f; i++)
            quad = trackQuads.get(i);
        return quad != null ? quad : new Quad();
    }

    /**
     * The quad's part of the frame: warped out by the face tracker when one is running (as live
     * camera frames are, with its tint), else the quad's bounding box.
     */
    private Bitmap cutOut(Bitmap video, Quad quad) {
        if (!quad.valid)
            return video;
        DocumentScanner scanner = DocumentScanner.getInstance();
        if (scanner != null) {
            synchronized (scanner) {
                scanner.warpDocument(video, new float[]{quad.topLeft.x, quad.topLeft.y, quad.bottomLeft.x,
                        quad.bottomLeft.y, quad.topRight.x, quad.topRight.y, quad.bottomRight.x, quad.bottomRight.y});
                return scanner.output;
            }
        }
        RectF r = quad.bounds();
        int x = Math.max(0, (int) (r.left * video.getWidth()));
        int y = Math.max(0, (int) (r.top * video.getHeight()));
        int w = Math.min(video.getWidth() - x, Math.round(r.width() * video.getWidth()));
        int h = Math.min(video.getHeight() - y, Math.round(r.height() * video.getHeight()));
        return Bitmap.createBitmap(video, x, y, w, h);
    }

    private static PointF corner(XmlPullParser parser, int n) {
        return new PointF(Float.parseFloat(parser.getAttributeValue(null, "x" + n)),
                Float.parseFloat(parser.getAttributeValue(null, "y" + n)));
    }
}
