/*
 * Walks the user through turning on a read-only web view of their reports and then managing it.
 * resolveScreen derives the Screen from stored preferences, entitlement and sync sign-in, and
 * render shows exactly one of the intro, progress or manage sections for it. Sign-in runs Google
 * sign-in, then an optional conflict dialog against the Email Tracking account, then a Firebase
 * credential sign-in, and ends in beginActivation. Activation is a callback chain: ensure the user
 * document, run migrations on a worker thread, sync, publish monthly summaries, then verify the
 * server status, with failSetup marking the step that failed. Service and worker results reach the
 * UI only through postToMain, which drops them after onDestroy, and the static setupRunning flag
 * stops a second chain from starting.
 */
package com.dalsaro.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dalsaro.R;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.firebase.AndroidMonthlySummaryService;
import com.dalsaro.firebase.FirebaseFeatureAccountStore;
import com.dalsaro.firebase.FirebaseManager;
import com.dalsaro.firebase.FirebaseRealtimeSyncScheduler;
import com.dalsaro.firebase.FirebaseSyncMigrationHelper;
import com.dalsaro.firebase.FirestoreSyncService;
import com.dalsaro.util.Utils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activation flow for the android-only read-only Web App Dashboard.
 */
public class WebAppActivity extends BaseActivity {
    /**
     * Result code set by openPrivateModeSetting when the activity was started with the
     * webAppFromSettings extra, so the caller can open the Private Mode setting itself.
     */
    public static final int RESULT_OPEN_PRIVATE_MODE = 7102;
    private static final String TAG = "WebAppActivity";
    /**
     * Request code that onActivityResult matches to route the result to handleGoogleSignInResult.
     */
    private static final int REQUEST_GOOGLE_SIGN_IN = 7101;
    /**
     * Prefix of the shared message; shareLink appends the dashboard address to it.
     */
    private static final String SHARE_TEXT = "View my Budgetry reports on any screen: ";
    /**
     * Step constants serve both as indices into stepViews and as display order. bindStep marks
     * every index below activeStep (or below failedStep) as done, so they must stay 0 to 3 in
     * ascending order.
     */
    private static final int STEP_SIGNED_IN = 0;
    private static final int STEP_SYNC = 1;
    private static final int STEP_REPORTS = 2;
    private static final int STEP_READY = 3;
    /**
     * Static, so it is shared by every instance in the process and a recreated activity still sees
     * a chain that is running. It is set in startActivation and cleared by failSetup or a verified
     * activation. It is volatile because failSetup can write it from the migration worker thread.
     */
    private static volatile boolean setupRunning = false;

    /**
     * render groups these states: the first four show the intro section, the three setup states
     * show the progress section, and the two manage states show the manage section.
     */
    public enum Screen {
        INTRO_SIGNED_OUT,
        INTRO_SIGNED_IN,
        BLOCKED_PREMIUM,
        BLOCKED_PRIVATE,
        SETTING_UP,
        SETUP_DONE,
        SETUP_FAILED,
        MANAGE,
        MANAGE_PHONE_SIGNED_OUT
    }

    /**
     * All UI updates from callbacks go through this handler via postToMain. onDestroy empties its
     * queue, which also cancels the delayed reload scheduled by retryRefresh.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Most transitions come from resolveScreen. The three setup states are set only by the
     * activation code, because preferences cannot express them.
     */
    private Screen screen = Screen.INTRO_SIGNED_OUT;
    /**
     * Starts at STEP_SYNC because the signed-in step is already done whenever setup begins.
     * startActivation resets it to the same value.
     */
    private int activeStep = STEP_SYNC;
    /**
     * The value -1 means no failure. It is only read on SETUP_FAILED, where steps below it show as
     * done and the step equal to it shows as failed.
     */
    private int failedStep = -1;
    /**
     * Text from friendlyError that bindStep shows under the failed step in place of that step's
     * normal subtitle.
     */
    private String failedMessage = "";
    /**
     * Set in onDestroy and checked by render, postToMain, launchSignInIntent and the Firebase
     * completion handler, so late callbacks do no UI work.
     */
    private boolean destroyed;
    /**
     * Built fresh for each sign-in attempt. It is kept so abandonGoogleSignIn can sign out, which
     * makes the next attempt show the account picker again.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Auth instance of the separate sync Firebase app, set in startGoogleSignIn.
     * authenticateWithFirebase abandons the sign-in when it is still null.
     */
    private FirebaseAuth syncAuth;
    /**
     * While true, the sign-in buttons show "Signing in…" and are disabled, and onResume skips
     * re-resolving the screen so returning from the Google picker does not re-render mid-flow.
     */
    private boolean signInInProgress;
    /**
     * While true, the turn-off button is disabled and relabelled, and onResume leaves the screen
     * alone until the disable callback arrives.
     */
    private boolean turnOffInProgress;

    private ImageButton navButton;
    private TextView topTitle;
    private View introSection;
    private View progressSection;
    private View manageSection;
    private View bottomBar;
    private MaterialCardView accountChip;
    private TextView chipInitial;
    private TextView chipEmail;
    private MaterialCardView noticeCard;
    private ImageView noticeIcon;
    private TextView noticeTitle;
    private TextView noticeBody;
    private TextView bottomHint;
    private MaterialButton primaryButton;
    private MaterialButton secondaryButton;
    private ImageView progressIcon;
    private TextView progressTitle;
    private TextView progressSubtitle;
    /**
     * Four slots indexed by the STEP_ constants and filled in bindViews.
     */
    private final View[] stepViews = new View[4];
    private MaterialCardView statusCard;
    private View statusDot;
    private TextView statusTitle;
    private TextView statusBody;
    private MaterialButton statusAction;
    private MaterialButton statusSignIn;
    private MaterialButton openButton;
    private MaterialButton openButtonOutlined;
    private TextView avatarInitial;
    private ImageView avatarIcon;
    private TextView accountEmail;
    private TextView accountState;
    private MaterialButton turnOffButton;
    private TextView howStep2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_app);
        configureSystemBars();
        bindViews();
        bindStaticContent();
        // During SETTING_UP, back only shows a toast. render also hides the nav button in that
        // state, and goBack routes through this same callback, so neither control can leave setup.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (screen == Screen.SETTING_UP) {
                    Utils.showToast(WebAppActivity.this,
                            "Setting up your Web App. This usually takes under a minute.");
                    return;
                }
                finish();
            }
        });
        // render reads this field, so it must be set first.
        screen = resolveScreen();
        render();
        // The webAppStartSetup extra only skips the intro when the user is already signed in and
        // entitled. In any other state the extra is ignored and the intro waits for a tap.
        if (getIntent().getBooleanExtra("webAppStartSetup", false) && screen == Screen.INTRO_SIGNED_IN) {
            beginActivation();
        } else if (screen == Screen.MANAGE) {
            loadDashboardStatus();
        } else if (screen == Screen.INTRO_SIGNED_IN) {
            // The local preference says the dashboard is off here, so the server is asked in case
            // it is actually on.
            detectWebAppAlreadyOn();
        }
    }

    @Override
    public void onDestroy() {
        // Set before the queue is cleared so that callbacks arriving later from the services are
        // also ignored by postToMain and the other guards.
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. A cancelled or failed sign-in surfaces as an ApiException
        // inside handleGoogleSignInResult.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            handleGoogleSignInResult(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setup states cannot be rebuilt by resolveScreen, so resolving here would discard
        // SETTING_UP, SETUP_DONE or SETUP_FAILED. The same holds while sign-in or turn-off is
        // still waiting for its callback.
        if (signInInProgress || turnOffInProgress || isSetupScreen(screen)) {
            return;
        }
        Screen resolved = resolveScreen();
        // Re-renders, and refetches status on MANAGE, only when something external changed the
        // state, for example after returning from the plans or settings screens.
        if (resolved != screen) {
            screen = resolved;
            render();
            if (screen == Screen.MANAGE) {
                loadDashboardStatus();
            }
        }
    }

    /**
     * Lets other code learn whether an activation chain is running in any instance.
     */
    public static boolean isSetupRunning() {
        return setupRunning;
    }

    private static boolean isSetupScreen(Screen s) {
        return s == Screen.SETTING_UP || s == Screen.SETUP_DONE || s == Screen.SETUP_FAILED;
    }

    /**
     * Caches every view that render changes. howStep2 is the text view inside the second how-to
     * row, because renderManage rewrites it with the account email.
     */
    private void bindViews() {
        navButton = findViewById(R.id.web_app_nav_button);
        topTitle = findViewById(R.id.web_app_top_title);
        introSection = findViewById(R.id.web_app_intro_section);
        progressSection = findViewById(R.id.web_app_progress_section);
        manageSection = findViewById(R.id.web_app_manage_section);
        bottomBar = findViewById(R.id.web_app_bottom_bar);
        accountChip = findViewById(R.id.web_app_account_chip);
        chipInitial = findViewById(R.id.web_app_chip_initial);
        chipEmail = findViewById(R.id.web_app_chip_email);
        noticeCard = findViewById(R.id.web_app_notice_card);
        noticeIcon = findViewById(R.id.web_app_notice_icon);
        noticeTitle = findViewById(R.id.web_app_notice_title);
        noticeBody = findViewById(R.id.web_app_notice_body);
        bottomHint = findViewById(R.id.web_app_bottom_hint);
        primaryButton = findViewById(R.id.web_app_primary_button);
        secondaryButton = findViewById(R.id.web_app_secondary_button);
        progressIcon = findViewById(R.id.web_app_progress_icon);
        progressTitle = findViewById(R.id.web_app_progress_title);
        progressSubtitle = findViewById(R.id.web_app_progress_subtitle);
        stepViews[STEP_SIGNED_IN] = findViewById(R.id.web_app_step_signed_in);
        stepViews[STEP_SYNC] = findViewById(R.id.web_app_step_sync);
        stepViews[STEP_REPORTS] = findViewById(R.id.web_app_step_reports);
        stepViews[STEP_READY] = findViewById(R.id.web_app_step_ready);
        statusCard = findViewById(R.id.web_app_status_card);
        statusDot = findViewById(R.id.web_app_status_dot);
        statusTitle = findViewById(R.id.web_app_status_title);
        statusBody = findViewById(R.id.web_app_status_body);
        statusAction = findViewById(R.id.web_app_status_action);
        statusSignIn = findViewById(R.id.web_app_status_sign_in);
        openButton = findViewById(R.id.web_app_open_button);
        openButtonOutlined = findViewById(R.id.web_app_open_button_outlined);
        avatarInitial = findViewById(R.id.web_app_avatar_initial);
        avatarIcon = findViewById(R.id.web_app_avatar_icon);
        accountEmail = findViewById(R.id.web_app_account_email);
        accountState = findViewById(R.id.web_app_account_state);
        turnOffButton = findViewById(R.id.web_app_turn_off);
        View howStep2Container = findViewById(R.id.web_app_how_2);
        // All how-to rows share child ids, so the text view is looked up inside its own container.
        howStep2 = howStep2Container.findViewById(R.id.web_app_how_text);
    }

    /**
     * Sets content and listeners that never depend on the screen. The primary and secondary
     * buttons are wired per screen in renderIntro and renderProgress instead.
     */
    private void bindStaticContent() {
        bindBenefit(R.id.web_app_benefit_read_only, R.drawable.ic_webapp_eye, "Read-only",
                "Nothing can be edited from the browser");
        bindBenefit(R.id.web_app_benefit_current, R.drawable.ic_webapp_sync, "Always current",
                "Reports update whenever your phones sync");
        bindBenefit(R.id.web_app_benefit_private, R.drawable.ic_webapp_shield, "Private",
                "Only your Google account can open it");
        bindHowStep(R.id.web_app_how_1, "1", "Go to web.budgetry.example in any browser");
        bindHowStep(R.id.web_app_how_2, "2", "Sign in with Google");
        bindHowStep(R.id.web_app_how_3, "3", "View your reports. They update whenever your phones sync; the web is read-only.");

        navButton.setOnClickListener(v -> goBack());
        findViewById(R.id.web_app_copy_link).setOnClickListener(v -> copyLink());
        findViewById(R.id.web_app_share_link).setOnClickListener(v -> shareLink());
        openButton.setOnClickListener(v -> openWebApp());
        openButtonOutlined.setOnClickListener(v -> openWebApp());
        statusSignIn.setOnClickListener(v -> startGoogleSignIn());
        // Uses the shared static confirmation dialog and passes turnOffWebApp as the action to run
        // on confirm.
        turnOffButton.setOnClickListener(v -> confirmTurnOff(this, this::turnOffWebApp));
    }

    /**
     * Each benefit row reuses one layout with the same child ids, so the children are found inside
     * the given container.
     */
    private void bindBenefit(int containerId, @DrawableRes int icon, String title, String subtitle) {
        View c = findViewById(containerId);
        ((ImageView) c.findViewById(R.id.web_app_benefit_icon)).setImageResource(icon);
        ((TextView) c.findViewById(R.id.web_app_benefit_title)).setText(title);
        ((TextView) c.findViewById(R.id.web_app_benefit_subtitle)).setText(subtitle);
    }

    private void bindHowStep(int containerId, String number, String text) {
        View c = findViewById(containerId);
        ((TextView) c.findViewById(R.id.web_app_how_number)).setText(number);
        ((TextView) c.findViewById(R.id.web_app_how_text)).setText(text);
    }

    /**
     * Paints both system bars with the screen background and uses the light-bar appearance (dark
     * icons) outside night mode.
     */
    private void configureSystemBars() {
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        int bg = ContextCompat.getColor(this, R.color.webapp_screen_bg);
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(!dark);
        controller.setAppearanceLightNavigationBars(!dark);
        // Pads the root by the system bar insets and returns CONSUMED, so child views do not apply
        // the same insets a second time.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.web_app_root), (view, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Best-effort check for a dashboard the server reports as on while the local preference still
     * says off.
     */
    private void detectWebAppAlreadyOn() {
        AndroidMonthlySummaryService.getDashboardStatus(this, new AndroidMonthlySummaryService.StatusCallback() {
            @Override
            public void onSuccess(AndroidMonthlySummaryService.DashboardStatus status) {
                postToMain(() -> {
                    // Ignored if the screen has changed since the request, the server says off, or
                    // an activation started in the meantime.
                    if (screen != Screen.INTRO_SIGNED_IN || !status.isEnabled() || setupRunning) {
                        return;
                    }
                    // resolveScreen reads the preferences again, and applyDashboardStatus only
                    // acts if that yields MANAGE.
                    screen = resolveScreen();
                    render();
                    applyDashboardStatus(status);
                });
            }

            @Override
            public void onError(String message) {
                // Stay on the normal turn-on screen; status is best-effort here.
            }
        });
    }

    /**
     * Does nothing after onDestroy. Otherwise it shows exactly one section and sets the nav button
     * (back on manage, close elsewhere) before handing off to the matching section renderer.
     */
    private void render() {
        if (destroyed) {
            return;
        }
        boolean intro = screen == Screen.INTRO_SIGNED_OUT || screen == Screen.INTRO_SIGNED_IN
                || screen == Screen.BLOCKED_PREMIUM || screen == Screen.BLOCKED_PRIVATE;
        boolean manage = screen == Screen.MANAGE || screen == Screen.MANAGE_PHONE_SIGNED_OUT;
        introSection.setVisibility(intro ? View.VISIBLE : View.GONE);
        progressSection.setVisibility(isSetupScreen(screen) ? View.VISIBLE : View.GONE);
        manageSection.setVisibility(manage ? View.VISIBLE : View.GONE);
        // The manage section has its own buttons, so the shared bottom bar is shown everywhere
        // except there.
        bottomBar.setVisibility(manage ? View.GONE : View.VISIBLE);
        topTitle.setVisibility(manage ? View.VISIBLE : View.GONE);
        navButton.setImageResource(manage ? R.drawable.ic_webapp_back : R.drawable.ic_webapp_close);
        navButton.setContentDescription(manage ? "Back" : "Close");
        // INVISIBLE rather than GONE keeps the button's space in the layout while setup runs.
        navButton.setVisibility(screen == Screen.SETTING_UP ? View.INVISIBLE : View.VISIBLE);

        if (intro) {
            renderIntro();
        } else if (manage) {
            renderManage();
        } else {
            renderProgress();
        }
    }

    /**
     * Calls resetBottomBar first because the bottom-bar widgets are shared. Without it, a notice
     * card or chip left over from an earlier screen would stay visible.
     */
    private void renderIntro() {
        resetBottomBar();
        switch (screen) {
            case INTRO_SIGNED_OUT:
                // Disabling the button prevents a second sign-in launch. setSignInInProgress
                // re-renders, so the label switches back once the flow ends.
                primaryButton.setText(signInInProgress ? "Signing in…" : "Continue with Google");
                primaryButton.setEnabled(!signInInProgress);
                primaryButton.setIconResource(R.drawable.ic_webapp_account);
                // resetBottomBar clears this icon, so only the signed-out intro shows it.
                primaryButton.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.WhiteAlways)));
                primaryButton.setOnClickListener(v -> startGoogleSignIn());
                break;
            case INTRO_SIGNED_IN:
                // Gives "" when no sync email is stored, and initialOf then gives "" as well,
                // leaving the chip initial blank.
                String email = signedInEmail();
                accountChip.setVisibility(View.VISIBLE);
                chipEmail.setText(email);
                chipInitial.setText(initialOf(email));
                primaryButton.setText("Turn on Web App");
                primaryButton.setOnClickListener(v -> beginActivation());
                break;
            case BLOCKED_PREMIUM:
                showNotice(R.drawable.ic_webapp_lock, R.color.ColorPrimary, R.color.webapp_accent_tint_bg,
                        "Included with Budgetry Premium", "Subscribe to view your reports on any screen.");
                primaryButton.setText("See plans");
                primaryButton.setOnClickListener(v -> openPlans());
                break;
            case BLOCKED_PRIVATE:
                showNotice(R.drawable.ic_webapp_eye_off, R.color.webapp_warning, R.color.webapp_warning_bg,
                        "Private Mode is on",
                        "Budgetry doesn’t upload anything while Private Mode is on. Turn it off to use the Web App.");
                primaryButton.setText("Go to Private Mode setting");
                primaryButton.setOnClickListener(v -> openPrivateModeSetting());
                break;
            default:
                break;
        }
    }

    /**
     * The signed-out variant swaps the filled open button for the outlined one and hides turn-off.
     * The avatar icon replaces the initial whenever the phone is signed out or no email is known.
     */
    private void renderManage() {
        boolean signedOut = screen == Screen.MANAGE_PHONE_SIGNED_OUT;
        String email = webAccountEmail();

        // webAccountEmail falls back to the email saved at activation, so this text can name the
        // account even after the phone signs out.
        howStep2.setText(TextUtils.isEmpty(email)
                ? "Sign in with the same Google account"
                : "Sign in with Google as " + email);
        openButton.setVisibility(signedOut ? View.GONE : View.VISIBLE);
        openButtonOutlined.setVisibility(signedOut ? View.VISIBLE : View.GONE);
        turnOffButton.setVisibility(signedOut ? View.GONE : View.VISIBLE);
        turnOffButton.setEnabled(!turnOffInProgress);
        turnOffButton.setText(turnOffInProgress ? "Turning off…" : "Turn off Web App");

        accountEmail.setText(TextUtils.isEmpty(email) ? "Your Budgetry account" : email);
        avatarInitial.setText(initialOf(email));
        avatarInitial.setVisibility(signedOut || TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        avatarIcon.setVisibility(!signedOut && !TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        accountState.setText(signedOut ? "Not signed in on this phone" : "Signed in on this phone");

        // Zero means no timestamp is stored. On MANAGE, applyDashboardStatus later overwrites this
        // card with the server's value.
        long lastUpdatedMs = prefs().getLong("prefWebDashboardLastUpdatedMs", 0L);
        // Signed out: the web keeps showing older reports, so the card warns of this and offers
        // sign-in, with the date included when one is known.
        if (signedOut) {
            String text = lastUpdatedMs > 0L
                    ? "The web still shows your reports from " + formatAbsolute(lastUpdatedMs) + ". "
                    : "The web still shows your last published reports. ";
            showStatus(R.color.webapp_warning_dot, R.color.webapp_warning_bg,
                    "Reports aren’t updating", text + "Sign in on this phone to keep them up to date.", null, null);
            statusSignIn.setVisibility(View.VISIBLE);
            statusSignIn.setEnabled(!signInInProgress);
            statusSignIn.setText(signInInProgress ? "Signing in…" : "Continue with Google");
        } else {
            statusSignIn.setVisibility(View.GONE);
            // "Checking status…" is a placeholder that loadDashboardStatus replaces.
            showStatus(R.color.webapp_success, R.color.webapp_success_bg, "Web App is on",
                    lastUpdatedMs > 0L ? "Reports updated " + formatRelative(lastUpdatedMs)
                            : "Checking status…",
                    null, null);
        }
    }

    /**
     * resetBottomBar restores both buttons first. In progress, they are hidden and the hint is
     * shown, so setup cannot be left from here. Failed keeps the secondary button, relabelled
     * "Close", which still calls finish.
     */
    private void renderProgress() {
        resetBottomBar();
        boolean failed = screen == Screen.SETUP_FAILED;
        boolean done = screen == Screen.SETUP_DONE;
        progressIcon.setImageResource(failed ? R.drawable.ic_webapp_alert : R.drawable.ic_webapp_laptop);
        progressIcon.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                failed ? R.color.webapp_warning_bg : R.color.webapp_accent_tint_bg)));
        progressIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                failed ? R.color.webapp_warning : R.color.ColorPrimary)));

        if (failed) {
            progressTitle.setText("Setup didn’t finish");
            progressSubtitle.setText("Nothing on this phone was changed. Try again when you’re online.");
            primaryButton.setText("Try again");
            // retrySetup re-enters activation directly, or goes through sign-in again if the phone
            // is no longer signed in.
            primaryButton.setOnClickListener(v -> retrySetup());
            secondaryButton.setText("Close");
        } else if (done) {
            progressTitle.setText("You’re all set");
            progressSubtitle.setText("Your reports are ready on the web.");
            primaryButton.setText("Continue");
            primaryButton.setOnClickListener(v -> continueAfterSetup());
            secondaryButton.setVisibility(View.GONE);
        } else {
            progressTitle.setText("Setting up your Web App");
            progressSubtitle.setText("We’re preparing your reports for the web.");
            bottomHint.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
        }

        // The signed-in step shows the account email. bindStep hides the subtitle if that email is
        // empty.
        bindStep(STEP_SIGNED_IN, "Signed in", webAccountEmail());
        bindStep(STEP_SYNC, "Syncing your data", "Updating your latest transactions…");
        bindStep(STEP_REPORTS, "Preparing monthly reports", "Totals and categories for each month");
        bindStep(STEP_READY, "Web App is on", "Open web.budgetry.example on any device");
    }

    /**
     * Gives each step exactly one indicator: done, failed, spinner or pending. Example: SETTING_UP
     * with activeStep 2 shows steps 0 and 1 done, 2 active and 3 pending. SETUP_FAILED with
     * failedStep 1 shows 0 done, 1 failed, and 2 and 3 pending. SETUP_DONE shows all four done.
     */
    private void bindStep(int index, String title, String subtitle) {
        View step = stepViews[index];
        boolean allDone = screen == Screen.SETUP_DONE;
        boolean failedHere = screen == Screen.SETUP_FAILED && index == failedStep;
        boolean done = allDone || (screen == Screen.SETUP_FAILED ? index < failedStep : index < activeStep);
        boolean active = screen == Screen.SETTING_UP && index == activeStep;
        boolean pending = !done && !active && !failedHere;
        step.findViewById(R.id.web_app_step_done).setVisibility(done ? View.VISIBLE : View.GONE);
        step.findViewById(R.id.web_app_step_failed).setVisibility(failedHere ? View.VISIBLE : View.GONE);
        ((CircularProgressIndicator) step.findViewById(R.id.web_app_step_spinner))
                .setVisibility(active ? View.VISIBLE : View.GONE);
        step.findViewById(R.id.web_app_step_pending).setVisibility(pending ? View.VISIBLE : View.GONE);
        ((LinearProgressIndicator) step.findViewById(R.id.web_app_step_bar))
                .setVisibility(active ? View.VISIBLE : View.GONE);
        TextView titleView = step.findViewById(R.id.web_app_step_title);
        titleView.setText(title);
        titleView.setTextColor(ContextCompat.getColor(this,
                pending ? R.color.webapp_text_disabled : R.color.webapp_text_primary));
        TextView subtitleView = step.findViewById(R.id.web_app_step_subtitle);
        // Pending steps never show a subtitle, and an empty text hides it too. A failed step shows
        // failedMessage instead of its own subtitle.
        subtitleView.setVisibility((done || active || failedHere) && !TextUtils.isEmpty(failedHere ? failedMessage : subtitle)
                ? View.VISIBLE : View.GONE);
        subtitleView.setText(failedHere ? failedMessage : subtitle);
        subtitleView.setTextColor(ContextCompat.getColor(this,
                failedHere ? R.color.webapp_error : R.color.webapp_text_secondary));
        // Accessibility text that combines the title with the same state used for the icons, for
        // example "Syncing your data, in progress".
        step.setContentDescription(title + ", "
                + (done ? "done" : failedHere ? "failed" : active ? "in progress" : "not started"));
    }

    /**
     * Returns every shared bottom-bar widget to its default state so each screen starts from the
     * same baseline.
     */
    private void resetBottomBar() {
        accountChip.setVisibility(View.GONE);
        noticeCard.setVisibility(View.GONE);
        bottomHint.setVisibility(View.GONE);
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setEnabled(true);
        primaryButton.setIcon(null);
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setText("Not now");
        // The default secondary action closes the activity, and the failed setup screen keeps it
        // under the "Close" label.
        secondaryButton.setOnClickListener(v -> finish());
    }

    private void showNotice(@DrawableRes int icon, @ColorRes int iconTint, @ColorRes int bg,
            String title, String body) {
        noticeCard.setVisibility(View.VISIBLE);
        noticeCard.setCardBackgroundColor(ContextCompat.getColor(this, bg));
        noticeIcon.setImageResource(icon);
        noticeIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, iconTint)));
        noticeTitle.setText(title);
        noticeBody.setText(body);
    }

    /**
     * A null actionText hides the action button and removes its listener, so a stale Retry or See
     * plans cannot be tapped.
     */
    private void showStatus(@ColorRes int dotTint, @ColorRes int cardBg, String title, String body,
            @Nullable String actionText, @Nullable View.OnClickListener action) {
        statusCard.setCardBackgroundColor(ContextCompat.getColor(this, cardBg));
        statusDot.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, dotTint)));
        statusTitle.setText(title);
        statusBody.setText(body);
        if (actionText == null) {
            statusAction.setVisibility(View.GONE);
            statusAction.setOnClickListener(null);
        } else {
            statusAction.setVisibility(View.VISIBLE);
            statusAction.setText(actionText);
            statusAction.setOnClickListener(action);
        }
    }

    /**
     * Precedence: Private Mode first, then an enabled dashboard, then entitlement, then sign-in.
     * So prefSyncState true with the dashboard enabled gives BLOCKED_PRIVATE, and an enabled
     * dashboard gives a manage screen even without entitlement, where applyDashboardStatus reports
     * "paused".
     */
    private Screen resolveScreen() {
        SharedPreferences prefs = prefs();
        boolean dashboardEnabled = prefs.getBoolean("prefWebDashboardEnabled", false);
        boolean signedIn = isSignedIn();
        boolean privateMode = prefs.getBoolean("prefSyncState", false);
        if (privateMode) {
            return Screen.BLOCKED_PRIVATE;
        }
        if (dashboardEnabled) {
            return signedIn ? Screen.MANAGE : Screen.MANAGE_PHONE_SIGNED_OUT;
        }
        if (!isEntitled()) {
            return Screen.BLOCKED_PREMIUM;
        }
        return signedIn ? Screen.INTRO_SIGNED_IN : Screen.INTRO_SIGNED_OUT;
    }

    /**
     * The entitlement gate sends users without it to the plans screen instead of starting setup.
     */
    private void beginActivation() {
        if (!isEntitled()) {
            openPlans();
            return;
        }
        startActivation();
    }

    /**
     * Re-resolves first because preferences may have changed since the last render. A blocked
     * state is shown instead of signing in.
     */
    private void startGoogleSignIn() {
        Screen currentScreen = resolveScreen();
        if (currentScreen == Screen.BLOCKED_PRIVATE
                || (currentScreen == Screen.BLOCKED_PREMIUM && !isEntitled())) {
            screen = currentScreen;
            render();
            return;
        }
        // Also catches the manage screens, which resolveScreen reaches without checking
        // entitlement. Signing in from MANAGE_PHONE_SIGNED_OUT without Premium opens plans.
        if (!isEntitled()) {
            openPlans();
            return;
        }

        try {
            FirebaseManager.initializeSyncApp(this);
            syncAuth = FirebaseManager.getSyncAuth();
            // The ID token requested with the sync web client id is what GoogleAuthProvider needs
            // later. handleGoogleSignInResult abandons the attempt if it is missing.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.sync_web_client_id))
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(this, options);
            setSignInInProgress(true);
            // Signing out first makes Google show the account picker instead of silently reusing
            // the last account. The sign-in intent launches whatever the sign-out outcome is.
            googleSignInClient.signOut().addOnCompleteListener(task -> launchSignInIntent(task));
        } catch (Exception e) {
            setSignInInProgress(false);
            showError("Google sign-in is unavailable", e.getMessage());
        }
    }

    /**
     * The sign-out completion can arrive after the activity is destroyed, so the intent is not
     * launched then.
     */
    private void launchSignInIntent(Task<Void> signOutTask) {
        if (destroyed) {
            return;
        }
        startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_GOOGLE_SIGN_IN);
    }

    // Static entry points for ListenerAdapter, DialogClickDispatcher and ConfirmDialogClickListener.
    static void onSignInIntentReady(WebAppActivity a, Task task) { a.launchSignInIntent(task); }
    static void onConflictCancelled(WebAppActivity a, DialogInterface d, int which) { a.abandonGoogleSignIn(false); }
    static void onConflictAccountConfirmed(WebAppActivity a, GoogleSignInAccount account, DialogInterface d, int which) { a.authenticateWithFirebase(account, true); }

    /**
     * getResult throws ApiException on cancel or failure, and that ends quietly. A missing
     * account, email or ID token ends with a toast. A different email from the stored Email
     * Tracking account opens the conflict dialog. Otherwise it authenticates and keeps Email
     * Tracking.
     */
    private void handleGoogleSignInResult(@Nullable Intent data) {
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException.class);
            // "" is substituted for a missing account so normalizeEmail is never given null from
            // that case. The null check on the next line then decides.
            String googleEmail = FirebaseFeatureAccountStore.normalizeEmail(account == null ? "" : account.getEmail());
            if (account == null || TextUtils.isEmpty(googleEmail) || account.getIdToken() == null) {
                abandonGoogleSignIn(true);
                return;
            }
            String trackingEmail = FirebaseFeatureAccountStore.getEmailTrackingEmail(this);
            if (!TextUtils.isEmpty(trackingEmail)
                    && !FirebaseFeatureAccountStore.emailsMatch(trackingEmail, googleEmail)) {
                showAccountConflict(account, trackingEmail, googleEmail);
                return;
            }
            authenticateWithFirebase(account, false);
        } catch (ApiException e) {
            abandonGoogleSignIn(false);
        }
    }

    /**
     * Not cancelable, so the user must choose. Cancel abandons without a message. Continue
     * authenticates and clears Email Tracking on this phone.
     */
    private void showAccountConflict(GoogleSignInAccount account, String trackingEmail, String googleEmail) {
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle("Use " + googleEmail + "?")
                .setMessage("Email Tracking currently uses " + trackingEmail
                        + ". Continuing with a different Google account will disconnect Email Tracking on this phone.")
                .setCancelable(false)
                .setNegativeButton("Cancel", (dialog, which) -> abandonGoogleSignIn(false))
                .setPositiveButton("Continue", (dialog, which) -> authenticateWithFirebase(account, true))
                .show();
    }

    /**
     * Exchanges the Google ID token for a Firebase credential on the sync auth instance. A missing
     * auth or token abandons with a toast.
     */
    private void authenticateWithFirebase(GoogleSignInAccount account, boolean clearEmailTracking) {
        if (syncAuth == null || account == null || account.getIdToken() == null) {
            abandonGoogleSignIn(true);
            return;
        }

        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        syncAuth.signInWithCredential(credential)
                .addOnCompleteListener(task -> handleFirebaseAuthComplete(clearEmailTracking, task));
    }

    /**
     * On success it records the sync user. Email Tracking is then either cleared (after a
     * confirmed conflict) or filled with this email if none is stored. The flag is cleared without
     * a render because beginActivation either renders setup or a blocked screen, or opens plans,
     * and onResume resolves the screen on return.
     */
    private void handleFirebaseAuthComplete(boolean clearEmailTracking, Task<AuthResult> task) {
        if (destroyed) {
            return;
        }
        // Success requires both a successful task and a current user on syncAuth.
        FirebaseUser firebaseUser = syncAuth.getCurrentUser();
        if (task.isSuccessful() && firebaseUser != null) {
            FirebaseFeatureAccountStore.rememberRealtimeSyncUser(this, firebaseUser);
            if (clearEmailTracking) {
                FirebaseFeatureAccountStore.clearEmailTrackingAccount(this);
            } else {
                FirebaseFeatureAccountStore.rememberEmailTrackingEmailIfEmpty(this, firebaseUser.getEmail());
            }
            signInInProgress = false;
            beginActivation();
            return;
        }
        setSignInInProgress(false);
        // A null exception passes null, which friendlyError turns into the generic message.
        showError("Google sign-in failed", task.getException() == null ? null : task.getException().getMessage());
    }

    /**
     * Signs out the Google client so the next attempt shows the picker. Only the paths where the
     * sign-in data was unusable pass true to show the toast.
     */
    private void abandonGoogleSignIn(boolean showMessage) {
        setSignInInProgress(false);
        if (googleSignInClient != null) {
            googleSignInClient.signOut();
        }
        if (showMessage) {
            Utils.showToastLong(this, "Google sign-in was not completed. Please try again.");
        }
    }

    /**
     * Returns at once if any instance is already running the chain. It re-checks the blocked,
     * entitlement and sign-in conditions before committing, and a failed check shows the resolved
     * screen instead.
     */
    private void startActivation() {
        if (setupRunning) {
            return;
        }
        Screen currentScreen = resolveScreen();
        if (currentScreen == Screen.BLOCKED_PRIVATE || currentScreen == Screen.BLOCKED_PREMIUM
                || !isEntitled() || !isSignedIn()) {
            screen = currentScreen;
            render();
            return;
        }
        // Set before rendering and before the first service call, so a second trigger such as the
        // start-setup extra plus a tap returns early.
        setupRunning = true;
        failedStep = -1;
        failedMessage = "";
        activeStep = STEP_SYNC;
        screen = Screen.SETTING_UP;
        render();

        Context appContext = getApplicationContext();
        try {
            // First link of the chain. Its failure and any thrown exception both fail at
            // STEP_SYNC.
            new FirestoreSyncService(appContext).ensureCurrentUserDocument(new FirestoreSyncService.SyncCallback() {
                @Override
                public void onProgress(int step, int total, String message) {
                    // The activation steps are advanced explicitly at service boundaries.
                }

                @Override
                public void onSuccess(String message) {
                    runMigrationsThenSync(appContext);
                }

                @Override
                public void onError(String message) {
                    failSetup(STEP_SYNC, message);
                }
            });
        } catch (Exception e) {
            failSetup(STEP_SYNC, e.getMessage());
        }
    }

    /**
     * Migrations run on a single-thread executor made for this one task and shut down in finally.
     * Success posts the sync back to the main looper. An exception calls failSetup from the worker
     * thread, which is fine because failSetup posts its UI work itself.
     */
    private void runMigrationsThenSync(Context appContext) {
        ExecutorService migrationExecutor = Executors.newSingleThreadExecutor();
        migrationExecutor.execute(() -> {
            try {
                new FirebaseSyncMigrationHelper(appContext).executeMigrationsIfNeeded();
                new Handler(Looper.getMainLooper()).post(() -> syncBeforeActivation(appContext));
            } catch (Exception e) {
                failSetup(STEP_SYNC, e.getMessage());
            } finally {
                migrationExecutor.shutdown();
            }
        });
    }

    /**
     * On success the display moves to the reports step and summaries are published. Sync errors
     * fail at STEP_SYNC.
     */
    private void syncBeforeActivation(Context appContext) {
        try {
            FirebaseRealtimeSyncScheduler.syncBeforeDashboardActivation(appContext, "web_dashboard_activation",
                    new FirestoreSyncService.SyncCallback() {
                        @Override
                        public void onProgress(int step, int total, String message) {
                            // Step advancement is explicit so it maps to user-visible phases.
                        }

                        @Override
                        public void onSuccess(String message) {
                            // advanceTo only queues the display change, while publishSummaries
                            // starts right away on the callback's thread.
                            advanceTo(STEP_REPORTS);
                            publishSummaries(appContext);
                        }

                        @Override
                        public void onError(String message) {
                            failSetup(STEP_SYNC, message);
                        }
                    });
        } catch (Exception e) {
            failSetup(STEP_SYNC, e.getMessage());
        }
    }

    /**
     * Goes through postToMain so the step change happens on the main thread and is dropped after
     * onDestroy.
     */
    private void advanceTo(int step) {
        postToMain(() -> advanceToStep(this, step));
    }

    /**
     * Only acts while SETTING_UP, so a late advance cannot overwrite a failed or finished screen.
     */
    static void advanceToStep(WebAppActivity a, int step) {
        if (a.screen == Screen.SETTING_UP) {
            a.activeStep = step;
            a.render();
        }
    }

    /**
     * Publishing failures mark STEP_REPORTS. Success goes on to ask the server whether the
     * dashboard is really on.
     */
    private void publishSummaries(Context appContext) {
        AndroidMonthlySummaryService.enableFromCurrentData(appContext, new AndroidMonthlySummaryService.Callback() {
            @Override
            public void onSuccess(String message) {
                verifyActivation(appContext);
            }

            @Override
            public void onError(String message) {
                failSetup(STEP_REPORTS, message);
            }
        });
    }

    /**
     * A status that reports off fails at STEP_REPORTS with a fixed message. A status request error
     * fails at STEP_READY. Only an enabled status completes setup.
     */
    private void verifyActivation(Context appContext) {
        AndroidMonthlySummaryService.getDashboardStatus(appContext, new AndroidMonthlySummaryService.StatusCallback() {
            @Override
            public void onSuccess(AndroidMonthlySummaryService.DashboardStatus status) {
                if (!status.isEnabled()) {
                    failSetup(STEP_REPORTS, "The Web App couldn’t be turned on. Please try again.");
                    return;
                }
                String accountEmail = FirebaseFeatureAccountStore.getRealtimeSyncEmail(appContext);
                // The saved email is what webAccountEmail falls back to once the phone is signed
                // out.
                DataHolder.getInstance().getPreferences(appContext).edit().putString("prefWebDashboardAccountEmail",
                        accountEmail == null ? "" : accountEmail).apply();
                // Cleared off the main thread before posting, so the flag resets even if the
                // activity is gone and the post is dropped.
                setupRunning = false;
                postToMain(() -> {
                    screen = Screen.SETUP_DONE;
                    render();
                });
            }

            @Override
            public void onError(String message) {
                failSetup(STEP_READY, message);
            }
        });
    }

    /**
     * The flag makes render show "Turning off…" on a disabled button. Success re-resolves the
     * screen from preferences. Failure re-enables the button and shows the error. Both paths clear
     * the flag on the main thread.
     */
    private void turnOffWebApp() {
        turnOffInProgress = true;
        render();
        AndroidMonthlySummaryService.disableAndDeleteSummaries(this, new AndroidMonthlySummaryService.Callback() {
            @Override
            public void onSuccess(String message) {
                postToMain(() -> {
                    turnOffInProgress = false;
                    Utils.showToast(WebAppActivity.this, "Web App turned off");
                    screen = resolveScreen();
                    render();
                });
            }

            @Override
            public void onError(String message) {
                postToMain(() -> {
                    turnOffInProgress = false;
                    render();
                    showError("Couldn’t turn off Web App", message);
                });
            }
        });
    }

    /**
     * Public and static so other activities can show the same confirmation. Cancel passes no
     * listener and only dismisses.
     */
    public static void confirmTurnOff(Activity activity, Runnable onConfirm) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle("Turn off Web App?")
                .setMessage("You won’t be able to view your reports on a laptop or tablet. You can turn it back on anytime.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Turn off", (d, w) -> onConfirm.run())
                .create();
        // The button only exists once the dialog is shown, so its colour is set in the show
        // listener, with a null check.
        dialog.setOnShowListener(d -> {
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(activity, R.color.webapp_error));
            }
        });
        dialog.show();
    }

    /**
     * Continue re-derives the screen from preferences, and the live status is fetched only if that
     * gives MANAGE.
     */
    private void continueAfterSetup() {
        screen = resolveScreen();
        render();
        if (screen == Screen.MANAGE) {
            loadDashboardStatus();
        }
    }

    /**
     * Still signed in: the chain restarts directly. Otherwise the screen is re-resolved and
     * sign-in starts, which leads back into activation after Firebase auth.
     */
    private void retrySetup() {
        if (isSignedIn()) {
            startActivation();
            return;
        }
        screen = resolveScreen();
        render();
        startGoogleSignIn();
    }

    static void onRetryClick(WebAppActivity a, View v) { a.loadDashboardStatus(); }

    /**
     * Success hands the status to applyDashboardStatus. Errors leave a grey card with a Retry
     * action, but only while the manage screen is still showing.
     */
    private void loadDashboardStatus() {
        AndroidMonthlySummaryService.getDashboardStatus(this, new AndroidMonthlySummaryService.StatusCallback() {
            @Override
            public void onSuccess(AndroidMonthlySummaryService.DashboardStatus status) {
                postToMain(() -> applyDashboardStatus(status));
            }

            @Override
            public void onError(String message) {
                postToMain(() -> {
                    if (screen != Screen.MANAGE) {
                        return;
                    }
                    showStatus(R.color.webapp_text_disabled, R.color.webapp_surface_variant,
                            "Web App is on", "Couldn’t check the latest status.", "Retry",
                            v -> loadDashboardStatus());
                });
            }
        });
    }

    /**
     * Only applies on MANAGE. If the server says off, the screen is re-resolved from preferences.
     * Otherwise the first matching case wins: not entitled, then an update running on the server
     * or locally, then a refresh pending on this phone, then the normal timestamp.
     */
    private void applyDashboardStatus(AndroidMonthlySummaryService.DashboardStatus status) {
        if (screen != Screen.MANAGE) {
            return;
        }
        if (!status.isEnabled()) {
            screen = resolveScreen();
            render();
            return;
        }

        long lastUpdatedMs = status.getLastUpdatedAtMillis();
        String realtimeSyncUid = FirebaseFeatureAccountStore.getRealtimeSyncUid(this);
        // A pending refresh is only checked when a realtime sync uid is stored.
        boolean phoneRetryPending = !TextUtils.isEmpty(realtimeSyncUid)
                && AndroidMonthlySummaryService.isRefreshPending(this, realtimeSyncUid);
        boolean updateRunning = status.isRefreshInProgress() || AndroidMonthlySummaryService.isOperationRunning();
        if (!isEntitled()) {
            showStatus(R.color.webapp_warning_dot, R.color.webapp_warning_bg, "Reports are paused",
                    "Renew Budgetry Premium to keep them up to date.", "See plans", v -> openPlans());
        } else if (updateRunning) {
            showStatus(R.color.ColorPrimary, R.color.webapp_accent_tint_bg, "Web App is on", "Updating reports…", null, null);
        } else if (phoneRetryPending) {
            showStatus(R.color.webapp_warning_dot, R.color.webapp_warning_bg, "Reports couldn’t update",
                    lastUpdatedMs > 0L ? "Last updated " + formatAbsolute(lastUpdatedMs)
                            : "Your latest changes aren’t on the web yet.",
                    "Try again", v -> retryRefresh());
        } else {
            showStatus(R.color.webapp_success, R.color.webapp_success_bg, "Web App is on",
                    lastUpdatedMs > 0L ? "Reports updated " + formatRelative(lastUpdatedMs) : "Your reports are ready", null, null);
        }
    }

    /**
     * Shows "Updating reports…" at once, then starts a sync. Success reloads the status after 3000
     * ms through mainHandler, which onDestroy clears, and reloadWhenAlive checks destroyed as
     * well. Errors reload immediately so the card shows the current state.
     */
    private void retryRefresh() {
        showStatus(R.color.ColorPrimary, R.color.webapp_accent_tint_bg, "Web App is on", "Updating reports…", null, null);
        FirebaseRealtimeSyncScheduler.syncNow(this, "web_app_retry", new FirestoreSyncService.SyncCallback() {
            @Override
            public void onProgress(int step, int total, String message) {
                // The status card already describes the publication as a single operation.
            }

            @Override
            public void onSuccess(String message) {
                mainHandler.postDelayed(() -> reloadWhenAlive(), 3000L);
            }

            @Override
            public void onError(String message) {
                postToMain(WebAppActivity.this::loadDashboardStatus);
            }

            private void reloadWhenAlive() {
                if (!destroyed) {
                    loadDashboardStatus();
                }
            }
        });
    }

    private void openPlans() {
        Intent intent = new Intent(this, SubscriptionDataActivity.class);
        // Flag read by the subscription screen to show its title.
        intent.putExtra("isShowTitle", true);
        startActivity(intent);
    }

    /**
     * Started from settings: returns RESULT_OPEN_PRIVATE_MODE to the caller. Otherwise it opens
     * the settings screen scrolled to prefSyncState. The activity closes in both cases.
     */
    private void openPrivateModeSetting() {
        if (getIntent().getBooleanExtra("webAppFromSettings", false)) {
            setResult(RESULT_OPEN_PRIVATE_MODE);
        } else {
            Intent intent = new Intent(this, UserSettingsActivity.class);
            intent.putExtra("scrollToPreference", "prefSyncState");
            startActivity(intent);
        }
        finish();
    }

    /**
     * Opens the dashboard in a browser, and a toast gives the address when no app can handle the
     * view intent.
     */
    private void openWebApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.budgetry.example")));
        } catch (ActivityNotFoundException e) {
            Utils.showToastLong(this, "Unable to open a browser. Visit web.budgetry.example on any device.");
        }
    }

    /**
     * From Android 13 the system shows its own confirmation when something is copied, so the toast
     * is shown only on older versions.
     */
    private void copyLink() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("Budgetry Web App", "https://web.budgetry.example"));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Utils.showToast(this, "Link copied");
            }
        }
    }

    /**
     * Shares plain text through a chooser and falls back to copying the link when no activity can
     * take it.
     */
    private void shareLink() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, SHARE_TEXT + "https://web.budgetry.example");
        try {
            startActivity(Intent.createChooser(share, "Share link"));
        } catch (ActivityNotFoundException e) {
            copyLink();
        }
    }

    /**
     * Routes the nav button through the back dispatcher so the SETTING_UP guard in onCreate
     * applies to it too.
     */
    private void goBack() {
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * The destroyed check happens when the action runs, not when it was queued.
     */
    private void runIfAlive(Runnable action) {
        if (!destroyed) {
            action.run();
        }
    }

    /**
     * Can be called from any thread. The static flag is cleared immediately, and the failed step,
     * message and screen are set on the main thread.
     */
    private void failSetup(int step, @Nullable String message) {
        setupRunning = false;
        Log.w(TAG, "Web App setup failed at step " + step + ": " + message);
        postToMain(() -> {
            failedStep = step;
            failedMessage = friendlyError(message);
            screen = Screen.SETUP_FAILED;
            render();
        });
    }

    /**
     * Used for every callback-driven UI change, so each one runs on the main thread and is skipped
     * after onDestroy.
     */
    private void postToMain(Runnable action) {
        mainHandler.post(() -> runIfAlive(action));
    }

    /**
     * "Signed in" here means realtime sync is configured, not that a Google account is cached.
     */
    private boolean isSignedIn() {
        return FirestoreSyncService.isRealtimeSyncConfigured(this);
    }

    /**
     * Requires both an authorised user and an active subscription.
     */
    private boolean isEntitled() {
        return Utils.isUserAuthorised(this) && Utils.isUserSubscribed(this);
    }

    private SharedPreferences prefs() {
        return DataHolder.getInstance().getPreferences(getApplicationContext());
    }

    /**
     * Turns a missing sync email into "", so callers can use TextUtils.isEmpty and never handle
     * null.
     */
    private String signedInEmail() {
        String email = FirebaseFeatureAccountStore.getRealtimeSyncEmail(this);
        return email == null ? "" : email;
    }

    /**
     * Prefers the current sync email and falls back to the one saved when activation was verified.
     * Returns "" when neither exists.
     */
    private String webAccountEmail() {
        String current = signedInEmail();
        if (!TextUtils.isEmpty(current)) {
            return current;
        }
        String saved = prefs().getString("prefWebDashboardAccountEmail", "");
        return saved == null ? "" : saved;
    }

    private String formatAbsolute(long millis) {
        return DateUtils.formatDateTime(this, millis,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Anything under 60000 ms old, including a timestamp in the future, reads "just now".
     * Otherwise it gives a minute-resolution span in lower case, so a value five minutes old
     * yields "5 minutes ago".
     */
    private String formatRelative(long millis) {
        long now = System.currentTimeMillis();
        if (now - millis < 60000L) {
            return "just now";
        }
        return DateUtils.getRelativeTimeSpanString(millis, now, 60000L).toString().toLowerCase(Locale.getDefault());
    }

    /**
     * Treats a missing ConnectivityManager as online. No active network gives null capabilities
     * and therefore counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(
                connectivityManager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Being offline overrides any message. Non-empty messages of up to 120 characters are shown as
     * they are. Null, empty or longer ones, such as a 150-character exception text, become the
     * generic sentence.
     */
    private String friendlyError(@Nullable String message) {
        if (!isOnline()) {
            return "No internet connection";
        }
        if (!TextUtils.isEmpty(message) && message.length() <= 120) {
            return message;
        }
        return "Something went wrong. Please try again.";
    }

    /**
     * Uppercases the first character with the default locale, and returns "" for an empty email.
     */
    private static String initialOf(String email) {
        return TextUtils.isEmpty(email) ? "" : email.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * Re-renders so the sign-in buttons' label and enabled state follow the flag.
     */
    private void setSignInInProgress(boolean inProgress) {
        signInInProgress = inProgress;
        render();
    }

    /**
     * Skipped while finishing or after destruction, when no dialog can be shown. The message goes
     * through friendlyError, so null yields the generic text.
     */
    private void showError(String title, @Nullable String message) {
        if (destroyed || isFinishing()) {
            return;
        }
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(title)
                .setMessage(friendlyError(message))
                .setPositiveButton("OK", null)
                .show();
    }
}
