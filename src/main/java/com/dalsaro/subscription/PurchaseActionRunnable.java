/*
 * Wraps a PlayPurchaseManager and an int action code so that one of eight static manager
 * operations can be posted as a Runnable. The operations are a UI update, a backend entitlement
 * refresh, setting or clearing the payment-success-pending flag, and four forwards of restore
 * outcomes.
 */
package com.dalsaro.subscription;

public final class PurchaseActionRunnable implements Runnable {
    public final PlayPurchaseManager manager;
    public final int action;

    public PurchaseActionRunnable(PlayPurchaseManager runnable, int action) {
        this.action = action;
        this.manager = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Codes 0 to 6 are matched exactly. Any other value, including a negative one, falls
        // through to the device-limit restore forward.
        switch (this.action) {
            case 0:
                PlayPurchaseManager.runVisibleUiUpdate(this.manager);
                return;
            case 1:
                PlayPurchaseManager.onBackendEntitlementRefresh(this.manager);
                return;
            case 2:
                PlayPurchaseManager.markPaymentSuccessPendingLocked(this.manager);
                return;
            case 3:
                PlayPurchaseManager.clearPaymentSuccessPending(this.manager);
                return;
            case 4:
                PlayPurchaseManager.forwardRestoreRegistrationAccepted(this.manager);
                return;
            case 5:
                PlayPurchaseManager.forwardRestoreAlreadyCurrent(this.manager);
                return;
            case 6:
                PlayPurchaseManager.forwardRestoreRegistrationFailed(this.manager);
                return;
            default:
                PlayPurchaseManager.forwardRestoreDeviceLimit(this.manager);
                return;
        }
    }
}
