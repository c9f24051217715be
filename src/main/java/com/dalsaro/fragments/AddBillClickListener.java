/*
 * Dispatches clicks on the add-bill screen to static AddBillFragment handlers by a fixed action
 * index: 0 saves, 1 due date, 2 category, 3 account, 5 repeat, and any value outside 0 to 5
 * cancels.
 */
package com.dalsaro.fragments;

public final class AddBillClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    public final AddBillFragment fragment;

    public AddBillClickListener(AddBillFragment fragment, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.view.View view) {
        // The index is set once in the constructor, so each instance serves one control, and
        // several controls need separate instances with their own indices.
        switch (actionIndex) {
            case 0:
                AddBillFragment.onSaveBillClick(fragment, view);
                break;
            case 1:
                AddBillFragment.onDueDateClick(fragment, view);
                break;
            case 2:
                AddBillFragment.onBillCategoryClick(fragment, view);
                break;
            case 3:
                AddBillFragment.onBillAccountClick(fragment, view);
                break;
            case 4:
                // AddBillFragment has no reminder control: a bill is only given its due date (case 1).
                break;
            case 5:
                AddBillFragment.onRepeatClick(fragment, view);
                break;
            default:
                AddBillFragment.onCancelBillClick(fragment, view);
                break;
        }
    }
}
