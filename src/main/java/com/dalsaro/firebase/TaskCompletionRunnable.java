/*
 * A Runnable that performs one background user step, chosen by kind. Kind 0 loads the
 * monthly-summary input for a Context, passing a TaskCompletionSource. Any other value syncs the
 * user through FirestoreSyncService with a SyncCallback.
 */
package com.dalsaro.firebase;

import android.content.Context;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseUser;

public final class TaskCompletionRunnable implements Runnable {
    public final Object target;
    public final FirebaseUser user;
    /**
     * Holds a TaskCompletionSource for kind 0 and a SyncCallback for any other kind.
     */
    public final Object completionSource;
    public final int kind;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AndroidMonthlySummaryService.loadSummaryInputInBackground((Context)this.target, this.user, (TaskCompletionSource)this.completionSource);
                return;
            }
        }
        FirestoreSyncService.syncUserInBackground((FirestoreSyncService)this.target, this.user, (FirestoreSyncService.SyncCallback)this.completionSource);
    }

    public TaskCompletionRunnable(Object object, FirebaseUser firebaseUser, Object object2, int n) {
        this.kind = n;
        this.target = object;
        this.user = firebaseUser;
        this.completionSource = object2;
    }
}
