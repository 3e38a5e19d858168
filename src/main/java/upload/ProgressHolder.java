package upload;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beltato.moooplus.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the progress dialog that the screen checking a story for updates shows, and downloads a
 * batch of story files while reporting into it.
 */
public class ProgressHolder {

    public interface DownloadListener {
        /** Called on the UI thread with the files that were saved and their server dates. */
        void onBatchCompleted(ProgressHolder holder, ArrayList<String> paths, ArrayList<Date> dates);
    }

    private static ProgressHolder instance;

    /** The dialog the download reports into; the screen that shows it also dismisses it. */
    public ProgressDialog dialog;

    private final Downloader downloader = new Downloader();

    public static ProgressHolder getInstance() {
        if (instance == null) instance = new ProgressHolder();
        return instance;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    /** Saves files from URLs on a worker thread, one after the other. */
    public class Downloader {

        /**
         * Saves urls[i] to the absolute paths[i] and sets its modified time to dates[i]; sizes are
         * the expected bytes, used for the progress. A file that fails is removed and left out of
         * the paths reported to the listener. With quiet set the dialog is not touched.
         */
        public void startDownload(final ArrayList<String> urls, final ArrayList<String> paths, final ArrayList<Integer> sizes,
                                  final ArrayList<Date> dates, final boolean quiet, final DownloadListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long total = 0, done = 0;
                    int shown = -1;
                    for (Integer size : sizes) total += size;
                    ArrayList<String> savedPaths = new ArrayList<>();
                    ArrayList<Date> savedDates = new ArrayList<>();
                    byte[] buffer = new byte[16384];
                    for (int i = 0; i < urls.size(); i++) {
                        File file = new File(paths.get(i));
                        try {
                            InputStream in = new URL(Network.encodeSpaces(urls.get(i))).openStream();
                            file.getParentFile().mkdirs();
                            OutputStream out = new FileOutputStream(file);
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                done += read;
                                int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                                if (!quiet && percent != shown) report(shown = percent);
                            }
                            out.close();
                            in.close();
                            file.setLastModified(dates.get(i).getTime());
                            savedPaths.add(paths.get(i));
                            savedDates.add(dates.get(i));
                        } catch (Exception e) {
                            Log.d("Download", "Failed " + urls.get(i) + ": " + e);
                            file.delete();
                        }
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBatchCompleted(ProgressHolder.this, savedPaths, savedDates);
                        }
                    });
                }
            }).start();
        }
    }

    /** Shows the share done, in percent, in the dialog. */
    private void report(final int percent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dialog.setMax(100);
                dialog.setProgress(percent);
            }
        });
    }
}
