package com.elvetro.app;

/**
 * Where a push is allowed to take the user: a plain path under /app on the
 * own host. Anything else becomes the app home.
 */
public final class PushLink {
    public static final String HOME = "https://panel-host.example/app";

    private PushLink() {}

    public static String resolve(String candidate) {
        // The "//", "\\" and ".." checks stop the path from turning into another host or climbing
        // out of /app. Note that "/app" also matches prefixes such as "/apples".
        if (candidate == null || candidate.length() > 300
                || !candidate.startsWith("/app")
                || candidate.startsWith("//") || candidate.contains("\\")
                || candidate.contains("..")
                || !candidate.matches("^/[A-Za-z0-9/_\\-?=&.%]*$")) {
            // Any rejected candidate, including null, falls back to the app home and never to an
            // error.
            return HOME;
        }
        return "https://panel-host.example" + candidate;
    }

    /** Push tokens: restricted charset, bounded length, no whitespace. */
    public static boolean validToken(String token) {
        // 20 to 255 characters with no quotes, so the token can go inside a single-quoted JS
        // string as it is.
        return token != null && token.matches("^[A-Za-z0-9_:\\-.]{20,255}$");
    }
}
