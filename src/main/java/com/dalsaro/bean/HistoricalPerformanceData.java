package com.dalsaro.bean;

import java.util.ArrayList;

/** Spending per month up to the same day of the month, and the average of the past months. */
public class HistoricalPerformanceData {
    public final ArrayList<HistoricalPerformanceBarChartModel> monthlyData;
    public final float historicalAverage;

    public HistoricalPerformanceData(ArrayList<HistoricalPerformanceBarChartModel> monthlyData, float historicalAverage) {
        this.monthlyData = monthlyData;
        this.historicalAverage = historicalAverage;
    }
}
