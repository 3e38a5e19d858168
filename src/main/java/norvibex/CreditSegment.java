/*
 * Plays and renders a credits segment whose layout holds three video placeholders and a subtitle
 * layer. load reads the XML layout and swaps the layers named video1 to video3, in place, for
 * VideoLayer objects with volume 0; setVideoPaths can then point them at other files. For preview,
 * play drives a 50 ms Handler tick that starts each video in its own second through seekTo and
 * advances the subtitles, while pause and stop work through the shared paused flag and the tick.
 * renderFrame instead steps through the whole duration in 40 ms frames. For each frame it mixes
 * audio, pulls video frames, draws the view tree after the UI thread updates it, and sends both to
 * an AudioSink.
 */
package norvibex;

import activity.MainActivity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import media.AudioSink;
import media.Frame;
import media.FrameExtractor;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.XmlDictionary;
import audio.AudioDecoder;

import java.io.File;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

public class CreditSegment extends Segment
{
    /**
     * Filled by load with three entries in video1, video2, video3 order; seekTo, renderFrame and
     * setVideoPaths all reach them by position.
     */
    private ArrayList<VideoLayer> videoLayers;
    private SubtitleLayer subtitleLayer;

    /**
     * Preview tick state: play creates handler and tickRunnable, and playbackStartTime is moved
     * forward during pauses so lastTickTime minus it is the unpaused elapsed time.
     */
    private Handler handler;
    private Runnable tickRunnable;
    private long playbackStartTime;
    private long lastTickTime;
    private boolean paused;

    /**
     * Gives each video a one-second window of preview time in milliseconds: for example 1500 calls
     * play on the second layer, and 3000 or more pauses all three; the subtitle is then shown at
     * the time in seconds.
     */
    private void seekTo(long time)
    {
        if(time < 1000)
            videoLayers.get(0).play();
        else if(time < 2000)
            videoLayers.get(1).play();
        else if(time < 3000)
            videoLayers.get(2).play();
        else
        {
            for(VideoLayer videoLayer : videoLayers) {
                videoLayer.pause();
            }
        }

        if(subtitleLayer != null)
        {
            subtitleLayer.showTextAt( time / 1000.0f);
        }
    }

    /**
     * Only sets the type; the layers are built later by load.
     */
    public CreditSegment()
    {
        type = SegmentType.Credit;
    }

    @Override
    public void load()
    {
        // Without a layout file nothing is loaded, and videoLayers and subtitleLayer stay unset.
        if(!new File(getLayoutPath()).exists())
            return;

        Hashtable dictionary = XmlDictionary.readDictionary(getLayoutPath());

        // The layout root must hold a segment element, whose layers, backgroundMusic and audio
        // entries go to the Segment loaders before any layer is searched.
        Hashtable segmentTable = (Hashtable) XmlDictionary.getPath(dictionary, "segment");

        android.util.Log.d("ASS",  "Dict = " + segmentTable.toString());

        loadLayers(
                (ArrayList) XmlDictionary.getPath(segmentTable, "layers", "layer")
        );
        loadBgm(
                (Hashtable) XmlDictionary.getPath(segmentTable, "backgroundMusic")
        );
        loadAudio(
                (Hashtable) XmlDictionary.getPath(segmentTable, "audio")
        );

        // These lookups work only after loadLayers has filled layers; subtitleLayer stays null if
        // the layout has no SubtitleLayer, which turns off preview and gives a zero duration.
        subtitleLayer = (SubtitleLayer) findLayer(SubtitleLayer.class);
        videoLayers = new ArrayList<VideoLayer>();

        // Replace video1, video2, video3 with VideoLayer
        for(int i=1; i<=3; i++)
        {
            Layer src = findLayerById("video" + i);
            android.util.Log.d("ASS", "Replace " + src.layerName);

            // The replacement copies only name, size, margins and size modes from the placeholder,
            // so it lands in the same place on screen.
            VideoLayer videoLayer = new VideoLayer();
            videoLayer.volume = 0;
            videoLayer.layerName = src.layerName;
            videoLayer.width = src.width;
            videoLayer.height = src.height;
            videoLayer.leftMargin = src.leftMargin;
            videoLayer.rightMargin = src.rightMargin;
            videoLayer.topMargin = src.topMargin;
            videoLayer.bottomMargin = src.bottomMargin;
            videoLayer.widthMode = src.widthMode;
            videoLayer.heightMode = src.heightMode;
            // All three layers share this file until setVideoPaths supplies paths.
            videoLayer.videoPath = AppUtils.getStoragePath("animu.mp4");

            // Removing and inserting at the same index keeps the drawing order of the layer list
            // unchanged.
            int layerIndex = layers.indexOf(src);
            layers.remove(layerIndex);
            layers.add(layerIndex, videoLayer);
            videoLayers.add(videoLayer);

            android.util.Log.d("ASS", "Added " + videoLayer.layerName);
        }
    }

    @Override
    public void renderFrame(AudioSink audioSink, long startTime)
    {
        // Duration in milliseconds comes from the subtitle layer and also bounds the frame loop
        // below.
        long duration = getDuration();

        AudioDecoder audioDecoder = new AudioDecoder();

        if(hasBgm)
        {
            if(bgmPath != null)
                audioDecoder.addTrack(bgmPath, 0, this.bgmVolume);
        }
        if(audioPath != null)
            audioDecoder.addTrack(audioPath, 0, this.audioVolume);

        // Background music and segment audio are each added at offset 0 with their own volume and
        // mixed into one buffer, which rewind makes readable from its start.
        ShortBuffer shortBuffer = audioDecoder.mix();
        shortBuffer.rewind();

        // Shorts per 40 ms video frame, since the loop runs at 25 frames a second: for example
        // 44100 Hz stereo gives 44100 * 2 / 25 = 3528 samples.
        final int frameSize = AppUtils.sampleRate * AppUtils.channelCount / 25;
        // The text layer's parent is the container holding every layer, so drawing it captures the
        // whole composition.
        ViewGroup parentLayout = (ViewGroup) findLayer(TextLayer.class).getView().getParent();
        FrameExtractor frameExtractor = null, frameExtractor2 = null, frameExtractor3 = null;

        try
        {
            // One full-size bitmap, reused for every frame; the canvas draws into it.
            Bitmap videoFrame = Bitmap.createBitmap(parentLayout.getWidth(), parentLayout.getHeight(), Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(videoFrame);

            frameExtractor = new FrameExtractor();
            frameExtractor.open(videoLayers.get(0).videoPath);

            frameExtractor2 = new FrameExtractor();
            frameExtractor2.open(videoLayers.get(1).videoPath);

            frameExtractor3 = new FrameExtractor();
            frameExtractor3.open(videoLayers.get(2).videoPath);

            // Last bitmap taken from each extractor, kept so a video keeps showing its final frame
            // once it stops advancing.
            Bitmap _frame = null, _frame2 = null, _frame3 = null;

            // Steps of 40 ms, so a 12500 ms duration gives 313 frames at times 0 to 12480.
            for(long time = 0; time < duration; time+= 40)
            {
                // Wait while the sink is paused
                while(audioSink.paused)
                {
                    Thread.sleep(1000);

                    Log.d("ASS", "Sleep");
                }
                // A fresh zeroed array each frame, so once the mix runs out, or on a short final
                // read, the rest of the chunk is silence.
                short[] shortChunk = new short[frameSize];

                if (shortBuffer.hasRemaining())
                    shortBuffer.get(shortChunk, 0, Math.min(frameSize, shortBuffer.remaining()));
                audioSink.writeAudio(shortChunk);

                // Each video starts one second after the previous one; no frames are pulled after 3 seconds
                if(time < 3000)
                {
                    // The second and third videos are sampled at the loop time minus 1000 and 2000
                    // ms, so each plays from its own beginning.
                    if(time >= 0)
                    {
                        Frame f = frameExtractor.getFrameAt(time);
                        if(f != null && f.bitmap != null)
                        {
                            // The previous bitmap is recycled only when the extractor returned a
                            // different object, because a repeated bitmap is still the one in use.
                            if((_frame != null) && (_frame != f.bitmap))
                                _frame.recycle();
                            _frame = f.bitmap;
                        }
                    }
                    if(time >= 1000)
                    {
                        Frame f = frameExtractor2.getFrameAt(time - 1000);
                        if(f != null && f.bitmap != null) {
                            if((_frame2 != null) && (_frame2 != f.bitmap))
                                _frame2.recycle();
                            _frame2 = f.bitmap;
                        }
                    }
                    if(time >= 2000)
                    {
                        Frame f = frameExtractor3.getFrameAt(time - 2000);
                        if(f != null && f.bitmap != null) {
                            if((_frame3 != null) && (_frame3 != f.bitmap))
                                _frame3.recycle();
                            _frame3 = f.bitmap;
                        }
                    }
                }

                // Final copies for the UI runnable; pt carries this frame's time to the subtitle.
                final Bitmap frame1 = _frame;
                final Bitmap frame2 = _frame2;
                final Bitmap frame3 = _frame3;
                final long pt = time;

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Recycled bitmaps are skipped rather than handed to the views.
                        if(frame1 != null && frame1.isRecycled() == false)
                            videoLayers.get(0).showFrame(frame1);
                        if(frame2 != null && frame2.isRecycled() == false)
                            videoLayers.get(1).showFrame(frame2);
                        if(frame3 != null && frame3.isRecycled() == false)
                            videoLayers.get(2).showFrame(frame3);
                        if(subtitleLayer != null)
                            subtitleLayer.showTextAt(pt / 1000.0f);
                        // Locks the runnable itself, the same object the render thread waits on.
                        synchronized (this) {
                            notify();
                        }
                    }
                };

                // Posting inside the lock means the UI thread cannot reach notify until wait has
                // released the monitor, so this thread blocks until the layers show this frame and
                // only then draws.
                synchronized (runnable) {
                    MainActivity.instance.runOnUiThread(runnable);
                    runnable.wait();
                }

                try
                {
                    // A drawing failure is only logged, and the frame is still written with
                    // whatever the canvas holds.
                    parentLayout.draw(canvas);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Scaled to screen size as a new bitmap, given to the sink at startTime plus the
                // frame time, and recycled once writeFrame returns.
                Bitmap frame = Bitmap.createScaledBitmap(videoFrame, AppUtils.screenWidth, AppUtils.screenHeight, true);
                audioSink.writeFrame(frame, startTime + time);
                frame.recycle();

                // Progress is reported in milliseconds into this segment, only when listener.get()
                // returns a SegmentProgressListener.
                if(this.listener != null) {
                    if(listener.get() != null && listener.get() instanceof Segment.SegmentProgressListener) {
                        ((SegmentProgressListener) listener.get()).onProgress(this, time);
                    }
                }
            }

            // Reached only when the loop finishes normally; after an exception these recycles are
            // skipped, while the extractors are still released in finally.
            videoFrame.recycle();
            if(_frame != null)
                _frame.recycle();
            if(_frame2 != null)
                _frame2.recycle();
            if(_frame3 != null)
                _frame3.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(frameExtractor != null)
                frameExtractor.release();
            if(frameExtractor2 != null)
                frameExtractor2.release();
            if(frameExtractor3 != null)
                frameExtractor3.release();
        }

        // Clears all three video views on the UI thread once rendering ends, whether or not it
        // succeeded.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoLayers.get(0).showFrame(null);
                videoLayers.get(1).showFrame(null);
                videoLayers.get(2).showFrame(null);
            }
        });
    }

    /**
     * Assigns paths by position and stops at the shorter list, so extra paths are ignored and
     * layers without one keep their current path.
     */
    public void setVideoPaths(ArrayList<String> paths)
    {
        for(int i=0; i<videoLayers.size() && i < paths.size(); i++)
        {
            videoLayers.get(i).videoPath = paths.get(i);
        }
    }

    /**
     * Preview needs the subtitle layer for both its timing and its end point.
     */
    @Override
    public boolean canPreview() {
        return subtitleLayer != null;
    }

    @Override
    public void play()
    {
        // Without preview the listener is told at once that the segment stopped.
        if(!canPreview()) {
            Log.d("ASS", "Text segment no preview!");

            if(listener != null && listener.get() != null)
                listener.get().onSegmentStopped(this);
            return;
        }

        super.play();

        // Resuming only clears the flag, because the tick kept running during the pause.
        if(paused) {
            paused = false;
            return;
        }

        playbackStartTime = System.currentTimeMillis();
        lastTickTime = playbackStartTime;

        handler = new Handler();
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("ASS", "Playback loop");

                // While paused, each tick moves the start time forward by the time since the last
                // tick, so a 50 ms paused tick shifts it by 50 and paused time is never counted.
                long now = System.currentTimeMillis();
                if(paused) {
                    playbackStartTime += now - lastTickTime;
                }
                lastTickTime = now;

                long playbackTime = lastTickTime - playbackStartTime;

                if(!paused)
                    seekTo(playbackTime);

                // Ends once the elapsed time reaches the subtitle duration in milliseconds;
                // otherwise the tick runs again after 50 ms.
                if(playbackTime >= (subtitleLayer.duration * 1000))
                    stop();
                else
                    handler.postDelayed(tickRunnable, 50);
            }
        };
        // The first tick runs at once, on the calling thread.
        tickRunnable.run();
    }

    @Override
    public void stop()
    {
        // Clearing paused makes a later play start a new timeline instead of only resuming.
        paused = false;
        for(VideoLayer videoLayer : videoLayers) {
            videoLayer.pause();
        }

        handler.removeCallbacks(tickRunnable);

        if(listener != null && listener.get() != null)
            listener.get().onSegmentStopped(this);
    }

    @Override
    public void pause()
    {
        // The tick keeps running but stops advancing the clock; the videos are paused directly.
        super.pause();

        paused = true;

        for(VideoLayer videoLayer : videoLayers) {
            videoLayer.pause();
        }
    }

    @Override
    public void detachLayers() {
        super.detachLayers();

        // Skips removal when play has not yet created the handler and tick.
        if(handler != null && tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }

    @Override
    public long getDuration() {
        // Seconds to milliseconds, for example 12.5 gives 12500; 0 without a subtitle layer.
        if(subtitleLayer == null)
            return 0;
        return (long)(subtitleLayer.duration * 1000.0f);
    }
}
