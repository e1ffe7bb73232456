// Stand-in for Capacitor's BridgeWebViewClient: serves the bridge's local URL from
// assets/public and keeps navigation in the WebView.
package com.getcapacitor;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!url.toString().startsWith(bridge.getLocalUrl() + "/")) return null;
        // A path naming no file, such as the bare root, gives null here, whereas Capacitor serves
        // index.html for it.
        String path = url.getPath();
        try {
            return new WebResourceResponse(
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(path)),
                    "UTF-8", view.getContext().getAssets().open("public" + path));
        } catch (IOException e) {
            return null;
        }
    }
}
