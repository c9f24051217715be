/*
 * Drives the Sync & Sharing screen: Google sign-in exchanged for a Firebase credential for
 * Realtime Sync, sign-out with or without deleting cloud data, turning Private Mode off, the
 * shared-entries report switch, and links to nearby-device sync and support. updateCloudSyncState
 * is the one place that maps stored preferences, the sign-out flag and the current Firebase user
 * onto view visibility and text. It runs from onCreate, onResume and at the end of almost every
 * async flow. Sign-in runs signIn, then onActivityResult, handleSelectedGoogleAccount,
 * firebaseAuthWithGoogle, onFirebaseSignInComplete, ensureUserSyncProfile, runMigrationsIfNeeded
 * and finally syncCloudNow. syncAuth, syncService and googleSignInClient are assigned only in
 * initializeCloudSync and stay null when sync is not allowed or setup failed, so the methods that
 * use them check for null first or fall back to sign-in or a local-only path.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.firebase.CloudSyncSignOutDialog;
import com.dalsaro.firebase.FirebaseFeatureAccountStore;
import com.dalsaro.firebase.FirebaseManager;
import com.dalsaro.firebase.FirebaseRealtimeSyncScheduler;
import com.dalsaro.firebase.FirebaseSyncLogger;
import com.dalsaro.firebase.FirebaseSyncMigrationHelper;
import com.dalsaro.firebase.FirestoreSyncService;
import com.dalsaro.util.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.List;

/**
 * View fields are resolved once in initializeViews and touched only on the main thread; every
 * FirestoreSyncService callback below re-posts its view work through runOnUiThread before using
 * them.
 */
public class SyncSharingActivity extends AppCompatActivity {
    private static final String TAG = "SyncSharingActivity";
    /**
     * Request code matched in onActivityResult to recognise the Google account picker result;
     * results with other codes go only to super.
     */
    private static final int RC_SIGN_IN = 9002;
    /**
     * Helper text used when no Realtime Sync email is remembered, i.e. the signed-out branch of
     * updateCloudSyncState.
     */
    private static final String CLOUD_SYNC_SIGNED_OUT_HELPER =
            "Sign in to share across your Android and iOS device, with family members, business partners, or your tax consultant.";
    /**
     * Helper text used only in the final, fully signed-in branch of updateCloudSyncState.
     */
    private static final String CLOUD_SYNC_SIGNED_IN_HELPER =
            "Share across your Android and iOS device, with family members, business partners, or your tax consultant.";

    /**
     * Splits the system-bar insets between two views: the app bar takes the top and side insets,
     * the scroll view takes the bottom and side insets. For example, a 24px status bar and a 48px
     * navigation bar give the app bar 24px top padding and the scroll view 48px bottom padding.
     * Returning CONSUMED stops child views from applying the same insets again.
     */
    private static WindowInsetsCompat applyWindowInsets(View appBar, View scrollView, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        appBar.setPadding(systemBars.left, systemBars.top, systemBars.right, 0);
        scrollView.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    // Static entry points for the listener classes (SyncSharingClickListener, ...).
    static WindowInsetsCompat applyWindowInsets(View appBar, View scrollView, View v, WindowInsetsCompat insets) { return applyWindowInsets(appBar, scrollView, insets); }
    /**
     * Each forwarder calls the same private method as the matching lambda in initializeViews or
     * the dialogs; the View, dialog and index arguments are ignored.
     */
    static void onSignOutButtonClick(SyncSharingActivity a, View v) { a.confirmSignOut(); }
    static void onSignInClick(SyncSharingActivity a, View v) { a.signIn(); }
    static void onManageCloudClick(SyncSharingActivity a, View v) { a.openCloudSyncManager(); }
    static void onSyncNowClick(SyncSharingActivity a, View v) { a.syncCloudNow(); }
    static void confirmDisablePrivateModeClick(SyncSharingActivity a, View v) { a.confirmDisablePrivateMode(); }
    static void onNearbySyncClick(SyncSharingActivity a, View v) { a.openNearbyDeviceSync(); }
    static void onSupportWhatsAppClick(SyncSharingActivity a, View v) { Utils.openWhatsApp(a, "910000000000", "support@company.example"); }
    static void onSharedEntriesToggled(SyncSharingActivity a, CompoundButton b, boolean checked) { a.applySharedEntriesReportPreference(checked); }
    static void onRestoreSharingReviewClick(SyncSharingActivity a, DialogInterface d, int which) { a.openCloudSyncManager(); }
    static void onDisablePrivateModeConfirmed(SyncSharingActivity a, DialogInterface d, int which) { a.disablePrivateMode(); }
    /**
     * Passes switchingEmailTracking=true, so a successful sign-in clears the stored Email Tracking
     * account instead of keeping it.
     */
    static void onUseNewAccountClick(SyncSharingActivity a, GoogleSignInAccount account, DialogInterface d, int which) { a.firebaseAuthWithGoogle(account, true); }
    static void continueAfterSignInMigrations(SyncSharingActivity a) { a.continueAfterSignInMigrations(); }
    static void invokeSyncCloudNow(SyncSharingActivity a) { a.syncCloudNow(); }
    /**
     * The task result is ignored; the panel is refreshed whether or not the Google sign-out
     * succeeded.
     */
    static void onAbandonAccountComplete(SyncSharingActivity a, Task task) { a.updateCloudSyncState(); }

    private TextView cloudStatusText;
    private TextView cloudHelperText;
    private ImageButton cloudSignOutButton;
    private MaterialButton cloudLoginButton;
    private MaterialButton cloudSyncButton;
    private MaterialButton cloudManageButton;
    private MaterialButton cloudPrivateModeButton;
    private View cloudActionsRow;
    private ProgressBar cloudProgressBar;
    private TextView includeSharedEntriesSummaryText;
    private SwitchMaterial includeSharedEntriesSwitch;
    /**
     * Null when sync is not allowed or initialisation threw; signIn checks it before launching the
     * picker.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * A null value selects the "Not available" branch of updateCloudSyncState and sends
     * syncCloudNow to signIn.
     */
    private FirebaseAuth syncAuth;
    /**
     * Stays null on the same failure paths as syncAuth; callers fall back to local-only behaviour
     * or direct sign-out when it is missing.
     */
    private FirestoreSyncService syncService;
    /**
     * True only from the start of deleteCloudDataAndSignOut until
     * completeCloudSignOutAfterCleanup; while set, updateCloudSyncState shows the pending state
     * and ignores all other state.
     */
    private boolean cloudSignOutInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup must come before the layout is inflated, since the edge-to-edge drawing it
        // enables is what configureInsets then pads for.
        configureSystemBars();
        setContentView(R.layout.activity_sync_sharing);
        configureToolbar();
        configureInsets();
        // initializeViews must run before initializeCloudSync, whose failure path writes to the
        // view fields, and both must run before updateCloudSyncState reads them.
        initializeViews();
        initializeCloudSync();
        updateCloudSyncState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the panel each time the screen returns to the foreground, including after the
        // account picker closes and after screens started from here finish.
        updateCloudSyncState();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up arrow enabled in configureToolbar reports android.R.id.home and is handled as a
        // back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void configureToolbar() {
        // The cast assumes the layout's sync_sharing_toolbar is an androidx Toolbar; the title and
        // Up arrow are set only if the action bar was installed.
        setSupportActionBar((Toolbar) findViewById(R.id.sync_sharing_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Sync & Sharing");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void configureInsets() {
        View root = findViewById(R.id.sync_sharing_root);
        View appBar = findViewById(R.id.sync_sharing_app_bar);
        View scrollView = findViewById(R.id.sync_sharing_scroll);
        // The listener sits on the root but pads its two children, so the app bar and scroll view
        // can extend under the system bars without their content being covered.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> applyWindowInsets(appBar, scrollView, insets));
    }

    private void configureSystemBars() {
        Window window = getWindow();
        // With decor fitting turned off, content draws behind the status and navigation bars,
        // which is why configureInsets adds padding.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorPrimary));

        // Reads the current flags and clears only the light-status-bar bit, so status-bar icons
        // use their light variant while every other visibility flag is left as it was.
        int flags = window.getDecorView().getSystemUiVisibility();
        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private void initializeViews() {
        cloudStatusText = findViewById(R.id.cloud_sync_status_text);
        cloudHelperText = findViewById(R.id.cloud_sync_helper_text);
        cloudSignOutButton = findViewById(R.id.cloud_sign_out_button);
        cloudLoginButton = findViewById(R.id.cloud_login_button);
        cloudSyncButton = findViewById(R.id.cloud_sync_now_button);
        cloudManageButton = findViewById(R.id.cloud_manage_button);
        cloudPrivateModeButton = findViewById(R.id.cloud_private_mode_button);
        cloudActionsRow = findViewById(R.id.cloud_actions_row);
        cloudProgressBar = findViewById(R.id.cloud_sync_progress_bar);
        includeSharedEntriesSwitch = findViewById(R.id.include_shared_entries_switch);
        includeSharedEntriesSummaryText = findViewById(R.id.include_shared_entries_summary_text);

        // These lambdas and the static forwarders above call the same private methods.
        cloudSignOutButton.setOnClickListener(v -> confirmSignOut());
        cloudLoginButton.setOnClickListener(v -> signIn());
        cloudManageButton.setOnClickListener(v -> openCloudSyncManager());
        cloudSyncButton.setOnClickListener(v -> syncCloudNow());
        cloudPrivateModeButton.setOnClickListener(v -> confirmDisablePrivateMode());
        findViewById(R.id.nearby_search_button).setOnClickListener(v -> openNearbyDeviceSync());
        findViewById(R.id.whatsapp_help_card).setOnClickListener(v ->
                Utils.openWhatsApp(this, "910000000000", "support@company.example"));

        // Defaults to true when the preference has never been written, so shared entries appear in
        // reports until the user turns them off.
        boolean includeSharedEntries = DataHolder.getInstance().getPreferences(this)
                .getBoolean("prefShowFirebaseSyncedEntries", true);
        // The checked state and summary are set before the listener is attached, so this first
        // setChecked does not call applySharedEntriesReportPreference.
        includeSharedEntriesSwitch.setChecked(includeSharedEntries);
        updateSharedEntriesReportSummary(includeSharedEntries);
        includeSharedEntriesSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                applySharedEntriesReportPreference(isChecked));
    }

    private void updateSharedEntriesReportSummary(boolean includeEntries) {
        // Returns without changes if the summary view was not found in the layout.
        if (includeSharedEntriesSummaryText == null) {
            return;
        }
        includeSharedEntriesSummaryText.setText(includeEntries
                ? "Entries synced from all shared users appear in your reports."
                : "Reports show your own entries. Shared entries stay synced but hidden.");
    }

    /**
     * The summary text changes at once, before saving finishes; the switch stays disabled until
     * the save or the remote call reports back, which blocks further toggles meanwhile.
     */
    private void applySharedEntriesReportPreference(boolean includeEntries) {
        updateSharedEntriesReportSummary(includeEntries);
        includeSharedEntriesSwitch.setEnabled(false);

        // Without a sync service or configured Realtime Sync, the choice is only written to local
        // preferences and the switch is re-enabled straight away.
        if (syncService == null || !FirestoreSyncService.isRealtimeSyncConfigured(this)) {
            DataHolder.getInstance().getPreferences(this).edit()
                    .putBoolean("prefShowFirebaseSyncedEntries", includeEntries)
                    .apply();
            includeSharedEntriesSwitch.setEnabled(true);
            Toast.makeText(this, "Report preference saved", Toast.LENGTH_SHORT).show();
            return;
        }

        // With sync configured, the change goes through applySyncedEntriesVisibility and no
        // preference is written here; progress updates are ignored.
        syncService.applySyncedEntriesVisibility(includeEntries, new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int current, int total, String message) {
            }

            @Override
            public void onSuccess(String message) {
                // The callback re-posts to the UI thread because it touches the switch and shows a
                // toast.
                runOnUiThread(() -> {
                    includeSharedEntriesSwitch.setEnabled(true);
                    Toast.makeText(SyncSharingActivity.this, "Report preference updated",
                            Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Log.w(TAG, "Unable to update shared entries report preference: " + error);
                    includeSharedEntriesSwitch.setEnabled(true);
                    Toast.makeText(SyncSharingActivity.this,
                            "Report preference could not be updated. Please try again.",
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void openNearbyDeviceSync() {
        // Opens the nearby sync screen; no result is expected back.
        startActivity(new Intent(this, WifiDirectActivity.class));
    }

    private void initializeCloudSync() {
        // When sync is not allowed, all three sync fields stay null, so later calls take their
        // null fallbacks.
        if (!FirestoreSyncService.isFirebaseSyncAllowed(this)) {
            showCloudSyncSubscriptionRequiredState();
            return;
        }

        try {
            // The sync app must be initialised before getSyncAuth is read and before the service
            // is built.
            FirebaseManager.initializeSyncApp(this);
            syncAuth = FirebaseManager.getSyncAuth();
            syncService = new FirestoreSyncService(this);

            // requestIdToken with the web client id makes the picker return an ID token; without
            // it getIdToken is null and handleSelectedGoogleAccount abandons the account.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.sync_web_client_id))
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(this, gso);
        } catch (Exception error) {
            Log.e(TAG, "Unable to initialize cloud sync", error);
            cloudStatusText.setText("Not available");
            cloudHelperText.setText("Realtime sync could not be opened on this device.");
            cloudSignOutButton.setVisibility(View.GONE);
            cloudLoginButton.setVisibility(View.GONE);
            cloudActionsRow.setVisibility(View.GONE);
        }
    }

    private boolean isPrivateModeEnabled() {
        // True means Private Mode is on; it defaults to false when the preference has never been
        // written.
        return DataHolder.getInstance().getPreferences(this)
                .getBoolean("prefSyncState", false);
    }

    private void signIn() {
        if (googleSignInClient == null) {
            Toast.makeText(this, "Cloud sign-in is not available", Toast.LENGTH_LONG).show();
            return;
        }

        // The login button stays disabled until the Google sign-out completes, which blocks a
        // second picker launch from a double tap.
        cloudLoginButton.setEnabled(false);
        // Signing the Google client out first makes the picker show the account chooser instead of
        // reusing the last Google account.
        googleSignInClient.signOut().addOnCompleteListener(task -> onSignInSignOutComplete(this, task));
    }

    /**
     * Runs whether or not the sign-out task succeeded; it re-enables the button and starts the
     * picker for RC_SIGN_IN.
     */
    static void onSignInSignOutComplete(SyncSharingActivity a, Task task) {
        a.cloudLoginButton.setEnabled(true);
        Intent signInIntent = a.googleSignInClient.getSignInIntent();
        a.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Sign-out that keeps cloud data. Sync is stopped and the remembered account is forgotten
     * before auth is signed out, and the flag is cleared so any leftover pending state does not
     * hide the refreshed panel.
     */
    private void signOut() {
        cloudSignOutInProgress = false;
        FirebaseUser firebaseUser = syncAuth == null ? null : syncAuth.getCurrentUser();
        // Only the first eight characters of the uid are logged, via shortUid.
        FirebaseSyncLogger.i(TAG, "ui_sign_out_start signedIn="
                + (firebaseUser != null) + " uid=" + shortUid(firebaseUser == null ? "" : firebaseUser.getUid()));
        prepareForCloudSignOut();
        completeCloudSignOut();
        // The toast notes that Email Tracking is still connected whenever such an account is
        // stored.
        Toast.makeText(this, FirebaseFeatureAccountStore.hasEmailTrackingAccount(this)
                        ? "Realtime Sync signed out. Email Tracking remains connected."
                        : "Signed out",
                Toast.LENGTH_SHORT).show();
        updateCloudSyncState();
    }

    private void confirmSignOut() {
        FirebaseAuth auth = syncAuth;
        FirebaseUser firebaseUser = auth == null ? null : auth.getCurrentUser();
        // With no auth, no ready session or no service, the sharing check and dialog are skipped
        // and a plain sign-out runs at once; the dialog path therefore always has a non-null
        // syncService.
        if (auth == null || !FirebaseFeatureAccountStore.isRealtimeSyncSessionReady(this, firebaseUser) || syncService == null) {
            signOut();
            return;
        }

        // Progress is shown and the sign-out button disabled while sharing state is fetched, so a
        // second tap cannot start another fetch.
        cloudProgressBar.setVisibility(View.VISIBLE);
        cloudSignOutButton.setEnabled(false);
        syncService.fetchFamilySharingState(new FirestoreSyncService.FamilySharingCallback() {
            @Override
            public void onSuccess(List<FirestoreSyncService.FamilyShareUser> sharedWithUsers,
                                  List<FirestoreSyncService.FamilyShareUser> sharedByUsers) {
                runOnUiThread(() -> {
                    // The activity may have finished while the fetch ran, so nothing is shown
                    // then.
                    if (!isActivityAvailable()) {
                        return;
                    }
                    cloudProgressBar.setVisibility(View.GONE);
                    cloudSignOutButton.setEnabled(true);
                    // Only sharedWithUsers, the people this user shares with, decides whether the
                    // dialog mentions stopping sharing.
                    showSignOutDialog(hasActiveSharingRecipients(sharedWithUsers));
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    if (!isActivityAvailable()) {
                        return;
                    }
                    Log.w(TAG, "Unable to check sharing before sign out: " + error);
                    cloudProgressBar.setVisibility(View.GONE);
                    cloudSignOutButton.setEnabled(true);
                    // A failed fetch still offers the dialog, treating the account as having no
                    // active sharing.
                    showSignOutDialog(false);
                });
            }
        });
    }

    /**
     * Returns true at the first active recipient; a null or empty list, or a list with no active
     * entries, gives false.
     */
    private boolean hasActiveSharingRecipients(List<FirestoreSyncService.FamilyShareUser> recipients) {
        if (recipients == null) {
            return false;
        }
        for (FirestoreSyncService.FamilyShareUser recipient : recipients) {
            if (recipient.isActive()) {
                return true;
            }
        }
        return false;
    }

    private void showSignOutDialog(boolean hasActiveSharing) {
        if (!isActivityAvailable()) {
            Log.w(TAG, "Skipping sign-out dialog because activity is no longer available");
            return;
        }
        // The delete choice passes on hasActiveSharing so its toast says whether sharing removal
        // is included; the other choice runs the plain signOut.
        AlertDialog dialog = CloudSyncSignOutDialog.create(this, hasActiveSharing, new CloudSyncSignOutDialog.Listener() {
            @Override
            public void onDeleteAndSignOut() {
                deleteCloudDataAndSignOut(hasActiveSharing);
            }

            @Override
            public void onSignOutOnly() {
                signOut();
            }
        });
        showDialogSafely(dialog, "sign-out");
    }

    /**
     * Sets the pending flag before preparing and refreshing, so the panel shows "Signing out"
     * right away. completeCloudSignOut is deferred to the delete callback, so the Firebase user is
     * still signed in while the deletion runs. syncService is non-null here because this path is
     * reached only through confirmSignOut's dialog.
     */
    private void deleteCloudDataAndSignOut(boolean stopSharing) {
        cloudSignOutInProgress = true;
        prepareForCloudSignOut();
        updateCloudSyncState();
        Toast.makeText(this, stopSharing
                        ? "Signed out. Cloud data cleanup and sharing removal will continue."
                        : "Signed out. Cloud data cleanup will continue.",
                Toast.LENGTH_LONG).show();

        syncService.deleteCurrentUserCloudDataAndStopSharing(new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int current, int total, String message) {
            }

            @Override
            public void onSuccess(String message) {
                // Both outcomes finish the sign-out; only the failure case shows an extra toast.
                runOnUiThread(() -> completeCloudSignOutAfterCleanup(true));
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Log.w(TAG, "Unable to delete synced cloud data during sign out: " + error);
                    completeCloudSignOutAfterCleanup(false);
                });
            }
        });
    }

    private void completeCloudSignOutAfterCleanup(boolean cleanupSucceeded) {
        // Auth is signed out before the flag is cleared, so the refresh that follows sees the
        // signed-out user.
        completeCloudSignOut();
        cloudSignOutInProgress = false;
        // The refresh is skipped if the activity is finishing or destroyed, since the cleanup may
        // finish after the user has left.
        if (isActivityAvailable()) {
            updateCloudSyncState();
        }
        if (!cleanupSucceeded) {
            // Uses the application context so the toast can still appear after the activity is
            // gone.
            Toast.makeText(getApplicationContext(),
                    "Signed out. Synced cloud data cleanup could not be completed.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void clearRememberedFirebaseUser() {
        // Forgets the stored Realtime Sync account, which makes updateCloudSyncState treat the
        // user as signed out even if Firebase still has a current user.
        FirebaseFeatureAccountStore.clearRealtimeSyncAccount(this);
    }

    /**
     * Stops live sync and scheduled uploads and forgets the remembered account, but leaves
     * Firebase and Google auth signed in; completeCloudSignOut does that part.
     */
    private void prepareForCloudSignOut() {
        if (syncService != null) {
            syncService.stopRealtimeSync();
        }
        FirebaseRealtimeSyncScheduler.cancelScheduledUpload();
        clearRememberedFirebaseUser();
    }

    private void completeCloudSignOut() {
        FirebaseAuth auth = syncAuth;
        // When Email Tracking has a ready session for the same Firebase user, both Firebase and
        // Google stay signed in so Email Tracking keeps working; only the Realtime Sync state
        // cleared earlier is dropped.
        if (FirebaseFeatureAccountStore.isEmailTrackingSessionReady(this, auth == null ? null : auth.getCurrentUser())) {
            return;
        }
        if (auth != null) {
            auth.signOut();
        }
        if (googleSignInClient != null) {
            // The Google sign-out runs asynchronously and its result is only logged; nothing waits
            // for it.
            googleSignInClient.signOut().addOnCompleteListener(task -> {
                logSignOutComplete(task);
            });
        }
    }

    private void logSignOutComplete(Task<Void> task) {
        FirebaseSyncLogger.i(TAG, "ui_sign_out_complete googleTaskSuccess=" + task.isSuccessful());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only picker results are handled here; any other request code passes through super alone.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the picker fails or is cancelled, and the
                // status code and its name are logged.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                handleSelectedGoogleAccount(account);
            } catch (ApiException error) {
                Log.w(TAG, "Google Sign-In failed (" + error.getStatusCode() + " / "
                        + CommonStatusCodes.getStatusCodeString(error.getStatusCode()) + "): "
                        + safeMessage(error), error);
                // The helper text is set before the refresh; the signed-out branch of
                // updateCloudSyncState overwrites it with its own helper text.
                cloudHelperText.setText("Sign-in failed. Please try again.");
                Toast.makeText(this, "Sign-in failed. Please try again.", Toast.LENGTH_LONG).show();
                updateCloudSyncState();
            }
        }
    }

    private void handleSelectedGoogleAccount(GoogleSignInAccount account) {
        // A null account is normalised from an empty string, so the check below catches it
        // together with a blank email or a missing ID token.
        String selectedEmail = FirebaseFeatureAccountStore.normalizeEmail(
                account == null ? "" : account.getEmail());
        if (account == null || TextUtils.isEmpty(selectedEmail) || account.getIdToken() == null) {
            // Abandoning signs the Google client out so the rejected account is not kept cached.
            abandonSelectedGoogleAccount();
            Toast.makeText(this, "Google sign-in could not be completed. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }

        String emailTrackingEmail = FirebaseFeatureAccountStore.getEmailTrackingEmail(this);
        // A conflict exists only when an Email Tracking email is stored and differs from the
        // chosen one; with none stored, sign-in goes ahead and may record this email for Email
        // Tracking.
        if (!TextUtils.isEmpty(emailTrackingEmail)
                && !FirebaseFeatureAccountStore.emailsMatch(emailTrackingEmail, selectedEmail)) {
            showEmailTrackingAccountConflict(account, emailTrackingEmail, selectedEmail);
            return;
        }

        firebaseAuthWithGoogle(account, false);
    }

    /**
     * Refreshes straight away when there is no client, otherwise only after the Google sign-out
     * completes.
     */
    private void abandonSelectedGoogleAccount() {
        if (googleSignInClient == null) {
            updateCloudSyncState();
            return;
        }
        googleSignInClient.signOut().addOnCompleteListener(task -> updateCloudSyncState());
    }

    /**
     * The three buttons lead to three paths: keep Email Tracking and drop the chosen account, drop
     * it and show support options, or sign in and take over Email Tracking with
     * switchingEmailTracking=true.
     */
    private void showEmailTrackingAccountConflict(GoogleSignInAccount account,
                                                  String emailTrackingEmail,
                                                  String selectedEmail) {
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle("Use a different Google account?")
                .setMessage("Email Tracking is signed in as " + emailTrackingEmail
                        + ". If you use " + selectedEmail + " for Realtime Sync with Family, email forwarding may stop working.\n\n"
                        + "To use different accounts for these features, contact Acme support.")
                .setNegativeButton("Keep Email Tracking", (dialog, which) -> onEmailConflictDisconnect(this, dialog, which))
                .setNeutralButton("Contact Support", (dialog, which) -> onEmailConflictSwitchAccount(this, dialog, which))
                .setPositiveButton("Use New Account", (dialog, which) -> firebaseAuthWithGoogle(account, true))
                .show();
    }

    static void onEmailConflictDisconnect(SyncSharingActivity a, DialogInterface dialog, int which) {
        // Clears any remembered Realtime Sync account before abandoning the Google selection, so
        // no half-stored account is left behind.
        FirebaseFeatureAccountStore.clearRealtimeSyncAccount(a);
        a.abandonSelectedGoogleAccount();
    }

    static void onEmailConflictSwitchAccount(SyncSharingActivity a, DialogInterface dialog, int which) {
        FirebaseFeatureAccountStore.clearRealtimeSyncAccount(a);
        a.abandonSelectedGoogleAccount();
        a.showAccountSupportOptions();
    }

    static void onSupportOptionChosen(SyncSharingActivity a, DialogInterface dialog, int which) {
        // which is the index into showAccountSupportOptions' item array: 0 is email support, and
        // any other index, in practice 1, is WhatsApp support.
        if (which == 0) {
            Utils.openEmailApp(a, "support@company.example");
        } else {
            Utils.openWhatsApp(a, "910000000000", "support@company.example");
        }
    }

    private void showAccountSupportOptions() {
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle("Contact Acme Support")
                .setItems(new String[]{"Email support", "WhatsApp support"}, (dialog, which) -> onSupportOptionChosen(this, dialog, which))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct, boolean switchingEmailTracking) {
        // The progress bar and disabled login button stay until either the missing-token path
        // below or onFirebaseSignInComplete restores them.
        cloudProgressBar.setVisibility(View.VISIBLE);
        cloudLoginButton.setEnabled(false);
        FirebaseSyncLogger.i(TAG, "ui_sign_in_start hasAccount=" + (acct != null));
        if (acct.getIdToken() == null) {
            FirebaseSyncLogger.e(TAG, "ui_sign_in_failed reason=missing_id_token");
            cloudProgressBar.setVisibility(View.GONE);
            cloudLoginButton.setEnabled(true);
            cloudHelperText.setText("Sign-in failed. Please try again.");
            Toast.makeText(this, "Sign-in failed. Please try again.", Toast.LENGTH_LONG).show();
            updateCloudSyncState();
            return;
        }
        // Builds a Google credential from the ID token alone; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // The listener is scoped to this activity, so the Tasks API removes it when the activity
        // stops.
        syncAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> onFirebaseSignInComplete(switchingEmailTracking, task));
    }

    private void onFirebaseSignInComplete(boolean switchingEmailTracking, Task<AuthResult> task) {
        cloudProgressBar.setVisibility(View.GONE);
        cloudLoginButton.setEnabled(true);
        // The progress bar and button are restored first so each branch below starts from an idle
        // UI.
        if (task.isSuccessful()) {
            FirebaseUser firebaseUser = syncAuth.getCurrentUser();
            FirebaseSyncLogger.i(TAG, "ui_sign_in_success signedIn="
                    + (firebaseUser != null) + " uid=" + shortUid(firebaseUser == null ? "" : firebaseUser.getUid()));
            // A successful task without a current user is handled as a failed sign-in.
            if (firebaseUser == null) {
                cloudHelperText.setText("Sign-in failed. Please try again.");
                updateCloudSyncState();
                return;
            }
            // The user is remembered before the refresh below, otherwise updateCloudSyncState
            // would find no sync email and show the signed-out state.
            FirebaseFeatureAccountStore.rememberRealtimeSyncUser(this, firebaseUser);
            // When switching, the Email Tracking account is cleared; otherwise this email is
            // stored for Email Tracking only if none is stored yet.
            if (switchingEmailTracking) {
                FirebaseFeatureAccountStore.clearEmailTrackingAccount(this);
            } else {
                FirebaseFeatureAccountStore.rememberEmailTrackingEmailIfEmpty(this, firebaseUser.getEmail());
            }
            updateCloudSyncState();
            // The chain continues with profile creation, then migrations, then the first sync.
            ensureUserSyncProfile(this::continueAfterSignInMigrations);
            Toast.makeText(this, "Signed in. Starting Realtime Sync…", Toast.LENGTH_SHORT).show();
        } else {
            String errorString = safeMessage(task.getException());
            FirebaseSyncLogger.w(TAG, "ui_sign_in_failed reason=firebase_auth error=" + errorString,
                    task.getException());
            cloudHelperText.setText("Sign-in failed. Please try again.");
            Toast.makeText(this, "Sign-in failed. Please try again.", Toast.LENGTH_LONG).show();
            updateCloudSyncState();
        }
    }

    private void ensureUserSyncProfile(Runnable completion) {
        // Without a usable session the completion runs at once on the caller's thread, so the
        // chain never stalls here.
        if (syncService == null || syncAuth == null
                || !FirebaseFeatureAccountStore.isRealtimeSyncSessionReady(this, syncAuth.getCurrentUser())) {
            if (completion != null) {
                completion.run();
            }
            return;
        }
        syncService.ensureCurrentUserDocument(new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int current, int total, String message) {
            }

            @Override
            public void onSuccess(String message) {
                FirebaseSyncLogger.i(TAG, "ui_ensure_user_profile_success message=" + message);
                // The completion runs on the UI thread after success and after failure alike, so a
                // failed profile write does not block migrations or the first sync.
                if (completion != null) {
                    runOnUiThread(completion);
                }
            }

            @Override
            public void onError(String error) {
                FirebaseSyncLogger.w(TAG, "ui_ensure_user_profile_failed error=" + error);
                if (completion != null) {
                    runOnUiThread(completion);
                }
            }
        });
    }

    // After sign-in, prepare local data and then run a first sync.
    private void continueAfterSignInMigrations() {
        // syncCloudNow runs only if migrations succeed or are already complete; a failed migration
        // leaves the first sync unstarted.
        runMigrationsIfNeeded(this::syncCloudNow);
    }

    private void promptRestoreDisabledSharingIfNeeded() {
        // Silently returns without a ready session, since the sharing state cannot be fetched.
        if (syncService == null || syncAuth == null
                || !FirebaseFeatureAccountStore.isRealtimeSyncSessionReady(this, syncAuth.getCurrentUser())) {
            return;
        }
        syncService.fetchFamilySharingState(new FirestoreSyncService.FamilySharingCallback() {
            @Override
            public void onSuccess(List<FirestoreSyncService.FamilyShareUser> sharedWithUsers,
                                  List<FirestoreSyncService.FamilyShareUser> sharedByUsers) {
                // Counts recipients marked inactive; with none, the method returns without any UI.
                int disabledCount = 0;
                for (FirestoreSyncService.FamilyShareUser recipient : sharedWithUsers) {
                    if (!recipient.isActive()) {
                        disabledCount++;
                    }
                }
                if (disabledCount < 1) {
                    return;
                }

                // The count is copied to a final local because the lambda cannot capture
                // disabledCount, which is changed in the loop.
                int totalDisabled = disabledCount;
                runOnUiThread(() -> {
                    if (!isActivityAvailable()) {
                        return;
                    }
                    showRestoreDisabledSharingDialog(totalDisabled);
                });
            }

            @Override
            public void onError(String error) {
                // Errors are only logged; the user gets no prompt in that case.
                Log.w(TAG, "Unable to check disabled sharing recipients: " + error);
            }
        });
    }

    static void showRestoreDisabledSharingDialog(SyncSharingActivity a, int disabledCount) { a.showRestoreDisabledSharingDialog(disabledCount); }

    /**
     * userLabel makes the message singular only for one user: a count of 1 reads "1 previous
     * user", and 3 reads "3 previous users".
     */
    private void showRestoreDisabledSharingDialog(int disabledCount) {
        if (!isActivityAvailable()) {
            Log.w(TAG, "Skipping restore sharing dialog because activity is no longer available");
            return;
        }
        String userLabel = disabledCount == 1 ? "user" : "users";
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle("Restore Data Sharing?")
                .setMessage("Private Mode disabled sharing for " + disabledCount + " previous " + userLabel
                        + ". Do you want to review and enable sharing again?")
                .setNegativeButton("Keep Disabled", null)
                .setPositiveButton("Review Sharing", (dialogInterface, which) -> openCloudSyncManager())
                .create();
        showDialogSafely(dialog, "restore sharing");
    }

    /**
     * Shows a dialog only while the activity is alive, and logs instead of crashing when show
     * throws BadTokenException because the window token is no longer valid.
     */
    private void showDialogSafely(AlertDialog dialog, String dialogName) {
        if (!isActivityAvailable()) {
            Log.w(TAG, "Skipping " + dialogName + " dialog because activity is no longer available");
            return;
        }
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException error) {
            Log.w(TAG, "Skipping " + dialogName + " dialog because activity window is unavailable", error);
        }
    }

    private boolean isActivityAvailable() {
        // Both checks are needed: isFinishing covers an activity on its way out, isDestroyed one
        // already torn down.
        return !isFinishing() && !isDestroyed();
    }

    private void openCloudSyncManager() {
        // Without configured Realtime Sync, the management screen is replaced by the sign-in flow.
        if (!FirestoreSyncService.isRealtimeSyncConfigured(this)) {
            signIn();
            return;
        }
        Intent intent = new Intent(this, FirebaseSyncActivity.class);
        startActivity(intent);
    }

    private void runMigrationsIfNeeded(Runnable afterMigrations) {
        FirebaseSyncMigrationHelper migrationHelper = new FirebaseSyncMigrationHelper(this);

        // When migrations are already done, the callback runs synchronously on the caller's thread
        // and no progress is shown.
        if (migrationHelper.areMigrationsCompleted()) {
            if (afterMigrations != null) {
                afterMigrations.run();
            }
            return;
        }

        cloudProgressBar.setVisibility(View.VISIBLE);
        // Migrations run on a new background thread; each result is re-posted to the UI thread
        // before views are touched.
        new Thread(() -> {
            try {
                migrationHelper.executeMigrationsIfNeeded();
                runOnUiThread(() -> {
                    cloudProgressBar.setVisibility(View.GONE);
                    updateCloudSyncState();
                    if (afterMigrations != null) {
                        afterMigrations.run();
                    }
                });
            } catch (Exception error) {
                Log.e(TAG, "Migration failed", error);
                // On failure afterMigrations is not run, so the sync that would follow sign-in
                // does not start.
                runOnUiThread(() -> invokeShowDataPreparationFailure(this));
            }
        }).start();
    }

    /**
     * Hides the progress bar and reports the failure through the helper text and a toast.
     */
    static void invokeShowDataPreparationFailure(SyncSharingActivity a) {
        a.cloudProgressBar.setVisibility(View.GONE);
        a.cloudHelperText.setText("Data preparation failed. Please try again.");
        Toast.makeText(a, "Data preparation failed. Please try again.", Toast.LENGTH_LONG).show();
    }

    private void syncCloudNow() {
        // A missing auth, missing service or unconfigured sync redirects to sign-in instead of
        // syncing.
        if (syncAuth == null || syncService == null || !FirestoreSyncService.isRealtimeSyncConfigured(this)) {
            signIn();
            return;
        }

        cloudProgressBar.setVisibility(View.VISIBLE);
        // Sync and Manage stay disabled during the sync and are re-enabled in both the success and
        // error callbacks.
        cloudSyncButton.setEnabled(false);
        cloudManageButton.setEnabled(false);

        syncService.syncAllSupportedCollections(new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int current, int total, String message) {}

            @Override
            public void onSuccess(String message) {
                runOnUiThread(() -> {
                    cloudProgressBar.setVisibility(View.GONE);
                    cloudSyncButton.setEnabled(true);
                    cloudManageButton.setEnabled(true);
                    // On success the panel is refreshed; on error only the helper text is
                    // replaced, and the rest of the panel is left as it was.
                    updateCloudSyncState();
                    Toast.makeText(SyncSharingActivity.this, "Sync completed", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Log.w(TAG, "Cloud sync failed: " + error);
                    cloudProgressBar.setVisibility(View.GONE);
                    cloudSyncButton.setEnabled(true);
                    cloudManageButton.setEnabled(true);
                    cloudHelperText.setText("Sync failed. Please try again.");
                    Toast.makeText(SyncSharingActivity.this, "Sync failed. Please try again.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * States are checked in a fixed priority: sign-out pending, Private Mode, no subscription, no
     * auth, no remembered email, session not ready, and fully signed in. Private Mode is checked
     * before the subscription, so it is shown even when sync is not allowed.
     */
    private void updateCloudSyncState() {
        if (cloudSignOutInProgress) {
            showCloudSignOutPendingState();
            return;
        }

        if (isPrivateModeEnabled()) {
            // Example: with Private Mode on, a remembered email and a ready session, the status
            // shows that email, sign-out is visible, login is hidden, and the actions row stays
            // hidden.
            FirebaseAuth auth = syncAuth;
            FirebaseUser firebaseUser = auth == null ? null : auth.getCurrentUser();
            String syncEmail = FirebaseFeatureAccountStore.getRealtimeSyncEmail(this);
            cloudStatusText.setVisibility(View.VISIBLE);
            cloudStatusText.setText(TextUtils.isEmpty(syncEmail) ? "Private Mode is ON" : syncEmail);
            cloudHelperText.setText("Realtime sync is paused. Offline and nearby device sync can still be used.");
            boolean signedInForSync = FirebaseFeatureAccountStore.isRealtimeSyncSessionReady(this, firebaseUser);
            cloudSignOutButton.setVisibility(signedInForSync ? View.VISIBLE : View.GONE);
            cloudLoginButton.setVisibility(signedInForSync ? View.GONE : View.VISIBLE);
            cloudActionsRow.setVisibility(View.GONE);
            cloudPrivateModeButton.setVisibility(View.VISIBLE);
            // Re-enables the button that disablePrivateMode leaves disabled.
            cloudPrivateModeButton.setEnabled(true);
            return;
        }

        // Every branch below hides the Private Mode button; only the branch above shows it.
        cloudPrivateModeButton.setVisibility(View.GONE);

        if (!FirestoreSyncService.isFirebaseSyncAllowed(this)) {
            showCloudSyncSubscriptionRequiredState();
            return;
        }

        if (syncAuth == null) {
            cloudStatusText.setVisibility(View.VISIBLE);
            cloudStatusText.setText("Not available");
            cloudHelperText.setText("Realtime sync could not be opened on this device.");
            cloudSignOutButton.setVisibility(View.GONE);
            cloudLoginButton.setVisibility(View.GONE);
            cloudActionsRow.setVisibility(View.GONE);
            return;
        }

        FirebaseUser firebaseUser = syncAuth.getCurrentUser();
        String syncEmail = FirebaseFeatureAccountStore.getRealtimeSyncEmail(this);
        // With no remembered email the user is shown as signed out, even if Firebase still reports
        // a current user.
        if (TextUtils.isEmpty(syncEmail)) {
            cloudStatusText.setText("");
            cloudStatusText.setVisibility(View.GONE);
            cloudHelperText.setText(CLOUD_SYNC_SIGNED_OUT_HELPER);
            cloudSignOutButton.setVisibility(View.GONE);
            cloudLoginButton.setVisibility(View.VISIBLE);
            cloudActionsRow.setVisibility(View.GONE);
            return;
        }

        // An email is remembered but the session is not ready, so the user is asked to sign in
        // again with that email.
        if (!FirebaseFeatureAccountStore.isRealtimeSyncSessionReady(this, firebaseUser)) {
            cloudStatusText.setVisibility(View.VISIBLE);
            cloudStatusText.setText("Sign in again as " + syncEmail);
            cloudHelperText.setText("Authentication is required before Realtime Sync can resume.");
            cloudSignOutButton.setVisibility(View.GONE);
            cloudLoginButton.setVisibility(View.VISIBLE);
            cloudActionsRow.setVisibility(View.GONE);
            return;
        }

        cloudStatusText.setVisibility(View.VISIBLE);
        cloudStatusText.setText(syncEmail);
        cloudHelperText.setText(CLOUD_SYNC_SIGNED_IN_HELPER);
        cloudSignOutButton.setVisibility(View.VISIBLE);
        cloudLoginButton.setVisibility(View.GONE);
        cloudActionsRow.setVisibility(View.VISIBLE);
    }

    private void showCloudSyncSubscriptionRequiredState() {
        // Also hides the Private Mode button, which updateCloudSyncState shows only in its Private
        // Mode branch.
        cloudStatusText.setVisibility(View.VISIBLE);
        cloudStatusText.setText("Subscription required");
        cloudHelperText.setText("Cloud Sync requires an active subscription.");
        cloudSignOutButton.setVisibility(View.GONE);
        cloudLoginButton.setVisibility(View.GONE);
        cloudActionsRow.setVisibility(View.GONE);
        cloudPrivateModeButton.setVisibility(View.GONE);
    }

    private void showCloudSignOutPendingState() {
        // Hides the progress bar and every action, so nothing can be started while cleanup
        // finishes.
        cloudProgressBar.setVisibility(View.GONE);
        cloudStatusText.setVisibility(View.VISIBLE);
        cloudStatusText.setText("Signing out");
        cloudHelperText.setText("Cloud data cleanup is finishing in the background.");
        cloudSignOutButton.setVisibility(View.GONE);
        cloudLoginButton.setVisibility(View.GONE);
        cloudActionsRow.setVisibility(View.GONE);
        cloudPrivateModeButton.setVisibility(View.GONE);
    }

    private void confirmDisablePrivateMode() {
        // Turning Private Mode off goes through this confirmation; only its positive button calls
        // disablePrivateMode.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle("Disable Private Mode?")
                .setMessage("Realtime sync can start again after Private Mode is disabled.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Disable Private Mode", (dialogInterface, which) -> disablePrivateMode())
                .create();
        showDialogSafely(dialog, "disable private mode");
    }

    private void disablePrivateMode() {
        // The preference is written first, so every later updateCloudSyncState call leaves the
        // Private Mode branch.
        DataHolder.getInstance().getPreferences(this).edit()
                .putBoolean("prefSyncState", false)
                .apply();
        Utils.uploadMessageAndMerchants(this, true);
        FirebaseAnalytics.getInstance(this).setUserProperty("private_mode", "OFF");
        new UpdateServerFlags(this, null).prepareApiRequest("OFFLINE MODE");

        // The button stays disabled after this; it is hidden by the refresh and re-enabled only
        // when the Private Mode branch shows it again.
        cloudPrivateModeButton.setEnabled(false);
        cloudProgressBar.setVisibility(View.VISIBLE);

        // Without a service or configured sync, the change finishes locally; the restore-sharing
        // prompt runs only after a successful remote update.
        if (syncService != null && FirestoreSyncService.isRealtimeSyncConfigured(this)) {
            syncService.handlePrivateModeChanged(false, new FirestoreSyncService.SyncCallback() {
                @Override
                public void onProgress(int current, int total, String message) {
                }

                @Override
                public void onSuccess(String message) {
                    runOnUiThread(() -> {
                        cloudProgressBar.setVisibility(View.GONE);
                        updateCloudSyncState();
                        Toast.makeText(SyncSharingActivity.this, "Private Mode is off",
                                Toast.LENGTH_SHORT).show();
                        // Runs after the refresh and toast; it may show a dialog if recipients
                        // were marked inactive.
                        promptRestoreDisabledSharingIfNeeded();
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        Log.w(TAG, "Unable to update Private Mode sync state: " + error);
                        cloudProgressBar.setVisibility(View.GONE);
                        updateCloudSyncState();
                        Toast.makeText(SyncSharingActivity.this,
                                "Private Mode was disabled, but Realtime sync could not be refreshed.",
                                Toast.LENGTH_LONG).show();
                    });
                }
            });
        } else {
            cloudProgressBar.setVisibility(View.GONE);
            updateCloudSyncState();
            Toast.makeText(this, "Private Mode is off", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null exception gives "Unknown error"; a null or blank message gives the simple class name,
     * so an exception whose message is only spaces is reported by its class name.
     */
    private String safeMessage(Exception error) {
        if (error == null) {
            return "Unknown error";
        }
        return error.getMessage() == null || error.getMessage().trim().isEmpty()
                ? error.getClass().getSimpleName()
                : error.getMessage();
    }

    /**
     * A null or empty uid gives "none"; longer uids are cut to their first eight characters, so a
     * 28-character uid is logged as 8 characters.
     */
    private String shortUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return "none";
        }
        return uid.length() <= 8 ? uid : uid.substring(0, 8);
    }
}
