/*
 * Each helper turns a billing object into a text detail and hands it to event, so every trace line
 * reads as the event name, a space and the detail, all under one logcat tag.
 */
package com.dalsaro.subscription;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;

/** Billing trace lines in logcat: names an event and its details, and changes nothing. */
public final class BillingDebug {
    private static final String TAG = "BillingDebug";

    private BillingDebug() {
    }

    public static void event(String name, String detail) {
        // A null or empty detail logs the bare name with no trailing space.
        Log.d(TAG, detail == null || detail.isEmpty() ? name : name + " " + detail);
    }

    public static void result(String name, BillingResult result) {
        // A null result is logged as text instead of being dereferenced.
        event(name, result == null ? "result=null"
                : "code=" + result.getResponseCode() + " message=" + result.getDebugMessage());
    }

    // The purchase token is left out of the log.
    public static void purchase(String name, Purchase purchase) {
        event(name, purchase == null ? "purchase=null"
                : "products=" + purchase.getProducts() + " state=" + purchase.getPurchaseState()
                + " acknowledged=" + purchase.isAcknowledged() + " time=" + purchase.getPurchaseTime());
    }

    public static void products(String name, BillingResult result, QueryProductDetailsResult details) {
        // This writes two lines under the same name: the response code and message first, then how
        // many products were found and how many Play could not fetch.
        result(name, result);
        event(name, details == null ? "details=null"
                : "found=" + details.getProductDetailsList().size()
                + " unfetched=" + details.getUnfetchedProductList().size());
    }

    public static void network(Context context, String name) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, capabilities stays null and both
        // flags below log false.
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        event(name, "connected=" + (capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                + " validated=" + (capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)));
    }
}
