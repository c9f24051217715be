/*
 * Carries a per-item completion in two unrelated flows. As a Firestore success listener, it
 * reports that one element of a list upload was written. As a Play Billing acknowledge listener,
 * it forwards the BillingResult to PlayPurchaseManager.postAcknowledgeResult. The first
 * constructor takes the kind from the caller and stores a sync callback, an int position, the list
 * and the item. The second fixes kind at 7 and reuses the same fields for a manager, a String, an
 * int and a Purchase. Each callback casts the fields back to the types its path expects.
 */
package com.dalsaro.firebase;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.subscription.PlayPurchaseManager;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.Serializable;
import java.util.List;

public final class PurchaseAcknowledgeListener implements OnSuccessListener, AcknowledgePurchaseResponseListener {
    public final int kind;
    public final Object target;
    /**
     * The int given at construction, passed to each upload handler alongside the list and to
     * postAcknowledgeResult ahead of the billing result.
     */
    public final int index;
    public final Object items;
    /**
     * Declared as Object. The upload constructor accepts any Serializable, and each branch casts
     * it to its entity type, or to String for kind 2.
     */
    public final Object payload;

    @Override
    public void onSuccess(Object object) {
        int n = this.kind;
        // The Void cast runs before the switch, so it applies to every upload kind alike.
        Void void_ = (Void)object;
        switch (n) {
            case 0: {
                List list = (List)this.items;
                FirestoreSyncService.onCategoryUploaded((FirestoreSyncService.SyncCallback)this.target, this.index, list, (Category)this.payload, void_);
                return;
            }
            case 1: {
                List list = (List)this.items;
                FirestoreSyncService.onAccountUploaded((FirestoreSyncService.SyncCallback)this.target, this.index, list, (Accounts)this.payload, void_);
                return;
            }
            case 2: {
                // Kind 2 is the only upload kind whose payload is a String rather than an entity
                // object.
                FirestoreSyncService.SyncCallback syncCallback = (FirestoreSyncService.SyncCallback)this.target;
                List list = (List)this.items;
                String string = (String)this.payload;
                FirestoreSyncService.onEntryUploaded(syncCallback, this.index, list, string, void_);
                return;
            }
            case 3: {
                List list = (List)this.items;
                FirestoreSyncService.onCashInFlowUploaded((FirestoreSyncService.SyncCallback)this.target, this.index, list, (CashInFlow)this.payload, void_);
                return;
            }
            case 4: {
                List list = (List)this.items;
                FirestoreSyncService.onBillUploaded((FirestoreSyncService.SyncCallback)this.target, this.index, list, (Bills)this.payload, void_);
                return;
            }
            case 5: {
                List list = (List)this.items;
                FirestoreSyncService.onTransferUploaded((FirestoreSyncService.SyncCallback)this.target, this.index, list, (Transfers)this.payload, void_);
                return;
            }
        }
        // This is the default branch: kind 6, or any value outside 0 to 5, reports a transaction
        // upload.
        List list = (List)this.items;
        FirestoreSyncService.onTransactionUploaded((FirestoreSyncService.SyncCallback)this.target, this.index, list, (Transaction)this.payload, void_);
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Reads the fields filled by the billing constructor: payload as the Purchase, target as
        // the manager and items as the String.
        Purchase purchase = (Purchase)this.payload;
        PlayPurchaseManager playPurchaseManager = (PlayPurchaseManager)this.target;
        String string = (String)this.items;
        PlayPurchaseManager.postAcknowledgeResult(this.index, billingResult, purchase, playPurchaseManager, string);
    }

    /**
     * n is the item position and n2 the kind. Both are int, so swapping them still compiles but
     * routes to the wrong handler.
     */
    public PurchaseAcknowledgeListener(FirestoreSyncService.SyncCallback syncCallback, int n, List list, Serializable serializable, int n2) {
        this.kind = n2;
        this.target = syncCallback;
        this.index = n;
        this.items = list;
        this.payload = serializable;
    }

    public PurchaseAcknowledgeListener(PlayPurchaseManager playPurchaseManager, String string, int n, Purchase purchase) {
        this.kind = 7;
        this.target = playPurchaseManager;
        this.items = string;
        this.index = n;
        this.payload = purchase;
    }
}
