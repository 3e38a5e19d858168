/*
 * Plays a project's previewable segments one at a time inside a frame layout, driven by swipe and
 * tap gestures. It can also encode the whole sequence into an mp4 and copy it into the device
 * gallery, or upload the project with progress and result dialogs. bind must come first, since
 * every other method uses the views it looks up; startPreview then builds the scene list and shows
 * the first scene behind the stopped overlay. Segments call back through onSegmentStopped, which
 * picks the next scene from the swipe direction or returns to the start, and through onProgress
 * and onFinished, which drive encoding scene by scene. A non-null recorder means encoding is in
 * progress: startPreview and stopPreview then only resume or pause the recorder, and pause does
 * nothing.
 */
package com.beltato.moooplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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

import media.AudioSink;
import app.project.Project;
import upload.ImageUploader;
import upload.VideoUploader;
import norvibex.CreditSegment;
import norvibex.Segment;
import norvibex.WebcamLayer;

import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PreviewController implements Segment.SegmentProgressListener, Segment.SegmentStopListener {
    /**
     * Previewable segments in project order. Indexes into this list drive navigation, and their
     * durations are summed for encoding progress.
     */
    private ArrayList<Segment> scenes;
    /**
     * Segment attached to sceneView. It is set by the runnable that showScene posts and is cleared
     * to null by pause.
     */
    private Segment currentScene;
    private norvibex.Project project;

    /**
     * uploadRequested is set when upload is clicked during playback and cleared after
     * onSegmentStopped has started the upload.
     */
    private boolean pauseRequested, uploadRequested;
    /**
     * Direction used by the next onSegmentStopped. A swipe sets it and every stop resets it to
     * true, so stops not caused by a swipe advance.
     */
    private boolean forward = true;

    /**
     * The overlays hold the playback state: stopped visible means stopped, paused visible means
     * paused, and neither means playing.
     */
    private View stoppedView, pausedView;
    private FrameLayout sceneView;

    /**
     * A fling with negative horizontal velocity goes to the next scene and any other fling goes to
     * the previous one. A confirmed single tap toggles between playing and paused.
     */
    private void setupGestures(View view) {
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (velocityX < 0) {
                    Log.d("ASS", "SWIPE LEFT");
                    goNext();
                }
                else {
                    Log.d("ASS", "SWIPE RIGHT");
                    goPrevious();
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d("ASS", "TAPPED!");
                if (currentScene == null)
                    return super.onSingleTapConfirmed(e);

                // Either overlay counts as not playing, so a tap from stopped or paused resumes.
                // Clearing pauseRequested lets later stops advance again.
                if (stoppedView.getVisibility() == View.VISIBLE || pausedView.getVisibility() == View.VISIBLE) {
                    currentScene.play();
                    stoppedView.setVisibility(View.INVISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);
                    pauseRequested = false;
                }
                else {
                    currentScene.pause();

                    stoppedView.setVisibility(View.INVISIBLE);
                    pausedView.setVisibility(View.VISIBLE);
                }

                return super.onSingleTapConfirmed(e);
            }
        });
        // Returning false leaves the touch unconsumed; the detector only observes it.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * The check runs at call time, before the posted switch, so two quick calls for the same new
     * scene both post. The runnable detaches the old layers before attaching the new scene and
     * plays it only when autoPlay is set.
     */
    private void showScene(final Segment scene, final boolean autoPlay) {
        if (currentScene == scene)
            return;

        sceneView.post(new Runnable() {
            @Override
            public void run() {
                if (currentScene != null)
                    currentScene.detachLayers();

                currentScene = scene;
                currentScene.attachTo(sceneView);

                if (autoPlay)
                    currentScene.play();
            }
        });
    }

    /**
     * Start time of the scene being encoded, which is the sum of the durations of scenes already
     * encoded, e.g. 3000 after a 3000 ms first scene.
     */
    private int encodedMillis = 0;
    /**
     * Non-null only between publishVideo and finishEncoding. While set, startPreview, stopPreview
     * and pause run in encoding mode.
     */
    private AudioSink recorder;

    /**
     * Set on the main thread once the scene to encode is attached; the encoding thread polls it.
     */
    private boolean layoutReady;

    /**
     * Must run off the main thread. It blocks until a runnable posted to sceneView sets
     * layoutReady, and that runnable could never run while this loop held the main thread.
     */
    private void encodeScene(final Segment scene, long startMillis) {
        Log.d("ENCODE", "Start encoding " + scene.name + " at " + startMillis);
        layoutReady = false;

        sceneView.post(new Runnable() {
            @Override
            public void run() {
                publishDialog.setMessage("Processing " + scene.name + "...");

                // Secondary progress grows by the scene's duration as encoding of that scene
                // starts, marking where it ends. With scenes of 3000 and 5000 ms it reads 3000,
                // then 8000.
                publishDialog.incrementSecondaryProgressBy((int)scene.getDuration());

                showScene(scene, false);

                // Posted from inside the first runnable, after showScene has queued its own
                // switch, so it runs only once the scene is attached.
                sceneView.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutReady = true;
                    }
                });

            }
        });

        // There will be a small delay before the layout is ready. Check every
        // 100ms whether it is ready. Then proceed to encode.

        while (!layoutReady) {
            Log.d("ASS", "Waiting for layout...");
            try {
                Thread.sleep(100);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("ASS", "Ready to Encode!");
        // currentScene is the scene just attached. It renders into the shared recorder from
        // startMillis and reports back through onProgress and onFinished.
        currentScene.renderAndFinish(recorder, startMillis);
    }

    @Override
    public void onProgress(Segment scene, long elapsedTime) {
        long encodedTime = 0;

        for (Segment seg : scenes) {
            if (seg == scene) {
                encodedTime += elapsedTime;
                break;
            }
            else
                encodedTime += seg.getDuration();
        }

        final int millis = (int)encodedTime;
        if (millis > publishDialog.getProgress()) {
            sceneView.post(new Runnable() {
                @Override
                public void run() {
                    publishDialog.setProgress(millis);
                }
            });
        }
    }

    @Override
    public void onFinished(Segment scene) {
        System.gc();

        publishDialog.setProgress(publishDialog.getSecondaryProgress());

        int index = scenes.indexOf(scene);

        Log.d("ENCODE", "Completed preview #" + index);

        if (index == scenes.size() - 1) {
            finishEncoding();
            boolean saved = saveVideo();
            showPublishedMessage(saved);
        }
        else {
            encodedMillis += scene.getDuration();
            encodeScene(scenes.get(index + 1), encodedMillis);
        }
    }

    // Build the list of scenes to be previewed
    private void buildSceneList() {
        // The old list object is emptied as well as replaced.
        if (scenes != null)
            scenes.clear();
        scenes = new ArrayList<>();

        // Without a project the list stays empty, and startPreview shows nothing.
        if (project == null) {
            Log.d("ASS", "Project null!");
            return;
        }

        ArrayList<String> webcamPaths = new ArrayList<>();

        for (Segment item : project.segments) {
            if (!item.canPreview())
                continue;

            // Webcam paths are collected in preview order. Every credit segment gets the full list,
            // including credit segments that are not previewable.
            if (item instanceof WebcamLayer) {
                webcamPaths.add(((WebcamLayer) item).getWebcamPath());
            }

            item.setListener(this);
            scenes.add(item);
        }

        // Give the webcam paths to credit scenes, if any
        for (Segment item : project.segments) {
            if (item instanceof CreditSegment)
                ((CreditSegment) item).setVideoPaths(webcamPaths);
        }
    }

    // Show the first scene
    private void playFirstScene() {
        // Stops background music and shows the first scene without playing it. Does nothing when
        // there are no scenes.
        if (scenes != null && scenes.size() > 0) {
            Segment.stopBgm();
            showScene(scenes.get(0), false);
        }
    }

    /**
     * Only records the direction and stops the scene. onSegmentStopped picks what comes next.
     */
    private void goNext() {
        forward = true;
        Segment.stopBgm();
        currentScene.stop();
    }

    /**
     * Same as goNext, but onSegmentStopped steps back by one.
     */
    private void goPrevious() {
        forward = false;
        Segment.stopBgm();
        currentScene.stop();
    }

    // Called when current scene stops.
    // Play next scene until the end of the list is reached.
    @Override
    public void onSegmentStopped(Segment scene) {
        // A scene not found gives -1, so a forward stop goes to index 0. With 3 scenes, forward
        // from index 2 gives 3, which returns to the start.
        int index = scenes.indexOf(scene) + (forward ? 1 : -1);

        forward = true;

        // Stepping past either end, or a stop caused by an upload or pause request, returns to the
        // first scene and shows the stopped overlay. pauseRequested stays set until a tap resumes,
        // so until then every stop resets to the start.
        if (index < 0 || index >= scenes.size() || uploadRequested || pauseRequested) {
            playFirstScene();
            sceneView.post(new Runnable() {
                @Override
                public void run() {
                    stoppedView.setVisibility(View.VISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);

                    // Publishing starts before uploading, and both flags are cleared afterwards,
                    // so each deferred request runs once.
                    if (publishRequested)
                        publishVideo();
                    if (uploadRequested)
                        onUploadClicked();

                    uploadRequested = publishRequested = false;
                }
            });

            return;
        }

        // While stopped, a fling only moves to the neighbouring segment.
        showScene(scenes.get(index), stoppedView.getVisibility() != View.VISIBLE);
    }

    /**
     * Set when publish is clicked during playback and consumed by onSegmentStopped once the
     * stopped overlay is shown.
     */
    private boolean publishRequested = false;

    /**
     * Must be called before any other method, since they all use the views found here. The project
     * is read later by buildSceneList and by the upload and publish paths.
     */
    public void bind(View view, norvibex.Project project) {
        this.project = project;

        sceneView = view.findViewById(R.id.view_scene);
        pausedView = view.findViewById(R.id.view_paused);
        stoppedView = view.findViewById(R.id.view_stopped);
        setupGestures(view.findViewById(R.id.view_input));
    }

    public void onUploadClicked() {
        // Uploads only from the stopped state. Otherwise it stops the scene, and onSegmentStopped calls
        // this again once the stopped overlay is shown.
        if (stoppedView.getVisibility() == View.VISIBLE) {
            uploadVideo();
        }
        else {
            uploadRequested = true;
            currentScene.stop();
        }
    }

    public void onPublishClicked() {
        // Same deferral as onUploadClicked: publishing starts from onSegmentStopped once playback has
        // stopped.
        if (stoppedView.getVisibility() == View.VISIBLE)
            publishVideo();
        else {
            publishRequested = true;
            currentScene.stop();
        }
    }

    /**
     * Once publishVideo sets its maximum to the total duration, progress counts milliseconds of
     * video. Secondary progress marks the end of the scene being encoded.
     */
    private ProgressDialog publishDialog;

    /**
     * Resets the offset and drops the recorder after finishing it, which ends encoding mode for
     * startPreview, stopPreview and pause.
     */
    private void finishEncoding() {
        encodedMillis = 0;
        recorder.finish();
        recorder = null;
    }

    private VideoUploader uploader;

    /**
     * Replaces any earlier upload dialog, then runs VideoUploader.start in the background for
     * project.remote, passing it the dialog to update. The result step runs after start returns.
     */
    private void uploadVideo() {
        if (uploadDialog != null) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }

        uploadDialog = new ProgressDialog(getContext());
        uploadDialog.setTitle(R.string.uploading_video);
        uploadDialog.setIndeterminate(false);
        uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        uploadDialog.setCancelable(false);
        uploadDialog.setProgress(0);
        uploadDialog.setMax(100);
        uploadDialog.show();

        new AsyncTask<Project, Void, Void>() {
            @Override
            protected Void doInBackground(Project... projects) {
                Project project = projects[0];

                Log.d("ASS", "Path = " + project.path);
                Log.d("ASS", "Path = " + project.folderId);

                VideoUploader uploader = new VideoUploader(getContext(),
                        AppUtils.getStoragePath(project.path), project.folderId);

                uploader.progressDialog = uploadDialog;
                uploader.start();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Log.d("ASS", "Sync done!");
                showUploadResult();
            }
        }.execute(project.remote);
    }

    private ProgressDialog uploadDialog;

    private void showUploadResult() {
        // Runs on the main thread from onPostExecute. It starts an image upload for the project's
        // serverId in the background and dismisses the upload dialog at once; the result alert
        // appears when that upload ends.
        uploader = null;

        new AsyncTask<Project, Void, String>() {
            @Override
            protected String doInBackground(Project... projects) {
                Project project = projects[0];

                ImageUploader uploader = new ImageUploader();
                uploader.upload(project.serverId);

                // A status of ok means success and is returned as null. Otherwise the result is
                // the uploader's error text, or Error when it has none.
                if (uploader.status.equals("ok"))
                    return null;

                return uploader.error != null ? uploader.error : "Error";
            }

            @Override
            protected void onPostExecute(String error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setPositiveButton(android.R.string.yes, null);
                builder.setIcon(android.R.drawable.ic_dialog_alert);

                if (error == null) {
                    builder.setTitle(R.string.published);
                    builder.setMessage(R.string.video_available);
                }
                else {
                    builder.setTitle(R.string.error);
                    builder.setMessage(error);
                }
                builder.show();
            }
        }.execute(project.remote);

        uploadDialog.dismiss();
        uploadDialog = null;
    }

    /**
     * Fixed working file: publishVideo deletes it before each encoding, and insertIntoGallery
     * copies it out.
     */
    private String getVideoPath() {
        return AppUtils.getStoragePath("Published Video/video.mp4");
    }

    /**
     * Encoding runs on a new thread, as encodeScene requires, and the screen stays on until
     * showPublishedMessage. The dialog starts with a maximum of 100 until the posted runnable sets
     * it to the total duration in milliseconds, e.g. 8000 for scenes of 3000 and 5000 ms.
     */
    private void publishVideo() {
        sceneView.setKeepScreenOn(true);

        publishDialog = new ProgressDialog(sceneView.getContext());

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
                long duration = 0;
                for (Segment scene : scenes)
                    duration += scene.getDuration();

                final long total = duration;

                sceneView.post(new Runnable() {
                    @Override
                    public void run() {
                        publishDialog.setIndeterminate(false);
                        publishDialog.setMax((int)total);
                        publishDialog.setProgress(0);
                        publishDialog.setSecondaryProgress(0);
                    }
                });

                encodedMillis = 0;

                // Clear previous video file, if any
                new File(getVideoPath()).delete();

                recorder = new AudioSink();
                recorder.start(getVideoPath(), AppUtils.screenWidth, AppUtils.screenHeight,
                        AppUtils.maxBytes, true, true);
                // Needs at least one scene. Each finished scene chains to the next through
                // onFinished.
                encodeScene(scenes.get(0), encodedMillis);
            }
        }).start();
    }

    /**
     * Joins the story name and the current local date and time. Only the file name part is used,
     * as the gallery entry's title and display name.
     */
    private String buildOutputName() {
        String now = new SimpleDateFormat("d MMM yyyy, h.mm.ss a",
                Locale.getDefault()).format(new Date());
        return AppUtils.getMoviesPath(
                project.remote.story.name + " - " + now + ".mp4");
    }

    @SuppressLint("InlinedApi")
    private boolean insertIntoGallery()
    {
        File showcasingVideo = new File(getVideoPath());
        File showCasingNewVideo = new File(buildOutputName());

        File fileToShare = showcasingVideo;
        Uri urisavedvideo;

        // The duration stored with the gallery entry is read from the encoded file's metadata, in
        // milliseconds.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(App.getContext(), Uri.fromFile(fileToShare));
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long timeInmillisec = Long.parseLong( time );
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ContentResolver resolver = App.getContext().getContentResolver();
        String fName = showCasingNewVideo.getName();

        ContentValues values = new ContentValues();
        // From Android 10 (API 29) the entry is placed by relative path in Movies/Moo-O on the
        // primary external volume. Before that, the directory is created under public Movies
        // storage and the full path goes in DATA.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Moo-O");
            values.put(MediaStore.Video.Media.TITLE, fName);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Video.Media.DURATION, timeInmillisec);

            urisavedvideo = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        } else {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + Environment.DIRECTORY_MOVIES + "/" + "Moo-O";
            Log.d("ASS", "Dir = " + dir);

            if (!new File(dir).exists())
                new File(dir).mkdirs();

            File outfile = new File(dir, fName);

            values.put(MediaStore.Video.Media.TITLE, fName);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, fName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Video.Media.DURATION, timeInmillisec);
            values.put(MediaStore.Video.Media.DATA, outfile.getAbsolutePath());

            urisavedvideo = App.getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        }

        try {
            Log.d("ASS", "urisavedvideo = " + urisavedvideo.toString());

            ParcelFileDescriptor pfd;
            FileOutputStream fos;
            // The content resolver gives a writable descriptor for the new entry, and the working
            // file is copied into it.
            pfd = App.getContext().getContentResolver().openFileDescriptor(urisavedvideo, "w");
            fos = new FileOutputStream(pfd.getFileDescriptor());
            FileInputStream in = new FileInputStream(fileToShare);
            // Copy the data from the local file path to the gallery
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks. An exception is logged, ends the copy and is reported.
            while ((len = in.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            fos.close();
            in.close();
            pfd.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Now that we're finished, release the "pending" status, and allow other apps to view the video.
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            App.getContext().getContentResolver().update(urisavedvideo, values, null, null);
        }

        return true;
    }

    /**
     * Returns whether the gallery copy succeeded, which selects the message in
     * showPublishedMessage.
     */
    private boolean saveVideo() {
        return insertIntoGallery();
    }

    /**
     * Dialog work is posted to sceneView so it runs on the main thread whatever thread calls this.
     * playFirstScene then returns the preview to the first scene.
     */
    private void showPublishedMessage(final boolean saved) {
        sceneView.post(new Runnable() {
            @Override
            public void run() {
                sceneView.setKeepScreenOn(false);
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

        playFirstScene();
    }

    /**
     * While encoding, this only resumes the recorder. Otherwise it rebuilds the scene list and,
     * once posted, shows the first scene unplayed behind the stopped overlay.
     */
    public void startPreview() {
        if (recorder != null) {
            recorder.paused = false;
            return;
        }

        buildSceneList();

        Log.d("PREVIEW", "Preview count = " + scenes.size());

        stoppedView.setVisibility(View.INVISIBLE);
        pausedView.setVisibility(View.INVISIBLE);

        if (scenes.size() > 0) {
            sceneView.post(new Runnable() {
                @Override
                public void run() {
                    playFirstScene();
                    stoppedView.setVisibility(View.VISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Does nothing while encoding, which leaves the scene being rendered attached.
     */
    public void pause() {
        if (recorder != null)
            return;

        // Makes onSegmentStopped return to the first scene instead of advancing.
        pauseRequested = true;

        // The scene is let go once detached, so the next switch attaches it again, even the first.
        if (currentScene != null) {
            currentScene.detachLayers();
            currentScene.stop();
            currentScene = null;
        }

        Segment.stopBgm();
    }

    /**
     * While encoding, this only pauses the recorder. Otherwise it returns to the first scene with
     * the stopped overlay, reusing the existing scene list.
     */
    public void stopPreview() {
        if (recorder != null) {
            recorder.paused = true;
            return;
        }

        if (project == null)
            return;

        playFirstScene();

        sceneView.post(new Runnable() {
            @Override
            public void run() {
                stoppedView.setVisibility(View.VISIBLE);
                pausedView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Context of sceneView, so it is valid only after bind.
     */
    Context getContext() {
        return sceneView.getContext();
    }
}
