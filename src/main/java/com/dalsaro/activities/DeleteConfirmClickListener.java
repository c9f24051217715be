/*
 * Serves confirm buttons in several dialogs. It holds an owner, two untyped values, the dialog and
 * a type code, and on click passes them with the clicked view to a static handler. The owner is
 * usually an activity or fragment, but the default type uses it as a String for
 * Utils.handleDialogButtonClick. Each type fixes the runtime classes the fields must have. The
 * argument order given to the handler also varies by case, so the code that builds the listener
 * and the handler must agree for every type.
 */
package com.dalsaro.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalsaro.adapter.DialogTagsAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.fragments.BillOverviewDetailFragment;
import com.dalsaro.fragments.TransactionOverviewDetailFragment;
import com.dalsaro.util.Utils;
import com.google.android.material.textfield.TextInputLayout;

public final class DeleteConfirmClickListener implements View.OnClickListener{
    public final Object owner;
    public final Dialog dialog;
    public final Object firstValue;
    public final Object secondValue;
    public final int type;

    /**
     * Constructor for views passed as KeyEvent.Callback: callback becomes firstValue and callback1
     * becomes secondValue. Here the dialog sits between them in the parameter list, unlike the
     * general constructor, where it comes last.
     */
    public DeleteConfirmClickListener(TransactionOverviewDetailFragment owner, KeyEvent.Callback callback, Dialog dialog, KeyEvent.Callback callback1, int type) {
        this.type = type;
        this.owner = owner;
        this.firstValue = callback;
        this.dialog = dialog;
        this.secondValue = callback1;
    }

    public DeleteConfirmClickListener(Object owner, Object firstValue, Object secondValue, Dialog dialog, int type) {
        this.type = type;
        this.owner = owner;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0: Dialog tmp_dialog = dialog;
                    AddExpenseActivity.invokeTagsDialogItemClick28((AddExpenseActivity)owner,((DialogTagsAdapter)firstValue),((TextView) secondValue), tmp_dialog,view); break;
            case 1:  Dialog tmp_e = dialog;
                     TransactionListActivity.applyFilter((TransactionListActivity)owner,((CheckBox)firstValue),((DatabaseManager)secondValue),tmp_e,view); break;
            // Only this case casts dialog to the AppCompat AlertDialog, so type 2 must be built
            // with that class and not with a plain Dialog.
            case 2:   UserSettingsActivity.SettingsFragment.onAverageMonthsSaveClicked((UserSettingsActivity.SettingsFragment)owner,((TextInputLayout)firstValue), (EditText)secondValue, (AlertDialog) dialog,view); break;
            case 3:   UserSettingsActivity.SettingsFragment.confirmBackupOption((UserSettingsActivity.SettingsFragment)owner,((CheckBox)firstValue),((CheckBox) secondValue),dialog,view); break;
            case 4:  Dialog tmp_dialog4 = dialog;
                     BillOverviewDetailFragment.confirmDelete((BillOverviewDetailFragment)owner,((Activity)firstValue),((CheckBox)secondValue), tmp_dialog4,view); break;
            case 5:  Dialog tmp_dialog5 = dialog;
                     // The dialog is passed before the CheckBox here, the reverse of the order
                     // used for type 4.
                     TransactionOverviewDetailFragment.confirmDeleteTransaction((TransactionOverviewDetailFragment)owner,((Activity)firstValue),tmp_dialog5,((CheckBox)secondValue),view); break;
            case 6:  Dialog tmp_dialog6 = dialog;
                    TransactionOverviewDetailFragment.submitNewHashTag((TransactionOverviewDetailFragment)owner,((AutoCompleteTextView)firstValue),tmp_dialog6,(Activity)secondValue,view); break;
            default: Dialog tmp_dialog_final = dialog;
                     // In this case owner and secondValue are both Strings, and the handler
                     // receives no screen object.
                     Utils.handleDialogButtonClick(((String)owner),((DatabaseManager)firstValue),((String) secondValue),tmp_dialog_final,view); break;
        }
    }
}
