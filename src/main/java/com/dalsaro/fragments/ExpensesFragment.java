/*
 * Shows a month-by-month expense dashboard: a scrollable line chart of monthly totals and, for the
 * month picked on it, a per-category breakdown drawn as a pie, a bar list or a plain list, with a
 * floating button to add an expense. onStart drives the load: fetchLineChartDataFromDB fills
 * parallel lists indexed by chart x position (oldest month at 0), fetchPieChartDataFromDB fills
 * the category rows, slice lists and totals for the selected month, and setUpLineChart,
 * setUpPieChart and setActiveView draw them. Tapping or double-tapping the line chart reloads the
 * category data for the new month and redraws every breakdown view. The selected month position,
 * the chosen chart type and the line chart's zoom state live in shared preferences, and onStop
 * clears the loaded data so the next onStart rebuilds it. Static methods that take the fragment as
 * their first argument expose its private fields and methods to listener objects and anonymous
 * callbacks.
 */
package com.dalsaro.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalsaro.R;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.CategoryDetailsActivity;
import com.dalsaro.activities.CategoryReportPreferencesActivity;
import com.dalsaro.activities.FormClickListener;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.activities.UserSettingsActivity;
import com.dalsaro.adapter.CategoryBarChartAdapter;
import com.dalsaro.adapter.CategoryListChartAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.bean.CategoryListChartItemModel;
import com.dalsaro.customviews.CircleView;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.CategoryCountOptionsDialog;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.MyMarkerView;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.ToolbarActionItemTarget;
import com.dalsaro.util.Utils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is its own click listener only for the floating add button (onClick checks for
 * R.id.floating_icon); every other clickable view gets a separate listener object built with this
 * fragment and an integer code.
 */
public class ExpensesFragment extends Fragment implements View.OnClickListener {

    /**
     * Preference keys for the line chart viewport. The gesture-end callback in setUpLineChart
     * writes them, setUpLineChart reads them back when the chart has more than six points, and
     * onCreate removes them so each new fragment instance starts from the default view.
     * CHART_DO_NOT_ZOOM_AGAIN is instead set true in onStop and read into donotZoomAgain in
     * onResume.
     */
    private static final String CHART_DO_NOT_ZOOM_AGAIN = "chart_do_not_zoom_again";
    private static final String CHART_IS_FIT_SCREEN = "chart_is_fit_screen";
    private static final String CHART_LOWEST_VISIBLE_X = "chart_lowest_visible_x";
    private static final String CHART_SCALE_X = "chart_scale_x";
    private static final String CHART_SCALE_Y = "chart_scale_y";
    private static final String CHART_STATE_SAVED = "chart_state_saved";
    private static final String CHART_VISIBLE_X_MIN = "chart_visible_x_min";

    /**
     * Chart x position of the newest month, which is also the number of months back to the oldest
     * one, so the line chart has diffInMonth + 1 points. fetchLineChartDataFromDB recomputes it
     * from the earliest graph record, keeps it at 5 or more, and raises it to
     * Utils.getAverageCalculationMonths when that is larger; if no record is found the previous
     * value is kept.
     */
    public int diffInMonth = 5;
    private ImageButton pieChartButton, barChartButton, listViewButton;
    private PieChart pieChart;
    private TextView noDataAvailable,noDataAvailableCurrency,trial_expired_tv,barChartTotalTV,listChartTotalTV,unreadCountValuePieTV,unreadCountValueListTV,unreadCountValueBarTV;
    private ListView listChartLV, barChartLV;
    private RelativeLayout lineChartHolder, pieChartHolder, barChartHolder,listChartHolder, noTransactionRelLay,noTransactionRelLayCurrency,cihRL;
    private View categoryHubAction;
    private TextView notCountedCategoryBadge;
    private TextView lineChartTitle,cihTV;
    private RelativeLayout title_row_bar,title_row_list;
    private SwitchCompat income_sw;
    private LineChart mLineChart;
    private CategoryListChartAdapter adapter;
    private CategoryBarChartAdapter adapterBar;
    private FloatingActionButton FAB;
    /**
     * Holds "Pie Chart", "Bar Chart" or "List Chart". onCreate restores it from the
     * visibleChartType preference, and setActiveView never stores "No Chart Data" here, so after
     * an empty month the last real view is shown again.
     */
    private String activeView;
    /**
     * Colors resolved once in onCreateView and reused for button tints, the income line and the
     * line chart's labels.
     */
    private int primaryColor, incomeColor,avgTextColor,defaultPNGColor,ascentColorDarkMode,semiWhite;
    /**
     * Final slice colors, one per entry of categoryColorArraylist and in the same order as
     * xValsPieData. It must be rebuilt after each category reload and before setUpPieChart passes
     * it to the pie data set, otherwise slice colors no longer match the slices.
     */
    private int[] colorsForPieChart2 = null;
    private Typeface tf;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Half the FAB's measured height, set by setFABHeight and reset to 0 at the start of onStart.
     */
    private int FABHeight = 0;
    /**
     * First value returned by Utils.getLineChartAvgAndTotal for the expense line. It places the
     * dashed average line, picks the "K" label style in the value formatter and helps choose the
     * reference line in setUpLineChart.
     */
    private float averageTotal = 0;

    /**
     * Short month label taken from xValsLineData at selectedMonthPosition; wherever a month number
     * is needed it is turned back into one with Utils.getMonthIndex.
     */
    public String monthName = "";
    /**
     * year is the calendar year of the selected month, read from yearArraylist at
     * selectedMonthPosition; selectedMonthPosition is that month's x position on the line chart
     * and is mirrored in the "selectedMonthPosition" preference.
     */
    private int year,  selectedMonthPosition;
    /**
     * yearArraylist runs parallel to xValsLineData, giving each x position its year.
     * indexListOfYearLine holds the x positions of December points, where setUpLineChart draws a
     * vertical line labelled with that year.
     */
    private ArrayList<Integer> yearArraylist = new ArrayList<>(), indexListOfYearLine = new ArrayList<>();

    private CircleView customCirclePieHole;

    /**
     * maxAmount is the highest monthly value over the whole chart, income included when the income
     * line is on; the six-month values cover only the newest six months at load time, and the
     * gesture-end callback later replaces them with the lowest and highest expense in the visible
     * window. latestSixMonthMaxAmount keeps the load-time maximum for fitScreenLineChart.
     */
    private float maxAmount, sixMonthMaxAmount, sixMonthMinAmount, latestSixMonthMaxAmount;

    /**
     * Rows for the bar and list views. The same list object is handed to CategoryListChartAdapter
     * in onCreateView and to each new CategoryBarChartAdapter, so it is cleared and refilled in
     * place rather than replaced.
     */
    private ArrayList<CategoryListChartItemModel> categoryArray = new ArrayList<>();
    /**
     * Pie labels and pie entries kept index for index; the pie's tap handler finds a slice's label
     * by looking up the tapped entry's index in yValsPieData and reading the same index here.
     */
    private List<String> xValsPieData;
    private ArrayList<PieEntry> yValsPieData = new ArrayList<>(); private ArrayList<String> xValsLineData = new ArrayList<>();
    /**
     * Expense and income points for the line chart; after the reversal in fetchLineChartDataFromDB
     * the list index of each expense point equals its x value.
     */
    private ArrayList<Entry> yValsLineData = new ArrayList<>(),yValsLineIncomeData = new ArrayList<>();

    /**
     * True while the line chart shows every month at once instead of the six-point window; a
     * double tap toggles it and it is saved under CHART_IS_FIT_SCREEN.
     */
    private boolean isFitScreen = false;

    private LineDataSet lineDataSet;
/**
 * totalAmount sums the category amounts placed in the pie and is the base for bar percentages;
 * newTotalAmount is the month total shown in the headers, read from the database and never
 * negative; monthlIncomeTotal is the month's income; incrementedMaxAmount is the upper reference
 * line of the line chart; categoryMaxAmount is the largest single row amount, passed to the bar
 * adapter.
 */
private float totalAmount,newTotalAmount,monthlIncomeTotal,incrementedMaxAmount,categoryMaxAmount;
    /**
     * Raw color per pie slice, appended in the same order as xValsPieData.
     */
    private ArrayList<Integer> categoryColorArraylist = new ArrayList<>();
/**
 * Context kept from onAttach; onCreate uses it for the analytics instance, and the preference and
 * formatting helpers use it elsewhere.
 */
private Context mContext;
    /**
     * Category names published to DataHolder after each load; merged small categories are added
     * here one by one, and a "Cash In Hand" entry is taken out again before publishing.
     */
    private ArrayList<String> categoryTitleArrayList;
    /**
     * Integer part of the chart's lowest visible x, updated on drag, on gesture end and on
     * selection.
     */
    public int lowestVisibleXIndex;
    /**
     * When small categories are merged into one "Multiple" slice, the first (largest) of them is
     * stored here and tapping that slice opens this category's details.
     */
    private String categoryToBeSelected = "";
    private LimitLine averageLine;
    /**
     * Reset to false in onStart and set true whenever the month's rows include "Cash In Hand".
     */
    private boolean isListContainCashInHand;
    /**
     * When true, the next setUpLineChart without saved chart state clears it after scrolling to
     * the newest months; onStart sets it before retrying with the previous month.
     */
    private boolean donotZoomAgain = false;
    /**
     * Screen width minus 32 dp, computed when the bar view is shown and passed to
     * CategoryBarChartAdapter.
     */
    private int widthOfHolder;
    /**
     * defCurrency and currencySymbol are refreshed in onStart and onResume; lineChartTitleText is
     * the line chart heading before the currency suffix is added.
     */
    private String currencySymbol,defCurrency="",lineChartTitleText="MONTHLY EXPENSES";
private boolean privacyBlurEnabled = false;
    private ShowcaseView showcaseView;
    /**
     * Step of the walkthrough: 0 points at the first target passed to runShowcaseStep, 1 at the
     * second, 2 hides the overlay; runShowcaseStep increments it after each step.
     */
    private int showcaseViewCounter = 0;


    /**
     * Static accessors and forwarders from here through the file take the fragment as an argument
     * and read, write or call one private member of it. They add no logic, so listener classes and
     * anonymous callbacks reach the fragment's state only through them.
     */
    public static ListView getBarChartLV(ExpensesFragment expensesFragment) {
        return expensesFragment.barChartLV;
    }

    public static TextView getBarChartTotalTV(ExpensesFragment expensesFragment) {
        return expensesFragment.barChartTotalTV;
    }

    public static ArrayList getCategoryArray(ExpensesFragment expensesFragment) {
        return expensesFragment.categoryArray;
    }

    public static ArrayList getCategoryColorArraylist(ExpensesFragment expensesFragment) {
        return expensesFragment.categoryColorArraylist;
    }

    public static float getCategoryMaxAmount(ExpensesFragment expensesFragment) {
        return expensesFragment.categoryMaxAmount;
    }

    public static String getCategoryToBeSelected(ExpensesFragment expensesFragment) {
        return expensesFragment.categoryToBeSelected;
    }

    public static int[] getColorsForPieChart2(ExpensesFragment expensesFragment) {
        return expensesFragment.colorsForPieChart2;
    }

    public static String getCurrencySymbol(ExpensesFragment expensesFragment) {
        return expensesFragment.currencySymbol;
    }

    public static CircleView getCustomCirclePieHole(ExpensesFragment expensesFragment) {
        return expensesFragment.customCirclePieHole;
    }

    public static String getDefCurrency(ExpensesFragment expensesFragment) {
        return expensesFragment.defCurrency;
    }

    public static int getIncomeColor(ExpensesFragment expensesFragment) {
        return expensesFragment.incomeColor;
    }

    public static boolean isFitScreen(ExpensesFragment expensesFragment) {
        return expensesFragment.isFitScreen;
    }

    public static RelativeLayout getLineChartHolder(ExpensesFragment expensesFragment) {
        return expensesFragment.lineChartHolder;
    }

    public static LineDataSet getLineDataSet(ExpensesFragment expensesFragment) {
        return expensesFragment.lineDataSet;
    }

    public static ListView getListChartLV(ExpensesFragment expensesFragment) {
        return expensesFragment.listChartLV;
    }

    public static TextView getListChartTotalTV(ExpensesFragment expensesFragment) {
        return expensesFragment.listChartTotalTV;
    }

    public static FirebaseAnalytics getFirebaseAnalytics(ExpensesFragment expensesFragment) {
        return expensesFragment.mFirebaseAnalytics;
    }

    public static LineChart getLineChart(ExpensesFragment expensesFragment) {
        return expensesFragment.mLineChart;
    }

    public static float getMonthlIncomeTotal(ExpensesFragment expensesFragment) {
        return expensesFragment.monthlIncomeTotal;
    }

    public static float getNewTotalAmount(ExpensesFragment expensesFragment) {
        return expensesFragment.newTotalAmount;
    }

    public static TextView getNoDataAvailable(ExpensesFragment expensesFragment) {
        return expensesFragment.noDataAvailable;
    }

    public static TextView getNoDataAvailableCurrency(ExpensesFragment expensesFragment) {
        return expensesFragment.noDataAvailableCurrency;
    }

    public static PieChart getPieChart(ExpensesFragment expensesFragment) {
        return expensesFragment.pieChart;
    }

    public static int getSelectedMonthPosition(ExpensesFragment expensesFragment) {
        return expensesFragment.selectedMonthPosition;
    }

    public static int getWidthOfHolder(ExpensesFragment expensesFragment) {
        return expensesFragment.widthOfHolder;
    }

    public static ArrayList getXValsLineData(ExpensesFragment expensesFragment) {
        return expensesFragment.xValsLineData;
    }

    public static void onCategoryCountChanged(ExpensesFragment expensesFragment, String str, boolean z) {
        expensesFragment.onCategoryCountChanged(str, z);
    }

    public static List getXValsPieData(ExpensesFragment expensesFragment) {
        return expensesFragment.xValsPieData;
    }

    /**
     * Adds a row that counts toward report percentages; only addNotCountedCategoryRows passes true
     * for the four-argument form.
     */
    private void addGraphDataToListChart(String categoryName, float categoryExpense, int color) {
        addGraphDataToListChart(categoryName, categoryExpense, color, false);
    }

    /**
     * Appends rows for categories that ExpenseReportQueryHelper reports as not counted for this
     * month and year. A category already present in the counted rows (case-insensitive name match)
     * is skipped, so no name appears twice; the new rows go into the bar and list views only,
     * never into the pie or totalAmount, and calculatePercentagesForBarChart gives them 0%.
     */
    private void addNotCountedCategoryRows(DatabaseManager dbManager, HashMap<String, Integer> categoryColorHashMap, int monthIndex, int year) {
        List<ExpenseReportQueryHelper.CategoryAmount> categories =
                ExpenseReportQueryHelper.fetchNotCountedCategoryAmountsForReportMonth(getContext(),
                        dbManager, monthIndex, year);
        for (ExpenseReportQueryHelper.CategoryAmount category : categories) {
            String categoryName = category.getCategoryName();
            if (isCategoryAlreadyInChartRows(categoryName)) {
                continue;
            }
            // The passed map may be null or lack this name, so the color lookup falls back through
            // the database to a fixed color.
            int color = resolveChartCategoryColor(dbManager, categoryColorHashMap, categoryName);
            addGraphDataToListChart(categoryName, category.getAmount(), color, true);
        }
    }

    /**
     * Keeps four lists in step for one slice: label, entry, published title and raw color. The
     * amount is cast to int by callers before it gets here, so 149.99 becomes a slice of 149.
     */
    private void addPieData(String category, int amount, int index, int color) {
        xValsPieData.add(category);
        yValsPieData.add(new PieEntry(amount, category));
        categoryTitleArrayList.add(category);
        categoryColorArraylist.add(color);
    }

    /**
     * Moves the walkthrough's button up by the bottom system-bar inset so it is not drawn under
     * the navigation bar; the inset is added to the margin the button already has. Nothing is done
     * when the inset is zero, and any failure is swallowed since the overlay still works without
     * the shift.
     */
    private void applyBottomInsetsToShowcaseView() {
        try {
            if (showcaseView != null && getActivity() != null && getActivity().getWindow() != null) {
                WindowInsetsCompat insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(getActivity().getWindow().getDecorView().getRootWindowInsets());
                if (insetsCompat != null) {
                    int bottomInset = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                    if (bottomInset > 0) {
                        View buttonView = showcaseView.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
                        if (buttonView != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonView.getLayoutParams();
                            // params is the button's own layout params object, so bottomMargin is
                            // changed in place and then re-applied.
                            params.bottomMargin += bottomInset;
                            buttonView.setLayoutParams(params);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The average line label is masked only when the field privacyBlurEnabled is set and the chart
     * has data; the adapters and both header views follow the argument. Turning the blur off
     * relies on setUpLineChart building a fresh averageLine with its real label.
     */
    private void applyPrivacyBlur(boolean privacyBlurEnabled) {
        try {
            // The label change appears only after invalidate, which redraws the chart.
            if (this.privacyBlurEnabled && mLineChart != null && (LineData) mLineChart.getData() != null) {
                averageLine.setLabel("****");
                mLineChart.invalidate();
            }
            //privacy blur bar chart adapter
            if (adapterBar != null) {
                adapterBar.setPrivacyBlurEnabled(privacyBlurEnabled);
            }
            //privacy blur list chart adapter
            if (adapter != null) {
                adapter.setPrivacyBlurEnabled(privacyBlurEnabled);
            }
            if (barChartTotalTV != null) {
                Utils.makeTextViewBlur(barChartTotalTV, privacyBlurEnabled);
            }
            if (listChartTotalTV != null) {
                Utils.makeTextViewBlur(listChartTotalTV, privacyBlurEnabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openTransactionsFromBarIcon(ExpensesFragment expensesFragment, View view) {
        expensesFragment.openTransactionsFromBarIcon(view);
    }

    public static ArrayList getYValsPieData(ExpensesFragment expensesFragment) {
        return expensesFragment.yValsPieData;
    }

    public static void onIncomeSwitchChanged(ExpensesFragment expensesFragment, CompoundButton compoundButton, boolean z) {
        expensesFragment.onIncomeSwitchChanged(compoundButton, z);
    }

    public static int getYear2(ExpensesFragment expensesFragment) {
        return expensesFragment.year;
    }

    /**
     * Gives each row its share of totalAmount as a percentage; for example totalAmount 2000 and a
     * row of 500 gives 25. Rows flagged as not counted get 0. With no rows or a total of 0 or less
     * it returns at once, leaving the 0 set when each row was created.
     */
    private void calculatePercentagesForBarChart() {
        if (categoryArray == null || categoryArray.isEmpty()) {
            return;
        }
        if (totalAmount <= 0.0f) {
            return;
        }
        for (CategoryListChartItemModel categoryListChartItemModel : categoryArray) {
            if (categoryListChartItemModel.isNotCountedInReports()) {
                categoryListChartItemModel.setPercentage(0);
            } else {
                categoryListChartItemModel.setPercentage(categoryListChartItemModel.getCategoryExpense() * 100.0f / totalAmount);
            }
        }
    }

    /**
     * Scans x positions from the integer part of the lowest visible x up to the highest visible x,
     * both ends included, and returns the smallest expense value; for a window of 3.7 to 8.9 it
     * reads indices 3 through 8. It uses the list index as x, which holds after the reversal in
     * fetchLineChartDataFromDB. -1 marks "no value yet" and is returned if the range is empty.
     */
    private float calculateSixMonthVisibleLowestAmount() {
        int highestVisibleX = (int) mLineChart.getHighestVisibleX();
        float column = -1f;
        for (int lowestVisibleX = (int) mLineChart.getLowestVisibleX(); lowestVisibleX <= highestVisibleX; lowestVisibleX++) {
            float column2 = (yValsLineData.get(lowestVisibleX)).getY();
            if (column2 < column || column == -1f) {
                column = column2;
            }
        }
        return column;
    }

    /**
     * Same window as the lowest-amount scan, but keeps the largest expense value and starts from
     * 0, so it returns 0 when every visible month is 0.
     */
    private float calculateSixMonthVisibleMaxAmount() {
        int highestVisibleX = (int) mLineChart.getHighestVisibleX();
        float max = 0f;
        for (int lowestVisibleX = (int) mLineChart.getLowestVisibleX(); lowestVisibleX <= highestVisibleX; lowestVisibleX++) {
            float column = (yValsLineData.get(lowestVisibleX)).getY();
            if (column > max) {
                max = column;
            }
        }
        return max;
    }

    /**
     * Resets totals and empties the category and line lists; onStop calls it, so onStart always
     * reloads from the database. If xValsPieData has never been assigned the clear call throws,
     * the remaining lists are left as they were, and the exception is sent through
     * UpdateServerFlags.
     */
    private void clearData() {
        try {
            totalAmount = 0;
            newTotalAmount = 0;
            monthlIncomeTotal = 0;
            maxAmount = 0;

            categoryArray.clear();
            xValsPieData.clear();
            yValsPieData.clear();
            yValsLineData.clear();

            xValsLineData.clear();
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION 25: " + e.toString());
        }
    }

    /**
     * Builds the pie's centre text, for example "Mar '24" then a line with the currency symbol and
     * the total; year % 100 gives 24 for 2024 but just 5 for 2005. When the income line is on, a
     * third line with the month's income is appended and coloured incomeColor from the old end of
     * the text onward; with privacy blur both amounts become "****".
     */
    private SpannableString createPieCenterText() {
        String formattedTotal, formattedIncome;
        
        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false)) {
            formattedTotal = "****";
            formattedIncome = "****";
        } else {
            formattedTotal = formatTransactionListTotal(newTotalAmount);
            formattedIncome = Utils.getAmountFormatted(getContext(), monthlIncomeTotal, defCurrency);
        }
        
        SpannableString spannedText = SpannableString.valueOf(monthName + " '" + year % 100 + "\n" + currencySymbol + formattedTotal);
        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false)) {
            int len = spannedText.length();
            // SpannableString.valueOf on a concatenated string makes a new span-free string, so
            // the colour span is applied after concatenation, starting at the length saved before
            // it.
            spannedText = SpannableString.valueOf(spannedText + "\n( " + formattedIncome + " )");
            spannedText.setSpan(new ForegroundColorSpan(incomeColor), len, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannedText;
    }

    public static void openTransactionsFromListLabel(ExpensesFragment expensesFragment, View view) {
        expensesFragment.openTransactionsFromListLabel(view);
    }

    public static ArrayList getYearArraylist(ExpensesFragment expensesFragment) {
        return expensesFragment.yearArraylist;
    }

    /**
     * Converts dp to pixels with the display density; if resources cannot be read, for example
     * once the fragment is detached, it falls back to three pixels per dp.
     */
    private float dpToPx(float dp) {
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        } catch (Exception e) {
            return dp * 3f;
        }
    }

    /**
     * Places the clickable circle over the pie's hole and the unread badge below its centre.
     * Before the pie has laid out its centre box has x 0, so the values saved from an earlier
     * layout are used; once laid out, the live centre and radius are used and saved for next time.
     * The hole is 40% of the pie radius: a radius of 300 px gives 120 px.
     */
    private void drawCustomCirclePieHole() {
        float circleX = DataHolder.getInstance().getPreferences(mContext).getFloat("circleX", 0);
        float circleY = DataHolder.getInstance().getPreferences(mContext).getFloat("circleY", 0);
        float circleRadius = DataHolder.getInstance().getPreferences(mContext).getFloat("circleRadius", 0);

        MPPointF pointF = pieChart.getCenterCircleBox();
        if (pointF.x != 0) {
            circleX = pointF.x;
            circleY = pointF.y;
            circleRadius = pieChart.getRadius();
            SharedPreferences.Editor editor = DataHolder.getInstance().getPreferences(mContext).edit();
            editor.putFloat("circleX", circleX);
            editor.putFloat("circleY", circleY);
            editor.putFloat("circleRadius", circleRadius);
            editor.apply();
        }
        float pieHoleRadius = circleRadius * 40 / 100;
        customCirclePieHole.setCircleRadiusInPixels(pieHoleRadius);
        customCirclePieHole.setCirclePosition(circleX, circleY);
        customCirclePieHole.isCircleForPie = true;
        customCirclePieHole.isClickable = true;
        // Clicks on the circle go to an ExpensesFragmentCallback built with this fragment.
        customCirclePieHole.setCircleClickListener(new ExpensesFragmentCallback(this));
        customCirclePieHole.invalidate();

        // The badge is centred on circleX using its width, and its top is set to the hole's lower
        // edge minus its width and 6 dp; with circleY 500, hole 120 and width 40, y is 580 minus 6
        // dp.
        int textWidth = unreadCountValuePieTV.getWidth();
        unreadCountValuePieTV.setX((circleX - textWidth / 2));
        unreadCountValuePieTV.setY((circleY + pieHoleRadius - textWidth) - dpToPx(6f));
    }

    /**
     * Sizes used by setFABHeight and drawCustomCirclePieHole are only known after layout, so both
     * run from the next global layout pass of the line chart holder. The listener removes itself,
     * so each call of this method yields one run.
     */
    private void drawCustomViewsUsingObserver() {
        ViewTreeObserver lineChartHolderVTO = lineChartHolder.getViewTreeObserver();
        lineChartHolderVTO.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateFabHeight(ExpensesFragment.this);
                redrawCustomCirclePieHole(ExpensesFragment.this);
                ExpensesFragment.getLineChartHolder(ExpensesFragment.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public static void runShowcaseStep(ExpensesFragment expensesFragment, View view, String str, String str2, View view2, String str3, String str4, View view3) {
        expensesFragment.runShowcaseStep(view, str, str2, view2, str3, str4, view3);
    }

    public static void setAdapterBar(ExpensesFragment expensesFragment, CategoryBarChartAdapter categoryBarChartAdapter) {
        expensesFragment.adapterBar = categoryBarChartAdapter;
    }

    public static void openTransactionsFromPieCentre(ExpensesFragment expensesFragment) {
        expensesFragment.openTransactionsFromPieCentre();
    }

    public static void setColorsForPieChart2(ExpensesFragment expensesFragment, int[] iArr) {
        expensesFragment.colorsForPieChart2 = iArr;
    }

    /**
     * Order matters: the line data must exist before a month position can index it, and
     * setMonthOnLineChartIfAvailable may overwrite the stored position before it is read here. The
     * stored position defaults to diffInMonth, the newest month.
     */
    private void fetchChartDataFromDB() {
        fetchLineChartDataFromDB();
        setMonthOnLineChartIfAvailable();
        selectedMonthPosition = DataHolder.getInstance().getPreferences(getContext()).getInt("selectedMonthPosition", diffInMonth);
        if (xValsLineData != null) {
            try {
                // A stored position beyond the current chart, for example 12 when the chart now
                // has six points, falls back to the newest month (index 5) and that choice is
                // saved.
                monthName = xValsLineData.get(selectedMonthPosition);
            } catch (IndexOutOfBoundsException e) {
                //does not exist
                if (xValsLineData.size() > 1) {
                    monthName = xValsLineData.get(xValsLineData.size() - 1);
                    selectedMonthPosition = xValsLineData.size() - 1;
                } else {
                    monthName = xValsLineData.get(0);
                    selectedMonthPosition = 0;
                }
                DataHolder.getInstance().getPreferences(getContext()).edit()
                        .putInt("selectedMonthPosition", selectedMonthPosition)
                        .apply();
            }
            // yearArraylist has the same length and order as xValsLineData, so the position gives
            // the year of the same point.
            year = yearArraylist.get(selectedMonthPosition);
            int selectedMonthIndex = Utils.getMonthIndex(monthName);
            DataHolder.getInstance().setMonth(selectedMonthIndex);
            DataHolder.getInstance().setYear(year);
            // If nothing could be drawn for the month, the graph table is asked to rebuild.
            boolean isCircleWithAmountDrawn = fetchPieChartDataFromDB(selectedMonthIndex, year);
            if (!isCircleWithAmountDrawn) {
                DatabaseManager.getDataBaseManager(getActivity()).refreshGraphTable();
            }
        }
    }

    /**
     * Builds the line chart's month points from the newest month back to the month of the earliest
     * graph record, summing amounts per month from the GraphModel table and, when the income line
     * is on, adding income per month. It also sets diffInMonth, the all-time and six-month
     * extremes, the December positions and yearArraylist, then reverses the lists so index 0 is
     * the oldest month.
     */
    private void fetchLineChartDataFromDB() {
        Calendar cal = Calendar.getInstance();
        int previousMonth = cal.get(Calendar.MONTH);
        int previousYear = cal.get(Calendar.YEAR);

        // Whatever month and year Utils.getUpdatedMonthYear returns for the current time become
        // the newest point of the chart.
        int newValues[] = Utils.getUpdatedMonthYear(getContext(), cal.getTimeInMillis(), previousMonth, previousYear);
        previousMonth = newValues[0];
        previousYear = newValues[1];

        // The day is set to 15 before the month: on the 31st, setting the month to February on a
        // lenient Calendar would roll over into March, and 15 also keeps every later one-month
        // step inside the intended month.
        cal.set(Calendar.DAY_OF_MONTH,15);
        cal.set(Calendar.YEAR,previousYear);
        cal.set(Calendar.MONTH,previousMonth);

        // -1 marks that no minimum has been seen yet.
        sixMonthMaxAmount = 0;
        sixMonthMinAmount = -1;
        maxAmount = 0;
        yearArraylist.clear();
        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getActivity());

        QueryBuilder<GraphModel, Integer> queryBuilder = dbManager.getDatabaseHelper().getGraphModelDao().queryBuilder();
        xValsLineData.clear();
        yValsLineData.clear();
        yValsLineIncomeData.clear();
        indexListOfYearLine.clear();
        // Oldest row first: ordering by year then month and skipping rows whose year is 0 makes
        // queryForFirst return the earliest real month.
        queryBuilder.orderBy("year", true).orderBy("month", true);
        queryBuilder.selectColumns("month", "year");
        GraphModel graphModel = null;
        try {
            queryBuilder.where().ne("year", 0);
            graphModel = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION 28: " + e.toString());
        }
            if (graphModel != null) {
                // Months between the newest point and the earliest record. Months are compared
                // with Calendar.MONTH values in the queries, so both use zero-based months; for
                // March 2024 (2) and October 2022 (9), 24 - 7 = 17, giving 18 points.
                diffInMonth = ((cal.get(Calendar.YEAR) - graphModel.getYear()) * 12) + (cal.get(Calendar.MONTH) - graphModel.getMonth());
                if (diffInMonth < 5) {
                    diffInMonth = 5;
                }
            }
        // Ensures the chart covers at least as many months as the average is computed over.
        diffInMonth = Math.max(diffInMonth, Utils.getAverageCalculationMonths(getContext()));

        boolean isIncomeEnabled = DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false);

        // Iteration length steps one month further back each time; length2 is the point's x, so
        // length 0 (the newest month) lands at x = diffInMonth and the last iteration at x = 0.
        for (int length = 0; length <= (diffInMonth); length++) {
            float amount = 0;
            int length2 = Math.abs(length - (diffInMonth));
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);

            try {
                // The month and year of this iteration are read before the step back, so the
                // Calendar already points at the next, older month.
                cal.add(Calendar.MONTH, -1);
                // The builder is reused for each month's sum; reset drops the previous select and
                // where clauses.
                queryBuilder.reset();
                queryBuilder.selectRaw("SUM( amount) ");
                queryBuilder.groupBy("month");
                queryBuilder.where().eq("month", month).and().eq("year", year);
                // Months without rows keep amount 0 rather than running the raw sum query.
                if (queryBuilder.countOf() > 0) {
                    amount = dbManager.getDatabaseHelper().getGraphModelDao().queryRawValue(queryBuilder.prepareStatementString());
                }
                if (maxAmount < amount) {
                    maxAmount = amount;
                }
                // Iterations 0 to 5 are the six newest months, which the chart shows first.
                if (length <= 5 && sixMonthMaxAmount < amount) {
                    sixMonthMaxAmount = amount;
                }
                if (length <= 5 && ((sixMonthMinAmount == -1) || (sixMonthMinAmount > amount))) {
                    sixMonthMinAmount = amount;
                }
                xValsLineData.add(Utils.getMonth(month));
                yValsLineData.add(new Entry(length2, amount));
                yearArraylist.add(year);

                // diffInMonth - length equals length2, the December point's x; after the reversal
                // yearArraylist at that index holds the December's year, which labels the year
                // line.
                if (month == Calendar.DECEMBER) {
                    int position = diffInMonth - length;
                    indexListOfYearLine.add(position);
                }

                // Income can raise the maxima but not the six-month minimum, and income points use
                // the same x as the expense point of that month.
                if(isIncomeEnabled){
                            float incomeAmount = dbManager.fetchIncome(month, year);
                            if (maxAmount < incomeAmount) {
                                maxAmount = incomeAmount;
                            }
                            if (length <= 5 && (sixMonthMaxAmount < incomeAmount)) {
                                sixMonthMaxAmount = incomeAmount;
                            }
                            yValsLineIncomeData.add(new Entry(length2, incomeAmount));
                        }
            }
            catch (SQLException sqle) {
                // A failed query still adds the month with the amount reached so far, so
                // xValsLineData, yValsLineData and yearArraylist keep the same length.
                if (month == Calendar.DECEMBER) {
                    int position = diffInMonth - length;
                    indexListOfYearLine.add(position);
                }
                xValsLineData.add(Utils.getMonth(month));
                yValsLineData.add(new Entry(length2, amount));
                yearArraylist.add(year);
            }
        }
        // Equal six-month maximum and minimum, for example six months of 0, resets the minimum to
        // 0.
        if (sixMonthMaxAmount == sixMonthMinAmount)
            sixMonthMinAmount = 0;
        latestSixMonthMaxAmount = sixMonthMaxAmount;

        // Entries were added newest first; reversing every parallel list makes list index equal x
        // for lookups by position.
        Collections.reverse(yValsLineData);
        Collections.reverse(yValsLineIncomeData);
        Collections.reverse(xValsLineData);
        Collections.reverse(yearArraylist);
}

    /**
     * Loads the selected month's category breakdown and returns true when anything was drawn.
     * Categories of 5% or more each get their own slice and row; those under 5% become separate
     * slices when there are at most two (or one of them is "Cash In Hand"), otherwise they are
     * merged into a "Multiple" slice. Not-counted categories, unread badges, the cash row, the
     * header total and income follow.
     */
    private boolean fetchPieChartDataFromDB(int month, int year) {
        totalAmount = 0;
        newTotalAmount = 0; monthlIncomeTotal = 0;
        categoryMaxAmount = 0;
        String log = "";
        List<GraphModel> graphList = null;
        HashMap<String, Integer> categoryColorHashMap = Utils.getcategoryColorHashMap(getContext());
        // Small categories are shown on their own only when there are at most this many of them.
        final int maxEntryCount = 2;
        boolean areTransactionsAdded = false;
        int numberOfItemsInPieChart = 0;
        DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getActivity());
        // The pie lists are replaced with new objects rather than cleared.
        xValsPieData = null;
        xValsPieData = new ArrayList<>();
        yValsPieData = null;
        yValsPieData = new ArrayList<>();
        categoryColorArraylist.clear();
        graphList = null;
        QueryBuilder<GraphModel, Integer> graphQueryBuilder = dbManager.getDatabaseHelper().getGraphModelDao().queryBuilder();
        categoryArray.clear();
        int listSize = 0;
        try {
            graphQueryBuilder.groupBy("category");
            // percentage is a stored column of the graph table; this query takes only the
            // categories at 5% or more, largest amount first.
            graphQueryBuilder.where().eq("month", month).and().eq("year", year).and().ge("percentage", 5);
            graphQueryBuilder.orderBy("amount", false);
            graphList = graphQueryBuilder.query();
            categoryTitleArrayList = null;
            categoryTitleArrayList = new ArrayList<>();
            listSize = graphList.size();
        } catch (Exception e) {
            // On a failed query listSize stays 0, so the per-category loop below is skipped.
            e.printStackTrace();
            UpdateServerFlags us = new UpdateServerFlags(getContext(), null);
            us.prepareApiRequest("EXCEPTION 27.1: " + e.toString());
            Utils.resetCategoryAndTypeValues(getContext());
        }
        log += "graphListSize: " + listSize;
            if (listSize > 0) {

                        try {
                            // Rows are ordered by amount descending, so the first row holds the
                            // largest category amount.
                            categoryMaxAmount = graphList.get(0).getAmount();
                            log += "graphModelList.get(0).getAmount(): " + graphList.get(0).getAmount();
                            for (int i = 0; i < listSize; i++) {
                                GraphModel graphModel = graphList.get(i);
                                String category = "";
                                category = graphModel.getCategory();
                                totalAmount = totalAmount + graphModel.getAmount();

                                try {
                                    // Inside the loop, for each row, the category table is
                                    // counted; with fewer than 16 rows the defaults are inserted,
                                    // the colour map is rebuilt from them and the count is
                                    // reported.
                                    List<Category> categoryList = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getCategoryDao().queryBuilder().query();
                                    int categoryCount = 0;
                                    if(categoryList != null) categoryCount = categoryList.size();
                                    if (categoryCount < 16) {
                                        Utils.insertDataInToCategoryTable(getContext());
                                        Utils.populateCategoryHashmaps(getActivity().getApplicationContext());
                                        categoryColorHashMap = Utils.getcategoryColorHashMap(getActivity());
                                        categoryList = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getCategoryDao().queryBuilder().query();
                                        UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
                                        updateServerFlags.prepareApiRequest("EXCEPTION EF <16: " + categoryCount);
                                    }
                                    // Builds a log of every category's colour and image for the
                                    // error report sent if a later step fails.
                                    for (Category ctr : categoryList) {
                                        log += (",cat:" + ctr.getCategory() + ",color:" + ctr.getCategoryColor() + ",img:" + ctr.getImageName());
                                    }
                                }catch (Exception e){
                                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
                                    updateServerFlags.prepareApiRequest("EXCEPTION EF : " + e.toString());
                                }

                                    log += ("cat: " + category + ",totalAmt: " + totalAmount);
                                if (categoryColorHashMap == null) {
                                    log += (",categoryColorHashMap is null");
                                    categoryColorHashMap = dbManager.fetchCategoryColorFromDB(getActivity());
                                }
                                // Unboxing a missing colour throws, which the catch below reports
                                // together with each graph row.
                                int color = categoryColorHashMap.get(category);
                                log += (",color: " + color);
                                addPieData(category, (int) graphModel.getAmount(), i, color);
                                log += (",data added to pie");
                                addGraphDataToListChart(category, graphModel.getAmount(), color);
                                log += (",data added to list");
                            }
                            // Any row, even one with a failed category check, counts as drawn.
                            areTransactionsAdded = true;
                        } catch (Exception e) {
                            // After a failure the catch has already asked the graph table to
                            // rebuild and still returns true, so fetchChartDataFromDB, which
                            // rebuilds when this method returns false, does not do it again.
                            e.printStackTrace();
                            String categories = "";
                            for (int j = 0; j < listSize; j++) {
                                categories += graphList.get(j).getCategory() + " " + graphList.get(j).getAmount() + " " + graphList.get(j).getPercentage() + " " + graphList.get(j).getMonth() + " " + graphList.get(j).getYear() + "\n";
                            }
                            UpdateServerFlags us = new UpdateServerFlags(getContext(), null);
                            us.prepareApiRequest("EXCEPTION 27.2: " + log + " e: " + e.toString() + "\n" + categories);
                            Utils.resetCategoryAndTypeValues(getContext());
                            dbManager.refreshGraphTable();
                            areTransactionsAdded = true;
                        }
            }

        int count = 0;
        try {
            graphQueryBuilder.reset();
            graphQueryBuilder.groupBy("category");
            GraphModel graphModel = null;
            GraphModel graphModel1 = null;
            // Second query: the categories under 5% for the same month, largest first.
            graphQueryBuilder.where().eq("month", month).and().eq("year", year).and().lt("percentage", 5);
            graphQueryBuilder.orderBy("amount", false);

            if (graphList != null) {
                graphList.clear();
            }
            graphList = graphQueryBuilder.query();
            // Number of slices already present, passed as the next slice's index.
            numberOfItemsInPieChart = xValsPieData.size();
                if (graphList != null && graphList.size() > 0) count = graphList.size();
                // Zero, one or two small categories: each gets a slice, except that exactly two
                // without "Cash In Hand" are merged.
                if (count == 0 || count <= maxEntryCount) {
                    if(count>0) {
                        graphModel = graphList.get(0);
                        boolean areEntriesToBeMerged = false;

                        // Merging needs two entries and neither may be "Cash In Hand", which
                        // always keeps its own slice.
                        if (count == 2) {
                            graphModel1 = graphList.get(1);
                            if (!graphModel.getCategory().equalsIgnoreCase("Cash In Hand") && !graphModel1.getCategory().equalsIgnoreCase("Cash In Hand"))
                                areEntriesToBeMerged = true;
                        }

                        if (areEntriesToBeMerged) {
                            if(categoryColorHashMap==null){
                                categoryColorHashMap = dbManager.fetchCategoryColorFromDB(getActivity());
                            }
                            //do "other" stuff for two entries
                            float extraAmount = graphModel.getAmount() + graphModel1.getAmount();
                            // Example: two small categories of 40 and 30 give two list rows, one
                            // "Multiple" slice of 70, and the 40 one becomes categoryToBeSelected
                            // because rows come largest first.
                            categoryToBeSelected = graphModel.getCategory();
                            addGraphDataToListChart(categoryToBeSelected, graphModel.getAmount(), categoryColorHashMap.get(categoryToBeSelected));
                            categoryTitleArrayList.add(categoryToBeSelected);
                            String category = graphModel1.getCategory();
                            addGraphDataToListChart(graphModel1.getCategory(), graphModel1.getAmount(), categoryColorHashMap.get(category));
                            categoryTitleArrayList.add(category);
                            // The merged slice uses the colour stored under the "Multiple" key of
                            // the map.
                            categoryColorArraylist.add(categoryColorHashMap.get("Multiple"));
                            totalAmount = totalAmount + extraAmount;
                            xValsPieData.add("Multiple");
                            yValsPieData.add(new PieEntry(extraAmount, "Multiple"));
                        } else {
                            // One small category, or two where one is "Cash In Hand": each becomes
                            // its own slice.
                            String category = graphModel.getCategory();
                            //common stuff for 1/2 entries
                            if(categoryColorHashMap==null){
                                categoryColorHashMap = dbManager.fetchCategoryColorFromDB(getActivity());
                            }
                            int color = categoryColorHashMap.get(category);
                            totalAmount = totalAmount + graphModel.getAmount();
                            // A "Cash In Hand" slice is added directly, without a published title,
                            // so it never reaches DataHolder's title list.
                            if (category.equalsIgnoreCase("Cash In Hand")) {
                                isListContainCashInHand = true;
                                xValsPieData.add("Cash In Hand");
                                yValsPieData.add(new PieEntry(graphModel.getAmount(), "Cash In Hand"));
                                categoryColorArraylist.add(color);
                            } else {
                                addPieData(category, (int) graphModel.getAmount(), numberOfItemsInPieChart, color);
                            }
                            addGraphDataToListChart(category, graphModel.getAmount(), color);

                            // graphModel1 is only set when count is 2, so this handles the second
                            // of two unmerged entries.
                            if (graphModel1 != null) {
                                category = graphModel1.getCategory();
                                color = categoryColorHashMap.get(category);
                                //common stuff for 1/2 entries
                                totalAmount = totalAmount + graphModel1.getAmount();
                                if (category.equalsIgnoreCase("Cash In Hand")) {

                                    isListContainCashInHand = true;
                                    xValsPieData.add("Cash In Hand");
                                    yValsPieData.add(new PieEntry(graphModel1.getAmount(), "Cash In Hand"));
                                    categoryColorArraylist.add(color);
                                } else {
                                    addPieData(category, (int) graphModel1.getAmount(), numberOfItemsInPieChart + 1, color);
                                }
                                addGraphDataToListChart(category, graphModel1.getAmount(), color);
                            }
                        }
                    }
                }
            else if(count > maxEntryCount) {
                    //multiple stuff
                    float merge = 0;
                    // More than two small categories: non-cash amounts are summed into one
                    // "Multiple" slice and "Cash In Hand" keeps its own. Example: A 40, Cash 30, B
                    // 20, C 10 give list rows for all four, a Cash slice of 30 and a Multiple
                    // slice of 70, with A as categoryToBeSelected.
                    boolean cashChecked = false;
                    boolean categorySelected = false;
                    for (int x = 0; x < count; x++) {
                        graphModel = graphList.get(x);
                        String category = graphModel.getCategory();
                        if(categoryColorHashMap==null){
                            categoryColorHashMap = dbManager.fetchCategoryColorFromDB(getActivity());
                        }
                        int color = categoryColorHashMap.get(category);

                        // Only the first non-cash entry, the largest, is remembered as the
                        // category opened by a tap on the merged slice.
                        if(!category.equalsIgnoreCase("Cash In Hand")){
                            if (!categorySelected) {
                                categoryToBeSelected = category;
                                categorySelected = true;
                            }
                            merge += graphModel.getAmount();
                            categoryTitleArrayList.add(category);
                            addGraphDataToListChart(category, graphModel.getAmount(), color);
                        }else{
                            // Cash goes through addPieData, which also adds its title; that title
                            // is removed after the branches.
                            totalAmount += graphModel.getAmount();
                            addPieData(category, (int) graphModel.getAmount(), numberOfItemsInPieChart, color);
                            addGraphDataToListChart(category, graphModel.getAmount(), color);
                            cashChecked = true;
                        }
                    }
                // Both branches add the merged slice in the same way; only the cash flag differs.
                if(cashChecked){
                    isListContainCashInHand = true;
                    if(merge > 0) {
                        totalAmount = totalAmount + merge;
                        xValsPieData.add("Multiple");
                        yValsPieData.add(new PieEntry(merge, "Multiple"));
                        categoryColorArraylist.add(categoryColorHashMap.get("Multiple"));
                    }
                }else{
                    if(merge > 0) {
                        totalAmount = totalAmount + merge;
                        xValsPieData.add("Multiple");
                        yValsPieData.add(new PieEntry(merge, "Multiple"));
                        categoryColorArraylist.add(categoryColorHashMap.get("Multiple"));
                    }
                }
                }
                // Removes the first "Cash In Hand" title, so callers of DataHolder's list see only
                // other categories.
                int indexOf = categoryTitleArrayList.indexOf("Cash In Hand");
                if (indexOf > (-1))
                    categoryTitleArrayList.remove(indexOf);
        } catch (Exception e) {
            // Reports each small-category row and asks for a rebuild; rows and slices added before
            // the failure stay.
            e.printStackTrace();
            String categories = "";
            for (int j = 0; j < count; j++) {
                categories += graphList.get(j).getCategory() + " " + graphList.get(j).getAmount() + " " + graphList.get(j).getPercentage() + " " + graphList.get(j).getMonth() + " " + graphList.get(j).getYear() + "\n";
            }
            UpdateServerFlags us = new UpdateServerFlags(getContext(), null);
            us.prepareApiRequest("EXCEPTION 27.3: " + e.toString() + "\n" + categories);
            Utils.resetCategoryAndTypeValues(getContext());
            dbManager.refreshGraphTable();
        }
        // Not-counted rows go after all counted rows; callers sort the rows by amount afterwards.
        addNotCountedCategoryRows(dbManager, categoryColorHashMap, month, year);
        DataHolder.getInstance().setCategoryTitleList(categoryTitleArrayList);
        // The badge counts unseen transactions, cash inflows and transfers for the month together.
        long unreadCount = dbManager.fetchUnSeenTransactionCount(month, year, false);
        unreadCount += dbManager.fetchUnSeenCashInFlowCount(month,year,false);
        unreadCount += dbManager.fetchUnSeenTransferCount(month,year,false);
        // dp to pixels rounded to nearest: at density 2.75, 12 dp is 33 + 0.5 = 33.5, truncated to
        // 33 px.
        float scale = getResources().getDisplayMetrics().density;
        int paddingLeft = (int) ((12 * scale) + 0.5f);
        int paddingRight = (int) ((4 * scale) + 0.5f);
        int paddingRightSpace = (int) ((32 * scale) + 0.5f);

        // With a badge, the header's right padding grows to 32 dp to leave room for it; without,
        // the pie and list badges become INVISIBLE while the bar badge becomes GONE.
        if(unreadCount > 0){
            unreadCountValuePieTV.setVisibility(View.VISIBLE); unreadCountValuePieTV.setText(String.valueOf(unreadCount));
            listChartTotalTV.setPadding(paddingLeft, paddingRight, paddingRightSpace, paddingRight);
            unreadCountValueListTV.setVisibility(View.VISIBLE);unreadCountValueListTV.setText(String.valueOf(unreadCount));
            barChartTotalTV.setPadding(paddingLeft, paddingRight, paddingRightSpace, paddingRight);
            unreadCountValueBarTV.setVisibility(View.VISIBLE);unreadCountValueBarTV.setText(String.valueOf(unreadCount));
        }else{
            listChartTotalTV.setPadding(paddingLeft, paddingRight, paddingLeft, paddingRight);
            barChartTotalTV.setPadding(paddingLeft, paddingRight, paddingLeft, paddingRight);
            unreadCountValuePieTV.setVisibility(View.INVISIBLE);
            unreadCountValueListTV.setVisibility(View.INVISIBLE);
            unreadCountValueBarTV.setVisibility(View.GONE);
        }
        // With cash excluded from reports, the cash row is always shown and the month total is the
        // expense table's sum.
        boolean shouldExcludeCIHFromReports = DataHolder.getInstance().getPreferences(getContext()).getBoolean("prefExcludeCIHFromReports", false);
        if (shouldExcludeCIHFromReports) {
            cihRL.setVisibility(View.VISIBLE);
            newTotalAmount = dbManager.fetchSumOfExpenseTable(getContext(),month,year);
        } else {
            // Cash in hand row is shown when the month's cash balance is not positive
            if(dbManager.fetchBalanceCashInFlow(month,year,false) <= 0) cihRL.setVisibility(View.VISIBLE);
            else cihRL.setVisibility(View.GONE);
            // Otherwise the total is non-cash expenses plus the positive cash-inflow entries.
            float totalAmountTemp = dbManager.fetchSumOfNonCashExpenses(getContext(),month, year);
            newTotalAmount = totalAmountTemp + dbManager.fetchSumOfCashInFlowPositivEntries(month,year);
        }
        monthlIncomeTotal = dbManager.fetchIncome(month,year);
        // When the symbol is two characters long it is trimmed and put before the cash balance;
        // otherwise the balance is shown without it. The cast to long drops the fraction, so
        // 1234.75 shows as 1234.
        if(currencySymbol.length() == 2){
            cihTV.setText("Cash "+currencySymbol.trim()+Utils.getAmountFormatted(getContext(),(long) dbManager.fetchBalanceCashInFlow(month,year,false), defCurrency) );
        }else{
            cihTV.setText("Cash "+Utils.getAmountFormatted(getContext(),(long) dbManager.fetchBalanceCashInFlow(month,year,false), defCurrency) );
        }

        // A negative total is shown as 0.
        if(newTotalAmount < 0) newTotalAmount = 0;
        calculatePercentagesForBarChart();
        // Rows from any step count as drawn, including not-counted rows alone.
        boolean isCircleWithAmountDrawn = areTransactionsAdded || !categoryArray.isEmpty();
        return isCircleWithAmountDrawn;
    }

    /**
     * Returns the first x position whose month index and year match; failing that, the given
     * fallback if it is still in range; failing that, the newest point clamped to the list size;
     * and 0 for an empty chart. Example: March 2024 missing after a reload and fallback 20 on a
     * 12-point chart gives min(diffInMonth, 11).
     */
    private int findLineChartPosition(int preferredMonth, int preferredYear, int fallbackPosition) {
        for (int i = 0; i < xValsLineData.size() && i < yearArraylist.size(); i++) {
            if (Utils.getMonthIndex(xValsLineData.get(i)) == preferredMonth && yearArraylist.get(i).intValue() == preferredYear) {
                return i;
            }
        }
        if (fallbackPosition >= 0 && fallbackPosition < xValsLineData.size()) {
            return fallbackPosition;
        }
        if (!xValsLineData.isEmpty()) {
            return Math.min(diffInMonth, xValsLineData.size() - 1);
        }
        return 0;
    }

    /**
     * Switches the line chart between showing every month and the six-point window, saving the
     * choice first.
     */
    private void fitScreenLineChart(boolean setToFitScreen, XAxis xAxis, LineData lineData) {

        isFitScreen = setToFitScreen;
        DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("chart_is_fit_screen", isFitScreen).apply();

            if (isFitScreen) {
                lowestVisibleXIndex = 0;
                // With many months labels would overlap, so only every (diffInMonth / 10 + 1)-th
                // label is drawn: 24 months gives every third; beyond 15 months the point values
                // are hidden as well.
                if (diffInMonth > 10) {
                    xAxis.setGranularity((diffInMonth / 10) + 1);
                    xAxis.setGranularityEnabled(true);
                }
                if(diffInMonth > 15) lineData.setDrawValues(false);
                mLineChart.fitScreen();
            } else {
                lineData.setDrawValues(true);
                xAxis.setGranularity(1f);
                xAxis.setGranularityEnabled(true);
                // Leaving the full view selects the newest month.
                selectedMonthPosition = diffInMonth;
                float scale = 1f;
                // The Y zoom is maxAmount / incrementedMaxAmount when the reference line is below
                // the all-time maximum: 9000 over 6000 gives 1.5; otherwise it stays 1.
                if ((incrementedMaxAmount) != 0 && maxAmount != (latestSixMonthMaxAmount)) {
                    scale = (maxAmount) / incrementedMaxAmount;
                }

                // Zooms around x = diffInMonth - 2.5, the middle of the newest six points, then
                // narrows the visible width to 5 to 5.1 units, six points.
                float moveTo = (float) (diffInMonth - 2.5);

                mLineChart.zoom(1f, scale, moveTo, 0, YAxis.AxisDependency.LEFT);
                mLineChart.setVisibleXRange(5f, 5.1f);
            }
    }

    /**
     * Uses Utils.getFormattedValue when Utils.canBeIndianUser is true, otherwise the
     * currency-aware Utils.getAmountFormatted with defCurrency.
     */
    private String formatTransactionListTotal(float amount) {
        if(Utils.canBeIndianUser(mContext)){
            return Utils.getFormattedValue(getContext(), amount);
        }else{
            return Utils.getAmountFormatted(getContext(), amount, defCurrency);
        }
    }

    public static void onBarChartSelected(ExpensesFragment expensesFragment, View view) {
        expensesFragment.onBarChartSelected(view);
    }

    public static void setSelectedMonthPosition(ExpensesFragment expensesFragment, int i) {
        expensesFragment.selectedMonthPosition = i;
    }

    /**
     * Maps a requested view to one that can be drawn: null or empty becomes "Pie Chart", and "Pie
     * Chart" with no slices but some rows (for example only not-counted rows) becomes "Bar Chart".
     * Other values, including "No Chart Data", pass through.
     */
    private String getDisplayableChartView(String requestedView) {
        String displayableView = requestedView;
        if (displayableView == null || displayableView.length() == 0) {
            displayableView = "Pie Chart";
        }
        if ("Pie Chart".equals(displayableView) && (yValsPieData == null || yValsPieData.size() == 0)) {
            if (categoryArray != null && !categoryArray.isEmpty()) {
                displayableView = "Bar Chart";
            }
        }
        return displayableView;
    }

    public static boolean onListChartItemLongClick(ExpensesFragment expensesFragment, AdapterView adapterView, View view, int i, long j) {
        return expensesFragment.onListChartItemLongClick(adapterView, view, i, j);
    }

    public static void onExpenseFilterChanged(ExpensesFragment expensesFragment, CompoundButton compoundButton, boolean z) {
        expensesFragment.onIncomeSwitchChanged(compoundButton, z);
    }

    public static void setSixMonthMaxAmount(ExpensesFragment expensesFragment, float f) {
        expensesFragment.sixMonthMaxAmount = f;
    }

    public static boolean onBarChartItemLongClick(ExpensesFragment expensesFragment, AdapterView adapterView, View view, int i, long j) {
        return expensesFragment.onBarChartItemLongClick(adapterView, view, i, j);
    }

    public static void setSixMonthMinAmount(ExpensesFragment expensesFragment, float f) {
        expensesFragment.sixMonthMinAmount = f;
    }

    /**
     * Case-insensitive name match against the current rows; a null name or list gives false and
     * null rows are skipped.
     */
    private boolean isCategoryAlreadyInChartRows(String categoryName) {
        if (categoryName == null || categoryArray == null) {
            return false;
        }
        for (CategoryListChartItemModel chartItem : categoryArray) {
            if (chartItem != null && categoryName.equalsIgnoreCase(chartItem.getCategoryName())) {
                return true;
            }
        }
        return false;
    }

    public static void openTransactionsFromBarTotal(ExpensesFragment expensesFragment, View view) {
        expensesFragment.openTransactionsFromBarTotal(view);
    }

    public static void setYear2(ExpensesFragment expensesFragment, int i) {
        expensesFragment.year = i;
    }

    public static void openTransactionsFromBarLabel(ExpensesFragment expensesFragment, View view) {
        expensesFragment.openTransactionsFromBarLabel(view);
    }

    public static float getSixMonthVisibleLowestAmount(ExpensesFragment expensesFragment) {
        return expensesFragment.calculateSixMonthVisibleLowestAmount();
    }

    public static void onListChartItemClick(ExpensesFragment expensesFragment, AdapterView adapterView, View view, int i, long j) {
        expensesFragment.onListChartItemClick(adapterView, view, i, j);
    }

    public static float getSixMonthVisibleMaxAmount(ExpensesFragment expensesFragment) {
        return expensesFragment.calculateSixMonthVisibleMaxAmount();
    }

    /**
     * Opens the transaction list for the selected month and year. isShowAllTransactions is the
     * negation of the stored transactionListActivityShown flag, which this fragment only reads.
     */
    private void openTransactionsFromPieCentre() {
        boolean isTransListActivityShownBefore = DataHolder.getInstance().getPreferences(mContext).getBoolean("transactionListActivityShown", false);
        Utils.logChurnEvent(mContext,"List opened from pie centre");
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("month", Utils.getMonthIndex(monthName));
        intent.putExtra("year", year);
        intent.putExtra("isShowAllTransactions", !isTransListActivityShownBefore);
        if (getActivity() != null) getActivity().startActivity(intent);
    }

    /**
     * The view argument is unused by this handler.
     */
    private void openCategoryReportPreferences(View view) {
        if (getActivity() != null) {
            startActivity(new Intent(getActivity(), CategoryReportPreferencesActivity.class));
        }
    }

    /**
     * This and the other openTransactionsFrom handlers below send the same month index and year to
     * the transaction list; they differ only in the churn event label. The intent is built even
     * when the activity is gone, but only started when it exists.
     */
    private void openTransactionsFromBarIcon(View view) {
        Utils.logChurnEvent(getContext(),"List opened from bar btn");
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("month", Utils.getMonthIndex(monthName));
        intent.putExtra("year", year);
        if (getActivity() != null) getActivity().startActivity(intent);
    }

    /**
     * commit writes the preference synchronously, so the choice is stored before the view switch;
     * the analytics user property records the chart type.
     */
    private void onBarChartSelected(View view) {
        DataHolder.getInstance().getPreferences(getActivity()).edit().putString("visibleChartType", "Bar Chart").commit();
        mFirebaseAnalytics.setUserProperty("chart_type", "Bar Chart");
        activeView = "Bar Chart";
        setActiveView("Bar Chart");
        Utils.logChurnEvent(getContext(),"bar chart selected");
    }

    private void onListChartSelected(View view) {
        DataHolder.getInstance().getPreferences(getActivity()).edit().putString("visibleChartType", "List Chart").commit();
        mFirebaseAnalytics.setUserProperty("chart_type", "List Chart");
        activeView = "List Chart";
        setActiveView("List Chart");
        Utils.logChurnEvent(getContext(),"list chart selected");
    }

    private void openTransactionsFromBarLabel(View view) {
        Utils.logChurnEvent(getContext(),"List opened from bar btn");
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("month", Utils.getMonthIndex(monthName));
        intent.putExtra("year", year);
        if (getActivity() != null) getActivity().startActivity(intent);
    }

    private void openTransactionsFromListIcon(View view) {
        Utils.logChurnEvent(getContext(),"List opened from list btn");
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("month", Utils.getMonthIndex(monthName));
        intent.putExtra("year", year);
        if (getActivity() != null) getActivity().startActivity(intent);
    }

    private void openTransactionsFromListTotal(View view) {
        Utils.logChurnEvent(getContext(),"List opened from list btn");
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("month", Utils.getMonthIndex(monthName));
        intent.putExtra("year", year);
        if (getActivity() != null) getActivity().startActivity(intent);
    }

    private void openTransactionsFromListLabel(View view) {
        Utils.logChurnEvent(getContext(),"List opened from list btn");
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("month", Utils.getMonthIndex(monthName));
        intent.putExtra("year", year);
        if (getActivity() != null) getActivity().startActivity(intent);
    }

    private void openTransactionsFromBarTotal(View view) {
        Utils.logChurnEvent(getContext(),"List opened from bar btn");
        Intent intent = new Intent(getActivity(), TransactionListActivity.class);
        intent.putExtra("month", Utils.getMonthIndex(monthName));
        intent.putExtra("year", year);
        if (getActivity() != null) getActivity().startActivity(intent);
    }

    /**
     * Cash In Hand details are a fragment swapped in through HomeActivity rather than an activity.
     */
    private void onCashInFlowClicked(View view) {
        ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer,
                CashInFlowFragment.newInstance(Utils.getMonthIndex(monthName),
                        year, false,diffInMonth), "cash_in_flow");
    }

    /**
     * Reacts only when the user pressed the switch, so the setChecked call in onStart neither
     * rewrites the preference nor rebuilds the chart. The line data is fetched again because
     * income points are only loaded when the preference is on.
     */
    private void onIncomeSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isPressed()) {
            if (isChecked) {
                DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("income_line_chart_enabled", true).commit();
                Utils.logChurnEvent(getContext(),"Income line enabled");
            } else {
                DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("income_line_chart_enabled", false).commit();
                Utils.logChurnEvent(getContext(),"Income line disabled");
            }
            fetchLineChartDataFromDB();
            try {
                setUpLineChart();
            }catch(Exception e){
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
                updateServerFlags.prepareApiRequest("EXCEPTION EF SETUPLC 2: " + e.toString());
            }
            // The chart was rebuilt, so blur and the active view (whose header gains or loses the
            // income part) are re-applied.
            applyPrivacyBlur(privacyBlurEnabled);

            if(activeView != null)  setActiveView(activeView);
        }

    }

    private void onPieChartSelected(View view) {
        DataHolder.getInstance().getPreferences(getActivity()).edit().putString("visibleChartType", "Pie Chart").commit();
        mFirebaseAnalytics.setUserProperty("chart_type", "Pie Chart");
        activeView = "Pie Chart";
        setActiveView("Pie Chart");
        Utils.logChurnEvent(getContext(),"pie chart selected");
    }

    private void showSubscriptionDialog(View view) {
        Utils.showSubscriptionDialog(getActivity(), getActivity(), "Home Manual");
    }

    /**
     * Sets the line chart holder's bottom padding to the system-bar inset, replacing rather than
     * adding to the old value, and returns the insets so other views still receive them.
     */
    private WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        lineChartHolder.setPadding(lineChartHolder.getPaddingLeft(), lineChartHolder.getPaddingTop(),
                lineChartHolder.getPaddingRight(), bars.bottom); // apply padding to the view ;
        return insets;
    }

    /**
     * i indexes categoryArray, the adapter's own list, so rows and categories always line up.
     * "Cash In Hand" opens the cash-flow fragment; any other row opens category details with the
     * month label, chart span and position. Failures are reported with the list size and index.
     */
    private void onBarChartItemClick(AdapterView adapterView, View view, int i, long j) {
        try {
            String categoryName = categoryArray.get(i).getCategoryName();
            if (categoryName.equalsIgnoreCase("Cash In Hand")) {

                ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer,
                        CashInFlowFragment.newInstance(Utils.getMonthIndex(monthName),
                                year, false, diffInMonth), "cash_in_flow");
            } else {
                Intent intent = new Intent(getActivity(), CategoryDetailsActivity.class);
                intent.putExtra("category", categoryName);
                intent.putExtra("selectedMonthName", monthName);
                intent.putExtra("diffInMonth", diffInMonth);
                intent.putExtra("selectedMonthPosition", selectedMonthPosition);
                startActivity(intent);
            }
        }catch(Exception e){
            UpdateServerFlags us = new UpdateServerFlags(getContext() ,null);
            us.prepareApiRequest("EXCEPTION BARCHRT " + e.toString() + " categoryArray " + categoryArray.size() + " i " + i);
        }
    }

    /**
     * Long-press opens the count options for the pressed category; returning true consumes the
     * event, so a normal click does not follow.
     */
    private boolean onBarChartItemLongClick(AdapterView adapterView, View view, int i, long j) {
        if (i >= 0 && i < categoryArray.size()) {
            showCategoryCountOptionsDialog(categoryArray.get(i).getCategoryName());
        }
        return true;
    }

    /**
     * Same routing as the bar list, but the activity is started only when it exists.
     */
    private void onListChartItemClick(AdapterView adapterView, View view, int i, long j) {
        try {
            String categoryName = categoryArray.get(i).getCategoryName();
            if (categoryName.equalsIgnoreCase("Cash In Hand")) {

                ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer,
                        CashInFlowFragment.newInstance(Utils.getMonthIndex(monthName),
                                year, false, diffInMonth), "cash_in_flow");
            } else {
                Intent intent = new Intent(getActivity(), CategoryDetailsActivity.class);
                intent.putExtra("category", categoryName);
                intent.putExtra("selectedMonthPosition", selectedMonthPosition);
                intent.putExtra("diffInMonth", diffInMonth);
                intent.putExtra("selectedMonthName", monthName);
                if (getActivity() != null) {
                    getActivity().startActivity(intent);
                }
            }
        }catch(Exception e){
            UpdateServerFlags us = new UpdateServerFlags(getContext() ,null);
            us.prepareApiRequest("EXCEPTION LISTCHRT " + e.toString() + " categoryArray " + categoryArray.size() + " i " + i);
        }
    }

    private boolean onListChartItemLongClick(AdapterView adapterView, View view, int i, long j) {
        if (i >= 0 && i < categoryArray.size()) {
            showCategoryCountOptionsDialog(categoryArray.get(i).getCategoryName());
        }
        return true;
    }

    /**
     * Advances the walkthrough. When nothing is spent yet, steps are skipped: with no line data
     * and Utils.canBeIndianUser true the counter jumps to 1, otherwise (data exists or not that
     * user) to 2, which hides the overlay. Example: counter 0, total 0, six-month max 0 → the
     * second target is shown, then the counter becomes 2.
     */
    private void runShowcaseStep(View showcaseView2, String str, String str2, View showcaseView3, String str3, String str4, View showcaseView4) {

        //Reset the showcaseview based on state of home screen
        if(totalAmount <= 0) {
            if (sixMonthMaxAmount == 0 && showcaseViewCounter < 1 &&  Utils.canBeIndianUser(mContext)) showcaseViewCounter = 1;
            else if((sixMonthMaxAmount > 0 || !Utils.canBeIndianUser(mContext)) && showcaseViewCounter < 2) showcaseViewCounter = 2;
        }
        try {
            switch (showcaseViewCounter) {
                case 0:
                    // showcase specific setup
                    showcaseView.setShowcase(new ViewTarget(showcaseView2), true);
                    showcaseView.setContentTitle(str);
                    showcaseView.setContentText(str2);
                    break;
                case 1:
                    // changing position of ShowcaseView after 1st view has shown
                    showcaseView.setShowcase(new ViewTarget(showcaseView3), true);
                    showcaseView.setContentTitle(str3);
                    showcaseView.setContentText(str4);
                    break;
                case 2:
                    // making ShowcaseView disappear
                    showcaseView.hide();
                    Utils.logChurnEvent(getContext(),"Walkthrough completed");
                    break;
            }
            // Incremented after hiding too, so any later call matches no case and does nothing.
            showcaseViewCounter++;
        } catch (Exception e) {
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.prepareApiRequest("EF Exception 2019- Shcase: " + e.toString());
            showcaseView.hide();
        }

    }

    /**
     * Any change in which categories count triggers a full reload of the charts.
     */
    private void onCategoryCountChanged(String category, boolean excluded) {
        refreshChartsAfterCategoryCountChange();
    }

    /**
     * Orders rows by expense descending: 300 against 500 returns 1, so 500 sorts first; equal
     * amounts keep their relative order under Collections.sort.
     */
    private static int compareExpenses(CategoryListChartItemModel first, CategoryListChartItemModel second) {
        if (first.getCategoryExpense() < second.getCategoryExpense()) {
            return 1;
        }
        if (first.getCategoryExpense() > second.getCategoryExpense()) {
            return -1;
        }
        return 0;
    }

    public static WindowInsetsCompat onApplyWindowInsets(ExpensesFragment expensesFragment, View view, WindowInsetsCompat windowInsetsCompat) {
        return expensesFragment.onApplyWindowInsets(view, windowInsetsCompat);
    }

    public static void redrawCustomCirclePieHole(ExpensesFragment expensesFragment) {
        expensesFragment.drawCustomCirclePieHole();
    }

    public static void onBarChartItemClick(ExpensesFragment expensesFragment, AdapterView adapterView, View view, int i, long j) {
        expensesFragment.onBarChartItemClick(adapterView, view, i, j);
    }

    public static void drawCustomViewsOnLayout(ExpensesFragment expensesFragment) {
        expensesFragment.drawCustomViewsUsingObserver();
    }

    public static int compareByExpenseDescending(CategoryListChartItemModel categoryListChartItemModel, CategoryListChartItemModel categoryListChartItemModel2) {
        return compareExpenses(categoryListChartItemModel, categoryListChartItemModel2);
    }

    public static boolean loadPieChartData(ExpensesFragment expensesFragment, int i, int i2) {
        return expensesFragment.fetchPieChartDataFromDB(i, i2);
    }

    public static void openTransactionsFromListIcon(ExpensesFragment expensesFragment, View view) {
        expensesFragment.openTransactionsFromListIcon(view);
    }

    public static void applyFitScreenLineChart(ExpensesFragment expensesFragment, boolean z, XAxis xAxis, LineData lineData) {
        expensesFragment.fitScreenLineChart(z, xAxis, lineData);
    }

    public static void onListChartSelected(ExpensesFragment expensesFragment, View view) {
        expensesFragment.onListChartSelected(view);
    }

    public static String formatTransactionTotal(ExpensesFragment expensesFragment, float f) {
        return expensesFragment.formatTransactionListTotal(f);
    }

    public static void applyActiveView(ExpensesFragment expensesFragment, String str) {
        expensesFragment.setActiveView(str);
    }

    public static void onPieChartSelected(ExpensesFragment expensesFragment, View view) {
        expensesFragment.onPieChartSelected(view);
    }

    public static void showSubscriptionDialog(ExpensesFragment expensesFragment, View view) {
        expensesFragment.showSubscriptionDialog(view);
    }

    /**
     * Runs only while attached. The line chart is rebuilt first to re-find the selected month's
     * position, then the category data is reloaded, sorted, recoloured and drawn, and the badge
     * refreshed.
     */
    private void refreshChartsAfterCategoryCountChange() {
        if (!isAdded() || getContext() == null || getActivity() == null) {
            return;
        }

        refreshLineChartAfterCategoryCountChange(Utils.getMonthIndex(monthName), year);
        boolean isPieDataDrawn = fetchPieChartDataFromDB(Utils.getMonthIndex(monthName), year);
        updateChartData();
        refreshPieColorArray();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        setUpPieChart();
        refreshNotCountedCategoryBadge();

        // An empty month shows the no-data message but leaves activeView as it was.
        if (isPieDataDrawn) {
            setActiveView(getDisplayableChartView(activeView));
        } else {
            String msg = "No transaction in " + monthName + " Month\nSelect different month from line chart";
            noDataAvailable.setText(msg);
            noDataAvailableCurrency.setText(msg);
            setActiveView("No Chart Data");
        }
    }

    /**
     * Rebuilds the line data while keeping the same month selected and the same part of the chart
     * in view. The old lowest visible x is clamped to 0..diffInMonth; 7.4 on a chart now ending at
     * 6 becomes 6.
     */
    private void refreshLineChartAfterCategoryCountChange(int selectedMonth, int selectedYear) {
        int previousSelectedPosition = selectedMonthPosition;
        float previousLowestVisibleX = mLineChart == null ? -1f : mLineChart.getLowestVisibleX();

        fetchLineChartDataFromDB();
        // The old position is the fallback when the month is no longer on the chart.
        selectedMonthPosition = findLineChartPosition(selectedMonth, selectedYear, previousSelectedPosition);
        if (selectedMonthPosition >= 0 && selectedMonthPosition < xValsLineData.size()) {
            monthName = xValsLineData.get(selectedMonthPosition);
            year = yearArraylist.get(selectedMonthPosition);
        }
        DataHolder.getInstance().getPreferences(getContext()).edit()
                .putInt("selectedMonthPosition", selectedMonthPosition)
                .apply();
        DataHolder.getInstance().setMonth(Utils.getMonthIndex(monthName));
        DataHolder.getInstance().setYear(year);

        try {
            setUpLineChart();
            if (mLineChart != null && previousLowestVisibleX >= 0f && !isFitScreen) {
                // Restoring the scroll is skipped in full-screen mode, where every month is
                // already visible.
                mLineChart.moveViewToX(Math.max(0f, Math.min(previousLowestVisibleX, diffInMonth)));
            }
            if (mLineChart != null) {
                mLineChart.notifyDataSetChanged();
                mLineChart.invalidate();
            }
        } catch (Exception e) {
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION EF REFRESHLC: " + e.toString());
        }
    }

    /**
     * The badge shows how many categories are excluded from reports and hides at 0; the same
     * description is set on the badge and the menu action for accessibility.
     */
    private void refreshNotCountedCategoryBadge() {
        if (notCountedCategoryBadge == null || getContext() == null) {
            return;
        }

        int count = ReportCategoryExclusionRepository.getExcludedCategoryNames(getContext()).size();
        notCountedCategoryBadge.setText(String.valueOf(count));
        notCountedCategoryBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        String contentDescription = getString(R.string.report_categories_title) + ", " + count + " not counted";
        notCountedCategoryBadge.setContentDescription(contentDescription);
        if (categoryHubAction != null) {
            categoryHubAction.setContentDescription(contentDescription);
        }
    }

    /**
     * Recomputes slice colours from labels and raw colours; slots whose stored colour is null keep
     * the array's default value.
     */
    private void refreshPieColorArray() {
        colorsForPieChart2 = new int[categoryColorArraylist.size()];
        for (int i = 0; i < categoryColorArraylist.size(); i++) {
            if (categoryColorArraylist.get(i) != null) {
                colorsForPieChart2[i] = Utils.getCategoryColor(getContext(), xValsPieData.get(i), categoryColorArraylist.get(i));
            }
        }
    }

    /**
     * Lookup order: the given map, then a fresh colour map from the database, then the fixed
     * miscellaneous colour. A failed database read also falls through to the fixed colour.
     */
    private int resolveChartCategoryColor(DatabaseManager dbManager, HashMap<String, Integer> categoryColorHashMap, String categoryName) {
        Integer cachedColor = categoryColorHashMap == null ? null : categoryColorHashMap.get(categoryName);
        if (cachedColor != null) {
            return cachedColor;
        }

        try {
            HashMap<String, Integer> dbCategoryColors = dbManager.fetchCategoryColorFromDB(getActivity());
            if (dbCategoryColors != null && dbCategoryColors.get(categoryName) != null) {
                return dbCategoryColors.get(categoryName);
            }
        } catch (Exception ex) {
            // use fallback color
        }

        return ContextCompat.getColor(getContext(), R.color.CategoryColorMisc);
    }

    public static void updateFabHeight(ExpensesFragment expensesFragment) {
        expensesFragment.setFABHeight();
    }

    /**
     * Shows one of the breakdown views and tints the buttons: the shown view's button is disabled
     * and highlighted, others enabled and grey. The request first goes through
     * getDisplayableChartView, so a pie with no slices shows bars instead.
     */
    private void setActiveView(String str) {
        // Header for the bar and list views: month, two-digit year, four spaces, symbol and total,
        // plus income in incomeColor when the income line is on.
        String formattedTotal = formatTransactionListTotal(newTotalAmount);
        SpannableString spannedText = SpannableString.valueOf(monthName + " '" + year % 100 + "    " + currencySymbol + formattedTotal);
        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false)) {
            int len = spannedText.length();
            spannedText = SpannableString.valueOf(spannedText + " ( " + Utils.getAmountFormatted(getContext(), monthlIncomeTotal, defCurrency) + " )");
            spannedText.setSpan(new ForegroundColorSpan(incomeColor), len, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        str = getDisplayableChartView(str);
        if (!"No Chart Data".equals(str)) {
            activeView = str;
        }
        // areChartsEnabled holds whether dark mode is on; it picks the accent tint instead of the
        // primary colour.
        boolean areChartsEnabled = Utils.isDarkModeEnabled(getActivity());
        switch (str) {
            case "Pie Chart":
                pieChartButton.setEnabled(false);
                barChartButton.setEnabled(true);
                listViewButton.setEnabled(true);
                if (areChartsEnabled) {
                    pieChartButton.setColorFilter(ascentColorDarkMode);
                } else {
                    pieChartButton.setColorFilter(primaryColor);
                }
                barChartButton.setColorFilter(defaultPNGColor);
                listViewButton.setColorFilter(defaultPNGColor);
                pieChartHolder.setVisibility(View.VISIBLE);
                barChartHolder.setVisibility(View.GONE);
                listChartHolder.setVisibility(View.GONE);
                noTransactionRelLay.setVisibility(View.GONE);
                noTransactionRelLayCurrency.setVisibility(View.GONE);
                // The pie header is the centre text; the hole and badge positions are recomputed
                // after the next layout.
                updatePieCenterText();
                drawCustomViewsUsingObserver();
                break;
            case "List Chart":
                listChartTotalTV.setText(spannedText);
                // Listener code 1 here and 0 for the bar list tell the shared listener classes
                // which list the event came from.
                listChartLV.setAdapter(adapter);
                listChartLV.setOnItemClickListener(new ChartItemClickListener(this, 1));
                listChartLV.setOnItemLongClickListener(new LongClickDispatcher(this, 1));
                // The pie button stays usable only when there are slices to draw.
                pieChartButton.setEnabled(yValsPieData != null && yValsPieData.size() > 0);
                barChartButton.setEnabled(true);
                listViewButton.setEnabled(false);
                pieChartButton.setColorFilter(defaultPNGColor);
                barChartButton.setColorFilter(defaultPNGColor);
                if (areChartsEnabled) {
                    listViewButton.setColorFilter(ascentColorDarkMode);
                }else{
                    listViewButton.setColorFilter(primaryColor);
                }
                pieChartHolder.setVisibility(View.GONE);
                barChartHolder.setVisibility(View.GONE);
                listChartHolder.setVisibility(View.VISIBLE);
                noTransactionRelLay.setVisibility(View.GONE);
                noTransactionRelLayCurrency.setVisibility(View.GONE);
                break;
            case "Bar Chart":
                barChartTotalTV.setText(spannedText);
                // A new adapter is made on each switch so it gets the current width and largest
                // amount.
                if (getActivity() != null) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = (int) dpToPx(32f);
                    widthOfHolder = size.x - width;
                }
                adapterBar = new CategoryBarChartAdapter(getActivity(), categoryArray, widthOfHolder, categoryMaxAmount);
                adapterBar.notifyDataSetChanged();
                barChartLV.setDivider(null);
                barChartLV.setDividerHeight(0);
                barChartLV.setAdapter(adapterBar);
                barChartLV.setOnItemClickListener(new ChartItemClickListener(this, 0));
                barChartLV.setOnItemLongClickListener(new LongClickDispatcher(this, 0));
                pieChartButton.setEnabled(yValsPieData != null && yValsPieData.size() > 0);
                barChartButton.setEnabled(false);
                listViewButton.setEnabled(true);
                pieChartButton.setColorFilter(defaultPNGColor);
                if(areChartsEnabled) {
                    barChartButton.setColorFilter(ascentColorDarkMode);
                }else{
                    barChartButton.setColorFilter(primaryColor);
                }
                listViewButton.setColorFilter(defaultPNGColor);
                pieChartHolder.setVisibility(View.GONE);
                barChartHolder.setVisibility(View.VISIBLE);
                listChartHolder.setVisibility(View.GONE);
                noTransactionRelLay.setVisibility(View.GONE);
                noTransactionRelLayCurrency.setVisibility(View.GONE);
                break;
            case "No Chart Data":
                pieChartButton.setEnabled(false);
                barChartButton.setEnabled(false);
                listViewButton.setEnabled(false);
                pieChartButton.setColorFilter(defaultPNGColor);
                barChartButton.setColorFilter(defaultPNGColor);
                listViewButton.setColorFilter(defaultPNGColor);
                pieChartHolder.setVisibility(View.GONE);
                barChartHolder.setVisibility(View.GONE);
                listChartHolder.setVisibility(View.GONE);
                // For INR a separate empty-state layout is used; any other currency uses the
                // currency variant.
                if(defCurrency.equalsIgnoreCase("INR")) {
                    noTransactionRelLay.setVisibility(View.VISIBLE);
                } else {
                    noTransactionRelLayCurrency.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Sets the FAB's bottom margin to the line chart holder height minus half the FAB height:
     * holder 600 px and FAB 112 px give 544. Must run after layout, when both heights are known.
     */
    private void setFABHeight() {
        final int lineChartHolderHeight = lineChartHolder.getHeight();
        FABHeight = (FAB.getHeight()) / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) FAB.getLayoutParams();
        params.bottomMargin = lineChartHolderHeight - FABHeight;
        FAB.setLayoutParams(params);

    }

    private void setMonthOnLineChartIfAvailable() {
        // The default month is never used because hasExtra was checked; the extra is a zero-based
        // month number turned into a label by Utils.getMonth. Called from fetchChartDataFromDB and
        // again in onStart, but the first call consumes the extra.
        if (getActivity().getIntent().hasExtra("monthToSelect")) {
            int monthIndex = getActivity().getIntent().getIntExtra("monthToSelect", Calendar.getInstance().get(Calendar.MONTH));
            String selectedMonthName = Utils.getMonth(monthIndex);
            // lastIndexOf returns the newest month with that name, or -1 when the name is absent,
            // in which case the stored position is kept. The extra is removed so it applies only
            // once.
            int position = xValsLineData.lastIndexOf(selectedMonthName);
            if (position >= 0) {
                selectedMonthPosition = position;
                DataHolder.getInstance().getPreferences(getContext()).edit()
                        .putInt("selectedMonthPosition", selectedMonthPosition).apply();
            }
            getActivity().getIntent().removeExtra("monthToSelect");
        }
    }

    /**
     * Builds the line chart from the loaded lists: the expense line, the optional income line,
     * December year lines, the reference, average and maximum lines, value and axis formatters,
     * the visible window, and the gesture and selection callbacks. Must run after
     * fetchLineChartDataFromDB, since positions, diffInMonth and the extremes come from it.
     */
    private void setUpLineChart() {

        averageTotal = Utils.getLineChartAvgAndTotal(getContext(), yValsLineData)[0];
        // A local copy shadows the field; the formatter keeps the value read here until the chart
        // is rebuilt.
        boolean privacyBlurEnabled = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false);
        ValueFormatter formatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (privacyBlurEnabled) {
                    return (value != 0) ? "****" : "";
                }
                // For INR or an average above 10000, values under 1000 show with the symbol and
                // larger ones in thousands with "K" (2500 gives the formatted 2.5 plus "K"); zero
                // shows nothing. Other cases show the plain formatted value, zero included.
                if(getDefCurrency(ExpensesFragment.this).equalsIgnoreCase("INR") || averageTotal > 10000f) {
                    float valueInThousands = value / 1000;
                    if (value != 0) {
                        if(value < 1000)
                        return getCurrencySymbol(ExpensesFragment.this)+ Utils.getFormattedValue(getContext(), value);
                        else
                        return Utils.getFormattedValue(getContext(), valueInThousands) + "K";
                    } else {
                        return "";
                    }
                }else return Utils.getFormattedValue(getContext(),value);
            }
        };
        ArrayList<Entry> valsComp1 = yValsLineData;
        // The data set wraps yValsLineData directly, so the point at index i is the point at x =
        // i.
        lineDataSet = new LineDataSet(valsComp1, "");
        lineDataSet.setFillColor(semiWhite);
        lineDataSet.setColor(Color.WHITE);
        lineDataSet.setFillAlpha(0);
        lineDataSet.setCircleRadius(3);
        lineDataSet.setValueFormatter(formatter);
        lineDataSet.setCircleHoleColor(primaryColor);
        lineDataSet.setCircleColor(semiWhite);
        lineDataSet.setDrawHighlightIndicators(false);
        lineDataSet.setLineWidth(1f);
        lineDataSet.setDrawValues(true);
        lineDataSet.setValueTextSize(11.5f);
        lineDataSet.setValueTextColor(Color.WHITE);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.line_graph_gradient);
        lineDataSet.setFillDrawable(drawable);
        lineDataSet.setDrawFilled(true);
        LineDataSet lineDataSet3 = null;
        // Income points use their own colour and cannot be highlighted, so taps select only
        // expense points.
        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false)) {

            ArrayList<Entry> valuesIncome = yValsLineIncomeData;
            lineDataSet3 = new LineDataSet(valuesIncome, "");
            lineDataSet3.setFillColor(incomeColor);
            lineDataSet3.setColor(incomeColor);
            lineDataSet3.setFillAlpha(0);
            lineDataSet3.setCircleRadius(2f);
            lineDataSet3.setValueFormatter(formatter);
            lineDataSet3.setCircleHoleColor(primaryColor);
            lineDataSet3.setCircleColor(incomeColor);
            lineDataSet3.setDrawHighlightIndicators(false);
            lineDataSet3.setLineWidth(1f);
            lineDataSet3.setDrawValues(true);
            lineDataSet3.setValueTextSize(11.5f);
            lineDataSet3.setValueTextColor(incomeColor);
            lineDataSet3.setHighlightEnabled(false);
        }

        mLineChart.getLegend().setEnabled(false);
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setGranularity(1);
        xAxis.setGranularityEnabled(true);
        xAxis.setTypeface(tf);
        xAxis.removeAllLimitLines();
        xAxis.setAvoidFirstLastClipping(true);
        // The x range runs from 0 to just past the last point so its circle and value are not cut
        // off.
        xAxis.setAxisMinimum(0);

        LimitLine llXAxis;

        xAxis.setAxisMaximum(diffInMonth+0.1f);

        // Each December position gets a vertical line labelled with that point's year; a different
        // colour is used in dark mode.
        for (int position : indexListOfYearLine) {
            String yearText = String.valueOf(yearArraylist.get(position));
            llXAxis = new LimitLine(position, yearText);
            llXAxis.setLineWidth(0.4f);
            int lineColor = 0xF0A00076;
            if(Utils.isDarkModeEnabled(getContext())){
                lineColor = 0xF0C066FF;
            }
            llXAxis.setLineColor(lineColor);
            llXAxis.setTextColor(lineColor);
            llXAxis.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
            llXAxis.setTextSize(10.5f);
            llXAxis.setTextStyle(Paint.Style.FILL);
            xAxis.addLimitLine(llXAxis);
        }

        // Picks the height of the upper reference line. Example: six-month max 4000, all-time max
        // 10000, average 3000: the last branch applies, 10000 is not under 4800, so the line sits
        // at 4000 and a second line at 10000 is added. With six-month max 5000 and all-time max
        // 5500 the line sits at 5500 and no second line is drawn.
        boolean sixMonthMax = true;

        if (sixMonthMaxAmount >= maxAmount) incrementedMaxAmount = sixMonthMaxAmount;
        else if (averageTotal >= sixMonthMaxAmount) {
            if (maxAmount < averageTotal*1.2f) {
                incrementedMaxAmount = maxAmount;
                sixMonthMax = true;
            } else {
                incrementedMaxAmount = averageTotal*1.2f;
                sixMonthMax = false;
            }
        } else {
            if (maxAmount < (sixMonthMaxAmount*1.2f)) {
                incrementedMaxAmount = maxAmount;
                sixMonthMax = true;
            } else {
                incrementedMaxAmount = sixMonthMaxAmount;
                sixMonthMax = false;
            }
        }


        LimitLine limitLine = new LimitLine(incrementedMaxAmount, "");
        limitLine.setLineWidth(0.6f);
        limitLine.setLineColor(0x70ffffff);
        limitLine.setTextColor(0x70ffffff);
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        limitLine.setTextSize(11);
        limitLine.setTextStyle(Paint.Style.FILL);

        // The average label is rounded to a whole amount before formatting.
        String label = "Avg  " + Utils.getAmountFormatted(getContext(), Math.round(averageTotal), defCurrency);
        averageLine = new LimitLine(averageTotal, label);
        averageLine.setLineWidth(0.6f);
        averageLine.setLineColor(0x90FFFFFF);
        averageLine.setTextColor(avgTextColor);
        averageLine.enableDashedLine(10f, 8f, 0);
        averageLine.setTextStyle(Paint.Style.FILL);
        averageLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        averageLine.setTextSize(11.5f);

        YAxis leftAxis = mLineChart.getAxisLeft();

        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(0x80FFFFFF);
        leftAxis.setAxisLineColor(primaryColor);
        leftAxis.setAxisLineWidth(1.0f);
        leftAxis.removeAllLimitLines();

        // Lines at 0 are not added, so an empty chart shows no reference or average line.
        if (incrementedMaxAmount > 0) leftAxis.addLimitLine(limitLine);
        if (averageTotal > 0) leftAxis.addLimitLine(averageLine);
        // The maximum gets its own line only when the reference line is below it.
        if (!sixMonthMax) {
            LimitLine maxAmountLimitLine = new LimitLine(maxAmount, "");
            maxAmountLimitLine.setLineWidth(0.6f);
            maxAmountLimitLine.setLineColor(0x70ffffff);
            maxAmountLimitLine.setTextColor(0x70ffffff);
            maxAmountLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            maxAmountLimitLine.setTextSize(11);
            maxAmountLimitLine.setTextStyle(Paint.Style.FILL);
            leftAxis.addLimitLine(maxAmountLimitLine);
        }

        leftAxis.disableGridDashedLine();
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(true);
        mLineChart.getAxisRight().setEnabled(false);

        // x labels come from xValsLineData by position; positions outside the list give an empty
        // label.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int index = (int) value;
                return (index >= 0 && index < getXValsLineData(ExpensesFragment.this).size()) ? (String) getXValsLineData(ExpensesFragment.this).get(index) : "";
            }
        });

        LineData data;
        // The expense set is always first; the income set, when on, is added after it.
        ILineDataSet [] iLineDataSets = new ILineDataSet[1];
                iLineDataSets[0] = lineDataSet;
                data = new LineData(iLineDataSets);

        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false)) {
            data.addDataSet(lineDataSet3);
        }
        Description desc = new Description();
        desc.setText("");
        mLineChart.setDescription(desc);
        mLineChart.setData(data);//set as data to line graph
        mLineChart.setBorderColor(primaryColor);
        mLineChart.setDragEnabled(true);
        mLineChart.setDoubleTapToZoomEnabled(false);
        mLineChart.setScaleEnabled(true);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setPinchZoom(false);
        mLineChart.setGridBackgroundColor(0x00000000);
        mLineChart.setAutoScaleMinMaxEnabled(false);
        // The last call sets the visible width to between 5 and 5.1 units, so six points fit on
        // screen at once.
        mLineChart.setVisibleXRangeMaximum(6f);
        mLineChart.setVisibleXRangeMinimum(6f);
        mLineChart.setVisibleXRange(5f, 5.1f);

        MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.my_marker);
        mLineChart.setMarker(mv);
        // Highlights the selected month on the expense line.
        int index = data.getIndexOfDataSet(lineDataSet);
        mLineChart.highlightValue(selectedMonthPosition, index);

        // Saved state exists only after a gesture in this fragment instance, because onCreate
        // removes it. It is applied only when the chart has more than six points, since a shorter
        // chart fits without scrolling.
        boolean isChartStateSaved = DataHolder.getInstance().getPreferences(getContext()).getBoolean(CHART_STATE_SAVED, false);
        if (diffInMonth > 5) {
            if (isChartStateSaved) {
                float savedVisibleXMin = DataHolder.getInstance().getPreferences(getContext()).getFloat(CHART_VISIBLE_X_MIN, diffInMonth - 5);
                float savedScaleX = DataHolder.getInstance().getPreferences(getContext()).getFloat(CHART_SCALE_X, 1.0f);
                float savedScaleY = DataHolder.getInstance().getPreferences(getContext()).getFloat(CHART_SCALE_Y, 1.0f);
                isFitScreen = DataHolder.getInstance().getPreferences(getContext()).getBoolean(CHART_IS_FIT_SCREEN, false);
                if(isFitScreen) {
                    fitScreenLineChart(true,xAxis,data);
                } else {
                    mLineChart.moveViewToX(savedVisibleXMin);
                    lowestVisibleXIndex = (int) savedVisibleXMin;

                    if (savedScaleX != 1.0f || savedScaleY != 1.0f) {
                        // Saved zoom is re-applied around the selected month.
                        mLineChart.zoom(savedScaleX, savedScaleY, selectedMonthPosition, 0, YAxis.AxisDependency.LEFT);
                    }
                }
            } else {
                if(isFitScreen){
                    fitScreenLineChart(true,xAxis,data);
                } else {
                    // Without saved state the view scrolls to the newest six months: diffInMonth
                    // 17 moves to x 12, showing 12 to 17. The flag set by onStart's retry is
                    // cleared here.
                    if (donotZoomAgain) {
                        donotZoomAgain = false;
                        mLineChart.moveViewToX(Math.max((diffInMonth - 5), 0));
                    } else
                        mLineChart.moveViewToX(Math.max((diffInMonth - 5), 0));
                }
            }
        }

        // Callbacks keep the visible-window state current and toggle full view on double tap.
        mLineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // At gesture end the visible window's lowest and highest expense replace the
                // six-month extremes; the long casts drop fractions, so 1234.56 becomes 1234.
                lowestVisibleXIndex = (int) mLineChart.getLowestVisibleX();
                sixMonthMinAmount = (long) calculateSixMonthVisibleLowestAmount();
                sixMonthMaxAmount = (long) calculateSixMonthVisibleMaxAmount();
                if(isFitScreen) {
                    xAxis.setGranularity((diffInMonth / 10) + 1);
                    xAxis.setGranularityEnabled(true);
                }
                // The viewport is saved so a rebuild in this fragment instance restores the same
                // window and zoom.
                SharedPreferences.Editor pref = DataHolder.getInstance().getPreferences(getContext()).edit();
                pref.putBoolean(CHART_STATE_SAVED, true);
                pref.putFloat(CHART_VISIBLE_X_MIN, mLineChart.getLowestVisibleX());
                pref.putFloat(CHART_SCALE_X, mLineChart.getScaleX());
                pref.putFloat(CHART_SCALE_Y, mLineChart.getScaleY());
                pref.putInt(CHART_LOWEST_VISIBLE_X, lowestVisibleXIndex);
                pref.putBoolean(CHART_IS_FIT_SCREEN, isFitScreen);
                pref.apply();
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {}

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                try {
                    getFirebaseAnalytics(ExpensesFragment.this).logEvent("lineChartDoubleTap", null);
                }catch (Exception e){ }
                // Double tap toggles: from the window to all months, or back to the window with
                // the newest month selected, after which the category data for that month is
                // loaded and every view redrawn as on a point selection.
                if (!isFitScreen(ExpensesFragment.this)){
                    applyFitScreenLineChart(ExpensesFragment.this, true, xAxis, data);
                    Utils.showToast(getContext(),"Zoomed out");
                } else {
                    applyFitScreenLineChart(ExpensesFragment.this, false, xAxis, data);
                    DataHolder.getInstance().getPreferences(getContext()).edit()
                            .putInt("selectedMonthPosition", getSelectedMonthPosition(ExpensesFragment.this)).apply();
                    getLineChart(ExpensesFragment.this).highlightValue(getSelectedMonthPosition(ExpensesFragment.this),
                            data.getIndexOfDataSet(getLineDataSet(ExpensesFragment.this)));
                    // fitScreenLineChart(false) has set the position to diffInMonth, so this is
                    // the newest month's label and year.
                    monthName = (String) getXValsLineData(ExpensesFragment.this).get(getSelectedMonthPosition(ExpensesFragment.this));
                    setYear2(ExpensesFragment.this,(int) getYearArraylist(ExpensesFragment.this).get(getSelectedMonthPosition(ExpensesFragment.this)));
                    lowestVisibleXIndex = getSelectedMonthPosition(ExpensesFragment.this);
                    getLineChart(ExpensesFragment.this).moveViewToX(Math.max((diffInMonth - 5), 0));

                    int month = Utils.getMonthIndex(monthName);
                    boolean isCircleWithAmountDrawn = loadPieChartData(ExpensesFragment.this, month, getYear2(ExpensesFragment.this));
                    DataHolder.getInstance().setMonth(month);
                    DataHolder.getInstance().setYear(getYear2(ExpensesFragment.this));

                    sortChartData(ExpensesFragment.this);
                    setColorsForPieChart2(ExpensesFragment.this, new int[getCategoryColorArraylist(ExpensesFragment.this).size()]);
                    for (int i = 0; i < getCategoryColorArraylist(ExpensesFragment.this).size(); i++) {
                        if (getCategoryColorArraylist(ExpensesFragment.this).get(i) != null) {
                            getColorsForPieChart2(ExpensesFragment.this)[i] = Utils.getCategoryColor(getContext(),
                                    (String) getXValsPieData(ExpensesFragment.this).get(i), (Integer) getCategoryColorArraylist(ExpensesFragment.this).get(i));
                        }
                    }
                    getAdapter(ExpensesFragment.this).notifyDataSetChanged();
                    refreshPieChart(ExpensesFragment.this);

                    setAdapterBar(ExpensesFragment.this, new CategoryBarChartAdapter(getActivity(),
                            getCategoryArray(ExpensesFragment.this),
                            getWidthOfHolder(ExpensesFragment.this),
                            getCategoryMaxAmount(ExpensesFragment.this)));
                    getBarChartLV(ExpensesFragment.this).setAdapter(getAdapterBar(ExpensesFragment.this));

                    String formattedTotalAmount = formatTransactionTotal(ExpensesFragment.this,
                            getNewTotalAmount(ExpensesFragment.this));

                    SpannableString spannableString = SpannableString.valueOf(monthName + " '" + getYear2(ExpensesFragment.this) % 100 + "    " + getCurrencySymbol(ExpensesFragment.this) + formattedTotalAmount);
                    if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false)) {
                        int length = spannableString.length();
                        spannableString = SpannableString.valueOf(spannableString + " ( " + Utils.getAmountFormatted(getContext(), getMonthlIncomeTotal(ExpensesFragment.this), getDefCurrency(ExpensesFragment.this)) + " )");
                        spannableString.setSpan(new ForegroundColorSpan(getIncomeColor(ExpensesFragment.this)), length, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    getBarChartTotalTV(ExpensesFragment.this).setText(spannableString);
                    getListChartTotalTV(ExpensesFragment.this).setText(spannableString);
                    getListChartLV(ExpensesFragment.this).setAdapter(getAdapter(ExpensesFragment.this));

                    if (isCircleWithAmountDrawn) {
                        applyActiveView(ExpensesFragment.this, getActiveView(ExpensesFragment.this));
                    } else {
                        String msg = "No transaction in " + monthName + " Month\nSelect different month from line chart";
                        getNoDataAvailable(ExpensesFragment.this).setText(msg);
                        getNoDataAvailableCurrency(ExpensesFragment.this).setText(msg);
                        applyActiveView(ExpensesFragment.this, "No Chart Data");
                    }
                    // The budget circle is active only when the newest month is selected.
                    if (getSelectedMonthPosition(ExpensesFragment.this) == diffInMonth) {
                        getCustomCirclePieHole(ExpensesFragment.this).activateBudgetCircle();
                        getCustomCirclePieHole(ExpensesFragment.this).invalidate();
                    } else {
                        getCustomCirclePieHole(ExpensesFragment.this).deactivateBudgetCircle();
                        getCustomCirclePieHole(ExpensesFragment.this).invalidate();
                    }
                    drawCustomViewsOnLayout(ExpensesFragment.this);
                    Utils.showToast(getContext(),"Zoomed in");
                }
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {}

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {}

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                lowestVisibleXIndex = (int) mLineChart.getLowestVisibleX();
            }

        });
        // Selecting a point makes it the chosen month and reloads its category breakdown.
        mLineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The first selection ever is logged once, guarded by the lineChartClicked
                // preference.
                if (!DataHolder.getInstance().getPreferences(getContext()).getBoolean("lineChartClicked", false)) {
                    DataHolder.getInstance().getPreferences(getContext()).edit()
                            .putBoolean("lineChartClicked", true).apply();
                    try {
                        getFirebaseAnalytics(ExpensesFragment.this).logEvent("lineChartClicked", null);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    Utils.logChurnEvent(getContext(), "line chart clicked " + e.getX());
                }
                getPieChart(ExpensesFragment.this).animateY(400);
                // The entry's x is the position in the parallel lists, because income points
                // cannot be highlighted.
                int position = (int) e.getX();
                lowestVisibleXIndex = (int) mLineChart.getLowestVisibleX();
                setSelectedMonthPosition(ExpensesFragment.this, position);
                DataHolder.getInstance().getPreferences(getContext()).edit()
                        .putInt("selectedMonthPosition", getSelectedMonthPosition(ExpensesFragment.this)).apply();

                monthName = (String) getXValsLineData(ExpensesFragment.this).get(position);
                int month = Utils.getMonthIndex(monthName);

                setYear2(ExpensesFragment.this, (Integer) getYearArraylist(ExpensesFragment.this).get(position));
                // Loads the month's data, then sorts rows, rebuilds slice colours, notifies the
                // list adapter, redraws the pie and gives the bar list a new adapter, in that
                // order, since each step reads what the previous one filled.
                boolean isCircleWithAmountDrawn = loadPieChartData(ExpensesFragment.this, month, getYear2(ExpensesFragment.this));
                DataHolder.getInstance().setMonth(month);
                DataHolder.getInstance().setYear(getYear2(ExpensesFragment.this));
                sortChartData(ExpensesFragment.this);
                setColorsForPieChart2(ExpensesFragment.this, new int[getCategoryColorArraylist(ExpensesFragment.this).size()]);
                for (int i = 0; i < getCategoryColorArraylist(ExpensesFragment.this).size(); i++) {
                    if (getCategoryColorArraylist(ExpensesFragment.this).get(i) != null) {
                        getColorsForPieChart2(ExpensesFragment.this)[i] = Utils.getCategoryColor(getContext(),
                                (String) getXValsPieData(ExpensesFragment.this).get(i), (Integer) getCategoryColorArraylist(ExpensesFragment.this).get(i));
                    }
                }
                getAdapter(ExpensesFragment.this).notifyDataSetChanged();
                refreshPieChart(ExpensesFragment.this);
                setAdapterBar(ExpensesFragment.this, new CategoryBarChartAdapter(getActivity(),
                        getCategoryArray(ExpensesFragment.this),
                        getWidthOfHolder(ExpensesFragment.this),
                        getCategoryMaxAmount(ExpensesFragment.this)));
                getBarChartLV(ExpensesFragment.this).setAdapter(getAdapterBar(ExpensesFragment.this));

                String formattedTotalAmount = formatTransactionTotal(ExpensesFragment.this,
                        getNewTotalAmount(ExpensesFragment.this));
                SpannableString spannableString = SpannableString.valueOf(monthName + " '" + getYear2(ExpensesFragment.this) % 100 + " " +
                        getCurrencySymbol(ExpensesFragment.this) + formattedTotalAmount);

                if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false)) {
                    int length = spannableString.length();
                    spannableString = SpannableString.valueOf(spannableString + " ( " + Utils.getAmountFormatted(getContext(), getMonthlIncomeTotal(ExpensesFragment.this), getDefCurrency(ExpensesFragment.this)) + " )");
                    spannableString.setSpan(new ForegroundColorSpan(getIncomeColor(ExpensesFragment.this)), length, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                getBarChartTotalTV(ExpensesFragment.this).setText(spannableString);
                getListChartTotalTV(ExpensesFragment.this).setText(spannableString);
                getListChartLV(ExpensesFragment.this).setAdapter(getAdapter(ExpensesFragment.this));


                if (isCircleWithAmountDrawn) {
                    applyActiveView(ExpensesFragment.this, getActiveView(ExpensesFragment.this));
                } else {
                    String msg = "No transaction in " + monthName + " Month\nSelect different month from line chart";
                    getNoDataAvailable(ExpensesFragment.this).setText(msg);
                    getNoDataAvailableCurrency(ExpensesFragment.this).setText(msg);
                    applyActiveView(ExpensesFragment.this, "No Chart Data");
                }

                // As for the double tap, only the newest month shows the budget circle.
                if (getSelectedMonthPosition(ExpensesFragment.this) == diffInMonth) {
                    getCustomCirclePieHole(ExpensesFragment.this).activateBudgetCircle();
                    getCustomCirclePieHole(ExpensesFragment.this).invalidate();
                } else {
                    getCustomCirclePieHole(ExpensesFragment.this).deactivateBudgetCircle();
                    getCustomCirclePieHole(ExpensesFragment.this).invalidate();
                }
                drawCustomViewsOnLayout(ExpensesFragment.this);
            }

            // Tapping empty space re-highlights the selected month, so a month always stays
            // marked.
            @Override
            public void onNothingSelected() {
                getLineChart(ExpensesFragment.this).highlightValue(getSelectedMonthPosition(ExpensesFragment.this),
                        data.getIndexOfDataSet(getLineDataSet(ExpensesFragment.this)));
            }
        });
    }

    /**
     * Draws the pie from yValsPieData and colorsForPieChart2, sets the centre text and colours,
     * and routes slice taps to the cash-flow fragment or category details.
     */
    private void setUpPieChart() {
        PieDataSet dataSet = new PieDataSet(yValsPieData, "Expenses");
        // With percentage values on, the formatter receives percentages: under 1 shows "< 1%", and
        // 12.6 shows "13%" via %.0f rounding.
        ValueFormatter formatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if(value < 1d) return("< 1%");
                return String.format("%.0f", value) + "%";
            }
        };
        dataSet.setSelectionShift(6f);
        dataSet.setValueFormatter(formatter);
        dataSet.setValueTypeface(tf);
        dataSet.setColors(colorsForPieChart2);
        PieData pieData = new PieData(dataSet);
        pieData.setValueTextSize(11.5f);
        pieData.setValueTextColor(Color.WHITE);
        Description desc = new Description();
        desc.setText("");
        pieChart.setDescription(desc);
        pieChart.setUsePercentValues(true);// enable percentage values
        pieChart.setCenterTextTypeface(tf);
        SpannableString spannedText = SpannableString.valueOf(monthName + " '" + year % 100 + "\n" + currencySymbol + formatTransactionListTotal(newTotalAmount));

        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false)) {
            int len = spannedText.length();
            spannedText = SpannableString.valueOf(spannedText + "\n( " + Utils.getAmountFormatted(getContext(), monthlIncomeTotal, defCurrency) + " )");
            spannedText.setSpan(new ForegroundColorSpan(incomeColor), len, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        pieChart.setCenterText(spannedText);
        pieChart.setData(pieData);
        pieChart.setRotationAngle(190);
        pieChart.highlightValues(null);
        pieChart.setRotationEnabled(true);
        pieChart.setCenterTextRadiusPercent(90f);
        pieChart.setTransparentCircleRadius(0);
        // The light hole colour and budget-based centre text colour apply only with a positive
        // stored budget and the newest month selected; the third value from Utils.isBudgetExceeded
        // at 100 or above makes the text red.
        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("isBudgetAvailable", false)
                && DataHolder.getInstance().getPreferences(getContext()).getLong("budget", 0) > 0 &&
                selectedMonthPosition == diffInMonth) {
            pieChart.setHoleColor(Color.rgb(229, 228, 215));
            float exceedStatus = Utils.isBudgetExceeded(getContext(), DatabaseManager.getDataBaseManager(getContext()))[2];
            if (exceedStatus >= 100) {
                pieChart.setCenterTextColor(ContextCompat.getColor(getActivity(), R.color.red_alert));
            } else {
                if (Utils.isDarkModeEnabled(getActivity())) pieChart.setCenterTextColor(ContextCompat.getColor(getActivity(), R.color.AccentColor));
                else pieChart.setCenterTextColor(ContextCompat.getColor(getActivity(), R.color.ColorPrimary));
            }
        } else {
            if (Utils.isDarkModeEnabled(getActivity())) pieChart.setCenterTextColor(ContextCompat.getColor(getActivity(), R.color.AccentColor));
            else pieChart.setCenterTextColor(ContextCompat.getColor(getActivity(), R.color.ColorPrimary));
        }

        pieChart.setHoleRadius(44f);
        pieChart.setCenterTextSize(16f);

        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The tapped entry is found in yValsPieData and its label read at the same index
                // of xValsPieData, which relies on both lists being filled in step.
                int index = (int) getYValsPieData(ExpensesFragment.this).indexOf(e);
                String selectedCategory = (String) getXValsPieData(ExpensesFragment.this).get(index);

                if(selectedCategory.equalsIgnoreCase("Cash In Hand")) {
                     ((HomeActivity) getActivity()).letsHaveSomeTransactions(
                             R.id.fragmentContainer, CashInFlowFragment.
                                     newInstance(Utils.getMonthIndex(monthName),
                                             year, false,diffInMonth), "cash_in_flow");
                } else {
                    // The merged slice opens the category stored in categoryToBeSelected.
                    if(selectedCategory.equalsIgnoreCase("Multiple")) {
                        selectedCategory = categoryToBeSelected;
                    }

                    // Before opening details, the month, category and published title list are
                    // sent to the server log.
                    try {
                        ArrayList<String> categoryTitleList = DataHolder.getInstance().getCategoryTitleList();
                        String log = "";
                        for(String title:categoryTitleList) {
                            log = log + title + ", ";
                        }
                        UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
                        updateServerFlags.prepareApiRequest("Calling CDA m:" + monthName + " c:" + selectedCategory + " lst:" + log);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
                        updateServerFlags.prepareApiRequest("EXCEPTION calling CDA " + exception.toString());
                    }
                    Intent intent = new Intent(getActivity(), CategoryDetailsActivity.class);
                    intent.putExtra("category", selectedCategory);
                    intent.putExtra("selectedMonthName", monthName);
                    intent.putExtra("diffInMonth", diffInMonth);
                    intent.putExtra("selectedMonthPosition", getSelectedMonthPosition(ExpensesFragment.this));
                    if (getActivity() != null)
                        getActivity().startActivity(intent);
                }
                // Keeps the tapped slice highlighted after returning.
                Highlight[] myList = new Highlight[1];
                myList[0] = h;
                getPieChart(ExpensesFragment.this).highlightValues(myList);
            }

            @Override
            public void onNothingSelected() {
            }
        });

        // customize legends

        Legend l = pieChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        // The legend is turned off; categories are named in the bar and list views instead.
        l.setEnabled(false);
        pieChart.invalidate();

    }

    /**
     * Starts the walkthrough once. The first target is the line chart when the month has a total,
     * the empty-state text when there is no line data and Utils.canBeIndianUser is true (its
     * wording depends on SMS read permission), and the FAB otherwise. Later steps target the pie
     * hole and the FAB through the click listener.
     */
    private void showCaseFlow() {

        CircleView showCaseview2 = customCirclePieHole;
        String showCaseViewTitle2 = getResources().getString(R.string.showcase_step2);
        String showCaseViewText2 = getResources().getString(R.string.showcase_step2_desc);
        FloatingActionButton showCaseview3 = FAB;
        String showCaseViewTitle3 = getResources().getString(R.string.showcase_step3);
        String showCaseViewText3 = getResources().getString(R.string.showcase_step3_desc);
        new ToolbarActionItemTarget(((HomeActivity)getActivity()).toolbar, R.id.action_bills_fragment);
        String showCaseViewTitle4 = getResources().getString(R.string.showcase_step4);
        String showCaseViewText4 = getResources().getString(R.string.showcase_step4_desc);
        View viewToBeShown;
        String showcaseTitle, showcaseDetails;

        if(newTotalAmount > 0) {
            viewToBeShown = lineChartHolder;
            showcaseTitle = getResources().getString(R.string.showcase_step1);
            showcaseDetails = getResources().getString(R.string.showcase_step1_desc);
        } else if(sixMonthMaxAmount == 0 && Utils.canBeIndianUser(mContext)) {
            viewToBeShown = noDataAvailable;
            if (Utils.hasPermission(getContext(), Manifest.permission.READ_SMS)) {
                showcaseTitle = getResources().getString(R.string.showcase_step2a);
                showcaseDetails = getResources().getString(R.string.showcase_step2a_desc);
            } else {
                showcaseTitle = getResources().getString(R.string.showcase_step2b);
                showcaseDetails = getResources().getString(R.string.showcase_step2b_desc);
            }
        }
        else {
            viewToBeShown = FAB;
            showcaseTitle = getResources().getString(R.string.showcase_step3);
            showcaseDetails = getResources().getString(R.string.showcase_step3_desc);
        }

        // singleShot(1) gives ShowcaseView an id for its show-once tracking; the listener receives
        // the later targets and texts.
        showcaseView = new ShowcaseView.Builder(getActivity())
                .setTarget(new ViewTarget(viewToBeShown))
                .setContentTitle(showcaseTitle)
                .setContentText(showcaseDetails)
                .singleShot(1)
                .withMaterialShowcase()
                .setStyle(R.style.CustomShowcaseTheme)
                .setOnClickListener(new FormClickListener(ExpensesFragment.this, showCaseview2, showCaseViewTitle2,
                        showCaseViewText2,showCaseview3, showCaseViewTitle3, showCaseViewText3))
                .build();
        showcaseView.setButtonText(getResources().getString(R.string.showcase_button_next));
        applyBottomInsetsToShowcaseView();
    }

    /**
     * Shows the count options only while the fragment is attached and its activity is not
     * finishing; the result comes back through ExpensesFragmentCallback.
     */
    private void showCategoryCountOptionsDialog(String categoryName) {
        if (!isAdded() || getContext() == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        CategoryCountOptionsDialog.show(getContext(), categoryName, new ExpensesFragmentCallback(this));
    }

    public static void openTransactionsFromListTotal(ExpensesFragment expensesFragment, View view) {
        expensesFragment.openTransactionsFromListTotal(view);
    }

    public static void refreshPieChart(ExpensesFragment expensesFragment) {
        expensesFragment.setUpPieChart();
    }

    public static void onCashInFlowClicked(ExpensesFragment expensesFragment, View view) {
        expensesFragment.onCashInFlowClicked(view);
    }

    public static void sortChartData(ExpensesFragment expensesFragment) {
        expensesFragment.updateChartData();
    }

    /**
     * Sorts rows by expense descending in place, so the list adapter sees the new order after
     * notifyDataSetChanged.
     */
    private void updateChartData() {
        Collections.sort(categoryArray, ExpensesFragment::compareByExpenseDescending);
    }

    /**
     * Refreshes the pie centre text and both headers from the current totals, with amounts masked
     * when privacy blur is on, and redraws both charts.
     */
    private void updateChartDisplays() {
        String displayTotal = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false) ?
                Utils.getCurrencySymbol(defCurrency) + "****" :
                formatTransactionListTotal(newTotalAmount);

        SpannableString pieChartText = createPieCenterText();

        SpannableString headerText = SpannableString.valueOf(
                monthName + " '" + year % 100 + "    " + currencySymbol + displayTotal);
        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false)) {
            int len = headerText.length();
            String incomeText = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false) ?
                    "****" : Utils.getAmountFormatted(getContext(), monthlIncomeTotal, defCurrency);
            headerText = SpannableString.valueOf(headerText + " ( " + incomeText + " )");
            headerText.setSpan(new ForegroundColorSpan(incomeColor), len, headerText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        pieChart.setCenterText(pieChartText);
        listChartTotalTV.setText(headerText);
        barChartTotalTV.setText(headerText);

        pieChart.notifyDataSetChanged();
        pieChart.invalidate();
        mLineChart.notifyDataSetChanged();
        mLineChart.invalidate();

        // With all months shown and more than 12 months, point values are hidden to avoid overlap.
        if(isFitScreen && diffInMonth > 12) {
            mLineChart.getLineData().setDrawValues(false);
        }
    }

    private void updatePieCenterText() {
        SpannableString spannedText = createPieCenterText();
        pieChart.setCenterText(spannedText);
        pieChart.invalidate();
    }

    public static void openCategoryReportPreferences(ExpensesFragment expensesFragment, View view) {
        expensesFragment.openCategoryReportPreferences(view);
    }

    public static String getActiveView(ExpensesFragment expensesFragment) {
        return expensesFragment.activeView;
    }

    public static CategoryListChartAdapter getAdapter(ExpensesFragment expensesFragment) {
        return expensesFragment.adapter;
    }

    public static CategoryBarChartAdapter getAdapterBar(ExpensesFragment expensesFragment) {
        return expensesFragment.adapterBar;
    }

    public static float getAverageTotal(ExpensesFragment expensesFragment) {
        return expensesFragment.averageTotal;
    }

    /**
     * Sets the toolbar title through HomeActivity, so the fragment expects to be hosted there.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((HomeActivity) getActivity()).updateToolbarTitle("Expenses");
    }

    /**
     * onAttach runs before onCreate, so mContext is ready for the analytics instance there.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    /**
     * The first tap with an empty country, no earlier currency prompt and no transactions (or a
     * null country) opens settings with currency selection, and the flag makes that happen only
     * once. Otherwise it opens the add-expense screen preset to the selected month and year.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.floating_icon) {
            Intent intent;
            String country = DataHolder.getInstance().getPreferences(getContext()).getString("country","");
            boolean showCurrencies = DataHolder.getInstance().getPreferences(getContext()).getBoolean("currency_change_shown",false);
            if(country == null || (country.isEmpty() && !showCurrencies && !Utils.areTransactionsPresent(getContext(),1))) {
                DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("currency_change_shown",true).apply();
                intent = new Intent(getActivity(), UserSettingsActivity.class);
                intent.putExtra("hasToShowCurrencySelection", true);
                startActivity(intent);
            }else {
                intent = new Intent(getActivity(), AddExpenseActivity.class);
                intent.putExtra("month", Utils.getMonthIndex(monthName));
                intent.putExtra("year", year);
                startActivity(intent);
            }

        }
    }

    /**
     * Restores the last chart type and removes saved viewport keys, so a new fragment starts at
     * the default window while onStop/onStart cycles in the same instance keep it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        String savedActiveView = DataHolder.getInstance().getPreferences(getContext()).getString("visibleChartType", "Pie Chart");
        if (savedActiveView == null) savedActiveView = "Pie Chart";
        //remove saved line chart state
        SharedPreferences.Editor pref = DataHolder.getInstance().getPreferences(getContext()).edit();
        pref.remove(CHART_STATE_SAVED);
        pref.remove(CHART_VISIBLE_X_MIN);
        pref.remove(CHART_SCALE_X);
        pref.remove(CHART_SCALE_Y);
        pref.remove(CHART_LOWEST_VISIBLE_X);
        pref.remove(CHART_IS_FIT_SCREEN);
        pref.apply();
        activeView = savedActiveView;
    }

    /**
     * Adds the home menu, hides the automated-tracking and bills items, wires the category hub
     * action with its not-counted badge, and makes the search icon open quick search.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_home, menu);
        MenuItem automatedTrackingMenu = menu.findItem(R.id.action_automated_tracking);
        if (automatedTrackingMenu != null) {
            automatedTrackingMenu.setVisible(false);
        }
        menu.findItem(R.id.action_bills_fragment).setVisible(false);

        MenuItem categoryHubMenu = menu.findItem(R.id.action_category_hub);
        categoryHubMenu.setVisible(true);
        // The hub uses a custom action view, so clicks are set on the view itself rather than
        // handled in onOptionsItemSelected.
        categoryHubAction = categoryHubMenu.getActionView();
        ImageView categoryHubActionIV = categoryHubAction.findViewById(R.id.category_hub_icon);
        notCountedCategoryBadge = categoryHubAction.findViewById(R.id.not_counted_category_badge);
        categoryHubActionIV.setColorFilter(ContextCompat.getColor(getActivity(), R.color.ColorPrimary), PorterDuff.Mode.SRC_IN);
        categoryHubAction.setOnClickListener(new ExpensesClickListener(this, 10));
        refreshNotCountedCategoryBadge();

        menu.findItem(R.id.home_action_search);

        // custom search icon
        MenuItem searchCustom = menu.findItem(R.id.home_action_search);
        View view = searchCustom.getActionView();
        ImageView searchIcon = view.findViewById(R.id.search_icon_image);
        searchIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.ColorPrimary), PorterDuff.Mode.SRC_IN);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.searchfragmentContainer, new QuickSearchFragment(), "Quick Search Fragment");
            }
        });
    }

    /**
     * Binds views and wires listeners; each integer passed to ExpensesClickListener picks which
     * action it runs. Data is not loaded here; onStart does that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_expenses, container, false);
        pieChartButton = rootView.findViewById(R.id.pieChartIB);
        barChartButton = rootView.findViewById(R.id.barChartIB);
        listViewButton = rootView.findViewById(R.id.listViewIB);
        FAB = rootView.findViewById(R.id.floating_icon);
        barChartTotalTV = rootView.findViewById(R.id.barChartTotalTV);
        barChartTotalTV.setOnClickListener(new ExpensesClickListener(this, 11));
        title_row_bar = rootView.findViewById(R.id.title_row_bar); title_row_bar.setOnClickListener(new ExpensesClickListener(this, 1));
        listChartTotalTV = rootView.findViewById(R.id.listChartTotalTV); listChartTotalTV.setOnClickListener(new ExpensesClickListener(this, 2));
        title_row_list = rootView.findViewById(R.id.title_row_list); title_row_list.setOnClickListener(new ExpensesClickListener(this, 3));
        unreadCountValuePieTV = rootView.findViewById(R.id.unread_count_value_pie);
        unreadCountValueListTV = rootView.findViewById(R.id.unread_count_value_list); unreadCountValueListTV.setOnClickListener(new ExpensesClickListener(this, 4));
        unreadCountValueBarTV = rootView.findViewById(R.id.unread_count_value_bar); unreadCountValueBarTV.setOnClickListener(new ExpensesClickListener(this, 5));

        cihTV = rootView.findViewById(R.id.cihTV);
        cihRL = rootView.findViewById(R.id.cihRL);cihRL.setOnClickListener(new ExpensesClickListener(this, 6));
        customCirclePieHole = rootView.findViewById(R.id.customCircleViewForPieHole);
        pieChart = rootView.findViewById(R.id.pieChart);
        mLineChart = rootView.findViewById(R.id.lineChart);
        listChartLV = rootView.findViewById(R.id.listChartLV);
        barChartLV = rootView.findViewById(R.id.barChartLV);
        noDataAvailable = rootView.findViewById(R.id.noDataAvailable);
        noDataAvailableCurrency = rootView.findViewById(R.id.noDataAvailableCurrency);
        lineChartHolder = rootView.findViewById(R.id.lineChartHolder);
        lineChartTitle = rootView.findViewById(R.id.txt_trend);
        income_sw = rootView.findViewById(R.id.income_sw);
        income_sw.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        trial_expired_tv = rootView.findViewById(R.id.trial_expired_tv);
        barChartHolder = rootView.findViewById(R.id.barChartHolder);
        listChartHolder = rootView.findViewById(R.id.listChartHolder);
        pieChartHolder = rootView.findViewById(R.id.pieChartHolder);
        noTransactionRelLay = rootView.findViewById(R.id.noDataAvailableRelLay);
        noTransactionRelLayCurrency = rootView.findViewById(R.id.noDataAvailableRelLayCurrency);

        //setup fonts
        tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-BoldCondensed.ttf");
        unreadCountValuePieTV.setTypeface(tf);
        unreadCountValueListTV.setTypeface(tf);
        unreadCountValueBarTV.setTypeface(tf);
        primaryColor = ContextCompat.getColor(getActivity(), R.color.ColorPrimary);
        ascentColorDarkMode = ContextCompat.getColor(getActivity(), R.color.AccentColorDarkTheme);
        incomeColor = ContextCompat.getColor(getContext(), R.color.IncomeLineColor);
        avgTextColor = 0xD0FFFFFF;
        defaultPNGColor = ContextCompat.getColor(getActivity(), R.color.DefaultPngColorGrey);
        semiWhite = ContextCompat.getColor(getActivity(), R.color.chart_circle_fill);
        // buttons onclick listener
        FAB.setOnClickListener(this);
        // The list adapter is created once on categoryArray, which later loads refill in place.
        adapter = new CategoryListChartAdapter(getActivity(), categoryArray);

        pieChartButton.setOnClickListener(new ExpensesClickListener(ExpensesFragment.this, 7));
        barChartButton.setOnClickListener(new ExpensesClickListener(ExpensesFragment.this, 8));
        listViewButton.setOnClickListener(new ExpensesClickListener(ExpensesFragment.this, 0));
        return rootView;
    }

    @Override
    public void onDestroy() {
        System.out.println("ondestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Refreshes the badge and zoom flag, then shows at most one prompt: a pending budget alert
     * (cleared after showing), else a share invite or payment-help dialog under the conditions
     * below. It then updates the currency, title, trial notice and header texts and applies
     * privacy blur; any exception is reported and the app restarted.
     */
    @Override
    public void onResume() {

        super.onResume();
        refreshNotCountedCategoryBadge();
        donotZoomAgain = DataHolder.getInstance().getPreferences(getContext()).getBoolean(CHART_DO_NOT_ZOOM_AGAIN, false);
        try {
            boolean isUserSubscribed = Utils.isUserAuthorised(getContext());
            long installTime = DataHolder.getInstance().getPreferences(getContext()).getLong("installTime", System.currentTimeMillis());
            long activationTime = DataHolder.getInstance().getPreferences(getContext()).getLong("activationDate", 0);

            String budgetAlertMsg = DataHolder.getInstance().getPreferences(getContext()).getString("showBudgetAlertText", "");
            if(budgetAlertMsg != null && !budgetAlertMsg.isEmpty()) {
                DialogFragment budgetAlertDialog = BudgetAlertFragment.newInstance(budgetAlertMsg);
                if(getActivity() != null) budgetAlertDialog.show(getActivity().getSupportFragmentManager(), "budgetAlertDialog");
                DataHolder.getInstance().getPreferences(getContext()).edit().putString("showBudgetAlertText", "").apply();
            }else {
                // The invite is shown fewer than two times: the first time only within an early
                // window after install, later only after the longer threshold, and only to
                // authorised users on Saturday or Sunday.
                int shareAppCount = DataHolder.getInstance().getPreferences(getContext()).getInt("ShareAppShownCount", 0);
                if (shareAppCount < 2) {
                    long timeInstalledDuration = System.currentTimeMillis() - installTime;
                    if ((shareAppCount == 0 && timeInstalledDuration > 43200000L &&
                            timeInstalledDuration < 604800000L)
                            || (timeInstalledDuration > 1209600000L)) {

                        if (isUserSubscribed && (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)) {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "shareWkend");
                            mFirebaseAnalytics.logEvent("p1", bundle);
                            getFirebaseAnalytics(this).logEvent("shareWkend", null);
                            DataHolder.getInstance().getPreferences(getContext()).edit()
                                    .putInt("ShareAppShownCount", (DataHolder.getInstance().getPreferences(getContext()).getInt("ShareAppShownCount", 0) + 1))
                                    .apply();
                            ( (HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, new InviteFragment(), "invite_fragment");
                        } else {

                            // A positive subscription_count shows the payment help dialog once and
                            // resets the count to 0.
                            int subsCount = DataHolder.getInstance().getPreferences(getContext()).getInt("subscription_count", 0);
                            if (subsCount > 0) {
                                DataHolder.getInstance().getPreferences(getContext()).edit()
                                        .putInt("subscription_count", 0)
                                        .apply();
                                String message = "Having any trouble/questions about payment?" + "\n\n" + "Select your preferred method to contact us";
                                Utils.showHelpDialog(getActivity(), mFirebaseAnalytics, message, "Need help?", "");
                            }
                        }
                    } else {
                        int subsCount = DataHolder.getInstance().getPreferences(getContext()).getInt("subscription_count", 0);
                        if (subsCount > 0) {
                            DataHolder.getInstance().getPreferences(getContext()).edit()
                                    .putInt("subscription_count", 0)
                                    .apply();
                            String message = "Having any trouble/questions about payment?" + "\n\n" + "Select your preferred method to contact us";
                            Utils.showHelpDialog(getActivity(), mFirebaseAnalytics, message, "Need help?", "");
                        }

                    }
                } else {
                    int subsCount = DataHolder.getInstance().getPreferences(getContext()).getInt("subscription_count", 0);
                    if (subsCount > 0) {
                        DataHolder.getInstance().getPreferences(getContext()).edit()
                                .putInt("subscription_count", 0)
                                .apply();
                        String message = "Having any trouble/questions about payment?" + "\n\n" + "Select your preferred method to contact us";
                        Utils.showHelpDialog(getActivity(), mFirebaseAnalytics, message, "Need help?", "");
                    }

                }
            }
            defCurrency = Utils.getConfiguredCurrency(getContext());
            currencySymbol = Utils.getCurrencySymbol(defCurrency);

            trial_expired_tv.setVisibility(View.GONE);
            if (defCurrency.equalsIgnoreCase("INR")) {
                lineChartTitle.setText(lineChartTitleText + "  ( Rs )");
            } else {
                lineChartTitle.setText(lineChartTitleText + "  ( " + defCurrency + " )");
            }
            // Unauthorised users see the trial notice and lose the add button.
            if (!Utils.isUserAuthorised(getContext())) {
                trial_expired_tv.setVisibility(View.VISIBLE);
                trial_expired_tv.setOnClickListener(new ExpensesClickListener(ExpensesFragment.this, 9));
                FAB.setVisibility(View.GONE);
            }

            SpannableString spannedText = SpannableString.valueOf(monthName + " '" + year % 100 + "\n" + currencySymbol + formatTransactionListTotal(newTotalAmount));
            SpannableString spannableText = SpannableString.valueOf(monthName + " '" + year % 100 + "    " + currencySymbol + formatTransactionListTotal(newTotalAmount));

            if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false)) {
                int len = spannedText.length();
                spannedText = SpannableString.valueOf(spannedText + "\n( " + Utils.getAmountFormatted(getContext(), monthlIncomeTotal, defCurrency) + " )");
                spannedText.setSpan(new ForegroundColorSpan(incomeColor), len, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                int len2 = spannableText.length();
                spannableText = SpannableString.valueOf(spannableText + " ( " + Utils.getAmountFormatted(getContext(), monthlIncomeTotal, defCurrency) + " )");
                spannableText.setSpan(new ForegroundColorSpan(incomeColor), len2, spannableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            pieChart.setCenterText(spannedText);
            listChartTotalTV.setText(spannableText);
            barChartTotalTV.setText(spannableText);

            pieChart.notifyDataSetChanged();

            pieChart.invalidate();

            mLineChart.notifyDataSetChanged();

            mLineChart.invalidate();
            if(isFitScreen && diffInMonth > 12) {
                mLineChart.getLineData().setDrawValues(false);
            }
            // updateChartDisplays replaces the texts set just above, this time honouring privacy
            // blur.
            updateChartDisplays();
            privacyBlurEnabled = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false);
            applyPrivacyBlur(privacyBlurEnabled);
        }
        catch (Exception e) {
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION V1.3: diffInMnt: " + diffInMonth + " " + e.toString());
            Utils.restartApp(getActivity(), "V1.3 " + e.toString());
        }
    }
    /**
     * Main load sequence: read currency and the income switch, fetch line and category data, sort,
     * colour, draw the pie and line chart, then pick the view. An empty newest month with earlier
     * data retries once with the previous month.
     */
    @Override
    public void onStart() {
        System.out.println("expensefragment onstart");
        super.onStart();
        defCurrency = Utils.getConfiguredCurrency(getContext());
        currencySymbol = Utils.getCurrencySymbol(defCurrency);
        if (DataHolder.getInstance() == null) {
            Utils.restartApp(getActivity(), "18");
        }
        // The switch is shown only with income tracking on; setChecked here does not rebuild the
        // chart because the change handler ignores unpressed changes.
        boolean isIncomeTrackingEnabled = DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_tracking_enabled", false);
        if(isIncomeTrackingEnabled) {
            income_sw.setVisibility(View.VISIBLE);
            income_sw.setChecked(DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_line_chart_enabled", false));
        } else {
            income_sw.setVisibility(View.GONE);
        }
        isListContainCashInHand = false;
        // Fills the lists the rest of onStart reads.
        fetchChartDataFromDB();
        updateChartData();
        // One resolved colour per slice, built from the colour list and labels filled by the
        // fetch.
        colorsForPieChart2 = new int[categoryColorArraylist.size()];
        for (int i = 0; i < categoryColorArraylist.size(); i++) {
            colorsForPieChart2[i] = Utils.getCategoryColor(getContext(), xValsPieData.get(i),
                    categoryColorArraylist.get(i));
        }
        adapter.notifyDataSetChanged();
        setUpPieChart();

        FABHeight = 0;
        if (yValsLineData != null && yValsLineData.size() > 0) {
            try{
                setUpLineChart();
            }catch (Exception e) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
                updateServerFlags.prepareApiRequest("EXCEPTION EF SETUPLC 1: " + e.toString());
            }
            // Any monthToSelect extra was consumed during the fetch, so this call normally does
            // nothing.
            setMonthOnLineChartIfAvailable();
            drawCustomViewsUsingObserver();

            if (selectedMonthPosition == diffInMonth) {
                customCirclePieHole.activateBudgetCircle();
                customCirclePieHole.invalidate();
            } else {
                customCirclePieHole.deactivateBudgetCircle();
                customCirclePieHole.invalidate();
            }

            // Empty month handling: if the newest month is selected, there are more than two
            // points before it and the average is positive, the previous month is stored and
            // onStart runs again. Example: position 5 empty → 4 is stored, the rerun selects it,
            // and since 4 differs from diffInMonth it cannot recurse again.
            if (yValsPieData.size() == 0 && categoryArray.isEmpty()) {
                if(selectedMonthPosition == diffInMonth && selectedMonthPosition > 1 && averageTotal>0.0f) {
                    DataHolder.getInstance().getPreferences(getContext()).edit()
                            .putInt("selectedMonthPosition", selectedMonthPosition - 1)
                            .apply();
                    donotZoomAgain = true;
                    onStart();
                    return;
                } else {
                    // The message names the current calendar month.
                    String msg = "No transaction in " + Utils.getMonth(Calendar.getInstance().get(Calendar.MONTH)) + " Month" + "\nSelect different month from line chart";
                    noDataAvailable.setText(msg);
                    noDataAvailableCurrency.setText(msg);
                    setActiveView("No Chart Data");
                }
            } else {
                setActiveView(getDisplayableChartView(activeView));
                setFABHeight();
                if (yValsPieData.size() > 0) {
                    drawCustomCirclePieHole();
                }
            }
        } else {
            String msg = "No transaction in " + Utils.getMonth(Calendar.getInstance().get(Calendar.MONTH)) + " Month" + "\nSelect different month from line chart";
            noDataAvailable.setText(msg);
            noDataAvailableCurrency.setText(msg);
            setActiveView("No Chart Data");
        }

        // run the showcaseview
        String offlineHelpFileLogicCompleted = DataHolder.getInstance().getPreferences(getContext())
                .getString("offline_help_fl", "");
        if (offlineHelpFileLogicCompleted == null) offlineHelpFileLogicCompleted = "";

        // offline_help_fl is set to "DONE" before the walkthrough starts, so it is attempted only
        // once.
        if (offlineHelpFileLogicCompleted.isEmpty()) {
            DataHolder.getInstance().getPreferences(getContext()).edit()
                    .putString("offline_help_fl", "DONE").apply();
            long firtstRunOpenDate = DataHolder.getInstance().getPreferences(getContext()).getLong("activationDate", System.currentTimeMillis());
            showCaseFlow();
        }
    }

    /**
     * Marks that the chart has been shown before, then drops loaded data; onStart reloads
     * everything.
     */
    @Override
    public void onStop() {

        super.onStop();
        SharedPreferences.Editor pref = DataHolder.getInstance().getPreferences(getContext()).edit();
        pref.putBoolean(CHART_DO_NOT_ZOOM_AGAIN,true);
        pref.apply();
        clearData();
    }


    /**
     * Window insets are passed to ExpensesFragmentCallback, built with this fragment.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewCompat.setOnApplyWindowInsetsListener(view, new ExpensesFragmentCallback(ExpensesFragment.this));
    }

    /**
     * Creates a row with 0% (filled in later by calculatePercentagesForBarChart) and raises
     * categoryMaxAmount when this amount is larger; not-counted rows raise it as well.
     */
    private void addGraphDataToListChart(String category, float amount, int color, boolean isNotCountedInReports) {
        CategoryListChartItemModel item = new CategoryListChartItemModel();
        item.setCategoryName(category);
        item.setCategoryExpense(amount);
        item.setColor(color);
        item.setNotCountedInReports(isNotCountedInReports);
        item.setPercentage(0f);
        if (amount > categoryMaxAmount) {
            categoryMaxAmount = amount;
        }
        categoryArray.add(item);
    }

    /**
     * Returning false leaves every menu item to the activity or other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
