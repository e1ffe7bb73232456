package com.elvetro.app;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Carries a panel page's courier requests natively to the panel's courier endpoint. */
final class CourierBridge {
    private static final String PREFIX = "/__vicor/courier";

    private CourierBridge() {}

    static boolean matches(Uri uri) {
        String path = uri.getPath();
        return "https".equalsIgnoreCase(uri.getScheme()) && LinkPolicy.isOwnHost(uri.getHost())
                && path != null && path.startsWith(PREFIX + "/");
    }

    static WebResourceResponse handle(Activity activity, WebResourceRequest request,
                                      String pageUrl) {
        String endpoint = CourierPolicy.endpointFor(pageUrl);
        if (endpoint == null) return error(403, "Página fuera del panel");
        Uri uri = request.getUrl();
        String query = uri.getEncodedQuery();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint
                    + uri.getEncodedPath().substring(PREFIX.length())
                    + (query == null ? "" : "?" + query)).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            int status = connection.getResponseCode();
            byte[] body;
            try (InputStream in = status < 400
                    ? connection.getInputStream() : connection.getErrorStream()) {
                body = in == null ? new byte[0] : in.readAllBytes();
            }
            String type = connection.getContentType();
            return response(status, type == null ? "application/octet-stream" : type, body);
        } catch (Exception e) {
            return error(502, "Sin conexión con el servicio de envíos");
        }
    }

    /** {"ok":false,"error":message}, shared with PrinterBridge. */
    static WebResourceResponse error(int status, String message) {
        return response(status, "application/json", ("{\"ok\":false,\"error\":"
                + PrinterPolicy.json(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    static WebResourceResponse response(int status, String contentType, byte[] body) {
        String[] parts = contentType.split(";");
        String charset = "UTF-8";
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                charset = trimmed.substring(8);
            }
        }
        return new WebResourceResponse(parts[0].trim(), charset, status,
                status < 400 ? "OK" : "Error", null, new ByteArrayInputStream(body));
    }
}
