/*
 * Handles a failed write of one document. It keeps the collection, document id, data map, table
 * name and user id together, so handleDocumentWriteFailure receives the exception along with what
 * was being written. It implements only the failure listener, so a successful write never reaches
 * this class.
 */
package com.dalsaro.firebase;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.Map;

public final class SyncFailureListener implements OnFailureListener {
    public final FirestoreSyncService syncService;
    public final String collectionName;
    public final String documentId;
    public final Map dataMap;
    public final String tableName;
    public final String userId;

    public SyncFailureListener(FirestoreSyncService syncService, String collectionName, String documentId, Map dataMap, String tableName, String userId) {
        this.syncService = syncService;
        this.collectionName = collectionName;
        this.documentId = documentId;
        this.dataMap = dataMap;
        this.tableName = tableName;
        this.userId = userId;
    }

    @Override
    public final void onFailure(Exception exception) {
        FirestoreSyncService syncService = this.syncService;
        String documentId = this.documentId;
        Map dataMap = this.dataMap;
        FirestoreSyncService.handleDocumentWriteFailure(syncService, exception, this.collectionName, documentId, this.tableName, this.userId, dataMap);
    }
}
