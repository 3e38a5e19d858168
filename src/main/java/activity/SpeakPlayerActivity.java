/*
 * Plays a published speak video identified by VideoSelection.videoId. Each onStart creates a fresh
 * norvibex.Project and runs LoadStoryTask. In the background, the task fetches the project info,
 * loads the remote project and finds the Story2 whose file name matches; back on the UI thread it
 * calls onLoadFailed or startDownload. startDownload shows a progress dialog and temporarily takes
 * over the story's listener. onStoryReady restores that listener, sets the local folder and runs a
 * VideoUploader, whose completion dismisses the dialog and starts the PreviewController. onPause
 * stops the preview and onStop pauses it.
 */
package activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectManager;
import app.project.ProjectService;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.PreviewController;
import com.beltato.moooplus.Story2;
import com.beltato.moooplus.StoryEntry;
import com.beltato.moooplus.StoryManager;

import upload.ProgressHolder;
import upload.VideoUploader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpeakPlayerActivity extends StoryPlayerBase implements Story2.StoryListener {

    /**
     * Created in onCreate but bound to a view only in showVideo, once the download completes.
     */
    PreviewController player;
    /**
     * The listener that was on the Story2 before startDownload; onStoryReady puts it back.
     */
    Story2.StoryListener previousListener;
    /**
     * Shared with ProgressHolder and the VideoUploader, and set to null when the video download
     * completes.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        player = new PreviewController();
    }

    private void loadVideo(int id) {
        Log.d("ASS", "Load video : " + id);

        // A new Project on each load, so a reload starts empty; the task fills in its remote
        // field.
        story = new norvibex.Project();
        new LoadStoryTask(this).execute(new Integer[]{id});
    }

    norvibex.Project story;
    static class LoadStoryTask extends AsyncTask
    {
        /**
         * Held weakly so a running task does not keep the activity alive. Both the background and
         * UI steps return early once the activity is gone.
         */
        WeakReference<SpeakPlayerActivity> activityRef;

        LoadStoryTask(SpeakPlayerActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs on the background thread. The file name match ignores case. Returns null when no
         * story matches, which leads to onLoadFailed.
         */
        protected Story2 findStory(Integer... id_obj)
        {
            int id = id_obj[0];
            ProjectInfo info = ProjectService.getInstance().fetchProject(id);
            Log.d("ASS", "Remote = " + info.name);

            SpeakPlayerActivity activity = activityRef.get();
            if (activity == null)
                return null;
            norvibex.Project story = activity.story;
            story.remote = ProjectManager.getInstance().loadProject(info);

            // The base URL is set from the remote project's server before the story list download
            // and logStory use the network.
            Network.setBaseUrl(story.remote.server);
            String storyFile = info.storyFile;

            Log.d("ASS", "StoryFile = " + storyFile);

            for (Story2 s : StoryManager.getInstance().stories)
            {
                if (s.fileName.equalsIgnoreCase(storyFile))
                {
                    return s;
                }
            }

            return null;
        }

        /**
         * Called from onPostExecute, so it runs on the UI thread.
         */
        protected void onStoryLoaded(Story2 story)
        {
            SpeakPlayerActivity activity = activityRef.get();
            if (activity == null)
                return;
            if (story == null)
            {
                activity.onLoadFailed();
                return;
            }

            activity.startDownload(story);
        }

        @Override
        protected Object doInBackground(Object[] id_obj) {
            // The raw AsyncTask type delivers parameters as Object[]. The cast works because
            // loadVideo passes a real Integer[] to execute.
            return findStory((Integer[]) id_obj);
        }

        @Override
        protected void onPostExecute(Object story) {
            onStoryLoaded((Story2)story);
        }
    }

    void startDownload(Story2 story)
    {
        // A horizontal bar from 0 to 100 that the user cannot cancel. It is reused with a new
        // title for the video download.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.check_update);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();

        previousListener = story.getListener();
        story.setListener(this);

        // The dialog is placed in the ProgressHolder singleton before the story list download
        // starts.
        ProgressHolder.getInstance().dialog = progressDialog;
        story.downloadStoryList(this, "speak");
        Network.logStory("video", story.id);
    }

    /**
     * Loads the story from the folder set in onStoryReady, then binds it to the player view and
     * starts the preview.
     */
    private void showVideo() {
        Log.d("ASS", "Downloaded at = " + story.folder);
        story.load();
        player.bind(findViewById(R.id.player), story);
        player.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.stopPreview();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The whole fetch and download runs again each time the activity is started.
        loadVideo(VideoSelection.videoId);
    }

    @Override
    public void onStop() {
        super.onStop();
        player.pause();
    }

    @Override
    public void onStoryReady(Story2 sender) {
        // The previous listener is restored first, so this activity receives only this one ready
        // event.
        sender.setListener(previousListener);
        previousListener = null;

        // After the story is ready, download the video folder.
        Project remoteStory = story.remote;
        // The story entry is stored on the remote project, and the local folder becomes the
        // storage path of the entry's "speak" path.
        remoteStory.story = sender.entry;

        if (remoteStory != null) {
            if (remoteStory.story == null) {
                Log.d("ASS", "Story null!");
            } else {
                Log.d("ASS", "My story = " + remoteStory.story.name);
                StoryEntry entry = remoteStory.story;
                story.folder = AppUtils.getStoragePath(entry.resolvePath("speak"));
            }
        }

        // The bar is reset to 0 for the second phase, which downloads the video folder.
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.download_project);

        VideoUploader videoTask = new VideoUploader(this, AppUtils.getStoragePath(remoteStory.path), remoteStory.folderId);
        videoTask.completionListener = new VideoUploader.CompletionListener() {
            @Override
            public void onCompleted(ArrayList<String> files) {
                progressDialog.dismiss();
                progressDialog = null;

                showVideo();
            }
        };
        videoTask.progressDialog = progressDialog;
        videoTask.start();
    }

    @Override
    public void onStoryNotFound(Story2 sender) {
        // If the story is not found, the activity leaves as if back were pressed.
        onBackPressed();
    }
}
