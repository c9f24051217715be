/*
 * Singleton that owns the Play Billing connection and turns owned or newly bought purchases into
 * app entitlements. Most state is read and written on the main-thread Handler, and billing
 * callbacks are posted back to it before they touch fields. A refresh queries one-time products
 * and then subscriptions into an EntitlementSnapshot. In legacy mode, every purchase goes through
 * process, applyEntitlement and acknowledge, and the cached entitlement is reconciled against
 * Play's absence. In dedicated mode, only restores and purchases that match a recorded pending
 * checkout go to SimpleV2EntitlementCoordinator. Generation counters void late connection and
 * query callbacks after timeouts, and a changed entitlement sets refreshUi so updateVisibleUi can
 * restart the resumed activity.
 */
package com.dalsaro.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.appevents.AppEventsLogger;
import com.dalsaro.alarms.DailyMorningUtils;
import com.dalsaro.api.StoreActivationDetail;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.sms.ParseTrialExpireDurationSmsService;
import com.dalsaro.subscription.v2.SimpleV2EntitlementCoordinator;
import com.dalsaro.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton reached through get; the static helpers below act on the stored instance
 * and do nothing before get has run.
 */
public final class PlayPurchaseManager {
    /**
     * Marker of a checkout started on this device, holding the hashed device fingerprint and the
     * start time. It is rebuilt from its own preference file by pendingCheckout and compared by
     * PendingCheckoutRecoveryPolicy.
     */
    public static final class PendingCheckout {
        final String deviceFingerprint;
        final long startedAtMillis;

        public PendingCheckout(String deviceFingerprint, long startedAtMillis) {
            this.deviceFingerprint = deviceFingerprint;
            this.startedAtMillis = startedAtMillis;
        }
    }

    /**
     * Held only weakly. It is told about every purchase update after processing, failures
     * included. While one is attached, updateVisibleUi never restarts the activity.
     */
    public interface CheckoutListener {
        void onPurchaseUpdate(BillingResult result, List<Purchase> purchases);
    }

    /**
     * Single-shot: each notify method below nulls restoreListener before calling it, so at most
     * one of these callbacks fires per registered listener, always from the main thread.
     */
    public interface RestoreListener {
        void onNoEligiblePurchase();
        void onRestoreAlreadyCurrent();
        void onDeviceRestoreLimitReached();
        void onQueryFailure();
        void onRestoreRegistrationAccepted();
        void onRestoreRegistrationFailed();
    }

    /**
     * Created lazily by get and never reset; the static entry points read it unsynchronized and
     * skip their work while it is still null.
     */
    private static PlayPurchaseManager instance;

    /**
     * Kept in its own preference file so clearPendingCheckout can clear the whole file without
     * touching the entitlement preferences.
     */
    private static final String PENDING_CHECKOUT_PREFS = "billing_v2_pending_checkout";
    private static final String PENDING_CHECKOUT_DEVICE = "device_fingerprint";
    private static final String PENDING_CHECKOUT_STARTED_AT = "started_at";
    /**
     * Guarded by the class lock in installForegroundRefresh so the lifecycle observer is added at
     * most once per process.
     */
    private static boolean foregroundRefreshInstalled;

    /**
     * Callable from any thread; the flag change and UI check are posted so they run on the main
     * thread with the other UI state.
     */
    public static void onBackendEntitlementChanged() {
        PlayPurchaseManager manager = instance;
        if (manager != null) manager.main.post(() -> {
            manager.refreshUi = true;
            manager.updateVisibleUi();
        });
    }

    /**
     * The cached entitlement is enforced on every call, but the foreground observer is registered
     * only by the first caller. Its onStart fetches the manager through get, so the billing client
     * is created lazily on the first foreground.
     */
    public static void installForegroundRefresh(Context context) {
        Context app = context.getApplicationContext();
        SimpleV2EntitlementCoordinator.enforceCachedEntitlement(app);
        synchronized (PlayPurchaseManager.class) {
            if (foregroundRefreshInstalled) return;
            foregroundRefreshInstalled = true;
        }
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                PlayPurchaseManager.get(app).onAppForegrounded();
            }
        });
    }
    
    /**
     * Always the application context (see get), so the singleton holds no activity.
     */
    private final Context context;
    /**
     * Main-thread serialization point: billing, network and lifecycle callbacks are posted here
     * before they read or write the fields below.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BillingClient client;
    /**
     * Callers queued while a connection attempt is in flight; drained all at once by
     * deliverConnection.
     */
    private final List<ReadyListener> waiting = new ArrayList<>();
    private final PurchaseProcessingPolicy policy = new PurchaseProcessingPolicy();
    /**
     * Preference keys whose activation upload is in flight, so processing the same purchase again
     * does not send a second request until the first succeeds or fails.
     */
    private final Set<String> syncing = new HashSet<>();
    /**
     * Weak so a finished checkout screen can be collected; detachCheckout also clears it
     * explicitly.
     */
    private WeakReference<CheckoutListener> checkout = new WeakReference<>(null);
    private WeakReference<Activity> host = new WeakReference<>(null);
    private RestoreListener restoreListener;
    /**
     * True from startConnection until deliverConnection runs, whether by setup result or by the 15
     * s timeout.
     */
    private boolean connecting;
    /**
     * True while refresh is between its first query and its final callback; a second refresh in
     * that window is merged or dropped.
     */
    private boolean querying;
    /**
     * Set when cached entitlement data changes; consumed only when updateVisibleUi actually
     * restarts the activity.
     */
    private boolean refreshUi;
    private boolean paymentSuccessAcknowledgementPending;
    private boolean migrationCheckRequested;
    private boolean restoreRequested;
    private boolean statusUiVisible;
    private boolean purchaseStatusOverlayRequested;
    /**
     * Bumped for each connection attempt, so a setup callback from an older attempt is ignored.
     */
    private int connectionGeneration;
    /**
     * Bumped for each query and again on query timeout, so every late callback of a timed-out
     * query fails its generation check.
     */
    private int queryGeneration;
    /**
     * Incremented for each successful purchase update and captured in the snapshot, letting
     * reconcileCache see that a purchase arrived while the query was running.
     */
    private long purchaseUpdateRevision;

    /**
     * Synchronized so concurrent first calls build one instance; only the application context is
     * kept.
     */
    public static synchronized PlayPurchaseManager get(Context context) {
        if (instance == null) instance = new PlayPurchaseManager(context.getApplicationContext());
        return instance;
    }

    private PlayPurchaseManager(Context context) {
        this.context = context;
        // Purchase updates are posted to main before handling. Pending purchases are enabled for
        // one-time products, and the client reconnects itself after service disconnects.
        client = BillingClient.newBuilder(context)
                .setListener((result, purchases) -> main.post(() -> handlePurchasesUpdated(result, purchases)))
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection().build();
    }

    public void attachCheckout(CheckoutListener listener) {
        checkout = new WeakReference<>(listener);
    }

    /**
     * Clears only when the caller is still the attached listener, so a late detach from an old
     * screen cannot remove a newer one.
     */
    public void detachCheckout(CheckoutListener listener) {
        if (checkout.get() == listener) checkout.clear();
    }

    public void onHostResumed(Activity activity) {
        host = new WeakReference<>(activity);
        SimpleV2EntitlementCoordinator.enforceCachedEntitlement(context);
        updateVisibleUi();
    }

    /**
     * Compared by identity so pausing an activity that was already replaced does not drop the
     * current host.
     */
    public void onHostPaused(Activity activity) {
        if (host.get() == activity) {
            host.clear();
        }
    }

    /**
     * Posted to main because statusUiVisible is read there by updateVisibleUi.
     */
    public static void setPurchaseStatusUiVisible(boolean visible) {
        PlayPurchaseManager manager = instance;
        if (manager == null) return;
        manager.main.post(() -> applyStatusUiVisible(manager, visible));
    }

    /**
     * Acts only on a change; hiding the status UI rechecks the UI so a restart deferred while it
     * was shown can run now.
     */
    static void applyStatusUiVisible(PlayPurchaseManager manager, boolean visible) {
        if (manager.statusUiVisible != visible) {
            manager.statusUiVisible = visible;
            if (!visible) manager.updateVisibleUi();
        }
    }

    // Static entry points for the posted Runnable classes (PurchaseActionRunnable,
    // ListenerTaskRunnable, FlagActionRunnable, ObjectTaskRunnable, PurchaseTaskRunnable).
    static void runVisibleUiUpdate(PlayPurchaseManager m) { m.updateVisibleUi(); }
    static void onBackendEntitlementRefresh(PlayPurchaseManager m) { m.refreshUi = true; m.updateVisibleUi(); }
    static void markPaymentSuccessPendingLocked(PlayPurchaseManager m) { m.paymentSuccessAcknowledgementPending = true; }
    /**
     * Clears refreshUi as well, so the restart that was deferred for payment success is dropped
     * rather than performed.
     */
    static void clearPaymentSuccessPending(PlayPurchaseManager m) { m.paymentSuccessAcknowledgementPending = false; m.refreshUi = false; }
    static void forwardRestoreRegistrationAccepted(PlayPurchaseManager m) { m.notifyRestoreRegistrationAccepted(); }
    static void forwardRestoreAlreadyCurrent(PlayPurchaseManager m) { m.notifyRestoreAlreadyCurrent(); }
    static void forwardRestoreRegistrationFailed(PlayPurchaseManager m) { m.notifyRestoreRegistrationFailed(); }
    static void forwardRestoreDeviceLimit(PlayPurchaseManager m) { m.notifyRestoreDeviceLimit(); }
    static void startConnectionFor(PlayPurchaseManager m, ReadyListener listener) { m.withReady(listener); }
    static void applyRestoreListener(PlayPurchaseManager m, RestoreListener listener) { m.restoreListener = listener; m.refresh(true); }
    static void runRefreshQuery(PlayPurchaseManager m, boolean restore) { m.refresh(restore); }
    static void onPurchasesUpdated(PlayPurchaseManager m, BillingResult result, List<Purchase> purchases) { m.handlePurchasesUpdated(result, purchases); }
    /**
     * Receives the attempt that just failed and retries with the next number, matching the backoff
     * in handleAcknowledgeResult.
     */
    static void retryAcknowledge(PlayPurchaseManager m, Purchase purchase, int attempt) { m.acknowledge(purchase, attempt + 1); }
    // The two outcomes of the activation upload in applyEntitlement; synced is the preference key.
    static void onActivationSynced(PlayPurchaseManager m, SharedPreferences preferences, String synced) { preferences.edit().putBoolean(synced, true).apply(); m.syncing.remove(synced); }
    static void onActivationSyncFailed(PlayPurchaseManager m, String synced) { m.syncing.remove(synced); }

    /**
     * Read-and-clear: returns true once per request raised in handlePurchasesUpdated. It runs on
     * the caller's thread, not through the handler.
     */
    public static boolean consumePurchaseStatusOverlayRequest() {
        PlayPurchaseManager manager = instance;
        if (manager == null || !manager.purchaseStatusOverlayRequested) return false;
        manager.purchaseStatusOverlayRequested = false;
        return true;
    }

    /**
     * Also clears refreshUi, so after the payment success screen is acknowledged any pending
     * restart is abandoned, not replayed.
     */
    public static void paymentSuccessAcknowledged() {
        PlayPurchaseManager manager = instance;
        if (manager == null) return;
        manager.main.post(() -> {
            manager.paymentSuccessAcknowledgementPending = false;
            manager.refreshUi = false;
        });
    }

    public static void deferVisibleUiRefreshForPaymentSuccess() {
        PlayPurchaseManager manager = instance;
        if (manager != null) manager.main.post(() -> manager.paymentSuccessAcknowledgementPending = true);
    }

    /**
     * Always posted, so the listener runs on the main thread. A ready client gets a synthetic OK
     * result at once; otherwise the listener joins the connection queue.
     */
    public void withReady(ReadyListener listener) {
        main.post(() -> {
            if (client.isReady()) listener.onReady(result(BillingClient.BillingResponseCode.OK), client);
            else connectAndQueue(listener);
        });
    }

    /**
     * Only one startConnection runs at a time; later callers are just queued. A setup result is
     * delivered only if no newer attempt has begun, and a 15 s timer delivers SERVICE_UNAVAILABLE
     * if setup has not answered by then.
     */
    private void connectAndQueue(ReadyListener listener) {
        waiting.add(listener);
        if (connecting) return;
        connecting = true;
        int generation = ++connectionGeneration;
        BillingDebug.event("billing.connect.start", "");
        main.postDelayed(() -> checkConnectionTimeout(generation), 15000L);
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                main.post(() -> {
                    if (generation == connectionGeneration) deliverConnection(result);
                });
            }
            @Override public void onBillingServiceDisconnected() { BillingDebug.event("billing.disconnected", "autoReconnect=true"); }
        });
    }

    /**
     * Fires only if this same attempt is still connecting; a finished or superseded attempt leaves
     * the timer with nothing to do.
     */
    private void checkConnectionTimeout(int generation) {
        if (!connecting || generation != connectionGeneration) return;
        deliverConnection(result(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE));
    }

    /**
     * Copying and clearing before the loop means each queued listener is called once for this
     * attempt, and anything queued during the calls waits for the next attempt.
     */
    private void deliverConnection(BillingResult result) {
        connecting = false;
        BillingDebug.result("billing.connect.result", result);
        List<ReadyListener> listeners = new ArrayList<>(waiting);
        waiting.clear();
        for (ReadyListener listener : listeners) listener.onReady(result, client);
    }

    public void refresh() { refresh(false); }
    public void restoreOwnedPurchases() { restoreOwnedPurchases(null); }

    /**
     * Dedicated mode only. No marker is written when ANDROID_ID is unavailable, since an empty
     * fingerprint could never match later. commit writes synchronously, so the marker is stored
     * when this returns.
     */
    public void recordPendingCheckout() {
        if (!BillingProtocol.usesDedicatedEntitlements()) return;
        String device = deviceFingerprint();
        if (device.isEmpty()) {
            BillingDebug.event("billing.v2.pending_checkout.not_saved", "reason=device_unavailable");
            return;
        }
        boolean saved = pendingCheckoutPreferences().edit()
                .putString(PENDING_CHECKOUT_DEVICE, device)
                .putLong(PENDING_CHECKOUT_STARTED_AT, System.currentTimeMillis())
                .commit();
        BillingDebug.event("billing.v2.pending_checkout.started", "saved=" + saved);
    }

    public void clearPendingCheckout(String reason) {
        if (!BillingProtocol.usesDedicatedEntitlements()) return;
        // Clears the entire pending-checkout file; the event is logged only when the synchronous
        // commit succeeds.
        if (pendingCheckoutPreferences().edit().clear().commit()) {
            BillingDebug.event("billing.v2.pending_checkout.cleared", "reason=" + reason);
        }
    }

    /**
     * In legacy mode the listener is ignored and never called; a plain refresh runs instead. In
     * dedicated mode the listener is stored on main, replacing any earlier one that has not yet
     * fired.
     */
    public void restoreOwnedPurchases(RestoreListener listener) {
        if (!BillingProtocol.usesDedicatedEntitlements()) {
            refresh();
            return;
        }
        main.post(() -> {
            restoreListener = listener;
            refresh(true);
        });
    }

    private void onAppForegrounded() {
        BillingDebug.event("billing.app.foreground", "");
        // OR-accumulated so a migration request survives until a refresh completes and consumes
        // it.
        migrationCheckRequested |= SimpleV2EntitlementCoordinator.beginAppOpenMigration(context);
        if (BillingProtocol.usesDedicatedEntitlements()) {
            SimpleV2EntitlementCoordinator.refresh(context, "foreground");
        } else {
            BackendEntitlements.enforce(context);
        }
        refresh();
        updateVisibleUi();
    }

    /**
     * One query at a time. A restore asked for while busy is remembered and replayed afterwards; a
     * plain refresh asked for while busy is dropped, since the running query covers it. The
     * snapshot captures the cached entitlement and update revision before any query starts.
     */
    private void refresh(boolean restore) {
        main.post(() -> {
            if (querying) {
                restoreRequested |= restore;
                return;
            }
            querying = true;
            int generation = ++queryGeneration;
            SharedPreferences preferences = preferences();
            EntitlementSnapshot snapshot = new EntitlementSnapshot(
                    preferences.getString("token", ""),
                    preferences.getString("sku", ""),
                    preferences.getLong("purchaseTime", 0L),
                    preferences.getString("billing_entitlement_source", ""),
                    purchaseUpdateRevision
            );
            List<Purchase> purchases = new ArrayList<>();
            // After 45 s, a still-running query of this generation is abandoned. Bumping
            // queryGeneration makes its later callbacks return early, and a pending restore
            // listener gets onQueryFailure.
            main.postDelayed(() -> {
                if (querying && generation == queryGeneration) {
                    querying = false;
                    queryGeneration++;
                    BillingDebug.event("recovery.query.timeout", "retry_on_next_foreground=true");
                    if (restore) notifyRestoreQueryFailure();
                }
            }, 45000L);
            withReady((result, billing) -> {
                // A query abandoned by the timeout must not run its completion here.
                if (generation != queryGeneration) return;
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    querying = false;
                    if (restore) notifyRestoreQueryFailure();
                    return;
                }
                // Subscriptions are queried only after one-time products finish; both write into
                // the same list and snapshot.
                queryType(BillingClient.ProductType.INAPP, generation, snapshot, purchases, () ->
                        queryType(BillingClient.ProductType.SUBS, generation, snapshot, purchases, () -> {
                            // Runs before any purchase is processed, against the snapshot taken
                            // before the queries.
                            if (BillingProtocol.usesLegacyEntitlements()) {
                                reconcileCache(snapshot);
                            }
                            // Legacy mode and restore both process every returned purchase;
                            // restore passes the flag so dedicated mode registers it as a restore.
                            if (BillingProtocol.usesLegacyEntitlements() || restore) {
                                for (Purchase purchase : purchases) process(purchase, restore);
                            } else {
                                // Dedicated mode without restore: only purchases that match the
                                // stored pending checkout are registered; other owned purchases
                                // are just counted in the log.
                                boolean pendingCheckoutRecovered = false;
                                for (Purchase purchase : purchases) {
                                    if (matchesPendingCheckout(purchase)) {
                                        BillingDebug.event("billing.v2.pending_checkout.recovered", "");
                                        process(purchase);
                                        pendingCheckoutRecovered = true;
                                    }
                                }
                                if (!purchases.isEmpty() && !pendingCheckoutRecovered) {
                                    BillingDebug.event("billing.v2.restore.not_requested",
                                            "owned_count=" + purchases.size());
                                }
                            }
                            if (migrationCheckRequested) {
                                migrationCheckRequested = false;
                                SimpleV2EntitlementCoordinator.migrateOwnedOnAppOpen(
                                        context, purchases, snapshot.queriesSucceeded());
                            }
                            querying = false;
                            // Restore outcomes decided here: query failure if either query was
                            // incomplete, or no eligible purchase if nothing is PURCHASED.
                            // Otherwise the registerRestore callbacks from process report the
                            // result.
                            if (restore) {
                                if (!snapshot.queriesSucceeded()) notifyRestoreQueryFailure();
                                else if (!hasPurchased(purchases)) {
                                    BillingDebug.event("billing.v2.restore.no_eligible_purchase", "");
                                    notifyNoEligiblePurchase();
                                }
                            }
                            updateVisibleUi();
                            // Replays a restore that arrived while this query ran; querying is
                            // already false, so it starts a new query.
                            if (restoreRequested) {
                                restoreRequested = false;
                                refresh(true);
                            }
                        }));
            });
        });
    }

    /**
     * Starts one asynchronous query; the result is handed to postQueryResult, which runs done on
     * the main thread.
     */
    private void queryType(String type, int generation, EntitlementSnapshot snapshot, List<Purchase> output, Runnable done) {
        BillingDebug.event("recovery.query.start", "type=" + type);
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(type).build();
        client.queryPurchasesAsync(params, (result, purchases) ->
                postQueryResult(generation, result, snapshot, this, done, type, output, purchases));
    }

    /**
     * Ignores results from an abandoned query. A null list, or any purchase with no token or no
     * products, marks this product type unsuccessful, but valid purchases are still collected. For
     * example, three purchases with one empty token add two to output and record the type as
     * incomplete.
     */
    static void postQueryResult(int generation, BillingResult result, EntitlementSnapshot snapshot, PlayPurchaseManager m,
                                Runnable done, String type, List<Purchase> output, List<Purchase> purchases) {
        m.main.post(() -> {
            if (generation != m.queryGeneration) return;
            BillingDebug.result("recovery.query.result", result);
            BillingDebug.event("recovery.query.result", "type=" + type
                    + " count=" + (purchases == null ? 0 : purchases.size()));
            boolean success = result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null;
            if (success) for (Purchase purchase : purchases) {
                if (purchase == null || purchase.getPurchaseToken().isEmpty() || purchase.getProducts().isEmpty()) {
                    success = false;
                    continue;
                }
                // Records each token with whether it is fully purchased, for the absence check in
                // reconcileCache.
                snapshot.observe(purchase.getPurchaseToken(), purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
                output.add(purchase);
            }
            // Tells the snapshot which of the two queries finished and whether it was complete.
            snapshot.queryFinished(BillingClient.ProductType.INAPP.equals(type), success);
            done.run();
        });
    }

    private void process(Purchase purchase) { process(purchase, false); }

    /**
     * Dedicated mode hands the purchase to the coordinator and returns. Legacy mode gates it
     * through policy, stores the entitlement, then acknowledges. Each early exit calls
     * policy.finish to release the token.
     */
    private void process(Purchase purchase, boolean restore) {
        BillingDebug.purchase("purchase.process", purchase);
        if (BillingProtocol.usesDedicatedEntitlements()) {
            if (restore) {
                SimpleV2EntitlementCoordinator.registerRestore(
                        context, purchase, new SimpleV2EntitlementCoordinator.RestoreListener() {
                    @Override
                    public void onRestoreRegistrationAccepted() {
                        // Posted because the coordinator callbacks may arrive off the main thread
                        // while restoreListener is owned by it.
                        main.post(() -> notifyRestoreRegistrationAccepted());
                    }

                    @Override
                    public void onRestoreRegistrationFailed() {
                        main.post(() -> notifyRestoreRegistrationFailed());
                    }

                    @Override
                    public void onRestoreAlreadyCurrent() {
                        main.post(() -> notifyRestoreAlreadyCurrent());
                    }

                    @Override
                    public void onRestoreDeviceLimitReached() {
                        main.post(() -> notifyRestoreDeviceLimit());
                    }
                });
            }
            else SimpleV2EntitlementCoordinator.registerPurchase(context, purchase);
            return;
        }
        String token = purchase.getPurchaseToken();
        boolean purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        // policy.begin rejects pending, duplicate or invalid tokens; the log separates PENDING
        // from the other reasons.
        if (!policy.begin(token, purchased)) {
            BillingDebug.event("purchase.skip", purchase.getPurchaseState() == Purchase.PurchaseState.PENDING
                    ? "reason=pending" : "reason=duplicate_or_invalid");
            return;
        }
        if (purchase.getProducts().isEmpty()) {
            policy.finish(token);
            return;
        }
        // A persistence failure throws from applyEntitlement; the token is released and the
        // purchase is not acknowledged.
        try {
            applyEntitlement(purchase);
        } catch (Exception exception) {
            BillingDebug.event("activation.local.error", exception.getClass().getSimpleName());
            policy.finish(token);
            return;
        }
        acknowledge(purchase, 0);
    }

    /**
     * Skips the call when policy says the token needs no acknowledgement, still finishing the
     * token and rechecking the UI.
     */
    private void acknowledge(Purchase purchase, int attempt) {
        String token = purchase.getPurchaseToken();
        if (!policy.needsAcknowledgement(token, purchase.isAcknowledged())) {
            BillingDebug.event("purchase.ack.skip", "reason=already_acknowledged");
            policy.finish(token);
            updateVisibleUi();
            return;
        }
        BillingDebug.event("purchase.ack.start", "attempt=" + (attempt + 1));
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                result -> postAcknowledgeResult(attempt, result, purchase, this, token));
    }

    /**
     * The billing callback may arrive off main, so handling is posted.
     */
    public static void postAcknowledgeResult(int attempt, BillingResult result, Purchase purchase, PlayPurchaseManager m, String token) {
        m.main.post(() -> handleAcknowledgeResult(attempt, result, purchase, m, token));
    }

    /**
     * OK marks the token acknowledged and resets purchase_acknowledge_time, which applyEntitlement
     * set for unacknowledged purchases. Transient codes retry twice with doubling delay: attempt 0
     * fails, wait 1000 ms; attempt 1 fails, wait 2000 ms; attempt 2 fails, then finish. Other
     * codes finish at once.
     */
    static void handleAcknowledgeResult(int attempt, BillingResult result, Purchase purchase, PlayPurchaseManager m, String token) {
        BillingDebug.result("purchase.ack.result", result);
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK) {
            m.policy.acknowledged(token);
            m.preferences().edit().putLong("purchase_acknowledge_time", 0L).apply();
        }
        else if (attempt < 2 && (code == BillingClient.BillingResponseCode.NETWORK_ERROR
                || code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || code == BillingClient.BillingResponseCode.ERROR)) {
            m.main.postDelayed(() -> m.acknowledge(purchase, attempt + 1), 1000L << attempt);
            return;
        }
        m.policy.finish(token);
        m.updateVisibleUi();
    }

    /**
     * Legacy mode only, under BackendEntitlements.LOCK so backend decisions and cache
     * reconciliation cannot interleave with this write. A newer backend instruction, or a stronger
     * or newer stored entitlement, leaves preferences untouched.
     */
    private void applyEntitlement(Purchase purchase) {
        synchronized (BackendEntitlements.LOCK) {
            if (!BillingProtocol.usesLegacyEntitlements()) return;
            SharedPreferences preferences = preferences();
            if (BackendEntitlements.blocksPlay(preferences, purchase.getPurchaseTime())) {
                BillingDebug.event("activation.local.skip", "reason=newer_backend_instruction");
                return;
            }
            String sku = purchase.getProducts().get(0);
            boolean currentSubscription = preferences.getBoolean("isSubscribedUser", false);
            String currentSku = preferences.getString("sku", "");
            long currentTime = preferences.getLong("purchaseTime", 0L);
            if (!PurchaseProcessingPolicy.shouldReplace(currentSku, currentTime,
                    currentSubscription, sku, purchase.getPurchaseTime())) {
                BillingDebug.event("activation.local.skip",
                        "reason=existing_stronger_or_newer_entitlement");
                return;
            }
            // Same purchase means token, sku and purchase time all equal the cached values.
            boolean sameActive = purchase.getPurchaseToken().equals(preferences.getString("token", ""))
                    && sku.equals(preferences.getString("sku", ""))
                    && purchase.getPurchaseTime() == preferences.getLong("purchaseTime", 0L);
            // Rewrites preferences when the purchase differs or either flag was cleared. For
            // example, the same token, sku and time with isAuthorisedUser false rewrites the flags
            // but skips analytics, because sameActive is true.
            boolean newActivation = !sameActive || !currentSubscription
                    || !preferences.getBoolean("isAuthorisedUser", false);
            String storedDevice = preferences.getString("device id", "");
            // Keeps a stored device id and falls back to ANDROID_ID only when none is stored.
            String device = storedDevice == null || storedDevice.isEmpty()
                    ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                    : storedDevice;
            if (newActivation) {
                SharedPreferences.Editor editor = preferences.edit()
                        .putLong("purchaseTime", purchase.getPurchaseTime())
                        .putString("token", purchase.getPurchaseToken())
                        .putString("sku", sku)
                        .putString("billing_entitlement_source", "play")
                        .putString("device id", device)
                        .putInt("SUBSCRIPTION_DUE", 0)
                        .putInt("subscription_count", 0)
                        .putBoolean("isUpgradeUser", false)
                        .putBoolean("isAuthorisedUser", true)
                        .putBoolean("isSubscribedUser", true);
                if (!purchase.isAcknowledged()) {
                    editor.putLong("purchase_acknowledge_time", System.currentTimeMillis());
                }
                // Purchases made within the last 120000 ms (two minutes) set the share prompt
                // counter to 1.
                if (System.currentTimeMillis() - purchase.getPurchaseTime() <= 2 * 60 * 1000L) {
                    editor.putInt("ShareAppShownCount", 1);
                }
                // Throwing here is caught in process, which then releases the token without
                // acknowledging.
                if (!editor.commit()) throw new IllegalStateException("Entitlement persistence failed");
                BillingDebug.event("activation.local.applied", "product=" + sku);
                refreshUi = true;
                // Analytics and the SMS job run only for a purchase that differs from the cached
                // one. Their exceptions are caught after commit, so the stored entitlement stands.
                if (!sameActive) try {
                    FirebaseAnalytics.getInstance(context).logEvent(
                            "purchaseCompleted", null);
                    AppEventsLogger.newLogger(context).logEvent("Subscribe");
                    String abTest = Utils.getABTestUser(context);
                    if ("C".equalsIgnoreCase(abTest) || "D".equalsIgnoreCase(abTest)) {
                        FirebaseAnalytics.getInstance(context).logEvent(
                                "purchaseCompletePlan" + abTest.toUpperCase(), null);
                    }
                    if (Utils.isWidgetInstalled(context)) {
                        FirebaseAnalytics.getInstance(context).logEvent(
                                "widgetInstalledAtPurchase", null);
                    }
                    ParseTrialExpireDurationSmsService.enqueueWork(context,
                            new Intent(context,
                                    ParseTrialExpireDurationSmsService.class));
                } catch (Exception exception) {
                    BillingDebug.event("activation.side_effect.error", exception.getClass().getSimpleName());
                }
            }
            // One key per token and purchase time. The upload is skipped when the key is already
            // true or a request is in flight. It runs even when no new activation was written, so
            // a failed upload is retried on a later process.
            String synced = "billing_activation_synced_" + digest(purchase.getPurchaseToken())
                    + "_" + purchase.getPurchaseTime();
            if (!preferences.getBoolean(synced, false) && syncing.add(synced)) {
                // Both outcomes are posted to main because syncing is only changed there.
                new StoreActivationDetail(context, new ResponseListener() {
                    @Override public void onSuccess(int responseCode) {
                        main.post(() -> {
                            preferences.edit().putBoolean(synced, true).apply();
                            syncing.remove(synced);
                        });
                    }
                    @Override public void onError(String message) { main.post(() -> syncing.remove(synced)); }
                }).prepareApiRequest(device);
            }
        }
    }

    /**
     * Clears a cached Play entitlement only when the snapshot shows complete absence on a
     * validated network, and a second observation confirms it after the wait in
     * EntitlementSnapshot. Any other result drops the absence marker, so confirmation restarts
     * from scratch.
     */
    private void reconcileCache(EntitlementSnapshot snapshot) {
        synchronized (BackendEntitlements.LOCK) {
            if (!BillingProtocol.usesLegacyEntitlements()) return;
            SharedPreferences preferences = preferences();
            String token = preferences.getString("token", "");
            String sku = preferences.getString("sku", "");
            long purchaseTime = preferences.getLong("purchaseTime", 0L);
            String entitlementSource = preferences.getString(
                    "billing_entitlement_source", "");
            if (!snapshot.isCompletePlayAbsence(token, sku, purchaseTime,
                    entitlementSource, purchaseUpdateRevision, hasValidatedNetwork())) {
                clearPendingPlayAbsence(preferences);
                BillingDebug.event("recovery.cache.retained",
                        "reason=owned_non_play_changed_or_incomplete");
                return;
            }
            // The first absence only records a marker; clearing needs a later refresh that sees
            // the same cached entitlement still absent.
            if (!hasConfirmedPlayAbsence(preferences, token, sku, purchaseTime, entitlementSource)) {
                return;
            }
            boolean cleared = preferences.edit()
                    .putBoolean("isSubscribedUser", false)
                    .putBoolean("isAuthorisedUser", false)
                    .remove("token")
                    .remove("sku")
                    .remove("purchaseTime")
                    .remove("billing_entitlement_source")
                    .remove("billing_play_absence_fingerprint")
                    .remove("billing_play_absence_started_at")
                    .putLong("purchase_acknowledge_time", 0L)
                    .putInt("SUBSCRIPTION_DUE", 0)
                    .putBoolean("isUpgradeUser", false)
                    .commit();
            if (!cleared) {
                BillingDebug.event("recovery.cache.error", "reason=persistence_failed");
                return;
            }
            // If no earlier backend decision can be restored and an activation date exists, the
            // trial or expiry check decides the new state.
            if (!BackendEntitlements.restoreLastDecision(context)) {
                if (preferences.getLong("activationDate", 0L) > 0L) {
                    new DailyMorningUtils().checkTrailPeriodOrProductPurchaseExpired(context, false);
                }
            }
            BillingDebug.event("recovery.cache.cleared", "product=" + sku
                    + " reason=absent_from_complete_play_snapshot");
            refreshUi = true;
        }
    }

    /**
     * Only single-product purchases can match; matching compares the stored fingerprint and start
     * time with this device, the purchase state and the current time.
     */
    private boolean matchesPendingCheckout(Purchase purchase) {
        PendingCheckout checkout = pendingCheckout();
        if (checkout == null || purchase == null || purchase.getProducts() == null
                || purchase.getProducts().size() != 1) {
            return false;
        }
        boolean matches = PendingCheckoutRecoveryPolicy.matches(
                checkout.deviceFingerprint, checkout.startedAtMillis, deviceFingerprint(),
                purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED,
                System.currentTimeMillis());
        if (!matches && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            BillingDebug.event("billing.v2.pending_checkout.awaiting_purchase", "");
        }
        return matches;
    }

    /**
     * An expired marker is cleared only when a start time was stored (above 0), so an empty file
     * causes no write. A marker with no fingerprint is cleared as invalid.
     */
    private PendingCheckout pendingCheckout() {
        SharedPreferences preferences = pendingCheckoutPreferences();
        long startedAtMillis = preferences.getLong(PENDING_CHECKOUT_STARTED_AT, 0L);
        long now = System.currentTimeMillis();
        if (PendingCheckoutRecoveryPolicy.hasExpired(startedAtMillis, now)) {
            if (startedAtMillis > 0L) clearPendingCheckout("expired");
            return null;
        }
        String deviceFingerprint = preferences.getString(PENDING_CHECKOUT_DEVICE, "");
        if (deviceFingerprint == null || deviceFingerprint.isEmpty()) {
            clearPendingCheckout("invalid");
            return null;
        }
        return new PendingCheckout(deviceFingerprint, startedAtMillis);
    }

    /**
     * Returns "" when ANDROID_ID is unavailable, which callers treat as no device. Otherwise it
     * hashes a fixed prefix and the id, NUL-separated.
     */
    private String deviceFingerprint() {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) return "";
        return digest("pending_checkout\0" + androidId);
    }

    private SharedPreferences pendingCheckoutPreferences() {
        return context.getSharedPreferences(PENDING_CHECKOUT_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Fingerprints the cached token, sku, time and source. A matching marker with a start time
     * that is set and not in the future confirms absence once the confirmation interval has
     * elapsed. A changed entitlement, a missing marker or a future start time writes a new marker
     * at now and returns false.
     */
    private boolean hasConfirmedPlayAbsence(
            SharedPreferences preferences, String token, String sku, long purchaseTime,
            String entitlementSource) {
        String fingerprint = digest(token + "\0" + sku + "\0" + purchaseTime + "\0"
                + entitlementSource);
        long now = System.currentTimeMillis();
        long firstAbsenceAt = preferences.getLong("billing_play_absence_started_at", 0L);
        if (fingerprint.equals(preferences.getString(
                "billing_play_absence_fingerprint", ""))
                && firstAbsenceAt > 0L && firstAbsenceAt <= now) {
            if (!EntitlementSnapshot.absenceConfirmationElapsed(firstAbsenceAt, now)) {
                BillingDebug.event("recovery.cache.clear_pending",
                        "reason=awaiting_second_complete_play_absence");
                return false;
            }
            return true;
        }
        boolean marked = preferences.edit()
                .putString("billing_play_absence_fingerprint", fingerprint)
                .putLong("billing_play_absence_started_at", now)
                .commit();
        BillingDebug.event(marked ? "recovery.cache.clear_pending" : "recovery.cache.error",
                marked ? "reason=first_complete_play_absence"
                        : "reason=absence_marker_persistence_failed");
        return false;
    }

    /**
     * True only when the active network reports both INTERNET and VALIDATED; missing capabilities
     * count as no network.
     */
    private boolean hasValidatedNetwork() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Writes only when a marker exists, so a retained cache does not cause a preference write on
     * every refresh.
     */
    private void clearPendingPlayAbsence(SharedPreferences preferences) {
        if (preferences.contains("billing_play_absence_fingerprint")
                || preferences.contains("billing_play_absence_started_at")) {
            preferences.edit()
                    .remove("billing_play_absence_fingerprint")
                    .remove("billing_play_absence_started_at")
                    .apply();
        }
    }

    /**
     * SHA-256 of the UTF-8 bytes as lowercase hex, 64 characters. The & 0xff keeps negative bytes
     * as two digits. Failures become unchecked exceptions.
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte part : bytes) builder.append(String.format("%02x", part & 0xff));
            return builder.toString();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Main app preferences that hold the entitlement, as opposed to the pending-checkout file.
     */
    private SharedPreferences preferences() {
        return DataHolder.getInstance().getPreferences(context);
    }

    /**
     * Restarts the host only when refreshUi is set, the host is alive and no checkout listener is
     * attached. Payment-success and status UI defer it and keep refreshUi set. refreshUi is
     * cleared before the restart so it happens once per change.
     */
    private void updateVisibleUi() {
        main.post(() -> {
        Activity activity = host.get();
        if (!refreshUi || activity == null || activity.isFinishing() || activity.isDestroyed()
                || checkout.get() != null) {
            return;
        }
        if (paymentSuccessAcknowledgementPending) {
            BillingDebug.event("activation.ui.refresh", "deferred_for_payment_success");
            return;
        }
        if (statusUiVisible) {
            BillingDebug.event("activation.ui.refresh", "deferred_for_status_ui");
            return;
        }
        refreshUi = false;
        BillingDebug.event("activation.ui.refresh", "");
        Utils.restartApp(activity, "billing-recovery");
        });
    }

    /**
     * Null-tolerant scan; PENDING purchases do not count.
     */
    private static boolean hasPurchased(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each notify method reads, nulls, then calls, so a listener that starts another restore from
     * its callback is not cleared afterwards.
     */
    private void notifyNoEligiblePurchase() {
        RestoreListener listener = restoreListener;
        restoreListener = null;
        if (listener != null) listener.onNoEligiblePurchase();
    }

    private void notifyRestoreAlreadyCurrent() {
        RestoreListener listener = restoreListener;
        restoreListener = null;
        if (listener != null) listener.onRestoreAlreadyCurrent();
    }

    private void notifyRestoreDeviceLimit() {
        RestoreListener listener = restoreListener;
        restoreListener = null;
        if (listener != null) listener.onDeviceRestoreLimitReached();
    }

    private void notifyRestoreQueryFailure() {
        RestoreListener listener = restoreListener;
        restoreListener = null;
        if (listener != null) listener.onQueryFailure();
    }

    private void notifyRestoreRegistrationAccepted() {
        RestoreListener listener = restoreListener;
        restoreListener = null;
        if (listener != null) listener.onRestoreRegistrationAccepted();
    }

    private void notifyRestoreRegistrationFailed() {
        RestoreListener listener = restoreListener;
        restoreListener = null;
        if (listener != null) listener.onRestoreRegistrationFailed();
    }

    /**
     * Only an OK result with a list counts as an update and bumps the revision. Legacy mode
     * processes every purchase. Dedicated mode processes only a pending-checkout match and
     * requests the status overlay for a PURCHASED one. The checkout listener sees every result,
     * and ITEM_ALREADY_OWNED triggers a refresh to pick up the owned purchase.
     */
    private void handlePurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        BillingDebug.result("purchase.update", result);
        BillingDebug.event("purchase.update", "count=" + (purchases == null ? 0 : purchases.size()));
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchaseUpdateRevision++;
            for (Purchase purchase : purchases) {
                if (!BillingProtocol.usesDedicatedEntitlements() || matchesPendingCheckout(purchase)) {
                    process(purchase);
                    if (BillingProtocol.usesDedicatedEntitlements()
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchaseStatusOverlayRequested = true;
                    }
                } else {
                    BillingDebug.event("billing.v2.purchase_update.ignored", "reason=not_local_checkout");
                }
            }
        }
        CheckoutListener listener = checkout.get();
        if (listener != null) listener.onPurchaseUpdate(result, purchases);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) refresh();
    }

    /**
     * Synthetic result carrying only a response code, used for an already-ready client and for the
     * connection timeout.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Called on the main thread, from withReady directly or from deliverConnection, with the
     * client that was asked to connect.
     */
    public interface ReadyListener { void onReady(BillingResult result, BillingClient client); }
}
