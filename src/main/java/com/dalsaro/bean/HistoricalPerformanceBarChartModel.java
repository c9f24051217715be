/*
 * Fixes a point's month, year, label and current-month flag at construction; only the spending can
 * change later. The month and year stay as given, with no range check.
 */
package com.dalsaro.bean;

/** One month's point of the historical performance chart (month is 0-based, as in Calendar). */
public class HistoricalPerformanceBarChartModel {
    private final int month;
    private final int year;
    private final String monthName;
    private final boolean currentMonth;
    private float actualSpending;

    public HistoricalPerformanceBarChartModel(int month, int year, String monthName, boolean currentMonth, float actualSpending) {
        this.month = month;
        this.year = year;
        this.monthName = monthName;
        this.currentMonth = currentMonth;
        this.actualSpending = actualSpending;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public String getMonthName() {
        return monthName;
    }

    public boolean isCurrentMonth() {
        return currentMonth;
    }

    public float getActualSpending() {
        return actualSpending;
    }

    /**
     * The only setter, so spending can be updated after creation while the month it belongs to
     * stays fixed.
     */
    public void setActualSpending(float actualSpending) {
        this.actualSpending = actualSpending;
    }
}
