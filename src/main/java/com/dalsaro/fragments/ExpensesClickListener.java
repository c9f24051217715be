/*
 * Sends a view click to one of ExpensesFragment's static handlers, chosen by the action index
 * fixed when the listener is built. One class thus serves every clickable view on the chart
 * screen, each view getting its own instance with its own index.
 */
package com.dalsaro.fragments;

import android.view.View;

/**
 * Click listener for the chart screen's views; the action index picks the ExpensesFragment handler.
 */
public final class ExpensesClickListener implements View.OnClickListener {
    public final ExpensesFragment fragment;
    public final int actionIndex;

    public ExpensesClickListener(ExpensesFragment fragment, int actionIndex) {
        this.fragment = fragment;
        this.actionIndex = actionIndex;
    }

    @Override
    public void onClick(View view) {
        // Indexes 0 to 10 each pick a named handler. Any other value, such as 11 or -1, falls to
        // the default and opens the transactions behind a bar total.
        switch (actionIndex) {
            case 0: ExpensesFragment.onListChartSelected(fragment, view); break;
            case 1: ExpensesFragment.openTransactionsFromBarLabel(fragment, view); break;
            case 2: ExpensesFragment.openTransactionsFromListTotal(fragment, view); break;
            case 3: ExpensesFragment.openTransactionsFromListLabel(fragment, view); break;
            case 4: ExpensesFragment.openTransactionsFromListIcon(fragment, view); break;
            case 5: ExpensesFragment.openTransactionsFromBarIcon(fragment, view); break;
            case 6: ExpensesFragment.onCashInFlowClicked(fragment, view); break;
            case 7: ExpensesFragment.onPieChartSelected(fragment, view); break;
            case 8: ExpensesFragment.onBarChartSelected(fragment, view); break;
            case 9: ExpensesFragment.showSubscriptionDialog(fragment, view); break;
            case 10: ExpensesFragment.openCategoryReportPreferences(fragment, view); break;
            default: ExpensesFragment.openTransactionsFromBarTotal(fragment, view); break;
        }
    }
}
