/*
 * Task listener that forwards success or failure to static handlers in FirestoreSyncService, along
 * with the service, user and callback it was built with.
 */
package com.dalsaro.firebase;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;

public final class SyncTaskListener implements OnSuccessListener, OnFailureListener {

    public final FirestoreSyncService service;

    public final FirebaseUser user;

    public final FirestoreSyncService.SyncCallback callback;

    public final int kind;

    @Override
    public void onFailure(Exception e) {
        // Kind 1 sends failures to onUserTaskError and any other kind to onUserTaskFailure;
        // success goes to onUserTaskSuccess whatever the kind.
        switch (kind) {
            case 1:
                FirestoreSyncService.onUserTaskError(service, user, callback, e);
                return;
            default:
                FirestoreSyncService.onUserTaskFailure(service, user, callback, e);
                return;
        }
    }

    @Override
    public void onSuccess(Object obj) {
        // Casts the result to Void, so this listener is only for tasks whose result type is Void.
        FirestoreSyncService.onUserTaskSuccess(service, user, callback, (Void) obj);
    }

    public SyncTaskListener(FirestoreSyncService service, FirebaseUser user, FirestoreSyncService.SyncCallback callback, int kind) {
        this.kind = kind;
        this.service = service;
        this.user = user;
        this.callback = callback;
    }
}
