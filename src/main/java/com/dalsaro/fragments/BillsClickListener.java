/*
 * Sends clicks on the bills screen to BillsFragment: index 0 adds a bill, 1 opens the filter, and
 * every other value, including negative or larger ones, opens sorting. Each instance holds one
 * fixed index, so each control needs its own listener.
 */
package com.dalsaro.fragments;

public final class BillsClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    public final BillsFragment fragment;

    public BillsClickListener(BillsFragment fragment, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            case 0:
                BillsFragment.onAddBillClick(fragment, view);
                break;
            case 1:
                BillsFragment.onBillsFilterClick(fragment, view);
                break;
            default:
                BillsFragment.onBillsSortClick(fragment, view);
                break;
        }
    }
}
