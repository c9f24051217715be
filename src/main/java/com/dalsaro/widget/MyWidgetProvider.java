/*
 * Builds the home-screen widget: a list fed by WidgetListViewService, this month's spending total,
 * a per-day safe-to-spend amount against the budget, a bill count badge, and tap targets that open
 * SplashActivity with extras. refreshUI does all the view setup on a RemoteViews, and each entry
 * point wraps it. onUpdate first runs hardRefresh over every instance of this provider, then
 * rebuilds the ids it was given and tells their lists to reload; onAppWidgetOptionsChanged
 * rebuilds one instance for its new size. The class has no fields, so every pass reads the
 * database and preferences anew.
 */
package com.dalsaro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.activities.SplashActivity;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.ThemeUtils;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Calendar;

public class MyWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        hardRefresh(context);
        Utils.isDarkModeEnabled(context);

        for (int appWidgetId : appWidgetIds) {

            Intent intent = new Intent(context, WidgetListViewService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Using the intent's own URI as its data makes the intent differ per widget id; extras
            // do not count in Intent equality, so without this all instances would share one list
            // factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmaster);
            remoteViews.setRemoteAdapter(R.id.widget_listview, intent);
            remoteViews.setEmptyView(R.id.widget_listview, R.id.widget_listview_empty_tv);

            refreshUI(context, appWidgetManager.getAppWidgetOptions(appWidgetId), remoteViews);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // Asks the list's RemoteViewsFactory to reload its items.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only delegates; AppWidgetProvider's onReceive dispatches widget broadcasts to onUpdate,
        // onAppWidgetOptionsChanged and the other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmaster);

        Intent intent = new Intent(context, WidgetListViewService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.widget_listview, intent);
        remoteViews.setEmptyView(R.id.widget_listview, R.id.widget_listview_empty_tv);


        refreshUI(context, newOptions, remoteViews);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_listview);
    }

    /**
     * Fills remoteViews in place without pushing it, so callers must call updateAppWidget
     * afterwards. The month total and the bill counts come from database queries run on every
     * call, on the calling thread.
     */
    private void refreshUI(Context context, Bundle newOptions, RemoteViews remoteViews) {
        // Width in dp; a bundle without this key yields 0, which selects the narrow layout at the
        // end.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        boolean isDarkModeEnabled = Utils.isDarkModeEnabled(context);
        boolean isAmoledTheme = ThemeUtils.isAmoledThemeActive(context);
        int darkGreyColorValue = Color.parseColor("#2a2a2a");
        int darkColorValue = Color.parseColor("#000000");
        int darkLightColorValue = Color.parseColor("#E0E0E0");
        ContextCompat.getColor(context, R.color.slight_grey_ting_bg);

        // Three background schemes for the same four views: dark grey in dark mode, pure black
        // when the AMOLED theme is also on, and light grey otherwise.
        if (isDarkModeEnabled) {
            if (!isAmoledTheme) {
                remoteViews.setInt(R.id.widget_ll_1, "setBackgroundColor", darkGreyColorValue);
                remoteViews.setInt(R.id.expense_total_rl, "setBackgroundColor", darkGreyColorValue);
                remoteViews.setInt(R.id.widget_master_ll, "setBackgroundColor", darkGreyColorValue);
                remoteViews.setInt(R.id.widget_listview_empty_tv, "setBackgroundColor", darkGreyColorValue);
            } else {
                //for Amoled theme
                remoteViews.setInt(R.id.widget_ll_1, "setBackgroundColor", darkColorValue);
                remoteViews.setInt(R.id.expense_total_rl, "setBackgroundColor", darkColorValue);
                remoteViews.setInt(R.id.widget_master_ll, "setBackgroundColor", darkColorValue);
                remoteViews.setInt(R.id.widget_listview_empty_tv, "setBackgroundColor", darkColorValue);
            }

        } else {
            remoteViews.setInt(R.id.widget_ll_1, "setBackgroundColor", darkLightColorValue);
            remoteViews.setInt(R.id.expense_total_rl, "setBackgroundColor", darkLightColorValue);
            remoteViews.setInt(R.id.widget_master_ll, "setBackgroundColor", darkLightColorValue);
            remoteViews.setInt(R.id.widget_listview_empty_tv, "setBackgroundColor", darkLightColorValue);
        }

        Intent launchMainActivtityIntent = new Intent(context, SplashActivity.class);
        launchMainActivtityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each PendingIntent here has its own request code (999996 to 999999); extras are not part
        // of PendingIntent matching, so with a shared code the bill and add-expense intents would
        // collapse into this plain launch one.
        PendingIntent launchMainPendingIntent = PendingIntent.getActivity(context, 999997, launchMainActivtityIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.month_total_tv, launchMainPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.dalsaro_title_tv, launchMainPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.appLogo, launchMainPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.free_trial_expired_tv, launchMainPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.widget_listview_empty_tv, launchMainPendingIntent);

        // launch bill screen
        Intent intentToShowBill = new Intent(context, SplashActivity.class);
        intentToShowBill.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentToShowBill.putExtra("hasToShowBillFragment", true);
        PendingIntent showBillPendingIntent = PendingIntent.getActivity(context, 999998, intentToShowBill, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.biller_image_bg, showBillPendingIntent);

        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("hasToShowWidgetAddExpenseActivity", true);
        // The template must be mutable so that fill-in intents set on list items can be merged
        // into it; it carries the add-expense extra by default.
        PendingIntent addExpenseIntentTemplate = PendingIntent.getActivity(context, 999996, intent, PendingIntent.FLAG_MUTABLE);
        remoteViews.setPendingIntentTemplate(R.id.widget_listview, addExpenseIntentTemplate);

        String currentProfile = Utils.getSelectedProfile(context);
        // The profile name is compared ignoring case, so "business" and "Business" both get the
        // blue title row.
        if (currentProfile.equalsIgnoreCase("Business")) {
            int businessProfileColor = ContextCompat.getColor(context, R.color.md_blue_500);
            remoteViews.setInt(R.id.title_row_rl, "setBackgroundColor", businessProfileColor);
        } else {
            int lightColor = ContextCompat.getColor(context, R.color.ColorPrimaryLight);
            remoteViews.setInt(R.id.title_row_rl, "setBackgroundColor", lightColor);
        }
        // Stays 0 unless the query below returns a usable row.
        float currentMonthTotal = 0;
        DatabaseManager db = DatabaseManager.getDataBaseManager(context);
        QueryBuilder<GraphModel, Integer> qbExpenseMonth = db.getDatabaseHelper().getGraphModelDao().queryBuilder();
        Calendar currentCalender = Calendar.getInstance();
        int currentMonth = currentCalender.get(Calendar.MONTH);
        int currentYear = currentCalender.get(Calendar.YEAR);
        // Utils.getUpdatedMonthYear returns {month, year}; these replace the calendar's values,
        // and the month is then compared with the month column as it is.
        int[] updateMonthYearArray = Utils.getUpdatedMonthYear(context, System.currentTimeMillis(), currentMonth, currentYear);
        currentMonth = updateMonthYearArray[0];
        currentYear = updateMonthYearArray[1];

        currentCalender.set(Calendar.YEAR, currentYear);
        currentCalender.set(Calendar.MONTH, currentMonth);


        qbExpenseMonth.reset();
        qbExpenseMonth.selectRaw("SUM( amount) ");
        // With the where clause fixed on one month and year, grouping by month gives at most one
        // row: that month's sum.
        qbExpenseMonth.groupBy("month");
        try {
            qbExpenseMonth.where().eq("month", currentMonth).and().eq("year", currentYear);
            // countOf guards the raw query; any failure, a null sum included, drops into the catch
            // and leaves the total at 0. Example: amounts 120.5 and 79.5 give the string "200.0"
            // and a total of 200.0.
            if (qbExpenseMonth.countOf() > 0) {
                // The sum is read as text so the total keeps its fractional part.
                String[] totalRow = db.getDatabaseHelper().getGraphModelDao().queryRaw(qbExpenseMonth.prepareStatementString()).getFirstResult();
                currentMonthTotal = Float.parseFloat(totalRow[0]);
            } // count check ends
        } catch (Exception ex) {
            currentMonthTotal = 0;
        }

        //set for the authorization
        if (Utils.isUserAuthorised(context)) {
            remoteViews.setViewVisibility(R.id.free_trial_expired_tv, View.GONE);
            remoteViews.setTextViewText(R.id.month_total_tv, Utils.getAmountFormatted(context, currentMonthTotal, Utils.getConfiguredCurrency(context)));
            if (isDarkModeEnabled) {
                remoteViews.setTextColor(R.id.month_title_tv, ContextCompat.getColor(context, R.color.WhiteAlways));
                remoteViews.setTextColor(R.id.month_total_tv, ContextCompat.getColor(context, R.color.WhiteAlways));
                remoteViews.setTextColor(R.id.sts_text_tv, ContextCompat.getColor(context, R.color.WhiteAlways));
            } else {
                remoteViews.setTextColor(R.id.month_title_tv, ContextCompat.getColor(context, R.color.md_black_1000));
                remoteViews.setTextColor(R.id.month_total_tv, ContextCompat.getColor(context, R.color.md_black_1000));
                remoteViews.setTextColor(R.id.sts_text_tv, ContextCompat.getColor(context, R.color.md_black_1000));
            }

            try {
                // The safe-to-spend row shows only when the isBudgetAvailable preference is set
                // and index 1 of the budget array is above 0; index 1 minus index 0 is the amount
                // left, and index 2 picks the warning colour.
                if (DataHolder.getInstance().getPreferences(context).getBoolean("isBudgetAvailable", false)) {
                    float[] budgetArray = Utils.isBudgetExceeded(context, DatabaseManager.getDataBaseManager(context));
                    if (budgetArray[1] > 0) {
                        remoteViews.setTextViewText(R.id.sts_text_tv, "Safe to spend");
                        // get the amount, if left then set remaining days from that month
                        Calendar end = Calendar.getInstance();
                        long now = end.getTimeInMillis();
                        int startDayOfMonth = DataHolder.getInstance().getPreferences(context).getInt("monthStartDay", 1);
                        // end becomes the next month start day at the current time of day; if
                        // today is on or after that day, it moves to next month first. Example:
                        // start day 1 on the 20th of a 30-day month gives the 1st, 11 days ahead;
                        // start day 25 on the 20th gives the 25th, 5 days ahead. Calendar is
                        // lenient by default, so December plus one rolls over into January.
                        if (end.get(Calendar.DAY_OF_MONTH) >= startDayOfMonth) {
                            end.set(Calendar.MONTH, end.get(Calendar.MONTH) + 1);
                        }
                        end.set(Calendar.DAY_OF_MONTH, startDayOfMonth);
                        // Integer division drops partial days; a result of 0 is treated as 1
                        // below, so the division is never by zero.
                        long daysLeftLong = (end.getTimeInMillis() - now) / (1000 * 60 * 60 * 24);
                        int daysLeft = (int) daysLeftLong;
                        float leftToSpend = 0;

                        if (budgetArray[0] < budgetArray[1]) {
                            // Example: index 1 = 9000, index 0 = 3000 and 12 days left give 6000 /
                            // 12 = 500 per day; for INR, 500.75 would floor to 500.
                            leftToSpend = (budgetArray[1] - budgetArray[0]) / (daysLeft == 0 ? 1 : daysLeft);
                            if (Utils.getConfiguredCurrency(context).equalsIgnoreCase("INR")) {
                                //round down
                                leftToSpend = (float) Math.floor(leftToSpend);
                            }
                            remoteViews.setTextViewText(R.id.sts_amount_tv, Utils.getAmountFormatted(context, leftToSpend, Utils.getConfiguredCurrency(context)) + " / day");
                            // Above 80, the amount takes the CategoryColorEMI colour; otherwise it
                            // shows green.
                            if (budgetArray[2] > 80) {
                                remoteViews.setTextColor(R.id.sts_amount_tv, ContextCompat.getColor(context, R.color.CategoryColorEMI));
                            } else {
                                remoteViews.setTextColor(R.id.sts_amount_tv, ContextCompat.getColor(context, R.color.md_green_600));
                            }
                        } else {
                            // Reached when index 0 is at or above index 1, so the value is 0 or
                            // negative and shown in red. Example: 9500 against 9000 gives -500,
                            // shown as 500 with "Overspent"; equal values show "0 / day". For INR,
                            // flooring moves a negative value away from zero, so -500.5 becomes
                            // -501.
                            leftToSpend = budgetArray[1] - budgetArray[0];
                            if (Utils.getConfiguredCurrency(context).equalsIgnoreCase("INR")) {
                                //round down
                                leftToSpend = (float) Math.floor(leftToSpend);
                            }
                            remoteViews.setTextColor(R.id.sts_amount_tv, ContextCompat.getColor(context, R.color.red_alert));
                            if (leftToSpend < 0) {
                                remoteViews.setTextViewText(R.id.sts_amount_tv, Utils.getAmountFormatted(context, -leftToSpend, Utils.getConfiguredCurrency(context)));
                                remoteViews.setTextViewText(R.id.sts_text_tv, "Overspent");
                            } else {
                                remoteViews.setTextViewText(R.id.sts_amount_tv, "0 / day");
                            }
                        }
                        remoteViews.setViewVisibility(R.id.sts_amount_tv, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.sts_text_tv, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.sts_amount_tv, View.GONE);
                        remoteViews.setViewVisibility(R.id.sts_text_tv, View.GONE);
                    }
                } else {
                    remoteViews.setViewVisibility(R.id.sts_amount_tv, View.GONE);
                    remoteViews.setViewVisibility(R.id.sts_text_tv, View.GONE);
                }
            } catch (Exception ex) {
                // leave the safe-to-spend views as they are
            }

            Intent addNewExpenseQuickIntent = new Intent(context, SplashActivity.class);
            addNewExpenseQuickIntent.putExtra("hasToShowWidgetAddExpenseActivity", true);
            addNewExpenseQuickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Opens the add-expense screen directly with its own request code; unlike the list
            // template, this one is immutable.
            PendingIntent addNewExpensePendingIntent = PendingIntent.getActivity(context, 999999, addNewExpenseQuickIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.plus_button, addNewExpensePendingIntent);

        } else {

            remoteViews.setViewVisibility(R.id.free_trial_expired_tv, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.month_title_tv, View.GONE);
            remoteViews.setViewVisibility(R.id.month_total_tv, View.GONE);
            remoteViews.setViewVisibility(R.id.sts_amount_tv, View.GONE);
            remoteViews.setViewVisibility(R.id.sts_text_tv, View.GONE);

            // Without authorisation, the plus button reuses the plain launch intent.
            remoteViews.setOnClickPendingIntent(R.id.plus_button, launchMainPendingIntent);

        }

        // Count of due and overdue bills
        long overDueBillCount = db.fetchOverDueBillsCount(false);

        long dueAndOverDueCount = overDueBillCount;

        long dueBillsCount = db.fetchDueBillsCount();
        dueAndOverDueCount += dueBillsCount;
        if (dueAndOverDueCount > 0) {
            remoteViews.setViewVisibility(R.id.due_bills_count_tv, View.VISIBLE);
            // The spaces pad the number inside the badge background.
            remoteViews.setTextViewText(R.id.due_bills_count_tv, "  " + dueAndOverDueCount + "  ");
            remoteViews.setInt(R.id.due_bills_count_tv, "setBackgroundResource", R.drawable.all_over_due_count_badge);
        } else {
            long totalBillsCount = db.fetchTotalBillsCount();
            if (totalBillsCount > 0) {
                remoteViews.setViewVisibility(R.id.due_bills_count_tv, View.VISIBLE);
                remoteViews.setTextViewText(R.id.due_bills_count_tv, "  " + totalBillsCount + "  ");
                remoteViews.setInt(R.id.due_bills_count_tv, "setBackgroundResource", R.drawable.all_bill_count_badge);

            } else {
                remoteViews.setViewVisibility(R.id.due_bills_count_tv, View.GONE);

            }
        }

        // Narrow instances, under 250 dp, swap the title text for the logo; both carry the same
        // launch tap.
        if (minWidth < 250) {
            remoteViews.setViewVisibility(R.id.dalsaro_title_tv, View.GONE);
            remoteViews.setViewVisibility(R.id.appLogo, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.dalsaro_title_tv, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.appLogo, View.GONE);
        }
    }

    /**
     * Each instance first gets widget_blank and then the full layout, with the list's remote
     * adapter attached.
     */
    public void hardRefresh(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName myProvider = new ComponentName(context, MyWidgetProvider.class);
        // Covers every instance bound to this provider, not only the ids passed to one onUpdate
        // call; with no instances, the loop does nothing.
        int[] allIds = appWidgetManager.getAppWidgetIds(myProvider);
        String packageName = context.getPackageName();
        for (int appWidgetId : allIds) {

            appWidgetManager.updateAppWidget(appWidgetId, (new RemoteViews(packageName, R.layout.widget_blank)));
            RemoteViews remoteViews = new RemoteViews(packageName, R.layout.widgetmaster);
            Intent intent = new Intent(context, WidgetListViewService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            remoteViews.setRemoteAdapter(R.id.widget_listview, intent);
            remoteViews.setEmptyView(R.id.widget_listview, R.id.widget_listview_empty_tv);
            // The current options come from the manager, since no new bundle is at hand; unlike
            // onUpdate, this loop does not tell the lists to reload.
            Bundle newOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            refreshUI(context, newOptions, remoteViews);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        }
    }
}
