/*
 * Holds two story lists for the whole process. loadedStories are StoryEntry objects parsed from
 * story XML files in local storage, and stories are Story2 items built from the server's JSON.
 * scanStories and appendStory fill and update the local list, and parseStories, called from
 * StoryListTask, rebuilds the server list. The find methods search one list or the other linearly.
 * Each of these updates re-sorts its list by name or title.
 */
package com.beltato.moooplus;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryManager {
    /**
     * Created lazily on the first getInstance call and shared by every later caller.
     */
    private static StoryManager instance;

    // Data
    List<StoryEntry> loadedStories;
    public static StoryManager getInstance() {
        if (instance == null) {
            instance = new StoryManager();
        }

        return instance;
    }
    
    /**
     * Null until parseStories first runs, so findStoryById, findStoryByTitle and
     * findStoryByDownload throw a NullPointerException if called earlier.
     */
    public ArrayList<Story2> stories;
    public StoryManager() {
        loadedStories = new ArrayList<>();
    }
    public StoryEntry findStoryByName(String name) {
        for (StoryEntry story : loadedStories) {
            if (story.name.equals(name)) {
                return story;
            }
        }
        
        return null;
    }
    public Story2 findStoryById(int id) {
        for (Story2 story : stories) {
            if (story.id == id) {
                return story;
            }
        }

        return null;
    }

    // Story collectors
    public void scanStories(File base) {
        Log.d("Stury", "Start enum!!!");
        try {
            String[] list = base.list();
            // base.list() returns null when base is not a readable directory, which makes this
            // loop throw; the catch only logs it and nothing is added.
            for (String filename : list) {
                // A file counts as a story only if its name contains .xml and a folder named after
                // it without the extension sits beside it; Foo.xml needs base/Foo.
                if (filename.contains(".xml")) {
                    String folderName = filename.substring(0, filename.lastIndexOf("."));
                    String folderPath = base + "/" + folderName;
                    File filez = new File(folderPath);
                    if (filez.exists()) {
                        Log.d("Stury", "Enum " + filename);
                        // The path is built as Stories/ plus the file name, so base is expected to
                        // be the Stories storage folder.
                        StoryEntry story = new StoryEntry("Stories/" + filename);

                        // Try to avoid duplicates
                        if (findStoryByName(story.name) == null) {
                            loadedStories.add(story);
                        }
                    }
                }
            }

            Collections.sort(loadedStories, new Comparator<StoryEntry>() {
                @Override
                public int compare(StoryEntry story1, StoryEntry story2) {
                    return story1.name.compareToIgnoreCase(story2.name);
                }
            });
        } catch (Exception exc) {
            Log.d("ASS", "ERRUR DAMMIT");
            exc.printStackTrace();
        }

        Log.d("Stury", "End enum " + loadedStories.size());
    }
    void parseStories(JSONArray jsonArray, String baseUrl) {
        // The list is replaced, not merged, so each call discards the previous server list.
        stories = new ArrayList<>();

        Log.d("ASS", "JSON = " + jsonArray.toString());
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);

                Story2 item = new Story2(null);

                item.title = json.optString("name");
                item.id = json.getInt("id");
                item.synopsis = json.optString("synopsis");
                // id, image and characters, with each character's name and image, are required; a
                // missing key throws, and the catch below empties the whole list. Image paths are
                // plain concatenations, so baseUrl must end with its separator.
                item.imageUrl = baseUrl + json.getString("image");
                item.level = json.optString("level");
                item.language = json.optString("language");
                item.fileName = json.optString("download");
                item.locked = json.optBoolean("locked");
                // features is a comma-separated string, so "speak,listen" becomes [speak, listen];
                // "act" is then appended unless hide_act is true, and a missing features value
                // leaves one empty entry.
                item.features = new ArrayList<>(Arrays.asList(json.optString("features", "").split(",")));

                if (!json.optBoolean("hide_act", false))
                    item.features.add("act");
                item.quizMcq = json.optBoolean("quiz_mcq", false);
                item.audioEnabled = json.optBoolean("audio_enabled", true);
                item.phoneticGuide = json.optBoolean("phonetic_guide", true);

                item.characters = new ArrayList<>();

                JSONArray array = json.getJSONArray("characters");
                for (int j = 0; j < array.length(); j++) {
                    JSONObject jobj = array.getJSONObject(j);
                    ImageItem character = new ImageItem();
                    character.name = jobj.getString("name");
                    character.imagePath = baseUrl + jobj.getString("image");

                    item.characters.add(character);
                }

                item.characterCount = item.characters.size();

                if (item.fileName.contains("Hot Day") || item.fileName.contains("Bedtime") ||
                        item.fileName.contains("Last Lemon")) {
                    Log.d("ASS", "Log json!");
                    Log.d("ASS", json.toString());
                }

                stories.add(item);
            }
        } catch (Exception exc) {
            exc.printStackTrace();

            stories = new ArrayList<>();
        }

        // Sorted by title case-sensitively, unlike the case-insensitive name sort of the local
        // list; optString gives "" for a missing name.
        Collections.sort(stories, new Comparator<Story2>() {
            @Override
            public int compare(Story2 r1, Story2 r2) {
                return r1.title.compareTo(r2.title);
            }
        });
    }

    public Story2 findStoryByTitle(String title) {
        for (Story2 story : stories) {
            if (story.title.equals(title)) {
                return story;
            }
        }

        return null;
    }

    public List<StoryEntry> getLoadedStories() {
        return loadedStories;
    }

    public Story2 findStoryByDownload(String suffix) {
        // Match by download file name
        for (Story2 story : stories) {
            // Matches only when the whole download file name equals the argument.
            if (story.fileName.equals(suffix)) {
                return story;
            }
        }

        return null;
    }

    /**
     * Unlike scanStories, this needs no companion folder, and a story whose name matches an
     * existing entry replaces it before the list is re-sorted.
     */
    void appendStory(String fileName) {
        // fileName is the story XML inside the Stories storage folder; nothing is added when that
        // file does not exist.
        File file = new File(PathUtils.resolvePath(AppUtils.getStoragePath("Stories"), fileName));

        String msg;
        Log.d("StoryManager", "Append file from " + file.toString());
        if (!file.exists()) msg = "Append nothing!";
        else {
            StoryEntry story = new StoryEntry("Stories/" + fileName);
            StoryEntry alike = findStoryByName(story.name);

            if (alike != null) {
                loadedStories.remove(alike);
            }

            loadedStories.add(story);
            Collections.sort(loadedStories, new Comparator<StoryEntry>() {
                @Override
                public int compare(StoryEntry story1, StoryEntry story2) {
                    return story1.name.compareToIgnoreCase(story2.name);
                }
            });

            msg = "Appended story: " + story.name;
        }

        Log.d("StoryManager", msg);
    }
}
