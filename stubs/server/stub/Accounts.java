package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** Login endpoints of the stand-in server: token (basic and qr), account, friends, activate; member photos. */
public class Accounts {
    static void register(StubServer stub) {
        stub.on("/api/v3/token", request -> token(stub, request));
        stub.on("/api/v3/account", request -> {
            JSONObject user = stub.user(request);
            return user == null ? StubServer.Response.status(401, new JSONObject()) : StubServer.Response.json(account(stub, user));
        });
        stub.on("/api/v3/friends", request -> {
            JSONObject user = stub.user(request);
            return user == null ? StubServer.Response.status(401, new JSONObject()) : StubServer.Response.json(friends(stub, user));
        });
        stub.on("/api/v3/activate", request -> {
            // Activation is the real service's: the stand-in never activates an account.
            return StubServer.Response.json(new JSONObject().put("status", "fail").put("msg", "Activation is not available."));
        });
        stub.on("/photos/", request -> file(new File(stub.data, request.path.substring(1)), "image/png"));
    }

    static String tokenOf(JSONObject account) throws Exception {
        return "t" + Integer.toHexString(account.getString("username").hashCode()) + account.getInt("user_id");
    }

    static StubServer.Response token(StubServer stub, StubServer.Request request) throws Exception {
        String auth = request.header("Authorization");
        JSONArray accounts = stub.readJson("accounts.json").getJSONArray("accounts");
        JSONObject found = null;
        if (auth != null && auth.startsWith("basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            for (int i = 0; colon > 0 && i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (account.getString("username").equals(pair.substring(0, colon))
                        && account.getString("password").equals(pair.substring(colon + 1))) {
                    found = account;
                }
            }
        } else if (auth != null && auth.startsWith("qr ")) {
            for (int i = 0; i < accounts.length(); i++) {
                if (auth.substring(3).equals(accounts.getJSONObject(i).optString("qr", null))) found = accounts.getJSONObject(i);
            }
        }
        if (found == null) {
            return StubServer.Response.json(new JSONObject().put("status", "fail")
                    .put("msg", auth != null && auth.startsWith("qr ") ? "Unknown QR code." : "Wrong username or password."));
        }
        return StubServer.Response.json(new JSONObject().put("status", "ok").put("token", tokenOf(found)));
    }

    static JSONObject account(StubServer stub, JSONObject user) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : new String[] {"user_id", "username", "name", "email", "role", "country", "school", "activated"}) {
            if (user.has(key)) json.put(key, user.get(key));
        }
        JSONObject features = user.optJSONObject("features");
        if (features != null) {
            JSONObject links = new JSONObject();
            for (java.util.Iterator<String> keys = features.keys(); keys.hasNext(); ) {
                String key = keys.next();
                links.put(key, stub.url() + features.getString(key));
            }
            json.put("features", links);
        }
        json.put("photo", user.optString("photo", stub.url() + "/photos/" + user.getString("username") + ".png"));
        JSONArray classes = new JSONArray();
        for (JSONObject team : classesOf(stub, user)) {
            classes.put(new JSONObject().put("id", team.get("id")).put("name", team.get("name")));
        }
        if (classes.length() > 0) json.put("classes", classes); // a user in no class gets no "classes"
        json.put("file_server", stub.url() + "/files/");
        return json;
    }

    static JSONObject friends(StubServer stub, JSONObject user) throws Exception {
        JSONArray accounts = stub.readJson("accounts.json").getJSONArray("accounts");
        JSONArray classes = new JSONArray();
        for (JSONObject team : classesOf(stub, user)) {
            JSONArray members = new JSONArray();
            JSONArray names = team.getJSONArray("members");
            for (int i = 0; i < names.length(); i++) {
                for (int j = 0; j < accounts.length(); j++) {
                    JSONObject member = accounts.getJSONObject(j);
                    if (member.getString("username").equals(names.getString(i))) {
                        members.put(new JSONObject().put("username", member.getString("username"))
                                .put("full_name", member.getString("name"))
                                .put("photo", stub.url() + "/photos/" + member.getString("username") + ".png"));
                    }
                }
            }
            classes.put(new JSONObject().put("id", team.get("id")).put("name", team.get("name"))
                    .put("country", team.optString("country")).put("school", team.optString("school")).put("members", members));
        }
        return new JSONObject().put("classes", classes);
    }

    /** The classes that list the user as a member. */
    static java.util.List<JSONObject> classesOf(StubServer stub, JSONObject user) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        JSONArray classes = stub.readJson("classes.json").getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            JSONArray members = classes.getJSONObject(i).getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                if (members.getString(j).equals(user.getString("username"))) list.add(classes.getJSONObject(i));
            }
        }
        return list;
    }

    static StubServer.Response file(File file, String type) throws Exception {
        if (!file.isFile()) return null;
        StubServer.Response response = new StubServer.Response();
        response.type = type;
        response.body = Files.readAllBytes(file.toPath());
        return response;
    }
}
