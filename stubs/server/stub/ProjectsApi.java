/*
 * Registers four route prefixes on the server. projects() reads projects.json afresh on each call
 * and dispatches on the rest of the path: an empty rest lists the user's projects, invited lists
 * the projects the user is cast or assigned in but does not own, and create adds a project, while
 * anything else is read as a numeric project id with an optional action. A non-numeric id or an
 * unknown action returns null. Each change writes the whole store back. view adds file_server and
 * owner_fullname to a copy, so these fields are never saved into the store. projects() and touch()
 * are both static synchronized, so their read-modify-write cycles on projects.json cannot overlap.
 * files() resolves a folder and a name, rejects any canonical path outside that folder, and calls
 * touch after each PUT so the owning project's last_updated moves.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Project endpoints of the stand-in server, on the store projects.json ({"next_id":n,"projects":[{id, name,
 * story_file, type, folder_id, owner, created_on, last_updated, casting:[{character, username, fullname}],
 * base_tell_id, published, published_on}]}), and the file server the app syncs project folders with.
 * <ul>
 * <li>GET /api/v3/projects/[?type=]: the user's projects (owned or cast in); GET /api/v3/projects/invited:
 * those the user is cast or assigned in but does not own; GET /api/v3/projects/{id}.</li>
 * <li>POST /api/v3/projects/create (form project_name, story_file, type): a new project with an empty folder.</li>
 * <li>POST /api/v3/projects/{id}/casting/ (raw JSON {character: username or full name}), owner only;
 * GET .../open; POST .../remove, owner only (the folder goes too); POST .../publish (ImageUploader),
 * owner or cast; POST .../assign is TellApi's.</li>
 * <li>POST /api/v3/images/upload?name= with the image as the body gives {"status":"ok","url":..}; the images
 * are served under /images/.</li>
 * <li>The file server, the account's file_server = url()/files/: GET /files/{folder}/ lists the folder
 * ({"status":"ok","files":[{name, size, modified}]}, subfolders included, dates "yyyy-MM-dd HH:mm:ss" UTC);
 * GET /files/{folder}/{name} gives a file; PUT /files/{folder}/{name}?modified= stores one with that date.
 * Files are kept under files/{folder}/ of the working data copy.</li>
 * </ul>
 */
public class ProjectsApi {
    static void register(StubServer stub) {
        stub.on("/api/v3/projects/", request -> projects(stub, request));
        stub.on("/api/v3/images/upload", request -> uploadImage(stub, request));
        stub.on("/images/", request -> Accounts.file(new File(stub.data, "images/" + name(request.path, "/images/")),
                "application/octet-stream"));
        stub.on("/files/", request -> files(stub, request));
    }

    /** The file server's date form, in UTC. */
    static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String now() {
        return utc().format(new Date());
    }

    static StubServer.Response fail(int status, String error) throws Exception {
        return StubServer.Response.status(status, new JSONObject().put("status", "fail").put("error", error));
    }

    static StubServer.Response ok(JSONObject json) throws Exception {
        return StubServer.Response.json(json.put("status", "ok"));
    }

    static JSONObject find(JSONObject store, int id) throws Exception {
        JSONArray projects = store.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getJSONObject(i).getInt("id") == id) return projects.getJSONObject(i);
        }
        return null;
    }

    static boolean cast(JSONObject project, String username) throws Exception {
        JSONArray casting = project.getJSONArray("casting");
        for (int i = 0; i < casting.length(); i++) {
            if (username.equals(casting.getJSONObject(i).optString("username"))) return true;
        }
        return false;
    }

    /** The project as the app reads it: the stored fields plus file_server and owner_fullname. */
    static JSONObject view(StubServer stub, JSONObject project) throws Exception {
        JSONObject json = new JSONObject(project.toString());
        json.put("file_server", stub.url() + "/files/");
        json.put("owner_fullname", fullName(stub, project.optString("owner")));
        return json;
    }

    static String fullName(StubServer stub, String username) throws Exception {
        JSONArray accounts = stub.readJson("accounts.json").getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equals(username)) return accounts.getJSONObject(i).getString("name");
        }
        return null;
    }

    static synchronized StubServer.Response projects(StubServer stub, StubServer.Request request) throws Exception {
        if (request.path.endsWith("/assign")) return TellApi.assign(stub, request);
        JSONObject user = stub.user(request);
        if (user == null) return fail(401, "Not logged in.");
        String me = user.getString("username");
        JSONObject store = stub.readJson("projects.json");
        String rest = request.path.substring("/api/v3/projects/".length());
        if (rest.isEmpty() || rest.equals("invited")) {
            boolean invited = rest.equals("invited");
            String type = request.query.get("type");
            JSONArray list = new JSONArray();
            JSONArray projects = store.getJSONArray("projects");
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                boolean owner = me.equals(project.optString("owner"));
                boolean member = cast(project, me) || assigned(stub, project.getInt("id"), me);
                if (invited ? (!owner && member) : (owner || member)) {
                    if (type == null || type.equals(project.optString("type"))) list.put(view(stub, project));
                }
            }
            return ok(new JSONObject().put("projects", list));
        }
        if (rest.equals("create")) {
            java.util.Map<String, String> form = request.form();
            if (form.get("project_name") == null) return fail(400, "A project needs a name.");
            int id = store.getInt("next_id");
            String folder = "p" + id + "-" + Long.toHexString(System.nanoTime() & 0xffffff);
            new File(stub.data, "files/" + folder).mkdirs();
            String date = now();
            store.getJSONArray("projects").put(new JSONObject().put("id", id).put("name", form.get("project_name"))
                    .put("story_file", form.getOrDefault("story_file", "")).put("type", form.getOrDefault("type", "act"))
                    .put("folder_id", folder).put("owner", me).put("created_on", date).put("last_updated", date)
                    .put("casting", new JSONArray()).put("base_tell_id", 0).put("published", false));
            store.put("next_id", id + 1);
            stub.writeJson("projects.json", store);
            return ok(new JSONObject().put("project_id", id).put("folder_id", folder).put("file_server", stub.url() + "/files/"));
        }
        String[] parts = rest.split("/");
        JSONObject project;
        try {
            project = find(store, Integer.parseInt(parts[0]));
        } catch (NumberFormatException e) {
            return null;
        }
        if (project == null) return fail(404, "No such project.");
        boolean owner = me.equals(project.optString("owner"));
        String action = parts.length > 1 ? parts[1] : "";
        switch (action) {
            case "":
                return ok(new JSONObject().put("project", view(stub, project)));
            case "open":
                return ok(new JSONObject());
            case "casting":
                if (!owner) return fail(403, "Only the project leader can change the casting.");
                JSONObject body = new JSONObject(request.bodyText());
                JSONArray casting = new JSONArray();
                for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String character = keys.next();
                    String value = body.getString(character);
                    String name = fullName(stub, value);
                    casting.put(new JSONObject().put("character", character)
                            .put("username", name != null ? value : "").put("fullname", name != null ? name : value));
                }
                project.put("casting", casting).put("last_updated", now());
                stub.writeJson("projects.json", store);
                return ok(new JSONObject());
            case "remove":
                if (!owner) return fail(403, "Only the project leader can delete the project.");
                JSONArray projects = store.getJSONArray("projects");
                for (int i = 0; i < projects.length(); i++) {
                    if (projects.getJSONObject(i) == project) projects.remove(i);
                }
                delete(new File(stub.data, "files/" + project.getString("folder_id")));
                stub.writeJson("projects.json", store);
                return ok(new JSONObject());
            case "publish":
                if (!owner && !cast(project, me)) return fail(403, "Only the project's members can publish it.");
                project.put("published", true).put("published_on", now());
                stub.writeJson("projects.json", store);
                return ok(new JSONObject());
            default:
                return null;
        }
    }

    /** Whether TellApi recorded an assignment of the user to the project. */
    static boolean assigned(StubServer stub, int id, String username) throws Exception {
        if (!new File(stub.data, "assignments.json").exists()) return false;
        JSONArray all = stub.readJson("assignments.json").getJSONArray("assignments");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.getInt("project_id") == id && FeedApi.indexOf(a.getJSONArray("usernames"), username) >= 0) return true;
        }
        return false;
    }

    static StubServer.Response uploadImage(StubServer stub, StubServer.Request request) throws Exception {
        JSONObject user = stub.user(request);
        if (user == null) return fail(401, "Not logged in.");
        if (request.body.length == 0) return fail(400, "No image.");
        String name = user.getString("username") + "-" + System.currentTimeMillis() + "-"
                + new File(request.query.getOrDefault("name", "image.png")).getName();
        File file = new File(stub.data, "images/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), request.body);
        return ok(new JSONObject().put("url", stub.url() + "/images/" + name));
    }

    static String name(String path, String prefix) {
        return URLDecoder.decode(path.substring(prefix.length()), StandardCharsets.UTF_8);
    }

    static StubServer.Response files(StubServer stub, StubServer.Request request) throws Exception {
        if (stub.user(request) == null) return fail(401, "Not logged in.");
        String rest = name(request.path, "/files/");
        int slash = rest.indexOf('/');
        if (slash <= 0) return null;
        File root = new File(stub.data, "files/" + rest.substring(0, slash));
        String name = rest.substring(slash + 1);
        File file = new File(root, name);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) return fail(403, "Outside the folder.");
        if (request.method.equals("PUT")) {
            if (name.isEmpty() || !root.isDirectory()) return fail(404, "No such folder.");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), request.body);
            String modified = request.query.get("modified");
            file.setLastModified(modified != null ? utc().parse(modified).getTime() : System.currentTimeMillis());
            touch(stub, root.getName());
            return ok(new JSONObject());
        }
        if (name.isEmpty()) {
            if (!root.isDirectory()) return fail(404, "No such folder.");
            JSONArray list = new JSONArray();
            List<File> all = new ArrayList<>();
            collect(root, all);
            for (File f : all) {
                list.put(new JSONObject().put("name", root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'))
                        .put("size", f.length()).put("modified", utc().format(new Date(f.lastModified()))));
            }
            return ok(new JSONObject().put("files", list));
        }
        return Accounts.file(file, "application/octet-stream");
    }

    /** A file put into a project's folder updates the project's last_updated. */
    static synchronized void touch(StubServer stub, String folder) throws Exception {
        JSONObject store = stub.readJson("projects.json");
        JSONArray projects = store.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (folder.equals(projects.getJSONObject(i).optString("folder_id"))) {
                projects.getJSONObject(i).put("last_updated", now());
                stub.writeJson("projects.json", store);
            }
        }
    }

    static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        java.util.Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) collect(f, out);
            else out.add(f);
        }
    }

    static void delete(File file) {
        File[] list = file.listFiles();
        if (list != null) for (File f : list) delete(f);
        file.delete();
    }
}
