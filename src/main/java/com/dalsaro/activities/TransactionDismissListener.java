/*
 * Stateless dismiss listener that passes the closed dialog to TransactionListActivity's hashtag
 * dismissal handler.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;

public final class TransactionDismissListener implements DialogInterface.OnDismissListener {
    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        TransactionListActivity.onHashtagDialogDismissed(dialogInterface);
    }
}
