package com.dalsaro.fragments;

/**
 * Four bill-detail actions. Index 3 and any unknown value open the attach-receipt chooser, so a
 * bad index never reaches the delete handler.
 */
public final class BillOverviewClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    public final BillOverviewDetailFragment fragment;

    public BillOverviewClickListener(BillOverviewDetailFragment fragment, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            case 0:
                BillOverviewDetailFragment.onMarkPaidClick(fragment, view);
                break;
            case 1:
                BillOverviewDetailFragment.onEditBillClick(fragment, view);
                break;
            case 2:
                BillOverviewDetailFragment.onDeleteBillClick(fragment, view);
                break;
            default:
                BillOverviewDetailFragment.onAttachReceiptClick(fragment, view);
                break;
        }
    }
}
