/*
 * Registers three route prefixes on the server. stories() and files() rescan the stories folder on
 * every request through storyIds, which keeps only the ids that have both an xml and a json file.
 * stories() takes each json and adds the name, the synopsis (a literal backslash-n becomes a
 * newline), the image and download names, and the characters read from the xml. files() matches
 * the numeric id inside each json file, not the file name, and lists the xml, the png and every
 * file under the story's folder in sorted order. The 401 check and then failWith run before any
 * path parsing.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Story endpoints of the stand-in server, built from the folder stories/ of the data (see its README):
 * GET /api/v3/stories, GET /api/v3/stories/{id}/files, the story files and images under
 * /stories/, and POST /api/v3/activities/log, whose forms are kept in {@link #activityLog}.
 */
public class StoriesApi {
    /** The form of every activity log received (action, story_id, src, version, status). */
    public static final List<Map<String, String>> activityLog = Collections.synchronizedList(new ArrayList<>());
    /** When not 0, the story list and the story's file list answer with this HTTP status (a server fault). */
    public static volatile int failWith = 0;

    static void register(StubServer stub) {
        stub.on("/api/v3/stories", request -> {
            if (stub.user(request) == null) return StubServer.Response.status(401, new JSONObject());
            if (failWith != 0) return StubServer.Response.status(failWith, new JSONObject().put("status", "fail"));
            String[] parts = request.path.split("/");
            if (parts.length == 6 && parts[5].equals("files")) return files(stub, Integer.parseInt(parts[4]));
            return StubServer.Response.json(stories(stub));
        });
        stub.on("/stories/", request -> Accounts.file(new File(stub.data, request.path.substring(1)),
                request.path.endsWith(".png") ? "image/png" : "application/octet-stream"));
        stub.on("/api/v3/activities/log", request -> {
            if (stub.user(request) == null) return StubServer.Response.status(401, new JSONObject());
            activityLog.add(request.form());
            return StubServer.Response.json(new JSONObject().put("status", "ok"));
        });
    }

    /** The story ids (file names without .xml) that have their xml and json. */
    static List<String> storyIds(StubServer stub) {
        List<String> ids = new ArrayList<>();
        File root = new File(stub.data, "stories");
        for (String name : root.list()) {
            String id = name.endsWith(".xml") ? name.substring(0, name.length() - 4) : null;
            if (id != null && new File(root, id + ".json").isFile()) ids.add(id);
        }
        Collections.sort(ids);
        return ids;
    }

    static JSONObject stories(StubServer stub) throws Exception {
        File root = new File(stub.data, "stories");
        JSONArray stories = new JSONArray();
        for (String id : storyIds(stub)) {
            JSONObject story = stub.readJson("stories/" + id + ".json");
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(root, id + ".xml"));
            story.put("name", text(xml, "name"));
            story.put("synopsis", text(xml, "synopsis").replace("\\n", "\n"));
            story.put("image", id + ".png");
            story.put("download", id + ".xml");
            JSONArray characters = new JSONArray();
            NodeList list = xml.getElementsByTagName("characters");
            if (list.getLength() > 0) {
                NodeList items = ((Element) list.item(0)).getElementsByTagName("character");
                for (int i = 0; i < items.getLength(); i++) {
                    Element character = (Element) items.item(i);
                    characters.put(new JSONObject().put("name", character.getAttribute("name"))
                            .put("image", id + "/" + character.getAttribute("image")));
                }
            }
            story.put("characters", characters);
            stories.put(story);
        }
        return new JSONObject().put("status", "ok").put("base_url", stub.url() + "/stories/").put("stories", stories);
    }

    /** The story's file list: its xml, png and every file under its folder, with UTC mtime and size. */
    static StubServer.Response files(StubServer stub, int storyId) throws Exception {
        for (String id : storyIds(stub)) {
            if (stub.readJson("stories/" + id + ".json").getInt("id") != storyId) continue;
            File root = new File(stub.data, "stories");
            List<String> names = new ArrayList<>(Arrays.asList(id + ".xml", id + ".png"));
            list(new File(root, id), id, names);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONArray files = new JSONArray();
            for (String name : names) {
                File file = new File(root, name);
                files.put(new JSONObject().put("name", name).put("modified", format.format(new Date(file.lastModified())))
                        .put("size", file.length()));
            }
            return StubServer.Response.json(new JSONObject().put("status", "ok").put("base_url", stub.url() + "/stories/").put("files", files));
        }
        return StubServer.Response.status(404, new JSONObject().put("status", "fail").put("msg", "No such story"));
    }

    private static void list(File dir, String prefix, List<String> names) {
        String[] children = dir.list();
        if (children == null) return;
        Arrays.sort(children);
        for (String child : children) {
            File file = new File(dir, child);
            if (file.isDirectory()) list(file, prefix + "/" + child, names);
            else names.add(prefix + "/" + child);
        }
    }

    private static String text(Document xml, String tag) {
        NodeList list = xml.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
