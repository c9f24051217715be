package com.dalsaro.fragments;

/**
 * Two-way dialog dispatcher: 0 routes to the positive handler, and anything else dismisses the
 * dialog as the detail screen's negative buttons do.
 */
public final class TransactionOverviewDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int actionIndex;
    public final TransactionOverviewDetailFragment fragment;

    public TransactionOverviewDialogClickListener(TransactionOverviewDetailFragment fragment, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialogInterface, int i) {
        switch (actionIndex) {
            case 0:
                TransactionOverviewDetailFragment.onTransactionDialogPositive(fragment, dialogInterface, i);
                break;
            default:
                dialogInterface.dismiss();
                break;
        }
    }
}
