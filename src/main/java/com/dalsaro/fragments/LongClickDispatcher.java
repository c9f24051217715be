/*
 * Sends a list item's long click to one of three static handlers, chosen by the type given at
 * construction, and passes the held fragment cast to the class that handler expects.
 */
package com.dalsaro.fragments;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

public final class LongClickDispatcher implements AdapterView.OnItemLongClickListener {

    public final int type;
    public final Fragment fragment;

    public LongClickDispatcher(Fragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Type 0 and type 1 go to ExpensesFragment handlers; every other value goes to
        // BudgetFragment, so the held fragment must match its type or the cast fails.
        switch (type) {
            case 0:
                return ExpensesFragment.onBarChartItemLongClick((ExpensesFragment) this.fragment, parent, view, position, id);
            case 1:
                return ExpensesFragment.onListChartItemLongClick((ExpensesFragment) this.fragment, parent, view, position, id);
            default:
                return BudgetFragment.onUnsetCategoryLongClick((BudgetFragment) this.fragment, parent, view, position, id);
        }
    }
}
