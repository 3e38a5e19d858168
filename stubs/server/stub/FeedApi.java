package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Feed, video, profile, badge and web-page endpoints of the stand-in server.
 * <ul>
 * <li>GET /api/v3/feeds/{all|mine|favourite|classes/<id>}: one item per published project of projects.json
 * (ProjectsApi's); the video id is the project id. Per-video state (likes, review, comments, deleted) is kept in
 * videos.json.</li>
 * <li>GET /api/v3/videos/{id}, POST .../like (toggles), POST .../delete (owner or teacher).</li>
 * <li>Web pages the player and the console load: /videos/{id}/comment|assess|share|reward, each a plain page whose
 * "close" link leads to /videos/{id}/close; /manage/classes and /manage/stories.</li>
 * <li>POST /api/v3/profile/update and POST /api/v3/reset_password on accounts.json.</li>
 * <li>The badge service stand-in under /badge-service/api/4.0/ (token/, badges/received) from badges.json, its
 * images under /badge-service/media/badges/. The app reaches it through ServiceHost.</li>
 * </ul>
 */
public class FeedApi {
    /** Where ServiceHost sends the app's requests for the badge service's host. */
    public static String badgeServiceUrl(StubServer stub) {
        return stub.url() + "/badge-service";
    }

    static void register(StubServer stub) {
        stub.on("/api/v3/feeds/", request -> feed(stub, request));
        stub.on("/api/v3/videos/", request -> video(stub, request));
        stub.on("/videos/", request -> page(stub, request));
        stub.on("/manage/", request -> html("<h1>" + (request.path.endsWith("classes") ? "Class" : "Story")
                + " management</h1><p>" + request.path + "</p>"));
        stub.on("/feed-thumbs/", request -> Accounts.file(new File(stub.data, "feed/thumb.png"), "image/png"));
        stub.on("/api/v3/profile/update", request -> updateProfile(stub, request));
        stub.on("/api/v3/reset_password", request -> resetPassword(stub, request));
        stub.on("/badge-service/api/4.0/token/", request -> badgeToken(stub, request));
        stub.on("/badge-service/api/4.0/badges/received", request -> badges(stub, request));
        stub.on("/badge-service/media/badges/", request -> Accounts.file(
                new File(stub.data, "feed/" + request.path.substring(request.path.lastIndexOf('/') + 1)), "image/png"));
    }

    // ---------------------------------------------------------------- feed and videos

    static JSONArray projects(StubServer stub) throws Exception {
        if (!new File(stub.data, "projects.json").exists()) return new JSONArray();
        return stub.readJson("projects.json").optJSONArray("projects");
    }

    static synchronized JSONObject state(StubServer stub, int videoId) throws Exception {
        JSONObject all = stub.readJson("feed/videos.json");
        JSONObject state = all.optJSONObject(String.valueOf(videoId));
        return state != null ? state : new JSONObject();
    }

    static synchronized void saveState(StubServer stub, int videoId, JSONObject state) throws Exception {
        JSONObject all = stub.readJson("feed/videos.json");
        all.put(String.valueOf(videoId), state);
        stub.writeJson("feed/videos.json", all);
    }

    static boolean published(StubServer stub, JSONObject project) throws Exception {
        return project.optBoolean("published") && !state(stub, project.getInt("id")).optBoolean("deleted");
    }

    static int indexOf(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return i;
        }
        return -1;
    }

    /** The usernames of the project: its owner, then the cast. */
    static JSONArray usernames(JSONObject project) throws Exception {
        JSONArray names = new JSONArray().put(project.optString("owner"));
        JSONArray casting = project.optJSONArray("casting");
        for (int i = 0; casting != null && i < casting.length(); i++) {
            String username = casting.getJSONObject(i).optString("username");
            if (!username.isEmpty() && indexOf(names, username) < 0) names.put(username);
        }
        return names;
    }

    static JSONObject account(StubServer stub, String username) throws Exception {
        JSONArray accounts = stub.readJson("accounts.json").getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equals(username)) return accounts.getJSONObject(i);
        }
        return null;
    }

    static String fullName(StubServer stub, String username) throws Exception {
        JSONObject account = account(stub, username);
        return account != null ? account.getString("name") : username;
    }

    static StubServer.Response feed(StubServer stub, StubServer.Request request) throws Exception {
        JSONObject user = stub.user(request);
        if (user == null) return StubServer.Response.status(401, new JSONObject().put("detail", "Not logged in."));
        String which = request.path.substring("/api/v3/feeds/".length());
        JSONArray classMembers = null;
        if (which.startsWith("classes/")) {
            JSONArray classes = stub.readJson("classes.json").getJSONArray("classes");
            for (int i = 0; i < classes.length(); i++) {
                if (which.equals("classes/" + classes.getJSONObject(i).get("id"))) {
                    classMembers = classes.getJSONObject(i).getJSONArray("members");
                }
            }
            if (classMembers == null) return null;
        } else if (!which.equals("all") && !which.equals("mine") && !which.equals("favourite")) {
            return null;
        }
        String me = user.getString("username");
        JSONArray results = new JSONArray();
        JSONArray projects = projects(stub);
        for (int i = projects.length() - 1; i >= 0; i--) {
            JSONObject project = projects.getJSONObject(i);
            if (!published(stub, project)) continue;
            int id = project.getInt("id");
            JSONObject state = state(stub, id);
            JSONArray names = usernames(project);
            JSONArray likes = state.optJSONArray("likes");
            if (which.equals("mine") && indexOf(names, me) < 0) continue;
            if (which.equals("favourite") && (likes == null || indexOf(likes, me) < 0)) continue;
            if (classMembers != null && indexOf(classMembers, project.optString("owner")) < 0) continue;
            JSONArray members = new JSONArray();
            for (int j = 0; j < names.length(); j++) members.put(fullName(stub, names.getString(j)));
            results.put(new JSONObject()
                    .put("video", id)
                    .put("thumb", stub.url() + "/feed-thumbs/" + (english(stub, project) ? "E" : "X") + "-" + id + ".png")
                    .put("when", state.optString("when", project.optString("published_on", "2026-01-01 09:00:00")))
                    .put("comment_count", state.optInt("comment_count"))
                    .put("teacher_reviewed", state.optBoolean("teacher_reviewed"))
                    .put("project", new JSONObject().put("id", id).put("name", project.optString("name"))
                            .put("owner_name", fullName(stub, project.optString("owner"))).put("members", members)));
        }
        return StubServer.Response.json(new JSONObject().put("results", results));
    }

    /** Whether the project's story is in English, from the story list metadata. */
    static boolean english(StubServer stub, JSONObject project) throws Exception {
        String storyFile = project.optString("story_file");
        File meta = new File(stub.data, "stories/" + storyFile.replaceAll("\\.xml$", "") + ".json");
        if (!meta.exists()) return true;
        return new JSONObject(new String(java.nio.file.Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8))
                .optString("language", "en").equals("en");
    }

    static StubServer.Response video(StubServer stub, StubServer.Request request) throws Exception {
        JSONObject user = stub.user(request);
        if (user == null) return StubServer.Response.status(401, new JSONObject().put("detail", "Not logged in."));
        String[] parts = request.path.substring("/api/v3/videos/".length()).split("/");
        int id = Integer.parseInt(parts[0]);
        JSONObject project = null;
        JSONArray projects = projects(stub);
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getJSONObject(i).getInt("id") == id && published(stub, projects.getJSONObject(i))) {
                project = projects.getJSONObject(i);
            }
        }
        if (project == null) return null;
        String me = user.getString("username");
        JSONObject state = state(stub, id);
        JSONArray likes = state.optJSONArray("likes");
        if (likes == null) likes = new JSONArray();
        boolean deletable = me.equals(project.optString("owner")) || "teacher".equals(user.optString("role"));
        String action = parts.length > 1 ? parts[1] : "";
        if (action.equals("like") && request.method.equals("POST")) {
            int at = indexOf(likes, me);
            if (at >= 0) likes.remove(at);
            else likes.put(me);
            saveState(stub, id, state.put("likes", likes));
        } else if (action.equals("delete") && request.method.equals("POST")) {
            if (!deletable) {
                return StubServer.Response.json(new JSONObject().put("status", "fail")
                        .put("detail", "You cannot delete this video."));
            }
            saveState(stub, id, state.put("deleted", true));
            return StubServer.Response.json(new JSONObject().put("status", "ok"));
        } else if (!action.isEmpty()) {
            return null;
        }
        return StubServer.Response.json(new JSONObject().put("likes_count", likes.length())
                .put("liked", indexOf(likes, me) >= 0).put("deletable", deletable));
    }

    // ---------------------------------------------------------------- web pages

    static StubServer.Response html(String body) {
        StubServer.Response response = new StubServer.Response();
        response.type = "text/html; charset=utf-8";
        response.body = ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return response;
    }

    /** /videos/{id}/{comment|assess|share|reward|close}: plain pages; each closes through its "close" link. */
    static StubServer.Response page(StubServer stub, StubServer.Request request) throws Exception {
        String[] parts = request.path.substring("/videos/".length()).split("/");
        if (parts.length != 2) return null;
        String base = "/videos/" + parts[0] + "/";
        switch (parts[1]) {
            case "comment":
                return html("<h1>Comments</h1><p>" + state(stub, Integer.parseInt(parts[0])).optInt("comment_count")
                        + " comments on video " + parts[0] + "</p>");
            case "assess":
            case "share":
            case "reward":
                return html("<h1>" + parts[1] + " video " + parts[0] + "</h1><a id=\"close\" href=\"" + base
                        + "close\">close</a>");
            case "close":
                return html("<p>Closed.</p>");
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- profile

    static synchronized StubServer.Response updateProfile(StubServer stub, StubServer.Request request) throws Exception {
        JSONObject user = stub.user(request);
        if (user == null) return StubServer.Response.json(new JSONObject().put("status", "fail").put("msg", "Not logged in."));
        java.util.Map<String, String> form = request.form();
        if (form.getOrDefault("name", "").trim().isEmpty()) {
            return StubServer.Response.json(new JSONObject().put("status", "fail").put("msg", "A name is required."));
        }
        JSONObject store = stub.readJson("accounts.json");
        JSONArray accounts = store.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(user.getString("username"))) {
                account.put("name", form.get("name")).put("email", form.getOrDefault("email", ""));
                if (!form.getOrDefault("photo_url", "").isEmpty()) account.put("photo", form.get("photo_url"));
            }
        }
        stub.writeJson("accounts.json", store);
        return StubServer.Response.json(new JSONObject().put("status", "ok"));
    }

    static synchronized StubServer.Response resetPassword(StubServer stub, StubServer.Request request) throws Exception {
        JSONObject user = stub.user(request);
        if (user == null) return StubServer.Response.json(new JSONObject().put("status", "fail").put("error", "Not logged in."));
        String password = new String(Base64.getDecoder().decode(request.form().getOrDefault("password", "")),
                StandardCharsets.UTF_8);
        if (password.isEmpty()) {
            return StubServer.Response.json(new JSONObject().put("status", "fail").put("error", "A password is required."));
        }
        JSONObject store = stub.readJson("accounts.json");
        JSONArray accounts = store.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(user.getString("username"))) account.put("password", password);
        }
        stub.writeJson("accounts.json", store);
        return StubServer.Response.json(new JSONObject().put("status", "ok"));
    }

    // ---------------------------------------------------------------- badge service stand-in

    static StubServer.Response badgeToken(StubServer stub, StubServer.Request request) throws Exception {
        java.util.Map<String, String> form = request.form();
        JSONObject account = account(stub, form.getOrDefault("username", ""));
        if (account == null || !account.getString("password").equals(form.get("password"))) {
            return StubServer.Response.status(401, new JSONObject().put("detail", "No active account found with the given credentials"));
        }
        return StubServer.Response.json(new JSONObject().put("access", "badge-" + account.getString("username")));
    }

    static StubServer.Response badges(StubServer stub, StubServer.Request request) throws Exception {
        String auth = request.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer badge-")) {
            return StubServer.Response.status(401, new JSONObject().put("detail", "Authentication credentials were not provided."));
        }
        String me = auth.substring("Bearer badge-".length());
        JSONArray all = stub.readJson("feed/badges.json").getJSONArray("badges");
        JSONArray received = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject badge = all.getJSONObject(i);
            if (!badge.getString("to").equals(me)) continue;
            JSONObject giver = account(stub, badge.getString("given_by"));
            String[] name = giver.getString("name").split(" ", 2);
            received.put(new JSONObject()
                    .put("badge", new JSONObject().put("name", badge.getString("name"))
                            .put("img_fullsize", stub.url() + "/badge-service/media/badges/" + badge.getString("image")))
                    .put("received_on", badge.getString("received_on"))
                    .put("given_by", new JSONObject().put("username", giver.getString("username"))
                            .put("first_name", name[0]).put("last_name", name.length > 1 ? name[1] : ""))
                    .put("video_thumb", "feed-thumbs/E-" + badge.optInt("video") + ".png"));
        }
        return StubServer.Response.json(received);
    }
}
