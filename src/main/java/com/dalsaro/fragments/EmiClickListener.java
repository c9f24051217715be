package com.dalsaro.fragments;

/**
 * Holds no fragment: both clicks land on views whose screens do nothing on click.
 */
public final class EmiClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;

    public EmiClickListener(int actionIndex) {
        this.actionIndex = actionIndex;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            case 0:
                // BudgetFragment's budget mode row is disabled and does nothing on click.
                break;
            default:
                // Like ConvertToEMIFragment.doNothing: the EMI screen's root takes the click and does nothing.
                break;
        }
    }
}
