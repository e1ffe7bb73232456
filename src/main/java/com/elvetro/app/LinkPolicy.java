package com.elvetro.app;

import java.net.URI;
import java.util.Locale;

/** Pure link policy: which URLs stay in the app, open outside or are refused. */
public final class LinkPolicy {
    public enum Kind { INTERNAL, EXTERNAL, BLOCKED }

    private static final String HOST = "panel-host.example";

    private LinkPolicy() {}

    /** The panel's host or any subdomain of it, ignoring case. */
    public static boolean isOwnHost(String host) {
        if (host == null) return false;
        String lower = host.toLowerCase(Locale.ROOT);
        return lower.equals(HOST) || lower.endsWith("." + HOST);
    }

    /**
     * INTERNAL for https on the own host; EXTERNAL for http or https elsewhere and for mailto:
     * and tel:; BLOCKED for anything else, plain http on the own host included.
     */
    public static Kind classify(String url) {
        if (url == null) return Kind.BLOCKED;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (scheme.equals("mailto") || scheme.equals("tel")) return Kind.EXTERNAL;
            if (!scheme.equals("https") && !scheme.equals("http") || uri.getHost() == null) {
                return Kind.BLOCKED;
            }
            if (!isOwnHost(uri.getHost())) return Kind.EXTERNAL;
            return scheme.equals("https") ? Kind.INTERNAL : Kind.BLOCKED;
        } catch (Exception e) {
            return Kind.BLOCKED;
        }
    }
}
