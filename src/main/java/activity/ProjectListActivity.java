/*
 * Lists the user's projects, both local ones from ProjectManager and remote ones from
 * ProjectService, optionally limited to the one story named by the "story" intent extra, and lets
 * the user open or delete them. onStart loads the remote list in the background, and refreshList
 * then merges both kinds into one date-sorted list for the adapter. Tapping an item calls
 * selectItem, which finds the item's Story2, shows a progress dialog and asks that story to
 * download its list. The story calls back onStoryReady or onStoryNotFound, which pass
 * pendingTarget to downloadAndOpen. That method makes the project current, first downloading a
 * remote project's videos, and then starts RoleActivity.
 */
package activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ProjectListAdapter;

import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectManager;
import app.project.ProjectService;

import upload.ProgressHolder;
import upload.VideoUploader;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.App;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.ImageItem;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.StoryEntry;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.Story2;
import com.beltato.moooplus.Story2.StoryListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ProjectListActivity extends BaseActivity implements StoryListener {

    RecyclerView projectList;
    TextView messageView;
    ScrollView pointerScroll;
    ImageView pointerImage;
    /**
     * Remote projects from the server. The list is replaced on each onStart and left empty while
     * the session needs login.
     */
    ArrayList<ProjectInfo> projects;
    View newButton;
    /**
     * Item chosen in selectItem, either a Project or a ProjectInfo, and read again when the story
     * calls back.
     */
    Object pendingTarget;
    /**
     * Story from the "story" extra, or the one selectItem found for an item. While it is non-null,
     * refreshList shows only projects of this story.
     */
    Story2 preview;
    ProgressDialog updateDialog;
    /**
     * The listener the story had before selectItem set this activity as its listener; onStoryReady
     * puts it back.
     */
    StoryListener previewListener;
    ProgressDialog downloadDialog;

    /**
     * Network.logStory runs only when a story is in preview. The current project goes into
     * App.currentProject before RoleActivity starts.
     */
    private void openRoleSelection() {
        if (preview != null) Network.logStory("act", preview.id);
        App app = (App) getApplicationContext();
        app.currentProject = ProjectManager.getCurrent();
        startActivity(new Intent(this, RoleActivity.class));
    }

    /**
     * Called on the background thread of createNewProject when the session needs login. The
     * project is saved before it is returned, ahead of openProject enumerating the projects again.
     */
    Project createLocalProject(String name, StoryEntry entry) {
        ProjectManager manager = ProjectManager.getInstance();
        Project project = manager.openOrCreateProject(name, entry, null);
        project.save();
        Log.d("ASS", "Created local " + project.name);
        return project;
    }

    /**
     * A local project goes in only if the user owns it and, with a preview, only if its story name
     * equals the preview title. A remote project goes in only if a story in StoryManager has its
     * file name.
     */
    void refreshList() {
        Log.d("ASS", "Project count = " + projects.size());
        // Add local projects
        ArrayList<Object> itemList = new ArrayList<Object>();
        Log.d("ASS", "Check local projects");
        ProjectManager manager = ProjectManager.getInstance();
        for (Project project : manager.projects) {
            Log.d("ASS", "name = " + project.name);
            Log.d("ASS", "owner = " + project.owner);
            Log.d("ASS", "story = " + project.readStory());
            if (project.isOwner()) {
                if (preview == null || project.story.name.equals(preview.title)) {
                    itemList.add(project);
                }
            }
        }
        // Add remote projects
        for (ProjectInfo project : projects) {
            // Projects whose names contain " - Speak" or " - Tell" are never listed.
            if (project.name.contains(" - Speak") || project.name.contains(" - Tell")) {
                continue;
            }
            boolean found = false;
            for (Story2 story : StoryManager.getInstance().stories) {
                // With a preview, only the preview story is compared, so remote projects of other
                // stories drop out.
                if (preview != null && preview.id != story.id) {
                    continue;
                }
                // The match ignores case. The matched story is kept in listedStory so that selectItem
                // can reuse it.
                if (project.storyFile.equalsIgnoreCase(story.fileName)) {
                    found = true;
                    project.listedStory = story;
                    break;
                }
            }
            if (found) {
                itemList.add(project);
            }
        }
        // Sort projects by date
        Collections.sort(itemList, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                // Remote items are dated by lastUpdated and local ones by creationDate. Comparing
                // rhs to lhs orders a later date before an earlier one, so the newest project
                // comes first.
                Date lhsDate = lhs instanceof ProjectInfo ? ((ProjectInfo) lhs).lastUpdated : ((Project) lhs).creationDate;
                Date rhsDate = rhs instanceof ProjectInfo ? ((ProjectInfo) rhs).lastUpdated : ((Project) rhs).creationDate;
                return rhsDate.compareTo(lhsDate);
            }
        });
        // Show and hide message
        messageView.setText(itemList.size() == 0 ? getString(R.string.no_project) : "");
        // Apply to adapter
        ProjectListAdapter adapter = (ProjectListAdapter) projectList.getAdapter();
        if (adapter != null) {
            adapter.setItems(itemList);
        }
    }
    /**
     * Called when the download started in selectItem is done. It restores the story's earlier
     * listener and closes the non-cancelable dialog before deciding what to open.
     */
    @Override
    public void onStoryReady(Story2 story) {
        story.setListener(previewListener);
        Log.d("ASS", "Hide LOLCAT");
        updateDialog.dismiss();
        updateDialog = null;
        if (story.entry == null) {
            // The story was not found or its download declined: only a project with a story opens.
            if (!(pendingTarget instanceof Project) || ((Project) pendingTarget).story == null) return;
        } else if (pendingTarget instanceof Project) {
            ((Project) pendingTarget).story = story.entry;
        } else if (pendingTarget instanceof ProjectInfo) {
            ((ProjectInfo) pendingTarget).story = story.entry;
        }
        // After the story entry is copied, downloadAndOpen can read the story's characters from
        // the project.
        downloadAndOpen(pendingTarget);
    }
    /**
     * A missing story takes the same path; its null entry then decides whether anything opens.
     */
    @Override
    public void onStoryNotFound(Story2 story) {
        onStoryReady(story);
    }

    /**
     * Used after a project is created. The server is set first, and the local projects are
     * enumerated again so the new one appears in the refreshed list.
     */
    void openProject(Project project) {
        Log.d("ASS", "Name = " + project.name);
        Log.d("ASS", "Path = " + project.path);
        Network.setBaseUrl(project.server);
        ProjectManager.getInstance().enumerateProjects();
        refreshList();
        downloadAndOpen(project);
    }
    /**
     * A local project is removed locally, and on the server through its serverId when it has one. A
     * remote one is also dropped from the in-memory list.
     */
    void deleteItem(Object item) {
        if (item instanceof Project) {
            Project project = (Project) item;
            ProjectManager.getInstance().deleteProject(project);
            if (project.serverId > 0) ProjectService.getInstance().deleteProject(project.serverId);
        } else if (item instanceof ProjectInfo)  {
            projects.remove(item);
            ProjectService.getInstance().deleteProject(((ProjectInfo) item).id);
        }
        refreshList();
    }
    /**
     * The story file name is the storyId plus ".xml", so storyId 12 gives "12.xml". The result is
     * null if the server made no project or loadProject returns null, and then nothing opens.
     */
    Project createRemoteProject(String name, StoryEntry entry) {
        ProjectService projectService = ProjectService.getInstance();
        ProjectInfo projectInfo = projectService.createProject(name, entry.storyId + ".xml");
        // Null when the server made no project.
        if (projectInfo == null) return null;
        projectInfo.story = entry;
        Log.d("ASS", "Created " + projectInfo.name);
        ProjectManager projectManager = ProjectManager.getInstance();
        Project project = projectManager.loadProject(projectInfo);
        if (project != null) {
            project.save();
        }
        return project;
    }
    void createNewProject() {
        // Create new project
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy (HH_mm)", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String projectName = Session.getInstance().currentUser.fullName + " - " + df.format(new Date());
        Log.d("ASS", "Project name = " + projectName);
        // Without a preview story entry nothing is created, and the name built above is discarded.
        if (preview == null || preview.entry == null) return;
        // Creation runs off the main thread. A session that needs login gets a local project, any
        // other session a remote one.
        AsyncTask<Object, Void, Project> task = new AsyncTask<Object, Void, Project>() {
            @Override
            protected Project doInBackground(Object... params) {
                String projectName = (String) params[0];
                StoryEntry entry = (StoryEntry) params[1];
                if (Session.getInstance().needsLogin()) {
                    return createLocalProject(projectName, entry);
                } else {
                    return createRemoteProject(projectName, entry);
                }
            }
            @Override
            protected void onPostExecute(Project project) {
                // A null project, such as a failed server create, is ignored without any message.
                if (project != null)
                    openProject(project);
            }
        };
        task.execute(projectName, preview.entry);
    }
    /**
     * With no preview, the story is resolved in three steps. First by title from the story file
     * name. Then a remote item's listedStory overrides that. Last, the entry name is matched against
     * the story titles.
     */
    void selectItem(Object item) {
        // Kept so that onStoryReady knows which item to open.
        pendingTarget = item;
        if (preview == null) {
            // Find matching story
            String storyFileName = "";
            if (pendingTarget instanceof Project) {
                storyFileName = ((Project) pendingTarget).readStory();
            } else if (pendingTarget instanceof ProjectInfo) {
                storyFileName = ((ProjectInfo) pendingTarget).storyFile;
            }
            String name = PathUtils.stripExtension(storyFileName);
            // The file name without its extension is used as the title, so "abc.xml" looks up
            // "abc".
            preview = StoryManager.getInstance().findStoryByTitle(name);
            if (pendingTarget instanceof ProjectInfo) {
                Story2 listedStory = ((ProjectInfo) pendingTarget).listedStory;
                if (listedStory != null) preview = listedStory;
            }
            // Last resort: match the story entry's name against the titles of all known stories.
            if (preview == null) {
                StoryEntry entry = null;
                if (pendingTarget instanceof Project) {
                    entry = ((Project) pendingTarget).story;
                } else if (pendingTarget instanceof ProjectInfo) {
                    entry = ((ProjectInfo) pendingTarget).story;
                }
                if (entry != null) {
                    for (Story2 story : StoryManager.getInstance().stories) {
                        if (story.title.equals(entry.name)) {
                            preview = story;
                            break;
                        }
                    }
                }
            }
            // No story matches: nothing to download, and the item is not opened.
            if (preview == null) return;
            Log.d("ASS", "Found preview: " + preview.title);
        }
        // The dialog cannot be cancelled and is closed only in onStoryReady.
        updateDialog = new ProgressDialog(this);
        updateDialog.setIndeterminate(false);
        updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateDialog.setTitle(R.string.check_update);
        updateDialog.setCancelable(false);
        updateDialog.show();
        // The story's current listener is saved before this activity takes its place, so the
        // callbacks come here and the old listener can be restored.
        previewListener = preview.getListener();
        preview.setListener(this);
        // The dialog is shared through the ProgressHolder singleton for the story download.
        ProgressHolder.getInstance().dialog = updateDialog;
        // Passes the same "act" string that openRoleSelection logs.
        preview.downloadStoryList(this, "act");
    }
    /**
     * A remote item is loaded into a local Project. Its castings are merged with the server's
     * username and character maps, keyed by character id, and saved. Then its videos are
     * downloaded before role selection opens. A local item opens at once. The remote path needs
     * projectInfo.story to be set, which onStoryReady does.
     */
    public void downloadAndOpen(Object item) {
        if (item instanceof ProjectInfo) {
            ProjectInfo projectInfo = (ProjectInfo) item;
            Project project = ProjectManager.getInstance().loadProject(projectInfo);
            project.story = projectInfo.story;
            project.loadCastings();
            // A character counts as cast only when both maps hold its id. Otherwise its username
            // is cleared and its fullName is left as it was.
            for (ImageItem characterItem : project.story.characters) {
                String user = projectInfo.usernames.get(characterItem.id);
                String character = projectInfo.characters.get(characterItem.id);
                if (user != null && character != null) {
                    characterItem.username = user;
                    characterItem.fullName = character;
                } else {
                    characterItem.username = null;
                }
            }
            project.saveCastings();
            ProjectManager.setCurrent(project);
            Network.setBaseUrl(project.server);
            downloadDialog = new ProgressDialog(this);
            downloadDialog.setIndeterminate(false);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setMax(100);
            downloadDialog.setProgress(0);
            downloadDialog.setTitle(R.string.download_project);
            downloadDialog.show();
            // The download goes into the project's storage path under its folderId. The completion
            // listener closes the dialog and opens role selection.
            VideoUploader downloader = new VideoUploader(this, AppUtils.getStoragePath(project.path), project.folderId);
            downloader.completionListener = new VideoUploader.CompletionListener() {
                @Override
                public void onCompleted(ArrayList<String> videos) {
                    downloadDialog.dismiss();
                    openRoleSelection();
                }
            };
            downloader.progressDialog = downloadDialog;
            downloader.start();
        } else if (item instanceof Project) {
            Project project = (Project) item;
            project.loadCastings();
            ProjectManager.setCurrent(project);
            Network.setBaseUrl(project.server);
            openRoleSelection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_projectlist);
        // The "story" extra picks the story. It is 0 when the extra is absent, and then no story is
        // in preview.
        int storyId = getIntent().getIntExtra("story", 0);
        preview = StoryManager.getInstance().findStoryById(storyId);
        if (preview != null) setHeaderTitle(preview.title);
        newButton = findViewById(R.id.button_new);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewProject();
            }
        });
        projectList = (RecyclerView) findViewById(R.id.scroll_content);
        messageView = (TextView) findViewById(R.id.text_message);
        pointerScroll = (ScrollView) findViewById(R.id.scroll_pointer);
        pointerImage = (ImageView) findViewById(R.id.image_pointer);
        projectList.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
            }
        });
        LinearLayoutManager llm = new LinearLayoutManager(this);
        projectList.setLayoutManager(llm);
        ProjectListAdapter adapter = new ProjectListAdapter(new ArrayList<Object>());
        // Tapping an item's next action starts the story check in selectItem.
        adapter.nextListener = new ProjectListAdapter.NextListener() {
            @Override
            public void onNext(Object item) {
                selectItem(item);
            }
        };
        // The item is deleted only when the user confirms with yes; no does nothing.
        adapter.deleteListener = new ProjectListAdapter.DeleteListener() {
            @Override
            public void onDelete(final Object item) {
                new AlertDialog.Builder(ProjectListActivity.this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.delete_project)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteItem(item);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        };
        projectList.setAdapter(adapter);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Cleared so that a refresh before the load finishes lists no remote items from an earlier
        // start.
        projects = new ArrayList<ProjectInfo>();
        // A story that selectItem found for an item is dropped, so the list is filtered by the
        // "story" extra alone.
        preview = StoryManager.getInstance().findStoryById(getIntent().getIntExtra("story", 0));
        // Local projects are enumerated on the main thread before the load, so that refreshList
        // sees them when the task ends.
        ProjectManager.getInstance().enumerateProjects();
        AsyncTask<Void, Void, Void> loadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (Session.getInstance().needsLogin()) {
                    projects = new ArrayList<ProjectInfo>();
                } else {
                    projects = ProjectService.getInstance().listProjects();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                refreshList();
            }
        };
        // refreshList replaces this text with either nothing or the no-project message.
        messageView.setText(R.string.loading_projects);
        loadTask.execute();
    }

}
