// Stand-in for MPAndroidChart's ViewPortHandler (not served here): the x zoom a chart is shown at.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    private float scaleX = 1f;

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }
}
