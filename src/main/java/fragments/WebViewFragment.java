/*
 * Shows one server page, given by url, under a title. url and title come from newInstance and are
 * read again from the arguments in onCreate. The page loads with auth headers in each onResume,
 * and onDestroyView drops the web view reference.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.beltato.mooo.android.R;
import com.beltato.moooplus.Session;

public class WebViewFragment extends androidx.fragment.app.Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is only valid between those two
     * calls.
     */
    private WebView webView;
    private String url;
    private String title;

    /**
     * url and title are kept in the arguments too, so a fragment the system recreates reads them
     * back in onCreate.
     */
    public static WebViewFragment newInstance(String url, String title, int resource) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.url = url;
        fragment.title = title;

        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The reference is cleared so the fragment does not hold the destroyed view's web view.
        webView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        // Followed links are loaded in this same web view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        TextView textTitle = (TextView) view.findViewById(R.id.text_title);
        // title has already been filled from the arguments by onCreate, which runs before
        // onCreateView.
        textTitle.setText(title);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are read again here. getArguments() is non-null for fragments built through
        // newInstance.
        url = getArguments().getString("url");
        title = getArguments().getString("title");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading about:blank first clears whatever page was shown before onResume() ran again. The auth
        // headers go with the request for url only.
        webView.loadUrl("about:blank");

        // JavaScript is turned on and cookies are accepted before the authenticated load.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        webView.loadUrl(url, Session.buildAuthHeaders());
    }
}
