/*
 * Acts as a failure listener, success listener and continuation in one class. routeKind picks the
 * static FirestoreSyncService handler and decides how callbackTarget and extra are cast. onFailure
 * sends kind 0 to the delete-failure handler, with a FirebaseDeleteTarget and a HashMap, and every
 * other kind to the remote-write-failure handler, with two Strings. then sends kind 1 to the
 * category handler, kind 2 to the map merge, and every other kind to the account handler.
 * onSuccess ignores routeKind. A kind paired with values of the wrong types fails its cast when
 * the callback runs.
 */
package com.dalsaro.firebase;

import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Category;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.Serializable;
import java.util.HashMap;

public final class TaskCallbackAdapter implements OnFailureListener, Continuation, OnSuccessListener {
    public final int routeKind;
    public final FirestoreSyncService syncService;
    public final Object callbackTarget;
    public final String collectionName;
    public final Object extra;

    /**
     * Takes a Serializable target and a String extra. Which callbacks those values suit depends on
     * the routeKind given.
     */
    public TaskCallbackAdapter(FirestoreSyncService syncService, Serializable callbackTarget, String collectionName, String extra, int routeKind) {
        this.routeKind = routeKind;
        this.syncService = syncService;
        this.callbackTarget = callbackTarget;
        this.collectionName = collectionName;
        this.extra = extra;
    }

    @Override
    public void onFailure(Exception exc) {
        // Only kind 0 is handled specially. Kinds 1, 2, 4 and any others expect callbackTarget and
        // extra to be Strings.
        switch (routeKind) {
            case 0:
                HashMap payload = (HashMap) this.extra;
                FirestoreSyncService.FirebaseDeleteTarget deleteTarget = (FirestoreSyncService.FirebaseDeleteTarget) callbackTarget;
                FirestoreSyncService.handleDeleteFailure(syncService, deleteTarget, payload, collectionName, exc);
                return;
            default:
                FirestoreSyncService.handleRemoteWriteFailure(syncService, collectionName, (String) callbackTarget, (String) extra, exc);
        }
    }

    @Override
    public void onSuccess(Object value) {
        // Always treats callbackTarget as a SyncCallback and extra as a FirebaseUser, whatever the
        // routeKind.
        String name = this.collectionName;
        QuerySnapshot result = (QuerySnapshot) value;
        FirestoreSyncService.handleUserSnapshot(this.syncService, (FirestoreSyncService.SyncCallback) this.callbackTarget, (FirebaseUser) this.extra, name, result);
    }

    @Override
    public Object then(Task task) {
        switch (this.routeKind) {
            case 1:
                return FirestoreSyncService.handleCategoryWriteTask(syncService, (Category) callbackTarget, collectionName, (String) extra, task);
            case 2: {
                // For kind 2, callbackTarget holds the cloud records map and extra holds the other
                // map. The handler receives them in the order extra, collectionName,
                // callbackTarget.
                HashMap cloudRecords = (HashMap) callbackTarget;
                return FirestoreSyncService.handleMapMergeTask(syncService, (HashMap) extra, collectionName, cloudRecords, task);
            }
            default:
                return FirestoreSyncService.handleAccountWriteTask(syncService, (Accounts) callbackTarget, collectionName, (String) extra, task);
        }
    }

    /**
     * General form: the caller supplies the kind and must pass objects whose types match the
     * branches that kind reaches.
     */
    public TaskCallbackAdapter(FirestoreSyncService syncService, Object callbackTarget, Object extra, String collectionName, int routeKind) {
        this.routeKind = routeKind;
        this.syncService = syncService;
        this.callbackTarget = callbackTarget;
        this.extra = extra;
        this.collectionName = collectionName;
    }

    /**
     * Fixes the kind to 4. onFailure then takes the remote-write-failure route, and then() falls
     * to the account-write default.
     */
    public TaskCallbackAdapter(FirestoreSyncService syncService, String collectionName, String callbackTarget, String extra) {
        this.routeKind = 4;
        this.syncService = syncService;
        this.collectionName = collectionName;
        this.callbackTarget = callbackTarget;
        this.extra = extra;
    }

    /**
     * Fixes the kind to 2, so then() performs the map merge. Note the argument order: extra comes
     * before collectionName, and callbackTarget comes last.
     */
    public TaskCallbackAdapter(FirestoreSyncService syncService, HashMap extra, String collectionName, HashMap callbackTarget) {
        this.routeKind = 2;
        this.syncService = syncService;
        this.extra = extra;
        this.collectionName = collectionName;
        this.callbackTarget = callbackTarget;
    }
}
