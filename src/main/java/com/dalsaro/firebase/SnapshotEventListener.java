/*
 * Firestore snapshot listener that forwards each event to one of two FirestoreSyncService
 * handlers, passing along the service, callback and name it was built with.
 */
package com.dalsaro.firebase;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

public final class SnapshotEventListener implements EventListener {

    public final FirestoreSyncService service;

    public final FirestoreSyncService.SyncCallback callback;

    public final String name;

    public final int kind;

    @Override
    public final void onEvent(Object value, FirebaseFirestoreException firestoreException) {
        QuerySnapshot snapshot = (QuerySnapshot) value;
        // Kind 0 goes to onCollectionSnapshot and any other value to onQuerySnapshot. Both the
        // snapshot and the exception are passed on, so the handler decides what an error means.
        switch (kind) {
            case 0:
                FirestoreSyncService.onCollectionSnapshot(service, callback, name, snapshot, firestoreException);
                break;
            default:
                FirestoreSyncService.onQuerySnapshot(service, callback, name, snapshot, firestoreException);
                return;
        }
    }

    public SnapshotEventListener(FirestoreSyncService service, FirestoreSyncService.SyncCallback callback, String name, int kind) {
        this.kind = kind;
        this.service = service;
        this.callback = callback;
        this.name = name;
    }
}
