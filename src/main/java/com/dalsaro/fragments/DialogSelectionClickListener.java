/*
 * Handles a choice made in a dialog by passing the owning fragment, a Serializable payload, the
 * dialog and the chosen position to a static handler picked by actionIndex.
 */
package com.dalsaro.fragments;

import com.dalsaro.databasemodel.Transfers;

public final class DialogSelectionClickListener implements android.content.DialogInterface.OnClickListener {
    public final int actionIndex;
    public final androidx.fragment.app.Fragment fragment;
    /**
     * Its runtime type must match the index: a String for 0, a CharSequence array for 1 and 2, and
     * a Transfers object for any other value; a wrong pairing throws on the cast in onClick.
     */
    public final java.io.Serializable data;

    public DialogSelectionClickListener(androidx.fragment.app.Fragment fragment, java.io.Serializable data, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
        this.data = data;
    }

    /**
     * The position i comes from DialogInterface and is passed on unchanged to the chosen handler.
     */
    @Override
    public final void onClick(android.content.DialogInterface dialogInterface, int i) {
        switch (actionIndex) {
            case 0:
                AttachExpenseToCBREFragment.attachExpenseSelected((AttachExpenseToCBREFragment) fragment, (String) data, dialogInterface, i);
                break;
            case 1:
                BillOverviewDetailFragment.onBillOptionSelected((BillOverviewDetailFragment) fragment, (CharSequence[]) data, dialogInterface, i);
                break;
            case 2:
                TransactionOverviewDetailFragment.onTransactionOptionSelected((TransactionOverviewDetailFragment) fragment, (CharSequence[]) data, dialogInterface, i);
                break;
            default:
                TransactionOverviewDetailFragment.onUnmapConfirmed((TransactionOverviewDetailFragment) fragment, (Transfers) data, dialogInterface, i);
                break;
        }
    }
}
