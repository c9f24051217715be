/*
 * Listens for the outcome of one pending-sync batch write. It carries that batch's position,
 * items, counters, collection name, timestamp and callback. On success or failure it hands all of
 * that state, plus the result or exception, to a static handler on FirestoreSyncService, which
 * decides what happens next. Every field is final, so moving on to a different batch or retry
 * count requires a new instance. Two constructors store the same fields and differ only in where
 * the callback parameter sits.
 */
package com.dalsaro.firebase;

import com.dalsaro.databasemodel.PendingSync;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

public final class SyncBatchCallback implements OnSuccessListener, OnFailureListener {
    public final FirestoreSyncService syncService;
    public final PendingSync pendingSync;
    public final int batchIndex;
    /**
     * Stored by reference. Both handlers receive this same list object.
     */
    public final List pendingItems;
    public final int totalCount;
    public final int retryCount;
    public final int processedCount;
    public final String collectionName;
    public final long timestamp;
    public final FirestoreSyncService.SyncCallback callback;

    public SyncBatchCallback(FirestoreSyncService syncService, PendingSync pendingSync, int batchIndex, List pendingItems, int totalCount, int retryCount, int processedCount, String collectionName, long timestamp, FirestoreSyncService.SyncCallback callback) {
        this.syncService = syncService;
        this.pendingSync = pendingSync;
        this.batchIndex = batchIndex;
        this.pendingItems = pendingItems;
        this.totalCount = totalCount;
        this.retryCount = retryCount;
        this.processedCount = processedCount;
        this.collectionName = collectionName;
        this.timestamp = timestamp;
        this.callback = callback;
    }

    @Override
    public void onFailure(Exception exc) {
        FirestoreSyncService syncService = this.syncService;
        PendingSync pendingSync = this.pendingSync;
        List list = this.pendingItems;
        int processedCount = this.processedCount;
        String collectionName = this.collectionName;
        FirestoreSyncService.handlePendingSyncFailure(this.batchIndex, this.totalCount, this.retryCount, processedCount, this.timestamp, pendingSync, this.callback, syncService, exc, collectionName, list);
    }

    @Override
    public void onSuccess(Object obj) {
        // The task is expected to complete with a Void result. Any other type fails this cast
        // before the handler runs.
        Void result = (Void) obj;
        FirestoreSyncService.handlePendingSyncSuccess(this.syncService, this.pendingSync, this.callback, this.batchIndex, this.pendingItems, this.totalCount, this.retryCount, this.processedCount, this.collectionName, this.timestamp, result);
    }

    /**
     * The callback sits third here and last in the first constructor, so the compiler picks an
     * overload by parameter types. Both overloads set every field.
     */
    public SyncBatchCallback(FirestoreSyncService syncService, PendingSync pendingSync, FirestoreSyncService.SyncCallback callback, int batchIndex, List pendingItems, int totalCount, int retryCount, int processedCount, String collectionName, long timestamp) {
        this.syncService = syncService;
        this.pendingSync = pendingSync;
        this.callback = callback;
        this.batchIndex = batchIndex;
        this.pendingItems = pendingItems;
        this.totalCount = totalCount;
        this.retryCount = retryCount;
        this.processedCount = processedCount;
        this.collectionName = collectionName;
        this.timestamp = timestamp;
    }
}
