/*
 * Runs the budget screen: a monthly progress card, a list of categories that have a budget, a grid
 * of those that do not, and a bottom sheet per selection with a historical spending chart.
 * Database reads, trend and unpaid-bill calculations run on one background executor and post back
 * through a main-thread handler. Each refresh kind drops its result if its AtomicInteger version
 * has moved on or the fragment is detached. Budget state is shared through preferences:
 * budgetIndex 99 means the monthly budget, and any other value indexes the list that
 * isBudgetActiveCategory picks. Edits are refused while the combined budget owner is selected.
 */
package com.dalsaro.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.dalsaro.R;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.CategoryDetailsActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.activities.UserSettingsActivity;
import com.dalsaro.adapter.BudgetAdapter;
import com.dalsaro.adapter.CategoryUnsetBudgetAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.bean.HistoricalPerformanceBarChartModel;
import com.dalsaro.bean.HistoricalPerformanceData;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.BudgetBillsCalculator;
import com.dalsaro.util.BudgetRepository;
import com.dalsaro.util.BudgetTrendCalculator;
import com.dalsaro.util.CategoryCountOptionsDialog;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.SyncOwnerUtils;
import com.dalsaro.util.Utils;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * Both adapters call back into onItemClicked and onItemLongClick with the tapped view, and the
 * view's id tells which of the two lists the position belongs to.
 */
public class BudgetFragment extends Fragment implements OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {

    /**
     * Built in onCreateView around categoryArrayList and the two stats maps. Later loads hand it
     * new data through setCategoryList and setComputedData instead of recreating it.
     */
    private BudgetAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar monthly_budget_progress_bar;
    private TextView monthly_budget_Progress_STS;
    private TextView monthly_budget_Title;
    private TextView monthly_budget_Progress_Title;
    private TextView restoreBudgetTV;
    private CheckBox monthly_budget_cb;
    private RelativeLayout monthly_budget_RL;
    private ImageView category_trend_arrow;
    private ImageView historical_trend_arrow;
    private TextView day_number_circle;
    private View bills_indicator_circle;
    /**
     * Budget-mode switch. Its listener persists isBudgetAvailable, and
     * restoreBudgetsFromPreviousMonth sets suppressBudgetSwitchChange around programmatic changes
     * so the listener does nothing then.
     */
    private SwitchCompat switch_budget;
    private RelativeLayout budget_mode_RL;
    /**
     * Grid of categories with no budget. Taps on it arrive through onItemClicked from its adapter,
     * and long presses arrive through onUnsetCategoryLongClick.
     */
    private DynamicGridView unsetCategoryRecyclerView;
    private CategoryUnsetBudgetAdapter unsetCategoryAdapter;
    /**
     * Replaced in onCreate by the configured currency. The chart value formatter compares it with
     * INR to choose the thousands format.
     */
    private String defCurrency = "INR";
    /**
     * Both lists are refilled in place by applyCategoryListResult, so indexes saved in budgetIndex
     * refer to their current order. The budgeted list is sorted by used percent and the unset list
     * by name.
     */
    private List<Category> categoryArrayList = null;
    private List<Category> unsetCategoryArrayList = null;
    private TextView tap_text;
    /**
     * Set while refreshBudgetOwnerSelector installs the adapter and the initial selection, so the
     * spinner listener ignores selections made by code.
     */
    private boolean budgetOwnerSpinnerInternalChange = false;
    /**
     * The budgetIndex value read when the options sheet is built, where 99 means the monthly
     * budget. Set-budget, delete, chart refresh and the transactions button read it while the
     * sheet is open.
     */
    private int position;
    private HashMap<String, Integer> categoryColorMap;
    private Dialog dialog;
    /**
     * Used percent per budgeted category, aligned index for index with categoryArrayList after the
     * sort in computeCategoryLoadResult.
     */
    private float[] usedPercent;
    /**
     * Name of the category whose sheet is open, or empty for the monthly sheet. Chart loads,
     * add-expense and the category-details intents use it.
     */
    private String selectedCategoryName;
    /**
     * Filled by the transactions button with the categories that have spending in the current
     * period, then handed to DataHolder.
     */
    private ArrayList<String> categoryTitleArrayList;
    private RelativeLayout budgetTitleRL;
    private TextView dummyTV;
    /**
     * Whole days until the next period start, computed once in onCreateView. It divides the
     * remaining budget to give the per-day safe-to-spend figure, and zero hides that figure.
     */
    private int remainingDaysOfMonth = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AppEventsLogger fb_logger;
    /**
     * Refreshed in onResume from the privacyBlurEnabled preference. When true, the sheet masks
     * amounts instead of printing them.
     */
    private boolean privacyBlurEnabled = false;
    /**
     * Mirrors the includeBillsInBudget preference. It is read in onCreateView and changed only
     * when the include-bills confirmation is accepted.
     */
    private boolean includeBillsInBudget = false;
    /**
     * Unpaid bills due by month end, written on the main thread by
     * loadUnpaidBillsAndRefreshBudgetUi. adjustBudgetWithBills adds it to spending when bills are
     * included.
     */
    private float unpaidBillsAmount = 0f;
    private LinearLayout budgetOwnerSelectorLayout;
    private Spinner budgetOwnerSpinner;
    /**
     * A single worker thread, so background loads run one at a time in submission order. The bills
     * refresh relies on that order to queue a recalculation behind a newer request.
     */
    private final ExecutorService budgetExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each counter is bumped when a load of its kind starts, and that load keeps the new value.
     * The main-thread step applies a result only if the counter still equals that value, so an
     * older load never overwrites a newer one. onDestroy bumps all three to cancel pending
     * applications.
     */
    private final AtomicInteger categoryLoadVersion = new AtomicInteger(0);
    private final AtomicInteger monthlyUiVersion = new AtomicInteger(0);
    private final AtomicInteger historicalUiVersion = new AtomicInteger(0);

    /**
     * Per-category figures keyed by category name. budgetStats holds the array from
     * isBudgetExceededForCategoryDisplay and trendStats holds a trend flag. Each category load
     * replaces both maps as a whole and passes them to the adapter.
     */
    private Map<String, float[]> categoryBudgetStats = new HashMap<>();
    private Map<String, Integer> categoryTrendStats = new HashMap<>();

    /**
     * Immutable bundle built on the worker thread by computeCategoryLoadResult and applied on the
     * main thread by applyCategoryListResult.
     */
    public static class CategoryLoadResult {
        final List<Category> categoriesWithBudget;
        final List<Category> categoriesWithoutBudget;
        /**
         * One entry per element of categoriesWithBudget, in the same order. Empty when no category
         * has a budget.
         */
        final float[] usedPercent;
        final Map<String, float[]> budgetStats;
        final Map<String, Integer> trendStats;

        public CategoryLoadResult(List<Category> categoriesWithBudget, List<Category> categoriesWithoutBudget, float[] usedPercent, Map<String, float[]> budgetStats, Map<String, Integer> trendStats) {
            this.categoriesWithBudget = categoriesWithBudget;
            this.categoriesWithoutBudget = categoriesWithoutBudget;
            this.usedPercent = usedPercent;
            this.budgetStats = budgetStats;
            this.trendStats = trendStats;
        }
    }

    /**
     * Result of computeMonthlyProgressResult. budgetArray holds spent, budget and percent used at
     * indexes 0, 1 and 2, which is how the display code reads them.
     */
    public static class MonthlyProgressResult {
        final boolean isCategoryBudgetAvailable;
        final float[] budgetArray;
        /**
         * Positive shows an up arrow, negative a down arrow and zero hides the arrow. Left at zero
         * when no monthly budget is set.
         */
        final int trendFlag;

        public MonthlyProgressResult(boolean isCategoryBudgetAvailable, float[] budgetArray, int trendFlag) {
            this.isCategoryBudgetAvailable = isCategoryBudgetAvailable;
            this.budgetArray = budgetArray;
            this.trendFlag = trendFlag;
        }
    }

    /**
     * While true, onBudgetToggleChanged returns at once, so a programmatic setChecked neither
     * writes preferences nor opens the sheet.
     */
    private boolean suppressBudgetSwitchChange = false;

    /**
     * Stores month and year in the arguments bundle. onCreate reads them, using the current month
     * and year as defaults.
     */
    public static BudgetFragment newInstance(int month, int year) {
        BudgetFragment fragment = new BudgetFragment();
        Bundle args = new Bundle();
        args.putInt("month", month);
        args.putInt("year", year);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The chart is reloaded only when the options sheet is still showing and the result carries
     * either of the two request codes. Other results pass through untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 1001 || requestCode == 1002) && dialog != null && dialog.isShowing()) {
            // Refresh the historical performance chart in case data changed
            refreshLineChartData();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Analytics setup. A failure to create the app events logger is swallowed and leaves
        // fb_logger null; its later uses sit inside try blocks.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        try {
            fb_logger = AppEventsLogger.newLogger(getContext());
        } catch (Exception e) {

        }

        // The period month and year default to today's and are replaced by the fragment arguments
        // when present.
        Calendar calendar = Calendar.getInstance();

        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);


        if (getArguments() != null) {
            month = getArguments().getInt("month", month);
            year = getArguments().getInt("year", year);

        }

        // Currency and category colours are loaded here; onStart reloads the colour map every time
        // the fragment starts.
        defCurrency = Utils.getConfiguredCurrency(getContext());
        categoryColorMap = Utils.getcategoryColorHashMap(getContext());

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.budget_fragment, container, false);


        setHasOptionsMenu(false);


        monthly_budget_progress_bar = (ProgressBar) rootView.findViewById(R.id.monthly_budget_progress_bar);
        monthly_budget_cb = (CheckBox) rootView.findViewById(R.id.monthly_budget_cb);
        monthly_budget_Progress_Title = (TextView) rootView.findViewById(R.id.monthly_budget_Progress_Title);
        monthly_budget_Progress_STS = (TextView) rootView.findViewById(R.id.monthly_budget_Progress_STS);
        monthly_budget_Title = (TextView) rootView.findViewById(R.id.monthly_budget_Title);
        restoreBudgetTV = rootView.findViewById(R.id.restoreBudgetTV);
        category_trend_arrow = (ImageView) rootView.findViewById(R.id.category_trend_arrow);
        bills_indicator_circle = rootView.findViewById(R.id.bills_indicator_circle);

        tap_text = (TextView) rootView.findViewById(R.id.tap_text);

        // Read before the first monthly refresh, so any bills adjustment uses the saved choice.
        includeBillsInBudget = DataHolder.getInstance().getPreferences(getContext()).getBoolean("includeBillsInBudget", false);

        budgetTitleRL = rootView.findViewById(R.id.budgetTitleRL);

        dummyTV = rootView.findViewById(R.id.dummyTV);
        budgetOwnerSelectorLayout = rootView.findViewById(R.id.budget_owner_selector_LL);
        budgetOwnerSpinner = rootView.findViewById(R.id.budget_owner_spinner);
        // Repository seeding for the current owner, the legacy cache rebuild and the owner
        // selector all run before the first progress and category loads started in this method.
        BudgetRepository.ensureLegacyBudgetsSeeded(getContext(), BudgetRepository.getCurrentOwnerId(getContext()));
        BudgetRepository.rebuildLegacyBudgetCache(getContext());
        refreshBudgetOwnerSelector();

        Calendar calendar = Calendar.getInstance();

        long currentMillis = calendar.getTimeInMillis();

        int monthStartDay = DataHolder.getInstance().getPreferences(getContext()).getInt("monthStartDay", 1);

        // Reaching the start day moves the target to next month, so on the start day itself the
        // count is a full period rather than zero. Calendar is lenient, so month 12 rolls into the
        // next year and a start day past the month's end rolls into the month after.
        if (calendar.get(Calendar.DATE) >= monthStartDay)
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);

        calendar.set(Calendar.DAY_OF_MONTH, monthStartDay);

        // The target keeps today's time of day, so the difference is a whole number of days. With
        // monthStartDay 1 on the 20th of a 30-day month the target is the 1st of next month,
        // giving 11. With monthStartDay 25 on the 20th the target is the 25th, giving 5.
        remainingDaysOfMonth = (int) ((calendar.getTimeInMillis() - currentMillis) / (24L * 60 * 60 * 1000));

        // Starts the async monthly load. Its result is posted to the main thread, so it lands
        // after this method has finished wiring the views below.
        refreshMonthlyProgressBar();

        budget_mode_RL = rootView.findViewById(R.id.budget_mode_RL);
        budget_mode_RL.setEnabled(false);
        budget_mode_RL.setOnClickListener(v -> {
        });

        // The sum-mode checkbox starts from the monthlyBudgetSumFlag preference.
        monthly_budget_cb.setChecked(DataHolder.getInstance().getPreferences(getContext()).getBoolean("monthlyBudgetSumFlag", false));
        monthly_budget_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // For the combined owner, the toggle the click already made is undone and nothing
                // else happens.
                if (!canEditSelectedBudgetOwner()) {
                    monthly_budget_cb.setChecked(!monthly_budget_cb.isChecked());
                    Utils.showToast(getContext(), "Combined budget view is read-only on Android");
                    return;
                }

                monthly_budget_cb.setChecked(!monthly_budget_cb.isChecked()); //double toggle, to reset checkbox check

                // The click toggled the box and the line above reverted it, so the box stays
                // unchanged until confirmation. The negation of the reverted state is the state
                // the user asked for: clicking an unchecked box requests enabling sum mode.
                showMonthlyBudgetConfirmationDialog(!monthly_budget_cb.isChecked());
            }
        });

        monthly_budget_RL = rootView.findViewById(R.id.monthly_budget_RL);

        // The progress bar, progress title and card title each get their own type-5 listener,
        // which opens the monthly sheet after the read-only check.
        monthly_budget_progress_bar.setOnClickListener(getMonthlyBudgetClickListener());

        monthly_budget_Progress_Title.setOnClickListener(getMonthlyBudgetClickListener());

        monthly_budget_Title.setOnClickListener(getMonthlyBudgetClickListener());


        // The switch takes its saved state before its listener is attached, so that initial
        // setChecked does not run onBudgetToggleChanged.
        switch_budget = (SwitchCompat) rootView.findViewById(R.id.budget_mode_switch);

        //load budget mode value
        switch_budget.setChecked(DataHolder.getInstance().getPreferences(getContext()).getBoolean("isBudgetAvailable", false));

        switch_budget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                onBudgetToggleChanged(BudgetFragment.this, compoundButton, isChecked);
            }
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.budget_recycler_view);

        unsetCategoryRecyclerView = (DynamicGridView) rootView.findViewById(R.id.categoryPickerGrid);

        unsetCategoryRecyclerView.setOnItemClickListener((parent, itemView, itemPosition, id) -> {
        });

        // A long press on an unset category opens its count options.
        unsetCategoryRecyclerView.setOnItemLongClickListener(this::onUnsetCategoryLongClick);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(mLayoutManager);


        // New lists are created every time the view is created. Adapters are built only when none
        // exists yet, and then they wrap these list objects.
        categoryArrayList = new ArrayList<>();
        unsetCategoryArrayList = new ArrayList<>();

        if (mAdapter == null) {
            mAdapter = new BudgetAdapter(categoryArrayList, getActivity(), this, categoryBudgetStats, categoryTrendStats);
            mRecyclerView.setAdapter(mAdapter);
        }

        if (unsetCategoryAdapter == null) {
            unsetCategoryAdapter = new CategoryUnsetBudgetAdapter(getActivity(), unsetCategoryArrayList, this);
            unsetCategoryRecyclerView.setAdapter(unsetCategoryAdapter);
        }

        // Loads both category lists in the background. onResume also starts a load, and the
        // version counter drops the earlier result.
        updateCategoryList();
        // Both cards are dimmed to 30% opacity while budget mode is off.
        if (switch_budget.isChecked()) {
            mRecyclerView.setAlpha(1f);
            monthly_budget_RL.setAlpha(1f);
        } else {
            mRecyclerView.setAlpha(0.3f);
            monthly_budget_RL.setAlpha(0.3f);
        }

        ((Button) rootView.findViewById(R.id.backButton)).setOnClickListener(new BudgetClickListener(0));
        // Type 0 is the back button and type 1 restores budgets from a previous month.
        restoreBudgetTV.setOnClickListener(new BudgetClickListener(1));

        // Hides the host activity's toolbar while this screen shows. onDestroy enables it again
        // with the primary colour.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).disableToolbar();
            if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
                ((HomeActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        Utils.logChurnEvent(getContext(), "budget opened");

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Inset handling is delegated to the static applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> applyWindowInsets(this, v, insets));
    }

    /**
     * The top system-bar inset becomes the title bar's top padding, the bottom inset becomes the
     * height of the spacer view dummyTV, and the left and right insets pad the root. The insets
     * are returned unconsumed.
     */
    static WindowInsetsCompat applyWindowInsets(BudgetFragment f, View v, WindowInsetsCompat insets) {
        Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // Apply top inset to your layout
        f.budgetTitleRL.setPadding(
                f.budgetTitleRL.getPaddingLeft(),
                statusBar.top,
                f.budgetTitleRL.getPaddingRight(),
                f.budgetTitleRL.getPaddingBottom()
        );
        f.dummyTV.getLayoutParams().height = statusBar.bottom;
        f.dummyTV.requestLayout();

        v.setPadding(statusBar.left, 0, statusBar.right, 0); // Bottom handled by nav bar

        return insets;
    }

    /**
     * Runs for every change of the budget switch. It persists isBudgetAvailable and dims or
     * restores the cards. When enabling, it also logs analytics, points budgetIndex at the monthly
     * budget and opens the monthly sheet. A widget broadcast follows in both cases.
     */
    static void onBudgetToggleChanged(BudgetFragment f, CompoundButton compoundButton, final boolean isChecked) {
        if (f.suppressBudgetSwitchChange) {
            return;
        }
        DataHolder.getInstance().getPreferences(f.getContext()).edit().putBoolean("isBudgetAvailable", isChecked).apply();

        try{
            /*FB analytics*/
            f.mFirebaseAnalytics.setUserProperty("budget_mode", isChecked + "");
        }catch (Exception e){
        }


        if (!isChecked) {
            Utils.showToast(f.getContext(), "Budget is disabled");

            f.mRecyclerView.setAlpha(0.3f);
            f.monthly_budget_RL.setAlpha(0.3f);
        } else {

            try {
                f.mFirebaseAnalytics.logEvent("monthly_budget_enabled", null);

                /*Facebook*/
                f.fb_logger.logEvent("budgetEnabled");

            } catch (Exception e) {

            }


            f.mRecyclerView.setAlpha(1f);
            f.monthly_budget_RL.setAlpha(1f);
            // Index 99 must be stored before showBudgetOptionsDialog, which reads budgetIndex to
            // decide that this is the monthly sheet.
            DataHolder.getInstance().getPreferences(f.getContext()).edit().putInt("budgetIndex", 99).apply();
            f.showBudgetOptionsDialog();
        }
        Utils.sendWidgetBroadcast(f.getContext());
    }

    // Static entry points for the listener and Runnable classes (BudgetClickListener,
    // BudgetUpdateRunnable, BudgetCategoryLoadRunnable, ProgressUpdateRunnable, ...).
    static void onBudgetHelpClick(BudgetFragment f, View v) { f.showHistoricalPerformanceHelpPopup(); }
    // Cancel of the monthly-budget confirmation and delete dialogs and Close of the help dialog:
    // each only closes its dialog.
    static void onBudgetDialogConfirmClick(Dialog dialog, View v) { dialog.dismiss(); }
    static void onBudgetDialogCancelClick(Dialog dialog, View v) { dialog.dismiss(); }
    static void onBudgetDialogCloseClick(Dialog dialog, View v) { dialog.dismiss(); }
    /**
     * Same as tapping the monthly card, including its read-only check.
     */
    static void onBudgetSettingsClick(BudgetFragment f, View v) { f.getMonthlyBudgetClickListener().onClick(v); }
    /**
     * Uses the category whose sheet was last opened.
     */
    static void onCategoryCountClick(BudgetFragment f, View v) { f.showCategoryCountOptionsDialog(f.selectedCategoryName); }
    static void handleCategoryCountStateChanged(BudgetFragment f, String categoryName, boolean includeInTotals) { f.updateCategoryCountedState(categoryName, includeInTotals); }
    static boolean onUnsetCategoryLongClick(BudgetFragment f, AdapterView<?> parent, View view, int position, long id) { return f.onUnsetCategoryLongClick(parent, view, position, id); }
    /**
     * The context and version arguments are not passed on; each forwarded instance method takes
     * its own new version number.
     */
    static void loadBudgetSummary(BudgetFragment f, Context context, int requestVersion) { f.updateBudgetCalculations(); }
    static void loadCategoryBudgets(BudgetFragment f, Context context, int requestVersion) { f.updateCategoryList(); }
    static void loadMonthlyProgress(BudgetFragment f, Context context, int requestVersion) { f.refreshMonthlyProgressBar(); }
    static void loadBudgetHistory(BudgetFragment f, Context context, int requestVersion) { f.refreshLineChartData(); }
    static void loadCategoryData(BudgetFragment f, Context context, int requestVersion, String categoryName) { f.updateCategoryList(); }
    static void applyCategoryLoadResult(BudgetFragment f, int requestVersion, CategoryLoadResult result, String previousCategoryName) { f.applyCategoryListResult(requestVersion, result, previousCategoryName); }
    /**
     * Applies a monthly result only while attached, and only if requestVersion is still the latest
     * monthly version.
     */
    static void applyMonthlyProgress(BudgetFragment f, int requestVersion, MonthlyProgressResult result) {
        if (f.isAdded() && f.getContext() != null && requestVersion == f.monthlyUiVersion.get()) {
            f.applyMonthlyProgressResult(result);
        }
    }

    /**
     * The version bumps make every queued main-thread application fail its check, and shutdownNow
     * stops the worker, both before the sheet is dismissed.
     */
    @Override
    public void onDestroy() {
        categoryLoadVersion.incrementAndGet();
        monthlyUiVersion.incrementAndGet();
        historicalUiVersion.incrementAndGet();
        budgetExecutor.shutdownNow();
        dismissBudgetOptionsDialog();
        super.onDestroy();

        // On exit, budget mode is switched off when there is neither a positive monthly budget nor
        // any positive category budget.
        if (DataHolder.getInstance().getPreferences(getContext()).getLong("budget", 0) <= 0
                && !isCategoryBudgetSet())
            DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("isBudgetAvailable", false).apply();

        // Restores the toolbar of the host activity that this screen hid.
        if (getActivity() instanceof UserSettingsActivity) {
            UserSettingsActivity activity = (UserSettingsActivity) getActivity();
            UserSettingsActivity.enableToolbar();
        }

        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).enableToolbar(ContextCompat.getColor(getContext(), R.color.ColorPrimary));
        }
    }

    /**
     * Called by both adapters. The position and the choice of list are saved to preferences, where
     * showBudgetOptionsDialog and updateBudgetAmount read them later.
     */
    @Override
    public void onItemClicked(View view, int position) {
        if (view.getId() == R.id.budget_view_container
                || view.getId() == R.id.row_gridview_dialog_category_picker) {

            // The combined owner cannot be edited, so a dialog explains this and nothing is
            // stored.
            if (!canEditSelectedBudgetOwner()) {
                showCombinedBudgetReadOnlyDialog();
                return;
            }

            // Checking the switch runs onBudgetToggleChanged at once, which stores index 99 and
            // opens the monthly sheet. The writes below then replace the index, and
            // showBudgetOptionsDialog dismisses that sheet before opening this category's.
            if (!DataHolder.getInstance().getPreferences(getContext()).getBoolean("isBudgetAvailable", false)) {
                DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("isBudgetAvailable", true).apply();
                Utils.showToast(getContext(), "Budget is enabled");
                switch_budget.setChecked(true);
            }
            DataHolder.getInstance().getPreferences(getContext()).edit().putInt("budgetIndex", position).apply(); //grid view count with all category

            // True selects categoryArrayList (a budgeted row) and false selects
            // unsetCategoryArrayList (a grid cell).
            if (view.getId() == R.id.budget_view_container)
                DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("isBudgetActiveCategory", true).apply();
            else if (view.getId() == R.id.row_gridview_dialog_category_picker)
                DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("isBudgetActiveCategory", false).apply();

            try {
                showBudgetOptionsDialog();
            } catch (Exception e) {
                // Failures while building the sheet are reported through UpdateServerFlags with a
                // short tag and the exception text instead of crashing.
                new UpdateServerFlags(getContext(), null).prepareApiRequest("EXCEPTION BgtF" + e);
            }
        }
    }

    /**
     * Resolves the long-pressed category from the view id and position. An unknown view or an
     * out-of-range position leaves the name empty, and the count options dialog is still shown
     * with that empty name.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (!isAdded() || getContext() == null || view == null) {
            return;
        }

        String categoryName = "";
        int viewId = view.getId();

        if (viewId == R.id.budget_view_container
                || viewId == R.id.category_budget_progress_bar
                || viewId == R.id.categoryImage) {
            if (categoryArrayList != null && position >= 0 && position < categoryArrayList.size()) {
                categoryName = categoryArrayList.get(position).getCategory();
            }
        } else if (viewId == R.id.row_gridview_dialog_category_picker
                || viewId == R.id.categoryPickerIV) {
            if (unsetCategoryArrayList != null && position >= 0 && position < unsetCategoryArrayList.size()) {
                categoryName = unsetCategoryArrayList.get(position).getCategory();
            }
        }

        showCategoryCountOptionsDialog(categoryName);
    }

    /**
     * Builds the bottom sheet for the selection saved in preferences. Monthly sheets show the
     * bills option and compare against the monthly budget; category sheets use that category's
     * figures and colour. Chart data loads in the background, and once the monthly sheet is shown
     * its spent figures are refreshed again with bills applied.
     */
    private void showBudgetOptionsDialog() {

        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Only one sheet exists at a time. The dialog field is the current sheet, and async
        // callbacks compare against it to drop results meant for an older one.
        dismissBudgetOptionsDialog();

        dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView, or Android throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_budget_options);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full width and pinned to the bottom, so the dialog behaves as a bottom sheet.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);

        TextView budgetTitle = (TextView) dialog.findViewById(R.id.budget_Title);

        // With no saved index, the monthly sheet is shown.
        position = DataHolder.getInstance().getPreferences(getContext()).getInt("budgetIndex", 99);
        boolean isActiveCategory = DataHolder.getInstance().getPreferences(getContext()).getBoolean("isBudgetActiveCategory", false);

        // The saved index must be valid for the list that isBudgetActiveCategory selects; both
        // lists are the ones last applied by applyCategoryListResult.
        if (position != 99) {
            if (isActiveCategory)
                selectedCategoryName = categoryArrayList.get(position).getCategory();
            else
                selectedCategoryName = unsetCategoryArrayList.get(position).getCategory();
        } else
            selectedCategoryName = "";

        if (position != 99)
            budgetTitle.setText(selectedCategoryName);
        else
            budgetTitle.setText("Monthly");

        //load budget amount
        float budgetArray[] = Utils.isBudgetExceeded(getContext(), DatabaseManager.getDataBaseManager(getContext()));

        // budgetArray, loaded just above, holds monthly spent, budget and percent. It controls the
        // bills row on every sheet and supplies the figures on the monthly one.
        TextView budgetProgressTitle = (TextView) dialog.findViewById(R.id.budget_Progress_Title);
        ProgressBar budgetProgressBar = (ProgressBar) dialog.findViewById(R.id.budget_progress_bar);
        LineChart historicalPerformanceChart = (LineChart) dialog.findViewById(R.id.historical_performance_chart);
        TextView historicalInsight = (TextView) dialog.findViewById(R.id.historical_performance_insight);
        historicalInsight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistoricalPerformanceHelpPopup();
            }
        });
        historical_trend_arrow = (ImageView) dialog.findViewById(R.id.historical_trend_arrow);
        TextView last_month_spending = (TextView) dialog.findViewById(R.id.last_month_spending);
        TextView six_month_avg = (TextView) dialog.findViewById(R.id.six_month_avg);
        TextView deleteBudgetTV = (TextView) dialog.findViewById(R.id.deleteBudtetTV);
        if (historical_trend_arrow != null)
            historical_trend_arrow.setVisibility(View.GONE);
        TextView buttonLabel = (TextView) dialog.findViewById(R.id.setBudgetTV);

        // Include Bills checkbox and related views (monthly budget only)
        CheckBox include_bills_checkbox = (CheckBox) dialog.findViewById(R.id.include_bills_checkbox);
        TextView include_bills_amount = (TextView) dialog.findViewById(R.id.include_bills_amount);
        RelativeLayout include_bills_RL = (RelativeLayout) dialog.findViewById(R.id.include_bills_RL);
        View divider1 = dialog.findViewById(R.id.divider1);
        View divider2 = dialog.findViewById(R.id.divider2);

        // With blur on, the bills amount is masked instead of printed.
        if (privacyBlurEnabled) {
            Utils.makeTextViewBlur(include_bills_amount, true);
        } else {
            include_bills_amount.setText(Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), unpaidBillsAmount));
            Utils.makeTextViewBlur(include_bills_amount, false);
        }

        // Initialize checkbox state from saved preference
        include_bills_checkbox.setChecked(includeBillsInBudget);

        // Show container and dividers only for monthly budget with budget set
        boolean showBillsSection = position == 99 && budgetArray[1] > 0;
        if (showBillsSection) {
            include_bills_RL.setVisibility(View.VISIBLE);
        } else {
            include_bills_RL.setVisibility(View.GONE);
        }

        // Show/hide dividers accordingly
        if (divider1 != null) {
            divider1.setVisibility(showBillsSection ? View.VISIBLE : View.GONE);
        }
        if (divider2 != null) {
            divider2.setVisibility(showBillsSection ? View.VISIBLE : View.GONE);
        }

        // Set up checkbox listener (confirmation dialog handled in click listener)
        include_bills_checkbox.setOnClickListener(new BudgetClickListener(2));

        // For a category sheet, categoryArray holds that category's spent at index 0 and budget at
        // index 1. For the monthly sheet it stays all zeros and only budgetArray is used.
        float[] categoryArray;
        float[] avgSpendArray;

        if (position != 99) {
            categoryArray = Utils.isBudgetExceededForCategoryDisplay(getContext(), DatabaseManager.getDataBaseManager(getContext()), selectedCategoryName);

            if (privacyBlurEnabled)
                Utils.makeTextViewBlur(budgetProgressTitle, true);
            else {
                budgetProgressTitle.setText("Spent: " + Utils.getFormattedValue(getContext(), categoryArray[0]) + " of " + Utils.getFormattedValue(getContext(), categoryArray[1]));
                Utils.makeTextViewBlur(budgetProgressTitle, false);
            }


            // Delete budget only when a budget exists for the selected category
            if (categoryArray[1] <= 0)
                deleteBudgetTV.setVisibility(View.GONE);


            // avgSpendArray holds the number of months averaged at index 0 and the average spend
            // at index 1, as the text below prints them. The month count comes from the configured
            // averaging period.
            avgSpendArray = Utils.latestAvgSpendAmount(getContext(), selectedCategoryName, Utils.getBudgetAverageCalculationMonths(getContext()));


        } else {
            categoryArray = new float[3];

            if (privacyBlurEnabled)
                Utils.makeTextViewBlur(budgetProgressTitle, true);
            else {
                budgetProgressTitle.setText("Spent: " + (Utils.getFormattedValue(getContext(), budgetArray[0])) + " of " + (Utils.getFormattedValue(getContext(), budgetArray[1])));
                Utils.makeTextViewBlur(budgetProgressTitle, false);
            }


            // Delete budget only when a budget exists
            if (budgetArray[1] <= 0)
                deleteBudgetTV.setVisibility(View.GONE);

            avgSpendArray = Utils.latestAvgSpendAmount(getContext(), Utils.getBudgetAverageCalculationMonths(getContext()));
        }

        // Show average monthly spend in the budget sheet for quick context
        if (privacyBlurEnabled)
            six_month_avg.setText((int) avgSpendArray[0] + "-month avg spend: " + Utils.getCurrencySymbol(defCurrency) + "****");
        else {
            // For example, 6 months averaging 12,000 reads as 6-month avg spend followed by the
            // formatted 12,000.
            six_month_avg.setText((int) avgSpendArray[0] + "-month avg spend: " + Utils.getFormattedValue(getContext(), avgSpendArray[1]));
            Utils.makeTextViewBlur(six_month_avg, false);
        }

        last_month_spending.setVisibility(View.GONE);

        // Display progress based on selected type
        if (position != 99) {
            // A budgeted category shows its precomputed used percent. An unset category overwrites
            // the Spent text set above with Budget not set.
            if (isActiveCategory)
                budgetProgressBar.setProgress((int) usedPercent[position]);
            else {
                budgetProgressTitle.setText("Budget not set");
                budgetProgressBar.setProgress(0);
            }
        } else {
            // A monthly sheet with no budget also reads Budget not set, but still sets the bar
            // from the percent in budgetArray.
            if (budgetArray[1] <= 0)
                budgetProgressTitle.setText("Budget not set");
            budgetProgressBar.setProgress((int) budgetArray[2]);
        }

        RelativeLayout historicalPerformanceRL = dialog.findViewById(R.id.historical_performance_RL);
        View divider3 = dialog.findViewById(R.id.divider3);
        boolean showChart = false;

        // The history section shows only when the selected budget is positive.
        if (position == 99)
            showChart = budgetArray[1] > 0;
        else
            showChart = categoryArray[1] > 0;
        if (historicalPerformanceRL != null)
            historicalPerformanceRL.setVisibility(showChart ? View.VISIBLE : View.GONE);
        if (divider3 != null)
            divider3.setVisibility(showChart ? View.VISIBLE : View.GONE);


        if (showChart) {
            historicalPerformanceChart.setVisibility(View.GONE); // Chart stays hidden until the trend data loads

            // Add help popup for historical performance section
            RelativeLayout titleContainer = dialog.findViewById(R.id.historical_performance_title_container);
            // Tapping the section title opens the help popup that explains the chart.
            titleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHistoricalPerformanceHelpPopup();
                }
            });

            // The badge shows today's day number within the user's period, as
            // Utils.getAdjustedDayOfMonth reports it.
            day_number_circle = dialog.findViewById(R.id.day_number_circle);
            Calendar todayCalendar = Calendar.getInstance();
            int todayDay = Utils.getAdjustedDayOfMonth(getContext(), todayCalendar);
            String todayDataString = "day " + String.valueOf(todayDay);
            day_number_circle.setText(todayDataString);


            // Initially show the no data container with loading state
            LinearLayout noDataContainer = dialog.findViewById(R.id.no_historical_data_container);
            // The loading text stays until applyHistoricalDataToDialog swaps in the chart or a
            // no-data message.
            TextView noDataMessage = dialog.findViewById(R.id.no_data_message);
            noDataContainer.setVisibility(View.VISIBLE);
            noDataMessage.setText("Loading trend...");
            historicalInsight.setVisibility(View.GONE); // Hide number and day text during loading

            // Apply tinted background color after views are initialized
            if (historicalPerformanceRL != null) {
                // Section background starts from primary light for monthly, or the category's
                // colour when one is mapped. createTintedColor then darkens and desaturates it.
                boolean isDarkMode = Utils.isDarkModeEnabled(getContext());
                int baseColor = ContextCompat.getColor(getContext(), R.color.ColorPrimaryLight);

                if (position == 99) {
                    baseColor = ContextCompat.getColor(getContext(), R.color.ColorPrimaryLight);
                } else {
                    if (categoryColorMap != null && categoryColorMap.containsKey(selectedCategoryName)) {
                        int categoryColorRes = categoryColorMap.get(selectedCategoryName);
                        baseColor = Utils.getCategoryColor(getContext(), selectedCategoryName, categoryColorRes);
                    }
                }

                int tintedColor = createTintedColor(baseColor, isDarkMode);

                historicalPerformanceRL.setBackgroundColor(tintedColor);
            }

            // The budget passed along only chooses the no-data wording when the history is empty.
            loadHistoricalPerformanceAsync(dialog, selectedCategoryName, position == 99,
                    position == 99 ? budgetArray[1] : categoryArray[1]);
        }


        LinearLayout setBudgetLL = (LinearLayout) dialog.findViewById(R.id.setBudgetLL);

        RelativeLayout budget_RL = (RelativeLayout) dialog.findViewById(R.id.budget_RL);

        if (position != 99) {

            // A long press anywhere on a category header opens that category's count options.
            View.OnLongClickListener categoryLongClickListener = v -> {
                showCategoryCountOptionsDialog(selectedCategoryName);
                return true;
            };

            budget_RL.setOnLongClickListener(categoryLongClickListener);
            budgetTitle.setOnLongClickListener(categoryLongClickListener);
            budgetProgressBar.setOnLongClickListener(categoryLongClickListener);

            // Category sheets colour their header with the category's colour; unmapped categories
            // keep the layout's background.
            if (categoryColorMap != null && categoryColorMap.containsKey(selectedCategoryName)) {
                int categoryColorRes = categoryColorMap.get(selectedCategoryName);
                int color = Utils.getCategoryColor(getContext(), selectedCategoryName, categoryColorRes);
                budget_RL.setBackgroundColor(color);
            }
        } else {
            budget_RL.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ColorPrimaryLight));

        }

        LinearLayout transactionsLL = (LinearLayout) dialog.findViewById(R.id.transactionsLL);
        LinearLayout addExpenseLL = (LinearLayout) dialog.findViewById(R.id.addExpenseLL);

        // The delete link was hidden above when no budget exists, so this listener is only
        // reachable with a budget.
        deleteBudgetTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmationDialog(position, selectedCategoryName);
            }
        });

        // categoryArray is captured here. For a category it supplies the current budget that
        // prefills the amount picker.
        setBudgetLL.setOnClickListener(view -> onSetBudgetClick(this, categoryArray, view));

        // Viewing transactions is enabled only when the category has spending this period; the
        // monthly sheet always allows it. The button reads Update Budget when a budget exists and
        // Set Budget otherwise.
        if (position != 99) {
            if (categoryArray[0] > 0) {
                transactionsLL.setAlpha(1f);
                transactionsLL.setEnabled(true);
            } else {
                transactionsLL.setAlpha(0.3f);
                transactionsLL.setEnabled(false);
            }
            if (categoryArray[1] > 0)
                buttonLabel.setText("Update Budget");
            else
                buttonLabel.setText("Set Budget");
        } else {
            transactionsLL.setAlpha(1f);
            transactionsLL.setEnabled(true);
            if (DataHolder.getInstance().getPreferences(getContext()).getLong("budget", 0) > 0)
                buttonLabel.setText("Update Budget");
            else
                buttonLabel.setText("Set Budget");
        }

        // Type 3 opens the period's transactions and type 4 opens add-expense for the selected
        // category.
        transactionsLL.setOnClickListener(new BudgetClickListener(3));

        addExpenseLL.setOnClickListener(new BudgetClickListener(4));

        // The sheet is not shown while the activity is finishing.
        // updateBudgetCalculationsFromDialog then does nothing, because it requires a showing
        // monthly sheet.
        if (!getActivity().isFinishing())
            dialog.show();
        updateBudgetCalculationsFromDialog(position);
    }

    /**
     * Counts categories with a positive budget on the calling thread, and any database error
     * yields false. It is public and synchronous, unlike the worker-thread variant
     * isCategoryBudgetSetInternal.
     */
    public boolean isCategoryBudgetSet() {
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getContext());

            QueryBuilder<Category, Integer> categoryQueryBuilder = databaseManager.getDatabaseHelper().getCategoryDao().queryBuilder();
            categoryQueryBuilder.where().gt("category_budget", 0);
            long count = categoryQueryBuilder.countOf();

            return count > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads chart data for the given sheet on the worker. Bills inclusion and amount are copied on
     * the main thread, so the worker uses the values current at request time. For a monthly sheet
     * with bills included, the amount is added to the current month's spending: 12,000 spent plus
     * 3,000 unpaid shows 15,000.
     */
    private void loadHistoricalPerformanceAsync(Dialog targetDialog, String categoryName, boolean isMonthly, float budgetAmount) {
        if (getContext() == null || targetDialog == null) {
            return;
        }

        // A newer chart request makes this one's result be dropped.
        final int requestVersion = historicalUiVersion.incrementAndGet();
        // The worker queries with the application context; the fragment is checked again once the
        // result is back on the main thread.
        final Context appContext = getContext().getApplicationContext();
        final boolean shouldIncludeBills = includeBillsInBudget;
        final float unpaidBillsSnapshot = unpaidBillsAmount;

        budgetExecutor.execute(() -> {
            HistoricalPerformanceData data = BudgetTrendCalculator.getHistoricalPerformanceData(appContext, categoryName, isMonthly);
            final ArrayList<HistoricalPerformanceBarChartModel> monthlyData = data.monthlyData;

            if (monthlyData != null && !monthlyData.isEmpty() && isMonthly && shouldIncludeBills && unpaidBillsSnapshot > 0) {
                // getCurrentMonthData falls back to the last month when none is flagged as
                // current.
                HistoricalPerformanceBarChartModel currentMonthData = getCurrentMonthData(monthlyData);
                if (currentMonthData != null) {
                    currentMonthData.setActualSpending(currentMonthData.getActualSpending() + unpaidBillsSnapshot);
                }
            }

            mainHandler.post(() -> {
                // The result is dropped if the fragment is detached or the request is superseded,
                // and also if the sheet was closed or replaced since the request.
                if (!isAdded() || getContext() == null || requestVersion != historicalUiVersion.get()) {
                    return;
                }
                if (dialog == null || !dialog.isShowing() || targetDialog != dialog) {
                    return;
                }
                applyHistoricalDataToDialog(targetDialog, monthlyData, data.historicalAverage, categoryName, isMonthly, budgetAmount);
            });
        });
    }

    /**
     * Fills the sheet's history section. The trend arrow and day badge fields are re-read from
     * this dialog, so the helper methods update its views. Empty data hides the chart and insight
     * and shows a message: with no budget it asks for one, otherwise it says the history is too
     * short.
     */
    private void applyHistoricalDataToDialog(Dialog targetDialog, ArrayList<HistoricalPerformanceBarChartModel> monthlyData, float average, String categoryName, boolean isMonthly, float budgetAmount) {
        try {
            LineChart chart = targetDialog.findViewById(R.id.historical_performance_chart);
            TextView insightText = targetDialog.findViewById(R.id.historical_performance_insight);
            LinearLayout noDataContainer = targetDialog.findViewById(R.id.no_historical_data_container);
            TextView noDataMessage = targetDialog.findViewById(R.id.no_data_message);
            historical_trend_arrow = targetDialog.findViewById(R.id.historical_trend_arrow);
            day_number_circle = targetDialog.findViewById(R.id.day_number_circle);

            // Nothing to update when any of the required views is missing
            if (chart == null || insightText == null || noDataContainer == null || noDataMessage == null) {
                return;
            }

            // Check if we have data to display
            if (monthlyData == null || monthlyData.isEmpty()) {
                // Hide chart and insight, show no data message
                chart.setVisibility(View.GONE);
                insightText.setVisibility(View.GONE); // Hide number and day text when no data
                noDataContainer.setVisibility(View.VISIBLE);

                if (budgetAmount <= 0) {
                    if (isMonthly) {
                        noDataMessage.setText("Set a monthly budget to start tracking your performance against historical spending.");
                    } else {
                        noDataMessage.setText("Set a budget for " + categoryName + " to start tracking your performance against historical spending.");
                    }
                } else {
                    noDataMessage.setText("Not enough historical data available. Continue tracking expenses to see performance trends.");
                }

                // Reset circle background when no data is available
                if (day_number_circle != null) {
                    day_number_circle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_primary_rectangle_background));
                }
                if (historical_trend_arrow != null) {
                    historical_trend_arrow.setVisibility(View.GONE);
                }
                return;
            }

            // Show chart and insight, hide no data message
            chart.setVisibility(View.VISIBLE);
            noDataContainer.setVisibility(View.GONE);

            // The chart, insight text, arrow and day badge all use the same current-month figure
            // from getCurrentMonthData and the same average.
            setupAndLoadLineChart(chart, monthlyData, average);
            setStyledInsightText(insightText, monthlyData, average);
            insightText.setVisibility(View.VISIBLE); // Show number and day text when we have data
            updateHistoricalTrendArrow(monthlyData, average);
            updateHistoricalDayView(monthlyData, average);

        } catch (Exception e) {
            // Handle any layout issues gracefully
            e.printStackTrace();
        }
    }

    /**
     * Draws the spending line with one point per month in list order, a guideline at the highest
     * month and a dashed average line. Tapping a point highlights it and opens that month's
     * details.
     */
    private void setupAndLoadLineChart(LineChart chart, ArrayList<HistoricalPerformanceBarChartModel> monthlyData, float average) {

        // Reads the blur preference afresh instead of using the field of the same name.
        boolean privacyBlurEnabled = DataHolder.getInstance()
                .getPreferences(getContext())
                .getBoolean("privacyBlurEnabled", false);

        int highlightColor = ContextCompat.getColor(getContext(), R.color.ColorPrimary);

        String currency = Utils.getCurrencySymbol(defCurrency);

        // Point labels are blank for zero and masked under blur. For INR or an average above
        // 10,000, values under 1,000 get the currency symbol and larger ones are shown in
        // thousands, so 12,500 becomes the formatted 12.5 followed by K. Otherwise the plain
        // formatted value is shown.
        ValueFormatter valueFormatter = new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {

                if (privacyBlurEnabled) {
                    return value == 0 ? "" : "****";
                }

                // Show values in thousands (K) for INR or when the average is large.
                if (defCurrency.equalsIgnoreCase("INR") || average > 10_000) {
                    float valueInK = value / 1000.0f;

                    String strValue = value == 0
                            ? ""
                            : value < 1000
                            ? currency + Utils.getFormattedValue(getContext(), value)
                            : Utils.getFormattedValue(getContext(), valueInK) + "K";

                    return strValue;
                }

                return Utils.getFormattedValue(getContext(), value);
            }
        };


        // X is the list index, which the axis formatter and the tap handler map back to
        // monthlyData.
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < monthlyData.size(); i++) {
            entries.add(new Entry(i, monthlyData.get(i).getActualSpending()));
        }

        LineDataSet dataSet = new LineDataSet(entries, "");

        int whiteColor = Color.WHITE;
        int transparentColor = Color.TRANSPARENT;

        dataSet.setColor(whiteColor);
        dataSet.setLineWidth(1f);
        dataSet.setValueTextSize(14.5f);
        dataSet.setDrawValues(true);
        dataSet.setValueTextColor(whiteColor);
        dataSet.setValueFormatter(valueFormatter);
        dataSet.setDrawHighlightIndicators(false);
        dataSet.setDrawCircles(true);
        dataSet.setCircleRadius(4f);
        // Transparent circles with a white hole leave a small white dot at each point.
        dataSet.setCircleColor(transparentColor);

        // Style the hole inside the circle
        dataSet.setCircleHoleColor(whiteColor);
        dataSet.setDrawCircleHole(true);
        dataSet.setCircleHoleRadius(2f); // Inner circle radius

        // Create a gradient drawable
        Drawable gradientDrawable = ContextCompat.getDrawable(getContext(), R.drawable.line_graph_gradient);
        if (gradientDrawable != null) {
            dataSet.setFillDrawable(gradientDrawable);
            dataSet.setDrawFilled(true);
        }
        dataSet.setFillAlpha(0);

        LineData lineData = new LineData(dataSet);
        chart.setData(lineData);

        // Configure the chart's appearance.
        chart.getDescription().setEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.getLegend().setEnabled(false);
        // Drag and scale stay on and pinch and double-tap zoom are off. Taps highlight a point but
        // drags do not.
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setGridBackgroundColor(Color.TRANSPARENT);
        chart.setAutoScaleMinMaxEnabled(false);
        chart.setBorderColor(highlightColor);
        chart.setTouchEnabled(true);
        chart.setHighlightPerTapEnabled(true);
        chart.setHighlightPerDragEnabled(false);

        // Configure the X-axis for month labels.
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.WHITE);
        // Granularity 1 keeps at most one label per index, so fractional x values never get a
        // label.
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.removeAllLimitLines();
        xAxis.setYOffset(8f);
        // Labels come from each month's name, and indexes outside the list give an empty label.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int index = (int) value;
                if (index >= 0 && index < monthlyData.size()) {
                    return monthlyData.get(index).getMonthName();
                }
                return "";
            }
        });

        // Configure the Y-axis.
        YAxis leftAxis = chart.getAxisLeft();
        // The left axis only hosts the limit lines. Its labels, grid and line are hidden, and it
        // starts at zero so the line is not stretched.
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(0x80FFFFFF);
        leftAxis.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.ColorPrimary));
        leftAxis.setAxisLineWidth(1f);
        leftAxis.removeAllLimitLines();
        leftAxis.setEnabled(true);

        // Guideline at the highest spending value.
        float result = 0;
        // result is the largest monthly spending. Months of 8,000, 11,000 and 9,500 put the
        // guideline at 11,000; with all months at zero no guideline is added.
        for (HistoricalPerformanceBarChartModel item : monthlyData)
            result = Math.max(result, item.getActualSpending());
        LimitLine guideline = new LimitLine(result, "");
        guideline.setLineWidth(0.6f);
        guideline.setLineColor(0x70FFFFFF);
        guideline.setTextColor(0x70FFFFFF);
        guideline.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        guideline.setTextSize(11f);
        // Only the left axis is kept, so the right axis is turned off.
        chart.getAxisRight().setEnabled(false);

        if (result > 0)
            leftAxis.addLimitLine(guideline);

        // The average line is drawn only when the average is positive. Its label is masked under
        // blur, and otherwise shows the rounded average formatted with the currency.
        if (average > 0) {
            String formattedAverage;
            if (privacyBlurEnabled) {
                // Show privacy mask when blur is on.
                formattedAverage = "Avg ****";
            } else {
                // Format the average value with a currency symbol or suffix.
                String avgString = Utils.getAmountFormatted(getContext(), Math.round(average), defCurrency);
                formattedAverage = "Avg " + avgString;
            }


            // Create the average line.
            LimitLine avgLine = new LimitLine(average, formattedAverage);
            avgLine.setLineWidth(0.6f);
            avgLine.setLineColor(0x90FFFFFF);

            avgLine.setTextColor(ContextCompat.getColor(getContext(), R.color.TextColorSub));

            avgLine.enableDashedLine(10f, 8f, 0f);
            avgLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);

            avgLine.setTextSize(14.5f);

            // Add the average line to the chart.
            leftAxis.addLimitLine(avgLine);
        }

        // A tap stores the index, redraws with only that point marked and opens details for that
        // month. Any error shows a toast instead.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                try {
                    int selectedIndex = (int) e.getX();
                    if (selectedIndex >= 0 && selectedIndex < monthlyData.size()) {
                        HistoricalPerformanceBarChartModel selectedModel = monthlyData.get(selectedIndex);

                        selectedChartIndex = selectedIndex;
                        updateCircleSelection(selectedIndex, monthlyData);

                        // diffInMonth here is the configured averaging period, sent as the
                        // diffInMonth extra.
                        String categoryName = getCurrentCategoryName();
                        int diffInMonth = Utils.getBudgetAverageCalculationMonths(getContext());

                        navigateToTransactionDetails(selectedModel, categoryName, diffInMonth, selectedIndex);
                    }
                } catch (Exception ex) {
                    if (getContext() != null) {
                        Utils.showToast(getContext(), "Chart click error. Please try again.");
                    }
                }
            }

            @Override
            public void onNothingSelected() {
                // Clearing the selection sets the index to -1 and makes all point markers
                // transparent.
                selectedChartIndex = -1;
                resetCircleSelection(monthlyData);
            }
        });

        // Refresh the chart to render the updated data.
        chart.invalidate();
    }

    /**
     * Returns the first month flagged as current, otherwise the last in the list, or null for an
     * empty list.
     */
    private HistoricalPerformanceBarChartModel getCurrentMonthData(ArrayList<HistoricalPerformanceBarChartModel> monthlyData) {
        for (HistoricalPerformanceBarChartModel model : monthlyData) {
            if (model.isCurrentMonth()) {
                return model;
            }
        }

        // Fall back to the latest month
        return monthlyData.size() > 0 ? monthlyData.get(monthlyData.size() - 1) : null;
    }

    /**
     * Colours the percent difference between the current month's spending and the average. With an
     * average of 10,000, spending of 12,000 gives 20, shown red as 20% above average. Spending of
     * 9,700 gives -3, shown in the primary text colour as 3% below average because it is under 5
     * either way.
     */
    private void setStyledInsightText(TextView insightText, ArrayList<HistoricalPerformanceBarChartModel> monthlyData, float average) {
        HistoricalPerformanceBarChartModel currentMonthData = getCurrentMonthData(monthlyData);
        if (currentMonthData == null) {
            insightText.setText("");
            return;
        }

        float todaySpending = currentMonthData.getActualSpending();

        // A zero average would divide by zero, so the raw spending is shown instead.
        if (average == 0) {
            int color = ContextCompat.getColor(getContext(), R.color.TextColorPrimary);
            insightText.setText("Current month spending: " + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), todaySpending));
            insightText.setTextColor(color);
            return;
        }

        float variance = ((todaySpending - average) / average) * 100;
        // Rounded to a whole number through Math.abs, so the direction comes from the above or
        // below wording. Zero variance reads as 0% below average.
        String percentStr = String.format("%.0f%%", Math.abs(variance));

        if (variance > 0)
            percentStr = percentStr + " above average";
        else
            percentStr = percentStr + " below average";


        int todayDay = Utils.getAdjustedDayOfMonth(getContext(), Calendar.getInstance());

        SpannableString spannable = new SpannableString(percentStr);


        int color;
        if (Math.abs(variance) < 5)
            color = ContextCompat.getColor(getContext(), R.color.TextColorPrimary);
        else if (variance > 0)
            color = ContextCompat.getColor(getContext(), R.color.red_alert);
        else
            color = ContextCompat.getColor(getContext(), R.color.md_green_600);


        spannable.setSpan(new ForegroundColorSpan(color), 0, percentStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        insightText.setText(spannable);
    }

    /**
     * Uses the same variance and 5% threshold as the insight text: a red up arrow above average, a
     * green down arrow below, and no arrow near the average or without data.
     */
    private void updateHistoricalTrendArrow(ArrayList<HistoricalPerformanceBarChartModel> monthlyData, float average) {
        try {
            // Get the arrow from the dialog if not already set
            if (historical_trend_arrow == null) {
                // Falls back to the current sheet's view when the field was not set.
                historical_trend_arrow = dialog.findViewById(R.id.historical_trend_arrow);
                if (historical_trend_arrow == null) {
                    return;
                }
            }

            HistoricalPerformanceBarChartModel currentMonthData = getCurrentMonthData(monthlyData);
            if (currentMonthData == null || average == 0) {
                historical_trend_arrow.setVisibility(View.GONE);
                return;
            }

            float todaySpending = currentMonthData.getActualSpending();
            float variance = ((todaySpending - average) / average) * 100;

            if (Math.abs(variance) < 5) {
                // Hide arrow for variances below 5% as they represent a stationary trend
                historical_trend_arrow.setVisibility(View.GONE);
            } else if (variance > 0) {
                // Uptrend - spending above average
                historical_trend_arrow.setImageResource(R.drawable.ic_trend_up);
                historical_trend_arrow.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.red_alert)));
                historical_trend_arrow.setVisibility(View.VISIBLE);
            } else {
                // Downtrend - spending below average
                historical_trend_arrow.setImageResource(R.drawable.ic_trend_down);
                historical_trend_arrow.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.md_green_600)));
                historical_trend_arrow.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Handle any issues gracefully - just log and continue
            e.printStackTrace();
            // Ensure the arrow is hidden if there's an exception
            if (historical_trend_arrow != null) {
                historical_trend_arrow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colours the day badge by the same rule: red when 5% or more above average, green when 5% or
     * more below, primary otherwise or when there is no data.
     */
    private void updateHistoricalDayView(ArrayList<HistoricalPerformanceBarChartModel> monthlyData, float average) {
        try {
            // Get the circle from the dialog if not already set
            if (day_number_circle == null) {
                day_number_circle = dialog.findViewById(R.id.day_number_circle);
                if (day_number_circle == null) {
                    return;
                }
            }

            HistoricalPerformanceBarChartModel currentMonthData = getCurrentMonthData(monthlyData);
            if (currentMonthData == null) {
                // Reset to default background if no current month data
                day_number_circle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_primary_rectangle_background));
                return;
            }

            if (average > 0) {
                float todaySpending = currentMonthData.getActualSpending();
                float variance = ((todaySpending - average) / average) * 100;

                if (Math.abs(variance) < 5) {
                    // Reset to default background for variances below 5%
                    day_number_circle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_primary_rectangle_background));
                } else if (variance > 0) {
                    // Set red background for above average
                    day_number_circle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_red_rectangle_background));
                } else {
                    // Set green background for below average
                    day_number_circle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_green_rectangle_background));
                }
            } else {
                // Reset to default background if no average data
                day_number_circle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_primary_rectangle_background));
            }
        } catch (Exception e) {
            // Handle any issues gracefully
            e.printStackTrace();
            // Fallback to default background if there's an exception
            if (day_number_circle != null) {
                day_number_circle.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_primary_rectangle_background));
            }
        }
    }

    private String getCurrentCategoryName() {
        // Get the currently selected category name from the budget dialog
        return selectedCategoryName;
    }

    /**
     * Rebuilds the data set so that only the selected point gets a white circle. The value
     * formatter is copied from the current data set. Value text is 11.5 here against 14.5 when
     * first drawn, and circle holes are off. Errors are ignored.
     */
    private void updateCircleSelection(int selectedIndex, ArrayList<HistoricalPerformanceBarChartModel> monthlyData) {
        try {
            LineChart chart = dialog.findViewById(R.id.historical_performance_chart);
            if (chart == null || chart.getData() == null) return;

            LineData lineData = (LineData) chart.getData();
            if (lineData.getDataSetCount() == 0) return;

            LineDataSet dataSet = (LineDataSet) lineData.getDataSetByIndex(0);
            if (dataSet == null) return;

            int transparentColor = android.graphics.Color.TRANSPARENT;
            int whiteColor = android.graphics.Color.WHITE;

            ArrayList<Entry> entries = new ArrayList<>();
            for (int i = 0; i < monthlyData.size(); i++) {
                entries.add(new Entry(i, monthlyData.get(i).getActualSpending()));
            }

            LineDataSet newDataSet = new LineDataSet(entries, "");
            newDataSet.setColor(android.graphics.Color.WHITE);
            newDataSet.setLineWidth(1f);
            newDataSet.setValueTextSize(11.5f);
            newDataSet.setDrawValues(true);
            newDataSet.setValueTextColor(android.graphics.Color.WHITE);
            newDataSet.setValueFormatter(dataSet.getValueFormatter());
            newDataSet.setDrawHighlightIndicators(false);
            newDataSet.setDrawCircles(true);
            newDataSet.setCircleRadius(4f);

            ArrayList<Integer> circleColors = new ArrayList<>();
            for (int i = 0; i < monthlyData.size(); i++) {
                if (i == selectedIndex) {
                    circleColors.add(whiteColor);
                } else {
                    circleColors.add(transparentColor);
                }
            }
            newDataSet.setCircleColors(circleColors);
            newDataSet.setDrawCircleHole(false);

            Drawable gradientDrawable = ContextCompat.getDrawable(getContext(), R.drawable.line_graph_gradient);
            if (gradientDrawable != null) {
                newDataSet.setFillDrawable(gradientDrawable);
                newDataSet.setDrawFilled(true);
            }
            newDataSet.setFillAlpha(0);

            LineData newLineData = new LineData(newDataSet);
            chart.setData(newLineData);
            chart.invalidate();

        } catch (Exception e) {

        }
    }

    /**
     * Changes only the circle colours on the existing data set, all to transparent. Hole settings
     * stay as that data set has them.
     */
    private void resetCircleSelection(ArrayList<HistoricalPerformanceBarChartModel> monthlyData) {
        try {
            LineChart chart = dialog.findViewById(R.id.historical_performance_chart);
            if (chart == null || chart.getData() == null) return;

            LineData lineData = (LineData) chart.getData();
            if (lineData.getDataSetCount() == 0) return;

            LineDataSet dataSet = (LineDataSet) lineData.getDataSetByIndex(0);
            if (dataSet == null) return;

            ArrayList<Integer> circleColors = new ArrayList<>();
            for (int i = 0; i < monthlyData.size(); i++) {
                circleColors.add(android.graphics.Color.TRANSPARENT);
            }
            dataSet.setCircleColors(circleColors);

            chart.invalidate();
        } catch (Exception e) {

        }
    }

    /**
     * Index of the tapped chart point, or -1 after deselection.
     */
    private int selectedChartIndex;

    /**
     * Opens details for a tapped month. A category sheet fills DataHolder's title list for that
     * month and goes to the category details screen; the monthly sheet goes to that month's
     * transaction list. Setting returning_from_detail_activity makes the next onResume skip its
     * full refresh.
     */
    private void navigateToTransactionDetails(HistoricalPerformanceBarChartModel selectedModel, String categoryName, int diffInMonth, int selectedMonthPosition) {
        try {
            if (selectedModel == null || getActivity() == null) {
                return;
            }


            if (categoryName != null && !categoryName.isEmpty()) {

                // Fills DataHolder's category list for the tapped month before the details screen
                // starts.
                setupCategoryTitleListForSelectedMonth(selectedModel.getMonth(), selectedModel.getYear());

                DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("returning_from_detail_activity", true).apply();

                Intent intent = new Intent(getContext(), CategoryDetailsActivity.class);
                intent.putExtra("category", categoryName);
                intent.putExtra("selectedMonthName", selectedModel.getMonthName());
                intent.putExtra("selectedMonthPosition", selectedMonthPosition);
                intent.putExtra("diffInMonth", diffInMonth);
                getActivity().startActivity(intent);
            } else {

                DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("returning_from_detail_activity", true).apply();

                Intent intent = new Intent(getContext(), TransactionListActivity.class);
                intent.putExtra("month", selectedModel.getMonth());
                intent.putExtra("year", selectedModel.getYear());
                intent.putExtra("isShowAllTransactions", false);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (getContext() != null) {
                Utils.showToast(getContext(), "Unable to open details. Please try again.");
            }
        }
    }

    /**
     * Collects the distinct categories with spending in the given month, largest amount first,
     * skipping Cash In Hand and Multiple, and stores them in DataHolder. Any error, including a
     * row without a category, stores an empty list.
     */
    private void setupCategoryTitleListForSelectedMonth(int month, int year) {
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getContext());
            ArrayList<String> categoryList = new ArrayList<>();

            QueryBuilder<GraphModel, Integer> qb = databaseManager.getDatabaseHelper().getGraphModelDao().queryBuilder();
            qb.where().eq("month", month).and().eq("year", year);
            // false sorts by amount in descending order.
            qb.orderBy("amount", false);

            List<GraphModel> spendingList = qb.query();

            if (spendingList != null && !spendingList.isEmpty()) {
                for (GraphModel item : spendingList) {
                    String category = item.getCategory();
                    if (!category.equalsIgnoreCase("Cash In Hand") &&
                            !category.equalsIgnoreCase("Multiple") &&
                            !categoryList.contains(category)) {
                        categoryList.add(category);
                    }
                }
            }

            DataHolder.getInstance().setCategoryTitleList(categoryList);

        } catch (Exception e) {
            DataHolder.getInstance().setCategoryTitleList(new ArrayList<>());
        }
    }

    /**
     * Shows the amount picker with the given title. A zero budget leaves the amount out so the
     * field starts empty, and calledFrom tells the picker which screen opened it.
     */
    private void showAmountPicket(String categoryName, long budget) {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        AmountPickerFragment picker = new AmountPickerFragment();
        Bundle bundle = new Bundle();
        if (budget != 0)
            bundle.putString("amount", budget + ""); //show amount
        bundle.putString("title", categoryName + " Budget Amount"); //show title
        bundle.putString("calledFrom", "BudgetFragment");
        picker.setArguments(bundle);
        picker.show(getActivity().getSupportFragmentManager(), "amountPicker");
    }

    /**
     * Monthly sheets prefill the saved budget preference. getLong throws if the key holds another
     * type, and the picker then opens empty. Category sheets prefill the captured budget truncated
     * to a whole number.
     */
    static void onSetBudgetClick(BudgetFragment f, float[] categoryArray, View view) {
        if (f.position == 99) {
            try {
                f.showAmountPicket("Monthly", DataHolder.getInstance().getPreferences(f.getContext()).getLong("budget", 0));
            } catch (Exception e) {
                f.showAmountPicket("Monthly", 0);
            }
        } else {
            f.showAmountPicket(f.selectedCategoryName, (long) categoryArray[1]);
        }
    }

    /**
     * Asks before deleting. The position only chooses between the monthly and category wording;
     * the delete itself goes through updateBudgetAmount, which reads budgetIndex from preferences.
     */
    private void showDeleteConfirmationDialog(int position, String categoryName) {

        Dialog dialogDelete = new Dialog(getActivity());
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.setContentView(R.layout.dialog_transaction_delete);

        Button dialogCancelButton = (Button) dialogDelete.findViewById(R.id.cancel_button);
        dialogCancelButton.setBackgroundTintList(null);
        Button dialogConfirmButton = (Button) dialogDelete.findViewById(R.id.delete_button);
        dialogConfirmButton.setBackgroundTintList(null);

        TextView description = dialogDelete.findViewById(R.id.description);
        String content = "Deleting the budget for " + categoryName + " will remove spending limits for this category.\n\nYour expense data will remain intact, but you'll need to set up the budget again to track spending limits.\n\nDo you wish to continue?";
        if (position == 99)
            content = "Deleting this budget will remove spending limits for the total monthly spending.\n\nYour expense data will remain intact, but you'll need to set up the budget again to track spending limits.\n\nDo you wish to continue?";

        description.setText(content);

        dialogDelete.show();

        //delete button click
        dialogConfirmButton.setOnClickListener(v -> {
            // With the sheet showing, updateBudgetAmount rebuilds it with the new figures; the
            // check below then hides that rebuilt sheet.
            updateBudgetAmount("0");

            if (dialog != null && dialog.isShowing())
                dialog.hide();

            dialogDelete.dismiss();
        });

        dialogCancelButton.setOnClickListener(v -> dialogDelete.dismiss());
    }

    /**
     * Explains why nothing can be edited while the combined owner is selected; OK simply closes
     * it.
     */
    private void showCombinedBudgetReadOnlyDialog() {
        if (!isAdded() || getContext() == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        new MaterialAlertDialogBuilder(getContext())
                .setTitle("Combined budget")
                .setMessage("Combined budget can not be updated. Change the budget profile, then update that user's budget.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * The field is cleared in finally even if dismiss throws, so pending chart and dialog
     * callbacks find no sheet and drop their results.
     */
    private void dismissBudgetOptionsDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        } finally {
            dialog = null;
        }
    }

    /**
     * Confirms a change of sum mode, reusing the delete-dialog layout with relabelled buttons.
     * Only Confirm applies the change.
     */
    private void showMonthlyBudgetConfirmationDialog(boolean isEnabling) {

        Dialog dialogConfirm = new Dialog(getActivity());
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogConfirm.setContentView(R.layout.dialog_transaction_delete);

        Button cancelButton = dialogConfirm.findViewById(R.id.cancel_button);
        cancelButton.setBackgroundTintList(null);
        cancelButton.setText("Cancel");

        Button confirmButton = dialogConfirm.findViewById(R.id.delete_button);
        confirmButton.setBackgroundTintList(null);
        confirmButton.setText("Confirm");

        TextView description = dialogConfirm.findViewById(R.id.description);

        String content;
        if (isEnabling) {
            content = "This will set your monthly budget to automatically equal the sum of all category budgets.\n\nYour manually set monthly budget amount will be saved and restored if you later disable sum mode.\n\nDo you want to continue?";
        } else {
            content = "This will disable the automatic sum-based monthly budget.\n\nYour saved manual monthly budget will be restored. If no manual amount was saved, you'll need to set it manually.\n\nDo you want to continue?";
        }

        description.setText(content);

        dialogConfirm.show();

        confirmButton.setOnClickListener(v -> confirmMonthlyBudgetChange(isEnabling, dialogConfirm));
        cancelButton.setOnClickListener(v -> dialogConfirm.dismiss());
    }

    /**
     * Applies sum mode. Enabling turns budget mode on if needed, sets the flag and recomputes the
     * sum. Disabling clears the flag and restores budgetBackup, or 0 when there is none, so a
     * saved 30,000 becomes the monthly budget again.
     */
    private void confirmMonthlyBudgetChange(boolean isEnabling, Dialog dialogConfirm) {
        SharedPreferences prefsToggle = DataHolder.getInstance().getPreferences(getContext());
        monthly_budget_cb.setChecked(isEnabling);
        if (isEnabling) {
            //enabling: ensure budget mode on, set total, backup current budget
            if (!prefsToggle.getBoolean("isBudgetAvailable", false)) {
                prefsToggle.edit().putBoolean("isBudgetAvailable", true).apply();
                Utils.showToast(getContext(), "Budget is enabled");
                // If the switch was off, checking it runs onBudgetToggleChanged, which also opens
                // the monthly sheet.
                switch_budget.setChecked(true);
            }
            // backup current budget (only once)
            if (!prefsToggle.getBoolean("monthlyBudgetSumFlag", false)) {
                // Guarding on the old flag keeps a repeated enable from overwriting the manual
                // backup with a computed sum.
                long currentBudget = prefsToggle.getLong("budget", 0);
                if (currentBudget > 0) {
                    prefsToggle.edit().putLong("budgetBackup", currentBudget).apply();
                }
            }
            prefsToggle.edit().putBoolean("monthlyBudgetSumFlag", true).apply();
            refreshMonthlySumBudget();
            Utils.showToastLong(getContext(), "Monthly budget set as the total of category budgets");
        } else {
            // disabling: restore last backup if exists; otherwise leave as is (user will set manually)
            long backup = prefsToggle.getLong("budgetBackup", 0);
            prefsToggle.edit()
                    .putBoolean("monthlyBudgetSumFlag", false)
                    .putLong("budget", Math.max(backup, 0)) // if no backup, budget stays 0 (user sets manually)
                    .apply();
            // The restored amount is also written to the repository for the selected owner, with
            // the sum flag false.
            BudgetRepository.upsertSelectedOwnerMonthlyBudget(getContext(), Math.max(backup, 0), false);
            if (backup > 0) {
                Utils.showToastLong(getContext(), "Manual monthly budget restored");
            } else {
                Utils.showToastLong(getContext(), "Monthly budget can now be set manually");
            }
            refreshMonthlyProgressBar();
        }
        Utils.sendWidgetBroadcast(getContext());
        dialogConfirm.dismiss();
    }

    /**
     * Saves a budget entered as text for the selection in budgetIndex. The text is parsed as a
     * float and truncated, so 2500.75 saves 2500; empty or unparsable text saves 0, which counts
     * as a delete. Categories go to the category table and the repository, the monthly budget goes
     * to preferences and the repository, and an open sheet is rebuilt afterwards.
     */
    public void updateBudgetAmount(String amount) {

        UpdateBuilder<Category, Integer> categoryUpdate;
        categoryUpdate = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getCategoryDao().updateBuilder();

        try {

            if (!canEditSelectedBudgetOwner()) {
                Utils.showToast(getContext(), "Combined budget view is read-only on Android");
                return;
            }

            Utils.updateDataUpdateFlag(getContext());

            int catIndex = DataHolder.getInstance().getPreferences(getContext()).getInt("budgetIndex", -1);

            long amountLong;
            if (amount.isEmpty()) amount = "0";

            try {
                amountLong = (long) Float.parseFloat(amount);
            } catch (Exception e) {
                e.printStackTrace();
                amountLong = 0;
            }

            String toastMsg = " budget updated";

            // Zero or negative amounts choose the deleted wording; for a category the parsed value
            // is written unchanged.
            if (amountLong <= 0) {
                toastMsg = " budget deleted";
            }

            if (catIndex != 99) {
                String catName;
                if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("isBudgetActiveCategory", false))
                    catName = categoryArrayList.get(catIndex).getCategory();
                else {
                    // Picking a category from the unset grid is logged to analytics with its name.
                    catName = unsetCategoryArrayList.get(catIndex).getCategory();

                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, catName);
                        mFirebaseAnalytics.logEvent("budget_category", bundle);
                    } catch (Exception e) {
                    }
                }
                // Updates every row with that category name.
                categoryUpdate.where().eq("category", catName);
                categoryUpdate.updateColumnValue("category_budget", amountLong);
                categoryUpdate.update();
                BudgetRepository.upsertSelectedOwnerCategoryBudget(getContext(), catName, amountLong);
                // The reload moves the category between the two lists when its budget becomes zero
                // or stops being zero.
                updateCategoryList();
                catName = Utils.capitalizeFirstLetter(catName);
                Utils.showToastLong(getContext(), catName + toastMsg);
                mFirebaseAnalytics.setUserProperty("budget_mode_category", "true");
            } else {
                if (amountLong > 0) {
                    // A positive manual budget is also stored as budgetBackup and ends sum mode.
                    // Zero removes the backup, so a later disable of sum mode restores nothing.
                    DataHolder.getInstance().getPreferences(getContext()).edit().putLong("budget", amountLong).putLong("budgetBackup", amountLong).putBoolean("monthlyBudgetSumFlag", false).apply();
                } else {
                    DataHolder.getInstance().getPreferences(getContext()).edit().putLong("budget", 0).putBoolean("monthlyBudgetSumFlag", false).remove("budgetBackup").apply();
                }
                monthly_budget_cb.setChecked(false);
                BudgetRepository.upsertSelectedOwnerMonthlyBudget(getContext(), amountLong, false);
                refreshMonthlyProgressBar();

                Utils.showToastLong(getContext(), "Monthly" + toastMsg);
            }

            // Hides the sheet and rebuilds it; showBudgetOptionsDialog dismisses the hidden sheet
            // before creating the new one.
            if (dialog != null && dialog.isShowing()) {
                dialog.hide();
                showBudgetOptionsDialog();
            }
            Utils.sendWidgetBroadcast(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Recomputes the monthly card on the worker and applies it on the main thread if it is still
     * the newest monthly request and the fragment is attached. No bills adjustment is made on this
     * path.
     */
    public void refreshMonthlyProgressBar() {
        if (getContext() == null) {
            return;
        }
        final int requestVersion = monthlyUiVersion.incrementAndGet();
        final Context appContext = getContext().getApplicationContext();
        budgetExecutor.execute(() -> {
            MonthlyProgressResult result = computeMonthlyProgressResult(appContext);
            mainHandler.post(() -> {
                if (!isAdded() || getContext() == null || requestVersion != monthlyUiVersion.get()) {
                    return;
                }
                applyMonthlyProgressResult(result);
            });
        });
    }

    /**
     * Writes a spent, budget and percent array to the monthly card, changing the title and bar
     * only for a positive budget. Safe to spend is the remaining budget, plus that amount divided
     * by remainingDaysOfMonth: a budget of 30,000, 18,000 spent and 12 days give 12,000 and 1,000
     * a day.
     */
    private void refreshMonthlyProgressBarTtile(final float[] budgetArray) {
        if (budgetArray[1] > 0) {
            monthly_budget_Progress_Title.setText("Spent: " + Utils.getFormattedValue(getContext(), budgetArray[0]) + " of " + Utils.getFormattedValue(getContext(), budgetArray[1]));
            monthly_budget_progress_bar.setProgress((int) budgetArray[2]);
        }

        if (budgetArray[0] < budgetArray[1] && remainingDaysOfMonth > 0) {
            monthly_budget_Progress_STS.setVisibility(View.VISIBLE);

            // Unless the currency is flagged as high-value, both amounts are cast to int, which
            // drops fractions before formatting.
            if (!Utils.isHighCurrencyValue(getContext()))
                monthly_budget_Progress_STS.setText("Safe to spend: " + Utils.getAmountFormatted(getContext(), (int) (budgetArray[1] - budgetArray[0]), defCurrency) + " (" + Utils.getAmountFormatted(getContext(), (int) ((budgetArray[1] - budgetArray[0]) / remainingDaysOfMonth), defCurrency) + " /day)");
            else
                monthly_budget_Progress_STS.setText("Safe to spend: " + Utils.getAmountFormatted(getContext(), (budgetArray[1] - budgetArray[0]), defCurrency) + " (" + Utils.getAmountFormatted(getContext(), ((budgetArray[1] - budgetArray[0]) / remainingDaysOfMonth), defCurrency) + " /day)");
        } else {
            monthly_budget_Progress_STS.setVisibility(View.GONE);
        }

        Resources res = getResources();
        Drawable progressBarDrawable;
        // The old drawable's bounds are copied to the new one so it draws in the same area without
        // waiting for a layout pass.
        Rect bounds = monthly_budget_progress_bar.getProgressDrawable().getBounds();
        // Bar colour is red at 100% or more, orange above 80 and default otherwise, so exactly 80
        // stays default.
        if (budgetArray[2] >= 100) {
            progressBarDrawable = res.getDrawable(R.drawable.budget_progress_bar_red);
        } else if (budgetArray[2] > 80) {
            progressBarDrawable = res.getDrawable(R.drawable.budget_progress_bar_orange);
        } else {
            progressBarDrawable = res.getDrawable(R.drawable.budget_progress_bar);
        }
        monthly_budget_progress_bar.setProgressDrawable(progressBarDrawable);
        monthly_budget_progress_bar.getProgressDrawable().setBounds(bounds);
    }

    /**
     * When sum mode is on by checkbox or preference, sets the monthly budget to the sum of
     * category budgets, skipping categories excluded from reports. Budgets of 5,000 and 3,000 with
     * the second excluded give 5,000. With no budgeted categories it returns without writing,
     * which keeps the previous budget.
     */
    public void refreshMonthlySumBudget() {
        SharedPreferences prefs = DataHolder.getInstance().getPreferences(getContext());
        boolean isSumEnabledFlag = prefs.getBoolean("monthlyBudgetSumFlag", false);
        if ((monthly_budget_cb != null && monthly_budget_cb.isChecked()) || isSumEnabledFlag) {
            if (categoryArrayList == null || categoryArrayList.isEmpty()) {
                return;
            }
            long budgetSum = 0;
            for (int i = 0; i < categoryArrayList.size(); i++) {
                if (!ReportCategoryExclusionRepository.isCategoryExcluded(getContext(), categoryArrayList.get(i).getCategory())) {
                    budgetSum += categoryArrayList.get(i).getBudget();
                }
            }
            DataHolder.getInstance().getPreferences(getContext()).edit().putLong("budget", budgetSum).apply();
            // The sum is written to the repository for the selected owner with the sum flag on,
            // then the card and widgets refresh.
            BudgetRepository.upsertSelectedOwnerMonthlyBudget(getContext(), budgetSum, true);
            refreshMonthlyProgressBar();
            Utils.sendWidgetBroadcast(getContext());
        }
    }

    /**
     * Passing 1 for a category makes an empty history read as too little data instead of asking
     * for a budget.
     */
    private void refreshLineChartData() {
        // Refresh the historical performance chart when returning from details
        if (dialog != null && dialog.isShowing()) {
            long budgetAmount = position == 99 ?
                    DataHolder.getInstance().getPreferences(getContext()).getLong("budget", 0) : 1; // Use 1 as placeholder for category budget

            loadHistoricalPerformanceAsync(dialog, selectedCategoryName, position == 99, budgetAmount);
        }
    }

    /**
     * Starts a background reload of both category lists. The open sheet's category name is taken
     * before the lists change, so the selection can be found again by name.
     */
    private void updateCategoryList() {
        if (getContext() == null) {
            return;
        }
        final String previousCategoryName = getPreviouslySelectedCategory();
        final int requestVersion = categoryLoadVersion.incrementAndGet();
        final Context appContext = getContext().getApplicationContext();
        // The hint shows a loading message until the new lists arrive.
        if (tap_text != null) {
            tap_text.setVisibility(View.VISIBLE);
            tap_text.setText("Loading category budgets...");
        }
        // Runs the queries off the main thread; the post carries the version so
        // applyCategoryListResult can reject a stale load.
        budgetExecutor.execute(() -> {
            CategoryLoadResult result = computeCategoryLoadResult(appContext);
            mainHandler.post(() -> applyCategoryListResult(requestVersion, result, previousCategoryName));
        });
    }

    /**
     * Shows the owner spinner only when shared budget owners exist; otherwise it selects the
     * current owner. The saved owner is matched by id, or as the same sync user when both ids
     * belong to the current user. With no match, the first option is saved as selected.
     */
    private void refreshBudgetOwnerSelector() {
        if (budgetOwnerSpinner == null || getContext() == null) {
            return;
        }

        boolean hasSharedOwners = BudgetRepository.hasSharedBudgetOwners(getContext());
        if (budgetOwnerSelectorLayout != null) {
            budgetOwnerSelectorLayout.setVisibility(hasSharedOwners ? View.VISIBLE : View.GONE);
        }
        if (!hasSharedOwners) {
            BudgetRepository.selectCurrentOwner(getContext());
            updateRestoreBudgetVisibility();
            return;
        }

        final List<BudgetRepository.OwnerOption> ownerOptions = BudgetRepository.getOwnerOptions(getContext());
        ArrayAdapter<BudgetRepository.OwnerOption> adapter =
                new ArrayAdapter<>(getContext(), R.layout.row_budget_owner_spinner, ownerOptions);
        adapter.setDropDownViewResource(R.layout.row_budget_owner_spinner_dropdown);
        // The spinner can report the initial selection later, during layout, after this flag is
        // cleared. The equality check in the listener turns that report into a no-op.
        budgetOwnerSpinnerInternalChange = true;
        budgetOwnerSpinner.setAdapter(adapter);

        String selectedOwnerId = BudgetRepository.getSelectedOwnerId(getContext());
        int selectedIndex = 0;
        boolean selectionMatched = false;
        for (int i = 0; i < ownerOptions.size(); i++) {
            String optionOwnerId = ownerOptions.get(i).getOwnerId();
            if (optionOwnerId.equals(selectedOwnerId)
                    || (SyncOwnerUtils.isCurrentSyncUserOwner(getContext(), optionOwnerId)
                    && SyncOwnerUtils.isCurrentSyncUserOwner(getContext(), selectedOwnerId))) {
                selectedIndex = i;
                selectionMatched = true;
                break;
            }
        }
        budgetOwnerSpinner.setSelection(selectedIndex);
        if (!selectionMatched && !ownerOptions.isEmpty()) {
            BudgetRepository.setSelectedOwner(getContext(), ownerOptions.get(selectedIndex));
        }
        budgetOwnerSpinnerInternalChange = false;
        updateRestoreBudgetVisibility();

        budgetOwnerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (budgetOwnerSpinnerInternalChange || position < 0 || position >= ownerOptions.size()) {
                    return;
                }
                String currentOwnerId = BudgetRepository.getSelectedOwnerId(getContext());
                String pickedOwnerId = ownerOptions.get(position).getOwnerId();
                if (pickedOwnerId.equals(currentOwnerId)
                        || (SyncOwnerUtils.isCurrentSyncUserOwner(getContext(), pickedOwnerId)
                        && SyncOwnerUtils.isCurrentSyncUserOwner(getContext(), currentOwnerId))) {
                    return;
                }
                // A real change of owner saves it and reloads the lists and the monthly card for
                // that owner.
                BudgetRepository.setSelectedOwner(getContext(), ownerOptions.get(position));
                updateRestoreBudgetVisibility();
                updateCategoryList();
                refreshMonthlyProgressBar();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void updateRestoreBudgetVisibility() {
        if (restoreBudgetTV == null) {
            return;
        }
        restoreBudgetTV.setVisibility(canRestoreSelectedBudgetOwner() ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the combined owner id is read-only; with no context nothing is editable.
     */
    private boolean canEditSelectedBudgetOwner() {
        if (getContext() == null) {
            return false;
        }
        String selectedOwnerId = BudgetRepository.getSelectedOwnerId(getContext());
        return !"__combined_budget_owners__".equals(selectedOwnerId);
    }

    /**
     * Restore is allowed only for the current sync user's own budgets, never for the combined
     * view.
     */
    private boolean canRestoreSelectedBudgetOwner() {
        if (getContext() == null) {
            return false;
        }
        String selectedOwnerId = BudgetRepository.getSelectedOwnerId(getContext());
        if ("__combined_budget_owners__".equals(selectedOwnerId)) {
            return false;
        }
        return SyncOwnerUtils.isCurrentSyncUserOwner(getContext(), selectedOwnerId);
    }

    private void showRestorePreviousMonthConfirmationDialog() {
        if (!isAdded() || getContext() == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        new MaterialAlertDialogBuilder(getContext())
                .setTitle("Restore from previous month")
                .setMessage("This will replace your budget for the current month with values from the latest previous month that has budgets.\n\nYour expenses will not be changed.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Restore", (dialogInterface, which) -> restoreBudgetsFromPreviousMonth())
                .show();
    }

    /**
     * Asks the repository to restore the selected owner's budgets from the latest earlier period.
     * On success the sum checkbox and the switch are resynced from preferences, with the switch
     * listener suppressed so no toast or sheet appears. Every card is then reloaded, including
     * bills.
     */
    private void restoreBudgetsFromPreviousMonth() {
        if (getContext() == null) {
            return;
        }
        try {
            BudgetRepository.RestoreResult result = BudgetRepository.restoreSelectedOwnerBudgetsFromPreviousPeriod(getContext());
            if (!result.isRestored()) {
                Utils.showToastLong(getContext(), "No previous month budget found to restore");
                return;
            }

            monthly_budget_cb.setChecked(DataHolder.getInstance().getPreferences(getContext()).getBoolean("monthlyBudgetSumFlag", false));
            if (switch_budget != null) {
                suppressBudgetSwitchChange = true;
                switch_budget.setChecked(DataHolder.getInstance().getPreferences(getContext()).getBoolean("isBudgetAvailable", false));
                suppressBudgetSwitchChange = false;
            }
            mRecyclerView.setAlpha(1f);
            monthly_budget_RL.setAlpha(1f);
            updateCategoryList();
            refreshMonthlyProgressBar();
            loadUnpaidBillsAndRefreshBudgetUi();
            Utils.sendWidgetBroadcast(getContext());
            Utils.showToastLong(getContext(), "Budget restored from " + formatBudgetPeriod(result.getSourceMonth(), result.getSourceYear()));
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToastLong(getContext(), "Budget could not be restored");
        }
    }

    private String formatBudgetPeriod(int month, int year) {
        if (month <= 0 || year <= 0) {
            return "previous month";
        }
        // Months arrive 1-based while Utils.getMonth takes them 0-based, and the year keeps only
        // its last two digits. A non-positive month or year gives the generic wording.
        return Utils.getMonth(month - 1) + "'" + (year % 100);
    }

    /**
     * After a reload, finds the open sheet's category by name, ignoring case, and stores its new
     * index and list. The budgeted list is searched first. An empty or unfound name leaves the
     * preferences as they were. Both paths refresh the monthly card.
     */
    private void refreshSharedPrefVariables(String lastCategoryName) {
        if(categoryArrayList != null){
            for (int i = 0; i < categoryArrayList.size(); i++) {
                if (categoryArrayList.get(i).getCategory().equalsIgnoreCase(lastCategoryName)) {
                    DataHolder.getInstance().getPreferences(getContext()).edit().putInt("budgetIndex", i).apply();
                    DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("isBudgetActiveCategory", true).apply();
                    refreshMonthlyProgressBar();
                    return;
                }
            }
        }

        if(unsetCategoryArrayList != null){
            for (int i = 0; i < unsetCategoryArrayList.size(); i++) {
                if (unsetCategoryArrayList.get(i).getCategory().equalsIgnoreCase(lastCategoryName)) {
                    DataHolder.getInstance().getPreferences(getContext()).edit().putInt("budgetIndex", i).apply();
                    DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("isBudgetActiveCategory", false).apply();
                    break;
                }
            }
        }
        refreshMonthlyProgressBar();
    }

    /**
     * Stores the current list sizes and returns true when either list changed by more than one
     * since the last stored sizes: 5 to 7 triggers a rebuild, 5 to 6 does not. The first call uses
     * the current sizes as defaults, so it returns false.
     */
    private boolean shouldRecreateDialog(String lastCategoryName) {
        try {
            int currentCategorySize = categoryArrayList != null ? categoryArrayList.size() : 0;
            int currentUnsetSize = unsetCategoryArrayList != null ? unsetCategoryArrayList.size() : 0;

            // Check if category list size changed significantly (more than 1 category added/removed)
            int prevCategorySize = DataHolder.getInstance().getPreferences(getContext()).getInt("prev_category_count", currentCategorySize);
            int prevUnsetSize = DataHolder.getInstance().getPreferences(getContext()).getInt("prev_unset_count", currentUnsetSize);

            // Update stored counts
            DataHolder.getInstance().getPreferences(getContext()).edit()
                    .putInt("prev_category_count", currentCategorySize)
                    .putInt("prev_unset_count", currentUnsetSize)
                    .apply();

            // Only recreate if category count changed by more than 1 (indicating significant list change)
            return Math.abs(currentCategorySize - prevCategorySize) > 1 || Math.abs(currentUnsetSize - prevUnsetSize) > 1;

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Name of the category whose sheet is open, read through the saved index. It is empty for the
     * monthly sheet, when no sheet is showing, or for an out-of-range index.
     */
    private String getPreviouslySelectedCategory() {
        try {
            if (dialog != null && dialog.isShowing()) {
                int currentIndex = DataHolder.getInstance().getPreferences(getContext()).getInt("budgetIndex", -1);
                boolean isActiveCategory = DataHolder.getInstance().getPreferences(getContext()).getBoolean("isBudgetActiveCategory", false);

                if (currentIndex != 99 && currentIndex != -1) {
                    if (isActiveCategory && categoryArrayList != null && currentIndex < categoryArrayList.size()) {
                        return categoryArrayList.get(currentIndex).getCategory();
                    } else if (!isActiveCategory && unsetCategoryArrayList != null && currentIndex < unsetCategoryArrayList.size()) {
                        return unsetCategoryArrayList.get(currentIndex).getCategory();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The help text names the configured averaging period in months.
     */
    private void showHistoricalPerformanceHelpPopup() {
        Dialog helpDialog = new Dialog(getActivity());
        helpDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        helpDialog.setContentView(R.layout.dialog_historical_performance_help);

        TextView helpDescription = helpDialog.findViewById(R.id.help_description);
        if (helpDescription != null && getContext() != null) {
            String dynamicMessage = "This chart shows your spending pattern on the same day across different months.\n\n" +
                    "For example, if today is the 15th, you'll see how much you spent by the 15th day of each month (based on your chosen month start day) over the last " +
                    Utils.getBudgetAverageCalculationMonths(getContext()) + " months.\n\n" +
                    "The average line helps you compare whether you're spending more or less than usual at this point in the month.";
            helpDescription.setText(dynamicMessage);
        }

        Window window = helpDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            window.setWindowAnimations(android.R.style.Animation_Dialog);
        }

        Button closeButton = helpDialog.findViewById(R.id.help_close_button);

        closeButton.setOnClickListener(v -> helpDialog.dismiss());

        helpDialog.show();
    }

    private void showCategoryCountOptionsDialog(String categoryName) {
        if (!isAdded() || getContext() == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The dialog reports the chosen option back through updateCategoryCountedState.
        CategoryCountOptionsDialog.show(getContext(), categoryName, this::updateCategoryCountedState);
    }

    /**
     * After a category's counting option changes, redraws both grids, reloads the lists and
     * refreshes the monthly figures: the sum in sum mode, otherwise the card with or without
     * bills.
     */
    private void updateCategoryCountedState(String categoryName, boolean includeInTotals) {
        if (getContext() == null) {
            return;
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (unsetCategoryAdapter != null) {
            unsetCategoryAdapter.notifyDataSetChanged();
        }

        updateCategoryList();

        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("monthlyBudgetSumFlag", false)) {
            refreshMonthlySumBudget();
        } else {
            if (includeBillsInBudget) {
                loadUnpaidBillsAndRefreshBudgetUi();
            } else {
                refreshMonthlyProgressBar();
            }
        }

        Utils.sendWidgetBroadcast(getContext());
    }


    /**
     * Darkens and desaturates a colour in HSV. Saturation is multiplied by 0.2, and value by 0.4
     * in dark mode or 0.6 otherwise. Pure red (0, 1, 1) in light mode becomes (0, 0.2, 0.6), about
     * rgb 153, 122, 122.
     */
    private int createTintedColor(int baseColor, boolean isDarkMode) {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);

        if (isDarkMode) {
            hsv[2] *= 0.4f;
            hsv[1] *= 0.2f;

        } else {
            hsv[2] *= 0.6f;
            hsv[1] *= 0.2f;
        }
        return Color.HSVToColor(hsv);
    }

    @Override
    public void onStart() {
        super.onStart();

        categoryColorMap = Utils.getcategoryColorHashMap(getContext());
    }

    /**
     * Hides the settings toolbar first. Unless returning from a details screen, it reloads owners,
     * the repository cache, the lists and the bills figures. The returning flag is consumed, so
     * only one resume is skipped, while blur and the tap hint are applied every time.
     */
    @Override
    public void onResume() {

        if (getActivity() instanceof UserSettingsActivity) {
            UserSettingsActivity activity = (UserSettingsActivity) getActivity();
            UserSettingsActivity.disableToolbar();
        }

        super.onResume();

        // Check if returning from category details activity
        boolean returningFromDetail = DataHolder.getInstance().getPreferences(getContext()).getBoolean("returning_from_detail_activity", false);

        if (!returningFromDetail) {
            refreshBudgetOwnerSelector();
            BudgetRepository.rebuildLegacyBudgetCache(getContext());
            updateCategoryList();
            loadUnpaidBillsAndRefreshBudgetUi();
        } else {
            // Skip full refresh when returning from detail activity and reset the flag
            DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("returning_from_detail_activity", false).apply();
        }

        privacyBlurEnabled = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false);

        Utils.makeTextViewBlur(monthly_budget_Progress_Title, privacyBlurEnabled);

        // Update bills indicator visibility
        updateBillsIndicator();

        // The hint follows the lists as currently held; a pending load sets it again when it
        // finishes.
        if (categoryArrayList != null && categoryArrayList.size() != 0)
            tap_text.setVisibility(View.GONE);
        else
            tap_text.setVisibility(View.VISIBLE);
    }

    /**
     * The sheet is dismissed on pause, so a resumed screen starts with no sheet open.
     */
    @Override
    public void onPause() {
        dismissBudgetOptionsDialog();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        dismissBudgetOptionsDialog();
        super.onDestroyView();
    }

    /**
     * Returns a fresh type-5 listener on each call.
     */
    private View.OnClickListener getMonthlyBudgetClickListener() {
        return new BudgetClickListener(5);
    }


    /**
     * One listener class for the screen's buttons, switched on type: 0 back, 1 restore, 2
     * include-bills checkbox, 3 view transactions, 4 add expense, 5 monthly card with the
     * read-only check, 6 Set Budget title without it.
     */
    private class BudgetClickListener implements View.OnClickListener {

        private final int type;

        private BudgetClickListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            switch (type) {
                case 0:
                    try {
                        // Errors from back handling, such as no activity being attached, are
                        // ignored.
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                    }
                    break;
                case 1:
                    if (!canRestoreSelectedBudgetOwner()) {
                        showCombinedBudgetReadOnlyDialog();
                        break;
                    }
                    showRestorePreviousMonthConfirmationDialog();
                    break;
                case 2:
                    // Include Bills checkbox click handler
                    CheckBox checkbox = (CheckBox) v;
                    boolean newCheckedState = checkbox.isChecked();

                    // Revert checkbox to previous state first
                    checkbox.setChecked(includeBillsInBudget);

                    // Show confirmation dialog
                    showIncludeBillsConfirmationDialog(newCheckedState, unpaidBillsAmount);
                    break;
                case 3:
                    // Opens the transactions for the open sheet in the current period. diffInMonth
                    // is counted from the first row with a non-zero year as years apart times 12,
                    // plus this month minus that row's month; one year apart with months 5 and 8
                    // gives 9. A missing row throws and is caught.
                    QueryBuilder<GraphModel, Integer> graphQueryBuilder = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getGraphModelDao().queryBuilder();
                    categoryTitleArrayList = new ArrayList<>();
                    try {
                        Calendar calendar = Calendar.getInstance();

                        // Months between the earliest recorded month and now
                        graphQueryBuilder.where().ne("year", 0);
                        GraphModel firstGraphModel = graphQueryBuilder.queryForFirst();
                        int diffInMonth = (calendar.get(Calendar.YEAR) - firstGraphModel.getYear()) * 12 + calendar.get(Calendar.MONTH) - firstGraphModel.getMonth();
                        // reset clears the earlier where clause before the builder is reused.
                        graphQueryBuilder.reset();

                        // Month and year of the current period as Utils.getUpdatedMonthYear
                        // reports them for now.
                        int[] updatedMonthYear = Utils.getUpdatedMonthYear(getContext(), calendar.getTimeInMillis(), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));

                        // Grouping by category returns one row per category, giving the distinct
                        // categories with spending in this period.
                        graphQueryBuilder.groupBy("category");
                        graphQueryBuilder.where().eq("month", updatedMonthYear[0]).and().eq("year", updatedMonthYear[1]);
                        if (graphQueryBuilder.countOf() > 0) {
                            for (GraphModel graphModel : graphQueryBuilder.query()) {
                                categoryTitleArrayList.add(graphModel.getCategory());
                            }
                        }
                        DataHolder.getInstance().setCategoryTitleList(categoryTitleArrayList);

                        if (position != 99) {
                            Intent intent = new Intent(getActivity(), CategoryDetailsActivity.class);
                            intent.putExtra("category", selectedCategoryName);
                            intent.putExtra("selectedMonthName", Utils.getMonth(updatedMonthYear[0]));
                            intent.putExtra("diffInMonth", diffInMonth);
                            // The same month count is sent as both diffInMonth and
                            // selectedMonthPosition.
                            intent.putExtra("selectedMonthPosition", diffInMonth);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), TransactionListActivity.class);
                            intent.putExtra("month", updatedMonthYear[0]);
                            intent.putExtra("year", updatedMonthYear[1]);
                            getActivity().startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 4:

                    // Add expense prefills the open sheet's category, empty for the monthly sheet,
                    // and the current period's month and year.
                    Calendar todayDate = Calendar.getInstance();

                    long todayMillis = todayDate.getTimeInMillis();

                    int todayMonthNumber = todayDate.get(Calendar.MONTH);
                    int todayYear = todayDate.get(Calendar.YEAR);

                    int[] updatedTransactionMonthYearList = Utils.getUpdatedMonthYear(getContext(), todayMillis, todayMonthNumber, todayYear);

                    int transactionMonth = updatedTransactionMonthYearList[0];
                    int transactionYear = updatedTransactionMonthYearList[1];

                    Intent transactionIntent = new Intent(getActivity(), AddExpenseActivity.class);
                    transactionIntent.putExtra("categoryName", selectedCategoryName);
                    transactionIntent.putExtra("month", transactionMonth);
                    transactionIntent.putExtra("year", transactionYear);

                    startActivity(transactionIntent);

                    break;
                // The combined owner gets the read-only dialog. Otherwise budget mode is turned on
                // if needed and the monthly sheet is opened. Checking the switch also runs its
                // listener, which opens a sheet; the later call replaces it.
                case 5:
                    if (!canEditSelectedBudgetOwner()) {
                        showCombinedBudgetReadOnlyDialog();
                        break;
                    }
                    boolean isAvailable = DataHolder.getInstance().getPreferences(getContext()).getBoolean("isBudgetAvailable", false);
                    if (!isAvailable) {
                        DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("isBudgetAvailable", true).apply();
                        Utils.showToast(getContext(), "Budget is enabled");
                        switch_budget.setChecked(true);
                        monthly_budget_cb.setChecked(DataHolder.getInstance().getPreferences(getContext()).getBoolean("monthlyBudgetSumFlag", false));
                        Utils.sendWidgetBroadcast(getContext());
                    }
                    DataHolder.getInstance().getPreferences(getContext()).edit().putInt("budgetIndex", 99).apply();
                    showBudgetOptionsDialog();
                    break;
                // Reached from the Set Budget title that applyMonthlyProgressResult installs. It
                // skips the read-only check and the checkbox resync.
                case 6:
                    if (!DataHolder.getInstance().getPreferences(getContext()).getBoolean("isBudgetAvailable", false)) {
                        DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("isBudgetAvailable", true).apply();
                        Utils.showToast(getContext(), "Budget is enabled");
                        switch_budget.setChecked(true);
                        Utils.sendWidgetBroadcast(getContext());
                    }
                    DataHolder.getInstance().getPreferences(getContext()).edit().putInt("budgetIndex", 99).apply();
                    showBudgetOptionsDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes a monthly result to the card: the sum checkbox only when any category budget exists,
     * the spent and budget text, safe to spend, bar colour and progress, and the trend arrow.
     * Bills are not added here, and failures are reported through UpdateServerFlags.
     */
    private void applyMonthlyProgressResult(MonthlyProgressResult result) {
        try {
            monthly_budget_cb.setVisibility(result.isCategoryBudgetAvailable ? View.VISIBLE : View.GONE);

            float[] budgetArray = result.budgetArray;
            if (budgetArray[1] > 0) {
                monthly_budget_Progress_Title.setText("Spent: " + Utils.getAmountFormatted(getContext(), budgetArray[0], defCurrency) + " of " + Utils.getAmountFormatted(getContext(), budgetArray[1], defCurrency));
                monthly_budget_Progress_STS.setVisibility(View.VISIBLE);

                // Float division here: 12,000 left over 12 days gives 1,000 a day.
                if (budgetArray[0] < budgetArray[1] && remainingDaysOfMonth > 0) {
                    monthly_budget_Progress_STS.setTextColor(ContextCompat.getColor(getContext(), R.color.TextColorSub));
                    monthly_budget_Progress_STS.setText("Safe to spend: " + (Utils.getAmountFormatted(getContext(), budgetArray[1] - budgetArray[0], defCurrency)) + " (" + Utils.getAmountFormatted(getContext(), (budgetArray[1] - budgetArray[0]) / remainingDaysOfMonth, defCurrency) + " /day)");
                } else {
                    monthly_budget_Progress_STS.setVisibility(View.GONE);
                }
                monthly_budget_Progress_Title.setTextColor(ContextCompat.getColor(getContext(), R.color.TextColorSub));
            } else {
                // With no budget, the title becomes a Set Budget link backed by a type-6 listener.
                monthly_budget_Progress_Title.setText("Set Budget");
                monthly_budget_Progress_Title.setTextColor(ContextCompat.getColor(getContext(), R.color.ColorPrimary));
                monthly_budget_Progress_Title.setOnClickListener(new BudgetClickListener(6));
                monthly_budget_Progress_STS.setVisibility(View.GONE);
            }

            Resources res = getResources();
            Drawable progressBarDrawable;
            Rect bounds = monthly_budget_progress_bar.getProgressDrawable().getBounds();
            if (budgetArray[1] > 0) {
                // Same thresholds as the bar colour elsewhere: red text and bar at 100% or more,
                // orange bar above 80.
                if (budgetArray[2] >= 100) {
                    // Change text color based on budget flag
                    monthly_budget_Title.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
                    monthly_budget_Progress_Title.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));

                    progressBarDrawable = res.getDrawable(R.drawable.budget_progress_bar_red);

                } else if (budgetArray[2] > 80) {
                    // Change text color based on budget flag
                    monthly_budget_Title.setTextColor(ContextCompat.getColor(requireContext(), R.color.transaction_text_color));
                    monthly_budget_Progress_Title.setTextColor(ContextCompat.getColor(getContext(), R.color.TextColorSub));

                    progressBarDrawable = res.getDrawable(R.drawable.budget_progress_bar_orange);
                } else {
                    // Change text color based on budget flag
                    monthly_budget_Title.setTextColor(ContextCompat.getColor(requireContext(), R.color.transaction_text_color));
                    monthly_budget_Progress_Title.setTextColor(ContextCompat.getColor(getContext(), R.color.TextColorSub));

                    progressBarDrawable = res.getDrawable(R.drawable.budget_progress_bar);
                }
            } else {
                // Change text color based on budget flag
                monthly_budget_Title.setTextColor(ContextCompat.getColor(requireContext(), R.color.transaction_text_color));

                progressBarDrawable = res.getDrawable(R.drawable.budget_progress_bar);
            }
            monthly_budget_progress_bar.setProgressDrawable(progressBarDrawable);
            monthly_budget_progress_bar.getProgressDrawable().setBounds(bounds);

            monthly_budget_progress_bar.setProgress((int) budgetArray[2]);

            // Show or hide the trend arrow based on budget availability
            if (budgetArray[1] > 0) {
                // Trend comes from computeMonthlyProgressResult and is only shown when a monthly
                // budget exists.
                int trendFlag = result.trendFlag;
                if (trendFlag > 0) {
                    category_trend_arrow.setVisibility(View.VISIBLE);
                    category_trend_arrow.setImageResource(R.drawable.ic_trend_up); // Uptrend
                } else if (trendFlag < 0) {
                    category_trend_arrow.setVisibility(View.VISIBLE);
                    category_trend_arrow.setImageResource(R.drawable.ic_trend_down); // Downtrend
                } else {
                    category_trend_arrow.setVisibility(View.GONE); // Stationary - hide arrow
                }
            } else {
                // Hide trend arrow when no budget is available
                category_trend_arrow.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new UpdateServerFlags(getContext(), null).prepareApiRequest("Exception BF RMPB: " + e);
        }
    }

    /**
     * Runs on the worker. The trend flag is requested with an empty category name, and only when a
     * monthly budget exists. Any error yields zeros, which the card shows as Set Budget.
     */
    private MonthlyProgressResult computeMonthlyProgressResult(Context context) {
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            boolean isCategoryBudgetAvailable = isCategoryBudgetSetInternal(databaseManager);
            float[] budgetArray = Utils.isBudgetExceeded(context, databaseManager);
            int trendFlag = 0;
            if (budgetArray[1] > 0) {
                trendFlag = BudgetTrendCalculator.getCategorySpendingTrendFlag(context, "");
            }
            return new MonthlyProgressResult(isCategoryBudgetAvailable, budgetArray, trendFlag);
        } catch (Exception e) {
            e.printStackTrace();
            return new MonthlyProgressResult(false, new float[]{0f, 0f, 0f}, 0);
        }
    }

    /**
     * Copies the array and, when bills are included and positive, adds them to spent and
     * recomputes the percent against the budget. 18,000 spent, 6,000 in bills and a 30,000 budget
     * give 24,000 and 80. With no budget the percent is left unchanged. The two bill fields are
     * read at call time.
     */
    private float[] adjustBudgetWithBills(float[] budgetArray) {
        float[] adjusted = new float[]{budgetArray[0], budgetArray[1], budgetArray[2]};
        if (includeBillsInBudget && unpaidBillsAmount > 0) {
            adjusted[0] = budgetArray[0] + unpaidBillsAmount;
            if (budgetArray[1] > 0) {
                adjusted[2] = (adjusted[0] * 100) / budgetArray[1];
            }
        }
        return adjusted;
    }

    /**
     * Runs on the worker. Splits categories by whether category_budget is zero, computes each
     * budgeted category's figures and trend, and sorts the budgeted list by used percent, highest
     * first. An error returns whatever was gathered so far.
     */
    private CategoryLoadResult computeCategoryLoadResult(Context context) {
        List<Category> withBudget = new ArrayList<>();
        List<Category> withoutBudget = new ArrayList<>();
        Map<String, float[]> budgetStats = new HashMap<>();
        Map<String, Integer> trendStats = new HashMap<>();
        float[] usedPercentLocal = new float[0];
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            QueryBuilder<Category, Integer> categoryQueryBuilder = databaseManager.getDatabaseHelper().getCategoryDao().queryBuilder();
            // reset clears any earlier conditions and ordering before each query.
            categoryQueryBuilder.reset();
            // Multiple and Cash In Hand are left out of both lists. Budgeted rows start ordered by
            // budget descending, then by name.
            categoryQueryBuilder.where().not().eq("category", "Multiple").and().not().eq("category", "Cash In Hand").and().ne("category_budget", 0);
            categoryQueryBuilder.orderBy("category_budget", false).orderBy("category", true);
            withBudget.addAll(categoryQueryBuilder.query());

            categoryQueryBuilder.reset();
            categoryQueryBuilder.where().not().eq("category", "Multiple").and().not().eq("category", "Cash In Hand").and().eq("category_budget", 0);
            categoryQueryBuilder.orderBy("category", true);
            withoutBudget.addAll(categoryQueryBuilder.query());

            if (!withBudget.isEmpty()) {
                usedPercentLocal = new float[withBudget.size()];
                int index = 0;
                for (Category categoryItem : withBudget) {
                    float[] budget = Utils.isBudgetExceededForCategoryDisplay(context, databaseManager, categoryItem.getCategory());
                    usedPercentLocal[index++] = budget[2];
                    budgetStats.put(categoryItem.getCategory(), budget);
                }

                // Sort categories by used percentage, highest first
                for (int i = 0; i < usedPercentLocal.length - 1; i++) {
                    // Exchange sort applied to both arrays together, so each percent stays beside
                    // its category: [40, 90, 60] becomes [90, 40, 60] and then [90, 60, 40]. Equal
                    // percents are never swapped.
                    for (int j = i + 1; j < usedPercentLocal.length; j++) {
                        if (usedPercentLocal[i] < usedPercentLocal[j]) {
                            float temp = usedPercentLocal[j];
                            usedPercentLocal[j] = usedPercentLocal[i];
                            usedPercentLocal[i] = temp;

                            Category tempCategory = withBudget.get(j);
                            withBudget.set(j, withBudget.get(i));
                            withBudget.set(i, tempCategory);
                        }
                    }
                }

                // Pre-calculate trends for all categories
                ArrayList<String> categoryNames = new ArrayList<>();
                for (Category categoryItem : withBudget) {
                    categoryNames.add(categoryItem.getCategory());
                }
                // Trends are calculated in one call for every budgeted category, keyed by name.
                trendStats = BudgetTrendCalculator.calculateTrendsForCategories(context, categoryNames);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CategoryLoadResult(withBudget, withoutBudget, usedPercentLocal, budgetStats, trendStats);
    }

    /**
     * Same count as isCategoryBudgetSet, but using the worker's manager; errors yield false.
     */
    private boolean isCategoryBudgetSetInternal(DatabaseManager databaseManager) {
        try {
            QueryBuilder<Category, Integer> categoryQueryBuilder = databaseManager.getDatabaseHelper().getCategoryDao().queryBuilder();
            categoryQueryBuilder.where().gt("category_budget", 0);
            return categoryQueryBuilder.countOf() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies a category load on the main thread if it is still the newest and the fragment is
     * attached. The lists are refilled in place, the budget adapter is updated, and an open sheet
     * is re-pointed by name and either rebuilt or has its chart reloaded. The monthly figures
     * follow.
     */
    private void applyCategoryListResult(int requestVersion, CategoryLoadResult result, String previousCategoryName) {
        if (!isAdded() || getContext() == null || requestVersion != categoryLoadVersion.get()) {
            return;
        }
        if (categoryArrayList == null) {
            categoryArrayList = new ArrayList<>();
        }
        if (unsetCategoryArrayList == null) {
            unsetCategoryArrayList = new ArrayList<>();
        }
        categoryArrayList.clear();
        categoryArrayList.addAll(result.categoriesWithBudget);
        unsetCategoryArrayList.clear();
        unsetCategoryArrayList.addAll(result.categoriesWithoutBudget);
        usedPercent = result.usedPercent;
        categoryBudgetStats = result.budgetStats;
        categoryTrendStats = result.trendStats;
        if (mAdapter == null) {
            mAdapter = new BudgetAdapter(categoryArrayList, getActivity(), this,
                    categoryBudgetStats, categoryTrendStats);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.setCategoryList(categoryArrayList);
            mAdapter.setComputedData(categoryBudgetStats, categoryTrendStats);
            mAdapter.notifyDataSetChanged();
        }

        // Both branches install a new grid adapter over the same unset list object.
        if (unsetCategoryAdapter == null) {
            unsetCategoryAdapter = new CategoryUnsetBudgetAdapter(getActivity(), unsetCategoryArrayList, this);
            unsetCategoryRecyclerView.setAdapter(unsetCategoryAdapter);
        } else {
            unsetCategoryAdapter = new CategoryUnsetBudgetAdapter(getActivity(), unsetCategoryArrayList, this);
            unsetCategoryRecyclerView.setAdapter(unsetCategoryAdapter);
        }
        // refreshSharedPrefVariables must run first so that a rebuilt sheet reads the category's
        // new index.
        if (dialog != null && dialog.isShowing()) {
            refreshSharedPrefVariables(previousCategoryName);
            if (shouldRecreateDialog(previousCategoryName)) {
                dialog.hide();
                showBudgetOptionsDialog();
            } else {
                refreshLineChartData();
            }
        }

        // With no budgeted categories, the hint invites picking one from the grid.
        if (categoryArrayList == null || categoryArrayList.isEmpty()) {
            tap_text.setVisibility(View.VISIBLE);
            tap_text.setText("Pick a category to add category budget");
        } else {
            tap_text.setVisibility(View.GONE);
        }
        // In sum mode the total is recomputed from the new lists, which also refreshes the card.
        if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("monthlyBudgetSumFlag", false)) {
            refreshMonthlySumBudget();
        } else {
            refreshMonthlyProgressBar();
        }
    }

    /**
     * Recomputes unpaid bills due by month end. When a monthly budget is stored, it also
     * recomputes the monthly figures with bills applied. The new bills amount is stored on the
     * main thread, and adjustBudgetWithBills is applied there afterwards.
     */
    private void loadUnpaidBillsAndRefreshBudgetUi() {
        if (getContext() == null) {
            return;
        }
        // Shares the monthly counter, so a newer monthly load makes this one stale.
        int requestVersion = monthlyUiVersion.incrementAndGet();
        Context appContext = getContext().getApplicationContext();
        budgetExecutor.execute(() -> {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(appContext);
            final float calculatedBillsAmount = BudgetBillsCalculator.getUnpaidBillsAmountDueByMonthEnd(appContext, databaseManager);
            // Monthly figures are read only when a monthly budget is stored; otherwise the card is
            // left as it is.
            final float[] budgetSnapshot = DataHolder.getInstance().getPreferences(appContext).getLong("budget", 0) > 0
                    ? Utils.isBudgetExceeded(appContext, databaseManager)
                    : null;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || getContext() == null) {
                        return;
                    }
                    // The bills amount is stored even when this request is stale, so the queued
                    // recalculation below can use it.
                    unpaidBillsAmount = calculatedBillsAmount;
                    if (requestVersion != monthlyUiVersion.get()) {
                        // Queued behind the newer request, so its result is applied before the
                        // bills are added back.
                        budgetExecutor.execute(() -> mainHandler.post(BudgetFragment.this::updateBudgetCalculations));
                    } else if (budgetSnapshot != null) {
                        // The stored monthly figures, with the new bills amount applied, go
                        // straight to the card.
                        refreshMonthlyProgressBarTtile(adjustBudgetWithBills(budgetSnapshot));
                    }
                    // The dot is refreshed whether or not this request is stale.
                    updateBillsIndicator();
                }
            });
        });
    }

    /**
     * Returning true consumes the long press so no click follows it.
     */
    private boolean onUnsetCategoryLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (unsetCategoryArrayList != null && position >= 0 && position < unsetCategoryArrayList.size()) {
            showCategoryCountOptionsDialog(unsetCategoryArrayList.get(position).getCategory());
        }
        return true;
    }

    /**
     * Confirms turning bills inclusion on or off and states how much the available budget changes,
     * using the amount snapshot passed by the checkbox handler. When turning on, the amount and
     * disclaimer are bold. Confirm stores the choice and refreshes the monthly figures, chart and
     * indicator.
     */
    private void showIncludeBillsConfirmationDialog(final boolean newCheckedState, final float unpaidBillsAmount) {
        Dialog dialogConfirm = new Dialog(getActivity());
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogConfirm.setContentView(R.layout.dialog_transaction_delete);

        Button cancelButton = dialogConfirm.findViewById(R.id.cancel_button);
        cancelButton.setBackgroundTintList(null);
        cancelButton.setText("Cancel");

        Button confirmButton = dialogConfirm.findViewById(R.id.delete_button);
        confirmButton.setBackgroundTintList(null);
        confirmButton.setText("Confirm");
        confirmButton.setBackgroundColor(getResources().getColor(R.color.ColorPrimary));

        TextView description = dialogConfirm.findViewById(R.id.description);
        description.setGravity(Gravity.NO_GRAVITY);

        String currencySymbol = Utils.getCurrencySymbol(defCurrency);
        String formattedAmount = Utils.getFormattedValue(getContext(), unpaidBillsAmount);

        boolean hasEmi = BudgetBillsCalculator.hasEmiOrLoanPaymentTransactions(DatabaseManager.getDataBaseManager(getContext()));
        boolean hasSip = BudgetBillsCalculator.hasSipPaymentTransactions(DatabaseManager.getDataBaseManager(getContext()));

        // EMI, loan and SIP payments are named in the disclaimer only when such transactions
        // exist; credit card bills are always named.
        String disclaimerEmiSip = "";

        if (hasEmi && hasSip)
            disclaimerEmiSip = ", Loan / EMIs and SIPs";
        else if (hasEmi)
            disclaimerEmiSip = " and Loan / EMIs";
        else if (hasSip)
            disclaimerEmiSip = " and SIPs";

        String message;
        if (newCheckedState) {
            String firstPart = "Including unpaid bills (due by the end of this month) will treat them as spent now\n\n" +
                    "Your available budget for the rest of this month will decrease by ";

            String secondPart = currencySymbol + formattedAmount;

            String disclaimer = "\n\nCredit Card bills" + disclaimerEmiSip + " are treated as non-expense so these won't be included";

            String thirdPart = "\n\nDo you want to Proceed?";

            SpannableStringBuilder spannable = new SpannableStringBuilder(firstPart);
            // Bold starts at the amount and runs through the disclaimer; the closing question is
            // appended after the span ends.
            int boldStart = spannable.length();
            spannable.append(secondPart);
            spannable.append(disclaimer);

            // Make the amount and disclaimer bold
            Typeface boldTypeface = Typeface.create(
                    description.getTypeface() != null ? description.getTypeface() : Typeface.SANS_SERIF,
                    Typeface.BOLD
            );

            // The TypefaceSpan constructor that takes a Typeface exists from API 28, so older
            // devices show the text without bold.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                spannable.setSpan(
                        new android.text.style.TypefaceSpan(boldTypeface),
                        boldStart,
                        spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            // Append new non-bold text
            spannable.append(thirdPart);

            description.setText(spannable, TextView.BufferType.SPANNABLE);

        } else {
            message = "Unpaid bills due by the end of this month will no longer be counted as spent.\n\n" +
                    "Your available amount for the rest of this month will increase by " + currencySymbol + formattedAmount + "\n\n" +
                    "Do you want to exclude unpaid bills?";
            description.setText(message);
        }
        dialogConfirm.show();
        // Confirm syncs the open sheet's checkbox, the field and the preference, then refreshes as
        // if the monthly sheet were open, whichever sheet is open.
        confirmButton.setOnClickListener(v -> {
            Dialog parent = dialog;
            if (parent != null && parent.isShowing()) {
                CheckBox cb = parent.findViewById(R.id.include_bills_checkbox);
                if (cb != null) cb.setChecked(newCheckedState);
            }
            includeBillsInBudget = newCheckedState;
            DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("includeBillsInBudget", newCheckedState).apply();

            // Passing 99 selects the monthly refresh, which only acts while a sheet is showing.
            updateBudgetCalculationsFromDialog(99);
            updateHistoricalPerformanceWithBills(newCheckedState, unpaidBillsAmount);
            updateBillsIndicator();
            dialogConfirm.dismiss();
        });
        // Cancel leaves the choice unchanged and only refreshes the dot.
        cancelButton.setOnClickListener(v -> {
            updateBillsIndicator();
            dialogConfirm.dismiss();
        });
    }

    /**
     * Reloads the open sheet's chart so the current month's bills adjustment follows the new
     * setting. The monthly budget preference is passed for either kind of sheet.
     */
    private void updateHistoricalPerformanceWithBills(boolean includeBills, float unpaidBillsAmount) {
        // Called when the include bills checkbox is toggled to refresh the historical performance data
        if (dialog != null && dialog.isShowing()) {
            // Get the current budget amount
            long budgetAmount = DataHolder.getInstance().getPreferences(getContext()).getLong("budget", 0);

            // Refresh the historical performance data asynchronously
            loadHistoricalPerformanceAsync(dialog, selectedCategoryName, position == 99, budgetAmount);
        }
    }

    /**
     * Reapplies the monthly card with bills added, but only when a monthly budget is stored.
     */
    private void updateBudgetCalculations() {
        if (getContext() != null) {
            if (DataHolder.getInstance().getPreferences(getContext()).getLong("budget", 0) > 0) {
                int requestVersion = monthlyUiVersion.incrementAndGet();
                Context appContext = getContext().getApplicationContext();
                budgetExecutor.execute(() -> {
                    float[] budgetArray = adjustBudgetWithBills(Utils.isBudgetExceeded(appContext, DatabaseManager.getDataBaseManager(appContext)));
                    mainHandler.post(() -> {
                        if (!isAdded() || getContext() == null || requestVersion != monthlyUiVersion.get()) {
                            return;
                        }
                        refreshMonthlyProgressBarTtile(budgetArray);
                    });
                });
            }
        }
    }

    /**
     * Refreshes the open monthly sheet and the card with bills applied. Does nothing for category
     * sheets or when no sheet is showing.
     */
    private void updateBudgetCalculationsFromDialog(int position) {
        // If we're currently showing the dialog for monthly budget, refresh the dialog's calculations
        if (position == 99 && dialog != null && dialog.isShowing()) {
            int requestVersion = monthlyUiVersion.incrementAndGet();
            Context appContext = getContext().getApplicationContext();
            budgetExecutor.execute(() -> {
                float[] budget = adjustBudgetWithBills(Utils.isBudgetExceeded(appContext, DatabaseManager.getDataBaseManager(appContext)));
                mainHandler.post(() -> {
                    if (!isAdded() || getContext() == null || requestVersion != monthlyUiVersion.get()) {
                        return;
                    }
                    if (dialog == null || !dialog.isShowing()) {
                        return;
                    }
                    TextView budgetProgressTitle = (TextView) dialog.findViewById(R.id.budget_Progress_Title);
                    ProgressBar budgetProgressBar = (ProgressBar) dialog.findViewById(R.id.budget_progress_bar);
                    budgetProgressTitle.setText("Spent: " + Utils.getFormattedValue(getContext(), budget[0]) + " of " + Utils.getFormattedValue(getContext(), budget[1]));
                    budgetProgressBar.setProgress((int) budget[2]);

                    refreshMonthlyProgressBarTtile(budget);
                });
            });
        }
    }

    /**
     * The dot beside the monthly card shows whether bills are included.
     */
    private void updateBillsIndicator() {
        if (includeBillsInBudget) {
            bills_indicator_circle.setVisibility(View.VISIBLE);
        } else {
            bills_indicator_circle.setVisibility(View.GONE);
        }
    }

}
