/*
 * Shows the tracking server's web interface by loading the stored server URL in a full-screen
 * WebView with JavaScript turned on.
 */
package com.cylalia.tracking;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getSharedPreferences("APP_PREF", MODE_PRIVATE).getString("url", null));
    }
}
