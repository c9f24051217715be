/*
 * Routes a click to one of two static CustomFileImportFragment handlers, handing each the stored
 * fragment, the dialog the listener was built with, and the clicked view.
 */
package com.dalsaro.fragments;

import android.app.Dialog;
import android.view.View;

public final class CustomFileImportClickListener implements View.OnClickListener {
    public final int action;
    public final CustomFileImportFragment fragment;
    public final Dialog dialog;

    public CustomFileImportClickListener(CustomFileImportFragment customFileImportFragment, Dialog dialog, int i) {
        this.action = i;
        this.fragment = customFileImportFragment;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only code 0 picks the primary handler; any other value, not just 1, picks the secondary
        // one.
        switch (action) {
            case 0:
                CustomFileImportFragment.onDialogPrimaryClick(fragment, dialog, view);
                return;
            default:
                CustomFileImportFragment.onDialogSecondaryClick(fragment, dialog, view);
                return;
        }
    }
}
