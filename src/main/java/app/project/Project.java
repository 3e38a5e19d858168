/*
 * Keeps one story project on device storage: its folder, metadata and per-character casting, and
 * builds the paths for its photos, recordings and word audio. save writes metadata to project.json
 * and load reads it back, falling back to an older project.plist when no JSON exists. readStory
 * reads only the story name, and casting lives apart in castings.plist. The story must be set
 * before scene paths or saveCastings are used.
 */
package app.project;

import android.graphics.Bitmap;
import android.util.Log;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.ImageItem;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.StoryEntry;

import com.beltato.moooplus.StoryModel.Scene;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Project {
    /**
     * Linked story; its scene order numbers the recordings and its characters carry the casting.
     */
    public StoryEntry story;
    public String path;
    public String name;
    public String owner;
    public String server;
    public Date creationDate;
    public String folderId;
    public int serverId;
    public String folderName;

    Bitmap thumbnail;

    public boolean subtitle;
    public boolean creditName;
    public Project(){
        ;
    }
    /**
     * Creates the folder with its photos and recordings subfolders at once. serverId is still 0
     * here, so hasServerId is false and both subfolders are made even for server-backed folders.
     */
    public Project(String path){
        AppUtils.createStorageDir(path);
        this.path = path;

        AppUtils.createStorageDir(getPhotosDir());
        AppUtils.createStorageDir(getRecordingsDir());

        // String.split drops trailing empty parts, so "Projects/Foo/" gives ["Projects", "Foo"]
        // and folderName "Foo".
        String[] parts = path.split("/");
        folderName = parts[parts.length - 1];

        creationDate = new Date(System.currentTimeMillis());

    }

    /**
     * Fills name, owner and creationDate from project.plist and leaves them as they were when the
     * dictionary is null.
     */
    private void loadLegacy(){
        Dictionary dict = AppUtils.readDictionary(getProjectPlistFile());
        if (dict != null){
            name = (String)dict.get("name");
            owner = (String) dict.get("owner");
            String y = (String) dict.get("creationDate");
            if (y != null){
                // Legacy dates are compact digits read as UTC, with kk as the 1–24 hour; a parse
                // failure keeps the current date.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    creationDate = fmt.parse(y);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("ASS", "Legacy load from " + getProjectPlistFile());
    }

    /**
     * Server-backed projects keep photos beside the project files; local ones use photos/.
     */
    private String getPhotosDir(){
        if (hasServerId()) return path;
        return PathUtils.resolvePath(path, "photos/");
    }

    private String getCastingsFile(){
        return PathUtils.resolvePath(path, "castings.plist");
    }

    private String getProjectJsonFile(){
        return PathUtils.resolvePath(path, "project.json");
    }

    private String getProjectPlistFile(){
        return PathUtils.resolvePath(path, "project.plist");
    }


    public String getPhotoPath(ImageItem photo){
        return PathUtils.resolvePath(getPhotosDir(), photo.id + ".png");
    }


    /**
     * Recordings are numbered from 1 by scene position, so the third scene gives recordingsDir +
     * "3.mp4". The number is appended with no separator, and a scene not in the list gives
     * "0.mp4".
     */
    public String getVideoPath(Scene scene) {
        int i = story.scenes.indexOf(scene);
        return getRecordingsDir() + (i + 1) + ".mp4";
    }
    /**
     * Word audio is found under the story's own folder, not the project folder.
     */
    public String getWordAudioPath(String id){
        return story.storyDir + "/" + story.storyId + "/Words/"+ id + ".mp3";
    }

    /**
     * Writes only the fields that are set. modifyDate carries creationDate, and load reads it back
     * into creationDate.
     */
    public void save() {
        JSONObject jo = new JSONObject();
        try {
            if (story != null) {
                jo.put("story", story.name);
            }
            if (name != null) {
                jo.put("name", name);
            }
            if (owner != null) {
                jo.put("owner", owner);
            }

            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            jo.put("modifyDate", fmt.format(creationDate).toString());

            jo.put("subtitle", subtitle);
            jo.put("creditName", creditName);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        String jsonPath = AppUtils.getStoragePath(getProjectJsonFile());

        AppUtils.writeTextToPath(jo.toString(), jsonPath);
    }

    /**
     * Also points the story back at this project's folder; x must not be null.
     */
    public void setStory(StoryEntry x){
        story = x;
        story.projectPath = path;
    }


    public String getXmlPath(Scene scene) {
        int i = story.scenes.indexOf(scene);
        return getRecordingsDir() + (i + 1) + ".xml";
    }

    /**
     * optString yields "" for missing keys, so after a JSON load owner and name are never null.
     */
    public void load() {
        if (!AppUtils.storageFileExists(getProjectJsonFile())){
            loadLegacy();
            return;
        }
        Log.d("Watch", "Load from " + getProjectJsonFile());
        try{
            String jsonPath = AppUtils.getStoragePath(getProjectJsonFile());
            JSONObject jo = new JSONObject(AppUtils.readStorageText(jsonPath));
            owner = jo.optString("owner");
            name = jo.optString("name");
            subtitle = jo.optBoolean("subtitle");
            creditName = jo.optBoolean("creditName");
            // A missing modifyDate comes back as "", whose parse fails and leaves creationDate
            // unchanged.
            String y = jo.optString("modifyDate");
            if (y != null){
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    creationDate = fmt.parse(y);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }
    /**
     * True only with a positive server id and a folder id; it moves photos and recordings into the
     * project root.
     */
    public boolean hasServerId(){
        if (serverId > 0 && folderId != null) return true;
        return false;
    }

    public boolean hasMedia(Scene scene){
        String path = getVideoPath(scene);
        return AppUtils.storageFileExists(path);
    }
    /**
     * Any failure reading or parsing project.json falls back to the plist's story key, and null is
     * returned when the plist also gives no dictionary.
     */
    public String readStory(){
        try {
            String jsonPath = AppUtils.getStoragePath(getProjectJsonFile());
            JSONObject jo = new JSONObject(AppUtils.readStorageText(jsonPath));
            return jo.optString("story");
        } catch (Exception ex) {
            // fall back to the legacy plist
            Dictionary dict = AppUtils.readDictionary(getProjectPlistFile());
            if (dict != null) {
                return (String) dict.get("story");
            }
            ex.printStackTrace();
            return null;
        }
    }

    public String getRecordingsDir() {
        if (hasServerId()) return path;
        return PathUtils.resolvePath(path, "recordings/");
    }
    /**
     * Flattens casting into one table, with the id key for the full name and id_thumb and
     * id_username for the rest. Hashtable refuses null values, hence each guard; characters
     * without an id are skipped.
     */
    public void saveCastings(){
        Log.d("SaveCasting", "AAA");
        Hashtable<String, String> casting = new Hashtable<String, String>();
        for(ImageItem item : story.characters){
            if (item.id != null) {
                if (item.fullName != null)
                casting.put(item.id, item.fullName);
                if (item.thumb != null)
                casting.put(item.id + "_thumb", item.thumb);
                if (item.username != null)
                casting.put(item.id + "_username", item.username);
            }
            Log.d("SaveCasting", item.id + " " + item.fullName);
        }
        AppUtils.saveDictionary(casting, getCastingsFile());
    }

    public void loadCastings(){
        if (story == null) return;
        List<ImageItem> characters = story.characters;

        // Clears every character first, so characters missing from the file end up unset rather
        // than keeping old values.
        for(ImageItem c : characters){
            c.thumb = null;
            c.fullName = null;
            c.username = null;
        }

        if (!AppUtils.storageFileExists(getCastingsFile())) return;

        Dictionary casting = AppUtils.readDictionary(getCastingsFile());
        if (casting == null) return;

        for(ImageItem c : characters){
            if (casting.get(c.id) != null){
                c.fullName = (String) casting.get(c.id);
            }
            if (casting.get(c.id + "_thumb") != null){
                c.thumb = (String) casting.get(c.id + "_thumb");
            }
            if (casting.get(c.id + "_username") != null){
                c.username = (String) casting.get(c.id + "_username");
            }
        }

    }


    public String getName() {
        return name;
    }

    /**
     * A project with no owner counts as owned by anyone; otherwise the session must be logged in
     * and its email must match, ignoring case.
     */
    public Boolean isOwner() {
        if (owner == null || owner.length() == 0) return true;
        return Session.getInstance().needsLogin() == false && Session.getInstance().email.equalsIgnoreCase(owner);
    }
}
