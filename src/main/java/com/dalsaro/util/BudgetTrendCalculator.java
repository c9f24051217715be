package com.dalsaro.util;

import android.content.Context;

import com.dalsaro.bean.HistoricalPerformanceBarChartModel;
import com.dalsaro.bean.HistoricalPerformanceData;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.dataholder.DataHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Compares this month's spending so far with the spending up to the same day of the previous
 * months (months begin on the chosen month start day).
 */
public final class BudgetTrendCalculator {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private BudgetTrendCalculator() {
    }

    /**
     * One point per month, oldest first and the current month last, for the months the budget
     * average uses. The average covers the past months since spending was first recorded. An empty
     * list means there is no spending before this month.
     */
    public static HistoricalPerformanceData getHistoricalPerformanceData(Context context, String categoryName, boolean isMonthly) {
        String category = isMonthly || categoryName == null ? "" : categoryName;
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
        ArrayList<HistoricalPerformanceBarChartModel> monthlyData = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        Calendar currentStart = periodStart(context, 0);
        if (!databaseManager.hasHistoricalBudgetSpendingBefore(context, currentStart.getTimeInMillis(), category)) {
            return new HistoricalPerformanceData(monthlyData, 0f);
        }
        Calendar today = (Calendar) now.clone();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        int daysElapsed = (int) Math.round((today.getTimeInMillis() - currentStart.getTimeInMillis()) / (double) DAY_MS);
        long timeOfDay = now.getTimeInMillis() - today.getTimeInMillis();

        float pastTotal = 0f;
        int pastMonths = 0;
        for (int monthsBack = Utils.getBudgetAverageCalculationMonths(context); monthsBack >= 0; monthsBack--) {
            Calendar start = periodStart(context, monthsBack);
            Calendar windowEnd = (Calendar) start.clone();
            windowEnd.add(Calendar.DAY_OF_MONTH, daysElapsed);
            long end = Math.min(windowEnd.getTimeInMillis() + timeOfDay, periodStart(context, monthsBack - 1).getTimeInMillis() - 1);
            float spent = databaseManager.fetchSumOfMonthlyTransaction(context, start.getTimeInMillis(), end, category);
            int[] monthYear = Utils.getUpdatedMonthYear(context, start.getTimeInMillis(), start.get(Calendar.MONTH), start.get(Calendar.YEAR));
            monthlyData.add(new HistoricalPerformanceBarChartModel(monthYear[0], monthYear[1], Utils.getMonth(monthYear[0]), monthsBack == 0, spent));
            if (monthsBack > 0 && databaseManager.hasHistoricalBudgetSpendingBefore(context, end + 1, category)) {
                pastTotal += spent;
                pastMonths++;
            }
        }
        return new HistoricalPerformanceData(monthlyData, pastMonths == 0 ? 0f : pastTotal / pastMonths);
    }

    /** 1 when this month runs 5% or more above the average, -1 when 5% or more below, else 0. */
    public static int getCategorySpendingTrendFlag(Context context, String categoryName) {
        HistoricalPerformanceData data = getHistoricalPerformanceData(context, categoryName, categoryName == null || categoryName.isEmpty());
        if (data.monthlyData.isEmpty() || data.historicalAverage <= 0) {
            return 0;
        }
        float current = data.monthlyData.get(data.monthlyData.size() - 1).getActualSpending();
        float variance = (current - data.historicalAverage) / data.historicalAverage * 100;
        return variance >= 5 ? 1 : variance <= -5 ? -1 : 0;
    }

    public static Map<String, Integer> calculateTrendsForCategories(Context context, ArrayList<String> categoryNames) {
        Map<String, Integer> trends = new HashMap<>();
        for (String categoryName : categoryNames) {
            trends.put(categoryName, getCategorySpendingTrendFlag(context, categoryName));
        }
        return trends;
    }

    /**
     * Start (midnight of the month start day) of the month monthsBack months before the current
     * one; -1 gives the next month's start. A start day past a month's end uses its last day.
     */
    static Calendar periodStart(Context context, int monthsBack) {
        int startDay = DataHolder.getInstance().getPreferences(context).getInt("monthStartDay", 1);
        Calendar calendar = Calendar.getInstance();
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (dayOfMonth < Math.min(startDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))) {
            monthsBack++;
        }
        calendar.add(Calendar.MONTH, -monthsBack);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(startDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
