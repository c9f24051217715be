/*
 * Shows whether SMS, bank app notification and email tracking are set up, and lets the user start
 * a rescan of past data for the last 30 days or for a chosen date range. Each onResume re-reads
 * the permissions and stored data, then shows either a done icon or a setup button for each
 * source. A rescan must pass an authorisation check. It then resets two shared preference values,
 * enqueues work on ParseTrialExpireDurationSmsService, and polls those values every 500 ms on the
 * main thread to drive a progress bar. Custom ranges come from two date pickers shown one after
 * the other, and the chosen start date is kept across recreation.
 */
package com.dalsaro.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.firebase.FirebaseFeatureAccountStore;
import com.dalsaro.firebase.FirestoreSyncService;
import com.dalsaro.fragments.DatePickerFragment;
import com.dalsaro.sms.ParseTrialExpireDurationSmsService;
import com.dalsaro.util.Utils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Both pickers report back through onDateSelected, and the tag tells a start pick from an end
 * pick.
 */
public class AutomatedTrackingActivity extends AppCompatActivity implements DatePickerFragment.OnDateValueSelectedListener {
    /**
     * Each tag is used twice: as the fragment manager tag and as the listener tag passed to the
     * picker.
     */
    private static final String START_DATE_PICKER_TAG = "automatedTrackingStartDate";
    private static final String END_DATE_PICKER_TAG = "automatedTrackingEndDate";
    private static final String SELECTED_START_MILLIS_KEY = "automatedTrackingSelectedStartMillis";
    private static final String SUPPORT_WHATSAPP_NUMBER = "910000000000";
    private static final String SUPPORT_WHATSAPP_MESSAGE = "support@company.example";

    private TextView smsSubtitle;
    private TextView notificationSubtitle;
    private TextView emailSubtitle;
    private ImageView smsDone;
    private ImageView notificationDone;
    private ImageView emailDone;
    private MaterialButton smsSetupButton;
    private MaterialButton notificationSetupButton;
    private MaterialButton emailSetupButton;
    private View rescanProgressContainer;
    private ProgressBar rescanProgressBar;
    private TextView rescanProgressText;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Midnight of the picked start day, or 0 until the start picker has returned a value.
     */
    private long selectedStartMillis;
    /**
     * Bound to the main looper, so polls and the delayed hide can touch views directly.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in scheduleProgressUpdate can find and cancel
     * the pending poll.
     */
    private final Runnable progressUpdateRunnable = this::updateRescanProgressLine;
    /**
     * Used only to format the custom range in the confirmation toast, with month names in the
     * default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Restores the start date so an end date picked after recreation is still checked against
        // the chosen start instead of 0.
        if (savedInstanceState != null) {
            selectedStartMillis = savedInstanceState.getLong(SELECTED_START_MILLIS_KEY);
        }
        configureSystemBars();
        setContentView(R.layout.activity_automated_tracking);
        configureToolbar();
        // Insets and views are looked up by id, so these calls must follow setContentView.
        configureInsets();
        initializeViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTrackingStatus();
        // Resumes polling after a pause if a rescan is still running, or shows the completed state
        // if the bar was left visible.
        updateRescanProgressLine();
    }

    @Override
    public void onPause() {
        // Drops every pending poll and the delayed hide so nothing runs while paused; onResume
        // restarts polling through updateRescanProgressLine.
        progressHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SELECTED_START_MILLIS_KEY, selectedStartMillis);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void configureSystemBars() {
        Window window = getWindow();
        // Draws behind the system bars; the padding that keeps content clear of them is applied in
        // configureInsets.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorPrimary));

        View decorView = window.getDecorView();
        int uiFlags = decorView.getSystemUiVisibility();
        // Clearing this flag makes the status bar icons light, so they stay readable on the
        // primary colour.
        uiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiFlags);
    }

    private void configureToolbar() {
        Toolbar toolbar = findViewById(R.id.automated_tracking_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Automated Tracking");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Tints the up arrow white to match the toolbar; this is skipped if no navigation icon was
        // set.
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(
                    ContextCompat.getColor(this, R.color.WhiteAlways),
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    private void configureInsets() {
        View root = findViewById(R.id.automated_tracking_root);
        View appBar = findViewById(R.id.automated_tracking_app_bar);
        View scrollView = findViewById(R.id.automated_tracking_scroll);
        // The app bar takes the top inset, the scroll content the bottom one.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> applyWindowInsets(appBar, scrollView, view, insets));
    }

    static WindowInsetsCompat applyWindowInsets(View appBar, View scrollView, View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        appBar.setPadding(systemBars.left, systemBars.top, systemBars.right, 0);
        scrollView.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
        // Returning CONSUMED stops child views from applying the same insets a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    // Static entry points for AutomatedTrackingClickListener and ActionRunnable.
    static void handleSmsSetupClick(AutomatedTrackingActivity a, View v) { a.openSmsSetup(); }
    static void handleNotificationSetupClick(AutomatedTrackingActivity a, View v) { a.openNotificationSetup(); }
    /**
     * The card and its title open the same settings screen as the setup button, so the whole card
     * is one tap target.
     */
    static void handleNotificationCardClick(AutomatedTrackingActivity a, View v) { a.openNotificationSetup(); }
    static void handleNotificationTitleClick(AutomatedTrackingActivity a, View v) { a.openNotificationSetup(); }
    static void handleEmailSetupClick(AutomatedTrackingActivity a, View v) { a.openEmailSetup(); }
    static void handleRescan30DaysClick(AutomatedTrackingActivity a, View v) { a.startThirtyDayRescan(); }
    static void handleStartDateClick(AutomatedTrackingActivity a, View v) { a.showStartDatePicker(); }
    static void handleWhatsAppSupportClick(AutomatedTrackingActivity a, View v) { Utils.openWhatsApp(a, SUPPORT_WHATSAPP_NUMBER, SUPPORT_WHATSAPP_MESSAGE); }
    static void handleSetupVideosClick(AutomatedTrackingActivity a, View v) { Utils.openUrl(a, "https://youtu.be/setup-video-id"); }
    static void handleHowAutomationWorksClick(AutomatedTrackingActivity a, View v) { a.showHowAutomationWorksDialog(); }
    // The posted progress poll (progressUpdateRunnable).
    static void notifySuccess(AutomatedTrackingActivity a) { a.updateRescanProgressLine(); }

    /**
     * Each lambda calls the same private method as the matching static handler above, so a change
     * to one route affects both.
     */
    private void initializeViews() {
        smsSubtitle = findViewById(R.id.sms_tracking_subtitle);
        notificationSubtitle = findViewById(R.id.notification_tracking_subtitle);
        emailSubtitle = findViewById(R.id.email_tracking_subtitle);
        smsDone = findViewById(R.id.sms_tracking_done);
        notificationDone = findViewById(R.id.notification_tracking_done);
        emailDone = findViewById(R.id.email_tracking_done);
        smsSetupButton = findViewById(R.id.sms_tracking_setup_button);
        notificationSetupButton = findViewById(R.id.notification_tracking_setup_button);
        emailSetupButton = findViewById(R.id.email_tracking_setup_button);
        rescanProgressContainer = findViewById(R.id.rescan_progress_container);
        rescanProgressBar = findViewById(R.id.rescan_progress_bar);
        rescanProgressText = findViewById(R.id.rescan_progress_text);

        smsSetupButton.setOnClickListener(view -> openSmsSetup());

        notificationSetupButton.setOnClickListener(view -> openNotificationSetup());

        findViewById(R.id.notification_tracking_card).setOnClickListener(view -> openNotificationSetup());
        findViewById(R.id.notification_tracking_title).setOnClickListener(view -> openNotificationSetup());

        emailSetupButton.setOnClickListener(view -> openEmailSetup());

        findViewById(R.id.rescan_30_days_button).setOnClickListener(view -> startThirtyDayRescan());

        findViewById(R.id.rescan_custom_dates_button).setOnClickListener(view -> showStartDatePicker());

        findViewById(R.id.whatsapp_support_button).setOnClickListener(view ->
                Utils.openWhatsApp(this, SUPPORT_WHATSAPP_NUMBER, SUPPORT_WHATSAPP_MESSAGE));

        findViewById(R.id.setup_videos_row).setOnClickListener(view ->
                Utils.openUrl(this, "https://youtu.be/setup-video-id"));

        findViewById(R.id.how_automation_works_row).setOnClickListener(view -> showHowAutomationWorksDialog());
    }

    private void openSmsSetup() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("showSmsConsent", true);
        startActivity(intent);
    }

    private void openNotificationSetup() {
        Intent intent = new Intent(this, UserSettingsActivity.class);
        intent.putExtra("showNotificationConsent", true);
        startActivity(intent);
    }

    private void openEmailSetup() {
        // Email setup is blocked unless Firestore sync is allowed; the user gets a toast and the
        // activity is not opened.
        if (!FirestoreSyncService.isFirebaseSyncAllowed(this)) {
            Toast.makeText(this, "Email tracking requires an active subscription", Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(new Intent(this, EmailTrackingSetupActivity.class));
    }

    private void refreshTrackingStatus() {
        // SMS counts as enabled only when both READ_SMS and RECEIVE_SMS are granted; either one
        // alone still shows the setup button.
        boolean smsEnabled = Utils.hasPermission(this, Manifest.permission.READ_SMS)
                && Utils.hasPermission(this, Manifest.permission.RECEIVE_SMS);
        bindStatus(smsDone, smsSetupButton, smsEnabled);
        smsSubtitle.setText(smsEnabled ? "SMS permission enabled" : "SMS permission required");

        boolean notificationEnabled;
        try {
            // Any exception while checking access is treated as not enabled, so the setup button
            // stays visible.
            notificationEnabled = Utils.isNotificationAccessEnabled(this);
        } catch (Exception exception) {
            notificationEnabled = false;
        }
        bindStatus(notificationDone, notificationSetupButton, notificationEnabled);
        notificationSubtitle.setText(notificationEnabled ? "Notification access enabled" : "Notification access required");

        boolean emailEnabled;
        try {
            // A database failure counts as no email data, so the subtitle falls back to the
            // signed-in address or the default text.
            emailEnabled = DatabaseManager.getDataBaseManager(this).hasEmailAutomationData();
        } catch (Exception exception) {
            emailEnabled = false;
        }
        bindStatus(emailDone, emailSetupButton, emailEnabled);
        emailSubtitle.setText(getEmailSubtitle(emailEnabled));
    }

    private String getEmailSubtitle(boolean emailEnabled) {
        if (emailEnabled) {
            return "Email transactions detected";
        }
        String email = getSignedInEmail();
        // Without detected email data, shows the stored tracking email if there is one, otherwise
        // a short description of the feature.
        return TextUtils.isEmpty(email) ? "Capture spends from bank emails" : email;
    }

    private String getSignedInEmail() {
        return FirebaseFeatureAccountStore.getEmailTrackingEmail(this);
    }

    /**
     * Shows exactly one of the done icon or the setup button, never both at once.
     */
    private void bindStatus(ImageView doneView, MaterialButton actionButton, boolean enabled) {
        doneView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        actionButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private void showStartDatePicker() {
        Calendar calendar = Calendar.getInstance();
        DatePickerFragment.newInstance(
                        START_DATE_PICKER_TAG,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH))
                .show(getSupportFragmentManager(), START_DATE_PICKER_TAG);
    }

    private void showEndDatePicker() {
        Calendar endCalendar = Calendar.getInstance();
        // The end picker opens on the chosen start day, so a one-day range needs only a confirm.
        endCalendar.setTimeInMillis(selectedStartMillis);
        DatePickerFragment.newInstance(
                        END_DATE_PICKER_TAG,
                        endCalendar.get(Calendar.YEAR),
                        endCalendar.get(Calendar.MONTH),
                        endCalendar.get(Calendar.DAY_OF_MONTH))
                .show(getSupportFragmentManager(), END_DATE_PICKER_TAG);
    }

    @Override
    public void onDateSelected(long value, @NonNull String tag) {
        // A start pick stores midnight of that day and immediately chains to the end picker; no
        // rescan starts yet.
        if (START_DATE_PICKER_TAG.equals(tag)) {
            selectedStartMillis = normalizeDateStart(value);
            showEndDatePicker();
            return;
        }
        // Tags from any other picker are ignored.
        if (!END_DATE_PICKER_TAG.equals(tag)) {
            return;
        }

        long endMillis = normalizeDateEnd(value);
        // A start of 10 Mar 00:00 with an end of 9 Mar 23:59:59.999 is rejected here; picking 10
        // Mar for both gives a full single-day range.
        if (endMillis < selectedStartMillis) {
            new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                    .setTitle("Select valid dates")
                    .setMessage("End date cannot be before start date.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        startCustomDateRescan(selectedStartMillis, endMillis);
    }

    /**
     * Works in the default time zone: 14:30 on 10 Mar becomes 00:00:00.000 on 10 Mar.
     */
    private long normalizeDateStart(long value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 14:30 on 10 Mar becomes 23:59:59.999 on 10 Mar, so the whole end day falls inside the range.
     */
    private long normalizeDateEnd(long value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(value);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * If the user is not authorised, a subscription dialog opens instead and the caller must stop.
     */
    private boolean ensureRescanAllowed() {
        if (Utils.isUserAuthorised(getApplicationContext())) {
            return true;
        }
        Utils.showSubscriptionDialog(this, this, "Automated Tracking");
        return false;
    }

    private void startThirtyDayRescan() {
        if (!ensureRescanAllowed()) {
            return;
        }
        // The stored flags must be reset before the first poll; otherwise a stale completed flag
        // from an earlier run would show "Rescan completed" at once.
        prepareRescanState();

        Intent intent = new Intent(getApplicationContext(), ParseTrialExpireDurationSmsService.class);
        // The 30-day rescan passes a day count under rescanSMS, while the custom rescan passes
        // start and end millis instead.
        intent.putExtra("rescanSMS", 30);
        UpdateServerFlags server = new UpdateServerFlags(getApplicationContext(), null);
        // The request label records which kind of rescan was started: 30 days here, custom below.
        server.prepareApiRequest("Automated Tracking rescan start:30");
        ParseTrialExpireDurationSmsService.enqueueWork(getApplicationContext(), intent);
        // The bar shows 0% at once; the first poll follows 500 ms later.
        showRescanProgressLine(0, "Rescanning past data...(0%)");
        scheduleProgressUpdate();
        Toast.makeText(this, "Rescan started for last 30 days", Toast.LENGTH_LONG).show();
        // Any exception from analytics is ignored, so the rescan that was already enqueued is not
        // affected.
        try {
            firebaseAnalytics.logEvent("automatedTrackingRescan30", null);
        } catch (Exception exception) {
        }
    }

    private void startCustomDateRescan(long startMillis, long endMillis) {
        if (!ensureRescanAllowed()) {
            return;
        }
        prepareRescanState();

        Intent intent = new Intent(getApplicationContext(), ParseTrialExpireDurationSmsService.class);
        intent.putExtra("rescanStartMillis", startMillis);
        intent.putExtra("rescanEndMillis", endMillis);
        UpdateServerFlags server = new UpdateServerFlags(getApplicationContext(), null);
        server.prepareApiRequest("Automated Tracking rescan start:custom");
        ParseTrialExpireDurationSmsService.enqueueWork(getApplicationContext(), intent);
        showRescanProgressLine(0, "Rescanning past data...(0%)");
        scheduleProgressUpdate();
        Toast.makeText(this,
                "Rescan started for " + dateFormat.format(new Date(startMillis))
                        + " - " + dateFormat.format(new Date(endMillis)),
                Toast.LENGTH_LONG).show();
        try {
            firebaseAnalytics.logEvent("automatedTrackingRescanCustom", null);
        } catch (Exception exception) {
        }
    }

    private void prepareRescanState() {
        // These two keys are the only channel this screen reads rescan progress from.
        DataHolder.getInstance().getPreferences(getApplicationContext()).edit()
                .putBoolean("rescan_sms_complete", false)
                .putString("rescan_sms_progress", "")
                .apply();
    }

    private void scheduleProgressUpdate() {
        // Removing the pending poll first keeps at most one poll queued, even when called from
        // both onResume and a running poll.
        progressHandler.removeCallbacks(progressUpdateRunnable);
        progressHandler.postDelayed(progressUpdateRunnable, 500);
    }

    private void updateRescanProgressLine() {
        SharedPreferences sp = DataHolder.getInstance().getPreferences(getApplicationContext());
        // With no stored value the rescan counts as complete, so a fresh install shows no progress
        // line.
        boolean isComplete = sp.getBoolean("rescan_sms_complete", true);
        int progress = parseProgress(sp.getString("rescan_sms_progress", ""));
        // While incomplete, the line is updated and the next poll is queued, repeating every 500
        // ms until the flag turns true.
        if (!isComplete) {
            showRescanProgressLine(progress, "Rescanning past data...(" + progress + "%)");
            scheduleProgressUpdate();
            return;
        }
        // The completed state is shown only if the line is already visible, so opening the screen
        // when no rescan is running shows nothing.
        if (rescanProgressContainer.getVisibility() == View.VISIBLE) {
            showRescanProgressLine(100, "Rescan completed");
            // Shows 100% for 1.5 seconds before hiding; onPause cancels this hide along with any
            // poll.
            progressHandler.postDelayed(this::hideRescanProgressLine, 1500);
        }
    }

    // Clamps the stored progress to 0..100; invalid values count as 0.
    private int parseProgress(String progressValue) {
        if (TextUtils.isEmpty(progressValue)) {
            return 0;
        }
        try {
            int value = Integer.parseInt(progressValue);
            // "150" gives 100, "-5" gives 0 and "abc" gives 0 through the catch below.
            return value < 0 ? 0 : Math.min(value, 100);
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Used for the 0% start, each poll and the final 100%; each call makes the line visible again.
     */
    private void showRescanProgressLine(int progress, String text) {
        rescanProgressContainer.setVisibility(View.VISIBLE);
        rescanProgressBar.setProgress(progress);
        rescanProgressText.setText(text);
    }

    private void hideRescanProgressLine() {
        rescanProgressContainer.setVisibility(View.GONE);
    }

    private void showHowAutomationWorksDialog() {
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle("How automated tracking works")
                .setMessage("SMS - Ledgerly can track transactions and bills from SMS received from banks and service providers. SMS permission is required for this to work.\n\nBank app notifications - Ledgerly can track transactions and bills from notifications sent by bank apps. Notification access permission is required for this to work.\n\nEmail - You need to login using your Google account and then setup email forwarding from your laptop using the setup video.")
                .setPositiveButton("OK", null)
                .show();
    }
}
