package com.beltato.moooplus;

import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import layers.ImageLayer;
import layers.Layer;
import layers.QuadLayer;
import layers.StampLayer;

/**
 * The act parts of a story XML, built by StoryEntry while it parses:
 * <pre>
 * &lt;scene file="scenes/1.xml" bgm="bgm.mp3" bgmLoop="true"&gt;
 *     &lt;character name="Cow"/&gt;
 *     &lt;thumbnail image="scenes/1.png"/&gt;
 *     &lt;audio file="audio/1.mp3"/&gt;
 *     &lt;content&gt;Cow: It is so hot!\nDuck: Let's swim.&lt;/content&gt;
 * &lt;/scene&gt;
 * &lt;cutscene name="Later" file="scenes/cut1.mp4"/&gt;
 * </pre>
 * Paths are relative to the story folder (StoryEntry.resolvePath). The scene's file is its act layout: the
 * layers drawn over the actor's take (see Scene.load).
 */
public class StoryModel {

    /** One act scene: the video to act over, the characters in it and its text. */
    public static class Scene {
        public StoryEntry story;
        public String file;
        public String bgm;
        public boolean bgmLooping;
        /** The scene's text; a literal "\n" marks a line break. */
        public String content;
        /** Names from the scene's character elements, in order. */
        public List<String> characterNames = new ArrayList<>();
        /** The story characters named in the scene, linked by StoryEntry after parsing. */
        public List<ImageItem> characters = new ArrayList<>();

        // Act: the scene's layers, read from its layout file (file) by load(); the other members come
        // from the scene element's children <thumbnail image=".."/> and <audio file=".."/>.
        public boolean loaded;
        public List<Layer> layers = new ArrayList<>();
        public List<ImageItem> thumbnails = new ArrayList<>();
        /** Story-relative path of the scene's narration. */
        public String audio;
        /** Where the actor's face sits: the point fracX/fracY of the face quad goes to transX/transY (screen fractions), its top edge scale long. */
        public float fracX = 0.5f, fracY = 0.5f, transX = 0.5f, transY = 0.5f, scale = 0.3f;
        /** The tint (0xRRGGBB) the face is drawn in; 0 leaves it unchanged. */
        public int colorKey;
        /** How the take player draws the face (the layout file's player element), or null. */
        public Object playerSettings;

        public Scene(Attributes atts) {
            file = atts.getValue("file");
            bgm = atts.getValue("bgm");
            bgmLooping = !"false".equals(atts.getValue("bgmLoop"));
        }

        /** A child element of the scene element. */
        public void readElement(String localName, Attributes atts) {
            if (localName.equals("character")) {
                characterNames.add(atts.getValue("name"));
            } else if (localName.equals("thumbnail")) {
                thumbnails.add(new ImageItem(atts, story));
            } else if (localName.equals("audio")) {
                audio = atts.getValue("file");
            }
        }

        /** Called at the end of the scene element. */
        public void finish() {
            if (content == null) content = "";
            content = content.trim();
        }

        /** A storage-relative path of a file in the story folder. */
        public String resolvePath(String name) {
            return story.resolvePath(name);
        }

        /** The storage-relative path of the scene's narration, or null. */
        public String defaultAudio() {
            return audio == null ? null : resolvePath(audio);
        }

        /**
         * Reads the layout file: &lt;scene colorKey="#RRGGBB"&gt; with &lt;face fracX fracY transX transY
         * scale/&gt;, &lt;player .../&gt; and &lt;layer type="stamp|image|quad"&gt; whose children go to
         * the layer's readTag. Layers are stacked in file order.
         */
        public void load() {
            layers = new ArrayList<>();
            try {
                SAXParserFactory.newInstance().newSAXParser().parse(new File(AppUtils.getStoragePath(resolvePath(file))), new DefaultHandler() {
                    Layer layer;

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes a) {
                        if (layer != null) {
                            if (qName.equals("frame")) { // frame paths are story-relative in the file
                                AttributesImpl resolved = new AttributesImpl(a);
                                resolved.setValue(resolved.getIndex("path"), resolvePath(a.getValue("path")));
                                a = resolved;
                            }
                            layer.readTag(qName, a);
                        } else if (qName.equals("scene") && a.getValue("colorKey") != null) {
                            colorKey = Color.parseColor(a.getValue("colorKey")) & 0xFFFFFF;
                        } else if (qName.equals("face")) {
                            fracX = Float.parseFloat(a.getValue("fracX"));
                            fracY = Float.parseFloat(a.getValue("fracY"));
                            transX = Float.parseFloat(a.getValue("transX"));
                            transY = Float.parseFloat(a.getValue("transY"));
                            scale = Float.parseFloat(a.getValue("scale"));
                        } else if (qName.equals("player")) {
                            playerSettings = a.getValue("mode");
                        } else if (qName.equals("layer")) {
                            String type = a.getValue("type");
                            layer = "quad".equals(type) ? new QuadLayer() : "image".equals(type) ? new ImageLayer() : new StampLayer();
                            layers.add(layer);
                        }
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName) {
                        if (qName.equals("layer"))
                            layer = null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            loaded = true;
        }

        /** Shows every layer at the given time in milliseconds. */
        public void seekTo(long ms) {
            for (Layer layer : layers)
                layer.update(ms / 1000f);
        }

        /** The storage-relative path of the scene's background music, or null. */
        public String getBgmName() {
            return bgm == null ? null : resolvePath(bgm);
        }
    }

    /** A video shown after a scene. */
    public static class Cutscene {
        public String title;
        public String relativePath;
        public Scene scene;

        public Cutscene(String name, String file, Scene scene) {
            this.title = name;
            this.relativePath = file;
            this.scene = scene;
        }
    }
}
