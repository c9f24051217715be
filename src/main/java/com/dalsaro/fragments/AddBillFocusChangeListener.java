/*
 * Handles focus changes on the add-bill form: indices 0 and 1 forward to AddBillFragment's amount
 * and bill-name handlers, and any other index may hide the soft keyboard.
 */
package com.dalsaro.fragments;

import android.widget.EditText;

public final class AddBillFocusChangeListener implements android.view.View.OnFocusChangeListener {
    public final int actionIndex;
    /**
     * Typed as Object because it holds an AddBillFragment for indices 0 and 1 but an EditText
     * array otherwise; a mismatch throws ClassCastException on the first focus change.
     */
    public final Object target;

    public AddBillFocusChangeListener(Object target, int actionIndex) {
        this.actionIndex = actionIndex;
        this.target = target;
    }

    @Override
    public final void onFocusChange(android.view.View view, boolean hasFocus) {
        switch (actionIndex) {
            case 0:
                AddBillFragment.onAmountFocusChange((AddBillFragment) target, view, hasFocus);
                break;
            case 1:
                AddBillFragment.onBillNameFocusChange((AddBillFragment) target, view, hasFocus);
                break;
            default:
                // Material's date fields (no public member): the keyboard goes once none of them has focus.
                for (EditText field : (EditText[]) target) if (field.hasFocus()) return;
                ((android.view.inputmethod.InputMethodManager) view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                break;
        }
    }
}
