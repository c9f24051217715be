// Stand-in for MPAndroidChart's IDataSet (not served here): what a chart asks of any data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {
    List<T> getValues();

    T getEntryForXValue(float x);

    float getXMin();

    float getXMax();

    boolean isHighlightEnabled();

    void setDrawValues(boolean enabled);

    void setValueTextSize(float size);

    void setValueTextColor(int color);
}
