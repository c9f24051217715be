// Stand-in for MPAndroidChart's LineChart (not served here): keeps line data, axes and the visible x window; taps select.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Keeps the visible x window as a left edge, zoom factors and range limits instead of a pixel
 * matrix, and draws nothing: the style setters, such as the grid, border and auto-scale ones, only
 * store their values.
 */
public class LineChart extends Chart<LineData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler viewPort = new ViewPortHandler();
    private OnChartGestureListener gestureListener;
    private ChartGesture lastGesture = ChartGesture.NONE;
    private float zoomX = 1f, zoomY = 1f, left, minRange, maxRange = Float.MAX_VALUE;
    private boolean dragEnabled = true, scaleEnabled = true, pinchZoom, doubleTapToZoom = true;
    private boolean autoScaleMinMax, drawGridBackground, highlightPerTap = true, highlightPerDrag = true;
    private int borderColor, gridBackgroundColor;
    private final GestureDetector detector;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new Gestures());
    }

    public LineData getLineData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    private float xMin() {
        return data == null || data.getDataSetCount() == 0 ? 0f : data.getXMin();
    }

    private float span() {
        return data == null || data.getDataSetCount() == 0 ? 0f : Math.max(0f, data.getXMax() - data.getXMin());
    }

    /** Width of the visible x window: the zoomed span kept within the visible-range limits. */
    private float range() {
        return Math.min(span(), Math.max(minRange, Math.min(maxRange, span() / zoomX)));
    }

    public float getLowestVisibleX() {
        return Math.max(xMin(), Math.min(left, xMin() + span() - range()));
    }

    public float getHighestVisibleX() {
        return getLowestVisibleX() + range();
    }

    /** The x zoom: how many times the visible window fits into the data's x span. */
    @Override
    public float getScaleX() {
        return range() > 0f ? span() / range() : 1f;
    }

    @Override
    public float getScaleY() {
        return zoomY;
    }

    public ViewPortHandler getViewPortHandler() {
        viewPort.setScaleX(getScaleX());
        return viewPort;
    }

    public void moveViewToX(float xValue) {
        left = xValue;
        invalidate();
    }

    /** Zooms by the factors (relative to now) around the given x value. */
    public void zoom(float scaleX, float scaleY, float x, float y, YAxis.AxisDependency axis) {
        // The library zooms around the given x and y value on the given axis, but this stub
        // ignores y and the axis and only moves the window so that x sits in its middle.
        zoomX = Math.max(1f, zoomX * scaleX);
        zoomY = Math.max(1f, zoomY * scaleY);
        left = x - range() / 2f;
        invalidate();
    }

    /** Resets zoom and visible-range limits so that all data is shown. */
    public void fitScreen() {
        zoomX = zoomY = 1f;
        minRange = 0f;
        maxRange = Float.MAX_VALUE;
        left = xMin();
        invalidate();
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
        minRange = minXRange;
        maxRange = maxXRange;
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        maxRange = maxXRange;
        invalidate();
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        minRange = minXRange;
        invalidate();
    }

    /** Selects the entry at x in the data set and tells the listener, as a tap would. */
    public void highlightValue(float x, int dataSetIndex) {
        ILineDataSet set = data == null ? null : data.getDataSetByIndex(dataSetIndex);
        select(set == null ? null : set.getEntryForXValue(x), dataSetIndex);
    }

    private void select(Entry e, int dataSetIndex) {
        select(e, e == null ? null : new Highlight(e.getX(), e.getY(), dataSetIndex));
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMax = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    /**
     * The flag is stored but has no effect here, whereas the library can highlight entries while a
     * finger drags across the chart.
     */
    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    private float xAt(float px) {
        return getLowestVisibleX() + range() * px / Math.max(1, getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (gestureListener != null) gestureListener.onChartGestureStart(event, lastGesture);
        }
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureListener != null) {
            gestureListener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            lastGesture = ChartGesture.SINGLE_TAP;
            if (gestureListener != null) gestureListener.onChartSingleTapped(e);
            if (!highlightPerTap) return true;
            // The nearest entry in x among the sets that allow highlighting.
            float x = xAt(e.getX());
            Entry best = null;
            int bestSet = -1;
            for (int i = 0; i < data.getDataSetCount(); i++) {
                ILineDataSet set = data.getDataSetByIndex(i);
                if (!set.isHighlightEnabled()) continue;
                for (Entry entry : set.getValues()) {
                    if (best == null || Math.abs(entry.getX() - x) < Math.abs(best.getX() - x)) {
                        best = entry;
                        bestSet = i;
                    }
                }
            }
            // The entry is picked by x distance alone, without the library's maximum highlight
            // distance. A second tap on the same entry keeps it selected, whereas the library
            // clears the selection.
            select(best, bestSet);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            lastGesture = ChartGesture.DOUBLE_TAP;
            if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
            if (doubleTapToZoom && scaleEnabled) zoom(1.4f, 1.4f, xAt(e.getX()), 0f, YAxis.AxisDependency.LEFT);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            lastGesture = ChartGesture.LONG_PRESS;
            if (gestureListener != null) gestureListener.onChartLongPressed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            if (!dragEnabled) return false;
            lastGesture = ChartGesture.DRAG;
            left = getLowestVisibleX() + range() * dx / Math.max(1, getWidth());
            invalidate();
            if (gestureListener != null) gestureListener.onChartTranslate(e2, -dx, -dy);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            lastGesture = ChartGesture.FLING;
            if (gestureListener != null) gestureListener.onChartFling(e1, e2, vx, vy);
            return true;
        }
    }
}
