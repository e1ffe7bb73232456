// Stand-in for Capacitor's BridgeActivity: builds the WebView and the Bridge from
// assets/capacitor.config.json and loads server.url.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serverUrl;
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            // Unlike Capacitor, which falls back to its local origin when server.url is absent,
            // this stub needs server.url and throws otherwise.
            serverUrl = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("server").getString("url");
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.config.json", e);
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge(this, webView, serverUrl);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge));
        setContentView(webView);
        webView.loadUrl(serverUrl);
    }
}
