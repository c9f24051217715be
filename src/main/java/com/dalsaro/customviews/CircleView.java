/*
 * A view with two drawing modes chosen by flags: a ring with a percentage arc, or a filled tint.
 * Callers set position, radius, percentage and flags through setters, none of which calls
 * invalidate(), so a change shows only on the next draw the caller or the system triggers. The
 * public isCircleForPie and isClickable fields steer where the centre is and whether touches are
 * taken.
 */
package com.dalsaro.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalsaro.R;

/**
 * Draws a circle at a given centre and radius. Over the pie hole it is a filled tint while the
 * budget month is shown; as a category budget circle it is a ring with an arc for the percentage
 * of the budget used. Taps inside the circle go to the click listener.
 */
public class CircleView extends View {
    public interface OnCircleClickListener {
        void onCircleClick();
    }

    /**
     * When true the centre is circleX and circleY; otherwise the view's own centre, and the set
     * position is ignored.
     */
    public boolean isCircleForPie;
    /**
     * When false every touch passes through to the views below.
     */
    public boolean isClickable;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * The 6dp ring thickness converted to pixels once; at density 3 it is 18 px.
     */
    private final float strokeWidth;
    private float circleX;
    private float circleY;
    private float radius;
    /**
     * Whole percent of the budget used; not limited here, only when drawn.
     */
    private long percentage;
    private boolean bgCircle;
    private boolean categoryBudgetCircle;
    private boolean budgetCircleActive;
    private OnCircleClickListener listener;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getResources().getDisplayMetrics());
    }

    public void setCirclePosition(float x, float y) {
        circleX = x;
        circleY = y;
    }

    public void setCircleRadiusInPixels(float radius) {
        this.radius = radius;
    }

    public void setPercentage(long percentage) {
        this.percentage = percentage;
    }

    public void setBGCircle(boolean bgCircle) {
        this.bgCircle = bgCircle;
    }

    public void setCategoryBudgetCircle(boolean categoryBudgetCircle) {
        this.categoryBudgetCircle = categoryBudgetCircle;
    }

    public void activateBudgetCircle() {
        budgetCircleActive = true;
    }

    public void deactivateBudgetCircle() {
        budgetCircleActive = false;
    }

    public void setCircleClickListener(OnCircleClickListener listener) {
        this.listener = listener;
    }

    private float centerX() {
        return isCircleForPie ? circleX : getWidth() / 2f;
    }

    private float centerY() {
        return isCircleForPie ? circleY : getHeight() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Radius starts at 0, so until it is set nothing is drawn and touches pass through.
        if (radius <= 0) {
            return;
        }
        float cx = centerX();
        float cy = centerY();
        int primary = ContextCompat.getColor(getContext(), R.color.ColorPrimary);
        if (categoryBudgetCircle) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // A faint full ring, alpha 50 of 255, behind the arc.
            if (bgCircle) {
                paint.setColor(primary);
                paint.setAlpha(50);
                canvas.drawCircle(cx, cy, radius, paint);
            }
            // A used budget of 100% or more closes the ring in the alert colour.
            paint.setColor(percentage >= 100 ? ContextCompat.getColor(getContext(), R.color.red_alert) : primary);
            // setColor also resets alpha, so the arc is opaque. It starts at twelve o'clock and
            // runs clockwise; e.g. 25 gives 90 degrees, 130 a full red ring, a negative value
            // nothing.
            canvas.drawArc(arcBounds, -90f, Math.min(Math.max(percentage, 0), 100) * 3.6f, false, paint);
        } else if (budgetCircleActive) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(primary);
            paint.setAlpha(40);
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    /** Only touches inside the circle are taken; the rest reach the views below. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable || radius <= 0) {
            return false;
        }
        float dx = event.getX() - centerX();
        float dy = event.getY() - centerY();
        // Squared distances avoid a square root; with radius 50, a touch at dx 30, dy 40 gives
        // 2500, which still counts as inside.
        if (dx * dx + dy * dy > radius * radius) {
            return false;
        }
        // Every event inside is consumed so the gesture's later events arrive, but the click fires
        // only on ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // performClick runs first, so any OnClickListener and accessibility handling see the
            // tap before the circle listener.
            performClick();
            if (listener != null) {
                listener.onCircleClick();
            }
        }
        return true;
    }
}
