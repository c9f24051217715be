/*
 * Completion listener for a Play services Task. It passes the finished task to
 * SyncSharingActivity: to the sign-in/sign-out handler for type 0 and to the abandon-account
 * handler for any other type. The task may have failed; the handler receives it either way.
 */
package com.dalsaro.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class SyncSharingTaskListener implements OnCompleteListener {
    public final SyncSharingActivity activity;
    public final int type;

    public SyncSharingTaskListener(SyncSharingActivity activity, int i) {
        this.type = i;
        this.activity = activity;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        switch (this.type) {
            case 0:
                SyncSharingActivity.onSignInSignOutComplete(this.activity, task);
                return;
            default:
                SyncSharingActivity.onAbandonAccountComplete(this.activity, task);
                return;
        }
    }
}
