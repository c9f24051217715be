package com.dalsaro.activities;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel button of a dialog: every type dismisses it. 0 is the accounts filter cancel, 1 and 2 are
 * home dialogs, 3 to 6 are the hashtag, delete, filter and export dialogs, and 7 is Wi-Fi Direct
 * help. Any other value is the Wi-Fi Direct delete dialog.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int type;

    public DialogClickListener(Dialog dialog, int i) {
        this.type = i;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                this.dialog.dismiss();
                return;
            case 1:
                this.dialog.dismiss();
                return;
            case 2:
                this.dialog.dismiss();
                return;
            case 3:
                this.dialog.dismiss();
                return;
            case 4:
                this.dialog.dismiss();
                return;
            case 5:
                this.dialog.dismiss();
                return;
            case 6:
                this.dialog.dismiss();
                return;
            case 7:
                this.dialog.dismiss();
                return;
            default:
                this.dialog.dismiss();
                return;
        }
    }
}
