package com.dalsaro.activities;

/**
 * One Runnable type for many posted callbacks. Kind picks the handler, and target must be the
 * matching type or the cast throws ClassCastException. For kinds 0, 1, 5 to 7 and 10 to 13 the
 * target is the sync or summary callback itself, and its success step (the error step for 10) is
 * run again.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: ((com.dalsaro.firebase.FirestoreSyncService.SyncCallback) target).onSuccess(null); break;
            case 1: ((com.dalsaro.firebase.FirestoreSyncService.SyncCallback) target).onSuccess(null); break;
            case 2: SplashProgressThread.runShowGoButton((SplashProgressThread) target); break;
            case 3: SplashActivity.RemindTask.advancePage((SplashActivity.RemindTask) target); break;
            case 4: break; // SyncSharingActivity's sign-out dialog listener posts no success step.
            case 5: ((com.dalsaro.firebase.FirestoreSyncService.SyncCallback) target).onSuccess(null); break;
            case 6: ((com.dalsaro.firebase.FirestoreSyncService.SyncCallback) target).onSuccess(null); break;
            case 7: ((com.dalsaro.firebase.FirestoreSyncService.SyncCallback) target).onSuccess(null); break;
            case 8: WebAppTurnOffCallback.invokeShowTurnOffSuccessMessage((WebAppTurnOffCallback) target); break;
            case 9: WebAppStatusCallback.invokeRefreshWebAppPreference((WebAppStatusCallback) target); break;
            case 10: ((com.dalsaro.firebase.AndroidMonthlySummaryService.StatusCallback) target).onError(null); break;
            case 11: ((com.dalsaro.firebase.FirestoreSyncService.SyncCallback) target).onSuccess(null); break;
            case 12: ((com.dalsaro.firebase.AndroidMonthlySummaryService.Callback) target).onSuccess(null); break;
            case 13: ((com.dalsaro.firebase.FirestoreSyncService.SyncCallback) target).onSuccess(null); break;
            case 14: AddExpenseActivity.showErrorAndFinish((AddExpenseActivity) target); break;
            case 15: AutomatedTrackingActivity.notifySuccess((AutomatedTrackingActivity) target); break;
            case 16: SplashActivity.refreshSyncReticleState((SplashActivity) target); break;
            // Every kind outside 0 to 16 lands here, including 17, which SubscriptionDataActivity
            // uses for its preparation timeout.
            default: SubscriptionDataActivity.onPreparationTimeout((SubscriptionDataActivity) target); break;
        }
    }
}
