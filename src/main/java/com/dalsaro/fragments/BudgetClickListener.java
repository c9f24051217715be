package com.dalsaro.fragments;

/**
 * Seven budget-screen actions. Indices 0 to 3 have no counterpart on BudgetFragment. Index 6 and
 * any value outside 0 to 5 open help.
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
                // BudgetFragment has no separate add control: budgets are set in its options dialog (index 5).
                break;
            case 1:
                // BudgetFragment has no separate edit control: budgets are updated in its options dialog (index 5).
                break;
            case 2:
                // BudgetFragment shows the current budget month only and has no month stepping.
                break;
            case 3:
                // BudgetFragment shows the current budget month only and has no month stepping.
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
