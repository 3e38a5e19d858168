/*
 * Plays a project picked by VideoSelection.videoId. Each onStart fetches the project info on a
 * background thread, loads the local project, points Network at its server and looks for the
 * Story2 whose fileName matches the project's story file. Back on the main thread, no match calls
 * onLoadFailed. Otherwise a non-cancelable progress dialog appears, this activity temporarily
 * replaces the story's listener, and the story list download starts. onStoryReady gives the
 * listener back and reuses the same dialog for a VideoUploader run, whose completion dismisses it
 * and attaches the player view.
 */
package activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Story2;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.VideoPreviewController;
import com.beltato.moooplus.AppUtils;

import upload.ProgressHolder;
import upload.VideoUploader;

import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectManager;
import app.project.ProjectService;

import java.util.ArrayList;

public class ActPlayerActivity extends StoryPlayerBase implements Story2.StoryListener {

    VideoPreviewController playerController;
    Project story;
    ProgressDialog progressDialog;
    /**
     * Holds the story's own listener while this activity listens in its place; onStoryReady
     * restores it and clears this field.
     */
    Story2.StoryListener pendingCallback;

    private void loadVideo(int cid) {
        Log.d("ASS", "Load video : " + cid);
        // story is assigned again on the background thread, and onStoryReady and showStory read
        // that value later.
        story = null;
        new AsyncTask<Integer, Void, Story2>() {

            @Override
            protected Story2 doInBackground(Integer... ints) {

                ProjectInfo remote = ProjectService.getInstance().fetchProject(ints[0]);
                Log.d("ASS", "Remote = " + remote.name);
                story = ProjectManager.getInstance().loadProject(remote);
                Network.setBaseUrl(story.server);
                String storyFile = remote.storyFile;
                Log.d("ASS", "StoryFile = " + storyFile);
                for (Story2 story2 : StoryManager.getInstance().stories) {
                    // Names are compared ignoring case and the first match wins; if nothing
                    // matches, null reaches onPostExecute as the failure signal.
                    if (story2.fileName.equalsIgnoreCase(storyFile))
                        return story2;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Story2 story2) {
                if (story2 == null) {
                    onLoadFailed();
                    return;
                }
                progressDialog = new ProgressDialog(ActPlayerActivity.this);
                progressDialog.setTitle(R.string.check_update);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.show();
                // Keep the previous listener before taking over, so onStoryReady or
                // onStoryNotFound reach this activity and the original can be put back.
                pendingCallback = story2.getListener();
                story2.setListener(ActPlayerActivity.this);
                // The dialog is shared through ProgressHolder and later handed to the uploader, so
                // one dialog shows both the check and the download.
                ProgressHolder.getInstance().dialog = progressDialog;
                story2.downloadStoryList(ActPlayerActivity.this, "act");
            }
        }.execute(cid);
    }

    private void showStory() {

        Log.d("ASS", "Downloaded at = " + story.path);
        story.loadCastings();
        playerController.attachView(findViewById(R.id.player), story);
        playerController.resume();


    }

    @Override
    public void onStoryReady(Story2 s) {

        // Give the story its original listener back first, so later story events no longer reach
        // this activity.
        s.setListener(pendingCallback);
        pendingCallback = null;
        story.story = s.entry;
        // The same dialog moves to its second phase, so progress is reset to 0 and the title is
        // changed.
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.download_project);
        VideoUploader uploader = new VideoUploader(this, AppUtils.getStoragePath(story.path), story.folderId);
        uploader.completionListener = new VideoUploader.CompletionListener() {
            @Override
            public void onCompleted(ArrayList<String> resources) {
                // The dialog is dismissed and dropped before showStory attaches the player to the
                // loaded project.
                progressDialog.dismiss();
                progressDialog = null;
                showStory();
            }
        };

        uploader.progressDialog = progressDialog;
        uploader.start();
    }

    @Override
    public void onStoryNotFound(Story2 story2) {
        // A missing story leaves the screen as if Back were pressed.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        playerController = new VideoPreviewController();
    }


    @Override
    protected void onPause() {
        super.onPause();
        playerController.pause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every onStart, so coming back after onStop fetches and loads the project again.
        loadVideo(VideoSelection.videoId);
    }

    @Override
    public void onStop() {
        super.onStop();
        playerController.stop();
    }
}
