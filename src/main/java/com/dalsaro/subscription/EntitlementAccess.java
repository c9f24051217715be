package com.dalsaro.subscription;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.subscription.v2.SimpleV2EntitlementCoordinator;

/** The local trial that first launch starts, and the setup state a failed setup leaves behind. */
public final class EntitlementAccess {
    // Written while first-launch setup runs; cleared to start it again from scratch.
    private static final String[] SETUP_KEYS = {"isSetupRunning", "enableClicked", "activationDate",
            "installTime", "lastRefreshTime", "last_home_refresh_time", "setupCompleteTimestamp", "trialDays"};

    private EntitlementAccess() {
    }

    /**
     * Starts (or, with available false, withdraws) the local trial: the activation date the trial
     * counts from, kept when already stamped, and the authorised flag. A purchased entitlement is
     * left as it is. With the dedicated protocol the cached backend decision governs instead.
     */
    public static void applyLocalTrialAuthorisation(Context context, boolean available) {
        if (BillingProtocol.usesDedicatedEntitlements()) {
            SimpleV2EntitlementCoordinator.applyLocalTrialAuthorisation(context, available);
            return;
        }
        synchronized (BackendEntitlements.LOCK) {
            SharedPreferences preferences = DataHolder.getInstance().getPreferences(context);
            if (preferences.getBoolean("isSubscribedUser", false)) return;
            SharedPreferences.Editor editor = preferences.edit().putBoolean("isAuthorisedUser", available);
            if (available && preferences.getLong("activationDate", 0L) == 0L) {
                editor.putLong("activationDate", System.currentTimeMillis());
            }
            editor.commit();
        }
    }

    public static void clearSetupPreferences(Context context) {
        SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(context).edit();
        for (String key : SETUP_KEYS) editor.remove(key);
        editor.commit();
        applyLocalTrialAuthorisation(context, false);
    }
}
