/*
 * Click listener whose constructor decides the branch. The AccountsActivity constructor sets type
 * 0 and stores the form widgets plus the dialog. The ExpensesFragment constructor sets type 1 and
 * stores two views and four Strings. The same fields hold different kinds of values in each case,
 * so onClick casts them back and puts them into each handler's parameter order.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalsaro.fragments.ExpensesFragment;

public final class FormClickListener implements View.OnClickListener {
    /**
     * Holds the Dialog for type 0 but the last String argument for type 1, so its name does not
     * describe its content in the second case.
     */
    public final Object dialog;
    public final View firstView;
    public final Object fourthValue;
    public final Object nameField;
    public final Object owner;
    public final Object secondValue;
    public final View thirdView;
    public final int type;

    /**
     * Fields are filled in an order that differs from the parameter list; onClick puts them back
     * in order when it calls the showcase step.
     */
    public FormClickListener(ExpensesFragment expensesFragment, View view, String str, String str2, View view2, String str3, String str4) {
        this.type = 1;
        this.owner = expensesFragment;
        this.firstView = view;
        this.secondValue = str;
        this.nameField = str2;
        this.thirdView = view2;
        this.fourthValue = str3;
        this.dialog = str4;
    }

    public FormClickListener(AccountsActivity accountsActivity, Spinner spinner, EditText editText, Spinner spinner2, AutoCompleteTextView autoCompleteTextView, EditText editText2, Dialog dialog) {
        this.type = 0;
        this.owner = accountsActivity;
        this.firstView = spinner;
        this.nameField = editText;
        this.secondValue = spinner2;
        this.fourthValue = autoCompleteTextView;
        this.thirdView = editText2;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                Dialog dialog = (Dialog) this.dialog;
                AccountsActivity accountsActivity = (AccountsActivity) this.owner;
                Spinner spinner = (Spinner) this.firstView;
                Spinner spinner2 = (Spinner) this.secondValue;
                AutoCompleteTextView autoCompleteTextView3 = (AutoCompleteTextView) this.fourthValue;
                // Arguments come back in constructor order: spinner, first EditText, second
                // Spinner, AutoCompleteTextView, second EditText, dialog, then the clicked view.
                AccountsActivity.onSaveAccountClicked(accountsActivity, spinner, (EditText) this.nameField, spinner2, autoCompleteTextView3, (EditText) this.thirdView, dialog, view);
                return;
            // Trace for type 1: constructor arguments (f, v, "a", "b", v2, "c", "d") are stored as
            // secondValue a, nameField b, fourthValue c and dialog d, and the call below rebuilds
            // f, v, a, b, v2, c, d.
            default:
                ExpensesFragment expensesFragment = (ExpensesFragment) this.owner;
                View view4 = this.firstView;
                String str2 = (String) this.secondValue;
                String str3 = (String) this.nameField;
                String str = (String) this.fourthValue;
                String str4 = (String) this.dialog;
                View view2 = this.thirdView;
                ExpensesFragment.runShowcaseStep(expensesFragment, view4, str2, str3, view2, str, str4, view);
                return;
        }
    }
}
