/*
 * Loads the intent's url into a WebView with JavaScript and DOM storage on, showing a progress bar
 * until loading reaches 100. The toolbar arrow and the back key both walk the WebView history
 * first and leave the screen only when there is none. The WebView is destroyed with the activity.
 */
package com.evterel.component.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evterel.component.R;
import com.evterel.component.base.RxBaseActivity;

/**
 * H5 页面: shows the extra "url" under the title "title".
 */
public class WebActivity extends RxBaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public int getLayoutId() {
        return R.layout.activity_component_web;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.web_progress);

        WebSettings settings = webView.getSettings();
        // the H5 pages are single-page apps
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Hidden at 100, and shown again when a new page reports progress below 100.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
        });

        String url = getIntent().getStringExtra("url");
        // Without a url the page stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void initToolBar() {
        super.initToolBar();
        Toolbar toolbar = findViewById(R.id.web_toolbar);
        String title = getIntent().getStringExtra("title");
        // A missing title extra shows an empty title.
        toolbar.setTitle(title == null ? "" : title);
        toolbar.setTitleTextColor(0xFFFFFFFF);
        toolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        // Routed through onBackPressed, so the arrow shares the history-first back behaviour.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's resources before the activity itself is torn down.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean isEnableSwipe() {
        return true;
    }
}
