/*
 * Runs one of eight static BuySubscription routines on the stored BuySubscription, selected by an
 * action code set at construction, so this single class can be posted or scheduled for any of
 * them.
 */
package com.dalsaro.fragments;

public final class BuySubscriptionRunnable implements Runnable {
    public final int action;
    public final BuySubscription subscription;

    public BuySubscriptionRunnable(BuySubscription buySubscription, int i) {
        action = i;
        subscription = buySubscription;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The code is read on every run, but it is final, so a given instance runs the same
        // routine each time. Codes 0 to 6 map one-to-one to the cases below.
        switch (action) {
            case 0:
                BuySubscription.reevaluatePaymentConfirmation(subscription);
                return;
            case 1:
                BuySubscription.resolvePaymentConfirmation(subscription);
                return;
            case 2:
                BuySubscription.openEmailSupport(subscription);
                return;
            case 3:
                BuySubscription.refreshRestoreDeviceLimit(subscription);
                return;
            case 4:
                BuySubscription.finishPaymentSuccess(subscription);
                return;
            case 5:
                BuySubscription.triggerRestore(subscription);
                return;
            case 6:
                BuySubscription.hidePaymentConfirmation(subscription);
                return;
            // Every other code, such as 7, 8 or -1, triggers the support options.
            default:
                BuySubscription.triggerSupportOptions(subscription);
                return;
        }
    }
}
