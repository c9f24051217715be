// Stand-in for MPAndroidChart's ComponentBase (not served here): shared settings of a chart part.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected int textColor = Color.BLACK;
    protected float textSize = 10f;
    protected float yOffset = 5f;
    protected Typeface typeface;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Stored as given; MPAndroidChart clamps it to 6–24 and converts dp to pixels.
     */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
