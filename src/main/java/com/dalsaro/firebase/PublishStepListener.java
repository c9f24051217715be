/*
 * Acts as either a success listener or a continuation in the publish and sync flows. It has three
 * untyped slots whose meaning depends on kind. As a listener, kind 0 reports a finished disable,
 * kind 2 handles a dashboard status snapshot, and any other kind reports a sync write. As a
 * continuation, it always finishes the publish, whatever the kind.
 */
package com.dalsaro.firebase;

import android.content.Context;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

public final class PublishStepListener implements OnSuccessListener, Continuation {
    public final Object target;
    public final int kind;
    public final Object callback;
    public final Object extra;

    @Override
    public void onSuccess(Object object) {
        switch (this.kind) {
            case 0: {
                Void void_ = (Void)object;
                AndroidMonthlySummaryService.onDisableSucceeded((Context)this.target, (AndroidMonthlySummaryService.FirebaseSession)this.callback, (AndroidMonthlySummaryService.Callback)this.extra, void_);
                return;
            }
            case 2: {
                DocumentSnapshot documentSnapshot = (DocumentSnapshot)object;
                AndroidMonthlySummaryService.handleDashboardStatus((Context)this.target, (AndroidMonthlySummaryService.StatusCallback)this.callback, (String)this.extra, documentSnapshot);
                return;
            }
        }
        // In this default branch, target is a FirestoreSyncService, callback a SyncCallback and
        // extra a String.
        Void void_ = (Void)object;
        FirestoreSyncService.onSyncWriteSuccess((FirestoreSyncService)this.target, (FirestoreSyncService.SyncCallback)this.callback, (String)this.extra, void_);
    }

    @Override
    public Object then(Task task) {
        // Here callback must hold a String and extra a PublishPreparation, so an instance used as
        // a Continuation has to be built with those types.
        AndroidMonthlySummaryService.PublishPreparation publishPreparation = (AndroidMonthlySummaryService.PublishPreparation)this.extra;
        return AndroidMonthlySummaryService.finishPublish((Context)this.target, (String)this.callback, publishPreparation, task);
    }

    /**
     * The parameter order is target, kind, callback, extra. Passing a slot in the wrong position
     * shows up only as a ClassCastException when the callback fires.
     */
    public PublishStepListener(Object object, int n, Object object2, Object object3) {
        this.kind = n;
        this.target = object;
        this.callback = object2;
        this.extra = object3;
    }
}
