/*
 * Lists project notifications, flags those not seen before, and records every shown id as read in
 * the default SharedPreferences. A tap looks up the matching local story and borrows its listener
 * while the story list downloads under a progress dialog. On success, download loads the project
 * and applies the notification's castings. It then sets that project as current and fetches its
 * files through VideoUploader; completion launches RoleActivity. The fields selected, preview,
 * storyListener and progressDialog carry state between these steps and their callbacks.
 */
package fragments;

import activity.MainActivity;
import activity.RoleActivity;

import adapter.NotificationAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.App;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.ImageItem;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.Story2;

import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectManager;

import upload.ProgressHolder;
import upload.VideoUploader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationFragment extends androidx.fragment.app.Fragment implements Story2.StoryListener {


    public interface NotificationListener {

    }

    private RecyclerView list;

    private ProgressDialog progressDialog;

    /**
     * Starts empty, so showNotifications works before setNotifications has been called.
     */
    private List<ProjectInfo> notifications = new ArrayList<>();

    private NotificationListener listener;

    /**
     * The story's own listener, saved while this fragment borrows the callback and handed back in
     * onStoryReady.
     */
    private Story2.StoryListener storyListener;

    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        list = view.findViewById(R.id.recycler);

        LinearLayoutManager manager = new LinearLayoutManager(view.getContext());
        list.setLayoutManager(manager);

        NotificationAdapter adapter = new NotificationAdapter(new ArrayList<ProjectInfo>());
        adapter.listener = new NotificationAdapter.OnNotificationClickListener() {
            @Override
            public void onNotificationClick(ProjectInfo info) {
                selectNotification(info);
            }
        };
        list.setAdapter(adapter);

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                MainActivity.scrollTracker.track(dy);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        }
    }

    /**
     * The notification being opened; onStoryReady writes the downloaded story entry into it before
     * download runs.
     */
    private ProjectInfo selected;

    /**
     * The local story matched for the selected notification; startApp logs it when set.
     */
    Story2 preview = null;

    @Override
    public void onResume() {
        super.onResume();
        showNotifications();
    }

    private void showNotifications() {
        // Mark every listed notification as read, remembering which ones were new
        ArrayList<Boolean> isNewList = new ArrayList<>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A copy of the stored set is changed and written back, rather than the set the
        // preferences returned.
        Set<String> readSet = new HashSet<>(pref.getStringSet("readNotification", new HashSet<String>()));
        for (ProjectInfo info: notifications) {
            // The flag is computed before the id is added. For example, with {"5"} stored and ids
            // 5 and 8 listed, the flags are [false, true] and {"5", "8"} is saved. A duplicate id
            // in the same list is flagged new only the first time.
            isNewList.add(!readSet.contains(String.valueOf(info.id)));
            readSet.add(String.valueOf(info.id));
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet("readNotification", readSet);
        editor.apply();

        // Relies on the adapter installed in onCreateView; this method is only reached while the
        // fragment is resumed, when the view exists.
        NotificationAdapter adapter = (NotificationAdapter)list.getAdapter();
        adapter.setNotifications(notifications, isNewList);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void setNotifications(List<ProjectInfo> notifications) {
        this.notifications = notifications;
        // When not resumed, the list is only stored, and the next onResume displays it.
        if (isResumed()) showNotifications();
    }

    /**
     * Looks the story up by its download file first, then falls back to the title. The dialog
     * cannot be cancelled, so the user waits for onStoryReady or onStoryNotFound.
     */
    private void selectNotification(ProjectInfo info) {
        selected = info;
        preview = StoryManager.getInstance().findStoryByDownload(info.storyFile);
        if (preview == null && info.story != null) {
            preview = StoryManager.getInstance().findStoryByTitle(info.story.name);
        }
        if (preview == null) {
            Log.d("ASS", "No story for " + info.storyFile);
            return;
        }
        Log.d("ASS", "Found preview: " + preview.title);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.check_update);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The story's own listener is saved before this fragment takes over, so onStoryReady or
        // onStoryNotFound can hand it back. The dialog is also published through ProgressHolder
        // while the story list downloads.
        storyListener = preview.getListener();
        preview.setListener(this);
        ProgressHolder.getInstance().dialog = progressDialog;
        preview.downloadStoryList(getContext(), "act");
    }

    @Override
    public void onStoryReady(Story2 story) {
        // The original listener is restored first, so later events from the story go back to their
        // previous receiver.
        story.setListener(storyListener);

        Log.d("ASS", "Hide LOLCAT");

        progressDialog.dismiss();
        progressDialog = null;

        // The downloaded entry replaces the notification's story, so download works with it.
        selected.story = story.entry;

        download(selected);
    }

    @Override
    public void onStoryNotFound(Story2 story) {
        story.setListener(storyListener);
        progressDialog.dismiss();
        progressDialog = null;

        // Only the match is cleared; selected keeps the tapped notification.
        preview = null;
    }

    /**
     * Takes the project that download set as current, copies it into the App object and starts
     * RoleActivity. The story open is logged first when a preview is known.
     */
    private void startApp() {

        if (preview != null) {
            Network.logStory("act", preview.id);
        }

        ((App)getActivity().getApplicationContext()).currentProject = ProjectManager.getCurrent();

        startActivity(new Intent(getContext(), RoleActivity.class));
    }

    /**
     * Loads the project for the notification and applies the notification's castings. It then
     * makes the project current, points Network at the project's server, and fetches the project
     * files with progress shown in a dialog. Completion closes the dialog and calls startApp.
     */
    public void download(ProjectInfo info) {
        Project project = ProjectManager.getInstance().loadProject(info);
        
        project.story = info.story;
        project.loadCastings();
        // Usernames and character names are looked up by the character's id. A character gets both
        // values only when both maps hold them; otherwise its username is cleared and its fullName
        // left unchanged.
        for (ImageItem item : project.story.characters) {
            String username = info.usernames.get(item.id);
            String character = info.characters.get(item.id);
            if (username != null && character != null) {
                item.username = username;
                item.fullName = character;
            } else {
                item.username = null;
            }
        }
        // The edited castings are saved before the project becomes current. The base URL is
        // switched before the uploader starts.
        project.saveCastings();
        ProjectManager.setCurrent(project);
        Network.setBaseUrl(project.server);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setTitle(R.string.download_project);
        progressDialog.show();

        // The uploader works in the project's storage path and folder, and reports progress
        // through the dialog attached below.
        VideoUploader uploader = new VideoUploader(getContext(), AppUtils.getStoragePath(project.path), project.folderId);
        uploader.completionListener = new VideoUploader.CompletionListener() {
            @Override
            public void onCompleted(ArrayList<String> urls) {
                progressDialog.dismiss();

                startApp();
            }
        };
        uploader.progressDialog = progressDialog;
        uploader.start();
    }
}
