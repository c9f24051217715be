/*
 * Turns a click into one of four static BuySubscription handlers. The handler is chosen by an
 * action code fixed at construction, and it receives the stored BuySubscription and the clicked
 * view.
 */
package com.dalsaro.fragments;

import android.view.View;

public final class BuySubscriptionClickListener implements View.OnClickListener {
    public final int action;
    public final BuySubscription subscription;

    public BuySubscriptionClickListener(BuySubscription buySubscription, int i) {
        this.action = i;
        subscription = buySubscription;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (action) {
            case 0:
                BuySubscription.openSubscriptionFlow(subscription, view);
                return;
            case 1:
                BuySubscription.navigateBack(subscription, view);
                return;
            case 2:
                BuySubscription.onRestoreClicked(subscription, view);
                return;
            // Any code other than 0, 1 or 2, including a negative one, falls through to the
            // sort-order picker.
            default:
                BuySubscription.showSortOrderPicker(subscription, view);
                return;
        }
    }
}
