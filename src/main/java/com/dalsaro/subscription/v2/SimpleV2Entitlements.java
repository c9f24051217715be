/*
 * Applies the backend's entitlement decisions to app state in two stages. apply() checks a
 * decision and caches it under BackendEntitlements.LOCK, accepting only revisions newer than the
 * cached one. enforce() then turns the cache into the app's access flags. applyMigration() first
 * switches the install to protocol version 2 and then sends the embedded decision through apply().
 * Every cache write and flag write happens under the same lock.
 */
package com.dalsaro.subscription.v2;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.subscription.BackendEntitlements;

import org.json.JSONObject;

/**
 * Applies the dedicated backend's entitlement decisions: "revision" orders them, "authorised" and
 * "subscribed" are the access it grants, "productId" the plan and "expiresAtMillis" (0: none) its end.
 */
public final class SimpleV2Entitlements {
    private SimpleV2Entitlements() {
    }

    /** Caches a decision newer than the cached one, for this session's installation, and enforces it. */
    public static boolean apply(Context context, JSONObject response, SimpleBillingSessionStore.Session session) {
        // A missing, zero or negative revision is never accepted.
        long revision = response.optLong("revision", 0L);
        // A response without installationId falls back to the session's own id, so it passes this
        // check. Only a different id is rejected. The session must not be null.
        if (revision <= 0L || !session.installationId.equals(
                response.optString("installationId", session.installationId))) {
            return false;
        }
        synchronized (BackendEntitlements.LOCK) {
            // Comparing and writing under one lock stops an older reply from overwriting a newer
            // one. For example, with revision 7 cached, 7 is rejected and 8 is written.
            if (revision <= currentRevision(context)) return false;
            // All five fields go in one commit. Absent fields default to no access, an empty
            // product and no end time.
            boolean saved = preferences(context).edit()
                    .putLong(SimpleV2EntitlementCache.REVISION, revision)
                    .putBoolean(SimpleV2EntitlementCache.AUTHORISED, response.optBoolean("authorised", false))
                    .putBoolean(SimpleV2EntitlementCache.SUBSCRIBED, response.optBoolean("subscribed", false))
                    .putString(SimpleV2EntitlementCache.PRODUCT, response.optString("productId", ""))
                    .putLong(SimpleV2EntitlementCache.EXPIRES_AT, response.optLong("expiresAtMillis", 0L))
                    .commit();
            // enforce takes the same lock again, which Java's reentrant monitors allow.
            if (saved) enforce(context);
            // True means the decision was stored, whether or not enforce changed any flag.
            return saved;
        }
    }

    /**
     * A committed migration moves this install to the dedicated protocol, then applies the
     * decision sent with it under "entitlement".
     */
    public static boolean applyMigration(Context context, JSONObject response, SimpleBillingSessionStore.Session session) {
        if (!"committed".equals(response.optString("migrationStatus", ""))) return false;
        // The protocol switch is committed first. If that write fails, the method returns false
        // and the embedded decision is not applied.
        if (!preferences(context).edit().putInt("billing_protocol_version", 2).commit()) return false;
        JSONObject entitlement = response.optJSONObject("entitlement");
        // apply's result is ignored, so a committed migration returns true even when its decision
        // is stale or rejected.
        if (entitlement != null) apply(context, entitlement, session);
        return true;
    }

    /**
     * 0 means no decision has been cached.
     */
    public static long currentRevision(Context context) {
        return preferences(context).getLong(SimpleV2EntitlementCache.REVISION, 0L);
    }

    /** Writes the cached decision, lapsed once past its end, to the app's access flags. */
    public static void enforce(Context context) {
        synchronized (BackendEntitlements.LOCK) {
            SharedPreferences preferences = preferences(context);
            // Until a decision exists, the flags stay under the local trial logic in
            // SimpleV2EntitlementCache.
            if (!SimpleV2EntitlementCache.hasDecision(preferences)) return;
            long expiresAt = preferences.getLong(SimpleV2EntitlementCache.EXPIRES_AT, 0L);
            // expiresAt 0 never lapses. A past expiresAt turns both flags off, whatever the cached
            // values are.
            boolean current = expiresAt == 0L || expiresAt > System.currentTimeMillis();
            boolean authorised = current && preferences.getBoolean(SimpleV2EntitlementCache.AUTHORISED, false);
            boolean subscribed = current && preferences.getBoolean(SimpleV2EntitlementCache.SUBSCRIBED, false);
            // Writes nothing when both flags already match, so source and sku are not rewritten.
            if (authorised == preferences.getBoolean("isAuthorisedUser", false)
                    && subscribed == preferences.getBoolean("isSubscribedUser", false)) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit()
                    .putBoolean("isAuthorisedUser", authorised)
                    .putBoolean("isSubscribedUser", subscribed)
                    .putString("billing_entitlement_source", "backend_v2");
            // The sku changes only when access is granted. On a lapse, the previous sku is left in
            // place.
            if (subscribed) editor.putString("sku", preferences.getString(SimpleV2EntitlementCache.PRODUCT, ""));
            editor.commit();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return DataHolder.getInstance().getPreferences(context.getApplicationContext());
    }
}
