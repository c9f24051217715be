/*
 * Pairs a SyncCallback with a label for one labeled Firestore write or removal. Failures always go
 * to onLabeledFailure. On success, kind 0 reports a write and any other kind reports a removal.
 */
package com.dalsaro.firebase;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class SyncCallbackListener implements OnSuccessListener, OnFailureListener {
    public final int kind;
    public final FirestoreSyncService.SyncCallback callback;
    public final String label;

    @Override
    public void onFailure(Exception exception) {
        FirestoreSyncService.onLabeledFailure(this.label, this.callback, exception);
    }

    @Override
    public void onSuccess(Object object) {
        int n = this.kind;
        Void void_ = (Void)object;
        switch (n) {
            case 0: {
                FirestoreSyncService.onLabeledWriteSuccess(this.callback, this.label, void_);
                return;
            }
        }
        FirestoreSyncService.onLabeledRemoveSuccess(this.callback, this.label, void_);
    }

    /**
     * The two-argument form takes the label first and fixes kind at 1, so on success it always
     * reports a removal.
     */
    public SyncCallbackListener(String string, FirestoreSyncService.SyncCallback syncCallback) {
        this.kind = 1;
        this.label = string;
        this.callback = syncCallback;
    }

    public SyncCallbackListener(FirestoreSyncService.SyncCallback syncCallback, String string, int n) {
        this.kind = n;
        this.callback = syncCallback;
        this.label = string;
    }
}
