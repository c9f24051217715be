/*
 * Stateless dialog button listener that holds only a selector and forwards the dialog and the
 * pressed button index to one of fourteen static handlers. Types 0 to 8 go to
 * UserSettingsActivity.SettingsFragment, and 9 upward go to TransactionOverviewDetailFragment. No
 * activity or fragment instance is kept, so the handlers can work only through the DialogInterface
 * they receive.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;

import com.dalsaro.fragments.TransactionOverviewDetailFragment;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the handler; it is fixed once built, so one instance always serves the same kind of
     * button.
     */
    public final int type;

    public SettingsDialogClickListener(int i) {
        this.type = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0:
                UserSettingsActivity.SettingsFragment.dismissDialogQuietly(dialogInterface, i);
                return;
            case 1:
                UserSettingsActivity.SettingsFragment.dismissResetDataDialog(dialogInterface, i);
                return;
            case 2:
                UserSettingsActivity.SettingsFragment.dismissFadeOutDialog(dialogInterface, i);
                return;
            case 3:
                UserSettingsActivity.SettingsFragment.dismissSettingsDialog(dialogInterface, i);
                return;
            case 4:
                UserSettingsActivity.SettingsFragment.dismissInstaAlertDialog(dialogInterface, i);
                return;
            case 5:
                UserSettingsActivity.SettingsFragment.dismissResetServerDialog(dialogInterface, i);
                return;
            case 6:
                UserSettingsActivity.SettingsFragment.dismissDriveRestoreDialog(dialogInterface, i);
                return;
            case 7:
                UserSettingsActivity.SettingsFragment.dismissDialogNoop(dialogInterface, i);
                return;
            case 8:
                UserSettingsActivity.SettingsFragment.closeDialog(dialogInterface, i);
                return;
            case 9:
                TransactionOverviewDetailFragment.dismissBusinessTagDialog(dialogInterface, i);
                return;
            case 10:
                TransactionOverviewDetailFragment.dismissAccountSelectionDialog(dialogInterface, i);
                return;
            case 11:
                TransactionOverviewDetailFragment.dismissHashTagDialog(dialogInterface, i);
                return;
            case 12:
                TransactionOverviewDetailFragment.dismissUnmapConfirmation(dialogInterface, i);
                return;
            // Reached for 13 and above and for any negative value, which makes the message-dialog
            // handler the catch-all.
            default:
                TransactionOverviewDetailFragment.dismissMessageDialog(dialogInterface, i);
                return;
        }
    }
}
