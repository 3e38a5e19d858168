/*
 * Holds one story's metadata and drives its download and thumbnail display. downloadStoryList
 * fetches the server's file list for the story id in the background. It keeps files that are
 * missing or out of date and match the requested type, asks for confirmation when their total size
 * is above zero, and hands the lists to the shared ProgressHolder downloader with this object as
 * listener. onBatchCompleted registers new top-level story XML files with StoryManager, finds the
 * entry matching fileName and tells the weakly held StoryListener whether it was found.
 * loadThumbnail picks a local image, a cached thumbnail or a background download.
 */
package com.beltato.moooplus;

import activity.MainActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.beltato.mooo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import upload.ProgressHolder;

public class Story2 implements ProgressHolder.DownloadListener {

    /**
     * The listener is held weakly, so it must be referenced elsewhere to stay alive. Once it is
     * collected, getListener returns null and the callbacks are skipped.
     */
    public void setListener(StoryListener listener)
    {
        this.listener = new WeakReference<StoryListener>(listener);
    }

    private class StoryListFetcher extends AsyncTask {

        /**
         * Held weakly, so the pending fetch does not keep the context alive; it is used only for
         * the confirmation dialog.
         */
        private WeakReference<Context> contextRef;

        StoryListFetcher(Context context)
        {
            contextRef = new WeakReference<Context>(context);
        }

        private Exception error;
        /**
         * Set on the background thread and read in onPostExecute to filter file names.
         */
        private String type;
        /**
         * v[0] is the filter type and an empty array gives "". Any exception is stored in error
         * and null is returned, so onPostExecute logs it and reports an empty batch.
         */
        protected String doInBackground(String... v)  {
            try {
                type = "";
                if (v.length > 0)
                    type = v[0];
                // Asks for this story's file list by id, sending the session's auth headers.
                String url = AppUtils.serverUrl + "/api/v3/stories/" + id + "/files";
                return Network.get(url, Session.buildAuthHeaders());
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        protected void onPostExecute(String data)
        {
            if (error == null) {
                if (data==null)
                {
                    onBatchCompleted(null, new ArrayList<String>(), new ArrayList<Date>());
                }

                else {
                    try {
                        String storiesPath = AppUtils.getStoragePath("Stories");
                        // Canonical form with a trailing separator, used to drop any listed name
                        // that resolves outside the Stories folder, such as one containing "../".
                        String storiesRoot = new File(storiesPath).getCanonicalPath() + File.separator;
                        JSONObject obj = new JSONObject(data);

                        String status = obj.getString("status");
                        // Any status other than "ok" ends here with no download, reported as an
                        // empty batch.
                        if (status.equalsIgnoreCase("ok")) {
                            ArrayList<String> urls = new ArrayList<String>();
                            ArrayList<String> paths = new ArrayList<String>();
                            ArrayList<Integer> bytes = new ArrayList<Integer>();
                            ArrayList<Date> dates = new ArrayList<Date>();
                            long totalSize = 0;
                            JSONArray arr = obj.getJSONArray("files");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject thisObj = arr.getJSONObject(i);
                                String absPath = storiesPath + "/" + thisObj.getString("name");

                                if (!new File(absPath).getCanonicalPath().startsWith(storiesRoot))
                                    continue;

                                if (absPath.endsWith(".wmv"))
                                    continue;

                                // The server's "modified" value is parsed as UTC with second
                                // precision.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                                Date fileDate = dateFormat.parse(thisObj.getString("modified"));
                                File file = new File(absPath);
                                // A file is queued when it is missing or when its local modified
                                // time differs from the server value, even by one millisecond.
                                if (!file.exists() || new Date(file.lastModified()).compareTo(fileDate) != 0) {
                                    String newUrl = obj.getString("base_url") + thisObj.getString("name");
                                    // Matching uses the lower-cased name, while absPath keeps the
                                    // server's case.
                                    String filename = thisObj.getString("name").toLowerCase();
                                    Log.d("ASS", "Check filename = " + filename);

                                    boolean accept = true;

                                    // Names without "/" are always accepted. Type "act" rejects
                                    // the games, book and speak folders; "speak" needs /speak/,
                                    // "spell" needs /games/ or /words/, "listen" needs /book/, and
                                    // any other type accepts everything. With "spell",
                                    // "Unit1/Games/a.png" becomes "unit1/games/a.png" and is kept.
                                    if (filename.contains("/")) {
                                        if (!this.type.equals("act"))
                                        {
                                            if (this.type.equals("speak")) {
                                                accept = filename.contains("/speak/");
                                            } else if (this.type.equals("spell")) {
                                                accept = filename.contains("/games/") || filename.contains("/words/");
                                            } else if (this.type.equals("listen")) {
                                                accept = filename.contains("/book/");

                                            }
                                        } else {
                                            if (filename.contains("/games/") || filename.contains("/book/") || filename.contains("/speak/")) {
                                                accept = false;
                                            }
                                        }
                                    }

                                    Log.d("ASS", "Add = " + accept);

                                    // Parallel lists: index i of urls, paths, bytes and dates
                                    // describes one file.
                                    if (accept) {
                                        int fileSize = thisObj.getInt("size");
                                        totalSize += fileSize;
                                        urls.add(newUrl);
                                        paths.add(absPath);
                                        bytes.add(fileSize);
                                        dates.add(fileDate);
                                        Log.d("DownloadStory", "Download new: " + newUrl + " to " + absPath);
                                    }
                                }
                            }

                            if (totalSize > 0) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(contextRef.get());

                                alertDialog.setTitle(R.string.alert);
                                // Integer division shows whole megabytes, so 2,500,000 bytes reads
                                // "2 MB" and anything under 1,000,000 reads "0 MB".
                                alertDialog.setMessage("" + (totalSize / 1000000) + " MB will be downloaded. Continue?");

                                // Declining reports the story as not found at once, without going
                                // through onBatchCompleted.
                                alertDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (getListener() != null) getListener().onStoryNotFound(Story2.this);
                                    }
                                });

                                alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d("DownloadStory", "Download " + urls.size() + " new files");
                                        ProgressHolder bar = ProgressHolder.getInstance();
                                        // This Story2 is passed as the DownloadListener, whose
                                        // callback is onBatchCompleted.
                                        bar.getDownloader().startDownload(urls, paths, bytes, dates, false, Story2.this);
                                    }
                                });

                                alertDialog.show();
                            } else {
                                // A zero total means nothing was accepted or every size was zero.
                                // startDownload is still called, with lists that may be empty,
                                // instead of a batch being reported here.
                                ProgressHolder bar = ProgressHolder.getInstance();
                                bar.getDownloader().startDownload(urls, paths, bytes, dates, false, Story2.this);
                            }
                        } else {
                            onBatchCompleted(null, new ArrayList<String>(), new ArrayList<Date>());
                        }
                    } catch (Exception e) {
                        // A missing JSON key or an unparsable date lands here and is reported by
                        // the block below.
                        error = e;
                    }
                }
            }

            // Fetch and parse errors are logged and reported as an empty batch.
            if (error != null) {
                error.printStackTrace();
                Log.d("Error", error.toString());
                onBatchCompleted(null, new ArrayList<String>(), new ArrayList<Date>());
            }
        }

        /**
         * Bridges the raw AsyncTask: execute receives the String[] built in downloadStoryList as
         * its varargs array, so the cast to String[] holds.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return doInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object data) {
            onPostExecute((String) data);
        }
    }



    /**
     * Thumbnails live in internal storage under Thumbs/. Only the last segment of imageUrl is
     * used, so two stories with the same file name share one thumbnail. The folder is created as a
     * side effect.
     */
    private String getThumbnailPath()
    {
        File thumbsFolder = new File(MainActivity.instance.getFilesDir().getAbsolutePath() + "/Thumbs");
        thumbsFolder.mkdirs();
        return thumbsFolder.getAbsolutePath() + "/" + PathUtils.getFileName(imageUrl);
    }

    /**
     * A missing thumbnail counts as expired. Otherwise the limit is 86400 * 1000 * 7 = 604,800,000
     * ms, seven days, which still fits in an int.
     */
    private boolean isThumbnailExpired()
    {
        File thumbFile = new File(getThumbnailPath());
        if (!thumbFile.exists()) return true;
        return System.currentTimeMillis() - thumbFile.lastModified() > 86400 * 1000 * 7;
    }

    private class ThumbnailDownloader extends AsyncTask {

        protected Bitmap downloadThumbnail(String... v)
        {
            String source = Network.encodeSpaces(v[0]);
            Bitmap bmp = null;

            try {
                // Waits a random 0 to 999 ms first, so thumbnails started together do not all
                // request at the same moment.
                Thread.sleep(new Random().nextInt(1000));

                URL url = new URL(source);
                InputStream in = url.openStream();
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e)
            {
                Log.d("ASS", "Failed " + source);

                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();

            }

            /* write to file */
            String dstPath = getThumbnailPath();

            // When the download fails, the existing thumbnail file is decoded instead, even if it
            // is expired; with no file the result stays null.
            if (bmp==null) {
                File f = new File(dstPath);
                if (f.exists())
                    bmp = BitmapFactory.decodeFile(dstPath);
            }

            else
            {
                File thumbnail = new File(dstPath);
                if (thumbnail.exists())
                    thumbnail.delete();
                try {
                    FileOutputStream fout = new FileOutputStream(dstPath);
                    // PNG is lossless, so the quality value 90 is ignored.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, fout);
                    fout.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return bmp;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadThumbnail((String[])objects);
        }

        @Override
        protected void onPostExecute(Object bmp) {
            onThumbnailLoaded((Bitmap)bmp);
        }

        /**
         * Runs on the UI thread. loadThumbnail tagged the view with this story's id, so a view
         * since given another id, as when reused for a different story, does not get this bitmap.
         * thumbView is cleared in every case.
         */
        protected void onThumbnailLoaded(Bitmap bmp) {

            if (bmp==null)
            {
                thumbView = null;
                return;
            }
            if (thumbView != null) {
                if (thumbView.getId() == id)
                    showBitmap(bmp, thumbView);
                thumbView = null;
            }
        }
    }

    private void showBitmap(Bitmap bmp, ImageView dst)
    {
        dst.setImageBitmap(bmp);
    }

    /**
     * Set only while a thumbnail download is pending.
     */
    public ImageView thumbView;

    public int characterCount;
    public int id;
    public String synopsis;
    public String title;
    public String language;
    String imageUrl;
    public String fileName;

    public boolean locked = false;

    public ArrayList<String> features = new ArrayList<String>();
    public ArrayList<ImageItem> characters = new ArrayList<ImageItem>();
    public String level;
    public StoryEntry entry;

    /**
     * type selects the files kept: "act", "speak", "spell", "listen", or anything else for all of
     * them.
     */
    public void downloadStoryList(Context ctx, String type)
    {
        new StoryListFetcher(ctx).execute(new String[]{type});
    }

    /**
     * imageUrl is used as a path relative to the Stories folder.
     */
    private String getStoryPath()
    {
        return AppUtils.getStoragePath("Stories/" + imageUrl);
    }

    /**
     * Tries the story's own image under Stories, then a thumbnail younger than seven days, then a
     * background download. The view's id is set to the story id first, so the download can check
     * that the view still belongs to this story.
     */
    public void loadThumbnail(ImageView dst)
    {
        if (dst==null) return;
        dst.setId(id);

        if (new File(getStoryPath()).exists())
        {
            Bitmap bmp = BitmapFactory.decodeFile(getStoryPath());
            showBitmap(bmp, dst);
        }

        else if (!isThumbnailExpired()) {
            Bitmap bmp = BitmapFactory.decodeFile(getThumbnailPath());
            showBitmap(bmp, dst);
        }

        else
        {
            Log.d("ASS", "Download thumb " + id);
            thumbView = dst;
            // Clears the view so a previous image is not shown while the download runs.
            thumbView.setImageBitmap(null);
            new ThumbnailDownloader().execute(new String[]{imageUrl});
        }
    }


    private WeakReference<StoryListener> listener;

    public StoryListener getListener()
    {
        return listener != null ? listener.get() : null;
    }

    public interface StoryListener {
        public void onStoryReady(Story2 story);
        public void onStoryNotFound(Story2 story);
    }

    public Story2()
    {

    }

    public Story2(StoryListener listener)
    {
        this.listener = new WeakReference<StoryListener>(listener);
    }

    /**
     * StoryListFetcher also calls this, with a null holder and empty lists, for a failed or empty
     * fetch. The lookup still runs, so a story loaded earlier can still be reported ready.
     */
    @Override
    public void onBatchCompleted(ProgressHolder progressHolder, ArrayList<String> paths, ArrayList<Date> dates) {
        Log.d("Batch", "Batch completed!");

        String docPath = AppUtils.getStoragePath("Stories");
        File document = new File(docPath);
        for (int i=0; i<paths.size(); i++) {
            document = new File(paths.get(i));
        }

        // Only files ending in "xml" that sit directly in the Stories folder are registered, by
        // file name; the parent check ignores case, and nested files like Stories/x/y.xml are
        // skipped.
        for ( String p : paths ) {
            if (p.endsWith("xml") == false ) continue;
                File f = new File(p);
                String docParent = f.getParent();
                if ( !docParent.equalsIgnoreCase(docPath) ) continue;
                Log.d("Preview", "Load story from " + docParent + " : " + p);
                StoryManager.getInstance().appendStory(f.getName());
        }


        entry = findMatchingEntry();

        if (getListener()!=null)
        {
            if (entry == null)
                getListener().onStoryNotFound(this);
            else
                getListener().onStoryReady(this);
        }
    }

    /**
     * Copied onto the matching StoryEntry by findMatchingEntry.
     */
    boolean quizMcq = false;
    boolean audioEnabled = true;
    boolean phoneticGuide = true;

    /**
     * Matches a loaded entry's storyId against fileName without its extension, so "farm.xml"
     * matches "farm"; a null fileName never matches. The shared StoryManager entry gets this
     * story's flags: quizMcq as is, audioEnabled into hasSpeech and phoneticGuide into hasAudio.
     */
    public StoryEntry findMatchingEntry()
    {
        for ( StoryEntry info : StoryManager.getInstance().getLoadedStories())
        {
            Log.d("ASS", "Check " + info.storyId + " vs " + fileName);
            if (info.storyId.equals(PathUtils.stripExtension(fileName))) {
                info.quizMcq = quizMcq;
                info.hasSpeech = audioEnabled;
                info.hasAudio = phoneticGuide;
                return info;
            }
        }
        return null;
    }
}
