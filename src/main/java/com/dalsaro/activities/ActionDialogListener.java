/*
 * Routes a dialog button click to one of seven static handlers on
 * UserSettingsActivity.SettingsFragment, picked by the type code given at construction. Each
 * handler receives the stored fragment, the dialog and the button index unchanged.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;

public final class ActionDialogListener implements DialogInterface.OnClickListener{
    public final UserSettingsActivity.SettingsFragment fragment;
    public final int type;

    public ActionDialogListener(UserSettingsActivity.SettingsFragment fragment, int type){
        this.type = type;
        this.fragment = fragment;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Types 0 to 5 each select a specific handler. Any other value, not only 6, goes to
        // openAppSettings.
        switch (type) {
            case 0: UserSettingsActivity.SettingsFragment.resetAppData(fragment, dialogInterface, i); break;
            case 1: UserSettingsActivity.SettingsFragment.openFirebaseSyncActivity(fragment, dialogInterface, i); break;
            case 2: UserSettingsActivity.SettingsFragment.onPrivateModeDisableDismissed(fragment, dialogInterface, i); break;
            case 3: UserSettingsActivity.SettingsFragment.grantNotificationPermission(fragment, dialogInterface, i); break;
            case 4: UserSettingsActivity.SettingsFragment.confirmServerReset(fragment, dialogInterface, i); break;
            case 5: UserSettingsActivity.SettingsFragment.declineInstaAlert(fragment, dialogInterface, i); break;
            default: UserSettingsActivity.SettingsFragment.openAppSettings(fragment, dialogInterface, i); break;
        }
    }
}
