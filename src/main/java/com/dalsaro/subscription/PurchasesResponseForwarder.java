/*
 * Adapts a Play Billing purchases-query callback into one static call on PlayPurchaseManager. The
 * constructor captures the manager, an int, the product type, an entitlement snapshot, an earlier
 * purchase list and a follow-up Runnable. When the query answers, all of these, plus the billing
 * result and the new list, go to postQueryResult.
 */
package com.dalsaro.subscription;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public final class PurchasesResponseForwarder implements PurchasesResponseListener {
    public final Runnable callback;
    public final EntitlementSnapshot snapshot;
    public final PlayPurchaseManager manager;
    public final int mBlocking;
    public final String productType;
    public final List purchases;

    public PurchasesResponseForwarder(PlayPurchaseManager purchaseManager, int count, String productType, EntitlementSnapshot runnable, List purchases, Runnable queue) {
        this.manager = purchaseManager;
        this.mBlocking = count;
        this.productType = productType;
        this.snapshot = runnable;
        this.purchases = purchases;
        this.callback = queue;
    }

    @Override // com.android.billingclient.api.PurchasesResponseListener
    public final void onQueryPurchasesResponse(BillingResult code, List list) {
        PlayPurchaseManager manager = this.manager;
        String productType = this.productType;
        EntitlementSnapshot snapshot = this.snapshot;
        int count = this.mBlocking;
        List purchases = this.purchases;
        // The argument order differs from the field order: the int comes first, and the two lists
        // come last, with the captured list before the one just returned.
        PlayPurchaseManager.postQueryResult(count, code, snapshot, manager, callback, productType, purchases, list);
    }
}
