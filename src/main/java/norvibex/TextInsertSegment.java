/*
 * Plays a text-insert scene whose multi-line SubtitleLayer reveals its lines over time. load reads
 * layout.xml from the output folder into music, audio and layers. play drives a live preview with
 * a 50 ms Handler tick. renderFrame produces a 25 fps export: it mixes the audio tracks, draws the
 * layout's parent view into a bitmap for each frame and writes audio and frames to the sink. Both
 * paths move the text through updateProgress and end after the subtitle layer's duration.
 */
package norvibex;

import media.AudioSink;
import activity.MainActivity;
import audio.AudioDecoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.XmlDictionary;

import java.io.File;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A single text insert scene.
 */
public class TextInsertSegment extends Segment {
    TextInsertSegment() {
        type = SegmentType.TextInsert;
    }

    private SubtitleLayer textLayer;

    @Override
    public void load() {
        // Without a layout file the segment stays empty: textLayer remains null and canPreview
        // reports false.
        File file = new File(getLayoutPath());
        if (!file.exists())
            return;
        Hashtable dictionary = XmlDictionary.readDictionary(getLayoutPath());
        Hashtable segment = (Hashtable) XmlDictionary.getPath(dictionary, "segment");

        loadBgm((Hashtable) XmlDictionary.getPath(segment, "backgroundMusic"));
        loadAudio((Hashtable) XmlDictionary.getPath(segment, "audio"));
        Log.d("ASS", "Dict = "+segment.toString());
        loadLayers((ArrayList<Hashtable>) XmlDictionary.getPath(segment, "layers", "layer"));
        // Takes the first SubtitleLayer; it is null when the layout has none.
        textLayer = (SubtitleLayer) findLayer(SubtitleLayer.class);
    }

    /**
     * Must run off the UI thread: it blocks on each UI update, and on the UI thread runOnUiThread
     * would run the task at once, so the wait would never end.
     */
    @Override
    public void renderFrame(AudioSink sink, long start) {
        long duration = getDuration();
        final int fps = 25;
        AudioDecoder decoder = new AudioDecoder();

        if (hasBgm && bgmPath != null)
            decoder.addTrack(bgmPath, 0, bgmVolume);
        if (audioPath != null)
            decoder.addTrack(audioPath, 0, audioVolume);
        ShortBuffer samples = decoder.mix();
        samples.rewind();
        // Shorts per 40 ms frame across all channels; for example, 44100 Hz stereo gives 44100 * 2
        // / 25 = 3528.
        int numSamplesPerFrame = AppUtils.sampleRate * AppUtils.channelCount / fps;

        ViewGroup p = (ViewGroup) textLayer.getView().getParent();
        try {
            Bitmap bmp = Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            long i = 0;
            while (i < duration) {
                while (sink.paused) {
                    Thread.sleep(1000);
                    Log.d("ASS", "Sleep");
                }
                short[] eachSamples = new short[numSamplesPerFrame];
                // Once the mix runs out the array stays zero, so the rest of the segment is
                // silent.
                if (samples.hasRemaining())
                    samples.get(eachSamples, 0, Math.min(numSamplesPerFrame, samples.remaining()));
                sink.writeAudio(eachSamples);
                final long time = i;
                // Runs on the UI thread; the render thread waits until it has finished
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(time);
                        synchronized (this) {
                            this.notify();
                        }
                    }
                };
                // The lock is held while posting, so the UI thread's notify can only come after
                // wait has released it.
                synchronized (runnable) {
                    MainActivity.instance.runOnUiThread(runnable);
                    runnable.wait();
                }
                // Draws the whole parent layout, not just the text view, then scales the result to
                // the screen size.
                p.draw(c);
                Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, AppUtils.screenWidth, AppUtils.screenHeight, true);
                sink.writeFrame(bmp2, start + i);
                bmp2.recycle();
                if (listener != null && listener.get() != null && listener.get() instanceof SegmentProgressListener) {
                    ((SegmentProgressListener) listener.get()).onProgress(this, i);
                }
                // Steps 40 ms per frame with frame times start + i, so a 3000 ms duration yields
                // 75 frames.
                i += 1000/fps;
            }
            bmp.recycle();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateProgress(long time) {
        textLayer.showTextAt(time / 1000.0f);
    }

    @Override
    public boolean canPreview() {
        return textLayer != null;
    }

    private Handler handler;
    private Runnable ticker;
    private long startMs, lastTickMs;

    /**
     * A call while paused only resumes the players and clears the flag, and the ticker already
     * running carries on.
     */
    @Override
    public void play() {
        if (!canPreview()) {
            Log.d("ASS", "Text segment no preview!");
            return;
        }
        super.play();
        if (paused) {
            paused = false;
            return;
        }
        Log.d("ASS", "Text segment play!");
        startMs = System.currentTimeMillis();
        lastTickMs = startMs;
        handler = new Handler();
        ticker = new Runnable() {
            @Override
            public void run() {
                // While paused, startMs moves forward by each tick's gap, so elapsed time stays
                // frozen and the text does not advance.
                long now = System.currentTimeMillis();
                if (paused)
                    startMs = startMs + (now - lastTickMs);
                lastTickMs = now;
                long elapsed = lastTickMs - startMs;

                if (!paused)
                    updateProgress(elapsed);

                // Stops once elapsed milliseconds reach the subtitle duration in seconds times
                // 1000; otherwise the tick is scheduled again in 50 ms.
                if (elapsed >= textLayer.duration * 1000)
                    stop();
                else
                    handler.postDelayed(ticker, 50);
            }
        };
        ticker.run();
    }

    /**
     * Cancels pending ticks and tells the listener; it does not stop the shared players.
     */
    @Override
    public void stop() {
        paused = false;
        if (handler != null && ticker != null)
            handler.removeCallbacks(ticker);
        if (listener != null && listener.get() != null)
            listener.get().onSegmentStopped(this);
    }

    private boolean paused;

    @Override
    public void pause() {
        super.pause();
        paused = true;
    }

    /**
     * Subtitle duration in seconds converted to milliseconds; it needs textLayer, so load must
     * have found one.
     */
    @Override
    public long getDuration() {
        return (long) (textLayer.duration * 1000);
    }
}
