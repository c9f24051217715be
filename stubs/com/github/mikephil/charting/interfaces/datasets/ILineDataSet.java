// Stand-in for MPAndroidChart's ILineDataSet (not served here): the data set type a line chart holds.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {
}
