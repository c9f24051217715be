/*
 * Click listener that holds only a Dialog and serves buttons on several screens. On click it
 * passes the dialog and the clicked view to one of nine static handlers chosen by type. None of
 * them receives an activity, so they can act only through the dialog and the view.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.view.View;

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
                AccountsActivity.onCancelFilterClicked(this.dialog, view);
                return;
            case 1:
                HomeActivity.dismissRescanDialog(this.dialog, view);
                return;
            case 2:
                HomeActivity.dismissDialogOnClick(this.dialog, view);
                return;
            case 3:
                TransactionListActivity.dismissHashtagDialog(this.dialog, view);
                return;
            case 4:
                TransactionListActivity.dismissDeleteDialog(this.dialog, view);
                return;
            case 5:
                TransactionListActivity.dismissFilterDialog(this.dialog, view);
                return;
            case 6:
                TransactionListActivity.dismissExportDialog(this.dialog, view);
                return;
            case 7:
                WifiDirectActivity.dismissHelpDialog(this.dialog, view);
                return;
            // Types 8 and above, and negatives, go to the WifiDirect delete handler.
            default:
                WifiDirectActivity.dismissDeleteDialog(this.dialog, view);
                return;
        }
    }
}
