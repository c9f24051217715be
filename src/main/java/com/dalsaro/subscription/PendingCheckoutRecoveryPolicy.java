package com.dalsaro.subscription;

/** When a purchase reported by Play belongs to the checkout recorded on this device. */
public final class PendingCheckoutRecoveryPolicy {
    /** A checkout record is kept for 3 days, long enough for a slow pending payment to clear. */
    private static final long RECOVERY_WINDOW_MILLIS = 3L * 24L * 60L * 60L * 1000L;

    private PendingCheckoutRecoveryPolicy() {
    }

    /** No record (0), a start in the future, or one older than the window counts as expired. */
    public static boolean hasExpired(long startedAtMillis, long now) {
        return startedAtMillis <= 0L || startedAtMillis > now || now - startedAtMillis > RECOVERY_WINDOW_MILLIS;
    }

    public static boolean matches(String recordedDevice, long startedAtMillis, String currentDevice,
                                  boolean purchased, long now) {
        return purchased && currentDevice != null && !currentDevice.isEmpty()
                && currentDevice.equals(recordedDevice) && !hasExpired(startedAtMillis, now);
    }
}
