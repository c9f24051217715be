/*
 * Forwards a click to one of twelve static ConvertToEMIFragment handlers, passing the stored
 * fragment and the clicked view. The handler is chosen by an action code fixed when the listener
 * is built, so one class can back many different buttons.
 */
package com.dalsaro.fragments;

import android.view.View;

public final class ConvertToEMIClickListener implements View.OnClickListener {
    public final int action;
    public final ConvertToEMIFragment fragment;

    public ConvertToEMIClickListener(ConvertToEMIFragment convertToEMIFragment, int i) {
        this.action = i;
        fragment = convertToEMIFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Codes 0 to 10 map one-to-one to the cases below. The field is final, so a listener
        // cannot be pointed at another handler after it is created.
        switch (action) {
            case 0:
                ConvertToEMIFragment.selectThreeMonths(fragment, view);
                return;
            case 1:
                ConvertToEMIFragment.selectSixMonths(fragment, view);
                return;
            case 2:
                ConvertToEMIFragment.selectNineMonths(fragment, view);
                return;
            case 3:
                ConvertToEMIFragment.selectTwelveMonths(fragment, view);
                return;
            case 4:
                ConvertToEMIFragment.applyCustomMonths(fragment, view);
                return;
            case 5:
                ConvertToEMIFragment.saveSplit(fragment, view);
                return;
            case 6:
                ConvertToEMIFragment.onCancelClick(fragment, view);
                return;
            case 7:
                ConvertToEMIFragment.selectGroupSplit(fragment, view);
                return;
            case 8:
                ConvertToEMIFragment.selectTrxnSplit(fragment, view);
                return;
            case 9:
                ConvertToEMIFragment.selectEmiSplit(fragment, view);
                return;
            case 10:
                ConvertToEMIFragment.toggleOptions(fragment, view);
                return;
            // Every code outside 0 to 10, such as 11 or -1, opens the first EMI date picker
            // instead of being rejected.
            default:
                ConvertToEMIFragment.pickFirstEmiDate(fragment, view);
                return;
        }
    }
}
