/*
 * Shows a web page of keep-alive instructions built for the phone's manufacturer and Android
 * version. Callbacks from the WebViewClient switch between a loading overlay and an error overlay,
 * and a retry button reloads the same URL. The Back key moves back through the web history before
 * it leaves the screen.
 */
package com.valdatec.watch.app.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.PhoneUtil;

/**
 * 保活教程
 */
public class KeepConnectActivity extends BaseActivity{

  private WebView webView;
  private WebViewClient webClient;
  private WebChromeClient webChromeClient;
  /**
   * The base URL ends with "?", so onCreate can append the query parameters directly without
   * adding a separator.
   */
  private String loadUrl = "http://dev.watchvendor.example/android/assistant?";
  private View loading;
  private View loadingError;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_keep_connect);

    // Without the "isClose" extra the value is false, so the back-arrow icon is set.
    boolean isAutoStart = getIntent().getBooleanExtra("isClose", false);
    if (!isAutoStart) {
      getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_titlebar_back);
    }

    // For example, manufacturer "X" and version "9" give
    // "...assistant?phone_type=X&android_version=9". The values are not URL-encoded, so a space or
    // "&" in them is passed through as-is.
    loadUrl +=  "phone_type=" + PhoneUtil.getManufacturer() + "&" + "android_version=" +
        PhoneUtil.getAndroidVersion();
    Logger.i("KeepConnectActivity", "loadUrl=" + loadUrl);
    // Must run before setWebViewClient and setWebChromeClient below, otherwise both fields are
    // still null when they are installed.
    initClient();
    webView = (WebView) findViewById(R.id.webView);
    loading = findViewById(R.id.loading);
    loadingError = findViewById(R.id.loading_error);
    loading.setVisibility(View.VISIBLE);
    loadingError.setVisibility(View.INVISIBLE);
    findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Retry reloads the full URL and resets both overlays by hand, and onPageStarted then
        // keeps the loading overlay shown.
        webView.loadUrl(loadUrl);
        loading.setVisibility(View.VISIBLE);
        loadingError.setVisibility(View.INVISIBLE);
      }
    });
    webView.setWebViewClient(webClient);
    webView.setWebChromeClient(webChromeClient);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(loadUrl);
  }

  private void initClient() {
    webClient = new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.i(KeepConnectActivity.this.getClass().getSimpleName(), "shouldOverrideUrlLoading");
        view.loadUrl(url);    //在App内部进行页面跳转，而不调用第三方浏览器
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.i(KeepConnectActivity.this.getClass().getSimpleName(), "onPageStarted");
        super.onPageStarted(view, url, favicon);
        loading.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        Logger.i(KeepConnectActivity.this.getClass().getSimpleName(), "onPageFinished");
        // Hides only the loading overlay. The error overlay, once shown, goes away only through
        // the retry button.
        loading.setVisibility(View.INVISIBLE);
        super.onPageFinished(view, url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.i(KeepConnectActivity.this.getClass().getSimpleName(), "onReceivedError");
        Logger.d("KeepConnectActivity",
            "onReceivedError() called with: " + "view = [" + view + "], errorCode = [" + errorCode
                + "], description = [" + description + "], failingUrl = [" + failingUrl + "]");
        super.onReceivedError(view, errorCode, description, failingUrl);
        // On failure the loading overlay is swapped for the error overlay, which holds the retry
        // button.
        loading.setVisibility(View.INVISIBLE);
        loadingError.setVisibility(View.VISIBLE);
        view.loadUrl("");
      }

      @Override public void onReceivedSslError(WebView webView, SslErrorHandler handler,
          SslError error) {
        // Keeping the default handling means the load is cancelled on any SSL error.
        super.onReceivedSslError(webView, handler, error);
      }
    };

    webChromeClient = new WebChromeClient() {
      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Forwards the page's JavaScript console output into the app log.
        Logger.i("KeepConnectActivity", "onConsoleMessage----consoleMessage="+consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
      }
    };
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The Back key pops web history first. The activity's normal Back handling runs only when the
    // WebView has no page to go back to.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {   //表示按返回键 时的操作
      webView.goBack();   //后退
      return true;    //已处理
    }
    return super.onKeyDown(keyCode, event);
  }
}
