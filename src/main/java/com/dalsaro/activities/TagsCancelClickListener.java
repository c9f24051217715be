/*
 * Passes the clicked view and a stored dialog to one of three AddExpenseActivity handlers. Type 0
 * goes to the tags dialog dismiss handler, type 1 to invokeOnCreateClick5, and any other type to
 * the delete cancel handler.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.view.View;

public final class TagsCancelClickListener implements View.OnClickListener{
    public final AddExpenseActivity activity;
    public final Dialog dialog;
    public final int type;

    public TagsCancelClickListener(AddExpenseActivity activity,Dialog dialog,int type){
        this.type = type;
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                AddExpenseActivity.invokeTagsDialogDismiss29(activity,dialog,view);
                break;
            case 1:
                AddExpenseActivity.invokeOnCreateClick5(activity,dialog,view);
                break;
            default: AddExpenseActivity.handleDeleteCancel(activity,dialog,view);
                break;
        }
    }

}
