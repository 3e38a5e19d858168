/*
 * Holds one scene of a project: its layers, built from dictionaries into Layer objects, plus an
 * optional background music track and an optional voice audio track, each path resolved against
 * the scene's output folder. Subclasses fill the scene in load() through loadBgm, loadAudio and
 * loadLayers. attachTo then puts every layer view into a FrameLayout and prepares the two players,
 * after which play and pause drive them. The two MediaPlayers are static, so all segments share
 * them and each setup call replaces whatever the previous segment prepared. Listeners and the host
 * project are held weakly, so callers must keep their own references.
 */
package norvibex;

import media.AudioSink;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.XmlDictionary;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A scene.
 */
public class Segment {
    public enum SegmentType {
        None,
        Trailer,
        Webcam,
        VoiceImage,
        VoiceVideo,
        TextInsert,
        VideoInsert,
        Credit
    }

    /**
     * Told when a segment stops; renderAndFinish also checks whether the same object implements
     * SegmentProgressListener.
     */
    public interface SegmentStopListener {
        public void onSegmentStopped(Segment segment);
    }

    public interface SegmentProgressListener {
        public void onProgress(Segment segment, long offset);
        public void onFinished(Segment segment);
    }

    public static Segment current;

    /**
     * The type of the scene.
     */
    public SegmentType type = SegmentType.None;
    /**
     * The name of the scene.
     */
    public String name;
    /**
     * The segment's own audio file, from its "audio" entry in Project.xml.
     */
    public String segmentAudioPath;
    /**
     * The title.
     */
    public String title;
    /**
     * The subtitle.
     */
    public String subtitle;
    public String rootDir;
    String userName;
    String folder;
    /**
     * Weak, so a segment does not keep its project alive; get() returns null once the project has
     * been collected.
     */
    private WeakReference<Project> host;
    /**
     * Weak, so the caller must hold the listener itself or callbacks silently stop arriving.
     */
    WeakReference<SegmentStopListener> listener;
    /**
     * Static, so the process has one music player and one audio player, whichever segment set them
     * up.
     */
    private static MediaPlayer bgmPlayer;
    private static MediaPlayer audioPlayer;

    Segment() {
    }

    /**
     * Maps a type to its display label; None and Credit have no case and fall through to the
     * generic label.
     */
    private static String typeLabel(SegmentType type) {
        switch (type) {
            case VoiceImage:
                return "VOICEOVER IMAGES";
            case VoiceVideo:
                return "VOICEOVER VIDEO";
            case TextInsert:
                return "TEXT INSERT";
            case Trailer:
                return "TRAILER";
            case Webcam:
                return "WEBCAM RECORDING";
            case VideoInsert:
                return "VIDEO INSERT";
            default:
                return "SEGMENT";
        }
    }

    /**
     * Does nothing here; subclasses override it to read their layout and call the loaders.
     */
    public void load() {
    }

    public boolean canPreview() {
        return false;
    }

    /**
     * Starts both shared players if they exist; a freshly prepared player starts from the
     * beginning, a paused one continues where it stopped.
     */
    public void play() {
        if (bgmPlayer != null)
            bgmPlayer.start();
        if (audioPlayer != null)
            audioPlayer.start();
    }

    public void stop() {}

    public void pause() {
        if (bgmPlayer != null)
            bgmPlayer.pause();
        if (audioPlayer != null)
            audioPlayer.pause();
    }

    public long getDuration() {
        return 0;
    }

    protected void renderFrame(AudioSink sink, long start) {
    }

    public void release() {
    }

    public String getTypeLabel() {
        return typeLabel(type);
    }

    public void setHost(Project host) {
        this.host = new WeakReference<Project>(host);
    }

    public void setListener(SegmentStopListener listener) {
        this.listener =
                new WeakReference<SegmentStopListener>(listener);
    }

    /**
     * Renders the whole segment into the sink, then reports completion only when the registered
     * listener also implements SegmentProgressListener; a plain stop listener gets no callback
     * here.
     */
    public void renderAndFinish(final AudioSink sink, long start) {
        renderFrame(sink, start);
        if (listener != null && listener.get() != null && listener.get() instanceof SegmentProgressListener) {
            ((SegmentProgressListener) listener.get()).onFinished(this);
        }
    }
    /**
     * Static: stops and frees the shared music player whichever segment prepared it, and does
     * nothing when none exists.
     */
    public static void stopBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    /**
     * Filled by loadBgm; hasBgm is true only when a backgroundMusic entry was given.
     */
    String bgmPath;
    float bgmVolume;
    boolean hasBgm;

    String audioPath;
    float audioVolume;

    /**
     * Null until loadLayers runs and again after releaseLayers; the lookups and attachTo iterate
     * it without a null check, so they need a prior load.
     */
    ArrayList<Layer> layers;

    String getLayoutPath() {
        return resolvePath("layout.xml");
    }

    /**
     * Resolves against the output folder, which getOutputDir creates if it is missing, so each
     * call may touch the file system.
     */
    public String resolvePath(String relative) {
        return PathUtils.resolvePath(getOutputDir(), relative);
    }

    /**
     * Case-insensitive id match that returns the first hit; layers without an id are skipped, and
     * null means no match.
     */
    Layer findLayerById(String name) {
        for (Layer layer : layers) {
            if (layer.layerName == null)
                continue;
            if (layer.layerName.equalsIgnoreCase(name))
                return layer;
        }
        return null;
    }

    /**
     * Returns the first layer that is an instance of cls, so a search for TextLayer also matches a
     * SubtitleLayer.
     */
    Layer findLayer(Class cls) {
        for (Layer layer : layers) {
            if (cls.isInstance(layer))
                return layer;
        }
        return null;
    }

    /**
     * Unloads each layer's view and then drops the list; does nothing when no layers were loaded.
     */
    private void releaseLayers() {
        if (layers == null)
            return;
        for (Layer layer : layers) {
            layer.unload();
        }
        layers = null;
    }

    /**
     * Attach all layers to layout.
     */
    public void attachTo(FrameLayout parent) {
        // The user's name goes in before attaching, so the text layer has it when its view is
        // built.
        Layer layer = findLayerById("label_user");
        if (layer instanceof TextLayer) {
            ((TextLayer) layer).setText(Session.getInstance().currentUser.fullName);
        }

        for (Layer lay: layers)
            lay.attach(parent);

        // The user image is set after attaching, because the ImageView exists only once the layer
        // has built it.
        layer = findLayerById("image_user");
        if (layer instanceof ImageLayer) {
            Session.getInstance().currentUser.showOn((ImageView)layer.getView());
        }

        // Players are prepared last, once the layers are on screen; play() starts them.
        setupBgm();
        setupAudio();
    }

    /**
     * Starts false and keeps its last value when a backgroundMusic entry has no loop key.
     */
    private boolean looping;

    /**
     * Always frees the previous shared music player first, so a segment without music also
     * silences the one before it.
     */
    private void setupBgm() {
        Log.d("ASS", name+" setup BGM from " + bgmPath);
        stopBgm();
        if (!hasBgm || bgmPath == null)
            return;
        try {
            bgmPlayer = new MediaPlayer();
            bgmPlayer.setDataSource(bgmPath);
            // When non-looping music ends the player is freed, so later play() calls start no
            // music.
            bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    stopBgm();
                }
            });
            // Synchronous prepare. A failure is printed and drops the player, and attaching
            // carries on without music.
            bgmPlayer.prepare();
        } catch (Exception ex) {
            ex.printStackTrace();
            bgmPlayer.release();
            bgmPlayer = null;
            return;
        }

        // Looping and volume are applied only after prepare has succeeded.
        bgmPlayer.setLooping(looping);
        bgmPlayer.setVolume(bgmVolume, bgmVolume);
    }

    /**
     * Frees any previous shared audio player, then prepares a new one from audioPath. On failure
     * the error is printed and play() runs without voice audio.
     */
    private void setupAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }

        Log.d("ASS", name+" setup audio from "+ audioPath);

        if (audioPath == null) {
            audioPlayer = null;
            return;
        }

        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setDataSource(audioPath);
            audioPlayer.setLooping(false);
            audioPlayer.setVolume(audioVolume, audioVolume);
            audioPlayer.prepare();
            Log.d("ASS", name + " setup audio success!");
        } catch (Exception ex) {
            ex.printStackTrace();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Detach all layers from layout.
     */
    public void detachLayers() {
        // Unloads each layer's view but keeps the list, so the same layers can be attached again;
        // releaseLayers is what drops them.
        for (Layer lay: layers) {
            lay.unload();
        }
    }

    /**
     * Resets the music state, then reads the entry: text is the path with backslashes turned into
     * slashes, vol is a percentage, so "80" becomes 0.8, and loop "1" turns looping on. A null
     * entry leaves the segment without music.
     */
    protected void loadBgm(Hashtable dict) {
        hasBgm = false;
        bgmVolume = 1.0f;
        bgmPath = null;

        if (dict == null)
            return;

        bgmPath = resolvePath(((String)dict.get("text")).replace("\\", "/"));
        bgmVolume = Float.parseFloat((String)dict.get("vol")) / 100.0f;
        hasBgm = true;
        if (dict.containsKey("loop"))
            looping = dict.get("loop").equals("1");
    }

    /**
     * Rebuilds layers from one dictionary per entry and picks the class by its type: image, text
     * (SubtitleLayer when mode is multiLine, otherwise TextLayer), video, webcam, or a plain Layer
     * for anything else, including a missing type. The size, margin, align, visible and opacity
     * values are then applied to every kind.
     */
    void loadLayers(ArrayList<Hashtable> list) {
        releaseLayers();
        layers = new ArrayList<Layer>();
        
        for (Hashtable layer : list) {
            String type = (String) XmlDictionary.getPath(layer, "type");
            Layer layerObj;
            if (type == null)
                type = "";
            if (type.equalsIgnoreCase("image")) {
                layerObj = new ImageLayer();
                ImageLayer image = (ImageLayer) layerObj;
                if (layer.containsKey("color")) {
                    String color = (String) XmlDictionary.getPath(layer, "color");
                    // Hex colours written as 0xRRGGBB become #RRGGBB for Color.parseColor; without
                    // a color key the background is 0, fully transparent.
                    image.backgroundColor = Color.parseColor(color.replace("0x", "#"));
                } else
                    image.backgroundColor = 0;
                if (layer.containsKey("file"))
                    image.imagePath = resolvePath((String) XmlDictionary.getPath(layer, "file", "text"));
            } else if (type.equalsIgnoreCase("text")) {
                String mode = (String)XmlDictionary.getPath(layer, "mode");
                if (mode != null && mode.equals("multiLine")) {
                    Log.d("ASS", "Has mode!");
                    layerObj = new SubtitleLayer();
                }
                else {
                    Log.d("ASS", "No mode!");
                    layerObj = new TextLayer();
                }
                TextLayer text = (TextLayer) layerObj;
                int background = Color.parseColor((String) XmlDictionary.getPath(layer, "background", "color"));
                // Opacity is a fraction scaled to 0-255 and truncated, so 0.5 gives 127; it
                // replaces the alpha of the parsed background colour.
                int alpha = (int) (Float.parseFloat((String)XmlDictionary.getPath(layer, "background", "opacity")) * 255.0f);
                Log.d("ASS", "TLayer alpha = "+alpha);
                text.backgroundColor = Color.argb(alpha, Color.red(background), Color.green(background), Color.blue(background));
                text.textColor = Color.parseColor((String)XmlDictionary.getPath(layer, "color", "text"));
                text.fontSize = Integer.parseInt((String)XmlDictionary.getPath(layer, "fontSize", "text"));
                if (layer.containsKey("text"))
                    text.text = (String)XmlDictionary.getPath(layer, "text", "text");

                if (layerObj instanceof SubtitleLayer) {
                    SubtitleLayer sub = (SubtitleLayer) layerObj;
                    sub.duration = Float.parseFloat((String)XmlDictionary.getPath(layer, "duration", "text"));
                    sub.animStyle = (String)XmlDictionary.getPath(layer, "animStyle", "text");
                    if (layer.containsKey("texts")) {
                        ArrayList<String> lines = new ArrayList<String>();
                        ArrayList<Hashtable> subs = (ArrayList<Hashtable>)XmlDictionary.getPath(layer, "texts", "text");
                        for (Hashtable table : subs) {
                            // #NAME# in each line is replaced by the segment's userName.
                            lines.add(((String) table.get("text")).replace("#NAME#", userName));
                        }
                        ((SubtitleLayer) text).lines = lines;
                    }
                }
            } else if (type.equalsIgnoreCase("video")) {
                layerObj = new VideoLayer();
                VideoLayer v = (VideoLayer) layerObj;
                v.volume = Integer.parseInt((String)XmlDictionary.getPath(layer, "vol"));
                v.videoPath = (String)XmlDictionary.getPath(layer, "file", "text");
            } else if (type.equalsIgnoreCase("webcam")) {
                layerObj = new ImageLayer2();
            } else {
                layerObj = new Layer();
            }

            layerObj.layerName = (String)XmlDictionary.getPath(layer, "id");
            if (XmlDictionary.getPath(layer, "size") != null) {
                layerObj.width = Integer.parseInt((String)XmlDictionary.getPath(layer, "size", "width"));
                layerObj.height = Integer.parseInt((String)XmlDictionary.getPath(layer, "size", "height"));
            }
            if (XmlDictionary.getPath(layer, "margin") != null) {
                layerObj.leftMargin = Integer.parseInt((String)XmlDictionary.getPath(layer, "margin", "left"));
                layerObj.rightMargin = Integer.parseInt((String)XmlDictionary.getPath(layer, "margin", "right"));
                layerObj.topMargin = Integer.parseInt((String)XmlDictionary.getPath(layer, "margin", "top"));
                layerObj.bottomMargin = Integer.parseInt((String)XmlDictionary.getPath(layer, "margin", "bottom"));
            }
            if (XmlDictionary.getPath(layer, "align") != null) {
                layerObj.widthMode = (String)XmlDictionary.getPath(layer, "align", "horizontal");
                layerObj.heightMode = (String)XmlDictionary.getPath(layer, "align", "vertical");
            }

            String visible = (String)XmlDictionary.getPath(layer, "visible");
            // A missing visible key counts as visible; any value other than "1" hides the layer.
            layerObj.setVisible(visible == null || visible.equals("1"));

            String opacity = (String)XmlDictionary.getPath(layer, "opacity", "text");
            if (opacity != null)
                layerObj.opacity = Float.parseFloat(opacity);

            layers.add(layerObj);
        }
        Log.d("HEY", "Load "+list.size()+" layers!");
    }

    /**
     * Reads the voice entry the way loadBgm reads music, with vol as a percentage. A null entry
     * leaves audioPath null, and setupAudio then prepares no player.
     */
    void loadAudio(Hashtable dict) {
        Log.d("ASS", name+" Load audio!");
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }

        audioVolume = 1.0f;
        audioPath = null;
        if (dict != null) {
            audioPath = resolvePath(((String)dict.get("text")).replace("\\", "/"));
            audioVolume = Float.parseFloat((String)dict.get("vol")) / 100.0f;
        }
        Log.d("ASS", "Path = "+audioPath);
    }

    /**
     * Joins rootDir and folder with a slash and creates that directory if it does not exist.
     */
    public String getOutputDir() {
        String name = rootDir + "/" +folder;
        File f = new File(name);
        Log.d("WOW", this.name+" = "+name);
        if (!f.exists())
            f.mkdirs();
        return name;
    }
}
