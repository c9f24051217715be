package com.dalsaro.activities;

import android.content.DialogInterface;
import android.widget.AdapterView;

/**
 * Cancel callback for dialogs opened from the AddExpenseActivity$2 or $3 listeners. The listener
 * must be the class matching type, or the cast throws.
 */
public final class AddExpenseCancelListener implements DialogInterface.OnCancelListener{
    public final int type;
    public final AdapterView.OnItemSelectedListener listener;

    public AddExpenseCancelListener(AdapterView.OnItemSelectedListener listener, int type){
        this.type = type;
        this.listener = listener;
    }
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (type) {
            case 0:
                AddExpenseActivity$2.onDialogCancel((AddExpenseActivity$2) listener,dialogInterface);
                break;
            default:
                AddExpenseActivity$3.onDialogCancel((AddExpenseActivity$3) listener,dialogInterface);
                break;
        }
    }
}
