package com.dalsaro.util;

import android.content.Context;
import android.widget.TextView;

import com.dalsaro.R;
import com.dalsaro.dataholder.DataHolder;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/** Chart marker showing the selected point's amount (masked while privacy blur is on), centred above it. */
public class MyMarkerView extends MarkerView {
    private final TextView tvContent;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        boolean blur = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false);
        tvContent.setText(blur ? "****" : Utils.getFormattedValue(getContext(), e.getY()));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
