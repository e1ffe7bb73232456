package com.elvetro.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Keeps the own host inside the app, answers courier and printer requests
 * natively, opens other links in the browser and falls back to an offline
 * page when a page of the own host stalls.
 */
public class VicorWebViewClient extends BridgeWebViewClient {

    /**
     * A page of the own host that has not finished loading after this long
     * is replaced by the bundled offline page.
     */
    private static final long LOAD_TIMEOUT_MS = 20000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Bridge bridge;
    private Runnable timeout;
    /**
     * The current page URL, passed to the courier and printer bridges.
     * Written on the UI thread and read on other threads, hence volatile.
     */
    private volatile String pageUrl = null;

    public VicorWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    /** True for the bridge's own host over https. */
    private boolean isLocal(Uri uri) {
        String host = uri.getHost();
        // Compares the host with the bridge's host, ignoring case, and accepts https only.
        return host != null && host.equalsIgnoreCase(bridge.getHost())
                && "https".equalsIgnoreCase(uri.getScheme());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Courier and printer requests are answered natively.
        Uri requestUrl = request.getUrl();
        // getActivity() can be null while the bridge is detached; such requests then follow the
        // normal path.
        if (CourierBridge.matches(requestUrl) && bridge.getActivity() != null) {
            return CourierBridge.handle(bridge.getActivity(), request, pageUrl);
        }
        if (PrinterBridge.matches(requestUrl) && bridge.getActivity() != null) {
            return PrinterBridge.handle(bridge.getActivity(), request, pageUrl);
        }
        // The own https host is loaded by the WebView itself; everything else
        // goes through Capacitor.
        if ("https".equalsIgnoreCase(requestUrl.getScheme())
                && LinkPolicy.isOwnHost(requestUrl.getHost())) {
            // null lets the WebView fetch the request itself over the network.
            return null;
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subresources no deben disparar la decision de navegacion de nivel
        // superior.
        if (!request.isForMainFrame()) {
            return false;
        }
        Uri url = request.getUrl();

        // The app's own origin keeps the Capacitor bridge.
        if (isLocal(url)) {
            // Local-origin navigation goes to Capacitor, which decides on its own.
            return super.shouldOverrideUrlLoading(view, request);
        }

        switch (LinkPolicy.classify(url.toString())) {
            case INTERNAL:
                // Allowed host: loads inside the WebView.
                return false;

            case EXTERNAL:
                openExternal(view, url);
                return true;

            default:
                Toast.makeText(view.getContext(),
                        "Enlace no permitido en la app", Toast.LENGTH_SHORT).show();
                return true;
        }
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Runs on the UI thread; the volatile write is what the request threads read.
        pageUrl = url;
        cancelTimeout();
        Uri page = Uri.parse(url);
        if ("https".equalsIgnoreCase(page.getScheme())
                && LinkPolicy.isOwnHost(page.getHost())) {
            // Only pages of the own host get a deadline. Any page start cancels the previous one,
            // so only the latest page can time out.
            timeout = () -> {
                view.stopLoading();
                // The offline page is served from the bundled local URL, so it loads without a
                // network.
                view.loadUrl(bridge.getLocalUrl() + "/offline.html");
            };
            handler.postDelayed(timeout, LOAD_TIMEOUT_MS);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // In-page navigations also update the current page URL.
        pageUrl = url;
    }

    private void cancelTimeout() {
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        // Cleared even when there is nothing to cancel, so a later call does nothing.
        timeout = null;
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse response) {
        Uri url = request.getUrl();
        // Main-frame errors of the own https host are not passed on: the page
        // shows its own error.
        if (request.isForMainFrame() && "https".equalsIgnoreCase(url.getScheme())
                && LinkPolicy.isOwnHost(url.getHost())) {
            return;
        }
        super.onReceivedHttpError(view, request, response);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        if (request.isForMainFrame()) {
            // After a main-frame network error the timer stops, so the error page is not replaced
            // by offline.html.
            cancelTimeout();
        }
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        cancelTimeout();
        super.onPageFinished(view, url);
        // Tells the page whether the phone is not in normal ringer mode.
        Uri page = Uri.parse(url);
        if (isLocal(page)) {
            AudioManager audio = (AudioManager)
                    view.getContext().getSystemService(Context.AUDIO_SERVICE);
            // A missing AudioManager is reported as silent.
            boolean silent = audio == null
                    || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
            view.evaluateJavascript(
                    "window.__vicorSilent=" + silent + ";", null);
        }
        // The token may be stored before the first page loads, so it is
        // injected after each page of the own host.
        if ("https".equalsIgnoreCase(page.getScheme())
                && LinkPolicy.isOwnHost(page.getHost())) {
            injectPushToken(view);
        }
    }

    /**
     * Hands the stored push token to the page as a global and an event, only
     * while the WebView shows the own https host.
     */
    static void injectPushToken(WebView view) {
        if (view == null) return;
        String token = view.getContext()
                .getSharedPreferences(VicorMessagingService.PREFS, Context.MODE_PRIVATE)
                .getString("token", null);
        if (!PushLink.validToken(token)) return;
        // Posted to the WebView's thread; the URL is checked at run time, not when the call was
        // made.
        view.post(() -> {
            Uri current = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
            // Re-check at the WebView boundary: the page may have left the
            // own host in the meantime.
            if ("https".equalsIgnoreCase(current.getScheme())
                    && LinkPolicy.isOwnHost(current.getHost())) {
                // The token is put between single quotes with no escaping; this relies on
                // validToken's charset.
                view.evaluateJavascript("window.__vicorPushToken='" + token
                        + "';window.dispatchEvent(new CustomEvent('elvetro:push-token',"
                        + "{detail:{token:'" + token + "'}}));", null);
            }
        });
    }

    /**
     * Abre el enlace fuera de la app; sin una app que lo atienda muestra un
     * aviso.
     */
    static void openExternalFrom(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // BROWSABLE limits the handlers to those that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(context,
                    "No hay un navegador para descargar la actualización",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a link outside the app. The intent is rebuilt from the URI alone,
     * with no explicit component or selector.
     */
    static void openExternal(WebView view, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // These lines clear any component or selector, so the system picks the handler from the
        // URI alone.
        intent.setComponent(null);
        intent.setSelector(null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(view.getContext(),
                    "No hay una app instalada para abrir este enlace",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
