/*
 * Lists the signed-in user's "Tell" projects as a one-column table of cards scaled to the table
 * width, and lets the user create, delete, assign or open them. Each onResume calls loadProjects,
 * which fetches the project list on a background thread; refreshList then filters and sorts it
 * into items and hands this fragment to the VerticalTable as its view provider. provideView builds
 * or refills one card per row and stores the row index in view tags, so click handlers can map
 * back into items. Creating or downloading a project both end in the ProjectReadyListener, which
 * is held through a weak reference. The narrator set through setNarrator limits which projects
 * show and supplies the story file for new ones.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectManager;
import app.project.ProjectService;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.Story2;
import com.beltato.moooplus.VerticalTable;

import upload.VideoUploader;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import static android.graphics.Typeface.BOLD;

public class TellListFragment extends androidx.fragment.app.Fragment implements VerticalTable.ViewProvider, FragmentCallback {
    /**
     * Shown only when a narrator is set; onResume updates its visibility.
     */
    Button newButton;
    VerticalTable projectList;
    TextView messageView;

    /**
     * projects holds every entry from the service, and items holds the filtered, sorted subset the
     * table shows. Indexes stored in view tags refer to items, not projects.
     */
    ArrayList<ProjectInfo> projects;
    ArrayList<Object> items;

    /**
     * Eight ids generated once, for the first card, and shared by every card so findViewById works
     * on reused views: 0 band, 1 thumbnail, 2 name, 3 date, 4 role, 5 owner, 6 delete, 7 assign.
     */
    int[] viewIds;
    /**
     * Exists only while a download runs; the completion callback dismisses it and sets it back to
     * null.
     */
    ProgressDialog progressDialog;

    TellAssignView assignView;

    /**
     * When null, every known story's projects are listed and creating is hidden; otherwise only
     * this story's projects appear.
     */
    Story2 narrator;
    /**
     * The item being downloaded, kept so the completion callback can read its listedStory.
     */
    Object selected;

    /**
     * setProjectReadyListener must be called before any project opens, because openProject and the
     * download callback call get() on this field directly.
     */
    WeakReference<TellListFragment.ProjectReadyListener> listener;

    /**
     * Keys under which newInstance stores its two strings in the argument Bundle.
     */
    static final String ARG_PARAM1 = "param1";
    static final String ARG_PARAM2 = "param2";

    public static TellListFragment newInstance(String param1, String param2) {
        TellListFragment fragment = new TellListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View provideView(int index, View v, ViewGroup parent) {
        Log.d("ASS", "Get project view at index " + index);

        // The pattern gives a US-locale abbreviated month, two-digit day, four-digit year and
        // 12-hour time with AM/PM.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.US);

        ProjectInfo pi = (ProjectInfo)items.get(index);
        // A baseTellId of 0 marks an original story, labelled "Story by" with delete and assign
        // buttons; any other value is a retelling, labelled "Told by" with both buttons gone.
        boolean isProject = pi.baseTellId==0;

        // Strips the suffix added at creation, so "Fox - Tell" is shown as "Fox".
        String name = pi.name.replace(" - Tell", "");
        Date date = pi.lastUpdated;
        String owner = pi.ownerFullname;

        // layout is designed for a 640-unit wide table and scaled to the actual width
        float factor = projectList.getWidth()/640f;

        // Builds the view tree only for a new card; reused cards skip to the binding below, which
        // refills every field.
        if (v == null) {
            if (viewIds==null) {
                viewIds = new int[] {
                        View.generateViewId(), View.generateViewId(),
                        View.generateViewId(), View.generateViewId(),
                        View.generateViewId(), View.generateViewId(),
                        View.generateViewId(), View.generateViewId()
                };
            }

            v = new FrameLayout(getActivity());
            RelativeLayout band = new RelativeLayout(getActivity());
            ((FrameLayout)v).addView(band);

            // addView has already given the band default FrameLayout params, so they can be cast
            // and edited in place; the same holds for each child's RelativeLayout params below.
            FrameLayout.LayoutParams bparams = (FrameLayout.LayoutParams)band.getLayoutParams();
            bparams.width = (int)(590*factor);
            bparams.height = (int)(165*factor);
            bparams.leftMargin = (int)(25*factor);
            bparams.topMargin = (int)(35*factor);

            band.setBackgroundResource(R.drawable.border_black_white_1dp);
            band.setId(viewIds[0]);
            band.setClickable(true);

            ImageView image = new ImageView(getActivity());
            image.setId(viewIds[1]);
            band.addView(image);
            RelativeLayout.LayoutParams iparams = (RelativeLayout.LayoutParams)image.getLayoutParams();
            iparams.width = (int)(200*factor);
            iparams.height = (int)(150*factor);
            // A 7.5-unit margin on each side of the 150-unit image fills the 165-unit band height
            // exactly (7.5 + 150 + 7.5).
            iparams.leftMargin = iparams.topMargin = (int)(7.5f*factor);

            TextView textName = new FontedTextView(getActivity());
            textName.setId(viewIds[2]);
            band.addView(textName);
            RelativeLayout.LayoutParams nparams = (RelativeLayout.LayoutParams)textName.getLayoutParams();
            nparams.width = (int)(350*factor);
            nparams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            // Text starts at 220 units, just right of the image, which ends at 7.5 + 200 = 207.5.
            nparams.leftMargin = (int)(220*factor);
            nparams.addRule(RelativeLayout.ALIGN_TOP, image.getId());
            textName.setText(name);
            textName.setTextColor(Color.BLACK);
            textName.setTextSize(25);
            textName.setTypeface(null, BOLD);
            textName.setGravity(Gravity.CENTER_VERTICAL);

            TextView textDate = new FontedTextView(getActivity());
            textDate.setId(viewIds[3]);
            band.addView(textDate);
            RelativeLayout.LayoutParams dparams = (RelativeLayout.LayoutParams)textDate.getLayoutParams();
            dparams.width = (int)(350*factor);
            dparams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            dparams.leftMargin = (int)(220*factor);
            dparams.topMargin = (int)(5*factor);
            dparams.addRule(RelativeLayout.BELOW, textName.getId());
            textDate.setTextColor(Color.BLACK);
            textDate.setTextSize(15);
            textDate.setGravity(Gravity.CENTER_VERTICAL);

            TextView textRole = new FontedTextView(getActivity());
            textRole.setId(viewIds[4]);
            band.addView(textRole);
            RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams)textRole.getLayoutParams();
            rparams.width = (int)(350*factor);
            rparams.height = (int)(30*factor);
            rparams.leftMargin = (int)(220*factor);
            rparams.topMargin = (int)(15*factor);
            rparams.addRule(RelativeLayout.BELOW, textDate.getId());
            textRole.setTextColor(Color.BLACK);
            textRole.setTextSize(20);
            textRole.setTypeface(null, BOLD);
            textRole.setGravity(Gravity.CENTER_VERTICAL);

            TextView textOwner = new FontedTextView(getActivity());
            textOwner.setId(viewIds[5]);
            band.addView(textOwner);
            RelativeLayout.LayoutParams oparams = (RelativeLayout.LayoutParams)textOwner.getLayoutParams();
            oparams.width = (int)(350*factor);
            oparams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            oparams.leftMargin = (int)(220*factor);
            // Owner and role both sit below the date. The role's 15 margin plus 30 height is 45,
            // so a 50 margin puts the owner under it.
            oparams.topMargin = (int)(50*factor);
            oparams.addRule(RelativeLayout.BELOW, textDate.getId());
            textOwner.setTextColor(Color.BLACK);
            textOwner.setTextSize(15);

            Button buttonDelete = new Button(getActivity());
            buttonDelete.setId(viewIds[6]);
            ((FrameLayout)v).addView(buttonDelete);
            FrameLayout.LayoutParams xparams = (FrameLayout.LayoutParams)buttonDelete.getLayoutParams();
            xparams.width = 36;
            xparams.height = 36;
            xparams.rightMargin = (int)(8*factor);
            xparams.topMargin = (int)(18*factor);
            xparams.gravity = Gravity.END;
            buttonDelete.setBackgroundResource(R.drawable.button_delete);

            Button buttonAssign = new Button(getActivity());
            buttonAssign.setId(viewIds[7]);
            // Placed inside the band and pinned to its bottom-right corner.
            band.addView(buttonAssign);
            RelativeLayout.LayoutParams aparams = (RelativeLayout.LayoutParams)buttonAssign.getLayoutParams();
            aparams.width = (int)(52*factor);
            aparams.height = (int)(45*factor);
            aparams.rightMargin = aparams.bottomMargin = (int)(10*factor);
            aparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            aparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonAssign.setBackgroundResource(R.drawable.tell_button_assign);
        }
        else {
            Log.d("ASS", "Reuse!");
        }

        // Tags and listeners are reset on every bind, so a reused card always reports its current
        // row. indexOf finds the first entry equal to pi.
        v.findViewById(viewIds[0]).setTag(items.indexOf(pi));
        v.findViewById(viewIds[0]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadProject((int)v.getTag());
            }
        });

        ImageView image = (ImageView)v.findViewById(viewIds[1]);
        // listedStory is set by refreshList, so only entries that passed its filter have a
        // thumbnail source.
        pi.listedStory.loadThumbnail(image);

        TextView textName = (TextView)v.findViewById(viewIds[2]);
        textName.setText(name);
        TextView textDate = (TextView)v.findViewById(viewIds[3]);
        textDate.setText(sdf.format(date));
        TextView textRole = (TextView)v.findViewById(viewIds[4]);
        textRole.setText(isProject?"Story by":"Told by");
        TextView textOwner = (TextView)v.findViewById(viewIds[5]);
        textOwner.setText(owner);

        Button buttonDelete = (Button)v.findViewById(viewIds[6]);
        buttonDelete.setTag(items.indexOf(pi));
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View nv) {
                // Asks for confirmation first; only the positive button reaches deleteItem, using
                // the index captured in the button tag.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.delete_project)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteItem((int) nv.getTag());
                            }})
                        .setNegativeButton(R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
        buttonDelete.setVisibility(isProject?View.VISIBLE:View.GONE);

        Button buttonAssign = (Button)v.findViewById(viewIds[7]);
        buttonAssign.setTag(items.indexOf(pi));
        buttonAssign.setVisibility(isProject?View.VISIBLE:View.GONE);
        buttonAssign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View nv) {
                showAssignView((int)nv.getTag());
            }
        });

        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views and the create button; the list itself is loaded later by onResume.
        View v = inflater.inflate(R.layout.fragment_telllist, container, false);

        newButton = (Button)v.findViewById(R.id.projectlist_button_new);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View nv) {
                showCreateDialog();
            }
        });

        projectList = (VerticalTable)v.findViewById(R.id.projectlist_scroll_content);
        messageView = (TextView)v.findViewById(R.id.projectlist_text_message);
        assignView = (TellAssignView)v.findViewById(R.id.telllist_view_assign);
        ((TextView)v.findViewById(R.id.projectlist_text_title)).setText(R.string.my_stories);

        return v;
    }

    /**
     * Clears the table and both lists, then fetches in the background. The fetched list is
     * assigned off the main thread and read by refreshList in onPostExecute, which runs on the
     * main thread after the fetch.
     */
    void loadProjects() {
        projectList.clearViews();

        items = new ArrayList<>();
        projects = new ArrayList<>();

        ProjectManager.getInstance().enumerateProjects();

        messageView.setText(getString(R.string.loading_stories));

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // When a login is needed, no request is made and the empty list leads refreshList
                // to show the no-story message.
                if (Session.getInstance().needsLogin()) {
                    projects = new ArrayList<ProjectInfo>();
                }
                else {
                    projects = ProjectService.getInstance().listProjects("tell");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                refreshList();
            }
        }.execute();
    }

    public interface ProjectReadyListener {
        void onProjectReady(Project p);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void setNarrator(Story2 narrator) {
        this.narrator = narrator;
    }

    public void setProjectReadyListener(TellListFragment.ProjectReadyListener readyListener) {
        listener = new WeakReference<TellListFragment.ProjectReadyListener>(readyListener);
    }

    /**
     * Points the network at the project's server before logging, re-lists the projects, then
     * passes the project on. narrator.id is read here, so narrator must be set, which holds
     * because creation is offered only when it is.
     */
    void openProject(Project p) {
        Log.d("ASS", "Name = " + p.name);
        Log.d("ASS", "Path = " + p.path);

        Network.setBaseUrl(p.server);
        ProjectManager.getInstance().enumerateProjects();
        refreshList();

        Network.logStory("tell", narrator.id);

        listener.get().onProjectReady(p);
    }

    /**
     * Intentionally empty.
     */
    @Override
    public void proceed() {

    }

    @Override
    public boolean canProceed() {
        if (assignView != null && assignView.getVisibility() == View.VISIBLE) {
            assignView.hide();
            return true;
        }
        return false;
    }

    /**
     * Does nothing while getActivity() returns null. Otherwise it rebuilds items from projects, keeping only
     * entries named with " - Tell" whose storyFile matches a story, ignoring case. With no
     * narrator any known story matches; otherwise only the narrator's file does. Entries that
     * don't match are hidden but stay in projects.
     */
    void refreshList() {
        // Detached fragments have no activity for getString or views, so the rebuild is skipped.
        if (this.getActivity() == null) {
            return;
        }

        Log.d("ASS", "Project count = " + projects.size());

        items = new ArrayList<>();

        for (ProjectInfo pi : projects) {
            boolean ok = false;

            if (pi.name.contains(" - Tell")) {
                if (narrator==null) {
                    for (Story2 s : StoryManager.getInstance().stories) {
                        if (pi.storyFile.equalsIgnoreCase(s.fileName)) {
                            pi.listedStory = s;
                            ok = true;
                            // The first matching story wins and is stored in listedStory.
                            break;
                        }
                    }
                }
                else {
                    if (pi.storyFile.equalsIgnoreCase(narrator.fileName)) {
                        pi.listedStory = narrator;
                        ok = true;
                    }
                }

                if (ok) items.add(pi);
            }
        }

        // newest first
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                Date d1 = (lhs instanceof ProjectInfo)?((ProjectInfo)lhs).lastUpdated:((Project)lhs).creationDate;
                Date d2 = (rhs instanceof ProjectInfo)?((ProjectInfo)rhs).lastUpdated:((Project)rhs).creationDate;
                return d2.compareTo(d1);
            }
        });

        // Each row is 200 units tall, matching the card's 35-unit top margin plus its 165-unit
        // band, scaled by the same width factor as provideView.
        float factor = projectList.getWidth()/640f;
        projectList.columns = 1;
        projectList.itemWidth = (int)(640*factor);
        projectList.itemHeight = (int)(200*factor);
        // itemCount and the delegate must be set before rebuild, which calls provideView for the
        // rows.
        projectList.itemCount = items.size();
        projectList.setDelegate(this);
        projectList.rebuild();

        // An empty filtered list shows the no-story text even when projects holds hidden entries.
        messageView.setText(items.size()==0?getString(R.string.no_story):"");
    }

    /**
     * Asks for a name; an empty name creates nothing, and the dialog closes in both cases.
     */
    void showCreateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Create Story");
        builder.setMessage("What will you call this story?");

        final EditText input = new EditText(getActivity());
        input.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String name = input.getText().toString();
                if (name.length()==0) {}
                else {
                    new AsyncTask<String, Void, Project>() {
                        @Override
                        protected Project doInBackground(String... params) {
                            // The suffix is what refreshList requires, so "Fox" becomes "Fox -
                            // Tell".
                            String projectName = params[0] + " - Tell";
                            return createProject(projectName);
                        }

                        @Override
                        protected void onPostExecute(Project p) {
                            // If the server made no project, nothing opens and the list stays as
                            // it was.
                            if (p != null)
                                openProject(p);
                        }
                    }.execute(name);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });

        builder.show();
    }

    /**
     * Runs on the background thread. The project is created on the server first, then loaded
     * locally, and it is saved only if loading returned one. Null when the server made none.
     */
    Project createProject(String name) {
        // The narrator's file name is sent as the story file, so refreshList will match the new
        // project to this narrator.
        ProjectInfo pi = ProjectService.getInstance().createProject(name, narrator.fileName, "tell");
        if (pi == null) return null;
        Log.d("ASS", "Created " + pi.name);

        Project p = ProjectManager.getInstance().loadProject(pi);
        if (p!=null) p.save();
        return p;
    }

    /**
     * A ProjectInfo is removed from projects locally and on the server by its id, and refreshList
     * rebuilds items from projects without fetching again. A Project is deleted through
     * ProjectManager and on the server by serverId. Indexes shift after the rebuild, but rebinding
     * updates every tag.
     */
    void deleteItem(int index) {
        Object o = items.get(index);
        if (o instanceof Project) {
            ProjectManager.getInstance().deleteProject((Project)o);
            ProjectService.getInstance().deleteProject(((Project)o).serverId);
        }
        else if (o instanceof ProjectInfo) {
            projects.remove(o);
            ProjectService.getInstance().deleteProject(((ProjectInfo)o).id);
        }
        refreshList();
    }

    /**
     * Maps the row to a server id: serverId for a Project, id for a ProjectInfo, and 0 if the
     * entry is neither.
     */
    void showAssignView(int index) {
        Object project = items.get(index);
        int projectId = 0;

        if (project instanceof Project) {
            projectId = ((Project)project).serverId;
        }
        else if (project instanceof ProjectInfo) {
            projectId = ((ProjectInfo)project).id;
        }

        assignView.projectId = projectId;
        assignView.show();
    }

    /**
     * The entry is cast to ProjectInfo, which is what refreshList puts into items. The base URL is
     * switched to the project's server before the uploader starts.
     */
    void downloadProject(int index) {
        selected = items.get(index);
        final Project p = ProjectManager.getInstance().loadProject((ProjectInfo)selected);

        Network.setBaseUrl(p.server);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(com.beltato.mooo.android.R.string.download_project));
        progressDialog.setProgress(0);
        // The dialog cannot be cancelled and is passed to the uploader, so it stays up until
        // onCompleted dismisses it.
        progressDialog.setCancelable(false);

        progressDialog.show();

        VideoUploader uploader = new VideoUploader(getActivity(), AppUtils.getStoragePath(p.path), p.folderId);
        uploader.completionListener = new VideoUploader.CompletionListener() {
            @Override
            public void onCompleted(ArrayList<String> fileNames) {
                progressDialog.dismiss();
                progressDialog = null;

                Network.logStory("tell", ((ProjectInfo)selected).listedStory.id);
                listener.get().onProjectReady(p);
            }
        };
        uploader.progressDialog = progressDialog;
        uploader.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Creating a story is offered only when a narrator is set. The list is reloaded every time
        // onResume() runs.
        newButton.setVisibility(narrator==null?View.GONE:View.VISIBLE);
        // Each resume starts with the assign view closed, so canProceed returns false until the
        // view is opened again.
        assignView .setVisibility(View.GONE);

        loadProjects();
    }
}
