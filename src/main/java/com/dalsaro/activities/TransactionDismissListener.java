package com.dalsaro.activities;

import android.content.DialogInterface;

/**
 * Holds no state. TransactionListActivity's hashtag dialog needs no work when it is dismissed.
 */
public final class TransactionDismissListener implements DialogInterface.OnDismissListener {
    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // TransactionListActivity does nothing when its hashtag dialog is dismissed.
    }
}
