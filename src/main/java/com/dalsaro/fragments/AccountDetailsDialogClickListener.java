/*
 * Routes a dialog button press to one of two static handlers on AccountDetailsFragment, picked by
 * the index fixed at construction: 0 goes to the positive handler, and every other value,
 * negatives included, goes to the negative handler.
 */
package com.dalsaro.fragments;

public final class AccountDetailsDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int actionIndex;
    public final AccountDetailsFragment fragment;

    public AccountDetailsDialogClickListener(AccountDetailsFragment fragment, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialogInterface, int i) {
        switch (actionIndex) {
            case 0:
                AccountDetailsFragment.onAccountDialogPositive(fragment, dialogInterface, i);
                break;
            default:
                AccountDetailsFragment.onAccountDialogNegative(fragment, dialogInterface, i);
                break;
        }
    }
}
