package com.dalsaro.fragments;

import android.view.View;
import android.widget.AdapterView;

/**
 * Row click on the chart lists: type 0 is the bar chart list, any other value the list chart.
 */
public final class ChartItemClickListener implements AdapterView.OnItemClickListener {
    public final ExpensesFragment fragment;
    public final int type;

    public ChartItemClickListener(ExpensesFragment fragment, int type) {
        this.fragment = fragment;
        this.type = type;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (type == 0) {
            ExpensesFragment.onBarChartItemClick(fragment, parent, view, position, id);
        } else {
            ExpensesFragment.onListChartItemClick(fragment, parent, view, position, id);
        }
    }
}
