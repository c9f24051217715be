/*
 * Runs at most one check at a time of whether a locally subscribed user still holds a purchase. It
 * asks Google Play for subscriptions, then for in-app products, and fetches backend flags only if
 * neither list holds a purchased item. The static running flag under LOCK is set on entry and
 * cleared by finishRun on early exits or by claimFinish inside finishWithLog, so each run makes at
 * most one version write and one log request. Snapshots of local prefs, Google results and backend
 * fields travel as LocalState, GoogleState and BackendState through the async callbacks into
 * buildLog. A skip outcome stores RECON_VERSION so later calls return early; a no-action outcome
 * leaves it unset, so another attempt follows after the 12-hour window.
 */
package com.dalsaro.subscription;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.subscription.v2.SimpleV2EntitlementCoordinator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Reconciles legacy subscription users against Google Play and the backend.
// Execution is single-flight.
public final class SubscriptionReconciler {

    // Backend entitlement state parsed from the raw flags response.
    public static final class BackendState {
        boolean isPaid;
        boolean isExpired;
        /**
         * String fields default to empty so that buildLog and containsLifetime see "" rather than
         * null when a key is missing; error stays null unless parsing or the backend call fails.
         */
        String sku = "";
        String plan = "";
        int expireSubs;
        /**
         * Boxed so that a missing or unparseable date stays null rather than 0; fromResponse
         * treats null as 0 only for the override comparison.
         */
        Long activationDateMillis;
        String validUntil = "";
        boolean backendOverrideExpire;
        String error;

        /**
         * Never throws: an exception is stored in error, and fields parsed before it keep their
         * values while the rest stay at defaults.
         */
        public static BackendState fromResponse(String rawResponse, long localPurchaseTime) {
            BackendState state = new BackendState();
            try {
                JSONObject response = new JSONObject(rawResponse);
                JSONObject flags = findFlagsObject(response);
                state.isPaid = readBoolean(response, flags, "ispaid", "isPaid", "paidUser");
                state.isExpired = readBoolean(response, flags, "isexpired", "isExpired", "expired");
                state.expireSubs = readInt(response, flags, "expireSubs");
                state.sku = readString(response, flags, "sku", "SKU", "backendSku");
                state.plan = readString(response, flags, "plan", "Plan", "product", "elgbpro");
                state.validUntil = readString(response, flags, "validUntil",
                        "validuntil", "valid_until");
                state.activationDateMillis = readDateMillis(response, flags,
                        "activationDate", "ActivationDate", "activationdate", "activation_date");
                long activationDate = state.activationDateMillis == null
                        ? 0L
                        : state.activationDateMillis;
                // Backend expiry wins only when expireSubs is exactly 1 and the activation date is
                // strictly later than the local purchase time. For example, activation 2000
                // against a local purchase time of 1500 gives true. A missing activation date
                // counts as 0 and never exceeds a non-negative purchase time.
                state.backendOverrideExpire = state.expireSubs == 1 &&
                        activationDate > localPurchaseTime;
            } catch (Exception exception) {
                state.error = exception.toString();
            }
            return state;
        }

        /**
         * Prefers the first array element that carries any known entitlement key, and otherwise
         * falls back to element 0. optJSONObject returns null for an empty array or a non-object
         * entry, and a missing array also returns null; readRawString then treats flags as absent.
         */
        private static JSONObject findFlagsObject(JSONObject response) {
            JSONArray flags = response.optJSONArray("flags");
            if (flags == null) {
                return null;
            }
            for (int i = 0; i < flags.length(); i++) {
                JSONObject candidate = flags.optJSONObject(i);
                if (candidate != null && hasAny(candidate, "ispaid", "isPaid",
                        "isexpired", "isExpired", "validUntil", "validuntil",
                        "sku", "SKU", "plan", "expireSubs")) {
                    return candidate;
                }
            }
            return flags.optJSONObject(0);
        }

        private static boolean hasAny(JSONObject object, String... keys) {
            for (String key : keys) {
                if (object.has(key)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean readBoolean(JSONObject root, JSONObject flags, String... keys) {
            String value = readString(root, flags, keys);
            // Only "1", "true" or "yes" count as true, with the two words matched in any case;
            // "0", "false", other text and a missing key are all false.
            return "1".equals(value) || "true".equalsIgnoreCase(value) ||
                    "yes".equalsIgnoreCase(value);
        }

        private static int readInt(JSONObject root, JSONObject flags, String... keys) {
            String value = readString(root, flags, keys);
            try {
                // Empty or non-numeric text such as "abc" or "1.5" makes parseInt throw, and the
                // method returns 0.
                return Integer.parseInt(value);
            } catch (Exception ignored) {
                return 0;
            }
        }

        private static String readString(JSONObject root, JSONObject flags, String... keys) {
            // Key order sets priority: for keys a and b it tries flags.a, root.a, flags.b and
            // root.b, and returns the first non-empty trimmed value.
            for (String key : keys) {
                String value = readRawString(flags, key);
                if (!value.isEmpty()) {
                    return value;
                }
                value = readRawString(root, key);
                if (!value.isEmpty()) {
                    return value;
                }
            }
            return "";
        }

        private static String readRawString(JSONObject object, String key) {
            if (object == null || !object.has(key)) {
                return "";
            }
            // optString renders numbers and booleans as text, so JSON 1 and true become "1" and
            // "true"; a JSON null comes back as the text "null" and is mapped to empty below.
            String value = object.optString(key, "");
            if ("null".equalsIgnoreCase(value)) {
                return "";
            }
            return value.trim();
        }

        private static Long readDateMillis(JSONObject root, JSONObject flags, String... keys) {
            String raw = readString(root, flags, keys);
            if (raw.isEmpty()) {
                return null;
            }
            try {
                long value = Long.parseLong(raw);
                // Positive values below 1e11 are taken as epoch seconds.
                if (value > 0L && value < 100000000000L) {
                    // For example, 1700000000 becomes 1700000000000; zero, negatives and values of
                    // 1e11 or more pass through unchanged as milliseconds.
                    value *= 1000L;
                }
                return value;
            } catch (Exception ignored) {
                // Non-numeric text falls back to the DATETIME parser, which returns null on
                // failure, so the field stays null.
                return parseDateMillis(raw);
            }
        }
    }

    /**
     * Stored under PREF_RECON_VERSION when a run ends with a skip; raising this value makes every
     * user with a lower stored version reconcile again.
     */
    private static final int RECON_VERSION = 1;
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms must pass between attempts that reach the Google query
     * stage.
     */
    private static final long RETRY_INTERVAL_MILLIS = 12L * 60L * 60L * 1000L;
    private static final String PREF_RECON_LAST_ATTEMPT = "subscription_recon_last_attempt";
    private static final String PREF_RECON_VERSION = "subscription_recon_version";

    // Dedicated entitlements are refreshed by the v2 coordinator instead.
    public static void reconcileIfNeeded(Context context) {
        if (context == null || DataHolder.getInstance() == null) {
            return;
        }
        if (BillingProtocol.usesDedicatedEntitlements()) {
            SimpleV2EntitlementCoordinator.refresh(context, "legacy_reconciler_entry");
            return;
        }

        final Context appContext = context.getApplicationContext();
        final SharedPreferences prefs = DataHolder.getInstance().getPreferences(appContext);
        // These exits happen before the single-flight flag is taken, so they need no finishRun.
        if (prefs == null || BackendEntitlements.enforce(appContext)) {
            return;
        }

        // The check and the set happen under one lock, so two concurrent callers cannot both
        // start; the second returns without touching prefs.
        synchronized (LOCK) {
            if (running) {
                return;
            }
            running = true;
        }

        // Early exits release the run; query paths finish through finishWithLog.
        if (prefs.getInt(PREF_RECON_VERSION, 0) >= RECON_VERSION) {
            finishRun();
            return;
        }
        if (!prefs.getBoolean("isSubscribedUser", false)) {
            finishRun();
            return;
        }
        long now = System.currentTimeMillis();
        long lastAttempt = prefs.getLong(PREF_RECON_LAST_ATTEMPT, 0L);
        // A zero lastAttempt means no earlier attempt. Otherwise an attempt 5 hours ago is inside
        // the window and exits, while one 13 hours ago proceeds.
        if (lastAttempt > 0L && now - lastAttempt < RETRY_INTERVAL_MILLIS) {
            finishRun();
            return;
        }
        // Saved before any async work, so a run that later ends with no action still waits out the
        // full retry interval.
        prefs.edit().putLong(PREF_RECON_LAST_ATTEMPT, now).apply();
        // Captured once so that the log reflects the local state at the start, even if prefs
        // change while callbacks are pending.
        final LocalState local = LocalState.capture(prefs);

        queryGoogle(appContext, local);
    }

    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK; it is true from the claim in reconcileIfNeeded until finishRun or the first
     * claimFinish clears it.
     */
    private static boolean running;

    private SubscriptionReconciler() {
    }

    // Google Play is checked first; the backend only when no active purchase is found.
    private static void queryGoogle(
            final Context appContext,
            final LocalState local
    ) {
        // Ignores all updates, since this client only reads existing purchases.
        PurchasesUpdatedListener noopListener = (billingResult, purchases) -> {
        };
        final BillingClient billingClient = BillingClient.newBuilder(appContext)
                .setListener(noopListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();

        // Either callback can end the run: setup failure and disconnect go to finishWithNoAction,
        // and success continues to the subscription query. If a disconnect arrives after the run
        // has finished, claimFinish rejects the second completion.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    GoogleState googleState = new GoogleState();
                    googleState.subsStatus = billingResultLabel(billingResult);
                    googleState.inappStatus = "NOT_QUERIED";
                    // The connection is closed before finishing so it is not left open on the
                    // setup-failure path.
                    endBillingConnection(billingClient);
                    finishWithNoAction(appContext, local, googleState, null,
                            "GOOGLE_SETUP_ERROR");
                    return;
                }
                // One fresh GoogleState is shared by the subs and inapp queries, so both statuses
                // accumulate into a single log.
                querySubscriptions(appContext, local, billingClient, new GoogleState());
            }

            @Override
            public void onBillingServiceDisconnected() {
                GoogleState googleState = new GoogleState();
                googleState.subsStatus = "DISCONNECTED";
                googleState.inappStatus = "NOT_QUERIED";
                finishWithNoAction(appContext, local, googleState, null,
                        "GOOGLE_DISCONNECTED");
            }
        });
    }

    // Subscriptions are queried first, then in-app products.
    private static void querySubscriptions(
            final Context appContext,
            final LocalState local,
            final BillingClient billingClient,
            final GoogleState googleState
    ) {
        queryPurchases(appContext, local, billingClient, BillingClient.ProductType.SUBS, googleState);
    }

    private static void queryPurchases(
            final Context appContext,
            final LocalState local,
            final BillingClient billingClient,
            final String productType,
            final GoogleState googleState
    ) {
        // The lambda captures productType so that handlePurchaseQuery knows which status field to
        // fill and whether an inapp query still follows.
        PurchasesResponseListener listener = (billingResult, purchases) -> handlePurchaseQuery(
                productType, googleState, billingClient, appContext, local, billingResult, purchases);

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(productType)
                        .build(),
                listener);
    }

    private static void handlePurchaseQuery(
            String productType,
            GoogleState googleState,
            BillingClient billingClient,
            Context appContext,
            LocalState local,
            BillingResult billingResult,
            List<Purchase> purchases
    ) {
        // A non-OK response for either product type ends the run without marking the version, so
        // another attempt follows after the retry interval.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (BillingClient.ProductType.SUBS.equals(productType)) {
                googleState.subsStatus = responseLabel(billingResult);
            } else {
                googleState.inappStatus = responseLabel(billingResult);
            }
            endBillingConnection(billingClient);
            // Do not mutate local entitlement authority on an unclear Google response.
            finishWithNoAction(appContext, local, googleState, null, "GOOGLE_QUERY_ERROR");
            return;
        }

        // Only the first PURCHASED entry counts and pending ones are skipped. For example, a list
        // with one pending and one purchased item yields the purchased item's first product id.
        String activeSku = findPurchasedSku(purchases);
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            googleState.subsStatus = "OK";
            if (!activeSku.isEmpty()) {
                // Active subscription found: mark as reconciled.
                googleState.activeType = "subs";
                googleState.activeSku = activeSku;
                endBillingConnection(billingClient);
                // markVersion true stores RECON_VERSION, so this user is not reconciled again
                // until that constant rises.
                finishWithLog(appContext, local, googleState, null,
                        "SKIPPED", "GOOGLE_ACTIVE_SUBS", true, false);
                return;
            }
            // Chains the in-app query on the same open client; the response re-enters this method
            // with INAPP.
            queryPurchases(appContext, local, billingClient,
                    BillingClient.ProductType.INAPP, googleState);
            return;
        }

        googleState.inappStatus = "OK";
        if (!activeSku.isEmpty()) {
            googleState.activeType = "inapp";
            googleState.activeSku = activeSku;
            // Lifetime SKUs are reported with their own reason.
            String reason = containsLifetime(activeSku)
                    ? "GOOGLE_ACTIVE_LIFETIME"
                    : "GOOGLE_ACTIVE_INAPP";
            endBillingConnection(billingClient);
            finishWithLog(appContext, local, googleState, null,
                    "SKIPPED", reason, true, false);
            return;
        }
        // Neither query found a purchase, so the client is closed before the backend call.
        endBillingConnection(billingClient);
        fetchBackendStatus(appContext, local, googleState);
    }

    private static void fetchBackendStatus(
            final Context appContext,
            final LocalState local,
            final GoogleState googleState
    ) {
        // A raw response is parsed with the local purchase time so the override check can compare
        // dates; an error builds a BackendState holding only the error text.
        UpdateServerFlags updateServerFlags = new UpdateServerFlags(
                appContext, null, new UpdateServerFlags.RawResponseListener() {
                    @Override
                    public void onRawFlagsResponse(String response) {
                        BackendState backendState = BackendState.fromResponse(
                                response, local.purchaseTime);
                        applyBackendState(appContext, local, googleState, backendState);
                    }

                    @Override
                    public void onRawFlagsError(String error) {
                        BackendState backendState = new BackendState();
                        backendState.error = error;
                        finishWithNoAction(appContext, local, googleState, backendState,
                                "BACKEND_ERROR");
                    }
                });
        updateServerFlags.prepareApiRequest("SUB_RECON_BACKEND_CHECK");
    }
    /**
     * Delegates unchanged to applyBackendDecision and is the only non-private way into that step.
     */
    static void applyBackendState(
            Context appContext,
            LocalState local,
            GoogleState googleState,
            BackendState backendState
    ) {
        applyBackendDecision(appContext, local, googleState, backendState);
    }

    /**
     * Checks run in a fixed order, and the first match ends the run: enforced entitlements, parse
     * error, explicit expiry override, lifetime sku or plan, paid, expired, then ambiguous. Only
     * the enforce, lifetime and paid outcomes mark the version. For example, isPaid true with a
     * plan containing "Lifetime" is logged as BACKEND_LIFETIME because that check comes first.
     */
    private static void applyBackendDecision(
            Context appContext,
            LocalState local,
            GoogleState googleState,
            BackendState backendState
    ) {
        // Backend-enforced entitlements take precedence; nothing to reconcile.
        if (BackendEntitlements.enforce(appContext)) {
            finishWithLog(appContext, local, googleState, backendState,
                    "SKIPPED", "BACKEND_COMMAND_AUTHORITATIVE", true, false);
            return;
        }
        // A parse failure recorded by fromResponse ends here without marking the version.
        if (backendState == null || backendState.error != null) {
            finishWithNoAction(appContext, local, googleState, backendState,
                    "BACKEND_PARSE_ERROR");
            return;
        }
        if (backendState.backendOverrideExpire) {
            finishWithNoAction(appContext, local, googleState, backendState,
                    "EXPLICIT_EXPIRY_HANDLED_BY_FLAGS");
            return;
        }
        if (containsLifetime(backendState.sku) || containsLifetime(backendState.plan)) {
            finishWithLog(appContext, local, googleState, backendState,
                    "SKIPPED", "BACKEND_LIFETIME", true, false);
            return;
        }
        if (backendState.isPaid) {
            finishWithLog(appContext, local, googleState, backendState,
                    "SKIPPED", "BACKEND_PAID_NO_INFERRED_EXPIRY", true, false);
            return;
        }
        // An expired backend state changes nothing locally here; it is only logged as no action.
        if (backendState.isExpired) {
            finishWithNoAction(appContext, local, googleState, backendState,
                    "REQUIRES_DATED_EXPIRESUBS_COMMAND");
            return;
        }
        finishWithNoAction(appContext, local, googleState, backendState,
                "AMBIGUOUS_BACKEND");
    }

    /**
     * Ends without marking the version and without expiring local state, so the user is checked
     * again after the retry interval.
     */
    private static void finishWithNoAction(
            Context appContext,
            LocalState local,
            GoogleState googleState,
            BackendState backendState,
            String reason
    ) {
        finishWithLog(appContext, local, googleState, backendState,
                "NO_ACTION", reason, false, false);
    }

    private static void finishWithLog(
            Context appContext,
            LocalState local,
            GoogleState googleState,
            BackendState backendState,
            String result,
            String reason,
            boolean markVersion,
            boolean applyExpire
    ) {
        // Only the first completion of a run proceeds; a late or duplicate callback, or one after
        // finishRun, returns without writing anything.
        if (!claimFinish()) {
            return;
        }

        // Expiry runs before the version write, so both happen within the same completion.
        if (applyExpire) {
            expireLocal(appContext);
        }

        SharedPreferences prefs = DataHolder.getInstance().getPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        if (markVersion) {
            editor.putInt(PREF_RECON_VERSION, RECON_VERSION);
        }
        editor.apply();

        // The summary is sent as the request argument of a new UpdateServerFlags built without a
        // listener.
        final String log = buildLog(local, googleState, backendState, result, reason);
        UpdateServerFlags updateServerFlags = new UpdateServerFlags(appContext, null);
        updateServerFlags.prepareApiRequest(log);
    }

    private static String buildLog(
            LocalState local,
            GoogleState googleState,
            BackendState backendState,
            String result,
            String reason
    ) {
        // Produces one line such as "SUB_RECON result=SKIPPED reason=GOOGLE_ACTIVE_SUBS
        // localSku=…", with every value passed through safe; backend fields appear only when
        // backendState is non-null.
        StringBuilder builder = new StringBuilder("SUB_RECON");
        append(builder, "result", result);
        append(builder, "reason", reason);
        append(builder, "localSku", local.sku);
        append(builder, "localSU", local.isSubscribed);
        append(builder, "localAU", local.isAuthorised);
        append(builder, "localPT", local.purchaseTime);
        append(builder, "localAD", local.activationDate);
        // googleState may be null here, but local must not be.
        append(builder, "gSubs", googleState == null ? "" : googleState.subsStatus);
        append(builder, "gInapp", googleState == null ? "" : googleState.inappStatus);
        append(builder, "gActiveType", googleState == null ? "" : googleState.activeType);
        append(builder, "gActiveSku", googleState == null ? "" : googleState.activeSku);
        if (backendState != null) {
            append(builder, "bPaid", backendState.isPaid);
            append(builder, "bExpired", backendState.isExpired);
            append(builder, "bSku", backendState.sku);
            append(builder, "bPlan", backendState.plan);
            append(builder, "bAD", backendState.activationDateMillis);
            append(builder, "validUntil", backendState.validUntil);
            append(builder, "expireSubs", backendState.expireSubs);
            append(builder, "bErr", backendState.error);
        }
        return builder.toString();
    }

    private static void expireLocal(Context appContext) {
        // Holds BackendEntitlements.LOCK so the legacy check and the four writes are not
        // interleaved with other code that locks the same object; when legacy entitlements are not
        // in use, nothing is written.
        synchronized (BackendEntitlements.LOCK) {
            if (!BillingProtocol.usesLegacyEntitlements()) {
                return;
            }
            SharedPreferences prefs = DataHolder.getInstance().getPreferences(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isAuthorisedUser", false);
            editor.putBoolean("isSubscribedUser", false);
            editor.putLong("purchase_acknowledge_time", 0L);
            editor.putInt("SUBSCRIPTION_DUE", 0);
            editor.apply();
        }
    }

    // Single-flight claim: only one completion may write version + telemetry log.
    private static boolean claimFinish() {
        synchronized (LOCK) {
            // False when no run is active, for example for a second callback after the first has
            // finished, so the caller skips its writes.
            if (!running) {
                return false;
            }
            running = false;
            return true;
        }
    }

    // Releases the single-flight flag without writing version or telemetry.
    private static void finishRun() {
        synchronized (LOCK) {
            running = false;
        }
    }

    private static void endBillingConnection(BillingClient billingClient) {
        try {
            // Any exception while closing is swallowed so cleanup never interrupts the finish path
            // that follows.
            billingClient.endConnection();
        } catch (Exception ignored) {
        }
    }

    private static String findPurchasedSku(List<Purchase> purchases) {
        if (purchases == null) return "";
        for (Purchase purchase : purchases) {
            if (purchase != null &&
                    purchase.getPurchaseState() ==
                            Purchase.PurchaseState.PURCHASED) {
                List<String> ids = purchase.getProducts();
                // A purchased entry with no product ids, or with a null first id, reports
                // "unknown" so it still counts as active.
                return ids == null || ids.isEmpty() || ids.get(0) == null
                        ? "unknown"
                        : ids.get(0);
            }
        }
        return "";
    }

    private static boolean containsLifetime(String value) {
        // Case-insensitive with a fixed locale, so "Pro_LIFETIME" matches; null is false.
        return value != null && value.toLowerCase(Locale.US).contains("lifetime");
    }

    // MySQL DATETIME, parsed in the device's default time zone.
    private static Long parseMysqlDateTime(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        // Empty text, "null" and the all-zero DATETIME literal are treated as no date rather than
        // as errors.
        if (trimmed.isEmpty()
                || "null".equalsIgnoreCase(trimmed)
                || "0000-00-00 00:00:00".equals(trimmed)) {
            return null;
        }
        try {
            SimpleDateFormat formatter =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over; any failure returns null.
            formatter.setLenient(false);
            Date date = formatter.parse(trimmed);
            return date == null ? null : date.getTime();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Package-visible alias that BackendState.readDateMillis uses for non-numeric dates.
     */
    static Long parseDateMillis(String rawDate) {
        return parseMysqlDateTime(rawDate);
    }

    private static String safe(Object value) {
        if (value == null) {
            return "";
        }
        String raw = String.valueOf(value).trim();
        // Values are cut to 80 characters and runs of whitespace become single underscores, so
        // each key=value stays one space-separated token; for example, " a  b " becomes "a_b".
        if (raw.length() > 80) {
            raw = raw.substring(0, 80);
        }
        return raw.replaceAll("\\s+", "_");
    }

    private static void append(StringBuilder builder, String key, Object value) {
        builder.append(' ').append(key).append('=').append(safe(value));
    }

    static String billingResultLabel(BillingResult billingResult) {
        return responseLabel(billingResult);
    }

    private static String responseLabel(BillingResult billingResult) {
        if (billingResult == null) {
            return "UNKNOWN";
        }
        // A response code of 3 gives "CODE_3"; a null result gives "UNKNOWN".
        return "CODE_" + billingResult.getResponseCode();
    }

    // Snapshot of the locally stored entitlement state.
    public static final class LocalState {
        final boolean isSubscribed;
        final boolean isAuthorised;
        final long purchaseTime;
        final long activationDate;
        final String sku;

        private LocalState(boolean isSubscribed, boolean isAuthorised, long purchaseTime,
                           long activationDate, String sku) {
            this.isSubscribed = isSubscribed;
            this.isAuthorised = isAuthorised;
            this.purchaseTime = purchaseTime;
            this.activationDate = activationDate;
            this.sku = sku;
        }

        /**
         * Missing keys default to false, 0 and an empty sku, matching an unsubscribed user.
         */
        public static LocalState capture(SharedPreferences prefs) {
            return new LocalState(
                    prefs.getBoolean("isSubscribedUser", false),
                    prefs.getBoolean("isAuthorisedUser", false),
                    prefs.getLong("purchaseTime", 0L),
                    prefs.getLong("activationDate", 0L),
                    prefs.getString("sku", ""));
        }
    }

    public static final class GoogleState {
        /**
         * Both statuses start as NOT_QUERIED, so the log shows which query stage was never
         * reached.
         */
        String subsStatus = "NOT_QUERIED";
        String inappStatus = "NOT_QUERIED";
        String activeType = "";
        String activeSku = "";
    }

}
