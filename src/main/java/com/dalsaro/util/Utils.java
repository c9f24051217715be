package com.dalsaro.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.dalsaro.R;
import com.dalsaro.activities.AccountsActivity;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.DeleteConfirmClickListener;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.SplashActivity;
import com.dalsaro.api.GetMerchant;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.api.UploadTransactionsToServerApi;
import com.dalsaro.api.UploadWebDeletedDataToServerApi;
import com.dalsaro.api.UploadWebReceiverServerApi;
import com.dalsaro.api.UploadWebTransactionsToServerApi;
import com.dalsaro.alarms.BackupAlarmService;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.databasemodel.Template;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.firebase.FirebaseRealtimeSyncScheduler;
import com.dalsaro.firebase.FirestoreSyncService;
import com.dalsaro.fragments.BudgetFragment;
import com.dalsaro.fragments.BuySubscription;
import com.dalsaro.fragments.DialogActionClickListener;
import com.dalsaro.sms.ParseTrialExpireDurationSmsService;
import com.dalsaro.subscription.PlayPurchaseManager;
import com.dalsaro.widget.MyWidgetProvider;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.github.mikephil.charting.data.Entry;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.maltaisn.icondialog.IconDialog;
import com.maltaisn.icondialog.IconDialogSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** App-wide helpers: formatting, month arithmetic, conversions between rows, hashtags, gates and dialogs. */
public final class Utils {
    private static final String TAG = "Utils";
    /**
     * Milliseconds in one day (86,400,000). The trial, the 90-day persona window and the weekly
     * backup check all count days with it, so a daylight-saving day is treated as exactly 24
     * hours.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Support mail address used by contactUs and by the help dialog; it is also the fallback when
     * the chat link cannot be opened.
     */
    private static final String SUPPORT_EMAIL = "support@help-desk.example";
    /**
     * Number placed in the wa.me link behind the help dialog's chat button.
     */
    private static final String SUPPORT_WHATSAPP = "910000000000";
    /**
     * Indexed 0-11 to match Calendar.MONTH. getMonth reads it directly, and getMonthIndex compares
     * only the first three letters of its input against these names.
     */
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /** Cash-in-hand row types (CASHINFLOW_TB). */
    private static final List<String> CIH_TYPES = Arrays.asList("ATMWDL", "CASHRCVD", "Carry in", "Carry out",
            "Cash Transfer", "Cash Transfer Income", "Unknown Income", "Cash");
    /**
     * Types that count as spending outside cash in hand. isItExpense matches them
     * case-insensitively, while autoMoveExpensesToTransfer passes them to an SQL IN, where the
     * database compares them as stored.
     */
    private static final List<String> EXPENSE_TYPES = Arrays.asList("EXPENSE", "WALLET EXPENSE", "CASHBACK", "REFUND");
    /** Currencies whose single unit is small enough to be shown and matched in whole units. */
    private static final List<String> LOW_VALUE_CURRENCIES = Arrays.asList("INR", "IDR", "JPY", "KRW", "VND", "PKR",
            "LKR", "NPR", "BDT", "HUF", "CLP", "COP", "IRR", "NGN", "KES", "UGX", "TZS", "MMK", "KHR", "LAK", "IQD");
    /** Subscription products whose prices are cached by querySubscriptionDetails. */
    private static final List<String> PLAY_SUBS = Arrays.asList("yearly_individual_b_v2", "one_year_sub_aed_v2",
            "yearly_business_b_v2", "yearly_family_b_v2", "business_ae_v2", "family_ae_v2");
    /**
     * A '#' followed by word characters; group 1 is the tag word. '#food!' yields 'food', and a
     * lone '#' yields nothing.
     */
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    /**
     * Needs at least six characters: a digit, four or more digits, spaces or hyphens, then a
     * closing digit. '040-1234' and '98765 43210' match; '12345' (five characters) does not.
     */
    private static final Pattern PHONE = Pattern.compile("[0-9][0-9\\s\\-]{4,}[0-9]");
    /**
     * Basic address shape: a local part, '@', a domain and a top-level part of at least two
     * letters.
     */
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    /**
     * One worker thread, so currency conversions run one after another in the order they were
     * requested and never update cn_amount at the same time.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    /**
     * Cache from template id to account type, filled by getAccountType. It is a plain HashMap, so
     * every read and write takes the lock on the map itself.
     */
    private static final Map<Integer, String> TEMPLATE_ACCOUNT_TYPES = new HashMap<>();
    /**
     * Written by the Play price callback, which may run off the main thread, and read from the UI,
     * hence volatile. It stays false until one successful response stores at least one price.
     */
    private static volatile boolean playStorePlanInfoAvailable;

    /**
     * No instances; every member is static.
     */
    private Utils() {
    }

    /** Application context of the first caller, for helpers whose callers pass none. */
    private static volatile Context appContext;

    /**
     * Every preference read in this class goes through here, so the first call with a usable
     * context also fills appContext. The application context is stored rather than the caller's
     * context, so no activity stays referenced by the field.
     */
    private static SharedPreferences prefs(Context context) {
        if (appContext == null && context != null && context.getApplicationContext() != null) appContext = context.getApplicationContext();
        return DataHolder.getInstance().getPreferences(context);
    }

    private static DatabaseManager db(Context context) {
        return DatabaseManager.getDataBaseManager(context);
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears. A themed wrapper around an activity
     * still resolves to that activity, while the application context or a service ends the loop
     * and returns null.
     */
    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Null becomes the empty string, so the string helpers below can call methods without null
     * checks.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Runs at once when already on the main thread, which keeps UI work in the order it was
     * called. From any other thread the runnable is posted to the main looper and runs later.
     */
    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * A failure in analytics is only logged, so reporting can never interrupt the flow that asked
     * for it.
     */
    private static void logEvent(Context context, String event, Bundle bundle) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
        } catch (Exception e) {
            Log.w(TAG, "analytics: " + e);
        }
    }

    // ------------------------------------------------------------------ toasts
    public static void showToast(Context context, String message) {
        toast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToastLong(Context context, String message) {
        toast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * A null context or null message shows nothing. The toast is always created on the main
     * thread, so callers on worker threads can use it as well.
     */
    private static void toast(Context context, String message, int length) {
        if (context == null || message == null) return;
        runOnMain(() -> Toast.makeText(context, message, length).show());
    }

    // ------------------------------------------------------------------ trial and subscription
    public static boolean isUserSubscribed(Context context) {
        // Reads the stored flag only; no request to Play is made here.
        return prefs(context).getBoolean("isSubscribedUser", false);
    }

    /** Authorised: the stored flag, and either a subscription or a trial that has not run out. */
    public static boolean isUserAuthorised(Context context) {
        // The stored authorisation flag is required first. Past it, a subscriber is authorised
        // without any trial check, even when activationDate is 0.
        SharedPreferences p = prefs(context);
        if (!p.getBoolean("isAuthorisedUser", false)) return false;
        return p.getBoolean("isSubscribedUser", false) || trialDaysLeft(p) > 0;
    }

    /** Whole days left of the trial: trialDays from activationDate, never more than the trial window itself. */
    private static int trialDaysLeft(SharedPreferences p) {
        // An activation time of 0 (never set) means no trial has started, so no days are left.
        long activation = p.getLong("activationDate", 0);
        if (activation <= 0) return 0;
        // trialDays is clamped between 0 and Constants.TRIAL_WINDOW_45_DAYS; when it is not
        // stored, Constants.TRIAL_WINDOW_5_DAYS is used.
        long days = Math.min(Math.max(0, p.getLong("trialDays", Constants.TRIAL_WINDOW_5_DAYS)), Constants.TRIAL_WINDOW_45_DAYS);
        // Remaining time is capped at the length of the window. With a 5-day window and an
        // activation time two days in the future, the raw 7 days left become 5.
        long left = Math.min(activation + days * DAY_MS - System.currentTimeMillis(), days * DAY_MS);
        // Rounded up to whole days: 1 ms left still counts as 1 day, and 4.2 days left gives 5.
        return left <= 0 ? 0 : (int) ((left + DAY_MS - 1) / DAY_MS);
    }

    /** Stores the days left in SUBSCRIPTION_DUE and withdraws the authorisation of an expired trial. */
    public static void updateAuthorization(Context context) {
        SharedPreferences p = prefs(context);
        // A subscriber shows 0 days due and keeps isAuthorisedUser exactly as stored.
        if (p.getBoolean("isSubscribedUser", false)) {
            p.edit().putInt("SUBSCRIPTION_DUE", 0).apply();
            return;
        }
        int left = trialDaysLeft(p);
        SharedPreferences.Editor editor = p.edit().putInt("SUBSCRIPTION_DUE", left);
        // This method only ever clears isAuthorisedUser, and only when the trial has run out; it
        // never sets it.
        if (left <= 0 && p.getBoolean("isAuthorisedUser", false)) editor.putBoolean("isAuthorisedUser", false);
        editor.apply();
    }

    /** Asks Play for purchases the user owns; PlayPurchaseManager records any it finds. */
    public static void fetchSubsStatus(Context context) {
        // updateAuthorization runs straight after and reads isSubscribedUser as it stands at that
        // moment.
        PlayPurchaseManager.get(context).restoreOwnedPurchases();
        updateAuthorization(context);
    }

    public static boolean isUpgradePlan(Context context) {
        return prefs(context).getBoolean("isUpgradeUser", false);
    }

    public static boolean hasBusinessSubscriptionPlan(Context context) {
        // True only for a subscribed user whose stored product id contains 'business' in any
        // letter case; an unsubscribed user with a business id gets false.
        return isUserSubscribed(context) && nz(prefs(context).getString("sku", "")).toLowerCase(Locale.US).contains("business");
    }

    /** "YEARLY INDIVIDUAL", "LIFETIME BUSINESS" ... from a product id. */
    public static String subscriptionPlanName(String sku) {
        // Substring tests in priority order: 'lifetime' wins over 'month', and everything else is
        // YEARLY. 'yearly_family_b_v2' gives 'YEARLY FAMILY'; null gives 'YEARLY INDIVIDUAL'.
        String s = nz(sku).toLowerCase(Locale.US);
        String period = s.contains("lifetime") ? "LIFETIME" : s.contains("month") ? "MONTHLY" : "YEARLY";
        String tier = s.contains("business") ? "BUSINESS" : s.contains("family") ? "FAMILY" : "INDIVIDUAL";
        return period + " " + tier;
    }

    public static boolean isPlayStorePlanInfoAvailable() {
        return playStorePlanInfoAvailable;
    }

    /** Caches each plan's price as "<sku>_price_str" and "<sku>_price", as the paywall reads them. */
    public static void querySubscriptionDetails(BillingClient client) {
        // One subscription-product entry per id in PLAY_SUBS; all of them go in a single query.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : PLAY_SUBS) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> {
                    // The preferences are reached through appContext, so prices are dropped when
                    // no helper has seen a context yet. A failed response or a null list returns
                    // here and leaves the cached prices and the availability flag as they were.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || appContext == null) return;
                    SharedPreferences.Editor editor = prefs(appContext).edit();
                    int stored = 0;
                    for (ProductDetails product : details.getProductDetailsList()) {
                        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
                        // Products without any subscription offer are skipped, and their cached
                        // prices stay as before.
                        if (offers == null || offers.isEmpty()) continue;
                        // Only the first offer is read, and its last pricing phase is taken as the
                        // price. Play lists an offer's phases in order, so an introductory phase
                        // comes before the recurring one.
                        List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
                        ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
                        // The Play price is given in micros, so 249,990,000 micros is stored as
                        // the float 249.99 next to the formatted string.
                        editor.putString(product.getProductId() + "_price_str", phase.getFormattedPrice())
                                .putFloat(product.getProductId() + "_price", phase.getPriceAmountMicros() / 1_000_000f);
                        stored++;
                    }
                    editor.apply();
                    // A successful response with no usable product sets the flag back to false.
                    playStorePlanInfoAvailable = stored > 0;
                });
    }

    /** Opens the purchase screen in the host activity; source names where it was opened from. */
    public static void showSubscriptionDialog(Context context, Context hostContext, String source) {
        // The event is logged before the host check, so it is recorded even when no screen can be
        // shown.
        Activity activity = activityOf(hostContext);
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        logEvent(context, "subscriptionDialog", bundle);
        // Hosting the fragment needs a live FragmentActivity. A service, the application context
        // or a finishing activity gets a long toast instead.
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            showToastLong(context, "Open the app to subscribe");
            return;
        }
        SharedPreferences p = prefs(context);
        // The fragment is told whether the user is now locked out, how many trial days remain, and
        // whether a subscription is active.
        BuySubscription fragment = BuySubscription.newInstance(!isUserAuthorised(context), trialDaysLeft(p), isUserSubscribed(context));
        showFragment((FragmentActivity) activity, fragment, "fragment_buy_subscription");
    }

    /** Puts the fragment in the activity's fragment container, or over its content when it has none. */
    private static void showFragment(FragmentActivity activity, Fragment fragment, String tag) {
        // The main container is preferred, then the settings container. With neither, the fragment
        // is added on top of android.R.id.content without replacing what is already shown.
        int container = android.R.id.content;
        boolean replace = true;
        if (activity.findViewById(R.id.fragmentContainer) != null) container = R.id.fragmentContainer;
        else if (activity.findViewById(R.id.settings_fragment_container) != null) container = R.id.settings_fragment_container;
        else replace = false;
        // The home screen places fragments through its own method, which receives the chosen
        // container and tag; no transaction is built here in that case.
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).letsHaveSomeTransactions(container, fragment, tag);
            return;
        }
        androidx.fragment.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (replace) ft.replace(container, fragment, tag);
        else ft.add(container, fragment, tag);
        // Added to the back stack under its tag so Back removes it. commitAllowingStateLoss lets
        // the commit happen after the activity has saved its state; the change may then be lost if
        // that state is restored.
        ft.addToBackStack(tag).commitAllowingStateLoss();
    }

    /** The A/B group this install belongs to, "" until the paywall assigns one. */
    public static String getABTestUser(Context context) {
        return nz(prefs(context).getString("abTestUser", ""));
    }

    /** Assigns one of the groups C-F once, from the device id, and reports it as a user property. */
    public static void setABTestUser(Activity activity, FirebaseAnalytics analytics) {
        // The group is computed only once; after it is stored the same value is returned on every
        // later call.
        String group = getABTestUser(activity);
        if (group.isEmpty()) {
            // The stored device id is preferred; the system ANDROID_ID is used only when none is
            // stored.
            String device = nz(prefs(activity).getString("device id", ""));
            if (device.isEmpty()) device = nz(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
            // 'C' plus the hash of the device id modulo 4 gives C, D, E or F. floorMod keeps a
            // negative hashCode in the range 0-3, and the same id always yields the same group.
            group = String.valueOf((char) ('C' + Math.floorMod(device.hashCode(), 4)));
            prefs(activity).edit().putString("abTestUser", group).apply();
        }
        // The user property is set on every call, not only when a group is first chosen.
        if (analytics != null) analytics.setUserProperty("ab_test", group);
    }

    // ------------------------------------------------------------------ currency and amounts
    /** The base currency of the active profile. */
    public static String getConfiguredCurrency(Context context) {
        // With the Business profile selected and a business currency stored, that currency is
        // used; otherwise the main currency, and an empty stored value falls back to INR.
        SharedPreferences p = prefs(context);
        String main = nz(p.getString("currency", "INR"));
        if ("Business".equalsIgnoreCase(p.getString("selected_profile", "All Accounts"))) {
            String business = nz(p.getString("currencyBusiness", ""));
            if (!business.isEmpty()) return business;
        }
        return main.isEmpty() ? "INR" : main;
    }

    public static String getSelectedProfile(Context context) {
        return nz(prefs(context).getString("selected_profile", "All Accounts"));
    }

    /** Upper-case ISO code for what SMS and files write as a currency ("Rs.", "₹", "Dhs" ...); "" for blank. */
    public static String getCanonicalCurrencyCode(Context context, String currency) {
        // Null and blank both give ''. The text is trimmed, upper-cased and stripped of dots, so
        // 'Rs.', 'rs' and ' RS ' reach the same case.
        if (currency == null) return "";
        String c = currency.trim().toUpperCase(Locale.US).replace(".", "");
        if (c.isEmpty()) return "";
        switch (c) {
            case "RS": case "RUPEES": case "RUPEE":
                // The stored base currency decides: with a PKR base, 'Rs' maps to PKR; with any
                // other base, none, or a null context, it maps to INR.
                String base = context == null ? "" : nz(prefs(context).getString("currency", ""));
                // Rs is also written for the rupees of Pakistan, Sri Lanka and Nepal.
                return Arrays.asList("PKR", "LKR", "NPR", "MUR", "SCR").contains(base) ? base : "INR";
            case "₹": return "INR";
            // Several spellings of the dirham map to AED; 'AED DHS' can match because inner spaces
            // are kept.
            case "DHS": case "DH": case "AED DHS": return "AED";
            case "$": case "US$": return "USD";
            case "€": return "EUR";
            case "£": return "GBP";
            case "SR": return "SAR";
            case "RM": return "MYR";
            // Anything else is returned cleaned and upper-cased, so 'usd' becomes 'USD' and an
            // unknown word passes through; isSupportedCurrencyCode can vet the result.
            default: return c;
        }
    }

    public static boolean isSupportedCurrencyCode(String code) {
        // Needs exactly three capital letters and a code known to java.util.Currency. 'ABC' passes
        // the pattern, but Currency.getInstance throws for it, so the answer is false.
        if (code == null || !code.matches("[A-Z]{3}")) return false;
        try {
            Currency.getInstance(code);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Symbol written before an amount: "₹", "$", or the code and a space where no symbol is known. */
    public static String getCurrencySymbol(String code) {
        // The input is trimmed and upper-cased first. The listed codes return fixed symbols
        // without any Currency lookup.
        String c = nz(code).trim().toUpperCase(Locale.US);
        switch (c) {
            case "": return "";
            case "INR": return "₹";
            case "USD": return "$";
            case "EUR": return "€";
            case "GBP": return "£";
            case "JPY": return "¥";
            default:
                try {
                    // Symbols come from the US locale. When the platform has no separate symbol it
                    // returns the code itself, which becomes the code plus a space; an unknown
                    // code such as 'ABC' throws and also gives 'ABC '.
                    String symbol = Currency.getInstance(c).getSymbol(Locale.US);
                    return symbol.equals(c) ? c + " " : symbol;
                } catch (Exception e) {
                    return c + " ";
                }
        }
    }

    private static boolean isHighValueCurrency(String code) {
        // Everything not on the low-value list counts as high value, including an empty or unknown
        // code.
        return !LOW_VALUE_CURRENCIES.contains(nz(code).toUpperCase(Locale.US));
    }

    /** True when the base currency is worth enough per unit that fractions matter. */
    public static boolean isHighCurrencyValue(Context context) {
        return isHighValueCurrency(getConfiguredCurrency(context));
    }

    /** Grouped amount with two decimals, Indian grouping for INR: 123456.5 gives "1,23,456.50". */
    public static String getAmountFormatted(Context context, float amount, String currency) {
        // Always two decimals. Indian grouping depends only on the currency argument, not on the
        // base currency; the context is not read.
        return groupAmount(amount, "0.00", "INR".equalsIgnoreCase(currency));
    }

    /** Grouped amount with up to two decimals in the base currency's grouping: 2.5 gives "2.5". */
    public static String getFormattedValue(Context context, float value) {
        // Up to two decimals with trailing zeros dropped: 1200.00 gives '1,200', and with an INR
        // base 123456.5 gives '1,23,456.5'.
        return groupAmount(value, "0.##", "INR".equalsIgnoreCase(getConfiguredCurrency(context)));
    }

    private static String groupAmount(double amount, String pattern, boolean indian) {
        // The absolute value is formatted with US symbols and no grouping; the commas are inserted
        // by hand below.
        String plain = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(Math.abs(amount));
        // The text is split at the dot into the whole part, which gets the commas, and the
        // fraction, which is appended unchanged.
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        String fraction = dot < 0 ? "" : plain.substring(dot);
        StringBuilder sb = new StringBuilder();
        int n = whole.length();
        for (int i = 0; i < n; i++) {
            int fromEnd = n - i;
            // fromEnd counts the digits still to be written, this one included. Western grouping
            // puts a comma before every third digit from the end; Indian grouping puts one before
            // the last three and then before every two. '123456' gives '123,456' and '1,23,456'.
            boolean comma = indian ? (fromEnd == 3 || (fromEnd > 3 && (fromEnd - 3) % 2 == 0)) : (fromEnd % 3 == 0);
            // i > 0 stops a comma from leading the number when the digit count is a multiple of
            // the group size, as in '123456' with Western grouping.
            if (i > 0 && comma) sb.append(',');
            sb.append(whole.charAt(i));
        }
        // The minus sign is left out when the rounded text has no non-zero digit, so -0.001 with
        // two decimals prints as '0.00', not '-0.00'.
        String sign = amount < 0 && !(sb + fraction).matches("[0,.]*") ? "-" : "";
        return sign + sb + fraction;
    }

    /** Short form with the base currency's symbol: 1.2K, 3.4L (INR lakhs), 1.5M ... */
    public static String formatAmountShortForm(Context context, float amount) {
        String currency = getConfiguredCurrency(context);
        double a = Math.abs(amount);
        String body;
        // Thresholds are tested largest first. An INR base uses crore (1e7) and lakh (1e5) before
        // the Western units, so 250,000 gives 2.5L in INR and 250K elsewhere, and INR never
        // reaches M or B: 1.5e9 gives 150Cr.
        if ("INR".equalsIgnoreCase(currency) && a >= 1e7) body = shortNumber(a / 1e7) + "Cr";
        else if ("INR".equalsIgnoreCase(currency) && a >= 1e5) body = shortNumber(a / 1e5) + "L";
        else if (a >= 1e9) body = shortNumber(a / 1e9) + "B";
        else if (a >= 1e6) body = shortNumber(a / 1e6) + "M";
        else if (a >= 1e3) body = shortNumber(a / 1e3) + "K";
        else body = getFormattedValue(context, (float) a);
        // The sign goes before the symbol: -1500 with a USD base gives '-$1.5K'. Below 1,000 the
        // body is the full amount with up to two decimals.
        return (amount < 0 ? "-" : "") + getCurrencySymbol(currency) + body;
    }

    private static String shortNumber(double value) {
        // At most one decimal, trailing zero dropped: 2.46 gives '2.5' and 3.0 gives '3'.
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /** Reads an amount typed in the picker, ignoring the symbol and grouping: "₹1,234.50" gives 1234.5. */
    public static float parseAmountForPicker(String text) {
        // Every character other than digits, dots and minus signs is removed, so symbols, commas
        // and spaces vanish.
        String s = nz(text).replaceAll("[^0-9.\\-]", "");
        // A leading dot is dropped, so 'Rs.100', which has become '.100' at this point, reads as
        // 100 rather than 0.1.
        if (s.startsWith(".")) s = s.substring(1);
        try {
            // An empty string or a lone minus gives 0, and text that still fails to parse, such as
            // '1.2.3' or '12-5', also falls back to 0.
            return s.isEmpty() || s.equals("-") ? 0f : Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** Reads an amount from an imported file; "(120.00)", "120.00-" and "120 DR" are negative. */
    public static float formatAmount(String text) {
        String s = nz(text).trim().toUpperCase(Locale.US);
        // Negativity comes from surrounding parentheses, a trailing minus, a DR suffix or a
        // leading minus; the parentheses themselves disappear as non-digits during parsing.
        boolean negative = (s.startsWith("(") && s.endsWith(")")) || s.endsWith("-") || s.endsWith("DR");
        // Trailing CR or DR and a trailing minus are cut before parsing and the result is made
        // positive: '(120.00)' parses as 120 and is then negated, while '50 CR' gives 50.
        float value = Math.abs(parseAmountForPicker(s.replaceAll("(DR|CR)$", "").replaceAll("-$", "")));
        if (s.startsWith("-")) negative = true;
        return negative ? -value : value;
    }

    /** Matching tolerance for imported amounts: 0.01 in currencies with valuable units, else 1. */
    public static float getErrorMarginsForCurrency(Context context, String currency) {
        String code = getCanonicalCurrencyCode(context, currency);
        // A blank or unknown-empty currency falls back to the base currency. 'Rs' becomes INR,
        // which is on the low-value list, so the margin is 1.
        return isHighValueCurrency(code.isEmpty() ? getConfiguredCurrency(context) : code) ? 0.01f : 1f;
    }

    /** Rate from one currency to another as stored by storeCurrencyInSharedPreferences; 1 when unknown. */
    public static float getCurrencyUnit(Context context, String fromCurrency, String toCurrency) {
        String from = getCanonicalCurrencyCode(context, fromCurrency);
        String to = getCanonicalCurrencyCode(context, toCurrency);
        // Blank codes and same-currency pairs need no conversion and give 1.
        if (from.isEmpty() || to.isEmpty() || from.equals(to)) return 1f;
        SharedPreferences p = prefs(context);
        // Rates are stored under the concatenated pair, such as 'USDINR'. The direct pair is tried
        // first, then the reverse pair inverted: with only 'INRUSD' = 0.012 stored, USD to INR
        // gives about 83.3.
        float rate = p.getFloat(from + to, 0f);
        if (rate > 0) return rate;
        float inverse = p.getFloat(to + from, 0f);
        // With neither pair stored, 1 is returned, so the amount is then taken unconverted.
        return inverse > 0 ? 1f / inverse : 1f;
    }

    /** The amount in the base currency. */
    public static float getUpdatedAmount(Context context, float amount, String currency) {
        // The amount is multiplied by the stored rate: 10 USD with USDINR at 83.1 gives 831 in an
        // INR base.
        return amount * getCurrencyUnit(context, currency, getConfiguredCurrency(context));
    }

    /** True when a rate from code to base is stored (or none is needed). */
    public static boolean isCurrencyMappingAvailable(Context context, String code, String base) {
        String from = getCanonicalCurrencyCode(context, code);
        String to = getCanonicalCurrencyCode(context, base);
        // Blank codes and same-currency pairs need no stored rate and count as available.
        if (from.isEmpty() || to.isEmpty() || from.equals(to)) return true;
        SharedPreferences p = prefs(context);
        return p.getFloat(from + to, 0f) > 0 || p.getFloat(to + from, 0f) > 0;
    }

    /** True when every currency used in the entries has a rate to the base currency. */
    public static boolean areCurrencyMappingsAvailable(Context context) {
        String base = getConfiguredCurrency(context);
        // The database returns the codes as one whitespace-separated string; the empty pieces
        // produced by splitting a blank string are skipped.
        for (String code : nz(db(context).getDistintCurrencyMap("")).trim().split("\\s+")) {
            if (!code.isEmpty() && !isCurrencyMappingAvailable(context, code, base)) return false;
        }
        return true;
    }

    /**
     * Stores the rates the server sent: {"USDINR": 83.1} or {"USD": {"INR": 83.1}} as "USDINR",
     * and a bare {"USD": 83.1} as the rate to the base currency.
     */
    public static void storeCurrencyInSharedPreferences(Context context, String json) {
        try {
            JSONObject map = new JSONObject(json);
            String base = getConfiguredCurrency(context);
            SharedPreferences.Editor editor = prefs(context).edit();
            JSONArray names = map.names();
            // names() is null for an empty object, which ends the loop at once.
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.getString(i).trim().toUpperCase(Locale.US);
                Object value = map.get(names.getString(i));
                // Nested form: every inner key is a target currency, so {"USD": {"INR": 83.1}}
                // stores 'USDINR'. Inner keys are upper-cased as well.
                if (value instanceof JSONObject) {
                    JSONObject inner = (JSONObject) value;
                    JSONArray to = inner.names();
                    for (int j = 0; to != null && j < to.length(); j++) {
                        double rate = inner.optDouble(to.getString(j), 0);
                        if (rate > 0) editor.putFloat(key + to.getString(j).toUpperCase(Locale.US), (float) rate);
                    }
                } else {
                    // optDouble gives 0 for a value that is not a number, so such entries are
                    // skipped together with zero and negative rates.
                    double rate = map.optDouble(names.getString(i), 0);
                    if (rate <= 0) continue;
                    // A three-letter key is read as a rate to the base currency: with an INR base,
                    // {"USD": 83.1} stores 'USDINR'. A longer key such as 'USDINR' is stored as it
                    // stands.
                    editor.putFloat(key.length() == 3 ? key + base : key, (float) rate);
                }
            }
            // The fetch time is written even when no rate in the batch was usable. Any JSON error
            // jumps to the catch before apply, so nothing from that batch is stored.
            editor.putLong("currency_rates_time", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            Log.w(TAG, "currency map: " + e);
        }
    }

    /** Rewrites stored currency names such as "Rs" or "rs." with their ISO code. */
    public static void normalizeLegacyCurrencyCodesInTransactionTables(Context context) {
        DatabaseManager dm = db(context);
        try {
            // Each of the four tables is read for its distinct stored currencies, in the order
            // expenses, transfers, cash in hand, bills; an error in one table stops the tables
            // after it.
            normalizeCurrencies(context, dm.getDatabaseHelper().getTransactionDao().queryBuilder().distinct().selectColumns("currency").query(),
                    dm.getDatabaseHelper().getTransactionDao().updateBuilder(), Transaction::getCurrency);
            normalizeCurrencies(context, dm.getDatabaseHelper().getTransfersDao().queryBuilder().distinct().selectColumns("currency").query(),
                    dm.getDatabaseHelper().getTransfersDao().updateBuilder(), Transfers::getCurrency);
            normalizeCurrencies(context, dm.getDatabaseHelper().getCashInFlowDao().queryBuilder().distinct().selectColumns("currency").query(),
                    dm.getDatabaseHelper().getCashInFlowDao().updateBuilder(), CashInFlow::getCurrency);
            normalizeCurrencies(context, dm.getDatabaseHelper().getBillDao().queryBuilder().distinct().selectColumns("currency").query(),
                    dm.getDatabaseHelper().getBillDao().updateBuilder(), Bills::getCurrency);
        } catch (Exception e) {
            Log.w(TAG, "normalize currencies: " + e);
        }
    }

    /**
     * Getter for a row's currency, so one generic method can serve the four row types.
     */
    private interface CurrencyOf<T> {
        String get(T row);
    }

    private static <T> void normalizeCurrencies(Context context, List<T> rows, UpdateBuilder<T, Integer> ub, CurrencyOf<T> of) throws java.sql.SQLException {
        for (T row : rows) {
            String stored = of.get(row);
            String canonical = getCanonicalCurrencyCode(context, stored);
            // Null, blank and already canonical values are skipped; 'INR' maps to itself and is
            // left alone.
            if (stored == null || canonical.isEmpty() || canonical.equals(stored)) continue;
            // reset clears the previous where clause and column values before the builder is
            // reused for the next spelling.
            ub.reset();
            // One UPDATE per distinct stored spelling rewrites every row that carries exactly that
            // spelling.
            ub.where().eq("currency", stored);
            ub.updateColumnValue("currency", canonical);
            ub.update();
        }
    }

    /** Reports when a currency conversion run has finished. */
    public interface CurrencyUpdateCallback {
        void onCurrencyUpdateComplete(boolean converted);
    }

    /** Collects the foreign currencies seen during a bulk import or restore. */
    public static final class BulkCurrencyPrefetch {
        private final Context context;
        /**
         * Insertion-ordered set, so each currency is kept once in the order it was first seen.
         */
        private final Set<String> currencies = new LinkedHashSet<>();

        /**
         * Instances come only from createBulkCurrencyPrefetch.
         */
        private BulkCurrencyPrefetch(Context context) {
            this.context = context;
        }

        public void observeCurrency(String currency) {
            String code = getCanonicalCurrencyCode(context, currency);
            // Only valid ISO codes that differ from the base currency at the time of the call are
            // kept, so 'Rs' with an INR base is not collected.
            if (isSupportedCurrencyCode(code) && !code.equals(getConfiguredCurrency(context))) currencies.add(code);
        }
    }

    public static BulkCurrencyPrefetch createBulkCurrencyPrefetch(Context context) {
        return new BulkCurrencyPrefetch(context);
    }

    /** Fetches missing rates for the collected currencies, then recomputes the base-currency amounts. */
    public static void refreshBulkDerivedData(Context context, BulkCurrencyPrefetch prefetch, CurrencyUpdateCallback callback) {
        String base = getConfiguredCurrency(context);
        List<String> missing = new ArrayList<>();
        if (prefetch != null) {
            for (String code : prefetch.currencies) {
                // Only collected currencies that still lack a stored rate count as missing.
                if (!isCurrencyMappingAvailable(context, code, base)) missing.add(code);
            }
        }
        if (missing.isEmpty()) {
            // Nothing to fetch: the conversion runs straight away, leaving base-currency rows
            // alone.
            runCurrencyUpdateFlow(context, false, true, callback);
            return;
        }
        // The request sends every currency found in the tables, the imported ones included.
        new UpdateServerFlags(context, null).prepareApiRequest("fetch currency",
                result -> runCurrencyUpdateFlow(context, false, true, callback));
    }

    public static void runCurrencyUpdateFlow(Context context, boolean fetchRatesFirst) {
        // Short form: with onlyForeign false, base-currency rows are recomputed too, and there is
        // no callback.
        runCurrencyUpdateFlow(context, fetchRatesFirst, false, null);
    }

    /**
     * Recomputes cn_amount of every expense, transfer and cash row from its own amount and the
     * stored rate to the base currency, then rebuilds the reports. With onlyForeign set, rows in
     * the base currency are left alone. The callback gets true when every rate was known.
     */
    public static void runCurrencyUpdateFlow(Context context, boolean fetchRatesFirst, boolean onlyForeign, CurrencyUpdateCallback callback) {
        // The application context is used from here on, since the work continues on a worker
        // thread after the calling screen may have closed.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (fetchRatesFirst) {
            // The server request runs first, and once it answers, whatever its result, this method
            // runs again with fetching turned off.
            new UpdateServerFlags(app, null).prepareApiRequest("fetch currency",
                    result -> runCurrencyUpdateFlow(app, false, onlyForeign, callback));
            return;
        }
        // Conversion runs on the single background thread; the widget refresh and the callback are
        // then posted to the main thread.
        BACKGROUND.execute(() -> {
            boolean converted = convertNeutralAmounts(app, onlyForeign);
            runOnMain(() -> {
                sendWidgetBroadcast(app);
                if (callback != null) callback.onCurrencyUpdateComplete(converted);
            });
        });
    }

    private static boolean convertNeutralAmounts(Context context, boolean onlyForeign) {
        DatabaseManager dm = db(context);
        String base = getConfiguredCurrency(context);
        boolean allKnown = true;
        try {
            // Legacy spellings are rewritten first, so the distinct-currency list below holds
            // canonical codes.
            normalizeLegacyCurrencyCodesInTransactionTables(context);
            for (String code : nz(dm.getDistintCurrencyMap(base)).trim().split("\\s+")) {
                if (code.isEmpty()) continue;
                boolean known = isCurrencyMappingAvailable(context, code, base);
                // allKnown turns false at the first code without a rate, but the loop goes on and
                // still converts the later codes.
                allKnown &= known;
                // Base-currency rows are skipped only with onlyForeign set. A foreign code without
                // a stored rate is skipped, so its rows keep their previous cn_amount instead of
                // being multiplied by the fallback 1.
                if (code.equals(base) ? onlyForeign : !known) continue;
                // The rate is passed as text for the SQL parameter; the base currency uses 1, so
                // its cn_amount becomes its amount.
                String rate = String.valueOf(code.equals(base) ? 1f : getCurrencyUnit(context, code, base));
                // One raw statement per table, run through the expense DAO because the statement
                // names its own table. is_sent_to_server is reset on every changed row, and the
                // currency is compared upper-cased, so 'usd' rows take the USD rate.
                for (String table : new String[]{"TRANSACTION_TB", "TRANSFERS_TB", "CASHINFLOW_TB"}) {
                    dm.getDatabaseHelper().getTransactionDao().updateRaw(
                            "UPDATE " + table + " SET cn_amount = amount * ?, is_sent_to_server = 0 WHERE UPPER(currency) = ?", rate, code);
                }
            }
            // The graph totals are rebuilt from the new cn_amount values, then the change flag is
            // bumped so sync and the widget pick them up.
            dm.refreshGraphTable();
            updateDataUpdateFlag(context);
        } catch (Exception e) {
            Log.w(TAG, "currency conversion: " + e);
            // Any error gives false, even when some tables were already updated.
            return false;
        }
        return allKnown;
    }

    /** After setup: when entries use other currencies, fetches their rates and converts them. */
    public static void updateCurrency(Context context, boolean fetchMissingRates) {
        String base = getConfiguredCurrency(context);
        boolean foreign = false;
        for (String code : nz(db(context).getDistintCurrencyMap("")).trim().split("\\s+")) {
            if (!code.isEmpty() && !code.equals(base)) foreign = true;
        }
        // Nothing to do when every stored currency equals the base currency.
        if (!foreign) return;
        // Rates are fetched first only when asked and some currency still lacks one; base-currency
        // rows are not rewritten.
        runCurrencyUpdateFlow(context, fetchMissingRates && !areCurrencyMappingsAvailable(context), true, null);
    }

    // ------------------------------------------------------------------ months and dates
    /** "Jan" for 0 ... "Dec" for 11. */
    public static String getMonth(int month) {
        // floorMod wraps indexes outside 0-11: 12 gives 'Jan' and -1 gives 'Dec'.
        return MONTHS[Math.floorMod(month, 12)];
    }

    /** 0-based month of a month name ("Jan", "january", "Jan 2024"); -1 when none matches. */
    public static int getMonthIndex(String name) {
        String s = nz(name).trim();
        if (s.length() < 3) return -1;
        // Only the first three letters are compared, so any text starting with a month's three
        // letters, such as 'January' or 'Jan 2024', gives that month.
        String prefix = s.substring(0, 3);
        for (int i = 0; i < 12; i++) {
            if (MONTHS[i].equalsIgnoreCase(prefix)) return i;
        }
        return -1;
    }

    public static String getWeekdayShort(long timeInMillis) {
        // Weekday abbreviation in the device language, e.g. 'Mon' in English.
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(timeInMillis));
    }

    public static String formatDate(long timeInMillis) {
        // Device locale and time zone, 12-hour clock with an AM/PM marker.
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(timeInMillis));
    }

    /** The time of day written in the statement's "Transaction Time" column. */
    public static String formatDateTimeForExportCSV(Transaction transaction) {
        // 24-hour time of day in the device time zone, e.g. '14:05:09'.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(transaction.getTimeInMillis()));
    }

    /** "1st", "2nd", "3rd", "11th" ... */
    public static String getNumberSuffix(int number) {
        int mod100 = number % 100;
        // 11, 12 and 13 (also 111, 212 ...) take 'th' whatever their last digit: 111 gives '111th'
        // and 22 gives '22nd'.
        String suffix = (mod100 >= 11 && mod100 <= 13) ? "th"
                : number % 10 == 1 ? "st" : number % 10 == 2 ? "nd" : number % 10 == 3 ? "rd" : "th";
        return number + suffix;
    }

    private static int monthStartDay(Context context) {
        // Clamped to 1-31; 1 means plain calendar months.
        return Math.min(Math.max(prefs(context).getInt("monthStartDay", 1), 1), 31);
    }

    /**
     * The report month and year {month, year} of an entry at timeInMillis in calendar month/year.
     * With a start day of 15 or less a period runs from that day into the next month and carries
     * the name of the month it starts in; with a later start day it ends in the month it is named
     * after. Start day 5: Jan 3 is in Dec. Start day 25: Jan 27 is in Feb. Without a time (0) the
     * given month and year are taken as the report month.
     */
    public static int[] getUpdatedMonthYear(Context context, long timeInMillis, int month, int year) {
        int start = monthStartDay(context);
        if (start == 1 || timeInMillis <= 0) return new int[]{month, year};
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // shift moves the entry one month back when an early start day has not been reached yet,
        // or one month forward when a late start day has been reached.
        int shift = start <= 15 ? (day < start ? -1 : 0) : (day >= start ? 1 : 0);
        // Months are counted as year * 12 + month so that the shift rolls the year: Dec 2023 plus
        // one is index 24,288, giving month 0 of 2024.
        int index = year * 12 + month + shift;
        return new int[]{Math.floorMod(index, 12), Math.floorDiv(index, 12)};
    }

    /** Day number of the date within its report period: the period's first day is day 1. */
    public static int getAdjustedDayOfMonth(Context context, Calendar calendar) {
        int start = monthStartDay(context);
        Calendar begin = (Calendar) calendar.clone();
        // A day before the start day belongs to the period that began in the previous month.
        if (calendar.get(Calendar.DAY_OF_MONTH) < start) begin.add(Calendar.MONTH, -1);
        // The start day is capped at that month's length, so start day 31 makes a February period
        // begin on the 28th or 29th.
        begin.set(Calendar.DAY_OF_MONTH, Math.min(start, begin.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // Both times are set to midnight, so their difference is a whole number of days.
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);
        begin.set(Calendar.MILLISECOND, 0);
        // A copy of the start time with the date's own year, month and day, so both times are at
        // midnight. Start day 25 and 3 Mar 2023: the period began on 25 Feb, six days earlier, so
        // the result is 7.
        Calendar day = (Calendar) begin.clone();
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Rounded, so a daylight-saving hour does not change the count.
        return (int) Math.round((day.getTimeInMillis() - begin.getTimeInMillis()) / (double) DAY_MS) + 1;
    }

    /**
     * Time of an imported row from its text parts. The month is a number or a name, a two-digit
     * year is taken as 20xx, and a row without a time is put at 12:00.
     */
    public static long convertDateToMillis(Context context, String month, String date, String year, String hour,
                                           String minute, String second, int templateId) {
        Calendar c = Calendar.getInstance();
        // clear() empties every field, milliseconds included, so the same imported row always
        // gives the same time.
        c.clear();
        // A month name is tried first, then a number: '03' gives 2, and text that is neither gives
        // 0 (January).
        int m = getMonthIndex(month);
        if (m < 0) m = parseIntOr(month, 1) - 1;
        // A missing or unreadable year means the current year; a two-digit year such as '24'
        // becomes 2024, while a four-digit year is kept.
        int y = parseIntOr(year, Calendar.getInstance().get(Calendar.YEAR));
        if (y < 100) y += 2000;
        // Without an hour, minute and second are ignored as well and the row is placed at midday;
        // an unreadable hour alone also becomes 12.
        boolean hasTime = hour != null && !hour.trim().isEmpty();
        // Calendar is lenient by default, so an out-of-range day such as 31 in a 30-day month
        // rolls into the next month.
        c.set(y, m, parseIntOr(date, 1), hasTime ? parseIntOr(hour, 12) : 12,
                hasTime ? parseIntOr(minute, 0) : 0, hasTime ? parseIntOr(second, 0) : 0);
        return c.getTimeInMillis();
    }

    private static int parseIntOr(String s, int fallback) {
        try {
            // Trims before parsing; null, blank or non-numeric text gives the fallback.
            return Integer.parseInt(nz(s).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Group id written on every share of a split expense; it carries the #GroupExpense tag. */
    public static String createExpenseGroupId(long smsTimeStamp) {
        // Time stamp to the second with US digits: 5 Mar 2024, 14:30:09 local time gives
        // '#GroupExpense G240305143009'.
        return "#GroupExpense G" + new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date(smsTimeStamp));
    }

    public static void sortListAccordingToNewestDateFirst(ArrayList<Transaction> list) {
        // Newest first by timeInMillis. Collections.sort is stable, so rows with equal times keep
        // their relative order; a null list is ignored.
        if (list != null) Collections.sort(list, (a, b) -> Long.compare(b.getTimeInMillis(), a.getTimeInMillis()));
    }

    /**
     * Puts each cashback or refund right after the expense it is attached to, when both are listed.
     * Only expense-table rows are matched: a cash-in-hand row in the list may carry the same id.
     */
    public static ArrayList<Transaction> adjustDisplayOrderForCashbackRefund(ArrayList<Transaction> list) {
        ArrayList<Transaction> result = new ArrayList<>();
        if (list == null) return result;
        Map<Integer, List<Transaction>> attached = new HashMap<>();
        Set<Integer> ids = new HashSet<>();
        // ids collects only rows that are not cash in hand, so a cashback pointing at an id that a
        // cash row also has is not grouped under that cash row.
        for (Transaction t : list) if (!"Cash In Hand".equalsIgnoreCase(t.getCategory())) ids.add(t.getId());
        for (Transaction t : list) {
            // A cashback or refund is grouped under its expense only when that expense is in this
            // list; otherwise it stays where it is.
            if (isCashbackOrRefund(t) && t.getMappedTrxnID() != -1 && ids.contains(t.getMappedTrxnID())) {
                attached.computeIfAbsent(t.getMappedTrxnID(), k -> new ArrayList<>()).add(t);
            }
        }
        for (Transaction t : list) {
            // Grouped rows are skipped in the main pass and added straight after their expense
            // instead.
            if (isCashbackOrRefund(t) && t.getMappedTrxnID() != -1 && ids.contains(t.getMappedTrxnID())) continue;
            result.add(t);
            // remove() hands each group out once, and a cash row never receives one. [Refund 7
            // linked to 3, Expense 3, Expense 5] becomes [Expense 3, Refund 7, Expense 5].
            List<Transaction> children = "Cash In Hand".equalsIgnoreCase(t.getCategory()) ? null : attached.remove(t.getId());
            if (children != null) result.addAll(children);
        }
        return result;
    }

    private static boolean isCashbackOrRefund(Transaction t) {
        return "CASHBACK".equalsIgnoreCase(t.getType()) || "REFUND".equalsIgnoreCase(t.getType());
    }

    /** Average and total of the plotted monthly amounts: {average, total}. */
    public static float[] getLineChartAvgAndTotal(Context context, ArrayList<Entry> entries) {
        float total = 0;
        // Null or empty input gives {0, 0} without dividing.
        if (entries == null || entries.isEmpty()) return new float[]{0f, 0f};
        for (Entry e : entries) total += e.getY();
        // The average divides by every entry, months plotted at zero included: 100, 0 and 200 give
        // {100, 300}.
        return new float[]{total / entries.size(), total};
    }

    public static int getAverageCalculationMonths(Context context) {
        // Defaults to 6 and is never below 1, so callers can divide by it.
        return Math.max(1, prefs(context).getInt("averageCalculationMonths", 6));
    }

    /** The averaging window for budgets: the setting, shortened to the months that have entries. */
    public static int getBudgetAverageCalculationMonths(Context context) {
        int months = getAverageCalculationMonths(context);
        long first = db(context).getMinTimeInMillisFromDB();
        // With no stored entry time the setting is returned unchanged.
        if (first <= 0) return months;
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(first);
        Calendar now = Calendar.getInstance();
        // Whole calendar months from the first entry up to, but not including, the current month:
        // a first entry in Nov 2023 and now in Feb 2024 give 3.
        int available = (now.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        // A first entry in the current month gives 0 available months, which is raised to 1; more
        // history than the setting is cut to the setting.
        return Math.max(1, Math.min(months, available));
    }

    // ------------------------------------------------------------------ hashtags
    // The tags column holds lower-case tag words without '#', comma separated: "food,trip".

    /** "#Food " gives "food"; "" when nothing is left. */
    public static String normalizeHashTagValue(String tag) {
        // Leading '#' characters and surrounding spaces are removed, then the word is lower-cased
        // in the root locale so the result does not change with the device language: '##Trip '
        // gives 'trip'.
        return nz(tag).trim().replaceFirst("^#+", "").trim().toLowerCase(Locale.ROOT);
    }

    /** Tag words of free text ("#food #trip") or of a tags column ("food,trip"). */
    private static List<String> tagWords(String text) {
        LinkedHashSet<String> words = new LinkedHashSet<>();
        String s = nz(text);
        // Any '#' switches to free-text mode, where only '#word' runs count and commas are
        // ignored; without one, the value is split on commas.
        if (s.contains("#")) {
            Matcher m = HASHTAG.matcher(s);
            while (m.find()) words.add(m.group(1).toLowerCase(Locale.ROOT));
        } else {
            for (String part : s.split(",")) {
                String w = normalizeHashTagValue(part);
                if (!w.isEmpty()) words.add(w);
            }
        }
        // The linked set keeps first-seen order and drops repeats; the returned list is a new,
        // changeable copy.
        return new ArrayList<>(words);
    }

    /** The hashtags written in text as a tags value: "Dinner #Food #trip" gives "food,trip". */
    public static String extractTagsCsv(String text) {
        List<String> words = new ArrayList<>();
        // Unlike tagWords, text without any '#' gives '', so a comma-separated tags value passed
        // here yields nothing.
        Matcher m = HASHTAG.matcher(nz(text));
        while (m.find()) {
            String w = m.group(1).toLowerCase(Locale.ROOT);
            if (!words.contains(w)) words.add(w);
        }
        return String.join(",", words);
    }

    /** A tags value lower-cased, trimmed and without repeats. */
    public static String normalizeTagsCsv(String tags) {
        // 'Food, food ,TRIP' gives 'food,trip'.
        return String.join(",", tagWords(tags));
    }

    /** The tags of a tags value as "#tag" items. */
    public static ArrayList<String> getHashTagListFromTags(String tags) {
        ArrayList<String> list = new ArrayList<>();
        // Each parsed word gets a '#' prefix.
        for (String w : tagWords(tags)) list.add("#" + w);
        return list;
    }

    /** "food,trip" gives "#food #trip". */
    public static String tagsCsvToHashTagText(String tags) {
        return String.join(" ", getHashTagListFromTags(tags));
    }

    public static String mergeTagsCsv(String existing, String added) {
        // Existing tags keep their order and new ones follow, without repeats: 'food,trip' merged
        // with '#Trip #bills' gives 'food,trip,bills'.
        LinkedHashSet<String> words = new LinkedHashSet<>(tagWords(existing));
        words.addAll(tagWords(added));
        return String.join(",", words);
    }

    public static boolean hasHashTag(String tagsOrText, String tag) {
        String t = normalizeHashTagValue(tag);
        // Works on either form of input; an empty or '#'-only tag is never reported as present.
        return !t.isEmpty() && tagWords(tagsOrText).contains(t);
    }

    public static String addHashTagToTags(String tags, String tag) {
        // The tag is normalised before merging, so '#Food' added to 'trip' gives 'trip,food', and
        // adding a tag already present changes nothing.
        return mergeTagsCsv(tags, normalizeHashTagValue(tag));
    }

    public static String removeHashTagFromTags(String tags, String tag) {
        // The result is rebuilt from the parsed words, so it is normalised even when the tag was
        // not present.
        List<String> words = tagWords(tags);
        words.remove(normalizeHashTagValue(tag));
        return String.join(",", words);
    }

    /** The text without its hashtags. */
    public static String removeHashTags(String text) {
        // After the tags are cut out, runs of two or more whitespace characters become one space
        // and the ends are trimmed: 'Dinner #food with #friends' gives 'Dinner with'.
        return HASHTAG.matcher(nz(text)).replaceAll("").replaceAll("\\s{2,}", " ").trim();
    }

    /** True when any of the tags is one the user has hidden from the reports. */
    public static boolean isFilteredHashTag(Context context, String tags) {
        // The hidden list is parsed like a tags value, so a setting stored as '#a #b' or as 'a,b'
        // gives the same words a and b.
        List<String> hidden = tagWords(nz(prefs(context).getString("filtered_hash_tags", "")).replace("#", ",#"));
        for (String w : tagWords(tags)) {
            if (hidden.contains(w)) return true;
        }
        return false;
    }

    /** Adds the tags the app itself understands, each once, in the "#tag " form the pickers list. */
    public static void addPredefinedHashtags(ArrayList<String> tags) {
        for (String tag : new String[]{"#business ", "#subscription ", "#trip "}) {
            boolean present = false;
            for (String t : tags) {
                // Compared trimmed and case-insensitively, so an existing '#Trip' keeps '#trip '
                // from being added; added entries keep their trailing space.
                if (t.trim().equalsIgnoreCase(tag.trim())) present = true;
            }
            if (!present) tags.add(tag);
        }
    }

    // ------------------------------------------------------------------ categories, colours and images
    public static HashMap<String, Integer> getcategoryColorHashMap(Context context) {
        HashMap<String, Integer> map = DataHolder.getInstance().getCategoryColorHashMap();
        // The cached map is used when it has entries; otherwise the table is read and its result
        // returned.
        return map != null && !map.isEmpty() ? map : db(context).fetchCategoryColorFromDB(context);
    }

    /** Loads the category image map into DataHolder when it is not there yet. */
    public static void getcategoryImageHashMap(Context context) {
        HashMap<String, Integer> map = DataHolder.getInstance().getCategoryImageHashMap();
        if (map == null || map.isEmpty()) db(context).fetchCategoryImageFromDB(context);
    }

    /** Reloads both category maps from the table. */
    public static void populateCategoryHashmaps(Context context) {
        db(context).fetchCategoryColorFromDB(context);
        db(context).fetchCategoryImageFromDB(context);
    }

    private static boolean isPredefinedCategory(Context context, String category) {
        try {
            // Exact name match against the built-in category list; a resource error counts as not
            // built-in.
            return Arrays.asList(context.getResources().getStringArray(R.array.category_array)).contains(category);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The colour to draw for a category from its map value: predefined categories map to a colour
     * resource, custom ones to the colour itself.
     */
    public static int getCategoryColor(Context context, String category, int value) {
        // Built-in categories, and values whose top byte is 0x7f (the package byte of app resource
        // ids), are resolved as colour resources; anything else is already an ARGB colour. Opaque
        // custom colours such as 0xFFE57373 are negative as ints, so they never pass the value > 0
        // test.
        if (isPredefinedCategory(context, category) || (value > 0 && (value >>> 24) == 0x7f)) {
            try {
                return ContextCompat.getColor(context, value);
            } catch (Exception e) {
                // A value that is not a valid colour resource gives the Misc colour instead of an
                // exception.
                return ContextCompat.getColor(context, R.color.CategoryColorMisc);
            }
        }
        return value;
    }

    public static int getCategoryColorFromHashMap(Context context, String category) {
        Integer value = getcategoryColorHashMap(context).get(category);
        // A category missing from the map also gets the Misc colour.
        return value == null ? ContextCompat.getColor(context, R.color.CategoryColorMisc) : getCategoryColor(context, category, value);
    }

    /** Drawable for a category in a notification; icon-library images fall back to the generic alert icon. */
    public static int getCategoryImageNotification(Context context, String category) {
        if ("Cash In Hand".equalsIgnoreCase(category)) return R.drawable.ic_cat_cash;
        getcategoryImageHashMap(context);
        HashMap<String, Integer> images = DataHolder.getInstance().getCategoryImageHashMap();
        Integer id = images == null ? null : images.get(category);
        // A stored image id is used only for built-in categories; custom categories go through the
        // type and name rules below.
        if (id != null && id > 0 && isPredefinedCategory(context, category)) return id;
        int fallback = getBackupImage("EXPENSE", category);
        // In notifications, the generic custom-category icon is replaced by the alert icon.
        return fallback == R.drawable.ic_custom_category_1 ? R.drawable.ic_category_alert : fallback;
    }

    /** Built-in icon for an entry by its type, then by words of its category name. */
    public static int getBackupImage(String type, String category) {
        String t = nz(type).toUpperCase(Locale.US);
        // Cash-in-hand types are tested first, so an ATMWDL row shows the cash icon whatever its
        // category.
        for (String cih : CIH_TYPES) {
            if (cih.equalsIgnoreCase(t)) return R.drawable.ic_cat_cash;
        }
        switch (t) {
            case "INCOME": case "WALLET TRANSFER IN": case "PAYMENT RECEIPT": return R.drawable.ic_transfer_in;
            case "CREDIT CARD PAYMENT": return R.drawable.ic_cat_credit_card;
            case "TRANSFER": case "WALLET RECHARGE": return R.drawable.ic_ab_interbank;
            default: break;
        }
        // Category words are tested in order and the first hit wins: 'Food bills' gives the bills
        // icon, because 'bill' is tested before 'food'.
        String c = nz(category).toLowerCase(Locale.US);
        if (c.contains("cash")) return R.drawable.ic_cat_cash;
        if (c.contains("bill") || c.contains("recharge")) return R.drawable.ic_cat_bills;
        if (c.contains("dining") || c.contains("food") || c.contains("restaurant")) return R.drawable.ic_cat_dining;
        if (c.contains("educat")) return R.drawable.ic_cat_education;
        if (c.contains("emi") || c.contains("loan")) return R.drawable.ic_cat_emi;
        if (c.contains("fuel")) return R.drawable.ic_cat_fuel;
        if (c.contains("gadget")) return R.drawable.ic_cat_gadgets;
        if (c.contains("grocer")) return R.drawable.ic_cat_groceries;
        if (c.contains("groom")) return R.drawable.ic_cat_grooming;
        if (c.contains("health") || c.contains("medic")) return R.drawable.ic_cat_health;
        if (c.contains("household")) return R.drawable.ic_cat_household;
        // 'household' is tested on the line before, so only the remaining 'house' names reach this
        // test.
        if (c.contains("house") || c.contains("rent")) return R.drawable.ic_cat_house;
        if (c.contains("invest")) return R.drawable.ic_cat_investment;
        if (c.contains("kid")) return R.drawable.ic_cat_kids;
        if (c.contains("leisure") || c.contains("entertain")) return R.drawable.ic_cat_leisure;
        if (c.contains("business") || c.contains("office")) return R.drawable.ic_cat_business;
        if (c.contains("shop")) return R.drawable.ic_cat_shopping;
        if (c.contains("transport") || c.contains("travel")) return R.drawable.ic_cat_transport;
        if (c.contains("credit card")) return R.drawable.ic_cat_credit_card;
        if (c.contains("misc")) return R.drawable.ic_cat_misc;
        // Generic custom icon when no word matched.
        return R.drawable.ic_custom_category_1;
    }

    /** Icon for a bank, biller or wallet name: cash, telecom billers, or the generic bank icon. */
    public static int getBankImage(String name) {
        String n = nz(name).toUpperCase(Locale.US).trim();
        // Only the exact name 'CASH' gets the cash icon.
        if (n.equals("CASH")) return R.drawable.ic_cat_cash;
        for (String telecom : new String[]{"AIRTEL", "JIO", "VODAFONE", "IDEA", "BSNL", "MTNL", "ETISALAT", " DU", "TELECOM",
                "MOBILE", "POSTPAID", "PREPAID", "BROADBAND", "DTH", "TATA SKY"}) {
            // A space is put before the name, so ' DU' matches only at the start of a word: 'DU
            // POSTPAID' and 'MY DU' match, 'INDUS' does not.
            if ((" " + n).contains(telecom)) return R.drawable.ic_telecom;
        }
        return R.drawable.ic_bank;
    }

    /** An image stored in the old fixed-icon form, which another device cannot show. */
    public static boolean isLegacyImage(Context context, String imageName) {
        String name = nz(imageName);
        // Icon-library images are stored as 'ICONLIB' plus an id and are never legacy.
        if (name.startsWith("ICONLIB")) return false;
        if (name.isEmpty() || name.startsWith("ic_custom_category")) return true;
        // Any other non-empty name is legacy unless a drawable with that name exists in this
        // package.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName()) == 0;
    }

    /** Adds the built-in categories that are missing, with colour and icon names derived from the category name. */
    public static void insertDataInToCategoryTable(Context context) {
        DatabaseManager dm = db(context);
        for (String name : context.getResources().getStringArray(R.array.category_array)) {
            // Existing rows are left untouched, so user changes to a built-in category survive.
            if (dm.isCategoryExistsInDB(name)) continue;
            // Letters only: 'Cash In Hand' gives the key 'CashInHand' and the colour name
            // 'CategoryColorCashInHand'. The icon is 'ic_cat_' plus the lower-case key, except for
            // Cash In Hand, which uses ic_cat_cash.
            String key = name.replaceAll("[^A-Za-z]", "");
            Category category = new Category();
            category.setCategory(name);
            category.setCategoryColor("CategoryColor" + key);
            category.setImageName("Cash In Hand".equalsIgnoreCase(name) ? "ic_cat_cash" : "ic_cat_" + key.toLowerCase(Locale.US));
            category.setBudget(0);
            dm.insertDataIntoCategoryTable(category);
        }
    }

    /**
     * Repairs category data that the reports cannot draw: built-in categories are added back,
     * entries with an unknown or empty category go to "Misc", and entries without a type become
     * expenses. The category maps are then reloaded.
     */
    public static void resetCategoryAndTypeValues(Context context) {
        try {
            insertDataInToCategoryTable(context);
            DatabaseManager dm = db(context);
            List<String> known = new ArrayList<>();
            for (Category c : dm.getDatabaseHelper().getCategoryDao().queryForAll()) known.add(c.getCategory());
            UpdateBuilder<Transaction, Integer> ub = dm.getDatabaseHelper().getTransactionDao().updateBuilder();
            Where<Transaction, Integer> w = ub.where();
            // Matches a null category, an empty one, or a name not in the category table.
            w.or(w.isNull("category"), w.eq("category", ""), w.not().in("category", known));
            // Moved rows are also marked for upload.
            ub.updateColumnValue("category", "Misc").updateColumnValue("is_sent_to_server", false);
            ub.update();
            // reset clears both the where clause and the column values, so the second update sets
            // only the type.
            ub.reset();
            w = ub.where();
            w.or(w.isNull("type"), w.eq("type", ""));
            ub.updateColumnValue("type", "EXPENSE");
            ub.update();
            // Maps and graph are rebuilt after both updates, so colours and reports reflect the
            // repaired rows.
            populateCategoryHashmaps(context);
            dm.refreshGraphTable();
        } catch (Exception e) {
            Log.w(TAG, "category repair: " + e);
        }
    }

    /** Opens the dialog that creates a category (name, colour, icon). */
    public static void newCategoryDialog(Context context) {
        categoryDialog(context, "");
    }

    /** Opens the same dialog for an existing category, with a delete button. */
    public static void modifyCategoryDialog(Context context, String category) {
        // Null becomes '', which opens the create form.
        categoryDialog(context, nz(category));
    }

    /**
     * Colours offered as swatches in the category dialog and cycled by the biller icon dialog; the
     * first entry is the starting colour of a new category.
     */
    private static final int[] CATEGORY_COLORS = {0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF7986CB, 0xFF4FC3F7,
            0xFF4DB6AC, 0xFF81C784, 0xFFDCE775, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE};

    /**
     * Name, colour and icon of a category. The icon is picked in the icon dialog, whose host calls
     * this dialog again; the typed name and chosen colour wait in the preferences meanwhile.
     */
    private static void categoryDialog(Context context, String existing) {
        Activity activity = activityOf(context);
        // The icon picker is a fragment dialog, so a FragmentActivity is required; otherwise
        // nothing opens.
        if (!(activity instanceof FragmentActivity)) return;
        SharedPreferences p = prefs(context);
        // selecteExistingCategory records which category the saved state belongs to ('' for a new
        // one). Reopening for the same category, as happens after the icon picker, keeps the typed
        // name, colour and icon.
        if (!existing.equals(p.getString("selecteExistingCategory", ""))) {
            // A different category than last time: start from its stored values.
            p.edit().putString("selecteExistingCategory", existing).remove("categoryDialogName")
                    .remove("categoryDialogColor").putInt("selectedIconId", -1).apply();
        }
        Category stored = null;
        try {
            if (!existing.isEmpty()) {
                // Read only when an existing name was given; a failed read is logged and leaves
                // stored null.
                stored = db(context).getDatabaseHelper().getCategoryDao().queryBuilder().where().eq("category", existing).queryForFirst();
            }
        } catch (Exception e) {
            Log.w(TAG, "category read: " + e);
        }
        // Without a stored row the first palette colour is the starting point; otherwise the
        // category's drawn colour.
        int storedColor = stored == null ? CATEGORY_COLORS[0] : getCategoryColorFromHashMap(context, existing);
        // A colour chosen before the icon picker opened takes precedence. The one-element array
        // lets the swatch listeners change the value the Save button later reads.
        final int[] color = {p.getInt("categoryDialogColor", storedColor)};
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels, used for the padding and as half the swatch height.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);
        EditText name = new EditText(activity);
        name.setHint("Category name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // A name typed before the picker opened is restored; otherwise the existing name, or ''
        // for a new category.
        name.setText(p.getString("categoryDialogName", existing));
        layout.addView(name);
        LinearLayout swatches = new LinearLayout(activity);
        swatches.setPadding(0, pad, 0, pad);
        for (int c : CATEGORY_COLORS) {
            View swatch = new View(activity);
            swatch.setBackgroundColor(c);
            // Zero width with weight 1 makes all swatches equally wide; each is 32dp tall.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, pad * 2, 1f);
            lp.setMargins(2, 0, 2, 0);
            swatches.addView(swatch, lp);
        }
        layout.addView(swatches);
        TextView icon = new TextView(activity);
        int iconId = p.getInt("selectedIconId", -1);
        // An id above 0 means an icon has been chosen.
        icon.setText(iconId > 0 ? "Icon selected - tap to change" : "Tap to choose an icon");
        // The icon prompt is tinted with the current colour, and each swatch click re-tints it; it
        // is the dialog's only colour preview.
        icon.setTextColor(color[0]);
        layout.addView(icon);
        for (int i = 0; i < swatches.getChildCount(); i++) {
            final int c = CATEGORY_COLORS[i];
            swatches.getChildAt(i).setOnClickListener(v -> {
                color[0] = c;
                icon.setTextColor(c);
            });
        }
        // Save gets a null listener here and its real one in the show listener, so a failed check
        // can keep the dialog open.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(existing.isEmpty() ? "New category" : "Modify category")
                .setView(layout)
                .setNegativeButton("Cancel", (d, w) -> clearCategoryDialogState(context))
                .setPositiveButton("Save", null);
        // Delete appears only when modifying an existing category.
        if (!existing.isEmpty()) builder.setNeutralButton("Delete", null);
        AlertDialog dialog = builder.create();
        // Cancelling by Back or an outside touch also clears the saved state, like the Cancel
        // button.
        dialog.setOnCancelListener(d -> clearCategoryDialogState(context));
        final Category original = stored;
        icon.setOnClickListener(v -> {
            // Before the picker opens, the typed name and chosen colour are saved and this dialog
            // is dismissed; when it is reopened for the same category, those values are restored.
            p.edit().putString("categoryDialogName", name.getText().toString()).putInt("categoryDialogColor", color[0]).apply();
            dialog.dismiss();
            IconDialog.Companion.newInstance(new IconDialogSettings.Builder().build())
                    .show(((FragmentActivity) activity).getSupportFragmentManager(), "icon_dialog");
        });
        dialog.setOnShowListener(d -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v ->
                    saveCategory(activity, dialog, original, name.getText().toString().trim(), color[0], p.getInt("selectedIconId", -1)));
            Button delete = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (delete != null) {
                delete.setOnClickListener(new DeleteConfirmClickListener(existing, db(context), "DELETE", dialog, 99));
            }
        });
        dialog.show();
    }

    private static void clearCategoryDialogState(Context context) {
        prefs(context).edit().putString("selecteExistingCategory", "").remove("categoryDialogName")
                .remove("categoryDialogColor").putInt("selectedIconId", -1).apply();
    }

    private static void saveCategory(Activity activity, Dialog dialog, Category original, String name, int color, int iconId) {
        DatabaseManager dm = db(activity);
        // An empty name, or one containing ',' or '#', is refused with a toast and the dialog
        // stays open.
        if (name.isEmpty() || name.contains(",") || name.contains("#")) {
            showToast(activity, "Enter a category name without , or #");
            return;
        }
        // A rename counts only when the name changes beyond letter case, so 'food' to 'Food' skips
        // the duplicate check.
        boolean renamed = original == null || !original.getCategory().equalsIgnoreCase(name);
        if (renamed && dm.isCategoryExistsInDB(name)) {
            showToast(activity, "A category named " + name + " already exists");
            return;
        }
        Category category = new Category();
        category.setCategory(name);
        // The colour is stored as the decimal text of its int value.
        category.setCategoryColor(String.valueOf(color));
        // A newly chosen icon is stored as 'ICONLIB' plus its id; without one, a modified category
        // keeps its image and a new one gets ''.
        category.setImageName(iconId > 0 ? "ICONLIB" + iconId : original == null ? "" : original.getImageName());
        category.setBudget(original == null ? 0 : original.getBudget());
        if (original == null) {
            dm.insertDataIntoCategoryTable(category);
        } else {
            // A predefined category keeps its colour resource and icon; only its name can change.
            if (isPredefinedCategory(activity, original.getCategory())) {
                category.setCategoryColor(original.getCategoryColor());
                category.setImageName(original.getImageName());
            }
            // The update is keyed by the old name in old, which carries the new colour, image and
            // budget; the new name is passed separately.
            Category old = new Category();
            old.setCategory(original.getCategory());
            old.setCategoryColor(category.getCategoryColor());
            old.setImageName(category.getImageName());
            old.setBudget(original.getBudget());
            dm.updateDataIntoCategoryTable(old, name);
            // The graph is rebuilt so the renamed category appears in the reports.
            dm.refreshGraphTable();
        }
        // Saved dialog state is cleared only after a successful save; the maps are reloaded so the
        // new colour and icon show at once.
        clearCategoryDialogState(activity);
        populateCategoryHashmaps(activity);
        updateDataUpdateFlag(activity);
        dialog.dismiss();
        showToast(activity, "Category " + name + (original == null ? " added" : " updated"));
        if (original == null && activity instanceof com.dalsaro.fragments.CategoryPickerFragment.OnCategoryItemClickListener) {
            // The picker's "NEW" entry ends by picking the category just made.
            ((com.dalsaro.fragments.CategoryPickerFragment.OnCategoryItemClickListener) activity).onCategoryItemClick(name, "", 0);
        }
    }

    /** Button action of the category dialog: "DELETE" removes the category; its entries move to Misc. */
    public static void handleDialogButtonClick(String category, DatabaseManager databaseManager, String action, Dialog dialog, View view) {
        Context context = view.getContext();
        if ("DELETE".equals(action)) {
            // Misc and the built-in categories cannot be removed; the toast is shown and the
            // dialog stays open.
            if ("Misc".equalsIgnoreCase(category) || isPredefinedCategory(context, category)) {
                showToast(context, "Built-in categories cannot be deleted");
                return;
            }
            databaseManager.deleteCategory(category);
            // Any saved dialog state is dropped together with the deleted category.
            clearCategoryDialogState(context);
            updateDataUpdateFlag(context);
            showToast(context, "Category " + category + " deleted");
        }
        // Any action other than DELETE only closes the dialog.
        dialog.dismiss();
    }

    /**
     * Shows the biller icon in the chosen colour. "Icon" opens the icon dialog (its host calls this
     * again), "Colour" cycles the palette; both are kept in selectedBillIconId / selectedBillIconColor.
     */
    public static void billerImageDialog(Context context) {
        Activity activity = activityOf(context);
        if (!(activity instanceof FragmentActivity)) return;
        SharedPreferences p = prefs(context);
        ImageView preview = new ImageView(activity);
        int size = (int) (72 * activity.getResources().getDisplayMetrics().density);
        preview.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        // Redraws the preview from the stored icon id and colour; it runs once now and again after
        // every colour change.
        Runnable refresh = () -> {
            int id = p.getInt("selectedBillIconId", -1);
            // Without a stored colour the icon is tinted with palette entry 8; without an icon id
            // a star is shown.
            if (id > 0) preview.setImageDrawable(DataHolder.getInstance().getBillerCustomIcon(activity, id, p.getInt("selectedBillIconColor", CATEGORY_COLORS[8])));
            else preview.setImageResource(R.drawable.ic_star);
        };
        refresh.run();
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle("Biller icon")
                .setView(preview)
                .setPositiveButton("Done", (d, w) -> {
                    // Done hands the choice to the add-biller fragment, looked up by its tag, when
                    // that fragment is present.
                    Fragment bill = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("add_biller fragment");
                    if (bill instanceof com.dalsaro.fragments.AddBillFragment) ((com.dalsaro.fragments.AddBillFragment) bill).updateBillerImage();
                })
                .setNeutralButton("Colour", null)
                .setNegativeButton("Icon", (d, w) -> IconDialog.Companion.newInstance(new IconDialogSettings.Builder().build())
                        .show(((FragmentActivity) activity).getSupportFragmentManager(), "icon_dialog"))
                .create();
        // The Colour button is wired after show, so pressing it does not close the dialog.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
            int current = p.getInt("selectedBillIconColor", CATEGORY_COLORS[0]);
            int index = 0;
            // Finds the palette position after the current colour. With nothing stored the current
            // colour counts as the first entry, so the first press picks the second.
            for (int i = 0; i < CATEGORY_COLORS.length; i++) if (CATEGORY_COLORS[i] == current) index = i + 1;
            // Wraps around: after the last colour comes the first, and a colour not in the palette
            // also moves to the first.
            p.edit().putInt("selectedBillIconColor", CATEGORY_COLORS[index % CATEGORY_COLORS.length]).apply();
            refresh.run();
        }));
        dialog.show();
    }

    // ------------------------------------------------------------------ khata, theme and text
    /** India-like installs: rupee base currency, an Indian country setting or an Indian time zone. */
    public static boolean canBeIndianUser(Context context) {
        // Any one signal is enough: an INR base, a country setting containing 'india', or one of
        // the two Indian time-zone ids.
        String country = nz(prefs(context).getString("country", "")).toLowerCase(Locale.US);
        String zone = TimeZone.getDefault().getID();
        return "INR".equalsIgnoreCase(getConfiguredCurrency(context)) || country.contains("india")
                || "Asia/Kolkata".equals(zone) || "Asia/Calcutta".equals(zone);
    }

    /** What personal-ledger accounts are called: "Khata" for Indian users, "Ledger" elsewhere. */
    public static String labelForKhataAccounts(Context context) {
        return canBeIndianUser(context) ? "Khata" : "Ledger";
    }

    /** True for the stored type KHATA and for the label shown in its place. */
    public static boolean isKhataAccountDisplayType(Context context, String accountType) {
        String t = nz(accountType).trim();
        // Both the stored type and the label now shown are accepted, since the label changes with
        // canBeIndianUser.
        return t.equalsIgnoreCase("KHATA") || t.equalsIgnoreCase(labelForKhataAccounts(context));
    }

    public static int iconForKhataAccounts(Context context) {
        return canBeIndianUser(context) ? R.drawable.ic_cat_cash_credit : R.drawable.ic_ab_interbank;
    }

    public static boolean isDarkModeEnabled(Context context) {
        // Any theme except light counts, including 'default' while the system is in night mode.
        return ThemeUtils.getCurrentThemeMode(context) != 0;
    }

    public static void setImageForTheme(ImageView imageView, Context context, int lightResource, int darkResource) {
        imageView.setImageResource(isDarkModeEnabled(context) ? darkResource : lightResource);
    }

    /** Blurs (privacy mode) or un-blurs an amount. */
    public static void makeTextViewBlur(TextView textView, boolean blur) {
        if (textView == null) return;
        if (blur) {
            // A software layer is set because mask filters are not drawn on hardware-accelerated
            // layers.
            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Radius is a third of the text size, at least 1px: 36px text is blurred by 12px.
            textView.getPaint().setMaskFilter(new BlurMaskFilter(Math.max(1f, textView.getTextSize() / 3), BlurMaskFilter.Blur.NORMAL));
        } else {
            // Unblurring removes the filter and keeps the software layer.
            textView.getPaint().setMaskFilter(null);
        }
        textView.invalidate();
    }

    /** Short shake drawing the eye to a button the user has to press first. */
    public static void animateButtonView(Button button) {
        shake(button);
    }

    public static void animateTextView(TextView textView) {
        shake(textView);
    }

    private static void shake(View view) {
        if (view == null) return;
        // Shakes 12dp each way, halving for the last swing, over 500 ms, and ends where it
        // started.
        float d = 12 * view.getResources().getDisplayMetrics().density;
        android.animation.ObjectAnimator.ofFloat(view, "translationX", 0, d, -d, d, -d, d / 2, -d / 2, 0).setDuration(500).start();
    }

    public static Spanned fromHtml(String html) {
        // Legacy mode; null gives an empty result.
        return HtmlCompat.fromHtml(nz(html), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /** "HDFC BANK" gives "Hdfc bank". */
    public static String capitalizeFirstLetter(String text) {
        String s = nz(text).trim();
        // Only the first character is upper-cased, and the rest is lower-cased in the device
        // locale; blank input gives ''.
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1).toLowerCase(Locale.getDefault());
    }

    /** Drops separators left at the end when optional parts were empty: "Swiggy , " gives "Swiggy". */
    public static String removeTrailingSpecialCharacters(String text) {
        // Whitespace, commas, semicolons, colons, dots, bars and hyphens at the end are all cut:
        // 'Rent - ' gives 'Rent'.
        return nz(text).replaceAll("[\\s,;:.|\\-]+$", "");
    }

    /** Name shown for an entry; an empty note is named after its type. */
    public static CharSequence getDisplayNote(String note, String type) {
        // A note of spaces counts as empty.
        if (!nz(note).trim().isEmpty()) return note;
        switch (nz(type).toUpperCase(Locale.US)) {
            case "ATMWDL": return "ATM Withdrawal";
            case "CASHRCVD": return "Cash Received";
            case "CASHBACK": return "Cashback";
            case "REFUND": return "Refund";
            case "INCOME": return "Income";
            case "WALLET TRANSFER IN": return "Money Received";
            case "WALLET RECHARGE": return "Wallet Recharge";
            case "TRANSFER": return "Transfer";
            // Unknown types are shown capitalised: 'WALLET EXPENSE' gives 'Wallet expense', and
            // null gives ''.
            default: return capitalizeFirstLetter(type);
        }
    }

    /** "HDFC - XX1234" for a bank and account number, the bank alone without one. */
    public static String formatDisplayAccount(String bankName, String account) {
        String a = nz(account).trim();
        String bank = nz(bankName).trim();
        if (a.isEmpty()) return bank;
        // Only the last four characters of the account are shown: '001234567' gives 'XX4567'.
        return bank + " - XX" + (a.length() > 4 ? a.substring(a.length() - 4) : a);
    }

    /** Title of an instant alert: "Spent ₹250.00 at Swiggy"; negative amounts are money received. */
    public static String formatInstantNotificationTitle(Context context, String currency, float amount, String note) {
        // The amount is shown unsigned with two decimals, grouped for INR.
        String money = getCurrencySymbol(currency) + getAmountFormatted(context, Math.abs(amount), currency);
        String n = nz(note).trim();
        // The sign only chooses 'Received ... from' over 'Spent ... at'; an empty note drops that
        // part.
        if (amount < 0) return "Received " + money + (n.isEmpty() ? "" : " from " + n);
        return "Spent " + money + (n.isEmpty() ? "" : " at " + n);
    }

    // ------------------------------------------------------------------ text privacy
    /** Replaces e-mail addresses before text leaves the device. */
    public static String replaceEmail(String text) {
        return EMAIL.matcher(nz(text)).replaceAll("xxxx@xxxx");
    }

    /** Masks contact numbers in a merchant name as " ## " (right after a space as "## "). */
    public static String replaceMerchantContactNumber(String text) {
        String s = nz(text);
        // Numbers right after a space or no-break space become '## ' with the space kept in front:
        // 'SHOP 9876543210' gives 'SHOP ## '.
        s = Pattern.compile("(?<=[\\s\\u00a0])" + PHONE.pattern()).matcher(s).replaceAll("## ");
        // Numbers left over, such as one at the very start, become ' ## ': '9876543210 SHOP' gives
        // ' ##  SHOP'.
        return PHONE.matcher(s).replaceAll(" ## ");
    }

    public static boolean isNumber(String text) {
        String s = nz(text).replaceAll("[\\s\\-]", "");
        // Spaces and hyphens are ignored, and an optional leading '+' and one decimal part are
        // allowed: '+91 98765-43210' and '12.50' are numbers, '1e5' is not.
        return !s.isEmpty() && s.matches("\\+?[0-9]+(\\.[0-9]+)?");
    }

    /** The account suffix in text such as "A/c XX1234" or "card ending 5678": its last four digits. */
    public static String getAccountFromtext(String text) {
        // The digits after runs of X or '*', 'ending' or 'a/c' (with an optional 'no.'), ignoring
        // case, at least three of them.
        Matcher m = Pattern.compile("(?:X{1,}|\\*{1,}|ending\\s*|a/?c\\s*(?:no\\.?)?\\s*)([0-9]{3,})", Pattern.CASE_INSENSITIVE).matcher(nz(text));
        String found = "";
        while (m.find()) found = m.group(1);
        // The last match in the text wins and only its last four digits are kept: 'card XX123456'
        // gives '3456'; no match gives ''.
        return found.length() > 4 ? found.substring(found.length() - 4) : found;
    }

    /** Notes that name no real merchant; they are never mapped to a category. */
    /** A new list each call: callers add their own prefixes to it. */
    public static List<String> getGenericMerchantList() {
        return new ArrayList<>(Arrays.asList("Merchant", "Others", "Transfer", "TRANSFER", "UPI", "IMPS", "NEFT", "RTGS", "POS", "ATM",
                "ATM Withdrawal", "Payment", "Online Payment", "Bill Payment", "Credit Card Payment", "WALLET RECHARGE",
                "Cash", "Unknown", "Debit", "Credit", "Purchase", "Cashback", "Refund", "Salary", "Interest"));
    }

    public static boolean isMerchantGenericName(String note) {
        String n = nz(note).trim();
        // Blank notes and notes that read as numbers are generic too.
        if (n.isEmpty() || isNumber(n)) return true;
        for (String g : getGenericMerchantList()) {
            // Only a whole-note match counts, ignoring case; a note with 'UPI' among other words
            // is not generic.
            if (g.equalsIgnoreCase(n)) return true;
        }
        return false;
    }

    /** Transaction SMS come from named senders ("AD-HDFCBK") or short codes, not from phone numbers. */
    public static boolean isValidSender(String sender, Context context) {
        String s = nz(sender).trim();
        if (s.isEmpty()) return false;
        // Any letter makes the sender valid.
        if (s.matches(".*[A-Za-z].*")) return true;
        String digits = s.replaceAll("[^0-9]", "");
        // A sender without letters needs 1-8 digits and no leading '+': '56767' passes, while
        // '+919876543210' and a ten-digit number fail.
        return !s.startsWith("+") && digits.length() > 0 && digits.length() <= 8;
    }

    // ------------------------------------------------------------------ device and system
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Only the active network's INTERNET capability is checked, not whether it has been
        // validated; no active network gives null capabilities and false.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static int getAppVersion(Context context) {
        try {
            // The long version code is cut to an int; a lookup failure gives 0.
            return (int) androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isXiaomiDevice() {
        String m = nz(Build.MANUFACTURER).toLowerCase(Locale.US);
        // Matches the lower-cased manufacturer string against three brand names.
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco");
    }

    /** The device-credential app lock needs Android 11 (biometric or credential in one prompt). */
    public static boolean isNewAuthModelSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isNotificationAccessEnabled(Context context) {
        // True when this package is among the apps granted notification-listener access.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static boolean isNotificationVisible(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        // getActiveNotifications lists only this app's own notifications; any tag is accepted.
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == id) return true;
        }
        return false;
    }

    public static boolean isInstaAlertEnabled(Context context) {
        // Needs both the setting and app-level notification permission; the state of the
        // individual channel is not checked.
        return prefs(context).getBoolean("prefInstaAlert", false) && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isCashExpenseAlertEnabled(Context context) {
        // On unless the user turned it off.
        return prefs(context).getBoolean("prefCashAlert", true);
    }

    /** Creates the channels MyNotifications posts to. */
    public static void setupNotificationChannels(Context context) {
        // Channels exist only from API 26; on older systems nothing is done.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        String[][] channels = {{"InstantAlerts", "Instant alerts"}, {"Reminders", "Bill reminders"}, {"Budget", "Budget alerts"},
                {"Cashexpenses", "Cash expense alerts"}, {"Expensereports", "Expense reports"}, {"Merchantname", "Merchant names"},
                {"Refunds", "Refunds and cashbacks"}, {"Backup", "Backup"}};
        for (String[] c : channels) {
            // Instant alerts and budget alerts get high importance (heads-up); the other channels
            // get default importance.
            int importance = c[0].equals("InstantAlerts") || c[0].equals("Budget") ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose id already exists only updates its name, so repeated calls
            // are harmless.
            nm.createNotificationChannel(new NotificationChannel(c[0], c[1], importance));
        }
    }

    public static void openAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
    }

    private static void startExternal(Context context, Intent intent, String failure) {
        try {
            // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start one.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no app handling the intent, shows the given text as a toast.
            showToast(context, failure);
        }
    }

    public static void openUrl(Context context, String url) {
        startExternal(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "No app found to open " + url);
    }

    public static void openEmailApp(Context context, String email) {
        // The app's version code goes into the mail subject.
        mail(context, email, "DalsaRo support (v" + getAppVersion(context) + ")");
    }

    private static void mail(Context context, String email, String subject) {
        // SENDTO with a mailto uri restricts the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)).putExtra(Intent.EXTRA_SUBJECT, subject);
        startExternal(context, intent, "No e-mail app found. Write to " + email);
    }

    /** Opens a WhatsApp chat with the number; without WhatsApp the e-mail app opens for fallbackEmail. */
    public static void openWhatsApp(Context context, String number, String fallbackEmail) {
        try {
            // The intent is bound to the chat app's package, so when that app is missing
            // startActivity throws and the mail app opens instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + number)).setPackage("com.whatsapp");
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            openEmailApp(context, fallbackEmail);
        }
    }

    public static void contactUs(Context context) {
        openEmailApp(context, SUPPORT_EMAIL);
    }

    public static void openPlayStoreForRatingNew(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            // The store app's market uri first; when no app handles it, the web page of the
            // listing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (Exception e) {
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + pkg);
        }
        // RateAppCompleted is set after either attempt, whether or not a page opened.
        prefs(activity).edit().putBoolean("RateAppCompleted", true).apply();
    }

    /** Mails the last local backup file as an attachment. */
    public static void sendEmail(Context context) {
        // Only this fixed file name in internal storage is sent.
        File file = new File(context.getFilesDir(), "DalsaRo_Backup_Manual.csv");
        if (!file.exists()) {
            showToast(context, "No backup file to send");
            return;
        }
        // Shared through the FileProvider authority, with read permission granted to the receiving
        // app.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/csv")
                .putExtra(Intent.EXTRA_SUBJECT, "DalsaRo backup " + formatDate(file.lastModified()))
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.dalsaro.provider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser is started as a new task, even when called from an activity.
        startExternal(context, Intent.createChooser(intent, "Send backup").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), "No e-mail app found");
    }

    /** Starts over from the splash screen; the reason is reported to the server. */
    public static void restartApp(Context context, String reason) {
        if (context == null) return;
        // The reason is reported before the restart begins.
        new UpdateServerFlags(context.getApplicationContext(), null).prepareApiRequest("RESTART: " + reason);
        // CLEAR_TASK with NEW_TASK removes every activity of the task before the splash screen
        // starts.
        Intent intent = new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Activity activity = activityOf(context);
        if (activity != null) activity.finishAffinity();
    }

    /** Leaves the app: closes every activity of the task. */
    public static void closeTheApp(Context context) {
        Activity activity = activityOf(context);
        if (activity != null) {
            // With an activity, all activities below it in the same affinity close.
            activity.finishAffinity();
        } else {
            // Without an activity the home screen is brought up instead, and the app's activities
            // stay as they are.
            startExternal(context, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "");
        }
    }

    /** Counts an app-usage event for the churn analysis, with the days since activation. */
    public static void logChurnEvent(Context context, String event) {
        Bundle bundle = new Bundle();
        bundle.putString("event", event);
        long activation = prefs(context).getLong("activationDate", 0);
        // Whole days since activation, truncated; the field is omitted when no activation is
        // stored.
        if (activation > 0) bundle.putLong("days_since_activation", (System.currentTimeMillis() - activation) / DAY_MS);
        logEvent(context, "churn_event", bundle);
    }

    public static String getFileNameFromUri(Context context, Uri uri) {
        // The provider's display name is preferred; the cursor is closed by try-with-resources.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            Log.w(TAG, "file name: " + e);
        }
        String path = nz(uri.getPath());
        // Fallback when the query fails or has no display-name column: the text after the last '/'
        // of the uri path.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // ------------------------------------------------------------------ conversions between rows
    /** A transfer as a Transaction row for the lists (same id, type and amounts). */
    private static Transaction transferAsTransaction(Transfers t) {
        Transaction x = new Transaction();
        // The id stays the transfer's own, so this row and an expense can share an id;
        // getTableName separates them by id, time and template together.
        x.setId(t.getId());
        x.setNote(t.getNote());
        x.setAmount(t.getAmount());
        x.setCurrencyNeutralAmount(t.getCurrencyNeutralAmount());
        x.setCurrency(t.getCurrency());
        x.setBankName(t.getBankName());
        x.setAccount(t.getAccount());
        x.setCategory(t.getCategory());
        x.setType(t.getType());
        x.setDate(t.getDate());
        x.setDay(t.getDay());
        x.setMonth(t.getMonth());
        x.setYear(t.getYear());
        x.setCustomMonth(t.getCustomMonth());
        x.setCustomYear(t.getCustomYear());
        x.setTimeInMillis(t.getTimeInMillis());
        x.setSmsTimeStamp(t.getSmsTimeStamp());
        x.setMerchantDetails(t.getMerchantDetails());
        x.setTags(t.getTags());
        x.setHops(t.getHops());
        x.setImagePath(t.getImagePath());
        x.setIsCancelled(t.isCancelled());
        x.setFilterOut(t.isFilterOut());
        x.setIsSeenByUser(t.isSeenByUser());
        x.setIsCreatedByUser(t.isCreatedByUser());
        x.setIsMovedByUser(t.isMovedByUser());
        x.setReimbursable(t.getReimbursable());
        x.setTemplateId(t.getTemplateId());
        x.setAckTemplateId(t.getAckTemplateId());
        x.setAckTimestamp(t.getAckTimestamp());
        x.setWalletbalance(t.getWalletBalance());
        x.setSmsId(t.getSmsId());
        x.setSmsId2(t.getSmsId2());
        x.setTrxn_id(t.getTrxn_id());
        x.setPeerDevice(t.getPeerDevice());
        x.setCity(t.getCity());
        x.setLatitude(t.getLatitude());
        x.setLongitude(t.getLongitude());
        x.setSource(t.getSource());
        x.setOwnerId(t.getOwnerId());
        x.setsTime(t.getsTime());
        // Not linked to any other row.
        x.setMappedTransactionId(-1);
        return x;
    }

    /** A cash-in-hand row as a Transaction row for the lists; its category is "Cash In Hand". */
    private static Transaction cashAsTransaction(CashInFlow c) {
        Transaction x = new Transaction();
        x.setId(c.getId());
        // Cash rows keep their note in atm_ref and extra text in more_info; these fill the note
        // and merchant details.
        x.setNote(c.getAtmRef());
        x.setMerchantDetails(c.getMoreInfo());
        x.setAmount(c.getAmount());
        x.setCurrencyNeutralAmount(c.getCurrencyNeutralAmount());
        x.setCurrency(c.getCurrency());
        x.setBankName(c.getBankName());
        x.setAccount(c.getAccount());
        // Fixed category 'Cash In Hand', which adjustDisplayOrderForCashbackRefund and
        // getCategoryImageNotification use to tell cash rows apart.
        x.setCategory("Cash In Hand");
        x.setType(c.getType());
        x.setDate(c.getDate());
        x.setDay(c.getDay());
        x.setMonth(c.getMonth());
        x.setYear(c.getYear());
        x.setCustomMonth(c.getCustomMonth());
        x.setCustomYear(c.getCustomYear());
        x.setTimeInMillis(c.getTimeInMillis());
        x.setSmsTimeStamp(c.getSmsTimeStamp());
        x.setTags(c.getTags());
        x.setHops(c.getHops());
        x.setImagePath(c.getImagePath());
        x.setIsCancelled(c.isCancelled());
        x.setFilterOut(c.isFilterOut());
        x.setIsSeenByUser(c.isSeenByUser());
        x.setIsCreatedByUser(c.isCreatedByUser());
        x.setTemplateId(c.getTemplateId());
        x.setWalletbalance(c.getWalletBalance());
        x.setSmsId(c.getSmsId());
        x.setSmsId2(c.getSmsId2());
        x.setTrxn_id(c.getTrxn_id());
        x.setPeerDevice(c.getPeerDevice());
        x.setCity(c.getCity());
        x.setLatitude(c.getLatitude());
        x.setLongitude(c.getLongitude());
        x.setSource(c.getSource());
        x.setOwnerId(c.getOwnerId());
        // Cash rows are never reimbursable.
        x.setReimbursable(0);
        x.setMappedTransactionId(-1);
        return x;
    }

    public static ArrayList<Transaction> convertTransferListToTransaction(List<Transfers> transfers) {
        // A null list gives an empty list.
        ArrayList<Transaction> list = new ArrayList<>();
        if (transfers != null) for (Transfers t : transfers) list.add(transferAsTransaction(t));
        return list;
    }

    public static ArrayList<Transaction> convertCIHListToTransactions(List<CashInFlow> cashRows) {
        // A null list gives an empty list.
        ArrayList<Transaction> list = new ArrayList<>();
        if (cashRows != null) for (CashInFlow c : cashRows) list.add(cashAsTransaction(c));
        return list;
    }

    /** Cash-in-hand rows as Transfers rows, for the income list. */
    public static ArrayList<Transfers> convertCIHListToTrannsfers(List<CashInFlow> cashRows) {
        ArrayList<Transfers> list = new ArrayList<>();
        if (cashRows == null) return list;
        for (CashInFlow c : cashRows) {
            // Same field mapping as cashAsTransaction, without city, location, source, owner and
            // the second SMS id.
            Transfers t = new Transfers();
            t.setId(c.getId());
            t.setNote(c.getAtmRef());
            t.setMerchantDetails(c.getMoreInfo());
            t.setAmount(c.getAmount());
            t.setCurrencyNeutralAmount(c.getCurrencyNeutralAmount());
            t.setCurrency(c.getCurrency());
            t.setBankName(c.getBankName());
            t.setAccount(c.getAccount());
            t.setCategory("Cash In Hand");
            t.setType(c.getType());
            t.setDate(c.getDate());
            t.setDay(c.getDay());
            t.setMonth(c.getMonth());
            t.setYear(c.getYear());
            t.setCustomMonth(c.getCustomMonth());
            t.setCustomYear(c.getCustomYear());
            t.setTimeInMillis(c.getTimeInMillis());
            t.setSmsTimeStamp(c.getSmsTimeStamp());
            t.setTags(c.getTags());
            t.setHops(c.getHops());
            t.setImagePath(c.getImagePath());
            t.setIsCancelled(c.isCancelled());
            t.setFilterOut(c.isFilterOut());
            t.setIsSeenByUser(c.isSeenByUser());
            t.setIsCreatedByUser(c.isCreatedByUser());
            t.setTemplateId(c.getTemplateId());
            t.setWalletbalance(c.getWalletBalance());
            t.setSmsId(c.getSmsId());
            t.setTrxn_id(c.getTrxn_id());
            t.setPeerDevice(c.getPeerDevice());
            list.add(t);
        }
        return list;
    }

    /** The cash-in-hand row with this id, as a Transaction; null when there is none. */
    public static Transaction convertCIHToTransaction(DatabaseManager databaseManager, int id) {
        try {
            // Any database error also gives null.
            CashInFlow c = databaseManager.getDatabaseHelper().getCashInFlowDao().queryForId(id);
            return c == null ? null : cashAsTransaction(c);
        } catch (Exception e) {
            return null;
        }
    }

    /** The transfer row with this id, as a Transaction; null when there is none. */
    public static Transaction convertTransferToTransaction(DatabaseManager databaseManager, int id) {
        try {
            Transfers t = databaseManager.getDatabaseHelper().getTransfersDao().queryForId(id);
            return t == null ? null : transferAsTransaction(t);
        } catch (Exception e) {
            return null;
        }
    }

    /** A new expense row (no id yet) made from a transfer; hops names the move. */
    public static Transaction convertTransferToExpense(Transfers transfer, String hops) {
        Transaction x = transferAsTransaction(transfer);
        // Id 0, so the insert assigns a new id; the transfer itself is not removed here.
        x.setId(0);
        x.setType("EXPENSE");
        String category = nz(transfer.getCategory());
        // Transfer-only categories and an empty one become Misc.
        if (category.isEmpty() || category.equalsIgnoreCase("TRANSFER") || category.equalsIgnoreCase("INCOME")) category = "Misc";
        x.setCategory(category);
        // Amounts are made positive: a transfer stored as -500 becomes a 500 expense.
        x.setAmount(Math.abs(transfer.getAmount()));
        x.setCurrencyNeutralAmount(Math.abs(transfer.getCurrencyNeutralAmount()));
        x.setMappedTransactionId(-1);
        // Marked for upload.
        x.setIsSentToServer(false);
        // The new hop goes first: hop 'MV' on a transfer with hops 'SMS' gives 'MV, SMS'.
        x.setHops(hops + (nz(transfer.getHops()).isEmpty() ? "" : ", " + transfer.getHops()));
        return x;
    }

    /** A new transfer row (no id yet) made from an expense; callers set its final type. */
    public static Transfers convertExpenseToTransfer(Transaction expense, String hops) {
        // Null input gives null.
        if (expense == null) return null;
        Transfers t = new Transfers();
        t.setNote(expense.getNote());
        t.setMerchantDetails(expense.getMerchantDetails());
        // Amounts are copied with their sign, unlike convertTransferToExpense.
        t.setAmount(expense.getAmount());
        t.setCurrencyNeutralAmount(expense.getCurrencyNeutralAmount());
        t.setCurrency(expense.getCurrency());
        t.setBankName(expense.getBankName());
        t.setAccount(expense.getAccount());
        // Starts as TRANSFER in both fields; updateWalletRechargeDetails then overrides the type.
        t.setCategory("TRANSFER");
        t.setType("TRANSFER");
        t.setDate(expense.getDate());
        t.setDay(expense.getDay());
        t.setMonth(expense.getMonth());
        t.setYear(expense.getYear());
        t.setCustomMonth(expense.getCustomMonth());
        t.setCustomYear(expense.getCustomYear());
        t.setTimeInMillis(expense.getTimeInMillis());
        t.setSmsTimeStamp(expense.getSmsTimeStamp());
        t.setTags(expense.getTags());
        t.setImagePath(expense.getImagePath());
        t.setIsCancelled(expense.isCancelled());
        t.setFilterOut(expense.isFilterOut());
        t.setIsSeenByUser(expense.isSeenByUser());
        t.setIsCreatedByUser(expense.isCreatedByUser());
        t.setIsMovedByUser(expense.isMovedByUser());
        t.setReimbursable(expense.getReimbursable());
        t.setTemplateId(expense.getTemplateId());
        t.setAckTemplateId(expense.getAckTemplateId());
        t.setAckTimestamp(expense.getAckTimestamp());
        t.setWalletbalance(expense.getWalletBalance());
        t.setSmsId(expense.getSmsId());
        t.setSmsId2(expense.getSmsId2());
        t.setTrxn_id(expense.getTrxn_id());
        t.setPeerDevice(expense.getPeerDevice());
        t.setCity(expense.getCity());
        t.setLatitude(expense.getLatitude());
        t.setLongitude(expense.getLongitude());
        t.setSource(expense.getSource());
        t.setOwnerId(expense.getOwnerId());
        t.setKhataMapping("");
        // Marked for upload; the hop trail below follows the same 'new, old' order.
        t.setIsSentToServer(false);
        t.setHops(hops + (nz(expense.getHops()).isEmpty() ? "" : ", " + expense.getHops()));
        return t;
    }

    /** A new cash-in-hand row (no id yet) for the cash side of a transfer; trxn_id points back to it. */
    public static CashInFlow convertTransferToCIH(Transfers t, String hops) {
        CashInFlow c = new CashInFlow();
        c.setAtmRef(t.getNote());
        c.setMoreInfo(t.getMerchantDetails());
        c.setAmount(t.getAmount());
        c.setCurrencyNeutralAmount(t.getCurrencyNeutralAmount());
        c.setCurrency(t.getCurrency());
        c.setBankName(t.getBankName());
        c.setAccount(t.getAccount());
        // Always 'Cash Transfer', one of the cash-in-hand types.
        c.setType("Cash Transfer");
        c.setDate(t.getDate());
        c.setDay(t.getDay());
        c.setMonth(t.getMonth());
        c.setYear(t.getYear());
        c.setCustomMonth(t.getCustomMonth());
        c.setCustomYear(t.getCustomYear());
        c.setTimeInMillis(t.getTimeInMillis());
        c.setSmsTimeStamp(t.getSmsTimeStamp());
        c.setTags(t.getTags());
        c.setImagePath(t.getImagePath());
        c.setIsCancelled(t.isCancelled());
        c.setFilterOut(t.isFilterOut());
        c.setIsSeenByUser(t.isSeenByUser());
        c.setIsCreatedByUser(t.isCreatedByUser());
        c.setTemplateId(t.getTemplateId());
        c.setWalletbalance(t.getWalletBalance());
        c.setSmsId(t.getSmsId());
        // Links back through the transfer's id as text, read at the time of the call.
        c.setTrxn_id("" + t.getId());
        c.setPeerDevice(t.getPeerDevice());
        c.setCity(t.getCity());
        c.setLatitude(t.getLatitude());
        c.setLongitude(t.getLongitude());
        c.setSource(t.getSource());
        c.setOwnerId(t.getOwnerId());
        c.setHops(hops + (nz(t.getHops()).isEmpty() ? "" : ", " + t.getHops()));
        return c;
    }

    /** Builds (does not store) a transfer row for the custom file import. */
    public static Transfers prepareTransferToInsert(Context context, long timeInMillis, String date, int month, int year,
                                                    String note, String day, String account, String bankName, float amount,
                                                    String currency, long smsTimeStamp, int templateId, String type,
                                                    String merchantDetails, double latitude, double longitude, String city,
                                                    String trxnId, int walletBalance, boolean cancelled, String khataMapping,
                                                    float currencyNeutralAmount, boolean createdByUser, int smsId, boolean seenByUser) {
        Transfers t = new Transfers();
        t.setTimeInMillis(timeInMillis);
        t.setDate(date);
        t.setMonth(month);
        t.setYear(year);
        t.setNote(note);
        t.setDay(day);
        t.setAccount(account);
        t.setBankName(bankName);
        t.setAmount(amount);
        // The currency is canonicalised on the way in, while the amounts are taken as given.
        t.setCurrency(getCanonicalCurrencyCode(context, currency));
        t.setSmsTimeStamp(smsTimeStamp);
        t.setTemplateId(templateId);
        t.setType(type);
        // Only INCOME gets the INCOME category; every other type is filed as TRANSFER.
        t.setCategory("INCOME".equalsIgnoreCase(type) ? "INCOME" : "TRANSFER");
        t.setMerchantDetails(merchantDetails);
        // Tags come from the hashtags in the merchant details.
        t.setTags(extractTagsCsv(merchantDetails));
        t.setLatitude(latitude);
        t.setLongitude(longitude);
        t.setCity(city);
        t.setTrxn_id(trxnId);
        t.setWalletbalance(walletBalance);
        t.setIsCancelled(cancelled);
        t.setKhataMapping(khataMapping);
        t.setCurrencyNeutralAmount(currencyNeutralAmount);
        t.setIsCreatedByUser(createdByUser);
        t.setSmsId(smsId);
        t.setIsSeenByUser(seenByUser);
        // The filter state is worked out now, from the account filters and the tags just set.
        t.setFilterOut(isAccountFilteredOut(context, bankName, account, t.getTags()));
        t.setHops("CUSTOM-IMPORT");
        // The report month follows the month start day; the month and year arguments are calendar
        // values.
        int[] custom = getUpdatedMonthYear(context, timeInMillis, month, year);
        t.setCustomMonth(custom[0]);
        t.setCustomYear(custom[1]);
        return t;
    }

    // ------------------------------------------------------------------ attach, detach and moves
    private static Transaction expenseById(Context context, int id) {
        // Ids of 0 or below are never looked up, and a DAO error is reported as not found.
        if (id <= 0) return null;
        try {
            return db(context).getDatabaseHelper().getTransactionDao().queryForId(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Unlinks a row from the row it is paired with (cashback/refund and its expense) before it goes away. */
    public static void detachExpense(Context context, Transaction expense, String hops) {
        if (expense == null || expense.getMappedTrxnID() == -1) return;
        Transaction partner = expenseById(context, expense.getMappedTrxnID());
        // Only a link confirmed from both sides is undone; when the partner points elsewhere,
        // neither row changes.
        if (partner == null || partner.getMappedTrxnID() != expense.getId()) return;
        // Partner first, then this row; both rows stay in the table.
        unlink(context, partner, hops);
        unlink(context, expense, hops);
    }

    private static void unlink(Context context, Transaction row, String hops) {
        try {
            UpdateBuilder<Transaction, Integer> ub = db(context).getDatabaseHelper().getTransactionDao().updateBuilder();
            ub.where().eq("id", row.getId());
            // Clears the link and any cancellation, marks for upload and puts 'hops:oldLinkedId'
            // in front of the hop trail: hop 'WR-DTCH' on a row linked to 42 gives 'WR-DTCH:42, '
            // followed by the old hops.
            ub.updateColumnValue("mapped_trxn_id", -1).updateColumnValue("is_cancelled", false)
                    .updateColumnValue("is_sent_to_server", false)
                    .updateColumnValue("hops", hops + ":" + row.getMappedTrxnID() + ", " + nz(row.getHops()));
            ub.update();
        } catch (Exception e) {
            Log.w(TAG, "unlink: " + e);
        }
    }

    /**
     * Links a refund or cashback to its expense in both rows. A full refund (equal amount to within 1, or 0)
     * cancels the expense; the refund takes the expense's report month and reimbursable flag.
     */
    public static void attachExpense(Context context, Transaction base, Transaction refund, String hops) {
        try {
            // The refund amount is taken as positive, whatever sign it was stored with.
            float refundAmount = Math.abs(refund.getAmount());
            UpdateBuilder<Transaction, Integer> ub = db(context).getDatabaseHelper().getTransactionDao().updateBuilder();
            ub.where().eq("id", base.getId());
            ub.updateColumnValue("mapped_trxn_id", refund.getId()).updateColumnValue("is_sent_to_server", false)
                    .updateColumnValue("hops", hops + nz(base.getHops()))
                    .updateColumnValue("is_seen", base.getTimeInMillis() < refund.getTimeInMillis());
            // Cancelled when the amounts differ by at most 1 or the refund is 0: an expense of 500
            // with a refund of 499.5 is cancelled, while a refund of 200 leaves it counting.
            if (Math.abs(base.getAmount() - refundAmount) <= 1 || refundAmount == 0) ub.updateColumnValue("is_cancelled", true);
            // A Misc expense takes the refund's category when that is not Misc; both rows then end
            // with the same category.
            String category = base.getCategory().equalsIgnoreCase("Misc") && !refund.getCategory().equalsIgnoreCase("Misc")
                    ? refund.getCategory() : base.getCategory();
            ub.updateColumnValue("category", category);
            ub.update();
            // reset clears the expense's where clause and columns before the refund's update.
            ub.reset();
            ub.where().eq("id", refund.getId());
            // The refund moves into the expense's report month and takes its reimbursable flag, so
            // it counts against the same month.
            ub.updateColumnValue("mapped_trxn_id", base.getId()).updateColumnValue("is_sent_to_server", false)
                    .updateColumnValue("custom_month", base.getCustomMonth()).updateColumnValue("custom_year", base.getCustomYear())
                    .updateColumnValue("hops", "EX-ATCH:" + base.getId() + ", " + nz(refund.getHops()))
                    .updateColumnValue("reim", base.getReimbursable())
                    .updateColumnValue("is_seen", base.getTimeInMillis() >= refund.getTimeInMillis())
                    .updateColumnValue("category", category);
            // Same test as for the expense, so both rows are cancelled together or neither is.
            if (Math.abs(base.getAmount() - refundAmount) <= 1 || refundAmount == 0) ub.updateColumnValue("is_cancelled", true);
            ub.update();
        } catch (Exception e) {
            Log.w(TAG, "attach: " + e);
        }
    }

    /**
     * Frees an expense for a refund: a cashback attached to it is unlinked. True when the expense
     * is free afterwards (nothing attached, a stale link, or a cashback removed).
     */
    public static boolean deleteAttachedCBForRE(Context context, Transaction base) {
        if (base == null) return false;
        // -1 means nothing is attached.
        if (base.getMappedTrxnID() == -1) return true;
        Transaction attached = expenseById(context, base.getMappedTrxnID());
        // A link the other row does not confirm, or one to a missing row, is cleared and the
        // expense counts as free.
        if (attached == null || attached.getMappedTrxnID() != base.getId()) {
            unlink(context, base, "CB-STALE");
            return true;
        }
        // An attached refund is kept and the answer is false.
        if (!"CASHBACK".equalsIgnoreCase(attached.getType())) return false;
        unlink(context, attached, "CB-DTCH-RE");
        unlink(context, base, "CB-DTCH-RE");
        return true;
    }

    /** Unlinks a refund already attached to the expense, so a newer refund can take its place. */
    public static boolean deleteAttachedREForRE(Context context, Transaction base) {
        if (base == null || base.getMappedTrxnID() == -1) return false;
        Transaction attached = expenseById(context, base.getMappedTrxnID());
        // Only an attached refund is unlinked; nothing attached, a missing row or a cashback give
        // false.
        if (attached == null || !"REFUND".equalsIgnoreCase(attached.getType())) return false;
        unlink(context, attached, "RE-DTCH-RE");
        unlink(context, base, "RE-DTCH-RE");
        return true;
    }

    /** Moves the transfer with this id to the expense table with the given note, category and amount. */
    public static void moveTransferToExpense(DatabaseManager databaseManager, int transferId, String note, String category,
                                             float amount, String hops) {
        if (transferId <= 0) return;
        try {
            Transfers transfer = databaseManager.getDatabaseHelper().getTransfersDao().queryForId(transferId);
            if (transfer == null) return;
            Transaction expense = convertTransferToExpense(transfer, hops);
            if (!nz(note).isEmpty()) expense.setNote(note);
            if (!nz(category).isEmpty()) expense.setCategory(category);
            // The rate implied by the transfer, cn_amount over amount, is reused: a transfer of 10
            // stored with cn_amount 830 gives 83, so a new amount of 12 becomes 996. A zero amount
            // uses 1.
            float factor = transfer.getAmount() == 0 ? 1f : Math.abs(transfer.getCurrencyNeutralAmount() / transfer.getAmount());
            expense.setAmount(Math.abs(amount));
            expense.setCurrencyNeutralAmount(Math.abs(amount) * factor);
            // The expense is inserted before the transfer is deleted; an exception skips the
            // remaining steps.
            databaseManager.insertDataIntoTransactionTable(expense);
            databaseManager.getDatabaseHelper().getTransfersDao().deleteById(transferId);
            // The deletion reaches the web copy only when appContext has been set, since this
            // method receives no context.
            if (appContext != null) sendDeletedDataToWeb(appContext, transferId, "TRANSFER");
            databaseManager.refreshGraphTable();
        } catch (Exception e) {
            Log.w(TAG, "move transfer: " + e);
        }
    }

    /** After the first SMS scan: automatic expenses whose note a type rule marks as a transfer are moved. */
    public static void autoMoveExpensesToTransfer(Context context, int onlyAutomatic) {
        DatabaseManager dm = db(context);
        try {
            QueryBuilder<Transaction, Integer> qb = dm.getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> w = qb.where();
            // Types are compared by the database as stored.
            w.in("type", EXPENSE_TYPES);
            // onlyAutomatic 1 leaves out rows the user created or moved by hand; any other value
            // takes every expense-type row.
            if (onlyAutomatic == 1) w.and().eq("is_created_by_user", false).and().eq("is_moved_by_user", false);
            HashMap<Integer, Transaction> rows = new HashMap<>();
            // Keyed by id for moveExpenseToTransfer.
            for (Transaction t : qb.query()) rows.put(t.getId(), t);
            List<TransactionType> rules = dm.getDatabaseHelper().getTransactionTypesDao().queryForAll();
            // Skipped when there is nothing to move or no type rule.
            if (!rows.isEmpty() && !rules.isEmpty()) dm.moveExpenseToTransfer(rows, rules);
        } catch (Exception e) {
            Log.w(TAG, "auto move: " + e);
        }
    }

    /**
     * Turns the expense expenseId, a bank debit that topped up a wallet, into a WALLET RECHARGE
     * transfer into walletName at timeInMillis.
     */
    public static void updateWalletRechargeDetails(Context context, DatabaseManager databaseManager, long timeInMillis, int smsId2,
                                                   String walletName, float amount, String currency, String note, int templateId,
                                                   String merchantDetails, boolean cancelled, float currencyNeutralAmount,
                                                   int expenseId, String trxnId, int smsId, String walletAccount) {
        Transaction expense = expenseById(context, expenseId);
        if (expense == null) return;
        // Starts from a copy of the expense, with the hop 'WR-MV:<id>' in front of its own hops.
        Transfers recharge = convertExpenseToTransfer(expense, "WR-MV:" + expenseId);
        recharge.setType("WALLET RECHARGE");
        recharge.setCategory("TRANSFER");
        // An empty note becomes '<wallet> - WALLET RECHARGE'.
        recharge.setNote(nz(note).isEmpty() ? walletName + " - WALLET RECHARGE" : note);
        // New merchant details go first, the expense's after a comma.
        if (!nz(merchantDetails).isEmpty()) recharge.setMerchantDetails(merchantDetails + ", " + expense.getMerchantDetails());
        recharge.setAmount(Math.abs(amount));
        recharge.setCurrency(getCanonicalCurrencyCode(context, currency));
        // A neutral amount equal to amount is treated as not yet converted and computed from the
        // stored rate; any other value is kept. 100 USD passed with 100 becomes 8,310 with a
        // USDINR rate of 83.1 in an INR base.
        float neutral = currencyNeutralAmount == amount ? getUpdatedAmount(context, Math.abs(amount), currency) : currencyNeutralAmount;
        recharge.setCurrencyNeutralAmount(Math.abs(neutral));
        recharge.setTimeInMillis(timeInMillis);
        recharge.setTemplateId(templateId);
        recharge.setIsCancelled(cancelled);
        if (!nz(trxnId).isEmpty()) recharge.setTrxn_id(trxnId);
        // smsId 0 is accepted but smsId2 only above 0; otherwise the ids copied from the expense
        // stay.
        if (smsId >= 0) recharge.setSmsId(smsId);
        if (smsId2 > 0) recharge.setSmsId2(smsId2);
        recharge.setKhataMapping("");
        // Wallet name and account are appended in brackets only when an account is given.
        recharge.setMerchantDetails(nz(recharge.getMerchantDetails()) + (nz(walletAccount).isEmpty() ? "" : " (" + walletName + " " + walletAccount + ")"));
        try {
            // Links are undone, the expense is deleted and queued for the web copy, then the
            // transfer is inserted and the graph rebuilt.
            detachExpense(context, expense, "WR-DTCH");
            databaseManager.getDatabaseHelper().getTransactionDao().deleteById(expenseId);
            sendDeletedDataToWeb(context, expenseId, "EXPENSE");
            databaseManager.insertDataIntoTransferTable(recharge);
            databaseManager.refreshGraphTable();
        } catch (Exception e) {
            Log.w(TAG, "wallet recharge: " + e);
        }
    }

    /** Marks the stored SMS (one or two ids) as acted upon so later scans skip them. */
    public static void deleteTempSMS(Context context, int smsId, int smsId2, String hopTag) {
        DatabaseManager dm = db(context);
        if (smsId > 0) dm.deleteSmsFromTempSmsTable(smsId, 4, 0, hopTag);
        // The second id is skipped when it equals the first.
        if (smsId2 > 0 && smsId2 != smsId) dm.deleteSmsFromTempSmsTable(smsId2, 4, 0, hopTag);
    }

    /**
     * Before a restore: when nothing on the device is newer than the backup's latest entry the
     * backup holds everything, so the entry tables are emptied and true is returned.
     */
    public static boolean deleteAllTablesData(Context context, long backupMaxTimeInMillis) {
        DatabaseManager dm = db(context);
        long localMax = dm.getMaxTimeInMillisFromDB(false);
        // Any local entry newer than the backup's latest keeps the tables and returns false; equal
        // times count as covered.
        if (localMax > backupMaxTimeInMillis) return false;
        try {
            // Bills are emptied along with the three entry tables; accounts and categories are not
            // touched.
            dm.getDatabaseHelper().getTransactionDao().deleteBuilder().delete();
            dm.getDatabaseHelper().getTransfersDao().deleteBuilder().delete();
            dm.getDatabaseHelper().getCashInFlowDao().deleteBuilder().delete();
            dm.getDatabaseHelper().getBillDao().deleteBuilder().delete();
            dm.refreshGraphTable();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "clear tables: " + e);
            return false;
        }
    }

    public static boolean isWalletAccount(DatabaseManager databaseManager, String bankName) {
        try {
            // Exact bank-name match; a query error counts as not a wallet.
            return databaseManager.getDatabaseHelper().getAccountsDao().queryBuilder().where()
                    .eq("bank_name", nz(bankName)).and().eq("account_type", "WALLET").countOf() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when a cash transfer of this type has been recorded. */
    public static boolean isCashTransferPresent(Context context, String type) {
        try {
            // Cash transfers are transfer rows whose bank name is 'Cash'.
            return db(context).getDatabaseHelper().getTransfersDao().queryBuilder().where()
                    .eq("bank_name", "Cash").and().eq("type", type).countOf() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPaytmTemplate(Context context, DatabaseManager databaseManager, int templateId) {
        // Ids of 0 or below and query errors give false; the template's bank name is compared
        // ignoring case.
        if (templateId <= 0) return false;
        try {
            Template template = databaseManager.getDatabaseHelper().getTemplateDao().queryBuilder().where().eq("template_id", templateId).queryForFirst();
            return template != null && "PAYTM".equalsIgnoreCase(template.getBankName());
        } catch (Exception e) {
            return false;
        }
    }

    /** Account type ("Credit Card", "Merchant" ...) of an SMS template, cached; refresh re-reads it. */
    public static String getAccountType(DatabaseManager databaseManager, int templateId, boolean refresh) {
        synchronized (TEMPLATE_ACCOUNT_TYPES) {
            // The cache is read under the map lock; a cached '' also counts as a hit.
            String cached = TEMPLATE_ACCOUNT_TYPES.get(templateId);
            if (cached != null && !refresh) return cached;
        }
        String type = "";
        try {
            // The query runs outside the lock, so two threads may query the same id; both store
            // the value read from the same row.
            Template template = databaseManager.getDatabaseHelper().getTemplateDao().queryBuilder().where().eq("template_id", templateId).queryForFirst();
            // A missing template is cached as ''.
            if (template != null) type = nz(template.getAccountType());
        } catch (Exception e) {
            // A query error returns '' without caching, so the next call tries again.
            return "";
        }
        synchronized (TEMPLATE_ACCOUNT_TYPES) {
            TEMPLATE_ACCOUNT_TYPES.put(templateId, type);
        }
        return type;
    }

    /** A bill the user entered by hand (the only kind they may edit). */
    public static boolean isManualBill(Bills bill) {
        // A hop trail starting with 'MNL' marks a manual bill.
        return nz(bill.getHops()).startsWith("MNL");
    }

    /** Billers matched by name alone: anything that is not a card, loan or EMI account. */
    public static boolean isSingleAccountBiller(String accountType, String billerName) {
        String t = nz(accountType).toUpperCase(Locale.US);
        // A blank biller name is never single-account. The type is matched by substring, so
        // 'Personal Loan' is excluded.
        return !nz(billerName).trim().isEmpty() && !(t.contains("CREDIT") || t.contains("LOAN") || t.contains("EMI"));
    }

    /** Which table a row of a mixed list came from: "Transaction", "TRANSFER", "CASHFLOW" or "". */
    public static String getTableName(Context context, int id, long timeInMillis, int templateId) {
        try {
            DatabaseManager dm = db(context);
            // Expense, transfer and cash tables are checked in that order, each on id, time and
            // template together since ids repeat across tables; the first match wins.
            if (dm.getDatabaseHelper().getTransactionDao().queryBuilder().where().eq("id", id).and().eq("time_in_millis", timeInMillis)
                    .and().eq("template_id", templateId).countOf() > 0) return "Transaction";
            if (dm.getDatabaseHelper().getTransfersDao().queryBuilder().where().eq("id", id).and().eq("time_in_millis", timeInMillis)
                    .and().eq("template_id", templateId).countOf() > 0) return "TRANSFER";
            if (dm.getDatabaseHelper().getCashInFlowDao().queryBuilder().where().eq("id", id).and().eq("time_in_millis", timeInMillis)
                    .and().eq("template_id", templateId).countOf() > 0) return "CASHFLOW";
        } catch (Exception e) {
            Log.w(TAG, "table of row: " + e);
        }
        return "";
    }

    /** Drops wallet recharges and card payments: money moving between the user's own accounts. */
    public static void filterOutWRandCCTransactions(Context context, ArrayList<Transaction> list) {
        // Matched on the type alone; the context is not read.
        list.removeIf(t -> "WALLET RECHARGE".equalsIgnoreCase(t.getType()) || "Credit Card Payment".equalsIgnoreCase(t.getType()));
    }

    public static boolean isCIHTypeEntry(String type) {
        // Case-insensitive; null never matches.
        for (String t : CIH_TYPES) if (t.equalsIgnoreCase(type)) return true;
        return false;
    }

    /** An expense paid from cash in hand. */
    public static boolean isCashExpenseEntry(String type, String bankName) {
        // Bank 'Cash' with a type that is not cash in hand, such as an EXPENSE paid from cash.
        return "Cash".equalsIgnoreCase(bankName) && !isCIHTypeEntry(type);
    }

    /** True for entries the reports count as spending, under the cash-in-hand setting. */
    public static boolean isItExpense(Context context, String type, String bankName) {
        boolean excludeCih = prefs(context).getBoolean("prefExcludeCIHFromReports", false);
        // Money taken into cash in hand counts as spent unless cash in hand is left out of the reports.
        if (isCIHTypeEntry(type)) return !excludeCih && ("ATMWDL".equalsIgnoreCase(type) || "CASHRCVD".equalsIgnoreCase(type)
                || "Cash Transfer Income".equalsIgnoreCase(type));
        // Cash spending counts only when cash in hand is left out, the reverse of the withdrawal
        // rule above, so each cash amount is counted once: when it enters cash in hand, or when it
        // is spent.
        if (isCashExpenseEntry(type, bankName)) return excludeCih;
        // Otherwise the expense-type list decides; transfers and income give false.
        for (String t : EXPENSE_TYPES) if (t.equalsIgnoreCase(type)) return true;
        return false;
    }

    /** Sum in base currency of the listed entries that count as spending. */
    public static float performSummationForTransactions(Context context, ArrayList<Transaction> list) {
        float total = 0;
        if (list == null) return total;
        for (Transaction t : list) {
            // Cancelled, filtered-out and reimbursable rows never count.
            if (t.isCancelled() || t.isFilterOut() || t.getReimbursable() != 0) continue;
            if (isCIHTypeEntry(t.getType())) {
                // Cash-in-hand rows count only with a positive converted amount.
                if (isItExpense(context, t.getType(), t.getBankName()) && t.getCurrencyNeutralAmount() > 0) total += t.getCurrencyNeutralAmount();
            } else if (isItExpense(context, t.getType(), t.getBankName())) {
                // Other spending adds its converted amount as stored, sign included.
                total += t.getCurrencyNeutralAmount();
            }
        }
        return total;
    }

    /** True when the account is hidden by the account filter, or a tag is hidden by the tag filter. */
    public static boolean isAccountFilteredOut(Context context, String bankName, String account, String tags) {
        String bank = nz(bankName).trim();
        String acc = nz(account).trim();
        // filtered_accounts holds 'BANK' or 'BANK-ACCOUNT' entries separated by commas; a bank
        // alone hides all its accounts. 'ABC' hides ABC 1234, while 'ABC-1234' hides only that
        // account.
        for (String entry : nz(prefs(context).getString("filtered_accounts", "")).split(",")) {
            String e = entry.trim();
            if (e.isEmpty()) continue;
            // Split at the first hyphen only, so an account number containing '-' stays whole.
            String fBank = e.contains("-") ? e.split("-", 2)[0] : e;
            String fAcc = e.contains("-") ? e.split("-", 2)[1] : "";
            if (fBank.equalsIgnoreCase(bank) && (fAcc.isEmpty() || fAcc.equalsIgnoreCase(acc))) return true;
        }
        try {
            // Also hidden when the account row has its af flag set; bank and account must match
            // exactly.
            if (db(context).getDatabaseHelper().getAccountsDao().queryBuilder().where().eq("bank_name", bank).and().eq("account", acc)
                    .and().eq("af", true).countOf() > 0) return true;
        } catch (Exception e) {
            Log.w(TAG, "account filter: " + e);
        }
        // Finally the tag filter.
        return isFilteredHashTag(context, tags);
    }

    /** Gives attached cashbacks and refunds the category of their expense. */
    public static void updateCategoryForCBRE(DatabaseManager databaseManager, boolean onlyMisc) {
        try {
            QueryBuilder<Transaction, Integer> qb = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> w = qb.where();
            // Only attached cashbacks and refunds; with onlyMisc, only those still in Misc.
            w.and(w.in("type", "CASHBACK", "REFUND"), w.ne("mapped_trxn_id", -1));
            if (onlyMisc) w.and().eq("category", "Misc");
            UpdateBuilder<Transaction, Integer> ub = databaseManager.getDatabaseHelper().getTransactionDao().updateBuilder();
            for (Transaction t : qb.query()) {
                Transaction base = databaseManager.getDatabaseHelper().getTransactionDao().queryForId(t.getMappedTrxnID());
                // A missing expense or an equal category leaves the row alone.
                if (base == null || base.getCategory().equals(t.getCategory())) continue;
                ub.reset();
                ub.where().eq("id", t.getId());
                // Changed rows are marked for upload.
                ub.updateColumnValue("category", base.getCategory()).updateColumnValue("is_sent_to_server", false);
                ub.update();
            }
        } catch (Exception e) {
            Log.w(TAG, "CB/RE category: " + e);
        }
    }

    /** True when at least minCount expenses are stored. */
    public static boolean areTransactionsPresent(Context context, int minCount) {
        try {
            // minCount 0 is always true unless the count fails.
            return db(context).getDatabaseHelper().getTransactionDao().countOf() >= minCount;
        } catch (Exception e) {
            return false;
        }
    }

    /** The number in the first cell of a raw SUM/COUNT query; 0 when empty. */
    public static float getRawResultValue(GenericRawResults<String[]> results) {
        try {
            String[] row = results.getFirstResult();
            // A null cell, an empty row or non-numeric text gives 0.
            return row == null || row.length == 0 || row[0] == null ? 0f : Float.parseFloat(row[0]);
        } catch (Exception e) {
            return 0f;
        } finally {
            try {
                // The results are closed in every case, success or failure.
                results.close();
            } catch (Exception e) {
                Log.w(TAG, "raw result close: " + e);
            }
        }
    }

    /**
     * At start-up: a first-launch flag left set although setup is not running and entries exist
     * (setup finished but the flag was not written). The flag is cleared; true when repaired.
     */
    public static boolean repairFirstLaunchStateIfUserDataExists(Context context, String reason) {
        SharedPreferences p = prefs(context);
        // Only when the first-launch flag is still set and setup is not running.
        if (!p.getBoolean("isAppFirstLaunch", true) || p.getBoolean("isSetupRunning", false)) return false;
        if (db(context).getSetupRecoveryUserDataCount() <= 0) return false;
        // commit rather than apply, so the flag is on disk before the method returns.
        p.edit().putBoolean("isAppFirstLaunch", false).commit();
        // The repair is reported with the caller's reason.
        new UpdateServerFlags(context.getApplicationContext(), null).prepareApiRequest("FL repaired: " + reason);
        return true;
    }

    // ------------------------------------------------------------------ budgets and averages
    private static float[] spentOf(float spent, float budget) {
        // {spent, budget, percent}: 450 of 500 gives 90, and a budget of 0 gives 0%.
        return new float[]{spent, budget, budget > 0 ? spent * 100f / budget : 0f};
    }

    private static int[] currentReportMonth(Context context) {
        Calendar now = Calendar.getInstance();
        // Report month of the current time under the month start day.
        return getUpdatedMonthYear(context, now.getTimeInMillis(), now.get(Calendar.MONTH), now.get(Calendar.YEAR));
    }

    /** {spent, budget, percent} of this report month against the monthly budget. */
    public static float[] isBudgetExceeded(Context context, DatabaseManager databaseManager) {
        // Monthly spending as summed by the database for the current report month.
        float spent = databaseManager.fetchSumOfMonthlyTransaction(context);
        if (!prefs(context).getBoolean("prefExcludeCIHFromReports", false)) {
            // Cash expenses are left out above; the money taken into cash in hand counts instead.
            int[] my = currentReportMonth(context);
            // Positive cash-in-hand entries of the current report month are added.
            spent += databaseManager.fetchSumOfCashInFlowPositivEntries(my[0], my[1]);
        }
        // The monthly budget is a long preference; 0 means none, and the percent is then 0.
        return spentOf(spent, prefs(context).getLong("budget", 0));
    }

    /** {spent, budget, percent} of this report month for one category. */
    public static float[] isBudgetExceeded(Context context, DatabaseManager databaseManager, String category) {
        return spentOf(databaseManager.fetchSumOfMonthlyTransaction(context, category), databaseManager.getCategoryBudget(category));
    }

    /** As isBudgetExceeded for a category, also for categories left out of the reports. */
    public static float[] isBudgetExceededForCategoryDisplay(Context context, DatabaseManager databaseManager, String category) {
        return spentOf(databaseManager.fetchSumOfMonthlyTransactionForCategoryDisplay(context, category), databaseManager.getCategoryBudget(category));
    }

    /**
     * After an entry in the current report month: when its category or the month has used 80% or
     * more of its budget, the message is kept for the next list screen ("showBudgetAlertText"),
     * and with notify set it is also posted as a notification.
     */
    public static void budgetAlert(Context context, DatabaseManager databaseManager, boolean notify, long timeInMillis,
                                   String category, int customMonth, int customYear) {
        SharedPreferences p = prefs(context);
        int[] my = currentReportMonth(context);
        // Only entries in the current report month, and only when a budget is set.
        if (my[0] != customMonth || my[1] != customYear || !p.getBoolean("isBudgetAvailable", false)) return;
        String symbol = getCurrencySymbol(getConfiguredCurrency(context));
        String message = "";
        float percent = 0;
        float[] cat = isBudgetExceeded(context, databaseManager, category);
        // The category alert is considered first and needs a budget and 80% used.
        if (cat[1] > 0 && cat[2] >= 80) {
            percent = cat[2];
            message = (int) cat[2] + "% of the " + category + " budget (" + symbol + getFormattedValue(context, cat[1]) + ") is used";
        }
        float[] month = isBudgetExceeded(context, databaseManager);
        // The monthly alert replaces the category alert when its percent is at least as high:
        // category 85% and month 90% report the month, category 95% and month 90% the category.
        if (month[1] > 0 && month[2] >= 80 && month[2] >= percent) {
            percent = month[2];
            message = (int) month[2] + "% of the monthly budget (" + symbol + getFormattedValue(context, month[1]) + ") is used";
        }
        if (message.isEmpty()) return;
        // Stored even when notify is false, so the next list screen can show it.
        p.edit().putString("showBudgetAlertText", message).apply();
        // The percent and the monthly budget are passed as whole numbers cut toward zero: 87.9% is
        // passed as 87.
        if (notify) new MyNotifications().sendBudgetNotification(message, context, (long) percent, (long) month[1]);
    }

    /** Opens the budget screen for the current report month. */
    public static void showBudgetFragment(Context context, FragmentActivity activity) {
        int[] my = currentReportMonth(context);
        // The fragment gets the report month, not the calendar month.
        showFragment(activity, BudgetFragment.newInstance(my[0], my[1]), "fragment_budget_settings");
    }

    /** {months, average} of the monthly report totals over the last completed months. */
    public static float[] latestAvgSpendAmount(Context context, int months) {
        return averageOfReportMonths(context, null, months);
    }

    public static float[] latestAvgSpendAmount(Context context, String category, int months) {
        return averageOfReportMonths(context, category, months);
    }

    private static float[] averageOfReportMonths(Context context, String category, int months) {
        // At least one month.
        int n = Math.max(1, months);
        int[] my = currentReportMonth(context);
        float total = 0;
        try {
            for (int i = 1; i <= n; i++) {
                // Counts back from the month before the current report month: in March 2024 with 3
                // months, Feb, Jan and Dec 2023.
                int index = my[1] * 12 + my[0] - i;
                QueryBuilder<GraphModel, Integer> qb = db(context).getDatabaseHelper().getGraphModelDao().queryBuilder();
                Where<GraphModel, Integer> w = qb.where();
                w.eq("month", Math.floorMod(index, 12)).and().eq("year", Math.floorDiv(index, 12));
                if (category != null) w.and().eq("category", category);
                // Every graph row of the month is summed; without a category, all categories
                // together.
                for (GraphModel g : qb.query()) total += g.getAmount();
            }
        } catch (Exception e) {
            Log.w(TAG, "average: " + e);
        }
        // Divided by the months asked for, empty ones included; a query error keeps whatever was
        // summed before it.
        return new float[]{n, total / n};
    }

    /** Stores the six-month average spend ("latestSixMonthAvg"), reported with the server flags. */
    public static void latestSixMonthAvg(Context context) {
        // Only the average, the second element, is stored.
        prefs(context).edit().putFloat("latestSixMonthAvg", latestAvgSpendAmount(context, 6)[1]).apply();
    }

    /**
     * Setup-time persona score (1-4) from how much SMS history became entries in the last 90
     * days, stored as personaPredictionScoreS and, when asked, sent as a user property.
     */
    public static void updatePersonaPreditionScoreS(Context context, FirebaseAnalytics analytics, boolean reportToAnalytics) {
        long now = System.currentTimeMillis();
        long count = db(context).getCountOfTransactions(now - 90 * DAY_MS, now);
        // Entries of the last 90 days: under 10 scores 1, under 50 scores 2, under 150 scores 3,
        // else 4; 60 entries give 3.
        int score = count < 10 ? 1 : count < 50 ? 2 : count < 150 ? 3 : 4;
        prefs(context).edit().putInt("personaPredictionScoreS", score).apply();
        if (reportToAnalytics && analytics != null) analytics.setUserProperty("persona_s", String.valueOf(score));
    }

    /** Usage persona score (1-4) a day after activation, from app opens and entries the user made. */
    public static void updatePersonaPreditionScoreB(Context context) {
        SharedPreferences p = prefs(context);
        long opens = p.getLong("appOpenCount", 0);
        long manual = 0;
        try {
            manual = db(context).getDatabaseHelper().getTransactionDao().queryBuilder().where().eq("is_created_by_user", true).countOf();
        } catch (Exception e) {
            Log.w(TAG, "persona: " + e);
        }
        // Entries made by hand weigh twice as much as an app open: 4 opens and 3 manual entries
        // make 10.
        long activity = opens + 2 * manual;
        // Under 3 scores 1, under 10 scores 2, under 30 scores 3, else 4; the 10 above gives 3.
        int score = activity < 3 ? 1 : activity < 10 ? 2 : activity < 30 ? 3 : 4;
        p.edit().putInt("personaPredictionScoreB", score).apply();
    }

    // ------------------------------------------------------------------ web app, sync and uploads
    public static String getWebSignedAccount(Context context) {
        return nz(prefs(context).getString("webSignedAccount", ""));
    }

    public static boolean isWebAppEnabled(Context context) {
        // Signed in means any non-empty stored account.
        return !getWebSignedAccount(context).isEmpty();
    }

    public static void signinWebAccount(Context context, String email) {
        prefs(context).edit().putString("webSignedAccount", nz(email)).apply();
    }

    public static void signoutWebAccount(Context context) {
        // Signing out also drops the deletions still waiting to be sent.
        prefs(context).edit().remove("webSignedAccount").putString("webDeletedEntries", "").apply();
    }

    /** Stores the e-mail that receives the shared data ("" stops sharing) and sends it to the server. */
    public static void updateWebreceiverID(Context context, String email) {
        // Trimmed before storing; the upload runs even when the value did not change.
        prefs(context).edit().putString("webReceiverAccount1", nz(email).trim()).apply();
        new UploadWebReceiverServerApi(context).prepareApiRequest();
    }

    /**
     * Notes a deleted row for the web app as "TYPE:id" in webDeletedEntries, read by
     * UploadWebDeletedDataToServerApi, and sends the pending deletions.
     */
    public static void sendDeletedDataToWeb(Context context, int id, String type) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(id);
        sendDeletedBulkDataToWeb(context, ids, type);
    }

    public static void sendDeletedBulkDataToWeb(Context context, ArrayList<Integer> ids, String type) {
        // Nothing is queued while no web account is signed in, nor for a null context or an empty
        // list.
        if (context == null || ids == null || ids.isEmpty() || !isWebAppEnabled(context)) return;
        SharedPreferences p = prefs(context);
        StringBuilder pending = new StringBuilder(nz(p.getString("webDeletedEntries", "")));
        for (Integer id : ids) {
            // Appended as 'TYPE:id' after a comma: 'EXPENSE:5' followed by 'TRANSFER:9' gives
            // 'EXPENSE:5,TRANSFER:9'; null ids are skipped.
            if (id != null) pending.append(pending.length() == 0 ? "" : ",").append(type).append(':').append(id);
        }
        p.edit().putString("webDeletedEntries", pending.toString()).apply();
        // Offline, the entries stay in the preference and no upload starts.
        if (isInternetAvailable(context)) new UploadWebDeletedDataToServerApi(context, null, false, false).prepareApiRequest();
    }

    /**
     * Notes deleted rows for the cloud sync as "TYPE:id" in firebaseDeletedEntries and asks the
     * scheduler to sync, which removes them from the cloud copy.
     */
    public static void syncDeletedRecordsToFirebase(Context context, List<Transaction> deleted) {
        if (context == null || deleted == null || deleted.isEmpty()) return;
        // Nothing is queued unless sync is both configured and allowed.
        if (!FirestoreSyncService.isRealtimeSyncConfigured(context) || !FirestoreSyncService.isFirebaseSyncAllowed(context)) return;
        SharedPreferences p = prefs(context);
        StringBuilder pending = new StringBuilder(nz(p.getString("firebaseDeletedEntries", "")));
        for (Transaction t : deleted) {
            // Each row's own type goes before its id.
            pending.append(pending.length() == 0 ? "" : ",").append(t.getType()).append(':').append(t.getId());
        }
        p.edit().putString("firebaseDeletedEntries", pending.toString()).apply();
        // The callbacks only log; no state changes on success or failure.
        FirebaseRealtimeSyncScheduler.syncNow(context.getApplicationContext(), "deleted_records", new FirestoreSyncService.SyncCallback() {
            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "deleted records synced: " + message);
            }

            @Override
            public void onProgress(int done, int total, String message) {
                Log.d(TAG, "deleted records sync " + done + "/" + total);
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, "deleted records sync failed: " + message);
            }
        });
    }

    /** Sends entries, merchants (for categories) and the web copy after a bulk import. */
    public static void uploadDataToServer(Context context, boolean firstLaunch, DatabaseManager databaseManager,
                                          boolean withMerchants, boolean cronSync) {
        new UploadTransactionsToServerApi(context).prepareApiRequest(cronSync);
        // Merchants are sent only when asked for and while prefSyncState is off.
        if (withMerchants && !prefs(context).getBoolean("prefSyncState", false)) {
            new GetMerchant(context, null, firstLaunch).prepareApiRequest(databaseManager.getMiscMerChantList(), "CustomImport");
        }
        // The web copy is updated only while a web account is signed in.
        if (isWebAppEnabled(context)) new UploadWebTransactionsToServerApi(context, firstLaunch).prepareApiRequest();
    }

    /** When Private Mode is turned off: uploads the entries and asks the server about unknown merchants. */
    public static void uploadMessageAndMerchants(Context context, boolean withMerchants) {
        uploadDataToServer(context, false, db(context), withMerchants, false);
    }

    /** Weekly Drive backup when it is due, the account is set and the user may back up. */
    public static void uploadBackupToDriveIfNeeded(Context context) {
        SharedPreferences p = prefs(context);
        // Needs weekly backup turned on and a stored Drive account.
        if (!p.getBoolean("isCreateWeeklyBackup", false) || nz(p.getString("googleDriveAccount", "")).isEmpty()) return;
        if (!isUserAuthorised(context)) return;
        // A week since backupCreatedTime, which is 0 when no backup was made, so the first check
        // is due at once.
        if (System.currentTimeMillis() - p.getLong("backupCreatedTime", 0) < 7 * DAY_MS) return;
        BackupAlarmService.enqueueWork(context, new Intent(context, BackupAlarmService.class));
    }

    /** "wifiP2PSyncLog" holds "PEER;NAME;TIME" entries back to back; this returns the peer's entry or "". */
    public static String getSyncLogEntry(Context context, String peer) {
        String log = nz(prefs(context).getString("wifiP2PSyncLog", ""));
        // The peer is quoted and upper-cased, and the entry must end in a 13-digit millisecond
        // time; the first match in the log wins.
        Matcher m = Pattern.compile(Pattern.quote(nz(peer).toUpperCase(Locale.US)) + ";[^;]*;\\d{13}").matcher(log);
        // An empty peer always gives ''.
        return !nz(peer).isEmpty() && m.find() ? m.group() : "";
    }

    /**
     * On Xiaomi phones SMS arrive only after an extra permission; when the inbox has been read
     * but gave no automatic entries, the last 30 days (all with force) are scanned again.
     */
    public static void xiomiRefresh(Activity activity, boolean force) {
        // Needs a matching manufacturer and READ_SMS permission.
        if (!isXiaomiDevice() || !hasPermission(activity, Manifest.permission.READ_SMS)) return;
        try {
            long automatic = db(activity).getDatabaseHelper().getTransactionDao().queryBuilder().where()
                    .eq("is_created_by_user", false).countOf();
            // Without force, any automatic entry means SMS did arrive, so nothing is rescanned.
            if (automatic > 0 && !force) return;
        } catch (Exception e) {
            // A query error skips the rescan.
            return;
        }
        Intent intent = new Intent(activity, ParseTrialExpireDurationSmsService.class).putExtra("rescanSMS", force ? 0 : 30);
        ParseTrialExpireDurationSmsService.enqueueWork(activity.getApplicationContext(), intent);
    }

    // ------------------------------------------------------------------ widget
    public static void sendWidgetBroadcast(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
        // Nothing is sent when no widget is placed.
        if (ids == null || ids.length == 0) return;
        Intent intent = new Intent(context, MyWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The broadcast updates every placed widget, and notifyAppWidgetViewDataChanged makes its
        // list view reload its items.
        context.sendBroadcast(intent);
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_listview);
    }

    public static boolean isWidgetInstalled(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Any placed widget counts.
        return manager != null && manager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class)).length > 0;
    }

    /** Asks the launcher to pin the widget; launchers that cannot get a how-to message. */
    public static void addWidgetToHome(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Pinning needs API 26 and launcher support; otherwise only instructions are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null && manager.isRequestPinAppWidgetSupported()) {
            manager.requestPinAppWidget(new ComponentName(context, MyWidgetProvider.class), null, null);
        } else {
            showToastLong(context, "Long-press your home screen, choose Widgets and drag the DalsaRo widget to it");
        }
    }

    /** Marks that local data changed, so the next sync and widget refresh pick it up. */
    public static void updateDataUpdateFlag(Context context) {
        // The change time is written and the counter rises by one on every call; the widget
        // refresh follows at once.
        prefs(context).edit().putLong("dataUpdatedAt", System.currentTimeMillis())
                .putLong("manualUpdateCount", prefs(context).getLong("manualUpdateCount", 0) + 1).apply();
        sendWidgetBroadcast(context);
    }

    // ------------------------------------------------------------------ invite
    /** The install's referral code, made once from the device id. */
    public static String getInviteCode(Context context) {
        SharedPreferences p = prefs(context);
        String code = nz(p.getString("invite_code", ""));
        // The code is made only once; after it is stored the same value is always returned.
        if (code.isEmpty()) {
            String device = nz(p.getString("device id", ""));
            if (device.isEmpty()) device = nz(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // Hash of the device id joined with the activation time, made positive, written in
            // base 36 and upper-cased.
            String base36 = Long.toString(Math.abs((long) (device + p.getLong("activationDate", 0)).hashCode()), 36).toUpperCase(Locale.US);
            // 'DR' plus the base-36 digits, padded with zeros and cut to 8 characters: a body
            // 'A1B' gives 'DRA1B000'.
            code = ("DR" + base36 + "000000").substring(0, 8);
            p.edit().putString("invite_code", code).apply();
        }
        return code;
    }

    private static final int INVITE_CASHBACK_PERCENT = 10;

    /** Cashback both sides get on a referred subscription. */
    public static String getInviteCashback(Context context) {
        return INVITE_CASHBACK_PERCENT + "%";
    }

    /** Plain-text share of the invitation, used when the richer share fails. */
    public static void onInviteClicked(Context context, String text) {
        // An empty text gets the default invitation with the code, the cashback and the store
        // link; any other text is sent as given.
        String message = nz(text).isEmpty()
                ? "Track your expenses automatically with DalsaRo. Use my referral code " + getInviteCode(context) + " to get "
                + getInviteCashback(context) + " cashback on premium: https://play.google.com/store/apps/details?id=" + context.getPackageName()
                : text;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message);
        startExternal(context, Intent.createChooser(send, "Invite using"), "No app found to share with");
    }

    // ------------------------------------------------------------------ dialogs
    private static MaterialAlertDialogBuilder dialogBuilder(Context context) {
        return new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_MyMaterialAlertDialog);
    }

    /** A message with one button that runs the listener. */
    public static void showMessageOnlyOK(Context context, String message, String title, String okText,
                                         DialogInterface.OnClickListener listener) {
        // Without an activity no dialog can be shown, so the message becomes a long toast and the
        // listener never runs.
        if (activityOf(context) == null) {
            showToastLong(context, message);
            return;
        }
        // Not cancellable, so the button is the only way to close it.
        dialogBuilder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(okText, listener).show();
    }

    /** Help text with buttons to reach support by e-mail or WhatsApp. */
    public static void showHelpDialog(FragmentActivity activity, FirebaseAnalytics analytics, String message, String title, String topic) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            analytics.logEvent("help_dialog", bundle);
        }
        // The mail subject carries the title, and the topic when one is given.
        dialogBuilder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("E-mail", (d, w) -> mail(activity, SUPPORT_EMAIL, "DalsaRo: " + title + (nz(topic).isEmpty() ? "" : " - " + topic)))
                .setNeutralButton("WhatsApp", (d, w) -> openWhatsApp(activity, SUPPORT_WHATSAPP, SUPPORT_EMAIL))
                .setNegativeButton("Close", (d, w) -> d.dismiss())
                .show();
    }

    /** How balances of accounts are kept up to date. */
    public static void showHowItWorksDialog(Context context) {
        // Shown only when an activity can host it.
        if (activityOf(context) == null) return;
        AlertDialog dialog = dialogBuilder(context).setTitle("How it works")
                .setMessage("Balances are read from your bank messages and updated with every entry on the account.\n\n"
                        + "Tap an account to correct its balance, link a card to its bank account, or hide it from the reports.\n\n"
                        + labelForKhataAccounts(context) + " accounts keep track of money you lent or borrowed.")
                .setPositiveButton("OK", null).create();
        dialog.show();
        // The button's listener is set after show, because the dialog's buttons exist only from
        // then on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogActionClickListener(dialog, 9));
    }

    public static void showWebAppHelpDialog(FragmentActivity activity) {
        dialogBuilder(activity).setTitle("Web App")
                .setMessage("1. Log in with your Google account.\n2. Your entries are copied to your DalsaRo Web account.\n"
                        + "3. Open the web app on a computer and sign in with the same account to see your reports.\n\n"
                        + "You can also share your reports with one other e-mail address.")
                .setPositiveButton("OK", (d, w) -> d.dismiss()).show();
    }

    /** Asks for a rating; "Rate now" opens the store page. */
    public static void showRateDialog(Activity activity, FirebaseAnalytics analytics) {
        AlertDialog dialog = dialogBuilder(activity).setTitle("Enjoying DalsaRo?")
                .setMessage("Your rating helps others find the app. It takes a few seconds.")
                .setPositiveButton("Rate now", null).setNegativeButton("Later", null).create();
        dialog.show();
        // Both buttons are rewired after show, replacing the default dismiss behaviour.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogActionClickListener(dialog, 8));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new DialogActionClickListener(dialog, 9));
        if (analytics != null) analytics.logEvent("rate_dialog_shown", null);
    }

    /** Positive button of the rate dialog: the store page opens. */
    public static void onDialogPositiveClick(Dialog dialog, View view) {
        dialog.dismiss();
        // Dismissed first; a context that is no activity then opens nothing.
        Activity activity = activityOf(view.getContext());
        if (activity != null) openPlayStoreForRatingNew(activity);
    }

    public static void onDialogNegativeClick(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /** A message with a button that shares the app. */
    public static void showShareAppScreen(FragmentActivity activity, String title, String message) {
        dialogBuilder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("Share app", (d, w) -> onInviteClicked(activity, ""))
                .setNegativeButton("Close", (d, w) -> d.dismiss()).show();
    }

    /** Adds an account; accountType preselects the type ("" leaves the first). */
    public static void addAccountDialog(Context context, String accountType) {
        Activity activity = activityOf(context);
        if (activity == null) return;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_add_account, null);
        AutoCompleteTextView bankName = view.findViewById(R.id.bankName);
        EditText account = view.findViewById(R.id.account);
        EditText balance = view.findViewById(R.id.initialBalance);
        Spinner typeSpinner = view.findViewById(R.id.accountTypeSpinner);
        Spinner direction = view.findViewById(R.id.khataDirectionSpinner);
        View directionRow = view.findViewById(R.id.khataDirectionRow);
        TextView note = view.findViewById(R.id.text2);
        // The khata label is upper-cased so it matches the other type names in the list.
        String khata = labelForKhataAccounts(activity).toUpperCase(Locale.getDefault());
        String[] types = {"BANK ACCOUNT", "CREDIT CARD", "WALLET", khata, "BNPL", "LOAN A/C", "INVESTMENT", "FIXED DEPOSIT",
                "RECURRING DEPOSIT", "PF", "PPF", "GRATUITY"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item_custom, types);
        typeAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        typeSpinner.setAdapter(typeAdapter);
        ArrayAdapter<String> directionAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item_custom,
                activity.getResources().getStringArray(R.array.khata_balance_directions));
        directionAdapter.setDropDownViewResource(R.layout.row_spinner_item_dropdown);
        direction.setAdapter(directionAdapter);
        for (int i = 0; i < types.length; i++) {
            // Preselects an exact type match, or the khata entry for either khata spelling; when
            // several match, the last one wins.
            if (types[i].equalsIgnoreCase(nz(accountType)) || (isKhataAccountDisplayType(activity, accountType) && types[i].equals(khata))) {
                typeSpinner.setSelection(i);
            }
        }
        typeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View v, int position, long id) {
                // Khata accounts show the direction row and the help text, and the name field asks
                // for a person or lender.
                boolean isKhata = types[position].equals(khata);
                directionRow.setVisibility(isKhata ? View.VISIBLE : View.GONE);
                note.setVisibility(isKhata ? View.VISIBLE : View.GONE);
                note.setText(labelForKhataAccounts(activity) + " accounts help you track lending and borrowing with friends, family, and businesses");
                bankName.setHint(isKhata ? "Person or lender Name" : "Bank Name");
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                directionRow.setVisibility(View.GONE);
            }
        });
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        view.findViewById(R.id.save).setOnClickListener(v -> {
            // Names are stored upper-cased.
            String bank = bankName.getText().toString().trim().toUpperCase(Locale.getDefault());
            String number = account.getText().toString().trim();
            boolean isKhata = types[typeSpinner.getSelectedItemPosition()].equals(khata);
            // Names containing '-' or an apostrophe are refused; '-' separates bank and account in
            // filtered_accounts.
            if (bank.isEmpty() || bank.contains("-") || bank.contains("'")) {
                showToast(activity, "Enter a name without - or '");
                return;
            }
            float amount;
            try {
                // A blank balance means 0; unparsable text keeps the dialog open.
                amount = balance.getText().toString().trim().isEmpty() ? 0 : Float.parseFloat(balance.getText().toString().trim());
            } catch (NumberFormatException e) {
                showToast(activity, "Please enter a valid initial balance");
                return;
            }
            // For a khata, the second direction choice stores a negative balance and any other a
            // positive one: 500 becomes -500.
            if (isKhata) amount = direction.getSelectedItemPosition() == 1 ? -Math.abs(amount) : Math.abs(amount);
            DatabaseManager dm = db(activity);
            // Duplicates are checked by bank and number.
            if (dm.isAccountExistInAccountTable(bank, number)) {
                showToast(activity, "This account already exists");
                return;
            }
            Accounts accounts = new Accounts();
            accounts.setBankName(bank);
            accounts.setAccount(number);
            accounts.setBalanceAmount(amount);
            accounts.setLastUpdateDate(System.currentTimeMillis());
            accounts.setCurrency(getConfiguredCurrency(activity));
            accounts.setIsAutoUpdateBalance(true);
            accounts.setIsManual(true);
            String type = types[typeSpinner.getSelectedItemPosition()];
            // Stored types differ from the labels: the khata label becomes 'KHATA' and CREDIT CARD
            // becomes 'Credit Card'.
            accounts.setAccountType(isKhata ? "KHATA" : type.equals("CREDIT CARD") ? "Credit Card" : type);
            // Marked as business when the Business profile is selected.
            accounts.setIsBusiness("Business".equalsIgnoreCase(getSelectedProfile(activity)));
            dm.insertDataIntoAccountTable(accounts);
            updateDataUpdateFlag(activity);
            // Khata accounts notify the khata screens, others the balance screens; the same extras
            // go with both.
            Intent changed = new Intent(isKhata ? "khataDataChangedIntent" : "updateBalanceIntent");
            changed.putExtra("khataChangeEventType", "khataCreated").putExtra("khataNewBankName", bank).putExtra("khataNewAccount", number);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(changed);
            // The accounts screen reloads itself when it is the host.
            if (activity instanceof AccountsActivity) ((AccountsActivity) activity).refreshData();
            dialog.dismiss();
            showToast(activity, "Account is added successfully");
        });
        dialog.show();
    }

    /** Lists entries like the one just edited; the checked ones get its new category (and note). */
    public static void showBulkUpdateDialog(Context context, ArrayList<Transaction> list, DatabaseManager databaseManager, String oldNote,
                                            String newNote, String category, Transaction edited, boolean renameNote) {
        Activity activity = activityOf(context);
        if (activity == null || list == null || list.isEmpty()) return;
        String[] labels = new String[list.size()];
        boolean[] checked = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Transaction t = list.get(i);
            labels[i] = t.getNote() + " · " + t.getDate() + " · " + getCurrencySymbol(t.getCurrency())
                    + getAmountFormatted(context, t.getAmount(), t.getCurrency());
            // Every row starts checked.
            checked[i] = true;
        }
        // Renaming is offered only when the note really changes, ignoring case.
        String title = renameNote && !nz(newNote).equalsIgnoreCase(oldNote)
                ? "Also rename '" + oldNote + "' to '" + newNote + "' in " + category + "?" : "Also set " + category + " for these?";
        dialogBuilder(activity).setTitle(title).setMultiChoiceItems(labels, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton("Skip", (d, w) -> bulkAnswered(activity))
                .setPositiveButton("Update", (d, w) -> {
                    int count = 0;
                    try {
                        UpdateBuilder<Transaction, Integer> ub = databaseManager.getDatabaseHelper().getTransactionDao().updateBuilder();
                        for (int i = 0; i < list.size(); i++) {
                            // Unchecked rows and the edited entry itself are not updated here.
                            if (!checked[i] || (edited != null && list.get(i).getId() == edited.getId())) continue;
                            ub.reset();
                            ub.where().eq("id", list.get(i).getId());
                            ub.updateColumnValue("category", category).updateColumnValue("is_sent_to_server", false);
                            if (renameNote && !nz(newNote).isEmpty()) ub.updateColumnValue("note", newNote);
                            // update returns the rows changed, summed for the toast.
                            count += ub.update();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "bulk update: " + e);
                    }
                    // Graph and change flag are refreshed even when an update failed.
                    databaseManager.refreshGraphTable();
                    updateDataUpdateFlag(activity);
                    showToast(activity, count + " entries updated");
                    bulkAnswered(activity);
                }).show();
    }

    // The edit screen that offered the bulk update closes once the offer is answered.
    private static void bulkAnswered(Activity activity) {
        if (activity instanceof AddExpenseActivity) ((AddExpenseActivity) activity).bulkTransferUpdateCallback("Transaction has been updated", 1000, false);
    }

    /** Lists transfers like the one just edited; the checked ones become newType (and take its note). */
    public static void showBulkUpdateTransferDialog(Context context, ArrayList<Transfers> list, DatabaseManager databaseManager,
                                                    String oldNote, String newNote, String oldType, String newType) {
        Activity activity = activityOf(context);
        if (activity == null || list == null || list.isEmpty()) return;
        String[] labels = new String[list.size()];
        boolean[] checked = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Transfers t = list.get(i);
            labels[i] = t.getNote() + " · " + t.getDate() + " · " + getCurrencySymbol(t.getCurrency())
                    + getAmountFormatted(context, t.getAmount(), t.getCurrency());
            // Rows start checked only when the old note is known.
            checked[i] = !nz(oldNote).isEmpty();
        }
        dialogBuilder(activity).setTitle("Mark as " + capitalizeFirstLetter(newType) + " instead of " + capitalizeFirstLetter(oldType) + "?")
                .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton("Skip", (d, w) -> bulkAnswered(activity))
                .setPositiveButton("Update", (d, w) -> {
                    int count = 0;
                    try {
                        UpdateBuilder<Transfers, Integer> ub = databaseManager.getDatabaseHelper().getTransfersDao().updateBuilder();
                        for (int i = 0; i < list.size(); i++) {
                            if (!checked[i]) continue;
                            ub.reset();
                            ub.where().eq("id", list.get(i).getId());
                            ub.updateColumnValue("type", newType).updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("category", "INCOME".equalsIgnoreCase(newType) ? "INCOME" : "TRANSFER");
                            if (!nz(newNote).isEmpty()) ub.updateColumnValue("note", newNote);
                            count += ub.update();
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "bulk transfer update: " + e);
                    }
                    databaseManager.bulkUpdateUnknownIncome();
                    databaseManager.refreshGraphTable();
                    updateDataUpdateFlag(activity);
                    showToast(activity, count + " entries updated");
                    bulkAnswered(activity);
                }).show();
    }

    // ------------------------------------------------------------------ receipts and files
    private static final String IMAGE_SEPARATOR = "$%^";

    /** The file names in an image_path value ("a.jpg$%^b.jpg"). */
    public static String[] getImageNameArray(String imagePath) {
        List<String> names = new ArrayList<>();
        // Split on the literal separator; names are trimmed and blanks dropped, so null gives an
        // empty array.
        for (String name : nz(imagePath).split(Pattern.quote(IMAGE_SEPARATOR))) {
            if (!name.trim().isEmpty()) names.add(name.trim());
        }
        return names.toArray(new String[0]);
    }

    private static File picturesDir(Context context) {
        // App-specific external pictures folder, or an internal 'Pictures' folder when external
        // storage is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = new File(context.getFilesDir(), "Pictures");
        // Created when missing.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Puts the attached files in the app's pictures folder, named after the entry's time, and
     * returns their names joined for image_path. Files already there keep their names.
     */
    public static String saveImagesAndGetFileNames(Context context, ArrayList<String> paths, long timeInMillis) {
        if (paths == null || paths.isEmpty()) return "";
        File dir = picturesDir(context);
        List<String> names = new ArrayList<>();
        for (String path : paths) {
            File source = new File(path);
            // Missing source files are skipped and leave no name in the result.
            if (!source.exists()) continue;
            // A file already in the folder keeps its name and is not copied.
            if (dir.equals(source.getParentFile())) {
                names.add(source.getName());
                continue;
            }
            // The extension comes from the source name, 'jpg' when it has none.
            String ext = source.getName().contains(".") ? source.getName().substring(source.getName().lastIndexOf('.') + 1) : "jpg";
            File target = createUniqueDocumentFile(dir, timeInMillis, ext);
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                names.add(target.getName());
            } catch (Exception e) {
                Log.w(TAG, "copy image: " + e);
            }
        }
        // Names joined by the separator that getImageNameArray splits on.
        return String.join(IMAGE_SEPARATOR, names);
    }

    /** Saves the bitmap as a JPEG in the pictures folder and returns its file name. */
    public static String getSingleImagePath(Context context, Bitmap bitmap, long timeInMillis) {
        File file = createUniqueDocumentFile(picturesDir(context), timeInMillis, "jpg");
        createFileFromBitmap(context, bitmap, file.getAbsolutePath());
        // Only the file name is returned, not the full path.
        return file.getName();
    }

    public static void createFileFromBitmap(Context context, Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // JPEG at quality 85.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (Exception e) {
            Log.w(TAG, "write image: " + e);
        }
    }

    /** "RCPT_<time>.<ext>" in dir, with "_1", "_2" ... added while that name is taken. */
    public static File createUniqueDocumentFile(File dir, long timeInMillis, String extension) {
        File file = new File(dir, "RCPT_" + timeInMillis + "." + extension);
        // 'RCPT_<time>.jpg' first, then 'RCPT_<time>_1.jpg', '_2' and so on until a free name is
        // found.
        for (int i = 1; file.exists(); i++) file = new File(dir, "RCPT_" + timeInMillis + "_" + i + "." + extension);
        return file;
    }

    /** Opens a PDF receipt in a viewer and returns its uri; images return null for the in-app viewer. */
    public static Uri displayReceipt(int position, ArrayList<String> paths, FragmentActivity activity) {
        // A null list or an out-of-range position gives null.
        if (paths == null || position < 0 || position >= paths.size()) return null;
        File file = new File(paths.get(position));
        // Only names ending in '.pdf' go to an outside viewer.
        if (!file.getName().toLowerCase(Locale.US).endsWith(".pdf")) return null;
        Uri uri = FileProvider.getUriForFile(activity, "com.dalsaro.provider", file);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startExternal(activity, view, "No app found to open PDF files");
        return uri;
    }

    private static void shareFile(Activity activity, File file, String mime, String title) {
        // Shared through the FileProvider, with read permission granted to the receiver.
        Uri uri = FileProvider.getUriForFile(activity, "com.dalsaro.provider", file);
        Intent send = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, title).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startExternal(activity, Intent.createChooser(send, title), "No app found to share the file");
    }

    private static boolean isIncomeType(String type) {
        // Types placed in the PDF's credit column.
        for (String t : new String[]{"INCOME", "WALLET TRANSFER IN", "Cash Transfer Income", "CASHRCVD", "PAYMENT RECEIPT"}) {
            if (t.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /** Writes the selected entries (all when none is selected) as a CSV statement and shares it. */
    public static class StatementAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final Activity activity;
        private final ArrayList<Transaction> expenses;
        private final ArrayList<Transfers> incomes;
        private final ArrayList<Transfers> others;
        private final ProgressBar progressBar;
        private final TextView progressTitle;
        /**
         * Writes the CSV; after preGenerateCheck, csvPath holds the file name inside internal
         * storage.
         */
        private final BackupRestore backupRestore = new BackupRestore();

        public StatementAsyncTask(Activity activity, ArrayList<Transaction> expenses, ArrayList<Transfers> incomes,
                                  ArrayList<Transfers> others, ProgressBar progressBar, TextView progressTitle) {
            this.activity = activity;
            this.expenses = expenses;
            this.incomes = incomes;
            this.others = others;
            this.progressBar = progressBar;
            this.progressTitle = progressTitle;
        }

        @Override
        protected void onPreExecute() {
            showProgress(progressBar, progressTitle, "Preparing statement...");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the worker thread; note the argument order expenses, others, incomes.
            return backupRestore.preGenerateCheck(activity, expenses, others, incomes);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            showProgress(progressBar, progressTitle, null);
            // Shared only when the check passed and a path was set.
            if (Boolean.TRUE.equals(ok) && !backupRestore.csvPath.isEmpty()) {
                shareFile(activity, new File(activity.getFilesDir(), backupRestore.csvPath), "text/csv", "DalsaRo statement");
            } else {
                showToast(activity, "Could not create the statement");
            }
        }
    }

    private static void showProgress(ProgressBar bar, TextView title, String text) {
        // Null text hides both views; any other text shows them.
        int visibility = text == null ? View.GONE : View.VISIBLE;
        if (bar != null) bar.setVisibility(visibility);
        if (title != null) {
            title.setVisibility(visibility);
            if (text != null) title.setText(text);
        }
    }

    /** Draws the selected entries of a period into a PDF statement (receipts appended on request) and shares it. */
    public static class PdfStatementAsyncTask extends AsyncTask<Void, Void, File> {
        /**
         * A4 in PostScript points (595 by 842), 36-point margins and 18-point rows.
         */
        private static final int PAGE_W = 595, PAGE_H = 842, MARGIN = 36, ROW = 18;
        private final Activity activity;
        private final ArrayList<Transaction> rows = new ArrayList<>();
        private final ProgressBar progressBar;
        private final TextView progressTitle;
        private final boolean includeReceipts;
        private final long from;
        private final long to;
        private final String label;

        public PdfStatementAsyncTask(Activity activity, ArrayList<Transaction> expenses, ArrayList<Transfers> incomes,
                                     ArrayList<Transfers> others, ProgressBar progressBar, TextView progressTitle,
                                     boolean includeReceipts, long from, long to, String label) {
            this.activity = activity;
            // All three lists become one Transaction list; transfers keep their own ids.
            if (expenses != null) rows.addAll(expenses);
            rows.addAll(convertTransferListToTransaction(incomes));
            rows.addAll(convertTransferListToTransaction(others));
            this.progressBar = progressBar;
            this.progressTitle = progressTitle;
            this.includeReceipts = includeReceipts;
            this.from = from;
            this.to = to;
            this.label = label;
        }

        @Override
        protected void onPreExecute() {
            showProgress(progressBar, progressTitle, "Preparing PDF statement...");
        }

        @Override
        protected File doInBackground(Void... params) {
            ArrayList<Transaction> list = new ArrayList<>();
            for (Transaction t : rows) {
                // from and to are inclusive bounds, and 0 or less on either side leaves that side
                // open.
                if ((from <= 0 || t.getTimeInMillis() >= from) && (to <= 0 || t.getTimeInMillis() <= to)) list.add(t);
            }
            sortListAccordingToNewestDateFirst(list);
            String currency = getConfiguredCurrency(activity);
            PdfDocument pdf = new PdfDocument();
            Paint text = new Paint();
            text.setTextSize(9);
            // A copy of the text paint, so its size can change for the title alone.
            Paint bold = new Paint(text);
            bold.setFakeBoldText(true);
            SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            int pageNo = 1;
            PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create());
            Canvas canvas = page.getCanvas();
            bold.setTextSize(14);
            canvas.drawText("DalsaRo statement " + nz(label), MARGIN, MARGIN + 8, bold);
            bold.setTextSize(9);
            int y = MARGIN + 36;
            float debit = 0, credit = 0;
            for (Transaction t : list) {
                // A new page starts when the next row would pass the bottom margin; later pages
                // begin higher and have no title.
                if (y > PAGE_H - MARGIN - ROW) {
                    pdf.finishPage(page);
                    page = pdf.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, ++pageNo).create());
                    canvas = page.getCanvas();
                    y = MARGIN + 12;
                }
                // Income types go in the credit column, everything else in the debit column.
                boolean in = isIncomeType(t.getType());
                // Totals use the converted amount, unsigned; cancelled rows are listed but not
                // summed.
                float amount = Math.abs(t.getCurrencyNeutralAmount());
                if (!t.isCancelled()) {
                    if (in) credit += amount;
                    else debit += amount;
                }
                canvas.drawText(day.format(new Date(t.getTimeInMillis())), MARGIN, y, text);
                // An empty note shows the type's display name; long notes are clipped to 40
                // characters.
                canvas.drawText(clip(nz(t.getNote()).isEmpty() ? String.valueOf(getDisplayNote(t.getNote(), t.getType())) : t.getNote(), 40), MARGIN + 70, y, text);
                canvas.drawText(clip(nz(t.getCategory()), 18), MARGIN + 300, y, text);
                // Sign taken from the type, amount in the base currency without a symbol.
                canvas.drawText((in ? "+" : "-") + getAmountFormatted(activity, amount, currency), MARGIN + 420, y, text);
                y += ROW;
            }
            y += ROW;
            // The totals line is placed no lower than the bottom margin.
            if (y > PAGE_H - MARGIN) y = PAGE_H - MARGIN;
            canvas.drawText("Total spent " + getCurrencySymbol(currency) + getAmountFormatted(activity, debit, currency)
                    + "   Total received " + getCurrencySymbol(currency) + getAmountFormatted(activity, credit, currency), MARGIN, y, bold);
            pdf.finishPage(page);
            if (includeReceipts) {
                File dir = picturesDir(activity);
                for (Transaction t : list) {
                    for (String name : getImageNameArray(t.getImagePath())) {
                        // Receipts that fail to decode are skipped; each decoded one gets a page
                        // of its own.
                        Bitmap image = BitmapFactory.decodeFile(new File(dir, name).getAbsolutePath());
                        if (image == null) continue;
                        page = pdf.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, ++pageNo).create());
                        canvas = page.getCanvas();
                        canvas.drawText("Receipt: " + t.getNote() + ", " + day.format(new Date(t.getTimeInMillis())), MARGIN, MARGIN, bold);
                        // The smaller of the width and height fits keeps the shape: a 2000 by 1000
                        // image is drawn 523 wide and 261 high.
                        float scale = Math.min((PAGE_W - 2f * MARGIN) / image.getWidth(), (PAGE_H - 3f * MARGIN) / image.getHeight());
                        int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
                        canvas.drawBitmap(image, null, new Rect(MARGIN, 2 * MARGIN, MARGIN + w, 2 * MARGIN + h), null);
                        pdf.finishPage(page);
                        // Recycled after its page is finished, so only one decoded receipt is held
                        // at a time.
                        image.recycle();
                    }
                }
            }
            // A fixed name in internal storage, replaced by every run.
            File file = new File(activity.getFilesDir(), "DalsaRo_Statement.pdf");
            try (OutputStream out = new FileOutputStream(file)) {
                pdf.writeTo(out);
                return file;
            } catch (Exception e) {
                Log.w(TAG, "pdf: " + e);
                return null;
            } finally {
                // The document is closed whether writing succeeded or not.
                pdf.close();
            }
        }

        private static String clip(String s, int max) {
            // Cut to max - 1 characters plus an ellipsis, so the result is exactly max long.
            return s.length() <= max ? s : s.substring(0, max - 1) + "…";
        }

        @Override
        protected void onPostExecute(File file) {
            showProgress(progressBar, progressTitle, null);
            // The label goes into the share title; a null file shows a toast instead.
            if (file != null) shareFile(activity, file, "application/pdf", "DalsaRo statement " + nz(label));
            else showToast(activity, "Could not create the PDF statement");
        }
    }
}
