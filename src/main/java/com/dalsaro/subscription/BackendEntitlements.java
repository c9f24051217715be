package com.dalsaro.subscription;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsaro.dataholder.DataHolder;

/**
 * Entitlement commands of the legacy protocol sent by the backend in the flags response. Each
 * command carries a date; only a newer one replaces the one in force. An expiry command revokes
 * the local entitlement; a paid command lifts an older expiry but grants nothing itself: access
 * comes from the local trial or from a purchase that Play Billing reports.
 */
public final class BackendEntitlements {
    public static final Object LOCK = new Object();
    private static final String COMMAND = "backend_entitlement_command";
    private static final String COMMAND_TIME = "backend_entitlement_time";
    private static final String EXPIRED = "expired";
    private static final String PAID = "paid";

    private BackendEntitlements() {
    }

    public static boolean canAssignPlan(SharedPreferences preferences, long activationDate) {
        return activationDate > 0L && activationDate > preferences.getLong(COMMAND_TIME, 0L);
    }

    /** Stores a newer command (an expiry wins over a grant sent with it) and enforces it. */
    public static void apply(Context context, Boolean paidUser, Boolean expireSubs,
                             long activationDate, String sku) {
        boolean expire = Boolean.TRUE.equals(expireSubs);
        if (!expire && !Boolean.TRUE.equals(paidUser)) return;
        synchronized (LOCK) {
            SharedPreferences preferences = preferences(context);
            if (!canAssignPlan(preferences, activationDate)) return;
            preferences.edit().putString(COMMAND, expire ? EXPIRED : PAID)
                    .putLong(COMMAND_TIME, activationDate).commit();
            BillingDebug.event("backend.command", (expire ? EXPIRED : PAID) + " sku=" + sku);
            enforce(context);
        }
    }

    /**
     * Returns true when a backend command is in force, after reapplying an expiry to the stored
     * flags. A Play purchase made after the command takes precedence over it.
     */
    public static boolean enforce(Context context) {
        synchronized (LOCK) {
            if (!BillingProtocol.usesLegacyEntitlements()) return false;
            SharedPreferences preferences = preferences(context);
            String command = preferences.getString(COMMAND, "");
            if (command.isEmpty()) return false;
            long time = preferences.getLong(COMMAND_TIME, 0L);
            if ("play".equals(preferences.getString("billing_entitlement_source", ""))
                    && preferences.getLong("purchaseTime", 0L) > time) {
                return false;
            }
            if (EXPIRED.equals(command) && (preferences.getBoolean("isAuthorisedUser", false)
                    || preferences.getBoolean("isSubscribedUser", false))) {
                preferences.edit()
                        .putBoolean("isAuthorisedUser", false)
                        .putBoolean("isSubscribedUser", false)
                        .putLong("purchase_acknowledge_time", 0L)
                        .putInt("SUBSCRIPTION_DUE", 0)
                        .commit();
                BillingDebug.event("backend.command.enforced", "expired");
            }
            return true;
        }
    }

    public static boolean restoreLastDecision(Context context) {
        return enforce(context);
    }

    /** A purchase older than an expiry command in force is not applied. */
    public static boolean blocksPlay(SharedPreferences preferences, long purchaseTime) {
        return expiredAfter(preferences, purchaseTime);
    }

    public static boolean blocksLegacyActivation(SharedPreferences preferences, long activationDate) {
        return expiredAfter(preferences, activationDate);
    }

    /**
     * The server's record of a plan bought earlier on this account. The plan is taken from Play
     * Billing: owned purchases are queried again and applied as Play reports them.
     */
    public static void applyLegacyActivation(Context context, long activationDate, String sku) {
        BillingDebug.event("backend.legacy_activation", "sku=" + sku + " date=" + activationDate);
        PlayPurchaseManager.get(context).refresh();
    }

    private static boolean expiredAfter(SharedPreferences preferences, long time) {
        return EXPIRED.equals(preferences.getString(COMMAND, ""))
                && preferences.getLong(COMMAND_TIME, 0L) > time;
    }

    private static SharedPreferences preferences(Context context) {
        return DataHolder.getInstance().getPreferences(context);
    }
}
