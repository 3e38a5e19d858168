/*
 * Shows a filterable list of stories from the shared StoryManager, with a level spinner, a
 * language spinner and a search box that matches titles. On the first resume it styles the
 * spinners and starts a StoryListTask. When that task completes, loadPreferences rebuilds the
 * spinners from the loaded stories, reads the saved grade and language, and filters, falling back
 * to the first story's level and language when nothing matches. Later resumes skip the download
 * and only reload. The filterReady flag is cleared while filterStories moves the spinners itself,
 * and story taps go to a host activity that implements OnStorySelectedListener.
 */
package fragments;

import activity.MainActivity;

import adapter.StoryListAdapter;
import adapter.StringListAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.StoryListTask;
import com.beltato.moooplus.StoryManager;
import com.beltato.moooplus.Story2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * A simple fragment subclass listing stories.
 * Use the {@link StoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StoryFragment extends androidx.fragment.app.Fragment implements AdapterView.OnItemSelectedListener {
    View rootView;
    private TextView messageText;
    /**
     * Bundle key for scrollY, the vertical scroll offset, despite the X in its name.
     */
    private static final String ARG_SCROLL_X = "savedScrollX";
    private static final String ARG_LAST_GRADE = "lastGrade";
    private static final String ARG_LAST_LANGUAGE = "lastLanguage";
    /**
     * Taken from the RecyclerView in onPause and carried through the saved instance state.
     */
    private int scrollY;
    private Spinner languageSpinner;
    private Spinner levelSpinner;
    private TextView searchText;
    /**
     * Makes onResume start the network load once per fragment instance; every later resume only
     * rebuilds from the stories already held by StoryManager.
     */
    private boolean loadStarted = false;
    /**
     * Cleared while filterStories calls setSelection on the spinners; the text watcher and
     * onItemSelected act only while it is true.
     */
    private boolean filterReady = true;
    /**
     * Maps language codes to display text for the language spinner; its keys are also the
     * candidate codes in filterWithFallback.
     */
    private Hashtable<String, String> languageNames;
    /**
     * Result of the last filterStories call, replaced with a new list on each call and handed to
     * the adapter.
     */
    private ArrayList<Story2> stories;

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;

    /**
     * Defaults "1" and "en" apply when neither saved state nor preferences supply a grade or
     * language.
     */
    private String lastGrade = "1";
    /**
     * Values of the last filter; onPause copies them into lastGrade and lastLanguage.
     */
    private String currentGrade;
    private String lastLanguage = "en";
    private String currentLanguage;

    private OnStorySelectedListener listener;

    public StoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StoryFragment.
     */
    public static StoryFragment newInstance() {
        StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        // The arguments bundle is empty; the fragment reads no arguments.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on every creation, so the map exists before onCreateView and populateSpinners use
        // it.
        languageNames = new Hashtable<>();
        languageNames.put("en", "English");
        languageNames.put("ms", "Bahasa Melayu");
        languageNames.put("zh", "中文（简体）");
        languageNames.put("ta", "TA");

        if (savedInstanceState != null) {
            // Each getter falls back to the field's current value, so a missing key keeps the
            // default.
            scrollY = savedInstanceState.getInt(ARG_SCROLL_X, scrollY);
            lastGrade = savedInstanceState.getString(ARG_LAST_GRADE, lastGrade);
            lastLanguage = savedInstanceState.getString(ARG_LAST_LANGUAGE, lastLanguage);
        }
    }

    private void notifySelected(Story2 story) {
        if (listener != null) {
            listener.onStorySelected(story);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_story, container, false);
        rootView = view;

        languageSpinner = (Spinner)view.findViewById(R.id.spinner_language);
        languageSpinner.setOnItemSelectedListener(this);

        levelSpinner = (Spinner)view.findViewById(R.id.spinner_level);
        levelSpinner.setOnItemSelectedListener(this);

        searchText = (TextView)view.findViewById(R.id.text_search);
        // A non-empty search dims the level spinner because filterStories ignores the grade
        // whenever filter text is present; clearing the text restores it.
        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    Log.d("ASS", "Yoo");
                    levelSpinner.setAlpha(0.25f);
                    searchText.setAlpha(1.0f);
                } else {
                    levelSpinner.setAlpha(1.0f);
                    searchText.setAlpha(0.25f);
                    searchText.clearFocus();
                }

                // Refilters with the spinners' current selections and the new text, unless
                // filterStories is in the middle of updating the spinners.
                if (filterReady) {
                    filterStories((String)levelSpinner.getSelectedItem(), (String)languageSpinner.getSelectedItem(), searchText.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        messageText = (TextView)view.findViewById(R.id.story_text_message);

        // Pulling down reloads the stories through refreshStories.
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.recycler_parent);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshStories();
                    }
                });

        // Set the adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_story);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Starts empty; filterStories fills it through setStories.
        StoryListAdapter adapter = new StoryListAdapter(new ArrayList<Story2>());
        adapter.clickListener = new StoryListAdapter.StoryClickListener() {
            @Override
            public void onStoryClick(Story2 story) {
                notifySelected(story);
            }
        };
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Forwards the vertical delta of every scroll to the main activity through its
                // static instance.
                MainActivity.instance.onStoryListScrolled(dy);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements the interface; otherwise taps do
        // nothing.
        if (context instanceof OnStorySelectedListener) {
            listener = (OnStorySelectedListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shown on every resume until filterStories replaces it with the no-story text or an empty
        // string.
        messageText.setText(getString(R.string.loading_stories));

        if (!loadStarted) {
            loadStarted = true;
            // Posted to the spinner's queue so the work runs after onResume returns; any exception
            // is printed and swallowed, leaving the loading text in place.
            levelSpinner.post(new Runnable() {
                public void run() {
                    try {
                        styleSpinners();
                        refreshStories();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Rebuilds spinners and filters from stories StoryManager already holds, without a new
            // download.
            loadPreferences();
        }
    }



    /**
     * Filters with the given grade and language, and if that yields nothing while stories exist,
     * retries with the first story's level and a language code found in its language. Example:
     * saved grade "3" with no matching stories and a first story of level "2" and language "ms"
     * refilters with "2" and "ms".
     */
    private void filterWithFallback(String grade, String language) {
        filterStories(grade, language, searchText.getText().toString());

        // stories was just replaced by filterStories, so this checks the first attempt's result.
        if (stories.size() == 0) {
            if (StoryManager.getInstance().stories.size() > 0) {
                Story2 story = StoryManager.getInstance().stories.get(0);
                grade = story.level;
                // The start value is whichever key the Hashtable yields first. It is replaced by
                // the last key found in the story's language, so when several codes match, iteration
                // order decides.
                String firstLanguage = languageNames.keys().nextElement();
                for (String key : languageNames.keySet()) {
                    if (story.language.contains(key)) {
                        firstLanguage = key;
                    }
                }
                filterStories(grade, firstLanguage, searchText.getText().toString());
            }
        }
    }

    /**
     * Rebuilds the list: a null language matches all stories; non-empty filter text replaces the
     * grade test with a case-insensitive title substring test; otherwise a non-null grade must
     * equal the level exactly. Example: filter "cat" with grade "2" keeps a level-5 story titled
     * "The Cat" if its language matches.
     */
    private void filterStories(String grade, String language, String filter) {
        stories = new ArrayList<>();

        for (Story2 story : StoryManager.getInstance().stories) {
            // Language is a substring test, so a code matches any story language that
            // contains it.
            boolean languageMatch = language == null || story.language.contains(language);

            boolean gradeMatch = true;

            if (filter != null && filter.length() != 0) {
                gradeMatch = story.title.toLowerCase().contains(filter.toLowerCase());
            } else {
                if (grade != null) {
                    // Only grade, not filter text
                    gradeMatch = story.level.equals(grade);
                }
            }

            if (languageMatch & gradeMatch) {
                stories.add(story);
            }
        }

        if (stories.size() == 0) {
            messageText.setText(getString(R.string.no_story));
        } else {
            messageText.setText("");
        }

        // Recorded so onPause can carry them into lastGrade and lastLanguage.
        currentGrade = grade;
        currentLanguage = language;

        // Keeps the text watcher and onItemSelected from acting while the selections below change.
        filterReady = false;

        // Show the current grade and language in the spinners
        ArrayAdapter levelSpinnerAdapter = (ArrayAdapter)levelSpinner.getAdapter();
        if (levelSpinnerAdapter != null) {
            // getPosition returns -1 when the value is not among the adapter's items.
            levelSpinner.setSelection(levelSpinnerAdapter.getPosition(currentGrade));
        }

        ArrayAdapter languageSpinnerAdapter = (ArrayAdapter)languageSpinner.getAdapter();
        if (languageSpinnerAdapter != null) {
            languageSpinner.setSelection(languageSpinnerAdapter.getPosition(currentLanguage));
        }

        filterReady = true;

        // Backgrounds are set again after each filter.
        styleSpinners();

        // The adapter is absent only before onCreateView has set it.
        StoryListAdapter adapter = (StoryListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setStories(stories);
        }
    }

    /**
     * Shows the message in a modal dialog with a single OK button that only dismisses it.
     */
    private void showError(String error) {
        // No dialog is shown when getActivity() returns null.
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("ASS", "On item selected");

        levelSpinner.setAlpha(1.0f);
        searchText.setAlpha(0.25f);
        searchText.setText("");

        // Both selections are stored only when the change did not come from filterStories itself.
        if (filterReady) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("filterGrade", levelSpinner.getSelectedItem().toString());
            editor.putString("filterLanguage", languageSpinner.getSelectedItem().toString());
            // apply writes asynchronously; loadPreferences reads these keys on the next reload.
            editor.apply();

            Log.d("ASS", "Save grade " + levelSpinner.getSelectedItem().toString());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Implemented by the hosting activity to be told which story
     * was selected in this fragment.
     */
    public interface OnStorySelectedListener {
        /**
         * Called with the story tapped in the list.
         */
        void onStorySelected(Story2 story);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the values captured in onPause.
        outState.putInt(ARG_SCROLL_X, scrollY);
        outState.putString(ARG_LAST_GRADE, lastGrade);
        outState.putString(ARG_LAST_LANGUAGE, lastLanguage);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Captured before the base call so that onSaveInstanceState can write these values into the saved state.
        scrollY = recyclerView.getScrollY();
        // If no filter has run yet these are null and replace the defaults.
        lastGrade = currentGrade;
        lastLanguage = currentLanguage;

        Log.d("Scroll", "Scroll = " + scrollY);
        super.onPause();
    }

    private void loadPreferences() {
        // Spinners are rebuilt first so the filter below can select the restored values in them.
        populateSpinners();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            // Stored preferences win over the values restored from instance state when the keys
            // exist.
            lastGrade = prefs.getString("filterGrade", lastGrade);
            lastLanguage = prefs.getString("filterLanguage", lastLanguage);

            Log.d("ASS", "Load grade " + lastGrade);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The level and language are rechecked against the loaded stories, with the fallback
        // covering values that no longer match.
        filterWithFallback(lastGrade, lastLanguage);

        styleSpinners();
    }

    private void refreshStories() {
        // Both callbacks hide the indicator; only success reloads the list, while an error leaves
        // the current list and shows a dialog.
        refreshLayout.setRefreshing(true);
        new StoryListTask(getActivity())
                .setCompleteListener(new StoryListTask.CompleteListener() {
                    @Override
                    public void onComplete() {
                        refreshLayout.setRefreshing(false);
                        loadPreferences();
                    }
                })
                .setErrorListener(new StoryListTask.ErrorListener() {
                    @Override
                    public void onError(String errorMessage) {
                        refreshLayout.setRefreshing(false);
                        showError(errorMessage);
                    }
                })
                .execute();
    }

    /**
     * Each spinner gets its own GradientDrawable because a Drawable keeps one set of bounds and
     * one callback; the corner radius is in pixels.
     */
    private void styleSpinners() {
        GradientDrawable gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setColor(Color.rgb(218,218,218));
        gradient.setCornerRadius(5);
        levelSpinner.setBackground(gradient);

        gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setColor(Color.rgb(218,218,218));
        gradient.setCornerRadius(5);
        languageSpinner.setBackground(gradient);
    }

    /**
     * Collects the distinct levels and languages of all loaded stories; levels are sorted so digit
     * runs compare by value, e.g. "2" before "10", where plain string order puts "10" first.
     */
    private void populateSpinners() {
        HashSet<String> levelSet = new HashSet<>();
        HashSet<String> languageSet = new HashSet<>();
        for (Story2 story : StoryManager.getInstance().stories) {
            levelSet.add(story.level);
            // The language spinner holds raw language values in HashSet order and is not sorted.
            languageSet.add(story.language);
        }

        ArrayList<String> itemList = new ArrayList<>(levelSet);
        // If the numeric comparison throws, the two values fall back to ordinary String order.
        Collections.sort(itemList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                try {
                    return numericStringCompare((String) lhs, (String) rhs);
                } catch (Exception e) {
                    return ((String) lhs).compareTo((String) rhs);
                }
            }

            // Walks both strings together; at a pair of digits it reads each full digit run as a
            // number and compares those, otherwise it compares single characters. Example: "Grade
            // 2" vs "Grade 10" match through "Grade ", then 2 against 10 returns -8. Runs with
            // equal value, like "02" and "2", count as equal.
            public int numericStringCompare(String a, String b) {
                int i_a = 0, i_b = 0;
                while (i_a < a.length() && i_b < b.length()) {
                    char c_a = a.charAt(i_a), c_b = b.charAt(i_b);
                    if (c_a >= '0' && c_a <= '9' && c_b >= '0' && c_b <= '9') { // numeric comparison
                        int n_a = 0;
                        while (i_a < a.length() && (c_a = a.charAt(i_a)) >= '0' && c_a <= '9') {
                            // Subtracting 48, the code of '0', gives the digit's value.
                            n_a = n_a * 10 + (c_a - 48);
                            i_a++;
                        }
                        int n_b = 0;
                        while (i_b < b.length() && (c_b = b.charAt(i_b)) >= '0' && c_b <= '9') {
                            n_b = n_b * 10 + (c_b - 48);
                            i_b++;
                        }
                        if (n_a != n_b) {
                            return n_a - n_b;
                        }
                    } else {
                        if (c_a != c_b) {
                            return c_a - c_b;
                        }
                        i_a++;
                        i_b++;
                    }
                }
                // When all compared parts are equal, the string with characters left over sorts
                // later, so "A1" comes before "A1b".
                if (i_a < a.length()) {
                    return 1;
                }
                if (i_b < b.length()) {
                    return -1;
                }

                return 0;
            }
        });


        // The level spinner shows the sorted levels in the custom item and dropdown layouts.
        ArrayAdapter dataAdapter = new ArrayAdapter(getContext(), R.layout.spinner_item, itemList);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        levelSpinner.setAdapter(dataAdapter);

        itemList = new ArrayList<>(languageSet);
        ArrayList<String> nameList = new ArrayList<>();
        for (String item : itemList) {
            Log.d("ASS", "Has language: " + item);
            // Codes without an entry in languageNames are shown as the raw language value.
            if (languageNames.containsKey(item)) {
                item = languageNames.get(item);
            }
            nameList.add(item);
        }

        // itemList keeps the language values, and nameList holds the matching display text at the
        // same index.
        dataAdapter = new StringListAdapter(getActivity(), R.layout.spinner_item, itemList, nameList);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
        languageSpinner.setAdapter(dataAdapter);

        // Clearing the search makes the next filter use the grade; the text watcher runs here too,
        // filtering with the new adapters' selections before loadPreferences filters again.
        searchText.setText("");
    }
}
