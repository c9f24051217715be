package com.dalsaro.fragments;

/**
 * Maps eleven transaction-detail actions to static handlers. Renumbering an existing case changes
 * what every view built with that index does.
 */
public final class TransactionOverviewClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    public final TransactionOverviewDetailFragment fragment;

    public TransactionOverviewClickListener(TransactionOverviewDetailFragment fragment, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            case 0:
                TransactionOverviewDetailFragment.onEditTransactionClick(fragment, view);
                break;
            case 1:
                TransactionOverviewDetailFragment.onDeleteTransactionClick(fragment, view);
                break;
            case 2:
                // TransactionOverviewDetailFragment has no change-category control.
                break;
            case 3:
                // TransactionOverviewDetailFragment has no split control other than the EMI split (8).
                break;
            case 4:
                // TransactionOverviewDetailFragment has no add-note control; notes are changed through edit (0).
                break;
            case 5:
                TransactionOverviewDetailFragment.onAddTagClick(fragment, view);
                break;
            case 6:
                TransactionOverviewDetailFragment.onAttachReceiptClick(fragment, view);
                break;
            case 7:
                // TransactionOverviewDetailFragment has no mark-as-transfer control.
                break;
            case 8:
                TransactionOverviewDetailFragment.onConvertToEmiClick(fragment, view);
                break;
            case 9:
                // TransactionOverviewDetailFragment has no share control.
                break;
            // Index 10 and any unlisted value, negatives included, open similar transactions.
            default:
                // TransactionOverviewDetailFragment has no similar-transactions control.
                break;
        }
    }
}
