package com.dalsaro.subscription.v2;

import android.content.SharedPreferences;

/** The entitlement decision of the dedicated backend as cached in the app's preferences. */
public final class SimpleV2EntitlementCache {
    static final String REVISION = "billing_v2_revision";
    static final String AUTHORISED = "billing_v2_authorised";
    static final String SUBSCRIBED = "billing_v2_subscribed";
    static final String PRODUCT = "billing_v2_product";
    static final String EXPIRES_AT = "billing_v2_expires_at";

    private SimpleV2EntitlementCache() {
    }

    public static boolean hasDecision(SharedPreferences preferences) {
        return preferences.getLong(REVISION, 0L) > 0L;
    }

    /** Until the backend has decided, the local trial sets the authorised flag. */
    public static void applyLocalTrialAuthorisation(SharedPreferences preferences, boolean available) {
        if (hasDecision(preferences)) return;
        SharedPreferences.Editor editor = preferences.edit().putBoolean("isAuthorisedUser", available);
        if (available && preferences.getLong("activationDate", 0L) == 0L) {
            editor.putLong("activationDate", System.currentTimeMillis());
        }
        editor.commit();
    }
}
