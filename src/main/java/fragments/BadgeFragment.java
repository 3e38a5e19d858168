/*
 * Shows the badges the signed-in user has received as a vertical list, and fetches them again each
 * time the fragment resumes. onResume clears the list and starts a background task. That task
 * first trades the session's email and password for an access token, then requests the received
 * badges with that token as a bearer header. The reply is turned into Badge objects and sorted by
 * receivedOn. The fragment gets the list back on the UI thread and installs a new adapter. Scroll
 * movement of the list is passed on to the main activity.
 */
package fragments;

import activity.MainActivity;

import adapter.AchievementAdapter;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.Badge;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.Session;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgeFragment extends androidx.fragment.app.Fragment {
    /**
     * Assigned in onCreateView; onResume and setBadges both use it, so they need the view to exist
     * already.
     */
    private RecyclerView badgeList;

    public static BadgeFragment newInstance() {
        BadgeFragment fragment = new BadgeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new adapter each time instead of updating the old one, so every load rebuilds the
     * whole list.
     */
    private void setBadges(List<Badge> badges) {
        AchievementAdapter adapter = new AchievementAdapter(badges);
        badgeList.setAdapter(adapter);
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_achievement, container, false);
        badgeList = view.findViewById(R.id.recycler);
        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        badgeList.setLayoutManager(llm);
        badgeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Forwards only the vertical amount scrolled in this step, the same delta the
                // profile screen forwards.
                MainActivity.instance.onContentScroll(dy);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public void onResume() {
        super.onResume();
        // Empties the list first so old badges are not shown while the request runs; the task
        // later hands its result to setBadges.
        badgeList.setAdapter(null);
        new BadgeLoadTask(this).execute();
    }

    /**
     * Being a static nested class, it keeps no implicit reference to the fragment; it holds the
     * fragment explicitly and calls setBadges on it after the load.
     */
    private static class BadgeLoadTask extends AsyncTask<Void, Void, List<Badge>> {
        BadgeFragment fragment;

        BadgeLoadTask(BadgeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected List<Badge> doInBackground(Void... voids) {
            Hashtable<String, String> params = new Hashtable<>();
            params.put("username", Session.getInstance().email);
            params.put("password", Session.getInstance().password);
            String ret = Network.postForm("https://www.service.example/api/4.0/token/", params);
            // Stays empty if the token reply is null or not JSON, and optString also gives an
            // empty string when there is no access key, so the badge request then carries just the
            // Bearer prefix.
            String token = "";
            try {
                Log.d("ASS", "Token response received");
                JSONObject jret = new JSONObject(ret);
                token = jret.optString("access");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Hashtable<String, String> authHeaders = new Hashtable<>();
            authHeaders.put("Authorization", "Bearer " + token);
            ret = Network.get("https://www.service.example/api/4.0/badges/received", authHeaders);
            JSONArray ary = null;
            try {
                Log.d("ASS", "Badges = " + ret);
                ary = new JSONArray(ret);
            } catch (Exception e) {
                // Any parse failure falls back to an empty array, so the fragment ends up showing
                // an empty list instead of an error.
                ary = new JSONArray();
                e.printStackTrace();
            }
            List<Badge> badges = new ArrayList<>();
            for (int i = 0; i < ary.length(); i++) {
                JSONObject item = ary.optJSONObject(i);
                badges.add(new Badge(item));
            }
            // newest first
            Collections.sort(badges, new Comparator<Badge>() {
                @Override
                public int compare(Badge badge1, Badge badge2) {
                    // Swapping the operands reverses the natural order of receivedOn, so a later
                    // date sorts ahead of an earlier one.
                    return badge2.receivedOn.compareTo(badge1.receivedOn);
                }
            });
            return badges;
        }
        protected void showBadges(List<Badge> badges) {
            fragment.setBadges(badges);
        }

        @Override
        protected void onPostExecute(List<Badge> badges) {
            // Runs on the UI thread, which is where the adapter may be replaced.
            showBadges(badges);
        }
    }
}
