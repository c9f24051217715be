/*
 * Carries a manager, a source and a payload as untyped Objects and, when run, hands them to one of
 * two PlayPurchaseManager static handlers. One handler completes an activation sync with
 * preferences and a key; the other handles a purchases-updated callback with a billing result and
 * a list. Because the fields are Objects, one class serves both shapes, and the action code the
 * caller picks decides which casts apply.
 */
package com.dalsaro.subscription;

import android.content.SharedPreferences;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class ObjectTaskRunnable implements Runnable {
    public final Object payload;
    public final Object source;
    public final int action;
    public final Object manager;

    public ObjectTaskRunnable(Object manager, int action, Object source, Object payload) {
        this.action = action;
        this.manager = manager;
        this.source = source;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Action 0 expects PlayPurchaseManager, SharedPreferences and a String key; any other value
        // expects PlayPurchaseManager, BillingResult and a List. A mismatch surfaces as
        // ClassCastException.
        switch (this.action) {
            case 0:
                PlayPurchaseManager.onActivationSynced((PlayPurchaseManager) this.manager, (SharedPreferences) this.source, (String) this.payload);
                return;
            default:
                PlayPurchaseManager.onPurchasesUpdated((PlayPurchaseManager) this.manager, (BillingResult) this.source, (List) this.payload);
                return;
        }
    }
}
