/*
 * Talks to the server's v3 project API and turns its JSON replies into ProjectInfo records.
 * Listing, fetching and creating block on Network and record the outcome in status and, on
 * failure, error, which getStatus and getError expose. error is never cleared by a later success.
 * Casting uploads, character updates and deletions run on AsyncTask background threads and report
 * nothing back. deleteProject also removes the matching local folder under RemoteProjects, but
 * only after checking that the path stays inside it.
 */
package app.project;

import android.os.AsyncTask;
import android.util.Log;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.ImageItem;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Session;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectService {
    private static ProjectService instance;
    /**
     * Shared by every call. A reply that fails to parse can leave status at its earlier value, or
     * at "ok" if the failure comes after the status was read.
     */
    private String status, error;
    /**
     * Parses a project list reply. A missing date, casting array or casting field throws and
     * discards the whole list, not just that project, so the caller gets an empty list with status
     * possibly still "ok".
     */
    private ArrayList<ProjectInfo> parseProjects(String res){
        if (res == null){
            status = "fail";
            return new ArrayList<>();
        }
        ArrayList<ProjectInfo> ret = new ArrayList<>();
        try {
            Log.d("ASS", "TRY : " + res);
            JSONObject jo = new JSONObject(res);
            status = jo.optString("status");
            // Anything but "ok" is turned into "fail", and the server's error text is kept.
            if (status.equals("ok")) {
                JSONArray projects = jo.getJSONArray("projects");
                for (int i = 0; i < projects.length(); i++) {
                    JSONObject obj = projects.getJSONObject(i);
                    ProjectInfo info = new ProjectInfo();
                    info.storyFile = obj.optString("story_file");
                    info.name = obj.optString("name");
                    info.id = obj.optInt("id");
                    info.folderId = obj.optString("folder_id");
                    info.fileServer = obj.optString("file_server");
                    info.owner = obj.optString("owner");
                    info.ownerFullname = obj.optString("owner_fullname");

                    // Server timestamps are space-separated and read as UTC.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    info.lastUpdated = fmt.parse(obj.getString("last_updated"));
                    info.createdOn = fmt.parse(obj.getString("created_on"));

                    info.characters = new Hashtable<String, String>();
                    info.usernames = new Hashtable<String, String>();
                    // Each casting entry feeds both tables under its character key, and a repeated
                    // key keeps the later entry.
                    JSONArray castingList = obj.getJSONArray("casting");
                    for(int j=0;j<castingList.length(); j++){
                        JSONObject c = castingList.getJSONObject(j);
                        info.characters.put(c.getString("character"), c.getString("fullname"));
                        info.usernames.put(c.getString("character"), c.getString("username"));
                    }

                    // An absent base_tell_id gives 0.
                    info.baseTellId = obj.optInt("base_tell_id");

                    ret.add(info);
                }
            }else{
                status = "fail";
                error = jo.optString("error");
            }

        }catch (Exception ex){
            Log.d("ASS", "Error = " + ex.getMessage());
            ex.printStackTrace();
            ret = new ArrayList<>();
        }
        return ret;
    }

    public static ProjectService getInstance(){
        if (instance == null) instance = new ProjectService();
        return instance;
    }
    /**
     * Builds the same fields as a list entry, except that ownerFullname is blank and baseTellId is
     * not read and stays 0. A parse failure returns null without setting error.
     */
    public ProjectInfo fetchProject(int id){
        String res = Network.get(AppUtils.serverUrl + "/api/v3/projects/" + id, Session.buildAuthHeaders());
        if (res == null){
            status = "fail";
            return null;
        }
        try{
            JSONObject jo = new JSONObject(res);
            status = jo.optString("status");
            if (status.equals("ok")){
                JSONObject obj = jo.getJSONObject("project");
                ProjectInfo info = new ProjectInfo();
                info.id = id;
                info.folderId = obj.optString("folder_id");
                info.fileServer = obj.optString("file_server");
                info.storyFile = obj.optString("story_file");
                info.name = obj.optString("name");
                info.owner = obj.optString("owner");
                info.ownerFullname =  "";

                info.characters = new Hashtable<String, String>();
                info.usernames = new Hashtable<String, String>();
                JSONArray castingList = obj.getJSONArray("casting");
                for(int j=0;j<castingList.length(); j++){
                    JSONObject c = castingList.getJSONObject(j);
                    info.characters.put(c.getString("character"), c.getString("fullname"));
                    info.usernames.put(c.getString("character"), c.getString("username"));
                }

                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                info.lastUpdated = fmt.parse(obj.getString("last_updated"));
                info.createdOn = fmt.parse(obj.getString("created_on"));
                return info;
            }else{
                status = "fail";
                error = jo.optString("error");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    public ProjectInfo createProject(String name, String storyFile){
        return createProject(name, storyFile, null);
    }
    /**
     * story_file and type are sent only when given, because Hashtable cannot hold null. On success
     * the owner is the session's email. A reply that fails to parse returns null without touching
     * error.
     */
    public ProjectInfo createProject(String name, String storyFile, String type){
        Log.d("ASS", "Create project...: " + name + " / " + storyFile);

        Hashtable<String, String> args = new Hashtable<String, String>();
        args.put("project_name", name);
        if (storyFile != null)
        args.put("story_file", storyFile);
        if (type != null) args.put("type", type);

        String res = Network.postEncoded(AppUtils.serverUrl + "/api/v3/projects/create", args, Session.buildAuthHeaders());
        if (res == null){
            status = "fail";
            error = "Network error!";
            return null;
        }
        ProjectInfo info = null;
        try {
            JSONObject jo = new JSONObject(res);
            status = jo.optString("status");
            if (status.equals("ok")) {
                info = new ProjectInfo();

                info.id = jo.optInt("project_id");
                info.storyFile = storyFile;
                info.folderId = jo.optString("folder_id");
                info.fileServer = jo.optString("file_server");
                info.owner = Session.getInstance().email;
                info.name = name;
                return  info;
            }else{
                status = "fail";
                error = jo.optString("error");
            }
        }catch (Exception ex){
            ;
        }
        return null;
    }
    public String getStatus(){
        return status;
    }
    public ArrayList<ProjectInfo> listProjects(){
        return listProjects(null);
    }
    /**
     * type is appended to the query as given, without encoding.
     */
    public ArrayList<ProjectInfo> listProjects(String type){
        String url = AppUtils.serverUrl + "/api/v3/projects/";
        if (type != null){
            url += "?type=" + type;
        }
        String res = Network.get(url, Session.buildAuthHeaders());
        return parseProjects(res);
    }

    public ArrayList<ProjectInfo> listInvitedProjects(){
        String res = Network.get(AppUtils.serverUrl + "/api/v3/projects/invited", Session.buildAuthHeaders());
        return parseProjects(res);
    }

    /**
     * The arguments travel through execute and are read back from args, shadowing the parameters.
     * The casting pairs become one JSON object posted as the body, and failures are only logged.
     */
    public void uploadCasting(final int projectId, Hashtable<String, String> casting){
        new AsyncTask(){
            @Override
            protected Void doInBackground(Object[] args) {
                Integer projectId = (Integer) args[0];
                Hashtable<String, String> casting = (Hashtable<String, String>)args[1];
                JSONObject jObj = new JSONObject();
                try {
                    for(String k : casting.keySet()){
                        jObj.put(k, casting.get(k));
                    }

                    Network.post(AppUtils.serverUrl + "/api/v3/projects/" + projectId + "/casting/", jObj.toString(), Session.buildAuthHeaders());
                }catch (Exception ex){
                    ex.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Object aVoid) {
                onResult((Void) aVoid);
            }

            protected void onResult(Void res){
                ;
            }
        }.execute(projectId, casting);
    }
    /**
     * Sends casting only for server-backed projects that the current user owns.
     */
    public void updateCharacters(Project project){
        if (!project.hasServerId()) return;
        if (!project.isOwner()) return;

        new AsyncTask(){
            @Override
            protected Void doInBackground(Object[] params) {
                return sendCharacters((Project[]) params);
            }

            @Override
            protected void onPostExecute(Object aVoid) {
                onResult((Void) aVoid);
            }
            protected void onResult(Void res){
                Log.d("ASS", "Character updated!");
            }

            // For each character the username wins over the full name, and characters with neither
            // are left out. The upload itself starts a further AsyncTask.
            protected Void sendCharacters(Project... args){
                Project proj =  args[0];
                Hashtable<String, String> casting = new Hashtable<String, String>();
                for(ImageItem i : proj.story.characters){
                    if (i.username != null){
                        casting.put(i.id, i.username);
                    }else if (i.fullName != null){
                        casting.put(i.id, i.fullName);
                    }
                }
                uploadCasting(proj.serverId, casting);
                return null;
            }
        }.execute(new Project[]{project});
    }

    /**
     * Tells the server the project was opened and ignores the reply.
     */
    public void openProject(ProjectInfo projectInfo){
        Network.get(AppUtils.serverUrl + "/api/v3/projects/" + projectInfo.id + "/open", Session.buildAuthHeaders());
        Log.d("ASS", "Opened " + projectInfo.id);
    }
    public String getError(){
        return error;
    }

    /**
     * Canonical paths resolve .. and symlinks, and the separator suffix demands a strict child.
     * For example, a folderId of "../Projects/x" resolves outside the root and is rejected, and so
     * is the root itself. An IOException counts as outside.
     */
    private static boolean isInsideRemoteRoot(String relativePath){
        try {
            String base = new File(AppUtils.getStoragePath(ProjectManager.getInstance().remoteRoot)).getCanonicalPath();
            String target = new File(AppUtils.getStoragePath(relativePath)).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Looks the project up first to find its folder. The server remove request is sent even when
     * that lookup fails.
     */
    public void deleteProject(int id){
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] args) {
                int projectId = (Integer)args[0];
                ProjectInfo info = fetchProject(projectId);
                if (info != null){
                    String path = ProjectManager.getInstance().remoteRoot + "/" + info.folderId + "/";
                    // folderId comes from the server reply, so the path is checked before the
                    // folder is deleted.
                    if (isInsideRemoteRoot(path) && AppUtils.storageFileExists(path)){
                        AppUtils.deleteStoragePath(path);
                    }
                }
                Network.postEncoded(AppUtils.serverUrl + "/api/v3/projects/" + projectId + "/remove", new Hashtable<String, String>(), Session.buildAuthHeaders());
                return null;
            }
        }.execute(new Integer[]{Integer.valueOf(id)});
    }
}
