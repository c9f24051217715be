package com.dalsaro.activities;

import android.content.DialogInterface;

import androidx.preference.SwitchPreferenceCompat;

/**
 * Button listener for the private mode dialog: type 0 confirms enabling it and any other type
 * declines. Both handlers receive the fragment, the SwitchPreferenceCompat the dialog belongs to,
 * the dialog and the pressed button index.
 */
public final class ChoiceDialogListener implements DialogInterface.OnClickListener{
    public final SwitchPreferenceCompat switchPreference;
    public final UserSettingsActivity.SettingsFragment fragment;
    public final int type;

    public ChoiceDialogListener(UserSettingsActivity.SettingsFragment fragment, SwitchPreferenceCompat switchPreference, int type){
        this.type = type;
        this.fragment = fragment;
        this.switchPreference = switchPreference;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only type 0 takes the confirm path. A listener built with any other number gets the
        // decline path.
        switch (type) {
            case 0:
                UserSettingsActivity.SettingsFragment.confirmPrivateModeEnable(fragment, switchPreference, dialogInterface, i);
                break;
            default:
                UserSettingsActivity.SettingsFragment.declinePrivateMode(fragment, switchPreference, dialogInterface, i);
                break;
        }
    }
}
