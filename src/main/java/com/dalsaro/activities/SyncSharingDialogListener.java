/*
 * Dialog button listener for SyncSharingActivity that sends the dialog and the pressed button
 * index to one of five static handlers chosen by type.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;

public final class SyncSharingDialogListener implements DialogInterface.OnClickListener {
    public final SyncSharingActivity activity;
    public final int type;

    public SyncSharingDialogListener(SyncSharingActivity activity, int i) {
        this.type = i;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // 0 is the support option, 1 the restore review, 2 disabling private mode and 3 the email
        // conflict disconnect; every other value switches account.
        switch (this.type) {
            case 0:
                SyncSharingActivity.onSupportOptionChosen(this.activity, dialogInterface, i);
                return;
            case 1:
                SyncSharingActivity.onRestoreSharingReviewClick(this.activity, dialogInterface, i);
                return;
            case 2:
                SyncSharingActivity.onDisablePrivateModeConfirmed(this.activity, dialogInterface, i);
                return;
            case 3:
                SyncSharingActivity.onEmailConflictDisconnect(this.activity, dialogInterface, i);
                return;
            default:
                SyncSharingActivity.onEmailConflictSwitchAccount(this.activity, dialogInterface, i);
                return;
        }
    }
}
