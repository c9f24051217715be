/*
 * Carries one QuerySnapshot with its service, name and callback so the snapshot can be processed
 * later, on whatever thread runs it.
 */
package com.dalsaro.firebase;

import com.google.firebase.firestore.QuerySnapshot;

public final class SyncRunnable implements Runnable {

    public final FirestoreSyncService service;

    public final FirestoreSyncService.SyncCallback callback;

    public final String name;

    public final int kind;

    public final QuerySnapshot snapshot;

    @Override
    public final void run() {
        // Kind 0 runs processCollectionSnapshot; every other value runs processQuerySnapshot.
        switch (kind) {
            case 0:
                FirestoreSyncService.processCollectionSnapshot(this.service, this.snapshot, this.name, this.callback);
                break;
            default:
                FirestoreSyncService.processQuerySnapshot(this.service, this.snapshot, this.name, this.callback);
                return;
        }
    }

    public SyncRunnable(FirestoreSyncService service, QuerySnapshot snapshot, String name, FirestoreSyncService.SyncCallback callback, int kind) {
        this.kind = kind;
        this.service = service;
        this.snapshot = snapshot;
        this.name = name;
        this.callback = callback;
    }
}
