/*
 * Drives a full-screen dialog that the user cannot cancel, for a purchase or restore. It shows one
 * of three states: progress with three step rows, success with confetti and a Continue button, or
 * an error or warning message with buttons the caller supplies. Each public show method first
 * builds the dialog on demand through ensureShown, then bumps the shared generation counter and
 * updates the views. Delayed work goes through one main-thread Handler, and each callback compares
 * the generation it captured before touching the UI. Back presses run whatever backAction the
 * current state set. Motion is skipped or snapped when the system animator duration scale is zero.
 */
package com.dalsaro.subscription.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.dalsaro.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * Modal payment status overlay showing progress, success or a message for a purchase or restore flow.
 * Callers decide which state to show.
 *
 * <p>Delayed callbacks carry the {@code generation} they were posted for; once the overlay is
 * dismissed or replaced, stale callbacks do not change the current UI.
 */
public final class PurchaseStatusOverlay {

    /**
     * Picks the title, body and step labels for progress and success, and which slow-hint text
     * appears.
     */
    public enum Flow { PURCHASE, RESTORE }

    /**
     * Picks the halo colour and ring result of the message state.
     */
    public enum Tone { ERROR, WARNING }

    public enum State { HIDDEN, PROGRESS, SUCCESS, MESSAGE }

    /**
     * Stored as each step row's tag so setStep can tell a real transition into DONE from a first
     * bind.
     */
    public enum StepState { PENDING, ACTIVE, DONE }

    /**
     * After this long in one progress run, the body text switches to the slow-hint message.
     */
    private static final long SLOW_HINT_MS = 8_000L;

    private final Activity activity;
    /**
     * Every delayed callback goes through this single Handler, so dismiss and the dialog's dismiss
     * listener can drop all pending work with one removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private ComponentDialog dialog;
    private View root;
    private View halo;
    private PurchaseStatusRingView ring;
    private ConfettiView confetti;
    private TextView title;
    private TextView message;
    private TextView plan;
    private View steps;
    private MaterialButton primary;
    private MaterialButton secondary;
    private TextView support;
    private TextView helpHint;
    private TextView trust;
    private ImageButton close;
    /**
     * Rows for steps 0 to 2, refilled from each newly inflated layout; bindStep and setStep index
     * into them directly.
     */
    private final View[] stepRows = new View[3];
    private ObjectAnimator haloPulse;

    private State state = State.HIDDEN;
    private Flow flow = Flow.PURCHASE;
    /**
     * Token bumped by every state change and by dismiss; delayed callbacks capture it and do
     * nothing once it has moved on.
     */
    private int generation;
    /**
     * Run on back press; null during progress, so back is consumed and does nothing until a result
     * is shown.
     */
    private Runnable backAction;

    public PurchaseStatusOverlay(@NonNull Activity activity) {
        this.activity = activity;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public State getState() {
        // Reports HIDDEN whenever the dialog is not on screen, even if the state field still holds
        // an older value.
        return isShowing() ? state : State.HIDDEN;
    }

    public void showProgress(@NonNull Flow flow) {
        // When the activity is finishing or destroyed, nothing changes, not even the generation.
        if (!ensureShown()) return;
        int gen = ++generation;
        state = State.PROGRESS;
        this.flow = flow;
        // Clearing the back action makes back presses no-ops while the payment is in flight.
        backAction = null;
        setCloseVisible(false);
        hideButtons();
        plan.setVisibility(View.GONE);
        trust.setVisibility(View.VISIBLE);
        setHaloColor(R.color.purchase_status_halo);
        startHaloPulse();
        ring.showProgress();

        // A purchase starts with payment already received (step 0 DONE, step 1 ACTIVE), while a
        // restore starts by searching (step 0 ACTIVE).
        boolean restore = flow == Flow.RESTORE;
        swapText(restore ? R.string.billing_restoring_purchase_title : R.string.billing_confirming_payment_title,
            restore ? R.string.billing_restoring_purchase_body : R.string.billing_confirming_payment_body);

        // Alpha is reset because the steps view may still be faded from an earlier state.
        steps.setVisibility(View.VISIBLE);
        steps.setAlpha(1f);
        if (restore) {
            bindStep(0, R.string.billing_status_step_finding_purchase, StepState.ACTIVE);
            bindStep(1, R.string.billing_status_step_verifying, StepState.PENDING);
            bindStep(2, R.string.billing_status_step_restoring, StepState.PENDING);
        } else {
            bindStep(0, R.string.billing_status_step_payment_received, StepState.DONE);
            bindStep(1, R.string.billing_status_step_verifying, StepState.ACTIVE);
            bindStep(2, R.string.billing_status_step_activating, StepState.PENDING);
        }
        // The callback carries this run's generation, so a later state change or a new progress
        // run silences it.
        main.postDelayed(() -> PurchaseStatusOverlay.onSlowHint(PurchaseStatusOverlay.this, gen), SLOW_HINT_MS);
    }

    private static void onSlowHint(PurchaseStatusOverlay t, int gen) { t.swapSlowMessage(gen); }

    private void swapSlowMessage(int gen) {
        // Swaps only if the same progress run is still on screen; success, message or dismiss in
        // the meantime leaves the text alone.
        if (gen != generation || state != State.PROGRESS) return;
        swapMessage(flow == Flow.RESTORE ? R.string.billing_status_restore_slow_body
            : R.string.billing_status_slow_body);
    }

    public void markPurchaseFound() {
        // Applies only during restore progress: it moves the restore from finding to verifying,
        // and other states ignore it.
        if (!isShowing() || state != State.PROGRESS || flow != Flow.RESTORE) return;
        setStep(0, StepState.DONE);
        setStep(1, StepState.ACTIVE);
    }

    public void showSuccess(@NonNull Flow flow, @Nullable String planName, @NonNull Runnable onDone) {
        // Read before ensureShown, because building the dialog would make isShowing true.
        boolean alreadyShowing = isShowing() && state == State.PROGRESS;
        if (!ensureShown()) return;
        if (!alreadyShowing) {
            // Without a progress state on screen, showProgress first binds the step labels. The
            // slow hint it posts goes stale when the generation is bumped again below.
            showProgress(flow);
        }
        int gen = ++generation;
        state = State.SUCCESS;
        this.flow = flow;
        // Back during success runs onDone, the same action as Continue, even before the Continue
        // button appears.
        backAction = onDone;
        setCloseVisible(false);
        hideButtons();
        setStep(0, StepState.DONE);
        setStep(1, StepState.DONE);
        setStep(2, StepState.ACTIVE);
        // With motion the result lands at 450 ms, confetti at 730 ms and Continue at 1100 ms. With
        // reduced motion these become 0, 280 and 650 ms.
        long animationDelay = reduceMotion() ? 0L : 450L;
        main.postDelayed(() -> {
            if (gen != generation) return;
            setStep(2, StepState.DONE);
            stopHaloPulse();
            setHaloColor(R.color.purchase_status_success_halo);
            // The ring animates into the success result only when motion is allowed.
            ring.showResult(PurchaseStatusRingView.Result.SUCCESS, !reduceMotion());
            popHalo();
            boolean restored = flow == Flow.RESTORE;
            swapText(restored ? R.string.billing_subscription_restored_title : R.string.billing_subscription_active_title,
                restored ? R.string.billing_subscription_restored_body : R.string.billing_subscription_active_body);
            // A null or empty plan name leaves the plan row hidden, as showProgress left it.
            if (planName != null && planName.length() > 0) {
                plan.setText(planName);
                reveal(plan, 250L);
            }
        }, animationDelay);
        main.postDelayed(() -> PurchaseStatusOverlay.onSuccessBurst(PurchaseStatusOverlay.this, gen), animationDelay + 280L);
        main.postDelayed(() -> PurchaseStatusOverlay.onContinueReady(PurchaseStatusOverlay.this, gen, onDone), animationDelay + 650L);
    }

    private static void onSuccessBurst(PurchaseStatusOverlay t, int gen) { t.burstConfetti(gen); }

    private static void onContinueReady(PurchaseStatusOverlay t, int gen, Runnable onDone) { t.showContinue(gen, onDone); }

    public void showMessage(@NonNull Tone tone, @StringRes int titleRes, @StringRes int messageRes,
            @Nullable Action primaryAction, @Nullable Action secondaryAction,
            @Nullable Runnable supportAction, @NonNull Runnable onDismiss) {
        // Captured before ensureShown so the ring animates its result only if the overlay was
        // already on screen.
        boolean wasVisible = isShowing();
        if (!ensureShown()) return;
        // Invalidates pending slow-hint, success, confetti and Continue callbacks from an earlier
        // state.
        generation++;
        state = State.MESSAGE;
        backAction = onDismiss;
        stopHaloPulse();
        setHaloColor(tone == Tone.WARNING
            ? R.color.purchase_status_warning_halo : R.color.purchase_status_error_halo);
        ring.showResult(tone == Tone.WARNING
                ? PurchaseStatusRingView.Result.WARNING : PurchaseStatusRingView.Result.ERROR,
            wasVisible && !reduceMotion());
        popHalo();
        plan.setVisibility(View.GONE);
        steps.setVisibility(View.GONE);
        trust.setVisibility(View.VISIBLE);
        swapText(titleRes, messageRes);

        setCloseVisible(true);
        // The close button and back press both run onDismiss; this code does not close the dialog
        // itself.
        close.setOnClickListener(v -> runOnClickFallback(onDismiss, v));
        hideButtons();
        if (primaryAction != null) showButton(primary, primaryAction.label, primaryAction.run);
        if (secondaryAction != null) showButton(secondary, secondaryAction.label, secondaryAction.run);
        if (supportAction != null) {
            support.setOnClickListener(v -> runOnClick(supportAction, v));
            reveal(support, 120L);
        }
        // Every message, warning or error, gives the reject haptic on API 30+ and a context click
        // below that.
        haptic(false);
    }

    /**
     * Closes the overlay immediately and drops all pending callbacks.
     */
    public void dismiss() {
        // Bumping the generation as well as clearing the queue means no callback holding an
        // earlier token can act after this point.
        generation++;
        main.removeCallbacksAndMessages(null);
        stopHaloPulse();
        state = State.HIDDEN;
        backAction = null;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // The dialog's window is no longer attached.
            }
        }
        // Dropping the reference makes the next show build a fresh dialog and layout.
        dialog = null;
    }

    private boolean ensureShown() {
        // Callers return without touching any state when this is false.
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        // An overlay already on screen is reused as is, keeping its views and animations.
        if (isShowing()) return true;

        dialog = new ComponentDialog(activity, R.style.DalsaRo_PurchaseStatusOverlay);
        // Inflated with the dialog's themed context, so the layout uses the overlay style rather
        // than the activity theme.
        root = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_subscription_payment_status, null, false);
        halo = root.findViewById(R.id.paymentStatusHalo);
        ring = root.findViewById(R.id.paymentStatusRing);
        confetti = root.findViewById(R.id.paymentStatusConfetti);
        title = root.findViewById(R.id.paymentStatusTitle);
        message = root.findViewById(R.id.paymentStatusMessage);
        plan = root.findViewById(R.id.paymentStatusPlan);
        steps = root.findViewById(R.id.paymentStatusSteps);
        primary = root.findViewById(R.id.paymentStatusPrimary);
        secondary = root.findViewById(R.id.paymentStatusSecondary);
        support = root.findViewById(R.id.paymentStatusSupport);
        close = root.findViewById(R.id.paymentStatusClose);
        stepRows[0] = root.findViewById(R.id.paymentStatusStep1);
        stepRows[1] = root.findViewById(R.id.paymentStatusStep2);
        stepRows[2] = root.findViewById(R.id.paymentStatusStep3);
        int secondaryText = ContextCompat.getColor(activity, R.color.purchase_status_text_secondary);
        helpHint = root.findViewById(R.id.paymentStatusHelpHint);
        trust = root.findViewById(R.id.paymentStatusTrust);
        // Tinted copies sized in dp: 14 dp for the lock icon and 18 dp for the plan icon.
        trust.setCompoundDrawablesRelative(tinted(R.drawable.ic_purchase_lock, secondaryText, 14), null, null, null);
        plan.setCompoundDrawablesRelative(
                tinted(R.drawable.ic_purchase_premium,
                        ContextCompat.getColor(activity, R.color.purchase_status_accent), 18),
                null, null, null);
        dialog.setContentView(root);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // This callback is always enabled, so back never closes the dialog directly; it only runs
        // the current backAction.
        dialog.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (backAction != null) backAction.run();
            }
        });
        // However the dialog goes away, its pending handler work is cleared.
        dialog.setOnDismissListener(d -> PurchaseStatusOverlay.handleDismiss(PurchaseStatusOverlay.this, d));
        dialog.show();
        Window window = dialog.getWindow();
        // Set after show so the window fills the screen in both directions.
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return true;
    }

    private static void handleDismiss(PurchaseStatusOverlay t, DialogInterface d) { t.clearPendingCallbacks(d); }

    private void clearPendingCallbacks(DialogInterface dialog) {
        main.removeCallbacksAndMessages(null);
    }

    private void hideButtons() {
        View[] buttons = {primary, secondary, support, helpHint};
        for (View button : buttons) {
            // Cancels any in-flight reveal before hiding, clearing listeners so a hidden control
            // cannot fire an old action.
            button.animate().cancel();
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
        }
    }

    private void showButton(MaterialButton button, CharSequence label, Runnable action) {
        button.setText(label);
        button.setEnabled(true);
        button.setOnClickListener(v -> handleButtonClick(action, v));
        // The primary button fades in at once and the secondary 80 ms later, giving a small
        // stagger.
        reveal(button, button == primary ? 0L : 80L);
    }

    private static void runOnClick(Runnable t, View v) { runClick(t, v); }

    private void handleButtonClick(Runnable action, View v) {
        // Both buttons are disabled even if only one is visible, blocking double taps while the
        // action runs.
        primary.setEnabled(false);
        secondary.setEnabled(false);
        // Captured before the action runs. If the action moves the overlay to a new state, the
        // generation changes and the 800 ms re-enable is skipped, since showButton already enables
        // the new buttons.
        int gen = generation;
        action.run();
        main.postDelayed(() -> PurchaseStatusOverlay.onButtonReenable(PurchaseStatusOverlay.this, gen), 800L);
    }

    private static void onButtonReenable(PurchaseStatusOverlay t, int gen) {
        // Also skipped after dismiss, when the dialog is null and isShowing is false.
        if (gen != t.generation || !t.isShowing()) return;
        t.primary.setEnabled(true);
        t.secondary.setEnabled(true);
    }

    private static void runClick(Runnable action, View view) {
        action.run();
    }

    private static void runOnClickFallback(Runnable t, View v) { runClickFallback(t, v); }

    private static void runClickFallback(Runnable action, View view) {
        action.run();
    }

    private void showContinue(int gen, Runnable action) {
        if (gen != generation) return;
        // Reusing showButton means a Continue tap runs onDone and locks the buttons for 800 ms
        // like any other button.
        showButton(primary, activity.getString(R.string.billing_continue), action);
        primary.requestFocus();
        // The trust line gives way to the help hint, which fades in 140 ms later.
        trust.setVisibility(View.GONE);
        reveal(helpHint, 140L);
    }

    private void setCloseVisible(boolean visible) {
        close.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) close.setOnClickListener(null);
    }

    private void setHaloColor(int colorRes) {
        ViewCompat.setBackgroundTintList(halo, ColorStateList.valueOf(ContextCompat.getColor(activity, colorRes)));
    }

    private void startHaloPulse() {
        // The guard stops a second infinite animator from stacking on a running one; with reduced
        // motion there is no pulse at all.
        if (haloPulse != null || reduceMotion()) return;
        haloPulse = ObjectAnimator.ofFloat(halo, View.ALPHA, 1f, 0.45f);
        haloPulse.setDuration(1200L);
        haloPulse.setRepeatMode(ValueAnimator.REVERSE);
        haloPulse.setRepeatCount(ValueAnimator.INFINITE);
        // Each alpha frame also drives the halo's scale, so one animator handles both.
        haloPulse.addUpdateListener(a -> PurchaseStatusOverlay.onHaloPulseUpdate(PurchaseStatusOverlay.this, a));
        haloPulse.start();
    }

    private static void onHaloPulseUpdate(PurchaseStatusOverlay t, ValueAnimator a) { t.scaleHalo(a); }

    private void stopHaloPulse() {
        if (haloPulse != null) {
            haloPulse.cancel();
            haloPulse = null;
        }
        // Resets the scale and alpha left by the pulse or by popHalo so the next state starts from
        // full size; the null check covers a call before the layout exists.
        if (halo != null) {
            halo.setAlpha(1f);
            halo.setScaleX(1f);
            halo.setScaleY(1f);
        }
    }

    private void scaleHalo(ValueAnimator animator) {
        // At alpha 1 the scale is 0.86 + 0.45 × 0.14 ≈ 0.923, and at alpha 0.45 it is 0.86 + 1.0 ×
        // 0.14 = 1.0, so the halo swings between about 92% and full size.
        float t = (float) animator.getAnimatedValue();
        // Alpha runs 1 -> 0.45, so the halo grows as it fades.
        float scale = 0.86f + (1.45f - t) * 0.14f;
        halo.setScaleX(scale);
        halo.setScaleY(scale);
    }

    private void popHalo() {
        // With motion on, the halo snaps to 60% and springs back past full size over 520 ms.
        if (reduceMotion()) return;
        halo.setScaleX(0.6f);
        halo.setScaleY(0.6f);
        halo.animate().scaleX(1f).scaleY(1f).setDuration(520L)
            .setInterpolator(new OvershootInterpolator(1.6f)).start();
    }

    private void setStep(int index, StepState nextState) {
        View row = stepRows[index];
        ImageView icon = row.findViewById(R.id.stepIcon);
        CircularProgressIndicator spinner = row.findViewById(R.id.stepSpinner);
        TextView label = row.findViewById(R.id.stepLabel);
        // The previous tag is null on a freshly inflated row, so the first bind into DONE shows
        // the check without the pop.
        Object previous = row.getTag();
        row.setTag(nextState);

        switch (nextState) {
            case DONE:
                spinner.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                icon.setBackgroundResource(R.drawable.bg_purchase_step_done);
                icon.setImageResource(R.drawable.ic_purchase_step_check);
                label.setTextColor(ContextCompat.getColor(activity, R.color.purchase_status_text));
                // Pops only on a real change into DONE, for example ACTIVE to DONE in showSuccess,
                // and never when a DONE row is set DONE again.
                if (previous != null && previous != StepState.DONE && !reduceMotion()) {
                    icon.setScaleX(0.4f);
                    icon.setScaleY(0.4f);
                    icon.animate().scaleX(1f).scaleY(1f).setDuration(320L)
                        .setInterpolator(new OvershootInterpolator(2.5f)).start();
                }
                break;
            case ACTIVE:
                icon.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.VISIBLE);
                label.setTextColor(ContextCompat.getColor(activity, R.color.purchase_status_text));
                break;
            default:
                spinner.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                icon.setBackgroundResource(R.drawable.bg_purchase_step_pending);
                icon.setImageDrawable(null);
                label.setTextColor(ContextCompat.getColor(activity, R.color.purchase_status_text_secondary));
                break;
        }
        // The state description and content description let screen readers read each row as its
        // label plus pending, active or done; rows are made focusable so they can be reached.
        ViewCompat.setStateDescription(row, activity.getString(nextState == StepState.DONE
            ? R.string.billing_status_step_state_done
            : nextState == StepState.ACTIVE ? R.string.billing_status_step_state_active
                : R.string.billing_status_step_state_pending));
        row.setContentDescription(label.getText());
        row.setFocusable(true);
    }

    private void bindStep(int index, @StringRes int labelRes, StepState initialState) {
        TextView label = stepRows[index].findViewById(R.id.stepLabel);
        label.setText(labelRes);
        setStep(index, initialState);
    }

    private void swapMessage(@StringRes int res) {
        CharSequence text = activity.getString(res);
        crossfade(message, text);
        root.announceForAccessibility(text);
    }

    private void swapText(@StringRes int titleRes, @StringRes int messageRes) {
        CharSequence newTitle = activity.getString(titleRes);
        CharSequence newMessage = activity.getString(messageRes);
        // Compared before crossfading, because crossfade may set the text at once (empty view or
        // reduced motion), after which the texts would always match.
        boolean titleChanged = !newTitle.toString().contentEquals(title.getText());
        crossfade(title, newTitle);
        crossfade(message, newMessage);
        // Announce only when the title changes.
        if (titleChanged) root.announceForAccessibility(newTitle + ". " + newMessage);
    }

    private void crossfade(TextView view, CharSequence next) {
        // Identical text returns early, so repeated calls neither restart the fade nor flicker.
        if (next.toString().contentEquals(view.getText())) return;
        // Empty text means a freshly inflated view, which is filled without a fade.
        if (view.getText().length() == 0 || reduceMotion()) {
            view.setText(next);
            return;
        }
        // At density 2.0 the 6 dp offset is 12 px: the old text slides 12 px up while fading, and
        // the new text rises from 12 px below.
        float offset = 6f * activity.getResources().getDisplayMetrics().density;
        view.animate().cancel();
        view.animate().alpha(0f).translationY(-offset).setDuration(140L).withEndAction(() -> {
            view.setText(next);
            view.setTranslationY(offset);
            view.animate().alpha(1f).translationY(0f).setDuration(220L)
                .setInterpolator(new DecelerateInterpolator()).start();
        }).start();
    }

    private void reveal(View view, long delay) {
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        if (reduceMotion()) {
            view.setAlpha(1f);
            view.setTranslationY(0f);
            return;
        }
        view.setAlpha(0f);
        // Starts 12 dp below its final place and fully transparent, then slides up and fades in
        // over 280 ms after the given delay.
        view.setTranslationY(12f * activity.getResources().getDisplayMetrics().density);
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(280L)
            .setInterpolator(new DecelerateInterpolator()).start();
    }

    private void burstConfetti(int gen) {
        if (gen != generation) return;
        haptic(true);
        // The success haptic plays even when confetti is skipped for reduced motion.
        if (reduceMotion()) return;
        int[] ringLocation = new int[2];
        int[] confettiLocation = new int[2];
        ring.getLocationInWindow(ringLocation);
        confetti.getLocationInWindow(confettiLocation);
        // Converts the ring's centre into the confetti view's coordinates. A ring at (100, 300)
        // that is 200×200, with confetti at (0, 50), bursts at (200, 350).
        confetti.burst(ringLocation[0] - confettiLocation[0] + ring.getWidth() / 2f,
            ringLocation[1] - confettiLocation[1] + ring.getHeight() / 2f);
    }

    private void haptic(boolean success) {
        int constant;
        // CONFIRM and REJECT exist from API 30; older devices get CONTEXT_CLICK for both outcomes.
        if (Build.VERSION.SDK_INT >= 30) {
            constant = success
                ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.REJECT;
        } else {
            constant = HapticFeedbackConstants.CONTEXT_CLICK;
        }
        root.performHapticFeedback(constant);
    }

    private boolean reduceMotion() {
        try {
            // An animator duration scale of 0 means the user turned animations off; it defaults to
            // 1 if unset. The setting is read on each call, so a change applies at once.
            return Settings.Global.getFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        } catch (Exception ignored) {
            return false;
        }
    }

    private Drawable tinted(int iconRes, int colorInt, int sizeDp) {
        Drawable drawable = ContextCompat.getDrawable(activity, iconRes);
        // A missing drawable leaves the text without an icon.
        if (drawable == null) return null;
        // Mutating first keeps the tint on this instance instead of on the drawable state shared
        // with other users of the resource.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, colorInt);
        // Bounds must be set by hand because setCompoundDrawablesRelative uses the drawable's own
        // bounds. For example, 14 dp at density 3.0 gives 42 px.
        int sizePx = Math.round(sizeDp * activity.getResources().getDisplayMetrics().density);
        drawable.setBounds(0, 0, sizePx, sizePx);
        return drawable;
    }

    /**
     * Label and click action for one message-state button; showMessage reads the package-private
     * fields directly.
     */
    public static final class Action {
        final CharSequence label;
        final Runnable run;
        public Action(@NonNull CharSequence label, @NonNull Runnable run) {
            this.label = label;
            this.run = run;
        }
    }
}
