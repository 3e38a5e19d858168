/*
 * Plain record of one server project as ProjectService parses it; ProjectManager.loadProject turns
 * it into a local Project. characters and usernames are keyed by character.
 */
package app.project;

import com.beltato.moooplus.StoryEntry;
import com.beltato.moooplus.Story2;

import java.util.Date;
import java.util.Hashtable;

public class ProjectInfo {
    public String storyFile;
    public String name;
    public int id;
    String folderId;
    public String fileServer;
    Date createdOn;
    public Date lastUpdated;
    public String owner;
    public Story2 listedStory;
    public StoryEntry story;
    public String ownerFullname;
    public Hashtable<String, String>characters;
    public Hashtable<String, String> usernames;
    public int baseTellId;
}
