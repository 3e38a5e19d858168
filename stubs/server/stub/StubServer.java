package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server, which cannot be had: a small HTTP server on 127.0.0.1 that does the
 * work of the endpoints the app calls, on the data in stubs/data. Each run works on a copy of that folder.
 */
public class StubServer {
    /** One endpoint; returns the response, or null for 404. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The url-encoded form fields of the body. */
        public Map<String, String> form() {
            return parseQuery(bodyText());
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            return null;
        }
    }

    public static class Response {
        public int status = 200;
        public String type = "application/json";
        public byte[] body;

        public static Response json(Object json) {
            Response r = new Response();
            r.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Response status(int status, Object json) {
            Response r = json(json);
            r.status = status;
            return r;
        }
    }

    private final HttpServer server;
    private final List<String> prefixes = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    /** The data folder, and the working copy of it. */
    private final File source;
    public final File data;
    /** Every request received, as "METHOD path". */
    public final List<String> log = new ArrayList<>();

    public StubServer(File source) throws IOException {
        this.source = source;
        data = Files.createTempDirectory("stub-data").toFile();
        copy(source, data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::dispatch);
        Accounts.register(this);
        ProjectsApi.register(this);
        FeedApi.register(this);
        StoriesApi.register(this);
    }

    /** Starts a server on the repository's stubs/data. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer(new File("stubs/data"));
        stub.server.start();
        return stub;
    }

    /** Puts the working copy back to the data folder's state, and forgets what was received. */
    public void reset() throws IOException {
        delete(data);
        copy(source, data);
        synchronized (log) {
            log.clear();
        }
        StoriesApi.activityLog.clear();
        StoriesApi.failWith = 0;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Registers a handler for every path that starts with the prefix; the longest prefix wins. */
    public void on(String prefix, Handler handler) {
        prefixes.add(prefix);
        handlers.add(handler);
    }

    public JSONObject readJson(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    public void writeJson(String name, JSONObject json) throws Exception {
        File part = new File(data, name + ".part");
        Files.write(part.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), new File(data, name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = parseQuery(exchange.getRequestURI().getRawQuery());
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(e.getKey(), e.getValue().get(0));
        }
        request.body = readAll(exchange.getRequestBody());
        synchronized (log) {
            log.add(request.method + " " + request.path);
        }
        Response response = null;
        try {
            int best = -1;
            for (int i = 0; i < prefixes.size(); i++) {
                if (request.path.startsWith(prefixes.get(i))
                        && (best < 0 || prefixes.get(i).length() > prefixes.get(best).length())) {
                    best = i;
                }
            }
            if (best >= 0) response = handlers.get(best).handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.status(500, "{\"status\":\"fail\",\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
        if (response == null) response = Response.status(404, "{\"status\":\"fail\",\"msg\":\"Not found\"}");
        exchange.getResponseHeaders().set("Content-Type", response.type);
        // No kept-alive connections: one the server has since closed would fail the app's next streamed upload.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** The account whose token is in the request's "Authorization: Token ..." header, or null. */
    public JSONObject user(Request request) throws Exception {
        String auth = request.header("Authorization");
        if (auth == null || !auth.startsWith("Token ")) return null;
        JSONArray accounts = readJson("accounts.json").getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (auth.substring(6).equals(Accounts.tokenOf(account))) return account;
        }
        return null;
    }

    public static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) copy(new File(from, name), new File(to, name));
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
