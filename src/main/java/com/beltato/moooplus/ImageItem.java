/*
 * Holds one story image's data and puts it into an ImageView, preferring local copies and
 * refreshing from the network in the background. The XML constructor joins the parser's story
 * folder, story id and image attribute into imagePath; the last two segments of that path then
 * name the cached thumbnail and the stored copy. showInto shows the thumbnail, lets a stored copy
 * replace it, and starts a download when the thumbnail is missing or a week old. The download
 * saves a new thumbnail and points imagePath at it.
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
import java.net.URL;

import org.xml.sax.Attributes;

public class ImageItem {
    public String name;
    public String imagePath;
    public String caption;
    public String description;
    public String link;

    // Casting: the character's id from the story XML, and the member cast in it (username, full
    // name and the photo file).
    public String id;
    public String username;
    public String fullName;
    public String thumb;

    public ImageItem() {
    }

    public ImageItem(Attributes attributes, StoryEntry parser) {
        id = attributes.getValue("id");
        name = attributes.getValue("name");
        imagePath = parser.storyDir + "/" + parser.storyId + "/" + attributes.getValue("image");
    }

    private File getLocalThumbFile() {
        // [FILES DIR] Thumbs
        File file = new File(MainActivity.instance.getFilesDir(), "Thumbs");
        // Keeps only the last two path segments: ".../abc/cow.png" maps to Thumbs/abc/cow.png. A
        // path with fewer than two segments yields the Thumbs folder itself.
        String[] split = imagePath.split("/");
        if (split.length < 2) return file;

        // [FILES DIR] Thumbs / "Story Folder" / "Image"
        return new File(file, split[split.length-2] + "/" + split[split.length-1]);
    }

    private File getStoriesFile() {
        // [STORAGE] Stories
        File file = new File(AppUtils.getStoragePath("Stories"));
        String[] split = imagePath.split("/");
        if (split.length < 2) return file;

        // [STORAGE] Stories / "Story Folder" / "Image"
        return new File(file, split[split.length-2] + "/" + split[split.length-1]);
    }

    private boolean needsRefresh() {
        File file = getLocalThumbFile();
        if (!file.exists()) return true;
        // if modified more than 1 week ago, download again
        return file.exists() && System.currentTimeMillis() - file.lastModified() > 604800000;
    }

    public Bitmap loadBitmap() {
        return AppUtils.loadBitmap(imagePath);
    }

    public void showInto(ImageView view) {
        File file = getLocalThumbFile();
        if (file.exists()) {
            Bitmap im = BitmapFactory.decodeFile(file.getAbsolutePath());
            view.setImageBitmap(im);
        }

        File storiesFile = getStoriesFile();
        // A stored story copy, when present, replaces the thumbnail just set. The download below
        // still runs if the thumbnail is stale, and its result is shown last.
        if (storiesFile.exists()) view.setImageBitmap(BitmapFactory.decodeFile(storiesFile.getAbsolutePath()));

        // The String[] is handed on as the raw task's argument array, which is why doInBackground
        // can cast it back to String[].
        if (needsRefresh()) new ImageDownloadTask(view).execute(new String[]{imagePath});
    }

    private class ImageDownloadTask extends AsyncTask {
        ImageView imageView;
        File localFile;
        String url;

        ImageDownloadTask(ImageView view) {
            imageView = view;
            localFile = getLocalThumbFile();
        }

        protected Bitmap downloadImage(String... params) {
            url = Network.encodeSpaces(params[0]);
            Log.d("ASS", "Download image from " + url);
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(Network.openFollowingRedirects(new URL(url).openConnection()).stream);
                if (bitmap == null) return null;
                localFile.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(localFile);
                // save as PNG for png files, JPEG otherwise
                if (localFile.getName().toLowerCase().endsWith("png"))
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                else
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                // From here imagePath is the saved file. Its last two segments are unchanged, so
                // the thumbnail lookups still resolve to this same file.
                imagePath = localFile.getAbsolutePath();
            } catch (Exception e) {
                // Any network, decode or write failure returns null, and showResult then leaves
                // the view unchanged.
                bitmap = null;
            }
            return bitmap;
        }

        protected void showResult(Bitmap bitmap) {
            if (bitmap != null) imageView.setImageBitmap(bitmap);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return downloadImage((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Bitmap) result);
        }
    }
}
