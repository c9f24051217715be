/*
 * Shows one category's spending as a ViewPager of category pages, driven by a tab bar placed in
 * the action bar, above a line chart of monthly totals over diffInMonth + 1 months. onCreate
 * builds the category list, pager, tabs and colours. Refresh paths call fetchLineDataFromDB:
 * fetchLineChartDataFromDB fills parallel x, y and year lists newest-first, and setUpLineChart
 * reverses them in place to oldest-first, so the two must run as a pair. Tapping a chart point
 * writes month and year into the shared DataHolder and reloads that month's categories.
 * CategoryPageChangeListener switches category through the static accessors.
 */
package com.dalsaro.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dalsaro.R;
import com.dalsaro.adapter.CategoryDetailsPagerAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.AmountPickerFragment;
import com.dalsaro.fragments.BudgetAlertFragment;
import com.dalsaro.fragments.BudgetFragment;
import com.dalsaro.fragments.CategoryPickerFragment;
import com.dalsaro.fragments.ConvertToEMIFragment;
import com.dalsaro.fragments.SortingDialogFragment;
import com.dalsaro.fragments.TransactionOverviewFragment;
import com.dalsaro.util.MyMarkerView;
import com.dalsaro.util.Utils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.maltaisn.icondialog.IconDialog;
import com.maltaisn.icondialog.data.Icon;
import com.maltaisn.icondialog.pack.IconPack;
import com.mirko.tbv.TabBarView;
import com.mirko.tbv.TabView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Besides hosting the screen, it receives the results of the amount picker, category picker, sort
 * dialog and icon dialog, and routes each one to whichever fragment is found under the matching
 * tag.
 */
public class CategoryDetailsActivity extends BaseActivity implements AmountPickerFragment.OnValueSetListener, CategoryPickerFragment.OnCategoryItemClickListener, SortingDialogFragment.OnOrderSetListener, IconDialog.Callback {
    private TabBarView tabBarView;
    private FloatingActionButton FAB;
    private CategoryDetailsPagerAdapter adapter;
    private ArrayList<String> categoryArrayList;
    private HashMap<String, Integer> categoryColorHashMap;
    private String defCurrency;
    private TextView dummyTV;
    private HorizontalScrollView hsv;
    private RelativeLayout lineChartHolder;
    private TextView mLinechartTitle;
    /**
     * Year of each chart point, kept parallel to xValsLineData and yValsLineData. After
     * setUpLineChart reverses the lists, index i is the point at x = i.
     */
    public  ArrayList<Integer> yearArrayList = new ArrayList<>();
    /**
     * X position of the highlighted month. 0 is the oldest month and diffInMonth is the newest,
     * because the newest month is given x = diffInMonth when the data is fetched.
     */
    public int mSelectedMonthPosition;
    public int sortOrder;
    public String categoryName = "";
    public String selectedMonthName = "";
    /**
     * prevPos is the selected tab index. oldChartBGColor holds the current page's stored colour,
     * which CategoryPageChangeListener uses as the starting point of its colour animation.
     */
    private int prevPos = 0, oldChartBGColor;
    /**
     * Tab positions between these bounds make CategoryPageChangeListener scroll the selected tab
     * to third from the left. onCreate widens them to 3 and count - 3 once there are enough pages;
     * for example, 8 pages give 3 and 5.
     */
    private int maxCenterPos = 2, minCenterPos = 2;
    private FragmentManager fm;
    private ViewPager pager;
    private String currencySymbol;
    private LineDataSet lineDataSet;

    /**
     * Month label for each chart point, indexed like yValsLineData.
     */
    private final ArrayList<String> xValsLineData = new ArrayList<>();
    private final ArrayList<Entry> yValsLineData = new ArrayList<>();
    /**
     * X positions of December points, where a year divider line is drawn.
     */
    private final ArrayList<Integer> indexListOfYearLine = new ArrayList<>();
    private LineChart mLineChart;
    private TextView totalAmountTV;
    private int semiWhite;
    private int primaryColor;
    /**
     * maxAmount is the highest monthly total over all fetched months. The sixMonth pair covers
     * only the window around the selected month, and -1 in the minimum means no month has been
     * counted yet.
     */
    private float maxAmount, sixMonthMaxAmount, sixMonthMinAmount;
    private LimitLine averageLine;
    private boolean comingFromHomeActivity = true;
    /**
     * Toggled by a chart double tap: true after fitScreen has zoomed out to the whole range.
     */
    private boolean isFitScreen = false;
    /**
     * Months before the newest one that the chart covers, so the chart has diffInMonth + 1 points;
     * onCreate replaces the default 5.
     */
    public int diffInMonth = 5;
    /**
     * Y zoom factor applied by the last setUpLineChart when diffInMonth > 5; -1 means no zoom has
     * been applied yet.
     */
    private float oldYScaleLevel = -1;
    /**
     * Sum of every chart point's amount, shown as the all-months total.
     */
    private float totalSummation = 0f;
    /**
     * Y value of the upper limit line chosen by setUpLineChart; it is also the divisor of the Y
     * zoom factor.
     */
    private float incrementedMaxAmount;
    private boolean privacyBlurEnabled = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * These static accessors let CategoryPageChangeListener read and write this activity's private
     * fields; each one takes the activity explicitly.
     */
    public static TabBarView getTabBarView(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.tabBarView;
    }

    public static void setCategoryColorHashMap(CategoryDetailsActivity categoryDetailsActivity, HashMap colorHashMap) {
        categoryDetailsActivity.categoryColorHashMap = colorHashMap;
    }

    public static void setOldChartBGColor(CategoryDetailsActivity categoryDetailsActivity, int color) {
        categoryDetailsActivity.oldChartBGColor = color;
    }

    public static void setPrevPos(CategoryDetailsActivity categoryDetailsActivity, int position) {
        categoryDetailsActivity.prevPos = position;
    }

    /**
     * Opens AddExpenseActivity prefilled with the current category, the month index of the
     * selected month name and the year held in DataHolder.
     */
    public static void startAddExpense(CategoryDetailsActivity categoryDetailsActivity, View view) {
        Intent intent = new Intent(categoryDetailsActivity, AddExpenseActivity.class);
        intent.putExtra("categoryName", categoryDetailsActivity.categoryName);
        intent.putExtra("month", Utils.getMonthIndex(categoryDetailsActivity.selectedMonthName));
        intent.putExtra("year", DataHolder.getInstance().getYear());
        categoryDetailsActivity.startActivity(intent);
    }

    public static FloatingActionButton getFAB(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.FAB;
    }

    public static CategoryDetailsPagerAdapter getAdapter(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.adapter;
    }

    public static ArrayList getCategoryArrayList(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.categoryArrayList;
    }

    public static HashMap getCategoryColorHashMap(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.categoryColorHashMap;
    }

    public static String getDefCurrency(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.defCurrency;
    }

    public static TextView getDummyTV(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.dummyTV;
    }

    public static HorizontalScrollView getHsv(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.hsv;
    }

    public static void callResetLineGraphVariables(CategoryDetailsActivity categoryDetailsActivity) {
        categoryDetailsActivity.resetLineGraphVariables();
    }

    public static void callHighlightCurrentTab(CategoryDetailsActivity categoryDetailsActivity, int position) {
        categoryDetailsActivity.highlightCurrentTab(position);
    }

    public static RelativeLayout getLineChartHolder(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.lineChartHolder;
    }

    public static TextView getLinechartTitle(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.mLinechartTitle;
    }

    public static int getMaxCenterPos(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.maxCenterPos;
    }

    public static int getMinCenterPos(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.minCenterPos;
    }

    public static int getOldChartBGColorValue(CategoryDetailsActivity categoryDetailsActivity) {
        return categoryDetailsActivity.oldChartBGColor;
    }

    /**
     * Only masks the average line label when a chart with data exists. The unmasked label comes
     * back only when setUpLineChart builds a new averageLine. The total text is refreshed in both
     * cases, and exceptions are printed and swallowed.
     */
    private void applyPrivacyBlur(boolean enabled) {
        try {
            if (enabled && mLineChart != null && mLineChart.getData() != null) {
                averageLine.setLabel("****");
                mLineChart.invalidate();
            }
            updateTotalAmountTv();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the entries from the lowest to the highest visible x, with both truncated to int; a
     * visible range of 2.4 to 7.9 reads indexes 2 to 7. The method relies on list index equalling
     * x, which holds only after setUpLineChart has reversed the lists. -1 is both the start
     * sentinel and the result when no index is scanned.
     */
    private float calculateSixMonthVisibleLowestAmount() {
        int highestVisibleX = (int) mLineChart.getHighestVisibleX();
        int i = (int) mLineChart.getLowestVisibleX();
        float min = -1;
        for (; i <= highestVisibleX; i++) {
            final float amount = yValsLineData.get(i).getY();
            if (amount < min || min == -1) min = amount;
        }

        return min;
    }

    /**
     * Same scan as the lowest-amount method, but it starts at 0, so the result is 0 when every
     * visible amount is 0 and is never negative.
     */
    private float calculateSixMonthVisibleMaxAmount() {
        int highestVisibleX = (int) mLineChart.getHighestVisibleX();
        int i = (int) mLineChart.getLowestVisibleX();
        float max = 0;
        for (; i <= highestVisibleX; i++) {
            final float amount = yValsLineData.get(i).getY();
            if (amount > max) max = amount;
        }

        return max;
    }

    /**
     * Example: a tab with left 300 and width 100 has its centre at 350; with a 400-wide scroll
     * view the target is 150, and with a 1000-wide tab bar the limit is 600, so it scrolls to 150.
     * A tab bar narrower than the scroll view makes the limit negative, and the clamp then gives
     * 0.
     */
    private void centerTabInViewport(int selectedPosition) {
        if (tabBarView.getChildAt(selectedPosition) == null || hsv == null) return;

        // Calculate the center of the selected tab relative to TabBarView
        View tabView = tabBarView.getChildAt(selectedPosition);
        int tabLeft = tabView.getLeft();
        int tabCenter = tabLeft + tabView.getWidth() / 2;

        // Get HorizontalScrollView dimensions
        int scrollViewWidth = hsv.getWidth();

        // Calculate scroll position to center the tab
        int targetScrollX = tabCenter - scrollViewWidth / 2;

        // Calculate total scrollable range
        int maxScrollX = tabBarView.getWidth() - scrollViewWidth;

        // Clamp to valid range
        targetScrollX = Math.max(0, Math.min(targetScrollX, maxScrollX));

        // Scroll to the calculated position
        hsv.scrollTo(targetScrollX, 0);
    }

    /**
     * Case-insensitive membership test built on findCategoryPosition.
     */
    private static boolean containsCategory(List<String> categories, String target) {
        return findCategoryPosition(categories, target) >= 0;
    }

    /**
     * Fills the chart lists for one category, walking back one month at a time from the month that
     * Utils.getUpdatedMonthYear returns. Everything is appended newest-first, and setUpLineChart
     * reverses it.
     */
    private void fetchLineChartDataFromDB(String category) {
        Calendar calendar = Calendar.getInstance();
        int ogMonthInt = calendar.get(Calendar.MONTH);
        int ogYearInt = calendar.get(Calendar.YEAR);

        int[] monthYear_12_6 = Utils.getUpdatedMonthYear(getApplicationContext(), calendar.getTimeInMillis(), ogMonthInt, ogYearInt);

        int monthInt = monthYear_12_6[0];
        int yearInt = monthYear_12_6[1];

        // Resetting to epoch time clears the time fields. Day 15 exists in every month, so setting
        // YEAR and MONTH and stepping back by a month never spills into a neighbouring month.
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.DATE, 15);
        calendar.set(Calendar.YEAR, yearInt);
        calendar.set(Calendar.MONTH, monthInt);

        // All three extremes are reset here, so a page switch does not carry values over from the
        // previous category.
        sixMonthMaxAmount = 0;
        sixMonthMinAmount = -1;
        maxAmount = 0;
        long amount = 0;
        DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(this);
        QueryBuilder<GraphModel, Integer> queryBuilder = dataBaseManager.getDatabaseHelper().getGraphModelDao().queryBuilder();
        xValsLineData.clear();
        yValsLineData.clear();
        yearArrayList.clear();
        indexListOfYearLine.clear();

        // Step b = 0 is the newest month and gets x = diffInMonth; step b = diffInMonth gets x =
        // 0. Example with diffInMonth 5: steps 0 to 5 map to x 5, 4, 3, 2, 1, 0.
        for (int b = 0; b <= diffInMonth; b++) {
            int xAxisPosition = Math.abs(b - diffInMonth);
            try {
                monthInt = calendar.get(Calendar.MONTH);
                yearInt = calendar.get(Calendar.YEAR);
                calendar.add(Calendar.MONTH, -1);
                queryBuilder.reset();
                queryBuilder.selectRaw("SUM( amount)");
                queryBuilder.groupBy("month");
                // One SUM per month, filtered on that month, that year and the category. When the
                // count query finds no rows the month is charted as 0.
                queryBuilder.where().eq("month", monthInt).and().eq("year", yearInt).and().eq("category", category);
                if(queryBuilder.countOf() > 0) {
                    amount = dataBaseManager.getDatabaseHelper().getGraphModelDao().queryRawValue(queryBuilder.prepareStatementString());
                    if (maxAmount < amount) maxAmount = amount;

                    // The window is x from selected - 3 to selected + 2, widened at either end.
                    // Example with diffInMonth 11: selected 6 gives x 3 to 8, selected 10 gives 6
                    // to 11 through the second clause, and selected 1 gives 0 to 5 through the
                    // third.
                    if ((xAxisPosition < mSelectedMonthPosition + 3 && xAxisPosition >= mSelectedMonthPosition - 3) || ((mSelectedMonthPosition > diffInMonth - 3 && xAxisPosition >= diffInMonth - 5) || (mSelectedMonthPosition < 4 && xAxisPosition < 6))) {
                        if (sixMonthMaxAmount < amount) sixMonthMaxAmount = amount;

                    }

                    if ((xAxisPosition < mSelectedMonthPosition + 3 && xAxisPosition >= mSelectedMonthPosition - 3) || ((mSelectedMonthPosition > diffInMonth - 3 && xAxisPosition >= diffInMonth - 5) || (mSelectedMonthPosition < 4 && xAxisPosition < 6))) {
                        if (sixMonthMinAmount == -1 || sixMonthMinAmount > amount) sixMonthMinAmount = amount;
                    }
                } else {
                    amount = 0;
                }

                // Stored as diffInMonth - b, which equals this point's x and so equals its list
                // index after reversal.
                if (monthInt == Calendar.DECEMBER) indexListOfYearLine.add(diffInMonth - b);
                xValsLineData.add(Utils.getMonth(monthInt));
                yValsLineData.add(new Entry(xAxisPosition, amount));
                yearArrayList.add(yearInt);

            } catch (SQLException e) {
                amount = 0;
                if (monthInt == Calendar.DECEMBER) indexListOfYearLine.add(diffInMonth - b);
                xValsLineData.add(Utils.getMonth(monthInt));
                yValsLineData.add(new Entry(xAxisPosition, amount));
                yearArrayList.add(yearInt);
            }
        }

        // When the window's highest and lowest are equal, for example 500 in every month, the
        // minimum becomes 0. That minimum is used as the Y centre of the chart zoom.
        if(sixMonthMaxAmount == sixMonthMinAmount) {
            sixMonthMinAmount = 0;
        }
    }

    /**
     * Returns the first index whose name matches ignoring case, skipping null entries; returns -1
     * for a null list, a null target or no match.
     */
    private static int findCategoryPosition(List<String> categories, String target) {
        if (categories == null || target == null) {
            return -1;
        }

        for (int i = 0; i < categories.size(); i++) {
            String category = categories.get(i);
            if (category != null && category.equalsIgnoreCase(target)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Widens the chart to the category's full history: it takes the earliest GraphModel row by
     * year then month, skipping year 0, and counts months up to the reference month. Example:
     * reference month 2 of year Y and first entry month 9 of year Y-2 give 24 + 2 - 9 = 17, which
     * beats a fallback of 5. Null or empty names, no rows and any exception all return the
     * fallback.
     */
    private int getCategoryHistoryDiffInMonth(String category, int fallbackDiffInMonth) {
        if (category == null || category.isEmpty()) {
            return fallbackDiffInMonth;
        }

        try {
            Calendar calendar = Calendar.getInstance();
            int[] monthYear_12_6 = Utils.getUpdatedMonthYear(
                    getApplicationContext(),
                    calendar.getTimeInMillis(),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.YEAR)
            );
            calendar.set(Calendar.DATE, 15);
            calendar.set(Calendar.YEAR, monthYear_12_6[1]);
            calendar.set(Calendar.MONTH, monthYear_12_6[0]);

            QueryBuilder<GraphModel, Integer> queryBuilder =
                    DatabaseManager.getDataBaseManager(this).getDatabaseHelper().getGraphModelDao().queryBuilder();
            queryBuilder.orderBy("year", true).orderBy("month", true);
            queryBuilder.where().eq("category", category).and().ne("year", 0);

            GraphModel firstEntry = queryBuilder.queryForFirst();
            if (firstEntry == null) {
                return fallbackDiffInMonth;
            }

            int monthDifference = ((calendar.get(Calendar.YEAR) - firstEntry.getYear()) * 12)
                    + calendar.get(Calendar.MONTH) - firstEntry.getMonth();
            return Math.max(fallbackDiffInMonth, monthDifference);
        } catch (Exception ignored) {
            return fallbackDiffInMonth;
        }
    }

    /**
     * Dims each tab to 0.4 alpha, then restores the selected tab to 1.0. In dark mode the four
     * named categories get fixed alphas instead, and tabs beyond the list size take the plain 0.4
     * branch. All failures are printed and swallowed.
     */
    private void highlightCurrentTab(int position) {

        try {
            int tabIds = tabBarView.getChildCount();
            boolean isNightMode = Utils.isDarkModeEnabled(getApplicationContext());
            for (int i = 0; i < tabIds; i++) {
                final TabView tab = (TabView) tabBarView.getChildAt(i);
                if (tab != null) {
                    if (isNightMode && (i < categoryArrayList.size() && (categoryArrayList.get(i).equalsIgnoreCase("leisure") || categoryArrayList.get(i).equalsIgnoreCase("Dining") || categoryArrayList.get(i).equalsIgnoreCase("Health") || categoryArrayList.get(i).equalsIgnoreCase("House Rent")))) {
                        if (categoryArrayList.get(i).equalsIgnoreCase("leisure"))
                            tab.setAlpha(1.0f);
                        else if (categoryArrayList.get(i).equalsIgnoreCase("Dining"))
                            tab.setAlpha(0.7f);
                        else if (categoryArrayList.get(i).equalsIgnoreCase("Health"))
                            tab.setAlpha(0.6f);
                        else if (categoryArrayList.get(i).equalsIgnoreCase("House Rent"))
                            tab.setAlpha(1.0f);
                    } else
                        tab.setAlpha(0.4f);
                }
            }
            final TabView selectedTab = (TabView) tabBarView.getChildAt(position);
            if (selectedTab != null) selectedTab.setAlpha(1.0f);

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * bottomPadding is the holder's padding captured once in onCreate, so repeated inset
     * dispatches add the navigation bar height to that original value instead of piling it up. The
     * insets are returned unconsumed after being forwarded to the fragment container.
     */
    private WindowInsetsCompat applyWindowInsets(int bottomPadding, View v, WindowInsetsCompat insets) {
        // Get the insets for the status bar and navigation bar
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // Size the dummyTV to the status bar height
        dummyTV.getLayoutParams().height = systemBars.top;
        dummyTV.requestLayout();

        // Add the navigation bar height to the chart holder's bottom padding
        lineChartHolder.setPadding(
                lineChartHolder.getPaddingLeft(),
                lineChartHolder.getPaddingTop(),
                lineChartHolder.getPaddingRight(),
                bottomPadding + systemBars.bottom);

        // Pass the insets on to the fragment container
        View fragmentContainer = findViewById(R.id.fragmentContainer);
        if (fragmentContainer != null) {
            ViewCompat.dispatchApplyWindowInsets(fragmentContainer, insets);
        }

        return insets;
    }

    /**
     * Only maxAmount is cleared; fetchLineChartDataFromDB resets the other extremes itself.
     */
    private void resetLineGraphVariables() {
        maxAmount = 0f;
    }

    /**
     * Replaces categoryArrayList with the distinct categories that have transactions in the given
     * custom month and year. The int parameter is a month index. The caller's category is appended
     * if missing; contains is case-sensitive here, unlike findCategoryPosition. The method returns
     * that category's index, or 0 when the query throws, in which case the list is left as it was.
     */
    private int updateCategoryAccordingToMonth(String catName, int selectedMonthName, int year) {
        QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(this).getDatabaseHelper().getTransactionDao().queryBuilder();
        int pos = 0;
        try {
            queryBuilder.distinct().selectColumns("category");
            queryBuilder.where().eq("custom_month", selectedMonthName).and().eq("custom_year", year);

            List<Transaction> subCategories = queryBuilder.query();

            categoryArrayList.clear();
            for (Transaction subCategory : subCategories) {
                String subCat = subCategory.getCategory();
                categoryArrayList.add(subCat);
            }
            if (!categoryArrayList.contains(catName)) {
                categoryArrayList.add(catName);
            }

            pos = categoryArrayList.indexOf(catName);

            // Publishes the new list through DataHolder so other screens read the same category
            // order.
            DataHolder.getInstance().setCategoryTitleList(categoryArrayList);
        } catch (SQLException ignored) {

        }

        // Adapter and tab bar are refreshed before the pager moves, so that pos refers to the new
        // list. A pager failure is reported and falls back to page 0.
        try {
            adapter.notifyDataSetChanged();
            tabBarView.notifyDataSetChanged();

            try {
                pager.setCurrentItem(pos);
            } catch (Exception ee) {
                new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION CDA2 prevpos: " + pos + " " + ee);
                pager.setCurrentItem(0);
                pos = 0;
            }

            viewTreeObserverForHSVScrolling(pos);

        } catch (Exception ignored) {
        }
        return pos;
    }

    /**
     * Prints the all-months total. In privacy mode only the currency symbol is shown, followed by
     * asterisks.
     */
    private void updateTotalAmountTv() {
        if (privacyBlurEnabled) {
            totalAmountTV.setText("ALL MONTHS: " + currencySymbol + "****");
        } else {
            totalAmountTV.setText("ALL MONTHS: " + Utils.getAmountFormatted(getApplicationContext(), totalSummation, defCurrency));
        }
    }

    /**
     * Once the chart holder has been laid out, places the FAB and scrolls the tab bar
     * to the given position.
     *
     * @param positionForTree tab position to scroll to
     */
    private void viewTreeObserverForHSVScrolling(int positionForTree) {
        ViewTreeObserver vto = lineChartHolder.getViewTreeObserver();
        // The listener fires at the next global layout. It removes itself only after its body
        // succeeds, so an exception leaves it to run again on the following layout.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    int height = lineChartHolder.getHeight();
                    int screenHeight = (int) (height);
                    setFABHeight(screenHeight);
                    // The first call, made from onCreate, centres the tab and clears the flag;
                    // later calls use the edge-based scrollToSetCategoryView.
                    if (comingFromHomeActivity) {
                        centerTabInViewport(positionForTree);
                        comingFromHomeActivity = false;
                    } else {
                        scrollToSetCategoryView(positionForTree);
                    }
                    lineChartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                    new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION CDA onglobal: " + e);
                }
            }
        });
    }

    /**
     * Forwards to the overview fragment when it is attached under its tag; otherwise nothing
     * happens.
     */
    public void deleteExpenseImage(int position) {
        TransactionOverviewFragment transactionOverviewFragment = (TransactionOverviewFragment) getSupportFragmentManager().findFragmentByTag("expense_over_view");
        if (transactionOverviewFragment != null) {
            transactionOverviewFragment.deleteExpenseImage(position);
        }
    }

    /**
     * If chart setup throws, the failure is reported and the freshly fetched lists stay as they
     * are. They may already have been reversed.
     */
    public void fetchLineDataFromDB(String category, boolean isScaleUpdate) {
        fetchLineChartDataFromDB(category);
        try {
            setUpLineChart(category, isScaleUpdate);
        } catch (Exception eee) {
            new UpdateServerFlags(this, null).prepareApiRequest("EXCEPTION cda setUpLineChart " + category + " " + eee);
        }
    }

    @Nullable
    @Override
    public IconPack getIconDialogIconPack() {
        return DataHolder.getInstance().getIconPack(getApplicationContext());
    }

    public TransactionOverviewFragment getTransactionOverviewFragment() {
        return (TransactionOverviewFragment) fm.findFragmentByTag("expense_over_view");
    }

    /**
     * Adds the fragment only when no fragment with that tag exists, recording it on the back stack
     * under the same tag. Otherwise the stack is popped back to that entry; flag 0 keeps the entry
     * itself. Exceptions are swallowed.
     */
    public void letsHaveSomeTransactions(int containerView, Fragment fragment, String fragmentTag) {
        try {
            if (getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
                final FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(containerView, fragment, fragmentTag);
                transaction.addToBackStack(fragmentTag);
                transaction.commit();
            } else {
                fm.popBackStack(fragmentTag, 0);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onBackPressed() {
        System.out.println("activity onback ---");
        super.onBackPressed();
    }

    @Override
    public void onCategoryItemClick(String categoryName, String subCategoryName, long timeInMillis) {
        if (categoryName.equalsIgnoreCase("NEW")) {
            Utils.newCategoryDialog(this);
        } else if (categoryName.equalsIgnoreCase("Modify Category")) {
            Utils.modifyCategoryDialog(this, subCategoryName);
        } else {
            final Fragment emiFragment = getSupportFragmentManager().findFragmentByTag("convert_to_emi");
            if (emiFragment != null) {
                ((ConvertToEMIFragment) emiFragment).onCategoryItemClick(categoryName);
            } else {
                final Fragment overviewFragment = getSupportFragmentManager().findFragmentByTag("expense_over_view");
                if (overviewFragment != null) {
                    ((TransactionOverviewFragment) overviewFragment).onCategoryItemClick(categoryName);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String messageStr = "";
        try {
            super.onCreate(savedInstanceState);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // A year of 0 means DataHolder was never set, so it is filled from
            // Utils.getUpdatedMonthYear. If that call throws, the calendar year is used instead.
            if (DataHolder.getInstance().getYear() == 0) {
                Calendar calendar = Calendar.getInstance();
                try {
                    int[] monthYear_12_6 = Utils.getUpdatedMonthYear(this, calendar.getTimeInMillis(), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
                    DataHolder.getInstance().setYear(monthYear_12_6[1]);
                } catch (Exception ignored) {
                    DataHolder.getInstance().setYear(calendar.get(Calendar.YEAR));
                }
            }
            sortOrder = DataHolder.getInstance().getPreferences(getApplicationContext()).getInt("categorySortOrder", 0);
            defCurrency = Utils.getConfiguredCurrency(getApplicationContext());
            setContentView(R.layout.activity_category_details);
            overridePendingTransition(R.anim.pull_in_right, R.anim.pull_out_left);
            currencySymbol = Utils.getCurrencySymbol(defCurrency);
            Toolbar toolbar = findViewById(R.id.toolbar);
            FAB = findViewById(R.id.floating_icon);
            dummyTV = findViewById(R.id.dummyTV);
            lineChartHolder = findViewById(R.id.lineChartHolder);
            final int bPad = lineChartHolder.getPaddingBottom();
            // bPad is captured before any insets arrive, so applyWindowInsets always pads from the
            // layout's own value.
            ViewCompat.setOnApplyWindowInsetsListener(
                    /* view = */ findViewById(android.R.id.content),
                    /* listener = */ (v, insets) -> applyWindowInsets(bPad, v, insets)
            );

            FAB.setOnClickListener(view -> startAddExpense(this, view));
            setSupportActionBar(toolbar);
            fm = getSupportFragmentManager();
            LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.toolbar_custom_categories, null);
            tabBarView = v.findViewById(R.id.tab_bar);
            hsv = v.findViewById(R.id.hsv);
            primaryColor = ContextCompat.getColor(this, R.color.ColorPrimary);
            semiWhite = ContextCompat.getColor(this, R.color.chart_circle_fill);
            mLinechartTitle = findViewById(R.id.monthlyTrendTV);
            totalAmountTV = findViewById(R.id.totalAmountTV);
            mLineChart = findViewById(R.id.CategoryLineChart);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                getSupportActionBar().setCustomView(v);
            }
            categoryColorHashMap = Utils.getcategoryColorHashMap(getApplicationContext());

            selectedMonthName = getIntent().getStringExtra("selectedMonthName");
            categoryName = getIntent().getStringExtra("category");
            ArrayList<String> dataHolderCategories = DataHolder.getInstance().getCategoryTitleList();
            // A copy is taken so that adding the intent's category here does not change
            // DataHolder's list.
            categoryArrayList = dataHolderCategories == null ? new ArrayList<>() : new ArrayList<>(dataHolderCategories);
            if (categoryName != null && !categoryName.trim().isEmpty() && !containsCategory(categoryArrayList, categoryName)) {
                categoryArrayList.add(categoryName);
            }
            // The intent may ask for a span and a selected position within it, both defaulting to
            // 5, which is the newest month of a six-point chart.
            int requestedDiffInMonth = getIntent().getIntExtra("diffInMonth", 5);
            int defaultDiffInMonth = Math.max(requestedDiffInMonth, Utils.getAverageCalculationMonths(this));
            int selectedAbsoluteDiffInMonth = getIntent().getIntExtra("selectedMonthPosition", requestedDiffInMonth);
            diffInMonth = getCategoryHistoryDiffInMonth(categoryName, defaultDiffInMonth);
            // Keeps the same distance from the newest month after diffInMonth has grown. Example:
            // requested 5, selected 3 and diffInMonth 17 give 17 - 5 + 3 = 15, still two months
            // before the newest.
            mSelectedMonthPosition = diffInMonth - requestedDiffInMonth + selectedAbsoluteDiffInMonth;
            String str = "";
            try {
                adapter = new CategoryDetailsPagerAdapter(getApplicationContext(), this, fm, categoryArrayList, mSelectedMonthPosition, selectedMonthName);
            } catch (Exception ex) {
                if (categoryArrayList != null) {
                    for (String s : categoryArrayList) {
                        str += s + ", ";
                    }
                } else {
                    str += "" + "categoryArrayList is null";
                }
                new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION DIALOG: " + ex.toString() + " str: " + str + " selectedMonthName " + selectedMonthName + " mSelectedMonthPosition " + mSelectedMonthPosition);
            }
            categoryName = getIntent().getStringExtra("category");
            try {
                prevPos = findCategoryPosition(categoryArrayList, categoryName);
                // A missing colour entry makes the cast-and-unbox throw, and the catch restarts
                // the app through Utils.restartApp.
                oldChartBGColor = (Integer) categoryColorHashMap.get(categoryName);
            } catch (Exception e) {
                Utils.restartApp(CategoryDetailsActivity.this, "2 catName:" + categoryName + " " + e);
            }
            messageStr = categoryName;

            // messageStr records how far setup got. The outer catch includes it in its report.
            messageStr += ", 1";
            int chartBGColor;
            try {
                chartBGColor = Utils.getCategoryColor(getApplicationContext(), categoryName, (Integer) categoryColorHashMap.get(categoryName));
            } catch (Exception e) {
                new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION oldChartBGColor " + oldChartBGColor + " e:" + e);
                chartBGColor = Color.GRAY;
            }
            // The local array hsv hides the scroll-view field of the same name within this method.
            float[] hsv = new float[3];
            float[] colorChartBGHsv = new float[3];
            Color.colorToHSV(chartBGColor, hsv);
            // Background colour: value times 0.4 and saturation times 0.2. For example, saturation
            // 0.8 and value 1.0 become 0.16 and 0.4, a dark muted shade of the category colour.
            hsv[2] *= ((float) 0.4); // value component
            hsv[1] *= ((float) 0.2); // saturation component
            messageStr += ", 2";
            Color.colorToHSV(chartBGColor, colorChartBGHsv);
            // The multipliers of 1 leave this colour equal to chartBGColor; it is used for the
            // FAB.
            colorChartBGHsv[2] *= (float) 1; // value component
            colorChartBGHsv[1] *= (float) 1; // saturation component
            messageStr += ", 3";
            int colorTo = Color.HSVToColor(colorChartBGHsv);
            int colorFrom = Color.HSVToColor(hsv);

            messageStr += ", 4";
            dummyTV.setBackgroundColor(colorFrom);
            lineChartHolder.setBackgroundColor(colorFrom);
            FAB.setColorNormal(colorTo);

            messageStr += ", 5";

            pager = findViewById(R.id.CategoryViewPager);
            try {
                pager.setAdapter(adapter);
            } catch (Exception ex) {
                String pagerStr = "";
                if (categoryArrayList != null) {
                    for (String s : categoryArrayList) {
                        pagerStr += s + ", ";
                    }
                } else {
                    pagerStr += "" + "categoryArrayList is null";
                }
                new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION DIALOG: " + ex.toString() + " str: " + pagerStr + " selectedMonthName " + selectedMonthName + " mSelectedMonthPosition " + mSelectedMonthPosition);
            }
            messageStr += ", 6";
            try {
                pager.setCurrentItem(prevPos);
            } catch (Exception ee) {
                ee.printStackTrace();
                new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION CDA prevpos: " + categoryName + " " + prevPos + " " + categoryArrayList.size() + " " + ee);
                pager.setCurrentItem(0);
                prevPos = 0;
            }
            // Tab bar binding happens after the adapter and current item are set, so the tabs are
            // built from the final page list.
            tabBarView.setViewPager(pager);
            tabBarView.setStripColor(ContextCompat.getColor(this, R.color.ColorPrimary));
            tabBarView.setStripHeight(2);

            messageStr += ", 7";
            highlightCurrentTab(prevPos);

            messageStr += ", 8";
            // Example: 8 pages give minCenterPos 3 and maxCenterPos 5. With 3 or fewer pages both
            // bounds stay at 2.
            if (adapter.getCount() > 3) minCenterPos = 3;
            if (adapter.getCount() > 5) maxCenterPos = adapter.getCount() - 3;

            messageStr += ", 9";
            viewTreeObserverForHSVScrolling(prevPos);

            messageStr += ", 10";
            tabBarView.setOnPageChangeListener(new CategoryPageChangeListener(this));
            getSupportActionBar().setTitle(categoryName);


            messageStr += ", 11";
            // The event below is sent at most once, because the flag is stored before sending. It
            // is sent only when the stored activationDate is above the fixed threshold.
            SharedPreferences preferences = DataHolder.getInstance().getPreferences(getApplicationContext());
            if (preferences.getBoolean("CATActivityShown", false)) {
                return;
            }

            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putBoolean("CATActivityShown", true).apply();
            if (DataHolder.getInstance().getPreferences(getApplicationContext()).getLong("activationDate", 0) > 1581701400000L) {
                new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EVENT: CAT shown");
            }
        } catch (Exception ee) {
            // Any setup failure resets the category and type values through Utils and reports
            // messageStr. The early return skips the analytics event.
            Utils.resetCategoryAndTypeValues(this);
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION CDA reseting trxn data" + categoryName + " master:" + messageStr + " ee:" + ee);
            return;
        }

        try {
            mFirebaseAnalytics.logEvent("CDAShown", null);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Before teardown, the category's transactions for the selected month and the DataHolder
        // year are marked as seen.
        DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(this);
        dataBaseManager.updateSeenFlagInTransactionTable(categoryName, Utils.getMonthIndex(selectedMonthName), DataHolder.getInstance().getYear());
        super.onDestroy();
    }

    @Override
    public void onIconDialogIconsSelected(@NonNull IconDialog dialog, @NonNull List<Icon> selectedIcons) {
        // Only the first selected icon's id is stored, because the loop breaks after one pass.
        for (Icon icon : selectedIcons) {
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putInt("selectedIconId", icon.getId()).apply();

            break;
        }
        String selectedExistingCategory = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("selecteExistingCategory", "");
        // An empty stored category name means a new category is being created; otherwise the
        // dialog edits that category.
        if (selectedExistingCategory.isEmpty()) {
            Utils.newCategoryDialog(this);
        } else {
            Utils.modifyCategoryDialog(this, selectedExistingCategory);
        }

    }

    @Override
    public void onIconDialogCancelled() {

    }

    @Override
    public void onOrderSet(int order) {
        this.sortOrder = order;
        // The order is persisted so the next onCreate reads it back from categorySortOrder.
        DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putInt("categorySortOrder", order).apply();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (categoryColorHashMap == null) {
            categoryColorHashMap = Utils.getcategoryColorHashMap(getApplicationContext());
            new UpdateServerFlags(this, null).prepareApiRequest("EXCEPTION categoryColorHashMap is null in cda resume");
        }
        String showBudgetAlertText = DataHolder.getInstance().getPreferences(getApplicationContext()).getString("showBudgetAlertText", "");
        // A pending budget alert is shown once: its text is cleared right after the dialog is
        // shown.
        if (!showBudgetAlertText.isEmpty()) {
            BudgetAlertFragment.newInstance(showBudgetAlertText).show(getSupportFragmentManager(), "budgetAlertDialog");
            DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("showBudgetAlertText", "").apply();
        }

        // The flag is re-read on each resume, so a change made on another screen takes effect when
        // the user returns.
        privacyBlurEnabled = DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("privacyBlurEnabled", false);
        applyPrivacyBlur(privacyBlurEnabled);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DataHolder.getInstance() == null) Utils.restartApp(this, "3");
        // Rebuilds the chart on every start. The double-tap handler also calls onStart directly to
        // redraw.
        resetLineGraphVariables();
        fetchLineDataFromDB(categoryName, false);
        // INR is labelled "Rs"; any other currency shows its code.
        if (defCurrency.equalsIgnoreCase("INR"))
            mLinechartTitle.setText(categoryName.toUpperCase() + " - TREND ( Rs )");
        else
            mLinechartTitle.setText(categoryName.toUpperCase() + " - TREND ( " + defCurrency + " )");
        mLinechartTitle.invalidate();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells local listeners to refresh their badge whenever this screen stops.
        Intent intent = new Intent("updateBadge");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onValueSet(String amount, int person, String paidBy, String forEditingPurpose) {
        // Takes the token after the first space, for example "Rs 1,200" becomes "1,200". A null
        // amount leaves amountString empty.
        String amountString = "";
        try {
            if(amount.contains(" ")) {
                amountString = amount.split(" ")[1];
            } else {
                amountString = amount;
            }
        } catch (Exception ignored) {}
        // Budget amounts lose their commas, so "1,200" becomes "1200". The EMI fragment gets the
        // untouched amount. Any other purpose value is treated as a category name: it is stored
        // with the amount and broadcast.
        if(forEditingPurpose.equalsIgnoreCase("BudgetFragment")) {
            BudgetFragment fragment = (BudgetFragment)getSupportFragmentManager().findFragmentByTag("fragment_budget_settings");
            if (fragment != null) {
                fragment.updateBudgetAmount(amountString.replace(",", ""));
            }
        } else if(forEditingPurpose.equalsIgnoreCase("EMIFragment")) {
            ConvertToEMIFragment fragment = (ConvertToEMIFragment)getSupportFragmentManager().findFragmentByTag("convert_to_emi");
            if (fragment != null) {
                fragment.updateAmountFromPicker(amount);
            }
        } else {
            try {
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("updatedBudgetAmountStr", amountString.replace(",", "")).apply();
                DataHolder.getInstance().getPreferences(getApplicationContext()).edit().putString("updatedBudgetCategoryStr", forEditingPurpose).apply();
                Intent intent = new Intent("updateBudgetBAmountCategoryroadcast");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } catch (Exception ignored) {

            }
        }
    }

    //SCROLL TO SHOW CATEGORY if not visible
    public void scrollToSetCategoryView(int pos) {
        // Nothing happens while the tab view for pos does not exist yet.
        if(tabBarView.getChildAt(pos) != null) {

            // Tabs past index 3 scroll so their right edge meets the viewport's right edge, which
            // brings the whole tab into view. The first four scroll to their left edge.
            if (pos > 3) {
                hsv.smoothScrollTo(tabBarView.getChildAt(pos).getRight() - hsv.getWidth(), 0);
            } else {
                hsv.smoothScrollTo(tabBarView.getChildAt(pos).getLeft(), 0);
            }
        }
    }

    public void setFABHeight(int screenHeight) {
        // Example: a 600 px holder and a 112 px FAB give a bottom margin of 544. Before the FAB is
        // measured its height is 0, and the margin equals the full holder height.
        final int offset = FAB.getHeight() / 2;
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) FAB.getLayoutParams();
        layoutParams.bottomMargin = screenHeight - offset;
        FAB.setLayoutParams(layoutParams);

    }

    public void setUpLineChart(String category, boolean isScaleUpdate) {
        // Reverses the fetched lists in place to oldest-first, so list index equals x. It must
        // follow exactly one fetch; a second call without a fetch would flip the order back.
        Collections.reverse(yValsLineData);
        Collections.reverse(xValsLineData);
        Collections.reverse(yearArrayList);

        // The flag is captured once by the formatter, so labels keep this state until the chart is
        // rebuilt.
        final boolean finalPrivacyBlurEnabled = DataHolder.getInstance().getPreferences(getApplicationContext()).getBoolean("privacyBlurEnabled", false);

        // Privacy mode turns non-zero values into asterisks and zero into a blank. Outside INR the
        // Utils formatting is used as it stands. For INR, 0 is blank, values under 1000 get the
        // currency symbol, and larger ones are divided by 1000 with a K suffix, so 2500 is
        // formatted as 2.5 followed by K.
        ValueFormatter yAxisFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (finalPrivacyBlurEnabled) {
                    if (value != 0) {
                        return "****";
                    } else return "";

                } else {
                    if (!getDefCurrency(CategoryDetailsActivity.this).equalsIgnoreCase("INR"))
                        return "" + Utils.getFormattedValue(getApplicationContext(), value);

                    float thousandsFloatValue = value / 1000;
                    if (value == 0) {
                        return "";
                    } else if (value < 1000) {
                        return "" + currencySymbol + Utils.getFormattedValue(getApplicationContext(), value);
                    }
                    return Utils.getFormattedValue(getApplicationContext(), thousandsFloatValue) + "K";
                }
            }
        };

        lineDataSet = new LineDataSet(yValsLineData, "");
        lineDataSet.setFillColor(semiWhite);
        lineDataSet.setColor(Color.WHITE);
        lineDataSet.setFillAlpha(0);
        lineDataSet.setCircleRadius(3f);
        lineDataSet.setValueFormatter(yAxisFormatter);
        lineDataSet.setCircleHoleColor(Color.TRANSPARENT);

        lineDataSet.setCircleColor(semiWhite);
        lineDataSet.setDrawHighlightIndicators(false);
        lineDataSet.setLineWidth(1f);
        lineDataSet.setDrawValues(true);
        lineDataSet.setValueTextSize(11.5f);
        lineDataSet.setValueTextColor(Color.WHITE);
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_graph_gradient);
        lineDataSet.setFillDrawable(drawable);

        lineDataSet.setDrawFilled(true);
        mLineChart.getLegend().setEnabled(false);
        Typeface robotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");
        final XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setGranularity(1);
        xAxis.setGranularityEnabled(true);
        xAxis.setTypeface(robotoCondensedBold);
        xAxis.setAvoidFirstLastClipping(true);
        // The same chart object is reused across calls, so old year dividers are cleared before
        // new ones are added.
        xAxis.removeAllLimitLines();

        if (categoryColorHashMap == null) {
            categoryColorHashMap = Utils.getcategoryColorHashMap(getApplicationContext());
            new UpdateServerFlags(this, null).prepareApiRequest("EXCEPTION categoryColorHashMap is null in cda setupline");
        }

        int lineColor;
        try {
            lineColor = Utils.getCategoryColor(getApplicationContext(), category, (Integer) categoryColorHashMap.get(category));
        } catch (Exception e) {
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION categoryColorHashMap.get " + category);
            lineColor = Color.GRAY;
        }

        // Divider colour: value times 0.6 and saturation times 0.2 of the category colour.
        float[] hsv = new float[3];
        Color.colorToHSV(lineColor, hsv);
        hsv[2] *= (float) 0.6; // value component
        hsv[1] *= (float) 0.2; // saturation component
        int lineColorForBottomText = Color.HSVToColor(hsv);

        //SETUP YEAR DIVIDER LINELIMIT
        for (Integer mDividerIndex : indexListOfYearLine) {
            String limitLabel = String.valueOf(yearArrayList.get(mDividerIndex));
            LimitLine l = new LimitLine(mDividerIndex, limitLabel);
            l.setLineWidth(0.3f);
            l.setLineColor(lineColorForBottomText);
            l.setTextColor(lineColorForBottomText);
            l.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
            l.setTextSize(10.5f);
            l.setTextStyle(Paint.Style.FILL);
            xAxis.addLimitLine(l);
        }
        float[] lineChartAvgAndTotal = Utils.getLineChartAvgAndTotal(getApplicationContext(), yValsLineData);
        float avg = lineChartAvgAndTotal[0];
        // Recomputed from scratch on each setup, so the shown total matches the points now
        // charted.
        totalSummation = 0f;
        for (Entry entryModel : yValsLineData) {
            totalSummation = totalSummation + entryModel.getY();
        }
        updateTotalAmountTv();

        //SETUP HIGHEST AMOUNT LIMITLINE
        LimitLine maxLimitLine;
        // set max limitline as the last amount vs 6 avg vs highest amount
        boolean setLowestVisibleFromSixMonth = false;
        // Chooses the upper limit line. Example: max 10000, window max 4000 and average 3000; the
        // average is below 4000 and 10000 is not under 4800, so the line is 4000 with the flag
        // false. With max 4500 instead, 4500 < 4800 picks 4500 with the flag true.
        if (sixMonthMaxAmount >= maxAmount) {
            incrementedMaxAmount = sixMonthMaxAmount;
            setLowestVisibleFromSixMonth = true;
        } else if (avg >= sixMonthMaxAmount) {
            if (maxAmount < avg * (float) 1.2) {
                incrementedMaxAmount = maxAmount;
                setLowestVisibleFromSixMonth = true;
            } else {
                incrementedMaxAmount = avg * (float) 1.2;
            }
        } else if (maxAmount < sixMonthMaxAmount * (float) 1.2) {
            incrementedMaxAmount = maxAmount;
            setLowestVisibleFromSixMonth = true;
        } else {
            incrementedMaxAmount = sixMonthMaxAmount;
        }
        maxLimitLine = new LimitLine(incrementedMaxAmount, "");
        maxLimitLine.setLineWidth(0.6f);
        maxLimitLine.setLineColor(0x70ffffff);
        maxLimitLine.setTextColor(0x70ffffff);
        maxLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        maxLimitLine.setTextSize(11f);
        maxLimitLine.setTextStyle(Paint.Style.FILL);

        // The average is rounded before formatting for the label, while the line itself sits at
        // the exact average.
        String label = "Avg" + "  " + Utils.getAmountFormatted(getApplicationContext(), Math.round(avg), defCurrency);
        averageLine = new LimitLine(avg, label);
        averageLine.setLineWidth(0.6f);
        averageLine.setLineColor(0x90ffffff);
        averageLine.setTextColor(0x90ffffff);
        averageLine.enableDashedLine(10, 8, 0);
        averageLine.setTextStyle(Paint.Style.FILL);
        averageLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        averageLine.setTextSize(11.5f);

        final YAxis yAxisLeft = mLineChart.getAxisLeft();
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setDrawZeroLine(false);
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.setTypeface(robotoCondensedBold);
        yAxisLeft.setTextColor(0x80ffffff);
        yAxisLeft.setAxisLineColor(primaryColor);
        yAxisLeft.setAxisLineWidth(1);
        yAxisLeft.removeAllLimitLines();
        // Limit lines are added only for positive values, so an all-zero category shows neither
        // the upper line nor the average line.
        if (incrementedMaxAmount > 0) yAxisLeft.addLimitLine(maxLimitLine);
        if (avg > 0) yAxisLeft.addLimitLine(averageLine);
        // When the chosen upper line sits below the overall maximum, a second line marks maxAmount
        // itself.
        if (!setLowestVisibleFromSixMonth) {
            // The highest amount lies above the max limit line, so mark it separately
            LimitLine maxAmountLimitLine = new LimitLine(maxAmount, "");
            maxAmountLimitLine.setLineWidth(0.6f);
            maxAmountLimitLine.setLineColor(0x70ffffff);
            maxAmountLimitLine.setTextColor(0x70ffffff);
            maxAmountLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            maxAmountLimitLine.setTextSize(11f);
            maxAmountLimitLine.setTextStyle(Paint.Style.FILL);
            yAxisLeft.addLimitLine(maxAmountLimitLine);
        }

        yAxisLeft.disableGridDashedLine();
        yAxisLeft.setDrawLabels(false);
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setEnabled(true);

        YAxis yAxisRight = mLineChart.getAxisRight();
        yAxisRight.setEnabled(false);

        // Maps an x value to its month label. Values outside the list, which the axis may request
        // beyond the data range, get an empty label.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int val = (int) value;
                String str = "";
                if (val >= 0 && val < xValsLineData.size())
                    str = xValsLineData.get(val);

                Log.d("MyTag", "xAxis value: " + value + " str " + str + " scale " + mLineChart.getViewPortHandler().getScaleX());
                return str;
            }
        });
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineDataSet);

        LineData data = new LineData(dataSets);
        Description description = new Description();
        description.setText("");

        mLineChart.setDescription(description);
        mLineChart.setData(data);
        mLineChart.setBorderColor(primaryColor);
        mLineChart.setDragEnabled(true);
        mLineChart.setDoubleTapToZoomEnabled(false);
        mLineChart.setScaleEnabled(true);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setPinchZoom(false);
        mLineChart.setGridBackgroundColor(Color.TRANSPARENT);
        mLineChart.setAutoScaleMinMaxEnabled(false);

        // setVisibleXRange sets both limits, so it overrides the two calls before it. The final
        // span is 5 to 5.1 x units, which is six consecutive months.
        mLineChart.setVisibleXRangeMaximum(6);
        mLineChart.setVisibleXRangeMinimum(6);
        mLineChart.setVisibleXRange(5f, 5.1f);

        //Set Custom Marker
        int res = R.layout.my_marker;
        MyMarkerView mv = new MyMarkerView(this, res);
        mLineChart.setMarker(mv);

        // The highlight is restored only on non-scale updates. Page switches pass isScaleUpdate
        // true.
        if (!isScaleUpdate) {
            mLineChart.highlightValue(mSelectedMonthPosition, data.getIndexOfDataSet(lineDataSet));
        }

        // Zooming applies only when there are more than six points. Example: diffInMonth 17 gives
        // an X factor of 3.4. A max of 10000 with an upper line at 4000 gives a Y factor of 2.5,
        // centred on the selected month and the window minimum.
        if (diffInMonth > 5) {
            mLineChart.moveViewToX(mSelectedMonthPosition);
            float yScale = incrementedMaxAmount != 0 && maxAmount != sixMonthMaxAmount ? maxAmount / incrementedMaxAmount : 1;
            // The first call only stores the Y factor. Later calls apply an extra zoom from the
            // stored level before the new one, then store the new factor.
            if (oldYScaleLevel == -1) {
                oldYScaleLevel = yScale;
            } else {
                mLineChart.zoom((diffInMonth) * (float) 0.2, -oldYScaleLevel, mSelectedMonthPosition, sixMonthMinAmount, YAxis.AxisDependency.LEFT);
                oldYScaleLevel = yScale;
            }
            mLineChart.zoom((diffInMonth) * (float) 0.2, yScale, mSelectedMonthPosition, sixMonthMinAmount, YAxis.AxisDependency.LEFT);
        }

        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // x equals the list index, so it selects the month label and year directly.
                int pos = (int) e.getX();
                Log.d("MyTag", "setOnChartValueSelectedListener " + pos + " " + e.getX());
                mSelectedMonthPosition = pos;

                String monthToBeSet = xValsLineData.get(pos);
                updateMonthName(monthToBeSet);
                int monthIndex = Utils.getMonthIndex(monthToBeSet);

                DataHolder.getInstance().setMonth(monthIndex);
                DataHolder.getInstance().setYear(yearArrayList.get(pos));

                // The category list is rebuilt for the chosen month, and the returned index is the
                // tab to brighten.
                final int newPos = updateCategoryAccordingToMonth(category, monthIndex, yearArrayList.get(pos));

                final TabView selectedTab = (TabView) tabBarView.getChildAt(newPos);
                if (selectedTab != null) selectedTab.setAlpha(1.0f);
            }

            @Override
            public void onNothingSelected() {
                // Reapplies the stored highlight, so clearing a selection by tapping leaves the
                // selected month still marked.
                mLineChart.highlightValue(mSelectedMonthPosition, data.getIndexOfDataSet(lineDataSet));
            }
        });

        //SETUP ZOOM IN AND ZOOM OUT HANDLING
        mLineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // After each gesture the window extremes are recomputed from the visible range,
                // and the long cast drops fractions. In zoomed-out mode the label step is
                // diffInMonth / 10 + 1; for example, 23 gives every third month.
                sixMonthMinAmount = (long) calculateSixMonthVisibleLowestAmount();
                sixMonthMaxAmount = (long) calculateSixMonthVisibleMaxAmount();
                if (isFitScreen) {
                    xAxis.setGranularity(diffInMonth / 10 + 1);
                    xAxis.setGranularityEnabled(true);
                }
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

                // The first double tap fits the whole range on screen, thinning labels only beyond
                // 10 months. The second selects the newest month, rebuilds the categories for it
                // and rebuilds the chart through onStart.
                if (!isFitScreen) {
                    if (diffInMonth > 10) {
                        xAxis.setGranularity(diffInMonth / 10 + 1);
                        xAxis.setGranularityEnabled(true);
                    }
                    mLineChart.fitScreen();
                    isFitScreen = true;
                    Utils.showToast(getApplicationContext(), "Zoomed out");
                } else {
                    isFitScreen = false;
                    mSelectedMonthPosition = diffInMonth;
                    String monthToBeSet = xValsLineData.get(mSelectedMonthPosition);
                    updateMonthName(monthToBeSet);
                    int monthIndex = Utils.getMonthIndex(monthToBeSet);

                    DataHolder.getInstance().setMonth(monthIndex);
                    DataHolder.getInstance().setYear(yearArrayList.get(mSelectedMonthPosition));

                    final int newPos = updateCategoryAccordingToMonth(category, monthIndex, yearArrayList.get(mSelectedMonthPosition));

                    final TabView selectedTab = (TabView) tabBarView.getChildAt(newPos);
                    if (selectedTab != null) selectedTab.setAlpha(1.0f);

                    Utils.showToast(getApplicationContext(), "Zoomed in");
                    onStart();
                }
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });
        mLineChart.notifyDataSetChanged();
        mLineChart.invalidate();
    }

    /**
     * Keeps the field and the pager adapter on the same month name.
     */
    public void updateMonthName(String monthName) {
        selectedMonthName = monthName;
        adapter.setSelectedMonthName(selectedMonthName);
    }

    /**
     * Full refresh for a given month: colour and image maps are reloaded, the chart is cleared and
     * refetched, and the tab list is rebuilt and highlighted. A missing colour falls back to gray
     * for the FAB.
     */
    public void updateUI(int monthIndex, int year) {
        categoryColorHashMap = Utils.getcategoryColorHashMap(getApplicationContext());
        Utils.getcategoryImageHashMap(getApplicationContext());

        resetLineGraphVariables();
        mLineChart.clear();
        fetchLineDataFromDB(categoryName, false);
        prevPos = updateCategoryAccordingToMonth(categoryName, monthIndex, year);
        highlightCurrentTab(prevPos);
        int chartBGColor;
        try {
            chartBGColor = Utils.getCategoryColor(getApplicationContext(), categoryName, (Integer) categoryColorHashMap.get(categoryName));
        } catch (Exception e) {
            new UpdateServerFlags(getApplicationContext(), null).prepareApiRequest("EXCEPTION categoryColorHashMap.get-2 " + categoryName);
            chartBGColor = Color.GRAY;
        }
        FAB.setColorNormal(chartBGColor);
    }
}
