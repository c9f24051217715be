/*
 * Routes a click to one of five static AccountsActivity handlers, chosen by the integer fixed at
 * construction, so one class can serve several buttons on the same screen. The activity reference
 * is passed on unchanged, together with the clicked view.
 */
package com.dalsaro.activities;

import android.view.View;

public final class AccountsClickListener implements View.OnClickListener {
    public final AccountsActivity activity;
    public final int type;

    public AccountsClickListener(AccountsActivity accountsActivity, int i) {
        this.type = i;
        this.activity = accountsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                AccountsActivity.onHowItWorksClicked(this.activity, view);
                return;
            case 1:
                AccountsActivity.onBackClicked(this.activity, view);
                return;
            case 2:
                AccountsActivity.onAddAccountClicked(this.activity, view);
                return;
            case 3:
                AccountsActivity.onFilterIconClicked(this.activity, view);
                return;
            // Any type other than 0 to 3, including a negative value, lands here, so the summary
            // handler is the fallback.
            default:
                AccountsActivity.onKhataSummaryClicked(this.activity, view);
                return;
        }
    }
}
