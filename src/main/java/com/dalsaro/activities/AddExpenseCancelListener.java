package com.dalsaro.activities;

import android.content.DialogInterface;
import android.widget.AdapterView;

/**
 * Cancel callback for a dialog that AddExpenseActivity's account spinner listeners no longer
 * open, so neither type has anything to undo.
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
                // AddExpenseActivity's account spinner listeners open no dialog to cancel.
                break;
            default:
                // AddExpenseActivity's account spinner listeners open no dialog to cancel.
                break;
        }
    }
}
