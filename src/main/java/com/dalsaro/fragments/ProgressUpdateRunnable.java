/*
 * Carries one deferred step for BudgetFragment or KhataListFragment: index 0 applies a monthly
 * progress result, 1 applies a Khata list snapshot, and any other index loads the Khata list with
 * a Context.
 */
package com.dalsaro.fragments;

public final class ProgressUpdateRunnable implements Runnable {
    public final int actionIndex;
    public final androidx.fragment.app.Fragment fragment;
    public final int value;
    /**
     * Holds a MonthlyProgressResult, a KhataListSnapshot or a Context, matching the index.
     */
    public final Object extra;

    public ProgressUpdateRunnable(androidx.fragment.app.Fragment fragment, int value, Object extra, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (actionIndex) {
            case 0:
                BudgetFragment.applyMonthlyProgress((BudgetFragment) fragment, value, (BudgetFragment.MonthlyProgressResult) extra);
                break;
            case 1:
                KhataListFragment.applyKhataListSnapshot((KhataListFragment) fragment, value, (KhataListFragment.KhataListSnapshot) extra);
                break;
            default:
                KhataListFragment.loadKhataList((KhataListFragment) fragment, (android.content.Context) extra, value);
                break;
        }
    }

    /**
     * Shortcut for the loading step: it fixes the index at 2 and stores the Context in extra,
     * where run casts it back.
     */
    public ProgressUpdateRunnable(KhataListFragment fragment, android.content.Context context, int value) {
        this.actionIndex = 2;
        this.fragment = fragment;
        this.extra = context;
        this.value = value;
    }
}
