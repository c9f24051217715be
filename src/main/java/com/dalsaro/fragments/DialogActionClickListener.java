/*
 * Routes clicks on views inside a dialog to static handlers, each given the dialog and the clicked
 * view: indices 0 and 1 go to AccountDetailsFragment, 2 to BillOverviewDetailFragment, 3 to 5 to
 * BudgetFragment, 6 and 7 to TransactionOverviewDetailFragment, and 8 to the positive handler in
 * Utils.
 */
package com.dalsaro.fragments;

import com.dalsaro.util.Utils;

public final class DialogActionClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    /**
     * No fragment is held, so each handler works from the dialog and the clicked view alone.
     */
    public final android.app.Dialog dialog;

    public DialogActionClickListener(android.app.Dialog dialog, int actionIndex) {
        this.actionIndex = actionIndex;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            case 0:
                AccountDetailsFragment.onAccountDialogClick(dialog, view);
                break;
            case 1:
                AccountDetailsFragment.onAccountDialogCloseClick(dialog, view);
                break;
            case 2:
                BillOverviewDetailFragment.onBillDialogDismissClick(dialog, view);
                break;
            case 3:
                BudgetFragment.onBudgetDialogConfirmClick(dialog, view);
                break;
            case 4:
                BudgetFragment.onBudgetDialogCancelClick(dialog, view);
                break;
            case 5:
                BudgetFragment.onBudgetDialogCloseClick(dialog, view);
                break;
            case 6:
                TransactionOverviewDetailFragment.onTransactionDialogConfirmClick(dialog, view);
                break;
            case 7:
                TransactionOverviewDetailFragment.onTransactionDialogCancelClick(dialog, view);
                break;
            case 8:
                Utils.onDialogPositiveClick(dialog, view);
                break;
            default:
                // Index 9 and any value outside 0 to 8 land here, on the negative handler in
                // Utils.
                Utils.onDialogNegativeClick(dialog, view);
                break;
        }
    }
}
