/*
 * Draws a status ring whose look is set by two entry points. showProgress() and showResult() each
 * stop any running animator, then set the result, sweep and rotation fields that onDraw reads. In
 * progress mode, a 270° arc rotates without end. In result mode, the sweep grows from 0 to 360°
 * once, or jumps straight to 360°. The mark is drawn only once a result is set and the ring is
 * closed, so it appears after the ring finishes drawing itself. onDetachedFromWindow stops the
 * animator through the same stop() method.
 */
package com.dalsaro.subscription.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.dalsaro.R;

/** The payment status ring: a turning arc while busy, then a closed ring with a tick, "!" or cross. */
public class PurchaseStatusRingView extends View {
    /**
     * Picks both the halo colour and the shape of the mark drawn inside the ring.
     */
    public enum Result { SUCCESS, WARNING, ERROR }

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path path = new Path();
    private ValueAnimator animator;
    /**
     * Null means progress mode, and no mark is drawn.
     */
    private Result result;
    /**
     * Sweep is the arc length in degrees. Rotation shifts the arc's starting angle.
     */
    private float sweep = 270f, rotation;

    public PurchaseStatusRingView(Context context) {
        this(context, null);
    }

    public PurchaseStatusRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 4 dp, converted to pixels.
        float stroke = 4f * getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setStrokeWidth(stroke);
        // Copies the ring's style, cap and width into the mark paint, so it must run after the
        // ring is set up. The mark's colour is set later, in showResult.
        mark.set(ring);
        mark.setStrokeJoin(Paint.Join.ROUND);
    }

    /** An arc of the accent colour turning once a second. */
    public void showProgress() {
        stop();
        // Clearing the result hides any previous mark while progress is shown.
        result = null;
        sweep = 270f;
        ring.setColor(ContextCompat.getColor(getContext(), R.color.purchase_status_accent));
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000L);
        // Infinite repeats with a linear interpolator give a steady turn with no easing at each
        // loop boundary.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            rotation = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** The closed ring in the result's colour; with animate it draws itself round in 400 ms. */
    public void showResult(Result value, boolean animate) {
        stop();
        result = value;
        // Resetting rotation makes the closing ring start at the top.
        rotation = 0f;
        // The halo colour is chosen by result. A value that is neither SUCCESS nor WARNING takes
        // the error halo.
        int halo = value == Result.SUCCESS ? R.color.purchase_status_success_halo
                : value == Result.WARNING ? R.color.purchase_status_warning_halo : R.color.purchase_status_error_halo;
        // Forces the halo colour to full opacity for both the ring and the mark.
        int color = ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), halo), 255);
        ring.setColor(color);
        mark.setColor(color);
        // Without animation the ring is closed at once, so the next draw already shows the mark.
        if (!animate) {
            sweep = 360f;
            invalidate();
            return;
        }
        // Runs once. The final frame reaches 360°, which lets the mark appear.
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(400L);
        animator.addUpdateListener(a -> {
            sweep = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void stop() {
        // Clearing the field as well means a later stop() will not cancel an animator that is
        // already finished.
        if (animator != null) animator.cancel();
        animator = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the full stroke width keeps the round-capped stroke inside the view.
        float inset = ring.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Angle 0 is at three o'clock, so subtracting 90° starts the arc at twelve o'clock.
        canvas.drawArc(bounds, rotation - 90f, sweep, false, ring);
        if (result == null || sweep < 360f) return;
        // The mark scales with the ring. For bounds 100 px wide, r = 25 px.
        float cx = bounds.centerX(), cy = bounds.centerY(), r = bounds.width() / 4f;
        path.reset();
        if (result == Result.SUCCESS) {
            // The tick is a short stroke down to a low point, then a longer stroke up to the
            // right.
            path.moveTo(cx - r, cy);
            path.lineTo(cx - r / 4f, cy + r * 0.7f);
            path.lineTo(cx + r, cy - r * 0.6f);
        } else if (result == Result.WARNING) {
            // The exclamation mark is a long bar plus a tiny segment, which the round cap draws as
            // a dot.
            path.moveTo(cx, cy - r);
            path.lineTo(cx, cy + r / 3f);
            path.moveTo(cx, cy + r * 0.8f);
            path.lineTo(cx, cy + r * 0.85f);
        } else {
            // The cross is two diagonals crossing at the centre.
            path.moveTo(cx - r * 0.7f, cy - r * 0.7f);
            path.lineTo(cx + r * 0.7f, cy + r * 0.7f);
            path.moveTo(cx + r * 0.7f, cy - r * 0.7f);
            path.lineTo(cx - r * 0.7f, cy + r * 0.7f);
        }
        canvas.drawPath(path, mark);
    }
}
