/*
 * Hosts the settings screen: the activity sets up the toolbar and window insets, reads launch
 * extras that decide which dialog or section to open first, and places one preference fragment in
 * the settings container. The nested fragment binds each preference row to a handler that writes
 * SharedPreferences obtained from DataHolder, shows an explanation or confirmation dialog, and may
 * start another screen, a server request or background work. Results of started activities arrive
 * at the activity, which forwards every request code except 12 to the fragment, so the Google
 * account picker, Drive auth recovery, Drive file picker and web app screen all resume there. Slow
 * work (Drive token fetch, restore, month start day recalculation) runs off the main thread and
 * returns through a main-looper Handler or AsyncTask callbacks. Static fields hold the fragment
 * manager, toolbar and analytics instance so static helpers and the nested fragment can reach them
 * once onCreate has run.
 */
package com.dalsaro.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.adapter.CurrencyAdapter;
import com.dalsaro.alarms.DailyNightAlarmReceiver;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.api.UploadWebDeletedDataToServerApi;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.firebase.AndroidMonthlySummaryService;
import com.dalsaro.firebase.FirebaseFeatureAccountStore;
import com.dalsaro.firebase.FirestoreSyncManager;
import com.dalsaro.firebase.FirestoreSyncService;
import com.dalsaro.fragments.BuySubscription;
import com.dalsaro.fragments.CustomFileImportFragment;
import com.dalsaro.fragments.NotifConsentFragment;
import com.dalsaro.fragments.SubscriptionPlanDialogFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.util.BackupRestore;
import com.dalsaro.util.DriveServiceHelper;
import com.dalsaro.util.ThemeUtils;
import com.dalsaro.util.Utils;
import com.dalsaro.util.WebAppPreference;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the subscription plan listener so that a plan picked in a plan dialog is handed to
 * the buy-subscription fragment, which onOrderSet looks up by its tag.
 */
public class UserSettingsActivity extends BaseActivity implements SubscriptionPlanDialogFragment.OnOrderSetListener{

    /**
     * Assigned in onCreate and used by onActivityResult to find the custom import fragment by the
     * tag "fragment_custom_import"; it is null until some instance of this activity has run
     * onCreate.
     */
    private static FragmentManager fragmentManager;
    /**
     * Shared so the nested fragment can hide the toolbar while a full-screen child fragment covers
     * the list and show it again on resume; null until onCreate finds it in the layout.
     */
    public static Toolbar toolbar;
    /**
     * Read once from the launch intent in onCreate and consulted by the fragment's
     * onCreatePreferences to pick the first action. hasToShowNotificationConsent is set back to
     * false when the consent screen is scheduled, so recreating the fragment does not open it
     * again.
     */
    public boolean calledFromBackupNotification,calledFromInstantAlertNotification,hasToShowNotificationConsent,hasToShowCurrencySelection;
    /**
     * Copied into the fragment, which then forces the instant alert switch off and runs the enable
     * flow as if the user had just turned it on.
     */
    public boolean hasToShowInstaAlert=false;
    /**
     * Key of the preference row to scroll to on open; openAtPreference sets it to null after use
     * so the scroll happens once.
     */
    public String scrollToPreferenceKey;
    /**
     * Static so the fragment's static helpers can log events through getAnalytics; it stays null
     * until onCreate runs.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Listens for the local "disableBudget" broadcast and copies its boolean extra onto the app
     * lock switch; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver disablePinReceiver;
    /**
     * The single fragment instance created in onCreate; the activity forwards most activity
     * results and the broadcast receiver reaches the pin switch through it.
     */
    private SettingsFragment settingsFragment;

    /**
     * Called before a child fragment replaces the settings list; it only hides the toolbar when it
     * exists and is visible, so repeated calls do nothing.
     */
    public static void disableToolbar(){
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE)
            toolbar.setVisibility(View.GONE);
    }
    /**
     * Called from the fragment's onResume, so returning from a child fragment via the back stack
     * brings the toolbar back.
     */
    public static void enableToolbar() {
        if(toolbar!=null) {
            if (toolbar.getVisibility() == View.GONE)
                toolbar.setVisibility(View.VISIBLE);
        }
    }

    // Helper methods for SettingsFragment access
    public static SettingsFragment getSettingsFragment(UserSettingsActivity activity) {
        // Accessor used by the broadcast receiver to reach the fragment's pin switch; the receiver
        // still checks the switch for null because the preferences may not be created yet.
        return activity.settingsFragment;
    }
    public static FirebaseAnalytics getAnalytics() {
        // Returns the shared analytics instance; callers that run before any onCreate get null.
        return mFirebaseAnalytics;
    }
    /**
     * Static bridge to the private insets handler, matching the listener shape used by the other
     * static entry points.
     */
    static WindowInsetsCompat onApplyInsets(UserSettingsActivity a, View v, WindowInsetsCompat insets) { return a.onApplyInsets(v, insets); }

    /**
     * Gives the toolbar the system bar insets as left, top and right padding with no bottom
     * padding, clears the bottom padding of the content root, and then hands the same insets to
     * the fragment container, whose own listener adds bottom padding for the navigation bar. The
     * insets are returned unconsumed so other views can still read them.
     */
    private WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {

        // systemBars covers both the status bar and the navigation bar; for example a 24 dp top
        // inset becomes 24 dp of toolbar top padding so the title sits below the status bar.
        Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        View decorView = findViewById(android.R.id.content);

        // Bottom padding is 0 because the navigation bar inset is applied by the fragment view
        // instead of the toolbar.
        v.setPadding(statusBar.left, statusBar.top, statusBar.right, 0);
        // Clearing the content root's bottom padding lets the preference list extend behind the
        // navigation bar, where the fragment's padding keeps its last row reachable.
        decorView.setPadding(decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), 0);

        // When the settings container exists the insets go to it and the method returns, so the
        // subscription container is only used as a fallback.
        View fragmentContainer = findViewById(R.id.settings_fragment_container);
        if (fragmentContainer != null) {
            ViewCompat.dispatchApplyWindowInsets(fragmentContainer, insets);
            return insets;
        }

        // Fallback for a layout that shows the subscription container instead of the settings
        // container.
        View contentContainer = findViewById(R.id.settings_subscription);
        if (contentContainer != null) {
            ViewCompat.dispatchApplyWindowInsets(contentContainer, insets);
        }

        return insets;
    }
    /**
     * Request code 12 carries the file chosen for custom import; its Uri is given to the import
     * fragment found by tag, if that fragment is still present. Every other request code is passed
     * to the settings fragment, which handles the Drive file picker, account picker, Drive auth
     * recovery and web app codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is acted on; a cancelled chooser leaves the import fragment's file name
        // as it was.
        if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                CustomFileImportFragment customFileImportFragment = (CustomFileImportFragment)fragmentManager.findFragmentByTag("fragment_custom_import");
                if(customFileImportFragment!=null){
                    customFileImportFragment.updateImportFileName(uri);
                }
            }
        } else {
            // Forwards the result to the settings fragment, which routes it by request code in its
            // own onActivityResult.
            settingsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }



    /**
     * Order matters: the content view must be set before the toolbar is looked up, and the launch
     * extras are read before the fragment transaction is committed, so the flags are already set
     * when the fragment's onCreatePreferences reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paints the window's decor view with a light grey so areas outside the list share one
        // background color.
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.slight_grey_ting_bg));


        // Stored in the static field so getAnalytics works for the fragment and its static
        // helpers.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        fragmentManager = getSupportFragmentManager();
        setContentView(R.layout.activity_user_settings);

        toolbar = findViewById(R.id.user_settings_toolbar);
        // Insets are handled on the toolbar, which then pushes them down to the fragment
        // container.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, this::onApplyInsets);
        setSupportActionBar(toolbar);

        // Get the support ActionBar
        if (getSupportActionBar() != null) {
            // Set the ActionBar title
            getSupportActionBar().setTitle("Settings");
            // Enable the "Up" button for ActionBar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Each extra defaults to false when absent, so a plain launch opens the list without any
        // extra dialog.
        calledFromBackupNotification = getIntent().getBooleanExtra("hasToShowScheduleAutoBackup", false);
        calledFromInstantAlertNotification = getIntent().getBooleanExtra("hasToShowInstantAlert", false);
        hasToShowNotificationConsent = getIntent().getBooleanExtra("showNotificationConsent", false);
        scrollToPreferenceKey = getIntent().getStringExtra("scrollToPreference");
        hasToShowCurrencySelection  = getIntent().getBooleanExtra("hasToShowCurrencySelection", false);
        hasToShowInstaAlert = getIntent().getBooleanExtra("hasToShowInstaAlertSelection", false);

        // A new fragment is created on every onCreate and replace removes whatever fragment
        // occupied the container, so only one settings fragment is shown.
        settingsFragment = new SettingsFragment();

        // Display the fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_fragment_container, settingsFragment)
                .commit();

        // The receiver sets the pin switch from the "disableBudget" extra, defaulting to unchecked
        // when the extra is missing.
        IntentFilter intentFilter = new IntentFilter("disableBudget");
        disablePinReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(getSettingsFragment(UserSettingsActivity.this).pinSettingSp!=null)
                getSettingsFragment(UserSettingsActivity.this).pinSettingSp.setChecked(intent.getBooleanExtra("disableBudget",false));
            }
        };

        // LocalBroadcastManager delivers only in-process broadcasts, so the receiver reacts to
        // intents sent within this app.
        LocalBroadcastManager.getInstance(this).registerReceiver(disablePinReceiver,intentFilter);

        // Log "shown" event only on first launch
        if (!DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("SettingsActivityShown", false)) {
            // The flag is written before the event is logged, so the event is attempted on the
            // first visit only, even if logging fails.
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("SettingsActivityShown", true).apply();
            // A failure while logging the event is printed and does not stop the screen from
            // opening.
            try {
                mFirebaseAnalytics.logEvent("USAShown", null);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Unregisters the local receiver so it cannot reach a destroyed activity's fragment; the null
     * check covers an onCreate that failed before the receiver was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the LocalBroadcastReceiver
        if (disablePinReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(disablePinReceiver);
        }
    }



    /**
     * The Up arrow acts like the back button; the super result is still returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Handle the back button press
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the preference list from the settings XML and owns the behavior of every row. Most
     * change listeners return false and set the switch state themselves, so the stored value and
     * the visible switch change only through the handler's own code. The static methods near the
     * end forward to private instance methods so listener objects holding a fragment reference can
     * call them.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        //Google drive code
        private DriveServiceHelper mDriveServiceHelper;
        /**
         * Request codes used with startActivityForResult: 2 for the Drive file picker, 3 for the
         * account picker, 4 for Drive auth recovery and 8 for the web app screen; onActivityResult
         * routes on them.
         */
        private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;
        /**
         * Cached month start day, read from "monthStartDay" with a default of 1.
         */
        private int monthStart;
        /**
         * Set by confirmBackupOption and read by onDriveBackupStarted, which sends the backup by
         * email only when it is true.
         */
        private boolean emailFlag;
        /**
         * Preference rows found by key in onCreatePreferences; several are used without a null
         * check, so their keys must stay in the settings XML.
         */
        private Preference prefBackup, prefRestore, prefWidget, prefReset, prefResetServer, prefCurrency, monthStartDay, prefSummaryNotificationTime, averageCalculationMonths, prefCustomImport, prefSync;
        private WebAppPreference prefWebApp;
        /**
         * Switch rows whose checked state the handlers set themselves after returning false from
         * their listeners.
         */
        private SwitchPreferenceCompat pinSettingSp,fadeOutSp,prefDarkTheme, prefPrivacyBlur, prefCashAlert, prefInstaAlert, prefExcludeCihFromTotal;
        private static final int ACCOUNT_PICKER_REQUEST_CODE = 3;
        private static final int GOOGLE_DRIVE_RECOVER_REQUEST_CODE = 4;
        private static final int WEB_APP_REQUEST_CODE = 8;
        /**
         * Built in setupDriveService once an OAuth token is available and wrapped by
         * mDriveServiceHelper.
         */
        private Drive googleDriveService;
        /**
         * Chooses what happens after Drive connects: true creates a backup, false opens the
         * restore file picker. Backup paths set it to true and the restore row sets it to false;
         * runDriveRestore refuses to run while it is true.
         */
        private boolean hasToCreateBackup;
        /**
         * Set in onAttach and used by nearly every handler; before attachment it is null.
         */
        private Context mContext;
        /**
         * Set only while setPrivateModePreferenceChecked changes the private mode switch, so
         * handlePrivateModeClick returns false at once for that change.
         */
        private boolean updatingPrivateModePreference;
        /**
         * Read by refreshWebAppPreference; the static dismissProgressDialog helper resets it to
         * false.
         */
        private boolean webAppTurningOff; // true between "Turn off" tap and the server confirming

        /**
         * Forwards to the custom web app row, doing nothing while the row has not been found.
         */
        private void setWebAppState(String summary, boolean switchOn, boolean switchEnabled,
                                    boolean working, boolean switchDisabledForPrivate,
                                    @Nullable Integer summaryColor) {
            if (prefWebApp != null) {
                prefWebApp.setState(summary, switchOn, switchEnabled, working,
                        switchDisabledForPrivate, summaryColor);
            }
        }

        /**
         * Picks one state for the web app row; the branches are checked in order and the first
         * match wins, so a running setup beats turning off, which beats private mode. For example,
         * with the dashboard on, cloud sync configured, a subscription, no pending refresh and a
         * last success five minutes ago, the row reads "On · updated" followed by the relative
         * time. With private mode on, the switch is shown off and disabled even if the dashboard
         * flag is stored as on.
         */
        private void refreshWebAppPreference() {
            if (prefWebApp == null || mContext == null) return;
            SharedPreferences prefs = DataHolder.getInstance().getPreferences(mContext);
            // "prefSyncState" holds the private mode switch state.
            boolean privateMode = prefs.getBoolean("prefSyncState", false);
            boolean webAppOn = prefs.getBoolean("prefWebDashboardEnabled", false);
            boolean cloudReady = FirestoreSyncService.isRealtimeSyncConfigured(mContext);
            boolean subscribed = Utils.isUserAuthorised(mContext)
                    && Utils.isUserSubscribed(mContext);
            String realtimeSyncUid = FirebaseFeatureAccountStore.getRealtimeSyncUid(mContext);
            // A pending refresh is shown only when a sync user id exists, a refresh is marked
            // pending for it, and no summary operation is running; during a run the retry message
            // is held back.
            boolean refreshPending = !TextUtils.isEmpty(realtimeSyncUid)
                    && AndroidMonthlySummaryService.isRefreshPending(mContext, realtimeSyncUid)
                    && !AndroidMonthlySummaryService.isOperationRunning();
            // 0 means no successful update has been recorded, which selects the summary without a
            // relative time.
            long lastSuccessMs = prefs.getLong("prefWebDashboardLastUpdatedMs", 0L);
            // Amber summary color marks the three states where the dashboard is on but reports are
            // not being updated.
            int amber = ContextCompat.getColor(mContext, R.color.webapp_warning);

            // Setup is checked first so its "syncing" state shows even when other flags would
            // select a different message.
            if (WebAppActivity.isSetupRunning()) {
                setWebAppState("Setting up… syncing your data", true, false, true, false, null);
            } else if (webAppTurningOff) {
                setWebAppState("Turning off…", true, false, true, false, null);
            } else if (privateMode) {
                setWebAppState("Turn off Private Mode to use the Web App", false, false, false, true, null);
            } else if (webAppOn && !cloudReady) {
                setWebAppState("Not updating · sign in to refresh reports", true, true, false, false, amber);
            } else if (webAppOn && !subscribed) {
                setWebAppState("Paused · renew Premium to update reports", true, true, false, false, amber);
            } else if (webAppOn && refreshPending) {
                setWebAppState("Couldn’t update reports · tap to retry", true, true, false, false, amber);
            } else if (webAppOn) {
                // Example: a last success 3 hours ago yields "On · updated " followed by the
                // lowercased relative phrase from formatWebAppRelative.
                String summary = lastSuccessMs > 0L
                        ? "On · updated " + formatWebAppRelative(lastSuccessMs)
                        : "On · open web.reports.example";
                setWebAppState(summary, true, true, false, false, null);
            } else if (cloudReady) {
                String email = FirebaseFeatureAccountStore.getRealtimeSyncEmail(mContext);
                setWebAppState(TextUtils.isEmpty(email) ? "Off" : "Off · " + email,
                        false, true, false, false, null);
            } else {
                setWebAppState("View your reports on a laptop or tablet", false, true, false, false, null);
            }
        }

        /**
         * Returns "just now" for anything under 60 seconds old; otherwise asks DateUtils for a
         * relative span with minute granularity and lowercases it in the default locale. For
         * example a timestamp 30 seconds old gives "just now", while one 2 hours old gives the
         * platform's phrase for two hours ago in lowercase.
         */
        private static String formatWebAppRelative(long timeMs) {
            long now = System.currentTimeMillis();
            if (now - timeMs < 60_000L) return "just now";
            return DateUtils.getRelativeTimeSpanString(
                    timeMs, now, DateUtils.MINUTE_IN_MILLIS)
                    .toString().toLowerCase(Locale.getDefault());
        }

        /** Turning the Web App switch on opens setup; turning it off asks for confirmation when cloud sync is configured. */
        private void handleWebAppSwitch(boolean newValue) {
            // Ignored while detached, since both branches start screens or dialogs from the
            // activity.
            if (getActivity() == null) return;
            // Turning the switch on never changes state here; it opens the web app screen and asks
            // it to start setup.
            if (newValue) {
                openWebAppSetup(true);
                return;
            }
            // Without cloud sync there is nothing remote to delete, so turning off opens the web
            // app screen without the setup request.
            if (!FirestoreSyncService.isRealtimeSyncConfigured(mContext)) {
                openWebAppSetup(false);
                return;
            }
            // With cloud sync configured, the remote turn-off runs only after the user confirms.
            WebAppActivity.confirmTurnOff(requireActivity(), () -> turnOffWebAppNow(this));
        }

        /**
         * Sets the turning-off flag and redraws the row first, so "Turning off…" shows while the
         * remote disable and delete runs; the callback receives the fragment so it can clear the
         * flag and redraw.
         */
        static void turnOffWebAppNow(SettingsFragment f) {
            f.webAppTurningOff = true;
            f.refreshWebAppPreference();
            // The flag is cleared and the row redrawn whether deletion worked or not.
            AndroidMonthlySummaryService.disableAndDeleteSummaries(f.mContext, new WebAppTurnOffCallback(f));
        }

        /** Fetches the web dashboard status from the cloud when the web dashboard is enabled. */
        private void refreshWebAppStatusFromCloud() {
            if (mContext == null) return;
            SharedPreferences prefs = DataHolder.getInstance().getPreferences(mContext);
            if (!prefs.getBoolean("prefWebDashboardEnabled", false)) return;
            if (!FirestoreSyncService.isRealtimeSyncConfigured(mContext)) return;
            // The status request is sent only when the dashboard is enabled and cloud sync is
            // configured. On success the callback reloads the row.
            AndroidMonthlySummaryService.getDashboardStatus(mContext, new WebAppStatusCallback(this));
        }

        /**
         * switchRequested is passed as "webAppStartSetup" so the web app screen can tell a switch
         * tap from a row tap; the result comes back under WEB_APP_REQUEST_CODE and triggers a row
         * redraw.
         */
        private void openWebAppSetup(boolean switchRequested) {
            if (getActivity() == null) return;
            Intent intent = new Intent(getActivity(), WebAppActivity.class);
            intent.putExtra("webAppFromSettings", true);
            intent.putExtra("webAppStartSetup", switchRequested);
            startActivityForResult(intent, WEB_APP_REQUEST_CODE);
        }

        /**
         * Grid index of the highlighted day in DaysAdapter. Indexes 0 and 1 are blank cells, so
         * index p shows day p - 1; for example day 1 sits at index 2 and day 30 at index 31.
         */
        int selectedDayPosition;
        /**
         * Copied from the activity in onCreatePreferences before the instant alert switch is set
         * up.
         */
        private boolean hasToShowInstaAlert = false;

        private EditText input;

        /**
         * Brings the toolbar back after a child fragment hid it, redraws the web app row from
         * local state, then asks the cloud for the current dashboard status.
         */
        @Override
        public void onResume() {
            super.onResume();
            enableToolbar();
            refreshWebAppPreference();
            refreshWebAppStatusFromCloud();
        }

        /**
         * Adds the navigation bar height as bottom padding on the list view, keeping the other
         * paddings, so the last rows can scroll above the navigation bar; the activity dispatches
         * the insets to this container.
         */
        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemBars.bottom);
                return insets;
            });
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * mContext is kept for the fragment's whole attachment and is what most handlers use to
         * read and write preferences.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.mContext = context;
        }

        /**
         * Shows a text field prefilled with the current average duration. The Save button is given
         * its own click listener after the dialog is shown, which replaces the default
         * auto-dismiss, so invalid input keeps the dialog open with an error.
         */
        private void showAverageCalculationMonthsDialog() {
            if (getActivity() == null || mContext == null) {
                return;
            }

            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_average_duration, null, false);
            TextInputLayout inputLayout = dialogView.findViewById(R.id.average_duration_input_layout);
            EditText input = dialogView.findViewById(R.id.average_duration_input);
            input.setText(String.valueOf(Utils.getAverageCalculationMonths(mContext)));

            AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                    .setTitle("Average Duration")
                    .setView(dialogView)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("Save", null)
                    .create();

            // The positive button only exists once the dialog is shown, so the listener is
            // attached in the show callback.
            dialog.setOnShowListener(dialogInterface -> {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(view -> onAverageMonthsSaveClicked(this, inputLayout, input, dialog, view));
            });
            dialog.show();
        }

        /**
         * Parses the trimmed text; anything that does not parse becomes 0 and fails the check
         * below. Examples: "abc" or "0" show "Enter 1 or more months"; "6" and "12" save at once;
         * "24" first asks for confirmation through a performance warning dialog.
         */
        static void onAverageMonthsSaveClicked(SettingsFragment f, TextInputLayout inputLayout, EditText input, AlertDialog dialog, View view) {
            // Clears a previous error so a corrected value does not keep the old message.
            inputLayout.setError(null);
            int selectedMonths;
            try {
                selectedMonths = Integer.parseInt(input.getText().toString().trim());
            } catch (Exception e) {
                selectedMonths = 0;
            }
            if (selectedMonths < 1) {
                inputLayout.setError("Enter 1 or more months");
                return;
            }
            if (selectedMonths > 12) {
                // Copied into an effectively final local so the confirmation lambda can capture
                // it.
                int finalSelectedMonths = selectedMonths;
                new MaterialAlertDialogBuilder(f.getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                        .setTitle("Performance Warning")
                        .setMessage("Using a longer average duration may impact app performance.")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton("Save Anyway", (confirmDialog, which) -> f.saveAverageCalculationMonths(finalSelectedMonths, dialog))
                        .show();
            } else {
                f.saveAverageCalculationMonths(selectedMonths, dialog);
            }
        }

        /**
         * Saves the value to "averageCalculationMonths", updates the row summary, shows a toast
         * and dismisses the input dialog passed in; a warning dialog closes itself through its own
         * button.
         */
        private void saveAverageCalculationMonths(int selectedMonths, AlertDialog dialog) {
            DataHolder.getInstance().getPreferences(mContext).edit()
                    .putInt("averageCalculationMonths", selectedMonths)
                    .apply();
            if (averageCalculationMonths != null) {
                averageCalculationMonths.setSummary(getAverageCalculationMonthsSummary(selectedMonths));
            }
            Utils.showToast(mContext, "Average duration updated");
            dialog.dismiss();
        }

        @NonNull
        private String getAverageCalculationMonthsSummary(int selectedMonths) {
            // Singular for exactly 1: 1 gives "1 month" and 6 gives "6 months".
            return selectedMonths + (selectedMonths == 1 ? " month" : " months");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Inflates the settings XML, finds each row, loads stored values into the switches,
         * attaches all listeners, and only then runs the launch actions requested by the
         * activity's extras and the optional scroll. The launch actions rely on the listeners and
         * fields being set up first.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);

            // The lock switch mirrors "isLockEnabled"; if reading fails the switch starts
            // unchecked.
            pinSettingSp = findPreference("prefPinState");
            fadeOutSp = findPreference("prefFadeOut");
            boolean isLockEnabled = false;
            try {
                isLockEnabled = DataHolder.getInstance().getPreferences(mContext.getApplicationContext()).getBoolean("isLockEnabled", false);
            } catch (Exception ignored) {
            }
            pinSettingSp.setChecked(isLockEnabled);

            boolean isFadeOutTrxnSettingOn=false;
            try {
                // The fade-out switch mirrors "fadeOutTransactions", unchecked when the read
                // fails.
                isFadeOutTrxnSettingOn = DataHolder.getInstance().getPreferences(mContext.getApplicationContext()).getBoolean("fadeOutTransactions", false);
            } catch (Exception ignored) {
            }
            fadeOutSp.setChecked(isFadeOutTrxnSettingOn);

            prefPrivacyBlur = findPreference("prefPrivacyBlur");
            boolean privacyBlurEnabled = false;
            try {
                // The privacy blur switch mirrors "privacyBlurEnabled", unchecked when the read
                // fails.
                privacyBlurEnabled = DataHolder.getInstance().getPreferences(mContext.getApplicationContext()).getBoolean("privacyBlurEnabled", false);
            } catch (Exception ignored) {
            }
            prefPrivacyBlur.setChecked(privacyBlurEnabled);

            prefSync = findPreference("prefSync");
            if (prefSync != null) {
                // The sync row gets a fixed summary and an icon tinted with the theme's normal
                // control color.
                prefSync.setSummary("Consolidate data across multiple users");
                tintPreferenceIcon(prefSync, androidx.appcompat.R.attr.colorControlNormal);
            }

            prefWebApp = findPreference("prefWebApp");
            if (prefWebApp != null) {
                // The custom web app row reports row taps and switch taps separately: a row tap
                // opens the web app screen without a setup request, and a switch tap goes through
                // handleWebAppSwitch.
                prefWebApp.setListener(new WebAppPreference.Listener() {
                    @Override public void onWebAppRowClicked() { openWebAppSetup(false); }
                    @Override public void onWebAppSwitchClicked(boolean newValue) { handleWebAppSwitch(newValue); }
                });
            }
            // First draw of the web app row; onResume redraws it again and also queries the cloud.
            refreshWebAppPreference();

            prefBackup = findPreference("prefBackup");
            try {
                // 0 means no backup has been recorded, which leaves the summary from the XML in
                // place.
                long backupTime = DataHolder.getInstance().getPreferences(mContext.getApplicationContext()).getLong("backupCreatedTime", 0);
                if (backupTime != 0) {
                    // The pattern gives weekday, day, short month, two-digit year and a 12-hour
                    // time, uppercased after formatting.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, d-MMM-yy hh:mm a",Locale.getDefault());
                    String date = sdf.format(new Date(backupTime)).toUpperCase();
                    String googleDriveAccount = DataHolder.getInstance().getPreferences(mContext.getApplicationContext()).getString("googleDriveAccount", "");
                    // The Drive account name is appended on a second line only when one was stored
                    // by the account picker.
                    if(googleDriveAccount!=null && !googleDriveAccount.isEmpty()) {
                        prefBackup.setSummary("Last backup: " + date + "\nAccount: " + googleDriveAccount);
                    }
                    else {
                        prefBackup.setSummary("Last backup: " + date);
                    }
                }
            } catch (Exception e) {
            }
            // The field is declared near the end of the class and assigned here before its icon is
            // tinted.
            prefReadNotifications = findPreference("prefReadNotifications");
            tintPreferenceIcon(prefReadNotifications, androidx.appcompat.R.attr.colorControlNormal);
            prefRestore = findPreference("prefRestore");
            prefCustomImport = findPreference("prefCustomImport");
            prefWidget = findPreference("prefWidget");
            prefCurrency = findPreference("prefCurrency");
            prefReset = findPreference("prefReset");
            // Both reset rows get red-tinted icons; each is checked for a missing row or icon
            // first.
            if (prefReset != null && prefReset.getIcon() != null) {
                prefReset.getIcon().setTint(ContextCompat.getColor(mContext, R.color.red_alert));
            }
            prefResetServer = findPreference("prefResetServer");
            if (prefResetServer != null && prefResetServer.getIcon() != null) {
                prefResetServer.getIcon().setTint(ContextCompat.getColor(mContext, R.color.red_alert));
            }
            prefCashAlert = findPreference("prefCashAlert");
            prefInstaAlert = findPreference("prefInstaAlert");
            prefExcludeCihFromTotal = findPreference("prefCIHExclude");

            // From Android 10 the three-way theme list is shown and its value set from the current
            // theme; below Android 10 the list is hidden. The old dark theme switch is hidden in
            // both cases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ListPreference themeModePreference = findPreference("prefThemeMode");
                themeModePreference.setVisible(true);
                // The list value is the theme mode as a string; applyThemeChange maps "0", "1" and
                // "2" to light, dark and black themes.
                themeModePreference.setValue(String.valueOf(ThemeUtils.getCurrentThemeMode(mContext)));
                themeModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        return applyThemeChange(SettingsFragment.this, preference, newValue);
                    }
                });
                prefDarkTheme = findPreference("prefDarkTheme");
                if (prefDarkTheme != null) {
                    prefDarkTheme.setVisible(false);
                }
            } else {
                ListPreference themeModePreference = findPreference("prefThemeMode");
                if (themeModePreference != null) {
                    themeModePreference.setVisible(false);
                }
                prefDarkTheme = findPreference("prefDarkTheme");
                if (prefDarkTheme != null) {
                    prefDarkTheme.setVisible(false);
                }
            }

            // Private mode switch; its state is stored under "prefSyncState".
            SwitchPreferenceCompat syncStateSP = findPreference("prefSyncState");

            // The currency summary follows the selected profile: the Business profile shows
            // "Business: " plus the business currency, every other profile the personal one. Both
            // default to India with the rupee name from resources.
            String selectedProfile=DataHolder.getInstance().getPreferences(mContext).getString("selected_profile","All Accounts");
            if(selectedProfile!=null && selectedProfile.equalsIgnoreCase("Business")){
                prefCurrency.setSummary("Business: " + DataHolder.getInstance().getPreferences(mContext).getString("currencyBusinessWithCountry","India(" + getString(R.string.rupee_std_name) + ")"));
            }else{
                prefCurrency.setSummary(DataHolder.getInstance().getPreferences(mContext).getString("currencyWithCountry","India(" + getString(R.string.rupee_std_name) + ")"));
            }
            monthStartDay = findPreference("prefMonthStartDay");
            averageCalculationMonths = findPreference("prefAverageCalculationMonths");
            prefSummaryNotificationTime = findPreference("prefSummaryNotificationTime");
            // The month start day defaults to 1 and is shown as a plain number.
            monthStart = DataHolder.getInstance().getPreferences(mContext).getInt("monthStartDay", 1);
            monthStartDay.setSummary(monthStart + "");
            if (averageCalculationMonths != null) {
                tintPreferenceIcon(averageCalculationMonths, androidx.appcompat.R.attr.colorControlNormal);
                averageCalculationMonths.setSummary(getAverageCalculationMonthsSummary(Utils.getAverageCalculationMonths(mContext)));
            }
            if (prefSummaryNotificationTime != null) {
                tintPreferenceIcon(prefSummaryNotificationTime, androidx.appcompat.R.attr.colorControlNormal);
                // The summary notification time row shows the stored time formatted for the
                // device's 12- or 24-hour setting.
                updateSummaryNotificationTimePreference();
            }
            boolean isSyncOn=false;
            try {
                // Private mode defaults to off when the read fails.
                isSyncOn = DataHolder.getInstance().getPreferences(mContext).getBoolean("prefSyncState", false);
            } catch (Exception ignored) {
            }
            syncStateSP.setChecked(isSyncOn);

            syncStateSP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return handlePrivateModeClick(preference, newValue);
                }
            });
            prefCashAlert.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return handleCashAlertChange(preference, newValue);
                }
            });

            //Insta alert
           hasToShowInstaAlert = ((UserSettingsActivity) requireActivity()).hasToShowInstaAlert;
            setupInstaAlertSwitch(prefInstaAlert);




            try {
                // The switch shows the inverse of the stored flag: "prefExcludeCIHFromReports"
                // true shows the switch off, and a failed read leaves the switch as the XML set
                // it.
                prefExcludeCihFromTotal.setChecked(!DataHolder.getInstance().getPreferences(mContext).
                        getBoolean("prefExcludeCIHFromReports", false));
            } catch (Exception e) {
                e.printStackTrace();
            }

            prefExcludeCihFromTotal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return handleExcludeCihChange(preference, newValue);
                }
            });
            pinSettingSp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return handlePinClick(preference);
                }
            });
            fadeOutSp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return handleFadeOutChange(preference, newValue);
                }
            });
            prefPrivacyBlur.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return handlePrivacyBlurChange(preference, newValue);
                }
            });

            prefSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return openSyncSharing(preference);
                }
            });
            prefBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return handleBackupClick(preference);
                }
            });
            prefReadNotifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return openAutomatedTracking(preference);
                }
            });
            prefRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return handleDriveSignInClick(preference);
                }
            });
            prefCustomImport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return openCustomFileImport(preference);
                }
            });
            // The widget row is hidden once a widget is installed.
            prefWidget.setVisible(!Utils.isWidgetInstalled(getActivity()));
            prefWidget.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return addWidgetClick(preference);
                }
            });
            monthStartDay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return handleMonthStartDayClick(preference);
                }
            });
            if (averageCalculationMonths != null) {
                averageCalculationMonths.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return showAverageMonthsClick(preference);
                    }
                });
            }
            if (prefSummaryNotificationTime != null) {
                prefSummaryNotificationTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return handleSummaryTimeClick(preference);
                    }
                });
            }
            prefCurrency.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return showCurrencyClick(preference);
                }
            });
            prefReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return handleResetDataClick(preference);
                }
            });
            prefResetServer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return showResetServerDataClick(preference);
                }
            });
            // The first three launch actions are exclusive: opening from the backup notification
            // wins over the instant alert notification, which wins over notification consent. The
            // currency selection and the scroll run after them independently.
            if(((UserSettingsActivity)getActivity()).calledFromBackupNotification){
                // Setting hasToCreateBackup here makes the later Drive connection create a backup
                // instead of opening the restore picker.
                hasToCreateBackup = true;
                showChooseBackupOptionDialog();
            }else if(((UserSettingsActivity)getActivity()).calledFromInstantAlertNotification)
            {
                // Reached when the screen was opened from an instant alert notification; it offers
                // to turn instant notifications off, and "Yes, Turn off" both clears the stored
                // value and unchecks the switch.
                new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                        .setTitle("Instant Notifications")
                        .setMessage("If you turn off the instant notifications,  you will not get instant alerts for all new transactions.\n\nDo you still want to turn off? ")
                        .setPositiveButton("Yes, Turn off", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                updateInstaAlertPreference(false);
                                prefInstaAlert.setChecked(false);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).setIcon(R.drawable.ic_insta_alert).show();

            }else if(((UserSettingsActivity)getActivity()).hasToShowNotificationConsent) {
                ((UserSettingsActivity)getActivity()).hasToShowNotificationConsent=false;
                // Posting to the main looper runs the fragment replacement after
                // onCreatePreferences has returned instead of during this fragment's own setup.
                android.os.Handler uiHandler = new android.os.Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openNotificationConsent();
                    }
                });
            }
            try {
                // Opens the currency dialog when the activity was launched for currency selection;
                // any failure is swallowed so the list still appears.
                if (((UserSettingsActivity) getActivity()).hasToShowCurrencySelection) {
                    showSelectCurrencyDialog();
                }
            } catch (Exception e) {
                //do nothing
            }
            // Runs last, after every row and listener exists, so the target key can be found.
            openAtPreference(((UserSettingsActivity) getActivity()).scrollToPreferenceKey);
        }

        /**
         * Hides the toolbar, replaces the settings list with the consent fragment and puts the
         * change on the back stack, so back returns to the list and onResume shows the toolbar
         * again.
         */
        private void openNotificationConsent() {
            if (getActivity() == null) {
                return;
            }
            disableToolbar();
            NotifConsentFragment notifConsentFragment = new NotifConsentFragment();
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_fragment_container, notifConsentFragment)
                    .addToBackStack("notif_consent_fragment")
                    .commit();
        }

        private void openAtPreference(@Nullable String scrollKey) {
            if (TextUtils.isEmpty(scrollKey)) {
                return;
            }
            // Clear the key so it is only used once.
            ((UserSettingsActivity) requireActivity()).scrollToPreferenceKey = null;
            // Posted so the scroll runs after the preference list has been bound to its view.
            new Handler(Looper.getMainLooper()).post(() -> scrollToPreferenceFromKey(scrollKey));
        }

        private void scrollToPreferenceFromKey(@Nullable String preferenceKey) {
            if (!TextUtils.isEmpty(preferenceKey)) {
                scrollToPreference(preferenceKey);
            }
        }

        /**
         * Decides the switch's first state. Below Android 13 no runtime permission applies and the
         * stored "prefInstaAlert" value is shown. On Android 13 and later with the permission
         * granted the stored value is shown; without it the switch shows off. When the activity
         * asked for instant alerts, the switch is forced off and the enable flow is posted to run
         * after setup.
         */
        private void setupInstaAlertSwitch(SwitchPreferenceCompat prefInstaAlert) {
            boolean postPermissionAvailable = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            boolean storedInstantAlert = DataHolder.getInstance().getPreferences(mContext)
                    .getBoolean("prefInstaAlert", false);
            boolean uiChecked = postPermissionAvailable
                    ? storedInstantAlert
                    : Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
            prefInstaAlert.setChecked(uiChecked);

            if (hasToShowInstaAlert) {
                prefInstaAlert.setChecked(false);
                // Posted so the enable flow, which may show a dialog or a permission request,
                // starts after onCreatePreferences finishes.
                new android.os.Handler().post(() -> handleInstaAlertToggle(prefInstaAlert, true));
            }

            prefInstaAlert.setOnPreferenceChangeListener((preference, newValue) -> {
                handleInstaAlertToggle(preference, (Boolean) newValue);
                // Returns false so the framework does not flip the switch; handleInstaAlertToggle
                // sets it only when the change goes through.
                return false;
            });
        }

        /**
         * Turning on from Android 13 without the notification permission only requests it; the
         * result arrives in onRequestPermissionsResult with code 250, which enables the alerts on
         * grant. Otherwise the value is stored, the switch set, an ON or OFF analytics event
         * logged and an explanation dialog shown. Turning off never needs the permission.
         */
        private void handleInstaAlertToggle(Preference preference, boolean requestedValue) {
            SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
            boolean currentValue = switchPref.isChecked();

            boolean needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
            boolean hasPermission = !needsPermission
                    || ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;

            if (requestedValue && needsPermission && !hasPermission) {
                requestNotificationPermission();
                return;
            }

            updateInstaAlertPreference(requestedValue);
            switchPref.setChecked(requestedValue);

            String message = requestedValue
                    ? ("Instant Notifications Enabled\n\n"
                    + "You will now receive instant alerts for every new transaction. You can disable notifications anytime by turning this switch off.")
                    : ("Instant Notifications Disabled\n\n"
                    + "You won't receive instant alerts for new transactions. You can re-enable notifications at any time by turning this switch back on.");

            FirebaseAnalytics.getInstance(mContext)
                    .logEvent(requestedValue ? "instaAlertON" : "instaAlertOFF", null);

            showMessageOK(message, (dialog, which) -> dialog.dismiss());
        }

        private void updateInstaAlertPreference(boolean enabled) {
            // Writes only the stored value; callers set the switch themselves.
            DataHolder.getInstance().getPreferences(mContext)
                    .edit()
                    .putBoolean("prefInstaAlert", enabled)
                    .apply();
        }

        /**
         * When the system says a rationale should be shown, the explanation dialog comes first and
         * its OK button requests the permission; otherwise the request goes out directly. Both use
         * request code 250.
         */
        private void requestNotificationPermission() {
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                showMessageOK(
                        "Instant Notifications help you to manage expenses and bills more effectively, we recommend you enable it.\n\n"
                                + "You can customize specific alerts to suit your needs from the Notification Settings.",
                        (dialog, which) -> {
                            dialog.dismiss();
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 250);
                        });
            } else {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 250);
            }
        }

        /**
         * Opens this app's details screen in system settings, where a permission denied earlier
         * can be granted by hand; the Uri is "package:" plus this app's package name.
         */
        private void openAppSettings(DialogInterface dialog, int which) {
            dialog.dismiss();

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mContext.getApplicationContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }

        /**
         * Stores the switch's value from before the tap as the exclude flag and then flips the
         * switch. For example, a switch that is on (cash-in-hand included) becomes off and stores
         * exclude as true, matching how onCreatePreferences shows the inverse of the flag.
         * Returning false keeps the framework from flipping it a second time.
         */
        private boolean handleExcludeCihChange(Preference preference, Object newValue) {
            SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
            boolean currentValue = switchPref.isChecked();
            DataHolder.getInstance().getPreferences(mContext).edit()
                    .putBoolean("prefExcludeCIHFromReports", currentValue).apply();
            switchPref.setChecked(!currentValue);

            // The message is chosen by the old switch value, so it describes the mode just turned
            // on.
            String msg = currentValue
                    ? "Your cash-in-hand amount WILL NOT be added in monthly total expense figure but cash expenses WILL be included.\n\n" + "At end of the month, you will be reminded to either mark the remaining cash-in-hand as spent in current month or carry forward to next month"
                    : "Your cash-in-hand amount WILL be added in monthly total expense figure but cash expenses WILL NOT be included.\n\n" + "At end of the month, you will be reminded to either mark the remaining cash-in-hand as spent in current month or carry forward to next month";

            // Graph data is rebuilt because monthly totals depend on this flag; if that or the
            // analytics calls fail the rest of the block is skipped, but widgets are still updated
            // and the message still shown.
            try {
                DatabaseManager.getDataBaseManager(mContext).refreshGraphTable();
                getAnalytics().setUserProperty("excludeCIH", currentValue + "");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "excludeCIH");
                getAnalytics().logEvent("excludeCIH", bundle);
            } catch (Exception ignored) {
            }
            Utils.sendWidgetBroadcast(mContext.getApplicationContext());
            showMessageOK(msg, (dialog, which) -> dialog.dismiss());
            return false;
        }

        /**
         * With legacy auth allowed (the default when "allowLegacyAuth" is absent), the PIN screen
         * is started with type 0 when the switch reads checked and type 1 otherwise. Without it,
         * the checked state is stored directly as "isLockEnabled" and a toast confirms it. The
         * code treats isChecked here as the state the user asked for.
         */
        private boolean handlePinClick(Preference preference) {
            boolean isLegacyAuthAllowed = DataHolder.getInstance().getPreferences(mContext).getBoolean("allowLegacyAuth", true);
            if (isLegacyAuthAllowed) {
                Intent pinActivityIntent = new Intent(getActivity(), CustomPinActivity.class);
                if (pinSettingSp.isChecked()) {
                    pinActivityIntent.putExtra("type", 0);
                } else {
                    pinActivityIntent.putExtra("type", 1);
                }
                this.startActivity(pinActivityIntent);
            } else {
                DataHolder.getInstance().getPreferences(mContext).edit().putBoolean("isLockEnabled", pinSettingSp.isChecked()).apply();
                if (pinSettingSp.isChecked()) {
                    Utils.showToastLong(mContext, "App Lock is enabled");
                } else {
                    Utils.showToastLong(mContext, "App Lock is disabled");
                }
            }
            return false;
        }

        /**
         * Flips the switch and stores the new value under "fadeOutTransactions", then asks widgets
         * to redraw. Turning off shows a short toast; turning on shows a longer explanation of
         * what gets faded.
         */
        private boolean handleFadeOutChange(Preference preference, Object newValue) {
            SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
            boolean currentValue = switchPref.isChecked();
            switchPref.setChecked(!currentValue);
            DataHolder.getInstance().getPreferences(mContext).edit()
                    .putBoolean("fadeOutTransactions", !currentValue).apply();
            Utils.sendWidgetBroadcast(mContext.getApplicationContext());
            if(currentValue) {
                Utils.showToastLong(mContext, "Transaction fading is disabled");
            }else {
                String msg = "Transaction fading is enabled.\n\n" + "All non-expense and non-income transactions (such as Transfers, Credit card repayment etc) will be displayed in faded grey color on Home and Widget screens.\n\n" + "Also depending on your cash-in-hand treatment setting, either cash-in-hand or cash expenses will be displayed in faded grey color";
                showMessageOK(msg, (dialog, which) -> dialog.dismiss());
            }
            return false;
        }

        /**
         * Flips the switch and stores the new value under "privacyBlurEnabled", then explains the
         * new state; the message is chosen by the old value, so an old value of true reports the
         * blur as disabled.
         */
        private boolean handlePrivacyBlurChange(Preference preference, Object newValue) {
            SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
            boolean currentValue = switchPref.isChecked();
            switchPref.setChecked(!currentValue);

            DataHolder.getInstance().getPreferences(mContext).edit()
                    .putBoolean("privacyBlurEnabled", !currentValue).apply();

            String msg;
            if (currentValue) {
                msg = "Privacy blur is now disabled.\n\nThe account balance, income and amount information will be displayed normally.";
            } else {
                msg = "Privacy blur is now enabled.\n\nThe account balance, income and amount will be blurred for privacy when showing / demoing the app to others.";
            }
            showMessageOK(msg, (dialog, which) -> dialog.dismiss());
            return false;
        }

        /**
         * Opens the sync sharing screen; returning false leaves the row's own state unchanged.
         */
        private boolean openSyncSharing(Preference preference) {
            Intent intent = new Intent(getActivity(), SyncSharingActivity.class);
            startActivity(intent);
            return false;
        }

        /**
         * Clearing hasToCreateBackup makes the Drive connection that follows the account picker
         * open the restore file picker instead of creating a backup.
         */
        private boolean handleDriveSignInClick(Preference preference) {
            hasToCreateBackup = false;
            requestSignInForDrive();
            return false;
        }

        /**
         * Hides the toolbar and replaces the list with the import fragment under the tag
         * "fragment_custom_import", the same tag the activity uses to hand it the chosen file. The
         * back stack entry lets back return to the list; any failure is ignored.
         */
        private boolean openCustomFileImport(Preference preference) {
            try {
                disableToolbar();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.settings_fragment_container, CustomFileImportFragment.newInstance(),"fragment_custom_import")
                        .addToBackStack("fragment_custom_import")
                        .commit();
            } catch (Exception ignored) {
            }
            return false;
        }

        /**
         * Asks the launcher to add a widget; failures are ignored and the row stays as it is.
         */
        private boolean addWidgetClick(Preference preference) {
            try {
                Utils.addWidgetToHome(mContext);
            } catch (Exception ignored) {
            }
            return false;
        }

        private boolean handleMonthStartDayClick(Preference preference) {
            showMonthStartDayDialog();
            return false;
        }

        private boolean showAverageMonthsClick(Preference preference) {
            showAverageCalculationMonthsDialog();
            return false;
        }

        private boolean handleSummaryTimeClick(Preference preference) {
            showSummaryNotificationTimePicker();
            // Unlike the other click handlers this one returns true, marking the click as handled.
            return true;
        }

        /**
         * Opens a time picker at the stored time, defaulting to 21:00. On set it stores the hour
         * and minute, schedules the daily alarm again so the new time takes effect, updates the
         * row summary and confirms with a toast showing the formatted time.
         */
        private void showSummaryNotificationTimePicker() {
            android.content.SharedPreferences preferences = DataHolder.getInstance().getPreferences(mContext);
            int currentHour = preferences.getInt("summaryNotificationHour", 21);
            int currentMinute = preferences.getInt("summaryNotificationMinute", 0);
            TimePickerDialog timePickerDialog = new TimePickerDialog(requireContext(),
                    R.style.AppTheme_DialogTheme,
                    (view, selectedHour, selectedMinute) -> {
                        preferences.edit()
                                .putInt("summaryNotificationHour", selectedHour)
                                .putInt("summaryNotificationMinute", selectedMinute)
                                .apply();
                        new DailyNightAlarmReceiver().setAlarm(requireContext().getApplicationContext());
                        updateSummaryNotificationTimePreference();
                        Utils.showToast(mContext, getString(
                                R.string.summary_notification_time_updated,
                                formatSummaryNotificationTime(selectedHour, selectedMinute)));
                    },
                    currentHour,
                    currentMinute,
                    DateFormat.is24HourFormat(requireContext()));
            timePickerDialog.show();
        }

        /**
         * Reads the stored time with the same 21:00 default as the picker and shows it through a
         * formatted string resource.
         */
        private void updateSummaryNotificationTimePreference() {
            android.content.SharedPreferences preferences = DataHolder.getInstance().getPreferences(mContext);
            int hour = preferences.getInt("summaryNotificationHour", 21);
            int minute = preferences.getInt("summaryNotificationMinute", 0);
            prefSummaryNotificationTime.setSummary(getString(
                    R.string.summary_notification_time_summary,
                    formatSummaryNotificationTime(hour, minute)));
        }

        /**
         * Puts the hour and minute on today's calendar and formats it with the device's time
         * format; for example 21 and 0 become "21:00" on a 24-hour device or a 9 PM form on a
         * 12-hour device.
         */
        private String formatSummaryNotificationTime(int hour, int minute) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            return DateFormat.getTimeFormat(requireContext()).format(calendar.getTime());
        }

        private boolean showCurrencyClick(Preference preference) {
            showSelectCurrencyDialog();
            return false;
        }

        private boolean handleResetDataClick(Preference preference) {
            showResetDataDialog();
            return false;
        }

        private boolean showResetServerDataClick(Preference preference) {
            showResetServerDataDialog();
            return false;
        }

        /**
         * Ignores the change while the switch is being set from code, and ignores taps less than 2
         * seconds after the last one; the last tap time lives in preferences, so it also covers a
         * recreated screen. A request matching the current state is ignored. Enabling while the
         * web dashboard or cloud sync is on asks for confirmation first; any other change is
         * applied directly. It always returns false, so the switch only changes through
         * applyPrivateModeChange or setPrivateModePreferenceChecked.
         */
        private boolean handlePrivateModeClick(Preference preference, Object newValue) {
            if (updatingPrivateModePreference) {
                return false;
            }
            long currentTimeMillis = System.currentTimeMillis();
            long lastClickTime = DataHolder.getInstance().getPreferences(mContext)
                    .getLong("lastPrivateModeClickTime", 0);
            // Example: a tap at t = 10,000 ms after one at 8,500 ms is 1,500 ms apart and is
            // ignored; one at 10,600 ms is 2,100 ms apart and goes through.
            if (currentTimeMillis - lastClickTime < 2000) {
                return false;
            }
            // The time is recorded before the no-change check below, so even an ignored tap
            // restarts the 2-second window.
            DataHolder.getInstance().getPreferences(mContext).edit()
                    .putLong("lastPrivateModeClickTime", currentTimeMillis).apply();

            // Boolean.TRUE.equals treats null or any non-Boolean value as a request to turn
            // private mode off.
            boolean updatedValue = Boolean.TRUE.equals(newValue);
            SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
            if (updatedValue == switchPref.isChecked()) {
                return false;
            }
            if (updatedValue && shouldConfirmPrivateModeEnable()) {
                showPrivateModeSyncConfirmation(switchPref);
            } else {
                applyPrivateModeChange(switchPref, updatedValue);
            }
            return false;
        }

        /**
         * Flips the switch and stores the new value under "prefCashAlert", then explains the new
         * state; the message is picked by the old value.
         */
        private boolean handleCashAlertChange(Preference preference, Object newValue) {
            SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) preference;
            boolean currentValue = switchPref.isChecked();
            boolean newValueB = !currentValue;
            DataHolder.getInstance().getPreferences(mContext).edit().
                    putBoolean("prefCashAlert", newValueB).apply();
            switchPref.setChecked(newValueB);

            String msg = currentValue
                    ? "Cash expense alert is Turned OFF\n\n" + "No alerts will be given to add cash expenses against ATM Withdrawals and Cash Received.\n" + "ATM withdrawals/Cash Received will still continue to be treated as expense"
                    : "Cash expense alert is Turned ON\n\n" + "You will get regular alerts to add cash expenses against your ATM Withdrawals and Cash Received.";
            showMessageOK(msg, (dialog, which) -> dialog.dismiss());
            return false;
        }

        /**
         * Confirmation is needed when enabling private mode would affect the web dashboard or
         * cloud sync.
         */
        private boolean shouldConfirmPrivateModeEnable() {
            SharedPreferences prefs = DataHolder.getInstance().getPreferences(mContext);
            return prefs.getBoolean("prefWebDashboardEnabled", false)
                    || isFirebaseSyncEnabled();
        }

        /**
         * Cloud sync counts as enabled only when syncing is allowed and a realtime sync account
         * exists.
         */
        private boolean isFirebaseSyncEnabled() {
            if (!FirestoreSyncService.isFirebaseSyncAllowed(mContext)) {
                return false;
            }
            return FirebaseFeatureAccountStore.hasRealtimeSyncAccount(mContext);
        }

        /**
         * The positive button applies the change; the negative button keeps private mode off by
         * setting the switch through the guarded setter so handlePrivateModeClick ignores that
         * change.
         */
        private void showPrivateModeSyncConfirmation(SwitchPreferenceCompat switchPref) {
            new MaterialAlertDialogBuilder(requireActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                    .setTitle("Enable Private Mode?")
                    .setMessage(buildPrivateModeConfirmationMessage())
                    .setPositiveButton("Enable Private Mode", (dialog, which) -> {
                        applyPrivateModeChange(switchPref, true);
                    })
                    .setNegativeButton("Keep Private Mode OFF", (dialog, which) -> {
                        dialog.dismiss();
                        setPrivateModePreferenceChecked(switchPref, false);
                    })
                    .show();
        }

        /**
         * The first part depends on SMS permission: without it the text mentions only merchant
         * names, with it sender and notification text too. A failing permission check falls back
         * to the SMS wording. The closing sentence warns that the web and sharing features stop
         * working.
         */
        private String buildPrivateModeConfirmationMessage() {
            String prefix;
            try {
                if (!Utils.hasPermission(mContext, Manifest.permission.READ_SMS)) {
                    prefix = "Private mode keeps your financial data on this phone. "
                            + "Only merchant name information sometimes may be sent to DalsaRo secure servers to update merchant categorization.";
                } else {
                    prefix = "Private mode keeps your SMS/App notification text and "
                            + "transaction information on this phone. "
                            + "Only sms sender or merchant name information sometimes may be sent to DalsaRo secure servers to improve your app experience.";
                }
            } catch (Exception ignored) {
                prefix = "Private mode keeps your SMS/App notification text and "
                        + "transaction information on this phone. "
                        + "Only sms sender or merchant name information sometimes may be sent to DalsaRo secure servers to improve your app experience.";
            }
            return prefix + "\n\nDalsaRo web / Data sharing is currently enabled, these features will not work if Private mode is enabled.";
        }

        /**
         * Order of steps: set the switch, store "prefSyncState", log analytics (and upload
         * messages and merchants when turning off), send the server flag, tell cloud sync, then
         * redraw the web app row so it shows the private mode state. Last, turning on opens the
         * share screen with an explanation, while turning off shows an OK dialog whose button
         * checks for sharing that private mode disabled.
         */
        private void applyPrivateModeChange(SwitchPreferenceCompat switchPref, boolean privateModeEnabled) {
            setPrivateModePreferenceChecked(switchPref, privateModeEnabled);
            DataHolder.getInstance().getPreferences(mContext).edit()
                    .putBoolean("prefSyncState", privateModeEnabled).apply();

            if (privateModeEnabled) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "pmode");
                getAnalytics().logEvent("p1", bundle);
                getAnalytics().logEvent("pmode", null);
                getAnalytics().setUserProperty("private_mode", "ON");
            } else {
                // Turning private mode off uploads messages and merchants through Utils.
                Utils.uploadMessageAndMerchants(getActivity(), true);
                getAnalytics().setUserProperty("private_mode", "OFF");
            }

            // The server flag request is sent for both directions with the text "OFFLINE MODE".
            new UpdateServerFlags(getActivity(), null).prepareApiRequest("OFFLINE MODE");
            syncFirebasePrivateModeState(privateModeEnabled);
            refreshWebAppPreference();

            if (privateModeEnabled) {
                String privateModeMessage = buildPrivateModeShareMessage();
                Utils.showShareAppScreen(getActivity(), "Private Mode", privateModeMessage);
            } else {
                showMessageOK("Private Mode is Turned OFF", (dialog, which) -> {
                    dialog.dismiss();
                    promptRestoreDisabledSharingIfNeeded();
                });
            }
        }

        /**
         * Stores whether synced entries are shown and, when cloud sync is allowed and configured,
         * applies it through the sync service; the callback ignores every outcome. A failure
         * before the call shows a toast.
         */
        private void applyFirebaseSyncedEntriesVisibility(boolean showSyncedEntries) {
            try {
                DataHolder.getInstance().getPreferences(mContext).edit()
                        .putBoolean("prefShowFirebaseSyncedEntries", showSyncedEntries).apply();
                if (FirestoreSyncService.isFirebaseSyncAllowed(mContext)
                        && FirestoreSyncService.isRealtimeSyncConfigured(mContext)) {
                    FirestoreSyncService syncService = new FirestoreSyncService(mContext);
                    syncService.applySyncedEntriesVisibility(showSyncedEntries, new FirestoreSyncService.SyncCallback() {
                        @Override
                        public void onSuccess(String message) {
                        }

                        @Override
                        public void onError(String error) {
                        }

                        @Override
                        public void onProgress(int current, int total, String message) {
                        }
                    });
                }
            } catch (Exception e) {
                Utils.showToastLong(mContext, "Unable to update shared sync entries visibility");
            }
        }

        /**
         * Runs only when cloud sync is allowed and configured. It fetches the users whose sharing
         * was disabled and, if the list is not empty, offers to review them; errors and exceptions
         * end the flow quietly.
         */
        private void promptRestoreDisabledSharingIfNeeded() {
            if (!FirestoreSyncService.isFirebaseSyncAllowed(mContext)
                    || !FirestoreSyncService.isRealtimeSyncConfigured(mContext)) {
                return;
            }

            try {
                FirestoreSyncService syncService = new FirestoreSyncService(mContext);
                syncService.fetchFamilySharingState(new FirestoreSyncService.FamilySharingStateCallback() {
                    @Override
                    public void onSuccess(List<FirestoreSyncManager.MemberInfo> disabledUsers) {
                        // The callback result is posted to the main looper and runs only while the
                        // fragment is still added, because it opens a dialog.
                        postToMainThread(() -> {
                            if (disabledUsers.isEmpty() || getActivity() == null) {
                                return;
                            }
                            showRestoreSharingDialog(disabledUsers.size());
                        });
                    }

                    @Override
                    public void onError(String error) {
                        // Silently fail
                    }
                });
            } catch (Exception ignored) {
                // Silently fail
            }
        }

        /**
         * Static bridge to the private dialog method, for listener objects that hold the fragment.
         */
        static void showRestoreSharingDialog(SettingsFragment f, int count) { f.showRestoreSharingDialog(count); }

        /**
         * The text uses the count and a singular or plural noun: 1 gives "1 previous user", 3
         * gives "3 previous users". "Review Sharing" opens the Firebase sync screen and "Keep
         * Disabled" only closes the dialog.
         */
        private void showRestoreSharingDialog(int count) {
            if (getActivity() == null) {
                return;
            }
            String humanCount = String.valueOf(count);
            String user = count == 1 ? "user" : "users";
            new MaterialAlertDialogBuilder(requireActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                    .setTitle("Restore Data Sharing?")
                    .setMessage("Private Mode disabled sharing for " + humanCount + " previous " + user + ". Do you want to review and enable sharing again?")
                    .setNegativeButton("Keep Disabled", null)
                    .setPositiveButton("Review Sharing", (dialog, which) -> {
                        Intent intent = new Intent(getActivity(), FirebaseSyncActivity.class);
                        startActivity(intent);
                    })
                    .show();
        }

        /**
         * The guard is cleared in finally so a failure while setting the switch cannot leave
         * private mode changes ignored for the rest of the screen's life.
         */
        private void setPrivateModePreferenceChecked(SwitchPreferenceCompat switchPref, boolean checked) {
            updatingPrivateModePreference = true;
            try {
                switchPref.setChecked(checked);
            } finally {
                updatingPrivateModePreference = false;
            }
        }

        /**
         * Skips rows or icons that are missing and does nothing before attachment. mutate gives
         * the row its own drawable state, so the tint does not reach other users of the same icon
         * resource.
         */
        private void tintPreferenceIcon(Preference preference, int attrRes) {
            if (preference == null || preference.getIcon() == null || mContext == null) {
                return;
            }
            Drawable mutableIcon = DrawableCompat.wrap(preference.getIcon().mutate());
            DrawableCompat.setTint(mutableIcon, resolveThemeColor(attrRes, R.color.TextColorSub));
            preference.setIcon(mutableIcon);
        }

        /**
         * If the attribute points to a color resource, that resource's color is used; if it holds
         * a raw color, the value in data is used; if the theme does not define it, the fallback
         * color resource is used.
         */
        private int resolveThemeColor(int attrRes, int fallbackColorRes) {
            TypedValue typedValue = new TypedValue();
            if (mContext.getTheme().resolveAttribute(attrRes, typedValue, true)) {
                return typedValue.resourceId != 0
                        ? ContextCompat.getColor(mContext, typedValue.resourceId)
                        : typedValue.data;
            }
            return ContextCompat.getColor(mContext, fallbackColorRes);
        }

        /**
         * Built like the confirmation text: the wording depends on the SMS permission and falls
         * back to the SMS wording when the check fails; it ends with a blank line for the share
         * screen.
         */
        private String buildPrivateModeShareMessage() {
            String prefix;
            try {
                if (!Utils.hasPermission(mContext, Manifest.permission.READ_SMS)) {
                    prefix = "Private mode is turned ON. Your financial data will never be sent to DalsaRo servers.\n\n" + "Only merchant name information may be sent to DalsaRo secure servers to update merchant categorization.";
                } else
                    prefix = "Private mode is turned ON. Your SMS/App notification text and " + "transaction information will never be sent to DalsaRo servers.\n\n" + "Only sms sender or merchant name information may be sent to DalsaRo secure servers to improve your app experience.";
            } catch (Exception exception) {
                prefix = "Private mode is turned ON. Your SMS/App notification text and " + "transaction information will never be sent to DalsaRo servers.\n\n" + "Only sms sender or merchant name information may be sent to DalsaRo secure servers to improve your app experience.";
            }
            return prefix + "\n\n";
        }

        /**
         * Tells cloud sync about the new private mode state only when sync is allowed and
         * configured; every outcome, including exceptions, is ignored.
         */
        private void syncFirebasePrivateModeState(boolean privateModeEnabled) {
            if (!FirestoreSyncService.isFirebaseSyncAllowed(mContext)
                    || !FirestoreSyncService.isRealtimeSyncConfigured(mContext)) {
                return;
            }
            try {
                FirestoreSyncService syncService = new FirestoreSyncService(mContext);
                syncService.handlePrivateModeChanged(privateModeEnabled, new FirestoreSyncService.SyncCallback() {
                    @Override
                    public void onSuccess(String message) {
                    }

                    @Override
                    public void onError(String error) {
                    }

                    @Override
                    public void onProgress(int current, int total, String message) {
                    }
                });
            } catch (Exception ignored) {
                // Silently fail
            }
        }

        /**
         * Opens the automated tracking screen.
         */
        private boolean openAutomatedTracking(Preference preference) {
            Intent intent = new Intent(getActivity(), AutomatedTrackingActivity.class);
            startActivity(intent);
            return false;
        }

        /**
         * Only authorised users get the backup dialog, with hasToCreateBackup set so the later
         * Drive connection creates a backup; others get a toast.
         */
        private boolean handleBackupClick(Preference preference) {
            if (Utils.isUserAuthorised(getActivity())) {
                hasToCreateBackup = true;
                showChooseBackupOptionDialog();
            } else {
                Utils.showToastLong(mContext,"Your free trial has been expired!");
            }
            return false;
        }

        /**
         * Shared OK dialog; requireActivity throws if the fragment is detached, so callers run it
         * from UI callbacks while attached.
         */
        private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
            new MaterialAlertDialogBuilder(requireActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                    .setMessage(message)
                    .setPositiveButton("OK", okListener)
                    .create()
                    .show();
        }

        /**
         * True only for an activity that exists and is neither finishing nor destroyed, which is
         * the condition for showing a dialog on it.
         */
        private boolean isActivityAvailable(@Nullable Activity activity) {
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        }


        /**
         * Shows the backup options dialog. The images note appears only when some transaction has
         * an image attached. When opened from the backup notification, the button reads "Schedule"
         * or "Re-schedule" depending on "isCreateWeeklyBackup", both checkboxes are hidden and a
         * description is shown instead. Any failure is printed and reported through a server flag
         * request.
         */
        private void showChooseBackupOptionDialog() {
            try {
                final Dialog listDialog = new Dialog(requireActivity());
                listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                listDialog.setContentView(R.layout.dialog_backup);
                listDialog.setCanceledOnTouchOutside(true);


                CheckBox backup_checkbox_month = listDialog.findViewById(R.id.cbMonthly);
                CheckBox backup_checkbox_email = listDialog.findViewById(R.id.emailcheckbox);

                TextView txImagesBackup = listDialog.findViewById(R.id.imagesBackup);
                boolean hasImages = DatabaseManager.getDataBaseManager(getActivity()).anyImageAttachedTransactionPresent();
                if(hasImages){
                    txImagesBackup.setVisibility(View.VISIBLE);
                }

                TextView descriptionNotify = listDialog.findViewById(R.id.description_notify);
                Button confirmButton = listDialog.findViewById(R.id.btnOk);

                if (((UserSettingsActivity) getActivity()).calledFromBackupNotification) {
                    if (DataHolder.getInstance().getPreferences(mContext).getBoolean("isCreateWeeklyBackup", false))
                        confirmButton.setText("Re-schedule Daily Backup");
                    else
                        confirmButton.setText("Schedule Daily Backup");
                    backup_checkbox_month.setVisibility(View.GONE);
                    backup_checkbox_email.setVisibility(View.GONE);
                    descriptionNotify.setVisibility(View.VISIBLE);
                    SpannableString description = new SpannableString("Schedule auto-backup to your personal Google Drive so if you lose your phone or switch to new one, your data is safe.");
                    TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, null, null);
                    // The bold span covers characters 24 to 50 of the description, so any change
                    // to the sentence needs these offsets changed with it.
                    description.setSpan(textAppearanceSpan, 24, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    descriptionNotify.setText(description);
                }

                // The button, not the dialog's dismissal, starts the flow, so closing the dialog
                // by touching outside does nothing further.
                confirmButton.setOnClickListener(view -> confirmBackupOption(backup_checkbox_month, backup_checkbox_email, listDialog));

                listDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                new UpdateServerFlags(getActivity(),null).prepareApiRequest("exception in showChooseBackupOptionDialog " + e.toString());
            }
        }

        /**
         * From the backup notification the scheduled backup is always turned on and no email is
         * sent; from the settings row both come from the checkboxes. Either way the account picker
         * opens next and the dialog closes.
         */
        private void confirmBackupOption(CheckBox backupCheckboxMonth, CheckBox backupCheckboxEmail, Dialog listDialog) {
            if (((UserSettingsActivity) getActivity()).calledFromBackupNotification) {
                DataHolder.getInstance().getPreferences(mContext).edit().putBoolean("isCreateWeeklyBackup", true).apply();
                getAnalytics().setUserProperty("weekly_backup", "true");
                try {
                    getAnalytics().logEvent("weekly_backup_enabled_notif", null);
                } catch (Exception ignored) {
                }
                emailFlag = false;
            } else {
                DataHolder.getInstance().getPreferences(mContext).edit().putBoolean("isCreateWeeklyBackup", backupCheckboxMonth.isChecked()).apply();
                getAnalytics().setUserProperty("weekly_backup", backupCheckboxMonth.isChecked() + "");
                try {
                    getAnalytics().logEvent("monthly_backup_enabled_manual", null);
                } catch (Exception ignored) {
                }
                emailFlag = backupCheckboxEmail.isChecked();
            }
            requestSignInForDrive();
            listDialog.dismiss();
        }

        /**
         * Confirmation before wiping all local data; the positive button calls resetAppData.
         */
        private void showResetDataDialog() {
            new MaterialAlertDialogBuilder(requireActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                    .setTitle("Reset app data")
                    .setMessage("Alert!\n" + "If you proceed, all DalsaRo data including expenses, bills, accounts etc will be deleted from app and you will be redirected to set up the app again.")
                    .setPositiveButton("Ok, Reset app data", (dialog, which) -> resetAppData(dialog))
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }

        /**
         * The server flag request is started and the toast shown first, because
         * clearApplicationUserData deletes the app's data and ends its process.
         */
        private void resetAppData(DialogInterface dialog) {
            new UpdateServerFlags(mContext,null).prepareApiRequest("Reset app data");
            Utils.showToast(mContext, "App data has been reset successfully");
            ActivityManager am = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            am.clearApplicationUserData();
        }

        private void showResetServerDataDialog() {
            SpannableString msg = new SpannableString("Delete DalsaRo Account");
            // The span colors the whole title red.
            msg.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, -1, ContextCompat.getColorStateList(mContext, android.R.color.holo_red_dark), null), 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // For coloring

            new MaterialAlertDialogBuilder(mContext, R.style.ThemeOverlay_MyMaterialAlertDialog)
                    .setTitle(msg)
                    .setMessage("If you proceed, your DalsaRo account will be deleted permanently. Do you want to proceed?")
                    .setPositiveButton("Yes, Delete Account", (dialog, which) -> confirmServerReset(dialog))
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }

        /**
         * The deletion request goes first. Only once the server has answered are the toast shown
         * and all app data cleared; a failed request shows its error and keeps the data.
         */
        private void confirmServerReset(DialogInterface dialog) {
            // The server callbacks use mContext, so the toast and data wipe run only if the server
            // answers.
            new UploadWebDeletedDataToServerApi(mContext, new ResponseListener() {
                @Override
                public void onSuccess(int method) {
                    Utils.showToastLong(mContext, "Your DalsaRo Account is deleted successfully.");
                    ActivityManager am = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                    am.clearApplicationUserData();
                }

                @Override
                public void onError(String message) {
                    Utils.showToastLong(mContext, message);
                }
            }, true, true).prepareApiRequest();
            // The confirmation dialog closes right after the request is sent, without waiting for
            // the answer.
            dialog.dismiss();
        }



        /**
         * Lists every entry of the country array in a RecyclerView inside a dialog with a custom
         * title; a tap goes to onCurrencySelected. The dialog is given 60% of the screen height,
         * for example 1,440 px on a 2,400 px screen, and keeps the width read from its window
         * attributes.
         */
        private void showSelectCurrencyDialog() {
            final MaterialAlertDialogBuilder countrySelectionBuilder = new MaterialAlertDialogBuilder(requireActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog);
            final View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialog_country, null);
            LinearLayoutManager mLayoutManager;
            RecyclerView recyclerView;
            mLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView = v.findViewById(R.id.recycler_view);

            countrySelectionBuilder.setView(v);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View customTitleView = inflater.inflate(R.layout.custom_title, null);
            countrySelectionBuilder.setCustomTitle(customTitleView);
            final AlertDialog countrySelectionDialog = countrySelectionBuilder.create();
            recyclerView.setLayoutManager(mLayoutManager);
            String[] countryArray = getResources().getStringArray(R.array.country_array);

            CurrencyAdapter currencyAdapter = new CurrencyAdapter(getActivity(), countryArray,
                    (view, position) -> onCurrencySelected(countrySelectionDialog, countryArray, view, position));
            recyclerView.setAdapter(currencyAdapter);
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int popupHeight = (int) (screenHeight * 0.6);

            int width = 0;
            try {
                width = countrySelectionDialog.getWindow().getAttributes().width;
            } catch (Exception ignored) {
            }
            // The size is set after show because window layout changes made before the dialog is
            // shown do not stick.
            countrySelectionDialog.show();
            // Set the height of the dialog
            if (popupHeight != 0)
                countrySelectionDialog.getWindow().setLayout(width,
                        popupHeight);
        }

        /**
         * Each entry has the form "Country(CODE)", for example "Japan(JPY)" gives the code "JPY"
         * and the country "Japan". The Business profile stores the business currency keys; any
         * other profile stores the personal currency, full entry and country. During the first-run
         * currency selection the screen closes and the add-expense screen opens for the current
         * month; otherwise existing amounts are converted once the server has refreshed rates. A
         * missing activity or context only closes the dialog.
         */
        private void onCurrencySelected(AlertDialog dialog, String[] countryArray, View view, int position) {
            UserSettingsActivity activity = ((UserSettingsActivity)getActivity());
            if (activity == null || mContext == null) {
                dialog.dismiss();
                return;
            }
            Context applicationContext = mContext.getApplicationContext();
            boolean isToShowCurrencyOpted = activity.hasToShowCurrencySelection;
            // commit writes synchronously, so the flag is saved before the server request starts.
            DataHolder.getInstance().getPreferences(applicationContext).edit()
                    .putBoolean("currency_list_refreshed", false).commit();

            String currencyWithCountry = countryArray[position];
            int indexOfCode = currencyWithCountry.indexOf("(");
            String currencyISOCodeChanged = currencyWithCountry.substring(indexOfCode + 1,
                    countryArray[position].indexOf(")"));

            String selectedProfile = DataHolder.getInstance().getPreferences(applicationContext)
                    .getString("selected_profile", "All Accounts");
            String changeMessage;
            if (selectedProfile != null && selectedProfile.equalsIgnoreCase("Business")) {
                DataHolder.getInstance().getPreferences(applicationContext).edit()
                        .putString("currencyBusiness", currencyISOCodeChanged).commit();
                changeMessage = " Business currency changed to " + countryArray[position];
                DataHolder.getInstance().getPreferences(applicationContext).edit()
                        .putString("currencyBusinessWithCountry", countryArray[position]).apply();
                prefCurrency.setSummary("Business: " + countryArray[position]);
            } else {
                DataHolder.getInstance().getPreferences(applicationContext).edit()
                        .putString("currency", currencyISOCodeChanged).commit();
                changeMessage = "Currency changed to " + countryArray[position];

                DataHolder.getInstance().getPreferences(applicationContext).edit()
                        .putString("currencyWithCountry", countryArray[position]).apply();
                DataHolder.getInstance().getPreferences(applicationContext).edit()
                        .putString("country", countryArray[position].substring(0,countryArray[position].indexOf("("))).apply();
                prefCurrency.setSummary(countryArray[position]);
            }

            String currencyISOCode = countryArray[position].substring(
                    countryArray[position].indexOf("(") + 1,
                    countryArray[position].indexOf(")"));
            // On a normal change, conversion waits for the server's currency refresh result;
            // during first-run selection a plain request is sent and nothing is converted.
            if (!isToShowCurrencyOpted) {
                new UpdateServerFlags(applicationContext, null)
                        .prepareApiRequest(changeMessage,
                                result -> handleCurrencyRefreshResult(applicationContext, currencyISOCode, activity, result));
            } else {
                new UpdateServerFlags(applicationContext, null).prepareApiRequest(changeMessage);
            }
            dialog.dismiss();
            // First-run path: close settings, confirm the base currency, record it as an analytics
            // property and start adding an expense for the current month and year.
            if (isToShowCurrencyOpted) {
                activity.onBackPressed();
                Utils.showToast(activity, currencyISOCodeChanged + " is set as your Base Currency");
                getAnalytics().setUserProperty("currency", currencyISOCodeChanged);
                Calendar todayCalendar = Calendar.getInstance();
                Intent addExpenseIntent = new Intent(activity, AddExpenseActivity.class);
                addExpenseIntent.putExtra("month", todayCalendar.get(Calendar.MONTH));
                addExpenseIntent.putExtra("year", todayCalendar.get(Calendar.YEAR));
                activity.startActivity(addExpenseIntent);
            }
        }

        private void handleCurrencyRefreshResult(Context applicationContext, String currencyISOCode,
                                                  UserSettingsActivity activity,
                                                  UpdateServerFlags.CurrencyRefreshResult result) {
            // The refreshed flag is reset again once the server has answered, whatever the
            // outcome.
            DataHolder.getInstance().getPreferences(applicationContext).edit()
                    .putBoolean("currency_list_refreshed", false).apply();

            if (isCurrencyRefreshSuccessful(result)) {
                performCurrencyConversion(currencyISOCode);
            } else {
                Utils.showToast(activity, "Unable to refresh currency rates. Please try again.");
            }
        }

        /**
         * NO_CHANGE counts as success, so conversion still runs when the rates were already
         * current.
         */
        private boolean isCurrencyRefreshSuccessful(UpdateServerFlags.CurrencyRefreshResult result) {
            return result == UpdateServerFlags.CurrencyRefreshResult.SUCCESS
                    || result == UpdateServerFlags.CurrencyRefreshResult.NO_CHANGE;
        }

        /**
         * Shows a non-cancelable progress dialog only when the activity can host it and passes
         * null otherwise; the currency update flow reports whether rates were refreshed to
         * finishCurrencyConversion.
         */
        private void performCurrencyConversion(String currencyISOCode) {
            if (mContext == null) {
                return;
            }
            Context applicationContext = mContext.getApplicationContext();
            final ProgressDialog progressDialog;
            Activity activity = getActivity();
            if (isActivityAvailable(activity)) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Converting currency of all transactions to " + currencyISOCode + "...");
                progressDialog.setCancelable(false);
                try {
                    progressDialog.show();
                } catch (Exception ignored) {
                }
            } else {
                progressDialog = null;
            }

            Utils.runCurrencyUpdateFlow(applicationContext, false, false, currencyRefreshed ->
                    finishCurrencyConversion(progressDialog, applicationContext, currencyISOCode, currencyRefreshed));
        }

        /**
         * Closes the progress dialog if it is still showing and reports the outcome, using the
         * application context when the fragment is no longer attached.
         */
        private void finishCurrencyConversion(ProgressDialog progressDialog, Context applicationContext,
                                              String currencyISOCode, boolean currencyRefreshed) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Context userMessageContext = getContext() != null ? getContext() : applicationContext;
            if (currencyRefreshed) {
                Utils.showToast(userMessageContext, currencyISOCode + " is set as your Base Currency");
            } else {
                Utils.showToast(userMessageContext, "Unable to refresh currency rates. Please try again.");
            }
        }

        /**
         * Posts to the main looper and then runs the task only if the fragment is still added, so
         * late callbacks cannot touch a detached fragment.
         */
        private void postToMainThread(Runnable runnable) {
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(() -> runIfAdded(runnable));
        }

        private void runIfAdded(Runnable runnable) {
            if (isAdded()) {
                runnable.run();
            }
        }

        /**
         * The token fetch blocks, so it runs on a new single-thread executor; shutdown lets the
         * submitted task finish and then ends the thread.
         */
        private void connectToDrive(String accountName) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> fetchDriveToken(accountName, handler));
            executor.shutdown();
        }

        // Runs on a background thread; fetches the Drive OAuth token for the account
        private void fetchDriveToken(String accountName, Handler handler) {
            // Every failure ends with an empty token, which setupDriveService treats as "stop". An
            // IO error shows a toast; a recoverable auth error starts the consent screen with code
            // 4, whose OK result reconnects using the stored account; other errors stop silently.
            String token;
            try {
                token = GoogleAuthUtil.getToken(mContext.getApplicationContext(),
                        new Account(accountName, "com.google"),
                        "oauth2:https://www.googleapis.com/auth/drive.file");
            } catch (IOException e) {
                handler.post(() -> Utils.showToastLong(mContext, "Could not connect to Google drive, please try again!"));
                token = "";
            } catch (UserRecoverableAuthException e) {
                Intent recoverIntent = e.getIntent();
                handler.post(() -> startActivityForResult(recoverIntent, GOOGLE_DRIVE_RECOVER_REQUEST_CODE));
                token = "";
            } catch (Exception e) {
                token = "";
            }
            String driveToken = token;
            // The outcome is always handed back to the main thread, where the Drive service is
            // built.
            handler.post(() -> setupDriveService(driveToken, accountName));
        }

        /**
         * Returns at once on an empty token. Otherwise it stores the token, builds a credential
         * for the drive.file scope with the chosen account, builds the Drive client and its
         * helper, and then either creates a backup or opens the restore picker depending on
         * hasToCreateBackup.
         */
        private void setupDriveService(String token, String accountName) {
            if (token.isEmpty()) {
                return;
            }
            DataHolder.getInstance().getPreferences(mContext).edit().putString("googleDriveToken", token).apply();
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    getActivity(), Collections.singleton("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccount(new Account(accountName, "com.google"));
            HttpTransport transport = null;
            try {
                transport = AndroidHttp.newCompatibleTransport();
            } catch (Exception ignored) {
            }
            googleDriveService = new Drive.Builder(
                    transport,
                    new GsonFactory(),
                    credential)
                    .setApplicationName("DalsaRo")
                    .build();

            mDriveServiceHelper = new DriveServiceHelper(googleDriveService, mContext.getApplicationContext());
            if (hasToCreateBackup) {
                createDriveBackup();
            } else {
                openFilePicker();
            }
        }

        /**
         * The account chooser only lists Google accounts; the result comes back with request code
         * 3, where the chosen name is stored and used to connect.
         */
        private void requestSignInForDrive() {
            Intent credentialPickerIntent = AccountManager.newChooseAccountIntent(
                    null,
                    null,
                    new String[]{"com.google"},
                    "Choose an account",
                    null,
                    null,
                    null
            );
            startActivityForResult(credentialPickerIntent, ACCOUNT_PICKER_REQUEST_CODE);
        }

        /**
         * Writes a local backup CSV through BackupRestore, then uploads it to Drive under a name
         * carrying today's date as day, short month and year. Success and failure are handled by
         * the static callbacks. deleteOldFiles is called as soon as the upload task is started,
         * without waiting for it to finish.
         */
        private void createDriveBackup() {
            if (!hasToCreateBackup) {
                return;
            }

            BackupRestore backupRestore = new BackupRestore();
            long backupCreationStartTime = System.currentTimeMillis();
            File backupFile = backupRestore.startBackupProcess(
                    getActivity(),
                    "DalsaRo_Backup_Manual.csv",
                    false
            );

            String backupFileName = "DalsaRo_Backup(" + new SimpleDateFormat(
                    "dd-MMM-yyyy",
                    Locale.getDefault()
            ).format(new Date()) + ").csv";

            try {
                mDriveServiceHelper
                        .createFile(
                                backupFileName,
                                backupCreationStartTime,
                                backupFile.getAbsolutePath()
                        )
                        .addOnSuccessListener(fileID -> onDriveBackupStarted(this, fileID))
                        .addOnFailureListener(e -> onDriveBackupFailed(this, e));
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while starting the upload sets both Drive operation flags, the same
                // pair the failure callback sets.
                DataHolder.getInstance().getPreferences(mContext).edit().putBoolean("driveOperationInProgress", true).apply();
                DataHolder.getInstance().getPreferences(mContext).edit().putBoolean("driveOperationException", true).apply();
            }

            mDriveServiceHelper.deleteOldFiles();
        }


        /**
         * Routes by request code: the file picker starts a restore for the chosen Uri; the account
         * picker stores the name and connects, or on an empty name or cancel shows a toast and
         * turns the scheduled backup off; auth recovery reconnects with the stored account; the
         * web app screen scrolls to the private mode switch on result code 7102 and always redraws
         * the web app row.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            super.onActivityResult(requestCode, resultCode, resultData);
            if (requestCode == REQUEST_CODE_OPEN_DOCUMENT) {
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        restoreDataFromDrive(uri);
                    }
                }
            } else {
                if (requestCode == ACCOUNT_PICKER_REQUEST_CODE) {
                    if (resultCode == Activity.RESULT_OK) {
                        String accountName = resultData.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        // A null or empty account name is handled like a cancel.
                        if (accountName != null && accountName.length() > 0) {
                            DataHolder.getInstance().getPreferences(mContext).edit().putString("googleDriveAccount", accountName).apply();
                            connectToDrive(accountName);
                        } else {
                            Utils.showToastLong(mContext, "No Google account is registered on this phone.");
                            DataHolder.getInstance().getPreferences(mContext).edit().putBoolean("isCreateWeeklyBackup", false).apply();
                        }
                    } else {
                        // Action canceled.
                        Utils.showToastLong(mContext, "No Google account is registered on this phone.");
                        DataHolder.getInstance().getPreferences(mContext).edit().putBoolean("isCreateWeeklyBackup", false).apply();
                    }

                } else if (requestCode == GOOGLE_DRIVE_RECOVER_REQUEST_CODE) {
                    if (resultCode == Activity.RESULT_OK) {
                        connectToDrive(DataHolder.getInstance().getPreferences(mContext).getString("googleDriveAccount", ""));
                    }
                } else if (requestCode == WEB_APP_REQUEST_CODE) {
                    if (resultCode == 7102) {
                        scrollToPreference("prefSyncState");
                    }
                    refreshWebAppPreference();
                }
            }
            super.onActivityResult(requestCode, resultCode, resultData);
        }

        /**
         * Opens the Drive file picker to choose a backup file to restore.
         */

        private void openFilePicker() {
            if (mDriveServiceHelper != null) {
                Intent intent = mDriveServiceHelper.createFilePickerIntent();
                startActivityForResult(intent,REQUEST_CODE_OPEN_DOCUMENT);
            }
        }

        /**
         * Starts the restore process for the selected backup file.
         *
         * @param uri Uri of the backup file selected on Google Drive.
         */
             private void restoreDataFromDrive(Uri uri) {
            Context applicationContext = mContext != null ? mContext.getApplicationContext() : null;
            if (applicationContext == null) {
                Utils.showToastLong(mContext, "Unable to access app storage");
                return;
            }

            ProgressDialog progressDialog = createRestoreProgressDialog();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            Handler handler = new Handler(Looper.getMainLooper());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                RestoreResult restoreResult = runDriveRestore(uri, applicationContext, message -> {
                    updateProgressMessage(handler, progressDialog, message);
                });
                handler.post(() -> finishDriveRestore(progressDialog, restoreResult, applicationContext, executor));
            });
        }

        @Nullable
        private ProgressDialog createRestoreProgressDialog() {
            Activity activity = getActivity();
            if (!isActivityAvailable(activity)) {
                return null;
            }

            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Preparing restore...");
            return progressDialog;
        }

        /**
         * Refuses to run while a backup is pending or without a Drive helper or Uri. Otherwise it
         * clears the in-progress flag, downloads the chosen file into the app's files directory,
         * then imports it, reporting processed rows. Each failure returns a result with its own
         * message and sends a server flag report.
         */
        private RestoreResult runDriveRestore(Uri uri, Context applicationContext,
                                              RestoreProgressMessageListener progressMessageListener) {
            if (hasToCreateBackup || mDriveServiceHelper == null || uri == null) {
                return RestoreResult.failure("Unable to read selected backup file");
            }

            DataHolder.getInstance().getPreferences(applicationContext).edit()
                    .putBoolean("driveOperationInProgress", false).apply();

            File localBackupFile = new File(applicationContext.getFilesDir(), "DalsaRo_Backup_Drive.csv");
            progressMessageListener.onProgressMessage("Downloading backup file...");
            try (OutputStream outputStream = new FileOutputStream(localBackupFile)) {
                // Tasks.await blocks until the download completes, which is why this method runs
                // on the executor thread; Tasks.await cannot be used on the main thread.
                Tasks.await(mDriveServiceHelper.openFileUsingStorageAccessFramework(uri, outputStream));
                outputStream.flush();
            } catch (InterruptedException e) {
                // Restores the thread's interrupt status after catching the interruption so it is
                // not lost.
                Thread.currentThread().interrupt();
                new UpdateServerFlags(applicationContext, null).prepareApiRequest("Exception OSRSTR " + e.toString());
                return RestoreResult.failure("Restore was interrupted");
            } catch (Exception exception) {
                exception.printStackTrace();
                new UpdateServerFlags(applicationContext, null).prepareApiRequest("Exception OSRSTR " + exception.toString());
                return RestoreResult.failure("Could not read the selected backup file");
            }

            progressMessageListener.onProgressMessage("Importing backup data...");
            try {
                new BackupRestore().startRestoreProcess(
                        applicationContext,
                        "DalsaRo_Backup_Drive.csv",
                        rowsProcessed -> onDriveRestoreProgress(progressMessageListener, rowsProcessed));
                return RestoreResult.success();
            } catch (Exception exception) {
                exception.printStackTrace();
                new UpdateServerFlags(applicationContext, null).prepareApiRequest("Exception OSRSTR 2 " + exception.toString());
                return RestoreResult.failure("Could not import backup data");
            }
        }

        /**
         * Called from the background thread, so the message change is posted to the main thread.
         */
        static void updateProgressMessage(Handler handler, ProgressDialog progressDialog, String message) {
            handler.post(() -> setProgressMessage(progressDialog, message));
        }

        /**
         * Skips the update when there is no dialog or it has already closed.
         */
        private static void setProgressMessage(@Nullable ProgressDialog progressDialog, String message) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage(message);
            }
        }

        /**
         * The executor is shut down in finally, so its thread ends even if result handling throws.
         */
        private void finishDriveRestore(@Nullable ProgressDialog progressDialog, RestoreResult restoreResult,
                                        Context applicationContext, ExecutorService executor) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                handleDriveRestoreResult(restoreResult, applicationContext);
            } finally {
                executor.shutdown();
            }
        }

        /**
         * Prefers the fragment's context, then the application context, then mContext. On success
         * it logs an event and either explains that receipt images were not restored (as a dialog
         * when the activity can host one, else a toast) or toasts success. On failure it shows the
         * stored message or a default one. Last, it clears the receipts and in-progress flags.
         */
        private void handleDriveRestoreResult(RestoreResult restoreResult, Context applicationContext) {
            Context context = getContext();
            if (context == null) {
                context = applicationContext != null ? applicationContext : mContext;
            }
            if (restoreResult.success) {
                try {
                    getAnalytics().logEvent("restore_completed", null);
                } catch (Exception ignored) {
                }
                if (context != null
                        && DataHolder.getInstance().getPreferences(context).getBoolean("restored_data_has_receipts", false)) {
                    if (isActivityAvailable(getActivity())) {
                        showMessageOK(getString(R.string.receipt_attachments_not_included_in_backup),
                                (dialogInterface, i) -> dialogInterface.dismiss());
                    } else if (context != null) {
                        Utils.showToastLong(context,
                                context.getString(R.string.receipt_attachments_not_included_in_backup));
                    }
                } else if (context != null || getActivity() != null) {
                    Utils.showToast(context != null ? context : getActivity(), "Data is restored successfully");
                }
            } else if (context != null) {
                String errorMessage = restoreResult.errorMessage != null
                        ? restoreResult.errorMessage
                        : "Could not restore data. Please try again.";
                Utils.showToastLong(context, errorMessage);
            }

            if (context != null) {
                DataHolder.getInstance().getPreferences(context).edit()
                        .putBoolean("restored_data_has_receipts", false)
                        .putBoolean("driveOperationInProgress", false)
                        .apply();
            }
        }

        /**
         * Immutable restore outcome returned from the background thread; errorMessage is null on
         * success.
         */
        public static class RestoreResult {
            final boolean success;
            final String errorMessage;

            private RestoreResult(boolean success, String errorMessage) {
                this.success = success;
                this.errorMessage = errorMessage;
            }

            public static RestoreResult success() {
                return new RestoreResult(true, null);
            }

            public static RestoreResult failure(String errorMessage) {
                return new RestoreResult(false, errorMessage);
            }
        }

        /**
         * Called from the background restore thread; the implementation in restoreDataFromDrive
         * posts each message to the main thread.
         */
        public interface RestoreProgressMessageListener {
            void onProgressMessage(String message);
        }

        /**
         * Shows the month's days in a grid, with the cell at selectedDayPosition drawn as a filled
         * circle.
         */
        public class DaysAdapter extends BaseAdapter {

            /**
             * The two 99 entries are blanks that shift day 1 to the third cell; cell p shows day p
             * - 1, so the list runs from day 1 at index 2 to day 30 at index 31.
             */
            public Integer[] daysArray = new Integer[]{99, 99, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,25,26,27,28,29,30};


            public DaysAdapter(Context context) {

            }

            @Override
            public int getCount() {
                return daysArray.length;
            }

            @Override
            public Object getItem(int position) {
                // Items and ids are not used; the grid works by position only.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView dayView;
                // A recycled view is reused, so every branch below sets text, color and background
                // again.
                if (convertView == null) {
                    dayView = new TextView(mContext);
                } else {
                    dayView = (TextView) convertView;
                }
                dayView.setPadding(8, 16, 8, 16);
                dayView.setGravity(Gravity.CENTER_HORIZONTAL);

                // Replace the padded values with empty strings
                if (daysArray[position] == 99) {
                    dayView.setText("");

                } else {
                    dayView.setText(daysArray[position] + "");
                }

                // Only the selected cell gets the filled circle; the others have their background
                // cleared, which matters for recycled views.
                if (position==selectedDayPosition) {
                    dayView.setTextColor(ContextCompat.getColor(mContext, R.color.White));
                    dayView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.circle_filled));
                } else {
                    dayView.setTextColor(ContextCompat.getColor(mContext, R.color.gray_color));
                    dayView.setBackground(null);

                }
                return dayView;
            }
        }

        /**
         * Highlights the stored day (index = day + 1, so a stored 5 selects index 6). A tap on a
         * blank cell selects index 2, i.e. day 1. The OK button confirms; the dialog has no other
         * buttons.
         */
        private void showMonthStartDayDialog() {
            monthStart = DataHolder.getInstance().getPreferences(mContext).getInt("monthStartDay", 1);
            selectedDayPosition = monthStart + 1;
            final MaterialAlertDialogBuilder monthDaysSelection = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog);
            TextView tvTitle = new TextView(getActivity());
            tvTitle.setText("Select Month Start Day");
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setPadding(0, 24, 0, 0);
            tvTitle.setTextSize(20);
            monthDaysSelection.setCustomTitle(tvTitle);
            monthStart = DataHolder.getInstance().getPreferences(mContext).getInt("monthStartDay", 1);
            final View monthDaysSelectionView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_month_start_day, null);
            monthDaysSelection.setView(monthDaysSelectionView);


            GridView gridView = (GridView) monthDaysSelectionView.findViewById(R.id.gridLayout);
            Button btnOk = (Button) monthDaysSelectionView.findViewById(R.id.ok_button);

            final Dialog monthDaysSelectionDialog = monthDaysSelection.create();
            btnOk.setOnClickListener(view -> confirmMonthStartDay(monthDaysSelectionDialog));

            DaysAdapter daysAdapter = new DaysAdapter(mContext);
            gridView.setAdapter(daysAdapter);
            gridView.setOnItemClickListener((parent, dayView, position, id) -> {
                daysAdapter.notifyDataSetChanged();

                // Minimum selectable item is position 2
                if (position >= 2) {
                    selectedDayPosition = position;
                } else {
                    selectedDayPosition = 2;
                }
            });
            monthDaysSelectionDialog.show();
        }

        /**
         * Turns the grid index back into a day (index 11 gives day 10), shows it as the summary,
         * starts the recalculation task and logs the choice; analytics failures are ignored.
         */
        private void confirmMonthStartDay(Dialog monthDaysSelectionDialog) {
            if (selectedDayPosition >= 1) {
                monthStartDay.setSummary((selectedDayPosition - 1) + "");
                new MonthStartDayAsyncTask(selectedDayPosition - 1).execute();
                try {
                    getAnalytics().setUserProperty("monthSD", (selectedDayPosition - 1) + "");
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, (selectedDayPosition - 1) + "");
                    getAnalytics().logEvent("monthSDEvent", bundle);
                } catch (Exception ignored) {
                }
                monthDaysSelectionDialog.dismiss();
            }
        }

        // Static entry points for the listener classes (PreferenceActionListener,
        // ActionDialogListener, ChoiceDialogListener, ActionRunnable2, ...).
        static boolean applyThemeChange(SettingsFragment f, Preference preference, Object newValue) {
            switch (Integer.parseInt(newValue.toString())) {
                case 0:
                    ThemeUtils.applyTheme("light", f.getActivity());
                    Utils.showToastLong(f.mContext,"Applying Light Theme...");
                    break;
                case 1:
                    ThemeUtils.applyTheme("dark", f.getActivity());
                    Utils.showToastLong(f.mContext,"Applying Dark Theme...");
                    break;
                case 2:
                    ThemeUtils.applyTheme("amoled", f.getActivity());
                    Utils.showToastLong(f.mContext,"Applying AMOLED Black Theme...");
                    break;
            }
            return true;
        }

        /**
         * Marks a Drive operation as in progress, confirms the backup and, when the email checkbox
         * was ticked, sends the email.
         */
        static void onDriveBackupStarted(SettingsFragment f, String fileID) {
            DataHolder.getInstance().getPreferences(f.mContext.getApplicationContext()).edit()
                    .putBoolean("driveOperationInProgress", true).apply();
            Utils.showToastLong(f.mContext, "Backup successfully created in the 'DalsaRo' folder on Google Drive." );
            if (f.emailFlag) {
                Utils.sendEmail(f.mContext.getApplicationContext());
            }
        }

        /**
         * Sets the in-progress and exception flags and shows a failure toast.
         */
        static void onDriveBackupFailed(SettingsFragment f, Exception e) {
            DataHolder.getInstance().getPreferences(f.mContext.getApplicationContext()).edit()
                    .putBoolean("driveOperationInProgress", true).apply();
            DataHolder.getInstance().getPreferences(f.mContext.getApplicationContext()).edit()
                    .putBoolean("driveOperationException", true).apply();
            Utils.showToastLong(f.mContext, "Could not create backup on Google Drive, please try again!");
        }

        /**
         * Adds the processed row count to the import message, for example "Processed rows: 250" on
         * a second line.
         */
        static void onDriveRestoreProgress(RestoreProgressMessageListener listener, int rowsProcessed) {
            listener.onProgressMessage("Importing backup data...\nProcessed rows: " + rowsProcessed);
        }

        /**
         * Static bridges: each forwards its arguments to the instance handler of the same name and
         * returns its result.
         */
        static boolean handlePrivateModeClick(SettingsFragment f, Preference p, Object newValue) { return f.handlePrivateModeClick(p, newValue); }
        static boolean handleCashAlertChange(SettingsFragment f, Preference p, Object newValue) { return f.handleCashAlertChange(p, newValue); }
        static boolean handleExcludeCihChange(SettingsFragment f, Preference p, Object newValue) { return f.handleExcludeCihChange(p, newValue); }
        static boolean handleFadeOutChange(SettingsFragment f, Preference p, Object newValue) { return f.handleFadeOutChange(p, newValue); }
        static boolean handlePrivacyBlurChange(SettingsFragment f, Preference p, Object newValue) { return f.handlePrivacyBlurChange(p, newValue); }
        // Same as the insta alert switch listener in setupInstaAlertSwitch.
        static boolean handleInstaAlertSwitchChange(SettingsFragment f, Preference p, Object newValue) { f.handleInstaAlertToggle(p, (Boolean) newValue); return false; }
        static boolean handleDriveSignInClick(SettingsFragment f, Preference p) { return f.handleDriveSignInClick(p); }
        static boolean openCustomFileImport(SettingsFragment f, Preference p) { return f.openCustomFileImport(p); }
        static boolean addWidgetClick(SettingsFragment f, Preference p) { return f.addWidgetClick(p); }
        static boolean handleMonthStartDayClick(SettingsFragment f, Preference p) { return f.handleMonthStartDayClick(p); }
        static boolean showAverageMonthsClick(SettingsFragment f, Preference p) { return f.showAverageMonthsClick(p); }
        static boolean handleSummaryTimeClick(SettingsFragment f, Preference p) { return f.handleSummaryTimeClick(p); }
        static boolean showCurrencyClick(SettingsFragment f, Preference p) { return f.showCurrencyClick(p); }
        static boolean handleResetDataClick(SettingsFragment f, Preference p) { return f.handleResetDataClick(p); }
        static boolean showResetServerDataClick(SettingsFragment f, Preference p) { return f.showResetServerDataClick(p); }
        static boolean handlePinClick(SettingsFragment f, Preference p) { return f.handlePinClick(p); }
        static boolean openSyncSharing(SettingsFragment f, Preference p) { return f.openSyncSharing(p); }
        static boolean handleBackupClick(SettingsFragment f, Preference p) { return f.handleBackupClick(p); }
        static boolean openAutomatedTracking(SettingsFragment f, Preference p) { return f.openAutomatedTracking(p); }
        /**
         * Dialog button bridges; the button index is passed through only to openAppSettings and
         * ignored by the others.
         */
        static void resetAppData(SettingsFragment f, DialogInterface d, int which) { f.resetAppData(d); }
        static void confirmServerReset(SettingsFragment f, DialogInterface d, int which) { f.confirmServerReset(d); }
        static void openAppSettings(SettingsFragment f, DialogInterface d, int which) { f.openAppSettings(d, which); }
        static void openFirebaseSyncActivity(SettingsFragment f, DialogInterface d, int which) { f.startActivity(new Intent(f.getActivity(), FirebaseSyncActivity.class)); }
        /**
         * Same as the OK button shown after private mode is turned off: close the dialog, then
         * check for sharing to restore.
         */
        static void onPrivateModeDisableDismissed(SettingsFragment f, DialogInterface d, int which) { d.dismiss(); f.promptRestoreDisabledSharingIfNeeded(); }
        static void grantNotificationPermission(SettingsFragment f, DialogInterface d, int which) { d.dismiss(); f.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 250); }
        /**
         * Same as the "Yes, Turn off" button shown when the screen opens from an instant alert
         * notification.
         */
        static void declineInstaAlert(SettingsFragment f, DialogInterface d, int which) { f.updateInstaAlertPreference(false); f.prefInstaAlert.setChecked(false); d.dismiss(); }
        /**
         * Same as the two buttons of the private mode confirmation dialog.
         */
        static void confirmPrivateModeEnable(SettingsFragment f, SwitchPreferenceCompat switchPref, DialogInterface d, int which) { f.applyPrivateModeChange(switchPref, true); }
        static void declinePrivateMode(SettingsFragment f, SwitchPreferenceCompat switchPref, DialogInterface d, int which) { d.dismiss(); f.setPrivateModePreferenceChecked(switchPref, false); }
        static void openNotificationConsent(SettingsFragment f) { f.openNotificationConsent(); }
        static void showDriveConnectError(SettingsFragment f) { Utils.showToastLong(f.mContext, "Could not connect to Google drive, please try again!"); }
        static void finishDriveRestore(SettingsFragment f, ProgressDialog progressDialog, RestoreResult restoreResult, Context applicationContext, ExecutorService executor) { f.finishDriveRestore(progressDialog, restoreResult, applicationContext, executor); }
        static void finishCurrencyConversion(SettingsFragment f, ProgressDialog progressDialog, Context applicationContext, String currencyISOCode, boolean currencyRefreshed) { f.finishCurrencyConversion(progressDialog, applicationContext, currencyISOCode, currencyRefreshed); }
        static void selectCurrencyFromList(SettingsFragment f, AlertDialog dialog, String[] countryArray, View view, int position) { f.onCurrencySelected(dialog, countryArray, view, position); }
        static void confirmBackupOption(SettingsFragment f, CheckBox backupCheckboxMonth, CheckBox backupCheckboxEmail, Dialog listDialog, View view) { f.confirmBackupOption(backupCheckboxMonth, backupCheckboxEmail, listDialog); }
        static void confirmMonthStartDay(SettingsFragment f, AlertDialog dialog, View view) { f.confirmMonthStartDay(dialog); }
        // SettingsDialogClickListener 0 to 8: like the Cancel and OK buttons of the settings dialogs
        // (reset data, reset server, fading, instant alerts, Drive restore, ...), each only closes it.
        static void dismissDialogQuietly(DialogInterface d, int which) { d.dismiss(); }
        static void dismissResetDataDialog(DialogInterface d, int which) { d.dismiss(); }
        static void dismissFadeOutDialog(DialogInterface d, int which) { d.dismiss(); }
        static void dismissSettingsDialog(DialogInterface d, int which) { d.dismiss(); }
        static void dismissInstaAlertDialog(DialogInterface d, int which) { d.dismiss(); }
        static void dismissResetServerDialog(DialogInterface d, int which) { d.dismiss(); }
        static void dismissDriveRestoreDialog(DialogInterface d, int which) { d.dismiss(); }
        static void dismissDialogNoop(DialogInterface d, int which) { d.dismiss(); }
        static void closeDialog(DialogInterface d, int which) { d.dismiss(); }
        // For the Web App callbacks WebAppTurnOffCallback and WebAppStatusCallback. The turn-off
        // progress is the "Turning off…" row that webAppTurningOff holds.
        static Context getFragmentContext(SettingsFragment f) { return f.mContext; }
        /**
         * Clears only the turning-off flag; the row is redrawn through refreshWebAppPreference.
         */
        static void dismissProgressDialog(SettingsFragment f) { f.webAppTurningOff = false; }
        static void refreshWebAppPreference(SettingsFragment f) { f.refreshWebAppPreference(); }
        static void postToMainThread(SettingsFragment f, Runnable runnable) { f.postToMainThread(runnable); }


        /**
         * Assigned in onCreatePreferences and given a click listener there.
         */
        private Preference prefReadNotifications;



        /**
         * After the month start day changes, rewrites the data that depends on it: carry-in and
         * carry-out entries move to the new period boundary, custom month and year are recomputed
         * for transactions, cash flows and transfers, and cashback or refund entries follow their
         * original transaction. It then sets the data update flag and rebuilds the graph table,
         * showing a percentage in a non-cancelable dialog.
         */
        public class MonthStartDayAsyncTask extends AsyncTask<Void, Void, Void> {
            /**
             * Created together with the task from the fragment's activity, so the task must be
             * constructed while the fragment is attached.
             */
            private ProgressDialog progressDialog = new ProgressDialog(SettingsFragment.this.getActivity());
            private int localMonthStartDay;
            /**
             * Written on the background thread and read by onProgressUpdate on the main thread to
             * refresh the dialog text.
             */
            String progressString = "1%";

            public MonthStartDayAsyncTask(int monthStartDay) {
                this.progressDialog.setCancelable(false);
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.localMonthStartDay = monthStartDay;
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                if (!this.progressDialog.isShowing()) {
                    this.progressDialog.show();
                }
                this.progressDialog.setMessage("Updating month start day for all reports..." + progressString);
            }

            @Override
            public void onProgressUpdate(Void... values) {
                this.progressDialog.setMessage("Updating month start day for all reports..." + progressString);
            }

            @Override
            public Void doInBackground(Void... params) {
                DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(mContext);
                try {
                    // The new start day is saved before any record is rewritten and stays saved
                    // even if the rewrite fails.
                    DataHolder.getInstance().getPreferences(mContext).edit().putInt("monthStartDay", this.localMonthStartDay).apply();

                    int customMonth = -1, customYear = -1;
                    // The total counts transactions and transfers up to now, but cash flows also
                    // advance currentCount, so the percentage can pass 100 and is clamped.
                    // Example: 150 transactions and 50 transfers give a total of 200; after 150
                    // transactions and 60 cash flows currentCount is 210, which computes to 105%
                    // and shows 100%.
                    long count = dataBaseManager.getCountOfTransactions(0, Calendar.getInstance().getTimeInMillis()) + dataBaseManager.getCountOfTransfers(0, Calendar.getInstance().getTimeInMillis());
                    long currentCount = 0;
                    UpdateBuilder<CashInFlow, Integer> updateBuilderCIF = dataBaseManager.getDatabaseHelper().getCashInFlowDao().updateBuilder();
                    UpdateBuilder<Transaction, Integer> updateBuilder = dataBaseManager.getDatabaseHelper().getTransactionDao().updateBuilder();
                    UpdateBuilder<Transfers, Integer> updateBuilderTransfers = dataBaseManager.getDatabaseHelper().getTransfersDao().updateBuilder();
                    QueryBuilder<CashInFlow, Integer> queryBuilderCIF = dataBaseManager.getDatabaseHelper().getCashInFlowDao().queryBuilder();
                    QueryBuilder<Transaction, Integer> queryBuilderTrxn = dataBaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
                    QueryBuilder<Transaction, Integer> queryBuilderMappedTrxn = dataBaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
                    QueryBuilder<Transfers, Integer> queryBuilderTransfers = dataBaseManager.getDatabaseHelper().getTransfersDao().queryBuilder();

                    // Errors while updating records are logged; the data flag and graphs are still refreshed below
                    try {
                        Calendar calendar = Calendar.getInstance();
                        // Carry-in entries are processed oldest first.
                        queryBuilderCIF.where().eq("type", "Carry in");
                        queryBuilderCIF.orderBy("time_in_millis", true);
                        List<CashInFlow> carryInList = queryBuilderCIF.query();
                        if (carryInList != null && carryInList.size() > 0) {
                            for (CashInFlow carryIn : carryInList) {
                                calendar.setTimeInMillis(carryIn.getTimeInMillis());
                                int day = calendar.get(Calendar.DAY_OF_MONTH);

                                // When the entry's day and the new start day are in the same half
                                // of the month (both up to 15 or both after), the entry moves to
                                // the start day of its own month; if the calendar's month then
                                // differs from the entry's stored month, as after day 30 rolls
                                // past February's end, day 1 is used. Otherwise a late entry moves
                                // 20 days forward and an early one 20 days back before taking the
                                // start day. Example: a carry-in on the 25th with start day 5
                                // moves to the 5th of the next month; one on the 1st with start
                                // day 25 moves to the 25th of the previous month.
                                if ((day <= 15 && this.localMonthStartDay <= 15)
                                        || (day > 15 && this.localMonthStartDay > 15)) {
                                    calendar.set(Calendar.DAY_OF_MONTH, this.localMonthStartDay);
                                    if (carryIn.getMonth() != calendar.get(Calendar.MONTH)) {
                                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                                    }
                                } else {
                                    if (day > 15) {
                                        calendar.add(Calendar.DAY_OF_YEAR, 20);
                                        calendar.set(Calendar.DAY_OF_MONTH, this.localMonthStartDay);
                                    } else {
                                        calendar.add(Calendar.DAY_OF_YEAR, -20);
                                        calendar.set(Calendar.DAY_OF_MONTH, this.localMonthStartDay);
                                        // After moving back 20 days, landing in the entry's own
                                        // month means the start day is not before the entry, so
                                        // day 1 is used instead.
                                        if (carryIn.getMonth() == calendar.get(Calendar.MONTH)) {
                                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                                        }
                                    }
                                }
                                day = calendar.get(Calendar.DAY_OF_MONTH);
                                // Short weekday name, uppercased, stored with the entry's day,
                                // month, year and "day-month-year" date string.
                                String dayOfTheWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                                if (dayOfTheWeek != null) {
                                    dayOfTheWeek = dayOfTheWeek.toUpperCase();
                                }
                                String date = day + "-" + Utils.getMonth(calendar.get(Calendar.MONTH)) + "-" + calendar.get(Calendar.YEAR);
                                updateBuilderCIF.where().eq("id", carryIn.getId());
                                updateBuilderCIF.updateColumnValue("time_in_millis", calendar.getTimeInMillis())
                                        .updateColumnValue("month", calendar.get(Calendar.MONTH))
                                        .updateColumnValue("year", calendar.get(Calendar.YEAR))
                                        .updateColumnValue("is_sent_to_server", false)
                                        .updateColumnValue("date", date)
                                        .updateColumnValue("day", dayOfTheWeek);
                                updateBuilderCIF.update();
                                // reset clears the where clause and column values; without it the
                                // next record's update would combine both conditions.
                                updateBuilderCIF.reset();

                                // The matching carry-out is found by type "Carry out" and a time
                                // exactly 60,001 ms before the carry-in's old time, and it moves
                                // to 60,001 ms before the new time, so the pair keeps the same
                                // gap.
                                calendar.setTimeInMillis(calendar.getTimeInMillis() - 60001);
                                day = calendar.get(Calendar.DAY_OF_MONTH);
                                dayOfTheWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                                if (dayOfTheWeek != null) {
                                    dayOfTheWeek = dayOfTheWeek.toUpperCase();
                                }
                                date = day + "-" + Utils.getMonth(calendar.get(Calendar.MONTH)) + "-" + calendar.get(Calendar.YEAR);
                                updateBuilderCIF.where().eq("time_in_millis", carryIn.getTimeInMillis() - 60001)
                                        .and()
                                        .eq("type", "Carry out");
                                updateBuilderCIF.updateColumnValue("time_in_millis", calendar.getTimeInMillis())
                                        .updateColumnValue("month", calendar.get(Calendar.MONTH))
                                        .updateColumnValue("year", calendar.get(Calendar.YEAR))
                                        .updateColumnValue("is_sent_to_server", false)
                                        .updateColumnValue("date", date)
                                        .updateColumnValue("day", dayOfTheWeek);
                                updateBuilderCIF.update();
                                updateBuilderCIF.reset();

                            }
                        }
                        updateBuilderCIF.reset();
                        queryBuilderCIF.reset();

                        // queryBuilderTrxn has no condition here, so every transaction is
                        // recomputed.
                        List<Transaction> transactionList = queryBuilderTrxn.query();
                        List<Integer> trxnIdList = new ArrayList<>();
                        if (transactionList != null && transactionList.size() > 0) {
                            for (Transaction transaction : transactionList) {
                                currentCount += 1;
                                // Example: 50 of 200 gives 25%; early values that round down to 0
                                // are shown as 1%.
                                int percentage = (int) ((float) currentCount / count * 100);
                                if (percentage <= 0) {
                                    percentage = 1;
                                } else if (percentage > 100) {
                                    percentage = 100;
                                }
                                progressString = percentage + "%";
                                publishProgress();
                                int[] updatedCustomMonthYear = Utils.getUpdatedMonthYear(mContext,
                                        transaction.getTimeInMillis(),
                                        transaction.getMonth(),
                                        transaction.getYear());
                                customMonth = updatedCustomMonthYear[0];
                                customYear = updatedCustomMonthYear[1];
                                // Cashback and refund entries linked to an original are collected
                                // for a second pass once every transaction has its new custom
                                // month.
                                if (transaction.getMappedTrxnID() != -1) {
                                    if (transaction.getType().equalsIgnoreCase("CASHBACK")
                                            || transaction.getType().equalsIgnoreCase("REFUND")) {
                                        trxnIdList.add(transaction.getId());
                                    }
                                }
                                updateBuilder.where().eq("id", transaction.getId());
                                updateBuilder.updateColumnValue("custom_month", customMonth)
                                        .updateColumnValue("custom_year", customYear)
                                        .updateColumnValue("is_sent_to_server", false);
                                updateBuilder.update();
                                updateBuilder.reset();
                            }
                        }
                        // Second pass: when a reversal's custom month or year differs from its
                        // original's, it takes the original's, so both land in the same period.
                        // The query builders are reset first because each lookup adds its own id
                        // condition.
                        if (trxnIdList.size() > 0) {
                            for (int id : trxnIdList) {
                                queryBuilderTrxn.reset();
                                queryBuilderTrxn.where().eq("id", id);
                                Transaction reversalTransaction = queryBuilderTrxn.queryForFirst();
                                if (reversalTransaction != null) {
                                    queryBuilderMappedTrxn.reset();
                                    queryBuilderMappedTrxn.where().eq("id", reversalTransaction.getMappedTrxnID());
                                    Transaction originalTransaction = queryBuilderMappedTrxn.queryForFirst();
                                    if (originalTransaction != null) {
                                        if ((originalTransaction.getCustomMonth() != reversalTransaction.getCustomMonth())
                                                || originalTransaction.getCustomYear() != reversalTransaction.getCustomYear()) {
                                            updateBuilder.where().eq("id", id);
                                            updateBuilder.updateColumnValue("custom_month", originalTransaction.getCustomMonth())
                                                    .updateColumnValue("custom_year", originalTransaction.getCustomYear())
                                                    .updateColumnValue("is_sent_to_server", false);
                                            updateBuilder.update();
                                            updateBuilder.reset();
                                        }
                                    }
                                }
                            }
                        }
                        // queryBuilderCIF was reset after the carry-in pass, so this query returns
                        // every cash flow entry, ordered by time.
                        queryBuilderCIF.orderBy("time_in_millis", true);
                        List<CashInFlow> cashInFlowList = queryBuilderCIF.query();
                        if (cashInFlowList != null && cashInFlowList.size() > 0) {
                            for (CashInFlow cashInFlow : cashInFlowList) {
                                currentCount += 1;
                                int percentage = (int) ((float) currentCount / count * 100);
                                if (percentage <= 0) {
                                    percentage = 1;
                                } else if (percentage > 100) {
                                    percentage = 100;
                                }
                                progressString = percentage + "%";

                                publishProgress();
                                int[] updatedCustomMonthYear = Utils.getUpdatedMonthYear(mContext,
                                        cashInFlow.getTimeInMillis(),
                                        cashInFlow.getMonth(),
                                        cashInFlow.getYear());
                                customMonth = updatedCustomMonthYear[0];
                                customYear = updatedCustomMonthYear[1];
                                updateBuilderCIF.where().eq("id", cashInFlow.getId());
                                updateBuilderCIF.updateColumnValue("custom_month", customMonth)
                                        .updateColumnValue("custom_year", customYear)
                                        .updateColumnValue("is_sent_to_server", false);
                                updateBuilderCIF.update();
                                updateBuilderCIF.reset();
                            }
                        }

                        // Unknown income entries are updated in bulk between the cash flow and
                        // transfer passes.
                        dataBaseManager.bulkUpdateUnknownIncome();

                        List<Transfers> transfersList = queryBuilderTransfers.query();
                        if (transfersList != null && transfersList.size() > 0) {
                            for (Transfers transfer : transfersList) {
                                currentCount += 1;
                                int percentage = (int) ((float) currentCount / count * 100);
                                if (percentage <= 0) {
                                    percentage = 1;
                                } else if (percentage > 100) {
                                    percentage = 100;
                                }
                                progressString = percentage + "%";
                                publishProgress();

                                int[] updatedCustomMonthYear = Utils.getUpdatedMonthYear(mContext, transfer.getTimeInMillis(), transfer.getMonth(), transfer.getYear());

                                customMonth = updatedCustomMonthYear[0];
                                customYear = updatedCustomMonthYear[1];
                                updateBuilderTransfers.where().eq("id", transfer.getId());
                                updateBuilderTransfers.updateColumnValue("custom_month", customMonth).updateColumnValue("custom_year", customYear).updateColumnValue("is_sent_to_server", false);
                                updateBuilderTransfers.update();
                                updateBuilderTransfers.reset();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                try {
                    // Runs even when a record pass failed, so the data flag and graphs reflect
                    // whatever was updated.
                    Utils.updateDataUpdateFlag(mContext);
                    dataBaseManager.refreshGraphTable();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * Closes the progress dialog and names the new start day using Utils.getNumberSuffix.
             */
            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                this.progressDialog.dismiss();
                Utils.showToastLong(SettingsFragment.this.getActivity(), Utils.getNumberSuffix(this.localMonthStartDay) + " day of the month has been set as month start day");
            }
        }

        /**
         * Handles the notification permission request (code 250): a grant stores and checks the
         * instant alert switch and confirms with a toast; a denial shows the explanation dialog
         * whose OK opens the app's system settings.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (requestCode == 250) {
                if (requestCode == 250) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission granted
                        updateInstaAlertPreference(true);
                        prefInstaAlert.setChecked(true);
                        Utils.showToastLong(mContext, "Instant Notifications are enabled");
                    } else
                        showMessageOK("Instant Notifications help you to manage expenses and bills more effectively, we recommend you enable it.\n\n" + "You can customize specific alerts to suit your needs from the Notification Settings.", this::openAppSettings);
                }
            }
        }
    }


    /**
     * Forwards the chosen plan to the buy-subscription fragment found by tag, if it is showing;
     * failures are ignored.
     */
    @Override
    public void onOrderSet(int subscriptionType) {
        try {
            BuySubscription buySubscription = (BuySubscription) getSupportFragmentManager().findFragmentByTag("fragment_buy_subscription");
            if(buySubscription!=null) {
                buySubscription.updateSubscriptionPlan(subscriptionType);
            }
        }catch (Exception e){

        }
    }
}
