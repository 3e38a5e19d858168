/*
 * Runs a segment that plays a recorded webcam video through an image layer and keeps a text script
 * beside it. load reads the layout XML and passes its background music and audio sections to
 * loadBgm and loadAudio. It then builds the layers, points each ImageLayer2 at the webcam file and
 * reads script.xml; release writes script.xml back. In preview, frames from a VideoPlayer arrive
 * in onFrame and are posted to the UI thread. renderFrame instead sets each webcam frame on the
 * image layer, captures the whole parent view into a bitmap and writes it to the sink with the
 * matching audio chunk. A separate MediaPlayer plays one audio file at a time.
 */
package norvibex;

import activity.MainActivity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.Xml;
import android.view.ViewGroup;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.XmlDictionary;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlSerializer;

import audio.AudioDecoder;
import media.AudioSink;
import media.Frame;
import media.FrameExtractor;
import video.VideoPlayer;

public class WebcamLayer extends Segment implements VideoPlayer.PlayerListener
{
    private int fontSize;
    public String text;
    private int speed;

    /**
     * Cached webcam length in milliseconds, where 0 means not read yet. A failed read returns 0
     * without caching, so the next call tries again.
     */
    private long duration = 0;

    private VideoPlayer player;
    private String webcamPath;

    private String scriptPath() { return this.resolvePath("script.xml"); }
    private void saveScript() {
        String filePath = this.scriptPath();

        // The old script is deleted so the new one is written from scratch.
        new File(filePath).delete();

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(fileOutputStream, "UTF-8");
            serializer.startDocument("UTF-8", null);

            serializer.startTag("", "script");
            serializer.attribute("", "fontSize", Integer.toString(this.fontSize));
            // The font type is always written as Arial, whatever was read.
            serializer.attribute("", "fontType", "Arial");
            serializer.attribute("", "speed", Integer.toString(this.speed));

            serializer.startTag("", "content");
            serializer.text(this.text);
            serializer.endTag("", "content");

            serializer.endTag("", "script");

            serializer.endDocument();
            serializer.flush();

            fileOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void loadScript() {
        File file = new File(this.scriptPath());
        // Without a script file, fontSize, text and speed keep their current values.
        if (!file.exists()) {
            return;
        }

        Hashtable dictionary = XmlDictionary.readDictionary(this.scriptPath());

        // fontSize and speed are attributes of the script element, while text is the content
        // element's text. A missing or non-numeric attribute throws NumberFormatException.
        this.fontSize = Integer.parseInt((String)XmlDictionary.getPath(dictionary, "script", "fontSize"));
        this.text = (String)XmlDictionary.getPath(dictionary, "script", "content", "text");
        this.speed = Integer.parseInt((String)XmlDictionary.getPath(dictionary, "script", "speed"));
    }

    WebcamLayer()
    {
        super();

        this.type = SegmentType.Webcam;
    }

    @Override
    public void load() {
        File file = new File(this.getLayoutPath());
        if (!file.exists()) {
            return;
        }

        Hashtable dictionary = XmlDictionary.readDictionary(this.getLayoutPath());

        Hashtable segmentTag = (Hashtable) XmlDictionary.getPath(dictionary, "segment");

        Hashtable bgmObj = (Hashtable) XmlDictionary.getPath(segmentTag, "backgroundMusic");
        loadBgm(bgmObj);

        Hashtable audioObj = (Hashtable) XmlDictionary.getPath(segmentTag, "audio");
        loadAudio(audioObj);

        Log.d("ASS", "Dict = " + segmentTag.toString());
        ArrayList layers = (ArrayList) XmlDictionary.getPath(segmentTag, "layers", "layer");
        this.loadLayers(layers);

        // Every ImageLayer2 in the segment is given the webcam file as its source.
        for (Layer layer : this.layers) {
            if (layer instanceof ImageLayer2) {
               ((ImageLayer2) layer).sourcePath = this.getWebcamPath();
            }
        }

        // The script is read last, after the layers exist.
        this.loadScript();
    }

    @Override
    public void renderFrame(AudioSink audioSink, long startTime) {
        long duration = this.getDuration();

        AudioDecoder audioExtractor = new AudioDecoder();
        // The webcam's audio track is decoded into a buffer that each step consumes one 1/25 s
        // chunk of.
        audioExtractor.open(this.getWebcamPath(), 0);
        ShortBuffer audioBuffer = audioExtractor.getSamples();
        audioBuffer.rewind();
        int samplePerFrame = AppUtils.channelCount * AppUtils.sampleRate / 25;

        // Rendering needs an ImageLayer2 that is attached to a parent, because that parent is what
        // gets captured.
        ImageLayer2 imageLayer2 = (ImageLayer2) this.findLayer(ImageLayer2.class);
        ViewGroup viewGroup = (ViewGroup) imageLayer2.getView().getParent();

        long time = 0;
        FrameExtractor slaveExtractor = null;
        try {
            // The capture bitmap takes the parent's current size, so the parent must already be
            // laid out. A zero width or height makes createBitmap throw, which the catch below
            // absorbs.
            Bitmap slaveBitmap = Bitmap.createBitmap(viewGroup.getWidth(),
                    viewGroup.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas slaveCanvas = new Canvas(slaveBitmap);

            slaveExtractor = new FrameExtractor();
            slaveExtractor.open(this.getWebcamPath());

            time = 0;
            // Time advances 40 ms per step until the duration is reached, with paused sinks polled
            // once a second.
            while (time < duration) {
                // wait while the sink is paused.
                while (audioSink.paused) {
                    Thread.sleep(1000);
                    Log.d("ASS", "Sleep");
                }

                // A new zeroed array is used each step, so audio that runs short is padded with
                // silence.
                short tmp_buffer[] = new short[samplePerFrame];
                if (audioBuffer.hasRemaining())
                    audioBuffer.get(tmp_buffer, 0, Math.min(samplePerFrame, audioBuffer.remaining()));
                audioSink.writeAudio(tmp_buffer);

                // Get the slave frame.
                Frame frame = slaveExtractor.getFrameAt(time);
                final Bitmap frameBitmap = frame == null ? null : frame.bitmap;

                // Sets the frame on the image layer, then wakes the render thread waiting on this
                // same runnable.
                Runnable doDraw = new Runnable() {
                    @Override
                    public void run() {
                        WebcamLayer.this.showFrame(frameBitmap);
                        synchronized (this) {
                            this.notify();
                        }
                    }
                };

                // show the frame on the UI thread and wait until it is set
                synchronized (doDraw) {
                    MainActivity.instance.runOnUiThread(doDraw);
                    // The lock is held while posting, so the UI thread's notify cannot run until
                    // wait releases the lock, and the wakeup is not lost.
                    doDraw.wait();
                }

                // Draws the whole parent, including every layer in it, into the reused capture
                // bitmap after the new frame is set.
                viewGroup.draw(slaveCanvas);

                // The scaled copy matches the screen size and is recycled after writing; the
                // capture bitmap is reused for the next step.
                Bitmap prescale = Bitmap.createScaledBitmap(slaveBitmap, AppUtils.screenWidth, AppUtils.screenHeight, true);

                audioSink.writeFrame(prescale, time + startTime);
                prescale.recycle();

                if (this.listener != null && this.listener.get() != null && this.listener.get() instanceof SegmentProgressListener) {
                    ((SegmentProgressListener) this.listener.get()).onProgress(this, time);
                }

                time += 40;
            }

            slaveBitmap.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (slaveExtractor != null) {
                slaveExtractor.release();
            }
        }
    }

    public void showFrame(Bitmap bitmap) {
        // Does nothing when the segment has no ImageLayer2.
        ImageLayer2 imageLayer2 = (ImageLayer2) this.findLayer(ImageLayer2.class);
        if (imageLayer2 != null) {
            imageLayer2.showFrame(bitmap);
        }
    }

    @Override
    public void onFrame(final Bitmap frame, float seconds, Quad quad, Bitmap recordLayer, Object payload) {
        // Player frames come in through this callback and are posted to the UI thread, because
        // Android views must be updated there.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebcamLayer.this.showFrame(frame);
            }
        });
    }

    @Override
    public void onCompleted() {
        // Dropping the player makes the next play build a new one instead of resuming.
        this.player = null;
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onSegmentStopped(this);
        }
    }

    @Override
    public boolean canPreview() {
        // Preview needs both the webcam file and the layout file to exist.
        File webcamFile = new File(this.getWebcamPath());
        if (!webcamFile.exists())
            return false;

        File scriptFile = new File(this.getLayoutPath());
        if (!scriptFile.exists())
            return false;

        return true;
    }

    @Override
    public void play() {
        if (!this.canPreview()) {
            return;
        }

        super.play();

        // A prepared player is resumed. Otherwise the first frame is shown as a still, and a new
        // player starts from the beginning.
        if (this.player != null && this.player.isPrepared()) {
            this.player.resume();
        } else {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(this.getWebcamPath());
                // The frame closest to time 0 becomes the still shown until the player delivers
                // frames.
                this.showFrame(mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST));
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // Errors from releasing the retriever are ignored.
                    mediaMetadataRetriever.release();
                } catch (Exception ex) {
                }
            }

            this.player = new VideoPlayer(this);
            this.player.play(this.getWebcamPath(), null);
        }
    }

    @Override
    public void stop() {
        // With a player, stopping it reports onCompleted. Without one, the segment reports finished
        // immediately.
        if (this.player != null) {
            this.player.stop();
        } else {
            this.onCompleted();
        }
    }

    /**
     * Holds the one-off audio player; it is non-null only while a clip is loaded or playing.
     */
    private MediaPlayer segmentAudioPlayer;
    public boolean playAudio(String audioPath) {
        // A new clip is refused, returning false, while another is still playing.
        if (this.segmentAudioPlayer != null && this.segmentAudioPlayer.isPlaying()) {
            return false;
        }

        this.segmentAudioPlayer = null;

        File file = new File(audioPath);
        if (file.exists()) {
            Log.d("SPELL", "Load audio from " + audioPath);

            try {
                this.segmentAudioPlayer = new MediaPlayer();
                this.segmentAudioPlayer.setDataSource(audioPath);
                this.segmentAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // On completion the player releases itself and clears the field, so the
                        // next clip can start.
                        mediaPlayer.release();
                        WebcamLayer.this.segmentAudioPlayer = null;
                    }
                });

                this.segmentAudioPlayer.prepare();
                this.segmentAudioPlayer.start();
                // Returns true only after playback starts; a missing file or any failure during
                // setup returns false.
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            this.segmentAudioPlayer = null;
            return false;
        }

        return false;
    }

    @Override
    public void pause() {
        if (this.player != null)
            this.player.pause();
    }

    @Override
    public long getDuration() {
        // The file is queried only while no duration is cached.
        if (this.duration == 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this.getWebcamPath());
                this.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception ex) {
                return 0;
            } finally {
                try {
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return this.duration;
    }

    @Override
    public void release() {
        // Only the script is saved; the layout file is not rewritten here.
        this.saveScript();
    }

    void setWebcamPath(String path) {
        this.webcamPath = path;
    }

    public String getWebcamPath() {
        // Without an explicit path, the webcam file is webcam.mp4 resolved by resolvePath.
        if (this.webcamPath == null) {
            return this.resolvePath("webcam.mp4");
        }
        return this.webcamPath;
    }

    public boolean playSegmentAudio() {
        // The segment's own audio, from its entry in Project.xml.
        return playAudio(this.segmentAudioPath);
    }

    public void stopSegmentAudio() {
        // Stopping keeps the player object. Because a stopped player no longer reports isPlaying,
        // the next playAudio call replaces it.
        if (this.segmentAudioPlayer != null) {
            this.segmentAudioPlayer.stop();
        }
    }
}
