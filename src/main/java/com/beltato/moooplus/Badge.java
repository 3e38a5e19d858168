/*
 * Parses a badge record from JSON into a name, a received date, a giving member and two image
 * URLs. It then loads either image into an ImageView through a file cache in a Badges folder under
 * the app's files directory. A cached file is shown at once. A background task downloads the image
 * again when the file is missing or more than a week old, writes the decoded bitmap back to the
 * cache, and shows it only if the view still carries that URL as its tag.
 */
package com.beltato.moooplus;

import activity.MainActivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import portfolio.Member;

public class Badge {
    public String badgeName;
    public Date receivedOn = new Date();
    public Member giver;
    public String thumbUrl;
    private String fullSizeUrl;

    /**
     * Expects "badge", "received_on" and "given_by" in root. Any failure is printed and swallowed,
     * so fields parsed before it keep their values and later ones stay at their defaults
     * (receivedOn keeps construction time, thumbUrl stays null).
     */
    public Badge(JSONObject root) {
        try {
            JSONObject json = root.getJSONObject("badge");
            fullSizeUrl = json.getString("img_fullsize");
            badgeName = json.getString("name");
            // Only URLs that contain this exact prefix are rewritten; all others pass through
            // unchanged.
            fullSizeUrl = fullSizeUrl.replace("http://www.badgehost.example/badges/", "http://www.badgehost.example/media/badges/");

            // A yyyy-MM-dd string is read as midnight UTC of that day, whatever the device's time
            // zone.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            receivedOn = isoFormat.parse(root.getString("received_on"));

            json = root.getJSONObject("given_by");
            giver = new Member();
            giver.username = json.getString("username");
            giver.fullName = json.getString("first_name") + " " + json.getString("last_name");

            // If a team member in the session has the same username, that shared object replaces
            // the stub built from the JSON.
            Member user = Session.getInstance().findUserByUsername(giver.username);
            if (user != null) {
                giver = user;
            }

            // A missing key yields an empty string, which fails the "http" test and is resolved
            // against the server URL like any other relative path.
            thumbUrl = root.optString("video_thumb", "");
            if (!thumbUrl.startsWith("http")) {
                thumbUrl = PathUtils.resolvePath(AppUtils.serverUrl, thumbUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache key is only the last path segment, so two URLs ending in the same file name share
     * one cached file.
     */
    private File fullSizeFile() {
        File cacheDir = new File(MainActivity.instance.getFilesDir(), "Badges");
        cacheDir.mkdirs();
        String fileName = PathUtils.getFileName(fullSizeUrl);
        return new File(cacheDir, fileName);
    }

    /**
     * 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int. Age counts from last
     * modification, and each download rewrites the file.
     */
    private boolean needsDownload(File file) {
        if (!file.exists()) {
            return true;
        }
        long diffTime = System.currentTimeMillis() - file.lastModified();
        return diffTime > 7 * 24 * 60 * 60 * 1000;
    }

    private File thumbFile() {
        File cacheDir = new File(MainActivity.instance.getFilesDir(), "Badges");
        cacheDir.mkdirs();
        String fileName = PathUtils.getFileName(thumbUrl);
        return new File(cacheDir, fileName);
    }

    /**
     * A cached but stale image is drawn and then blanked right away, so the view stays empty until
     * the download finishes.
     */
    public void loadFullImage(ImageView imageView) {
        File cached = fullSizeFile();
        if (cached.exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(cached.getAbsolutePath()));
        }
        if (needsDownload(cached)) {
            imageView.setImageBitmap(null);
            new ImageLoadTask(imageView, cached).execute(fullSizeUrl);
        }
    }

    public void loadThumb(ImageView imageView) {
        File cached = thumbFile();
        if (cached.exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(cached.getAbsolutePath()));
        }
        if (needsDownload(cached)) {
            imageView.setImageBitmap(null);
            new ImageLoadTask(imageView, cached).execute(thumbUrl);
        }
    }

    private class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
        ImageView target;
        String url;
        File file;

        ImageLoadTask(ImageView imageView, File copyTo) {
            target = imageView;
            file = copyTo;
        }

        @Override
        protected Bitmap doInBackground(String... path) {
            return download(path);
        }

        protected Bitmap download(String... path) {
            url = path[0];
            url = Network.encodeSpaces(url);
            // Tagging the view with the URL lets showResult ignore a late result after the same
            // view was reused for another image.
            target.setTag(url);
            Log.d("ASS", "Download image from " + url);
            try {
                InputStream in = Network.openFollowingRedirects(new URL(url).openConnection()).stream;
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Data that cannot be decoded writes no file and leaves the view blank.
                if (bitmap == null) return null;

                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                // The format follows the file name's ending, case-insensitively. PNG is lossless,
                // so the 0 quality does not matter; JPEG is saved at full quality.
                if (file.getName().toLowerCase().endsWith("png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                out.flush();
                out.close();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showResult(result);
        }

        protected void showResult(Bitmap result) {
            if (result != null && target.getTag().equals(url)) {
                target.setImageBitmap(result);
            }
        }
    }
}
