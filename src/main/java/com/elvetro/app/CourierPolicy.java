package com.elvetro.app;

import java.net.URI;

/** Pure courier policy: the courier endpoint of the panel page that carries a request. */
public final class CourierPolicy {
    private CourierPolicy() {}

    /** https://<page host>/api/app/courier for an https page of the own host, else null. */
    public static String endpointFor(String courier) {
        if (courier == null) return null;
        try {
            URI page = new URI(courier);
            if (!"https".equalsIgnoreCase(page.getScheme())
                    || !LinkPolicy.isOwnHost(page.getHost())) {
                return null;
            }
            return "https://" + page.getHost() + "/api/app/courier";
        } catch (Exception e) {
            return null;
        }
    }
}
