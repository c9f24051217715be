/*
 * Forwards key events to AccountDetailsFragment: index 0 picks the account-name handler, and any
 * other index picks the account-number handler.
 */
package com.dalsaro.fragments;

public final class AccountDetailsKeyListener implements android.view.View.OnKeyListener {
    public final int actionIndex;
    public final AccountDetailsFragment fragment;

    public AccountDetailsKeyListener(AccountDetailsFragment fragment, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(android.view.View view, int i, android.view.KeyEvent keyEvent) {
        switch (actionIndex) {
            case 0:
                // The handler's boolean goes straight back to the view, so the handler decides
                // whether the key event counts as consumed.
                return AccountDetailsFragment.onAccountNameKey(fragment, view, i, keyEvent);
            default:
                return AccountDetailsFragment.onAccountNumberKey(fragment, view, i, keyEvent);
        }
    }
}
