/*
 * Runs the client side of a dedicated-entitlement billing backend: it obtains a backend session,
 * registers Play purchases, refreshes entitlement decisions and runs migration requests. Most
 * public static entry points return early unless BillingProtocol.usesDedicatedEntitlements() is
 * true, then hand off to one lazily created coordinator instance. Anything that needs a session
 * goes through withSession, which queues callers while a single enrollment call is outstanding and
 * then runs each queued action with the new session or its failure callback. An accepted
 * registration marks a payment confirmation as pending in shared preferences and schedules delayed
 * refreshes on the main looper until the confirmation is finished or its 30-minute window runs
 * out.
 */
package com.dalsaro.subscription.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.Purchase;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.subscription.BillingDebug;
import com.dalsaro.subscription.BillingProtocol;
import com.dalsaro.subscription.PlayPurchaseManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Process-wide singleton; its in-flight flags and queues are mostly read and written under this
 * object's monitor.
 */
public final class SimpleV2EntitlementCoordinator {
  /**
   * 30 × 60 × 1000 = 1,800,000 ms, measured from the registered-at timestamp, after which
   * scheduleVerificationRefresh clears the pending confirmation instead of retrying.
   */
  private static final long PAYMENT_CONFIRMATION_RETRY_WINDOW_MS = 30L * 60L * 1000L;
  /**
   * Entitlement revision captured when confirmation starts; isNewConfirmationDecision accepts only
   * revisions strictly greater than this.
   */
  private static final String PAYMENT_CONFIRMATION_BASELINE_REVISION =
      "billing_v2_payment_confirmation_baseline_revision";
  /**
   * Only ever removed here, when a confirmation starts or finishes.
   */
  private static final String LEGACY_PAYMENT_CONFIRMATION_STARTED_AT =
      "billing_v2_payment_confirmation_started_at";
  /**
   * Wall-clock milliseconds when confirmation started; any value above zero means a confirmation
   * is pending.
   */
  private static final String PAYMENT_CONFIRMATION_REGISTERED_AT =
      "billing_v2_payment_confirmation_registered_at";
  /**
   * Created on first use by the synchronized get().
   */
  private static SimpleV2EntitlementCoordinator instance;
  private final Context context;
  private final SimpleBillingSessionStore sessions;
  private final SimpleBillingApiClient api;
  /**
   * Delayed verification refreshes are posted here, so they run on the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Hex SHA-256 keys of purchases whose registration is running; a second request for the same
   * purchase is dropped while its key is present.
   */
  private final Set<String> registrationsInFlight = new HashSet<>();
  /**
   * Actions waiting for an enrollment to produce a session, each paired with its failure callback.
   */
  private final List<PendingSessionAction> pendingSessionActions = new ArrayList<>();
  /**
   * True while one enroll call is outstanding, so later callers only queue.
   */
  private boolean enrolling;
  /**
   * Allows one entitlement fetch at a time; overlapping refresh calls still enforce the cached
   * entitlement but skip the fetch.
   */
  private boolean refreshing;
  /**
   * At most one delayed verification refresh is posted at a time.
   */
  private boolean verificationRefreshScheduled;
  /**
   * Drives the backoff doubling; reset when a confirmation starts or when a refresh finds none
   * pending.
   */
  private int verificationRefreshAttempt;

  private SimpleV2EntitlementCoordinator(Context value) {
    // The application context is kept so the long-lived singleton never holds an activity.
    context = value.getApplicationContext();
    sessions = new SimpleBillingSessionStore(context);
    api = new SimpleBillingApiClient(context);
  }

  /**
   * Guards purchase migration only; set before the request and cleared by its response or by a
   * failed enrollment. State-only migration does not touch it.
   */
  private boolean migrationInFlight;

  /**
   * Passes the local trial flag to the entitlement cache, only in dedicated-entitlement mode.
   */
  public static void applyLocalTrialAuthorisation(Context context, boolean available) {
    if (!BillingProtocol.usesDedicatedEntitlements()) return;
    SimpleV2EntitlementCache.applyLocalTrialAuthorisation(
        DataHolder.getInstance().getPreferences(context), available);
  }

  /**
   * Not gated on the protocol mode, unlike most other entry points.
   */
  public static boolean hasCachedDecision(Context context) {
    return SimpleV2EntitlementCache.hasDecision(
        DataHolder.getInstance().getPreferences(context));
  }

  public static void refresh(Context context, String reason) {
    if (!BillingProtocol.usesDedicatedEntitlements()) return;
    get(context).refresh(reason);
  }

  public static void enforceCachedEntitlement(Context context) {
    if (!BillingProtocol.usesDedicatedEntitlements()) return;
    SimpleV2Entitlements.enforce(context.getApplicationContext());
  }

  public static void registerPurchase(Context context, Purchase purchase) {
    if (!BillingProtocol.usesDedicatedEntitlements()) return;
    get(context).register(purchase);
  }

  /**
   * Outside dedicated mode the listener hears of failure at once rather than waiting for a
   * callback.
   */
  public static void registerRestore(
      Context context, Purchase purchase, RestoreListener listener) {
    if (!BillingProtocol.usesDedicatedEntitlements()) {
      if (listener != null) listener.onRestoreRegistrationFailed();
      return;
    }
    get(context).register(purchase, listener);
  }

  public static void beginPaymentConfirmation(SimpleV2EntitlementCoordinator coordinator) {
    coordinator.markPaymentConfirmationPending();
  }

  /**
   * Pending means a positive registered-at timestamp. If that timestamp exists without a baseline,
   * the current revision is stored as the baseline, so this check also writes to preferences.
   */
  public static boolean isPaymentConfirmationPending(Context context) {
    if (!BillingProtocol.usesDedicatedEntitlements()) return false;
    SharedPreferences preferences =
        DataHolder.getInstance().getPreferences(context.getApplicationContext());
    long registeredAt = preferences.getLong(PAYMENT_CONFIRMATION_REGISTERED_AT, 0L);
    if (registeredAt <= 0L) return false;
    if (!preferences.contains(PAYMENT_CONFIRMATION_BASELINE_REVISION)) {
      preferences
          .edit()
          .putLong(
              PAYMENT_CONFIRMATION_BASELINE_REVISION,
              SimpleV2Entitlements.currentRevision(context))
          .apply();
    }
    return true;
  }

  /**
   * Example: with baseline 7, revision 8 gives true and revision 7 gives false. The pending check
   * runs first and ensures a baseline is stored.
   */
  public static boolean isNewConfirmationDecision(Context context, long revision) {
    if (!isPaymentConfirmationPending(context)) return false;
    long baseline =
        DataHolder.getInstance()
            .getPreferences(context.getApplicationContext())
            .getLong(
                PAYMENT_CONFIRMATION_BASELINE_REVISION,
                SimpleV2Entitlements.currentRevision(context));
    return revision > baseline;
  }

  /**
   * Clears all three confirmation keys whatever the protocol mode; a later
   * isPaymentConfirmationPending then returns false.
   */
  public static void finishPaymentConfirmation(Context context) {
    DataHolder.getInstance()
        .getPreferences(context.getApplicationContext())
        .edit()
        .remove(PAYMENT_CONFIRMATION_REGISTERED_AT)
        .remove(PAYMENT_CONFIRMATION_BASELINE_REVISION)
        .remove(LEGACY_PAYMENT_CONFIRMATION_STARTED_AT)
        .apply();
  }

  /**
   * Outcome callbacks for a restore registration. Invalid or duplicate purchases return before any
   * callback is made.
   */
  public interface RestoreListener {
    void onRestoreRegistrationAccepted();

    void onRestoreAlreadyCurrent();

    void onRestoreRegistrationFailed();

    void onRestoreDeviceLimitReached();
  }

  /**
   * Eligible only when the owned-purchase query completed, migration is available, dedicated mode
   * is not yet active, and exactly one purchased item with one product and a non-empty token is
   * owned. Each rejection logs its reason.
   */
  public static void migrateOwnedOnAppOpen(
      Context context, List<Purchase> ownedPurchases, boolean complete) {
    if (!complete) {
      BillingDebug.event("billing.migration.owned", "eligible=false reason=incomplete_query");
      return;
    }
    if (!BillingProtocol.migrationAvailable()) {
      BillingDebug.event("billing.migration.owned", "eligible=false reason=unavailable");
      return;
    }
    if (BillingProtocol.usesDedicatedEntitlements()) {
      BillingDebug.event("billing.migration.owned", "eligible=false reason=already_dedicated");
      return;
    }
    // A null list is logged with count=-1.
    if (ownedPurchases == null || ownedPurchases.size() != 1) {
      BillingDebug.event(
          "billing.migration.owned",
          "eligible=false reason=owned_count count="
              + (ownedPurchases == null ? -1 : ownedPurchases.size()));
      return;
    }
    Purchase purchase = ownedPurchases.get(0);
    if (purchase == null
        || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
        || purchase.getProducts().size() != 1
        || purchase.getPurchaseToken().isEmpty()) {
      BillingDebug.event("billing.migration.owned", "eligible=false reason=invalid_purchase");
      return;
    }
    SimpleV2EntitlementCoordinator coordinator = get(context);
    if (coordinator.migrationInFlight) {
      BillingDebug.event("billing.migration.owned", "eligible=false reason=in_flight");
      return;
    }
    // Set before withSession so a second app-open call cannot start a parallel purchase migration.
    coordinator.migrationInFlight = true;
    BillingDebug.event("billing.migration.owned", "eligible=true");
    coordinator.withSession(
        session -> coordinator.requestPurchaseMigration(purchase, session),
        () -> clearMigrationInFlight(coordinator));
  }

  /**
   * Returns true once a check is scheduled. The throttle markers are saved with commit so a failed
   * write stops the check.
   */
  public static boolean beginAppOpenMigration(Context context) {
    if (!BillingProtocol.migrationAvailable()) {
      BillingDebug.event("billing.migration.check", "scheduled=false reason=unavailable");
      return false;
    }
    if (BillingProtocol.usesDedicatedEntitlements()) {
      BillingDebug.event("billing.migration.check", "scheduled=false reason=already_dedicated");
      return false;
    }
    SharedPreferences preferences = DataHolder.getInstance().getPreferences(context);
    long now = System.currentTimeMillis();
    // The stored version defaults to -1 and the last-check time to 0 when absent.
    if (!AppOpenMigrationPolicy.shouldCheck(
        false,
        189,
        preferences.getInt("billing_v2_migration_checked_version", -1),
        now,
        preferences.getLong("billing_v2_migration_last_check", 0L))) {
      BillingDebug.event("billing.migration.check", "scheduled=false reason=throttled");
      return false;
    }
    if (!preferences
        .edit()
        .putInt("billing_v2_migration_checked_version", 189)
        .putLong("billing_v2_migration_last_check", now)
        .commit()) {
      BillingDebug.event("billing.migration.check", "scheduled=false reason=marker_write_failed");
      return false;
    }
    SimpleV2EntitlementCoordinator coordinator = get(context);
    SimpleBillingSessionStore.Session session = coordinator.sessions.get();
    BillingDebug.event(
        "billing.migration.check", "scheduled=true has_session=" + (session != null));
    // With no stored session the markers are still written and true is returned, but no request is
    // made and no enrollment starts.
    if (session != null) coordinator.requestMigrationState(session);
    return true;
  }

  /**
   * Sends the purchase's only product and its token so the backend can migrate that purchase.
   */
  private void requestPurchaseMigration(Purchase purchase, SimpleBillingSessionStore.Session session) {
    BillingDebug.event("billing.migration.request", "kind=purchase");
    api.migration(
        session,
        deviceId(),
        purchase.getProducts().get(0),
        purchase.getPurchaseToken(),
        migrationCallback(session, true));
  }

  private void requestMigrationState(SimpleBillingSessionStore.Session session) {
    BillingDebug.event("billing.migration.request", "kind=state");
    // Null product and token ask only for the current migration state.
    api.migration(session, deviceId(), null, null, migrationCallback(session, false));
  }

  /**
   * Prefers the stored "device id" preference, then ANDROID_ID, and returns an empty string if
   * both are missing.
   */
  private String deviceId() {
    String managed =
        DataHolder.getInstance().getPreferences(context).getString("device id", "");
    if (managed != null && !managed.isEmpty()) return managed;
    String fallback =
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    return fallback == null ? "" : fallback;
  }

  /**
   * committedPurchase marks a purchase migration, whose in-flight flag is cleared on both success
   * and failure.
   */
  private SimpleBillingApiClient.Callback migrationCallback(
      SimpleBillingSessionStore.Session session, boolean committedPurchase) {
    return new SimpleBillingApiClient.Callback() {
      @Override
      public void success(JSONObject response) {
        if (committedPurchase) clearMigrationInFlight(SimpleV2EntitlementCoordinator.this);
        // Only a migration the entitlement layer reports as applied triggers a
        // backend-entitlement-changed notice.
        if (SimpleV2Entitlements.applyMigration(context, response, session)) {
          BillingDebug.event("billing.migration", "state=committed");
          PlayPurchaseManager.onBackendEntitlementChanged();
        } else {
          BillingDebug.event(
              "billing.migration",
              "state=not_committed migrationStatus="
                  + response.optString("migrationStatus", "missing")
                  + " reason="
                  + response.optString("reason", ""));
        }
      }

      @Override
      public void failure(BillingApiError error) {
        if (committedPurchase) clearMigrationInFlight(SimpleV2EntitlementCoordinator.this);
        BillingDebug.event(
            "billing.migration",
            "state=deferred status=" + error.httpStatus + " code=" + error.code);
      }
    };
  }

  /**
   * Class-level lock so concurrent first calls create a single instance; the context matters only
   * on that first call.
   */
  private static synchronized SimpleV2EntitlementCoordinator get(Context context) {
    if (instance == null) instance = new SimpleV2EntitlementCoordinator(context);
    return instance;
  }

  public static void refreshWithReason(
      SimpleV2EntitlementCoordinator coordinator, String reason) {
    coordinator.refresh(reason);
  }

  /**
   * The cached entitlement is enforced before the busy check, so every call applies local state
   * even if a fetch is already running.
   */
  private synchronized void refresh(String reason) {
    enforceCachedEntitlement(context);
    if (refreshing) return;
    refreshing = true;
    withSession(
        session -> fetchEntitlement(session, reason),
        () -> completeRefresh(this));
  }

  /**
   * On success the response is applied; while a confirmation is pending another refresh is
   * scheduled using the server's retryAfterMillis (default 15,000), otherwise the backoff counter
   * resets.
   */
  private void fetchEntitlement(SimpleBillingSessionStore.Session session, String reason) {
    api.entitlement(
        session,
        new SimpleBillingApiClient.Callback() {
          @Override
          public void success(JSONObject response) {
            boolean applied = SimpleV2Entitlements.apply(context, response, session);
            BillingDebug.event("billing.v2.refresh", "reason=" + reason + " applied=" + applied);
            if (isPaymentConfirmationPending(context)) {
              scheduleVerification(
                  SimpleV2EntitlementCoordinator.this,
                  response.optLong("retryAfterMillis", 15_000L));
            } else {
              verificationRefreshAttempt = 0;
            }
            // Clearing the flag here lets the later delayed retry start a new fetch.
            finishRefresh();
          }

          @Override
          public void failure(BillingApiError error) {
            BillingDebug.event(
                "billing.v2.refresh.error", "status=" + error.httpStatus + " code=" + error.code);
            // A 401 drops the stored session, so the next withSession call enrolls again.
            if (error.httpStatus == 401) sessions.clear();
            if (isPaymentConfirmationPending(context)) {
              scheduleVerification(SimpleV2EntitlementCoordinator.this, 15_000L);
            }
            finishRefresh();
          }
        });
  }

  private synchronized void finishRefresh() {
    refreshing = false;
  }

  private void register(Purchase purchase) {
    register(purchase, null);
  }

  /**
   * Rejects anything not purchased, not single-product or without a token, then de-duplicates by
   * purchase key.
   */
  private void register(Purchase purchase, RestoreListener listener) {
    if (purchase == null
        || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
        || purchase.getProducts() == null
        || purchase.getProducts().size() != 1
        || purchase.getPurchaseToken() == null
        || purchase.getPurchaseToken().isEmpty()) {
      BillingDebug.event("billing.v2.purchase.pending_or_invalid", "");
      return;
    }
    String registrationKey = registrationKey(purchase);
    synchronized (this) {
      // Set.add returns false when the key is already present, meaning this purchase is already
      // being registered.
      if (!registrationsInFlight.add(registrationKey)) {
        BillingDebug.event("billing.v2.purchase.duplicate", "suppressed=true");
        return;
      }
    }
    registerWithSession(purchase, registrationKey, false, listener);
  }

  private void registerWithSession(
      Purchase purchase,
      String registrationKey,
      boolean retriedAfterUnauthorized,
      RestoreListener restoreListener) {
    // The backend is told a device is required only for restore registrations.
    boolean requiresDevice = restoreListener != null;
    withSession(
        session ->
            api.registerPurchase(
                session,
                purchase.getProducts().get(0),
                purchase.getPurchaseToken(),
                requiresDevice,
                new SimpleBillingApiClient.Callback() {
                  @Override
                  public void success(JSONObject response) {
                    BillingDebug.event("billing.v2.purchase.registered", "");
                    // The key is released first, so the same purchase can be registered again
                    // later.
                    finishRegistration(registrationKey);
                    PlayPurchaseManager.get(context).clearPendingCheckout("v2_registration_accepted");
                    // A missing verificationRequired field counts as true.
                    if (response.optBoolean("verificationRequired", true)) {
                      if (restoreListener != null) restoreListener.onRestoreRegistrationAccepted();
                      // Marking pending before refresh lets that refresh's callback see the
                      // confirmation and schedule retries; the explicit schedule below is
                      // collapsed by verificationRefreshScheduled if one is already posted.
                      markPaymentConfirmationPending();
                      refresh("purchase_registered");
                      scheduleVerificationRefresh(
                          response.optLong("retryAfterMillis", 15_000L));
                    } else {
                      BillingDebug.event("billing.v2.purchase.already_current", "");
                      if (restoreListener != null) restoreListener.onRestoreAlreadyCurrent();
                      refresh("purchase_already_current");
                    }
                  }

                  @Override
                  public void failure(BillingApiError error) {
                    BillingDebug.event(
                        "billing.v2.purchase.error",
                        "status=" + error.httpStatus + " code=" + error.code);
                    // A device-limit error ends the registration without any retry.
                    if ("restore_device_limit_reached".equals(error.code)) {
                      finishRegistration(registrationKey);
                      if (restoreListener != null) restoreListener.onRestoreDeviceLimitReached();
                      return;
                    }
                    // Exactly one retry after a 401: clearing the session makes withSession enroll
                    // again, and the key stays reserved across the retry.
                    if (error.httpStatus == 401 && !retriedAfterUnauthorized) {
                      sessions.clear();
                      BillingDebug.event(
                          "billing.v2.purchase.retry_session", "reason=unauthorized");
                      retryRegistration(
                          SimpleV2EntitlementCoordinator.this, purchase, registrationKey, restoreListener);
                      return;
                    }
                    finishRegistration(registrationKey);
                    if (restoreListener != null) restoreListener.onRestoreRegistrationFailed();
                  }
                }),
        () -> failRegistration(this, registrationKey, restoreListener));
  }

  /**
   * Passes retriedAfterUnauthorized = true so a second 401 fails instead of retrying again.
   */
  public static void retryRegistration(
      SimpleV2EntitlementCoordinator coordinator,
      Purchase purchase,
      String registrationKey,
      RestoreListener restoreListener) {
    coordinator.registerWithSession(purchase, registrationKey, true, restoreListener);
  }

  /**
   * Used as the withSession failure path when enrollment yields no session.
   */
  public static void failRegistration(
      SimpleV2EntitlementCoordinator coordinator,
      String registrationKey,
      RestoreListener restoreListener) {
    coordinator.finishRegistration(registrationKey);
    BillingDebug.event("billing.v2.enrollment.error", "");
    if (restoreListener != null) restoreListener.onRestoreRegistrationFailed();
  }

  // Runs the action with the stored session, or queues it and enrolls once if none exists yet.
  private void withSession(SessionAction action, Runnable failure) {
    // Lock-free fast path; the check is repeated under the lock in case an enrollment finished in
    // between.
    SimpleBillingSessionStore.Session existing = sessions.get();
    if (existing != null) {
      action.run(existing);
      return;
    }
    synchronized (this) {
      existing = sessions.get();
      if (existing != null) {
        action.run(existing);
        return;
      }
      // Every caller without a session is queued, but only the first one starts enrollment.
      pendingSessionActions.add(new PendingSessionAction(action, failure));
      if (enrolling) return;
      enrolling = true;
    }
    // The network call is made outside the lock; its callbacks drain the queue through
    // finishEnrollment.
    api.enroll(
        deviceId(),
        new SimpleBillingApiClient.Callback() {
          @Override
          public void success(JSONObject response) {
            SimpleBillingSessionStore.Session session = null;
            // If save rejects the installationId or credential, the session stays null and every
            // queued caller gets its failure callback.
            if (sessions.save(
                response.optString("installationId", ""),
                response.optString("credential", ""))) {
              session = sessions.get();
              BillingDebug.event("billing.v2.enrollment", "success=true");
            } else {
              BillingDebug.event("billing.v2.enrollment", "success=false invalid_response=true");
            }
            completeEnrollment(SimpleV2EntitlementCoordinator.this, session);
          }

          @Override
          public void failure(BillingApiError error) {
            BillingDebug.event(
                "billing.v2.enrollment",
                "success=false status=" + error.httpStatus + " code=" + error.code);
            completeEnrollment(SimpleV2EntitlementCoordinator.this, null);
          }
        });
  }

  private synchronized void finishRegistration(String registrationKey) {
    registrationsInFlight.remove(registrationKey);
  }

  /**
   * Lowercase hex SHA-256 of the product ID, a fixed separator and the purchase token, 64
   * characters long; digest errors surface as IllegalStateException.
   */
  private static String registrationKey(Purchase purchase) {
    try {
      String subject = purchase.getProducts().get(0) + "\\0" + purchase.getPurchaseToken();
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(subject.getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder(digest.length * 2);
      // Masking with 0xFF makes negative bytes format as two digits, for example -1 becomes "ff".
      for (byte value : digest) builder.append(String.format("%02x", value & 0xFF));
      return builder.toString();
    } catch (Exception error) {
      throw new IllegalStateException("purchase_key_unavailable", error);
    }
  }

  private static void clearMigrationInFlight(SimpleV2EntitlementCoordinator coordinator) {
    coordinator.migrationInFlight = false;
  }

  private static void completeRefresh(SimpleV2EntitlementCoordinator coordinator) {
    coordinator.finishRefresh();
  }

  private static void completeEnrollment(
      SimpleV2EntitlementCoordinator coordinator, SimpleBillingSessionStore.Session session) {
    coordinator.finishEnrollment(session);
  }

  /**
   * The queue is copied and cleared under the lock, then run outside it, so actions that call
   * withSession again can queue for a fresh enrollment without changing the list being iterated.
   */
  private void finishEnrollment(SimpleBillingSessionStore.Session session) {
    List<PendingSessionAction> completed;
    synchronized (this) {
      enrolling = false;
      completed = new ArrayList<>(pendingSessionActions);
      pendingSessionActions.clear();
    }
    for (PendingSessionAction completedAction : completed) {
      if (session != null) completedAction.action.run(session);
      else completedAction.failure.run();
    }
  }

  /**
   * Does nothing if a confirmation is already pending, so the start time and baseline stay those
   * of the first registration.
   */
  private void markPaymentConfirmationPending() {
    SharedPreferences preferences = DataHolder.getInstance().getPreferences(context);
    if (preferences.getLong(PAYMENT_CONFIRMATION_REGISTERED_AT, 0L) > 0L) return;
    verificationRefreshAttempt = 0;
    preferences
        .edit()
        .remove(LEGACY_PAYMENT_CONFIRMATION_STARTED_AT)
        .putLong(PAYMENT_CONFIRMATION_REGISTERED_AT, System.currentTimeMillis())
        .putLong(
            PAYMENT_CONFIRMATION_BASELINE_REVISION, SimpleV2Entitlements.currentRevision(context))
        .apply();
    BillingDebug.event("billing.v2.payment_confirmation", "state=started");
  }

  public static void scheduleVerification(
      SimpleV2EntitlementCoordinator coordinator, long retryAfterMillis) {
    coordinator.scheduleVerificationRefresh(retryAfterMillis);
  }

  /**
   * Without a pending confirmation this does nothing; once the window has passed, the confirmation
   * is cleared, a timeout is logged and listeners are told the entitlement changed.
   */
  private void scheduleVerificationRefresh(long retryAfterMillis) {
    long startedAt =
        DataHolder.getInstance()
            .getPreferences(context)
            .getLong(PAYMENT_CONFIRMATION_REGISTERED_AT, 0L);
    boolean expired =
        startedAt > 0L
            && System.currentTimeMillis() - startedAt >= PAYMENT_CONFIRMATION_RETRY_WINDOW_MS;
    if (startedAt <= 0L || expired) {
      if (startedAt > 0L) {
        finishPaymentConfirmation(context);
        BillingDebug.event("billing.v2.payment_confirmation", "state=timed_out");
        PlayPurchaseManager.onBackendEntitlementChanged();
      }
      return;
    }
    // Clamp the server hint to 1-15 s, double it after the first attempt, cap at 30 s.
    long delay =
        Math.max(1_000L, Math.min(15_000L, retryAfterMillis)) << Math.min(verificationRefreshAttempt, 1);
    delay = Math.min(30_000L, delay);
    // The attempt counter grows only when a retry is actually posted, not when one is already
    // pending.
    synchronized (this) {
      if (verificationRefreshScheduled) return;
      verificationRefreshScheduled = true;
      verificationRefreshAttempt += 1;
    }
    main.postDelayed(
        () -> {
          synchronized (this) {
            // The flag is cleared before refresh so that refresh's callback can schedule the next
            // retry.
            verificationRefreshScheduled = false;
          }
          refresh("purchase_verification_retry");
        },
        delay);
  }

  /**
   * Work that needs a session, run directly or once a pending enrollment succeeds.
   */
  public interface SessionAction {
    void run(SimpleBillingSessionStore.Session session);
  }

  /**
   * Queued pairing of a session action with the callback run instead if enrollment fails.
   */
  public static final class PendingSessionAction {
    final SessionAction action;
    final Runnable failure;

    public PendingSessionAction(SessionAction action, Runnable failure) {
      this.action = action;
      this.failure = failure;
    }
  }
}
