/*
 * Sends a dialog button press to one of three static handlers on EmailTrackingSetupActivity,
 * chosen by the type fixed at construction, so one class can serve several dialogs.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;

public final class EmailTrackingClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final EmailTrackingSetupActivity activity;

    public EmailTrackingClickListener(EmailTrackingSetupActivity emailTrackingSetupActivity, int type) {
        this.type = type;
        this.activity = emailTrackingSetupActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.type;
        EmailTrackingSetupActivity emailTrackingSetupActivity = this.activity;
        // Type 0 goes to the setup handler and type 1 to the sign-out handler, with the dialog and
        // the pressed button passed through.
        switch (i2) {
            case 0:
                EmailTrackingSetupActivity.onSetupDialogClick(emailTrackingSetupActivity, dialogInterface, i);
                return;
            case 1:
                EmailTrackingSetupActivity.onSignOutDialogClick(emailTrackingSetupActivity, dialogInterface, i);
                return;
            // Any other type, including negatives, falls through to the dismiss handler.
            default:
                EmailTrackingSetupActivity.onDismissDialogClick(emailTrackingSetupActivity, dialogInterface, i);
                return;
        }
    }
}
