/*
 * Syncs the local ORMLite tables with the sync Firestore project and manages family shares, the
 * profile document and Private Mode. A full run executes on the single SYNC thread and blocks on
 * each Firestore task with Tasks.await, while downloaded pages, listener events and upload
 * comparisons are handled on the single WORK thread. Between runs, preferences under
 * firebase_sync_ keep a since mark per owner and collection that bounds downloads, the ids held
 * after the last run that reveal local deletions, and the owners sharing with this user. Listener
 * registrations, pending batch uploads and the running flag are static and shared by every
 * instance.
 */
package com.dalsaro.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaro.databasemanager.DatabaseHelper;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.PendingSync;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.BudgetRepository;
import com.dalsaro.util.SyncOwnerUtils;
import com.dalsaro.util.Utils;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Realtime Sync with Cloud Firestore. A user's rows live in users/{uid}/{collection}/{firebase_id}:
 * the row's columns plus syncedAt and deviceId; a row deleted on a phone leaves a document with
 * deleted = true, so the other phones delete it too. Family sharing lives in family_shares, one
 * document per owner and recipient email. A sync run first applies what the user's other phones
 * and the owners sharing with the user changed, then uploads the local rows that differ from the
 * cloud.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FirestoreSyncService {
    private static final String TAG = "FirestoreSyncService";
    // Root collection: users/{uid} holds the profile (email, platform, isPrivate,
    // showSyncedEntries), and each synced kind lives in a subcollection below it, built by path().
    static final String USERS = "users";
    // Share documents are named {ownerUid}_{recipientEmail} by shareDoc, so sharing twice with the
    // same person writes the same document.
    static final String SHARES = "family_shares";
    // Reported when no users profile carries the recipient's normalized email.
    private static final String NOT_REGISTERED = "This email is not registered with DalsaRo";
    // Reported when readyUser finds no signed-in user matching the stored Realtime Sync account.
    private static final String NOT_SIGNED_IN = "Realtime Sync is not signed in";
    /** The kinds 0..6 of the upload, download and apply dispatchers, in this order. */
    static final String[] COLLECTIONS = {"categories", "accounts", "budgets", "cash_in_flows", "bills", "transfers", "transactions"};
    /** FirestoreCallbackAdapter failure kinds by collection kind; budgets report through TaskCallbackAdapter. */
    private static final int[] FAILURE_KINDS = {6, 7, -1, 8, 9, 11, 10};
    // downloadAll treats a page shorter than this as the last one: 650 new documents come as pages
    // of 300, 300 and 50, while exactly 600 cost one more, empty, query.
    private static final int PAGE_SIZE = 300;
    // Rows per WriteBatch in a large upload, below Firestore's limit of 500 writes per batch: 900
    // rows go as batch 0 (rows 0..399), batch 1 (400..799) and batch 2 (800..899).
    private static final int BATCH_SIZE = 400;
    // Up to this many changed rows of a collection are written one by one, more in batches.
    private static final int PER_ROW_LIMIT = 50;
    // A failed batch is retried after 1000 << retryCount ms, that is 1 s, 2 s and 4 s; the fourth
    // failure fails the whole upload.
    private static final int MAX_BATCH_RETRIES = 3;
    // Every sync bookkeeping key starts with this, which lets deleteCloudData forget them all by
    // prefix.
    private static final String PREF_PREFIX = "firebase_sync_";
    // Downloads reach this far behind the last run, for writes that landed late.
    private static final long SYNC_OVERLAP_MS = 10 * 60 * 1000L;

    // One thread for full runs and cloud deletion; both block on Tasks.await, so they must never
    // run on the main thread, and two of them never overlap.
    private static final ExecutorService SYNC = Executors.newSingleThreadExecutor();
    // Continuations and listeners that touch the database; it never waits for SYNC.
    private static final ScheduledExecutorService WORK = Executors.newSingleThreadScheduledExecutor();
    // Registrations of the active snapshot listeners, shared by every instance and guarded by
    // synchronizing on the list itself, so stopRealtimeSync called on any instance removes them
    // all.
    private static final List<ListenerRegistration> LISTENERS = new ArrayList<>();
    // Large uploads still writing batches, each mapped to the task its caller awaits; once
    // finishRun removes an entry, processPendingSync writes nothing more for that run.
    private static final Map<PendingSync, TaskCompletionSource<Void>> PENDING_RUNS = new ConcurrentHashMap<>();
    // Set by syncAllSupportedCollections before a run is queued and cleared when it ends, so a
    // second request fails at once instead of queueing behind the first.
    private static final AtomicBoolean SYNC_RUNNING = new AtomicBoolean();
    // Callback for runs no screen waits for; results reach the log only.
    private static final SyncCallback LOG_ONLY = new SyncCallback() {
        @Override public void onProgress(int current, int total, String message) { }
        @Override public void onSuccess(String message) { FirebaseSyncLogger.i(TAG, "background_sync " + message); }
        @Override public void onError(String error) { FirebaseSyncLogger.w(TAG, "background_sync_failed " + error); }
    };

    private final Context context;
    private final FirebaseFirestore firestore;
    // Callback of the run in progress, read by upload and delete helpers that get no callback of
    // their own; volatile because it is set on the SYNC thread and read on task and WORK threads,
    // and null outside a run.
    private volatile SyncCallback runCallback;
    // Count of cloud documents deleted so far by deleteCloudData; reset at its start and used as
    // its progress figure.
    private final AtomicInteger deletedCount = new AtomicInteger();
    // Maps collection/id of each document that failed to delete in deleteCloudData to that
    // document's data; cleared at the start of each deletion.
    private final Map<String, Map> failedDeletes = new ConcurrentHashMap<>();
    // Per collection kind: ids of rows this phone held after the last run and deleted since.
    private final Map<Integer, Set<String>> deletedHere = new ConcurrentHashMap<>();

    public interface SyncCallback {
        void onProgress(int current, int total, String message);
        void onSuccess(String message);
        void onError(String error);
    }

    public interface FamilySharingCallback {
        void onSuccess(List<FamilyShareUser> sharedWithUsers, List<FamilyShareUser> sharedByUsers);
        void onError(String error);
    }

    public interface FamilySharingStateCallback {
        void onSuccess(List<FirestoreSyncManager.MemberInfo> disabledUsers);
        void onError(String error);
    }

    /** Builds one download query; paginated orders it by syncedAt and limits it to a page. */
    public interface DownloadQueryFactory {
        Query build(boolean paginated);
    }

    /** Writes one downloaded page into the local database and returns how many rows it wrote. */
    public interface RemotePageApplier {
        int apply(List docs) throws SQLException;
    }

    /** Receives this user's share from one owner. */
    public interface SharedAccessCallback {
        void onAccess(SharedEditAccess access);
        void onFailure(Exception error);
    }

    /** Uploads one row of a sharing owner that was edited on this phone. */
    public interface SharedEditAccessCallback {
        void continueWithAccess(SharedEditAccess access, String ownerUid, String path, String firebaseId, long stamp, SyncCallback callback);
    }

    /** A person in a share: the recipient on the owner's list, the owner on the recipient's. */
    public static final class FamilyShareUser {
        private final String email;
        private final boolean active;
        private final boolean editAllowed;
        private final boolean fullAccess;
        private final int sharedAccountCount;
        /**
         * Set on a share that handlePrivateModeChanged paused; read by
         * fetchFamilySharingState(FamilySharingStateCallback), hence package-visible.
         */
        final boolean disabledByPrivateMode;

        /**
         * Missing booleans read as false through Boolean.TRUE.equals, so a share without an active
         * field counts as inactive.
         */
        FamilyShareUser(DocumentSnapshot share, String email) {
            this.email = email == null ? "" : email;
            active = Boolean.TRUE.equals(share.getBoolean("active"));
            editAllowed = Boolean.TRUE.equals(share.getBoolean("editAllowed"));
            disabledByPrivateMode = Boolean.TRUE.equals(share.getBoolean("disabledByPrivateMode"));
            // A share names accounts only when it is limited to them.
            fullAccess = !Boolean.FALSE.equals(share.getBoolean("fullAccess"));
            List accounts = (List) share.get("accounts");
            // 0 when the share has no accounts list.
            sharedAccountCount = accounts == null ? 0 : accounts.size();
        }

        public String getEmail() { return email; }
        public boolean isActive() { return active; }
        public boolean isEditAllowed() { return editAllowed; }
        public boolean isFullAccess() { return fullAccess; }
        public int getSharedAccountCount() { return sharedAccountCount; }
    }

    /** Whether this user may change an owner's shared rows. */
    public static final class SharedEditAccess {
        final boolean editAllowed;

        SharedEditAccess(boolean editAllowed) {
            this.editAllowed = editAllowed;
        }
    }

    /** One cloud document removed when the user deletes the synced data. */
    public static final class FirebaseDeleteTarget {
        /**
         * Collection name, used in progress and log messages.
         */
        final String collection;
        final DocumentReference reference;

        FirebaseDeleteTarget(String collection, DocumentReference reference) {
            this.collection = collection;
            this.reference = reference;
        }
    }

    // initializeSyncApp runs first because getSyncFirestore throws IllegalStateException until the
    // sync app exists; after the first call it returns at once.
    public FirestoreSyncService(Context context) {
        this.context = context.getApplicationContext();
        FirebaseManager.initializeSyncApp(this.context);
        this.firestore = FirebaseManager.getSyncFirestore();
    }

    /** Cloud sync is a paid feature. */
    public static boolean isFirebaseSyncAllowed(Context context) {
        // syncAllSupportedCollections and startRealtimeSync both refuse to start when this is
        // false.
        return Utils.isUserAuthorised(context) && Utils.isUserSubscribed(context);
    }

    /** A Realtime Sync account is stored and the sync app is signed in as that account. */
    public static boolean isRealtimeSyncConfigured(Context context) {
        // No stored uid or email means no account was chosen, so the sync app is not even
        // initialized.
        if (!FirebaseFeatureAccountStore.hasRealtimeSyncAccount(context)) return false;
        try {
            // Initialization or getSyncAuth can throw; any such failure counts as not configured.
            FirebaseManager.initializeSyncApp(context);
            return FirebaseFeatureAccountStore.isRealtimeSyncSessionReady(context, FirebaseManager.getSyncAuth().getCurrentUser());
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Profile, settings and Private Mode

    public void ensureCurrentUserDocument(SyncCallback callback) {
        // readyUser also returns null when someone other than the stored account is signed in to
        // the sync app.
        FirebaseUser user = readyUser();
        if (user == null) {
            callback.onError(NOT_SIGNED_IN);
            return;
        }
        // Other users find this account by its email when they share with it.
        firestore.collection(USERS).whereEqualTo("email", email()).get()
                .addOnSuccessListener(new TaskCallbackAdapter(this, callback, user, USERS, 3))
                .addOnFailureListener(new SyncCallbackDispatcher(callback, 10));
    }

    // Writes this user's profile. exists becomes true when one of the documents carrying this
    // email has the uid as its id; createdAt and showSyncedEntries are written only when it is
    // false, so the merge never resets them for a returning user, while isPrivate and lastSeenAt
    // are refreshed every time.
    static void handleUserSnapshot(FirestoreSyncService service, SyncCallback callback, FirebaseUser user, String collection, QuerySnapshot snapshot) {
        boolean exists = false;
        for (QueryDocumentSnapshot doc : snapshot) {
            exists |= doc.getId().equals(user.getUid());
        }
        Map<String, Object> profile = new HashMap<>();
        profile.put("email", service.email());
        profile.put("platform", "android");
        profile.put("isPrivate", service.isPrivateMode());
        profile.put("lastSeenAt", FieldValue.serverTimestamp());
        if (!exists) {
            profile.put("createdAt", FieldValue.serverTimestamp());
            // The first profile takes this phone's setting, which defaults to shown.
            profile.put("showSyncedEntries", service.prefs().getBoolean("prefShowFirebaseSyncedEntries", true));
        }
        // merge keeps fields that other phones or clients wrote and this map lacks.
        service.firestore.collection(collection).document(user.getUid()).set(profile, SetOptions.merge())
                .addOnSuccessListener(new PublishResultListener(service, !exists, user, callback))
                .addOnFailureListener(new SyncCallbackDispatcher(callback, 4));
    }

    static void onUserWriteSuccess(FirestoreSyncService service, boolean created, FirebaseUser user, SyncCallback callback, Void result) {
        FirebaseSyncLogger.i(TAG, "user_profile_saved created=" + created);
        callback.onSuccess(created ? "User profile created" : "User profile updated");
    }

    /** Saved on this phone at once and in the profile, so the user's other phones follow. */
    public void applySyncedEntriesVisibility(boolean showSyncedEntries, SyncCallback callback) {
        // The local preference is saved before the sign-in check, so the choice holds on this
        // phone even when the cloud write is refused.
        prefs().edit().putBoolean("prefShowFirebaseSyncedEntries", showSyncedEntries).apply();
        FirebaseUser user = readyUser();
        if (user == null) {
            callback.onError(NOT_SIGNED_IN);
            return;
        }
        // Local rows take the new setting before the cloud write and keep it if that write fails.
        applySharedEntryReportVisibility();
        Map<String, Object> setting = new HashMap<>();
        setting.put("showSyncedEntries", showSyncedEntries);
        userDoc(user.getUid()).set(setting, SetOptions.merge())
                .addOnSuccessListener(new PublishStepListener(this, 1, callback,
                        showSyncedEntries ? "Shared entries shown in reports" : "Shared entries hidden from reports"))
                .addOnFailureListener(new SyncCallbackDispatcher(callback, 11));
    }

    /**
     * As WifiDirectActivity.applySharedEntryReportVisibility: a row of another owner is left out of
     * reports (fo) when shared entries are hidden, or when its account or tags are filtered out.
     */
    private void applySharedEntryReportVisibility(Dao dao, Object row) throws SQLException {
        set(dao, row, "fo", !prefs().getBoolean("prefShowFirebaseSyncedEntries", true) || column(dao, "bank_name") != null
                && Utils.isAccountFilteredOut(context, (String) get(dao, row, "bank_name"), (String) get(dao, row, "account"), (String) get(dao, row, "tags")));
    }

    /** The same for every row of other owners on this phone (kinds 3..6 carry fo). */
    private void applySharedEntryReportVisibility() {
        try {
            // Every matching row is written back even when its fo value did not change.
            for (int kind = 3; kind < COLLECTIONS.length; kind++) {
                Dao dao = dao(kind);
                // notIn own ids picks rows whose owner_id is neither empty, this uid nor this
                // email, that is rows of sharing owners.
                for (Object row : dao.queryBuilder().where().notIn("owner_id", ownOwnerIds()).query()) {
                    applySharedEntryReportVisibility(dao, row);
                    dao.update(row);
                }
            }
        } catch (SQLException e) {
            // A database failure is only logged; callers go on to report success.
            FirebaseSyncLogger.w(TAG, "shared_visibility_failed", e);
        }
    }

    static void onSyncWriteSuccess(FirestoreSyncService service, SyncCallback callback, String label, Void result) {
        // Reports read fo, which the visibility setting has just set, so the home graphs are rebuilt.
        service.markHomeRefresh();
        callback.onSuccess(label);
    }

    /**
     * Turning Private Mode on stops the listeners and pauses every active share; turning it off
     * resumes sync. Paused shares stay off until the user enables them again.
     */
    public void handlePrivateModeChanged(boolean enabled, SyncCallback callback) {
        FirebaseUser user = readyUser();
        if (user == null) {
            callback.onError(NOT_SIGNED_IN);
            return;
        }
        // Listeners stop before the flag is written, so no incoming change is applied while
        // Private Mode is being turned on.
        if (enabled) stopRealtimeSync();
        Map<String, Object> state = new HashMap<>();
        state.put("isPrivate", enabled);
        Task<Void> write = userDoc(user.getUid()).set(state, SetOptions.merge());
        write.addOnSuccessListener(new SyncTaskListener(this, user, callback, 0));
        write.addOnFailureListener(enabled ? new SyncTaskListener(this, user, callback, 0) : new SyncCallbackDispatcher(callback, 3));
    }

    // Branches on the stored prefSyncState, not on the value just written, so the caller saves
    // that preference before calling handlePrivateModeChanged. With it off, listeners and a full
    // run start with LOG_ONLY, and success is reported at once, before that run finishes.
    static void onUserTaskSuccess(FirestoreSyncService service, FirebaseUser user, SyncCallback callback, Void result) {
        if (!service.isPrivateMode()) {
            service.startRealtimeSync(LOG_ONLY);
            service.syncAllSupportedCollections(LOG_ONLY);
            callback.onSuccess("Realtime Sync resumed");
            return;
        }
        // With it on, the shares this user owns are loaded so the active ones can be paused.
        service.shares().whereEqualTo("ownerUid", user.getUid()).get()
                .addOnSuccessListener(new QuerySnapshotHandler(service, callback, user, SHARES, "private_mode", true))
                .addOnFailureListener(new SyncTaskListener(service, user, callback, 1));
    }

    static void onUserTaskFailure(FirestoreSyncService service, FirebaseUser user, SyncCallback callback, Exception error) {
        fail(callback, "Private Mode could not be saved", error);
    }

    static void onUserTaskError(FirestoreSyncService service, FirebaseUser user, SyncCallback callback, Exception error) {
        fail(callback, "Sharing could not be paused", error);
    }

    // Pauses every active share in the snapshot by setting active false and disabledByPrivateMode
    // true; with enabled false nothing is written. An empty list of writes lets Tasks.whenAll
    // succeed at once, which yields the "No sharing to pause" message.
    static void onQuerySnapshotLoaded(FirestoreSyncService service, SyncCallback callback, FirebaseUser user, String path, String label, boolean enabled, QuerySnapshot snapshot) {
        ArrayList<String> paused = new ArrayList<>();
        List<Task<Void>> writes = new ArrayList<>();
        for (QueryDocumentSnapshot share : snapshot) {
            if (enabled && Boolean.TRUE.equals(share.getBoolean("active"))) {
                Map<String, Object> update = new HashMap<>();
                update.put("active", false);
                update.put("disabledByPrivateMode", true);
                update.put("updatedAt", FieldValue.serverTimestamp());
                writes.add(share.getReference().update(update));
                // Recipient emails are kept only to be counted in the message.
                paused.add(share.getString("recipientEmail"));
            }
        }
        FirebaseSyncLogger.i(TAG, label + " pausing=" + paused.size() + " in " + path);
        Tasks.whenAll(writes)
                .addOnSuccessListener(new TaskCallbackRouter(callback, paused, 1))
                .addOnFailureListener(new SyncCallbackDispatcher(callback, 6));
    }

    // One paused share gives "Sharing paused for 1 person", three give "Sharing paused for 3
    // people".
    static void handleSyncSuccess(SyncCallback callback, ArrayList paused, Void result) {
        callback.onSuccess(paused.isEmpty() ? "No sharing to pause"
                : "Sharing paused for " + paused.size() + (paused.size() == 1 ? " person" : " people"));
    }

    // ---- Family sharing

    public void fetchFamilySharingState(FamilySharingCallback callback) {
        if (readyUser() == null) {
            callback.onError(NOT_SIGNED_IN);
            return;
        }
        // participants holds both emails, so one query finds the shares this user gives and those
        // given to it.
        shares().whereArrayContains("participants", email()).get()
                .addOnSuccessListener(new TaskCallbackRouter(this, callback, 2))
                .addOnFailureListener(new FirestoreCallbackAdapter(callback, 5));
    }

    /** Reports the recipients whose sharing Private Mode turned off. */
    public void fetchFamilySharingState(FamilySharingStateCallback callback) {
        // Reuses the full listing and keeps only outgoing shares.
        fetchFamilySharingState(new FamilySharingCallback() {
            @Override
            public void onSuccess(List<FamilyShareUser> sharedWithUsers, List<FamilyShareUser> sharedByUsers) {
                List<FirestoreSyncManager.MemberInfo> disabled = new ArrayList<>();
                for (FamilyShareUser member : sharedWithUsers) {
                    // A recipient counts only when the share is off and Private Mode turned it
                    // off; a share that is inactive for another reason is left out.
                    if (!member.isActive() && member.disabledByPrivateMode) {
                        disabled.add(new FirestoreSyncManager.MemberInfo(member.getEmail()));
                    }
                }
                callback.onSuccess(disabled);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    // Splits the snapshot by role: shares whose ownerUid is this uid list their recipients, and
    // shares addressed to this email by others list their owners, but only while active. An
    // incoming share that is paused or inactive does not appear at all.
    static void handleFamilySharingSnapshot(FirestoreSyncService service, FamilySharingCallback callback, QuerySnapshot snapshot) {
        String uid = service.uid();
        String email = service.email();
        List<FamilyShareUser> sharedWith = new ArrayList<>();
        List<FamilyShareUser> sharedBy = new ArrayList<>();
        for (QueryDocumentSnapshot share : snapshot) {
            if (uid.equals(share.getString("ownerUid"))) {
                sharedWith.add(new FamilyShareUser(share, share.getString("recipientEmail")));
            } else if (email.equals(share.getString("recipientEmail")) && Boolean.TRUE.equals(share.getBoolean("active"))) {
                sharedBy.add(new FamilyShareUser(share, share.getString("ownerEmail")));
            }
        }
        callback.onSuccess(sharedWith, sharedBy);
    }

    static void onFamilySharingFailure(FamilySharingCallback callback, Exception error) {
        FirebaseSyncLogger.w(TAG, "family_sharing_failed", error);
        callback.onError(message(error));
    }

    /** Creates or changes a share; the recipient must have signed in to Realtime Sync once. */
    public void addFamilyShareRecipient(String email, boolean editAllowed, SyncCallback callback) {
        FirebaseUser user = readyUser();
        String recipient = FirebaseFeatureAccountStore.normalizeEmail(email);
        if (user == null) {
            callback.onError(NOT_SIGNED_IN);
            return;
        }
        // Compared after normalization, since email() is normalized too.
        if (recipient.equals(email())) {
            callback.onError("You cannot share with your own account");
            return;
        }
        String owner = email();
        // limit(1): only whether some profile has this email matters.
        firestore.collection(USERS).whereEqualTo("email", recipient).limit(1).get()
                .addOnSuccessListener(users -> {
                    if (users.isEmpty()) {
                        callback.onError(NOT_REGISTERED);
                        return;
                    }
                    // Merging into the fixed document id re-enables an existing share: active true
                    // and disabledByPrivateMode false overwrite a Private Mode pause.
                    Map<String, Object> share = new HashMap<>();
                    share.put("ownerUid", user.getUid());
                    share.put("ownerEmail", owner);
                    share.put("recipientEmail", recipient);
                    // Both emails go into participants so the whereArrayContains queries of both
                    // sides find the share.
                    share.put("participants", Arrays.asList(owner, recipient));
                    share.put("editAllowed", editAllowed);
                    share.put("active", true);
                    share.put("disabledByPrivateMode", false);
                    share.put("updatedAt", FieldValue.serverTimestamp());
                    SyncCallbackListener listener = new SyncCallbackListener(callback, "Sharing with " + recipient, 0);
                    shareDoc(user.getUid(), recipient).set(share, SetOptions.merge())
                            .addOnSuccessListener(listener).addOnFailureListener(listener);
                })
                .addOnFailureListener(new SyncCallbackDispatcher(callback, 7));
    }

    // Deleting the share document ends it; on the recipient's phone the shares listener then no
    // longer lists this owner, and refreshSharingOwners there clears the owner's rows.
    public void revokeFamilyShareRecipient(String email, SyncCallback callback) {
        FirebaseUser user = readyUser();
        if (user == null) {
            callback.onError(NOT_SIGNED_IN);
            return;
        }
        String recipient = FirebaseFeatureAccountStore.normalizeEmail(email);
        SyncCallbackListener listener = new SyncCallbackListener("Sharing with " + recipient, callback);
        shareDoc(user.getUid(), recipient).delete().addOnSuccessListener(listener).addOnFailureListener(listener);
    }

    static void onLabeledWriteSuccess(SyncCallback callback, String label, Void result) {
        callback.onSuccess(label + " updated");
    }

    static void onLabeledRemoveSuccess(SyncCallback callback, String label, Void result) {
        callback.onSuccess(label + " removed");
    }

    static void onLabeledFailure(String label, SyncCallback callback, Exception error) {
        fail(callback, label + " failed", error);
    }

    // ---- Sync runs

    public void syncAllSupportedCollections(SyncCallback callback) {
        // Checks run in this order, so the first failing one names the reason; the running flag is
        // taken last, only when the run will really be queued.
        FirebaseUser user = readyUser();
        if (!isFirebaseSyncAllowed(context)) {
            callback.onError("Cloud Sync requires an active subscription");
        } else if (isPrivateMode()) {
            callback.onError("Private Mode is on");
        } else if (user == null) {
            callback.onError(NOT_SIGNED_IN);
        } else if (!SYNC_RUNNING.compareAndSet(false, true)) {
            callback.onError("A sync is already running");
        } else {
            // syncUserInBackground clears the flag in a finally block, also when runSync throws.
            SYNC.execute(new TaskCompletionRunnable(this, user, callback, 1));
        }
    }

    static void syncUserInBackground(FirestoreSyncService service, FirebaseUser user, SyncCallback callback) {
        try {
            service.runSync(user.getUid(), callback);
        } finally {
            // Cleared so helpers reading runCallback after the run report nothing.
            service.runCallback = null;
            SYNC_RUNNING.set(false);
        }
    }

    // Phases in order: prepare local rows, download this user's changes, read the profile's report
    // setting, upload local differences per kind, list sharing owners, then for each owner upload
    // permitted edits and download its rows. A failure in any phase reports its own message and
    // ends the run, leaving later phases and their marks untouched.
    private void runSync(String uid, SyncCallback callback) {
        runCallback = callback;
        // Rows need a firebase_id and the current source and tag fields before they upload.
        FirebaseSyncMigrationHelper migrations = new FirebaseSyncMigrationHelper(context);
        migrations.executeMigrationsIfNeeded();
        // Nothing uploads or downloads until every migration is done.
        if (!migrations.areMigrationsCompleted()) {
            onMigrationFailure(callback, new IllegalStateException("Local data could not be prepared for sync"));
            return;
        }
        // Taken before the first download and stored as the since mark only after the uploads, so
        // documents written during the run fall after the next since mark.
        long started = System.currentTimeMillis();
        int received = 0;
        try {
            for (int kind = 0; kind < COLLECTIONS.length; kind++) {
                // held minus the ids still on this phone gives the ids deleted here since the last
                // run: held {a, b, c} with {a, c} left gives {b}, which applyRemotePage will not
                // restore and the upload will mark deleted.
                Set<String> gone = new HashSet<>(prefs().getStringSet(PREF_PREFIX + "held_" + uid + "_" + kind, Collections.emptySet()));
                gone.removeAll(ownIds(kind));
                // Per instance, read by applyRemotePage and handleMapMergeTask during this run.
                deletedHere.put(kind, gone);
                // Kinds download one after another, 0 to 6, and the rows each one writes add up in
                // received.
                received += downloadAll(new DownloadQueryBuilder(this, path(uid, kind), since(uid, kind), kind),
                        new RemotePageApplierTask(this, uid, kind));
            }
            // Waits on the SYNC thread; a profile without showSyncedEntries leaves the local
            // setting alone.
            DocumentSnapshot profile = Tasks.await(userDoc(uid).get());
            if (profile.contains("showSyncedEntries")) {
                prefs().edit().putBoolean("prefShowFirebaseSyncedEntries", Boolean.TRUE.equals(profile.getBoolean("showSyncedEntries"))).apply();
                applySharedEntryReportVisibility();
                markHomeRefresh();
            }
        } catch (Exception e) {
            onDownloadFailure(callback, e);
            return;
        }
        try {
            // Kinds upload in order, categories first; a failure in one leaves the marks of
            // earlier kinds advanced and those of later kinds as they were.
            for (int kind = 0; kind < COLLECTIONS.length; kind++) {
                Tasks.await(uploadChanges(kind, uid));
                // The held set records the own ids present after this kind's upload, the baseline
                // for finding deletions next run.
                prefs().edit().putLong(sinceKey(uid, kind), started).putStringSet(PREF_PREFIX + "held_" + uid + "_" + kind, ownIds(kind)).apply();
            }
            // The deletions Utils noted have gone up with the upload.
            prefs().edit().remove("firebaseDeletedEntries").apply();
        } catch (Exception e) {
            onUploadFailure(callback, e);
            return;
        }
        List<String> owners;
        try {
            // The result is the list of sharing owner uids, produced by a continuation that runs
            // on WORK.
            owners = (List<String>) Tasks.await(shares().whereArrayContains("participants", email()).get()
                    .continueWith(WORK, new RemotePageApplierTask(this, uid, 0)));
        } catch (Exception e) {
            onClearFailure(callback, e);
            return;
        }
        try {
            for (String owner : owners) {
                // Edits go up before the owner's rows come down, so a download is never sent back.
                Tasks.await(uploadSharedEdits(owner, started, callback));
                // Categories (kind 0) are never taken from owners; kind + 6 selects the query
                // kinds 7..12.
                for (int kind = 1; kind < COLLECTIONS.length; kind++) {
                    received += downloadAll(new DownloadQueryBuilder(this, path(owner, kind), since(owner, kind), kind + 6),
                            new RemotePageApplierTask(this, owner, kind));
                    // Each owner's since mark advances per kind, right after that kind's download.
                    prefs().edit().putLong(sinceKey(owner, kind), started).apply();
                }
            }
        } catch (Exception e) {
            onSharedDownloadFailure(callback, e);
            return;
        }
        if (received > 0) markHomeRefresh();
        // received counts rows written locally from downloads: 3 gives "Sync completed, 3 changes
        // received".
        callback.onSuccess(received == 0 ? "Sync completed" : "Sync completed, " + received + " changes received");
    }

    // Pages through a query ordered by syncedAt, starting each page after the last document of the
    // previous one, and sums the rows the applier wrote; Tasks.await blocks, so this runs on SYNC
    // only.
    private int downloadAll(DownloadQueryFactory factory, RemotePageApplier applier) throws Exception {
        int applied = 0;
        DocumentSnapshot last = null;
        while (true) {
            Query query = factory.build(true);
            List<DocumentSnapshot> page = Tasks.await((last == null ? query : query.startAfter(last)).get()).getDocuments();
            // Listener events are applied on WORK too, so a page and an event never insert the same row twice.
            applied += Tasks.await(Tasks.call(WORK, () -> applier.apply(page)));
            if (page.size() < PAGE_SIZE) return applied;
            last = page.get(page.size() - 1);
        }
    }

    // Returns only documents written after since; since 0 asks for every document whose syncedAt
    // is above 0.
    private Query downloadQuery(String path, long since, boolean paginated) {
        return buildDownloadQuery(firestore.collection(path).whereGreaterThan("syncedAt", since), paginated);
    }

    // Without paginated the query has no order and no limit.
    static Query buildDownloadQuery(Query query, boolean paginated) {
        return paginated ? query.orderBy("syncedAt").limit(PAGE_SIZE) : query;
    }

    // Kinds 0..6 download this user's collections, kinds 7..12 a sharing owner's (all but categories).
    static Query buildDownloadQueryOfFirstKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfSecondKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfThirdKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfFourthKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfFifthKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfSixthKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfSeventhKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfEighthKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfNinthKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfTenthKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfEleventhKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfTwelfthKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }
    static Query buildDownloadQueryOfThirteenthKind(FirestoreSyncService s, String path, long since, boolean paginated) { return s.downloadQuery(path, since, paginated); }

    static int applyRemotePageOfFirstKind(FirestoreSyncService s, String owner, List docs) throws SQLException { return s.applyRemotePage(0, owner, docs); }
    static int applyRemotePageOfSecondKind(FirestoreSyncService s, String owner, List docs) throws SQLException { return s.applyRemotePage(1, owner, docs); }
    static int applyRemotePageOfThirdKind(FirestoreSyncService s, String owner, List docs) throws SQLException { return s.applyRemotePage(2, owner, docs); }
    static int applyRemotePageOfFourthKind(FirestoreSyncService s, String owner, List docs) throws SQLException { return s.applyRemotePage(3, owner, docs); }
    static int applyRemotePageOfFifthKind(FirestoreSyncService s, String owner, List docs) throws SQLException { return s.applyRemotePage(4, owner, docs); }
    static int applyRemotePageOfSixthKind(FirestoreSyncService s, String owner, List docs) throws SQLException { return s.applyRemotePage(5, owner, docs); }
    static int applyRemotePageOfSeventhKind(FirestoreSyncService s, String owner, List docs) throws SQLException { return s.applyRemotePage(6, owner, docs); }

    /**
     * Rows this phone wrote are skipped, and a local row changed after the cloud copy is kept (it
     * uploads in the same run). Rows of another owner get that owner's uid in owner_id, and fo
     * by the shared-entries setting.
     */
    private int applyRemotePage(int kind, String ownerUid, List docs) throws SQLException {
        Dao dao = dao(kind);
        // own decides between this user's rows and a sharing owner's, comparing with the stored
        // uid.
        boolean own = ownerUid.equals(uid());
        String device = deviceId();
        int applied = 0;
        for (Object item : docs) {
            DocumentSnapshot doc = (DocumentSnapshot) item;
            Map<String, Object> data = doc.getData();
            // For own rows, documents this phone wrote itself are skipped, so an upload does not
            // come back as a change; a sharing owner's rows are never skipped this way.
            if (data == null || (own && device.equals(data.get("deviceId")))) continue;
            // A tombstone removes the row with that firebase_id; when no such row exists it is not
            // counted.
            if (Boolean.TRUE.equals(data.get("deleted"))) {
                Object gone = dao.queryBuilder().where().eq("firebase_id", doc.getId()).queryForFirst();
                if (gone != null) {
                    dao.delete(gone);
                    applied++;
                }
                continue;
            }
            Object row = findLocal(dao, kind, own, doc.getId(), data);
            // The local row wins when its updated_at is larger, and equal content is not
            // rewritten, so the overlap window costs no database writes.
            if (row != null && (isNewer(dao, row, data) || isUnchanged(dao, row, data, own))) continue;
            // A row deleted on this phone is not brought back; the upload marks it deleted.
            if (row == null && own && deletedHere.getOrDefault(kind, Collections.emptySet()).contains(doc.getId())) continue;
            if (row == null) row = newRow(dao);
            // Only columns present in the document are copied; id columns are skipped so the local
            // primary key stays, and columns the document lacks keep their local or default value.
            for (FieldType field : dao.getTableInfo().getFieldTypes()) {
                if (!field.isId() && !field.isGeneratedId() && data.containsKey(field.getColumnName())) {
                    set(dao, row, field.getColumnName(), data.get(field.getColumnName()));
                }
            }
            set(dao, row, "firebase_id", doc.getId());
            // Shared rows are tagged with the owner's uid, which keeps them out of the own-row
            // queries and lets clearOwnerRows find them.
            if (!own) set(dao, row, "owner_id", ownerUid);
            if (!own) applySharedEntryReportVisibility(dao, row);
            // createOrUpdate inserts a new row or updates the matched one by its id.
            dao.createOrUpdate(row);
            applied++;
        }
        return applied;
    }

    // Looks a row up by firebase_id; for own categories (kind 0) and accounts (kind 1) it falls
    // back to the name, limited to own owner ids where the table has owner_id. The matched row
    // then takes the document's firebase_id in applyRemotePage.
    private Object findLocal(Dao dao, int kind, boolean own, String firebaseId, Map<String, Object> data) throws SQLException {
        Object row = dao.queryBuilder().where().eq("firebase_id", firebaseId).queryForFirst();
        // An own category or account of the same name made on another phone becomes the same row.
        String nameColumn = kind == 0 ? "category" : kind == 1 ? "account" : null;
        if (row == null && own && nameColumn != null && data.get(nameColumn) != null) {
            Where where = dao.queryBuilder().where().eq(nameColumn, data.get(nameColumn));
            if (column(dao, "owner_id") != null) where.and().in("owner_id", ownOwnerIds());
            row = where.queryForFirst();
        }
        return row;
    }

    /** Downloads overlap the last run, so a document often matches its row already. */
    private static boolean isUnchanged(Dao dao, Object row, Map<String, Object> data, boolean own) throws SQLException {
        // owner_id and fo are set by this phone on shared rows and differ from the owner's copy,
        // so they are left out of the comparison.
        Map<String, Object> local = toMap(dao, row);
        if (!own) local.keySet().removeAll(Arrays.asList("owner_id", "fo"));
        return sameContent(local, data);
    }

    // True only when both updated_at values are numbers and the local one is strictly larger: 200
    // against 150 keeps the local row, while equal values or a missing field let the cloud copy
    // through.
    private static boolean isNewer(Dao dao, Object row, Map<String, Object> data) throws SQLException {
        Object local = get(dao, row, "updated_at");
        Object remote = data.get("updated_at");
        return local instanceof Number && remote instanceof Number && ((Number) local).longValue() > ((Number) remote).longValue();
    }

    /** The synced ids of this user's rows on this phone. */
    private Set<String> ownIds(int kind) throws SQLException {
        // Tables without owner_id count every row as own.
        Dao dao = dao(kind);
        Set<String> ids = new HashSet<>();
        for (Object row : column(dao, "owner_id") == null ? dao.queryForAll() : dao.queryBuilder().where().in("owner_id", ownOwnerIds()).query()) {
            String id = (String) get(dao, row, "firebase_id");
            // Rows not yet given a firebase_id are left out.
            if (!TextUtils.isEmpty(id)) ids.add(id);
        }
        return ids;
    }

    // Gives each own row lacking a firebase_id a random UUID and saves it, so its cloud document
    // id is fixed before comparing. The whole cloud collection is read, not only recent documents,
    // because deletions are found by ids missing locally.
    private Task<Void> uploadChanges(int kind, String uid) throws SQLException {
        Dao dao = dao(kind);
        List rows = column(dao, "owner_id") == null ? dao.queryForAll()
                : dao.queryBuilder().where().in("owner_id", ownOwnerIds()).query();
        HashMap<String, Object> local = new HashMap<>();
        for (Object row : rows) {
            String id = (String) get(dao, row, "firebase_id");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                set(dao, row, "firebase_id", id);
                dao.update(row);
            }
            local.put(id, row);
        }
        String path = path(uid, kind);
        // The comparison runs on WORK and returns a task of all its writes, which runSync awaits.
        return firestore.collection(path).get().continueWithTask(WORK, new TaskCallbackAdapter(this, local, path, new HashMap<>()));
    }

    /**
     * Compares the local rows with the cloud documents and uploads the ones that differ. A cloud
     * document with no local row that this phone held after the last run, or that was synced
     * before it, was deleted on this phone.
     */
    static Object handleMapMergeTask(FirestoreSyncService service, HashMap local, String path, HashMap cloudRecords, Task task) {
        // cloudRecords maps document id to data; kindOf recovers the kind from the path's last
        // segment.
        for (QueryDocumentSnapshot doc : (QuerySnapshot) task.getResult()) {
            cloudRecords.put(doc.getId(), doc.getData());
        }
        int kind = kindOf(path);
        // The since value from before this run's mark is saved: the last run's start minus the
        // overlap.
        long since = service.since(service.uid(), kind);
        List changed = new ArrayList();
        List<Task<?>> writes = new ArrayList<>();
        try {
            for (Object item : local.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                Map cloud = (Map) cloudRecords.get(entry.getKey());
                // sameContent checks only local columns, so syncedAt and deviceId in the cloud
                // document never make a row look changed.
                if (cloud == null || !sameContent(toMap(service.dao(kind), entry.getValue()), cloud)) {
                    changed.add(entry.getValue());
                }
            }
            for (Object item : cloudRecords.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                Map cloud = (Map) entry.getValue();
                Object synced = cloud.get("syncedAt");
                // A cloud document with no local row becomes a tombstone when it is not one
                // already and either its id is in deletedHere or it was synced at or before since.
                // since is 0 on the first run, so only deletedHere can mark rows deleted then.
                // With since 300000 and no local row, a document synced at 250000 is tombstoned
                // and one synced at 350000 is left alone.
                if (!local.containsKey(entry.getKey()) && !Boolean.TRUE.equals(cloud.get("deleted"))
                        && (service.deletedHere.getOrDefault(kind, Collections.emptySet()).contains(entry.getKey())
                        || since > 0 && synced instanceof Number && ((Number) synced).longValue() <= since)) {
                    // set without merge replaces the whole document, so the tombstone carries only
                    // deleted, syncedAt and deviceId.
                    Map<String, Object> tombstone = new HashMap<>();
                    tombstone.put("deleted", true);
                    tombstone.put("syncedAt", System.currentTimeMillis());
                    tombstone.put("deviceId", service.deviceId());
                    writes.add(service.firestore.collection(path).document((String) entry.getKey()).set(tombstone));
                }
            }
            // Changed rows upload alongside the tombstones; Tasks.whenAll fails if any of these
            // writes fails.
            writes.add(service.uploadRows(kind, path, changed));
            return Tasks.whenAll(writes);
        } catch (SQLException e) {
            return Tasks.forException(e);
        }
    }

    // All rows of one call share a single syncedAt stamp. Up to 50 rows are written one by one
    // with per-row progress; 51 or more go through batches of 400 tracked in PENDING_RUNS, and the
    // returned task completes when finishRun settles it.
    private Task<Void> uploadRows(int kind, String path, List rows) throws SQLException {
        if (rows.isEmpty()) return Tasks.forResult(null);
        // Captured once and passed to the listeners of every write below.
        SyncCallback callback = runCallback;
        long stamp = System.currentTimeMillis();
        if (rows.size() > PER_ROW_LIMIT) {
            PendingSync run = new PendingSync();
            TaskCompletionSource<Void> done = new TaskCompletionSource<>();
            PENDING_RUNS.put(run, done);
            processPendingSync(this, run, 0, rows, 0, 0, rows.size(), path, stamp, callback);
            return done.getTask();
        }
        List<Task<?>> writes = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            writes.add(uploadRow(kind, path, i, rows, stamp, callback));
        }
        Task<Void> all = Tasks.whenAll(writes);
        // Attached as a success listener of the combined task, so it runs only when every write
        // succeeded.
        all.addOnSuccessListener(new ListSyncSuccessListener(callback, rows, kind));
        return all;
    }

    private Task uploadRow(int kind, String path, int index, List rows, long stamp, SyncCallback callback) throws SQLException {
        Object row = rows.get(index);
        String id = (String) get(dao(kind), row, "firebase_id");
        Task task;
        // Categories and accounts go through a name query and then writeByName on WORK; other
        // kinds set the document under the row's own id.
        if (kind <= 1) {
            // Categories and accounts are matched by name first, so two phones keep one document.
            String name = kind == 0 ? "category" : "account";
            task = firestore.collection(path).whereEqualTo(name, get(dao(kind), row, name)).get()
                    .continueWithTask(WORK, new TaskCallbackRouter(this, row, kind == 0 ? 4 : 3))
                    .continueWith(WORK, new TaskCallbackAdapter(this, (Serializable) row, path, uid(), kind == 0 ? 1 : 0));
        } else {
            task = firestore.collection(path).document(id).set(docData(kind, row, stamp));
        }
        if (kind == 2) {
            task.addOnFailureListener(new TaskCallbackAdapter(this, path, id, uid()));
        } else {
            task.addOnFailureListener(new FirestoreCallbackAdapter(row, FAILURE_KINDS[kind]));
        }
        // Budgets pass their firebase_id to the success listener, the other kinds pass the row
        // itself.
        task.addOnSuccessListener(new PurchaseAcknowledgeListener(callback, index, rows, kind == 2 ? id : (Serializable) row, kind));
        return task;
    }

    static Object handleCategoryTask(FirestoreSyncService service, Category category, Task task) { return service.writeByName(0, category, task); }
    static Object handleAccountTask(FirestoreSyncService service, Accounts account, Task task) { return service.writeByName(1, account, task); }

    /** Uses the id of a cloud document of the same name when the row's own id has none. */
    private Task<Void> writeByName(int kind, Object row, Task<QuerySnapshot> sameName) {
        try {
            Dao dao = dao(kind);
            String own = (String) get(dao, row, "firebase_id");
            String id = own;
            // Ends on the row's own id when a same-named document has it, otherwise on the last
            // document listed, and with no same-named document the own id stays: documents X and Y
            // with own id X give X, with own id Z they give Y.
            for (QueryDocumentSnapshot doc : sameName.getResult()) {
                id = doc.getId();
                if (id.equals(own)) break;
            }
            set(dao, row, "firebase_id", id);
            // The id set on the row just above is only in memory; keepWrittenId saves it once this
            // write succeeded.
            return firestore.collection(path(uid(), kind)).document(id).set(docData(kind, row, System.currentTimeMillis()));
        } catch (SQLException e) {
            return Tasks.forException(e);
        }
    }

    static Object handleCategoryWriteTask(FirestoreSyncService service, Category category, String path, String ownerUid, Task task) { return service.keepWrittenId(0, category, path, task); }
    static Object handleAccountWriteTask(FirestoreSyncService service, Accounts account, String path, String ownerUid, Task task) { return service.keepWrittenId(1, account, path, task); }

    /** Saves the id the row was written under, once the write has landed. */
    private Object keepWrittenId(int kind, Object row, String path, Task write) {
        // getResult rethrows the write's failure, so a failed write leaves the stored id
        // unchanged.
        write.getResult();
        try {
            dao(kind).update(row);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not keep the synced id in " + path, e);
        }
        return null;
    }

    static void onCategoryUploaded(SyncCallback callback, int index, List rows, Category row, Void result) { progress(callback, index, rows, "categories"); }
    static void onAccountUploaded(SyncCallback callback, int index, List rows, Accounts row, Void result) { progress(callback, index, rows, "accounts"); }
    static void onEntryUploaded(SyncCallback callback, int index, List rows, String firebaseId, Void result) { progress(callback, index, rows, "budgets"); }
    static void onCashInFlowUploaded(SyncCallback callback, int index, List rows, CashInFlow row, Void result) { progress(callback, index, rows, "income"); }
    static void onBillUploaded(SyncCallback callback, int index, List rows, Bills row, Void result) { progress(callback, index, rows, "bills"); }
    static void onTransferUploaded(SyncCallback callback, int index, List rows, Transfers row, Void result) { progress(callback, index, rows, "transfers"); }
    static void onTransactionUploaded(SyncCallback callback, int index, List rows, Transaction row, Void result) { progress(callback, index, rows, "transactions"); }

    private static void progress(SyncCallback callback, int index, List rows, String what) {
        // index is zero-based: the first of 12 rows reports 1 of 12.
        if (callback != null) callback.onProgress(index + 1, rows.size(), "Uploading " + what);
    }

    static void onCategoriesUploaded(SyncCallback callback, List rows, Void result) { uploaded(callback, rows, "categories"); }
    static void onAccountsUploaded(SyncCallback callback, List rows, Void result) { uploaded(callback, rows, "accounts"); }
    static void onEntriesUploaded(SyncCallback callback, List rows, Void result) { uploaded(callback, rows, "budgets"); }
    static void onCashInFlowsUploaded(SyncCallback callback, List rows, Void result) { uploaded(callback, rows, "income"); }
    static void onBillsUploaded(SyncCallback callback, List rows, Void result) { uploaded(callback, rows, "bills"); }
    static void onTransfersUploaded(SyncCallback callback, List rows, Void result) { uploaded(callback, rows, "transfers"); }
    static void onTransactionsUploaded(SyncCallback callback, List rows, Void result) { uploaded(callback, rows, "transactions"); }

    private static void uploaded(SyncCallback callback, List rows, String what) {
        FirebaseSyncLogger.i(TAG, "uploaded " + rows.size() + " " + what);
        if (callback != null) callback.onProgress(rows.size(), rows.size(), rows.size() + " " + what + " uploaded");
    }

    static void onCategoryFailure(Category row, Exception error) { FirebaseSyncLogger.w(TAG, "upload_failed collection=categories", error); }
    static void onAccountFailure(Accounts row, Exception error) { FirebaseSyncLogger.w(TAG, "upload_failed collection=accounts", error); }
    static void onCashInFlowFailure(CashInFlow row, Exception error) { FirebaseSyncLogger.w(TAG, "upload_failed collection=cash_in_flows", error); }
    static void onBillFailure(Bills row, Exception error) { FirebaseSyncLogger.w(TAG, "upload_failed collection=bills", error); }
    static void onTransferFailure(Transfers row, Exception error) { FirebaseSyncLogger.w(TAG, "upload_failed collection=transfers", error); }
    static void onTransactionFailure(Transaction row, Exception error) { FirebaseSyncLogger.w(TAG, "upload_failed collection=transactions", error); }

    static void handleRemoteWriteFailure(FirestoreSyncService service, String path, String firebaseId, String ownerUid, Exception error) {
        FirebaseSyncLogger.w(TAG, "upload_failed path=" + path + "/" + firebaseId, error);
    }

    /** Writes one batch of a large upload; a later batch starts when this one has landed. */
    static void processPendingSync(FirestoreSyncService service, PendingSync run, int batchIndex, List rows, int retryCount, int processed, int total, String path, long stamp, SyncCallback callback) {
        // A run already finished or failed writes nothing more.
        if (!PENDING_RUNS.containsKey(run)) return;
        // Signing out between batches fails the whole upload.
        if (service.readyUser() == null) {
            finishRun(run, new IllegalStateException(NOT_SIGNED_IN));
            return;
        }
        int kind = kindOf(path);
        WriteBatch batch = service.firestore.batch();
        try {
            Dao dao = service.dao(kind);
            // Batch b covers rows b*400 up to, but not including, min(size, (b+1)*400).
            for (int i = batchIndex * BATCH_SIZE; i < Math.min(rows.size(), (batchIndex + 1) * BATCH_SIZE); i++) {
                Object row = rows.get(i);
                batch.set(service.firestore.collection(path).document((String) get(dao, row, "firebase_id")), service.docData(kind, row, stamp));
            }
        } catch (SQLException e) {
            finishRun(run, e);
            return;
        }
        SyncBatchCallback listener = new SyncBatchCallback(service, run, batchIndex, rows, total, retryCount, processed, path, stamp, callback);
        // Both outcomes are handled on WORK, the thread retries are scheduled on.
        batch.commit().addOnSuccessListener(WORK, listener).addOnFailureListener(WORK, listener);
    }

    static void handlePendingSyncSuccess(FirestoreSyncService service, PendingSync run, SyncCallback callback, int batchIndex, List rows, int total, int retryCount, int processed, String path, long stamp, Void result) {
        // Adds the length of the batch just written to the rows done before it: with 900 rows,
        // batch 2 after 800 gives 800 + 900 - 800 = 900.
        int done = processed + Math.min(rows.size(), (batchIndex + 1) * BATCH_SIZE) - batchIndex * BATCH_SIZE;
        if (callback != null) callback.onProgress(done, total, "Uploading " + COLLECTIONS[kindOf(path)]);
        if (done < rows.size()) {
            // Each new batch starts with retryCount 0 again.
            processPendingSync(service, run, batchIndex + 1, rows, 0, done, total, path, stamp, callback);
        } else {
            finishRun(run, null);
        }
    }

    static void handlePendingSyncFailure(int batchIndex, int total, int retryCount, int processed, long stamp, PendingSync run, SyncCallback callback, FirestoreSyncService service, Exception error, String path, List rows) {
        // Retries only while the run is still pending, so a run finished elsewhere is not revived.
        if (retryCount < MAX_BATCH_RETRIES && PENDING_RUNS.containsKey(run)) {
            FirebaseSyncLogger.w(TAG, "batch_retry path=" + path + " batch=" + batchIndex + " retry=" + (retryCount + 1), error);
            WORK.schedule(new SyncBatchRunnable(service, run, callback, batchIndex, rows, retryCount + 1, processed, total, path, stamp),
                    1000L << retryCount, TimeUnit.MILLISECONDS);
        } else {
            finishRun(run, error);
        }
    }

    private static void finishRun(PendingSync run, Exception error) {
        // Removing first makes later calls for the same run no-ops, and trySet leaves an already
        // settled task alone.
        TaskCompletionSource<Void> done = PENDING_RUNS.remove(run);
        if (done == null) return;
        if (error == null) done.trySetResult(null);
        else done.trySetException(error);
    }

    /** Lists the owners sharing with this user and removes the rows of owners who stopped. */
    static Object continueAfterRemoteTask(FirestoreSyncService service, String uid, Task task) {
        return service.refreshSharingOwners((QuerySnapshot) task.getResult());
    }

    // An owner counts only when the share is active, addressed to this email and owned by another
    // uid. Owners stored last time that no longer count lose their rows, then the new set replaces
    // the stored one, which is what the shares listener compares against next.
    private List<String> refreshSharingOwners(QuerySnapshot shares) {
        String me = email();
        Set<String> owners = new HashSet<>();
        for (QueryDocumentSnapshot share : shares) {
            String owner = share.getString("ownerUid");
            if (owner != null && !owner.equals(uid()) && me.equals(share.getString("recipientEmail"))
                    && Boolean.TRUE.equals(share.getBoolean("active"))) {
                owners.add(owner);
                BudgetRepository.rememberOwnerEmail(context, owner, share.getString("ownerEmail"));
            }
        }
        String key = PREF_PREFIX + "shared_owners_" + uid();
        for (String previous : prefs().getStringSet(key, Collections.emptySet())) {
            if (!owners.contains(previous)) clearOwnerRows(previous);
        }
        prefs().edit().putStringSet(key, owners).apply();
        return new ArrayList<>(owners);
    }

    // Removes a former owner's rows of kinds 1..6 under every alias SyncOwnerUtils lists for it,
    // then forgets the owner's edit mark and since marks, so a renewed share downloads everything
    // again.
    private void clearOwnerRows(String owner) {
        List<String> aliases = new ArrayList<>();
        SyncOwnerUtils.addExpandedOwnerAliases(aliases, context, owner);
        try {
            for (int kind = 1; kind < COLLECTIONS.length; kind++) {
                DeleteBuilder delete = dao(kind).deleteBuilder();
                delete.where().in("owner_id", aliases);
                delete.delete();
            }
        } catch (SQLException e) {
            // A database failure stops the clearing and propagates to whoever called
            // refreshSharingOwners.
            throw new IllegalStateException("Rows of a former share could not be removed", e);
        }
        SharedPreferences.Editor editor = prefs().edit().remove(PREF_PREFIX + "shared_upload_" + owner);
        for (int kind = 0; kind < COLLECTIONS.length; kind++) editor.remove(sinceKey(owner, kind));
        editor.apply();
        markHomeRefresh();
    }

    /** Uploads this phone's edits of an owner's rows when the owner's share allows editing. */
    private Task<Void> uploadSharedEdits(String owner, long started, SyncCallback callback) throws SQLException {
        // Edits are rows of kinds 2..6 tagged with this owner whose updated_at is above the mark.
        String stampKey = PREF_PREFIX + "shared_upload_" + owner;
        // The first run with an owner only sets the mark: nothing was edited before it.
        long since = prefs().getLong(stampKey, started);
        List<String> aliases = new ArrayList<>();
        SyncOwnerUtils.addExpandedOwnerAliases(aliases, context, owner);
        List<String[]> edits = new ArrayList<>();
        for (int kind = 2; kind < COLLECTIONS.length; kind++) {
            Dao dao = dao(kind);
            for (Object row : dao.queryBuilder().where().in("owner_id", aliases).and().gt("updated_at", since).query()) {
                edits.add(new String[]{path(owner, kind), (String) get(dao, row, "firebase_id")});
            }
        }
        // No edits: the mark moves to this run's start and no share is queried.
        if (edits.isEmpty()) {
            prefs().edit().putLong(stampKey, started).apply();
            return Tasks.forResult(null);
        }
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        // Synchronized because writes are added on WORK and read later by the completion step.
        List<Task<Void>> writes = Collections.synchronizedList(new ArrayList<>());
        // Writes that return null (view-only share or row gone) are not collected, so they never
        // hold the mark back.
        SharedEditAccessCallback writer = (access, ownerUid, path, firebaseId, stamp, cb) -> {
            Task<Void> write = writeSharedEdit(access, ownerUid, path, firebaseId, stamp);
            if (write != null) writes.add(write);
        };
        SharedAccessListener listener = new SharedAccessListener(new SharedAccessCallback() {
            @Override
            public void onAccess(SharedEditAccess access) {
                for (String[] edit : edits) {
                    // Each write is queued on WORK, a single thread, so the completion step queued
                    // after them sees every write in the list.
                    WORK.execute(new DeferredSyncRunnable(writer, owner, edit[0], access, started, callback, edit[1], 2));
                }
                // Runs after the queued writes; the mark moves only when every write landed.
                WORK.execute(() -> Tasks.whenAllComplete(writes).addOnCompleteListener(WORK, all -> {
                    boolean landed = true;
                    for (Task<?> write : writes) landed &= write.isSuccessful();
                    // A failed write leaves the mark where it was, so the same edits upload next
                    // run; the task still succeeds, so a failed edit does not fail the run.
                    if (landed) prefs().edit().putLong(stampKey, started).apply();
                    done.trySetResult(null);
                }));
            }

            @Override
            public void onFailure(Exception error) {
                // A failed share query fails the task, which runSync reports as a shared download
                // failure.
                done.trySetException(error);
            }
        });
        // Reads this user's share from this owner to learn whether editing is allowed.
        shares().whereEqualTo("ownerUid", owner).whereEqualTo("recipientEmail", email()).get()
                .addOnSuccessListener(WORK, listener).addOnFailureListener(WORK, listener);
        return done.getTask();
    }

    // Editing is allowed when any matching share is both active and editable; no share at all
    // means view-only.
    static void onSharedAccessLoaded(SharedAccessCallback callback, QuerySnapshot snapshot) {
        boolean edit = false;
        for (QueryDocumentSnapshot share : snapshot) {
            edit |= Boolean.TRUE.equals(share.getBoolean("active")) && Boolean.TRUE.equals(share.getBoolean("editAllowed"));
        }
        callback.onAccess(new SharedEditAccess(edit));
    }

    static void onSharedAccessFailure(SharedAccessCallback callback, Exception error) {
        callback.onFailure(error);
    }

    // Returns null when the share is view-only or the row is gone, so nothing is awaited for it;
    // otherwise merges the row into the owner's document with updated_by set to this email.
    private Task<Void> writeSharedEdit(SharedEditAccess access, String owner, String path, String firebaseId, long stamp) {
        if (!access.editAllowed) {
            // View-only: the change stays on this phone.
            FirebaseSyncLogger.i(TAG, "shared_edit_kept_local path=" + path);
            return null;
        }
        try {
            int kind = kindOf(path);
            Object row = dao(kind).queryBuilder().where().eq("firebase_id", firebaseId).queryForFirst();
            if (row == null) return null;
            Map<String, Object> data = docData(kind, row, stamp);
            data.put("updated_by", email());
            // fo is this phone's report choice for another owner's row: the owner's copy keeps its own.
            data.remove("fo");
            // merge keeps the owner's fields that the data lacks, such as the fo removed above.
            return firestore.collection(path).document(firebaseId).set(data, SetOptions.merge())
                    .addOnFailureListener(new SyncFailureListener(this, path, firebaseId, data, COLLECTIONS[kind], owner));
        } catch (SQLException e) {
            return Tasks.forException(e);
        }
    }

    static void handleDocumentWriteFailure(FirestoreSyncService service, Exception error, String path, String firebaseId, String table, String ownerUid, Map data) {
        FirebaseSyncLogger.w(TAG, "shared_edit_failed " + table + " owner=" + ownerUid + " doc=" + path + "/" + firebaseId
                + " fields=" + data.size(), error);
    }

    // ---- Realtime listeners

    /** Listens for changes other phones make to this user's rows and for changes in sharing. */
    void startRealtimeSync(SyncCallback callback) {
        FirebaseUser user = readyUser();
        // Returns without calling back when sync is not possible.
        if (user == null || isPrivateMode() || !isFirebaseSyncAllowed(context)) return;
        // Earlier listeners are removed first, so repeated calls never stack them.
        stopRealtimeSync();
        long now = System.currentTimeMillis();
        synchronized (LISTENERS) {
            for (int kind = 0; kind < COLLECTIONS.length; kind++) {
                // Each collection listener sees only documents with syncedAt after now, leaving
                // older changes to full runs; with the shares listener below, eight registrations
                // result.
                LISTENERS.add(firestore.collection(path(user.getUid(), kind)).whereGreaterThan("syncedAt", now)
                        .addSnapshotListener(new SnapshotEventListener(this, callback, COLLECTIONS[kind], 0)));
            }
            LISTENERS.add(shares().whereArrayContains("participants", email())
                    .addSnapshotListener(new SnapshotEventListener(this, callback, SHARES, 1)));
        }
    }

    public void stopRealtimeSync() {
        synchronized (LISTENERS) {
            for (ListenerRegistration registration : LISTENERS) registration.remove();
            LISTENERS.clear();
        }
    }

    // Empty snapshots are dropped; applying happens on WORK.
    static void onCollectionSnapshot(FirestoreSyncService service, SyncCallback callback, String name, QuerySnapshot snapshot, FirebaseFirestoreException error) {
        if (error != null) {
            FirebaseSyncLogger.w(TAG, "listener_failed collection=" + name, error);
        } else if (snapshot != null && !snapshot.isEmpty()) {
            WORK.execute(new SyncRunnable(service, snapshot, name, callback, 0));
        }
    }

    // An empty shares snapshot is still processed, because it means every owner has stopped
    // sharing.
    static void onQuerySnapshot(FirestoreSyncService service, SyncCallback callback, String name, QuerySnapshot snapshot, FirebaseFirestoreException error) {
        if (error != null) {
            FirebaseSyncLogger.w(TAG, "listener_failed collection=" + name, error);
        } else if (snapshot != null) {
            WORK.execute(new SyncRunnable(service, snapshot, name, callback, 1));
        }
    }

    static void processCollectionSnapshot(FirestoreSyncService service, QuerySnapshot snapshot, String name, SyncCallback callback) {
        // A listener firing after sign-out or in Private Mode stops all listeners instead of
        // applying anything.
        if (service.readyUser() == null || service.isPrivateMode()) {
            service.stopRealtimeSync();
            return;
        }
        try {
            int kind = Arrays.asList(COLLECTIONS).indexOf(name);
            // getDocuments returns every document still matching the query, not only the changed
            // ones; rows already equal or newer locally are skipped by applyRemotePage.
            int applied = service.applyRemotePage(kind, service.uid(), snapshot.getDocuments());
            if (applied > 0) {
                // Rows received here count as held, so deleting them before the next run is kept.
                String heldKey = PREF_PREFIX + "held_" + service.uid() + "_" + kind;
                Set<String> held = new HashSet<>(service.prefs().getStringSet(heldKey, Collections.emptySet()));
                // Adds every current own id, not only the received ones.
                held.addAll(service.ownIds(kind));
                service.prefs().edit().putStringSet(heldKey, held).apply();
                service.markHomeRefresh();
                // Reported only when something was written.
                callback.onSuccess(applied + " changes received");
            }
        } catch (SQLException e) {
            callback.onError("Changes could not be saved: " + message(e));
        }
    }

    /** An ended share's rows are removed at once; a new share runs a sync that downloads them. */
    static void processQuerySnapshot(FirestoreSyncService service, QuerySnapshot snapshot, String name, SyncCallback callback) {
        if (service.readyUser() == null || service.isPrivateMode()) {
            service.stopRealtimeSync();
            return;
        }
        // Owners stored before refreshSharingOwners replaces the set; that call also clears rows
        // of owners now missing.
        Set<String> before = new HashSet<>(service.prefs().getStringSet(PREF_PREFIX + "shared_owners_" + service.uid(), Collections.emptySet()));
        Set<String> now = new HashSet<>(service.refreshSharingOwners(snapshot));
        now.removeAll(before);
        // Only new owners start a full run, to download their rows; while another run is going,
        // this one reports "A sync is already running" to the callback.
        if (!now.isEmpty()) service.syncAllSupportedCollections(callback);
    }

    // ---- Deleting the user's cloud data

    /** Runs as the signed-in Firebase user, also after the Realtime Sync account was forgotten. */
    public void deleteCurrentUserCloudDataAndStopSharing(SyncCallback callback) {
        // Uses the signed-in user directly, without readyUser's match against the stored account.
        FirebaseUser user = FirebaseManager.getSyncAuth().getCurrentUser();
        if (user == null) {
            callback.onError(NOT_SIGNED_IN);
            return;
        }
        stopRealtimeSync();
        // Queued on SYNC, behind any running sync, because deleteCloudData blocks on Tasks.await.
        SYNC.execute(() -> deleteCloudData(user.getUid(), callback));
    }

    private void deleteCloudData(String uid, SyncCallback callback) {
        runCallback = callback;
        deletedCount.set(0);
        failedDeletes.clear();
        try {
            // monthly_summaries is deleted too, although this class never syncs it.
            List<String> collections = new ArrayList<>(Arrays.asList(COLLECTIONS));
            collections.add("monthly_summaries");
            for (String name : collections) {
                List<Task<Void>> deletes = new ArrayList<>();
                // Each collection is read whole and its documents deleted in parallel; the next
                // collection starts only when every delete of this one has settled.
                for (QueryDocumentSnapshot doc : Tasks.await(userDoc(uid).collection(name).get())) {
                    FirebaseDeleteTarget target = new FirebaseDeleteTarget(name, doc.getReference());
                    deletes.add(target.reference.delete()
                            .addOnSuccessListener(new TaskCallbackRouter(this, target, 0))
                            .addOnSuccessListener(new FirestoreCallbackAdapter(target, 0))
                            .addOnFailureListener(new TaskCallbackAdapter(this, target, new HashMap<>(doc.getData()), name, 0)));
                }
                KeyedTaskContinuation step = new KeyedTaskContinuation(name);
                // Tasks.await throws when the continuation fails, which ends the cleanup before
                // shares or the profile are touched.
                Tasks.await(Tasks.whenAll(deletes).addOnFailureListener(step).continueWith(WORK, step));
            }
        } catch (Exception e) {
            onCleanupFailure(callback, e);
            return;
        }
        try {
            List<Task<Void>> deletes = new ArrayList<>();
            // Only shares this user owns are deleted; shares others gave to this user stay.
            for (QueryDocumentSnapshot share : Tasks.await(shares().whereEqualTo("ownerUid", uid).get())) {
                deletes.add(share.getReference().delete());
            }
            KeyedTaskContinuation step = new KeyedTaskContinuation(SHARES);
            Tasks.await(Tasks.whenAll(deletes).addOnFailureListener(step).continueWith(WORK, step));
        } catch (Exception e) {
            onSharedDeleteFailure(callback, e);
            return;
        }
        // A later sign-in starts again from empty: every row uploads and every change downloads.
        SharedPreferences.Editor editor = prefs().edit().putBoolean("prefWebDashboardEnabled", false);
        // Along with prefWebDashboardEnabled set false above, every key under the sync prefix is
        // removed.
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(PREF_PREFIX)) editor.remove(key);
        }
        editor.apply();
        SyncCallbackDispatcher done = new SyncCallbackDispatcher(callback, 2);
        // The profile document is deleted last, after the local marks are gone.
        userDoc(uid).delete().addOnSuccessListener(done).addOnFailureListener(done);
    }

    static void handleDeleteSuccess(FirestoreSyncService service, FirebaseDeleteTarget target, Void result) {
        int deleted = service.deletedCount.incrementAndGet();
        SyncCallback callback = service.runCallback;
        // The total is not known while deleting, so current and total are both the running count.
        if (callback != null) callback.onProgress(deleted, deleted, "Deleting synced " + target.collection);
    }

    static void onDeleteTargetSuccess(FirebaseDeleteTarget target, Void result) {
        Log.d(TAG, "deleted " + target.collection + "/" + target.reference.getId());
    }

    static void handleDeleteFailure(FirestoreSyncService service, FirebaseDeleteTarget target, HashMap data, String collection, Exception error) {
        service.failedDeletes.put(collection + "/" + target.reference.getId(), data);
        FirebaseSyncLogger.w(TAG, "delete_failed " + collection + "/" + target.reference.getId()
                + " pending=" + service.failedDeletes.size(), error);
    }

    // Throwing fails the continuation's task, which Tasks.await in deleteCloudData turns into an
    // exception.
    static Object continueKeyedTask(String name, Task task) {
        if (!task.isSuccessful()) {
            throw new IllegalStateException("Some " + name + " could not be deleted: " + message(task.getException()), task.getException());
        }
        FirebaseSyncLogger.i(TAG, "deleted collection=" + name);
        return null;
    }

    static void onKeyedTaskFailure(String name, Exception error) {
        FirebaseSyncLogger.w(TAG, "delete_step_failed collection=" + name, error);
    }

    // ---- Results reported through SyncCallbackDispatcher

    static void onSyncSuccess(SyncCallback callback, Void result) { callback.onSuccess("Done"); }
    static void onUploadFailure(SyncCallback callback, Exception error) { fail(callback, "Upload failed", error); }
    static void onDownloadFailure(SyncCallback callback, Exception error) { fail(callback, "Download failed", error); }
    static void onDeleteFailure(SyncCallback callback, Exception error) { fail(callback, "Cloud data could not be deleted", error); }
    static void onRestoreFailure(SyncCallback callback, Exception error) { fail(callback, "Realtime Sync could not be resumed", error); }
    static void onMergeFailure(SyncCallback callback, Exception error) { fail(callback, "Profile could not be saved", error); }
    static void onClearFailure(SyncCallback callback, Exception error) { fail(callback, "Shared data could not be refreshed", error); }
    static void onSharedUploadFailure(SyncCallback callback, Exception error) { fail(callback, "Sharing could not be updated", error); }
    static void onSharedDownloadFailure(SyncCallback callback, Exception error) { fail(callback, "Shared data could not be downloaded", error); }
    static void onSharedDeleteFailure(SyncCallback callback, Exception error) { fail(callback, "Sharing could not be stopped", error); }
    static void onProfileUpdateFailure(SyncCallback callback, Exception error) { fail(callback, "Profile could not be read", error); }
    static void onSettingsUpdateFailure(SyncCallback callback, Exception error) { fail(callback, "Setting could not be saved", error); }
    static void onMigrationFailure(SyncCallback callback, Exception error) { fail(callback, "Local data could not be prepared", error); }
    static void onCleanupFailure(SyncCallback callback, Exception error) { fail(callback, "Cloud data cleanup failed", error); }
    static void onSyncFailure(SyncCallback callback, Exception error) { fail(callback, "Sync failed", error); }

    // Logs the full error and reports the prefix followed by the innermost message, as in "Upload
    // failed: " plus the cause's text.
    private static void fail(SyncCallback callback, String what, Exception error) {
        FirebaseSyncLogger.w(TAG, what, error);
        callback.onError(what + ": " + message(error));
    }

    /** The message of the failure itself: task failures arrive wrapped. */
    static String message(Throwable error) {
        // Unwraps ExecutionException from Tasks.await and RuntimeExecutionException from getResult
        // down to the first other cause; a null or empty message gives "Unknown error".
        Throwable cause = error;
        while ((cause instanceof ExecutionException || cause instanceof RuntimeExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause == null || TextUtils.isEmpty(cause.getMessage()) ? "Unknown error" : cause.getMessage();
    }

    // ---- Helpers

    private FirebaseUser readyUser() {
        FirebaseUser user = FirebaseManager.getSyncAuth().getCurrentUser();
        // null when no user is signed in or the signed-in user is not the stored account.
        return FirebaseFeatureAccountStore.isRealtimeSyncSessionReady(context, user) ? user : null;
    }

    private String uid() {
        // The stored uid, not the signed-in user's; readyUser is what ties the two together.
        return FirebaseFeatureAccountStore.getRealtimeSyncUid(context);
    }

    private String email() {
        return FirebaseFeatureAccountStore.normalizeEmail(FirebaseFeatureAccountStore.getRealtimeSyncEmail(context));
    }

    private List<String> ownOwnerIds() {
        // Rows with an empty owner_id, this uid or this email count as own; every own-row query
        // uses these three values.
        return Arrays.asList("", uid(), email());
    }

    private SharedPreferences prefs() {
        return DataHolder.getInstance().getPreferences(context);
    }

    private boolean isPrivateMode() {
        // prefSyncState true means Private Mode is on.
        return prefs().getBoolean("prefSyncState", false);
    }

    private void markHomeRefresh() {
        prefs().edit().putBoolean("prefFirebaseHomeGraphRefreshPending", true)
                .putLong("prefFirebaseHomeDataChangedAt", System.currentTimeMillis()).apply();
    }

    /** The same id the monthly summaries name this phone by. */
    private String deviceId() {
        // Read from preferences first so the id stays the same across runs; ANDROID_ID, or else a
        // random UUID, is stored on first use.
        String id = prefs().getString("device id", "");
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) id = UUID.randomUUID().toString();
            prefs().edit().putString("device id", id).apply();
        }
        return id.trim();
    }

    private DocumentReference userDoc(String uid) {
        return firestore.collection(USERS).document(uid);
    }

    private CollectionReference shares() {
        return firestore.collection(SHARES);
    }

    private DocumentReference shareDoc(String ownerUid, String recipientEmail) {
        return shares().document(ownerUid + "_" + recipientEmail);
    }

    private static String path(String ownerUid, int kind) {
        // Owner u1 and kind 4 give users/u1/bills.
        return USERS + "/" + ownerUid + "/" + COLLECTIONS[kind];
    }

    private static int kindOf(String path) {
        // users/u1/transfers gives 5; an unknown last segment gives -1.
        return Arrays.asList(COLLECTIONS).indexOf(path.substring(path.lastIndexOf('/') + 1));
    }

    private static String sinceKey(String ownerUid, int kind) {
        // Keyed by collection name: owner u1's bills mark is firebase_sync_since_u1_bills.
        return PREF_PREFIX + "since_" + ownerUid + "_" + COLLECTIONS[kind];
    }

    private long since(String ownerUid, int kind) {
        // 0 means no earlier run and downloads everything; otherwise the mark moves 600000 ms
        // back, so 900000 gives 300000.
        long last = prefs().getLong(sinceKey(ownerUid, kind), 0L);
        return last == 0L ? 0L : last - SYNC_OVERLAP_MS;
    }

    private Dao dao(int kind) {
        DatabaseHelper helper = DatabaseManager.getDataBaseManager(context).getDatabaseHelper();
        // Kind 6 and any other value, including -1, fall to the default, the transactions table.
        switch (kind) {
            case 0: return helper.getCategoryDao();
            case 1: return helper.getAccountsDao();
            case 2: return helper.getBudgetDao();
            case 3: return helper.getCashInFlowDao();
            case 4: return helper.getBillsDao();
            case 5: return helper.getTransfersDao();
            default: return helper.getTransactionDao();
        }
    }

    private static Object newRow(Dao dao) throws SQLException {
        try {
            // Entity classes need a no-argument constructor; a reflection failure becomes an
            // SQLException.
            return dao.getDataClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot create a " + dao.getDataClass().getSimpleName(), e);
        }
    }

    private static FieldType column(Dao dao, String name) {
        // null when the table lacks the column, which get and set treat as absent.
        return dao.getTableInfo().hasColumnName(name) ? dao.getTableInfo().getFieldTypeByColumnName(name) : null;
    }

    private static Object get(Dao dao, Object row, String name) throws SQLException {
        FieldType field = column(dao, name);
        return field == null ? null : field.extractJavaFieldValue(row);
    }

    /** Sets a column from a cloud value; Firestore keeps whole numbers as long and others as double. */
    private static void set(Dao dao, Object row, String name, Object value) throws SQLException {
        FieldType field = column(dao, name);
        // A missing column is ignored, and a null for a primitive column keeps the field's current
        // value.
        if (field == null || (value == null && field.getType().isPrimitive())) return;
        Class<?> type = field.getType();
        // Converts the cloud number to the field's type: Long 5 into a float column becomes 5.0f,
        // Double 12.7 into an int column becomes 12, truncated by intValue.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) value = number.intValue();
            else if (type == long.class || type == Long.class) value = number.longValue();
            else if (type == float.class || type == Float.class) value = number.floatValue();
            else if (type == double.class || type == Double.class) value = number.doubleValue();
        }
        field.assignField(dao.getConnectionSource(), row, value, false, null);
    }

    private static Map<String, Object> toMap(Dao dao, Object row) throws SQLException {
        Map<String, Object> map = new HashMap<>();
        for (FieldType field : dao.getTableInfo().getFieldTypes()) {
            // Id columns are left out, so local keys are never uploaded or compared.
            if (field.isId() || field.isGeneratedId()) continue;
            Object value = field.extractJavaFieldValue(row);
            // Floats widen to Double so uploads and comparisons use Firestore's double type: 0.1f
            // becomes 0.10000000149011612 on both sides.
            map.put(field.getColumnName(), value instanceof Float ? Double.valueOf((Float) value) : value);
        }
        return map;
    }

    private Map<String, Object> docData(int kind, Object row, long syncedAt) throws SQLException {
        Map<String, Object> data = toMap(dao(kind), row);
        // deviceId lets this phone skip its own documents when they come back in downloads.
        data.put("syncedAt", syncedAt);
        data.put("deviceId", deviceId());
        return data;
    }

    private static boolean sameContent(Map<String, Object> local, Map cloud) {
        // Only keys of the local map are checked, so extra cloud fields never count as
        // differences, and a null local value matches a missing cloud field.
        for (Map.Entry<String, Object> entry : local.entrySet()) {
            Object a = entry.getValue();
            Object b = cloud.get(entry.getKey());
            // Numbers compare by double value, so a local int 5 equals the Long 5 Firestore
            // returns.
            boolean same = a instanceof Number && b instanceof Number
                    ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0
                    : Objects.equals(a, b);
            if (!same) return false;
        }
        return true;
    }
}
