package com.dalsaro.fragments;

/**
 * Seven budget-screen actions. Indices 2 and 3 step the month back and forward. Index 6 and any
 * value outside 0 to 5 open help.
 */
public final class BudgetClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    public final BudgetFragment fragment;

    public BudgetClickListener(BudgetFragment fragment, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            case 0:
                BudgetFragment.onAddBudgetClick(fragment, view);
                break;
            case 1:
                BudgetFragment.onEditBudgetClick(fragment, view);
                break;
            case 2:
                BudgetFragment.onPreviousMonthClick(fragment, view);
                break;
            case 3:
                BudgetFragment.onNextMonthClick(fragment, view);
                break;
            case 4:
                BudgetFragment.onCategoryCountClick(fragment, view);
                break;
            case 5:
                BudgetFragment.onBudgetSettingsClick(fragment, view);
                break;
            default:
                BudgetFragment.onBudgetHelpClick(fragment, view);
                break;
        }
    }
}
