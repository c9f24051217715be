package com.dalsaro.activities;

import android.content.DialogInterface;

/**
 * Dialog button handler with no owner: it receives only the DialogInterface and the button index.
 * Every type (0 to 8 for the settings dialogs, 9 and above for the transaction detail dialogs)
 * dismisses the dialog.
 */
public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;

    public SettingsDialogClickListener(int i) {
        this.type = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The default branch handles 13 and every unlisted value. A new case needs an unused
        // number, or it will change what existing callers get.
        switch (this.type) {
            case 0:
                dialogInterface.dismiss();
                return;
            case 1:
                dialogInterface.dismiss();
                return;
            case 2:
                dialogInterface.dismiss();
                return;
            case 3:
                dialogInterface.dismiss();
                return;
            case 4:
                dialogInterface.dismiss();
                return;
            case 5:
                dialogInterface.dismiss();
                return;
            case 6:
                dialogInterface.dismiss();
                return;
            case 7:
                dialogInterface.dismiss();
                return;
            case 8:
                dialogInterface.dismiss();
                return;
            case 9:
                dialogInterface.dismiss();
                return;
            case 10:
                dialogInterface.dismiss();
                return;
            case 11:
                dialogInterface.dismiss();
                return;
            case 12:
                dialogInterface.dismiss();
                return;
            default:
                dialogInterface.dismiss();
                return;
        }
    }
}
