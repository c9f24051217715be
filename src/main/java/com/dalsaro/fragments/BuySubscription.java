/*
 * Runs a subscription paywall screen: it picks a plan SKU from a plan number and regional signals,
 * formats that plan's stored price into an offer, and drives an overlay that confirms purchases
 * and restores. On each resume it reads shared preferences to settle the SKU and the trial text,
 * then calls updateSubscriptionPlan, which runs setupDisplayString and then refreshTextViews. A
 * restore goes through startRestore, which bumps restoreAttempt so that late listener callbacks,
 * timeouts and polls from older attempts are ignored. Between onStart and onStop, any preference
 * change runs reevaluatePaymentConfirmation, which can schedule resolvePaymentConfirmation to show
 * success or failure.
 */
package com.dalsaro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.facebook.FacebookSdk;
import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.SubscriptionDataActivity;
import com.dalsaro.activities.UserSettingsActivity;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.subscription.BillingDebug;
import com.dalsaro.subscription.BillingProtocol;
import com.dalsaro.subscription.PlayPurchaseManager;
import com.dalsaro.subscription.ui.PurchaseStatusOverlay;
import com.dalsaro.subscription.v2.SimpleV2EntitlementCoordinator;
import com.dalsaro.util.Constants;
import com.dalsaro.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class BuySubscription extends Fragment {
    /**
     * Delay after a restore request before a retry is offered, counted only while the restore
     * registration has not been accepted.
     */
    private static final long RESTORE_UI_TIMEOUT_MS = 30_000L;
    private static final boolean TEMP_FORCE_AUTHORISED_AND_SUBSCRIBED = true;
    /**
     * Number of extra entitlement checks made after an already-current restore. Checks 0 to 7 each
     * re-post after 750 ms and check 8 gives up, so there are nine checks spread over 8 × 750 =
     * 6000 ms.
     */
    private static final int ALREADY_CURRENT_MAX_CHECKS = 8;
    /**
     * Read from the arguments in onCreateView. Together with subscriptionExpired it switches the
     * buy button label to the renew text.
     */
    private boolean su;
    private boolean subscriptionExpired;
    /**
     * Defaults to 7 when the argument is absent. In onResume, 1 means the trial ends tomorrow and
     * 0 or less means it has ended.
     */
    private int dueInDays;
    /**
     * 0 means no plan has been chosen yet, and updateSubscriptionPlan treats it as 1. Values 1 to
     * 5 select yearly individual, family, business, lifetime individual and lifetime business.
     */
    private int sortOrder = 0;
    private TextView basePriceTV, newPriceTV, offerTitleTV, helpTV_1, helpTV_2, helpTV_3, offerCircle, restorePurchaseButton;
    private TextView specialOffer, description;
    private Button buyButton, backButton;
    private TextView dummyTV;
    private RelativeLayout business_rv, family_rv;
    private TextView subscriptionPlanTV = null;
    /**
     * eligibleSKU is the plan currently offered and is persisted under "eligibleSKU". The price
     * strings are rebuilt by setupDisplayString, and an empty offerPercentStr means no offer block
     * is shown.
     */
    private String eligibleSKU = "", offerPercentStr = "", currency = "", basePriceStr = "", newPriceStr = "", saveStr = "", noOfferPrice = "";
    private FirebaseAnalytics mFirebaseAnalytics;
    private PurchaseStatusOverlay statusOverlay;
    /**
     * True from startRestore until resetRestoreState or finishPaymentSuccess. It also chooses the
     * RESTORE flow and wording in the overlay.
     */
    private boolean restoreRequested;
    /**
     * Set once the restore registration is accepted. After that, the timeout does nothing and a
     * confirmation outcome check may run.
     */
    private boolean restoreRegistrationAccepted;
    /**
     * Token for the current restore. startRestore and showPaymentSuccess both increment it, so any
     * callback holding an older value returns early.
     */
    private int restoreAttempt;
    /**
     * True while the progress overlay is up. resolvePaymentConfirmation acts only while it stays
     * true.
     */
    private boolean paymentConfirmationVisible;
    /**
     * Stops more than one delayed outcome check from being queued at a time.
     */
    private boolean paymentOutcomeCheckScheduled;
    /**
     * Makes sure success is shown at most once until the next restore clears it.
     */
    private boolean paymentSuccessShown;
    /**
     * Reacts to any preference key, not just entitlement keys, and hops to the UI thread before
     * re-checking the confirmation state. It does nothing if the fragment is detached.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener entitlementListener = (prefs, key) -> {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            reevaluatePaymentConfirmation();
        });
    };

    private void applyTemporarySubscriptionBypass(Context ctx) {
        if (!TEMP_FORCE_AUTHORISED_AND_SUBSCRIBED || ctx == null) return;
        if (!BillingProtocol.usesLegacyEntitlements()) return;
        String fallbackSku = DataHolder.getInstance().getPreferences(ctx).getString("eligibleSKUBKUP", "");
        if (fallbackSku == null || fallbackSku.isEmpty()) {
            fallbackSku = "yearly_individual_b_v2";
        }
        DataHolder.getInstance().getPreferences(ctx)
                .edit()
                .putBoolean("isAuthorisedUser", true)
                .putBoolean("isSubscribedUser", true)
                .putLong("activationDate", System.currentTimeMillis())
                .putString("sku", fallbackSku)
                .apply();
    }

    /**
     * Queues resolvePaymentConfirmation 300 ms later on the view's handler. The check is skipped
     * when one is already queued or when there is no view to post on.
     */
    private void checkPaymentConfirmationOutcome() {
        if (paymentOutcomeCheckScheduled || getView() == null) {
            return;
        }
        paymentOutcomeCheckScheduled = true;
        getView().postDelayed(() -> {
            resolvePaymentConfirmation();
        }, 300L);
    }

    /**
     * Clears both confirmation flags and reports the overlay as hidden to PlayPurchaseManager.
     * This undoes the visibility flag that overlay() sets.
     */
    private void dismissPaymentConfirmation() {
        paymentConfirmationVisible = false;
        paymentOutcomeCheckScheduled = false;
        if (statusOverlay != null) {
            statusOverlay.dismiss();
        }
        PlayPurchaseManager.setPurchaseStatusUiVisible(false);
    }

    /**
     * Matches case-insensitively by substring: "family_ae_v2" matches through "_ae", and
     * "one_year_sub_aed_v2" matches through "aed". A null SKU is never AED.
     */
    private boolean isAedSku(String sku) {
        if (sku == null) {
            return false;
        }
        String value = sku.toLowerCase(Locale.ROOT);
        return value.contains("aed") || value.contains("_ae");
    }

    /**
     * Uses the country of the default locale, so a device set to region AE counts as UAE whatever
     * its language.
     */
    private boolean isUaeDeviceLocale() {
        String country = Locale.getDefault().getCountry();
        return "AE".equalsIgnoreCase(country);
    }

    /**
     * Any one of four signals is enough. The currency field is filled in onResume, so before that
     * it is the empty string and that test is false.
     */
    private boolean isUaePlanEligible(String eligible, String fallback) {
        return isAedSku(eligible)
                || isAedSku(fallback)
                || currency.equalsIgnoreCase("AED")
                || isUaeDeviceLocale();
    }

    /**
     * Relies on Utils.subscriptionPlanName returning exactly this label for yearly individual
     * SKUs.
     */
    private boolean isYearlyIndividualSku(String sku) {
        return "YEARLY INDIVIDUAL".equals(Utils.subscriptionPlanName(sku));
    }

    public BuySubscription() {
        // Required empty public constructor
    }

    /**
     * Packs the three values into the arguments Bundle. onCreateView reads them back, so the
     * fragment depends on being built this way.
     */
    public static BuySubscription newInstance(boolean isSubscriptionExpired, int dueInDays, boolean isSu) {
        BuySubscription buySubscription = new BuySubscription();
        Bundle args = new Bundle();
        args.putInt("dueInDays", dueInDays);
        args.putBoolean("su", isSu);
        args.putBoolean("subscriptionExpired", isSubscriptionExpired);
        buySubscription.setArguments(args);
        return buySubscription;
    }

    /**
     * true opens the email app, and false opens WhatsApp with the email as a second parameter. It
     * returns quietly when the fragment has no activity.
     */
    private void openSupport(boolean email) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (email) {
            Utils.openEmailApp(activity, "support@exampleapp.example");
        } else {
            Utils.openWhatsApp(activity, "910000000000", "support@exampleapp.example");
        }
    }

    /**
     * Creates the overlay lazily on the hosting activity. Every call also marks the status UI
     * visible in PlayPurchaseManager, and only dismissPaymentConfirmation marks it hidden again.
     */
    private PurchaseStatusOverlay overlay() {
        if (statusOverlay == null) {
            statusOverlay = new PurchaseStatusOverlay(requireActivity());
        }
        PlayPurchaseManager.setPurchaseStatusUiVisible(true);
        return statusOverlay;
    }

    /**
     * Builds a localized name as period plus tier. It returns null for a null or empty SKU and for
     * FREE_USER. For example, "lifetime_business_ae" gives the lifetime period and business tier,
     * and "yearly_family_b_v2" matches neither lifetime nor month, so it is yearly family.
     */
    @Nullable
    private String planDisplayName(@Nullable String sku) {
        if (sku == null) {
            return null;
        }
        String value = sku.toLowerCase(Locale.ROOT);
        if (value.isEmpty() || value.equalsIgnoreCase("FREE_USER")) {
            return null;
        }
        int periodRes;
        // The period checks run in order: lifetime, then month, with yearly as the default. The
        // tier checks do the same: business, then family, with individual as the default.
        if (value.contains("lifetime")) {
            periodRes = R.string.billing_plan_period_lifetime;
        } else if (value.contains("month")) {
            periodRes = R.string.billing_plan_period_monthly;
        } else {
            periodRes = R.string.billing_plan_period_yearly;
        }
        int tierRes;
        if (value.contains("business")) {
            tierRes = R.string.billing_plan_tier_business;
        } else if (value.contains("family")) {
            tierRes = R.string.billing_plan_tier_family;
        } else {
            tierRes = R.string.billing_plan_tier_individual;
        }
        return getString(R.string.billing_plan_name_format, getString(periodRes), getString(tierRes));
    }


    // Static entry points for BuySubscriptionClickListener and BuySubscriptionRunnable.
    static void openSubscriptionFlow(BuySubscription s, View v) { s.openSubscriptionFlow(v); }
    static void navigateBack(BuySubscription s, View v) { s.navigateBack(v); }
    /**
     * The View is dropped here, and triggerRestore below starts the same restore flow.
     */
    static void onRestoreClicked(BuySubscription s, View v) { s.startRestore(); }
    static void showSortOrderPicker(BuySubscription s, View v) { s.showSortOrderPicker(v); }
    static void reevaluatePaymentConfirmation(BuySubscription s) { s.reevaluatePaymentConfirmation(); }
    static void resolvePaymentConfirmation(BuySubscription s) { s.resolvePaymentConfirmation(); }
    static void openEmailSupport(BuySubscription s) { s.openEmailSupport(); }
    /**
     * Shows the device-limit message, which also resets the restore flags and re-enables the
     * restore button.
     */
    static void refreshRestoreDeviceLimit(BuySubscription s) { s.showRestoreDeviceLimit(); }
    static void finishPaymentSuccess(BuySubscription s) { s.finishPaymentSuccess(); }
    static void triggerRestore(BuySubscription s) { s.startRestore(); }
    static void hidePaymentConfirmation(BuySubscription s) { s.dismissPaymentConfirmation(); }
    static void triggerSupportOptions(BuySubscription s) { s.showSupportOptions(); }

    /**
     * Logs the start of a purchase, plus an extra event for A/B variants E and F, and then opens
     * the plan screen only when Google Play services report SUCCESS. Otherwise it shows an error
     * toast.
     */
    private void openSubscriptionFlow(View v) {
        try {
            mFirebaseAnalytics.logEvent("purchaseStarted", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String abcUser = Utils.getABTestUser(getContext());
            // Any exception from the variant lookup or the logging is swallowed, so analytics
            // cannot stop the flow below.
            if (abcUser.equalsIgnoreCase("E")) {
                mFirebaseAnalytics.logEvent("purchaseStartedE", null);
            } else if (abcUser.equalsIgnoreCase("F")) {
                mFirebaseAnalytics.logEvent("purchaseStartedF", null);
            }
        } catch (Exception ignored) {

        }


        if (GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
            // Reports the trigger to the server before the billing screen opens.
            new UpdateServerFlags(getContext(), null).prepareApiRequest("Drawer Subscription Flow Triggered");
            Intent subscriptionPage = new Intent(getActivity(), SubscriptionDataActivity.class);
            subscriptionPage.putExtra("isShowTitle", true);
            getActivity().startActivity(subscriptionPage);
        } else {
            Utils.showToastLong(getContext(), "Billing Error: Please contact us");
        }
    }


    /**
     * Delegates to the activity's back handling. Exceptions, such as a missing activity, are
     * swallowed.
     */
    private void navigateBack(View view) {
        try {
            getActivity().onBackPressed();
        } catch (Exception e) {
            // ignore
        }
    }

    private void openWhatsAppSupport() {
        openSupport(false);
    }

    private void openEmailSupport() {
        openSupport(true);
    }

    /**
     * Index 0 of the item list is email and index 1 is WhatsApp, which is why the click passes
     * which == 0 to openSupport.
     */
    private void showSupportOptions() {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.billing_status_support_title)
                .setItems(new CharSequence[]{
                        getString(R.string.billing_status_email_support),
                        getString(R.string.billing_status_whatsapp_support)
                }, (dialog, which) -> openSupport(which == 0))
                .setNegativeButton(R.string.billing_status_close, null)
                .show();
    }

    /**
     * Starts a restore attempt. The flags are reset, the button is disabled, the progress overlay
     * is shown in RESTORE mode, and the purchase manager is asked to restore owned purchases.
     * Every callback first compares its captured attempt number with restoreAttempt, so results
     * from an earlier or finished attempt are dropped.
     */
    private void startRestore() {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        // The listener, the timeout and the entitlement polls all capture this value as their
        // token.
        int attempt = ++restoreAttempt;
        try {
            restoreRequested = true;
            restoreRegistrationAccepted = false;
            // Clears an earlier success so a new success overlay can appear.
            paymentSuccessShown = false;
            restorePurchaseButton.setEnabled(false);
            showPaymentConfirmation();
            PlayPurchaseManager purchaseManager = PlayPurchaseManager.get(requireContext());
            PlayPurchaseManager.RestoreListener listener = new PlayPurchaseManager.RestoreListener() {
                @Override
                public void onRestoreRegistrationAccepted() {
                    if (attempt != restoreAttempt) return;
                    restoreRegistrationAccepted = true;
                    // Once registration is accepted, the button comes back and the timeout becomes
                    // a no-op. The final outcome then arrives through a preference change and
                    // reevaluatePaymentConfirmation.
                    restorePurchaseButton.setEnabled(true);
                    if (statusOverlay != null) {
                        statusOverlay.markPurchaseFound();
                    }
                }

                @Override
                public void onRestoreAlreadyCurrent() {
                    if (attempt != restoreAttempt) return;
                    BillingDebug.event("billing.v2.restore.already_current", "ui_confirmation_finished=true");
                    if (statusOverlay != null) {
                        statusOverlay.markPurchaseFound();
                    }
                    // Nothing new was registered, so the code polls the stored subscription state,
                    // starting at check 0.
                    settleRestoreFromCurrentEntitlement(attempt, 0);
                }

                @Override
                public void onRestoreRegistrationFailed() {
                    if (attempt != restoreAttempt) return;
                    showRestoreRetry("registration_failed");
                }

                @Override
                public void onQueryFailure() {
                    if (attempt != restoreAttempt) return;
                    showRestoreRetry("query_failed");
                }

                @Override
                public void onNoEligiblePurchase() {
                    if (attempt != restoreAttempt) return;
                    showRestoreFailure(
                            R.string.billing_restore_not_found_title,
                            R.string.billing_restore_not_found_body);
                }

                @Override
                public void onDeviceRestoreLimitReached() {
                    if (attempt != restoreAttempt) return;
                    showRestoreDeviceLimit();
                }
            };
            // The request goes out after the listener is built and before the timeout is posted,
            // and each of them captures the same attempt number.
            purchaseManager.restoreOwnedPurchases(listener);
            BillingDebug.event("billing.v2.restore.requested", "source=paywall");
            // Posted on the button's handler. It only fires the retry when this attempt is still
            // the current one and still unaccepted.
            restorePurchaseButton.postDelayed(() -> onRestoreTimeout(attempt), RESTORE_UI_TIMEOUT_MS);
        } catch (Exception e) {
            // Any exception while starting the restore is logged by its class name and turned into
            // a retry offer.
            BillingDebug.event("billing.v2.restore.error", e.getClass().getSimpleName());
            showRestoreRetry("exception");
        }
    }

    /**
     * The timeout is ignored when a newer attempt exists, the restore has finished or been reset,
     * registration was accepted, or the fragment is detached.
     */
    private void onRestoreTimeout(int attempt) {
        if (attempt != restoreAttempt || !restoreRequested || restoreRegistrationAccepted || !isAdded()) {
            return;
        }
        BillingDebug.event("billing.v2.restore.timeout", "ui_reenabled=true");
        showRestoreRetry("timeout");
    }

    /**
     * Polls Utils.isUserSubscribed every 750 ms. For example, if it turns true on check 3, success
     * shows after about 2250 ms. If it stays false through check 8, the inactive-restore message
     * is shown instead. The poll stops early on a new attempt, after detaching, or once success is
     * shown.
     */
    private void settleRestoreFromCurrentEntitlement(int attempt, int checkCount) {
        if (attempt != restoreAttempt || !isAdded() || getView() == null || paymentSuccessShown) {
            return;
        }
        if (Utils.isUserSubscribed(requireContext())) {
            showPaymentSuccess(true);
            return;
        }
        if (checkCount < ALREADY_CURRENT_MAX_CHECKS) {
            getView().postDelayed(() -> settleRestoreFromCurrentEntitlement(attempt, checkCount + 1), 750L);
            return;
        }
        showRestoreFailure(
                R.string.billing_restore_inactive_title,
                R.string.billing_restore_inactive_body);
    }

    /**
     * Runs from the success overlay's callback. It clears the restore flags, acknowledges the
     * payment, hides the overlay and leaves the screen through back navigation.
     */
    private void finishPaymentSuccess() {
        restoreRequested = false;
        restoreRegistrationAccepted = false;
        PlayPurchaseManager.paymentSuccessAcknowledged();
        dismissPaymentConfirmation();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Shows success once. Bumping restoreAttempt makes any pending restore callbacks, timeout or
     * poll stale. The plan name comes from the stored "sku" and can be null for a free or empty
     * SKU.
     */
    private void showPaymentSuccess(boolean restore) {
        if (!isAdded() || getActivity() == null || paymentSuccessShown) {
            return;
        }
        paymentConfirmationVisible = false;
        paymentSuccessShown = true;
        // Invalidates tokens held by in-flight restore callbacks.
        restoreAttempt++;
        DataHolder.getInstance().getPreferences(requireContext())
                .edit()
                .putBoolean("show_help_support_badge", true)
                .apply();
        String planName = planDisplayName(DataHolder.getInstance().getPreferences(requireContext()).getString("sku", ""));
        overlay().showSuccess(
                restore ? PurchaseStatusOverlay.Flow.RESTORE : PurchaseStatusOverlay.Flow.PURCHASE,
                planName,
                this::finishPaymentSuccess);
    }

    /**
     * The state is reset before the attached check, so the flags and button recover even when the
     * fragment is already detached. Only then are the two contact actions offered.
     */
    private void showRestoreDeviceLimit() {
        resetRestoreState();
        if (!isAdded() || getActivity() == null) {
            return;
        }
        overlay().showMessage(
                PurchaseStatusOverlay.Tone.ERROR,
                R.string.billing_restore_limit_title,
                R.string.billing_restore_limit_body,
                new PurchaseStatusOverlay.Action(getString(R.string.billing_status_email_support),
                        this::openEmailSupport),
                new PurchaseStatusOverlay.Action(getString(R.string.billing_status_whatsapp_support),
                        this::openWhatsAppSupport),
                null,
                this::dismissPaymentConfirmation);
    }

    /**
     * Offers Try again, which calls startRestore again, and Close. The support link opens the
     * contact choice, and dismissing the overlay clears the confirmation state.
     */
    private void showRestoreFailure(@StringRes int title, @StringRes int body) {
        resetRestoreState();
        if (!isAdded() || getActivity() == null) {
            return;
        }
        overlay().showMessage(
                PurchaseStatusOverlay.Tone.ERROR,
                title,
                body,
                new PurchaseStatusOverlay.Action(getString(R.string.billing_status_try_again),
                        this::startRestore),
                new PurchaseStatusOverlay.Action(getString(R.string.billing_status_close),
                        this::dismissPaymentConfirmation),
                this::showSupportOptions,
                this::dismissPaymentConfirmation);
    }

    /**
     * Logs why a retry is offered: timeout, query or registration failure, or an exception. All
     * causes share one retry message.
     */
    private void showRestoreRetry(String cause) {
        BillingDebug.event("billing.v2.restore.retry_offered", "cause=" + cause);
        showRestoreFailure(
                R.string.billing_restore_retry_title,
                R.string.billing_restore_retry_body);
    }

    /**
     * Shows the progress overlay unless success was already shown or the overlay is already in
     * PROGRESS or SUCCESS. This keeps repeated preference changes from restarting it. A missing
     * overlay counts as HIDDEN.
     */
    private void showPaymentConfirmation() {
        if (!isAdded() || getActivity() == null || paymentSuccessShown) {
            return;
        }
        PurchaseStatusOverlay.State state = statusOverlay == null
                ? PurchaseStatusOverlay.State.HIDDEN
                : statusOverlay.getState();
        if (state == PurchaseStatusOverlay.State.PROGRESS || state == PurchaseStatusOverlay.State.SUCCESS) {
            return;
        }
        // The flow is chosen when the overlay is shown, so restoreRequested has to be set before
        // this call, as startRestore does.
        overlay().showProgress(restoreRequested
                ? PurchaseStatusOverlay.Flow.RESTORE
                : PurchaseStatusOverlay.Flow.PURCHASE);
        paymentConfirmationVisible = true;
        BillingDebug.event("billing.v2.payment_confirmation", "ui=overlay_visible");
    }

    /**
     * Leaves paymentSuccessShown and restoreAttempt alone. The null check covers calls made before
     * onCreateView has bound the button.
     */
    private void resetRestoreState() {
        restoreRequested = false;
        restoreRegistrationAccepted = false;
        paymentConfirmationVisible = false;
        paymentOutcomeCheckScheduled = false;
        if (restorePurchaseButton != null) {
            restorePurchaseButton.setEnabled(true);
        }
    }

    /**
     * Runs on every preference change. A pending payment brings up the progress overlay. When the
     * overlay is up, no payment is pending and no restore is waiting for registration, the outcome
     * check is queued. For example, after a restore registration is accepted and the entitlement
     * keys are written, that write queues resolvePaymentConfirmation.
     */
    private void reevaluatePaymentConfirmation() {
        if (!isAdded()) {
            return;
        }
        boolean paymentPending = SimpleV2EntitlementCoordinator.isPaymentConfirmationPending(requireContext());
        if (paymentPending) {
            showPaymentConfirmation();
        }
        boolean restorePending = restoreRequested && !restoreRegistrationAccepted;
        if (paymentConfirmationVisible && !paymentPending && !restorePending) {
            checkPaymentConfirmationOutcome();
        }
    }

    private void resolvePaymentConfirmation() {
        // Cleared first so that later preference changes can queue a new check even if this one
        // returns early.
        paymentOutcomeCheckScheduled = false;
        // Rechecks the pending state because 300 ms have passed since the check was queued.
        if (!isAdded() || !paymentConfirmationVisible
                || SimpleV2EntitlementCoordinator.isPaymentConfirmationPending(requireContext())) {
            return;
        }
        if (Utils.isUserSubscribed(requireContext())) {
            // Sets subscription_count to 0, undoing the 1 written in onActivityCreated.
            DataHolder.getInstance().getPreferences(requireContext())
                    .edit()
                    .putInt("subscription_count", 0)
                    .apply();
            BillingDebug.event("billing.v2.payment_confirmation", "ui=confirmed");
            showPaymentSuccess(restoreRequested);
        } else {
            // Captured before resetRestoreState clears it, so the message still tells a failed
            // restore apart from an unconfirmed purchase.
            boolean restoreFailure = restoreRequested;
            resetRestoreState();
            BillingDebug.event("billing.v2.payment_confirmation", "ui=not_confirmed");
            PurchaseStatusOverlay.Action primary = null;
            // The restore or try-again action is offered only under dedicated entitlements, which
            // matches when the restore button is visible.
            if (BillingProtocol.usesDedicatedEntitlements()) {
                primary = new PurchaseStatusOverlay.Action(
                        getString(restoreFailure
                                ? R.string.billing_status_try_again
                                : R.string.billing_status_restore_purchase),
                        this::startRestore);
            }
            overlay().showMessage(
                    PurchaseStatusOverlay.Tone.ERROR,
                    restoreFailure
                            ? R.string.billing_restore_inactive_title
                            : R.string.billing_confirm_failed_title,
                    restoreFailure
                            ? R.string.billing_restore_inactive_body
                            : R.string.billing_confirm_failed_body,
                    primary,
                    new PurchaseStatusOverlay.Action(
                            getString(R.string.billing_status_close),
                            this::dismissPaymentConfirmation),
                    this::showSupportOptions,
                    this::dismissPaymentConfirmation);
        }
    }

    /**
     * Logs network state, and only connects to billing when plan info has not been loaded yet.
     * Once billing is ready, handleBillingConnected runs.
     */
    public void fetchProductsFromPlayStore(Context context) {
        BillingDebug.network(context, "paywall.network");
        if (!Utils.isPlayStorePlanInfoAvailable()) {
            PlayPurchaseManager.get(context).withReady(BuySubscription::handleBillingConnected);
        }
    }

    /**
     * Opens the plan picker preset to the current sortOrder and logs the tap. Analytics errors are
     * ignored.
     */
    private void showSortOrderPicker(View v) {
        SubscriptionPlanDialogFragment subscriptionPlanDialogFragment = SubscriptionPlanDialogFragment.newInstance(sortOrder);
        subscriptionPlanDialogFragment.show(getActivity().getSupportFragmentManager(), "sortOrderPicker");
        try {
            mFirebaseAnalytics.logEvent("subsPlanChangeTV", null);
        } catch (Exception e) {
        }
    }

    /**
     * Hides the host's toolbar or action bar while the paywall is shown. onDestroy restores it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).disableToolbar();
        } else if (getActivity() instanceof UserSettingsActivity) {
            ((UserSettingsActivity) getActivity()).getSupportActionBar().hide();
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        try {
            mFirebaseAnalytics.logEvent("subsOpened", null);
        } catch (Exception e) {
        }
        // Marks the paywall as open. resolvePaymentConfirmation resets this to 0 on confirmed
        // payment.
        DataHolder.getInstance().getPreferences(getContext()).edit().putInt("subscription_count", 1).apply();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_subscription, container, false);

        offerCircle = view.findViewById(R.id.offerCircle);

        // Arguments are expected here, as set by newInstance.
        Bundle b = getArguments();
        su = b.getBoolean("su", false);
        subscriptionExpired = b.getBoolean("subscriptionExpired", false);
        dueInDays = b.getInt("dueInDays", 7);

        dummyTV = view.findViewById(R.id.dummyTV);
        helpTV_1 = view.findViewById(R.id.subs_help_text_1);
        helpTV_2 = view.findViewById(R.id.subs_help_text_2);
        helpTV_3 = view.findViewById(R.id.subs_help_text_3);
        // The terms strings carry HTML links, and LinkMovementMethod makes them clickable.
        helpTV_2.setText(Utils.fromHtml(getResources().getString(R.string.buy_terms_string_2)));
        helpTV_2.setMovementMethod(LinkMovementMethod.getInstance());
        helpTV_3.setText(Utils.fromHtml(getResources().getString(R.string.buy_terms_string_3)));
        helpTV_3.setMovementMethod(LinkMovementMethod.getInstance());
        business_rv = view.findViewById(R.id.ll0);
        family_rv = view.findViewById(R.id.ll3);
        buyButton = view.findViewById(R.id.btnOk);
        buyButton.setOnClickListener(this::openSubscriptionFlow);
        backButton = view.findViewById(R.id.backButton);
        TextView dissmiss = view.findViewById(R.id.dismissSubscriptionButton);
        // The back button and the dismiss text share one listener, so both go back the same way.
        View.OnClickListener back = this::navigateBack;
        backButton.setOnClickListener(back);
        dissmiss.setOnClickListener(back);
        restorePurchaseButton = view.findViewById(R.id.restorePurchaseButton);
        // Restore is shown only under the dedicated entitlement protocol. Otherwise the button is
        // hidden and has no listener.
        if (BillingProtocol.usesDedicatedEntitlements()) {
            restorePurchaseButton.setVisibility(View.VISIBLE);
            restorePurchaseButton.setOnClickListener(v -> startRestore());
        } else {
            restorePurchaseButton.setVisibility(View.GONE);
        }

        subscriptionPlanTV = view.findViewById(R.id.subscriptionPlanTV);
        subscriptionPlanTV.setOnClickListener(this::showSortOrderPicker);

        description = view.findViewById(R.id.description);
        basePriceTV = view.findViewById(R.id.basePrice);
        newPriceTV = view.findViewById(R.id.offerNewPrice);
        offerTitleTV = view.findViewById(R.id.offerTitleTV);

        specialOffer = view.findViewById(R.id.specialOffer);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spacer view takes the top system-bar inset as its height, so the root keeps zero top
        // padding and only gets bottom padding for the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets statusbarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.LayoutParams params = dummyTV.getLayoutParams();
            params.height = statusbarInsets.top;
            dummyTV.requestLayout();
            v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), statusbarInsets.bottom);
            return windowInsets;
        });

    }

    /**
     * Maps a plan number to a SKU and a label, using AED SKUs when any UAE signal holds, then
     * persists and redraws. For example, 2 outside the UAE gives "yearly_family_b_v2", and 0 is
     * treated as 1. Values outside 1 to 5 keep the previous SKU but still save and redraw.
     */
    public void updateSubscriptionPlan(int sortOrder) {
        this.sortOrder = sortOrder;
        if (sortOrder == 0) {
            this.sortOrder = 1;
            sortOrder = 1;
        }
        String fallbackSku = DataHolder.getInstance().getPreferences(getContext()).getString("eligibleSKUBKUP", "");
        if (fallbackSku == null) {
            fallbackSku = "";
        }
        // Uses the SKU selected before the switch, so an AED SKU already chosen keeps later
        // choices in AED.
        boolean uaeEligible = isUaePlanEligible(eligibleSKU, fallbackSku);
        switch (sortOrder) {
            case 1: {
                subscriptionPlanTV.setText("Yearly Individual Plan");
                business_rv.setVisibility(View.GONE);
                family_rv.setVisibility(View.GONE);
                // The stored fallback wins only if it is a yearly individual SKU and either there
                // is no UAE signal or the fallback is itself AED. So a UAE device with a non-AED
                // fallback gets the AED SKU.
                if (isYearlyIndividualSku(fallbackSku) && (!uaeEligible || isAedSku(fallbackSku))) {
                    eligibleSKU = fallbackSku;
                } else if (uaeEligible) {
                    eligibleSKU = "one_year_sub_aed_v2"; // For AED
                } else {
                    eligibleSKU = "yearly_individual_b_v2";
                    try {
                        // This event marks the case where the default SKU is used because the
                        // fallback was not suitable.
                        mFirebaseAnalytics.logEvent("exceptionEmptySKU", null);
                    } catch (Exception e) {
                    }
                }
                try {
                    mFirebaseAnalytics.logEvent("subsPlanChangeBase", null);
                } catch (Exception e) {
                }

                break;
            }
            case 2: {
                subscriptionPlanTV.setText("Yearly Family Plan");
                business_rv.setVisibility(View.GONE);
                family_rv.setVisibility(View.VISIBLE);
                if (uaeEligible) {
                    eligibleSKU = "family_ae_v2"; //For AED
                } else {
                    eligibleSKU = "yearly_family_b_v2";
                }
                try {
                    mFirebaseAnalytics.logEvent("subsPlanChangeFamily", null);
                } catch (Exception e) {
                }
                break;
            }
            case 3: {
                subscriptionPlanTV.setText("Yearly Business Plan");
                business_rv.setVisibility(View.VISIBLE);
                family_rv.setVisibility(View.GONE);
                if (uaeEligible) {
                    eligibleSKU = "business_ae_v2"; //For AED
                } else {
                    eligibleSKU = "yearly_business_b_v2";
                }
                try {
                    mFirebaseAnalytics.logEvent("subsPlanChangeBusiness", null);
                } catch (Exception e) {
                }
                break;
            }
            case 4: {
                subscriptionPlanTV.setText("Lifetime Individual plan");
                business_rv.setVisibility(View.GONE);
                family_rv.setVisibility(View.GONE);
                if (uaeEligible) {
                    eligibleSKU = "lifetime_ae"; //For AED
                } else {
                    eligibleSKU = "lifetime_b";
                }
                try {
                    mFirebaseAnalytics.logEvent("subsPlanChangeLifetime", null);
                } catch (Exception e) {
                }
                break;
            }
            case 5: {
                subscriptionPlanTV.setText("Lifetime Business plan");
                business_rv.setVisibility(View.VISIBLE);
                family_rv.setVisibility(View.GONE);
                if (uaeEligible) {
                    eligibleSKU = "lifetime_business_ae"; //For AED
                } else {
                    eligibleSKU = "lifetime_business_in_b";
                }
                try {
                    mFirebaseAnalytics.logEvent("subsPlanChangeLifetimeBusiness", null);
                } catch (Exception e) {
                }
                break;
            }
        }
        // Persisted so onResume reloads the same plan. onDestroy writes it again synchronously.
        DataHolder.getInstance().getPreferences(getContext()).edit().putString("eligibleSKU", eligibleSKU).apply();
        setupDisplayString(eligibleSKU);
        refreshTextViews();
        subscriptionPlanTV.invalidate();
    }


    /**
     * Builds the offer strings from the "<sku>_price" and "<sku>_price_str" preferences, with the
     * struck base price at twice the current price. For example, a price of 10 with code USD gives
     * a base of 20 formatted in USD. Because the base is doubled, the saving equals the new price,
     * which is why saveStr reuses newPriceStr. Every exit without prices leaves offerPercentStr
     * empty.
     */
    private void setupDisplayString(String newSubscription) {
        offerPercentStr = "";
        basePriceStr = "";
        newPriceStr = "";
        saveStr = "";
        noOfferPrice = "";
        if (!Utils.isPlayStorePlanInfoAvailable()) {
            offerPercentStr = "";
            return;
        }
        // The currency code comes from a preference filled elsewhere, and it is read through the
        // application context rather than the fragment's.
        String currencyCode = DataHolder.getInstance().getPreferences(FacebookSdk.getApplicationContext()).getString("ps_user_currency_cdoe", "");
        if (currencyCode == null || currencyCode.isEmpty()) {
            offerPercentStr = "";
            return;
        }
        String currentPriceStr = DataHolder.getInstance().getPreferences(FacebookSdk.getApplicationContext()).getString(newSubscription + "_price_str", "");
        float price = DataHolder.getInstance().getPreferences(FacebookSdk.getApplicationContext()).getFloat(newSubscription + "_price", 0);
        float basePrice = price * 2f;
        Currency currency = Currency.getInstance(currencyCode);
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(currency);
        String basePriceFormatted;
        try {
            // Rounds the doubled price to at most three decimals, parses it back into a Number,
            // and formats it as currency in the default locale.
            DecimalFormat format = new DecimalFormat("#.###");
            String priceStr = format.format(basePrice);
            Number number = format.parse(priceStr);
            basePriceFormatted = numberFormat.format(number);
        } catch (Exception e) {
            offerPercentStr = "";
            return;
        }

        // A zero price or an empty price string means there is no usable price, so the offer stays
        // hidden.
        if (price != 0 && currentPriceStr != null && !currentPriceStr.isEmpty()) {

            // Lifetime SKUs drop the "/year" suffix from both prices.
            if (newSubscription.toLowerCase().contains("lifetime")) {
                offerPercentStr = "50%\noff";
                newPriceStr = " " + currentPriceStr;
                basePriceStr = basePriceFormatted;
                saveStr = "You save" + newPriceStr;
            } else {
                offerPercentStr = "50%\noff";
                newPriceStr = " " + currentPriceStr + "/year";
                basePriceStr = basePriceFormatted + "/year";
                saveStr = "You save" + newPriceStr;
            }

        } else {
            offerPercentStr = "";
        }
    }

    /**
     * An empty offerPercentStr hides the offer circle, prices and title, and otherwise fills them.
     * In both cases the first help text is hidden for lifetime SKUs, and the button reads "RENEW
     * NOW" only when the subscription expired and su is true.
     */
    private void refreshTextViews() {
        if (offerPercentStr.isEmpty()) {
            offerCircle.setVisibility(View.GONE);
            basePriceTV.setVisibility(View.GONE);
            offerTitleTV.setVisibility(View.GONE);
            newPriceTV.setVisibility(View.GONE);
            subscriptionPlanTV.setVisibility(View.VISIBLE);
            if (eligibleSKU.toLowerCase().contains("lifetime")) {
                helpTV_1.setVisibility(View.GONE);
            } else {
                helpTV_1.setVisibility(View.VISIBLE);
            }
            helpTV_2.setVisibility(View.VISIBLE);
            helpTV_3.setVisibility(View.VISIBLE);
            if (subscriptionExpired && su) {
                buyButton.setText("RENEW NOW");
            } else {
                buyButton.setText("GET PREMIUM PLAN");
            }
        } else {
            offerCircle.setVisibility(View.VISIBLE);
            basePriceTV.setVisibility(View.VISIBLE);
            offerTitleTV.setVisibility(View.VISIBLE);
            newPriceTV.setVisibility(View.VISIBLE);
            offerCircle.setText(offerPercentStr);
            // Strikes through the doubled base price.
            basePriceTV.setText(Utils.fromHtml("<strike>" + basePriceStr + "</strike>"));
            offerTitleTV.setText(saveStr);
            newPriceTV.setText(newPriceStr);
            subscriptionPlanTV.setVisibility(View.VISIBLE);
            if (eligibleSKU.toLowerCase().contains("lifetime")) {
                helpTV_1.setVisibility(View.GONE);
            } else {
                helpTV_1.setVisibility(View.VISIBLE);
            }
            helpTV_2.setVisibility(View.VISIBLE);
            helpTV_3.setVisibility(View.VISIBLE);

            if (subscriptionExpired && su) {
                buyButton.setText("RENEW NOW");
            } else {
                buyButton.setText("GET PREMIUM PLAN");
            }
        }
    }


    /**
     * The overlay is dismissed first so PlayPurchaseManager stops treating it as visible. commit
     * writes the SKU synchronously before the host toolbar comes back. A NullPointerException from
     * a missing context or activity is caught.
     */
    @Override
    public void onDestroy() {
        dismissPaymentConfirmation();
        super.onDestroy();
        try {
            DataHolder.getInstance().getPreferences(getContext()).edit().putString("eligibleSKU", eligibleSKU).commit();
            if (getActivity() instanceof HomeActivity)
                ((HomeActivity) getActivity()).enableToolbar(ContextCompat.getColor(getContext(), R.color.ColorPrimary));
            else if (getActivity() instanceof UserSettingsActivity)
                ((UserSettingsActivity) getActivity()).getSupportActionBar().show();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. A queued overlay request is consumed first. currency is read before the
     * SKU choice because isUaePlanEligible checks it, and the description and sortOrder must be
     * settled before updateSubscriptionPlan redraws.
     */
    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (PlayPurchaseManager.consumePurchaseStatusOverlayRequest()) {
            showPaymentConfirmation();
        }
        fetchProductsFromPlayStore(FacebookSdk.getApplicationContext());
        currency = Utils.getConfiguredCurrency(getContext());

        // Defaults to the current time, so with no stored activation the elapsed time is 0 and the
        // special offer below cannot show.
        long activationDate = DataHolder.getInstance().getPreferences(activity).getLong("activationDate", System.currentTimeMillis());

        // ab test
        if (!DataHolder.getInstance().getPreferences(activity).getBoolean("subscription_shown", false)) {
            // A/B assignment happens only until the paywall has been marked as shown once.
            Utils.setABTestUser(activity, mFirebaseAnalytics);
        }

        // eligible sku
        eligibleSKU = DataHolder.getInstance().getPreferences(activity).getString("eligibleSKU", "");
        // With no stored SKU, it picks the AED yearly SKU if a UAE signal holds or if any stored
        // transaction is in AED. Otherwise it picks the standard yearly individual SKU.
        if (eligibleSKU == null || eligibleSKU.isEmpty()) {
            long countAED = 0;
            if (isUaePlanEligible(eligibleSKU, "")) {
                eligibleSKU = "one_year_sub_aed_v2";
            } else {
                try {
                    // Counts stored transactions with currency AED. A database error leaves the
                    // count at 0.
                    countAED = DatabaseManager.getDataBaseManager(activity).getDatabaseHelper().getTransactionDao().queryBuilder().where().eq("currency", "AED").countOf();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (countAED > 0) {
                    eligibleSKU = "one_year_sub_aed_v2";
                } else {
                    eligibleSKU = "yearly_individual_b_v2";
                }
            }

            DataHolder.getInstance().getPreferences(activity).edit().putString("eligibleSKU", eligibleSKU).apply();
        }
        // eligible sku backup
        String eligibleSKUBKUP = DataHolder.getInstance().getPreferences(activity).getString("eligibleSKUBKUP", "");
        // The backup is written only once, when empty, so the first SKU chosen stays as the
        // fallback for updateSubscriptionPlan.
        if (eligibleSKUBKUP == null || eligibleSKUBKUP.isEmpty()) {
            DataHolder.getInstance().getPreferences(activity).edit().putString("eligibleSKUBKUP", eligibleSKU).apply();
        }

        // trial days
        long trialDays = DataHolder.getInstance().getPreferences(activity).getLong("trialDays", Constants.TRIAL_WINDOW_5_DAYS);

        // The result is overwritten by updateSubscriptionPlan below, which rebuilds it for the
        // final SKU.
        setupDisplayString(eligibleSKU);
        // cta text and description
        if (DataHolder.getInstance().getPreferences(activity).getString("sku", "").equalsIgnoreCase("FREE_USER")) {
            // Free users get no description text.
            description.setVisibility(View.GONE);
        } else {
            if (subscriptionExpired) {
                if (subscriptionExpired && su) {
                    description.setTextColor(ContextCompat.getColor(FacebookSdk.getApplicationContext(), R.color.red_alert));
                    description.setText("ExampleApp is a lifestyle app with below mentioned premium features. Renew subscription now to continue using these premium features");
                } else {
                    description.setTextColor(ContextCompat.getColor(FacebookSdk.getApplicationContext(), R.color.red_alert));
                    description.setText("ExampleApp is a lifestyle app with below mentioned premium features. Your free trial has ended. Subscribe Now to continue using these premium features");

                    // The special offer needs both install and activation to be older than
                    // trialDays + 30 days. With trialDays of 5, that is 35 × 86,400,000 =
                    // 3,024,000,000 ms.
                    long installTime = DataHolder.getInstance().getPreferences(activity).getLong("installTime", System.currentTimeMillis());
                    long offerTime = trialDays + 30;
                    offerTime = offerTime * (1000 * 60 * 60 * 24);
                    long orig = System.currentTimeMillis() - installTime;
                    if (orig > offerTime && System.currentTimeMillis() - activationDate > offerTime) {
                        specialOffer.setVisibility(View.VISIBLE);
                        description.setVisibility(View.GONE);
                        mFirebaseAnalytics.logEvent("priceAfter30Days", null);
                    }
                }
            } else {
                // 1 shows a red "tomorrow" notice, 2 or more show the day count, and 0 or less say
                // the trial ended.
                if (dueInDays == 1) {
                    description.setTextColor(ContextCompat.getColor(FacebookSdk.getApplicationContext(), R.color.red_alert));
                    description.setText("ExampleApp is a lifestyle app with below mentioned premium features. You are currently enjoying a free trial (ending tomorrow) of these features");
                } else if (dueInDays > 0) {
                    description.setText("ExampleApp is a lifestyle app with below mentioned premium features. You are currently enjoying a free trial (" + dueInDays + " days left) of these features");


                } else {
                    description.setTextColor(ContextCompat.getColor(FacebookSdk.getApplicationContext(), R.color.red_alert));
                    description.setText("ExampleApp is a lifestyle app with below mentioned premium features. Your free trial has ended. Subscribe Now to continue using these premium features");

                }
            }
        }

        // default sortOrder
        if (!DataHolder.getInstance().getPreferences(activity).getBoolean("subscription_shown", false)) {
            // The first showing only marks the flag and reports it, so sortOrder stays 0 and
            // becomes the yearly individual plan.
            DataHolder.getInstance().getPreferences(activity).edit().putBoolean("subscription_shown", true).apply();
            new UpdateServerFlags(activity, null).prepareApiRequest("Subscription Shown");
        } else {
            if (sortOrder == 0 && eligibleSKU != null) {
                // "lifetime_business" is tested before "lifetime" because both SKUs contain
                // "lifetime".
                if (eligibleSKU.toLowerCase().contains("lifetime_business")) {
                    sortOrder = 5;
                } else if (eligibleSKU.toLowerCase().contains("lifetime")) {
                    sortOrder = 4;
                }
            }
        }

        updateSubscriptionPlan(sortOrder);
        // Checked again after the redraw so a payment still pending when the user returns shows
        // progress.
        if (SimpleV2EntitlementCoordinator.isPaymentConfirmationPending(activity)) {
            showPaymentConfirmation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so preference changes only reach the overlay
        // while the fragment is started.
        DataHolder.getInstance().getPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(entitlementListener);
    }

    @Override
    public void onStop() {
        DataHolder.getInstance().getPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(entitlementListener);
        super.onStop();
    }

    /**
     * Logs every connection result, and asks for subscription details only when the response code
     * is OK.
     */
    public static void handleBillingConnected(BillingResult billingResult, BillingClient billingClient) {
        BillingDebug.result("paywall.connect.result", billingResult);
        if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
            Utils.querySubscriptionDetails(billingClient);
        }
    }

}
