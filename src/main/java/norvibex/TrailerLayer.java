/*
 * Turns a trailer video into a segment that can be previewed and rendered frame by frame into an
 * audio and video sink. load reads the layout XML, builds the layers, keeps the video layer,
 * records the trailer's file name and volume, points the video layer at a fixed storage file and
 * then calls release. release rewrites the layout with a background layer and a video layer.
 * Preview delegates to the video layer, whose completion calls stop and notifies the listener.
 * renderFrame works in 40 ms steps, at 25 frames per second, and pushes one audio chunk and one
 * scaled frame per step.
 */
package norvibex;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;
import android.view.ViewGroup;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.PathUtils;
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

public class TrailerLayer extends Segment {
    private VideoLayer videoLayer;
    private String fileName;
    /**
     * Percent handed to the video layer, where 100 maps to full media player volume. It starts at
     * 100 and is replaced by the layer's value on load.
     */
    private int volume;

    /**
     * Cached length in milliseconds. A value of 0 means it has not been read yet, so getDuration
     * queries the file only once.
     */
    private long duration = 0;

    TrailerLayer() {
        super();

        this.type = SegmentType.Trailer;
        this.volume = 100;
    }

    @Override
    public void load() {
        Log.d("HEY", "Trailer load!");

        File file = new File(this.getLayoutPath());
        // Without a layout file nothing is loaded, videoLayer stays null and canPreview returns
        // false.
        if (!file.exists()) {
            return;
        }

        Hashtable dictionary = XmlDictionary.readDictionary(this.getLayoutPath());

        ArrayList layers = (ArrayList) XmlDictionary.getPath(dictionary, "segment", "layers", "layer");
        this.loadLayers(layers);

        this.videoLayer = (VideoLayer)this.findLayer(VideoLayer.class);
        if (this.videoLayer != null) {
            // This runs before videoPath is overwritten below, so fileName comes from the path
            // given in the XML, with its extension replaced by .mp4.
            this.fileName = PathUtils.getFileName(this.videoLayer.videoPath);
            this.fileName = PathUtils.stripExtension(this.fileName) + ".mp4";

            this.volume = videoLayer.volume;
            // From here on, the video layer plays the storage file animu.mp4 and not the path from
            // the XML.
            videoLayer.videoPath = AppUtils.getStoragePath("animu.mp4");

            // When the video ends, the segment stops and reports onSegmentStopped to the listener.
            this.videoLayer.onFinished = new Runnable() { @Override public void run() { TrailerLayer.this.stop(); }};
        }

        Log.d("ASS", String.format("Load segment from xml: %s", this.fileName));

        // The layout file is rewritten only when fileName was set, which happens only when a video
        // layer was found.
        this.release();
    }

    @Override
    public void renderFrame(AudioSink audioSink, long startTime) {
        long duration = this.getDuration();

        // The video's audio track is decoded into a buffer that the loop consumes one frame's
        // worth at a time.
        AudioDecoder decoder = new AudioDecoder();
        decoder.open(this.videoLayer.videoPath, 0);
        ShortBuffer audioBuffer = decoder.getSamples();
        audioBuffer.rewind();
        // This is the sample count for 1/25 s across all channels. Example: 2 channels at 44100 Hz
        // give 2 * 44100 / 25 = 3528 samples.
        int samplePerFrame = AppUtils.channelCount * AppUtils.sampleRate / 25;

        ViewGroup viewGroup = (ViewGroup) this.videoLayer.getView().getParent();

        long time = 0;
        FrameExtractor extractor = null;
        try {
            extractor = new FrameExtractor();
            extractor.open(this.videoLayer.videoPath);

            time = 0;
            // Time advances 40 ms per step until the duration is reached. The loop ends early when
            // no frame can be extracted at the current time.
            while (time < duration) {
                // wait while the sink is paused.
                while (audioSink.paused) {
                    Thread.sleep(1000);
                    Log.d("ASS", "Sleep");
                }

                // A new zeroed array is used each step, so a short final chunk, or any step after
                // the audio runs out, is padded with silence.
                short tmp_buffer[] = new short[samplePerFrame];
                if (audioBuffer.hasRemaining())
                    audioBuffer.get(tmp_buffer, 0, Math.min(samplePerFrame, audioBuffer.remaining()));
                audioSink.writeAudio(tmp_buffer);

                Frame frame = extractor.getFrameAt(time);
                Bitmap frameBitmap = frame == null ? null : frame.bitmap;
                if (frameBitmap == null)
                    break;

                // Each frame is scaled to the screen size before writing, and the scaled copy is
                // recycled once writeFrame returns.
                Bitmap prescale = Bitmap.createScaledBitmap(frameBitmap, AppUtils.screenWidth, AppUtils.screenHeight, true);
                // Timestamps are offset by startTime, which places this segment's frames after
                // earlier content in the output.
                audioSink.writeFrame(prescale, startTime + time);
                prescale.recycle();

                // Progress is reported only when the listener also implements
                // SegmentProgressListener.
                if (this.listener != null && this.listener.get() != null && this.listener.get() instanceof SegmentProgressListener) {
                    ((SegmentProgressListener) this.listener.get()).onProgress(this, time);
                }

                time += 40;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * Previewable only when the layout file exists and load found a video layer in it.
     */
    @Override
    public boolean canPreview() {
        File layoutFile = new File(this.getLayoutPath());
        if (!layoutFile.exists()) {
            return false;
        }
        return this.videoLayer != null;
    }

    @Override
    public void play() {
        // When there is nothing to preview, the listener is told at once that the segment has
        // stopped.
        if (!this.canPreview()) {
            Log.d("ASS", "Text segment no preview!");
            if (this.listener != null && this.listener.get() != null) {
                this.listener.get().onSegmentStopped(this);
            }
            return;
        }

        this.videoLayer.play();
    }

    @Override
    public void stop() {
        this.videoLayer.pause();
        if (this.listener != null && this.listener.get() != null) {
            this.listener.get().onSegmentStopped(this);
        }
    }

    @Override
    public void pause() {
        this.videoLayer.pause();
    }

    @Override
    public long getDuration() {
        if (this.duration == 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The path is tried as a plain file first; if that throws, it is opened as a URI
                // through the view's context.
                retriever.setDataSource(this.videoLayer.videoPath);
            } catch (Exception ex) {
                retriever.setDataSource(videoLayer.getView().getContext(), Uri.parse(this.videoLayer.videoPath));
            }
            this.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            try {
                retriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return this.duration;
    }

    @Override
    public void release() {
        // Without a trailer name, which load sets only when it finds a video layer, the existing
        // layout file is left untouched.
        if (this.fileName == null)
            return;

        String filePath = this.getLayoutPath();

        // The old file is deleted before being written again from scratch.
        new File(filePath).delete();

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(fileOutputStream, "UTF-8");
            serializer.startDocument("UTF-8", null);

            serializer.startTag("", "segment");

            serializer.startTag("", "layers");

            // The background is a black image layer stretched on both axes.
            serializer.startTag("", "layer"); // Background Layer

            serializer.attribute("", "type", "image");
            serializer.attribute("", "id", "background");
            serializer.attribute("", "color", "0x000000");

            serializer.startTag("", "align");
            serializer.attribute("", "horizontal", "stretch");
            serializer.attribute("", "vertical", "stretch");
            serializer.endTag("", "align");

            serializer.endTag("", "layer");

            serializer.startTag("", "layer"); // Video Layer

            serializer.attribute("", "type", "video");
            serializer.attribute("", "id", "trailer");
            // The volume read during load is written back, so it survives the rewrite.
            serializer.attribute("", "vol", Integer.toString(volume));

            serializer.startTag("", "align");
            serializer.attribute("", "horizontal", "stretch");
            serializer.attribute("", "vertical", "stretch");
            serializer.endTag("", "align");

            serializer.startTag("", "source");
            serializer.endTag("", "source");

            serializer.startTag("", "file");
            serializer.attribute("", "location", "resources");
            // The video source becomes the trailer name under Trailers/ with location resources,
            // replacing the original path.
            serializer.text("Trailers/" + this.fileName);
            serializer.endTag("", "file");

            serializer.endTag("", "layer");

            serializer.endTag("", "layers");


            serializer.endTag("", "segment");
            serializer.endDocument();
            serializer.flush();

            fileOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
