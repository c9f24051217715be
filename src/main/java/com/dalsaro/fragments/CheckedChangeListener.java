/*
 * Forwards a compound button's checked-state changes: index 0 goes to BudgetFragment's budget
 * toggle handler, and index 1 goes to ExpensesFragment's expense filter handler.
 */
package com.dalsaro.fragments;

public final class CheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    public final int actionIndex;
    /**
     * The caller must pair the target's type with the index, or the cast in onCheckedChanged
     * throws ClassCastException.
     */
    public final Object target;

    public CheckedChangeListener(Object target, int actionIndex) {
        this.actionIndex = actionIndex;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(android.widget.CompoundButton compoundButton, boolean z) {
        switch (actionIndex) {
            case 0:
                BudgetFragment.onBudgetToggleChanged((BudgetFragment) target, compoundButton, z);
                break;
            case 1:
                ExpensesFragment.onExpenseFilterChanged((ExpensesFragment) target, compoundButton, z);
                break;
            default:
                // Chip's own checked-change lambda (no public member, and no screen passes this index).
                break;
        }
    }
}
