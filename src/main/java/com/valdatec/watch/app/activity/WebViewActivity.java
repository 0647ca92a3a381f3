package com.valdatec.watch.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdatec.watch.app.R;

/**
 * Shows one web page inside the app, e.g. the privacy policy or the user agreement that the
 * consent dialog of WXEntryActivity links to. The page address comes in the "url" extra; the
 * action bar shows the page title.
 */
public class WebViewActivity extends BaseActivity {

    public static final String EXTRA_URL = "url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links stay in this screen.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A page without a title keeps the current action bar title.
                if (!TextUtils.isEmpty(title)) {
                    setTitle(title);
                }
            }
        });

        // The clients are set before the first load, so the first page's title and links already
        // go through them.
        String url = getIntent().getStringExtra(EXTRA_URL);
        logMsg("url=" + url);
        // A missing or empty url closes the screen at once rather than showing a blank page.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // On the first page, back falls through and closes the screen as usual.
        return super.onKeyDown(keyCode, event);
    }
}
