/*
 * Runs one Play Billing checkout and then closes. onCreate registers as PlayPurchaseManager's
 * checkout listener and starts a 20-second timeout. startCheckout waits for the billing connection
 * and queries the product named by the eligibleSKU preference, and the reply is reposted on the
 * main handler. checkQueryResult, entered through handleQueryResult, validates the reply and
 * launches the purchase flow, whose outcome arrives in onPurchaseUpdate. The active() guard makes
 * late callbacks do nothing.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.dalsaro.R;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.subscription.BillingDebug;
import com.dalsaro.subscription.PlayPurchaseManager;
import com.dalsaro.util.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.List;

public class SubscriptionDataActivity extends AppCompatActivity implements PlayPurchaseManager.CheckoutListener {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * ActionRunnable kind 17 falls to its default case, onPreparationTimeout, so this calls
     * showErrorAndFinish if checkout has not launched within 20 s.
     */
    private final Runnable preparationTimeout = new ActionRunnable(this, 17);
    private PlayPurchaseManager manager;
    /**
     * Set just before the billing flow launches and saved in instance state, so a recreated
     * activity knows the purchase screen was already shown.
     */
    private boolean launched;

    /**
     * False once finish() was called or the activity is destroyed; the async callbacks check it
     * and return early then.
     */
    private boolean active() {
        return !isFinishing() && !isDestroyed();
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_subcription_data);
        manager = PlayPurchaseManager.get(this);
        manager.attachCheckout(this);
        launched = state != null && state.getBoolean("billing_launched", false);
        // A recreated activity whose flow was already launched neither queries nor launches again;
        // it asks the manager to refresh and closes.
        if (launched) {
            manager.refresh();
            manager.detachCheckout(this);
            finish();
            return;
        }
        // Posted before the async connection starts, so a connection or query that never answers
        // still ends the screen after 20 s.
        main.postDelayed(preparationTimeout, 20000);
        startCheckout();
    }

    private void finishOnDialogDismiss(DialogInterface dialog) {
        finish();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("billing_launched", launched);
        super.onSaveInstanceState(outState);
    }

    private void startCheckout() {
        BillingDebug.network(this, "checkout.network");
        manager.withReady((result, client) -> {
            if (!active()) return;
            BillingDebug.result("checkout.connect.result", result);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { showErrorAndFinish(R.string.billing_temporarily_unavailable); return; }
            SharedPreferences prefs = DataHolder.getInstance().getPreferences(this);
            String product = prefs.getString("eligibleSKU", "yearly_individual_b_v2");
            // A stored null or empty SKU falls back to yearly_individual_b_v2. A SKU starting with
            // lifetime is queried as a one-time in-app product, and any other SKU as a
            // subscription.
            if (product == null || product.isEmpty()) product = "yearly_individual_b_v2";
            String type = product.startsWith("lifetime") ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
            BillingDebug.event("checkout.query.start", "product=" + product + " type=" + type);
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product).setProductType(type).build())).build(),
                    new SubscriptionQueryCallback(this, type, client));
        });
    }

    public static void handleQueryResult(BillingClient client, BillingResult result,
                                  QueryProductDetailsResult details, SubscriptionDataActivity activity,
                                  String type) {
        activity.checkQueryResult(result, details, type, client);
    }

    private void checkQueryResult(BillingResult result, QueryProductDetailsResult details,
                                  String type, BillingClient client) {
        if (!active()) return;
        BillingDebug.products("checkout.query.result", result, details);
        List<ProductDetails> products = details.getProductDetailsList();
        // Only one product id was asked for, so exactly one product must come back; zero or
        // several are treated as unavailable.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || products.size() != 1) {
            showErrorAndFinish(R.string.billing_temporarily_unavailable);
            return;
        }
        ProductDetails detail = products.get(0);
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail);
        if (BillingClient.ProductType.SUBS.equals(type)) {
            List<ProductDetails.SubscriptionOfferDetails> offers =
                    detail.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                showErrorAndFinish(R.string.billing_temporarily_unavailable);
                return;
            }
            // Only the first offer's token is used, so the order of the offers decides which plan
            // is bought.
            params.setOfferToken(offers.get(0).getOfferToken());
        }
        // The timeout is cancelled only once launch is imminent; any earlier failure goes through
        // showErrorAndFinish, which also cancels it.
        main.removeCallbacks(preparationTimeout);
        launched = true;
        // The pending marker is recorded before launch and is cleared with launch_failed if the
        // launch does not return OK.
        manager.recordPendingCheckout();
        BillingDebug.event("checkout.launch.start", "type=" + type);
        BillingResult launch = client.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params.build())).build());
        BillingDebug.result("checkout.launch.result", launch);
        // A successful launch leaves the activity open; the result later arrives in
        // onPurchaseUpdate.
        if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            manager.clearPendingCheckout("launch_failed");
            if (launch.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                manager.refresh();
                showErrorAndFinish(R.string.billing_already_owned);
            }
            else showErrorAndFinish(R.string.billing_temporarily_unavailable);
        }
    }

    public static void postCheckoutResult(BillingClient client, BillingResult result,
                                   QueryProductDetailsResult details,
                                   SubscriptionDataActivity activity, String type) {
        activity.queueCheckoutResult(type, client, result, details);
    }

    private void queueCheckoutResult(String type, BillingClient client, BillingResult result,
                                     QueryProductDetailsResult details) {
        // Runs the CheckoutResultRunnable, built with kind 1, on the main looper rather than on
        // the thread that delivered the reply.
        main.post(new CheckoutResultRunnable(this, result, details, type, client, 1));
    }

    public static void onPreparationTimeout(SubscriptionDataActivity activity) {
        activity.showPreparationTimedOut();
    }

    private void showPreparationTimedOut() {
        showErrorAndFinish(R.string.billing_temporarily_unavailable);
    }

    private void showErrorAndFinish(int message) {
        // Returns if already finishing, so a late timeout and a real error cannot both show a
        // toast; the timeout is then cancelled so it cannot fire afterwards.
        if (!active()) return;
        main.removeCallbacks(preparationTimeout);
        Utils.showToastLong(this, getString(message));
        if (manager != null) manager.detachCheckout(this);
        finish();
    }

    @Override public void onPurchaseUpdate(BillingResult result, List<Purchase> purchases) {
        if (!active()) return;
        BillingDebug.result("checkout.purchasesUpdated", result);
        int code = result.getResponseCode();
        // OK with a null list drops to the last branch and is reported as purchase_error with the
        // payment-not-completed message.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            boolean pending = false;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) pending = true;
            }
            // A pending purchase only gets a toast; its checkout marker is not cleared on this
            // branch, and the screen still closes below.
            if (pending) {
                BillingDebug.event("checkout.pending", "return_to_paywall=true");
                Utils.showToastLong(this, getString(R.string.billing_payment_pending));
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            manager.clearPendingCheckout("cancelled");
            FirebaseAnalytics.getInstance(this).logEvent("purchaseCancelledGP", null);
        } else {
            manager.clearPendingCheckout("purchase_error");
            FirebaseAnalytics.getInstance(this).logEvent("purchaseErroredGP", null);
            Utils.showToastLong(this, code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                    ? getString(R.string.billing_already_owned)
                    : getString(R.string.billing_payment_not_completed));
        }
        manager.detachCheckout(this);
        finish();
    }

    @Override public void onDestroy() {
        // Clears the timeout and any queued checkout result so neither runs on a destroyed
        // activity.
        main.removeCallbacksAndMessages(null);
        if (manager != null) manager.detachCheckout(this);
        super.onDestroy();
    }
}
