package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Tell endpoints of the stand-in server: POST /api/v3/projects/{id}/assign with a JSON array of
 * usernames as the body. Each assignment is recorded in assignments.json of the working data copy.
 * The projects prefix belongs to ProjectsApi, which hands paths ending in "/assign" to assign().
 */
public class TellApi {
    static StubServer.Response assign(StubServer stub, StubServer.Request request) throws Exception {
        JSONObject user = stub.user(request);
        if (user == null) return StubServer.Response.status(401, new JSONObject().put("status", "fail"));
        String[] parts = request.path.split("/");
        int projectId = Integer.parseInt(parts[parts.length - 2]);
        JSONArray usernames = new JSONArray(request.bodyText());
        synchronized (TellApi.class) {
            JSONObject store = new File(stub.data, "assignments.json").exists()
                    ? stub.readJson("assignments.json") : new JSONObject().put("assignments", new JSONArray());
            store.getJSONArray("assignments").put(new JSONObject().put("project_id", projectId)
                    .put("by", user.getString("username")).put("usernames", usernames));
            stub.writeJson("assignments.json", store);
        }
        return StubServer.Response.json(new JSONObject().put("status", "ok"));
    }
}
