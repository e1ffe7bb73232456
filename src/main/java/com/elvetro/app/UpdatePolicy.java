package com.elvetro.app;

/** Compares the installed version code with the required and latest ones. */
public final class UpdatePolicy {
    public enum Decision { NONE, OPTIONAL, REQUIRED }
    private UpdatePolicy() {}
    /**
     * REQUIRED takes precedence over OPTIONAL; a value of 0 or less for latest or required
     * switches that check off.
     */
    public static Decision decide(long current, long latest, long required) {
        if (required > 0 && current < required) return Decision.REQUIRED;
        if (latest > 0 && current < latest) return Decision.OPTIONAL;
        return Decision.NONE;
    }
}
