/*
 * Shows the page named by the server_url resource in a JavaScript-enabled WebView and hands every
 * download the page starts to ApkInstaller.onDownload, together with this activity.
 */
package com.galnobex.seller;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The launcher's start: the seller site in a WebView, its downloads handed to ApkInstaller. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient()); // keep the site's links inside the app
        // Only url, mime type and content disposition are passed on; the user agent and content
        // length go unused.
        web.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                ApkInstaller.onDownload(this, url, mimetype, contentDisposition));
        setContentView(web);
        web.loadUrl(getString(R.string.server_url));
    }
}
