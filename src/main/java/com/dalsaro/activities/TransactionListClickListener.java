/*
 * Click listener for TransactionListActivity controls: search, month stepping, leaving bulk mode,
 * the floating button, the account selector, the date range pickers, the custom chip and the
 * filter. The type picks one of ten static handlers, and each receives the activity and the
 * clicked view.
 */
package com.dalsaro.activities;

import android.view.View;

public final class TransactionListClickListener implements View.OnClickListener {
    public final TransactionListActivity activity;
    public final int type;

    public TransactionListClickListener(TransactionListActivity transactionListActivity, int i) {
        this.type = i;
        this.activity = transactionListActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                TransactionListActivity.onSearchOpened(this.activity, view);
                return;
            case 1:
                // Cases 1 and 2 are a pair; swapping their selectors at construction would reverse
                // month navigation.
                TransactionListActivity.selectPreviousMonth(this.activity, view);
                return;
            case 2:
                TransactionListActivity.selectNextMonth(this.activity, view);
                return;
            case 3:
                TransactionListActivity.exitBulkMode(this.activity, view);
                return;
            case 4:
                TransactionListActivity.onFabClicked(this.activity, view);
                return;
            case 5:
                TransactionListActivity.openAccountSelector(this.activity, view);
                return;
            case 6:
                TransactionListActivity.pickFromDate(this.activity, view);
                return;
            case 7:
                TransactionListActivity.pickToDate(this.activity, view);
                return;
            case 8:
                TransactionListActivity.onCustomChipClicked(this.activity, view);
                return;
            // Types 9 and above, and negatives, open the filter dialog.
            default:
                TransactionListActivity.openFilterDialog(this.activity, view);
                return;
        }
    }
}
