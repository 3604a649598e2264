package app.soldavel.player.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.soldavel.player.MainActivity;
import app.soldavel.player.R;
import app.soldavel.player.interfaces.IBackPressedListener;
import app.soldavel.player.widgets.CustomWebLayout;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Home and play list: the web page of the url it is given. Without a url it comes back to the page
 * last shown (MainActivity keeps the web view's state between switches), or to the home page.
 */
public class HomeFragment extends Fragment implements IBackPressedListener {
    private static final String KEY_HOME = "home";

    private static HomeFragment instance;

    private CustomWebLayout mWebLayout;

    public static HomeFragment getInstance(String url) {
        instance = new HomeFragment();

        Bundle args = new Bundle();
        args.putString(MainActivity.KEY_URL, url);
        instance.setArguments(args);

        return instance;
    }

    public static HomeFragment getInstance() {
        instance = new HomeFragment();
        instance.setArguments(new Bundle());

        return instance;
    }

    /**
     * Makes the home fragment last handed out open on the home page (MainActivity calls it right
     * after the switch, before the transaction runs, so its view does not exist yet).
     */
    public static void goHome() {
        instance.requireArguments().putBoolean(KEY_HOME, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebLayout = new CustomWebLayout(getContext(), (MainActivity) requireActivity());

        WebView webView = mWebLayout.getWebView();
        Bundle args = requireArguments();
        String url = args.getString(MainActivity.KEY_URL);
        Bundle state = MainActivity.getWebViewState();
        // the last page comes back when there is one to restore; else the given or the home page
        boolean restored = StringUtil.isBlank(url) && state != null && !args.getBoolean(KEY_HOME)
                && webView.restoreState(state) != null;
        if (!restored) {
            webView.loadUrl(StringUtil.isNotBlank(url) ? url : getString(R.string.url_home));
        }

        return mWebLayout;
    }

    @Override
    public void onDestroyView() {
        Bundle state = new Bundle();
        mWebLayout.getWebView().saveState(state);
        MainActivity.setWebViewState(state);
        mWebLayout = null;

        super.onDestroyView();
    }

    /**
     * Back goes back in the page history; on the first page it asks to close the app.
     */
    @Override
    public void onBackPressed() {
        WebView webView = mWebLayout != null ? mWebLayout.getWebView() : null;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            ((MainActivity) requireActivity()).finishApplicationProcess();
        }
    }
}
