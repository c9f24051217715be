/*
 * Publishes per-month income, expense and category totals from the local database to the signed-in
 * user's Firestore document and its monthly_summaries subcollection, and can also report or switch
 * off that web dashboard. A publish reads the user document, loads local data on a single
 * background executor, hashes each summary and the settings, and compares them with hashes kept in
 * SharedPreferences to build a write plan. The plan is written in one transaction when it fits, or
 * in chunked batches followed by a metadata merge. A process-wide AtomicBoolean lets only one
 * publish or disable run at a time, and their success and failure handlers clear it.
 */
package com.dalsaro.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaro.databasemanager.DatabaseHelper;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds only static members; the private constructor below stops instances being made.
 */
public final class AndroidMonthlySummaryService {

    private static final String TAG = "AndroidMonthlySummary";

    private static final String COLLECTION_USERS = "users";
    private static final String COLLECTION_MONTHLY_SUMMARIES = "monthly_summaries";
    private static final String FIELD_ENABLED = "webDashboardEnabled";
    private static final String FIELD_REFRESH_IN_PROGRESS = "webDashboardRefreshInProgress";
    private static final String FIELD_LAST_UPDATED = "webDashboardLastUpdatedAt";
    private static final String FIELD_SOURCE_DEVICE_ID = "webDashboardSourceDeviceId";
    private static final String FIELD_SOURCE_PLATFORM = "webDashboardSourcePlatform";
    private static final String FIELD_SOURCE_DEVICE_NAME = "webDashboardSourceDeviceName";
    private static final String FIELD_BASE_CURRENCY = "base_currency_code";
    private static final String FIELD_MONTH_START_DAY = "month_start_day";
    /**
     * Key under which publicationMetadata stores input.includeCashInHand and from which
     * publishedSettingsHash reads it back.
     */
    private static final String FIELD_INCLUDE_CASH_IN_HAND = "exclude_cih_from_reports";
    private static final String FIELD_IS_PRIVATE = "isPrivate";
    /**
     * Each preference prefix below is followed by the trimmed uid, so every account keeps its own
     * pending flag and hash state; hash values also append "_" and the document id.
     */
    private static final String PENDING_PREF_PREFIX = "firebase_web_summary_refresh_pending_v1_";
    private static final String HASH_VALUE_PREF_PREFIX = "firebase_web_summary_hash_v1_";
    private static final String HASH_INDEX_PREF_PREFIX = "firebase_web_summary_hash_index_v1_";
    private static final String SETTINGS_HASH_PREF_PREFIX = "firebase_web_summary_settings_hash_v1_";
    private static final String HASH_READY_PREF_PREFIX = "firebase_web_summary_hash_ready_v1_";

    /**
     * Goes into every content and settings hash and into each document, so changing it makes every
     * stored hash differ and the next refresh rewrites every summary.
     */
    private static final int CALCULATION_VERSION = 1;
    /**
     * Upper bound for the single-transaction path; writeSummaries counts summary sets plus stale
     * deletes plus one metadata write against it.
     */
    private static final int MAX_TRANSACTION_WRITES = 490;
    /**
     * Number of operations committed per WriteBatch on the batched path.
     */
    private static final int MAX_BATCH_OPERATIONS = 400;

    /**
     * One thread, so local database reads for concurrent loads run one after another.
     */
    private static final ExecutorService DATABASE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Set by publish and disableAndDeleteSummaries through compareAndSet, and cleared by their
     * result and error handlers.
     */
    private static final AtomicBoolean REFRESH_IN_PROGRESS = new AtomicBoolean(false);

    private AndroidMonthlySummaryService() {
    }

    public interface Callback {
        void onSuccess(String message);
        void onError(String message);
    }

    public interface StatusCallback {
        void onSuccess(DashboardStatus status);
        void onError(String message);
    }

    /**
     * Immutable result of getDashboardStatus; a null device name is stored as an empty string so
     * callers never get null from getPublisherDeviceName.
     */
    public static final class DashboardStatus {
        private final boolean enabled;
        private final boolean publisherAssigned;
        private final boolean publisherThisDevice;
        private final long lastUpdatedAtMillis;
        private final boolean refreshInProgress;
        private final String publisherDeviceName;

        public DashboardStatus(
                boolean enabled,
                boolean publisherAssigned,
                boolean publisherThisDevice,
                long lastUpdatedAtMillis,
                boolean refreshInProgress,
                String publisherDeviceName
        ) {
            this.enabled = enabled;
            this.publisherAssigned = publisherAssigned;
            this.publisherThisDevice = publisherThisDevice;
            this.lastUpdatedAtMillis = lastUpdatedAtMillis;
            this.refreshInProgress = refreshInProgress;
            this.publisherDeviceName = publisherDeviceName == null ? "" : publisherDeviceName;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isPublisherAssigned() {
            return publisherAssigned;
        }

        public boolean isPublisherThisDevice() {
            return publisherThisDevice;
        }

        public long getLastUpdatedAtMillis() {
            return lastUpdatedAtMillis;
        }

        public boolean isRefreshInProgress() {
            return refreshInProgress;
        }

        public String getPublisherDeviceName() {
            return publisherDeviceName;
        }
    }

    /**
     * Pairs the Realtime Sync app's signed-in user with its Firestore instance so every step of
     * one operation uses the same account.
     */
    public static final class FirebaseSession {
        final FirebaseUser user;
        final FirebaseFirestore firestore;

        public FirebaseSession(FirebaseUser user, FirebaseFirestore firestore) {
            this.user = user;
            this.firestore = firestore;
        }
    }

    /**
     * Copies the summary list into an unmodifiable list and normalizes its settings, so currency
     * is upper-cased with "INR" for blank input and the month start day is clamped to 1..31 before
     * anything is hashed or published.
     */
    public static final class SummaryInput {
        final List<AndroidWebSummaryCalculator.MonthlySummary> summaries;
        final boolean includeCashInHand;
        final String currency;
        final int monthStartDay;

        public SummaryInput(
                List<AndroidWebSummaryCalculator.MonthlySummary> summaries,
                boolean includeCashInHand,
                String currency,
                int monthStartDay
        ) {
            this.summaries = Collections.unmodifiableList(new ArrayList<>(summaries));
            this.includeCashInHand = includeCashInHand;
            this.currency = normalizeCurrency(currency);
            this.monthStartDay = normalizeMonthStartDay(monthStartDay);
        }
    }

    /**
     * Summary hashes keyed by document id plus the settings hash; ready is false when the stored
     * state is incomplete and cannot be trusted for incremental writes.
     */
    public static final class PublishedHashState {
        final boolean ready;
        final Map<String, String> hashes;
        final String settingsHash;

        public PublishedHashState(boolean ready, Map<String, String> hashes, String settingsHash) {
            this.ready = ready;
            this.hashes = Collections.unmodifiableMap(new HashMap<>(hashes));
            this.settingsHash = settingsHash == null ? "" : settingsHash;
        }
    }

    /**
     * Describes what writeSummaries must do: a full replacement of every document, or only the
     * changed summaries and deleted ids, plus whether the user-document metadata must change.
     * currentState is saved locally once the write succeeds.
     */
    public static final class SummaryWritePlan {
        final boolean fullReplacement;
        final List<AndroidWebSummaryCalculator.MonthlySummary> changedSummaries;
        final Set<String> deletedDocumentIds;
        final boolean metadataChanged;
        final PublishedHashState currentState;

        public SummaryWritePlan(
                boolean fullReplacement,
                List<AndroidWebSummaryCalculator.MonthlySummary> changedSummaries,
                Set<String> deletedDocumentIds,
                boolean metadataChanged,
                PublishedHashState currentState
        ) {
            this.fullReplacement = fullReplacement;
            this.changedSummaries = Collections.unmodifiableList(
                    new ArrayList<>(changedSummaries)
            );
            this.deletedDocumentIds = Collections.unmodifiableSet(new HashSet<>(deletedDocumentIds));
            this.metadataChanged = metadataChanged;
            this.currentState = currentState;
        }

        /**
         * Keeps currentState so the hashes saved after a retry still match the input being
         * written; the empty lists are ignored because full replacement writes input.summaries.
         */
        public SummaryWritePlan asFullReplacement() {
            return new SummaryWritePlan(
                    true,
                    Collections.emptyList(),
                    Collections.emptySet(),
                    true,
                    currentState
            );
        }

        /**
         * A plan with no changes lets writePreparedSummaries return without touching Firestore.
         */
        public boolean hasChanges() {
            return fullReplacement
                    || metadataChanged
                    || !changedSummaries.isEmpty()
                    || !deletedDocumentIds.isEmpty();
        }
    }

    /**
     * Thrown inside the transaction when an incremental plan finds another device id recorded as
     * the source; retryAfterOwnerChange detects it and retries once as a full replacement.
     */
    public static final class OwnerChangedException extends IllegalStateException {
        public OwnerChangedException() {
            super("Another phone published the monthly summaries");
        }
    }

    public enum PublisherDecision {
        PUBLISH,
        SKIP_DISABLED
    }

    public static final class PublishPreparation {
        final PublisherDecision decision;
        final SummaryInput input;
        final SummaryWritePlan writePlan;

        public PublishPreparation(
                PublisherDecision decision,
                SummaryInput input,
                SummaryWritePlan writePlan
        ) {
            this.decision = decision;
            this.input = input;
            this.writePlan = writePlan;
        }
    }

    public static final class PublishResult {
        final PublisherDecision decision;
        final boolean wroteChanges;

        public PublishResult(PublisherDecision decision, boolean wroteChanges) {
            this.decision = decision;
            this.wroteChanges = wroteChanges;
        }
    }

    /**
     * Reads the user document and reports its dashboard fields; unlike publish it does not require
     * local publishing eligibility and does not take the REFRESH_IN_PROGRESS guard. The adapter
     * forwards only errors, because the session helpers report failure through a Callback.
     */
    public static void getDashboardStatus(Context context, StatusCallback callback) {
        if (callback == null) return;
        Callback errorCallback = new Callback() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        };
        Context appContext = requireApplicationContext(context, errorCallback);
        if (appContext == null) return;
        FirebaseSession session = getConfiguredSession(appContext, false, errorCallback);
        if (session == null) return;

        String currentDeviceId = getDeviceId(appContext);
        session.firestore.collection(COLLECTION_USERS)
                .document(session.user.getUid())
                .get()
                .addOnSuccessListener(snapshot ->
                        handleDashboardStatus(appContext, callback, currentDeviceId, snapshot))
                .addOnFailureListener(error -> callback.onError(message(error)));
    }

    /**
     * Counts the dashboard as enabled only when the enabled flag is true and isPrivate is not
     * true; a missing field reads as null and therefore as false.
     */
    static void handleDashboardStatus(
            Context context,
            StatusCallback callback,
            String currentDeviceId,
            DocumentSnapshot snapshot
    ) {
            Boolean dashboardEnabled = snapshot.getBoolean(FIELD_ENABLED);
            boolean enabled = Boolean.TRUE.equals(dashboardEnabled)
                    && !Boolean.TRUE.equals(snapshot.getBoolean(FIELD_IS_PRIVATE));
            String assignedDeviceId = trim(snapshot.getString(FIELD_SOURCE_DEVICE_ID));
            Timestamp lastUpdated = snapshot.getTimestamp(FIELD_LAST_UPDATED);
            long lastUpdatedMillis = lastUpdated == null ? 0L : lastUpdated.toDate().getTime();

            // The enabled flag is always cached locally, while the last-updated time is cached
            // only for an enabled dashboard, so a disabled one leaves the previous value in place.
            SharedPreferences.Editor editor = preferences(context)
                    .edit()
                    .putBoolean("prefWebDashboardEnabled", enabled);
            if (enabled) {
                editor.putLong("prefWebDashboardLastUpdatedMs", lastUpdatedMillis);
            }
            editor.apply();

            // publisherThisDevice needs a non-empty assigned id, so an empty id never matches an
            // empty current id.
            callback.onSuccess(new DashboardStatus(
                    enabled,
                    !assignedDeviceId.isEmpty(),
                    !assignedDeviceId.isEmpty() && assignedDeviceId.equals(currentDeviceId),
                    lastUpdatedMillis,
                    Boolean.TRUE.equals(snapshot.getBoolean(FIELD_REFRESH_IN_PROGRESS)),
                    trim(snapshot.getString(FIELD_SOURCE_DEVICE_NAME))
            ));
    }

    /**
     * Publishes with enablePublisher true, which always makes a full replacement and sets the
     * dashboard enabled flag.
     */
    public static void enableFromCurrentData(Context context, Callback callback) {
        publish(context, true, callback);
    }

    /**
     * Publishes with enablePublisher false, which is skipped when the server flag is not enabled
     * and otherwise may write only the changes.
     */
    public static void refreshIfEnabled(Context context, Callback callback) {
        publish(context, false, callback);
    }

    /**
     * Deletes every summary document, then clears the dashboard fields on the user document, then
     * resets local pending and hash state. Publishing eligibility is not required, so an account
     * that may no longer publish can still switch the dashboard off.
     */
    public static void disableAndDeleteSummaries(Context context, Callback callback) {
        Context appContext = requireApplicationContext(context, callback);
        if (appContext == null) return;
        // Shares the guard with publish, so a disable cannot run while a publish is writing, or
        // the other way round.
        if (!REFRESH_IN_PROGRESS.compareAndSet(false, true)) {
            callback.onError("A monthly-summary operation is already running");
            return;
        }

        FirebaseSession session = getConfiguredSession(appContext, false, callback);
        if (session == null) {
            REFRESH_IN_PROGRESS.set(false);
            return;
        }

        DocumentReference users = session.firestore
                .collection(COLLECTION_USERS)
                .document(session.user.getUid());

        // The deletes complete before the field update runs, because disableDashboardFields throws
        // when the delete task failed, so the dashboard is never marked off while summaries remain
        // after a reported failure.
        users.collection(COLLECTION_MONTHLY_SUMMARIES)
                .get()
                .continueWithTask(task -> collectDeleteOperations(session, task))
                .continueWithTask(task -> disableDashboardFields(users, task))
                .addOnSuccessListener(unused -> onDisableSucceeded(appContext, session, callback, unused))
                .addOnFailureListener(error -> reportDisableError(callback, error));
    }

    /**
     * Clears the stored hashes as well, so the next enable cannot take an incremental path based
     * on documents that no longer exist.
     */
    static void onDisableSucceeded(Context appContext, FirebaseSession session, Callback callback, Void unused) {
        REFRESH_IN_PROGRESS.set(false);
        setPending(appContext, session.user.getUid(), false);
        clearPublishedHashState(appContext, session.user.getUid());
        preferences(appContext).edit().putBoolean("prefWebDashboardEnabled", false).apply();
        callback.onSuccess("Web dashboard disabled and summaries deleted");
    }

    static void reportDisableError(Callback callback, Exception error) {
        REFRESH_IN_PROGRESS.set(false);
        callback.onError(message(error));
    }

    /**
     * Clears the guard but not the pending flag, so a failed publish leaves isRefreshPending true
     * for the account.
     */
    static void reportPublishError(Callback callback, Exception error) {
        REFRESH_IN_PROGRESS.set(false);
        Log.w(TAG, "Monthly-summary publication failed", error);
        callback.onError(message(error));
    }

    // Static entry points for the Tasks listener classes (QuerySnapshotHandler, FirestoreCallbackAdapter).
    static Task<PublishResult> continuePublish(Context context, FirebaseSession session, DocumentReference users, String deviceId, boolean enablePublisher, String uid, Task<PublishPreparation> task) {
        return writePreparedSummaries(context, session, users, deviceId, enablePublisher, uid, task);
    }
    /**
     * Forwards a failure to a StatusCallback using the same message fallback as other errors.
     */
    static void reportStatusError(StatusCallback callback, Exception error) { callback.onError(message(error)); }

    /**
     * Takes the guard before any network work and releases it itself when no session can be made,
     * because the asynchronous handlers that normally clear it never run in that case.
     */
    private static void publish(Context context, boolean enablePublisher, Callback callback) {
        Context appContext = requireApplicationContext(context, callback);
        if (appContext == null) return;
        if (!REFRESH_IN_PROGRESS.compareAndSet(false, true)) {
            callback.onError("A monthly-summary refresh is already running");
            return;
        }

        // Passing true requires local publishing eligibility and an authorised account before any
        // Firestore call.
        FirebaseSession session = getConfiguredSession(appContext, true, callback);
        if (session == null) {
            REFRESH_IN_PROGRESS.set(false);
            return;
        }

        String uid = session.user.getUid();
        String deviceId = getDeviceId(appContext);
        DocumentReference users = session.firestore.collection(COLLECTION_USERS).document(uid);

        // Verifies the server document, prepares a plan from local data, writes it, and only then
        // reports; a failure at any stage skips the later stages and reaches reportPublishError.
        users.get()
                .continueWithTask(snapshotTask ->
                        prepareAfterVerify(
                                enablePublisher,
                                deviceId,
                                appContext,
                                uid,
                                session,
                                snapshotTask))
                .continueWithTask(preparationTask ->
                        writePreparedSummaries(
                                appContext,
                                session,
                                users,
                                deviceId,
                                enablePublisher,
                                uid,
                                preparationTask))
                .addOnSuccessListener(result ->
                        handlePublishResult(appContext, uid, enablePublisher, callback, result))
                .addOnFailureListener(error -> reportPublishError(callback, error));
    }

    /**
     * Clears the guard and pending flag, then caches state. For example, a refresh that wrote
     * changes stores the current time as last updated but leaves the enabled flag alone, while an
     * enable with no changes sets enabled but keeps the old time.
     */
    static void handlePublishResult(
            Context context,
            String uid,
            boolean enablePublisher,
            Callback callback,
            PublishResult result
    ) {
        REFRESH_IN_PROGRESS.set(false);
        setPending(context, uid, false);
        if (result.decision == PublisherDecision.PUBLISH) {
            SharedPreferences.Editor editor = preferences(context).edit();
            if (enablePublisher) {
                editor.putBoolean("prefWebDashboardEnabled", true);
            }
            if (result.wroteChanges) {
                editor.putLong("prefWebDashboardLastUpdatedMs", System.currentTimeMillis());
            }
            editor.apply();
            callback.onSuccess(result.wroteChanges
                    ? "Monthly summaries published"
                    : "Monthly summaries are already up to date");
            return;
        }
        callback.onSuccess("Web dashboard is disabled");
    }

    /**
     * Passes through success and any failure that is not an owner change. An owner change is
     * retried once as a full replacement, which skips the owner check inside the transaction and
     * rewrites every document plus deletes stale ones.
     */
    static Task<Void> retryAfterOwnerChange(
            FirebaseSession session,
            DocumentReference users,
            String deviceId,
            PublishPreparation preparation,
            boolean enablePublisher,
            Task<Void> publishTask
    ) {
        if (publishTask.isSuccessful() || !isOwnerChanged(publishTask.getException())) {
            return publishTask;
        }
        return writeSummaries(
                session.firestore,
                users,
                deviceId,
                preparation.input,
                preparation.writePlan.asFullReplacement(),
                enablePublisher
        );
    }

    /**
     * Wrote-changes is always true here because plans without changes return earlier. Saving the
     * hash state is required: if the commit fails the publish is reported as failed, so the next
     * run does not compare against hashes that do not describe the server.
     */
    static PublishResult finishPublish(
            Context context,
            String uid,
            PublishPreparation preparation,
            Task<Void> publishTask
    ) {
        if (!publishTask.isSuccessful()) {
            throw taskException(
                    publishTask,
                    "Monthly-summary publication failed"
            );
        }
        if (!savePublishedHashState(context, uid, preparation.writePlan.currentState)) {
            throw new IllegalStateException(
                    "Unable to save monthly-summary publication state"
            );
        }
        return new PublishResult(PublisherDecision.PUBLISH, true);
    }

    /**
     * Runs after the user document read; the read must have succeeded, and Private Mode on the
     * account stops the publish by failing the chain.
     */
    static Task<PublishPreparation> prepareAfterVerify(
            boolean enablePublisher,
            String deviceId,
            Context context,
            String uid,
            FirebaseSession session,
            Task<DocumentSnapshot> snapshotTask
    ) {
        if (!snapshotTask.isSuccessful()) {
            throw taskException(snapshotTask, "Unable to verify web dashboard state");
        }
        DocumentSnapshot snapshot = snapshotTask.getResult();
        if (Boolean.TRUE.equals(snapshot.getBoolean(FIELD_IS_PRIVATE))) {
            throw new IllegalStateException(
                    "Private Mode is enabled for this account"
            );
        }
        // A refresh on a disabled dashboard becomes SKIP_DISABLED with no input or plan, and
        // writePreparedSummaries returns before touching them.
        if (!enablePublisher && !Boolean.TRUE.equals(snapshot.getBoolean(FIELD_ENABLED))) {
            return Tasks.forResult(
                    new PublishPreparation(PublisherDecision.SKIP_DISABLED, null, null));
        }
        // Both sides are trimmed, since getDeviceId trims its result and trim turns a missing
        // field into an empty string.
        boolean currentlyOwned = deviceId.equals(trim(snapshot.getString(FIELD_SOURCE_DEVICE_ID)));
        // Captured from the same snapshot so prepareWritePlan can tell whether another device
        // published with identical settings.
        String publishedSettingsHash = publishedSettingsHash(snapshot);
        // Marked pending before the slow local load; only handlePublishResult clears it, so the
        // flag stays set if any later step fails.
        setPending(context, uid, true);
        return loadSummaryInput(context, session.user)
                .continueWith(task -> {
                    if (!task.isSuccessful()) {
                        throw taskException(
                                task,
                                "Unable to read local summary data"
                        );
                    }
                    SummaryInput input = task.getResult();
                    SummaryWritePlan plan = prepareWritePlan(
                            context,
                            uid,
                            input,
                            enablePublisher,
                            currentlyOwned,
                            publishedSettingsHash
                    );
                    return new PublishPreparation(PublisherDecision.PUBLISH, input, plan);
                });
    }

    /**
     * Returns without writing for a skipped or unchanged plan. Eligibility and the signed-in
     * session are checked again here because the server read and local load ran asynchronously,
     * and a change during them stops the write.
     */
    private static Task<PublishResult> writePreparedSummaries(
            Context context,
            FirebaseSession session,
            DocumentReference users,
            String deviceId,
            boolean enablePublisher,
            String uid,
            Task<PublishPreparation> task
    ) {
        if (!task.isSuccessful()) {
            throw taskException(task, "Unable to prepare monthly summaries");
        }
        PublishPreparation preparation = task.getResult();
        if (preparation.decision != PublisherDecision.PUBLISH) {
            return Tasks.forResult(new PublishResult(preparation.decision, false));
        }
        if (!preparation.writePlan.hasChanges()) {
            return Tasks.forResult(new PublishResult(PublisherDecision.PUBLISH, false));
        }
        if (!isLocalPublishingAllowed(context)
                || !sameConfiguredSession(context, session.user)) {
            throw new IllegalStateException(
                    "This phone is no longer allowed to publish summaries"
            );
        }
        // The write, the owner-change retry and the local hash save run in that order; the save
        // sees the retried task when a retry happened.
        return writeSummaries(
                session.firestore,
                users,
                deviceId,
                preparation.input,
                preparation.writePlan,
                enablePublisher
        )
                .continueWithTask(writeTask ->
                        retryAfterOwnerChange(
                                session,
                                users,
                                deviceId,
                                preparation,
                                enablePublisher,
                                writeTask))
                .continueWith(writeTask ->
                        finishPublish(
                                context,
                                uid,
                                preparation,
                                writeTask));
    }

    /**
     * Runs only after every summary delete succeeded. The merge keeps unrelated user fields,
     * removes the source device fields and stamps the server time.
     */
    static Task<Void> disableDashboardFields(
            DocumentReference users,
            Task<Void> deleteTask
    ) {
        if (!deleteTask.isSuccessful()) {
            throw taskException(deleteTask, "Unable to delete monthly summaries");
        }
        Map<String, Object> updates = new HashMap<>();
        updates.put(FIELD_ENABLED, false);
        updates.put(FIELD_REFRESH_IN_PROGRESS, false);
        updates.put(FIELD_SOURCE_DEVICE_ID, FieldValue.delete());
        updates.put(FIELD_SOURCE_PLATFORM, FieldValue.delete());
        updates.put(FIELD_SOURCE_DEVICE_NAME, FieldValue.delete());
        updates.put(FIELD_LAST_UPDATED, FieldValue.serverTimestamp());
        return users.set(updates, SetOptions.merge());
    }

    /**
     * For a full replacement, the existing document ids are loaded first so documents that the new
     * input no longer contains can be deleted; an incremental plan already carries its deleted
     * ids.
     */
    private static Task<Void> writeSummaries(
            FirebaseFirestore firestore,
            DocumentReference users,
            String deviceId,
            SummaryInput input,
            SummaryWritePlan writePlan,
            boolean enablePublisher
    ) {
        CollectionReference summaries = users.collection(COLLECTION_MONTHLY_SUMMARIES);
        Task<Set<String>> existingTask = writePlan.fullReplacement
                ? summaries.get().continueWith(AndroidMonthlySummaryService::existingDocumentIds)
                : Tasks.forResult(Collections.emptySet());
        return existingTask.continueWithTask(task -> {
            if (!task.isSuccessful()) {
                throw taskException(task, "Unable to load existing monthly summaries");
            }
            List<AndroidWebSummaryCalculator.MonthlySummary> documents =
                    writePlan.fullReplacement ? input.summaries : writePlan.changedSummaries;
            Set<String> staleDocumentIds = new HashSet<>();
            // Example: existing ids {a, b, c} and input summaries b, c, d give stale {a}; the
            // write sets b, c and d and deletes a, counting 3 + 1 + 1 = 5 writes.
            if (writePlan.fullReplacement) {
                staleDocumentIds.addAll(task.getResult());
                for (AndroidWebSummaryCalculator.MonthlySummary summary : input.summaries) {
                    staleDocumentIds.remove(summary.getDocumentId());
                }
            } else {
                staleDocumentIds.addAll(writePlan.deletedDocumentIds);
            }
            // Built once, so the transaction and batch paths merge the same fields.
            Map<String, Object> metadata = publicationMetadata(deviceId, input, enablePublisher);
            int writes = documents.size() + staleDocumentIds.size() + 1;
            // Use one transaction when all writes fit into it; otherwise fall
            // back to several batches followed by the metadata write.
            if (writes <= MAX_TRANSACTION_WRITES) {
                // The user document is read inside the transaction, so the private, enabled and
                // owner checks use the server state at commit time together with the writes.
                return firestore.runTransaction(transaction -> {
                    DocumentSnapshot current = transaction.get(users);
                    if (Boolean.TRUE.equals(current.getBoolean(FIELD_IS_PRIVATE))) {
                        throw new IllegalStateException(
                                "Private Mode is enabled for this account"
                        );
                    }
                    // Stops a refresh whose dashboard was switched off after the first read; an
                    // enable passes regardless.
                    if (!enablePublisher && !Boolean.TRUE.equals(current.getBoolean(FIELD_ENABLED))) {
                        throw new IllegalStateException("The Web App was turned off");
                    }
                    // Incremental writes assume this device published the existing documents;
                    // otherwise OwnerChangedException is thrown and retryAfterOwnerChange rewrites
                    // everything.
                    if (!writePlan.fullReplacement
                            && !deviceId.equals(trim(current.getString(FIELD_SOURCE_DEVICE_ID)))) {
                        throw new OwnerChangedException();
                    }

                    for (AndroidWebSummaryCalculator.MonthlySummary summary : documents) {
                        transaction.set(
                                summaries.document(summary.getDocumentId()),
                                summaryToFirestoreMap(summary)
                        );
                    }
                    for (String staleId : staleDocumentIds) {
                        transaction.delete(summaries.document(staleId));
                    }
                    transaction.set(users, metadata, SetOptions.merge());
                    return null;
                });
            }
            // Past the transaction limit the writes go through writeInBatches, whose batches
            // commit separately and are followed by the metadata merge.
            return writeInBatches(
                    firestore,
                    users,
                    summaries,
                    documents,
                    staleDocumentIds,
                    metadata
            );
        });
    }

    /**
     * Turns the subcollection query into a set of document ids, throwing the query's failure so
     * the continuation in writeSummaries sees an unsuccessful task.
     */
    private static Set<String> existingDocumentIds(Task<QuerySnapshot> loadTask) {
        if (!loadTask.isSuccessful()) {
            throw taskException(loadTask, "Unable to load existing monthly summaries");
        }
        Set<String> documentIds = new HashSet<>();
        for (QueryDocumentSnapshot document : loadTask.getResult()) {
            documentIds.add(document.getId());
        }
        return documentIds;
    }

    /**
     * A deferred write that commitOperations applies to whichever batch is open, letting callers
     * list operations without managing batch limits.
     */
    public interface BatchOperation {
        void apply(WriteBatch batch);
    }

    /**
     * Splits operations into batches of MAX_BATCH_OPERATIONS and commits each as it fills; for
     * example 900 operations give batches of 400, 400 and 100, three commits. Tasks.whenAll
     * completes when all commits finish and fails if any fails. An empty list succeeds
     * immediately.
     */
    private static Task<Void> commitOperations(
            FirebaseFirestore firestore,
            List<BatchOperation> operations
    ) {
        if (operations.isEmpty()) return Tasks.forResult(null);

        List<Task<Void>> commits = new ArrayList<>();
        WriteBatch batch = firestore.batch();
        int pendingWrites = 0;
        for (BatchOperation operation : operations) {
            operation.apply(batch);
            pendingWrites++;
            // A fresh batch is started after each commit, so no batch ever holds more than
            // MAX_BATCH_OPERATIONS writes.
            if (pendingWrites >= MAX_BATCH_OPERATIONS) {
                commits.add(batch.commit());
                batch = firestore.batch();
                pendingWrites = 0;
            }
        }
        if (pendingWrites > 0) commits.add(batch.commit());
        return Tasks.whenAll(commits);
    }

    /**
     * Queues a delete for every loaded summary document; an empty subcollection produces no
     * operations and succeeds at once, letting the disable continue.
     */
    static Task<Void> collectDeleteOperations(
            FirebaseSession session,
            Task<QuerySnapshot> loadTask
    ) {
        if (!loadTask.isSuccessful()) {
            throw taskException(loadTask, "Unable to load monthly summaries");
        }
        List<BatchOperation> operations = new ArrayList<>();
        for (QueryDocumentSnapshot document : loadTask.getResult()) {
            operations.add(batch -> batch.delete(document.getReference()));
        }
        return commitOperations(session.firestore, operations);
    }

    /**
     * Sets come before deletes in the operation list, and the metadata merge waits until every
     * batch has committed, so the user document is updated only after all summary writes
     * succeeded.
     */
    private static Task<Void> writeInBatches(
            FirebaseFirestore firestore,
            DocumentReference users,
            CollectionReference summaries,
            List<AndroidWebSummaryCalculator.MonthlySummary> documents,
            Set<String> staleDocumentIds,
            Map<String, Object> metadata
    ) {
        List<BatchOperation> operations = new ArrayList<>();
        // The reference and map are built outside the lambda so each operation captures its own
        // summary's values.
        for (AndroidWebSummaryCalculator.MonthlySummary summary : documents) {
            DocumentReference reference = summaries.document(summary.getDocumentId());
            Map<String, Object> data = summaryToFirestoreMap(summary);
            operations.add(batch -> batch.set(reference, data));
        }
        for (String staleId : staleDocumentIds) {
            DocumentReference staleReference = summaries.document(staleId);
            operations.add(batch -> batch.delete(staleReference));
        }
        // The metadata write follows once every summary batch has committed.
        return commitOperations(firestore, operations)
                .continueWithTask(task -> replaceMetadata(users, metadata, task));
    }

    /**
     * Runs after the batched summary writes; a failed commit is rethrown so the metadata is not
     * written.
     */
    static Task<Void> replaceMetadata(DocumentReference users, Map<String, Object> metadata, Task<Void> task) {
        if (!task.isSuccessful()) {
            throw taskException(task, "Unable to replace monthly summaries");
        }
        return users.set(metadata, SetOptions.merge());
    }

    /**
     * Converts a summary to Firestore fields with categories as a list of name and amount maps in
     * the summary's order. The server timestamp is not part of contentHash, so it changes on each
     * write without affecting change detection.
     */
    public static Map<String, Object> summaryToFirestoreMap(AndroidWebSummaryCalculator.MonthlySummary summary) {
        Map<String, Object> data = new HashMap<>();
        data.put("expenseTotal", summary.getExpenseTotal());
        data.put("incomeTotal", summary.getIncomeTotal());
        List<Map<String, Object>> categories = new ArrayList<>();
        for (AndroidWebSummaryCalculator.CategoryTotal category : summary.getCategories()) {
            Map<String, Object> categoryData = new HashMap<>();
            categoryData.put("name", category.getName());
            categoryData.put("amount", category.getAmount());
            categories.add(categoryData);
        }
        data.put("categories", categories);
        data.put("calculationVersion", CALCULATION_VERSION);
        data.put("updatedAt", FieldValue.serverTimestamp());
        return data;
    }

    /**
     * Delegates to the Realtime Sync account store to confirm the given user is the one configured
     * for sync on this device.
     */
    private static boolean sameConfiguredSession(Context context, FirebaseUser user) {
        return FirebaseFeatureAccountStore.isRealtimeSyncSessionReady(context, user);
    }

    public static boolean isOperationRunning() {
        return REFRESH_IN_PROGRESS.get();
    }

    /**
     * Reads the per-account flag set by prepareAfterVerify and cleared by handlePublishResult or a
     * disable; it defaults to false.
     */
    public static boolean isRefreshPending(Context context, String uid) {
        return preferences(context).getBoolean(pendingPreferenceKey(uid), false);
    }

    /**
     * Walks the cause chain so an OwnerChangedException is still recognised when the transaction
     * or task layer wraps it.
     */
    private static boolean isOwnerChanged(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof OwnerChangedException) return true;
            current = current.getCause();
        }
        return false;
    }

    /**
     * Uses commit rather than apply, so the flag is written to storage before the caller
     * continues.
     */
    private static void setPending(Context context, String uid, boolean pending) {
        preferences(context)
                .edit()
                .putBoolean(pendingPreferenceKey(uid), pending)
                .commit();
    }

    private static String pendingPreferenceKey(String uid) {
        return PENDING_PREF_PREFIX + trim(uid);
    }

    /**
     * Rebuilds stored hashes from the index set. Ready falls to false when any indexed id has no
     * stored hash or the settings hash is empty, so partial state forces a full replacement; an
     * empty index with a settings hash and ready flag loads as ready with no hashes.
     */
    private static PublishedHashState loadPublishedHashState(Context context, String uid) {
        SharedPreferences preferences = preferences(context);
        String trimmedUid = trim(uid);
        String readyKey = HASH_READY_PREF_PREFIX + trimmedUid;
        boolean ready = preferences.getBoolean(readyKey, false);
        Set<String> indexedIds = preferences.getStringSet(
                HASH_INDEX_PREF_PREFIX + trimmedUid,
                Collections.emptySet()
        );
        Map<String, String> hashes = new HashMap<>();
        if (indexedIds != null) {
            for (String documentId : indexedIds) {
                String hash = preferences.getString(hashPreferenceKey(trimmedUid, documentId), "");
                if (!TextUtils.isEmpty(hash)) {
                    hashes.put(documentId, hash);
                } else {
                    ready = false;
                }
            }
        }
        String settingsHash = preferences.getString(SETTINGS_HASH_PREF_PREFIX + trimmedUid, "");
        if (TextUtils.isEmpty(settingsHash)) ready = false;
        return new PublishedHashState(ready, hashes, settingsHash);
    }

    /**
     * Removes hashes for ids dropped since the last save, writes the new hashes, index, settings
     * hash and ready flag in one editor, and returns commit's result so finishPublish can fail
     * when storage was not written.
     */
    private static boolean savePublishedHashState(
            Context context,
            String uid,
            PublishedHashState state
    ) {
        SharedPreferences preferences = preferences(context);
        String trimmedUid = trim(uid);

        Set<String> oldIndex = preferences.getStringSet(
                HASH_INDEX_PREF_PREFIX + trimmedUid,
                Collections.emptySet()
        );
        SharedPreferences.Editor editor = preferences.edit();
        if (oldIndex != null) {
            for (String oldId : oldIndex) {
                if (!state.hashes.containsKey(oldId)) {
                    editor.remove(hashPreferenceKey(trimmedUid, oldId));
                }
            }
        }
        for (Map.Entry<String, String> entry : state.hashes.entrySet()) {
            editor.putString(hashPreferenceKey(trimmedUid, entry.getKey()), entry.getValue());
        }
        // A new HashSet is stored because the set returned by the map key view is not itself a
        // plain copy.
        editor.putStringSet(HASH_INDEX_PREF_PREFIX + trimmedUid, new HashSet<>(state.hashes.keySet()));
        editor.putString(SETTINGS_HASH_PREF_PREFIX + trimmedUid, state.settingsHash);
        editor.putBoolean(HASH_READY_PREF_PREFIX + trimmedUid, true);
        return editor.commit();
    }

    /**
     * Removes each indexed hash and then the index, settings hash and ready flag, so
     * loadPublishedHashState afterwards reports not ready.
     */
    private static void clearPublishedHashState(Context context, String uid) {
        SharedPreferences preferences = preferences(context);
        String trimmedUid = trim(uid);
        Set<String> indexedIds = preferences.getStringSet(
                HASH_INDEX_PREF_PREFIX + trimmedUid,
                Collections.emptySet()
        );
        SharedPreferences.Editor editor = preferences.edit();
        if (indexedIds != null) {
            for (String documentId : indexedIds) {
                editor.remove(hashPreferenceKey(trimmedUid, documentId));
            }
        }
        editor.remove(HASH_INDEX_PREF_PREFIX + trimmedUid);
        editor.remove(SETTINGS_HASH_PREF_PREFIX + trimmedUid);
        editor.remove(HASH_READY_PREF_PREFIX + trimmedUid);
        editor.apply();
    }

    /**
     * Example: uid "u1" and document id "d7" give the prefix followed by "u1_d7".
     */
    private static String hashPreferenceKey(String uid, String documentId) {
        return HASH_VALUE_PREF_PREFIX + uid + "_" + documentId;
    }

    /**
     * Rebuilds the settings hash from the fields last published to the user document. Any missing
     * field yields an empty string, which never equals a computed hash because sha256 always
     * returns 64 hex characters.
     */
    private static String publishedSettingsHash(DocumentSnapshot snapshot) {
        Boolean includeCashInHand = snapshot.getBoolean(FIELD_INCLUDE_CASH_IN_HAND);
        Long monthStartDay = snapshot.getLong(FIELD_MONTH_START_DAY);
        String currency = snapshot.getString(FIELD_BASE_CURRENCY);
        if (includeCashInHand == null || monthStartDay == null
                || TextUtils.isEmpty(currency)) {
            return "";
        }
        return settingsHash(
                includeCashInHand,
                currency,
                monthStartDay.intValue()
        );
    }

    /**
     * Hashes the calculation version, cash-in-hand flag, normalized currency and clamped start
     * day; the same normalization as SummaryInput keeps local and published values comparable.
     */
    private static String settingsHash(
            boolean includeCashInHand,
            String currency,
            int monthStartDay
    ) {
        StringBuilder content = new StringBuilder();
        appendHashPart(content, Integer.toString(CALCULATION_VERSION));
        appendHashPart(content, includeCashInHand ? "1" : "0");
        appendHashPart(content, normalizeCurrency(currency));
        appendHashPart(content, Integer.toString(normalizeMonthStartDay(monthStartDay)));
        return sha256(content.toString());
    }

    /**
     * Hashes one summary with the settings that produced it. Amounts go in as the hex of their raw
     * double bits, so any change in value, even 0.0 versus -0.0, changes the hash, and reordering
     * categories also changes it.
     */
    public static String contentHash(
            AndroidWebSummaryCalculator.MonthlySummary summary,
            boolean includeCashInHand,
            String currency,
            int monthStartDay
    ) {
        StringBuilder content = new StringBuilder();
        appendHashPart(content, Integer.toString(CALCULATION_VERSION));
        appendHashPart(content, summary.getDocumentId());
        appendHashPart(content, Long.toHexString(Double.doubleToLongBits(summary.getExpenseTotal())));
        appendHashPart(content, Long.toHexString(Double.doubleToLongBits(summary.getIncomeTotal())));
        appendHashPart(content, includeCashInHand ? "1" : "0");
        appendHashPart(content, normalizeCurrency(currency));
        appendHashPart(content, Integer.toString(normalizeMonthStartDay(monthStartDay)));
        for (AndroidWebSummaryCalculator.CategoryTotal category : summary.getCategories()) {
            appendHashPart(content, category.getName());
            appendHashPart(content, Long.toHexString(Double.doubleToLongBits(category.getAmount())));
        }
        return sha256(content.toString());
    }

    /**
     * Prefixes each part with its length so different splits cannot collide: "ab" then "c" gives
     * "2:ab1:c", while "a" then "bc" gives "1:a2:bc". Null becomes "0:".
     */
    private static void appendHashPart(StringBuilder builder, String value) {
        String field = value == null ? "" : value;
        builder.append(field.length()).append(':').append(field);
    }

    /**
     * Example: " usd " becomes "USD", and null or blank becomes "INR".
     */
    private static String normalizeCurrency(String value) {
        String trimmed = trim(value);
        return (trimmed.isEmpty() ? "INR" : trimmed).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Clamps into 1..31: 0 becomes 1 and 45 becomes 31.
     */
    private static int normalizeMonthStartDay(int value) {
        return Math.max(1, Math.min(31, value));
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters; the mask turns
     * negative bytes into 0..255 before formatting.
     */
    private static String sha256(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(bytes.length * 2);
            for (byte currentByte : bytes) {
                output.append(String.format(Locale.ENGLISH, "%02x", currentByte & 0xff));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * Computes current hashes and chooses among four plans: full replacement when enabling or when
     * stored state is not ready; an empty plan or a full replacement when another device owns the
     * dashboard; otherwise an incremental plan of changed and deleted documents. Each plan carries
     * the current hashes to be saved once the write succeeds.
     */
    private static SummaryWritePlan prepareWritePlan(
            Context context,
            String uid,
            SummaryInput input,
            boolean enablePublisher,
            boolean currentlyOwned,
            String publishedSettingsHash
    ) {
        Map<String, String> hashes = new HashMap<>();
        for (AndroidWebSummaryCalculator.MonthlySummary summary : input.summaries) {
            hashes.put(
                    summary.getDocumentId(),
                    contentHash(
                            summary,
                            input.includeCashInHand,
                            input.currency,
                            input.monthStartDay
                    )
            );
        }
        PublishedHashState current = new PublishedHashState(
                true,
                hashes,
                settingsHash(
                        input.includeCashInHand,
                        input.currency,
                        input.monthStartDay
                )
        );
        PublishedHashState old = loadPublishedHashState(context, uid);
        // An enable always rewrites everything, and stored hashes that are not ready cannot show
        // which server documents differ.
        if (enablePublisher || !old.ready) {
            return new SummaryWritePlan(
                    true,
                    input.summaries,
                    Collections.emptySet(),
                    true,
                    current
            );
        }

        // Only zero or one: zero when every document hash and the settings hash equal the stored
        // ones.
        int totalChanges = (current.hashes.equals(old.hashes)
                && current.settingsHash.equals(old.settingsHash)) ? 0 : 1;
        // Another device's documents are left alone only when the published settings match ours
        // and nothing changed locally; in every other case this device takes over with a full
        // replacement.
        if (!currentlyOwned) {
            if (current.settingsHash.equals(publishedSettingsHash)
                    && totalChanges == 0) {
                return new SummaryWritePlan(
                        false,
                        Collections.emptyList(),
                        Collections.emptySet(),
                        false,
                        current
                );
            }
            return new SummaryWritePlan(
                    true,
                    input.summaries,
                    Collections.emptySet(),
                    true,
                    current
            );
        }
        // The owner case: a summary is changed when its hash differs from the stored one or it has
        // none, which covers newly added months.
        List<AndroidWebSummaryCalculator.MonthlySummary> changed = new ArrayList<>();
        for (AndroidWebSummaryCalculator.MonthlySummary summary : input.summaries) {
            String documentId = summary.getDocumentId();
            if (!hashes.get(documentId).equals(old.hashes.get(documentId))) {
                changed.add(summary);
            }
        }
        // Ids stored before but absent now become deletes; for example old {a, b} and current {b,
        // c} give deleted {a} and changed c plus b if its hash moved.
        Set<String> deleted = new HashSet<>(old.hashes.keySet());
        deleted.removeAll(hashes.keySet());
        return new SummaryWritePlan(
                false,
                changed,
                deleted,
                !current.settingsHash.equals(old.settingsHash),
                current
        );
    }

    /**
     * The enabled flag is set only when enabling, so a refresh never turns on a dashboard that was
     * switched off. Writing the device id and platform makes this device the recorded source for
     * later owner checks.
     */
    private static Map<String, Object> publicationMetadata(
            String deviceId,
            SummaryInput input,
            boolean enablePublisher
    ) {
        Map<String, Object> metadata = new HashMap<>();
        if (enablePublisher) {
            metadata.put(FIELD_ENABLED, true);
        }
        metadata.put(FIELD_REFRESH_IN_PROGRESS, false);
        metadata.put(FIELD_LAST_UPDATED, FieldValue.serverTimestamp());
        metadata.put(FIELD_SOURCE_DEVICE_ID, deviceId);
        metadata.put(FIELD_SOURCE_PLATFORM, "android");
        metadata.put(FIELD_BASE_CURRENCY, input.currency);
        metadata.put(FIELD_MONTH_START_DAY, input.monthStartDay);
        metadata.put(FIELD_INCLUDE_CASH_IN_HAND, input.includeCashInHand);
        return metadata;
    }

    /**
     * Moves the database read and calculation off the caller's thread and exposes the result as a
     * Task completed by the background job.
     */
    private static Task<SummaryInput> loadSummaryInput(
            Context context,
            FirebaseUser user
    ) {
        TaskCompletionSource<SummaryInput> completion = new TaskCompletionSource<>();
        DATABASE_EXECUTOR.execute(
                () -> loadSummaryInputInBackground(context, user, completion));
        return completion.getTask();
    }

    /**
     * Reads all transactions, transfers and cash inflows and runs the calculator with the user's
     * uid, email and current time. Any exception, including a missing DAO, fails the returned task
     * instead of escaping the executor.
     */
    static void loadSummaryInputInBackground(
            Context context,
            FirebaseUser user,
            TaskCompletionSource<SummaryInput> completion
    ) {
        try {
            DatabaseHelper helper = DatabaseManager
                    .getDataBaseManager(context)
                    .getDatabaseHelper();
            if (helper.getTransactionDao() == null || helper.getTransfersDao() == null
                    || helper.getCashInFlowDao() == null) {
                throw new SQLException("A transaction DAO is unavailable");
            }
            List<Transaction> transactions = helper.getTransactionDao().queryForAll();
            List<Transfers> transfers = helper.getTransfersDao().queryForAll();
            List<CashInFlow> cashInFlows = helper.getCashInFlowDao().queryForAll();

            SharedPreferences preferences = preferences(context);
            // The stored preference is an exclusion flag, so it is inverted to get whether cash in
            // hand is included; missing means included.
            boolean includeCashInHand = !preferences.getBoolean("prefExcludeCIHFromReports", false);
            String currency = Utils.getConfiguredCurrency(context);
            int monthStartDay = normalizeMonthStartDay(preferences.getInt("monthStartDay", 1));
            List<AndroidWebSummaryCalculator.MonthlySummary> summaries = AndroidWebSummaryCalculator.calculate(
                    transactions,
                    transfers,
                    cashInFlows,
                    includeCashInHand,
                    user.getUid(),
                    user.getEmail(),
                    System.currentTimeMillis()
            );
            SummaryInput result = new SummaryInput(
                    summaries,
                    includeCashInHand,
                    TextUtils.isEmpty(currency) ? "INR" : currency,
                    monthStartDay
            );
            completion.setResult(result);
        } catch (Exception error) {
            completion.setException(error);
        }
    }

    /**
     * Reports a null context through the callback and returns null, which callers treat as a stop
     * signal; otherwise the application context is used so no activity is held by the asynchronous
     * chain.
     */
    private static Context requireApplicationContext(Context context, Callback callback) {
        if (context == null) {
            callback.onError("Context is required");
            return null;
        }
        return context.getApplicationContext();
    }

    /**
     * Checks, in order, local eligibility and authorisation when required, then that the sync
     * Firebase app's current user is the configured account. Each failure is reported once through
     * the callback and returns null; exceptions during initialization are reported the same way.
     */
    private static FirebaseSession getConfiguredSession(
            Context context,
            boolean requireLocalPublisherEligibility,
            Callback callback
    ) {
        if (requireLocalPublisherEligibility
                && !isLocalPublishingAllowed(context)) {
            callback.onError(
                    "Monthly summaries require an active subscription and Private Mode off"
            );
            return null;
        }
        if (requireLocalPublisherEligibility
                && !Utils.isUserAuthorised(context)) {
            callback.onError("An authorised DalsaRo account is required");
            return null;
        }
        try {
            // Reuse the Realtime Sync Firebase app and its signed-in user.
            FirebaseManager.initializeSyncApp(context);
            FirebaseUser user = FirebaseManager.getSyncAuth().getCurrentUser();
            if (!sameConfiguredSession(context, user)) {
                callback.onError(
                        "Realtime Sync is not signed in with the selected account"
                );
                return null;
            }
            return new FirebaseSession(
                    user,
                    FirebaseManager.getSyncFirestore()
            );
        } catch (Exception error) {
            callback.onError(message(error));
            return null;
        }
    }

    /**
     * Requires an authorised and subscribed user and the "prefSyncState" preference to be false or
     * missing.
     */
    private static boolean isLocalPublishingAllowed(Context context) {
        return Utils.isUserAuthorised(context)
                && Utils.isUserSubscribed(context)
                && !preferences(context).getBoolean("prefSyncState", false);
    }

    /**
     * Prefers the stored id, then the Android ID, then a random UUID, and saves the choice so the
     * same device id is used across runs; the returned value is trimmed for comparison with the
     * server field.
     */
    private static String getDeviceId(Context context) {
        SharedPreferences preferences = preferences(context);
        String storedDeviceId = preferences.getString("device id", "");
        if (TextUtils.isEmpty(storedDeviceId)) {
            storedDeviceId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        }
        if (TextUtils.isEmpty(storedDeviceId)) {
            storedDeviceId = UUID.randomUUID().toString();
        }
        preferences.edit().putString("device id", storedDeviceId).apply();
        return trim(storedDeviceId);
    }

    /**
     * Gives callers a non-empty message even when the error or its message is null.
     */
    private static String message(Throwable error) {
        String text = error == null ? "" : error.getMessage();
        return TextUtils.isEmpty(text) ? "Monthly-summary operation failed" : text;
    }

    /**
     * Turns null into an empty string, so field reads and comparisons never handle null.
     */
    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Always resolves through the application context so every call reaches the same preferences.
     */
    private static SharedPreferences preferences(Context context) {
        return DataHolder.getInstance().getPreferences(context.getApplicationContext());
    }

    /**
     * Rethrows a RuntimeException cause unchanged, keeping types such as OwnerChangedException
     * visible to isOwnerChanged; checked causes are wrapped with their message, and a task without
     * an exception gets the fallback text.
     */
    private static RuntimeException taskException(Task<?> task, String fallback) {
        Throwable cause = task.getException();
        if (cause instanceof RuntimeException) return (RuntimeException) cause;
        return new RuntimeException(cause == null ? fallback : cause.getMessage(), cause);
    }

}
