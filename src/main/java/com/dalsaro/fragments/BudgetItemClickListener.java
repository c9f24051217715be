package com.dalsaro.fragments;

/**
 * Stateless. Position and id come only from the onItemClick arguments.
 */
public final class BudgetItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public BudgetItemClickListener() {
    }

    @Override
    public final void onItemClick(android.widget.AdapterView adapterView, android.view.View view, int i, long j) {
        // BudgetFragment does nothing on a tap in its unset-category grid (only a long press acts).
    }
}
