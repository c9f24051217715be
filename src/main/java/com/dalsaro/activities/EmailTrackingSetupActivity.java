/*
 * Manages which Google account email tracking uses on the sync Firebase app. Connecting takes
 * several asynchronous hops. onSetupDialogClick signs the Google client out and opens its picker,
 * and onActivityResult checks the chosen account and its ID token and asks for confirmation.
 * onEmailAccountConfirmed then signs that token in to Firebase, and onSignInTaskComplete records
 * the account. Disconnecting clears the stored account, and signs out of both Firebase and Google
 * only when Realtime Sync is not using the session. updateState turns the stored account, and
 * whether the two sign-in objects exist, into the status text and button visibility.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalsaro.R;
import com.dalsaro.firebase.FirebaseFeatureAccountStore;
import com.dalsaro.firebase.FirebaseManager;
import com.dalsaro.firebase.FirestoreSyncService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Connects the Google account whose bank emails are tracked, or disconnects it. The account signs
 * in to the sync Firebase app, which Realtime Sync also uses, so both share one Google account.
 * Needs an active subscription, like the other cloud features.
 */
public class EmailTrackingSetupActivity extends BaseActivity {
    /**
     * Request code for the Google sign-in intent; onActivityResult ignores results with any other
     * code.
     */
    private static final int RC_SIGN_IN = 9101;

    /**
     * Set in onCreate's try block, and dereferenced without checks by the static handlers below.
     */
    private FirebaseAuth syncAuth;
    private GoogleSignInClient googleSignInClient;
    private TextView statusTV;
    private Button connectButton, disconnectButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before setContentView, so a user without a subscription sees only the
        // toast and the activity closes with no views built.
        if (!FirestoreSyncService.isFirebaseSyncAllowed(this)) {
            Toast.makeText(this, R.string.email_tracking_subscription_required, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_email_tracking_setup);
        Toolbar toolbar = findViewById(R.id.email_tracking_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.email_tracking_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.email_tracking_root),
                new InsetsListener(findViewById(R.id.email_tracking_app_bar), findViewById(R.id.email_tracking_scroll), 1));
        statusTV = findViewById(R.id.email_tracking_status);
        progressBar = findViewById(R.id.email_tracking_progress);
        connectButton = findViewById(R.id.email_tracking_connect_button);
        disconnectButton = findViewById(R.id.email_tracking_disconnect_button);
        connectButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(R.string.email_tracking_setup_title)
                .setMessage(R.string.email_tracking_setup_message)
                .setPositiveButton(R.string.email_tracking_continue_google, new EmailTrackingClickListener(this, 0))
                .setNegativeButton(R.string.notif_consent_later, new EmailTrackingClickListener(this, 2))
                .show());
        disconnectButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(R.string.email_tracking_disconnect_title)
                .setMessage(R.string.email_tracking_disconnect_message)
                .setPositiveButton(R.string.email_tracking_disconnect, new EmailTrackingClickListener(this, 1))
                .setNegativeButton(R.string.action_cancel, new EmailTrackingClickListener(this, 2))
                .show());
        // If Firebase or Google sign-in setup throws, one or both fields stay null; the screen
        // stays open, and updateState shows it as unavailable with both buttons hidden, keeping
        // the handlers that use those fields out of reach.
        try {
            FirebaseManager.initializeSyncApp(this);
            syncAuth = FirebaseManager.getSyncAuth();
            // The ID token requested for the web client is what onEmailAccountConfirmed turns into
            // a Firebase credential; requestEmail supplies the address that is stored.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.sync_web_client_id))
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(this, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateState();
    }

    private void updateState() {
        String email = FirebaseFeatureAccountStore.getEmailTrackingEmail(this);
        // Both the stored flag and a non-empty email are needed: a flag with an empty email still
        // reads as not connected and offers connect again.
        boolean connected = FirebaseFeatureAccountStore.hasEmailTrackingAccount(this) && !TextUtils.isEmpty(email);
        boolean available = syncAuth != null && googleSignInClient != null;
        // Unavailable outranks the connection state, and neither button is shown then.
        statusTV.setText(!available ? getString(R.string.email_tracking_unavailable)
                : connected ? getString(R.string.email_tracking_connected_as, email) : getString(R.string.email_tracking_not_connected));
        connectButton.setVisibility(available && !connected ? View.VISIBLE : View.GONE);
        disconnectButton.setVisibility(available && connected ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static WindowInsetsCompat applyWindowInsets(View appBar, View scrollView, View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // The app bar takes the top and side insets and the scroll view the side and bottom ones,
        // so the content clears every bar; consuming the insets stops children from padding again.
        appBar.setPadding(bars.left, bars.top, bars.right, 0);
        scrollView.setPadding(bars.left, 0, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    static void onSetupDialogClick(EmailTrackingSetupActivity a, DialogInterface dialog, int which) {
        // The dialog is dismissed before the picker starts; the sign-out's complete listener then
        // opens the picker whether or not the sign-out succeeded.
        dialog.dismiss();
        // Signing the Google client out first makes the picker show every account.
        a.googleSignInClient.signOut().addOnCompleteListener(task ->
                a.startActivityForResult(a.googleSignInClient.getSignInIntent(), RC_SIGN_IN));
    }

    static void onDismissDialogClick(EmailTrackingSetupActivity a, DialogInterface dialog, int which) {
        // Only closes the dialog; nothing is stored, signed in or signed out.
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        GoogleSignInAccount account;
        try {
            // getResult throws ApiException when the picker is cancelled or sign-in fails, which
            // ends in the toast below.
            account = task.getResult(ApiException.class);
        } catch (ApiException e) {
            Toast.makeText(this, R.string.email_tracking_sign_in_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // normalizeEmail gets an empty string rather than null when no account came back.
        String email = FirebaseFeatureAccountStore.normalizeEmail(account == null ? "" : account.getEmail());
        // An account without an ID token cannot become a Firebase credential, so it fails here
        // rather than in onEmailAccountConfirmed.
        if (account == null || TextUtils.isEmpty(email) || account.getIdToken() == null) {
            Toast.makeText(this, R.string.email_tracking_sign_in_failed, Toast.LENGTH_LONG).show();
            return;
        }
        String message = getString(R.string.email_tracking_confirm_message, email);
        String realtimeSyncEmail = FirebaseFeatureAccountStore.getRealtimeSyncEmail(this);
        // The conflict is only noted in the message; nothing changes until the user confirms.
        if (!TextUtils.isEmpty(realtimeSyncEmail) && !FirebaseFeatureAccountStore.emailsMatch(realtimeSyncEmail, email)) {
            message += "\n\n" + getString(R.string.email_tracking_realtime_sync_conflict, realtimeSyncEmail);
        }
        // The account travels to the confirm button through the listener, so
        // onEmailAccountConfirmed gets the same ID token that was checked here.
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(R.string.email_tracking_confirm_title)
                .setMessage(message)
                .setPositiveButton(R.string.email_tracking_connect, new ConfirmDialogClickListener(this, account, 2))
                .setNegativeButton(R.string.action_cancel, new EmailTrackingClickListener(this, 2))
                .show();
    }

    static void onEmailAccountConfirmed(EmailTrackingSetupActivity a, GoogleSignInAccount account, DialogInterface dialog, int which) {
        dialog.dismiss();
        // The progress bar shows and connect stays disabled until the sign-in task completes, so a
        // second sign-in cannot start meanwhile.
        a.progressBar.setVisibility(View.VISIBLE);
        a.connectButton.setEnabled(false);
        // Passing the activity scopes the listener to it, so the Tasks library drops it when the
        // activity stops.
        a.syncAuth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                .addOnCompleteListener(a, new EmailTrackingTaskListener(a, 0));
    }

    static void onSignInTaskComplete(EmailTrackingSetupActivity a, Task task) {
        // Reset on both outcomes before the result is examined.
        a.progressBar.setVisibility(View.GONE);
        a.connectButton.setEnabled(true);
        FirebaseUser user = a.syncAuth.getCurrentUser();
        // Success needs a current user as well as a successful task.
        if (task.isSuccessful() && user != null) {
            // Realtime Sync signed in with another account has just lost its session.
            String realtimeSyncEmail = FirebaseFeatureAccountStore.getRealtimeSyncEmail(a);
            if (!TextUtils.isEmpty(realtimeSyncEmail) && !FirebaseFeatureAccountStore.emailsMatch(realtimeSyncEmail, user.getEmail())) {
                FirebaseFeatureAccountStore.clearRealtimeSyncAccount(a);
            }
            FirebaseFeatureAccountStore.clearEmailTrackingAccount(a);
            FirebaseFeatureAccountStore.rememberEmailTrackingEmailIfEmpty(a, user.getEmail());
            Toast.makeText(a, R.string.email_tracking_connected, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(a, R.string.email_tracking_sign_in_failed, Toast.LENGTH_LONG).show();
        }
        // Runs on both outcomes, so the status and buttons match what is stored.
        a.updateState();
    }

    static void onSignOutDialogClick(EmailTrackingSetupActivity a, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Cleared before the session check, so the screen reads disconnected whether or not the
        // sign-in is kept.
        FirebaseFeatureAccountStore.clearEmailTrackingAccount(a);
        // Realtime Sync on the same session keeps the Firebase and Google sign-in.
        if (FirebaseFeatureAccountStore.isRealtimeSyncSessionReady(a, a.syncAuth.getCurrentUser())) {
            a.updateState();
            Toast.makeText(a, R.string.email_tracking_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Firebase signs out at once; the Google client signs out asynchronously, and the screen
        // updates when that finishes.
        a.syncAuth.signOut();
        a.googleSignInClient.signOut().addOnCompleteListener(new EmailTrackingTaskListener(a, 1));
    }

    static void onSignOutTaskComplete(EmailTrackingSetupActivity a, Task task) {
        // The task's outcome is not read; the stored account was already cleared, so the status
        // shown is the same either way.
        a.updateState();
        Toast.makeText(a, R.string.email_tracking_disconnected, Toast.LENGTH_SHORT).show();
    }
}
