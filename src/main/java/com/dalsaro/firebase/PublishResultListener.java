/*
 * Relays a successful task result to one of two handlers, chosen by the constructor used. Kind 0
 * passes a PublishResult, with a Context and a user id String, to handlePublishResult. Kind 1
 * passes a Void write result, with the service and a FirebaseUser, to onUserWriteSuccess.
 */
package com.dalsaro.firebase;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseUser;

public final class PublishResultListener implements OnSuccessListener {
    public final Object target;
    public final boolean enabled;
    /**
     * Holds a String for kind 0 and a FirebaseUser for kind 1. The Object fields are cast back
     * according to kind.
     */
    public final Object userId;
    public final int kind;
    public final Object callback;

    @Override
    public final void onSuccess(Object object) {
        switch (this.kind) {
            case 0: {
                AndroidMonthlySummaryService.PublishResult publishResult = (AndroidMonthlySummaryService.PublishResult)object;
                AndroidMonthlySummaryService.handlePublishResult((Context)this.target, (String)this.userId, this.enabled, (AndroidMonthlySummaryService.Callback)this.callback, publishResult);
                return;
            }
        }
        // Only kind 1 reaches this point, since the two constructors set kind to 0 or 1 and
        // nothing else.
        Void void_ = (Void)object;
        FirestoreSyncService.onUserWriteSuccess((FirestoreSyncService)this.target, this.enabled, (FirebaseUser)this.userId, (FirestoreSyncService.SyncCallback)this.callback, void_);
    }

    public PublishResultListener(Context context, String string, boolean bl, AndroidMonthlySummaryService.Callback callback) {
        this.kind = 0;
        this.target = context;
        this.userId = string;
        this.enabled = bl;
        this.callback = callback;
    }

    public PublishResultListener(FirestoreSyncService firestoreSyncService, boolean bl, FirebaseUser firebaseUser, FirestoreSyncService.SyncCallback syncCallback) {
        this.kind = 1;
        this.target = firestoreSyncService;
        this.enabled = bl;
        this.userId = firebaseUser;
        this.callback = syncCallback;
    }
}
