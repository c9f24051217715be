/*
 * Deferred action for SyncSharingActivity: when run, it calls one of three static methods with
 * only the activity, picked by type, so it can be posted to a handler or executor.
 */
package com.dalsaro.activities;

public final class SyncSharingRunnable implements Runnable {
    public final SyncSharingActivity activity;
    public final int type;

    public SyncSharingRunnable(SyncSharingActivity activity, int i) {
        this.type = i;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                SyncSharingActivity.continueAfterSignInMigrations(this.activity);
                return;
            case 1:
                SyncSharingActivity.invokeShowDataPreparationFailure(this.activity);
                return;
            default:
                SyncSharingActivity.invokeSyncCloudNow(this.activity);
                return;
        }
    }
}
