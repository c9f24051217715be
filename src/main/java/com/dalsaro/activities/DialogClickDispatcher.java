/*
 * Dialog button listener whose target is an activity for types 0 and 1 and a plain Runnable for
 * every other type.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;

public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
    public final Object target;
    public final int type;

    public DialogClickDispatcher(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0:
                TransactionListActivity.openAppSettings((TransactionListActivity) this.target, dialogInterface, i);
                return;
            case 1:
                WebAppActivity.onConflictCancelled((WebAppActivity) this.target, dialogInterface, i);
                return;
            // The fallback ignores the dialog and the button index and simply runs the stored
            // Runnable, so any action can be attached to a button without a new class.
            default:
                ((Runnable) this.target).run();
                return;
        }
    }
}
