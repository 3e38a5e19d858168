/*
 * Plays a story in a pager and shows the video's like count, cast and comments around it, along
 * with server pages in an overlay. The story comes from newInstance, or from the JSON in the
 * arguments, which onCreate reads after the system recreates the fragment. Each onResume runs
 * three loads in turn: video info from the API, the member list, and the project, whose assets
 * download behind a progress dialog before onDownloadComplete fills the pager and shows the
 * stopped view. A tap while stopped starts playback, and an overlay page whose last path segment
 * is close reloads the comments and hides the overlay.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.BurstAnimator;
import com.beltato.moooplus.FontedTextView;
import com.beltato.moooplus.Network;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.Story;

import app.project.Project;
import app.project.ProjectInfo;
import app.project.ProjectManager;
import app.project.ProjectService;
import upload.VideoUploader;
import portfolio.Member;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

public class PlayerFragment extends TellFragment implements FragmentCallback {

    /**
     * Created and shown by loadVideo and handed to the uploader for progress. It is dismissed and
     * set to null when the download completes, so it is only non-null while a download runs.
     */
    ProgressDialog downloadDialog;
    /**
     * Set by newInstance, or rebuilt in onCreate from the "video" argument when the fragment was
     * recreated without it.
     */
    Story video;
    WebView commentWebView;
    /**
     * pausedView and stoppedView are switched together. A visible stoppedView is the only state in
     * which a tap starts playback, and overlayLayout is the container that shows or hides
     * overlayWebView.
     */
    View pausedView, stoppedView, overlayLayout, deleteButton;
    TextView dateLabel, likeLabel;
    LinearLayout membersLayout;
    WebView overlayWebView;
    /**
     * Built near the end of onCreateView. The like button's touch listener starts and stops it.
     */
    BurstAnimator likeAnimator;
    ImageButton likeButton, rewardButton, shareButton;

    /**
     * The story is kept in a field and, for a fragment the system recreates, as its JSON in the
     * arguments.
     */
    public static PlayerFragment newInstance(Story video)
    {
        PlayerFragment fragment = new PlayerFragment();
        fragment.video = video;

        Bundle extra = new Bundle();
        extra.putString("video", video.json.toString());
        fragment.setArguments(extra);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_tellplayer, container, false);

        membersLayout = (LinearLayout) view.findViewById(R.id.player_view_casting);
        pausedView = view.findViewById(R.id.player_view_paused);
        stoppedView = view.findViewById(R.id.player_view_stopped);
        attachGestureDetector(view.findViewById(R.id.player_view_input));

        commentWebView = (WebView)view.findViewById(R.id.player_webview_comment);
        dateLabel = (TextView) view.findViewById(R.id.player_label_date);
        deleteButton = view.findViewById(R.id.player_button_delete);
        // Deletion needs a "yes" in a confirmation dialog before deleteVideo sends its request.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.delete_video)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteVideo();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
        likeLabel = (TextView) view.findViewById(R.id.player_label_like);
        likeButton = (ImageButton) view.findViewById(R.id.player_button_like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeVideo();
            }
        });
        // The burst runs while the finger is down and stops on release or cancel. Returning false
        // leaves the event to the button, so its click listener still runs likeVideo.
        likeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        likeAnimator.start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        likeAnimator.stop();
                        break;
                }
                return false;
            }
        });
        ImageButton assessButton = (ImageButton) view.findViewById(R.id.player_button_assess);
        assessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assess, share and reward each open a server page for this video in the overlay,
                // differing only in the last path segment.
                showOverlay(PathUtils.resolvePath(AppUtils.serverUrl, "videos/" + video.videoId + "/assess"));
            }
        });
        shareButton = (ImageButton) view.findViewById(R.id.player_button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverlay(PathUtils.resolvePath(AppUtils.serverUrl, "videos/" + video.videoId + "/share"));
            }
        });
        rewardButton = (ImageButton) view.findViewById(R.id.player_button_reward);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverlay(PathUtils.resolvePath(AppUtils.serverUrl, "videos/" + video.videoId + "/reward"));
            }
        });
        overlayLayout = view.findViewById(R.id.player_layout_overlay);
        overlayWebView = (WebView) view.findViewById(R.id.player_webview_overlay);
        overlayWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            public void onPageFinished(WebView view, String url)
            {
                // Reaching a page whose last path segment is "close" reloads the comment web view
                // and then hides the overlay.
                String last = PathUtils.getFileName(url);
                if (last.equals("close")) {
                    commentWebView.reload();
                    overlayLayout.setVisibility(View.GONE);
                }
            }
        });

        bindPager(view);

        // bindPager and pager are inherited. With touch turned off on the pager, page changes here
        // come from code such as onDownloadComplete, not from swipes on it.
        pager.setTouchEnabled(false);

        likeAnimator = new BurstAnimator();
        // The burst is drawn into the like button's parent using the button's layout params and
        // the like image bitmap.
        likeAnimator.container = (ViewGroup)likeButton.getParent();
        likeAnimator.layoutParams = likeButton.getLayoutParams();
        likeAnimator.image = BitmapFactory.decodeResource(getResources(), R.drawable.player_button_like_a);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCompleted() {
        super.onCompleted();
        // In play-all mode 0 the end of playback brings back the stopped view, so a later tap can
        // replay. The view change is posted with runOnUiThread because views may only be changed
        // on the UI thread.
        if (playAllMode == 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stoppedView.setVisibility(View.VISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    void loadVideoInfo()
    {
        // Load story info
        Log.d("ASS", "Load video info");

        // The label is cleared first and stays empty when the request fails, since onPostExecute
        // returns early on a null result.
        likeLabel.setText("");

        // US-locale pattern with the full month name and a 12-hour clock with AM/PM.
        SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy, h:mm a", Locale.US);
        dateLabel.setText(getString(R.string.published_on, format.format(video.when)));

        // The request runs on a background thread with the video id as the task parameter.
        // doInBackground returns null when the response does not parse as JSON.
        new AsyncTask<Integer, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Integer... params) {
                Integer videoId = params[0];
                String url = PathUtils.resolvePath(AppUtils.serverUrl, "api/v3/videos/" + videoId);

                Hashtable<String, String> headers = Session.buildAuthHeaders();
                String responseText = Network.get(url, headers);

                JSONObject result = null;
                try {
                    result = new JSONObject(responseText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject result) {

                // Also skipped once the fragment has left its activity, as loadVideo does.
                if (result == null || getActivity() == null)
                    return;

                // A missing "likes_count" reads as 0, and a missing "liked" or "deletable" reads
                // as false. The plural string is used only above one: counts 0 and 1 use n_love,
                // and 2 uses n_loves.
                int likesCount = result.optInt("likes_count");
                likeLabel.setText(getString(likesCount > 1 ? R.string.n_loves : R.string.n_love, likesCount));

                boolean liked = result.optBoolean("liked");
                likeButton.setSelected(liked);

                boolean deletable = result.optBoolean("deletable");
                deleteButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
            }

        }.execute(video.videoId);
    }

    void loadMembers()
    {
        Log.d("ASS", "Load members");

        // Posted to the members layout so it runs on the UI thread once the layout is measured;
        // getWidth() is needed to size each photo.
        membersLayout.post(new Runnable() {
            @Override
            public void run() {
                // Earlier entries are cleared so repeated onResume calls do not stack duplicate
                // members.
                membersLayout.removeAllViews();

                // Each member name adds a square photo and then a name label beneath it, in that
                // order.
                for (String member : video.members) {
                    ImageView image = new ImageView(getActivity());
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setImageResource(R.drawable.default_photo);
                    membersLayout.addView(image);

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
                    // The photo is half the layout's width, square, with a top margin of one
                    // eighth of its side. A 400 px layout gives 400*2/4 = 200, so the photo is
                    // 200×200 with a 25 px margin.
                    params.width = membersLayout.getWidth() * 2 / 4;
                    params.height = params.width;
                    params.topMargin = params.width / 8;

                    // The default photo stays when the session has no user with that name.
                    Member user = Session.getInstance().findUserByName(member);
                    if (user != null) {
                        user.showOn(image);
                    }

                    TextView nameLabel = new FontedTextView(getActivity());
                    nameLabel.setTextColor(Color.WHITE);
                    nameLabel.setTextSize(15.0f);
                    membersLayout.addView(nameLabel);

                    params = (LinearLayout.LayoutParams) nameLabel.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    nameLabel.setText(member);
                }
            }
        });
    }

    /**
     * Expects downloadDialog to be the dialog opened in loadVideo. On completion it is dismissed
     * and cleared before the pages are loaded.
     */
    void downloadAssets() {
        // storyDir and storyName are inherited fields, and loadVideo calls applyStoryInfo just
        // before this runs.
        VideoUploader uploader = new VideoUploader(getActivity(), storyDir, storyName);
        uploader.completionListener = new VideoUploader.CompletionListener() {
            @Override
            public void onCompleted(ArrayList<String> resources) {
                // The dialog is dismissed and cleared before the pages load, matching the contract
                // stated above.
                downloadDialog.dismiss();
                downloadDialog = null;
                onDownloadComplete();
            }
        };
        // The uploader gets the shared dialog so it can advance the 0–100 progress.
        uploader.progressDialog = downloadDialog;
        uploader.start();
    }

    void onDownloadComplete()
    {
        Log.d("ASS", "Downloaded at = " + storyDir);

        // Pages are loaded before the adapter is notified so the pager rebuilds with them. It then
        // jumps to the first page without animation.
        loadPages();

        pagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(0, false);

        // Ends in the stopped state, so the first tap on the input view starts playback.
        stoppedView.setVisibility(View.VISIBLE);
        pausedView.setVisibility(View.INVISIBLE);
    }

    void likeVideo() {

        // A selected like button means the video is already liked, so no request is sent. Nothing
        // here removes a like.
        if (likeButton.isSelected())
            return;

        new AsyncTask<Integer, Void, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                // POST with an empty form body and auth headers. The video id in the path is the
                // only payload.
                String url = PathUtils.resolvePath(AppUtils.serverUrl, "api/v3/videos/" + params[0] + "/like");

                Hashtable<String, String> formParams = new Hashtable<>();
                Hashtable<String, String> headers = Session.buildAuthHeaders();

                return Network.postEncoded(url, formParams, headers);
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    // A result that fails to parse is only logged, and the label and button keep
                    // their earlier state.
                    JSONObject response = new JSONObject(result);

                    int likesCount = response.optInt("likes_count");
                    likeLabel.setText(getString(likesCount > 1 ? R.string.n_loves : R.string.n_love, likesCount));
                    likeButton.setSelected(true);
                    // The feed this video was opened from keeps its list in step.
                    if (getTargetFragment() instanceof FeedFragment)
                        ((FeedFragment) getTargetFragment()).updateVideo(video);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.execute(video.videoId);
    }

    void deleteVideo() {

        new AsyncTask<Integer, Void, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                // Same request shape as likeVideo: empty form body, auth headers and the id in the
                // path.
                String url = PathUtils.resolvePath(AppUtils.serverUrl, "api/v3/videos/" + params[0] + "/delete");

                Hashtable<String, String> formParams = new Hashtable<>();
                Hashtable<String, String> headers = Session.buildAuthHeaders();

                return Network.postEncoded(url, formParams, headers);
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    JSONObject response = new JSONObject(result);

                    AlertDialog.Builder builder;
                    // Only status "ok" counts as success. The feed drops the video, and the
                    // dialog's OK leaves this screen through onBackPressed. Any other status shows
                    // the server's "detail" text, which is empty when missing.
                    if (response.optString("status").equals("ok")) {
                        if (getTargetFragment() instanceof FeedFragment)
                            ((FeedFragment) getTargetFragment()).removeVideo(video.videoId);
                        builder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.success)
                                .setMessage("Video removed successfully.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().onBackPressed();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert);
                    } else {
                        builder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.error)
                                .setMessage(response.optString("detail"))
                                .setPositiveButton(android.R.string.ok, null)
                                .setIcon(android.R.drawable.ic_dialog_alert);
                    }
                    builder.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.execute(video.videoId);
    }

    /**
     * Fling hooks called by the gesture detector. They do nothing in this class.
     */
    void onSwipeLeft() {

    }

    void onSwipeRight() {

    }

    /**
     * Intentionally empty. canProceed does the work of hiding the overlay.
     */
    @Override
    public void proceed() {

    }

    @Override
    public boolean canProceed()
    {
        // A visible overlay takes the call: it is hidden and true is returned. Otherwise the
        // result is false.
        if (overlayLayout.getVisibility() == View.VISIBLE) {
            overlayLayout.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // video is null when the system recreated the fragment through its no-argument
        // constructor, so the story is rebuilt from the JSON stored by newInstance. On a parse
        // failure the exception is logged and video stays null.
        if (video == null) {
            try {
                video = new Story(new JSONObject(getArguments().getString("video")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void attachGestureDetector(View view) {

        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only horizontal velocity decides the direction: a negative value is a leftward
                // fling, and zero or positive counts as right.
                if (velocityX < 0) {
                    Log.d("ASS", "SWIPE LEFT");
                    onSwipeLeft();
                } else {
                    Log.d("ASS", "SWIPE RIGHT");
                    onSwipeRight();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d("ASS", "TAPPED!");

                // A tap acts only while stoppedView is visible: playAll starts and both state
                // views are hidden. During playback taps change nothing.
                if (stoppedView.getVisibility() == View.VISIBLE) {
                    playAll();
                    stoppedView.setVisibility(View.INVISIBLE);
                    pausedView.setVisibility(View.INVISIBLE);
                }

                return super.onSingleTapConfirmed(e);
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch on the input view goes to the detector. Returning false leaves the
                // event unconsumed.
                detector.onTouchEvent(motionEvent);
                return false;
            }
        });
    }

    /**
     * Loading about:blank first clears the previous overlay page before the new one appears. The
     * auth headers go with this first request only. Later navigations through the overlay's client
     * call loadUrl without them, so only cookies travel with those.
     */
    void showOverlay(String urlString) {
        overlayLayout.setVisibility(View.VISIBLE);

        overlayWebView.loadUrl("about:blank");

        WebSettings webSettings = overlayWebView.getSettings();
        // JavaScript and cookies are enabled on each call, before the authenticated load.
        webSettings.setJavaScriptEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        overlayWebView.loadUrl(urlString, Session.buildAuthHeaders());
    }

    /**
     * The dialog cannot be cancelled and runs from 0 to 100 while the uploader reports progress.
     * The id passed in is a project id, which onResume() supplies from video.projectId.
     */
    void loadVideo(int projectId) {

        Log.d("ASS", "Load video : " + projectId);

        downloadDialog = new ProgressDialog(getActivity());
        downloadDialog.setTitle("Downloading the story...");
        downloadDialog.setIndeterminate(false);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(false);
        downloadDialog.setProgress(0);
        downloadDialog.setMax(100);
        downloadDialog.show();

        // Invoke an async task loading the Remote from server and then download it.
        new AsyncTask<Integer, Void, Project>() {
            @Override
            protected Project doInBackground(Integer... params)
            {
                // The project info is fetched by id on a background thread and then loaded through
                // ProjectManager. Network's base URL is switched to the project's server before
                // downloadAssets starts.
                ProjectInfo remoteInfo =  ProjectService.getInstance().fetchProject(params[0]);
                Log.d("ASS", "Remote = " + remoteInfo.name);

                Project project =  ProjectManager.getInstance().loadProject(remoteInfo);
                Network.setBaseUrl(project.server);
                return project;
            }
            @Override
            protected void onPostExecute(Project result)
            {
                // Skips applying the result when getActivity() is null. The dialog opened above then stays
                // as it is.
                if (getActivity() == null)
                    return;

                // applyStoryInfo runs before downloadAssets, which reads the inherited storyDir
                // and storyName.
                applyStoryInfo(result);
                downloadAssets();
            }
        }.execute(projectId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Users who cannot share lose the share and reward rows. The buttons' parents are hidden,
        // not only the buttons.
        if (!Session.getInstance().currentUser.canShare()) {
            ((ViewGroup)shareButton.getParent()).setVisibility(View.GONE);
            ((ViewGroup)rewardButton.getParent()).setVisibility(View.GONE);
        }

        // Order: video info, members, then the project download with its dialog. Every onResume
        // repeats all three and the comment load, so returning to this fragment downloads the
        // story again.
        loadVideoInfo();
        loadMembers();
        loadVideo(video.projectId);

        Log.d("ASS", "Load webview: " + PathUtils.resolvePath(AppUtils.serverUrl, "videos/" + video.videoId + "/comment"));

        // The comment page gets JavaScript and cookies, and its first request carries the auth
        // headers.
        WebSettings webSettings = commentWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        commentWebView.loadUrl(PathUtils.resolvePath(AppUtils.serverUrl, "videos/" + video.videoId + "/comment"), Session.buildAuthHeaders());
    }
}
