/*
 * Shows video stories from a server feed in a RecyclerView. A spinner picks the feed, a search box
 * narrows it, and four checkboxes in a sliding panel filter it. A spinner choice or a
 * swipe-refresh calls loadFeed, which swaps in a fresh `videos` list and fetches on an AsyncTask.
 * Only the latest load's result is kept; filterVideos then derives the visible list from `videos`,
 * the search text and the checkbox states. The checkbox states persist as JSON in the default
 * SharedPreferences. A tap on a story is routed to the host's FeedListener by project type.
 */
package fragments;

import activity.MainActivity;

import adapter.VideoAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.Story;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import portfolio.Team;

public class FeedFragment extends androidx.fragment.app.Fragment {

    /**
     * The panel sits off-screen to the right when closed (translationX equal to its width) and at
     * translationX 0 when open.
     */
    private View filterPanel;

    public interface FeedListener {
        void onAct(Story story);
        void onSpeak(Story story);
        void onTell(Story story);
    }

    /**
     * Set in onAttach only when the host implements FeedListener.
     */
    WeakReference<FeedListener> listener;

    /**
     * The unfiltered stories of the latest load. loadFeed replaces this list on every call, and
     * the list's identity tells a finished task whether its result is still wanted.
     */
    private ArrayList<Story> videos;

    private TextView messageText;

    private CheckBox englishCheck, nonEnglishCheck, reviewedCheck, notReviewedCheck;

    /**
     * Visible only while the panel is open; the toggle button reads this visibility as the
     * open/closed state.
     */
    private View filterTouchArea;

    private Spinner classSpinner;

    private EditText searchInput;

    public static FeedFragment newInstance() {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private SwipeRefreshLayout refreshLayout;

    private VideoAdapter adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_channel, container, false);

        messageText = view.findViewById(R.id.text_message);

        englishCheck = view.findViewById(R.id.button_filter_english);
        nonEnglishCheck = view.findViewById(R.id.button_filter_nonenglish);
        reviewedCheck = view.findViewById(R.id.button_filter_reviewed);
        notReviewedCheck = view.findViewById(R.id.button_filter_notreviewed);

        filterTouchArea = view.findViewById(R.id.view_filtertouch);
        filterTouchArea.setVisibility(View.GONE);
        // A press that starts on the area closes the panel. Returning true consumes every event,
        // so views beneath get no touches while the panel is open.
        filterTouchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideFilters();
                }
                return true;
            }
        });

        filterPanel = view.findViewById(R.id.view_filter);
        // Posted so the width is read after layout; before layout getWidth returns 0 and the panel
        // would not be moved out of view.
        filterPanel.post(new Runnable() {
            @Override
            public void run() {
                filterPanel.setTranslationX(filterPanel.getWidth());
            }
        });
        Button toggleButton = view.findViewById(R.id.button_togglefilter);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterTouchArea.getVisibility() == View.GONE) {
                    showFilters();
                } else {
                    hideFilters();
                }
            }
        });

        refreshLayout = view.findViewById(R.id.recycler_parent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads whichever feed the spinner currently shows.
                loadFeed(classSpinner.getSelectedItemPosition());
            }
        });

        RecyclerView recycler = view.findViewById(R.id.recycler);
        LinearLayoutManager manager = new LinearLayoutManager(view.getContext());
        recycler.setLayoutManager(manager);

        adapter = new VideoAdapter(new ArrayList<Story>());
        adapter.listener = new VideoAdapter.OnVideoClickListener() {
            @Override
            public void onVideoClick(Story story) {
                openVideo(story);
            }
        };
        recycler.setAdapter(adapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every vertical scroll delta is passed to the shared tracker on MainActivity.
                MainActivity.scrollTracker.track(dy);
            }
        });

        classSpinner = view.findViewById(R.id.spinner_class);
        setupSpinner();

        searchInput = view.findViewById(R.id.text_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit re-filters the current stories using the whole new text.
                filterVideos(editable.toString());
            }
        });

        // The saved states are restored before the checkbox listeners below are attached.
        // Restoring therefore does not trigger applyFilters and write the same values straight
        // back.
        loadFilters();

        CheckBox[] checks = {
                englishCheck,
                nonEnglishCheck,
                reviewedCheck,
                notReviewedCheck
        };
        for (CheckBox check: checks) {
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    applyFilters();
                }
            });
        }

        return view;
    }

    /**
     * Opens the panel: the touch area appears first, then the panel slides to 0 over 500 ms.
     */
    private void showFilters() {
        filterTouchArea.setVisibility(View.VISIBLE);
        filterPanel.animate().translationX(0).setDuration(500);
    }

    private void hideFilters() {
        filterTouchArea.setVisibility(View.GONE);
        // Scale the duration by the distance the panel still has to slide
        long duration = (long) ((filterPanel.getWidth() - filterPanel.getTranslationX()) * 500 / filterPanel.getWidth());
        filterPanel.animate().translationX(filterPanel.getWidth()).setDuration(duration);
    }

    /**
     * Called on every checkbox change: the new states are stored first, then the list is
     * re-filtered with the current search text.
     */
    private void applyFilters() {
        saveFilters();
        filterVideos(searchInput.getText().toString());
    }

    /**
     * The spinner holds three fixed entries at positions 0 to 2, followed by the names of groups
     * with a positive id, in session order. loadFeed maps a position back to a group using this
     * same order, so the two must change together.
     */
    private void setupSpinner() {
        List<String> values = new ArrayList<>();
        values.add(getString(R.string.all_video));
        values.add(getString(R.string.my_video));
        values.add(getString(R.string.favorite_video));

        // Groups with an id of 0 or below get no spinner entry.
        for (Team group : Session.getInstance().groups) {
            if (group.id > 0) {
                values.add(group.name);
            }
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getContext(),
                R.layout.spinner_item,
                values);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        classSpinner.setAdapter(spinnerArrayAdapter);

        classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("ASS", "Reload content 2");
                loadFeed(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Starts from an empty object, so every box defaults to checked. Stored JSON is read only for
     * a verified session, and JSON that fails to parse leaves the empty object, again giving all
     * boxes checked.
     */
    private void loadFilters() {
        JSONObject obj = new JSONObject();
        Session session = Session.getInstance();
        if (session.isVerified()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            String filterJson = pref.getString("channelFilter", "{}");
            try {
                obj = new JSONObject(filterJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        englishCheck.setChecked(obj.optBoolean("english", true));
        nonEnglishCheck.setChecked(obj.optBoolean("nEnglish", true));
        reviewedCheck.setChecked(obj.optBoolean("reviewed", true));
        notReviewedCheck.setChecked(obj.optBoolean("nReviewed", true));
    }

    /**
     * Writes the same four keys that loadFilters reads. commit stores them synchronously before
     * returning.
     */
    private void saveFilters() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        try {
            JSONObject obj = new JSONObject();
            obj.put("english", englishCheck.isChecked());
            obj.put("nEnglish", nonEnglishCheck.isChecked());
            obj.put("reviewed", reviewedCheck.isChecked());
            obj.put("nReviewed", notReviewedCheck.isChecked());
            pref.edit().putString("channelFilter", obj.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FeedListener) {
            listener = new WeakReference<>((FeedListener) context);
        }
    }

    /**
     * Dispatches on an exact, case-sensitive match of projectType against "Act", "Speak" and
     * "Tell"; any other type is ignored.
     */
    private void openVideo(Story story) {
        Log.d("ASS", "Open " + story.json.toString());
        if (listener.get() != null) {
            if (story.projectType.equals("Act")) {
                listener.get().onAct(story);
            } else if (story.projectType.equals("Speak")) {
                listener.get().onSpeak(story);
            } else if (story.projectType.equals("Tell")) {
                listener.get().onTell(story);
            }
        }
    }

    /**
     * Rebuilds the visible list from scratch on every call and hands it to the adapter.
     */
    private void filterVideos(String searchText) {
        ArrayList<Story> filtered = new ArrayList<>();

        for (Story story: videos) {
            // The thumbnail file name decides the language: a name starting with "E" counts as
            // English, anything else as non-English.
            String filename = PathUtils.getFileName(story.thumbUrl);

            // A story is shown when a member matches the search text and the story passes the filters
            List<String> toCheck = story.members;
            // Only the search test depends on the member. A story with no members is therefore
            // never shown, even when the search is empty. For example, a search of "ANN" matches
            // member "Joanna" because both sides are lower-cased before the contains check.
            for (int j = 0; j < toCheck.size(); j++) {
                String child = toCheck.get(j);
                if (searchText != null && searchText.length() != 0) {
                    if (!child.toLowerCase().contains(searchText.toLowerCase())) {
                        continue;
                    }
                }

                if (filename.startsWith("E") && !englishCheck.isChecked()) {
                    continue;
                }
                if (!filename.startsWith("E") && !nonEnglishCheck.isChecked()) {
                    continue;
                }
                if (story.teacherReviewed && !reviewedCheck.isChecked()) {
                    continue;
                }
                if (!story.teacherReviewed && !notReviewedCheck.isChecked()) {
                    continue;
                }

                filtered.add(story);
                // Stops at the first passing member, so each story is added at most once and keeps
                // its feed order.
                break;
            }
        }

        // An empty result shows the fixed message; any result clears it.
        messageText.setText(filtered.size() > 0 ? "" : "No video available.");

        adapter.setVideos(filtered);
    }



    private void loadFeed(int type) {
        // The field is swapped before the fetch starts. Any task still running from an earlier
        // call then finds the field no longer matching its captured list, and drops its result.
        // The adapter is emptied at once.
        final ArrayList<Story> loading = videos = new ArrayList<>();
        adapter.setVideos(videos);
        // Stays empty when no group matches a position past the fixed entries.
        String api = "";
        switch (type) {
            case 0:
                api = "all";
                break;
            case 1:
                api = "mine";
                break;
            case 2:
                api = "favourite";

                break;
            default:
                // Positions past the three fixed entries index the session's groups with a positive
                // id, offset by 3, as setupSpinner lists them.
                int index = type - 3;
                // Worked example: position 4 with group ids [0, 7, 9] starts with index 1. Id 0 is
                // skipped without touching index. Id 7 compares 1 with 0, then index becomes 0. Id
                // 9 compares 0 with 0 and selects "classes/9". Later groups compare negative
                // values and never match.
                for (Team group : Session.getInstance().groups)
                    if (group.id > 0 && index-- == 0)
                        api = "classes/" + group.id;
                break;
        }

        messageText.setText(R.string.loading_video);
        refreshLayout.setRefreshing(true);
        // The endpoint suffix arrives as url[0]. For example, position 1 requests
        // "api/v3/feeds/mine" resolved against the server URL. The stories are collected in the
        // task's own list and only a load that is still the latest one hands them over.
        new AsyncTask<String, Void, ArrayList<Story>>() {
            @Override
            protected ArrayList<Story> doInBackground(String... url) {
                // This local list shadows the field; it is only merged into the field in
                // onPostExecute.
                ArrayList<Story> videos = new ArrayList<>();

                String server = AppUtils.serverUrl;
                String api = url[0];

                String fullUrl = PathUtils.resolvePath(server, "api/v3/feeds/" + api);
                String json = Network.get(fullUrl, Session.buildAuthHeaders());
                Log.d("ASS", "Feeds = " + json);
                // A null response, a missing "results" array, or any exception while parsing all
                // end in an empty list. On an exception, stories parsed so far are cleared.
                if (json == null) {
                    return videos;
                }

                try {
                    JSONObject obj = new JSONObject(json);
                    JSONArray array = obj.optJSONArray("results");

                    if (array == null) {
                        return videos;
                    }

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jObj = array.optJSONObject(i);

                        Story story = new Story(jObj);
                        videos.add(story);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    videos.clear();
                }
                return videos;
            }

            @Override
            protected void onPostExecute(ArrayList<Story> result) {
                // A stale task returns here without clearing the refresh indicator; the latest
                // load clears it.
                if (videos != loading) {
                    return;
                }
                // The captured list is the field itself at this point, so adding the results fills
                // `videos` directly.
                videos.addAll(result);

                filterVideos(searchInput.getText().toString());
                refreshLayout.setRefreshing(false);
            }
        }.execute(api);
    }

    /**
     * Replaces the first story with a matching videoId at the same index, so its position is kept.
     * Without a match the list is unchanged. The view is re-filtered either way.
     */
    public void updateVideo(Story story) {
        for (int i = 0; i < videos.size(); i++) {
            Story v = videos.get(i);
            if (v.videoId == story.videoId) {
                videos.remove(i);
                videos.add(i, story);
                break;
            }
        }
        filterVideos(searchInput.getText().toString());
    }

    /**
     * Removes only the first story with the given videoId, then re-filters so the visible list
     * drops it too.
     */
    public void removeVideo(int videoId) {
        for (int i = 0; i < videos.size(); i++) {
            Story v = videos.get(i);
            if (v.videoId == videoId) {
                videos.remove(i);
                break;
            }
        }
        filterVideos(searchInput.getText().toString());
    }

}
