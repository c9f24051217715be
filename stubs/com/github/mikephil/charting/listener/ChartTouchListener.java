// Stand-in for MPAndroidChart's ChartTouchListener (not served here): names the gesture a chart saw.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }
}
