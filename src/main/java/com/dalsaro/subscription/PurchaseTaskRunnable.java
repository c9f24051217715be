package com.dalsaro.subscription;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public final class PurchaseTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int count;
    public final Object payload;

    public PurchaseTaskRunnable(com.android.billingclient.api.BillingClientStateListener runnable, int count, BillingResult resultCode) {
        this.kind = 0;
        this.target = runnable;
        this.count = count;
        this.payload = resultCode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // kind is fixed by the constructor used: 0 pairs target with a BillingClientStateListener
        // and a BillingResult, 1 with PlayPurchaseManager and a Purchase. The casts rely on that
        // pairing.
        switch (this.kind) {
            case 0:
                ((com.android.billingclient.api.BillingClientStateListener) this.target).onBillingSetupFinished((BillingResult) this.payload);
                return;
            default:
                PlayPurchaseManager.retryAcknowledge((PlayPurchaseManager) this.target, (Purchase) this.payload, this.count);
                return;
        }
    }

    public PurchaseTaskRunnable(PlayPurchaseManager runnable, Purchase purchase, int count) {
        this.kind = 1;
        this.target = runnable;
        this.payload = purchase;
        this.count = count;
    }
}
