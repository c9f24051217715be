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
                TransactionOverviewDetailFragment.onChangeCategoryClick(fragment, view);
                break;
            case 3:
                TransactionOverviewDetailFragment.onSplitTransactionClick(fragment, view);
                break;
            case 4:
                TransactionOverviewDetailFragment.onAddNoteClick(fragment, view);
                break;
            case 5:
                TransactionOverviewDetailFragment.onAddTagClick(fragment, view);
                break;
            case 6:
                TransactionOverviewDetailFragment.onAttachReceiptClick(fragment, view);
                break;
            case 7:
                TransactionOverviewDetailFragment.onMarkTransferClick(fragment, view);
                break;
            case 8:
                TransactionOverviewDetailFragment.onConvertToEmiClick(fragment, view);
                break;
            case 9:
                TransactionOverviewDetailFragment.onShareTransactionClick(fragment, view);
                break;
            // Index 10 and any unlisted value, negatives included, open similar transactions.
            default:
                TransactionOverviewDetailFragment.onSimilarTransactionsClick(fragment, view);
                break;
        }
    }
}
