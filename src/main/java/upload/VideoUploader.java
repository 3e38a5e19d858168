package upload;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beltato.moooplus.Network;
import com.beltato.moooplus.Session;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Two-way sync of a project folder with its folder on the file server (Network.getBaseUrl(), the
 * account's or project's file_server): downloads the remote files that are missing here or newer
 * there, uploads the local files marked changed, reports percent progress into progressDialog and
 * calls completionListener back on the UI thread with the downloaded paths.
 * The file server's folder protocol, under base = getBaseUrl() (with the Token header):
 * <ul>
 * <li>GET base + folder + "/" lists the folder, subfolders included:
 * {"status":"ok","files":[{"name":"a/b.mp4","size":123,"modified":"yyyy-MM-dd HH:mm:ss"}]} (UTC);</li>
 * <li>GET base + folder + "/" + name gives the file;</li>
 * <li>PUT base + folder + "/" + name + "?modified=yyyy-MM-dd HH:mm:ss" with the file as the body
 * stores it with that date and answers {"status":"ok"}.</li>
 * </ul>
 * Names are url-encoded per path segment.
 */
public class VideoUploader {

    public interface CompletionListener {
        /** On the UI thread, with the absolute paths downloaded. */
        void onCompleted(ArrayList<String> paths);
    }

    /** Shows the percent done (0..100). */
    public ProgressDialog progressDialog;
    public CompletionListener completionListener;
    /** When set, only the files with these names or extensions ("mp4") take part. */
    public String[] files;

    /** Absolute paths written since their last upload. */
    private static final Set<String> changed = Collections.synchronizedSet(new HashSet<String>());

    private final String folder;
    private final String folderId;
    private final Hashtable<String, ArrayList<String>> changes = new Hashtable<>();
    private final ArrayList<String> remoteNames = new ArrayList<>();
    private final ArrayList<Long> remoteSizes = new ArrayList<>();
    private final ArrayList<Date> remoteDates = new ArrayList<>();
    private final byte[] buffer = new byte[16384];
    /** Bytes to move in this sync, bytes moved so far, and the percent last shown. */
    private long total, done;
    private int shown = -1;

    /** Marks a file written here for the next sync of the folder it is in. */
    public static void markChanged(String path) {
        changed.add(new File(path).getAbsolutePath());
    }

    public VideoUploader(Context context, String folder, String folderId) {
        this.folder = new File(folder).getAbsolutePath();
        this.folderId = folderId;
    }

    /**
     * Runs the sync: in the background when called on the UI thread, otherwise at once (blocking).
     */
    public void start() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            }, "VideoUploader").start();
        } else {
            sync();
        }
    }

    /**
     * Lists the remote folder (blocking) and works out the changes: "path" holds the local paths
     * whose remote file is missing here or newer, "upload" the local files marked changed.
     */
    public void checkRemote() {
        remoteNames.clear();
        remoteSizes.clear();
        remoteDates.clear();
        ArrayList<String> stale = new ArrayList<>();
        ArrayList<String> marked = new ArrayList<>();
        try {
            JSONArray list = new JSONObject(Network.get(url(""), Session.buildAuthHeaders())).getJSONArray("files");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String name = item.getString("name");
                if (!wanted(name))
                    continue;
                Date date = dateFormat().parse(item.getString("modified"));
                File local = new File(folder, name);
                // A file changed here is not overwritten; it goes up instead.
                if (changed.contains(local.getAbsolutePath()))
                    continue;
                if (!local.exists() || local.lastModified() / 1000 < date.getTime() / 1000) {
                    remoteNames.add(name);
                    remoteSizes.add(item.optLong("size"));
                    remoteDates.add(date);
                    stale.add(local.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            Log.e("VideoUploader", "listing " + folderId + " failed", e);
        }
        synchronized (changed) {
            for (String path : changed) {
                if (path.startsWith(folder + File.separator) && wanted(path.substring(folder.length() + 1)))
                    marked.add(path);
            }
        }
        changes.put("path", stale);
        changes.put("upload", marked);
    }

    public Hashtable<String, ArrayList<String>> getChanges() {
        return changes;
    }

    private void sync() {
        checkRemote();
        ArrayList<String> uploads = changes.get("upload");
        for (Long size : remoteSizes) total += size;
        for (String path : uploads) total += new File(path).length();
        final ArrayList<String> downloaded = new ArrayList<>();
        report(0);

        for (int i = 0; i < remoteNames.size(); i++) {
            File file = new File(folder, remoteNames.get(i));
            File part = new File(file.getPath() + ".part");
            try {
                HttpURLConnection connection = open(url(remoteNames.get(i)), "GET");
                file.getParentFile().mkdirs();
                copy(connection.getInputStream(), new FileOutputStream(part));
                part.renameTo(file);
                file.setLastModified(remoteDates.get(i).getTime());
                downloaded.add(file.getAbsolutePath());
            } catch (Exception e) {
                Log.e("VideoUploader", "download of " + remoteNames.get(i) + " failed", e);
                part.delete();
            }
        }

        for (String path : uploads) {
            File file = new File(path);
            try {
                String name = path.substring(folder.length() + 1).replace(File.separatorChar, '/');
                HttpURLConnection connection = open(url(name) + "?modified="
                        + Uri.encode(dateFormat().format(new Date(file.lastModified()))), "PUT");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(file.length());
                copy(new FileInputStream(file), connection.getOutputStream());
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new java.io.IOException("HTTP " + connection.getResponseCode());
                changed.remove(path);
            } catch (Exception e) {
                Log.e("VideoUploader", "upload of " + path + " failed", e);
            }
        }

        report(100);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (completionListener != null)
                    completionListener.onCompleted(downloaded);
            }
        });
    }

    /** Whether a file takes part: no filter, or its name or extension is listed. */
    private boolean wanted(String name) {
        if (files == null)
            return true;
        String base = name.substring(name.lastIndexOf('/') + 1);
        for (String f : files) {
            if (f.equalsIgnoreCase(base) || base.toLowerCase(Locale.US).endsWith("." + f.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    private String url(String name) {
        return Network.getBaseUrl() + Uri.encode(folderId) + "/" + Uri.encode(name, "/");
    }

    /** A connection to url with the session's auth headers. */
    static HttpURLConnection open(String url, String method) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> header : Session.buildAuthHeaders().entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        return connection;
    }

    /** Copies in to out, both closed after, adding to the progress. */
    private void copy(InputStream in, OutputStream out) throws java.io.IOException {
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            done += read;
            report(percent(done, total));
        }
        in.close();
        out.close();
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static int percent(long done, long total) {
        return total > 0 ? (int) Math.min(100, done * 100 / total) : 100;
    }


    private void report(final int percent) {
        if (percent == shown || progressDialog == null)
            return;
        shown = percent;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMax(100);
                progressDialog.setProgress(percent);
            }
        });
    }
}
