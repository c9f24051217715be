/*
 * Shows a dialog with a line chart of one merchant's or payee's monthly totals over recent months.
 * onCreateDialog reads the fragment arguments, picks a darkened background colour from the
 * category, and calls fetchMerchantMonthSumList. That method walks back month by month from the
 * current one, summing the amounts whose note matches a search term in the table chosen by the
 * transaction type. It fills the label and entry lists and the max fields, then calls
 * setupLineChart, which reads that shared state to draw the line, limit lines and a scrollable
 * six-month window.
 */
package com.dalsaro.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalsaro.R;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.util.Utils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * A dialog fragment built only through newInstance, whose arguments onCreateDialog reads back
 * under the same keys.
 */
public class TransactionLineChartFragment extends DialogFragment {

    private LineChart mLineChart;
    /**
     * Darkened category colour shared by the chart background, the line fill and the point holes,
     * so the points look hollow against the background.
     */
    private int holecolor = 0;
    /**
     * Category name from the arguments; it chooses the colour and the wording of the count suffix
     * in the title.
     */
    private String category;
    private int categoryColor;
    private TextView merchantTitle_tv;
    private int primaryColor;
    private int primaryColorMid;
    /**
     * Year of the start of the month after each charted month, gathered newest first and then
     * reversed along with the other lists.
     */
    private ArrayList<Integer> yearArraylist;
    /**
     * Chart x position of each December met while walking back through the months.
     */
    private ArrayList<Integer> indexListOfYearLine;
    /**
     * Month labels, indexed by x position once reversed, so label i belongs to the entry at x = i.
     */
    private ArrayList<String> xValsLineData;
    /**
     * One entry per month, with x running from 0 (oldest) to diffInMonth (current month) after
     * reversal.
     */
    private ArrayList<Entry> yValsLineData;
    /**
     * Smallest nonzero month total; while it is still zero, any month total, including zero,
     * replaces it.
     */
    private long minAmount = 0;
    private long maxAmount = 0;
    /**
     * Largest total among the six most recent months (loop index 0 to 5), compared with maxAmount
     * to place the top limit line.
     */
    private long sixMonthMaxAmount;
    /**
     * Number of months before the current one to chart, so the chart has diffInMonth + 1 points;
     * onCreateDialog raises it to at least 5.
     */
    private int diffInMonth = 5;

    /**
     * Packs the search term, transaction type, category and month span into the arguments bundle,
     * because a fragment must be recreatable from its arguments alone.
     */
    public static TransactionLineChartFragment newInstance(String merchantName, String transactionType, String category, int diffInMonths) {
        TransactionLineChartFragment fragment = new TransactionLineChartFragment();
        Bundle args = new Bundle();
        args.putString("merchantName", merchantName);
        args.putString("transactionType", transactionType);
        args.putInt("diffInMonth", diffInMonths);
        args.putString("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a title-less dialog from the layout, gathers its views and colours, then derives the
     * colours from the arguments and loads the chart data. With no arguments bundle no data is
     * fetched and the chart stays empty.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_transaction_linechart);
        dialog.setCanceledOnTouchOutside(true);
        mLineChart = dialog.findViewById(R.id.transaction_line_chart);
        RelativeLayout mContentLl = dialog.findViewById(R.id.ftlc_line_chart_holder);
        merchantTitle_tv = dialog.findViewById(R.id.ftlc_title);
        primaryColor = ContextCompat.getColor(getActivity(), R.color.biller_overview_line_chart_bg_color);
        primaryColorMid = ContextCompat.getColor(getActivity(), R.color.ColorPrimaryMid);

        Bundle bundle = getArguments();
        if (bundle != null) {
            String merchantName = bundle.getString("merchantName", "");
            String transactionType = bundle.getString("transactionType", "");
            // A missing key reads as 0 here, which the next line lifts to 5.
            diffInMonth = bundle.getInt("diffInMonth");
            if(diffInMonth < 5) diffInMonth=5;
            // Cover at least as many months as the average calculation uses.
            diffInMonth = Math.max(diffInMonth, Utils.getAverageCalculationMonths(getContext()));
            merchantTitle_tv.setText(merchantName.toUpperCase());
            // "Misc" applies only when the key is absent. An empty string is kept and takes the
            // plain light background branch below.
            category = bundle.getString("category", "Misc");
            if (category.length() > 0) {
                try {
                    // Income, and the cash-in-hand category, share one fixed colour. Every other
                    // category is looked up by name.
                    if (transactionType.equalsIgnoreCase("INCOME") || (category.equalsIgnoreCase("Cash In Hand"))) {
                        categoryColor = ContextCompat.getColor(getContext(), R.color.CategoryColorCashInHand);
                    } else {
                        categoryColor = Utils.getCategoryColorFromHashMap(getContext(), category);
                    }
                } catch (Exception e) {
                    categoryColor = ContextCompat.getColor(getContext(), R.color.ColorPrimary);
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
                    updateServerFlags.prepareApiRequest("EXCEPTION LNGPRS: 11 category:" + category + " color:" + categoryColor + " e:" + e.toString());
                }
                try {

                } catch (Exception e) {
                    categoryColor = ContextCompat.getColor(getContext(), R.color.ColorPrimary);
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
                    updateServerFlags.prepareApiRequest("EXCEPTION LNGPRS: 12 category:" + category + " color:" + categoryColor + " e:" + e.toString());
                }
                // Keeps the hue but darkens and greys the colour. For example, pure red at
                // saturation 1 and value 1 becomes saturation 0.2 and value 0.4, a dim reddish
                // grey, so white chart text stays readable on it.
                float[] hsv = new float[3];
                Color.colorToHSV(categoryColor, hsv);
                hsv[2] *= 0.4f; // value component
                hsv[1] *= 0.2f; // saturation

                int darkenColor = Color.HSVToColor(hsv);
                mContentLl.setBackgroundColor(darkenColor);
                holecolor = darkenColor;
            } else {
                mContentLl.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ColorPrimaryLight));
                holecolor = ContextCompat.getColor(getActivity(), R.color.ColorPrimaryLight);
            }
            // Must run after holecolor is set, because setupLineChart, called at its end, reads
            // holecolor for the fill and point holes.
            fetchMerchantMonthSumList(merchantName, transactionType);
        }
        return dialog;
    }


    /**
     * Fills the month labels, entries and max fields and sets the title, then calls
     * setupLineChart. The calendar starts at midnight today and moves back one month per pass. Any
     * exception skips the chart setup and is reported through prepareApiRequest.
     */
    public void fetchMerchantMonthSumList(String mainSearchTerm, String transactionType) {

        try {

            DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getActivity());
            QueryBuilder transactionsDaoQueryBuilder = dbManager.getDatabaseHelper().getTransactionDao().queryBuilder();
            QueryBuilder cashInFlowDaoQueryBuilder = dbManager.getDatabaseHelper().getCashInFlowDao().queryBuilder();
            QueryBuilder transfersDaoQueryBuilder = dbManager.getDatabaseHelper().getTransfersDao().queryBuilder();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            int month;
            // Counts matching rows for the title suffix; only the expense branch adds to it.
            long responseCount = 0;
            long responseTotal = 0;
            xValsLineData = new ArrayList<>();
            yValsLineData = new ArrayList<>();
            yearArraylist = new ArrayList<>();
            indexListOfYearLine = new ArrayList<>();
            // Once a stored note is found, searchTerm is replaced by that note for every later
            // month and the lookup stops.
            boolean noteFound = false;
            String searchTerm = mainSearchTerm;

            // Runs diffInMonth + 1 times, newest month first. With diffInMonth = 5 and a March
            // start, it visits March back to the previous October.
            for (int i = 0; i <= diffInMonth; i++) {

                long monthTotal = 0;
                month = cal.get(Calendar.MONTH);
                xValsLineData.add(Utils.getMonth(month));
                // Moving to day 1, then forward one month, brackets the month: startOfMonth is its
                // first midnight and endOfMonth is the first midnight of the next month.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                long startOfMonth = cal.getTimeInMillis();
                cal.add(Calendar.MONTH, 1);
                // Taken after the forward step, so it is the year of the next month; a December
                // pass records the following year.
                yearArraylist.add(cal.get(Calendar.YEAR));
                long endOfMonth = cal.getTimeInMillis();
                // Gives the x position counted from the oldest month: the first pass gets
                // diffInMonth and the last gets 0.
                int xValFromStart = Math.abs(i - diffInMonth);
                // Stepping back two months from the next month's start lands on the previous
                // month, ready for the next pass.
                cal.add(Calendar.MONTH, -2);
                if (transactionType.equals("EXPENSE")) {// Fetch total from Transaction Table
                    try {
                        if (!noteFound) {
                            // Finds a stored note that is itself contained in the search term, at
                            // least five characters long, shortest first. For example, if the term
                            // is "CORNER SHOP 42" and a note "CORNER SHOP" exists, later sums
                            // match on "CORNER SHOP". This lookup has no date limit, unlike the
                            // other branches.
                            String sql = "SELECT note FROM TRANSACTION_TB WHERE ? LIKE '%'||note||'%' AND LENGTH(note) > 4 ORDER BY LENGTH(note)";
                            GenericRawResults<String[]> rawResults = dbManager.getDatabaseHelper().getTransactionDao().queryRaw(sql, searchTerm);
                            String[] resultArray = rawResults.getFirstResult();
                            if (resultArray != null && resultArray.length > 0) {
                                noteFound = true;
                                searchTerm = resultArray[0];
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    try {
                        transactionsDaoQueryBuilder.reset();
                        transactionsDaoQueryBuilder.selectRaw("SUM( cn_amount)");
                        // The like pattern wraps the term in wildcards, so any note containing it
                        // counts. The SelectArg leaves a placeholder, filled by the extra argument
                        // given to queryRawValue.
                        transactionsDaoQueryBuilder.where().between("time_in_millis", startOfMonth, endOfMonth).and().like("note", new SelectArg("%" + searchTerm + "%"));
                        // Counts matching rows first; the sum runs only when there is at least
                        // one, otherwise the month stays at 0.
                        long monthCount = transactionsDaoQueryBuilder.countOf();
                        if (monthCount > 0) {
                            monthTotal = dbManager.getDatabaseHelper().getTransactionDao().queryRawValue(transactionsDaoQueryBuilder.prepareStatementString(), "%" + searchTerm + "%");
                            responseTotal += monthTotal;
                            responseCount += monthCount;
                        }
                        if (minAmount == 0 || (minAmount > monthTotal && monthTotal != 0))
                            minAmount = monthTotal;
                        if (monthTotal > maxAmount) {
                            maxAmount = monthTotal;
                        }
                        // Only passes 0 to 5, the current month and the five before it, feed the
                        // six-month max.
                        if (i <= 5 && sixMonthMaxAmount < monthTotal) {
                            sixMonthMaxAmount = monthTotal;
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else if (transactionType.equals("Cash In Hand")) {// Fetch total from CashInFlow Table
                    try {
                        if (!noteFound) {
                            // Looks for a matching note only within the month being examined, so
                            // the lookup is retried month by month until one is found.
                            String sql = "SELECT note FROM CASHINFLOW_TB WHERE time_in_millis BETWEEN " + startOfMonth + " AND " + endOfMonth + " AND ? LIKE '%'||note||'%' AND LENGTH(note) > 4 ORDER BY LENGTH(note)";
                            GenericRawResults<String[]> rawResults = dbManager.getDatabaseHelper().getCashInFlowDao().queryRaw(sql, searchTerm);
                            String[] resultArray = rawResults.getFirstResult();
                            if (resultArray != null && resultArray.length > 0) {
                                noteFound = true;
                                searchTerm = resultArray[0];
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    try {
                        cashInFlowDaoQueryBuilder.reset();
                        cashInFlowDaoQueryBuilder.selectRaw("SUM( cn_amount)");
                        cashInFlowDaoQueryBuilder.where().between("time_in_millis", startOfMonth, endOfMonth).and().like("note", new SelectArg("%" + searchTerm + "%"));
                        if (cashInFlowDaoQueryBuilder.countOf() > 0) {
                            monthTotal = dbManager.getDatabaseHelper().getCashInFlowDao().queryRawValue(cashInFlowDaoQueryBuilder.prepareStatementString(), "%" + searchTerm + "%");
                            responseTotal += monthTotal;
                        }
                        if (minAmount == 0 || (minAmount > monthTotal && monthTotal != 0))
                            minAmount = monthTotal;
                        if (monthTotal > maxAmount) {
                            maxAmount = monthTotal;
                        }
                        if (i <= 5 && sixMonthMaxAmount < monthTotal) {
                            sixMonthMaxAmount = monthTotal;
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else if(transactionType.equals("TRANSFER")){// Fetch total from Transfers Table
                    try {
                        if (!noteFound) {
                            // Transfers are split by type: this branch excludes rows typed INCOME,
                            // and the INCOME branch below keeps only those rows.
                            String sql = "SELECT note FROM TRANSFERS_TB WHERE time_in_millis BETWEEN " + startOfMonth + " AND " + endOfMonth + " AND ? LIKE '%'||note||'%' AND LENGTH(note) > 4 AND type != \"INCOME\" ORDER BY LENGTH(note)";
                            GenericRawResults<String[]> rawResults = dbManager.getDatabaseHelper().getTransfersDao().queryRaw(sql, searchTerm);
                            String[] resultArray = rawResults.getFirstResult();
                            if (resultArray != null && resultArray.length > 0) {
                                noteFound = true;
                                searchTerm = resultArray[0];
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    try {
                        transfersDaoQueryBuilder.reset();
                        transfersDaoQueryBuilder.selectRaw("SUM( cn_amount)");
                        transfersDaoQueryBuilder.where().between("time_in_millis", startOfMonth, endOfMonth).and().ne("type", "INCOME").and().like("note", new SelectArg("%" + searchTerm+"%"));
                        if (transfersDaoQueryBuilder.countOf() > 0) {
                            monthTotal = dbManager.getDatabaseHelper().getTransfersDao().queryRawValue(transfersDaoQueryBuilder.prepareStatementString(), "%" + searchTerm + "%");
                            responseTotal += monthTotal;
                        }
                        if (minAmount == 0 || (minAmount > monthTotal && monthTotal != 0))
                            minAmount = monthTotal;
                        if (monthTotal > maxAmount) {
                            maxAmount = monthTotal;
                        }
                        if (i <= 5 && sixMonthMaxAmount < monthTotal) {
                            sixMonthMaxAmount = monthTotal;
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else if (transactionType.equals("INCOME")){// Fetch total from Transfers Table
                    try {
                        if (!noteFound) {
                            String sql = "SELECT note FROM TRANSFERS_TB WHERE time_in_millis BETWEEN " + startOfMonth + " AND " + endOfMonth + " AND ? LIKE '%'||note||'%' AND LENGTH(note) > 4 AND type = \"INCOME\" ORDER BY LENGTH(note)";
                            GenericRawResults<String[]> rawResults = dbManager.getDatabaseHelper().getTransfersDao().queryRaw(sql, searchTerm);
                            String[] resultArray = rawResults.getFirstResult();
                            if (resultArray != null && resultArray.length > 0) {
                                noteFound = true;
                                searchTerm = resultArray[0];
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    try {
                        transfersDaoQueryBuilder.reset();
                        transfersDaoQueryBuilder.selectRaw("SUM( cn_amount)");
                        transfersDaoQueryBuilder.where().between("time_in_millis", startOfMonth, endOfMonth).and().eq("type", "INCOME").and().like("note", new SelectArg("%" + searchTerm + "%"));
                        if (transfersDaoQueryBuilder.countOf() > 0) {
                            monthTotal = dbManager.getDatabaseHelper().getTransfersDao().queryRawValue(transfersDaoQueryBuilder.prepareStatementString(), "%" + searchTerm + "%");
                            responseTotal += monthTotal;
                        }
                        if (minAmount == 0 || (minAmount > monthTotal && monthTotal != 0))
                            minAmount = monthTotal;
                        if (monthTotal > maxAmount) {
                            maxAmount = monthTotal;
                        }
                        if (i <= 5 && sixMonthMaxAmount < monthTotal) {
                            sixMonthMaxAmount = monthTotal;
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                // Calendar months are zero-based, so 11 is December; the x position stored uses
                // the same numbering as xValFromStart.
                if (month == 11) {
                    indexListOfYearLine.add(diffInMonth - i);
                }
                yValsLineData.add(new Entry(xValFromStart, monthTotal));
            }

            // Only matched expense rows raise responseCount, so other types always take the plain
            // title below.
            if (responseCount > 0) {
                // Builds, for example, "CORNER SHOP - ₹1,200", then appends " (Total Visits: 7)",
                // or Bills, EMIs or Transactions wording chosen by category.
                String sum = searchTerm.toUpperCase() + " - " + Utils.getCurrencySymbol(Utils.getConfiguredCurrency(getContext())) + "" + Utils.getFormattedValue(getContext(), responseTotal);
                int countStart = sum.length();
                sum += (category.equalsIgnoreCase("Bills")) ? " (Total Bills: " + responseCount + ")" : ((category.equalsIgnoreCase("EMI")) ? " (Total EMIs: " + responseCount + ")" : ((category.equalsIgnoreCase("INCOME")) ? " (Total Transactions: " + responseCount + ")" : " (Total Visits: " + responseCount + ")"));
                SpannableString initialString = new SpannableString(sum);
                // Only the count suffix, from countStart to the end, is drawn in semi-transparent
                // white, so the name and amount stand out.
                initialString.setSpan(new ForegroundColorSpan(Color.argb(90, 255, 255, 255)), countStart, sum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                merchantTitle_tv.setText(initialString);
            } else {
                merchantTitle_tv.setText(searchTerm.toUpperCase() + " - " + Utils.getCurrencySymbol(Utils.getConfiguredCurrency(getContext())) + "" + Utils.getFormattedValue(getContext(), responseTotal));
            }

            // Reverses the lists into oldest-first order so each label index matches its entry's x
            // value. The entries are then sorted by x, as the line chart expects.
            Collections.reverse(xValsLineData);
            Collections.reverse(yValsLineData);
            Collections.reverse(yearArraylist);
            setupLineChart();

        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.prepareApiRequest("EXCEPTION LNGPRS: " + e.toString());
        }
    }

    /**
     * Turns the entries and max fields from fetchMerchantMonthSumList into a styled line chart. It
     * adds limit lines for a chosen top value, the monthly average and, when needed, the overall
     * max, and opens on the latest six months.
     */
    private void setupLineChart() {

        final String currencySymbol = Utils.getCurrencySymbol(Utils.getConfiguredCurrency(getContext()));

        // Point value labels. For INR, 0 gives no label, values under 1000 get the currency
        // symbol, and larger values are divided by 1000 and marked K, so 25400 is shown as the
        // formatted 25.4 plus "K". Other currencies get the formatted number only, zeros included.
        ValueFormatter formatter = new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {

                String configuredCurrency = Utils.getConfiguredCurrency(getContext());
                if (configuredCurrency.equalsIgnoreCase("INR")) {

                    float updatedValue = value / 1000;
                    if (value == 0) {
                        return "";
                    } else if (value < 1000) {
                        return Utils.getCurrencySymbol(configuredCurrency) + "" + Utils.getFormattedValue(getContext(), value);
                    } else {
                        return Utils.getFormattedValue(getContext(), updatedValue) + "K";
                    }
                }
                return Utils.getFormattedValue(getContext(), value);

            }
        };

        LineDataSet set1;
        set1 = new LineDataSet(yValsLineData, "");

        // The fill takes the background colour but is drawn fully transparent, because the fill
        // alpha is 0.
        set1.setFillColor(holecolor);
        set1.setColor(Color.WHITE);
        set1.setFillAlpha(0);

        set1.setCircleRadius(3f);
        set1.setCircleHoleColor(holecolor);
        set1.setValueFormatter(formatter);
        set1.setCircleColor(Color.WHITE);
        set1.setDrawHighlightIndicators(false);
        set1.setLineWidth(1f);
        set1.setDrawValues(true);
        set1.setDrawFilled(true);
        set1.setValueTextSize(10.5f);
        set1.setValueTextColor(Color.WHITE);

        Legend legend = mLineChart.getLegend();
        legend.setEnabled(false);
        final XAxis xAxis = mLineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);

        xAxis.removeAllLimitLines();
        xAxis.setAvoidFirstLastClipping(true);

        // Element 0 of the returned array is used as the per-month average in the steps below.
        float[] totalAvgValue = Utils.getLineChartAvgAndTotal(getContext(), yValsLineData);
        boolean isMaxFrom5Months = false;

        // Chooses the value of the top limit line. If the overall max lies in the last six months,
        // it is that max. Otherwise, when the average is below the six-month max, the overall max
        // is used if it is within 20 percent of the six-month max. When the average is not below
        // it, 1.2 times the average is used, capped to the overall max. When the chosen value is
        // below the overall max, isMaxFrom5Months stays false and a separate max line is added
        // later.
        float leftAxisMax = sixMonthMaxAmount;
        if (sixMonthMaxAmount < maxAmount) {
            if (totalAvgValue[0] < sixMonthMaxAmount) {
                // For example, with a six-month max of 1000 and an average of 600, an overall max
                // of 1100 gives a line at 1100. An overall max of 3000 keeps the line at 1000 and
                // adds a second line at 3000.
                if (maxAmount < (sixMonthMaxAmount * 1.2f)) {
                    leftAxisMax = maxAmount;
                    isMaxFrom5Months = true;
                }
            } else {
                // For example, with a six-month max of 500 and an average of 600, this gives 720.
                // An overall max of 900 stays above it, so lines at 720 and 900 are both drawn.
                leftAxisMax = totalAvgValue[0] * 1.2f;
                if (maxAmount < leftAxisMax) {
                    leftAxisMax = maxAmount;
                    isMaxFrom5Months = true;
                }
            }
        } else {
            isMaxFrom5Months = true;
        }

        LimitLine maxAvgLimitLine = new LimitLine(leftAxisMax, currencySymbol + "" + Utils.getAmountFormatted(getContext(), Math.round(leftAxisMax), Utils.getConfiguredCurrency(getContext())));
        maxAvgLimitLine.setLineWidth(0.6f);
        maxAvgLimitLine.setLineColor(Color.argb(112, 255, 255, 255));
        maxAvgLimitLine.setTextColor(Color.argb(128, 255, 255, 255));
        maxAvgLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        maxAvgLimitLine.setTextSize(11f);
        maxAvgLimitLine.setTextStyle(Paint.Style.FILL);

        LimitLine perMonthAvgLimitLine = new LimitLine(totalAvgValue[0], "Avg " + currencySymbol + "" + Utils.getAmountFormatted(getContext(), Math.round(totalAvgValue[0]), Utils.getConfiguredCurrency(getContext())));
        perMonthAvgLimitLine.setLineWidth(0.6f);
        perMonthAvgLimitLine.setLineColor(Color.argb(112, 255, 255, 255));
        perMonthAvgLimitLine.setTextColor(Color.argb(112, 255, 255, 255));
        perMonthAvgLimitLine.enableDashedLine(10f, 8f, 0f);
        perMonthAvgLimitLine.setTextStyle(Paint.Style.FILL);
        perMonthAvgLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        perMonthAvgLimitLine.setTextSize(11.5f);

        YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        // Only the minimum is fixed; the top limit line does not set the axis maximum.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(primaryColorMid);
        leftAxis.setAxisLineColor(primaryColor);
        leftAxis.setAxisLineWidth(1f);

        leftAxis.removeAllLimitLines();
        // Lines are added only for positive values, so an all-zero history shows no limit lines.
        if (leftAxisMax > 0)
            leftAxis.addLimitLine(maxAvgLimitLine);
        if (totalAvgValue[0] > 0)
            leftAxis.addLimitLine(perMonthAvgLimitLine);
        leftAxis.disableGridDashedLine();
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(true);

        YAxis rightAxis = mLineChart.getAxisRight();
        rightAxis.setEnabled(false);
        // Draws the overall max as its own line when the top limit line ended below it.
        if (!isMaxFrom5Months) {
            LimitLine maxLimitLine = new LimitLine(maxAmount, currencySymbol + "" + Utils.getAmountFormatted(getContext(), Math.round(maxAmount), Utils.getConfiguredCurrency(getContext())));
            maxLimitLine.setLineWidth(0.6f);
            maxLimitLine.setLineColor(Color.argb(112, 255, 255, 255));
            maxLimitLine.setTextColor(Color.argb(128, 255, 255, 255));
            maxLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            maxLimitLine.setTextSize(11f);
            maxLimitLine.setTextStyle(Paint.Style.FILL);
            leftAxis.addLimitLine(maxLimitLine);
        }
        // Turns an x position into its month label, returning blank for positions outside the
        // list, such as axis ticks beyond either end.
        xAxis.setValueFormatter(new ValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                int index = (int) value;
                if (index < 0 || index >= xValsLineData.size()) {
                    return "";
                }
                return xValsLineData.get(index);
            }
        });

        // create a data object with the datasets

        LineData data = new LineData(set1);

        Description desc = new Description();
        desc.setText("");
        mLineChart.setDescription(desc);
        // The visible-range and move calls below come after setData, because they work from the
        // chart's x span.
        mLineChart.setData(data);

        //line chart configuration
        mLineChart.setBorderColor(primaryColor);
        mLineChart.setDragEnabled(true);
        mLineChart.setScaleEnabled(true);
        mLineChart.setDrawGridBackground(false);
        mLineChart.setDoubleTapToZoomEnabled(false);

        mLineChart.setPinchZoom(false);

        // set an alternative background color
        mLineChart.setGridBackgroundColor(Color.TRANSPARENT);
        mLineChart.setAutoScaleMinMaxEnabled(false);
        // The later setVisibleXRange(5, 5.1f) replaces both of these limits, so about five x
        // units, that is six monthly points, fit the view.
        mLineChart.setVisibleXRangeMaximum(6);
        mLineChart.setVisibleXRangeMinimum(6);

        mLineChart.setVisibleXRange(5, 5.1f);
        // Scrolls to the newest months. With diffInMonth = 11, the view starts at x = 6 and shows
        // x 6 to 11.
        mLineChart.moveViewToX((diffInMonth - 5) < 0 ? 0 : (diffInMonth - 5));

        mLineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            // Double-tap zoom is disabled, so a double tap only resets the zoom to show every
            // month. For spans over 10 months the label step widens to diffInMonth / 10 + 1, using
            // integer division, so 23 gives a label every 3 months.
            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                mLineChart.fitScreen();
                if (diffInMonth > 10) {
                    xAxis.setGranularity((diffInMonth / 10) + 1);
                    xAxis.setGranularityEnabled(true);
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

        // Redraws the chart so the new data, limit lines and viewport take effect.
        mLineChart.invalidate();
    }

}
