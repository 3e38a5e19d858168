/*
 * Runs the screen where a story's clips are played back and re-recorded with the camera, then
 * saved or synced to a server. rebuildScenes turns the current project into an ordered scene list,
 * with each clip followed by its slides. refreshSceneViews builds one cell per scene, and
 * onSceneCellClicked selects, downloads or plays them. Recording goes from startRecording through
 * a countdown fragment to onCountdownFinished, and resetControls restores the idle state
 * afterwards. All upload and download flows share one progressDialog. scenes, the cell lists and
 * the icon lists are parallel, so index i in each refers to the same scene.
 */
package activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.ImageItem;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Quad;
import com.beltato.moooplus.RichTextView;
import com.beltato.moooplus.Session;

import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectManager;
import app.project.ProjectService;

import upload.VideoUploader;

import com.beltato.moooplus.StoryModel.Cutscene;
import com.beltato.moooplus.StoryModel.Scene;

import camera.StrokeRecorder;

import video.FrameListener;

import scene.BgmScene;
import scene.VideoScene;
import scene.VideoSlide;

import fragments.CountdownFragment;

import portfolio.Member;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Receives scene completion, countdown, recorder and frame callbacks, and drives the play, record,
 * preview and save buttons from them. The buttons' visibility and enabled state are set by hand in
 * each transition, so changing one transition usually means checking the others.
 */
public class RecordActivity extends BaseActivity implements BgmScene.CompletionListener, CountdownFragment.CountdownListener, StrokeRecorder.QrDetectListener, FrameListener {


    /**
     * Taken from ProjectManager in onCreate, and replaced by the converted project when an offline
     * project is exported.
     */
    private Project project;
    /**
     * One cell per entry in scenes, in the same order. selectedCellViews holds each cell's
     * highlight overlay at the same index.
     */
    ArrayList<View> sceneCellViews;
    ArrayList<View> selectedCellViews;
    LinearLayout sceneScroller;

    /**
     * currentScene is null until the first cell is selected and again after onStop.
     */
    ArrayList<BgmScene> scenes;
    BgmScene currentScene;
    FrameLayout sceneView;

    /**
     * Created in onCreate. Its recording flag blocks scene changes and repeat recordings, and
     * framesEnabled decides whether its frames reach onFrame.
     */
    StrokeRecorder webcamView;
    View chineseView;

    ImageButton recordButton;
    ImageButton stopRecordButton;
    ImageButton playButton;
    ImageButton stopPlayButton;
    ImageButton previewButton;
    ImageButton saveButton;
    FontedTextView emptyLabel;
    ImageView webcamSnapshot;

    RichTextView subtitleView;

    /**
     * Plays buzzSoundId when the user tries to record a role that isn't theirs.
     */
    SoundPool soundPool;
    int buzzSoundId;

    /**
     * Both lists hold one entry per scene. Slides get detached placeholder ImageViews so that
     * scene indices can be used directly.
     */
    ArrayList<ImageView> checkIcons;
    ArrayList<ImageView> downloadIcons;

    /**
     * Shared by the download, convert, sync and update flows. Each flow dismisses any dialog left
     * open before it creates its own.
     */
    ProgressDialog progressDialog;

    /**
     * Returns the controls to the idle state once a take has finished. The work is posted to the
     * UI thread, so this can be called from any thread.
     */
    @Override
    public void resetControls() {
        runOnUiThread(() -> {
            // update scene's checkmark
            int index = scenes.indexOf(currentScene);
            // indexOf gives -1 when there is no current scene, and the bounds check skips that
            // case as well as icon lists that are shorter than scenes.
            if(index>=0 && index<checkIcons.size())
                checkIcons.get(index).setVisibility(View.VISIBLE);

            // update controls
            playButton.setVisibility(View.VISIBLE);
            // Unlike onCompleted, this disables play for slides as well as for clips without valid
            // recorded media.
            playButton.setEnabled(currentScene instanceof VideoScene && ((VideoScene)currentScene).isMediaValid());

            stopPlayButton.setVisibility(View.INVISIBLE);

            recordButton.setEnabled(true);
            recordButton.setVisibility(View.VISIBLE);

            stopRecordButton.setVisibility(View.INVISIBLE);

            previewButton.setEnabled(true);
            saveButton.setEnabled(true);

            // A Save pressed while recording runs now that the take is finished.
            if (pendingSaveAction != null) {
                // The field is cleared before the action runs, so a later call to resetControls
                // cannot run the same save a second time.
                Runnable action = pendingSaveAction;
                pendingSaveAction = null;
                action.run();
            }
        });
    }

    /**
     * Forwards each frame's QR image, time and border quad to the current video scene. A frame
     * from another sender is also shown in webcamSnapshot. A frame from the recorder clears that
     * snapshot instead.
     */
    @Override
    public void onFrame(final Bitmap frame, final float time, final Quad borders, final Bitmap qr, final Object sender) {
        // startPlayback turns framesEnabled off, so recorder frames are dropped while a scene
        // plays back.
        if (sender == webcamView && !webcamView.framesEnabled)
            return;

        if (!(currentScene instanceof VideoScene))
            return;

        // Exceptions from applying the frame are printed and swallowed, so one bad frame does not
        // end the UI-thread callback with an error.
        runOnUiThread(() -> {
            try {
                if (sender == webcamView) {
                    webcamSnapshot.setImageBitmap(null);
                } else
                    webcamSnapshot.setImageBitmap(frame);

                ((VideoScene) currentScene).applyFrame(qr, time, borders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Set in onCreate to "ZH" or "EN", whichever audio folder is found first. It stays null when
     * neither folder exists, and the subtitle listen button is then hidden.
     */
    String selectedLanguage = null;

    /**
     * Handles a scene selection in order: it ignores clicks during recording, downloads
     * out-of-date media first, dims the other cells, and returns early on the same scene.
     * Otherwise it releases the old scene, attaches the new one, sets up subtitles and the colour
     * key, and autoplays when allowed.
     */
    void onSceneCellClicked(View view) {
        if (webcamView != null && webcamView.recording)
            return;

        // Views left over from an earlier refreshSceneViews are no longer in the list, so clicks
        // on them are ignored.
        if (!sceneCellViews.contains(view))
            return;

        int pos = sceneCellViews.indexOf(view);
        Log.d("Record", "Selected at index " + pos);

        // When a download is started, selection stops here. onVideosDownloaded clicks the same
        // cell again once the files arrive, and by then the download icon is hidden.
        if(downloadSceneIfNeeded(pos))
            return;

        // visual effects
        for (View cellView : sceneCellViews)
            cellView.setAlpha(cellView == view ? 1 : 0.5f);

        if(scenes.get(pos) instanceof VideoScene)
            showSelectedCell(pos);

        // same scene as before, no action
        if (currentScene == scenes.get(pos))
            return;

        // stop playing
        if (currentScene != null) {
            // onCompleted stops the background music, resets the buttons and re-enables recorder
            // frames before the new scene is attached.
            currentScene.release();
            onCompleted(currentScene);
        }

        currentScene = scenes.get(pos);
        currentScene.attachTo(sceneView);

        if(currentScene instanceof VideoScene) {
            // Weak references keep the subtitle view from holding the project and clip alive.
            subtitleView.projectRef = new WeakReference<>(project);
            subtitleView.clipRef = new WeakReference<>(((VideoScene)currentScene).scene);
            subtitleView.setText(((VideoScene)currentScene).scene.content);
            if(webcamView != null)
                webcamView.setColorKey(((VideoScene)currentScene).scene.colorKey);
            playButton.setEnabled(((VideoScene)currentScene).isMediaValid());
            playButton.setVisibility(View.VISIBLE);
            stopPlayButton.setVisibility(View.INVISIBLE);

            recordButton.setEnabled(true);
            stopRecordButton.setVisibility(View.INVISIBLE);

            previewButton.setEnabled(true);
            saveButton.setEnabled(true);
        }
        else
            subtitleView.setText("");

        // Slides always start playing. Clips start only when recorded media already exists, since
        // otherwise there is nothing to play.
        if(!(currentScene instanceof VideoScene) || ((VideoScene)currentScene).isMediaValid())
            startPlayback();
    }

    /**
     * Runs when a scene finishes playing, through its weak listener, and when onSceneCellClicked
     * leaves a scene. Record is enabled only for clips, and play is enabled for slides and for
     * clips with valid media.
     */
    @Override
    public void onCompleted(BgmScene scene) {
        BgmScene.playBgm(null, false);
        runOnUiThread(() -> {
            playButton.setVisibility(View.VISIBLE);
            if(currentScene instanceof VideoScene)
                playButton.setEnabled(((VideoScene)currentScene).isMediaValid());
            else
                playButton.setEnabled(true);
            stopPlayButton.setVisibility(View.INVISIBLE);

            recordButton.setEnabled(currentScene instanceof VideoScene);
            recordButton.setVisibility(View.VISIBLE);
            stopRecordButton.setVisibility(View.INVISIBLE);

            previewButton.setEnabled(true);
            saveButton.setEnabled(true);
        });
        // This is set right away, not inside the posted block, so frames flow again before the
        // buttons are updated.
        if (webcamView != null)
            webcamView.framesEnabled = true;
    }

    /**
     * fileNames holds storage paths. The first clip whose video path is in the list is marked as
     * done and selected again. break limits this to one scene per download.
     */
    void onVideosDownloaded(ArrayList<String> fileNames) {
        Log.d("ASS", "VideoDownloaded: " + fileNames.toString());

        for(int i=0; i<scenes.size(); ++i) {
            if(scenes.get(i) instanceof VideoScene) {
                if(fileNames.contains(AppUtils.getStoragePath(((VideoScene) scenes.get(i)).videoPath))) {
                    checkIcons.get(i).setVisibility(View.VISIBLE);
                    downloadIcons.get(i).setVisibility(View.GONE);
                    onSceneCellClicked(sceneCellViews.get(i));
                    break;
                }
            }
        }
    }

    /**
     * Returns true and starts a download when the scene's download icon is visible, which
     * CheckUpdateTask sets for clips that changed on the server. The three requested names are the
     * video file name, the audio path file name, and that second name with stripExtension applied
     * and ".xml" added.
     */
    boolean downloadSceneIfNeeded(int sceneIndex) {
        if(downloadIcons.get(sceneIndex).getVisibility() == View.VISIBLE && scenes.get(sceneIndex) instanceof VideoScene) {
            VideoScene scene = (VideoScene) scenes.get(sceneIndex);

            if(progressDialog != null)
                progressDialog.dismiss();
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Updating this page. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();

            String mp4FileName = PathUtils.getFileName(scene.videoPath);
            String mp3FileName = PathUtils.getFileName(scene.audioPath);
            String xmlFileName = PathUtils.stripExtension(mp3FileName) + ".xml";
            VideoUploader videoUploader = new VideoUploader(this, AppUtils.getStoragePath(project.path), project.folderId);
            videoUploader.completionListener = new VideoUploader.CompletionListener() {
                @Override
                public void onCompleted(ArrayList<String> fileNames) {
                    // The dialog is cleared before onVideosDownloaded, which selects the cell
                    // again and may start another flow that checks progressDialog.
                    progressDialog.dismiss();
                    progressDialog = null;
                    onVideosDownloaded(fileNames);
                }
            };
            videoUploader.progressDialog = progressDialog;
            videoUploader.files = new String[]{mp4FileName, mp3FileName, xmlFileName};
            videoUploader.start();
            return true;
        }
        return false;
    }

    /**
     * Anyone may record in a project without a server id, and the owner may record any clip.
     * Otherwise only the user whose username matches the clip's first character may record,
     * compared case-insensitively. A clip with no characters is refused.
     */
    boolean canRecordScene(VideoScene scene) {
        if(!project.hasServerId())
            return true;

        if(project.isOwner())
            return true;

        // scene.scene.characters : those who act in this clip
        if (scene.scene.characters.size() == 0)
            return false;

        ImageItem actor = scene.scene.characters.get(0);

        return Session.getInstance().currentUser.username.equalsIgnoreCase(actor.username);
    }

    /**
     * Builds the scene list: one VideoScene per story clip, named "1", "2" and so on, then each
     * cutscene's slide placed right after its clip. Each scene then gets a weak listener back to
     * this activity.
     */
    void rebuildScenes() {
        if(scenes!=null)
            scenes.clear();

        scenes = new ArrayList<BgmScene>();

        int clipNumber = 0;

        // 1. video clips only
        for (Scene clip : project.story.scenes) {
            VideoScene scene = new VideoScene(clip, false);
            scene.videoPath = project.getVideoPath(clip);
            scene.audioPath = project.getXmlPath(clip);
            scene.sceneName = ""+(++clipNumber);
            scenes.add(scene);
        }

        // 2. video slides
        int slideCount = 0;
        for (int i=0; i<project.story.cutscenes.size(); ++i) {
            Cutscene cutscene = project.story.cutscenes.get(i);
            String path = project.story.resolvePath(cutscene.relativePath);
            VideoSlide scene = new VideoSlide(AppUtils.getStoragePath(path));
            scene.sceneName = cutscene.title;
            int index = project.story.scenes.indexOf(cutscene.scene);

            // insert after clip
            scenes.add(index+1+slideCount, scene);

            ++slideCount;
        }

        // callbacks
        for(BgmScene scene : scenes)
            scene.listener = new WeakReference<>(this);

    }

    /**
     * Cancels running fades and hides every highlight, resetting each one's alpha to 1 first. It
     * then fades in only the chosen highlight over 1000 ms, so a fade cut short cannot leave
     * another highlight half visible.
     */
    void showSelectedCell(int pos) {
        View view = selectedCellViews.get(pos);

        view.animate().cancel();
        for (View cellView : selectedCellViews) {
            cellView.animate().cancel();
            cellView.setAlpha(1);
            cellView.setVisibility(View.GONE);
        }

        view.setVisibility(View.VISIBLE);

        view.setAlpha(0);
        view.animate().alpha(1).setDuration(1000);
    }

    /**
     * Opens PreviewActivity. The downloaded file list isn't passed on.
     */
    void openPreview(ArrayList<String> downloadedFiles) {
        startActivity(new Intent(this, PreviewActivity.class));
    }


    // same list (highlight/dim out)
    void refreshSceneViews() {
        if (sceneCellViews == null) {
            sceneCellViews = new ArrayList<>();
            selectedCellViews = new ArrayList<>();
        } else {
            sceneScroller.removeAllViews();
            sceneCellViews.clear();
            selectedCellViews.clear();
        }

        // New icon lists replace the old ones on every refresh. CheckUpdateTask and resetControls
        // index into whichever lists are current.
        checkIcons = new ArrayList<>();
        downloadIcons = new ArrayList<>();

        // insert new set
        for (final BgmScene scene : scenes) {
            View cellView = getLayoutInflater().inflate(R.layout.cell_scene, sceneScroller, false);
            sceneScroller.addView(cellView);
            sceneCellViews.add(cellView);
            cellView.setClickable(true);
            cellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSceneCellClicked(v);
                }
            });

            selectedCellViews.add(cellView.findViewById(R.id.cell_scene_view_selected));

            if (scene instanceof VideoScene) {
                TextView sceneNumber = cellView.findViewById(R.id.cell_scene_text_id);
                sceneNumber.setText(scene.sceneName);

                ImageView sceneView = cellView.findViewById(R.id.cell_scene_image_character);
                sceneView.setImageBitmap(scene.getThumbnail());

                ImageView actorView = cellView.findViewById(R.id.cell_scene_image_actor);
                Scene clip = ((VideoScene) scene).scene;
                // The actor photo comes from the project's local photo file if it exists, then
                // from a session member found by username, then the default drawable. This happens
                // only when the first character has a full name. A username with no matching
                // member leaves the view unchanged.
                if (clip.characters.size() > 0) {
                    ImageItem item = clip.characters.get(0);

                    if (item.fullName != null) {
                        String portraitPath = project.getPhotoPath(item);
                        if (AppUtils.storageFileExists(portraitPath)) {
                            actorView.setImageBitmap(BitmapFactory.decodeFile(AppUtils.getStoragePath(portraitPath)));
                        } else if (item.username != null) {
                            Member member = Session.getInstance().findUserByUsername(item.username);
                            if (member != null) {
                                member.showOn(actorView);
                            }
                        } else {
                            actorView.setImageResource(R.drawable.default_photo);
                        }
                    }

                    TextView actorName = cellView.findViewById(R.id.cell_scene_text_actor);
                    actorName.setText(item.fullName);

                    TextView roleName = cellView.findViewById(R.id.cell_scene_text_character);
                    roleName.setText("as " + item.name);
                }

                ImageView check = cellView.findViewById(R.id.cell_scene_image_check);
                // The check shows when recorded media is valid. The download icon starts hidden
                // until CheckUpdateTask finds a remote change.
                check.setVisibility(((VideoScene) scene).isMediaValid() ? View.VISIBLE : View.INVISIBLE);

                checkIcons.add(check);

                ImageView download = cellView.findViewById(R.id.cell_scene_image_download);
                download.setVisibility(View.INVISIBLE);
                downloadIcons.add(download);
            } else {
                checkIcons.add(new ImageView(this));
                downloadIcons.add(new ImageView(this));
            }
        }

        if (emptyLabel != null)
            sceneScroller.removeView(emptyLabel);
    }

    /**
     * Prepares a take: it needs the recorder, no take in progress, a clip as the current scene,
     * and the right role. It pauses playback and switches the buttons to the recording layout. The
     * actual recording starts later, in onCountdownFinished.
     */
    void startRecording() {
        if(webcamView == null)
            return;

        // already recording
        if (webcamView.recording)
            return;

        if(!(currentScene instanceof VideoScene))
            return;

        // A refused role gets a toast and the buzz sound, and the buttons are left unchanged.
        if(!canRecordScene((VideoScene)currentScene)) {
            Toast.makeText(this, "This is not your role.", Toast.LENGTH_LONG).show();
            soundPool.play(buzzSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
            return;
        }

        Log.d("TAG", "Start record!");
        currentScene.pause();

        // reset ui
        webcamView.framesEnabled = true;

        playButton.setVisibility(View.VISIBLE);
        playButton.setEnabled(false);

        stopPlayButton.setVisibility(View.INVISIBLE);

        recordButton.setVisibility(View.INVISIBLE);

        stopRecordButton.setVisibility(View.VISIBLE);

        previewButton.setEnabled(false);
        saveButton.setEnabled(false);

        showRecordFragment();
    }

    /**
     * Adds a fresh countdown fragment to the fragment container. The fragment reports back through
     * onCountdownFinished.
     */
    void showRecordFragment() {
        CountdownFragment countdown = CountdownFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, countdown)
                .commit();
    }

    /**
     * Removes whatever fragment is in the container, then records into the current clip's video
     * and XML storage paths. It casts currentScene to VideoScene, relying on startRecording having
     * checked the type.
     */
    @Override
    public void onCountdownFinished() {
        Fragment countdown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (countdown != null)
            getSupportFragmentManager().beginTransaction()
                    .remove(countdown)
                    .commit();

        Scene clip = ((VideoScene)currentScene).scene;
        webcamView.startRecording(AppUtils.getStoragePath(project.getVideoPath(clip)), AppUtils.getStoragePath(project.getXmlPath(clip)));
    }

    /**
     * Disables every control, including record. resetControls re-enables them once the recorder
     * reports the take is finished. onPause also calls this when nothing is recording.
     */
    void stopRecording() {
        playButton.setVisibility(View.VISIBLE);
        playButton.setEnabled(false);

        stopPlayButton.setVisibility(View.INVISIBLE);

        recordButton.setEnabled(false);
        recordButton.setVisibility(View.VISIBLE);

        stopRecordButton.setVisibility(View.INVISIBLE);

        previewButton.setEnabled(false);
        saveButton.setEnabled(false);

        webcamView.stopRecording();
    }

    /**
     * Switches the buttons to the playing layout and turns off recorder frames so that only the
     * scene's own frames reach onFrame. onCompleted restores the controls when the scene ends.
     */
    void startPlayback() {
        Log.d("Record", "Start playback!");
        playButton.setVisibility(View.INVISIBLE);
        stopPlayButton.setVisibility(View.VISIBLE);
        stopPlayButton.setEnabled(true);

        recordButton.setEnabled(false);
        recordButton.setVisibility(View.VISIBLE);
        stopRecordButton.setVisibility(View.INVISIBLE);

        previewButton.setEnabled(false);
        saveButton.setEnabled(false);

        webcamView.framesEnabled = false;
        currentScene.resume();
    }

    void stopPlayback() {
        if (currentScene != null)
            currentScene.pause();
    }

    /**
     * Plays the clip's default audio. Slides are ignored.
     */
    void listenCurrent() {
        if(currentScene instanceof VideoScene)
            ((VideoScene)currentScene).playDefault();
    }

    void listenSubtitle() {
        // selectedLanguage = "EN" / "ZH": the scene's audio in the story's "<storyId> <lang>" folder
        if(currentScene instanceof VideoScene)
            ((VideoScene)currentScene).playSound(project.story.storyId + " " + selectedLanguage + "/" + ((VideoScene)currentScene).scene.audio);
    }

    /**
     * Set by onSaveClicked during a take and run once by resetControls when the take ends.
     */
    Runnable pendingSaveAction;

    /**
     * Saving during a take is deferred: the save is queued and the take stopped, and resetControls
     * runs it afterwards. The weak reference keeps the queued action from holding this activity
     * alive.
     */
    void onSaveClicked() {
        if(webcamView.recording) {
            // wait until recording finishes
            WeakReference<RecordActivity> ref = new WeakReference<>(this);
            pendingSaveAction = new Runnable() {
                @Override
                public void run() {
                    if(ref.get()!=null)
                        ref.get().saveProject();
                }
            };

            stopRecording();
        }
        else
            saveProject();
    }

    /**
     * A project without a server id is first confirmed with a dialog, then converted and synced. A
     * project that already has one is synced directly.
     */
    void saveProject() {
        if (!project.hasServerId()) {
            // offline -> online exporting!
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.save_project_offline)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            convertAndSync();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            syncToCloud();
        }
    }

    /**
     * Creates a server project in the background, then converts the local project to it and makes
     * the result current. On success the scenes are rebuilt and the content is synced. On failure
     * an error dialog lets the user retry the whole conversion.
     */
    void convertAndSync() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(RecordActivity.this);
        progressDialog.setTitle("Converting project...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new AsyncTask<Project, Void, Project>() {

            @Override
            protected Project doInBackground(Project... managedProjects) {
                Project converted;
                Project managedProject = managedProjects[0];

                // The name is the user's full name, then " - ", then the current time in UTC
                // formatted as day, short month, year and (hour:minute).
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy (HH:mm)");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String name = Session.getInstance().currentUser.fullName + " - " + dateFormat.format(new Date());
                String path = project.story.storyId + ".xml";

                ProjectInfo projectInfo;
                projectInfo = ProjectService.getInstance().createProject(name, path);

                // A failed creation yields null, and onConverted then shows the service message
                // with a Retry button.
                if(projectInfo == null)
                    return null;
                else {
                    // The project field is replaced on the background thread, before onConverted
                    // runs on the UI thread.
                    converted = ProjectManager.getInstance().convertProject(project, projectInfo);
                    ProjectManager.setCurrent(converted);
                    project = converted;

                    // Later network calls go to the converted project's server.
                    Network.setBaseUrl(converted.server);

                    ProjectService.getInstance().updateCharacters(project);
                }

                return converted;
            }

            protected void onConverted(Project converted) {
                Log.d("ASS", "Sync done!");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (converted != null) {
                    // rebuild the scenes of the converted project
                    rebuildScenes();

                    // sync contents
                    syncToCloud();
                } else {
                    new AlertDialog.Builder(RecordActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(ProjectService.getInstance().getError())
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    convertAndSync();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            @Override
            protected void onPostExecute(Project converted) {
                onConverted(converted);
            }
        }.execute(project);
    }

    /**
     * Shows a progress dialog, creates a VideoUploader for the project's storage folder on a
     * background thread, and calls start on it. The dialog is dismissed once uploadInBackground
     * returns. Unlike the download and check flows, files is not set here.
     */
    void syncToCloud() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(RecordActivity.this);
        progressDialog.setTitle(R.string.saving_cloud);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();


        new AsyncTask<Project, Void, Void> () {
            protected Void uploadInBackground(Project... projects) {
                Project project = projects[0];
                Log.d("ASS", "Path = " + project.path);
                Log.d("ASS", "Path = " + project.folderId);
                VideoUploader videoUploader = new VideoUploader(RecordActivity.this, AppUtils.getStoragePath(project.path), project.folderId);
                videoUploader.progressDialog = progressDialog;
                videoUploader.start();

                return null;
            }

            protected void onUploaded(Void v) {
                Log.d("ASS", "Sync done!");
                progressDialog.dismiss();
                progressDialog = null;
            }

            @Override
            protected Void doInBackground(Project... params) {
                return uploadInBackground(params);
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                onUploaded(aVoid);
            }
        }.execute(project);
    }

    /**
     * Serves the preview button. A project with a server id is run through a VideoUploader before
     * the preview opens. An offline project goes straight to the preview.
     */
    void updateProject() {
        if (project.hasServerId()) {
            if(progressDialog != null)
                progressDialog.dismiss();
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Updating this project. Please wait...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();

            VideoUploader videoUploader = new VideoUploader(this, AppUtils.getStoragePath(project.path), project.folderId);
            videoUploader.completionListener = new VideoUploader.CompletionListener() {
                @Override
                public void onCompleted(ArrayList<String> fileNames) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    openPreview(fileNames);
                }
            };
            videoUploader.progressDialog = progressDialog;
            videoUploader.start();
        } else {
            openPreview(null);
        }
    }

    /**
     * Wires up the views and buttons, creates the recorder and subtitle views in code, picks the
     * subtitle audio language, and loads the buzz sound. The scene list itself is built in
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        project = ProjectManager.getCurrent();

        setHeaderTitle(project.story.name);
        sceneScroller = this.findViewById(R.id.view_scenepicker);
        sceneView = this.findViewById(R.id.view_scene);

        RelativeLayout webcamContainer = this.findViewById(R.id.view_webcam1);

        webcamView = new StrokeRecorder(this, this);
        webcamContainer.addView(webcamView);
        // The layout params exist only after addView, and they are RelativeLayout params because
        // the container is a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webcamView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        webcamSnapshot = this.findViewById(R.id.view_webcam2);

        recordButton = this.findViewById(R.id.button_record);
        stopRecordButton = this.findViewById(R.id.button_stoprecord);
        playButton = this.findViewById(R.id.button_play);
        stopPlayButton = this.findViewById(R.id.button_stopplay);
        previewButton = this.findViewById(R.id.button_preview);

        // ui
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startRecording();
            }
        });
        stopRecordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });
        stopPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateProject();
            }
        });

        ImageButton listenButton = this.findViewById(R.id.button_listen);
        listenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listenCurrent();
            }
        });

        // subtitles
        final ImageButton listenSubtitleButton = this.findViewById(R.id.button_listen2);
        listenSubtitleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listenSubtitle();
            }
        });

        // custom subtitle view fills the content frame
        FrameLayout frameLayout = findViewById(R.id.frame_content);
        subtitleView = new RichTextView(this);
        frameLayout.addView(subtitleView);
        // As with the recorder, the size is set through the params the frame layout gave the view
        // when it was added.
        subtitleView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        subtitleView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        chineseView = findViewById(R.id.record_view_chinese);
        subtitleView.setChineseView(chineseView);
        chineseView.setVisibility(View.GONE);

        saveButton = this.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
        // The save button's parent is hidden, so its whole container disappears when the session
        // needs a login.
        if(Session.getInstance().needsLogin())
            ((View)saveButton.getParent()).setVisibility(View.INVISIBLE);

        // autofill language if available
        selectedLanguage = null;
        // "ZH" is checked before "EN", so when both audio folders exist, ZH is chosen.
        for(String lang : new String[]{"ZH", "EN"}) {
            if(AppUtils.storageFileExists(project.story.getAudioPrefix() + " " + lang)) {
                selectedLanguage = lang;
                break;
            }
        }
        if(selectedLanguage == null) {
            listenSubtitleButton.setVisibility(View.GONE);
        }
        else if(selectedLanguage.equals("ZH")) {
            listenSubtitleButton.setBackgroundResource(R.drawable.button_audio_zh);
        }
        else {
            listenSubtitleButton.setBackgroundResource(R.drawable.button_audio_en);
        }
        // A story without audio hides both listen buttons, whatever language was found.
        if (!project.story.hasAudio) {
            listenButton.setVisibility(View.GONE);
            listenSubtitleButton.setVisibility(View.GONE);
        }

        soundPool = new SoundPool.Builder().build();
        buzzSoundId = soundPool.load(this, R.raw.buzz, 1);
    }

    @Override
    public void onDestroy() {
        Log.d("ASS", "Record onDestroy");
        super.onDestroy();

        // The pool is released and the field cleared, since SoundPool holds native resources.
        if(soundPool != null)
            soundPool.release();
        soundPool = null;
    }

    /**
     * Stops the camera and frames, then stops recording and playback so nothing keeps running in
     * the background. stopRecording runs even when no take is active.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("ASS", "Record onPause");

        if(webcamView != null) {
            webcamView.framesEnabled = false;
            webcamView.stopCamera();
        }

        stopRecording();
        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The camera restarts on every resume because onStop and onPause stop it.
        if(webcamView != null) {
            webcamView.startCamera();
            webcamView.framesEnabled = true;
        }
    }

    /**
     * Rebuilds scenes on every start and cancels any earlier update check. Cell building is posted
     * to sceneView so it runs after the layout pass. The first cell is then selected, and for
     * online projects a new check loop begins.
     */
    @Override
    public void onStart() {
        Log.d("ASS", "Record onStart");
        super.onStart();
        rebuildScenes();

        if(updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }

        // build the scene list after the layout pass
        sceneView.post(new Runnable() {
            @Override
            public void run() {
                refreshSceneViews();

                // autofill: select 1st scene
                if(sceneCellViews.size()>0)
                    onSceneCellClicked(sceneCellViews.get(0));

                if(project.hasServerId()) {
                    updateTask = new CheckUpdateTask();
                    updateTask.execute(project);
                }
            }
        });
    }

    @Override
    public void onStop() {
        Log.d("ASS", "Record onStop");

        if(webcamView != null) {
            webcamView.framesEnabled = false;
            webcamView.stopCamera();
        }

        // The delayed rerun in onChecked tests isCancelled on this same task, so cancelling it
        // here ends the 30-second loop.
        if(updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }

        // The scene is released here. Without a current scene, the first selection after onStart
        // is not taken as a repeat of the old scene, and the stale scene is not released or
        // completed again.
        if (currentScene != null)
            currentScene.release();
        currentScene = null;
        super.onStop();
    }

    /**
     * The update check currently running or most recently finished. It is null after onStart
     * cancels it and after onStop.
     */
    private CheckUpdateTask updateTask;
    /**
     * Asks a VideoUploader for remote changes in the background and returns its change table, or
     * null when an exception occurs. On the UI thread, onChecked marks changed clips for download
     * and schedules the next check.
     */
    private class CheckUpdateTask extends AsyncTask<Project, Void, Hashtable<String, ArrayList<String>>> {
        protected Hashtable<String, ArrayList<String>> checkInBackground(Project... projects) {
            try {
                Log.d("ASS", "CheckUpdate!");
                Project project = projects[0];
                VideoUploader videoUploader = new VideoUploader(RecordActivity.this, AppUtils.getStoragePath(project.path), project.folderId);
                videoUploader.files = new String[]{"mp4"};
                videoUploader.checkRemote();
                return videoUploader.getChanges();
            }
            catch(Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void onChecked(Hashtable<String, ArrayList<String>> result) {
            if(result != null) {
                Log.d("ASS", "To download: " + result.toString());
                // icon lists hold one entry per scene, slides included
                for(int i=0; i<scenes.size(); ++i) {
                    if(!(scenes.get(i) instanceof VideoScene)) {
                        continue;
                    }
                    VideoScene scene = (VideoScene) scenes.get(i);
                    Log.d("ASS", "Check " + AppUtils.getStoragePath(scene.videoPath));
                    // A clip counts as out of date when the change table's "path" list contains
                    // its full storage video path. Slides are skipped, because their icons are
                    // only placeholders.
                    if (result.containsKey("path") && result.get("path").contains(AppUtils.getStoragePath(scene.videoPath))) {
                        // out-dated, need to re-download
                        Log.d("ASS", "Scene " + i + " dirty");
                        checkIcons.get(i).setVisibility(View.GONE);
                        downloadIcons.get(i).setVisibility(View.VISIBLE);
                    } else {
                        // no need to download
                        Log.d("ASS", "Scene " + i + " not dirty");
                        checkIcons.get(i).setVisibility(scene.isMediaValid() ? View.VISIBLE : View.GONE);
                        downloadIcons.get(i).setVisibility(View.GONE);
                    }
                }
            }
            // The Handler is created in onPostExecute on the UI thread, so the next check starts
            // there 30000 ms later. This happens even after a failed check that returned null.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isCancelled()) {
                        updateTask = new CheckUpdateTask();
                        updateTask.execute(project);
                    }
                    else
                        Log.d("ASS", "Cancelled!");
                }
            }, 30000);
        }

        @Override
        protected Hashtable<String, ArrayList<String>> doInBackground(Project... params) {
            return checkInBackground(params);
        }

        @Override
        protected void onPostExecute(Hashtable<String, ArrayList<String>> result) {
            onChecked(result);
        }
    }
}
