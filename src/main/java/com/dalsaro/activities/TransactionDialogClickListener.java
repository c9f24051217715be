/*
 * Click listener for buttons inside TransactionListActivity dialogs. It keeps the activity and the
 * dialog and forwards both, with the clicked view, to the cancel-filter, confirm-delete or
 * apply-account handler chosen by type.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.view.View;

public final class TransactionDialogClickListener implements View.OnClickListener {
    public final TransactionListActivity activity;
    public final Dialog dialog;
    public final int type;

    public TransactionDialogClickListener(TransactionListActivity transactionListActivity, Dialog dialog, int i) {
        this.type = i;
        this.activity = transactionListActivity;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                TransactionListActivity.cancelFilterDialog(this.activity, this.dialog, view);
                return;
            case 1:
                TransactionListActivity.confirmDelete(this.activity, this.dialog, view);
                return;
            // Types 2 and above, and negatives, reach applyAccountSelection.
            default:
                TransactionListActivity.applyAccountSelection(this.activity, this.dialog, view);
                return;
        }
    }
}
