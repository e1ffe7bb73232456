package com.elvetro.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

/** The panel in Capacitor's WebView, with the app's own WebView client, push and update check. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge.setWebViewClient(new VicorWebViewClient(bridge));
        VicorMessagingService.ensureChannel(this);
        if (savedInstanceState == null) requestMissingPermissions();
        UpdateChecker.check(this);
        openPush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openPush(intent);
    }

    /** Opens the URL that a tapped notice carries; only own-host https pages are loaded. */
    private void openPush(Intent intent) {
        String url = intent == null ? null : intent.getStringExtra("push_url");
        if (LinkPolicy.classify(url) == LinkPolicy.Kind.INTERNAL) {
            bridge.getWebView().loadUrl(url);
        }
    }

    /** Notices need POST_NOTIFICATIONS (API 33+), printing BLUETOOTH_CONNECT (API 31+). */
    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        missing.removeIf(p -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);
    }
}
