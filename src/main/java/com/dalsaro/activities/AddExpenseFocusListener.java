/*
 * Forwards focus changes from AddExpenseActivity fields to one of three static handlers, picked by
 * the type given at construction, passing the view and whether it just gained focus.
 */
package com.dalsaro.activities;

import android.view.View;

public final class AddExpenseFocusListener implements View.OnFocusChangeListener {
    public final AddExpenseActivity activity;
    public final int type;

    public AddExpenseFocusListener(AddExpenseActivity addExpenseActivity, int i) {
        this.type = i;
        this.activity = addExpenseActivity;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        switch (this.type) {
            case 0:
                AddExpenseActivity.dispatchExtraInfoTagsFocus(this.activity, view, z);
                return;
            case 1:
                AddExpenseActivity.handleAmountFocus(this.activity, view, z);
                return;
            // Every type other than 0 and 1 falls through to this handler.
            default:
                AddExpenseActivity.invokeOnCreateFocusChange9(this.activity, view, z);
                return;
        }
    }
}
