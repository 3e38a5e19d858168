/*
 * Loads one story's metadata, scenes, cutscenes and characters from a story XML in app storage,
 * with the object acting as its own SAX content handler. The constructor does all the work in
 * order. It derives the story folder and id from the path, decodes the cover image and runs the
 * SAX parse, which drives startElement, characters and endElement. It then builds credits, links
 * each scene's character names to parsed characters and fills in a word count. After construction,
 * the path helpers build locations under "<storyDir>/<storyId>/" and check which activity folders
 * exist.
 */
package com.beltato.moooplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class StoryEntry extends DefaultHandler{
    /**
     * loaded starts true and turns false only when decoding or parsing throws inside the
     * constructor's try; quizMcq starts false, and this class never changes it.
     */
    public boolean loaded, quizMcq;
    public CreditsBuilder credits;
    public Bitmap cover;

    public String storyDir;
    public String storyId;

    public String name;
    public String reader;
    public String illustrator;
    public String projectPath;
    public String language;
    public String copyright;
    public String author;
    public String readingLevel;
    /**
     * Holds the wordsCount element's text, or, when that is missing or blank, a count the
     * constructor computes from scene content.
     */
    public String wordCount;
    public String synopsis;

    // Scene whose child elements are currently being parsed
    private StoryModel.Scene currentScene;
    /**
     * Filled by character elements during parsing; findCharacter and linkScenes search it by name.
     */
    public List<ImageItem> characters;

    // Root elements from scenes
    public List<StoryModel.Scene> scenes;
    public List<StoryModel.Cutscene> cutscenes;

    /**
     * Both start true, and nothing in this class sets them false.
     */
    public boolean hasAudio, hasSpeech;

    // Variables used for XML parsing
    private String currentElement;
    private String version;
    private String xmlPath;

    /**
     * Taken from the publish element's attributes; each stays null when publish or the attribute
     * is absent, and the matching getter then throws a NullPointerException.
     */
    private String storyIntro, storyClosing, backgroundMusic;

    /**
     * xml is a storage-relative path; it must contain a slash and its file name a dot, otherwise
     * substring throws here, outside the try.
     */
    public StoryEntry(String xml) {
        super();

        characters = new ArrayList<>();
        scenes = new ArrayList<>();
        cutscenes = new ArrayList<>();

        quizMcq = false;
        hasAudio = true;
        hasSpeech= true;
        loaded = true;
        Log.i("INIT", xml);
        xmlPath = xml;
        // For "Stories/Foo.xml" this yields storyDir "Stories" and storyId "Foo".
        int slash = xmlPath.lastIndexOf("/");
        storyDir = xmlPath.substring(0, slash);
        storyId = xmlPath.substring(slash + 1);
        storyId = storyId.substring(0, storyId.lastIndexOf("."));

        initFields();
        try {
            InputStream data;
            String pngName = xml.replace(".xml", ".png");

            // The cover sits next to the XML with a .png extension; decodeFile returns null when
            // it is missing or undecodable, so cover may be null.
            cover = BitmapFactory.decodeFile(AppUtils.getStoragePath(pngName));

            // init PARSING
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace-aware, so that the JDK parser fills in localName.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();

            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(this);
            InputSource inputSource = new InputSource();

            data = new FileInputStream(AppUtils.getStoragePath(xml));

            inputSource.setByteStream(data);
            // Parsing is synchronous, so when parse returns the callbacks below have already
            // filled scenes, cutscenes, characters and the metadata fields.
            reader.parse(inputSource);
            data.close();
        } catch (Exception exc) {
            Log.i("INIT", "ERRUR" + exc.getMessage());

            // A failure only marks the entry unloaded; fields set before it keep their values, and
            // the credit, linking and word-count steps below still run.
            loaded = false;
        }

        credits = new CreditsBuilder();
        // Credits come from a second read of the same XML through XmlDictionary, following the
        // story/credits/credit path, not from the SAX callbacks.
        Hashtable hashtable = XmlDictionary.readDictionary(AppUtils.getStoragePath(xml));
        credits.buildPages(XmlDictionary.getPath(hashtable, "story", "credits", "credit"));
        // Must follow the parse, because it resolves names against the characters list that the
        // parse fills.
        linkScenes();

        // Each scene's content is split on single spaces, so "one two three" adds 3; scenes with
        // null or empty content add nothing.
        if (wordCount == null || wordCount.trim().length() == 0) {
            long words = 0;
            for (int i = 0; i < scenes.size(); i++) {
                StoryModel.Scene scene = scenes.get(i);
                String content = scene.content;
                Log.d("AAA", "AAA");
                if (content != null && content.length() > 0) {
                    words += content.split(" ").length;
                }
            }

            wordCount = "" + words;
        }
	}

    /**
     * Replaces each scene's characters with the ImageItems whose names match its characterNames,
     * keeping their order and dropping names with no match; an exception stops linking at that
     * scene and is only logged.
     */
    private void linkScenes() {
        try {
            for (int i = 0; i < scenes.size(); i++) {
                StoryModel.Scene scene = scenes.get(i);
                List<String> names = scene.characterNames;
                List<ImageItem> found = new ArrayList<>();
                for (String name : names) {
                    ImageItem foundItem = findCharacter(name);
                    if (foundItem != null) {
                        found.add(foundItem);
                    }
                }

                scene.characters = found;
            }
        } catch (Exception exc) {
            Log.i("INIT", "Asscat errur:" + exc.getMessage());
        }
    }

    private void initFields() {

    }

    public String getStoryIntroPath() {
        // With storyIntro "intro.wmv" and the example path above, this gives
        // "Stories/Foo/intro.mp4"; other extensions pass through unchanged.
        return resolvePath(storyIntro.replace(".wmv", ".mp4"));
    }
    public String resolvePath(String sub) {
        // Builds a storage-relative path; callers wrap it with AppUtils.getStoragePath where a
        // real file is needed.
        return storyDir + "/" + storyId + "/" + sub;
    }
    /**
     * Linear, case-sensitive search; the first match wins, and null means no character has that
     * name.
     */
    public ImageItem findCharacter(String name) {
        for (ImageItem item : characters) {
            if (item.name.equals(name)) {
                return item;
            }
        }

        return null;
    }
    public String getStoryClosingPath() {
        return resolvePath(storyClosing.replace(".wmv", ".mp4"));
    }
    public String getBackgroundMusicPath() {
        return resolvePath(backgroundMusic);
    }
    /** The story's audio prefix: "<prefix> <LANG>" folders hold the scenes' audio in other languages. */
    public String getAudioPrefix() {
        return resolvePath(storyId);
    }
    /**
     * The name is compared case-insensitively. "act" needs every scene's file to exist, which is
     * true for a story with no scenes. "speak", "spell" and "listen" check the speak, Games and
     * book folders, and any other name gives false.
     */
    public boolean isComponentAvailable(String path) {
        File file = null;
        if (path.equalsIgnoreCase("act")) {
            for (StoryModel.Scene scene : scenes) {
                File sceneFile = new File(AppUtils.getStoragePath(resolvePath(scene.file)));
                if (!sceneFile.exists()) {
                    return false;
                }
            }

            return true;
        }
        if (path.equalsIgnoreCase("speak")) {
            file = new File(AppUtils.getStoragePath(resolvePath("speak")));
        } else if (path.equalsIgnoreCase("spell")) {
            file = new File(AppUtils.getStoragePath(resolvePath("Games")));
        } else if (path.equalsIgnoreCase("listen")) {
            file = new File(AppUtils.getStoragePath(resolvePath("book")));
        } else {
            return false;
        }

        return file.exists();
    }
    @Override
    public void characters(char ch[], int start, int length) {
        // currentElement is null between an end tag and the next start tag, so text there is
        // dropped.
        if (currentElement == null) return;

        if (length == 0) return;
        // SAX may deliver one element's text in several chunks, so every branch below appends to
        // its field instead of assigning.
        String el = new String(ch, start, length);

        // Inside a scene only content text is collected here; the scene's other children reach
        // Scene.readElement from startElement.
        if (currentScene != null) {
            if (currentElement.equals("content")) {
                // Puts spaces around the literal '\n' markers
                StringBuffer sb = new StringBuffer();
                // Matches any character followed by a literal backslash and n and puts a space
                // between them; the second pass does the same after the marker, so "end\nNext"
                // becomes "end \n Next".
                Pattern elPattern = Pattern.compile("(.)(\\\\n)") ;
                Matcher matcher = elPattern.matcher(el);

                while (matcher.find()) {
                    matcher.appendReplacement(sb, "$1" + " " + "$2");
                }

                matcher.appendTail(sb);
                el = sb.toString();

                sb = new StringBuffer();
                elPattern = Pattern.compile("(\\\\n)(.)") ;
                matcher = elPattern.matcher(el);

                while (matcher.find()) {
                    matcher.appendReplacement(sb, "$1" + " " + "$2");
                }

                matcher.appendTail(sb);
                el = sb.toString();

                if (currentScene.content == null) currentScene.content = "";

                currentScene.content += el;
            }
        } else if (currentElement.equals("synopsis")) synopsis = (synopsis == null ? "" : synopsis) + el.replace("\\n", "\n");
        else if (currentElement.equals("name")) {
            if (name == null) name = "";
            name += el;
        } else if (currentElement.equals("author")) author = (author == null ? "" : author) + el;
        else if (currentElement.equals("illustrator")) illustrator = (illustrator == null ? "" : illustrator) + el;
        else if (currentElement.equals("reader")) reader = (reader == null ? "" : reader) + el;
        else if (currentElement.equals("readingLevel")) readingLevel = (readingLevel == null ? "" : readingLevel) + el;
        else if (currentElement.equals("wordsCount")) wordCount = (wordCount == null ? "" : wordCount) + el;
        else if (currentElement.equals("copyright")) {
            if (copyright == null) copyright = "";
            copyright += el.replace("\\n", "\n");
        }
    }

    public String getSamplesDir() {
        // Joins storyDir and storyId through PathUtils before adding the samples folder.
        String primary = PathUtils.resolvePath(storyDir, storyId) + "/samples";

        return primary;
    }

    public String getWordsDir() {
        String dir = storyDir + "/" + storyId + "/Words";
        // Prefers a capitalised Words folder and otherwise returns the lowercase path without
        // checking that it exists.
        if (!AppUtils.storageFileExists(dir))
            dir = storyDir + "/" + storyId + "/words";

        return dir;
    }
    // XML parsing methods
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // Any closing scene tag ends the current scene; finish runs while it is still current,
        // after all of its content text has been appended.
        if (localName.equals("scene")) {
            currentScene.finish();
            currentScene = null;
        }

        if (localName.equals("content")) {
            Log.d("AAA", "Content null");
            // An empty content element produces no characters callback, so this gives it ""
            // instead of null.
            if (currentScene != null && currentScene.content == null) {
                currentScene.content = "";
            }
        }
        currentElement = null;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // While a scene is open, every child element, including cutscene or character tags, goes
        // to the scene instead of the story-level branches below.
        currentElement = localName;
        if (currentScene != null) {
            currentScene.readElement(localName, atts);
        } else {
            if (localName.equals("story")) {
                version = atts.getValue("version");
                language = atts.getValue("lang");
            } else if (localName.equals("scene")) {
                currentScene = new StoryModel.Scene(atts);
                currentScene.story = this;
                scenes.add(currentScene);
            } else if (localName.equals("cutscene")) {
                // A cutscene attaches to the most recently opened scene, so it must follow at
                // least one scene element; otherwise get throws, and the constructor's catch marks
                // the entry unloaded.
                StoryModel.Cutscene cutscene = new StoryModel.Cutscene(atts.getValue("name"), atts.getValue("file"), scenes.get(scenes.size() - 1));
                cutscenes.add(cutscene);
            } else if (localName.equals("characters")) {
                // Each characters element starts a fresh list, discarding characters gathered
                // before it.
                characters = new ArrayList<>();
            } else if (localName.equals("character")) {
                ImageItem item = new ImageItem(atts, this);
                characters.add(item);
            } else if (localName.equals("publish")) {
                storyIntro = atts.getValue("storyIntro");
                storyClosing = atts.getValue("storyClosing");
                backgroundMusic = atts.getValue("backgroundMusic");
            }
        }
    }
}
