package app.soldavel.player.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.soldavel.player.MainActivity;
import app.soldavel.player.R;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * A web view for the app's pages: the home and play list pages, and the overlay that a
 * new-webview link opens over the main screen. Web pages load inside it; any other link (the app's
 * own scheme, store or mail links) goes out as a VIEW intent, so the app's links reach
 * MainActivity, DownloadRequestActivity or the player as if tapped in a browser.
 */
public class CustomWebLayout extends FrameLayout {
    private final MainActivity mMainActivity;
    private final WebView mWebView;

    public CustomWebLayout(Context context, MainActivity mainActivity) {
        super(context);
        mMainActivity = mainActivity;

        LayoutInflater.from(context).inflate(R.layout.layout_custom_web, this, true);
        // The overlay takes the touches, so nothing under it reacts.
        setClickable(true);

        mWebView = findViewById(R.id.wv_web);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openLink(url);
            }
        });
    }

    public WebView getWebView() {
        return mWebView;
    }

    private boolean openLink(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (StringUtil.equals(scheme, "http") || StringUtil.equals(scheme, "https")) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (StringUtil.equals(scheme, mMainActivity.getString(R.string.scheme_player))) {
            intent.setPackage(mMainActivity.getPackageName());
        }
        try {
            mMainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
