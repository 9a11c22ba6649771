/*
 * Opens the page in ConstValues.webViewUrl in a WebView that is built in code and used as the
 * whole content; BaseActivity's up button goes back.
 */
package com.valtavo.yoozvpn.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtavo.yoozvpn.util.consValues.ConstValues;

/**
 * Shows the app's web page.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(ConstValues.webViewUrl);
    }
}
