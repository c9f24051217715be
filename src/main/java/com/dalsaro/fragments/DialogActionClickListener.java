package com.dalsaro.fragments;

import com.dalsaro.util.Utils;

/**
 * Dialog button clicks across several fragments and Utils. Indices 0 to 7 only dismiss the dialog;
 * 8 and above go to Utils, so each index must match the code that built the listener.
 */
public final class DialogActionClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    public final android.app.Dialog dialog;

    public DialogActionClickListener(android.app.Dialog dialog, int actionIndex) {
        this.actionIndex = actionIndex;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            case 2:
                dialog.dismiss();
                break;
            case 3:
                dialog.dismiss();
                break;
            case 4:
                dialog.dismiss();
                break;
            case 5:
                dialog.dismiss();
                break;
            case 6:
                dialog.dismiss();
                break;
            case 7:
                dialog.dismiss();
                break;
            case 8:
                Utils.onDialogPositiveClick(dialog, view);
                break;
            // Index 9 and every value outside 0 to 8 land on the generic negative handler.
            default:
                Utils.onDialogNegativeClick(dialog, view);
                break;
        }
    }
}
