/*
 * Holds five untyped values and an action code, and when run passes them positionally to one of
 * two static calls. Action 0 goes to PlayPurchaseManager.handleAcknowledgeResult; any other code
 * goes to LocalStore.i.
 */
package com.dalsaro.subscription;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.database.collection.ImmutableSortedSet;
import com.google.firebase.firestore.bundle.NamedQuery;
import com.google.firebase.firestore.local.LocalStore;
import com.google.firebase.firestore.local.TargetData;

public final class StoreActionRunnable implements Runnable {
    public final Object MyPurchasesUpdatedListener;
    public final Object detail;
    public final Object billingClient;
    public final int MyPurchasesResponseListener;
    public final Object payload;
    public final int actionLabel;

    /**
     * For action 0 the arguments map by position, not by parameter name: the first is the
     * PlayPurchaseManager, the second the BillingResult, the third the String detail, the int
     * becomes the first argument of handleAcknowledgeResult, and the fifth is the Purchase.
     */
    public StoreActionRunnable(Object billingResult, Object responseListener, Object retryCount, int delayMs, Object purchaseItems, int action) {
        this.actionLabel = action;
        this.MyPurchasesUpdatedListener = billingResult;
        this.billingClient = responseListener;
        this.detail = retryCount;
        this.MyPurchasesResponseListener = delayMs;
        this.payload = purchaseItems;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (actionLabel) {
            case 0:
                PlayPurchaseManager.handleAcknowledgeResult(
                        MyPurchasesResponseListener,
                        (BillingResult) billingClient,
                        (Purchase) payload,
                        (PlayPurchaseManager) MyPurchasesUpdatedListener,
                        (String) detail);
                return;
            default:
                // The same slots are reused here with different types, so the caller must build
                // the runnable with values that match these casts, or run throws
                // ClassCastException.
                LocalStore.i((LocalStore) MyPurchasesUpdatedListener, (NamedQuery) billingClient, (TargetData) detail, MyPurchasesResponseListener, (ImmutableSortedSet) payload);
        }
    }
}
