/*
 * Runs one of two BudgetFragment steps for a single category, chosen by the constructor that built
 * it. The form taking a CategoryLoadResult applies a finished load, while the form taking a
 * Context starts loading the category's data.
 */
package com.dalsaro.fragments;

public final class BudgetCategoryLoadRunnable implements Runnable {
    public final int actionIndex;
    public final BudgetFragment fragment;
    public final int value;
    /**
     * Holds either the CategoryLoadResult or the Context, and run casts it according to
     * actionIndex; each constructor sets both fields together so they stay in step.
     */
    public final Object result;
    public final String categoryName;

    public BudgetCategoryLoadRunnable(BudgetFragment fragment, int value, BudgetFragment.CategoryLoadResult categoryLoadResult, String categoryName) {
        this.actionIndex = 0;
        this.fragment = fragment;
        this.value = value;
        this.result = categoryLoadResult;
        this.categoryName = categoryName;
    }

    @Override
    public final void run() {
        switch (actionIndex) {
            case 0:
                BudgetFragment.applyCategoryLoadResult(fragment, value, (BudgetFragment.CategoryLoadResult) result, categoryName);
                break;
            default:
                BudgetFragment.loadCategoryData(fragment, (android.content.Context) result, value, categoryName);
                break;
        }
    }

    public BudgetCategoryLoadRunnable(BudgetFragment fragment, android.content.Context context, int value, String categoryName) {
        this.actionIndex = 1;
        this.fragment = fragment;
        this.result = context;
        this.value = value;
        this.categoryName = categoryName;
    }
}
