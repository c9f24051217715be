/*
 * Dispatches a click to a static handler on one of four fragments, passing the fragment, an extra
 * target object and the clicked view. The actionIndex picks the fragment class and how both fields
 * are cast.
 */
package com.dalsaro.fragments;

import android.widget.TextView;

public final class FragmentClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    public final androidx.fragment.app.Fragment fragment;
    /**
     * Its type must match the index: a float array for 0, a Dialog for 1, a TextView for 2 and a
     * Dialog for every other value; a mismatch throws ClassCastException on click.
     */
    public final Object target;

    public FragmentClickListener(androidx.fragment.app.Fragment fragment, Object target, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
        this.target = target;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            case 0:
                BudgetFragment.onSetBudgetClick((BudgetFragment) fragment, (float[]) target, view);
                break;
            case 1:
                CategoryPickerFragment.openReportPreferences((CategoryPickerFragment) fragment, (android.app.Dialog) target, view);
                break;
            case 2:
                CustomFileImportFragment.onImportFileClick((CustomFileImportFragment) fragment, (TextView) target, view);
                break;
            default:
                TransactionOverviewDetailFragment.onTransactionDialogViewClick((TransactionOverviewDetailFragment) fragment, (android.app.Dialog) target, view);
                break;
        }
    }
}
