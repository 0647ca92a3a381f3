package com.valdatec.watch.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.bean.db.RstUserAppInfo;
import com.valdatec.watch.app.utils.DownLoadManager;

/**
 * 表盘/应用网页: shows a store or app page in a WebView. A file the page offers for download (a
 * .MAI package) is downloaded and installed on the watch through DownLoadManager.
 */
public class WebAppInfoActivity extends BaseActivity {

    /**
     * Protected so AppStoreActivity can pass its page under the same key.
     */
    protected static final String EXTRA_URL = "url";
    private static final String EXTRA_APP = "app";
    /**
     * Decides in finish() whether the slide-down exit animation is played.
     */
    private static final String EXTRA_FROM_BOTTOM = "from_bottom";

    private WebView webView;
    private View progressBar;
    private boolean fromBottom;
    /**
     * An app page keeps the app's name as title; other pages show their own title.
     */
    private boolean hasAppTitle;

    public static void jump2Me(Activity activity, String url) {
        Intent intent = new Intent(activity, WebAppInfoActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    /**
     * Opens the page of one app, sliding up from the bottom; the app's name is the title.
     */
    public static void jump2MeFromBottom(Activity activity, String url, RstUserAppInfo appInfo) {
        Intent intent = new Intent(activity, WebAppInfoActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_APP, appInfo);
        intent.putExtra(EXTRA_FROM_BOTTOM, true);
        activity.startActivity(intent);
        // Applied on the caller right after startActivity, so it animates this screen's opening.
        activity.overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_app_info);
        fromBottom = getIntent().getBooleanExtra(EXTRA_FROM_BOTTOM, false);
        RstUserAppInfo appInfo = getIntent().getParcelableExtra(EXTRA_APP);
        // Without a name the title falls back to each page's own title.
        if (appInfo != null && !TextUtils.isEmpty(appInfo.getAppname())) {
            setTitle(appInfo.getAppname());
            hasAppTitle = true;
        }

        progressBar = findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Links stay inside this WebView instead of opening a browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown on every page start, including redirects, and hidden again in
                // onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // An app page keeps its app name even when the page reports a title.
                if (!hasAppTitle && !TextUtils.isEmpty(title)) {
                    setTitle(title);
                }
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                logMsg("install from page " + url);
                // Every download the page offers is treated as an install package, whatever its
                // type or size.
                installFromUrl(url);
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        logMsg("loadUrl=" + url);
        // Without a url the WebView stays blank but the screen still opens.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Downloads the package and sends it to the watch; on success the caller's list is refreshed
     * when it comes back to the front.
     */
    private void installFromUrl(String url) {
        new DownLoadManager(this).downloadWatch(url, new DownLoadManager.OnInstallListener() {
            @Override
            public void onSuccess(int version) {
                // Delivered only when this screen finishes. Several installs in one visit all give
                // the same RESULT_OK, and a failure leaves the result cancelled.
                setResult(RESULT_OK);
            }

            @Override
            public void onFailed() {
                logMsg("install failed");
            }
        }, getString(R.string.label_action_install));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first and leaves the screen only at the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // Only pages opened from the bottom slide back down; others close with the default
        // animation.
        if (fromBottom) {
            overridePendingTransition(R.anim.animate_old_aphla_in, R.anim.anim_dialog_out);
        }
    }
}
