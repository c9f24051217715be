/*
 * Receives PlayPurchaseManager's ready signal with the connection result and billing client. Kind
 * 0 passes both to HomeActivity's Play Store result handler, and any other kind passes them to
 * BuySubscription's connected handler.
 */
package com.dalsaro.activities;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.dalsaro.fragments.BuySubscription;
import com.dalsaro.subscription.PlayPurchaseManager;

public final class PurchaseReadyListener implements PlayPurchaseManager.ReadyListener {
    public final int kind;

    public PurchaseReadyListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onReady(BillingResult result, BillingClient client) {
        switch (kind) {
            case 0: HomeActivity.handlePlayStoreResult(result, client); return;
            default: BuySubscription.handleBillingConnected(result, client); return;
        }
    }
}
