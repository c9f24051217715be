/*
 * Dismiss listener for two AddExpenseActivity dialogs. Type 0 passes the dismissed dialog to the
 * tags dialog handler, and any other type passes it to the move transaction dialog handler.
 * Dismiss fires however the dialog closes, not only from its buttons.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener{
    public final int type;
    public final AddExpenseActivity activity;

    public DialogDismissListener(AddExpenseActivity addExpenseActivity, int type) {
        this.type = type;
        this.activity = addExpenseActivity;
    }
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (type) {
            case 0:
                AddExpenseActivity.dispatchTagsDialogDismissed(activity,dialogInterface);
                break;
            default:
                AddExpenseActivity.invokeMoveTransactionDialogDismiss27(activity,dialogInterface);
                break;
        }
    }
}
