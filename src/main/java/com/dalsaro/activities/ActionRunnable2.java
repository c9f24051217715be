/*
 * When run, calls one of three static SettingsFragment methods chosen by type: 0 and 1 pick
 * specific actions, and every other value shows the Drive connection error.
 */
package com.dalsaro.activities;

public final class ActionRunnable2 implements Runnable{
    public final int type;
    public final UserSettingsActivity.SettingsFragment fragment;

    public ActionRunnable2(UserSettingsActivity.SettingsFragment fragment, int type){
        this.type = type;
        this.fragment = fragment;
    }
    @Override
    public final void run() {
        switch (type) {
            case 0: UserSettingsActivity.SettingsFragment.turnOffWebAppNow(fragment);
                    break;
            case 1: UserSettingsActivity.SettingsFragment.openNotificationConsent(fragment);
                    break;
            default: UserSettingsActivity.SettingsFragment.showDriveConnectError(fragment);
                    break;
        }
    }
}
