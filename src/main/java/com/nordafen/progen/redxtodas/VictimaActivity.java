/*
 * Fills the screen with a web view that loads BASE_URL plus page(); subclasses override page() to
 * show another path.
 */
package com.nordafen.progen.redxtodas;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the server's page for victims.
 */
public class VictimaActivity extends AppCompatActivity {

    protected String page() {
        return "/victima";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Scale 1 together with a wide viewport makes the page open zoomed out to fit the screen's
        // width.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // A plain WebViewClient keeps followed links inside this view instead of opening a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppHelper.BASE_URL + page());
    }
}
