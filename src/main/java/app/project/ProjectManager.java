/*
 * Keeps the known projects and the current one in a lazily built singleton. Local projects live
 * under Projects, and server-backed ones under RemoteProjects/<folderId>/. enumerateProjects fills
 * the list from disk once, getCurrent falls back to its first entry, and convertProject moves a
 * local project's files into a server folder.
 */
package app.project;

import android.text.format.DateFormat;
import android.util.Log;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.StoryEntry;
import com.beltato.moooplus.StoryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectManager {

    private static ProjectManager instance;
    /**
     * Cache of enumerated or opened projects; enumerateProjects does nothing while it is
     * non-empty.
     */
    public List<Project>projects = null;
    private String localRoot;
    private static Project currentProject = null;
    /**
     * When nothing is current, enumerates the projects and takes the first; returns null if none
     * were found.
     */
    public static Project getCurrent(){

        if (currentProject == null){
            Log.d("ProjectManager", "Project null!");
            getInstance().enumerateProjects();
            if (getInstance().projects.size() > 0){
                currentProject = getInstance().projects.get(0);
            }else{
                Log.d("ProjectManager", "Project still null!");
            }

        }
        return currentProject;
    }
    /**
     * Read by ProjectService to locate server project folders.
     */
    String remoteRoot = null;

    public static void setCurrent(Project project) {
        currentProject = project;

    }
    public static ProjectManager getInstance(){
        if (instance == null) {
            instance = new ProjectManager();
            instance.localRoot = "Projects";
            AppUtils.createStorageDir(instance.localRoot);
            instance.remoteRoot = "RemoteProjects";
            AppUtils.createStorageDir(instance.remoteRoot);
            instance.projects = new ArrayList<Project>();
        }

        return instance;
    }
    /**
     * Files are placed by name only, so subfolders are flattened: recordings/1.mp4 lands as 1.mp4
     * in the project root, the layout that hasServerId selects for a positive server id. The old
     * folder is then deleted and the old project is dropped from the cache.
     */
    public Project convertProject(Project oldOne, ProjectInfo newProject){
        Project p = loadProject(newProject);
        List<String> files = AppUtils.listFilesRecursive(AppUtils.getStoragePath(oldOne.path), true);
        for(String f : files){
            try {
                String fullName = PathUtils.resolvePath(AppUtils.getStoragePath(oldOne.path), f);
                Log.d("ASS", "Convert " + fullName);
                File file = new File(fullName);
                if (file.isDirectory()){
                    Log.d("ASS", "Is directory!");
                }
                if (file.exists() && !file.isDirectory()){
                    String newName = PathUtils.resolvePath(AppUtils.getStoragePath(p.path), PathUtils.getFileName(f));
                    Log.d("ASS", "Move to " + newName + " / " + file.renameTo(new File(newName)));
                    // The moved files are new to the server folder: the next sync uploads them.
                    upload.VideoUploader.markChanged(newName);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        AppUtils.deleteStoragePath(oldOne.path);
        projects.remove(oldOne);
        // Keeps the old story when the server info carried none.
        if (p.story == null){
            p.story = oldOne.story;
        }
        return p;
    }
    /**
     * load runs before the server values are copied in, so folder, owner, id, story and name from
     * the server win over local data; save then writes them to project.json.
     */
    public Project loadProject(ProjectInfo info){
        String name  = remoteRoot + "/" + info.folderId + "/";
        Project ret = new Project(name);
        ret.load();
        ret.folderId = info.folderId;
        ret.server = info.fileServer;
        ret.owner = info.owner;
        ret.serverId = info.id;
        ret.story = info.story;
        ret.name = info.name;
        ret.save();

        return ret;
    }
    public Project findProject(String name){

        Log.d("ASS", "Recent Projects = " + projects.size());
        for(Project p : projects){
            if (p.getName().equalsIgnoreCase(name)){
                p.load();
                return p;
            }
        }

        // Not cached: the folder is opened directly if it exists, and the result is neither cached
        // nor given a story.
        String path = localRoot + "/" + name + "/";
        if (AppUtils.storageFileExists(path)) {
            Project ret = new Project(path);
            ret.load();
            return ret;
        }
        return null;
    }
    /**
     * Reuses a cached project only when both name and owner match, ignoring case. Otherwise a
     * Project is built over the same path and loads any files there. It is then given this owner
     * and name, saved, cached and made current.
     */
    public Project openOrCreateProject(String name, StoryEntry story, String owner) {
        String path = localRoot + "/" + name + "/";
        if (AppUtils.storageFileExists(path)) {
            // check owner
            for(Project p : projects){
                // No owner is saved as none and loaded as "", so null and "" are the same owner.
                if (p.getName().equalsIgnoreCase(name)
                        && (p.owner == null ? "" : p.owner).equalsIgnoreCase(owner == null ? "" : owner)){
                    // The story comes first because loadCastings returns early without one, and
                    // the final save records the story name.
                    p.setStory(story);
                    p.load();
                    p.loadCastings();
                    p.save();
                    return p;
                }
            }
        }

        currentProject = new Project(path);
        currentProject.setStory(story);

        currentProject.load();
        currentProject.loadCastings();
        currentProject.owner = owner;
        currentProject.name = name;

        currentProject.save();
        Log.d("CreationDate", DateFormat.format("yyyyMMddkkmmss", currentProject.creationDate).toString());
        projects.add(currentProject);

        return currentProject;
    }

    public void deleteProject(Project project){
        AppUtils.deleteStoragePath(project.path);
        projects.remove(project);
    }
    /**
     * Each folder whose recorded story StoryManager knows becomes a project. Dot-prefixed entries
     * and folders with unknown stories are skipped.
     */
    public void enumerateProjects() {
        if (projects.size() > 0) return;

        File root = new File(AppUtils.getStorageDir(), localRoot);
        Log.i("File", "Enumerate projects at " + root.getAbsolutePath());
        // list returns null when the directory is missing or unreadable, and the cache is then
        // reset to empty.
        String[] files = root.list();
        if (files == null) {
            projects = new ArrayList<Project>();
            return;
        }
        List<Project> result = new ArrayList<Project>();
        for (String f : files) {
            Log.i("File", "Enumerate " + f);
            if (f.contains("/")) continue;
            if (f.startsWith(".")) continue;

            Log.i("File", "Has project: " + f);

            Project project = new Project(localRoot + "/" + f + "/");

            String story = project.readStory();
            StoryEntry storyEntry = StoryManager.getInstance().findStoryByName(story);
            if (storyEntry == null) {
                continue;
            }
            project.thumbnail = storyEntry.cover;
            project.setStory(storyEntry);
            project.load();
            result.add(project);

        }
        projects = result;

        Log.i("File", "Enumerated " + projects.size() + " projects.");

    }

}
