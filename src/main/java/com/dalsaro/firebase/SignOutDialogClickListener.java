/*
 * Handles clicks on the two sign-out dialog choices by passing the selection array, dialog state
 * and clicked view to CloudSyncSignOutDialog. Kind 0 selects keep.
 */
package com.dalsaro.firebase;

import android.view.View;

public final class SignOutDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final boolean[] selectionStates;
    public final SignOutDialogRunnable dialogState;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                CloudSyncSignOutDialog.selectKeep(this.selectionStates, this.dialogState, view);
                return;
            }
        }
        // Every kind other than 0, for example 1, selects delete.
        CloudSyncSignOutDialog.selectDelete(this.selectionStates, this.dialogState, view);
    }

    public SignOutDialogClickListener(boolean[] blArray, SignOutDialogRunnable signOutDialogRunnable, int n) {
        this.kind = n;
        this.selectionStates = blArray;
        this.dialogState = signOutDialogRunnable;
    }
}
