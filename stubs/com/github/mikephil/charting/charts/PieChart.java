// Stand-in for MPAndroidChart's PieChart (not served here): keeps pie data and its center settings; a tap selects a slice.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Nothing is drawn here: the center text, hole, transparent circle and percent settings are only
 * stored. Rotation being enabled has no effect, since a drag never turns the pie as it does in the
 * library.
 */
public class PieChart extends Chart<PieData> {
    private CharSequence centerText = "";
    private int centerTextColor = Color.BLACK, holeColor = Color.WHITE;
    private float centerTextSize = 12f, centerTextRadiusPercent = 100f, holeRadius = 50f, transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    private Typeface centerTextTypeface;
    private boolean rotationEnabled = true, usePercentValues;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Center of the pie in pixels; (0, 0) until the view is laid out. */
    public MPPointF getCenterCircleBox() {
        if (getWidth() == 0 && getHeight() == 0) return new MPPointF(0f, 0f);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        return new MPPointF(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f);
    }

    public float getRadius() {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0f, Math.min(w, h) / 2f);
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setCenterTextSize(float size) {
        centerTextSize = size;
    }

    public void setCenterTextRadiusPercent(float percent) {
        centerTextRadiusPercent = percent;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    /** A tap inside the ring selects the slice under it; elsewhere it clears the selection. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return false;
        // A tap is handled only when the finger lifts. A second tap on the selected slice keeps it
        // selected, whereas the library clears the selection.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        MPPointF c = getCenterCircleBox();
        float dx = event.getX() - c.x, dy = event.getY() - c.y;
        float dist = (float) Math.hypot(dx, dy), r = getRadius();
        PieDataSet set = data.getDataSetByIndex(0);
        PieEntry hit = null;
        if (set != null && dist <= r && dist >= r * holeRadius / 100f) {
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - rotationAngle;
            angle = ((angle % 360f) + 360f) % 360f;
            float total = 0f;
            for (PieEntry e : set.getValues()) total += Math.abs(e.getY());
            float start = 0f;
            for (PieEntry e : set.getValues()) {
                start += total == 0f ? 0f : 360f * Math.abs(e.getY()) / total;
                if (angle < start) {
                    hit = e;
                    break;
                }
            }
        }
        // A pie highlight's x is the slice index.
        select(hit, hit == null ? null : new Highlight(set.getValues().indexOf(hit), hit.getY(), 0));
        return true;
    }
}
