package upload;

import android.net.Uri;
import android.util.Log;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Session;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;

/**
 * Publishes a project on the server, and uploads an image file giving its URL. Both calls block;
 * afterwards status is "ok" on success, and error holds the server's or the network's message.
 * <ul>
 * <li>POST {serverUrl}/api/v3/projects/{id}/publish (empty form): {"status":"ok"} or
 * {"status":"fail","error":..};</li>
 * <li>POST {serverUrl}/api/v3/images/upload?name=file.png with the file as the body:
 * {"status":"ok","url":..}.</li>
 * </ul>
 */
public class ImageUploader {
    public String status;
    public String error;
    private String url;

    /** Publishes the project with this server id. */
    public void upload(int projectId) {
        read(Network.postEncoded(AppUtils.serverUrl + "/api/v3/projects/" + projectId + "/publish",
                new Hashtable<String, String>(), Session.buildAuthHeaders()));
    }

    /** Uploads the image file under name (the file's own name when null); getUrl gives its URL. */
    public void upload(String path, String name) {
        File file = new File(path);
        String res = null;
        try {
            HttpURLConnection connection = VideoUploader.open(AppUtils.serverUrl + "/api/v3/images/upload?name="
                    + Uri.encode(name != null ? name : file.getName()), "POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            OutputStream out = connection.getOutputStream();
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            in.close();
            out.close();
            InputStream body = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            while ((read = body.read(buffer)) != -1) text.write(buffer, 0, read);
            res = text.toString("UTF-8");
        } catch (Exception e) {
            Log.e("ImageUploader", "upload of " + path + " failed", e);
        }
        read(res);
    }

    public String getUrl() {
        return url;
    }

    private void read(String res) {
        url = null;
        if (res == null) {
            status = "fail";
            error = "Network error!";
            return;
        }
        try {
            JSONObject jo = new JSONObject(res);
            status = jo.optString("status");
            error = jo.has("error") ? jo.optString("error") : null;
            url = jo.has("url") ? jo.optString("url") : null;
        } catch (Exception e) {
            status = "fail";
            error = String.valueOf(e.getMessage());
        }
    }
}
