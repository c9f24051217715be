package com.dalsaro.subscription.v2;

/** Throttles the app-open check for a legacy purchase to move to the dedicated backend. */
public final class AppOpenMigrationPolicy {
    private static final long CHECK_INTERVAL_MILLIS = 24L * 60L * 60L * 1000L;

    private AppOpenMigrationPolicy() {
    }

    /**
     * Checks when forced, when this app version was not checked yet, once a day, or when the last
     * check lies in the future (the clock moved back).
     */
    public static boolean shouldCheck(boolean force, int appVersion, int checkedVersion, long now, long lastCheck) {
        return force || checkedVersion < appVersion || lastCheck > now || now - lastCheck >= CHECK_INTERVAL_MILLIS;
    }
}
