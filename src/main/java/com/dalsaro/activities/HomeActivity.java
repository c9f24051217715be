/*
 * Hosts the main screen of a personal finance app. It can gate entry behind a device-credential
 * prompt, then routes notification and widget launches to the right fragment or activity. It also
 * builds the navigation drawer, whose optional items are shown or hidden from preferences,
 * subscription state and notification access. Fragments report back through the listener
 * interfaces it implements, and each handler finds its target fragment by tag, so the tags passed
 * to letsHaveSomeTransactions must match those lookups. Home refreshes pass through a main-thread
 * Handler that debounces requests and a single-thread executor that rebuilds the graph table,
 * coordinated by graphRefreshLock and homeActivityDestroyed. onCreate reads the previous
 * lastAppOpenTime for the lock and carry-forward checks before onStart overwrites it, so that call
 * order matters.
 */
package com.dalsaro.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.dalsaro.R;
import com.dalsaro.adapter.CurrencyAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.firebase.FirebaseRealtimeSyncScheduler;
import com.dalsaro.firebase.FirestoreSyncService;
import com.dalsaro.fragments.AddBillFragment;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.BillOverviewFragment;
import com.dalsaro.fragments.BillStatusFragment;
import com.dalsaro.fragments.BillsFragment;
import com.dalsaro.fragments.BudgetFragment;
import com.dalsaro.fragments.BuySubscription;
import com.dalsaro.fragments.CashForwardFragment;
import com.dalsaro.fragments.CashInFlowFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.ConsentFragment;
import com.dalsaro.fragments.ConvertToEMIFragment;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.fragments.ExpensesFragment;
import com.dalsaro.fragments.HomeFragment;
import com.dalsaro.fragments.InviteFragment;
import com.dalsaro.fragments.ManageSubscription;
import com.dalsaro.fragments.QuickEditFragment;
import com.dalsaro.fragments.QuickSearchFragment;
import com.dalsaro.fragments.SubscriptionPlanDialogFragment;
import com.dalsaro.fragments.TransactionOverviewFragment;
import com.dalsaro.sms.ParseTrialExpireDurationSmsService;
import com.dalsaro.subscription.BillingDebug;
import com.dalsaro.subscription.PlayPurchaseManager;
import com.dalsaro.subscription.SubscriptionReconciler;
import com.dalsaro.util.BatteryOptimizationNavigator;
import com.dalsaro.util.Constants;
import com.dalsaro.util.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.maltaisn.icondialog.IconDialog;
import com.maltaisn.icondialog.data.Icon;
import com.maltaisn.icondialog.pack.IconPack;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Implements six picker and dialog callbacks so the fragments and dialogs it hosts can report
 * results through the activity; each handler forwards the result to whichever matching fragment is
 * attached at that moment and ignores it otherwise.
 */
public class HomeActivity extends BaseActivity implements
        CategoryPickerFragment.OnCategoryItemClickListener, BillStatusFragment.BillStatusUpdateListener,
        AmountPickerFragment.OnValueSetListener, SubscriptionPlanDialogFragment.OnOrderSetListener,
        IconDialog.Callback, DatePickerFragment.OnDateValueSelectedListener {
    /**
     * Wait in milliseconds between onStart and the deferred budget-card refresh plus app-open
     * Firebase sync; a new onStart inside this window restarts the wait, so only one deferred run
     * happens.
     */
    private static final long APP_OPEN_DATA_REFRESH_DELAY_MS = 1500L;
    /**
     * Tag and badge of the quick-navigation header: "+" while its three items are removed and "-"
     * once they are inserted. onDrawerItemSelected switches on these tags, and
     * getAutomateBankAppsDrawerPosition looks the header up by either one.
     */
    private static final String DRAWER_HEADER_CLOSED_STATE_TAG = "+";
    private static final String DRAWER_HEADER_EXPANDED_STATE = "Quick Navigation";
    private static final String DRAWER_HEADER_EXPANDED_STATE_TAG = "-";
    /**
     * Drawer item names double as their tags, so these strings are also the switch keys in
     * onDrawerItemSelected; renaming one changes both the visible label and the dispatch.
     */
    private static final String DRAWER_ITEM_ALL_TRANSACTIONS = "All Transactions";
    private static final String DRAWER_ITEM_BILLS = "Bills";
    private static final String DRAWER_ITEM_CASH_TRANSACTIONS = "Cash Transactions";
    private static final String DRAWER_ITEM_HOME = "Home";
    /**
     * Debounce window for Firebase-triggered home refreshes: each change inside 750 ms cancels the
     * pending run and starts the wait again, so a burst of updates leads to one refresh.
     */
    private static final long FIREBASE_HOME_REFRESH_DEBOUNCE_MS = 750L;
    /**
     * Request codes matched in onRequestPermissionsResult: 250 marks the notification permission
     * request, and 222 the SMS request whose grant opens the rescan dialog.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS_NOTIFICATIONS = 250;
    public static final int REQUEST_CODE_ASK_PERMISSIONS_SMS_FOR_RESCAN = 222;
    private static final String SECONDARY_DRAWER_ITEM_ABOUT = "Help";
    private static final String SECONDARY_DRAWER_ITEM_AUTOMATE_BANK_APPS = "Automate from Bank Apps";
    private static final String SECONDARY_DRAWER_ITEM_CONTACT_US = "Contact Us";
    private static final String SECONDARY_DRAWER_ITEM_RATE_US = "Rate DalsaRo";
    private static final String SECONDARY_DRAWER_ITEM_REPORT_CATEGORIES = "Categories";
    private static final String SECONDARY_DRAWER_ITEM_RESCANSMS = "Rescan Messages";
    private static final String SECONDARY_DRAWER_ITEM_SETTINGS = "Settings";
    private static final String SECONDARY_DRAWER_ITEM_SHARE_APP = "Invite Friends";
    private static final String SECONDARY_DRAWER_ITEM_SUBSCRIBE = "Subscription";
    private static final String SECONDARY_DRAWER_ITEM_SYNC = "Sync with Family";
    /**
     * Banner shown while billing_payment_action is ON_HOLD or IN_GRACE_PERIOD; onCreate wires a
     * tap on it to the Play subscription page.
     */
    public LinearLayout billingRecoveryBanner;
    public TextView billingRecoveryBody;
    public TextView billingRecoveryHeadline;
    public TextView decreaseMonthTV;
    public Drawer drawer;
    /**
     * Spacer view whose height applyWindowInsets sets to the system bar top inset;
     * hideEdgeToEdgeTop and the toolbar methods show or hide it.
     */
    public TextView dummyTV;
    public Spinner monthSpinner;
    public TextView increaseMonthTV;
    public TextView progress_bar_title_tv;
    public Toolbar toolbar;
    /**
     * Kept as fields so the header toggle can re-insert the same instances after they are removed,
     * and so badge updates can change and push them later.
     */
    private PrimaryDrawerItem expenseDrawerItem;
    private PrimaryDrawerItem cashInHandDrawerItem;
    private PrimaryDrawerItem billsDrawerItem;
    /**
     * Local receivers for the "updateBadge" and "updateCIHBadge" actions; a fresh pair is
     * registered on each onStart after the old pair is unregistered, and onDestroy unregisters
     * them.
     */
    private BroadcastReceiver updateTransactionBadgeReceiver;
    private BroadcastReceiver updateCIHBadgeReceiver;
    private RelativeLayout home_activity_rl;
    /**
     * Month offset handed to CashInFlowFragment; onDrawerItemSelected copies it from
     * ExpensesFragment or HomeFragment on each click, and it stays 5 until one of them is found.
     */
    private int diffInMonth = 5;
    /**
     * Mirror whether the sync item and the automate item are in the drawer right now, so the
     * refresh methods add or remove each one only when the wanted state changes and never insert
     * it twice.
     */
    private boolean syncSharingShortcutVisible = false;
    private boolean automateBankAppsDrawerItemVisible = false;
    private SecondaryDrawerItem helpDrawerItem;
    /**
     * Last badge state written to the help item; null until applyHelpBadge first configures it,
     * which lets that first update pass the unchanged check.
     */
    private Boolean helpBadgeVisible;
    /**
     * Main-thread handler for the debounced app-open and Firebase refreshes; onDestroy drops every
     * callback and message it holds.
     */
    private final Handler appOpenRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so graph table rebuilds never overlap; after shutdownNow in onDestroy,
     * execute throws RejectedExecutionException.
     */
    private final ExecutorService appOpenRefreshExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guards graphRefreshRunning and graphRefreshPending, which together coalesce rebuild
     * requests: while one runs, later requests only set pending, and the running loop makes one
     * more pass.
     */
    private final Object graphRefreshLock = new Object();
    private boolean graphRefreshRunning = false;
    private boolean graphRefreshPending = false;
    /**
     * Set first in onDestroy and checked by handler, executor and UI-thread work, so queued tasks
     * stop before touching a finished activity.
     */
    private boolean homeActivityDestroyed = false;
    /**
     * Held as fields rather than built as new lambdas at each call, because
     * Handler.removeCallbacks matches by instance; a fresh lambda would never cancel the run
     * already queued.
     */
    private final Runnable appOpenDataRefreshRunnable = this::runDeferredAppOpenRefresh;
    private final Runnable firebaseHomeRefreshRunnable = this::runHomeDataRefreshAfterExternalUpdate;
    private ProgressBar progressBar;
    private BiometricPrompt biometricPrompt;
    /**
     * True from the moment the credential prompt is shown until it succeeds or ends with a
     * non-lockout, non-cancel error; fragments read it through isAuthInProgress.
     */
    private boolean authInprogress = false;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;
    private ProfileDrawerItem profileDrawerItemAllAccounts;
    private ProfileDrawerItem profileDrawerItemPersonal;
    private ProfileDrawerItem profileDrawerItemBusiness;
    private FragmentManager fragmentManager;
    /**
     * Launch intent captured in onCreate and consumed once by authSuccess, which nulls it after
     * routing.
     */
    private Intent callingIntent;
    private BottomNavigationView bottomNavigationView;
    private FirebaseAnalytics mFirebaseAnalytics;

    // Function to set the view for the first option
    private void selectOptionOne(CardView card1, CardView card2, RadioButton btn1, RadioButton btn2) {
        // Both cards keep the same background; elevation 4 marks the chosen card and 0 the other,
        // and both radio buttons are set explicitly so exactly one stays checked.
        card1.setCardBackgroundColor(ContextCompat.getColor(this, R.color.slight_grey_ting_custom_bg));
        card1.setCardElevation(4.0F);
        card2.setCardBackgroundColor(ContextCompat.getColor(this, R.color.slight_grey_ting_custom_bg));
        card2.setCardElevation(0.0F);
        btn1.setChecked(true);
        btn2.setChecked(false);
    }

    // Function to set the view for the second option
    private void selectOptionTwo(CardView card1, CardView card2, RadioButton btn1, RadioButton btn2) {
        // Mirror of selectOptionOne: the second card is raised and the second radio button
        // checked, which performRescan reads as the all-messages choice.
        card1.setCardBackgroundColor(ContextCompat.getColor(this, R.color.slight_grey_ting_custom_bg));
        card1.setCardElevation(0.0F);
        card2.setCardBackgroundColor(ContextCompat.getColor(this, R.color.slight_grey_ting_custom_bg));
        card2.setCardElevation(4.0F);
        btn1.setChecked(false);
        btn2.setChecked(true);
    }

    // Static entry points for the listener classes (HomeClickListener, HomeRunnable, ...).
    static WindowInsetsCompat applyWindowInsets(HomeActivity a, View v, WindowInsetsCompat insets) { return a.applyWindowInsets(v, insets); }
    static boolean onProfileSelected(HomeActivity a, View v, IProfile profile, boolean current) { return a.onProfileSelected(v, profile, current); }
    static boolean onDrawerItemSelected(HomeActivity a, PrimaryDrawerItem item, View v, int position, IDrawerItem drawerItem) { return a.onDrawerItemSelected(item, v, position, drawerItem); }
    /**
     * Unlike its neighbours it takes no activity, because onPlayStoreBillingReady is static and
     * needs only the result and the client.
     */
    static void handlePlayStoreResult(BillingResult result, BillingClient client) { onPlayStoreBillingReady(result, client); }
    static void openSubscriptionCenter(HomeActivity a, View v) { a.openGooglePlaySubscriptionCenter(); }
    /**
     * The dialog is dismissed before the subscription screen or dialog opens, so it does not stay
     * on top of what follows.
     */
    static void openSubscriptionFromAbout(HomeActivity a, Dialog dialog, View v) { dialog.dismiss(); a.openSubscriptionOption(); }
    static void runAboutContactAction(HomeActivity a, Dialog dialog, View v) { dialog.dismiss(); Utils.contactUs(a); }
    /**
     * The first radio button checked means rescan the last 30 days; unchecked means rescan every
     * message.
     */
    static void rescanFromDialog(HomeActivity a, RadioButton last30Days, Dialog dialog, View v) { a.performRescan(last30Days.isChecked(), dialog); }
    // Cancel of the rescan dialog and OK of the about dialog: each only closes its dialog.
    static void dismissRescanDialog(Dialog dialog, View v) { dialog.dismiss(); }
    static void dismissDialogOnClick(Dialog dialog, View v) { dialog.dismiss(); }
    static void runDeferredAppOpenRefresh(HomeActivity a) { a.runDeferredAppOpenRefresh(); }
    static void runHomeDataRefresh(HomeActivity a) { a.runHomeDataRefreshAfterExternalUpdate(); }
    static void refreshHomeAfterFirebaseChangeDelayed(HomeActivity a) { a.refreshHomeAfterFirebaseDataChangeDelayed(); }
    static void runGraphTableRefresh(HomeActivity a) { a.runGraphTableRefreshLoop(); }
    static void refreshVisibleHomeAfterGraph(HomeActivity a) { a.refreshVisibleHomeAfterGraphRefresh(); }
    static void selectOptionOneFromCard(HomeActivity a, CardView c1, CardView c2, RadioButton r1, RadioButton r2, View v) { a.selectOptionOne(c1, c2, r1, r2); }
    static void selectOptionTwoFromCard(HomeActivity a, CardView c1, CardView c2, RadioButton r1, RadioButton r2, View v) { a.selectOptionTwo(c1, c2, r1, r2); }
    static void selectOptionOneFromRescan(HomeActivity a, CardView c1, CardView c2, RadioButton r1, RadioButton r2, View v) { a.selectOptionOne(c1, c2, r1, r2); }
    static void selectOptionTwoFromRescan(HomeActivity a, CardView c1, CardView c2, RadioButton r1, RadioButton r2, View v) { a.selectOptionTwo(c1, c2, r1, r2); }

    /**
     * Tries the device-specific battery optimization page first, then the system details page for
     * this app, and finally asks the user by toast to change the setting by hand when neither can
     * be opened.
     */
    static void openBatterySettings(HomeActivity a, View view) {
        try {
            BatteryOptimizationNavigator.openOptimalSettingsPage(a);
        } catch (Exception e) {
            // Fall back to the app details screen
            try {
                // APPLICATION_DETAILS_SETTINGS needs a package: URI naming this app to open the
                // app's own details page.
                Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                settingsIntent.setData(Uri.fromParts("package", a.getPackageName(), null));
                a.startActivity(settingsIntent);
            } catch (Exception e1) {
                Utils.showToastLong(a, "Unable to open settings. For seamless transaction detection from SMS in real-time, please exclude this app from battery optimization in your phone settings app manually.");
            }
        }
    }

    /**
     * Builds a secondary drawer item whose tag equals its name, with tinted icon and
     * primary-coloured selected text. An identifier of -1 sets none, so such items, Settings for
     * one, can be found only by tag.
     */
    private SecondaryDrawerItem createSecondaryItem(String name, int iconRes, String tag, int identifier) {
        SecondaryDrawerItem item = new SecondaryDrawerItem()
                .withName(name)
                .withIcon(getTintedDrawable(iconRes, R.color.TextColorPrimaryLight))
                .withTag(tag)
                .withTextColor(ContextCompat.getColor(this, R.color.TextColorPrimaryLight))
                .withSelectedTextColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        return identifier == -1 ? item : item.withIdentifier(identifier);
    }

    /**
     * True once any sync has been set up: a completed Wi-Fi P2P sync, or a stored sync user id or
     * email; null and empty strings both count as absent.
     */
    private boolean shouldShowSyncSharingDrawerShortcut(SharedPreferences preferences) {
        String syncUserId = preferences.getString("prefFirebaseSyncUserId", "");
        String syncUserEmail = preferences.getString("prefFirebaseSyncUserEmail", "");
        return preferences.getBoolean("wifiP2PSyncDone", false)
                || (syncUserId != null && !syncUserId.isEmpty())
                || (syncUserEmail != null && !syncUserEmail.isEmpty());
    }

    /**
     * Adds or removes the sync shortcut to match preferences, acting only when
     * syncSharingShortcutVisible differs from the wanted state; returns early before setupDrawer
     * has created the drawer.
     */
    private void refreshSyncSharingDrawerShortcutVisibility() {
        if (drawer == null) {
            return;
        }

        boolean shouldShow = shouldShowSyncSharingDrawerShortcut(
                DataHolder.getInstance().getPreferences(getApplicationContext()));
        if (shouldShow && !syncSharingShortcutVisible) {
            // Settings has no identifier, so it is found by tag; the sync item goes right above
            // it, or at the end of the list when Settings is absent, with the position clamped to
            // at least 0.
            IDrawerItem drawerItem = drawer.getDrawerItem("Settings");
            int insertPosition = drawerItem == null ? drawer.getDrawerItems().size() : drawer.getPosition(drawerItem);
            drawer.addItemAtPosition(createSecondaryItem(SECONDARY_DRAWER_ITEM_SYNC,
                    R.drawable.ic_family_sync_new,
                    SECONDARY_DRAWER_ITEM_SYNC,
                    4), Math.max(0, insertPosition));
            syncSharingShortcutVisible = true;
        } else if (!shouldShow && syncSharingShortcutVisible) {
            // Identifier 4 is the sync item and 5 the divider above it, so both are removed
            // together.
            drawer.removeItems(4, 5);
            syncSharingShortcutVisible = false;
        }
    }

    /**
     * Shows the item whenever notification access is off; if the access check itself throws, the
     * item is shown.
     */
    private boolean shouldShowAutomateBankAppsDrawerItem() {
        try {
            return !Utils.isNotificationAccessEnabled(this);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Places the item just below the quick-navigation header, found by its "+" or "-" tag. With
     * the header at position 1 the result is 2; if the header is not found, 1 is used.
     */
    private int getAutomateBankAppsDrawerPosition() {
        IDrawerItem quickNavigationItem = drawer.getDrawerItem("+");
        if (quickNavigationItem == null) {
            quickNavigationItem = drawer.getDrawerItem("-");
        }
        if (quickNavigationItem == null) {
            return 1;
        }
        return Math.max(0, drawer.getPosition(quickNavigationItem) + 1);
    }

    /**
     * Same add-or-remove-on-change pattern as the sync shortcut, keyed on identifier 13 and the
     * automateBankAppsDrawerItemVisible mirror.
     */
    private void refreshAutomateBankAppsDrawerItemVisibility() {
        if (drawer == null) {
            return;
        }
        boolean shouldShow = shouldShowAutomateBankAppsDrawerItem();
        if (shouldShow && !automateBankAppsDrawerItemVisible) {
            drawer.addItemAtPosition(createSecondaryItem(SECONDARY_DRAWER_ITEM_AUTOMATE_BANK_APPS,
                            R.drawable.ic_appnotifaccess,
                            SECONDARY_DRAWER_ITEM_AUTOMATE_BANK_APPS,
                            13),
                    getAutomateBankAppsDrawerPosition());
            automateBankAppsDrawerItemVisible = true;
        } else if (!shouldShow && automateBankAppsDrawerItemVisible) {
            drawer.removeItem(13);
            automateBankAppsDrawerItemVisible = false;
        }
    }

    /**
     * Sets or clears the "new" badge on the help item from show_help_support_badge. With
     * updateExistingItem true, it skips work when the state has not changed and pushes the change
     * to the drawer; with false, as during drawer building, it always configures the item but does
     * not call updateItem.
     */
    private void applyHelpBadge(boolean updateExistingItem) {
        if (helpDrawerItem == null) {
            return;
        }
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(getApplicationContext());
        boolean showBadge = preferences.getBoolean("show_help_support_badge", false);
        if (updateExistingItem && helpBadgeVisible != null && helpBadgeVisible == showBadge) {
            return;
        }
        helpBadgeVisible = showBadge;
        helpDrawerItem.withBadge(showBadge ? new StringHolder(getString(R.string.drawer_badge_new)) : null)
                .withBadgeStyle(new BadgeStyle()
                        .withTextColor(ContextCompat.getColor(this, R.color.WhiteAlways))
                        .withColorRes(R.color.ColorPrimary)
                        .withCornersDp(10)
                        .withPaddingLeftRightDp(8));
        if (updateExistingItem && drawer != null) {
            drawer.updateItem(helpDrawerItem);
        }
    }

    /**
     * Active means subscribed and authorised, not flagged as an upgrade user, and holding an sku
     * other than FREE_USER, compared ignoring case; a null sku counts as not active. This single
     * test hides the Subscription drawer item, chooses manage or buy in openSubscriptionOption and
     * shows the about dialog's subscription button.
     */
    private boolean hasActiveSubscription(SharedPreferences preferences) {
        boolean isUserSubscribed = Utils.isUserSubscribed(this);
        boolean isUserAuthorised = Utils.isUserAuthorised(this);
        boolean isUpgradeUser = preferences.getBoolean("isUpgradeUser", false);
        String curSKU = preferences.getString("sku", "");
        return isUserSubscribed && isUserAuthorised && !isUpgradeUser && curSKU != null
                && !curSKU.equalsIgnoreCase("FREE_USER");
    }

    /**
     * Removes the Subscription item (identifier 11) when a subscription is active and the item is
     * present; it never re-adds it, which is left to setupDrawer.
     */
    private void refreshSubscriptionDrawerItemVisibility() {
        if (drawer == null) {
            return;
        }
        boolean hasActiveSubscription = hasActiveSubscription(
                DataHolder.getInstance().getPreferences(getApplicationContext()));
        if (hasActiveSubscription && drawer.getDrawerItem(11) != null) {
            drawer.removeItem(11);
        }
    }

    /**
     * Logs a network check and, only when Play plan details are not already available, waits for
     * the shared billing client to be ready and then queries subscription details; onStart calls
     * it each time.
     */
    public void refreshPlayStoreData(Context mContext) {
        BillingDebug.network(mContext, "home.network");

        if (!Utils.isPlayStorePlanInfoAvailable()) {
            PlayPurchaseManager.get(mContext).withReady(HomeActivity::onPlayStoreBillingReady);
        }
    }

    // Once the billing client is connected, load the subscription details from Play
    private static void onPlayStoreBillingReady(BillingResult result, BillingClient client) {
        BillingDebug.result("home.connect.result", result);
        // Response code 0 is BillingClient.BillingResponseCode.OK; any other code skips the
        // details query.
        if (result.getResponseCode() == 0) {
            Utils.querySubscriptionDetails(client);
        }
    }

    /**
     * Starts a Firebase sync tagged home_app_open whose success leads to the debounced home
     * refresh.
     */
    private void startFirebaseAppOpenSync() {
        FirebaseRealtimeSyncScheduler.syncOnAppOpen(
                getApplicationContext(),
                "home_app_open",
                createHomeRefreshSyncCallback());
    }

    /**
     * Runs the home data refresh when prefFirebaseHomeGraphRefreshPending is set; onStart calls it
     * so any pending flag is acted on before the deferred app-open work.
     */
    private void refreshHomeFromPendingFirebaseDataIfNeeded() {
        if (homeActivityDestroyed) {
            return;
        }
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(getApplicationContext());
        if (preferences.getBoolean("prefFirebaseHomeGraphRefreshPending", false)) {
            runHomeDataRefreshAfterExternalUpdate();
        }
    }

    /**
     * Timestamp of the latest flagged Firebase change, 0 when none; read before each rebuild so
     * the clear step knows which change that rebuild covered.
     */
    private long getPendingFirebaseHomeDataChangedAt() {
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(getApplicationContext());
        return preferences.getLong("prefFirebaseHomeDataChangedAt", 0);
    }

    /**
     * Clears the flag and timestamp only if no newer change was recorded after the rebuild read
     * it. Observed 1000 and still 1000 clears both; observed 1000 but now 1200 means a change
     * landed mid-rebuild, so the flag stays set for another pass.
     */
    private void clearPendingFirebaseHomeGraphRefresh(long observedChangedAt) {
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(getApplicationContext());
        long currentChangedAt = preferences.getLong("prefFirebaseHomeDataChangedAt", 0);
        if (currentChangedAt <= observedChangedAt) {
            preferences.edit()
                    .putBoolean("prefFirebaseHomeGraphRefreshPending", false)
                    .remove("prefFirebaseHomeDataChangedAt")
                    .apply();
        }
    }

    /**
     * Returns early if any banner view is missing; otherwise shows the hold or the grace body and
     * hides the banner for every other value, the empty default included. Called from onCreate and
     * from each onResume, so it follows payment state changes.
     */
    private void updateBillingRecoveryBanner() {
        if (billingRecoveryBanner == null
                || billingRecoveryHeadline == null
                || billingRecoveryBody == null) {
            return;
        }

        SharedPreferences preferences = DataHolder.getInstance().getPreferences(getApplicationContext());
        String lastPaymentAction = preferences.getString("billing_payment_action", "");
        if ("ON_HOLD".equals(lastPaymentAction)) {
            billingRecoveryHeadline.setText(R.string.billing_recovery_headline);
            billingRecoveryBody.setText(R.string.billing_recovery_hold_body);
            billingRecoveryBanner.setVisibility(View.VISIBLE);
        } else if ("IN_GRACE_PERIOD".equals(lastPaymentAction)) {
            billingRecoveryHeadline.setText(R.string.billing_recovery_headline);
            billingRecoveryBody.setText(R.string.billing_recovery_grace_body);
            billingRecoveryBanner.setVisibility(View.VISIBLE);
        } else {
            billingRecoveryBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the Play Store app by package; when no activity in that package can handle the
     * intent, the same page is opened by any handler for ACTION_VIEW.
     */
    private void openGooglePlaySubscriptionCenter() {
        Uri subscriptionCenter = Uri.parse("https://play.google.com/store/account/subscriptions");
        Intent playIntent = new Intent(Intent.ACTION_VIEW, subscriptionCenter)
                .setPackage("com.android.vending");
        try {
            startActivity(playIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, subscriptionCenter));
        }
    }

    /**
     * Subscribers get ManageSubscription under the tag fragment_buy_subscription; everyone else
     * gets the subscription dialog with the source label "Home Manual".
     */
    private void openSubscriptionOption() {
        boolean hasActiveSubscription = hasActiveSubscription(DataHolder.getInstance().getPreferences(getApplicationContext()));
        if (hasActiveSubscription) {
            letsHaveSomeTransactions(R.id.fragmentContainer, ManageSubscription.newInstance(true), "fragment_buy_subscription");
        } else {
            Utils.showSubscriptionDialog(this, this, "Home Manual");
        }
    }

    /**
     * Public entry for an immediate sync tagged home_swipe_refresh; success leads to the same
     * debounced refresh as the app-open sync.
     */
    public void startFirebaseHomeRefreshSync() {
        FirebaseRealtimeSyncScheduler.syncNow(
                getApplicationContext(),
                "home_swipe_refresh",
                createHomeRefreshSyncCallback());
    }

    private void refreshHomeAfterFirebaseSync() {
        refreshHomeAfterFirebaseDataChange();
    }

    /**
     * Sizes the spacer to the system bar top inset, so a 63 px status bar gives a 63 px spacer and
     * content starts below the bar. Returning CONSUMED stops the framework from passing insets to
     * child views, so they are dispatched to the fragment container by hand first.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.LayoutParams params = dummyTV.getLayoutParams();
        params.height = systemBarsInsets.top;
        dummyTV.requestLayout();

        View fragmentContainer = findViewById(R.id.fragmentContainer);
        if (fragmentContainer != null) {
            ViewCompat.dispatchApplyWindowInsets(fragmentContainer, insets);
        }

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Runs on the UI thread after a graph rebuild: reloads the budget card, then the other home
     * cards, but only while HomeFragment is attached and visible.
     */
    private void refreshVisibleHomeAfterGraphRefresh() {
        refreshVisibleHomeBudgetCard();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_home");
        if (fragment instanceof HomeFragment && fragment.isVisible()) {
            ((HomeFragment) fragment).refreshHomeCardsFromExternalUpdate();
        }
    }

    /**
     * Cancels any queued Firebase refresh and schedules a new one. Changes at 0, 300 and 600 ms
     * lead to one refresh at 1350 ms.
     */
    private void refreshHomeAfterFirebaseDataChangeDelayed() {
        if (homeActivityDestroyed) {
            return;
        }
        appOpenRefreshHandler.removeCallbacks(firebaseHomeRefreshRunnable);
        appOpenRefreshHandler.postDelayed(firebaseHomeRefreshRunnable, FIREBASE_HOME_REFRESH_DEBOUNCE_MS);
    }

    /**
     * Reloads only the budget card of a visible HomeFragment; nothing happens when another
     * fragment is on screen.
     */
    private void refreshVisibleHomeBudgetCard() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_home");
        if (fragment instanceof HomeFragment && fragment.isVisible()) {
            ((HomeFragment) fragment).refreshBudgetCardInBackground();
        }
    }

    /**
     * Starts a rebuild on the executor unless one is running, in which case it only marks pending
     * so the running loop repeats. Three calls during one rebuild yield exactly one extra pass,
     * not three.
     */
    private void scheduleGraphTableRefresh() {
        if (homeActivityDestroyed) {
            return;
        }
        synchronized (graphRefreshLock) {
            if (graphRefreshRunning) {
                graphRefreshPending = true;
                return;
            }
            // Both flags are set under the lock before submitting, so a second caller arriving at
            // the same moment sees running and only marks pending.
            graphRefreshRunning = true;
            graphRefreshPending = false;
        }
        try {
            appOpenRefreshExecutor.execute(this::runGraphTableRefreshLoop);
        } catch (RejectedExecutionException e) {
            synchronized (graphRefreshLock) {
                graphRefreshRunning = false;
                graphRefreshPending = false;
            }
            if (!homeActivityDestroyed) {
                new UpdateServerFlags(getApplicationContext(), null)
                        .prepareApiRequest("Exception scheduling async graph refresh: " + e.toString());
            }
        }
    }

    /**
     * Worker loop: each pass reads the pending-change timestamp, rebuilds the graph table, then
     * under the lock either takes a pending request and goes again or clears running and exits. It
     * also stops once the activity is destroyed.
     */
    private void runGraphTableRefreshLoop() {
        boolean runAgain;
        boolean refreshSucceeded;
        long refreshedPendingChangedAt = 0;
        do {
            long observedPendingChangedAt = getPendingFirebaseHomeDataChangedAt();
            refreshSucceeded = false;
            try {
                DatabaseManager.getDataBaseManager(getApplicationContext()).refreshGraphTable();
                refreshSucceeded = true;
                // Keeps the newest timestamp across successful passes, so the clear afterwards
                // covers every change that a completed rebuild has seen.
                refreshedPendingChangedAt = Math.max(refreshedPendingChangedAt, observedPendingChangedAt);
            } catch (Exception e) {
                new UpdateServerFlags(getApplicationContext(), null)
                        .prepareApiRequest("Exception async graph refresh: " + e.toString());
            }
            // Reading pending and clearing running in one locked block means a request arriving
            // just after this check finds running false and starts a new loop, so no request is
            // dropped between the two.
            synchronized (graphRefreshLock) {
                runAgain = graphRefreshPending;
                graphRefreshPending = false;
                if (!runAgain) {
                    graphRefreshRunning = false;
                }
            }
        } while (runAgain && !homeActivityDestroyed);

        // refreshSucceeded holds the outcome of the last pass only; when that pass failed, the
        // pending flag stays set and onStart will try again.
        if (refreshSucceeded) {
            clearPendingFirebaseHomeGraphRefresh(refreshedPendingChangedAt);
        }
        if (!homeActivityDestroyed) {
            // UI work is posted back to the main thread because this loop runs on the executor
            // thread.
            runOnUiThread(this::refreshVisibleHomeAfterGraphRefresh);
        }
    }

    /**
     * Runs when the app-open delay elapses: reloads the visible budget card, then starts the
     * app-open Firebase sync.
     */
    private void runDeferredAppOpenRefresh() {
        if (homeActivityDestroyed) {
            return;
        }
        refreshVisibleHomeBudgetCard();
        startFirebaseAppOpenSync();
    }

    /**
     * Reloads the budget card right away and queues a graph rebuild; the other home cards reload
     * only after that rebuild finishes.
     */
    private void runHomeDataRefreshAfterExternalUpdate() {
        if (homeActivityDestroyed) {
            return;
        }
        refreshVisibleHomeBudgetCard();
        scheduleGraphTableRefresh();
    }

    /**
     * Removing before posting keeps at most one queued app-open refresh, however many times
     * onStart runs.
     */
    private void scheduleAppOpenDataRefresh() {
        appOpenRefreshHandler.removeCallbacks(appOpenDataRefreshRunnable);
        appOpenRefreshHandler.postDelayed(appOpenDataRefreshRunnable, APP_OPEN_DATA_REFRESH_DELAY_MS);
    }

    /**
     * Callback shared by both sync entry points: only success triggers a refresh, while progress
     * and errors are ignored here.
     */
    private FirestoreSyncService.SyncCallback createHomeRefreshSyncCallback() {
        return new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int step, int totalSteps, String message) {
            }

            @Override
            public void onSuccess(String message) {
                refreshHomeAfterFirebaseSync();
            }

            @Override
            public void onError(String error) {
            }
        };
    }

    /**
     * Decides whether to show the credential prompt before routing the launch. The prompt is
     * skipped, and authSuccess runs directly, when the lock is off, legacy auth is allowed or the
     * newer model is unsupported. Otherwise it prompts only when more than 120000 ms (2 minutes)
     * have passed since the last open or since the last successful auth. Opened 30 s ago but
     * authenticated 5 minutes ago still prompts.
     */
    private void authenticateScreenLock() {
        boolean legacyAuthEnabled = DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isLockEnabled", false);
        boolean isLegacyAuth = DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("allowLegacyAuth", false);
        long lastOpenTime = DataHolder.getInstance().getPreferences(getApplicationContext()).getLong("lastAppOpenTime", 0);
        if (!legacyAuthEnabled || isLegacyAuth || !Utils.isNewAuthModelSupported()) {
            authSuccess(lastOpenTime);
        } else {
            long currTime = System.currentTimeMillis();
            long lastAuthTime = DataHolder.getInstance().getPreferences(getApplicationContext()).getLong("lastAuthTime", 0);
            if (currTime - lastOpenTime > 120000 || currTime - lastAuthTime > 120000) {
                // Asks whether strong biometrics or the screen lock credential can be used; each
                // failure result handled below turns the lock off and sets allowLegacyAuth, so
                // later launches skip the check.
                int canAuthenticate = BiometricManager.from(this)
                        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG
                                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                switch (canAuthenticate) {
                    // Success clears allowLegacyAuth, which the check after the switch reads to
                    // decide whether to prompt.
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("allowLegacyAuth", false).apply();
                        break;

                    case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                    case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("allowLegacyAuth", true).apply();
                        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("isLockEnabled", false).apply();
                        break;


                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("allowLegacyAuth", true).apply();
                        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("isLockEnabled", false).apply();
                        break;
                }

                // Reads the value the switch just wrote; for a result none of the cases handle,
                // the earlier stored value stands, and an absent key counts as true, which
                // proceeds without a prompt.
                if (DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("allowLegacyAuth", true)) {
                    authSuccess(lastOpenTime);
                } else {
                    // Callbacks are delivered on the main executor, so they can reach fragments
                    // and views directly.
                    executor = ContextCompat.getMainExecutor(this);
                    biometricPrompt = new BiometricPrompt(HomeActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            // Lockout and user cancel close the app; ERROR_CANCELED does nothing;
                            // any other error unmasks amounts, reports the code, turns the lock
                            // off and broadcasts disableBudget with false.
                            switch (errorCode) {
                                case BiometricPrompt.ERROR_CANCELED:
                                    break;
                                case BiometricPrompt.ERROR_LOCKOUT:
                                case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                                case BiometricPrompt.ERROR_USER_CANCELED:
                                    Utils.closeTheApp(HomeActivity.this);
                                    break;
                                default:
                                    authInprogress = false;
                                    HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("fragment_home");
                                    if (homeFragment != null) {
                                        homeFragment.pixelateAmountView(false);
                                    }
                                    new UpdateServerFlags(getApplicationContext(), null)
                                            .prepareApiRequest("Exception App Lock: " + "errorCode: " + errorCode + ", errorMsg: " + errString);
                                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("allowLegacyAuth", true).apply();
                                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("isLockEnabled", false).apply();
                                    Intent intentUpdateBadge = new Intent("disableBudget");
                                    intentUpdateBadge.putExtra("disableBudget", false);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdateBadge);
                            }

                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                        }

                        @Override
                        public void onAuthenticationSucceeded(
                                @NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            // Clears the flag, unmasks the home amounts and records lastAuthTime,
                            // so reopening within 2 minutes does not prompt again, then continues
                            // to routing.
                            authInprogress = false;
                            try {
                                HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("fragment_home");
                                if (homeFragment != null) {
                                    homeFragment.pixelateAmountView(false);
                                }
                            } catch (Exception ignored) {
                            }


                            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putLong("lastAuthTime", System.currentTimeMillis()).apply();
                            authSuccess(lastOpenTime);
                        }
                    });
                    // Allowing DEVICE_CREDENTIAL lets the user enter the PIN, pattern or password,
                    // and with that authenticator the builder takes no negative button.
                    promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Confirm your phone screen lock pattern, PIN or password")
                            .setSubtitle("Unlock DalsaRo")
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                            .build();

                    biometricPrompt.authenticate(promptInfo);
                    // Set right after the prompt is shown, so fragments checking isAuthInProgress
                    // see it while the prompt is up.
                    authInprogress = true;
                }
            } else {
                authSuccess(lastOpenTime);
            }
        }
    }

    /**
     * Routes the launch by boolean extras on callingIntent, then may offer the month-start cash
     * carry-forward. Only the first matching extra in the first chain is acted on, while the cash
     * flow extra is checked separately and can add to it. callingIntent is nulled at the end, so
     * routing runs once per launch.
     */
    private void authSuccess(long lastOpenTime) {
        if (callingIntent != null) {
            // Exactly NEW_TASK plus LAUNCHED_FROM_HISTORY is what the system sets when the task is
            // reopened from recents; then the old extras are skipped, so the same notification
            // target does not open again.
            if (callingIntent.getFlags() != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
                if (callingIntent.getBooleanExtra("isOpenExpenseReportFrag", false)) {
                    try {
                        mFirebaseAnalytics.logEvent("ExNotificationClicked", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(this, null);
                    updateServerFlags.prepareApiRequest("NF SMRY:" + callingIntent.getBooleanExtra("hasToDisplayDailyExpense", true));

                    // Copies the report range and amounts to TransactionListActivity; missing
                    // extras fall back to 0, and the daily flag to true.
                    Intent showExpenseIntent = new Intent(getApplicationContext(), TransactionListActivity.class);
                    showExpenseIntent.putExtra("isOpenExpenseReportFrag", true);
                    showExpenseIntent.putExtra("startTimeInMillis", callingIntent.getLongExtra("startTimeInMillis", 0));
                    showExpenseIntent.putExtra("endTimeInMillis", callingIntent.getLongExtra("endTimeInMillis", 0));
                    showExpenseIntent.putExtra("isShowAllTransactions", true);
                    showExpenseIntent.putExtra("amount", callingIntent.getFloatExtra("amount", 0));
                    showExpenseIntent.putExtra("amountXer", callingIntent.getFloatExtra("amountXer", 0));
                    showExpenseIntent.putExtra("hasToDisplayDailyExpense", callingIntent.getBooleanExtra("hasToDisplayDailyExpense", true));
                    showExpenseIntent.setType(callingIntent.getType());
                    startActivity(showExpenseIntent);
                } else if (callingIntent.getBooleanExtra("hasToShowBillFragment", false)) {

                    // billID -1 means a general bill-due notification rather than one bill, and
                    // the two kinds are counted under separate preference keys.
                    letsHaveSomeTransactions(R.id.fragmentContainer, BillsFragment.newInstance(callingIntent.getIntExtra("billID", -1)), "atm_transactions");
                    if (callingIntent.getIntExtra("billID", -1) != -1) {
                        //Let's update our shared preferences to track the update
                        int tmpBillCount = DataHolder.getInstance().getPreferences(this).getInt("bill_notification_clicked", 0);
                        DataHolder.getInstance().getPreferences(this).edit().putInt("bill_notification_clicked", tmpBillCount + 1).apply();
                        try {
                            mFirebaseAnalytics.logEvent("BillNotificationClicked", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        int tmpBillCount = DataHolder.getInstance().getPreferences(this).getInt("billdue_notification_clicked", 0);
                        DataHolder.getInstance().getPreferences(this).edit().putInt("billdue_notification_clicked", tmpBillCount + 1).apply();
                        try {
                            mFirebaseAnalytics.logEvent("BillDueNotificationClicked", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else if (callingIntent.getBooleanExtra("hasToShowRefundDetails", false)) {
                    try {
                        mFirebaseAnalytics.logEvent("RefundNotificationClicked", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // notificationId 0 means none was passed; otherwise the notification is
                    // cancelled in case tapping it did not dismiss it.
                    int notiId = callingIntent.getIntExtra("notificationId", 0);
                    if (notiId != 0) {

                        //IF PENDING INTENT IS CAPTURED, BUT NOTIFICATION IS NOT REMOVE, WE REMOVE THE NOTIFICATION FROM UI
                        NotificationManager notifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notifyMgr.cancel(notiId);
                    }
                    Intent showRefundDetails = new Intent(getApplicationContext(), TransactionListActivity.class);
                    showRefundDetails.putExtra("hasToShowRefundDetails", true);
                    showRefundDetails.putExtra("isShowAllTransactions", true);
                    // cbORre is forwarded as id only when present, -1 meaning absent.
                    if (callingIntent.getIntExtra("cbORre", -1) != -1) {
                        showRefundDetails.putExtra("id", callingIntent.getIntExtra("cbORre", -1));
                    }
                    startActivity(showRefundDetails);
                } else if (callingIntent.getBooleanExtra("hasToShowWidgetAddExpenseActivity", false)) {

                    Intent launchAddExpenseActivity = new Intent(getApplicationContext(), AddExpenseActivity.class);
                    launchAddExpenseActivity.putExtra("hasToShowWidgetAddExpenseActivity", true);
                    int txnRowId = callingIntent.getIntExtra("transactionId", -1);
                    int cihRowId = callingIntent.getIntExtra("cihId", -1);
                    int txRowId = callingIntent.getIntExtra("transferId", -1);
                    // At most one id is forwarded, checked in the order transaction, cash,
                    // transfer; -1 means the extra was absent.
                    if (txnRowId != -1) {
                        launchAddExpenseActivity.putExtra("transactionId", txnRowId);
                    } else if (cihRowId != -1) {
                        launchAddExpenseActivity.putExtra("cihId", cihRowId);
                    } else if (txRowId != -1) {
                        launchAddExpenseActivity.putExtra("transferId", txRowId);
                    }

                    startActivity(launchAddExpenseActivity);

                } else if (callingIntent.getBooleanExtra("hasToShowTransactionList", false)) {
                    try {
                        mFirebaseAnalytics.logEvent("InstantNotiDefaultClicked", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent showTransactionList = new Intent(getApplicationContext(), TransactionListActivity.class);
                    showTransactionList.putExtra("isShowAllTransactions", true);
                    showTransactionList.putExtra("type", callingIntent.getStringExtra("type"));
                    startActivity(showTransactionList);
                } else if (callingIntent.getBooleanExtra("hasToShowQuickEditFragment", false)) {
                    try {
                        mFirebaseAnalytics.logEvent("MiscNotificationClicked", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    letsHaveSomeTransactions(R.id.fragmentContainer, QuickEditFragment.newInstance(callingIntent.getIntExtra("id", -1)), "quick_edit");

                } else if (callingIntent.getBooleanExtra("hasToShowScheduleAutoBackup", false)) {
                    try {
                        mFirebaseAnalytics.logEvent("BackupNotificationClicked", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent userSettings = new Intent(this, UserSettingsActivity.class);

                    userSettings.putExtra("hasToShowScheduleAutoBackup", true);
                    startActivity(userSettings);

                } else if (callingIntent.getBooleanExtra("hasToShowInstantAlert", false)) {
                    int notiId = callingIntent.getIntExtra("notificationId", 0);
                    if (notiId != 0) {

                        //IF PENDING INTENT IS CAPTURED, BUT NOTIFICATION IS NOT REMOVE, WE REMOVE THE NOTIFICATION FROM UI
                        NotificationManager notifyMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notifyMgr.cancel(notiId);
                    }
                    try {
                        mFirebaseAnalytics.logEvent("turnOffInstantAlertClicked", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent userSettings = new Intent(this, UserSettingsActivity.class);
                    userSettings.putExtra("hasToShowInstantAlert", true);
                    startActivity(userSettings);
                } else if (callingIntent.getBooleanExtra("showSmsConsent", false)) {
                    letsHaveSomeTransactions(R.id.fragmentContainer, new ConsentFragment(), "consent_fragment");
                }
            }
            if (callingIntent.getFlags() != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
                if (callingIntent.getBooleanExtra("hasToShowCashFlowFragment", false)) {
                    try {
                        mFirebaseAnalytics.logEvent("CENotificationClicked", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Calendar calendar = Calendar.getInstance();
                    // getUpdatedMonthYear returns the month in index 0 and the year in index 1, as
                    // every caller in this class reads it.
                    int[] monthYear = Utils.getUpdatedMonthYear(getApplicationContext(), calendar.getTimeInMillis(), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));

                    letsHaveSomeTransactions(R.id.fragmentContainer, CashInFlowFragment.newInstance(monthYear[0], monthYear[1], false, diffInMonth), "cash_in_flow");
                }
            }
            // Month indexes of now and of the previous session, both adjusted by
            // getUpdatedMonthYear, decide whether this is the first open in a new month.
            Calendar calendar = Calendar.getInstance();
            int[] monthYearCurr = Utils.getUpdatedMonthYear(getApplicationContext(), calendar.getTimeInMillis(), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
            Calendar calendarLastSession = Calendar.getInstance();
            calendarLastSession.setTimeInMillis(lastOpenTime);
            int[] monthYearLastSession = Utils.getUpdatedMonthYear(getApplicationContext(), calendarLastSession.getTimeInMillis(), calendarLastSession.get(Calendar.MONTH), calendarLastSession.get(Calendar.YEAR));

            // On the first open in a new month, offer to carry forward last month's cash balance
            // (after 15 days away, the SMS permission flow takes precedence)
            if (monthYearCurr[0] != monthYearLastSession[0]
                    && (System.currentTimeMillis() - lastOpenTime <= 15L * 24 * 60 * 60 * 1000 || !requestSMSPermission())) {
                // Reaching this block: within 15 days (1,296,000,000 ms) requestSMSPermission is
                // not called at all. After that it is, and it returns true after opening the
                // consent screen, which skips the carry-forward, or false after showing the rescan
                // dialog, which lets the carry-forward run too.
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(this, null);
                updateServerFlags.prepareApiRequest("NF CFWD");
                int monthCurrent = monthYearCurr[0];
                int yearCurrent = monthYearCurr[1];
                // Steps back one month with year wrap: month 0 of year Y becomes month 11 of Y-1,
                // and any other month m becomes m-1 in the same year.
                if (monthCurrent == 0) {
                    monthCurrent = 11;
                    yearCurrent = yearCurrent - 1;
                } else {
                    monthCurrent -= 1;
                }
                float balanceAmount = DatabaseManager.getDataBaseManager(this).fetchBalanceCashInFlow(monthCurrent, yearCurrent, false);

                // Only a positive leftover balance is offered, rounded to whole units, so 1234.6
                // becomes 1235.
                if (balanceAmount > 0) {
                    Fragment spendingLimit = CashForwardFragment.newInstance(Math.round(balanceAmount), monthCurrent, yearCurrent);

                    letsHaveSomeTransactions(R.id.fragmentContainer, spendingLimit, "inter_bank_expenses");
                }
            }
        }
        this.callingIntent = null;
    }

    /**
     * Routes a picked amount to the matching fragment found by tag, according to the title the
     * picker was opened with; unknown titles are ignored.
     */
    @Override
    public void onValueSet(String strval, int mAmt, String category_tag, String title) {
        if (title.equalsIgnoreCase("BudgetFragment")) {
            try {
                // Budget amounts may arrive as a symbol and a number separated by a space; the
                // second token is kept and commas are dropped, so "INR 1,200" becomes "1200". A
                // split failure leaves an empty amount.
                if (strval.contains(" ")) {
                    strval = strval.split(" ")[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
                strval = "";
            }
            BudgetFragment budgetFragment = (BudgetFragment) fragmentManager.findFragmentByTag("fragment_budget_settings");
            if (budgetFragment != null) {
                budgetFragment.updateBudgetAmount(strval.replace(",", ""));
            }
        } else if (title.equalsIgnoreCase("EMIFragment")) {
            ConvertToEMIFragment emiFragment = (ConvertToEMIFragment) fragmentManager.findFragmentByTag("convert_to_emi");
            if (emiFragment != null) {
                emiFragment.updateAmountFromPicker(strval);
            }
        } else if (title.equalsIgnoreCase("BillsFragment")) {
            AddBillFragment addBillerFragment = (AddBillFragment) fragmentManager.findFragmentByTag("add_biller fragment");
            if (addBillerFragment != null) {
                addBillerFragment.updateBillAmount(strval, category_tag);
            }
        } else if (title.equalsIgnoreCase("BillOverviewDetailsFragment")) {
            // A due amount goes to BillsFragment if attached, else to BillOverviewFragment, which
            // takes the value parsed by Utils.parseAmountForPicker.
            BillsFragment billsFragment = (BillsFragment) getSupportFragmentManager().findFragmentByTag("atm_transactions");
            if (billsFragment != null) {
                billsFragment.updateDueAmount(strval, category_tag);
            } else {
                BillOverviewFragment billerFragment = (BillOverviewFragment) getSupportFragmentManager().findFragmentByTag("biller fragment");
                if (billerFragment != null) {
                    billerFragment.updateDueAmount(Utils.parseAmountForPicker(strval), category_tag);
                }
            }
        }
    }

    /**
     * Sets the destroyed flag before anything else so executor and handler work stop, then drops
     * queued callbacks, interrupts the executor and unregisters both receivers.
     */
    @Override
    public void onDestroy() {
        homeActivityDestroyed = true;
        appOpenRefreshHandler.removeCallbacksAndMessages(null);
        appOpenRefreshExecutor.shutdownNow();
        if (updateTransactionBadgeReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateTransactionBadgeReceiver);
        if (updateCIHBadgeReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateCIHBadgeReceiver);
        super.onDestroy();

    }

    /**
     * Scans running services for a matching class name; since Android 8 getRunningServices reports
     * only the caller's own services.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request code 107 shows the location-tracking toast whatever resultCode comes back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 107) {
            Utils.showToast(getApplicationContext(), "Expense location tracking is enabled");
        }
    }

    /**
     * Back handling, in order: log the first-ever back press, close an open drawer, pop fragments
     * while more than one is stacked, and at the root show one-time nudges before closing the app.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("homeBackClicked", false)) {
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("homeBackClicked", true).apply();
                // Like the homeShown event in onCreate, this is sent only for activations after a
                // fixed cutoff timestamp.
                if (DataHolder.getInstance().getPreferences(getApplicationContext()).getLong("activationDate", 0)
                        > 1581701400000L) {
                    try {
                        mFirebaseAnalytics.logEvent("homeBackClicked", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new UpdateServerFlags(getApplicationContext(), null)
                            .prepareApiRequest("EVENT: home back clicked");
                }

            }

            if (drawer.isDrawerOpen()) {
                drawer.closeDrawer();

                DataHolder.getInstance().getPreferences(this).edit().putBoolean("isDrawerOpenedOnce", true).apply();
                return;
            }


            // A count of 1 means only the HomeFragment added in onCreate remains, since fragments
            // opened through letsHaveSomeTransactions are added with addToBackStack.
            if (fragmentManager.getBackStackEntryCount() != 1) {
                super.onBackPressed();
            } else {
                // At the root, the transaction list is shown first if never shown, then the drawer
                // is opened once, and only after both does back close the app.
                if (!DataHolder.getInstance().getPreferences(this).getBoolean("transactionListActivityShown", false)) {

                    Intent intent = new Intent(this, TransactionListActivity.class);
                    intent.putExtra("isShowAllTransactions", true);
                    startActivity(intent);
                } else if (!DataHolder.getInstance().getPreferences(this).getBoolean("isDrawerOpenedOnce", false)) {
                    if (drawer != null) {
                        if (!drawer.isDrawerOpen()) {

                            drawer.openDrawer();
                            DataHolder.getInstance().getPreferences(this).edit().putBoolean("isDrawerOpenedOnce", true).apply();
                        }
                    }

                } else {
                    Utils.xiomiRefresh(this, false);
                    try {
                        DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(HomeActivity.this);
                        long categoryIdCount = dataBaseManager.getDatabaseHelper().getCategoryDao().countOf();
                        // With fewer than 16 category rows, the table is refilled and the lookup
                        // maps rebuilt before exiting, and the count is reported.
                        if (categoryIdCount < 16) {
                            Utils.insertDataInToCategoryTable(getApplicationContext());
                            Utils.populateCategoryHashmaps(getApplicationContext());
                            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION HA <16: " + categoryIdCount);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Resetting lastAuthTime to 0 makes the next launch prompt for the screen lock
                    // whenever the lock is on.
                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putLong("lastAuthTime", 0).apply();
                    Utils.closeTheApp(this);
                }

            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION 23: " + "diffInMnt: " + diffInMonth + " " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION 23.b: " + "diffInMnt: " + diffInMonth + " ");
        }

    }

    /**
     * NEW and Modify Category open dialogs; any other category goes to the first attached of the
     * EMI, transaction overview and quick edit fragments, in that order.
     */
    @Override
    public void onCategoryItemClick(String categoryName, String categoryColor, long trCategoryId) {
        if (categoryName.equalsIgnoreCase("NEW")) {
            Utils.newCategoryDialog(this);
        } else if (categoryName.equalsIgnoreCase("Modify Category")) {
            Utils.modifyCategoryDialog(this, categoryColor);
        } else {
            ConvertToEMIFragment emiFragment = (ConvertToEMIFragment) fragmentManager.findFragmentByTag("convert_to_emi");
            if (emiFragment != null) {
                emiFragment.onCategoryItemClick(categoryName);
            } else {
                TransactionOverviewFragment expenseOverviewFragment = (TransactionOverviewFragment) fragmentManager.findFragmentByTag("expense_over_view");
                if (expenseOverviewFragment != null) {
                    expenseOverviewFragment.onCategoryItemClick(categoryName);
                } else {
                    QuickEditFragment quickEditFragment = (QuickEditFragment) fragmentManager.findFragmentByTag("quick_edit");
                    if (quickEditFragment != null) {
                        quickEditFragment.onCategoryItemClick(categoryName);
                    }
                }
            }
        }
    }

    /**
     * Builds the screen and runs launch-time setup inside one try; any exception is reported and
     * the app is restarted. Preferences and authorisation are set before the drawer reads them,
     * HomeFragment is committed before routing may stack other fragments on it, and
     * authenticateScreenLock runs last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            DataHolder.getInstance().setAppInstance(this);
            Utils.populateCategoryHashmaps(getApplicationContext());

            setContentView(R.layout.activity_home);

            callingIntent = getIntent();

            fragmentManager = getSupportFragmentManager();

            SharedPreferences preferences =
                    DataHolder.getInstance().getPreferences(this);
            // Reset to finished on each launch; performRescan sets it back to false just before it
            // starts a new rescan.
            preferences.edit().putBoolean("rescan_sms_complete", true).apply();
            // Instant alerts default on only below Android 13, where posting notifications needs
            // no runtime permission; the value is written once and later left alone.
            if (!preferences.contains("prefInstaAlert")) {
                boolean enableByDefault = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
                preferences.edit()
                        .putBoolean("prefInstaAlert", enableByDefault)
                        .apply();
            }
            Utils.updateAuthorization(getApplicationContext());
            setupEligibleProduct();
            SubscriptionReconciler.reconcileIfNeeded(getApplicationContext());

            /** ================ RELATED TO TOOLBAR AND DRAWER LAYOUT ================================ **/
            home_activity_rl = findViewById(R.id.home_activity_rl);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            dummyTV = findViewById(R.id.dummyTV);
            // Insets are taken on the content root so applyWindowInsets can size the spacer and
            // pass the insets on to the fragment container.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), this::applyWindowInsets);
            setSupportActionBar(toolbar);
            // The toolbar is set as action bar first because the drawer builder attaches its
            // toggle to that toolbar.
            setupDrawer();


            monthSpinner = findViewById(R.id.month_spinner_for_all_transactions);
            decreaseMonthTV = findViewById(R.id.decreaseMonthTV);
            increaseMonthTV = findViewById(R.id.increaseMonthTV);
            progressBar = findViewById(R.id.progress_bar);
            try {
                // mutate gives this bar its own drawable copy, so the tint does not change other
                // progress bars sharing the resource.
                Drawable mDrawable = progressBar.getIndeterminateDrawable().mutate();
                mDrawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.CategoryColorOffice), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(mDrawable);
            } catch (Exception ignored) {

            }
            progress_bar_title_tv = findViewById(R.id.progress_bar_title);
            billingRecoveryBanner = findViewById(R.id.billing_recovery_banner);
            billingRecoveryHeadline = findViewById(R.id.billing_recovery_headline);
            billingRecoveryBody = findViewById(R.id.billing_recovery_body);
            billingRecoveryBanner.setOnClickListener(view -> openGooglePlaySubscriptionCenter());
            updateBillingRecoveryBanner();

            // Month navigation controls start hidden on the home screen.
            monthSpinner.setVisibility(View.GONE);
            increaseMonthTV.setVisibility(View.GONE);
            decreaseMonthTV.setVisibility(View.GONE);


            // HomeFragment is committed under fragment_home with addToBackStack, which makes it
            // the one entry that onBackPressed treats as the root.
            letsHaveSomeTransactions(R.id.fragmentContainer, new HomeFragment(), "fragment_home");
            Utils.uploadBackupToDriveIfNeeded(getApplicationContext());

            String profile = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("selected_profile", "All Accounts");

            // A non-default profile is announced by toast, since the data shown is filtered to it.
            if (profile != null && !profile.equalsIgnoreCase("All Accounts")) {
                Utils.showToast(getApplicationContext(), "Showing " + profile + " profile");
            }

            // homeActivityShown makes the home-opened event fire at most once while the preference
            // lasts.
            if (!DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("homeActivityShown", false)) {
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("homeActivityShown", true).apply();
                if (DataHolder.getInstance().getPreferences(getApplicationContext()).getLong("activationDate", 0)
                        > 1581701400000L) {
                    try {
                        mFirebaseAnalytics.logEvent("homeShown", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new UpdateServerFlags(getApplicationContext(), null)
                            .prepareApiRequest("EVENT: home opened");
                }
            }

            authenticateScreenLock();

        } catch (Exception e) {
            e.printStackTrace();
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION 18: " + e.toString());
            Utils.restartApp(this, "4");
        }

    }

    /**
     * Public entry that may be called from any thread; it moves to the UI thread before touching
     * the Handler-based debounce.
     */
    public void refreshHomeAfterFirebaseDataChange() {
        if (homeActivityDestroyed) {
            return;
        }
        runOnUiThread(this::refreshHomeAfterFirebaseDataChangeDelayed);
    }

    /**
     * Routes a picked date by title: a paid date goes to BillsFragment, or else
     * BillOverviewFragment; a due date goes to AddBillFragment. Exceptions are only printed.
     */
    @Override
    public void onDateSelected(long timeInMillis, String title) {
        try {
            if (title.equalsIgnoreCase("billOverviewFragment")) {
                BillsFragment billsFragment = (BillsFragment) getSupportFragmentManager().findFragmentByTag("atm_transactions");
                if (billsFragment != null) {
                    billsFragment.updatePaidDate(timeInMillis);
                } else {
                    BillOverviewFragment tmpFragment = (BillOverviewFragment) getSupportFragmentManager().findFragmentByTag("biller fragment");
                    if (tmpFragment != null) {
                        tmpFragment.updatePaidDate(timeInMillis);
                    }
                }
            } else if (title.equalsIgnoreCase("addBillFragment")) {
                AddBillFragment tmpFragment = (AddBillFragment) getSupportFragmentManager().findFragmentByTag("add_biller fragment");
                if (tmpFragment != null) {
                    tmpFragment.updateDueDate(timeInMillis);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIconDialogCancelled() {
    }

    @Override
    public void onIconDialogIconsSelected(@NonNull IconDialog dialog, @NonNull List<Icon> icons) {
        // Only the first selected icon is stored. A stored selectedBillIconColor other than -1
        // means the picker was opened for a bill image, so the id goes to selectedBillIconId and
        // the biller image dialog reopens.
        if (DataHolder.getInstance().getPreferences(getApplicationContext()).getInt("selectedBillIconColor", -1) != -1) {
            for (Icon icon : icons) {
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putInt("selectedBillIconId", icon.getId()).apply();
                break;
            }
            Utils.billerImageDialog(this);
            return;
        }
        for (Icon icon : icons) {
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putInt("selectedIconId", icon.getId()).apply();
            break;
        }
        // Otherwise it is a category icon: an empty selecteExistingCategory reopens the
        // new-category dialog, anything else the modify dialog for that tag.
        String existingTag = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("selecteExistingCategory", "");
        if (existingTag == null) {
            existingTag = "";
        }
        if (existingTag.isEmpty()) {
            Utils.newCategoryDialog(this);
        } else {
            Utils.modifyCategoryDialog(this, existingTag);
        }
    }

    @Nullable
    @Override
    public IconPack getIconDialogIconPack() {
        return DataHolder.getInstance().getIconPack(getApplicationContext());
    }

    /**
     * Adds the fragment over the current one rather than replacing it, so the screen underneath
     * stays; if the tag already exists, the back stack is popped to that entry instead.
     */
    public void letsAddSearchFragment(int id, Fragment fragment, String fragName) {
        try {
            if (getSupportFragmentManager().findFragmentByTag(fragName) == null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.pull_out_left);
                transaction.add(id, fragment, fragName);
                transaction.addToBackStack(fragName);
                transaction.commit();
            } else {
                fragmentManager.popBackStack(fragName, 0);
            }


        } catch (Exception e) {
            e.printStackTrace();
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION 22: " + e.toString());
        }
    }

    /**
     * Replaces the container content and records the step under fragName. When a fragment with
     * that tag is attached, popBackStack(fragName, 0) pops everything above its entry while
     * keeping it, so a repeated request returns to the existing instance instead of stacking a
     * duplicate. An IllegalStateException, as thrown for a commit after state is saved, is
     * reported apart from other errors.
     */
    public void letsHaveSomeTransactions(int viewID, Fragment fragment, String fragName) {
        try {
            if (getSupportFragmentManager().findFragmentByTag(fragName) == null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.pull_in_right, R.anim.pull_out_left);
                transaction.replace(viewID, fragment, fragName);
                transaction.addToBackStack(fragName);
                transaction.commit();
            } else {
                fragmentManager.popBackStack(fragName, 0);
            }


        } catch (IllegalStateException e) {
            e.printStackTrace();
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION 21 ISE: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION 21: " + e.toString());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Search goes into its own container through letsAddSearchFragment, so it sits on top of
        // the current screen.
        if (id == R.id.home_action_search) {
            letsAddSearchFragment(R.id.searchfragmentContainer, new QuickSearchFragment(), "Quick Search Fragment");
        } else if (id == R.id.action_automated_tracking) {
            startActivity(new Intent(this, AutomatedTrackingActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards the chosen plan to BuySubscription when attached under fragment_buy_subscription.
     */
    @Override
    public void onOrderSet(int plan) {
        try {
            BuySubscription buySubscription = (BuySubscription) getSupportFragmentManager().findFragmentByTag("fragment_buy_subscription");
            if (buySubscription != null) {
                buySubscription.updateSubscriptionPlan(plan);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("Exception onOrderSet HA " + e.toString());
        }
    }

    @Override
    public void onPause() {
        // Tells the purchase manager the host is pausing before the framework pause; onResume
        // makes the matching resume call.
        PlayPurchaseManager.get(this).onHostPaused(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Only grantResults[0] is checked. An SMS grant opens the rescan dialog and a denial sends
        // the user to app settings; a notification grant turns instant alerts on, while a denial
        // changes nothing.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_SMS_FOR_RESCAN) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                try {
                    showRescanSMSDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(this, null);
                    updateServerFlags.prepareApiRequest("Exception for sms permission  " + e.toString());
                }

            } else {

                Utils.showToastLong(getApplicationContext(), "Enable SMS from App Permissions screen");
                Utils.openAppSettings(this);

            }
        } else if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_NOTIFICATIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.showToastLong(this, "Notifications are enabled");
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("prefInstaAlert", true).apply();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns true when READ_SMS or RECEIVE_SMS is missing, after opening the consent fragment,
     * and false when both are held, after showing the rescan dialog; authSuccess uses the result
     * to decide on the carry-forward.
     */
    public boolean requestSMSPermission() {
        List<String> neededPermissions = new ArrayList<>();

        if (!Utils.hasPermission(HomeActivity.this, Manifest.permission.READ_SMS)) {
            neededPermissions.add(Manifest.permission.READ_SMS);
        }
        if (!Utils.hasPermission(HomeActivity.this, Manifest.permission.RECEIVE_SMS)) {
            neededPermissions.add(Manifest.permission.RECEIVE_SMS);
        }

        String[] negadedPermissionStringArray = neededPermissions.toArray(new String[neededPermissions.size()]);

        if (neededPermissions.size() > 0) {
            letsHaveSomeTransactions(R.id.fragmentContainer, new ConsentFragment(), "consent_fragment");
            return true;
        } else {
            showRescanSMSDialog();
            return false;
        }
    }

    public void updateToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Banner and help badge are refreshed on each resume so changes made in other screens show
        // on return.
        updateBillingRecoveryBanner();
        applyHelpBadge(true);
        PlayPurchaseManager.get(this).onHostResumed(this);
    }

    @Override
    public void onStart() {
        // Runs on each start: syncs the drawer's optional items with current state, handles any
        // pending Firebase refresh, schedules the deferred app-open work, updates the open counter
        // and re-registers the badge receivers.
        super.onStart();
        refreshSyncSharingDrawerShortcutVisibility();
        refreshAutomateBankAppsDrawerItemVisibility();
        refreshSubscriptionDrawerItemVisibility();
        if (DataHolder.getInstance() == null) {
            Utils.restartApp(this, "5");
        }
        refreshHomeFromPendingFirebaseDataIfNeeded();
        scheduleAppOpenDataRefresh();
        // Read before it is overwritten so the gap since the previous start can be measured;
        // onCreate's lock check already read the same older value.
        long lastOpenTime = DataHolder.getInstance().getPreferences(getApplicationContext()).getLong("lastAppOpenTime", 0);
        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putLong("lastAppOpenTime", System.currentTimeMillis()).apply();
        if (lastOpenTime != 0) {
            // A gap over 600000 ms (10 minutes) counts as a new open: returning after 15 minutes
            // increments appOpenCount, after 5 minutes it does not; the very first start, with
            // lastOpenTime 0, is not counted.
            if (System.currentTimeMillis() - lastOpenTime > 10 * 60 * 1000) {
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putLong("appOpenCount", DataHolder.getInstance().getPreferences(getApplicationContext()).getLong("appOpenCount", 0) + 1).apply();
                Utils.logChurnEvent(getApplicationContext(), "app opened 10m gap");
            }
        }
        Utils.setupNotificationChannels(getApplicationContext());

        // Unregistering the previous receivers first keeps one registration per action across
        // repeated starts, since new receiver instances are created each time.
        if (updateTransactionBadgeReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateTransactionBadgeReceiver);
        if (updateCIHBadgeReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateCIHBadgeReceiver);
        IntentFilter intentFilterUpdateBadge = new IntentFilter("updateBadge");
        updateTransactionBadgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateTransactionBadge();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(updateTransactionBadgeReceiver, intentFilterUpdateBadge);

        IntentFilter intentFilterUpdateCIHBadge = new IntentFilter("updateCIHBadge");
        updateCIHBadgeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCashBadge();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(updateCIHBadgeReceiver, intentFilterUpdateCIHBadge);
        refreshPlayStoreData(getApplicationContext());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStatusCheckBoxStateChangeListener(int id, int col, long value, int position, boolean status, int amount) {
        // A non-negative id updates one row in BillOverviewFragment; a negative id reloads the
        // whole list in BillsFragment.
        if (id > -1) {
            BillOverviewFragment tmpFragment = (BillOverviewFragment) getSupportFragmentManager().findFragmentByTag("biller fragment");
            if (tmpFragment != null) {
                tmpFragment.notifyData(id, col, value, position, status, amount);
            }
        } else {
            BillsFragment billsFragment = (BillsFragment) getSupportFragmentManager().findFragmentByTag("atm_transactions");
            if (billsFragment != null) {
                billsFragment.fetchBillDataFromDB();
            }
        }

    }

    /**
     * Reads this calendar month's unseen counts for the first badges, builds every possible item,
     * then removes those that should not show. Identifiers: 0 Home, 1 to 3 the quick-navigation
     * items, 4 sync, 5 the divider above it, 9 rate, 11 subscription, 12 help, 13 automate, 14
     * categories; Settings, Rescan and Invite have none and are matched by tag.
     */
    private void setupDrawer() {
        PrimaryDrawerItem home = new PrimaryDrawerItem()
                .withName(DRAWER_ITEM_HOME)
                .withTag(DRAWER_ITEM_HOME)
                .withIcon(R.drawable.tb_app_icon)
                .withTextColor(ContextCompat.getColor(this, R.color.TextColorPrimaryLight))
                .withIdentifier(0);

        //========== DATA COLLECTION =================
        Calendar calNow = Calendar.getInstance();
        int month = calNow.get(Calendar.MONTH);
        int year = calNow.get(Calendar.YEAR);
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(HomeActivity.this);
        long unseenTransactionCount = databaseManager.fetchUnSeenTransactionCount(month, year, false);
        long unseenCashInHandCount = databaseManager.fetchUnSeenCashInFlowCount(month, year, false);
        long totalBillsCount = databaseManager.fetchTotalBillsCount();
        long unseenInterBankCount = databaseManager.fetchUnSeenTransferCount(month, year, false);
        //======= END ===========

        PrimaryDrawerItem drawerItemSub = new PrimaryDrawerItem().withName(DRAWER_HEADER_EXPANDED_STATE).withBadge(DRAWER_HEADER_CLOSED_STATE_TAG).withTag(DRAWER_HEADER_CLOSED_STATE_TAG).withTextColor(ContextCompat.getColor(this, R.color.md_blue_500));
        cashInHandDrawerItem = (PrimaryDrawerItem) new PrimaryDrawerItem()
                .withName(DRAWER_ITEM_CASH_TRANSACTIONS)
                .withTag(DRAWER_ITEM_CASH_TRANSACTIONS)
                .withIcon(R.drawable.ic_cat_cash)
                .withTextColor(ContextCompat.getColor(this, R.color.TextColorPrimaryLight))
                .withIdentifier(2);
        if (unseenCashInHandCount > 0) {
            cashInHandDrawerItem.withBadge("" + unseenCashInHandCount);
        }

        expenseDrawerItem = (PrimaryDrawerItem) new PrimaryDrawerItem()
                .withName(DRAWER_ITEM_ALL_TRANSACTIONS)
                .withTag(DRAWER_ITEM_ALL_TRANSACTIONS)
                .withIcon(R.drawable.ic_expense)
                .withTextColor(ContextCompat.getColor(this, R.color.TextColorPrimaryLight))
                .withIdentifier(1);
        // The All Transactions badge sums unseen transactions and cash entries; only when both are
        // zero does it fall back to unseen transfers, then to an empty badge. 3 and 2 give "5"; 0,
        // 0 and 4 transfers give "4".
        if (unseenTransactionCount > 0 || unseenCashInHandCount > 0) {
            expenseDrawerItem.withBadge("" + (unseenTransactionCount + unseenCashInHandCount));
        } else {
            if (unseenInterBankCount > 0) {
                expenseDrawerItem.withBadge("" + unseenInterBankCount);
            } else {
                expenseDrawerItem.withBadge("");
            }
        }


        billsDrawerItem = (PrimaryDrawerItem) new PrimaryDrawerItem()
                .withName(DRAWER_ITEM_BILLS)
                .withTag(DRAWER_ITEM_BILLS)
                .withIcon(R.drawable.ic_action_alarm_bell)
                .withTextColor(ContextCompat.getColor(this, R.color.TextColorPrimaryLight))
                .withIdentifier(3);
        if (totalBillsCount > 0) {
            billsDrawerItem.withBadge("" + totalBillsCount);
        }
        SecondaryDrawerItem becomePremiumDrawerItem = createSecondaryItem(SECONDARY_DRAWER_ITEM_SUBSCRIBE,
                R.drawable.star_subscribe,
                SECONDARY_DRAWER_ITEM_SUBSCRIBE,
                11);
        SecondaryDrawerItem aboutDrawerItem = createSecondaryItem(SECONDARY_DRAWER_ITEM_ABOUT,
                R.drawable.ic_help,
                SECONDARY_DRAWER_ITEM_ABOUT,
                12);
        // The help item is kept for applyHelpBadge, called with false here because the drawer does
        // not exist yet.
        helpDrawerItem = aboutDrawerItem;
        applyHelpBadge(false);
        SecondaryDrawerItem automateBankAppsDrawerItem = createSecondaryItem(SECONDARY_DRAWER_ITEM_AUTOMATE_BANK_APPS,
                R.drawable.ic_appnotifaccess,
                SECONDARY_DRAWER_ITEM_AUTOMATE_BANK_APPS,
                13);
        SecondaryDrawerItem syncWithFamilyDrawerItem = createSecondaryItem(SECONDARY_DRAWER_ITEM_SYNC,
                R.drawable.ic_family_sync_new,
                SECONDARY_DRAWER_ITEM_SYNC,
                4);
        SecondaryDrawerItem reportCategoriesDrawerItem = createSecondaryItem(SECONDARY_DRAWER_ITEM_REPORT_CATEGORIES,
                R.drawable.ic_categories_grid,
                SECONDARY_DRAWER_ITEM_REPORT_CATEGORIES,
                14);
        SecondaryDrawerItem settings = createSecondaryItem(SECONDARY_DRAWER_ITEM_SETTINGS,
                R.drawable.ic_settings_24dp,
                SECONDARY_DRAWER_ITEM_SETTINGS,
                -1);
        SecondaryDrawerItem rescanSMSDrawerItem = createSecondaryItem(SECONDARY_DRAWER_ITEM_RESCANSMS,
                R.drawable.ic_rescansms,
                SECONDARY_DRAWER_ITEM_RESCANSMS,
                -1);
        SecondaryDrawerItem inviteFriendsDrawerItem = createSecondaryItem(SECONDARY_DRAWER_ITEM_SHARE_APP,
                R.drawable.ic_family_sync_new,
                SECONDARY_DRAWER_ITEM_SHARE_APP,
                -1);
        SecondaryDrawerItem rateUsDrawerItem = createSecondaryItem(SECONDARY_DRAWER_ITEM_RATE_US,
                R.drawable.ic_rateus,
                SECONDARY_DRAWER_ITEM_RATE_US,
                9);

        SharedPreferences preferences = DataHolder.getInstance().getPreferences(getApplicationContext());
        long activationDate = preferences.getLong("activationDate", 0);

        profileDrawerItemAllAccounts = new ProfileDrawerItem()
                .withIcon(getTintedDrawable(R.drawable.ic_global_profile, R.color.TextColorPrimary))
                .withTextColor(ContextCompat.getColor(this, R.color.TextColorPrimaryLight))
                .withName("All Accounts");
        profileDrawerItemPersonal = new ProfileDrawerItem()
                .withIcon(getTintedDrawable(R.drawable.ic_personal_profile, R.color.TextColorPrimary))
                .withTextColor(ContextCompat.getColor(this, R.color.TextColorPrimaryLight))
                .withName("Personal");

        profileDrawerItemBusiness = new ProfileDrawerItem()
                .withIcon(getTintedDrawable(R.drawable.ic_business_profile, R.color.TextColorPrimary))
                .withTextColor(ContextCompat.getColor(this, R.color.TextColorPrimaryLight))
                .withName("Business");
        // Create the AccountHeader
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header)
                .addProfiles(
                        profileDrawerItemAllAccounts,
                        profileDrawerItemPersonal,
                        profileDrawerItemBusiness
                )
                .withTextColor(ContextCompat.getColor(this, R.color.TextColorPrimary))
                .withOnAccountHeaderListener(this::onProfileSelected)
                .build();

        // Restores the saved profile as the active header entry; anything other than Personal or
        // Business, null included, selects All Accounts.
        String prefProfile = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("selected_profile", "All Accounts");
        if (prefProfile != null && prefProfile.equalsIgnoreCase("Personal")) {
            headerResult.setActiveProfile(profileDrawerItemPersonal);
        } else if (prefProfile != null && prefProfile.equalsIgnoreCase("Business")) {
            headerResult.setActiveProfile(profileDrawerItemBusiness);
        } else {
            headerResult.setActiveProfile(profileDrawerItemAllAccounts);
        }
        // The slider background comes from a theme attribute, so its colour follows the current
        // theme.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.backgroundColorPrimaryAmoled, tv, true);
        int colorResId = tv.resourceId;
        int backgroundColor = ContextCompat.getColor(this, colorResId);
        drawer = new DrawerBuilder()
                .withTranslucentStatusBar(false)
                .withActionBarDrawerToggle(true)
                .withAccountHeader(headerResult)
                .withActivity(this).withToolbar(toolbar).withSliderBackgroundColor(backgroundColor)
                .addDrawerItems(home, drawerItemSub, automateBankAppsDrawerItem, expenseDrawerItem, cashInHandDrawerItem, billsDrawerItem, new DividerDrawerItem().withIdentifier(5), syncWithFamilyDrawerItem, new DividerDrawerItem(), settings, reportCategoriesDrawerItem, rescanSMSDrawerItem, new DividerDrawerItem(), inviteFriendsDrawerItem, rateUsDrawerItem, becomePremiumDrawerItem, aboutDrawerItem
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        if (!DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isDrawerOpenedOnce", false)) {
                            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("isDrawerOpenedOnce", true).apply();
                            Utils.logChurnEvent(getApplicationContext(), "drawer opened");
                        }

                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("isDrawerOpenedOnce", true).apply();
                        Utils.logChurnEvent(getApplicationContext(), "drawer closed");
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        applyHelpBadge(true);
                        if (slideOffset == 1f) {
                            updateTransactionBadge();
                        }

                    }
                })
                .withOnDrawerItemClickListener((view, position, drawerItem) -> onDrawerItemSelected(drawerItemSub, view, position, drawerItem)).build();

        // The quick-navigation group starts collapsed: items 1 to 3 are removed right after build
        // and re-inserted when the header is tapped.
        drawer.removeItems(1, 2, 3);

        boolean hasActiveSubscription = Utils.isUserSubscribed(this);
        boolean hasRateUsBeenShown = preferences.getBoolean("subscription_shown", false);
        // Without a subscription, the rate item is hidden during the first 86400000 ms (one day)
        // after activation or once subscription_shown is set; subscribers always keep it.
        if (!hasActiveSubscription && (System.currentTimeMillis() - activationDate <= (24 * 60 * 60 * 1000) || hasRateUsBeenShown)) {
            drawer.removeItem(9);
        }
        // The visibility mirrors are set from the same checks the onStart refreshers use, so later
        // refreshes act only on real changes.
        automateBankAppsDrawerItemVisible = shouldShowAutomateBankAppsDrawerItem();
        if (!automateBankAppsDrawerItemVisible) {
            drawer.removeItem(13);
        }
        if (hasActiveSubscription(preferences)) {
            drawer.removeItem(11);
        }
        syncSharingShortcutVisible = shouldShowSyncSharingDrawerShortcut(preferences);
        if (!syncSharingShortcutVisible) {
            // Removes the sync item and the divider with identifier 5 together when sync has never
            // been set up.
            drawer.removeItems(4, 5);
        }
        //===========================================//
        ActionBarDrawerToggle actionBarDrawerToggle = drawer.getActionBarDrawerToggle();
        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);

    }

    /**
     * Returns a tinted copy, or null when the resource yields none; mutate keeps the tint from
     * reaching other users of the same drawable.
     */
    private Drawable getTintedDrawable(int iconRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(this, iconRes);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, colorRes));
        }
        return drawable;
    }

    /**
     * All Accounts is always allowed. Personal or Business is allowed for users who are not
     * subscribed, are on an upgrade plan or hold a business plan; other subscribers only get a
     * toast and nothing is saved.
     */
    private boolean onProfileSelected(View view, IProfile profile, boolean currentProfile) {
        if (!profile.getName().toString().equalsIgnoreCase("All Accounts")) {
            if (!Utils.isUserSubscribed(getApplicationContext()) || Utils.isUpgradePlan(getApplicationContext()) || Utils.hasBusinessSubscriptionPlan(getApplicationContext())) {
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("selected_profile", profile.getName().toString()).apply();
                selectCurrency(profile.getName().toString());
            } else {
                Utils.showToastLong(getApplicationContext(), "You require 'Business Plan' to switch between profiles. Use Contact us option to know more");
            }
        } else {
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("selected_profile", profile.getName().toString()).apply();
            selectCurrency(profile.getName().toString());
        }

        return false;
    }

    /**
     * All Accounts and Personal switch at once, as does Business when a business currency is
     * already stored; otherwise a currency list comes first and the switch starts after a pick.
     */
    private void selectCurrency(String profileSelected) {
        String defaultCurrencySettings = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("currencyBusiness", null);
        if ((defaultCurrencySettings != null && !defaultCurrencySettings.isEmpty()) || !profileSelected.equalsIgnoreCase("Business")) {
            new SetupProfileAsyncTask(profileSelected).execute();
        } else {
            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog);
            View view = LayoutInflater.from(this).inflate(R.layout.fragment_dialog_country, null);


            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
            dialogBuilder.setView(view);

            View titleView = LayoutInflater.from(this).inflate(R.layout.business_profile_currency_title, null);
            dialogBuilder.setCustomTitle(titleView);
            Dialog transactionDetailDialog = dialogBuilder.create();

            recyclerView.setLayoutManager(layoutManager);
            String[] myDataSet = getResources().getStringArray(R.array.country_array);
            CurrencyAdapter.OnCurrencyItemClickListener itemClickListener = (itemView, position) -> {
                // Takes the text between the first parentheses as the currency code, so "Canada
                // (CAD)" gives "CAD"; the full entry is stored as well.
                String cv = myDataSet[position].substring(myDataSet[position].indexOf("(") + 1, myDataSet[position].indexOf(")"));
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("currencyBusiness", cv).apply();
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("currencyBusinessWithCountry", myDataSet[position]).apply();
                new SetupProfileAsyncTask(profileSelected).execute();
                transactionDetailDialog.dismiss();
            };
            CurrencyAdapter adapter = new CurrencyAdapter(this, myDataSet, itemClickListener);
            recyclerView.setAdapter(adapter);
            transactionDetailDialog.show();
        }
    }

    /**
     * Copies diffInMonth from the charts or home fragment, removes any open quick search overlay,
     * then dispatches on the clicked item's tag. Header toggles break out and return true; every
     * other case returns false.
     */
    private boolean onDrawerItemSelected(PrimaryDrawerItem item, View view, int position, IDrawerItem drawerItem) {
        try {
            ExpensesFragment expensesFragment = (ExpensesFragment) getSupportFragmentManager().findFragmentByTag("all_expenses_charts");
            if (expensesFragment != null) {
                diffInMonth = expensesFragment.diffInMonth;
            } else {
                HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("fragment_home");
                if (homeFragment != null) {
                    diffInMonth = homeFragment.diffInMonth;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION 19: " + e.toString());
        }
        QuickSearchFragment qf = (QuickSearchFragment) getSupportFragmentManager().findFragmentByTag("Quick Search Fragment");
        if (qf != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(qf).commit();
        }
        switch (drawerItem.getTag().toString()) {
            case DRAWER_HEADER_CLOSED_STATE_TAG: {
                // Expanding inserts the three stored items at the header's reported position, and
                // the header's tag and badge become "-" so the next click collapses.
                drawer.addItemsAtPosition(position, expenseDrawerItem, cashInHandDrawerItem, billsDrawerItem);
                item.withTag(DRAWER_HEADER_EXPANDED_STATE_TAG).withBadge(DRAWER_HEADER_EXPANDED_STATE_TAG);
                drawer.updateItem(item);
                break;
            }
            case DRAWER_HEADER_EXPANDED_STATE_TAG: {
                drawer.removeItems(1, 2, 3);
                item.withTag(DRAWER_HEADER_CLOSED_STATE_TAG).withBadge(DRAWER_HEADER_CLOSED_STATE_TAG);
                drawer.updateItem(item);
                break;
            }

            case DRAWER_ITEM_HOME: {
                letsHaveSomeTransactions(R.id.fragmentContainer, new HomeFragment(), "fragment_home");
                return false;
            }


            case DRAWER_ITEM_ALL_TRANSACTIONS: {
                Intent i = new Intent(getApplicationContext(), TransactionListActivity.class);
                startActivity(i);
                return false;
            }
            case DRAWER_ITEM_CASH_TRANSACTIONS: {
                Calendar calendar = Calendar.getInstance();
                int[] monthYear = Utils.getUpdatedMonthYear(getApplicationContext(), calendar.getTimeInMillis(), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
                letsHaveSomeTransactions(R.id.fragmentContainer, CashInFlowFragment.newInstance(monthYear[0], monthYear[1], false, diffInMonth), "cash_in_flow");
                // The month spinner is reset to its first entry together with opening the cash
                // flow screen.
                monthSpinner.setSelection(0);
                return false;
            }
            case DRAWER_ITEM_BILLS: {
                letsHaveSomeTransactions(R.id.fragmentContainer, new BillsFragment(), "atm_transactions");

                return false;
            }

            case SECONDARY_DRAWER_ITEM_SUBSCRIBE: {
                openSubscriptionOption();
                return false;
            }

            case SECONDARY_DRAWER_ITEM_ABOUT: {
                showAboutDialog();
                return false;
            }
            case SECONDARY_DRAWER_ITEM_AUTOMATE_BANK_APPS: {
                openAutomateBankAppsSettings();
                return false;
            }
            case SECONDARY_DRAWER_ITEM_REPORT_CATEGORIES: {
                startActivity(new Intent(this, CategoryReportPreferencesActivity.class));
                return false;
            }
            case SECONDARY_DRAWER_ITEM_SYNC: {
                startActivity(new Intent(this, SyncSharingActivity.class));
                return false;
            }
            case SECONDARY_DRAWER_ITEM_SHARE_APP: {
                letsHaveSomeTransactions(R.id.fragmentContainer, new InviteFragment(), "invite_fragment");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "shareDrawer");
                mFirebaseAnalytics.logEvent("p1", bundle);
                mFirebaseAnalytics.logEvent("shareDrawer", null);
                return false;
            }
            case SECONDARY_DRAWER_ITEM_SETTINGS: {
                Intent launchSettings = new Intent(this, UserSettingsActivity.class);
                startActivity(launchSettings);
                return false;
            }
            case SECONDARY_DRAWER_ITEM_RESCANSMS: {
                requestSMSPermission();
                return false;

            }

            case SECONDARY_DRAWER_ITEM_CONTACT_US: {
                Utils.contactUs(this);
                return false;
            }

            case SECONDARY_DRAWER_ITEM_RATE_US: {
                Utils.openPlayStoreForRatingNew(HomeActivity.this);
                return false;
            }
            default:
                return false;
        }
        // Only the two header toggles reach this line; every other case has already returned
        // false.
        return true;
    }

    private void showRescanSMSDialog() {
        // Unauthorised users get the subscription dialog instead. Otherwise builds the rescan
        // dialog: option cards and radio buttons choose between the last 30 days and all messages,
        // plus a help note with two tappable phrases, an optional device card and an optional
        // battery optimization card.
        if (!Utils.isUserAuthorised(getApplicationContext())) {
            Utils.showSubscriptionDialog(this, this, "Home Expired");
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_rescan_sms);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.show();

            // Initialize views
            CardView optionCardOne = dialog.findViewById(R.id.option_card_one);
            CardView optionCardTwo = dialog.findViewById(R.id.option_card_two);
            RadioButton optionRadioButton1 = dialog.findViewById(R.id.option1);
            RadioButton optionRadioButton2 = dialog.findViewById(R.id.option2);
            TextView recentInstallNote = dialog.findViewById(R.id.recentInstallNote);
            CardView xiaomi_card = dialog.findViewById(R.id.xiaomi_card);
            CardView batteryOptimizationCard = dialog.findViewById(R.id.battery_optimization_card);
            TextView batteryOptimizationMessage = dialog.findViewById(R.id.battery_optimization_message);
            Button batterySettingsButton = dialog.findViewById(R.id.battery_settings_button);
            Button rescanButton = dialog.findViewById(R.id.RescanButton);
            Button cancelButton = dialog.findViewById(R.id.cancel_button);
            SpannableString probSolveString = new SpannableString("• Existing transactions won't be impacted\n• If rescan does not help, contact us or check FAQ");
            ClickableSpan contactClick = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Utils.openWhatsApp(HomeActivity.this, "910000000000", "support@help-desk.example");
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.colorPrimary));
                    ds.setUnderlineText(false);
                }
            };
            // Offsets index into the note text: 69 to 79 covers "contact us" and 83 to 92 covers
            // "check FAQ", end exclusive; 33 is SPAN_EXCLUSIVE_EXCLUSIVE. Any edit to the text
            // means recounting these offsets.
            probSolveString.setSpan(contactClick, 69, 79, 33);

            ClickableSpan faqClick = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Utils.openUrl(HomeActivity.this, "https://www.help-desk.example/faq_sms.html");
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.colorPrimary));
                    ds.setUnderlineText(false);
                }
            };
            // The end offset 92 equals the full length of the note text.
            probSolveString.setSpan(faqClick, 83, 92, 33);
            recentInstallNote.setText(probSolveString);
            // LinkMovementMethod is needed for the ClickableSpans to receive taps.
            recentInstallNote.setMovementMethod(LinkMovementMethod.getInstance());
            if (Utils.isXiaomiDevice()) {
                xiaomi_card.setVisibility(View.VISIBLE);
            }

            optionCardOne.setOnClickListener(view -> selectOptionOne(optionCardOne, optionCardTwo, optionRadioButton1, optionRadioButton2));
            optionCardTwo.setOnClickListener(view -> selectOptionTwo(optionCardOne, optionCardTwo, optionRadioButton1, optionRadioButton2));
            optionRadioButton1.setOnClickListener(view -> selectOptionOne(optionCardOne, optionCardTwo, optionRadioButton1, optionRadioButton2));
            optionRadioButton2.setOnClickListener(view -> selectOptionTwo(optionCardOne, optionCardTwo, optionRadioButton1, optionRadioButton2));
            // Rescan button listener
            rescanButton.setOnClickListener(view -> {
                // The first radio button checked means rescan the last 30 days; otherwise every
                // message is rescanned.
                boolean isRescanLast30Days = optionRadioButton1.isChecked();
                performRescan(isRescanLast30Days, dialog);
            });
            // The battery card and its settings button are set up only when the navigator says
            // optimization may delay SMS detection.
            if (BatteryOptimizationNavigator.shouldShowBatteryOptimizationWarning(HomeActivity.this)) {
                batteryOptimizationCard.setVisibility(View.VISIBLE);
                batteryOptimizationMessage.setText(BatteryOptimizationNavigator.getBatteryOptimizationMessage());
                batterySettingsButton.setOnClickListener(view -> openBatterySettings(HomeActivity.this, view));
            }
            // Cancel button listener
            cancelButton.setOnClickListener(view -> dialog.dismiss());

            // Set dialog window attributes
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copies the current window attributes so only the width changes; 90% of 1080 px is
            // 972 px.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            layoutParams.width = (int) (displayWidth * 0.9);  // Set width to 90% of screen width
            dialog.getWindow().setAttributes(layoutParams);
        }
    }


    public void deleteExpenseImage(int rowIid, String tag) {
        // Tag BILL goes to BillOverviewFragment; any other tag goes to
        // TransactionOverviewFragment.
        if (tag.equalsIgnoreCase("BILL")) {
            BillOverviewFragment billFragment = (BillOverviewFragment) getSupportFragmentManager().findFragmentByTag("biller fragment");
            if (billFragment != null) {
                billFragment.deleteExpenseImage(rowIid);
            }
        } else {
            TransactionOverviewFragment expenseOverviewFragment = (TransactionOverviewFragment) getSupportFragmentManager().findFragmentByTag("expense_over_view");
            if (expenseOverviewFragment != null) {
                expenseOverviewFragment.deleteExpenseImage(rowIid);
            }
        }
    }

    public void openAutomateBankAppsSettings() {
        // The extra tells the settings screen to present the notification-access consent.
        Intent userSettings = new Intent(this, UserSettingsActivity.class);
        userSettings.putExtra("showNotificationConsent", true);
        startActivity(userSettings);
    }

    private void setupEligibleProduct() {
        // For non-subscribers only, picks the trial length and the SKU they may buy. With no
        // stored SKU, or the text "null", it sets the trial from the transaction count, resets
        // SUBSCRIPTION_DUE and chooses the AED SKU when the configured currency or any transaction
        // is AED. A stored one_year or one_year_sub is moved to yearly_individual_b_v2, and other
        // stored values are kept.
        if (!Utils.isUserSubscribed(getApplicationContext())) {
            String existingESKU = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("eligibleSKU", "");
            if (existingESKU == null || existingESKU.equalsIgnoreCase("null") || existingESKU.isEmpty()) {
                long transactionCount = DatabaseManager.getDataBaseManager(
                                getApplicationContext())
                        .getCountOfTransactions(0L, System.currentTimeMillis());
                // Fewer than 10 transactions in total gets the 45-day window constant, 10 or more
                // the 5-day one; the same value goes to analytics and to trialDays.
                if (transactionCount < 10) {
                    mFirebaseAnalytics.setUserProperty("trial_days", Constants.TRIAL_WINDOW_45_DAYS + "");
                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit()
                            .putLong("trialDays", Constants.TRIAL_WINDOW_45_DAYS).apply();
                } else {
                    mFirebaseAnalytics.setUserProperty("trial_days", Constants.TRIAL_WINDOW_5_DAYS + "");
                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit()
                            .putLong("trialDays", Constants.TRIAL_WINDOW_5_DAYS).apply();
                }
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putInt("SUBSCRIPTION_DUE", 0).apply();
                String configuredCurrency = Utils.getConfiguredCurrency(getApplicationContext());
                DatabaseManager.getDataBaseManager(getApplicationContext()).getDatabaseHelper().getTransactionDao()
                        .queryBuilder().where();


                // A failed count leaves 0, which leaves the decision to the configured currency
                // alone.
                long countOfAEDTx = 0;
                try {
                    countOfAEDTx = DatabaseManager.getDataBaseManager((getApplicationContext()))
                            .getDatabaseHelper()
                            .getTransactionDao()
                            .queryBuilder()
                            .where().eq("currency", "AED")
                            .countOf();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The default SKU needs no AED transactions and a non-AED currency: zero AED rows
                // with currency INR gives yearly_individual_b_v2, while a single AED transaction
                // gives the AED SKU.
                if ((countOfAEDTx <= 0) && !configuredCurrency.equalsIgnoreCase("AED")) {
                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("eligibleSKU", "yearly_individual_b_v2").apply();

                } else {

                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("eligibleSKU", "one_year_sub_aed_v2").apply();
                }
            } else {
                //SKU EXISTING NOT NULL HERE
                if (existingESKU.equalsIgnoreCase("one_year") || existingESKU.equalsIgnoreCase("one_year_sub")) {
                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("eligibleSKU", "yearly_individual_b_v2").apply();
                }
            }
        }

    }

    public void openDrawer() {
        drawer.openDrawer();
    }

    public void openFragment(Fragment fragment) {
        // Unlike letsHaveSomeTransactions this sets no tag, so the fragment cannot be found by tag
        // and repeated calls each add a back stack entry.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void updateEdgeToEdgeTopColor(int color) {
        // Together with the spacer above the toolbar, the root background colours the status bar
        // area.
        home_activity_rl.setBackgroundColor(color);
    }

    public void hideEdgeToEdgeTop(boolean hide) {
        if (hide) {
            dummyTV.setVisibility(View.GONE);
        } else {
            dummyTV.setVisibility(View.VISIBLE);
        }
    }

    public void disableToolbar() {
        // Hides both spacer and toolbar; enableToolbar shows them again and recolours the top.
        this.hideEdgeToEdgeTop(true);
        toolbar.setVisibility(View.GONE);
    }


    public void enableToolbar(int color) {
        this.hideEdgeToEdgeTop(false);
        this.updateEdgeToEdgeTopColor(color);
        if (toolbar.getVisibility() == View.GONE) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    public TransactionOverviewFragment getTransactionOverviewFragment() {
        return (TransactionOverviewFragment) getSupportFragmentManager().findFragmentByTag("expense_over_view");
    }


    public void updateTransactionBadge() {
        // Recomputes the All Transactions badge for the current month with the same rule as
        // setupDrawer and pushes it to the drawer; runs on "updateBadge" broadcasts and when the
        // drawer is fully open.
        if (expenseDrawerItem != null) {
            Calendar calNow = Calendar.getInstance();
            int month = calNow.get(Calendar.MONTH);
            int year = calNow.get(Calendar.YEAR);
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(HomeActivity.this);

            long unseenTransactionCount = databaseManager.fetchUnSeenTransactionCount(month, year, false);
            long txCount = databaseManager.fetchUnSeenTransferCount(month, year, false);
            long unseenCihCount = databaseManager.fetchUnSeenCashInFlowCount(month, year, false);
            if (unseenTransactionCount > 0 || unseenCihCount > 0) {
                expenseDrawerItem.withBadge("" + (unseenTransactionCount + unseenCihCount));
            } else {
                if (txCount > 0) {
                    expenseDrawerItem.withBadge("" + txCount);
                } else {
                    expenseDrawerItem.withBadge("");
                }
            }

            drawer.updateItem(expenseDrawerItem);
        }

    }

    public void updateCashBadge() {
        if (cashInHandDrawerItem != null) {
            Calendar calNow = Calendar.getInstance();
            int month = calNow.get(Calendar.MONTH);
            int year = calNow.get(Calendar.YEAR);
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(HomeActivity.this);
            long unseenCashInHandCount = databaseManager.fetchUnSeenCashInFlowCount(month, year, false);
            // An empty string clears the cash badge when nothing is unseen this month.
            if (unseenCashInHandCount > 0) {
                cashInHandDrawerItem.withBadge("" + unseenCashInHandCount);
            } else {
                cashInHandDrawerItem.withBadge("");
            }

            drawer.updateItem(cashInHandDrawerItem);
        }

    }

    public void updateBillBadge() {
        if (billsDrawerItem != null) {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(HomeActivity.this);
            // The bills badge shows the total bill count rather than an unseen count.
            long totalBillsCount = databaseManager.fetchTotalBillsCount();
            if (totalBillsCount > 0) {
                billsDrawerItem.withBadge("" + totalBillsCount);
            } else {
                billsDrawerItem.withBadge("");
            }

            drawer.updateItem(billsDrawerItem);
        }

    }

    public boolean isAuthInProgress() {
        return authInprogress;
    }

    public void updateBillerCustomImage() {
        try {
            AddBillFragment addBillFragment = (AddBillFragment) getSupportFragmentManager().findFragmentByTag("add_biller fragment");
            if (addBillFragment != null) {
                addBillFragment.updateBillerImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAboutDialog() {
        SharedPreferences preferences = DataHolder.getInstance().getPreferences(getApplicationContext());
        // Opening help clears the "new" badge and pushes that to the drawer.
        if (preferences.getBoolean("show_help_support_badge", false)) {
            preferences.edit().putBoolean("show_help_support_badge", false).apply();
            applyHelpBadge(true);
        }
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_about);

        TextView tos = dialog.findViewById(R.id.TOS);
        TextView pp = dialog.findViewById(R.id.PP);

        Button btn = dialog.findViewById(R.id.btnOk);

        Button btnContactUs = dialog.findViewById(R.id.contactUsButton);
        Button btnSubscription = dialog.findViewById(R.id.subscriptionButton);
        TextView title2 = dialog.findViewById(R.id.title2);

        // Version text is derived from the numeric app version: the tens minus 6, then the last
        // digit, so 87 gives "2.7".
        title2.setText("Version: " + (Utils.getAppVersion(this) / 10 - 6) + "." + (Utils.getAppVersion(this) % 10));
        tos.setMovementMethod(LinkMovementMethod.getInstance());
        tos.setText(Utils.fromHtml(getResources().getString(R.string.tos_string)));

        pp.setMovementMethod(LinkMovementMethod.getInstance());
        pp.setText(Utils.fromHtml(getResources().getString(R.string.privacy_policy_string)));
        // The dialog is sized to 90% of the screen width and 65% of its height once shown, with a
        // null check on the window.
        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9); // 90% of screen width
        int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.65); // 65% of screen height

        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        }

        btnContactUs.setOnClickListener(view -> {
            dialog.dismiss();
            Utils.contactUs(this);
        });
        boolean hasActiveSubscription = hasActiveSubscription(DataHolder.getInstance().getPreferences(getApplicationContext()));
        // The subscription button appears only for active subscribers, who are taken to the manage
        // screen.
        if (hasActiveSubscription) {
            btnSubscription.setVisibility(View.VISIBLE);
            btnSubscription.setOnClickListener(view -> {
                dialog.dismiss();
                openSubscriptionOption();
            });
        } else {
            btnSubscription.setVisibility(View.GONE);
        }
        btn.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Marks the rescan unfinished and clears progress before queueing the SMS service, so the
     * RescanSMS poll waits for the service to set it back. The 30-day choice passes 30 and shows
     * live progress; the all choice passes 0 and only shows a toast.
     */
    private void performRescan(boolean isRescanLast30DaysOrAll, Dialog dialog) {

        SharedPreferences preferences = DataHolder.getInstance().getPreferences(getApplicationContext());
        preferences.edit().putBoolean("rescan_sms_complete", false).putString("rescan_sms_progress", "").apply();
        Intent serviceIntent = new Intent(getApplicationContext(), ParseTrialExpireDurationSmsService.class);

        if (isRescanLast30DaysOrAll) {
            serviceIntent.putExtra("rescanSMS", 30);
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("Rescan start:30");
            ParseTrialExpireDurationSmsService.enqueueWork(getApplicationContext(), serviceIntent);
            RescanSMS rescanSMS = new RescanSMS(1);
            rescanSMS.execute();
            // Updating lastAppOpenTime also moves the baseline for onStart's gap count and for the
            // next lock check.
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putLong("lastAppOpenTime", System.currentTimeMillis()).apply();
            try {
                mFirebaseAnalytics.logEvent("rescanSMS30", null);
            } catch (Exception ignored) {

            }

        } else {
            serviceIntent.putExtra("rescanSMS", 0);
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("Rescan start:all");
            ParseTrialExpireDurationSmsService.enqueueWork(getApplicationContext(), serviceIntent);

            Utils.showToastLong(getApplicationContext(), "Rescan of all SMS has started. You'll be notified when complete.");
            try {
                mFirebaseAnalytics.logEvent("rescanSMSAll", null);
            } catch (Exception ignored) {
            }

        }

        // Close the dialog after functionality is triggered
        dialog.dismiss();
    }

    // AsyncTask subclass
    public class RescanSMS extends AsyncTask<Void, Void, Void> {
        /**
         * Progress text rebuilt by the background loop and read by onProgressUpdate on the UI
         * thread.
         */
        private String displayStr = "Rescanning SMS inbox...(0%)";

        public RescanSMS(int rescanType) {
            super();
        }

        @Override
        public void onPreExecute() {
            // Shows the progress bar and title at 0% before polling starts.
            super.onPreExecute();
            progress_bar_title_tv.setText(displayStr);
            progressBar.setVisibility(View.VISIBLE);
            progress_bar_title_tv.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Polls every 10 ms until rescan_sms_complete turns true, publishing the percentage
            // from rescan_sms_progress; empty progress reads as 0. An interrupt or other exception
            // ends the wait early, and onPostExecute still runs.
            try {
                while (!DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("rescan_sms_complete", false)) {
                    String progressPercentage = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("rescan_sms_progress", "");
                    if (progressPercentage == null || progressPercentage.isEmpty()) {
                        progressPercentage = "0";
                    }
                    displayStr = "Rescanning SMS inbox...(" + progressPercentage + "%)";
                    if (!displayStr.isEmpty()) {
                        publishProgress();
                    }
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Clears progress, shows a toast, refreshes widgets, hides the bar and restarts the
            // app so every screen loads the rescanned data.
            super.onPostExecute(aVoid);
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("rescan_sms_progress", "").apply();
            Utils.showToastLong(getApplicationContext(), "SMS Rescan completed successfully");
            Utils.sendWidgetBroadcast(getApplicationContext());
            progressBar.setVisibility(View.GONE);
            progress_bar_title_tv.setVisibility(View.GONE);

            Utils.restartApp(HomeActivity.this, "rescan done");
        }

        @Override
        public void onProgressUpdate(Void... values) {
            progress_bar_title_tv.setText(displayStr);
        }
    }

    // AsyncTask implementation
    public class SetupProfileAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Name of the chosen profile; databaseManager is assigned in doInBackground.
         */
        String profile;
        DatabaseManager databaseManager;
        /**
         * Set when any account is tagged business during a Business switch; onPostExecute warns
         * when it stays false.
         */
        private boolean businessAccountTaggingDone = false;

        public SetupProfileAsyncTask(String profileSelected) {
            // The constructor shows the progress views, so it has to run on the UI thread, as both
            // callers in selectCurrency do.
            profile = profileSelected;
            progressBar.setVisibility(View.VISIBLE);
            progress_bar_title_tv.setVisibility(View.VISIBLE);
            try {
                mFirebaseAnalytics.logEvent("accountProfileChanged", null);
            } catch (Exception ignored) {
            }
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progress_bar_title_tv.setText("Switching profile to '" + profile);
        }


        @Override
        public Void doInBackground(Void... voids) {

            // Accounts are read ordered by bank name; a failed query leaves the list null, which
            // skips the per-profile flag changes but still runs the steps after them.
            databaseManager = DatabaseManager.getDataBaseManager(getApplicationContext());
            QueryBuilder<Accounts, Integer> accountsQueryBuilder = databaseManager
                    .getDatabaseHelper()
                    .getAccountsDao()
                    .queryBuilder();
            accountsQueryBuilder.orderBy("bank_name", true);
            List<Accounts> accounts = null;
            try {
                accounts = accountsQueryBuilder.query();
            } catch (Exception ignore) {

            }


            if (null != accounts) {
                // All Accounts clears every filter flag and removes #business from
                // filtered_hash_tags. Business filters everything out, then unfilters business
                // accounts and the #business tag. Personal clears all flags, filters business
                // accounts and appends #business if missing, so "#travel" becomes
                // "#travel#business".
                if (profile.equalsIgnoreCase("All Accounts")) {
                    databaseManager.filterOutAllTransactions(false);
                    String tmpFilters = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("filtered_hash_tags", "");
                    if (tmpFilters == null) {
                        tmpFilters = "";
                    }
                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("filtered_hash_tags", tmpFilters.replace("#business", "")).apply();
                } else if (profile.equalsIgnoreCase("Business")) {
                    databaseManager.filterOutAllTransactions(true);
                    for (Accounts account : accounts) {
                        if (account.getIsBusiness()) {
                            businessAccountTaggingDone = true;
                            databaseManager.updateFilterOutFlag(account.getBankName(), account.getAccount(), false);
                        }
                    }
                    databaseManager.updateFilterOutFlag("#business", "", false);
                } else if (profile.equalsIgnoreCase("Personal")) {
                    databaseManager.filterOutAllTransactions(false);
                    for (Accounts account : accounts) {
                        if (account.getIsBusiness()) {
                            databaseManager.updateFilterOutFlag(account.getBankName(), account.getAccount(), true);
                        }
                    }
                    String tmpFilters = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("filtered_hash_tags", "");
                    if (tmpFilters == null) {
                        tmpFilters = "";
                    }
                    if (!tmpFilters.toLowerCase().contains("#business")) {
                        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("filtered_hash_tags", DataHolder.getInstance().getPreferences(getApplicationContext()).getString("filtered_hash_tags", "") + "#business").apply();
                    }
                }
            }
            // Re-applies the user's excluded hashtags and accounts on top of the profile flags.
            databaseManager.excludeAllSelectedHashTags(getApplicationContext());
            databaseManager.excludeAllSelectedAccounts(getApplicationContext());
            String primaryCurrency = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("currency", "INR");
            String businessCurrency = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("currencyBusiness", "INR");
            // When the primary and business currencies differ, the currency update flow runs; both
            // fall back to INR when unset.
            if (null != primaryCurrency && null != businessCurrency && !primaryCurrency.equalsIgnoreCase(businessCurrency)) {
                //CURRENCY HAS TO BE UPDATED, NOW
                Utils.runCurrencyUpdateFlow(getApplicationContext(), false);
            }
            databaseManager.bulkUpdateUnknownIncome();
            // Rebuilds the graph table after the flag changes so totals reflect the new profile.
            databaseManager.refreshGraphTable();
            Utils.sendWidgetBroadcast(getApplicationContext());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            progress_bar_title_tv.setVisibility(View.GONE);
            // Warns when Business was chosen but no account is tagged business, then restarts the
            // app so every screen reloads under the new filter.
            if (profile.equalsIgnoreCase("Business") && !businessAccountTaggingDone) {
                Utils.showToastLong(HomeActivity.this, "None of your accounts are tagged as Business account. You can update the account tagging from \"Home Dashboard -> Accounts\" screen");
            } else {
                Utils.showToast(HomeActivity.this, "Profile switched to " + profile);
            }
            Utils.restartApp(HomeActivity.this, "profile switch");
        }
    }

}
