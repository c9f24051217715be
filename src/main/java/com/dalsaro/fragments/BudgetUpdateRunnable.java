/*
 * Runs one of four BudgetFragment loads for a given Context and int value, picked by actionIndex:
 * 0 loads the budget summary, 1 the category budgets, 2 the monthly progress, and any other index
 * the budget history.
 */
package com.dalsaro.fragments;

public final class BudgetUpdateRunnable implements Runnable {
    public final int actionIndex;
    public final BudgetFragment fragment;
    public final android.content.Context context;
    /**
     * Passed unchanged as the last argument of whichever load runs.
     */
    public final int value;

    public BudgetUpdateRunnable(BudgetFragment fragment, android.content.Context context, int value, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
        this.context = context;
        this.value = value;
    }

    @Override
    public final void run() {
        // The load runs on whichever thread executes this Runnable.
        switch (actionIndex) {
            case 0:
                BudgetFragment.loadBudgetSummary(fragment, context, value);
                break;
            case 1:
                BudgetFragment.loadCategoryBudgets(fragment, context, value);
                break;
            case 2:
                BudgetFragment.loadMonthlyProgress(fragment, context, value);
                break;
            default:
                BudgetFragment.loadBudgetHistory(fragment, context, value);
                break;
        }
    }
}
