/*
 * Carries a flag fixed when the dialog was built and passes it, with the dialog and button index,
 * to AddExpenseActivity. Type 0 goes to the pre-validation callback, and any other type goes to
 * the cancel handler.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;

public final class PreValidationClickListener implements DialogInterface.OnClickListener{
    public final int type;
    public final AddExpenseActivity activity;
    public final boolean flag;

    public PreValidationClickListener(AddExpenseActivity activity, boolean flag, int type) {
        this.type = type;
        this.activity = activity;
        this.flag = flag;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (type) {
            case 0:
                AddExpenseActivity.invokePreValidationCallback(activity,flag,dialog,which);
                break;
            default:
                AddExpenseActivity.handleValidationCancel(activity,flag,dialog,which);
                break;
        }
    }
}
