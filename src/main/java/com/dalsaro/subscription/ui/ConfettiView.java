/*
 * Plays a one-shot confetti burst. burst() gives each piece a random velocity and colour, then
 * starts an animator that writes the elapsed time into a field and redraws. onDraw places every
 * piece by simple projectile motion from that time and fades all pieces together. A negative
 * elapsed time means idle and nothing is drawn. The animator's end listener returns the view to
 * that state, and detaching from the window cancels the animator.
 */
package com.dalsaro.subscription.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/** Confetti that bursts from a point, falls and fades over 1.4 s. */
public class ConfettiView extends View {
    /**
     * Sizes the parallel arrays vx, vy and color. Index i in all three describes one piece.
     */
    private static final int PIECES = 48;
    private static final int[] COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFF9A825, 0xFFD32F2F, 0xFF8E24AA};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float[] vx = new float[PIECES], vy = new float[PIECES];
    private final int[] color = new int[PIECES];
    /**
     * Elapsed time since the burst, read as seconds by onDraw. The value -1 marks the idle state.
     */
    private float originX, originY, elapsed = -1f;
    private ValueAnimator animator;

    public ConfettiView(Context context) {
        this(context, null);
    }

    public ConfettiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts a burst at (centerX, centerY), in this view's own coordinates. */
    public void burst(float centerX, float centerY) {
        // Cancelling fires the old animator's end listener, which resets elapsed before the new
        // burst begins.
        if (animator != null) animator.cancel();
        originX = centerX;
        originY = centerY;
        // Density turns the dp-per-second figures below into pixels, so the burst looks the same
        // size on every screen.
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < PIECES; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            // Speed is 150 to 400 dp/s. At density 2 that is 300 to 800 px/s.
            float speed = (150f + random.nextFloat() * 250f) * density;
            vx[i] = (float) Math.cos(angle) * speed;
            // Screen y grows downward, so subtracting 200 dp/s throws every piece upward before
            // gravity brings it down.
            vy[i] = (float) Math.sin(angle) * speed - 200f * density;
            // Colours cycle by index. With 48 pieces and 5 colours, the first three colours get 10
            // pieces and the last two get 9.
            color[i] = COLORS[i % COLORS.length];
        }
        // The value runs from 0 to 1.4 over the 1400 ms duration, and onDraw uses it directly as
        // t.
        animator = ValueAnimator.ofFloat(0f, 1.4f);
        animator.setDuration(1400L);
        animator.addUpdateListener(a -> {
            elapsed = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on both normal end and cancel, so no frozen confetti stays on screen.
                elapsed = -1f;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator from invalidating a view that is no longer attached.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (elapsed < 0f) return;
        // Gravity is 900 dp/s², converted to pixels like the velocities.
        float t = elapsed, gravity = 900f * getResources().getDisplayMetrics().density;
        float size = 4f * getResources().getDisplayMetrics().density;
        // Fades linearly over the burst. For example, t = 0.7 gives alpha 127 and t = 1.4 gives 0.
        int alpha = (int) (255 * Math.max(0f, 1f - t / 1.4f));
        for (int i = 0; i < PIECES; i++) {
            // Position is origin + v·t + g·t²/2. With vy = -400 px/s, g = 1800 px/s² and t = 0.5,
            // y = -200 + 225 = 25 px below the origin.
            float x = originX + vx[i] * t, y = originY + vy[i] * t + gravity * t * t / 2f;
            paint.setColor(color[i]);
            // setColor also sets alpha from the opaque colour, so setAlpha has to come after it.
            paint.setAlpha(alpha);
            // Each piece is a rectangle 2·size wide and size tall, centred on (x, y).
            canvas.drawRect(x - size, y - size / 2f, x + size, y + size / 2f, paint);
        }
    }
}
