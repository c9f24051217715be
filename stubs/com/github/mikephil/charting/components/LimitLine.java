// Stand-in for MPAndroidChart's LimitLine (not served here): a labelled marker line at one axis value.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Paint;

public class LimitLine extends ComponentBase {
    public enum LimitLabelPosition { LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM }

    private final float limit;
    private String label;
    private float lineWidth = 2f;
    private int lineColor = Color.rgb(237, 91, 91);
    private Paint.Style textStyle = Paint.Style.FILL_AND_STROKE;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;
    private float[] dash;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Stored as given; MPAndroidChart clamps it to 0.2–12 and converts dp to pixels.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setTextStyle(Paint.Style style) {
        textStyle = style;
    }

    public void setLabelPosition(LimitLabelPosition position) {
        labelPosition = position;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new float[] {lineLength, spaceLength, phase};
    }
}
