/*
 * Shows one story's detail page: its thumbnail, synopsis, a grid of character images, and buttons
 * for the act, spell, listen or teach, speak and tell actions. Each button except tell goes
 * through performAction, which stores the request as pendingAction. For anonymous sessions the
 * request runs at once. Otherwise a progress dialog is shown while story.downloadStoryList runs,
 * and the Story2 callbacks onStoryReady or onStoryNotFound close the dialog and run the request.
 * The speak action finds or creates a speak project, uploads its videos when online, syncs it and
 * hands it to the host through finishSpeak. setStory must be called before onResume, because
 * onResume both registers this fragment as the story's listener and refreshes the buttons.
 */
package fragments;

import activity.MainActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectManager;
import app.project.ProjectService;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.ImageItem;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.StoryEntry;
import com.beltato.moooplus.Story2;

import upload.ProgressHolder;
import upload.VideoUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Acts as the Story2 listener so download results come back to this fragment, and as a
 * FragmentCallback whose proceed step does nothing.
 */
public class StoryInfoFragment extends androidx.fragment.app.Fragment implements Story2.StoryListener, FragmentCallback {

    /**
     * Callbacks that the host activity implements. onAttach picks them up only when the context
     * implements this interface.
     */
    public interface StoryInfoListener {
        void onStoryReady(Story2 story, ProjectInfo info);
        void onSpellRequested(StoryEntry entry);
        void onListenRequested(StoryEntry entry);
        void onTellRequested(Story2 story);
        void onTeachRequested(StoryEntry entry, int storyId);
        void onSpeakReady(Project project);
        /**
         * Takes a norvibex.Project, the project type loaded by syncSpeakProject, not the
         * app.project.Project passed to onSpeakReady.
         */
        void onSpeakFinished(norvibex.Project project);
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached; the
     * pending action and finishSpeak check for that before calling it.
     */
    private StoryInfoListener listener;

    /**
     * Set only through setStory; the button refresh and every action read it without a null check.
     */
    private Story2 story;
    View rootView;
    private Button actButton;
    private Button spellButton;
    private Button listenButton;
    private Button speakButton;
    private Button tellButton;
    private TextView charactersLabel;
    private ImageView thumbnail;
    private View buttonsView;
    private View lockedView;
    /**
     * One dialog shared by the story download and the speak project upload. onStoryReady, onPause
     * and finishSpeak dismiss it and set it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * The most recently requested action. It stays set after it runs, so each later onStoryReady
     * call runs the same action again.
     */
    private Runnable pendingAction;

    /**
     * The arguments bundle stays empty; the story is supplied afterwards through setStory.
     */
    public static StoryInfoFragment newInstance() {
        StoryInfoFragment fragment = new StoryInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_storyinfo, container, false);
        thumbnail = rootView.findViewById(R.id.image_thumbnail);
        buttonsView = rootView.findViewById(R.id.view_buttons);
        lockedView = rootView.findViewById(R.id.story_view_locked);
        charactersLabel = rootView.findViewById(R.id.text_characters);
        actButton = rootView.findViewById(R.id.button_act);
        actButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction("act");
            }
        });
        spellButton = rootView.findViewById(R.id.button_spell);
        spellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction("spell");
            }
        });
        speakButton = rootView.findViewById(R.id.button_speak);
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction("speak");
            }
        });
        // Verified users get the teach button in the listen slot. listenButton then refers to
        // button_teach, and the "listen" action is routed to onTeachRequested.
        if (Session.getInstance().isVerified()) {
            rootView.findViewById(R.id.view_listen).setVisibility(View.GONE);
            listenButton = rootView.findViewById(R.id.button_teach);
        }
        else {
            rootView.findViewById(R.id.view_teach).setVisibility(View.GONE);
            listenButton = rootView.findViewById(R.id.button_listen);
        }
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction("listen");
            }
        });
        tellButton = rootView.findViewById(R.id.button_tell);
        tellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes straight to the listener, with no download or availability check.
                listener.onTellRequested(story);
            }
        });
        return rootView;
    }

    /**
     * Required by FragmentCallback and left empty, which matches canProceed always returning
     * false.
     */
    @Override
    public void proceed() {
    }

    @Override
    public boolean canProceed() {
        return false;
    }

    /**
     * Re-registers the story listener because onPause removes it. It then refreshes the buttons,
     * which needs the views from onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        if (story != null) {
            story.setListener(this);
            updateActionButtons();
        }
    }

    /**
     * Called by Story2 after a download, and directly by performAction with null for anonymous
     * sessions; the argument is not used.
     */
    @Override
    public void onStoryReady(Story2 story) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (pendingAction != null)
            pendingAction.run();
    }

    /**
     * Handled the same as success. The pending action then finds no usable entry and shows the
     * alert itself.
     */
    @Override
    public void onStoryNotFound(Story2 story) {
        onStoryReady(story);
    }

    /**
     * story must be non-null. The views are not refreshed here; onResume does that while a story is set.
     */
    public void setStory(Story2 story) {
        this.story = story;
        this.story.setListener(this);
    }

    /**
     * Works in two stages. Features decide which button rows are visible. Features, plus per-entry
     * availability for anonymous users, decide which buttons are enabled. Example: the features
     * hold "book" and "act", the user is anonymous, and the matching entry has listen but not act.
     * Then both rows are visible, listen is enabled at full opacity, and act is disabled at half
     * opacity.
     */
    private void updateActionButtons() {
        Log.d("STORY", "Current preview = " + story.features.toString());
        // Feature keys differ from action names: "book" controls listen and "Games" controls spell.
        boolean listen = story.features.contains("book");
        boolean spell = story.features.contains("Games");
        boolean act = story.features.contains("act");
        boolean speak = story.features.contains("speak");
        MainActivity.instance.refresh();
        ((ViewGroup)actButton.getParent()).setVisibility(act ? View.VISIBLE : View.GONE);
        ((ViewGroup)speakButton.getParent()).setVisibility(speak ? View.VISIBLE : View.GONE);
        ((ViewGroup)spellButton.getParent()).setVisibility(spell ? View.VISIBLE : View.GONE);
        ((ViewGroup)listenButton.getParent()).setVisibility(listen ? View.VISIBLE : View.GONE);

        if (Session.getInstance().isAnonymous()) {
            // In anonymous case, make sure this user has access
            StoryEntry entry = story.findMatchingEntry();
            if (entry != null) {
                listen = listen && entry.isComponentAvailable("listen");
                spell = spell && entry.isComponentAvailable("spell");
                act = act && entry.isComponentAvailable("act");
                speak = speak && entry.isComponentAvailable("speak");
            }
            else {
                listen = spell = act = speak = false;
            }
        }
        actButton.setEnabled(act);
        actButton.setAlpha(act ? 1 : 0.5f);
        speakButton.setEnabled(speak);
        speakButton.setAlpha(speak ? 1 : 0.5f);
        spellButton.setEnabled(spell);
        spellButton.setAlpha(spell ? 1 : 0.5f);
        listenButton.setEnabled(listen);
        listenButton.setAlpha(listen ? 1 : 0.5f);

        // A locked story shows the locked view. The buttons view keeps whatever visibility it
        // already had.
        if (story.locked) {
            lockedView.setVisibility(View.VISIBLE);
        }
        else {
            buttonsView.setVisibility(View.VISIBLE);
            lockedView.setVisibility(View.GONE);
        }

        story.loadThumbnail(thumbnail);
        ((TextView)rootView.findViewById(R.id.text_synopsis)).setText(story.synopsis);

        // Uses act after the anonymous check, so the character grid is hidden whenever the act
        // button is disabled.
        if (act) {
            charactersLabel.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_characters).setVisibility(View.VISIBLE);
        }
        else {
            charactersLabel.setVisibility(View.GONE);
            rootView.findViewById(R.id.view_characters).setVisibility(View.GONE);
        }

        // Posted to the thumbnail so the grid is built after layout. Before that, getWidth returns
        // 0 and the tile width would come out negative.
        thumbnail.post(new Runnable() {
            @Override
            public void run() {
                layoutCharacters();
            }
        });
    }

    /**
     * Gap in pixels between character tiles, both across and down.
     */
    private static final int CHAR_MARGIN = 30;
    /**
     * Clears the previous tiles so repeated refreshes don't stack duplicates. Tile width is one
     * quarter of the thumbnail width less three gaps. Example: a 690-pixel thumbnail gives (690 −
     * 90) / 4 = 150, so tile 5 lands in column 1, row 1, at left 180 and top 180.
     */
    private void layoutCharacters() {
        RelativeLayout rel = rootView.findViewById(R.id.view_characters);
        rel.removeAllViews();

        // Lay out the characters in a grid of four per row
        int width = (thumbnail.getWidth() - 3 * CHAR_MARGIN) / 4;
        Log.d("ASS", "Width = " + width);

        // Uses the plural label only for two or more characters; zero or one character uses the
        // singular.
        charactersLabel.setText(story.characters.size() > 1 ? R.string.characters : R.string.character);

        int idx = 0;
        for (ImageItem image : story.characters) {
            ImageView view = new ImageView(getActivity());
            view.setBackground(getResources().getDrawable(R.drawable.border_black_white_2dp));
            rel.addView(view);
            // After addView with no parameters, the RelativeLayout has given the view its own
            // default LayoutParams, so this cast holds.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.width = width;
            params.height = width;
            params.leftMargin = (idx % 4) * (width + CHAR_MARGIN);
            params.topMargin = (idx / 4) * (width + CHAR_MARGIN);

            image.showInto(view);

            idx++;
        }
    }

    private void performAction(final String action)
    {
        // Reads story.entry only when it runs, after the download or the anonymous lookup has
        // filled it. The "listen" name is also the availability key for teach.
        pendingAction = new Runnable() {
            @Override
            public void run() {
                StoryEntry entry = story.entry;
                // A missing entry or an unavailable component shows the alert. A null listener
                // silently drops the action.
                if (entry != null && entry.isComponentAvailable(action)) {
                    if (listener != null) {
                        if (action.equals("act")) {
                            Network.logStory("act", story.id);
                            launchActivity();
                        } else if (action.equals("spell")) {
                            Network.logStory("spell", story.id);
                            listener.onSpellRequested(entry);
                        } else if (action.equals("listen")) {
                            if (Session.getInstance().isVerified()) {
                                Network.logStory("teach", story.id);
                                listener.onTeachRequested(entry, story.id);
                            }
                            else {
                                Network.logStory("listen", story.id);
                                listener.onListenRequested(entry);
                            }
                        } else if (action.equals("speak")) {
                            fetchSpeakProject(entry);
                        }
                    }
                }
                else {
                    Log.d("Story", "Story null!");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.alert).setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).setMessage("Story data has not been downloaded. Please try again.").show();
                }
            }
        };

        // Anonymous users skip the download. The entry comes from the local match, and the pending
        // action runs right away.
        if (Session.getInstance().isAnonymous()) {
            story.entry = story.findMatchingEntry();
            onStoryReady(null);
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Picks the download message from the action name. Any other name gets the default
        // message.
        progressDialog.setMessage(action.equals("act") ? getString(R.string.download_act) : (action.equals("spell") ? getString(R.string.download_spell) : (action.equals("listen") ? getString(R.string.download_listen) : (action.equals("speak") ? getString(R.string.download_speak) : getString(R.string.download_default)))));
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();
        ProgressHolder.getInstance().dialog = progressDialog;

        // The result arrives through onStoryReady or onStoryNotFound only while this fragment is
        // the story's listener. If the fragment is paused first, onPause removes the listener and
        // dismisses the dialog.
        story.downloadStoryList(getContext(), action);
    }

    /**
     * For the act action, a session that needs a login opens a local project through
     * finishActivity. Otherwise the host gets the story with no project info.
     */
    private void launchActivity() {
        if (Session.getInstance().needsLogin())
            finishActivity();
        else
            listener.onStoryReady(story, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StoryInfoListener)
            this.listener = (StoryInfoListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Nullify any activity references
        listener = null;
    }

    /**
     * Drops the view references and the thumbnail bitmap so they can be freed while the fragment
     * itself lives on.
     */
    @Override
    public void onDestroyView() {
        thumbnail.setImageBitmap(null);
        thumbnail = null;
        rootView = null;
        buttonsView = null;
        lockedView = null;
        actButton = null;
        spellButton = null;
        listenButton = null;
        speakButton = null;
        tellButton = null;
        super.onDestroyView();
    }

    /**
     * Stops story callbacks from reaching a paused fragment and closes any open dialog so its
     * window is not left showing.
     */
    @Override
    public void onPause()
    {
        if (story != null)
            story.setListener(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("ASS", "DESTROY");
    }

    ////===========================================================================================
    //// Speak Actions
    ////===========================================================================================
    private ProjectInfo findExistingProject(StoryEntry entry)
    {
        ArrayList<ProjectInfo> list = ProjectService.getInstance().listProjects();
        String nameKey = entry.storyId + " - Speak";
        String pathKey = entry.storyId + ".xml";
        Log.d("ASS", "Name key = " + nameKey);
        Log.d("ASS", "Path key = " + pathKey);
        for (ProjectInfo info : list) {
            Log.d("ASS", "Name val = " + info.name);
            Log.d("ASS", "Path val = " + info.storyFile);
            if (info.name.equals(nameKey) && info.storyFile.equals(pathKey)) {
                Log.d("ASS", "Found existing " + nameKey);
                return info;
            }
        }
        return null;
    }

    /**
     * Creates the speak project, then casts the entry's first character to the project's owner.
     * The entry therefore needs at least one character, or get(0) throws.
     */
    private ProjectInfo createSpeakProject(StoryEntry entry)
    {
        String nameKey = entry.storyId + " - Speak";
        String pathKey = entry.storyId + ".xml";

        Log.d("ASS", "Create new " + nameKey);
        ProjectInfo info = ProjectService.getInstance().createProject(nameKey, pathKey);
        // Null when the server made no project.
        if (info == null) return null;
        Hashtable<String, String> casting = new Hashtable<String, String>();
        casting.put(entry.characters.get(0).name, info.owner);
        ProjectService.getInstance().uploadCasting(info.id, casting);
        return info;
    }

    /**
     * Opens or creates a local project named by the story id and saves it before re-enumerating,
     * so the project list includes it. It then loads its castings.
     */
    private Project openSpeakProject(String storyId, StoryEntry entry)
    {
        Project project = ProjectManager.getInstance().openOrCreateProject(storyId, entry, null);
        project.save();

        Log.d("ASS", "Name = " + project.name);
        Log.d("ASS", "Path = " + project.path);

        ProjectManager.getInstance().enumerateProjects();
        project.loadCastings();
        return project;
    }

    /**
     * Also points Network at the project's server, so later network calls for this project go
     * there.
     */
    private Project attachProject(ProjectInfo info, StoryEntry entry)
    {
        // Load the project for this info and make it the current one
        Project project = ProjectManager.getInstance().loadProject(info);
        project.story = entry;
        ProjectManager.setCurrent(project);
        Network.setBaseUrl(project.server);
        return project;
    }

    /**
     * Looks up a local project by name only, using the same "<storyId> - Speak" name as the server
     * project.
     */
    private Project findSpeakProject(StoryEntry entry)
    {
        String name = entry.storyId + " - Speak";
        return ProjectManager.getInstance().findProject(name);
    }

    /**
     * For sessions that need a login: creates a local speak project, makes it current and clears
     * the network base URL.
     */
    private void createOfflineSpeak(StoryEntry entry)
    {
        String name = entry.storyId + " - Speak";
        Project project = ProjectManager.getInstance().openOrCreateProject(name, entry, "");
        ProjectManager.setCurrent(project);
        Network.setBaseUrl(null);
        Log.d("ASS", "Create offline speak at " + project.path);
    }

    /**
     * Uses story.entry, so it must only run after performAction or the download has set that
     * entry.
     */
    private void finishActivity()
    {
        Project project = openSpeakProject(String.valueOf(story.id), story.entry);
        listener.onSpeakReady(project);
    }

    /**
     * Offline sessions sync the local project at once. Online sessions first find or create a
     * server project off the main thread, upload its videos, and sync when the upload completes.
     */
    private void fetchSpeakProject(StoryEntry entry) {
        if (Session.getInstance().needsLogin()) {
            createOfflineSpeak(entry);
            syncSpeakProject();
        }
        else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.download_project));
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // doInBackground runs off the main thread; onPostExecute runs back on the main thread,
            // where the uploader and dialogs are created.
            new AsyncTask<StoryEntry, Void, Project>() {
                @Override
                protected Project doInBackground(StoryEntry... entries) {
                    StoryEntry entry = entries[0];
                    ProjectInfo info = findExistingProject(entry);
                    // Reuses a matching server project before creating a new one, so repeated
                    // speak requests for a story share one project.
                    if (info == null) info = createSpeakProject(entry);
                    if (info == null) return null;
                    return attachProject(info, entry);
                }

                @Override
                protected void onPostExecute(Project project) {
                    // The server made no project: the dialog closes and the detail stays.
                    if (project == null) {
                        progressDialog.dismiss();
                        return;
                    }
                    // The uploader takes over the progress dialog, and its completion callback
                    // starts the sync.
                    VideoUploader uploader = new VideoUploader(getActivity(), AppUtils.getStoragePath(project.path), project.folderId);
                    uploader.completionListener = new VideoUploader.CompletionListener() {
                        @Override
                        public void onCompleted(ArrayList<String> results) {
                            syncSpeakProject();
                        }
                    };
                    uploader.progressDialog = progressDialog;
                    uploader.start();
                }
            }.execute(entry);
        }
    }

    /**
     * Relies on ProjectManager.getCurrent having been set by attachProject or createOfflineSpeak.
     * The local story here is the entry, which shadows the Story2 field. The remote speak project
     * counts as empty unless some segment is a WebcamLayer that can be previewed.
     */
    private void syncSpeakProject() {
        norvibex.Project remote = null;
        boolean empty = true;
        Log.d("YAY", "Speak project synced!!!");
        // Look to see if a speak project already exists. If so, confirm overwrite.
        final Project project = ProjectManager.getCurrent();
        StoryEntry story = project.story;
        String remoteResource = story.resolvePath("speak");
        String remotePath = AppUtils.getStoragePath(remoteResource);
        Log.d("ASS", "Folder path = " + remotePath);

        // Load the project
        final norvibex.Project speakProject = new norvibex.Project();
        speakProject.folder = remotePath;
        speakProject.remote = project;
        speakProject.load();

        remote = speakProject;

        for (norvibex.Segment seg : speakProject.segments) {
            if (seg instanceof norvibex.WebcamLayer && seg.canPreview()) {
                empty = false;
            }
        }
        Log.d("ASS", "Remote speak project empty = " + empty);
        // remote is the same object as speakProject. Recordings already present, or an offline
        // session, skip the overwrite question.
        if (!empty || Session.getInstance().needsLogin()) {
            // Remote already has recordings or we are offline, so just continue
            finishSpeak(remote);
            return;
        }

        // Remote speak is empty. Find an existing speak for this story.
        final Project existing = findSpeakProject(story);
        // When a local speak project for this story already exists, the user chooses whether to
        // move its recordings into the current project.
        if (existing != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.existing_speak)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Move the recordings from the existing to the current speak
                            String oldFolder = existing.getRecordingsDir();
                            String newFolder = ProjectManager.getCurrent().getRecordingsDir();
                            // Missing files and directories are skipped. A recording that can't
                            // be moved keeps the existing project from being deleted.
                            boolean moved = true;
                            // Each listed recording is resolved against both recording folders and
                            // moved with renameTo.
                            for (String recording : AppUtils.listFilesRecursive(AppUtils.getStoragePath(oldFolder), false)) {
                                try {
                                    String oldResource = PathUtils.resolvePath(AppUtils.getStoragePath(oldFolder), recording);
                                    Log.d("ASS", "Convert " + oldResource);
                                    File oldFile = new File(oldResource);
                                    if (oldFile.isDirectory()) Log.d("ASS", "Is directory!");
                                    if (!oldFile.exists() || oldFile.isDirectory()) continue;
                                    String newResource = PathUtils.resolvePath(AppUtils.getStoragePath(newFolder), recording);
                                    File newFile = new File(newResource);
                                    // Creates the target's parent folders so a move into a nested
                                    // path can succeed.
                                    newFile.getParentFile().mkdirs();
                                    boolean success = oldFile.renameTo(newFile);
                                    Log.d("ASS", "Move to " + newResource + " / " + success);
                                    // Once any move fails, moved stays false for the rest of the
                                    // loop.
                                    moved &= success;
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    moved = false;
                                }
                            }

                            // Delete the existing project once all its recordings have moved.
                            if (moved)
                                ProjectManager.getInstance().deleteProject(existing);

                            // Both answers end in finishSpeak with the loaded project. Only the
                            // yes answer moves files.
                            finishSpeak(speakProject);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Proceed to new speak project
                            finishSpeak(speakProject);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else {
            finishSpeak(speakProject);
        }
    }

    /**
     * Uses the fragment's Story2 id for logging, not the entry from syncSpeakProject. Skips both
     * the log entry and the callback when the fragment is detached.
     */
    private void finishSpeak(norvibex.Project remote) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (listener != null) {
            Network.logStory("speak", story.id);
            listener.onSpeakFinished(remote);
        }
    }
}
