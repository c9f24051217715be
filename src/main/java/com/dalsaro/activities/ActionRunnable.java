package com.dalsaro.activities;

/**
 * One Runnable type for many posted callbacks. Kind picks the handler, and target must be the
 * matching type or the cast throws ClassCastException.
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
            case 0: FirebaseSyncActivity$4.notifySuccess((FirebaseSyncActivity$4) target); break;
            case 1: FirebaseSyncActivity$8.notifySuccess((FirebaseSyncActivity$8) target); break;
            case 2: SplashActivity$3.runShowGoButton((SplashActivity$3) target); break;
            case 3: SplashActivity.RemindTask.advancePage((SplashActivity.RemindTask) target); break;
            case 4: SyncSharingActivity$3.notifySuccess((SyncSharingActivity$3) target); break;
            case 5: SyncSharingActivity$4.notifySuccess((SyncSharingActivity$4) target); break;
            case 6: SyncSharingActivity$5.notifySuccess((SyncSharingActivity$5) target); break;
            case 7: SyncSharingActivity$7.notifySuccess((SyncSharingActivity$7) target); break;
            case 8: UserSettingsActivity$SettingsFragment$5.notifySuccess((UserSettingsActivity$SettingsFragment$5) target); break;
            case 9: UserSettingsActivity$SettingsFragment$6.notifySuccess((UserSettingsActivity$SettingsFragment$6) target); break;
            case 10: WebAppActivity$2.runErrorStatus((WebAppActivity$2) target); break;
            case 11: WebAppActivity$4.runResponse((WebAppActivity$4) target); break;
            case 12: WebAppActivity$5.notifySuccess((WebAppActivity$5) target); break;
            case 13: WebAppActivity$9.notifySuccess((WebAppActivity$9) target); break;
            case 14: AddExpenseActivity.showErrorAndFinish((AddExpenseActivity) target); break;
            case 15: AutomatedTrackingActivity.notifySuccess((AutomatedTrackingActivity) target); break;
            case 16: SplashActivity.refreshSyncReticleState((SplashActivity) target); break;
            // Every kind outside 0 to 16 lands here, including 17, which SubscriptionDataActivity
            // uses for its preparation timeout.
            default: SubscriptionDataActivity.onPreparationTimeout((SubscriptionDataActivity) target); break;
        }
    }
}
