// Stand-in for Capacitor's Bridge (Capacitor's Android library is not served as a Maven
// package): only the members that the app calls.
package com.getcapacitor;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final String serverUrl;

    public Bridge(Activity activity, WebView webView, String serverUrl) {
        this.activity = activity;
        this.webView = webView;
        this.serverUrl = serverUrl;
    }

    /** The host of server.url. */
    public String getHost() {
        return Uri.parse(serverUrl).getHost();
    }

    public Activity getActivity() {
        return activity;
    }

    /** The origin that serves the bundled files of assets/public. */
    public String getLocalUrl() {
        return "https://localhost";
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }
}
