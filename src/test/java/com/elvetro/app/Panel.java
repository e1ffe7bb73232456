package com.elvetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers for the panel's server, which is not ours, from 127.0.0.1: every https URL that the
 * test JVM opens goes to this local server, so the app's URLs stay as they are.
 */
final class Panel {
    private record Answer(String type, byte[] body) {}

    private static final Map<String, Answer> answers = new ConcurrentHashMap<>();

    private Panel() {}

    /** Answers path?query with 200, the type and the body; anything else gets an empty 404. */
    static synchronized void answer(String pathAndQuery, String type, byte[] body)
            throws IOException {
        if (System.getProperty("panel.port") == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                Answer answer = answers.get(exchange.getRequestURI().toString());
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", answer.type());
                    exchange.sendResponseHeaders(200, answer.body().length);
                    exchange.getResponseBody().write(answer.body());
                }
                exchange.close();
            });
            server.start();
            System.setProperty("panel.port", String.valueOf(server.getAddress().getPort()));
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            return new URL("http", "127.0.0.1",
                                    Integer.getInteger("panel.port"), url.getFile())
                                    .openConnection();
                        }
                    });
        }
        answers.put(pathAndQuery, new Answer(type, body));
    }

    /** Starts MainActivity as the launcher or a tapped notice does. */
    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
