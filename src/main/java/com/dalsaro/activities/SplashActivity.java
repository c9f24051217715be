/*
 * Runs the splash and first-launch flow. On a first launch it collects consent and SMS permission,
 * picks a currency from the stored country, then runs SetupDataBaseAsyncTask to have SetupDataBase
 * read and parse messages into the database off the main thread while a paging carousel and
 * progress bar play. On later launches it forwards the launch intent's extras to HomeActivity or
 * CustomPinActivity. Setup state lives in DataHolder preferences (isAppFirstLaunch,
 * isSetupRunning, enableClicked, activationDate), read and written in turn by onCreate, onResume,
 * onDestroy and the task. The task blocks on tControl until API callbacks resume it; failures lead
 * to delayed retries, or to a data wipe and app restart.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.appevents.AppEventsLogger;
import com.dalsaro.R;
import com.dalsaro.adapter.SplashScreenPagerAdapter;
import com.dalsaro.api.GetActivationDetail;
import com.dalsaro.api.GetMerchant;
import com.dalsaro.api.GetTemplate;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.firstlaunch.FirstLaunchRemainingWorker;
import com.dalsaro.firstlaunch.OneDayDelayWorker;
import com.dalsaro.firstlaunch.SetupDataBase;
import com.dalsaro.fragments.ConsentFragment;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.subscription.EntitlementAccess;
import com.dalsaro.util.Constants;
import com.dalsaro.util.ThemeUtils;
import com.dalsaro.util.ThreadControl;
import com.dalsaro.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implementing ResponseListener lets the API helpers created here (GetTemplate, GetMerchant,
 * GetActivationDetail) report back through onSuccess and onError. Of the Google API client
 * callbacks, only onConnected has a body, and it resumes tControl.
 */
public class SplashActivity extends AppCompatActivity implements ResponseListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code for the Play services error dialog. A result for it reaches onActivityResult's
     * non-102 branch, which marks permission as granted and re-runs onResume.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "SplashActivity";
    /**
     * Retry backoff starts at this step and grows linearly per failed attempt; see
     * getFirstLaunchApiRetryDelayMillis.
     */
    private static final long FIRST_LAUNCH_API_RETRY_INITIAL_DELAY_MILLIS = 5000L;
    /**
     * Upper bound on the retry delay, so the wait stops growing once a retry count reaches 6.
     */
    private static final long FIRST_LAUNCH_API_RETRY_MAX_DELAY_MILLIS = 30000L;
    /**
     * Custom permission dialog. It is created once by showXiaomiPermissionDialog, reused on later
     * calls, and dismissed in onDestroy if still showing.
     */
    private Dialog mDialog;
    /**
     * Counts returns from the app-details settings screen (request 102). While it is zero, a
     * settings click from the dialog also dismisses the dialog.
     */
    private int xiaomiDialogShownCount;
    /**
     * Gate read by onResume. Setup on a first launch, or the jump to the home screen on later
     * launches, only proceeds once this is true.
     */
    private boolean isPermissionGranted;
    /**
     * Request code for the first-launch READ_SMS/RECEIVE_SMS request made in checkSMSPermission.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_FIRST_LAUNCH = 123;
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 122;
    /**
     * Set true in onCreate. resetApp clears it so onResume does not open the home screen while a
     * reset and restart are in progress.
     */
    private boolean isLaunchHomeActivity;
    /**
     * Pause gate shared by the background setup thread, which pauses and waits on it, and by the
     * callbacks onSuccess and onConnected, which resume it.
     */
    public ThreadControl tControl = new ThreadControl();
    /**
     * Points to this activity from onCreate until onDestroy nulls it. onSuccess uses a null value
     * to detect a merchant response arriving after destruction.
     */
    private SplashActivity instance;
    /**
     * Drives carousel auto-paging. It is created in pageSwitcher and cancelled by RemindTask after
     * the last page or by the go button.
     */
    private Timer timer;
    /**
     * Seconds between automatic carousel page changes.
     */
    final int PAGER_SWIPE_SECONDS = 6;
    private ViewPager pager;
    private View pageIndicator0, pageIndicator1, pageIndicator2, pageIndicator3, pageIndicator4, pageIndicator5;
    /**
     * Current carousel page. It is updated by the page listener, advanced by RemindTask and
     * stepped back by one in onResume.
     */
    private int page = 0;
    /**
     * Number of onError calls so far. The value picks the reaction: a toast and reset for 1 to 3,
     * a dialog at 4, and a stop of the services above 4.
     */
    private int restartCounter = 0;
    /**
     * Consecutive template API failures, used as the retry count for backoff and reset to zero by
     * onSuccess(2).
     */
    private int templateApiRetryCounter = 0;
    /**
     * Consecutive merchant API failures, used like the template counter and reset by onSuccess(3).
     */
    private int merchantApiRetryCounter = 0;
    /**
     * Progress percentage, starting at 5. The progress thread reads and writes it through
     * getProgress and setProgress2.
     */
    private int progress = 5;
    private SplashScreenPagerAdapter adapter;
    private boolean isConnectedToInternet = false;
    /**
     * Internet alert built by showAlertDialog and kept so onPause can dismiss it.
     */
    private AlertDialog dialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AppEventsLogger fb_logger;
    /**
     * Set true by onPostExecute once setup finishes; the progress thread reads it through
     * isHasToUpdateProgress.
     */
    private boolean hasToUpdateProgress;
    private Button splashGoButton;
    private TextView progress_bar_title;
    private ProgressBar progress_bar;
    /**
     * Main-looper handler for delayed first-launch API retries. It is created lazily, and
     * onDestroy removes its pending callbacks.
     */
    private Handler firstLaunchApiRetryHandler;
    private LinearLayout view_pager_indicator_holder;
    /**
     * SetupDataBase from the running task. retryGetTemplate reuses it, or creates one if the task
     * has not set it yet.
     */
    private SetupDataBase firstLaunchSetupDataBase;

    /**
     * Wall-clock time at which onCreate finished its first-launch preference work.
     */
    public long startTimeInMillis;
    private GoogleApiClient mGoogleApiClient = null;
    private Location mLastLocation = null;
    Dialog dialogConsent = null, dialogConsentReconfirm = null;
    private boolean permissionScreen = false;
    InstallReferrerClient referrerClient;
    /**
     * The running setup task. stopAllServices cancels it during a reset or after repeated errors.
     */
    public SetupDataBaseAsyncTask setupDataBaseAsyncTask;


    /**
     * If READ_SMS is missing, asks for READ_SMS plus RECEIVE_SMS if that is also missing. The
     * result arrives in onRequestPermissionsResult under the first-launch code. If READ_SMS is
     * already held, the flag is set and the onResume logic runs at once.
     */
    private void checkSMSPermission() {

        if (!Utils.hasPermission(this, (android.Manifest.permission.READ_SMS))) {
            ArrayList<String> permissions = new ArrayList<String>();
            if (!Utils.hasPermission(this, (android.Manifest.permission.READ_SMS))) {
                permissions.add(android.Manifest.permission.READ_SMS);
            }
            if (!Utils.hasPermission(this, (android.Manifest.permission.RECEIVE_SMS))) {
                permissions.add(android.Manifest.permission.RECEIVE_SMS);
            }
            String[] newPermissions = new String[permissions.size()];
            permissions.toArray(newPermissions);
            if (permissions.size() > 0) {
                requestPermissions(newPermissions,
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_FIRST_LAUNCH);
            } else {
                isPermissionGranted = true;
                // Called directly so the setup-start checks in onResume run now with
                // isPermissionGranted true, without waiting for a real lifecycle resume.
                onResume();
            }
        } else {
            isPermissionGranted = true;
            onResume();
        }

    }

    /**
     * Shows the permission dialog with a positive action that opens this app's settings page
     * through onXiaomiSettingsClicked.
     */
    private void enableXiaomiPermission() {
        showXiaomiPermissionDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onXiaomiSettingsClicked(SplashActivity.this, dialog, id);
            }
        });
    }

    /**
     * The delay grows linearly with retryCount and is capped at the maximum. For example, count 1
     * gives 5000 ms, count 3 gives 15000 ms, and count 7 gives 35000 ms capped to 30000 ms. A
     * count of 0 would give no delay.
     */
    private long getFirstLaunchApiRetryDelayMillis(int retryCount) {
        long delay = FIRST_LAUNCH_API_RETRY_INITIAL_DELAY_MILLIS * retryCount;

        return Math.min(FIRST_LAUNCH_API_RETRY_MAX_DELAY_MILLIS, delay);
    }

    /**
     * Fetches install-referrer data only while utm_source is still empty, so it runs until one
     * referrer containing utm_source has been stored. Parsing happens in the asynchronous setup
     * callback, and all values go to DataHolder preferences.
     */
    private void getRefferalDetails() {
        String utm_source = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("utm_source", "");
        if (utm_source == null) {
            utm_source = "";
        }
        if (utm_source.isEmpty()) {
            try {
                referrerClient = InstallReferrerClient.newBuilder(SplashActivity.this).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(getApplicationContext()).edit();
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                try {
                                    ReferrerDetails response = referrerClient.getInstallReferrer();
                                    String referrerUrl = response.getInstallReferrer();
                                    editor.putString("referral_link", referrerUrl);
                                    // Splits the referrer query into key=value pairs. For example,
                                    // "utm_source=x&utm_medium=y" stores utm_source "x" and
                                    // utm_medium "y". A part such as "k=v=w" splits into three
                                    // pieces and is skipped, as is a bare "k".
                                    String[] parts = referrerUrl.split("&");
                                    for (String part : parts) {
                                        String[] subParts = part.split("=");
                                        if (subParts.length == 2) {
                                            try {
                                                // Keys are compared in lower case, but values are
                                                // stored as given; gclid is saved under the key
                                                // utm_gclid. Unknown keys are ignored.
                                                switch (subParts[0].toLowerCase()) {
                                                    case "utm_source":
                                                        editor.putString("utm_source", subParts[1]);
                                                        break;
                                                    case "utm_medium":
                                                        editor.putString("utm_medium", subParts[1]);
                                                        break;
                                                    case "utm_term":
                                                        editor.putString("utm_term", subParts[1]);
                                                        break;
                                                    case "utm_content":
                                                        editor.putString("utm_content", subParts[1]);
                                                        break;
                                                    case "utm_campaign":
                                                        editor.putString("utm_campaign", subParts[1]);
                                                        break;
                                                    case "gclid":
                                                        editor.putString("utm_gclid", subParts[1]);
                                                        break;
                                                }
                                            } catch (Exception e) {

                                                e.printStackTrace();
                                            }


                                        }
                                    }
                                } catch (Exception e) {
                                }
                                referrerClient.endConnection();
                                break;
                            default:
                                // Any non-OK setup response is recorded as "error:" plus the code,
                                // e.g. "error:2", in referral_link. utm_source stays empty, so the
                                // lookup is tried again on a later call.
                                editor.putString("referral_link", "error:" + responseCode);
                                break;
                        }
                        // A single synchronous commit writes the link and all the parsed utm
                        // fields together.
                        editor.commit();
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {

                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Applies the default theme and cancels the carousel timer so no page change fires after
     * leaving. It records the stored currency and country as analytics user properties, then opens
     * the home screen and finishes.
     */
    private void onGoButtonClicked(View view) {
        try {
            ThemeUtils.applyTheme("default", this);
        } catch (Exception e) {

        }
        if (timer != null) {
            timer.cancel();
        }
        mFirebaseAnalytics.logEvent("goButtonClicked", null);
        mFirebaseAnalytics.setUserProperty("currency", DataHolder.getInstance().getPreferences(getApplicationContext()).getString("currency", ""));
        mFirebaseAnalytics.setUserProperty("country", DataHolder.getInstance().getPreferences(getApplicationContext()).getString("country", ""));
        startHomeActivity();
    }

    private void showInternetToast() {
        Utils.showToast(SplashActivity.this, "Couldn't connect to Internet");
    }

    /**
     * Runs from a delayed handler post, so it first drops the retry if the activity is finishing
     * or destroyed, or if setup has already cleared the first-launch flag. Method 2 retries
     * templates and method 3 retries merchants; other values do nothing.
     */
    private void handleFirstLaunchApiError(int method) {
        if (isFinishing() || isDestroyed() || !isAppFirstLaunch()) {
            return;
        }
        if (method == 2) {
            retryGetTemplate();
        } else if (method == 3) {
            retryGetMerchant();
        }
    }

    /**
     * Sets both the bar and its label. For example, progress 40 shows "Preparing expense reports
     * from SMS...40%". It touches views, so it must run on the UI thread; runOnMainScreen wraps it
     * for other threads.
     */
    private void updateMainScreenProgress(int progress) {
        progress_bar.setProgress(progress);
        progress_bar.invalidate();
        progress_bar_title.setText("Preparing expense reports from SMS..." + progress + "%");
        progress_bar_title.invalidate();

    }

    /**
     * Positive action of the internet alert: opens system settings in a new task and closes the
     * dialog.
     */
    private void openSettingsFromAlert(DialogInterface dialog, int id) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Negative action of the internet alert: closes the splash screen.
     */
    private void finishOnAlertClick(DialogInterface dialog, int id) {
        SplashActivity.this.finish();
    }

    // Static entry points for SplashClickListener, SplashDialogClickListener, SplashRunnable and
    // WindowInsetsPaddingListener.
    static void onGoButtonClicked(SplashActivity a, View v) { a.onGoButtonClicked(v); }
    static void onXiaomiDoneClicked(SplashActivity a, View v) { a.onXiaomiDoneClicked(v); }
    static void onXiaomiEnableClicked(SplashActivity a, View v) { a.onXiaomiEnableClicked(v); }
    static void openSettingsFromAlert(SplashActivity a, DialogInterface d, int id) { a.openSettingsFromAlert(d, id); }
    static void finishOnAlertClick(SplashActivity a, DialogInterface d, int id) { a.finishOnAlertClick(d, id); }
    static void requestSmsPermissionFromDialog(SplashActivity a, DialogInterface d, int id) { a.requestSmsPermissionFromDialog(d, id); }
    static void updateMainScreenProgress(SplashActivity a, int progress) { a.updateMainScreenProgress(progress); }
    // Same as SetupDataBaseAsyncTask.onProgressUpdate: shows the value on the progress bar.
    static void applyProgress(SplashActivity a, int progress) { a.progress_bar.setProgress(progress); }

    // Static entry points for the progress thread SplashProgressThread.
    static ProgressBar getProgressBar(SplashActivity a) { return a.progress_bar; }
    static TextView getProgressBarTitle(SplashActivity a) { return a.progress_bar_title; }
    static ViewPager getPager(SplashActivity a) { return a.pager; }
    static Button getSplashGoButton(SplashActivity a) { return a.splashGoButton; }
    static FirebaseAnalytics getFirebaseAnalytics(SplashActivity a) { return a.mFirebaseAnalytics; }
    static int getProgress(SplashActivity a) { return a.progress; }
    static void setProgress2(SplashActivity a, int progress) { a.progress = progress; }
    static boolean isHasToUpdateProgress(SplashActivity a) { return a.hasToUpdateProgress; }
    static void triggerRunOnMainScreen(SplashActivity a, int progress) { a.runOnMainScreen(progress); }
    // ActionRunnable kind 16: shows the setup progress bar and its title at the current progress.
    static void refreshSyncReticleState(SplashActivity a) { a.updateMainScreenProgress(a.progress); }

    /**
     * Opens this app's details page in system settings with request code 102. The dialog is
     * dismissed only while no return from settings has been counted yet; after that it stays up.
     */
    static void onXiaomiSettingsClicked(SplashActivity a, DialogInterface dialog, int id) {
        if (a.xiaomiDialogShownCount == 0) {
            dialog.dismiss();
        }
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", a.getPackageName(), null);
        i.setData(uri);
        a.startActivityForResult(i, 102);
    }

    /**
     * Pads the indicator row by the status bar height and the progress area by the navigation bar
     * height, so content clears the system bars while the background reaches the edges. It starts
     * from the paddings captured once in onCreate, so repeated inset passes do not add up. For
     * example, 16 px original top padding plus a 24 px bar gives 40 px.
     */
    static WindowInsetsCompat applyWindowInsets(SplashActivity a, int topPaddingNew, LinearLayout progressBarHolder, int bottomPaddingNew, View v, WindowInsetsCompat insets) {
        Insets insets1 = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // --- make background look to edges ---
        a.view_pager_indicator_holder.setPadding(
                a.view_pager_indicator_holder.getPaddingLeft(),
                topPaddingNew + insets1.top,
                a.view_pager_indicator_holder.getPaddingRight(),
                a.view_pager_indicator_holder.getPaddingBottom()
        );
        progressBarHolder.setPadding(
                progressBarHolder.getPaddingLeft(),
                progressBarHolder.getPaddingTop(),
                progressBarHolder.getPaddingRight(),
                bottomPaddingNew + insets1.bottom
        );


        // Returned unconsumed, so child views still receive the same insets.
        return insets;
    }

    /**
     * Done action of the permission dialog. It commits isSetupRunning true and clears
     * enableClicked before starting setup. The running flag makes later onResume calls skip
     * starting setup again, and the cleared flag keeps onDestroy from treating a later destroy as
     * an interrupted settings visit.
     */
    private void onXiaomiDoneClicked(View view) {
        mDialog.dismiss();
        SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(SplashActivity.this).edit();
        editor.putBoolean("isSetupRunning", true);
        editor.putBoolean("enableClicked", false);
        editor.commit();
        executeIfConnected();
        if (pager != null) {
            pager.setCurrentItem(0);
        }
    }

    /**
     * Enable action: opens the app details page and records enableClicked. When the dialog is
     * shown again the Done button then appears, and onDestroy checks the same flag to decide on a
     * restart.
     */
    private void onXiaomiEnableClicked(View view) {
        Intent xiaomi = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        xiaomi.setData(uri);
        startActivityForResult(xiaomi, 102);
        SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(SplashActivity.this).edit();
        editor.putBoolean("enableClicked", true);
        editor.commit();
    }

    /**
     * Runs from doInBackground on a worker thread. It reuses the stored device id, or reads
     * ANDROID_ID and saves it, then starts the activation lookup with this activity as listener.
     * Any exception is swallowed so setup continues.
     */
    private void queryProductFromPlayStore() {

        try {
            Context context = getApplicationContext();

            deviceId = DataHolder.getInstance().getPreferences(context).getString("device id", "");
            if (deviceId == null) {
                deviceId = "";
            }
            if (deviceId.isEmpty()) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                DataHolder.getInstance().getPreferences(context).edit().putString("device id", deviceId).commit();
            }
            GetActivationDetail getActivationDetail = new GetActivationDetail(SplashActivity.this, this);
            getActivationDetail.prepareApiRequest(deviceId, false);
        } catch (Exception e) {

        }
    }

    /**
     * OK action of the SMS explanation dialog. It asks for READ_SMS again under code 106, which
     * onRequestPermissionsResult handles by continuing in either case.
     */
    private void requestSmsPermissionFromDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
        ActivityCompat.requestPermissions(SplashActivity.this, new String[]{
                android.Manifest.permission.READ_SMS}, 106);
    }

    /**
     * On a first launch it undoes a partial setup: it stops the task, clears setup preferences,
     * empties every table and reports the wipe. It returns false, without wiping anything, when
     * Utils.repairFirstLaunchStateIfUserDataExists reports true; callers then go home instead of
     * restarting. Otherwise it reports the restart, finishes when result is true, and returns
     * true.
     */
    private boolean resetSetup(boolean result) {

        if (isAppFirstLaunch()) {
            // This check comes before any deletion, so a repaired state never reaches
            // clearAllTableData.
            if (Utils.repairFirstLaunchStateIfUserDataExists(this, "Splash resetSetup")) {
                return false;
            }
            stopAllServices();
            EntitlementAccess.clearSetupPreferences(SplashActivity.this);
            DatabaseManager.getDataBaseManager(SplashActivity.this).getDatabaseHelper().clearAllTableData();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(SplashActivity.this, null);
            updateServerFlags.prepareApiRequest("Exception SA RS: " + result);
        }
        try {
            if (result) {
                new UpdateServerFlags(SplashActivity.this, null).prepareApiRequest("Restart Setup 2");
            } else {
                new UpdateServerFlags(SplashActivity.this, null).prepareApiRequest("Restart Setup 3");

            }
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION 8: " + e.toString());
        }
        if (result) {
            finish();
        }
        return true;
    }

    /**
     * Resends the misc merchant list with this activity as listener. Success then arrives in
     * onSuccess(3), which resumes the waiting setup thread, and failure arrives in
     * onFirstLaunchSetupApiError(3).
     */
    private void retryGetMerchant() {
        try {
            DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(getApplicationContext());
            GetMerchant getMerchant = new GetMerchant(SplashActivity.this, SplashActivity.this, true);
            getMerchant.prepareApiRequest(dataBaseManager.getMiscMerChantList(), "ParseSMS Retry");
        } catch (Exception e) {
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION FL merchant retry: " + e.toString());
        }
    }

    /**
     * Resends the template request built from the senders in temp SMS. It creates a SetupDataBase
     * if the task has not yet stored one.
     */
    private void retryGetTemplate() {
        try {
            if (firstLaunchSetupDataBase == null) {
                firstLaunchSetupDataBase = new SetupDataBase(SplashActivity.this, SplashActivity.this);
            }
            GetTemplate getTemplate = new GetTemplate(SplashActivity.this, SplashActivity.this);
            getTemplate.prepareApiRequest(firstLaunchSetupDataBase.fetchSenderFromTempSms());
        } catch (Exception e) {
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION FL template retry: " + e.toString());
        }
    }

    /**
     * Lets background code update the progress views by posting the update to the UI thread.
     */
    private void runOnMainScreen(int progress) {
        runOnUiThread(() -> updateMainScreenProgress(progress));
    }

    /**
     * cancel(true) interrupts the worker thread. doInBackground catches InterruptedException from
     * its waits and returns once isCancelled is true.
     */
    private void stopAllServices() {
        try {
            if (setupDataBaseAsyncTask != null)
                setupDataBaseAsyncTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION 10: " + e.toString());
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. For user-resolvable errors it shows the
     * resolution dialog. onCreate uses the answer only to choose which start event to log; setup
     * continues either way.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                try {
                    googleAPI.getErrorDialog(this, result,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } catch (Exception e) {
                    return false;
                }
            } else {
                Log.i(TAG, "This device is not supported.");

            }
            return false;
        }
        return true;
    }

    /**
     * True until setup writes false, because a missing preference defaults to true.
     */
    public boolean isAppFirstLaunch() {
        return DataHolder.getInstance().getPreferences(SplashActivity.this).getBoolean("isAppFirstLaunch", true);
    }

    /**
     * Shows the explanation with a single OK button, which runs requestSmsPermissionFromDialog.
     */
    public void dialogSMSPermission(String message) {
        Utils.showMessageOnlyOK(SplashActivity.this, message, "Automated Expense Tracking", "Ok",
                this::requestSmsPermissionFromDialog);
    }

    /**
     * Builds the location API client at most once; synchronized so concurrent callers cannot
     * create two.
     */
    public synchronized void buildGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
    }

    /**
     * Starts setup in a fixed order: carousel paging, the status bar colour for page 0, the
     * background task, then the progress thread. Callers commit isSetupRunning before calling it,
     * so onResume will not start a second task.
     */
    public void executeIfConnected() {
        mFirebaseAnalytics.logEvent("executeIfConnected", null);
        pageSwitcher(PAGER_SWIPE_SECONDS);
        pager.setCurrentItem(0);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.seagreen));
        setupDataBaseAsyncTask = new SetupDataBaseAsyncTask();
        setupDataBaseAsyncTask.execute();
        // Max 100, so progress values act as percentages for the bar and the label text.
        progress_bar.setMax(100);
        // Start time, from which the progress thread reports a slow first launch.
        final long start = System.currentTimeMillis();

        // Advances the setup progress bar and shows the go button once setup completes.
        new SplashProgressThread(this, start).start();

    }

    /**
     * Shows a fragment in the container and adds it to the back stack under its tag. If a fragment
     * with that tag already exists, popBackStack with flag 0 pops the entries above it and keeps
     * the tagged one on top. An IllegalStateException, such as a commit after state is saved, is
     * reported rather than thrown.
     */
    public void letsHaveSomeTransactions(int container, Fragment fragment, String fragment_tag) {
        try {
            if (getSupportFragmentManager().findFragmentByTag(fragment_tag) == null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.pull_in_right, R.anim.pull_out_left);

                fragmentTransaction.replace(container, fragment, fragment_tag);
                fragmentTransaction.addToBackStack(fragment_tag);
                fragmentTransaction.commit();
            } else {
                getSupportFragmentManager().popBackStack(fragment_tag,
                        0);
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION 21 SA: " + ex.toString());
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION 2s SA: " + e.toString());
        }
    }

    /**
     * Request 102 is the return from the app-details page: the visit is counted and the flag set,
     * and the normal lifecycle resume that follows runs the onResume logic. Any other code sets
     * the flag and calls onResume directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            xiaomiDialogShownCount++;
            isPermissionGranted = true;
        } else {
            isPermissionGranted = true;
            onResume();
        }
    }

    /**
     * During first-launch consent, one back-stack entry means the consent fragment is on top.
     * Backing out of it with consent restores the carousel and continues with SMS permission or
     * the no-SMS path; without consent the activity finishes. Deeper back presses are reported and
     * set splashBackPressed, which keeps onDestroy from restarting setup.
     */
    @Override
    public void onBackPressed() {
        try {
            if (isAppFirstLaunch()) {

                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    if (DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isConsetGiven", false)
                            || DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isConsetGivenWithoutSMS", false)) {

                        // Consent exists, so the carousel is attached and its indicators and
                        // status bar colour are restored before the fragment is popped.
                        pageIndicator0.setVisibility(View.VISIBLE);
                        pageIndicator1.setVisibility(View.VISIBLE);
                        pageIndicator2.setVisibility(View.VISIBLE);
                        pageIndicator3.setVisibility(View.VISIBLE);
                        pager.setAdapter(adapter);
                        pager.setPageTransformer(true, new FadePageTransformer());
                        Window window = getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.seagreen));


                    }

                    if (DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isConsetGiven", false)) {
                        checkSMSPermission();
                    } else if (DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isConsetGivenWithoutSMS", false)) {
                        isPermissionGranted = true;

                        // Without SMS access there is nothing to parse, so the go button is shown
                        // straight away and onResume starts the setup that skips SMS reading.
                        splashGoButton.setVisibility(View.VISIBLE);
                        onResume();
                    } else {
                        finish();
                    }
                } else {
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(this, null);
                    updateServerFlags.prepareApiRequest("Back Pressed");
                    DataHolder.getInstance().getPreferences(this).edit().putBoolean("splashBackPressed", true).commit();
                }
            }
            // Runs in every path without an exception, including after finish(), so the fragment
            // back stack is still popped.
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION 3: " + e.toString());
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Resumes the setup thread's pause gate.
     */
    @Override
    public void onConnected(Bundle bundle) {
        tControl.resume();
    }

    private String deviceId = "";

    /**
     * On a first launch it reports the start, resets any earlier unfinished attempt, and writes
     * fresh setup timestamps before building the UI. The consent fragment or the permission check
     * then follows. On later launches it only sets the permission flag, so onResume forwards to
     * the home or PIN screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(SplashActivity.this);
        try {
            fb_logger = AppEventsLogger.newLogger(this);
        } catch (Exception e) {

        }

        // Runs before the isAppFirstLaunch checks below, so they see any state this repair writes.
        Utils.repairFirstLaunchStateIfUserDataExists(this, "Splash onCreate");

        if (isAppFirstLaunch()) {

            if (checkPlayServices()) {
                new UpdateServerFlags(this, null).prepareApiRequest("SETUP_STARTED");
                mFirebaseAnalytics.logEvent("setupStarted", null);
            } else {
                new UpdateServerFlags(this, null).prepareApiRequest("SETUP_STARTED googleplay missing");
                mFirebaseAnalytics.logEvent("gplayMissing", null);
            }

            //trigger for resetSetup


            boolean isEnableClicked = false;

            // A nonzero activationDate means an earlier setup attempt already ran this block,
            // since it is written below on every first-launch start.
            long activationDate = DataHolder.getInstance().getPreferences(SplashActivity.this).getLong("activationDate", 0);
            if (activationDate != 0) {
                // enableClicked is read before resetSetup and clearSetupPreferences erase it, then
                // restored, so an in-progress settings visit survives the reset.
                isEnableClicked = DataHolder.getInstance().getPreferences(SplashActivity.this).getBoolean("enableClicked", false);
                // False means user data was found and the state repaired; the app goes home
                // instead of repeating setup.
                if (!resetSetup(false)) {
                    startHomeActivity();
                    return;
                }
            }

            SharedPreferences settings = DataHolder.getInstance().getPreferences(getApplicationContext());

            // Cleared preferences are followed at once by new activation, refresh and install
            // timestamps, all written in one commit.
            EntitlementAccess.clearSetupPreferences(SplashActivity.this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("enableClicked", isEnableClicked);
            editor.putLong("activationDate", System.currentTimeMillis());
            editor.putLong("lastRefreshTime", System.currentTimeMillis());
            editor.putLong("last_home_refresh_time", System.currentTimeMillis());
            editor.putLong("installTime", System.currentTimeMillis());
            editor.commit();
            EntitlementAccess.applyLocalTrialAuthorisation(SplashActivity.this, true);


        }


        startTimeInMillis = System.currentTimeMillis();

        setContentView(R.layout.activity_splash);

        view_pager_indicator_holder = findViewById(R.id.view_pager_indicator_holder);
        LinearLayout progressBarHolder = findViewById(R.id.progress_bar_holder);
        View toolbar = findViewById(android.R.id.content);
        // Original paddings are captured before the inset listener is attached, because
        // applyWindowInsets adds the bar sizes to these fixed bases each time.
        final int topPaddingNew = view_pager_indicator_holder.getPaddingTop();
        final int bottomPaddingNew = progressBarHolder.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyWindowInsets(this, topPaddingNew, progressBarHolder, bottomPaddingNew, v, insets));


        // Allows onResume to open the home screen; resetApp turns it off.
        isLaunchHomeActivity = true;
        instance = this;
        progress_bar = findViewById(R.id.progress_bar);
        // Tints the bar's indeterminate drawable white.
        progress_bar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progress_bar_title = findViewById(R.id.progress_bar_title);

        FragmentManager fm = getSupportFragmentManager();
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.AppIntroBGColorOne));
        }

        pageIndicator0 = findViewById(R.id.page_indicator_one);
        pageIndicator1 = findViewById(R.id.page_indicator_two);
        pageIndicator2 = findViewById(R.id.page_indicator_three);
        pageIndicator3 = findViewById(R.id.page_indicator_four);
        splashGoButton = findViewById(R.id.splash_go_button);
        // The go button stays hidden until setup finishes or setup without SMS is chosen.
        splashGoButton.setVisibility(View.GONE);
        splashGoButton.setOnClickListener(this::onGoButtonClicked);

        if (isAppFirstLaunch()) {

            SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(getApplicationContext()).edit();

            try {
                String storedDeviceId = DataHolder.getInstance().getPreferences(this).getString("device id", "");
                if (storedDeviceId == null) {
                    storedDeviceId = "";
                }
                if (storedDeviceId.isEmpty()) {

                    // Stores ANDROID_ID only when no device id is saved yet; it commits along with
                    // the currency below.
                    editor.putString("device id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                }

            } catch (Exception e) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
                updateServerFlags.prepareApiRequest("EXCEPTION 1: " + e.toString());
            }


            // INR is a provisional currency. onResume replaces it from the stored country before
            // setup starts.
            editor.putString("currency", "INR");
            editor.commit();

            // Kept in a field; onBackPressed attaches it to the pager after consent.
            adapter = new SplashScreenPagerAdapter(fm);

            pager = (ViewPager) findViewById(R.id.splash_view_pager);

            // Keeps page in step with the visible page, recolours the four dots, and changes the
            // status bar colour per page. Positions above 3 change neither.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    page = position;
                    // Once setup has shown the go button, any page change restyles it white and
                    // hides the progress label.
                    if (splashGoButton.getVisibility() == View.VISIBLE) {
                        splashGoButton.setBackgroundColor(Color.WHITE);
                        splashGoButton.setTextColor(ContextCompat.getColor(SplashActivity.this, R.color.ColorPrimary));
                        progress_bar_title.setVisibility(View.GONE);
                    }
                    switch (position) {
                        case 0:
                            pageIndicator0.setBackgroundResource(R.drawable.dot_selected);
                            pageIndicator1.setBackgroundResource(R.drawable.dot_selected_light_grey);
                            pageIndicator2.setBackgroundResource(R.drawable.dot_selected_light_grey);
                            pageIndicator3.setBackgroundResource(R.drawable.dot_selected_light_grey);
                            {
                                Window window = getWindow();
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.setStatusBarColor(ContextCompat.getColor(SplashActivity.this, R.color.seagreen));
                            }
                            break;
                        case 1:
                            pageIndicator0.setBackgroundResource(R.drawable.dot_selected_light_grey);
                            pageIndicator1.setBackgroundResource(R.drawable.dot_selected);
                            pageIndicator2.setBackgroundResource(R.drawable.dot_selected_light_grey);
                            pageIndicator3.setBackgroundResource(R.drawable.dot_selected_light_grey);
                            {
                                Window window = getWindow();
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.setStatusBarColor(ContextCompat.getColor(SplashActivity.this, R.color.AppIntroBGColorOne));
                            }
                            break;
                        case 2:
                            pageIndicator0.setBackgroundResource(R.drawable.dot_unselected);
                            pageIndicator1.setBackgroundResource(R.drawable.dot_unselected);
                            pageIndicator2.setBackgroundResource(R.drawable.dot_selected);
                            pageIndicator3.setBackgroundResource(R.drawable.dot_unselected);
                            {
                                Window window = getWindow();
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.setStatusBarColor(ContextCompat.getColor(SplashActivity.this, R.color.CategoryColorOffice));
                            }
                            break;
                        case 3:
                            pageIndicator0.setBackgroundResource(R.drawable.dot_unselected);
                            pageIndicator1.setBackgroundResource(R.drawable.dot_unselected);
                            pageIndicator2.setBackgroundResource(R.drawable.dot_unselected);
                            pageIndicator3.setBackgroundResource(R.drawable.dot_selected);
                            {
                                Window window = getWindow();
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.setStatusBarColor(ContextCompat.getColor(SplashActivity.this, R.color.AppIntroBGColorOne));
                            }
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            //check if consent is given and valid
            if (DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isConsetGiven", false)
                    || DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isConsetGivenWithoutSMS", false)) {


                // With consent already given, whether with or without SMS, the permission check
                // continues setup. Otherwise the consent fragment is shown first.
                checkSMSPermission();
            } else {
                letsHaveSomeTransactions(R.id.fragmentContainer, new ConsentFragment(), "consent_fragment");
                mFirebaseAnalytics.logEvent("welcome1", null);
            }
            // Referrer data is fetched in parallel with consent and setup and stored only in
            // preferences.
            getRefferalDetails();

        } else {

            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("showExpiredSubsMsg", true).commit();

            // A later launch needs no permission step, so the next onResume can go straight to the
            // home or PIN screen.
            isPermissionGranted = true;
        }
    }


    /**
     * Cancels pending retries, then decides whether this destroy interrupted setup. That case is
     * when the user had tapped Enable, setup was running, the exit was not a back press, and no
     * first-launch tracking was stored. If so, it resets setup and restarts the app. Reset-related
     * preferences are cleared afterwards in every branch.
     */
    @Override
    public void onDestroy() {
        // Removes delayed retries so none fires against a destroyed activity.
        if (firstLaunchApiRetryHandler != null) {
            firstLaunchApiRetryHandler.removeCallbacksAndMessages(null);
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Read before the next lines clear it, because the restart decision below needs the value
        // from before the clear.
        boolean isEnableClicked = DataHolder.getInstance().getPreferences(SplashActivity.this).getBoolean("enableClicked", false);
        SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(SplashActivity.this).edit();
        editor.putBoolean("enableClicked", false);
        editor.putLong("lastAppOpenTime", System.currentTimeMillis());
        editor.commit();
        boolean isSetupRunning = DataHolder.getInstance().getPreferences(SplashActivity.this).getBoolean("isSetupRunning", false);
        boolean backPressed = DataHolder.getInstance().getPreferences(SplashActivity.this).getBoolean("splashBackPressed", false);
        String firstLaunchTracking = DataHolder.getInstance().getPreferences(SplashActivity.this).getString("first_launch_tracking", "");
        boolean hasFirstLaunchTracking = firstLaunchTracking != null && !firstLaunchTracking.isEmpty();
        UpdateServerFlags updateServerFlags = new UpdateServerFlags(this, null);
        updateServerFlags.prepareApiRequest("SPLASH DESTROYED isFinishing " + isFinishing() + " bkPressed " + backPressed);

        // Example: Enable was tapped, isSetupRunning is true, there was no back press and
        // first_launch_tracking is empty, so the branch resets and restarts. If tracking is
        // present, the destroy is only reported.
        if (isEnableClicked && isSetupRunning && !backPressed && !hasFirstLaunchTracking) {

            // Cleared before the reset so a merchant response arriving late takes the reset path
            // in onSuccess instead of resuming the thread.
            instance = null;
            // When resetSetup returns false because user data exists, the activity is simply
            // destroyed with no restart.
            if (resetSetup(false)) {
                resetApp();
                Utils.showToast(SplashActivity.this, "Setup not completed, trying again...");
                // super.onDestroy runs before restartApp in this branch, and in each other branch,
                // so the lifecycle call is never skipped.
                super.onDestroy();
                Utils.restartApp(SplashActivity.this, "Splash ondestroy");
            } else {
                super.onDestroy();
            }
        } else {
            if (isEnableClicked && isSetupRunning && hasFirstLaunchTracking) {
                UpdateServerFlags finalUpdateServerFlags = new UpdateServerFlags(this, null);
                finalUpdateServerFlags.prepareApiRequest("Xiaomi destroy ignored after FL work: " + firstLaunchTracking);
            }
            super.onDestroy();
        }

        // Clears the back-press marker so the next splash instance starts with it false.
        DataHolder.getInstance().getPreferences(SplashActivity.this).edit().putBoolean("splashBackPressed", false).commit();
        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("categoryScreenBudgetMode", false).apply();
        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("selecteExistingCategory", "").commit();
    }

    /**
     * Escalates by call count. Calls 1 to 3 show a toast, and on a first launch reset setup and
     * restart the app, or go home if data was repaired. Call 4 shows an internet dialog whose text
     * depends on whether a connection exists now. Calls from 5 on stop the setup task and only
     * report.
     */
    @Override
    public void onError(String message) {
        SplashActivity.this.restartCounter += 1;
        // Exactly the fourth failure shows the dialog once, checking connectivity again to pick
        // between the intermittent and the offline message.
        if (SplashActivity.this.restartCounter == 4) {
            isConnectedToInternet = Utils.isInternetAvailable(SplashActivity.this);
            if (isConnectedToInternet) {
                showAlertDialog(SplashActivity.this.getResources().getString(R.string.internet_settings_title), SplashActivity.this.getResources().getString(R.string.internet_settings_intermittent_message));
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(this, null);
                updateServerFlags.prepareApiRequest("Restart Setup internet dialog 1: " + message);
            } else {
                showAlertDialog(SplashActivity.this.getResources().getString(R.string.internet_settings_title), SplashActivity.this.getResources().getString(R.string.internet_settings_message));
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(this, null);
                updateServerFlags.prepareApiRequest("Restart Setup internet dialog 2: " + message);

            }
        } else if (SplashActivity.this.restartCounter > 4) {
            stopAllServices();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(SplashActivity.this, null);
            updateServerFlags.prepareApiRequest("Restart Setup internet failure , closing..: " + message);
        } else {
            // The toast is posted to the UI thread.
            SplashActivity.this.runOnUiThread(this::showInternetToast);
            if (isAppFirstLaunch()) {
                try {
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(this, null);
                    updateServerFlags.prepareApiRequest("Restart Setup " + message);
                } catch (Exception e) {
                    e.printStackTrace();
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
                    updateServerFlags.prepareApiRequest("EXCEPTION 7: " + e.toString());
                }
                // true: reset done, so home launch is blocked and the app restarts. false: user
                // data was repaired, so the app goes straight home.
                if (resetSetup(false)) {

                    resetApp();
                    Utils.restartApp(SplashActivity.this, "Splash onError");
                } else {
                    startHomeActivity();
                }

            }
        }
    }

    /**
     * Called for setup API failures. Outside a first launch, or for methods other than 2
     * (template) and 3 (merchant), it defers to onError. Otherwise it bumps that method's counter
     * and schedules a retry on the main thread after a growing delay; for example, the third
     * template failure retries after 15000 ms. onSuccess resets the counter.
     */
    public void onFirstLaunchSetupApiError(int method, String message) {
        if (!isAppFirstLaunch()) {
            onError(message);
            return;
        }

        int retryCount;
        if (method == 2) {
            templateApiRetryCounter += 1;
            retryCount = templateApiRetryCounter;
        } else if (method == 3) {
            merchantApiRetryCounter += 1;
            retryCount = merchantApiRetryCounter;
        } else {
            onError(message);
            return;
        }

        long retryDelayMillis = getFirstLaunchApiRetryDelayMillis(retryCount);
        try {
            new UpdateServerFlags(this, null).prepareApiRequest("Restart Setup retry stage:" + method
                    + " count:" + retryCount + " msg:" + message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (firstLaunchApiRetryHandler == null) {
            firstLaunchApiRetryHandler = new Handler(Looper.getMainLooper());
        }
        // The retry runs later on the main looper; handleFirstLaunchApiError checks the activity
        // and setup state again at that time.
        firstLaunchApiRetryHandler.postDelayed(() -> handleFirstLaunchApiError(method), retryDelayMillis);
    }

    /**
     * Dismisses the internet alert so its window does not outlive the visible activity, and
     * reports the pause during a first launch.
     */
    @Override
    public void onPause() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (isAppFirstLaunch()) {
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(SplashActivity.this, null);
            updateServerFlags.prepareApiRequest("Paused");
        }
        super.onPause();
    }

    /**
     * For the first-launch request, granted READ_SMS records stage "1". A permanent denial, where
     * no rationale is offered, continues without SMS at stage "2". A plain denial shows an
     * explanation whose OK asks again under 106. Every branch except the plain denial sets
     * isPermissionGranted; the actual setup start is left to onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS_FIRST_LAUNCH: {
                if (Utils.hasPermission(this, (android.Manifest.permission.READ_SMS))) {
                    mFirebaseAnalytics.logEvent("smsPrmsnGiven", null);
                    mFirebaseAnalytics.setUserProperty("sms_permission", "given");
                    isPermissionGranted = true;
                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("smsPermissionStage.csv", "1").commit();
                } else {
                    // After a denial, shouldShowRequestPermissionRationale returns false when the
                    // user chose not to be asked again, so setup goes ahead without SMS instead of
                    // asking again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, android.Manifest.permission.READ_SMS)) {

                        mFirebaseAnalytics.logEvent("smsPrmsnDenied2", null);

                        isPermissionGranted = true;
                        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("smsPermissionStage.csv", "2").commit();

                    } else {

                        mFirebaseAnalytics.logEvent("smsPrmsnDenied1", null);
                        boolean syncState = DataHolder.getInstance().getPreferences(SplashActivity.this).getBoolean("prefSyncState", false);
                        // Four message texts, chosen by the device check and by whether
                        // prefSyncState is on.
                        dialogSMSPermission(Utils.isXiaomiDevice() ? syncState ? "Please grant 'Read SMS' and 'Service SMS' permissions to Ledgerly so it can prepare your expense reports automatically.\n\nLedgerly Private Mode is already turned ON and your SMS text / transaction data will never be sent to Ledgerly servers."
                                : "Please grant 'Read SMS' and 'Service SMS' permissions to Ledgerly so it can prepare your expense reports automatically.\n\nFor privacy of your data, you can turn on Private Mode from app settings to ensure your SMS text and transaction data is never sent to Ledgerly servers."
                                : syncState ? "Please grant 'Read SMS' permission to Ledgerly so it can prepare your expense reports automatically.\n\nLedgerly Private Mode is already turned ON and your SMS text / transaction data will never be sent to Ledgerly servers." : "Please grant 'Read SMS' permission to Ledgerly so it can prepare your expense reports automatically.\n\nFor privacy of your data, you can turn on Private Mode from app settings to ensure your SMS text and transaction data is never sent to Ledgerly servers."

                        );


                    }
                }
                return;
            }
            // Requests under this code continue setup without checking the result.
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                isPermissionGranted = true;

                return;

            }

            // Second request from the explanation dialog. Setup continues whether or not READ_SMS
            // was granted; only the analytics and the stage value depend on it.
            case 106: {
                if (Utils.hasPermission(this, (android.Manifest.permission.READ_SMS))) {

                    mFirebaseAnalytics.logEvent("smsPrmsnGiven2", null);
                    mFirebaseAnalytics.setUserProperty("sms_permission", "given");
                    DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("smsPermissionStage.csv", "2").commit();

                }
                isPermissionGranted = true;

                return;

            }

            case 107: {

                isPermissionGranted = true;

                return;

            }

            default: {

                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
    }

    /**
     * On a first launch with consent it steps the carousel back one page. If setup is not running
     * and permission is settled, it sets the currency from the country and starts setup, or first
     * shows the settings dialog on matching devices. On later launches it refreshes referrer data
     * and opens the PIN or home screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        isConnectedToInternet = Utils.isInternetAvailable(SplashActivity.this);
        if (isAppFirstLaunch()) {
            if (DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isConsetGiven", false)
                    || DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isConsetGivenWithoutSMS", false)) {
                // Steps back one page, e.g. from 3 to 2, so the carousel does not run ahead after
                // returning from another screen.
                if (page >= 1) {
                    page = page - 1;
                    pager.setCurrentItem(page);
                }
                SharedPreferences settings = DataHolder.getInstance().getPreferences(getApplicationContext());
                boolean isSetupRunning = settings.getBoolean("isSetupRunning", false);

                // Stops a second setup from starting when the activity resumes while setup is
                // already running.
                if (!isSetupRunning) {

                    if (isPermissionGranted) {

                        {
                            String country_code = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("country", "in");
                            SharedPreferences.Editor sEdit = settings.edit();
                            String currencyStr;

                            // Fills in activationDate if it was never written, so the later
                            // ten-minute comparison in onPostExecute has a start time.
                            long activationDate = DataHolder.getInstance().getPreferences(getApplicationContext()).getLong("activationDate", 0);
                            if (activationDate == 0) {
                                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putLong("activationDate", System.currentTimeMillis()).commit();
                            }
                            if (country_code == null) {
                                country_code = "";
                            }
                            String country_code_Caps = country_code.toUpperCase();

                            // The stored country, default "in", is upper-cased and mapped to a
                            // currency code and label. For example, "gb" becomes "GB", giving GBP
                            // and "United Kingdom(GBP)".
                            switch (country_code_Caps) {
                                case "SG":
                                    currencyStr = "SGD";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Singapore(SGD)");
                                    break;
                                case "US":
                                    currencyStr = "USD";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "United States(USD)");
                                    break;
                                case "MY":
                                    currencyStr = "MYR";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Malaysia(MYR)");
                                    break;
                                case "AU":
                                    currencyStr = "AUD";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Australia(AUD)");
                                    break;
                                case "CA":
                                    currencyStr = "CAD";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Canada(CAD)");
                                    break;
                                case "ZA":
                                    currencyStr = "ZAR";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "South Africa(ZAR)");
                                    break;
                                case "GB":
                                    currencyStr = "GBP";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "United Kingdom(GBP)");
                                    break;
                                case "PH":
                                    currencyStr = "PHP";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Philippines(PHP)");
                                    break;
                                case "ID":
                                    currencyStr = "IDR";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Indonesia(IDR)");
                                    break;
                                case "MX":
                                    currencyStr = "MXN";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Mexico(MXN)");
                                    break;
                                case "NA":
                                    currencyStr = "NAD";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Namibia(NAD)");
                                    break;
                                case "NG":
                                    currencyStr = "NGN";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Nigeria(NGN)");
                                    break;
                                case "KE":
                                    currencyStr = "KES";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Kenya(KES)");
                                    break;
                                case "ZW":
                                    currencyStr = "ZWD";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Zimbabwe(ZWD)");
                                    break;
                                case "AE":
                                    currencyStr = "AED";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "United Arab Emirates(AED)");
                                    break;
                                case "RU":
                                    currencyStr = "RUB";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Russia(RUB)");
                                    break;
                                case "SA":
                                    currencyStr = "SAR";
                                    sEdit.putString("currency", currencyStr);
                                    sEdit.putString("currencyWithCountry", "Saudi Arabia(SAR)");
                                    break;
                                // IN, an empty code and any unlisted country all fall back to INR,
                                // and currencyWithCountry is not written.
                                case "IN":
                                default:
                                    currencyStr = "INR";
                                    sEdit.putString("currency", currencyStr);
                                    break;
                            }


                            // On this device type with SMS access, the currency is stored, then setup
                            // waits for the settings dialog and starts from onXiaomiDoneClicked instead.
                            if (Utils.isXiaomiDevice() && Utils.hasPermission(SplashActivity.this, (android.Manifest.permission.READ_SMS))) {
                                // The currency is committed now but setup is not started; it
                                // starts when Done is pressed in the dialog.
                                sEdit.commit();
                                enableXiaomiPermission();
                                return;
                            }
                            // The running flag and timestamps are committed before
                            // executeIfConnected, so a resume during startup sees setup as
                            // running.
                            sEdit.putBoolean("isSetupRunning", true);
                            sEdit.putLong("lastRefreshTime", System.currentTimeMillis());
                            sEdit.putLong("last_home_refresh_time", System.currentTimeMillis());
                            sEdit.putLong("installTime", System.currentTimeMillis());
                            sEdit.commit();
                            executeIfConnected();
                        }
                    }
                }

            }
        } else {

            getRefferalDetails();
            long installTime;
            try {
                // A missing installTime defaults to now, which keeps the PIN screen off because
                // the elapsed time is then zero.
                installTime = DataHolder.getInstance().getPreferences(SplashActivity.this).getLong("installTime", System.currentTimeMillis());
            } catch (Exception e) {
                installTime = System.currentTimeMillis();
            }


            // Both flags must hold: permission settled, which is true on later launches, and
            // launch not blocked by resetApp.
            if (isPermissionGranted && isLaunchHomeActivity) {
                boolean isLockEnabled = DataHolder.getInstance().getPreferences(SplashActivity.this).getBoolean("isLockEnabled", false);
                boolean isLegacyAuthAllowed = DataHolder.getInstance().getPreferences(SplashActivity.this).getBoolean("allowLegacyAuth", true);
                // PIN entry is required only with the lock on, legacy auth allowed, and more than
                // 600000 ms (ten minutes) since installTime. For example, an install five minutes
                // ago gives 300000 ms, so the app goes home.
                if (isLockEnabled && isLegacyAuthAllowed && (System.currentTimeMillis() - installTime > (10 * 60 * 1000))) {
                    startPinLockActivity();
                } else {
                    startHomeActivity(getIntent().getBooleanExtra("isOpenExpenseReportFrag", false));
                }
            }
        }
    }

    /**
     * Logs an analytics event when the screen stops while setup is still marked running.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            boolean isSetupRunning = DataHolder.getInstance().getPreferences(SplashActivity.this).getBoolean("isSetupRunning", false);
            if (isSetupRunning) {
                mFirebaseAnalytics.logEvent("setupStopped", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Method 2 (templates) and method 3 (merchants) each reset their retry counter and resume the
     * waiting setup thread. A merchant success after onDestroy, when instance is null, is reported
     * and triggers resetSetup(true), which finishes the activity and blocks the home launch.
     */
    @Override
    public void onSuccess(int method) {

        if (method == 2) {
            SplashActivity.this.templateApiRetryCounter = 0;
            tControl.resume();
        } else if (method == 3) {
            SplashActivity.this.merchantApiRetryCounter = 0;
            if (instance != null)
                tControl.resume();
            else {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(SplashActivity.this, null);
                updateServerFlags.prepareApiRequest("Restart Setup instance is null");
                if (resetSetup(true)) {
                    resetApp();
                }

            }


        }
    }

    /**
     * A fresh Timer runs RemindTask at once and then every seconds × 1000 ms, e.g. 6000 ms for the
     * default six seconds.
     */
    public void pageSwitcher(int seconds) {
        timer = new Timer();
        timer.scheduleAtFixedRate(new RemindTask(), 0, seconds * 1000);
    }

    /**
     * Only blocks the home-screen launch in onResume; callers follow it with a restart or finish.
     */
    public void resetApp() {
        this.isLaunchHomeActivity = false;
    }

    /**
     * Builds the internet alert: the positive button opens settings and Cancel closes the splash.
     * It is shown only while the activity is not finishing, and cannot be dismissed by touching
     * outside. Failures are reported instead of thrown.
     */
    public void showAlertDialog(String title, String message) {
        try {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this,
                    R.style.ThemeOverlay_MyMaterialAlertDialog);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.internet_alert, this::openSettingsFromAlert);
            builder.setNegativeButton("Cancel", this::finishOnAlertClick);

            //Creating dialog box
            dialog = builder.create();
            if (!isFinishing()) {
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
            }
        } catch (Exception e) {
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION DIALOG: " + e.toString());
        }
    }


    /**
     * Shows the reusable permission dialog. Enable opens app settings and Done continues setup.
     * Done is shown only after Enable has been tapped and saved enableClicked; Enable is then
     * greyed.
     */
    public void showXiaomiPermissionDialog(final DialogInterface.OnClickListener positiveClickListener) {

        if (mDialog == null) {

            mDialog = new Dialog(this);

            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setCancelable(false);

            mDialog.setContentView(R.layout.dialog_xiaomi);
        }


        // Listeners are reattached on each call, so the dialog reused from mDialog always calls
        // this activity.
        TextView enable = mDialog.findViewById(R.id.btnEnable);
        ImageView imageView = mDialog.findViewById(R.id.imgPermission1);
        imageView.setVisibility(View.GONE);
        enable.setOnClickListener(this::onXiaomiEnableClicked);
        TextView done = mDialog.findViewById(R.id.btnDone);


        boolean isEnableClicked = DataHolder.getInstance().getPreferences(SplashActivity.this).getBoolean("enableClicked", false);

        if (isEnableClicked) {
            done.setVisibility(View.VISIBLE);
            enable.setTextColor(Color.GRAY);
        } else {
            done.setVisibility(View.INVISIBLE);
        }


        done.setOnClickListener(this::onXiaomiDoneClicked);

        mDialog.show();



    }


    /**
     * Opens the home screen with no extras and closes the splash.
     */
    public void startHomeActivity() {
        Intent homeActivity = new Intent(SplashActivity.this, HomeActivity.class);
        startActivity(homeActivity);
        finish();
    }

    /**
     * Forwards the launch intent's deep-link extras to the PIN screen, writing defaults such as -1
     * or false for absent ones. The start/end time pair is copied only when startTimeInMillis
     * exists. monthToSelect takes precedence over the widget add-expense extras, and the widget
     * ids are copied only when they are 0 or more.
     */
    public void startPinLockActivity() {
        Intent pinlockActivity = new Intent(SplashActivity.this, CustomPinActivity.class);
        pinlockActivity.putExtra("isOpenExpenseReportFrag", getIntent().getBooleanExtra("isOpenExpenseReportFrag", false));
        pinlockActivity.putExtra("hasToDisplayDailyExpense", getIntent().getBooleanExtra("hasToDisplayDailyExpense", true));
        pinlockActivity.putExtra("amount", getIntent().getFloatExtra("amount", 0));
        pinlockActivity.putExtra("amountXer", getIntent().getFloatExtra("amountXer", 0));
        pinlockActivity.putExtra("expensePercentage", getIntent().getLongExtra("expensePercentage", 0));
        pinlockActivity.putExtra("budgetAmount", getIntent().getLongExtra("budgetAmount", 0));
        pinlockActivity.putExtra("hasToShowBillFragment", getIntent().getBooleanExtra("hasToShowBillFragment", false));
        pinlockActivity.putExtra("billID", getIntent().getIntExtra("billID", -1));
        pinlockActivity.putExtra("hasToShowCashFlowFragment", getIntent().getBooleanExtra("hasToShowCashFlowFragment", false));
        pinlockActivity.putExtra("hasToShowQuickEditFragment", getIntent().getBooleanExtra("hasToShowQuickEditFragment", false));
        pinlockActivity.putExtra("hasToShowScheduleAutoBackup", getIntent().getBooleanExtra("hasToShowScheduleAutoBackup", false));
        pinlockActivity.putExtra("hasToShowInstantAlert", getIntent().getBooleanExtra("hasToShowInstantAlert", false));
        pinlockActivity.putExtra("hasToShowTransactionList", getIntent().getBooleanExtra("hasToShowTransactionList", false));
        pinlockActivity.putExtra("hasToShowTransactionDetails", getIntent().getBooleanExtra("hasToShowTransactionDetails", false));
        pinlockActivity.putExtra("type", getIntent().getStringExtra("type"));
        pinlockActivity.putExtra("id", getIntent().getIntExtra("id", -1));
        pinlockActivity.putExtra("notificationId", getIntent().getIntExtra("notificationId", -1));
        pinlockActivity.putExtra("cbORre", getIntent().getIntExtra("cbORre", -1));
        pinlockActivity.putExtra("hasToShowRefundDetails", getIntent().getBooleanExtra("hasToShowRefundDetails", false));
        // The MIME type of the launching intent is carried over as well.
        pinlockActivity.setType(getIntent().getType());

        if (getIntent().hasExtra("startTimeInMillis")) {
            pinlockActivity.putExtra("startTimeInMillis", getIntent().getLongExtra("startTimeInMillis", 0));
            pinlockActivity.putExtra("endTimeInMillis", getIntent().getLongExtra("endTimeInMillis", 0));
        }

        if (getIntent().hasExtra("monthToSelect")) {
            pinlockActivity.putExtra("monthToSelect", getIntent().getIntExtra("monthToSelect", -1));
        } else if (getIntent().hasExtra("hasToShowWidgetAddExpenseActivity")) {
            pinlockActivity.putExtra("hasToShowWidgetAddExpenseActivity", true);

            if (getIntent().hasExtra("transactionId") && getIntent().getIntExtra("transactionId", -1) >= 0) {
                pinlockActivity.putExtra("transactionId", getIntent().getIntExtra("transactionId", -1));
            }
            if (getIntent().hasExtra("cihId") && getIntent().getIntExtra("cihId", -1) >= 0) {
                pinlockActivity.putExtra("cihId", getIntent().getIntExtra("cihId", -1));
            }
            if (getIntent().hasExtra("transferId") && getIntent().getIntExtra("transferId", -1) >= 0) {
                pinlockActivity.putExtra("transferId", getIntent().getIntExtra("transferId", -1));
            }
        }
        startActivity(pinlockActivity);
        finish();
    }

    /**
     * Same forwarding as startPinLockActivity, but to the home screen, with the expense-report
     * flag taken from the argument rather than the intent.
     */
    public void startHomeActivity(boolean isExpenseReportFrag) {
        Intent homeActivity = new Intent(SplashActivity.this, HomeActivity.class);
        homeActivity.putExtra("isOpenExpenseReportFrag", isExpenseReportFrag);
        homeActivity.putExtra("hasToDisplayDailyExpense", getIntent().getBooleanExtra("hasToDisplayDailyExpense", true));
        homeActivity.putExtra("amount", getIntent().getFloatExtra("amount", 0));
        homeActivity.putExtra("amountXer", getIntent().getFloatExtra("amountXer", 0));
        homeActivity.putExtra("expensePercentage", getIntent().getLongExtra("expensePercentage", 0));
        homeActivity.putExtra("budgetAmount", getIntent().getLongExtra("budgetAmount", 0));
        homeActivity.putExtra("hasToShowBillFragment", getIntent().getBooleanExtra("hasToShowBillFragment", false));
        homeActivity.putExtra("billID", getIntent().getIntExtra("billID", -1));
        homeActivity.putExtra("hasToShowCashFlowFragment", getIntent().getBooleanExtra("hasToShowCashFlowFragment", false));
        homeActivity.putExtra("hasToShowQuickEditFragment", getIntent().getBooleanExtra("hasToShowQuickEditFragment", false));
        homeActivity.putExtra("hasToShowScheduleAutoBackup", getIntent().getBooleanExtra("hasToShowScheduleAutoBackup", false));
        homeActivity.putExtra("hasToShowInstantAlert", getIntent().getBooleanExtra("hasToShowInstantAlert", false));
        homeActivity.putExtra("hasToShowTransactionList", getIntent().getBooleanExtra("hasToShowTransactionList", false));
        homeActivity.putExtra("hasToShowTransactionDetails", getIntent().getBooleanExtra("hasToShowTransactionDetails", false));
        homeActivity.putExtra("type", getIntent().getStringExtra("type"));
        homeActivity.putExtra("id", getIntent().getIntExtra("id", -1));
        homeActivity.putExtra("notificationId", getIntent().getIntExtra("notificationId", -1));
        homeActivity.putExtra("cbORre", getIntent().getIntExtra("cbORre", -1));
        homeActivity.putExtra("hasToShowRefundDetails", getIntent().getBooleanExtra("hasToShowRefundDetails", false));
        homeActivity.setType(getIntent().getType());

        if (getIntent().hasExtra("startTimeInMillis")) {
            homeActivity.putExtra("startTimeInMillis", getIntent().getLongExtra("startTimeInMillis", 0));
            homeActivity.putExtra("endTimeInMillis", getIntent().getLongExtra("endTimeInMillis", 0));
        }

        if (getIntent().hasExtra("monthToSelect")) {
            homeActivity.putExtra("monthToSelect", getIntent().getIntExtra("monthToSelect", -1));
        } else if (getIntent().hasExtra("hasToShowWidgetAddExpenseActivity")) {
            homeActivity.putExtra("hasToShowWidgetAddExpenseActivity", true);

            if (getIntent().hasExtra("transactionId") && getIntent().getIntExtra("transactionId", -1) >= 0) {
                homeActivity.putExtra("transactionId", getIntent().getIntExtra("transactionId", -1));
            }
            if (getIntent().hasExtra("cihId") && getIntent().getIntExtra("cihId", -1) >= 0) {
                homeActivity.putExtra("cihId", getIntent().getIntExtra("cihId", -1));
            }
            if (getIntent().hasExtra("transferId") && getIntent().getIntExtra("transferId", -1) >= 0) {
                homeActivity.putExtra("transferId", getIntent().getIntExtra("transferId", -1));
            }
        }
        startActivity(homeActivity);
        finish();
    }

    /**
     * Cancels the normal horizontal slide and cross-fades pages in place instead.
     */
    @SuppressWarnings("unused")
    public class FadePageTransformer implements ViewPager.PageTransformer {

        public FadePageTransformer() {
        }


        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // A translation equal to width × −position keeps each page at the same spot while the
            // pager scrolls.
            view.setTranslationX(pageWidth * -position);

            // Pages at or beyond one page away are invisible and not clickable. The centred page
            // is opaque and clickable. In between, alpha is 1 − |position|, e.g. position 0.25
            // gives alpha 0.75; clickability is left as it was.
            if (position <= -1.0F || position >= 1.0F) {
                view.setAlpha(0.0F);
                view.setClickable(false);
            } else if (position == 0.0F) {
                view.setAlpha(1.0F);
                view.setClickable(true);
            } else {
                view.setAlpha(1.0F - Math.abs(position));
            }
        }
    }

    /**
     * Runs on the Timer thread, so it only posts the page advance to the UI thread.
     */
    public class RemindTask extends TimerTask {
        @Override
        public void run() {
            // As the TimerTask run on a seprate thread from UI thread we have
            // to call runOnUiThread to do work on UI thread.
            runOnUiThread(this::advancePage);
        }


        static void advancePage(RemindTask task) {
            task.advancePage();
        }

        /**
         * Shows page, then increments it. Starting from 0, ticks show pages 0 to 5, and the
         * seventh tick, with page at 6, cancels the timer.
         */
        private void advancePage() {

            if (page > 5) {
                timer.cancel();

            } else {
                pager.setCurrentItem(page);
                page++;
            }
        }

    }

    /**
     * Runs first-launch setup in stages on a worker thread. It seeds categories, reads SMS,
     * requests templates, waits on tControl, parses, waits again and updates the graph table, with
     * cancellation checks between stages. The completion work then runs on the UI thread.
     */
    public class SetupDataBaseAsyncTask extends AsyncTask<Void, String, String> {

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread before the worker starts. It shows the progress views only with
         * both READ_SMS and SMS consent, shows them anyway if that check throws, and marks setup
         * as running.
         */
        @Override
        public void onPreExecute() {
            mFirebaseAnalytics.logEvent("permissionsOK", null);
            super.onPreExecute();
            try {
                if (Utils.hasPermission(getApplicationContext(), (android.Manifest.permission.READ_SMS))
                        && DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isConsetGiven", false)) {
                    progress_bar.setVisibility(View.VISIBLE);
                    progress_bar_title.setVisibility(View.VISIBLE);

                } else {
                    progress_bar.setVisibility(View.INVISIBLE);
                    progress_bar_title.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                progress_bar.setVisibility(View.VISIBLE);
                progress_bar_title.setVisibility(View.VISIBLE);
            }
            DataHolder.getInstance().getPreferences(SplashActivity.this).edit().putBoolean("isSetupRunning", true).commit();
        }

        /**
         * Returns null in every path; only the side effects matter. An early return on
         * cancellation leaves isAppFirstLaunch true, so setup can be tried again.
         */
        @Override
        public String doInBackground(Void... arg0) {


            if (isAppFirstLaunch()) {
                new UpdateServerFlags(SplashActivity.this, null).prepareApiRequest("CALLING_GOOGLE_INVENTORY");
            }

            // Activation lookup starts from the worker thread; its result comes back through the
            // listener.
            queryProductFromPlayStore();


            final SetupDataBase setupDatabaseObj = new SetupDataBase(SplashActivity.this, SplashActivity.this);
            // Published to the activity so retryGetTemplate can use the same object.
            firstLaunchSetupDataBase = setupDatabaseObj;

            try {
                DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getApplicationContext());

                // The category table is seeded only when it has fewer than 16 rows, so an existing
                // full set is not inserted again.
                long size = databaseManager.getDatabaseHelper().getCategoryDao().countOf();
                if (size < 16) {
                    Utils.insertDataInToCategoryTable(getApplicationContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.populateCategoryHashmaps(getApplicationContext());

            if (isCancelled()) {
                new UpdateServerFlags(SplashActivity.this, null).prepareApiRequest("isCancelled");
                return null;
            }



            /* Read All Messages */
            if (Utils.hasPermission(SplashActivity.this, (android.Manifest.permission.READ_SMS))) {
                mFirebaseAnalytics.logEvent("startReadSMS", null);

                // Messages are read only with full consent. With consent without SMS, a held
                // permission still leads to the template request and the waits.
                if (DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("isConsetGiven", false)) {
                    setupDatabaseObj.readAllMessages();
                }

                if (isCancelled()) {
                    return null;
                }

                try {
                    GetTemplate getTemplate = new GetTemplate(SplashActivity.this, SplashActivity.this);
                    // The template request is built from the temp SMS senders; its success calls
                    // onSuccess(2), which resumes the pause below.
                    getTemplate.prepareApiRequest(setupDatabaseObj.fetchSenderFromTempSms());
                } catch (Exception e) {
                    e.printStackTrace();
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(getApplicationContext(), null);
                    updateServerFlags.prepareApiRequest("EXCEPTION 16: " + e.toString());
                }
                if (isCancelled()) {
                    return null;
                }
                try {
                    // Pauses the gate, then blocks until a resume. In this file resume comes from
                    // onSuccess for method 2 or 3, or from onConnected, so parsing waits for the
                    // template response.
                    tControl.pause();
                    tControl.waitIfPaused();

                    if (isCancelled()) {
                        return null;
                    }
                    SplashActivity.this.mFirebaseAnalytics.logEvent("startParsing", null);
                    setupDatabaseObj.initiateParsing();
                    if (isCancelled()) {
                        new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION : thread 1 exit");
                        SplashActivity.this.mFirebaseAnalytics.logEvent("startParsingExit", null);
                        return null;
                    }

                    // Second wait after parsing, released by the next resume, such as onSuccess(3)
                    // for merchants, before the graph table is built.
                    tControl.pause();
                    tControl.waitIfPaused();
                    if (isCancelled()) {
                        SplashActivity.this.mFirebaseAnalytics.logEvent("startParsingExit_2", null);
                        return null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION 17: " + e.toString());
                    if (isCancelled()) {
                        return null;
                    }
                }
            } else {
                SplashActivity.this.mFirebaseAnalytics.logEvent("startParsingWOSMS", null);

            }

            // Runs with or without SMS, so the graph table exists even for setup without SMS.
            setupDatabaseObj.updateGraphTable();

            if (isCancelled()) {
                return null;
            }


            // Clearing isAppFirstLaunch here makes any later resume take the non-first-launch
            // path, even before onPostExecute runs.
            SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(SplashActivity.this).edit();
            editor.putBoolean("isAppFirstLaunch", false);
            editor.commit();


            editor = DataHolder.getInstance().getPreferences(SplashActivity.this).edit();
            editor.putBoolean("isSetupRunning", false);
            editor.commit();
            return null;
        }

        @Override
        public void onProgressUpdate(String... text) {
            // Reads the first string as a whole percentage, so a non-numeric value would throw
            // NumberFormatException.
            progress_bar.setProgress(Integer.parseInt(text[0]));
        }

        /**
         * Runs on the UI thread only when the task was not cancelled; a cancelled task goes to
         * onCancelled, so none of this completion work happens then.
         */
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            mFirebaseAnalytics.logEvent("postExecuteReached", null);
            // A null listener means this merchant request does not report back to onSuccess or
            // onError.
            GetMerchant getMerchant = new GetMerchant(SplashActivity.this.getApplicationContext(), null, false);
            getMerchant.prepareApiRequest(DatabaseManager.getDataBaseManager(SplashActivity.this.getApplicationContext()).getMiscMerChantList(), "Second Attempt");

            SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(SplashActivity.this.getApplicationContext()).edit();
            editor.putBoolean("isAppFirstLaunch", false);
            editor.putBoolean("isSetupRunning", false);
            editor.putLong("last_home_refresh_time", System.currentTimeMillis());
            editor.putLong("setupCompleteTimestamp", System.currentTimeMillis());
            // With the newer auth model supported, the app lock is switched on as setup completes.
            if (Utils.isNewAuthModelSupported())
                editor.putBoolean("isLockEnabled", true);
            editor.commit();

            UpdateServerFlags updateServerFlags = new UpdateServerFlags(SplashActivity.this.getApplicationContext(), null);
            updateServerFlags.prepareApiRequest("SETUP_COMPLETED");
            try {
                Utils.latestSixMonthAvg(SplashActivity.this.getApplicationContext());

            } catch (Exception e) {

            }


            try {
                Utils.updateCurrency(SplashActivity.this.getApplicationContext(), true);
            } catch (Exception e) {

            }

            Calendar instance = Calendar.getInstance();
            try {
                DatabaseManager.getDataBaseManager(SplashActivity.this.getApplicationContext()).updateUnseen(instance.get(Calendar.MONTH), instance.get(Calendar.YEAR));
            } catch (Exception e) {

            }
            // Tells the progress thread that setup is complete, so it can finish the bar and show
            // the go button.
            SplashActivity.this.hasToUpdateProgress = true;

            long activationDate = DataHolder.getInstance().getPreferences(SplashActivity.this).getLong("activationDate", System.currentTimeMillis());
            long installTime = DataHolder.getInstance().getPreferences(SplashActivity.this).getLong("installTime", System.currentTimeMillis());
            Utils.updatePersonaPreditionScoreS(getApplicationContext(), mFirebaseAnalytics, true);
            // Profiling runs only when setup started within ten minutes of activation. For
            // example, activation at t and installTime rewritten in onResume at t plus 2 minutes
            // gives 120000 ms, which is under 600000 ms.
            if ((installTime - activationDate) < ((long) 10 * 60 * 1000)) {
                try {

                    DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(SplashActivity.this.getApplicationContext());
                    // Counts temp SMS rows from a fixed sender list; any match logs the sender
                    // events and marks hasCompSender.
                    QueryBuilder<TempSms, Integer> queryBuilder = dataBaseManager.getDatabaseHelper().getTempSmsDao().queryBuilder();
                    Where<TempSms, Integer> where = queryBuilder.where();

                    where.or(where.eq("sender", "walnut"), where.eq("sender", "axiofs"), where.eq("sender", "wnutap"), where.eq("sender", "monvew"));

                    boolean hasCompSender = false;
                    if (queryBuilder.countOf() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "comp");
                        mFirebaseAnalytics.logEvent("p1", bundle);
                        mFirebaseAnalytics.logEvent("comp", null);
                        hasCompSender = true;

                    }


                    where.reset();
                    where = queryBuilder.where();
                    where.eq("sender", "credin");
                    QueryBuilder<Transaction, Integer> queryBuilder1 = dataBaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
                    Where<Transaction, Integer> where1 = queryBuilder1.where();
                    where1.ne("id", -1);
                    // Counts transactions with id not equal to -1, used only for the trial window
                    // choice below.
                    long trxnCount = queryBuilder1.countOf();

                    QueryBuilder<Bills, Integer> bills = dataBaseManager.getDatabaseHelper().getBillDao().queryBuilder();
                    Where<Bills, Integer> billsWhere = bills.where();

                    QueryBuilder<Transaction, Integer> queryBuilder2 = dataBaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
                    Where<Transaction, Integer> where2 = queryBuilder2.where();

                    // More than 10 transactions chooses TRIAL_WINDOW_5_DAYS and at most 10 chooses
                    // TRIAL_WINDOW_45_DAYS. The choice is stored as trialDays and as an analytics
                    // user property. For example, 11 transactions take the first branch and 10
                    // take the second.
                    if (trxnCount > 10) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "trxn_count");
                        String manufacturer = Build.MANUFACTURER;
                        String lowerCase = manufacturer.toLowerCase();
                        if (lowerCase.contains("samsung")) {
                            mFirebaseAnalytics.logEvent("samsung10", null);

                        } else if (lowerCase.contains("oneplus")) {
                            mFirebaseAnalytics.logEvent("oneplus10", null);

                        } else if (lowerCase.contains("google")) {
                            mFirebaseAnalytics.logEvent("google10", null);

                        }
                        mFirebaseAnalytics.logEvent("trxn_count", null);

                        if (fb_logger != null) {
                            fb_logger.logEvent("trxn_count");
                        }
                        mFirebaseAnalytics.setUserProperty("trial_days", Constants.TRIAL_WINDOW_5_DAYS + "");
                        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putLong("trialDays", Constants.TRIAL_WINDOW_5_DAYS).apply();


                    } else {


                        mFirebaseAnalytics.setUserProperty("trial_days", Constants.TRIAL_WINDOW_45_DAYS + "");
                        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putLong("trialDays", Constants.TRIAL_WINDOW_45_DAYS).apply();

                        String manufacturer = Build.MANUFACTURER;
                        String lowerCase = manufacturer.toLowerCase();
                        if (lowerCase.contains("samsung")) {
                            mFirebaseAnalytics.logEvent("samsung", null);

                        } else if (lowerCase.contains("oneplus")) {
                            mFirebaseAnalytics.logEvent("oneplus", null);

                        } else if (lowerCase.contains("google")) {
                            mFirebaseAnalytics.logEvent("google", null);

                        }


                    }


                    // Each following block sets one keyword pattern on the shared transaction
                    // builder and logs an event when countOf finds a match. LIKE with % matches
                    // any text around or between the keyword parts.
                    where2.or(where2.like("note", "%amazon%"), where2.like("bank_name", "%amazon%"));
                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("amazon", null);
                    }


                    where2.reset();
                    // Calling where() again on the builder starts a fresh clause, so each count
                    // uses only the pattern set just before it.
                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere = where2.or(where2.like("note", "%google play%"), where2.like("note", "%googleplay%"));

                    boolean hasGplayUser = false;
                    if (queryBuilder2.countOf() > 0) {
                        hasGplayUser = true;
                        mFirebaseAnalytics.logEvent("gplayuser", null);

                        if (fb_logger != null) {
                            fb_logger.logEvent("gplayuser");
                        }
                    } else {
                        // No matching transaction note, so biller names in bills are checked for
                        // the same flag.
                        bills.where().eq("biller_name", "GOOGLE PLAY");

                        if (bills.countOf() > 0) {
                            hasGplayUser = true;
                            mFirebaseAnalytics.logEvent("gplayuser", null);
                            if (fb_logger != null) {
                                fb_logger.logEvent("gplayuser");
                            }
                        }
                    }

                    // Logs the combined event only when both the sender match and the store match
                    // were found.
                    if (hasCompSender && hasGplayUser) {
                        mFirebaseAnalytics.logEvent("confirmedpersona", null);

                        if (fb_logger != null) {
                            fb_logger.logEvent("confirmedpersona");
                        }
                    }


                    transactionIntegerWhere.reset();

                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere1 = where2.or(where2.like("note", "%flipkart%"), where2.like("bank_name", "%flipkart%"), where2.like("bank_name", "%phonepe%"));

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("flipkart", null);


                    }

                    transactionIntegerWhere1.reset();


                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere2 = where2.and(where2.like("note", "%uber%"), where2.eq("category", "Travel"));

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("uber", null);
                    }

                    transactionIntegerWhere2.reset();


                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere3 = where2.and(where2.like("note", "%ola%"), where2.eq("category", "Travel"));

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("ola", null);
                    }

                    transactionIntegerWhere3.reset();


                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere4 = where2.like("note", "%big%basket%");

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("bigbasket", null);
                    }

                    transactionIntegerWhere4.reset();
                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere5 = where2.like("note", "%swiggy%");


                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("swiggy", null);
                    }

                    transactionIntegerWhere5.reset();

                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere6 = where2.like("note", "%zomato%");


                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("zomato", null);
                    }

                    transactionIntegerWhere6.reset();

                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere7 = where2.like("note", "%book%my%show%");

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("bookmyshow", null);
                    }

                    transactionIntegerWhere7.reset();


                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere8 = where2.like("note", "%hotstar%");

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("hotstar", null);
                    }

                    transactionIntegerWhere8.reset();


                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere9 = where2.like("note", "%netflix%");

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("netflix", null);
                    }

                    transactionIntegerWhere9.reset();


                    where2 = queryBuilder2.where();

                    // Requires both the note keyword and an amount of at least 200.
                    Where<Transaction, Integer> transactionIntegerWhere10 = where2.like("note", "%netflix%").and().ge("amount", 200);

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("netflix200", null);
                    }

                    transactionIntegerWhere10.reset();


                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere11 = where2.like("note", "%itunes%");

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("itunes", null);
                    }

                    transactionIntegerWhere11.reset();


                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere12 = where2.eq("bank_name", "amex");

                    // An exact bank name match on transactions is tried first, then the same name
                    // as a biller; either one logs the single event.
                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("amex", null);
                    } else {
                        bills.where().eq("biller_name", "amex");
                        if (bills.countOf() > 0) {
                            mFirebaseAnalytics.logEvent("amex", null);
                        }
                    }

                    transactionIntegerWhere12.reset();


                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere13 = where2.eq("bank_name", "hdfc");

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("hdfc", null);
                    } else {
                        bills.where().eq("biller_name", "hdfc");
                        if (bills.countOf() > 0) {
                            mFirebaseAnalytics.logEvent("hdfc", null);
                        }
                    }

                    transactionIntegerWhere13.reset();


                    where2 = queryBuilder2.where();

                    Where<Transaction, Integer> transactionIntegerWhere14 = where2.eq("bank_name", "icici");

                    if (queryBuilder2.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("icici", null);
                    } else {
                        bills.where().eq("biller_name", "icici");
                        if (bills.countOf() > 0) {
                            mFirebaseAnalytics.logEvent("icici", null);
                        }
                    }

                    billsWhere.reset();
                    // Any bill with account_type "Credit Card" logs the card event.
                    bills.where().eq("account_type", "Credit Card");
                    if (bills.countOf() > 0) {
                        mFirebaseAnalytics.logEvent("ccard", null);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            // Queues two one-time background jobs, both needing a network connection: one after 7
            // minutes and one after 24 hours. A failure to enqueue is swallowed so completion is
            // not affected.
            try {
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FirstLaunchRemainingWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(7, TimeUnit.MINUTES)
                        .build();
                WorkManager.getInstance(getApplicationContext()).enqueue(request);

                OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(OneDayDelayWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(24, TimeUnit.HOURS)
                        .build();
                WorkManager.getInstance(getApplicationContext()).enqueue(work);
            } catch (Exception e) {

            }

        }
    }
}
