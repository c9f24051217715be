/*
 * Forwards each click, with its view, to one of six static AddExpenseActivity handlers picked by
 * the constructor's type code. Types 0 to 4 map one to one, and any other value goes to
 * invokeOnCreateClick11.
 */
package com.dalsaro.activities;

import android.view.View;

public final class AddExpenseClickListener implements View.OnClickListener{
    public final AddExpenseActivity activity;
    public final int type;

    public AddExpenseClickListener(AddExpenseActivity activity,int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0: AddExpenseActivity.invokeOnCreateClick(activity, view); break;
            case 1: AddExpenseActivity.dispatchToggleExtraDetails(activity, view); break;
            case 2: AddExpenseActivity.invokeOnCreateClick3(activity, view); break;
            case 3: AddExpenseActivity.handleViewClick(activity, view); break;
            case 4: AddExpenseActivity.handleViewClick2(activity, view); break;
            default: AddExpenseActivity.invokeOnCreateClick11(activity, view); break;
        }
    }
}
