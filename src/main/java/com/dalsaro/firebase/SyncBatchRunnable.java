/*
 * Packages one pending-sync batch step as a Runnable, so processPendingSync can run later on
 * whichever executor or handler receives it. run passes every captured field straight through and
 * changes no state, so running it twice calls processPendingSync twice with the same values. Its
 * parameter order puts retryCount before processedCount and totalCount. SyncBatchCallback orders
 * these as totalCount, retryCount, processedCount.
 */
package com.dalsaro.firebase;

import com.dalsaro.databasemodel.PendingSync;

import java.util.List;

public final class SyncBatchRunnable implements Runnable {
    public final FirestoreSyncService syncService;
    public final PendingSync pendingSync;
    public final FirestoreSyncService.SyncCallback callback;
    public final int batchIndex;
    public final List pendingItems;
    public final int retryCount;
    public final int processedCount;
    public final int totalCount;
    public final String collectionName;
    public final long timestamp;

    public SyncBatchRunnable(FirestoreSyncService syncService, PendingSync pendingSync, FirestoreSyncService.SyncCallback callback, int batchIndex, List pendingItems, int retryCount, int processedCount, int totalCount, String collectionName, long timestamp) {
        this.syncService = syncService;
        this.pendingSync = pendingSync;
        this.callback = callback;
        this.batchIndex = batchIndex;
        this.pendingItems = pendingItems;
        this.retryCount = retryCount;
        this.processedCount = processedCount;
        this.totalCount = totalCount;
        this.collectionName = collectionName;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        FirestoreSyncService syncService = this.syncService;
        int processed = this.processedCount;
        int total = this.totalCount;
        FirestoreSyncService.processPendingSync(syncService, this.pendingSync, this.batchIndex, this.pendingItems, this.retryCount, processed, total, this.collectionName, this.timestamp, this.callback);
    }
}
