/*
 * Runs the preview of a project as an ordered list of BgmScene pages and publishes the same list
 * as one encoded video. attachView must come first; resume rebuilds the pages and shows the first
 * one stopped. Taps toggle pause, flings change page, and each page's completion callback picks
 * the next. Publishing waits for playback to stop; then a background thread encodes pages one at a
 * time into an AudioSink, with onEncoded chaining to the next page and, after the last, copying
 * the result into the media store. While encoder is set, pause, stop and resume act only on it.
 */
package com.beltato.moooplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.beltato.mooo.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import media.AudioSink;
import app.project.Project;
import video.FrameListener;
import scene.BgmScene;
import scene.CreditsLayer;
import scene.TitleLayer;
import scene.VideoScene;
import scene.VideoSlide;
import com.beltato.moooplus.StoryModel.Cutscene;
import com.beltato.moooplus.StoryModel.Scene;
import upload.ImageUploader;
import upload.VideoUploader;

public class VideoPreviewController implements BgmScene.ProgressListener, BgmScene.CompletionListener, FrameListener {
    private List<BgmScene> pages;
    private FrameLayout sceneContainer;
    /**
     * The page attached to sceneContainer. It is replaced only inside showPage's posted runnable,
     * on the UI thread.
     */
    private BgmScene currentPage;
    private Project project;
    private ProgressDialog publishDialog, uploadDialog;
    /**
     * Set only from startPublish until resetPublish. While it is set, pause, stop and resume just
     * toggle its paused flag.
     */
    private AudioSink encoder;
    private List<TimelineSegment> segments;
    /**
     * Set when upload or publish is asked for during playback. onCompleted starts the work once
     * playback stops and clears both.
     */
    private boolean uploadRequested = false;
    private boolean publishRequested = false;
    /**
     * Direction for the next onCompleted. goPrevious sets it false, and onCompleted sets it back
     * to true after using it.
     */
    private boolean forward = true;
    /**
     * The overlays double as playback state: stoppedView visible means stopped, pausedView visible
     * means paused, and both hidden means playing.
     */
    private View pausedView, stoppedView;

    // region Setup
    private void setupGestures(View view) {
        // A single tap resumes when either overlay shows and otherwise marks the page paused. A
        // fling goes to the next page when its horizontal velocity is negative (leftward) and to
        // the previous page otherwise, including zero.
        final GestureDetector gestureDetector = new GestureDetector(sceneContainer.getContext(),new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d("ASS", "TAPPED!");
                if (currentPage != null) {
                    if (stoppedView.getVisibility() == View.VISIBLE || pausedView.getVisibility() == View.VISIBLE) {
                        currentPage.resume();

                        stoppedView.setVisibility(View.INVISIBLE);
                        pausedView.setVisibility(View.INVISIBLE);
                    } else {
                        currentPage.markPaused();

                        stoppedView.setVisibility(View.INVISIBLE);
                        pausedView.setVisibility(View.VISIBLE);
                    }
                }

                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (velocityX < 0) {
                    Log.d("ASS", "SWIPE LEFT");
                    goNext();
                } else {
                    Log.d("ASS", "SWIPE RIGHT");
                    goPrevious();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                // The event is not consumed here, so it still goes on to the view's own touch
                // handling.
                return false;
            }
        });
    }

    /**
     * Must run before any other call, because every method reads the views and project stored
     * here.
     */
    public void attachView(View view, Project project) {
        this.project = project;

        sceneContainer = view.findViewById(R.id.view_scene);
        pausedView = view.findViewById(R.id.view_paused);
        stoppedView = view.findViewById(R.id.view_stopped);
        setupGestures(view.findViewById(R.id.view_input));
    }
    // endregion

    // region Preview
    private void showPage(final BgmScene page, final boolean autoStart) {
        // Nothing happens for the page already current. Otherwise the swap is posted, so release,
        // attach, begin and the optional resume all run on the UI thread.
        if (currentPage == page) return;

        sceneContainer.post(new Runnable() {
            @Override
            public void run() {
                if (currentPage != null) currentPage.release();
                currentPage = page;
                currentPage.attachTo(sceneContainer);
                currentPage.begin();

                if (autoStart) {
                    currentPage.resume();
                }
            }
        });
    }

    /**
     * Written on the UI thread and polled by the encoding thread in encodePage.
     */
    private boolean layoutReady;
    /**
     * Runs on the encoding thread. It posts the UI work, sleeps in 100 ms steps until layoutReady
     * is true, then encodes the current page into the shared encoder from currentPosition on.
     */
    private void encodePage(final BgmScene page, long currentPosition) {
        Log.d("ENCODE", "Start encoding " + page.sceneName + " at " + currentPosition);

        layoutReady = false;
        sceneContainer.post(new Runnable() {
            @Override
            public void run() {
                publishDialog.setMessage("Processing " + page.sceneName + "...");
                // Secondary progress marks the end of the page being encoded, and onEncoded snaps
                // primary progress to it. With pages of 3000 and 5000 ms it reads 3000 during the
                // first and 8000 during the second.
                publishDialog.incrementSecondaryProgressBy((int) page.getDuration());
                showPage(page, false);
                // Posted from inside a runnable after showPage has queued its own swap, so it runs
                // only after the new page is attached. When the page was already current, nothing
                // was queued and it is current anyway.
                sceneContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutReady = true; // ready to start loading page
                    }
                });
            }
        });

        while(!layoutReady) {
            Log.d("ASS", "Waiting for layout...");
            try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
        }
        Log.d("ASS", "Ready to Encode!");
        // Because of that queue order, currentPage here is the page passed in.
        currentPage.encode(encoder, currentPosition);
    }

    /**
     * Rebuilds pages in playing order: optional opening; each scene with valid media, followed by
     * at most its first matching cutscene; optional closing; one credit title per matched
     * character; the closing credits; and the ending. It then registers this controller as every
     * page's listener.
     */
    private void buildPageList() {
        if (pages != null) pages.clear();
        pages = new ArrayList<>();
        // Without a project the list stays empty, and resume then shows nothing.
        if (project == null) return;

        // Story Intro
        if (AppUtils.storageFileExists(project.story.getStoryIntroPath())) {
            VideoSlide storyIntro = new VideoSlide(AppUtils.getStoragePath(project.story.getStoryIntroPath()));
            storyIntro.sceneName = "Opening";
            pages.add(storyIntro);
        }

        // Scenes
        for (Scene scene : project.story.scenes) {
            VideoScene newPage = new VideoScene(scene, project.subtitle);
            newPage.videoPath = project.getVideoPath(scene);
            newPage.audioPath = project.getXmlPath(scene);
            if (newPage.isMediaValid()) {
                // The number is the scene's position in the story, not in the reel, so with scene
                // 2 skipped the names read Scene 1 and Scene 3.
                newPage.sceneName = "Scene " + (project.story.scenes.indexOf(scene)+1);
                pages.add(newPage);
                Log.d("Preview", "Add Scene: " + newPage.sceneName);

                // Check if scene has cutscene
                for (Cutscene cs : project.story.cutscenes) {
                    if (cs.scene == scene) {
                        // Add this cutscene to preview reel
                        String path = project.story.resolvePath(cs.relativePath);
                        Log.d("Preview", "Add cutscene: "+path);
                        VideoSlide cutscene = new VideoSlide(AppUtils.getStoragePath(path));
                        cutscene.sceneName = cs.title;
                        pages.add(cutscene);
                        break;
                    }
                }
            }
        }

        // Story Closing
        if (AppUtils.storageFileExists(project.story.getStoryClosingPath())) {
            VideoSlide storyClosing = new VideoSlide(AppUtils.getStoragePath(project.story.getStoryClosingPath()));
            storyClosing.sceneName = "Closing";
            storyClosing.bgmName = project.story.getBackgroundMusicPath();
            pages.add(storyClosing);
        }

        // Credits
        {
            // Create table of scenes
            Hashtable<String, Scene> credictSceneMap = new Hashtable<>();
            // Keys each scene with media by its first character name. A later scene with the same
            // first name replaces an earlier one.
            for (Scene scene : project.story.scenes) {
                if (project.hasMedia(scene) && scene.characterNames.size() > 0)
                    credictSceneMap.put(scene.characterNames.get(0), scene);
            }

            // add title page
            for (ImageItem character: project.story.characters) {
                // Credit titles follow the story's character order, and characters with no entry
                // in the map get none.
                Scene scene = credictSceneMap.get(character.name);
                if (scene != null) {
                    TitleLayer title = new TitleLayer(scene);
                    title.videoPath = project.getVideoPath(scene);
                    title.audioPath = project.getXmlPath(scene);
                    title.sceneName = "Credit : " + character.name;
                    title.bgmName = project.story.getBackgroundMusicPath();
                    title.setShowName(project.creditName);
                    pages.add(title);
                }
            }
        }

        // Closing Credits
        {
            // With a project, the credits and ending pages are always added, so the list is never
            // empty once built. startPublish relies on that for pages.get(0).
            CreditsLayer moo = new CreditsLayer();
            moo.sceneName = "Closing";
            moo.bgmName = project.story.getBackgroundMusicPath();
            moo.script = project.story.credits;
            pages.add(moo);
        }

        // Ending
        {
            VideoSlide ending = new VideoSlide(AppUtils.getStoragePath("animu.mp4"));
            ending.sceneName = "Finale";
            pages.add(ending);
        }

        // set all listener
        for (final BgmScene page : pages) {
            // Pages hold the controller only through a weak reference.
            page.listener = new WeakReference<>(this);
        }
    }

    /**
     * While publishing, this only pauses the encoder. Otherwise it returns to the first page and
     * shows the stopped overlay on the UI thread.
     */
    public void pause() {
        if (encoder != null) {
            encoder.paused = true;
            return;
        }

        if (project == null) return;

        showFirstPage();
        sceneContainer.post(new Runnable() {
            @Override
            public void run() {
                stoppedView.setVisibility(View.VISIBLE);
                pausedView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * During publishing only the encoder is paused. Otherwise the current page is released and
     * background music stopped.
     */
    public void stop() {
        if (encoder != null) {
            encoder.paused = true;
            return;
        }

        if (currentPage != null) currentPage.release();
        BgmScene.stopBgm();
    }

    /**
     * Touches views directly, so it is called on the UI thread. The page list is rebuilt on every
     * call, so it reflects the project as it is then.
     */
    public void resume() {
        if (encoder != null) {
            encoder.paused = false;
            return;
        }

        buildPageList();
        Log.d("PREVIEW", "Preview count = " + pages.size());

        stoppedView.setVisibility(View.INVISIBLE);
        pausedView.setVisibility(View.INVISIBLE);

        if (pages.size() > 0)
            sceneContainer.post(new Runnable() {
                @Override
                public void run() {
                    showFirstPage();
                    stoppedView.setVisibility(View.VISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);
                }
            });
    }

    private void showFirstPage() {
        if (pages != null && pages.size() > 0) {
            showPage(pages.get(0), false);
            BgmScene.playBgm(null, false);
        }
    }

    /**
     * Only records the direction and pauses; the change of page is left to onCompleted, which
     * reads forward.
     */
    private void goNext() {
        forward = true;
        currentPage.pause();
    }

    /**
     * Background music is stopped as well as the page when going back.
     */
    private void goPrevious() {
        forward = false;
        BgmScene.stopBgm();
        currentPage.pause();
    }
    // endregion // Preview

    // region Subtitle
    public void setSubtitlesEnabled(boolean hasSubtitles) {
        // Saves the setting and applies it to VideoScene pages already built. pages must exist, so
        // resume has to have run first.
        project.subtitle = hasSubtitles;
        project.save();

        for (BgmScene page : pages) {
            if (page instanceof VideoScene)
                ((VideoScene)page).setVisible(project.subtitle);
        }
    }

    /**
     * Same pattern for credit names on TitleLayer pages.
     */
    public void setCreditsEnabled(boolean hasCredits) {
        project.creditName = hasCredits;
        project.save();

        for (BgmScene page : pages) {
            if (page instanceof TitleLayer)
                ((TitleLayer)page).setShowName(project.creditName);
        }
    }
    // endregion // Subtitle

    // region Upload
    public void upload() {
        // If playback is not stopped, the request is recorded and the page paused, and onCompleted
        // starts the upload. From the stopped state it starts at once.
        if (stoppedView.getVisibility() != View.VISIBLE) {
            uploadRequested = true;
            currentPage.pause();
        } else {
            startUpload();
        }
    }

    /**
     * Any earlier dialog is dismissed first. The dialog runs from 0 to 100 and is handed to the
     * uploader. uploader.start runs on the task's background thread, and showUploadResult follows
     * when it returns.
     */
    private void startUpload() {
        if (uploadDialog != null) { uploadDialog.dismiss(); uploadDialog = null; }
        uploadDialog = new ProgressDialog(sceneContainer.getContext());
        uploadDialog.setTitle(R.string.uploading_video);
        uploadDialog.setIndeterminate(false);
        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        uploadDialog.setCancelable(false);
        uploadDialog.setProgress(0);
        uploadDialog.setMax(100);
        uploadDialog.show();

        final Context context = App.getContext();

        new AsyncTask<Project, Void, Void>() {
            @Override
            protected Void doInBackground(Project... projects) {
                Project p = projects[0];
                Log.d("ASS", "Path = " + p.path);
                Log.d("ASS", "Path = " + p.folderId);

                VideoUploader uploader = new VideoUploader(context, AppUtils.getStoragePath(p.path), p.folderId);
                uploader.progressDialog = uploadDialog;
                uploader.start();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Log.d("ASS", "Sync done!");
                showUploadResult();
            }
        }.execute(project);
    }

    /**
     * A second task asks the server about serverId. A null result means status ok; otherwise the
     * result carries the error text, or "Error" when none was given, and the dialog shows success
     * or that text.
     */
    private void showUploadResult() {
        new AsyncTask<Project, Void, String>() {
            @Override
            protected String doInBackground(Project... projects) {
                Project p = projects[0];
                ImageUploader f = new ImageUploader();
                f.upload(p.serverId);

                if (f.status.equals("ok")) return null;
                if (f.error == null) return "Error";
                return f.error;

            }

            @Override
            protected void onPostExecute(String error) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(sceneContainer.getContext());
                dialog.setPositiveButton(android.R.string.yes, null);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                if (error == null) {
                    dialog.setTitle(R.string.published);
                    dialog.setMessage(R.string.video_available);
                } else {
                    dialog.setTitle(R.string.error);
                    dialog.setMessage(error);
                }
                dialog.show();
            }
        }.execute(project);

        // The upload dialog is dismissed as soon as the result task is queued, not when it
        // finishes.
        uploadDialog.dismiss();
        uploadDialog = null;
    }
    // endregion // Upload

    // region Publish
    public void publish() {
        // Same deferral as upload: a running or paused preview is paused first, and onCompleted
        // starts publishing.
        if (stoppedView.getVisibility() != View.VISIBLE) {
            publishRequested = true;
            currentPage.pause();
        } else {
            startPublish();
        }
    }

    /**
     * The dialog is set up on the UI thread. The rest runs on a new thread that sets up the
     * encoder and encodes the first page, after which onEncoded drives each following page.
     */
    private void startPublish() {
        // keep the screen on while encoding
        sceneContainer.setKeepScreenOn(true);

        // Show progress dialog
        publishDialog = new ProgressDialog(sceneContainer.getContext());
        publishDialog.setMessage("Publishing video...");
        publishDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        publishDialog.setIndeterminate(false);
        publishDialog.setMax(100);
        publishDialog.setProgress(0);
        publishDialog.setSecondaryProgress(0);
        publishDialog.setProgressNumberFormat(null);
        publishDialog.setCancelable(false);
        publishDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Count duration
                long maxPosition = 0;
                // Progress is counted in milliseconds of the final video: pages of 3000 and 5000
                // ms give a maximum of 8000.
                for (final BgmScene page : pages) {
                    maxPosition += page.getDuration();
                }

                final long totalDuration = maxPosition;
                sceneContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        publishDialog.setIndeterminate(false);
                        publishDialog.setMax((int) totalDuration);
                        publishDialog.setProgress(0);
                        publishDialog.setSecondaryProgress(0);
                    }
                });

                // Reset state and delete last video file
                segments = new ArrayList<>();
                encodedMillis = 0;
                // The fixed output file from any earlier publish is deleted so the encoder starts
                // from nothing.
                new File(getVideoPath()).delete();

                buildSegments();

                // init encoder
                encoder = new AudioSink();
                // Must exist before encodePage, which hands it to the page's encode.
                encoder.start(getVideoPath(), AppUtils.screenWidth, AppUtils.screenHeight, AppUtils.maxBytes, true, true);
                // reset the bgm
                BgmScene.resetBgm();

                // start encode
                encodePage(pages.get(0), encodedMillis);
            }
        }).start();
    }

    /**
     * The dialog is built on the UI thread. showFirstPage is called from the thread that finished
     * encoding, and its page swap is posted to the UI thread too.
     */
    private void showPublishedDialog(final boolean saved) {

        sceneContainer.post(new Runnable() {
            @Override
            public void run() {
                sceneContainer.setKeepScreenOn(false);
                publishDialog.dismiss();
                publishDialog = null;
                new AlertDialog.Builder(getContext())
                        .setTitle(saved ? "Video Published" : getContext().getString(R.string.error))
                        .setMessage(saved ? "Your video is now available in the Photos Gallery." : "Your video could not be saved to the Photos Gallery.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        showFirstPage();
    }

    Context getContext() {
        return sceneContainer.getContext();
    }
    // endregion

    // region BGM Encoding
    private long encodedMillis;
    /**
     * Groups pages into runs that share one bgm name. A page with no bgm starts nothing and does
     * not end a run: pages x 3000, x 2000, none 1000 and x 4000 give one segment, from 0 to 9000.
     */
    private void buildSegments() {
        segments = new ArrayList<>();
        long currentPosition = 0;

        for (BgmScene page : pages) {
            if (segments.size() > 0 && segments.get(segments.size()-1).groupKey.equals(page.bgmName)) {
                // same bgm: extend the last segment
                segments.get(segments.size()-1).endMillis += page.getDuration();
            } else if (page.bgmName != null) {
                // start a new segment
                TimelineSegment s = new TimelineSegment();
                s.groupKey = page.bgmName;
                s.startMillis = currentPosition;
                s.endMillis = currentPosition + page.getDuration();
                segments.add(s);
            }

            currentPosition += page.getDuration();
        }
    }

    /**
     * Names the gallery file after the story and the current time, in the default locale. The time
     * reads as day, short month and year, then 12-hour time with dots and a day-half marker.
     */
    private String createOutputName() {
        SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy, h.mm.ss a", Locale.getDefault());
        String filename = formatter.format(new Date());

        return AppUtils.getMoviesPath(project.story.name + " - " + filename + ".mp4");
    }

    /**
     * The same working file is reused by every publish and then copied out by copyToMediaStore.
     */
    private String getVideoPath() {
        return AppUtils.getStoragePath("Published Video/video.mp4");
    }

    // Complete
    @Override
    public void onEncoded(BgmScene page) {
        System.gc();
        // Snaps primary progress to the end of the page just encoded. After the last page it
        // finishes the encoder before copying the file out. Otherwise it moves the start offset
        // past this page and encodes the next one, so with pages of 3000 and 5000 ms the second
        // starts at 3000.
        publishDialog.setProgress(publishDialog.getSecondaryProgress());

        int index = pages.indexOf(page);

        Log.d("ENCODE", "Completed preview #" + index);
        if (index == pages.size()-1) {
            resetPublish();
            boolean saved = saveToGallery();
            showPublishedDialog(saved);
        } else {
            encodedMillis += page.getDuration();
            encodePage(pages.get(index+1), encodedMillis);
        }
    }

    @Override
    public void onProgress(BgmScene page, long millis) {
        // Turns a page-relative time into whole-video time by adding the durations of the pages
        // before it: 1200 ms into the second page after a 3000 ms first page gives 4200. Only
        // values beyond the current progress are posted, so the bar never moves back.
        long absoluteMillis = 0;

        for (BgmScene p : pages) {
            if (p == page) {
                absoluteMillis += millis;
                break;
            } else {
                absoluteMillis += p.getDuration();
            }
        }

        final int finalMillis = (int) absoluteMillis;
        if (finalMillis > publishDialog.getProgress()) {
            sceneContainer.post(new Runnable() {
                @Override
                public void run() {
                    publishDialog.setProgress(finalMillis);
                }
            });
        }
    }

    private boolean saveToGallery () {
        return copyToMediaStore();
    }

    /**
     * Finishing the encoder has to come before the copy, which reads the finished file. Clearing
     * encoder ends publish mode for pause, stop and resume.
     */
    private void resetPublish () {
        encodedMillis = 0;

        encoder.finish();
        encoder = null;
        BgmScene.resetBgm();
    }

    /**
     * Reads the video's duration, creates a media store entry and copies the working file into it.
     * From Android Q on, the entry lives under a relative Movies subfolder and stays pending until
     * the copy ends. Before Q, the entry is given an absolute path in a public Movies subfolder,
     * created if missing. Returns false if the copy throws.
     */
    private boolean copyToMediaStore() {
        File video_src = new File(getVideoPath());
        File video_dest = new File(createOutputName());

        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(App.getContext(), Uri.fromFile(video_src));
        duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); } // throws since API 29

        ContentResolver resolver = App.getContext().getContentResolver();
        String src_filename = video_dest.getName();
        Uri videoCollection;
        ContentValues videoDetails;
        Uri uriSavedVideo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            videoCollection = MediaStore.Video.Media
                    .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            videoDetails = new ContentValues();
            videoDetails.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Moo-O");
            videoDetails.put(MediaStore.Video.Media.TITLE, src_filename);
            videoDetails.put(MediaStore.Video.Media.DISPLAY_NAME, src_filename);
            videoDetails.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // DATE_ADDED is stored in seconds, while DATE_TAKEN below is in milliseconds, as
            // MediaStore defines them.
            videoDetails.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            videoDetails.put(MediaStore.Video.Media.DURATION, duration);
            videoDetails.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // A pending entry is hidden from other apps until IS_PENDING is set back to 0 after
            // the copy.
            videoDetails.put(MediaStore.Video.Media.IS_PENDING, 1);
            uriSavedVideo = resolver.insert(videoCollection, videoDetails);
        } else {
            String extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + Environment.DIRECTORY_MOVIES + "/Moo-O";
            Log.d("ASS", "Dir = "+extStorageDirectory);
            File folder = new File(extStorageDirectory);
            if (!folder.exists()) {
                new File(extStorageDirectory).mkdirs();
            }
            File file = new File(extStorageDirectory, src_filename);
            videoDetails = new ContentValues();
            videoDetails.put(MediaStore.Video.Media.TITLE, src_filename);
            videoDetails.put(MediaStore.Video.Media.DISPLAY_NAME, src_filename);
            videoDetails.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            videoDetails.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            videoDetails.put(MediaStore.Video.Media.DURATION, duration);
            videoDetails.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            uriSavedVideo = App.getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoDetails);
        }

        //Now that we inserted new entry associated with provided URI, lets grab stream for that URI and save our file


        FileOutputStream writeVideoFileStream;
        FileInputStream readVideoFileStream;
        try {
            // uriSavedVideo is URI of newly created entry.
            // lets open outputstream to write something into it
            Log.d("ASS", "urisavedvideo = "+uriSavedVideo.toString());
            // Opened in write mode so the copy below writes into the new entry.
            ParcelFileDescriptor pfd=App.getContext().getContentResolver().
                    openFileDescriptor(uriSavedVideo, "w");

            writeVideoFileStream = new FileOutputStream(pfd.getFileDescriptor());

            readVideoFileStream = new FileInputStream(video_src);
            // Copies in 8 KB chunks; any failure is logged and reported, and the entry is left unfinished.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = readVideoFileStream.read(buffer)) > 0) {
                writeVideoFileStream.write(buffer, 0, len);
            }
            writeVideoFileStream.close();
            readVideoFileStream.close();
            pfd.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Now lets tell Content Provider that our entry is completed, and it can expose it to other applications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only Q and later use the pending flag, so only there is it cleared.
            videoDetails.clear();
            videoDetails.put(MediaStore.Video.Media.IS_PENDING, 0);
            App.getContext().getContentResolver().update(uriSavedVideo, videoDetails, null, null);
        }
        return true;
    }
    // endregion

    // region Events
    @Override
    public void onFrame(final Bitmap original, final float time, final Quad quad, final Bitmap output, final Object tag) {
        // Only VideoScene pages take rendered frames; they are applied on the UI thread, if the
        // page shown by then is one.
        sceneContainer.post(new Runnable() {
            @Override
            public void run() {
                if (currentPage instanceof VideoScene)
                    ((VideoScene) currentPage).applyFrame(output, time, quad);

            }
        });
    }

    @Override
    public void onCompleted(final BgmScene page) {
        // Moves one page in the current direction from the page that finished, and resets forward
        // so a right swipe steps back just once. Running off either end, or a pending publish or
        // upload, instead returns to the first page in the stopped state. Finishing the last page
        // gives an index equal to the size, and going back from the first gives -1.
        int index = pages.indexOf(page);
        index+=forward? 1 : -1;
        forward = true;

        if (index >= 0 && index < pages.size() && !publishRequested && !uploadRequested) {
            showPage(pages.get(index), true);
        } else {
            showFirstPage();
            // Playback ended: stop and run any pending publish or upload
            sceneContainer.post(new Runnable() {
                @Override
                public void run() {
                    stoppedView.setVisibility(View.VISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);

                    if (publishRequested) startPublish();
                    if (uploadRequested) startUpload();
                    // Cleared after starting so each request runs once.
                    publishRequested = uploadRequested = false;
                }
            });
        }
    }
    // endregion

    // A run of consecutive pages sharing the same bgm, in encoded milliseconds
    class TimelineSegment {
        public String groupKey;
        public long startMillis;
        public long endMillis;
    }
}
