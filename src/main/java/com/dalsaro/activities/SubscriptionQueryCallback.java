/*
 * Serves as two unrelated callbacks, casting its three untyped fields according to which method
 * fires. For a currency item click they are the settings fragment, the dialog and the currency
 * strings. For a product-details reply they are the checkout activity, the product type and the
 * billing client.
 */
package com.dalsaro.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.dalsaro.interfaces.OnItemClickListener;

public final class SubscriptionQueryCallback implements ProductDetailsResponseListener, OnItemClickListener.OnItemClickCallback {
    public final Object owner;
    public final Object value;
    public final Object choices;

    public SubscriptionQueryCallback(Object owner, Object value, Object choices) {
        this.owner = owner;
        this.value = value;
        this.choices = choices;
    }

    @Override
    public void onItemClicked(View view, int position) {
        UserSettingsActivity.SettingsFragment.selectCurrencyFromList((UserSettingsActivity.SettingsFragment) owner, (AlertDialog) value, (String[]) choices, view, position);
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        // The reply is not checked here; it goes to postCheckoutResult, which reposts it to the
        // activity's main-thread handler.
        SubscriptionDataActivity.postCheckoutResult((BillingClient) choices, billingResult, productDetailsResult, (SubscriptionDataActivity) owner, (String) value);
    }
}
