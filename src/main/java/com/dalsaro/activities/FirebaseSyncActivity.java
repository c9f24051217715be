/*
 * Runs the members-and-sharing screen for realtime cloud sync. On creation it checks the
 * subscription and the saved sync session, loads two family sharing lists from
 * FirestoreSyncService, and shows the list for the selected tab. Adding, editing and revoking a
 * member go through bottom sheets whose buttons call the service, and each successful change
 * reloads both lists. The two member lists and familySharingStateLoaded are shared state, updated
 * on the UI thread and read by rendering and by the sign-out flow. Sign-out stops realtime sync
 * and scheduled uploads and forgets the remembered sync account before signing out of Firebase and
 * Google.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.dalsaro.firebase.CloudSyncSignOutDialog;
import com.dalsaro.firebase.FirebaseFeatureAccountStore;
import com.dalsaro.firebase.FirebaseManager;
import com.dalsaro.firebase.FirebaseRealtimeSyncScheduler;
import com.dalsaro.firebase.FirebaseSyncLogger;
import com.dalsaro.firebase.FirestoreSyncService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class FirebaseSyncActivity extends AppCompatActivity {
    private static final String TAG = "FirebaseSyncActivity";

    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * Auth instance of the separate sync app from FirebaseManager. It stays null when
     * initializeFirebase stops early, and onCreate checks for that before any use.
     */
    private FirebaseAuth syncAuth;
    private GoogleSignInClient googleSignInClient;
    /**
     * Does all Firestore work for this screen; each request reports back through a callback that
     * this class moves onto the UI thread before touching views.
     */
    private FirestoreSyncService syncService;
    private View showSyncedEntriesCard;
    private SwitchMaterial showSyncedEntriesSwitch;
    private TextView showSyncedEntriesSummaryText;
    private View familyShareCard;
    private TabLayout familyAccessTabs;
    private MaterialButton addFamilyMemberButton;
    private TextView familyEmptyText;
    private LinearLayout familyMemberListContainer;
    private ImageButton signOutButton;
    /**
     * People the signed-in user shares data with, shown on every tab except position 1. Only this
     * list decides whether sign-out reports active recipients.
     */
    private final List<FirestoreSyncService.FamilyShareUser> sharingWithMembers = new ArrayList<>();
    /**
     * Users whose shared data this user can see, shown on tab position 1. Rows from this list get
     * no edit button.
     */
    private final List<FirestoreSyncService.FamilyShareUser> canViewMembers = new ArrayList<>();
    /**
     * Becomes true once a fetch has ended, whether it succeeded or failed, or when no user is
     * signed in. confirmSignOut reads it to decide whether it must fetch the lists before showing
     * its dialog.
     */
    private boolean familySharingStateLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // System bars are set up before setContentView, and insets are wired right after it,
        // because configureInsets needs the inflated root view.
        super.onCreate(savedInstanceState);
        configureSystemBars();
        setContentView(R.layout.activity_firebase_sync);
        configureToolbar();
        configureInsets();

        initializeViews();
        initializeFirebase();

        // finish() does not stop onCreate, so a failed initializeFirebase leaves these fields
        // null. This return keeps the code below from dereferencing them.
        if (syncAuth == null || syncService == null) {
            return;
        }
        // Even with Firebase ready, the screen opens only when the store confirms a realtime sync
        // session for the current user, which may be null.
        if (!FirebaseFeatureAccountStore.isRealtimeSyncSessionReady(this, syncAuth.getCurrentUser())) {
            Toast.makeText(this, "Sign in to Realtime Sync from Sync & Sharing first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        updateUI(syncAuth.getCurrentUser());
        // Runs after updateUI so the profile request starts only once the session checks have
        // passed.
        ensureUserSyncProfile();
    }

    /**
     * Draws the window edge to edge and colours both bars with the primary colour. Clearing the
     * light-status-bar flag keeps the status icons light against that colour, and configureInsets
     * then adds the padding the content needs.
     */
    private void configureSystemBars() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.ColorPrimary));
        View decorView = window.getDecorView();
        // The AND with the complement clears only the light-status-bar flag and keeps every other
        // system UI flag as it was.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void configureToolbar() {
        Toolbar toolbar = findViewById(R.id.firebase_sync_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Members & Sharing");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private void configureInsets() {
        final View root = findViewById(R.id.firebase_sync_root);
        final View appBarLayout = findViewById(R.id.firebase_sync_app_bar);
        final View scrollView = findViewById(R.id.firebase_sync_scroll);
        // The lambda captures the app bar and scroll view once, so each insets pass only
        // recomputes their padding.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> applyWindowInsets(appBarLayout, scrollView, view, windowInsets));
    }

    /**
     * Splits the system bar insets between two views: the top inset goes to the app bar, the
     * bottom inset to the scroll view, and the side insets to both. For example, insets (0, 48, 0,
     * 32) give the app bar top padding 48 and the scroll view bottom padding 32. Returning
     * CONSUMED stops the insets from reaching child views, so they do not pad a second time.
     */
    static WindowInsetsCompat applyWindowInsets(View appBarLayout, View scrollView, View view, WindowInsetsCompat windowInsets) {
        Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        appBarLayout.setPadding(bars.left, bars.top, bars.right, 0);
        scrollView.setPadding(bars.left, 0, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    // Static entry points for MultiViewClickListener, ActivityClickListener, ActionClickListener
    // and MoveDialogCancelListener.
    static void invokeAddMemberClick(FirebaseSyncActivity a, View v) { a.showAddMemberSheet(); }
    static void invokeEditMemberClick(FirebaseSyncActivity a, FirestoreSyncService.FamilyShareUser member, View v) { a.showEditMemberSheet(member); }
    /**
     * The switch is read at click time, so the request uses whatever the user last toggled, not
     * the member's stored setting.
     */
    static void invokeUpdateAccessClick(FirebaseSyncActivity a, BottomSheetDialog sheetDialog, FirestoreSyncService.FamilyShareUser member, SwitchMaterial editAllowedSwitch, MaterialButton updateButton, View v) {
        a.shareFamilyAccess(sheetDialog, member.getEmail(), editAllowedSwitch.isChecked(), updateButton);
    }
    static void invokeRevokeAccessClick(FirebaseSyncActivity a, BottomSheetDialog sheetDialog, FirestoreSyncService.FamilyShareUser member, View v) { a.confirmRevokeFamilyAccess(sheetDialog, member); }

    static void invokeShareFamilyAccessClick(FirebaseSyncActivity a, TextInputEditText emailInput, BottomSheetDialog sheetDialog, SwitchMaterial editAllowedSwitch, MaterialButton shareButton, View v) {
        String email = a.getInputText(emailInput);
        // The input is trimmed and checked before any request is sent. A blank entry or text
        // without '@' only shows a toast and leaves the sheet open.
        if (!a.isValidEmail(email)) {
            Toast.makeText(a, "Enter a valid recipient email", Toast.LENGTH_SHORT).show();
            return;
        }
        a.shareFamilyAccess(sheetDialog, email, editAllowedSwitch.isChecked(), shareButton);
    }

    /**
     * Binds the views that are always present. It has to run before updateUI, because updateUI and
     * the render methods dereference these fields.
     */
    private void initializeViews() {
        familyShareCard = findViewById(R.id.family_share_card);
        familyAccessTabs = findViewById(R.id.family_access_tabs);
        addFamilyMemberButton = findViewById(R.id.add_family_member_button);
        familyEmptyText = findViewById(R.id.family_empty_text);
        familyMemberListContainer = findViewById(R.id.family_member_list_container);
        progressBar = findViewById(R.id.sync_progress_bar);
        addFamilyMemberButton.setOnClickListener(v -> showAddMemberSheet());
        // Only a change of tab re-renders the list, since the rendered list depends only on the
        // selected position. Reselecting the current tab does nothing.
        familyAccessTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                renderFamilyMembers();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Blocks the screen without a sync subscription, then starts the sync Firebase app. Any
     * exception during setup is logged, shown via safeMessage, and closes the screen. In both
     * failure paths syncAuth or syncService stays null for onCreate to detect.
     */
    private void initializeFirebase() {
        if (!FirestoreSyncService.isFirebaseSyncAllowed(this)) {
            Toast.makeText(this, "Cloud Sync requires an active subscription", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        try {
            FirebaseManager.initializeSyncApp(this);
            syncAuth = FirebaseManager.getSyncAuth();
            syncService = new FirestoreSyncService(this);
        } catch (Exception exception) {
            Log.e(TAG, "Failed to initialize Firebase sync screen", exception);
            Toast.makeText(this, "Unable to open Cloud Sync: " + safeMessage(exception), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The client asks for an ID token for the sync web client ID and for the email. In this
        // class it is used only so sign-out can also sign out of Google.
        googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.sync_web_client_id))
                .requestEmail()
                .build());

    }

    /**
     * A signed-in user is recorded as the realtime sync account and the members are reloaded. With
     * no user, the lists are emptied and the screen closes with a prompt to sign in elsewhere.
     */
    private void updateUI(FirebaseUser user) {
        if (user != null) {
            rememberSignedInFirebaseUser(user);
            familyShareCard.setVisibility(View.VISIBLE);
            refreshFamilySharingState();
        } else {
            familyShareCard.setVisibility(View.GONE);
            sharingWithMembers.clear();
            canViewMembers.clear();
            renderFamilyMembers();
            Toast.makeText(this, "Please sign in from Sync & Sharing", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Best-effort setup of the user's document in Firestore. Both outcomes are only logged and
     * nothing on screen changes.
     */
    private void ensureUserSyncProfile() {
        if (syncService == null || syncAuth.getCurrentUser() == null) {
            return;
        }
        syncService.ensureCurrentUserDocument(new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int currentBatch, int totalBatches, String message) {
            }

            @Override
            public void onSuccess(String message) {
                FirebaseSyncLogger.i(TAG, "ui_ensure_user_profile_success message=" + message);
            }

            @Override
            public void onError(String error) {
                FirebaseSyncLogger.w(TAG, "ui_ensure_user_profile_failed error=" + error);
            }
        });
    }

    /**
     * With no user, the state counts as loaded with empty lists. Otherwise the screen shows a
     * loading text and disables the add button until the fetch ends, so a member cannot be added
     * against a list that is still loading.
     */
    private void refreshFamilySharingState() {
        if (syncAuth.getCurrentUser() == null) {
            familySharingStateLoaded = true;
            sharingWithMembers.clear();
            canViewMembers.clear();
            renderFamilyMembers();
            return;
        }
        familySharingStateLoaded = false;
        familyEmptyText.setVisibility(View.VISIBLE);
        familyEmptyText.setText("Loading members...");
        familyMemberListContainer.removeAllViews();
        addFamilyMemberButton.setEnabled(false);
        syncService.fetchFamilySharingState(new FirestoreSyncService.FamilySharingCallback() {
            @Override
            public void onSuccess(List<FirestoreSyncService.FamilyShareUser> sharingWith,
                                  List<FirestoreSyncService.FamilyShareUser> canView) {
                // Both lists are replaced in full rather than merged, so members removed on the
                // server disappear from the screen.
                runOnUiThread(() -> {
                    familySharingStateLoaded = true;
                    sharingWithMembers.clear();
                    sharingWithMembers.addAll(sharingWith);
                    canViewMembers.clear();
                    canViewMembers.addAll(canView);
                    addFamilyMemberButton.setEnabled(true);
                    renderFamilyMembers();
                });
            }

            @Override
            public void onError(String error) {
                // The lists keep their previous contents, but the rows are cleared and an error
                // text is shown. The flag is still set, so a later sign-out uses the cached lists
                // instead of fetching again.
                runOnUiThread(() -> {
                    Log.w(TAG, "Unable to load family sharing access: " + error);
                    familySharingStateLoaded = true;
                    addFamilyMemberButton.setEnabled(true);
                    familyMemberListContainer.removeAllViews();
                    familyEmptyText.setVisibility(View.VISIBLE);
                    familyEmptyText.setText("Unable to load members.");
                    Toast.makeText(FirebaseSyncActivity.this, "Members could not be loaded. Please try again.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The null check lets this run safely from the tab listener or from updateUI before the views
     * are bound.
     */
    private void renderFamilyMembers() {
        if (familyMemberListContainer == null || familyEmptyText == null || familyAccessTabs == null) {
            return;
        }
        familyMemberListContainer.removeAllViews();
        // Only position 1 means the can-view tab. Any other position, including -1 when no tab is
        // selected, renders the sharing list with the add button.
        boolean sharingTab = familyAccessTabs.getSelectedTabPosition() != 1;
        addFamilyMemberButton.setVisibility(sharingTab ? View.VISIBLE : View.GONE);
        List<FirestoreSyncService.FamilyShareUser> members = sharingTab ? sharingWithMembers : canViewMembers;
        // The empty text differs by tab, and this early return leaves the container empty.
        if (members.isEmpty()) {
            familyEmptyText.setVisibility(View.VISIBLE);
            familyEmptyText.setText(sharingTab ? "No people yet. Add someone to share your synced data." : "No shared data available.");
            return;
        }
        familyEmptyText.setVisibility(View.GONE);
        for (FirestoreSyncService.FamilyShareUser member : members) {
            familyMemberListContainer.addView(createMemberRow(member, sharingTab));
        }
    }

    /**
     * The row is inflated against the container without attaching it, so it gets the container's
     * layout params while renderFamilyMembers adds it. An inactive member shows "Sharing disabled"
     * and "Enable" instead of its scope and access level, and its edit button then reopens
     * sharing.
     */
    private View createMemberRow(FirestoreSyncService.FamilyShareUser member, boolean ownTab) {
        View row = getLayoutInflater().inflate(R.layout.item_firebase_family_member, familyMemberListContainer, false);
        TextView emailText = row.findViewById(R.id.member_email_text);
        TextView scopeText = row.findViewById(R.id.member_scope_text);
        TextView accessText = row.findViewById(R.id.member_access_text);
        ImageButton editButton = row.findViewById(R.id.edit_user_access_button);
        emailText.setText(member.getEmail());
        if (member.isActive()) {
            scopeText.setText(getAccountScopeText(member));
            accessText.setText(member.isEditAllowed() ? "Can edit" : "View only");
            editButton.setContentDescription("Edit sharing access");
        } else {
            scopeText.setText("Sharing disabled");
            accessText.setText("Enable");
            editButton.setContentDescription("Enable sharing");
        }
        editButton.setVisibility(ownTab ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(view -> showEditMemberSheet(member));
        return row;
    }

    /**
     * Full access takes priority over the account count. Otherwise 1 gives "1 account", 3 gives "3
     * accounts", and zero or a negative count gives "No accounts".
     */
    private String getAccountScopeText(FirestoreSyncService.FamilyShareUser member) {
        if (member.isFullAccess()) {
            return "All accounts";
        }
        int count = member.getSharedAccountCount();
        if (count == 1) {
            return "1 account";
        }
        if (count > 1) {
            return count + " accounts";
        }
        return "No accounts";
    }

    /**
     * Builds a fresh sheet on each call. Its views are local and are captured by the button
     * lambdas, so nothing from an earlier sheet is reused.
     */
    private void showAddMemberSheet() {
        if (syncAuth.getCurrentUser() == null) {
            Toast.makeText(this, "Please sign in first", Toast.LENGTH_SHORT).show();
            return;
        }
        BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_firebase_add_member, null);
        TextInputEditText emailInput = sheetView.findViewById(R.id.add_member_email_edit_text);
        SwitchMaterial editAllowedSwitch = sheetView.findViewById(R.id.add_member_edit_allowed_switch);
        MaterialButton shareButton = sheetView.findViewById(R.id.share_access_button);
        ImageButton closeButton = sheetView.findViewById(R.id.add_member_close_button);

        closeButton.setOnClickListener(v -> sheetDialog.dismiss());
        shareButton.setOnClickListener(v -> invokeShareFamilyAccessClick(this, emailInput, sheetDialog, editAllowedSwitch, shareButton, v));
        sheetDialog.setContentView(sheetView);
        sheetDialog.show();
    }

    /**
     * Used for adding a new member, updating an existing member's edit right, and re-enabling a
     * disabled member, since all three send the email and edit flag to addFamilyShareRecipient.
     * The button stays disabled while the request runs, so repeated taps cannot start parallel
     * requests.
     */
    private void shareFamilyAccess(BottomSheetDialog sheetDialog, String email, boolean editAllowed, MaterialButton shareButton) {
        showProgress(true);
        shareButton.setEnabled(false);
        syncService.addFamilyShareRecipient(email, editAllowed, new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int currentBatch, int totalBatches, String message) {
            }

            @Override
            public void onSuccess(String message) {
                runOnUiThread(() -> {
                    showProgress(false);
                    shareButton.setEnabled(true);
                    // On success the sheet closes and both lists are fetched again. On error the
                    // sheet stays open with the button re-enabled, so the user can retry.
                    sheetDialog.dismiss();
                    setSignedInStatus();
                    refreshFamilySharingState();
                    Toast.makeText(FirebaseSyncActivity.this, "Sharing updated", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Log.w(TAG, "Unable to update family sharing access: " + error);
                    showProgress(false);
                    shareButton.setEnabled(true);
                    setSignedInStatus();
                    Toast.makeText(FirebaseSyncActivity.this, getFamilyShareErrorMessage(error), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The switch starts from the member's current edit right, and the button label shows whether
     * this will update an active share or enable a disabled one.
     */
    private void showEditMemberSheet(FirestoreSyncService.FamilyShareUser member) {
        BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_firebase_edit_user, null);
        TextView emailText = sheetView.findViewById(R.id.edit_member_email_text);
        SwitchMaterial editAllowedSwitch = sheetView.findViewById(R.id.edit_member_edit_allowed_switch);
        MaterialButton updateButton = sheetView.findViewById(R.id.update_access_button);
        ImageButton revokeButton = sheetView.findViewById(R.id.revoke_member_button);
        ImageButton closeButton = sheetView.findViewById(R.id.edit_member_close_button);

        emailText.setText(member.getEmail());
        editAllowedSwitch.setChecked(member.isEditAllowed());
        updateButton.setText(member.isActive() ? "Update Access" : "Enable Sharing");

        closeButton.setOnClickListener(v -> sheetDialog.dismiss());
        updateButton.setOnClickListener(v -> shareFamilyAccess(sheetDialog, member.getEmail(), editAllowedSwitch.isChecked(), updateButton));
        revokeButton.setOnClickListener(v -> confirmRevokeFamilyAccess(sheetDialog, member));
        sheetDialog.setContentView(sheetView);
        sheetDialog.show();
    }

    /**
     * Revoking needs a second confirmation. Cancel simply closes the dialog and leaves the edit
     * sheet open.
     */
    private void confirmRevokeFamilyAccess(BottomSheetDialog sheetDialog, FirestoreSyncService.FamilyShareUser member) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Revoke access?")
                .setMessage("This will stop sharing synced data with " + member.getEmail() + ".")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Revoke", (dialog, which) -> revokeFamilyAccess(sheetDialog, member))
                .show();
    }

    /**
     * Only the progress bar signals the pending request here. On success the sheet closes and the
     * lists reload, and on error the sheet stays open.
     */
    private void revokeFamilyAccess(BottomSheetDialog sheetDialog, FirestoreSyncService.FamilyShareUser member) {
        showProgress(true);
        syncService.revokeFamilyShareRecipient(member.getEmail(), new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int currentBatch, int totalBatches, String message) {
            }

            @Override
            public void onSuccess(String message) {
                runOnUiThread(() -> {
                    showProgress(false);
                    sheetDialog.dismiss();
                    setSignedInStatus();
                    refreshFamilySharingState();
                    Toast.makeText(FirebaseSyncActivity.this, "Access revoked", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Log.w(TAG, "Unable to revoke family sharing access: " + error);
                    showProgress(false);
                    setSignedInStatus();
                    Toast.makeText(FirebaseSyncActivity.this, "Access could not be revoked. Please try again.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Only one exact error text from the service is shown to the user unchanged. Any other text,
     * including null, becomes the generic retry message, because the string literal is the
     * receiver of equals.
     */
    private String getFamilyShareErrorMessage(String error) {
        if ("This email is not registered with DalsaRo".equals(error)) {
            return "This email is not registered with DalsaRo";
        }
        return "Sharing could not be updated. Please try again.";
    }

    private boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && email.contains("@");
    }

    /**
     * Null editor text counts as empty, and surrounding spaces are trimmed before validation.
     */
    private String getInputText(TextInputEditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    /**
     * With no user or service, there is nothing to ask about, so it signs out at once. Loaded
     * lists are used directly. Otherwise it fetches them first, disabling the sign-out button
     * meanwhile, so the dialog can warn about active recipients.
     */
    private void confirmSignOut() {
        if (syncAuth == null || syncAuth.getCurrentUser() == null || syncService == null) {
            signOut();
            return;
        }
        if (familySharingStateLoaded) {
            showSignOutDialog(hasActiveSharingRecipients());
            return;
        }
        showProgress(true);
        signOutButton.setEnabled(false);
        syncService.fetchFamilySharingState(new FirestoreSyncService.FamilySharingCallback() {
            @Override
            public void onSuccess(List<FirestoreSyncService.FamilyShareUser> sharingWith,
                                  List<FirestoreSyncService.FamilyShareUser> canView) {
                runOnUiThread(() -> {
                    showProgress(false);
                    signOutButton.setEnabled(true);
                    familySharingStateLoaded = true;
                    sharingWithMembers.clear();
                    sharingWithMembers.addAll(sharingWith);
                    canViewMembers.clear();
                    canViewMembers.addAll(canView);
                    renderFamilyMembers();
                    showSignOutDialog(hasActiveSharingRecipients());
                });
            }

            @Override
            public void onError(String error) {
                // If the check fails, the dialog still opens, based on whatever lists are cached,
                // which may be empty.
                runOnUiThread(() -> {
                    Log.w(TAG, "Unable to check sharing before sign out: " + error);
                    showProgress(false);
                    signOutButton.setEnabled(true);
                    showSignOutDialog(hasActiveSharingRecipients());
                });
            }
        });
    }

    /**
     * Disabled recipients do not count. For example, a list whose only member is inactive returns
     * false.
     */
    private boolean hasActiveSharingRecipients() {
        for (FirestoreSyncService.FamilyShareUser member : sharingWithMembers) {
            if (member.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers two outcomes: a plain sign-out, or deleting the user's cloud data and stopping
     * sharing before signing out.
     */
    private void showSignOutDialog(boolean hasActiveSharingRecipients) {
        CloudSyncSignOutDialog.create(this, hasActiveSharingRecipients, new CloudSyncSignOutDialog.Listener() {
            @Override
            public void onSignOutOnly() {
                signOut();
            }

            @Override
            public void onDeleteAndSignOut() {
                deleteCloudDataAndSignOut(hasActiveSharingRecipients);
            }
        }).show();
    }

    /**
     * Stops syncing and clears the remembered account, then reports success and closes the screen
     * at once, while the delete request keeps running. The request's callback completes the
     * Firebase and Google sign-out, so the auth session is kept until the cleanup has ended.
     */
    private void deleteCloudDataAndSignOut(boolean stopSharing) {
        prepareForCloudSignOut();
        Toast.makeText(this, "Signed out successfully", Toast.LENGTH_LONG).show();
        finish();
        syncService.deleteCurrentUserCloudDataAndStopSharing(new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int currentBatch, int totalBatches, String message) {
            }

            @Override
            public void onSuccess(String message) {
                runOnUiThread(() -> completeCloudSignOutAfterCleanup(true));
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Log.w(TAG, "Unable to delete synced data during sign out: " + error);
                    completeCloudSignOutAfterCleanup(false);
                });
            }
        });
    }

    /**
     * Runs after the delete request on both success and failure, so sign-out happens either way.
     * The failure toast uses the application context because this activity has already been
     * finished.
     */
    private void completeCloudSignOutAfterCleanup(boolean cleanupSucceeded) {
        completeCloudSignOut();
        if (!cleanupSucceeded) {
            Toast.makeText(getApplicationContext(), "Signed out. Synced data cleanup could not be completed.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the store reports an email-tracking session ready for the current user, neither Firebase
     * nor Google sign-out happens, and that session stays connected.
     */
    private void completeCloudSignOut() {
        if (FirebaseFeatureAccountStore.isEmailTrackingSessionReady(this, syncAuth == null ? null : syncAuth.getCurrentUser())) {
            return;
        }
        if (syncAuth != null) {
            syncAuth.signOut();
        }
        if (googleSignInClient == null) {
            FirebaseSyncLogger.i(TAG, "ui_sign_out_complete googleClient=false");
            return;
        }
        // The Google result is only logged. The sign-out here does not wait for it.
        googleSignInClient.signOut().addOnCompleteListener(task -> logGoogleSignOutResult(task));
    }

    private static void logGoogleSignOutResult(Task<Void> task) {
        FirebaseSyncLogger.i(TAG, "ui_sign_out_complete googleTaskSuccess=" + task.isSuccessful());
    }

    /**
     * Only the first eight characters of the uid go into the log. The toast tells the user whether
     * an email-tracking account is still connected.
     */
    private void signOut() {
        FirebaseUser user = syncAuth == null ? null : syncAuth.getCurrentUser();
        FirebaseSyncLogger.i(TAG, "ui_sign_out_start signedIn=" + (user != null)
                + " uid=" + shortUid(user == null ? "" : user.getUid()));
        prepareForCloudSignOut();
        completeCloudSignOut();
        Toast.makeText(this,
                FirebaseFeatureAccountStore.hasEmailTrackingAccount(this)
                        ? "Realtime Sync signed out. Email Tracking remains connected."
                        : "Signed out",
                Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Both sign-out paths call this before the auth session is cleared. It stops the realtime
     * listener and any scheduled upload while the user is still signed in, and it forgets the
     * remembered sync account.
     */
    private void prepareForCloudSignOut() {
        if (syncService != null) {
            syncService.stopRealtimeSync();
        }
        FirebaseRealtimeSyncScheduler.cancelScheduledUpload();
        clearRememberedFirebaseUser();
    }

    private void rememberSignedInFirebaseUser(FirebaseUser user) {
        FirebaseFeatureAccountStore.rememberRealtimeSyncUser(this, user);
    }

    private void clearRememberedFirebaseUser() {
        FirebaseFeatureAccountStore.clearRealtimeSyncAccount(this);
    }

    /**
     * The null guard makes this a no-op without a status view. Otherwise a signed-in user with an
     * empty email is shown as "Signed in".
     */
    private void setSignedInStatus() {
        if (statusText == null) {
            return;
        }
        FirebaseUser user = syncAuth == null ? null : syncAuth.getCurrentUser();
        if (user == null) {
            statusText.setText("Not signed in");
        } else {
            String email = user.getEmail();
            statusText.setText(TextUtils.isEmpty(email) ? "Signed in" : email);
        }
    }

    /**
     * The summary text changes before the request returns. The switch stays disabled until the
     * service answers, so only one visibility change is in flight at a time.
     */
    private void applySyncedEntriesVisibility(boolean showSyncedEntries) {
        if (showSyncedEntriesSwitch == null) {
            return;
        }
        updateSyncedEntriesSummary(showSyncedEntries);
        showProgress(true);
        showSyncedEntriesSwitch.setEnabled(false);
        syncService.applySyncedEntriesVisibility(showSyncedEntries, new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int currentBatch, int totalBatches, String message) {
            }

            @Override
            public void onSuccess(String message) {
                runOnUiThread(() -> {
                    showProgress(false);
                    showSyncedEntriesSwitch.setEnabled(true);
                    // A user may have signed out while the request ran, which is why the status is
                    // checked again here.
                    if (syncAuth != null && syncAuth.getCurrentUser() != null) {
                        setSignedInStatus();
                    } else {
                        statusText.setText("Not signed in");
                    }
                    Toast.makeText(FirebaseSyncActivity.this, "Shared entries updated", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Log.w(TAG, "Unable to update shared entries visibility: " + error);
                    showProgress(false);
                    showSyncedEntriesSwitch.setEnabled(true);
                    setSignedInStatus();
                    Toast.makeText(FirebaseSyncActivity.this, "Shared entries setting could not be updated. Please try again.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The summary reflects the requested setting, not a confirmed one.
     */
    private void updateSyncedEntriesSummary(boolean showSyncedEntries) {
        if (showSyncedEntriesSummaryText == null) {
            return;
        }
        showSyncedEntriesSummaryText.setText(showSyncedEntries
                ? "Reports include entries synced from family and shared users."
                : "Reports show your own entries. Shared entries stay synced but hidden.");
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A null exception gives "Unknown error". A blank or missing message falls back to the class's
     * simple name, so a NullPointerException without a message shows "NullPointerException".
     */
    private String safeMessage(Exception exception) {
        if (exception == null) {
            return "Unknown error";
        }
        String message = exception.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return exception.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * An empty uid gives "none". A uid of eight characters or fewer is returned whole, and a
     * 28-character uid is cut to its first eight characters.
     */
    private String shortUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return "none";
        }
        if (uid.length() <= 8) {
            return uid;
        }
        return uid.substring(0, 8);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow behaves like the back button, so it does not open a new copy of
        // the parent screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Stops realtime sync whenever this screen is destroyed, even if prepareForCloudSignOut
        // already stopped it. syncService is null when initialization failed.
        if (syncService != null) {
            syncService.stopRealtimeSync();
        }
        super.onDestroy();
    }
}
