/*
 * Builds the home dashboard and keeps it current. onCreateView binds the cards, wires their taps
 * and sets two RecyclerViews over the fragment's own recentTransactions and dueBills lists. The
 * refresh methods clear and refill those same lists in place rather than replacing them. Each
 * onResume reloads the spending, bills and recent cards synchronously from DatabaseManager, and
 * starts a budget load on a worker thread whose result is posted back to the main thread. Every
 * refresh ends in applyBlur, which joins the lock-prompt flag with the privacy-blur preference.
 * Taps copy a list into DataHolder before opening the matching overview screen.
 */
package com.dalsaro.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.AccountsActivity;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.adapter.AllExpensesAdapter;
import com.dalsaro.adapter.BillsAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * The dashboard HomeActivity shows first: this report month's spending and income (opens the
 * monthly charts), the monthly budget (opens the budget screen), accounts, the bills that need
 * attention and the latest transactions. Amounts stay blurred while the app lock is asking for
 * authentication, and with privacy blur on.
 */
public class HomeFragment extends Fragment implements OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {
    /**
     * Caps the recent card at five rows, taken after sorting newest first.
     */
    private static final int RECENT_ROWS = 5;

    /** Months covered by the chart screens opened from here, counted back from this one. */
    public int diffInMonth = 5;
    /**
     * Posts budget results from the worker thread back to the main thread, where views may be
     * touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These two lists are the ones given to the adapters, so they are cleared and refilled but
     * never reassigned.
     */
    private final ArrayList<Transaction> recentTransactions = new ArrayList<>();
    private final ArrayList<Bills> dueBills = new ArrayList<>();
    private AllExpensesAdapter recentAdapter;
    private BillsAdapter billsAdapter;
    private TextView monthTitleTV, spentTV, incomeTV, budgetStatusTV, recentEmptyTV, billsEmptyTV;
    private ProgressBar budgetProgress;
    /**
     * True while the app lock is asking for authentication; set in onCreateView and changed later
     * through pixelateAmountView.
     */
    private boolean pixelate;
    /** Only the newest budget load is shown. */
    private int budgetLoadGeneration;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        monthTitleTV = view.findViewById(R.id.home_month_title);
        spentTV = view.findViewById(R.id.home_spent_amount);
        incomeTV = view.findViewById(R.id.home_income_amount);
        budgetStatusTV = view.findViewById(R.id.home_budget_status);
        budgetProgress = view.findViewById(R.id.home_budget_progress);
        recentEmptyTV = view.findViewById(R.id.home_recent_empty);
        billsEmptyTV = view.findViewById(R.id.home_bills_empty);

        view.findViewById(R.id.home_spending_card).setOnClickListener(v -> openMonthlyCharts());
        view.findViewById(R.id.home_budget_card).setOnClickListener(v ->
                Utils.showBudgetFragment(requireContext().getApplicationContext(), requireActivity()));
        view.findViewById(R.id.home_accounts_card).setOnClickListener(v -> startActivity(new Intent(getActivity(), AccountsActivity.class)));
        view.findViewById(R.id.home_recent_view_all).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), TransactionListActivity.class).putExtra("isShowAllTransactions", true)));

        RecyclerView recentList = view.findViewById(R.id.home_recent_list);
        recentList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recentList.setNestedScrollingEnabled(false);
        recentAdapter = new AllExpensesAdapter(recentTransactions, requireActivity(), this, this);
        recentList.setAdapter(recentAdapter);

        RecyclerView billsList = view.findViewById(R.id.home_bills_list);
        billsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        billsList.setNestedScrollingEnabled(false);
        billsAdapter = new BillsAdapter(dueBills, requireActivity(), this, this);
        billsList.setAdapter(billsAdapter);

        // The lock prompt is raised right after this fragment is committed.
        pixelate = getActivity() instanceof HomeActivity && ((HomeActivity) getActivity()).isAuthInProgress();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).updateToolbarTitle(getString(R.string.home_title));
        }
        // The database cards load at once on the main thread; the budget card fills in later, when
        // its worker thread finishes.
        refreshHomeCardsFromExternalUpdate();
        refreshBudgetCardInBackground();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_home, menu);
        // The shared home menu is inflated, then only the items this screen wants are shown.
        menu.findItem(R.id.action_category_hub).setVisible(false);
        menu.findItem(R.id.action_bills_fragment).setVisible(false);
        menu.findItem(R.id.action_automated_tracking).setVisible(true);
        // The search item is an action view, so its taps do not reach onOptionsItemSelected.
        MenuItem search = menu.findItem(R.id.home_action_search);
        search.getActionView().findViewById(R.id.search_icon_image).setOnClickListener(v ->
                ((HomeActivity) requireActivity()).letsHaveSomeTransactions(R.id.searchfragmentContainer, new QuickSearchFragment(), "Quick Search Fragment"));
    }

    /** Reloads the spending card, the bills and the recent transactions from the database. */
    public void refreshHomeCardsFromExternalUpdate() {
        // spentTV is null until onCreateView runs, so a call from outside before the view exists,
        // or after the fragment is detached, does nothing.
        if (!isAdded() || spentTV == null) {
            return;
        }
        Context context = requireContext();
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
        // Index 0 is used as the month (named by Utils.getMonth) and index 1 as the year, for the
        // title and both sums.
        int[] monthYear = currentReportMonth(context);
        String currency = Utils.getConfiguredCurrency(context);
        monthTitleTV.setText(getString(R.string.home_spent_in, Utils.getMonth(monthYear[0]) + " " + monthYear[1]));
        spentTV.setText(formatAmount(databaseManager.fetchSumOfExpenseTable(context, monthYear[0], monthYear[1]), currency));
        incomeTV.setText(getString(R.string.home_income_in_month, formatAmount(databaseManager.fetchIncome(monthYear[0], monthYear[1]), currency)));

        dueBills.clear();
        dueBills.addAll(databaseManager.fetchDueOrOverDueBills());
        billsEmptyTV.setVisibility(dueBills.isEmpty() ? View.VISIBLE : View.GONE);

        // The database gives the newest rows of each table in separate blocks; they are merged by time.
        ArrayList<Transaction> recent = new ArrayList<>();
        databaseManager.fetchRecentTransactionList(context, recent, false);
        // Sorted by time, newest first, across all the merged blocks.
        Collections.sort(recent, (first, second) -> Long.compare(second.getTimeInMillis(), first.getTimeInMillis()));
        recentTransactions.clear();
        // subList takes at most RECENT_ROWS items: 12 fetched rows give 5, 3 give 3, and 0 leaves
        // the list empty and shows the empty text.
        recentTransactions.addAll(recent.subList(0, Math.min(RECENT_ROWS, recent.size())));
        recentEmptyTV.setVisibility(recentTransactions.isEmpty() ? View.VISIBLE : View.GONE);
        applyBlur();
    }

    /** Reads this month's budget use off the main thread and then updates the budget card. */
    public void refreshBudgetCardInBackground() {
        if (!isAdded()) {
            return;
        }
        // The application context goes to the worker so the thread holds no reference to the
        // activity.
        Context context = requireContext().getApplicationContext();
        // The counter is bumped on the main thread before the thread starts. If two resumes start
        // loads 1 and 2 and load 1 finishes last, showBudget sees 1 != 2 and drops it.
        int generation = ++budgetLoadGeneration;
        new Thread(() -> {
            float[] budget = Utils.isBudgetExceeded(context, DatabaseManager.getDataBaseManager(context));
            mainHandler.post(() -> showBudget(generation, budget));
        }).start();
    }

    // budget holds {spent, budget, percent used}.
    private void showBudget(int generation, float[] budget) {
        // Skips stale results, and results that arrive after the fragment is detached or before
        // its views exist.
        if (generation != budgetLoadGeneration || !isAdded() || budgetStatusTV == null) {
            return;
        }
        // A budget of zero or less counts as not set; the bar is hidden and a message is shown
        // instead.
        if (budget[1] <= 0) {
            budgetProgress.setVisibility(View.GONE);
            budgetStatusTV.setText(R.string.home_budget_not_set);
        } else {
            String currency = Utils.getConfiguredCurrency(requireContext());
            budgetProgress.setVisibility(View.VISIBLE);
            // The bar is clamped to 100 while the text keeps the real percentage. At 130 the bar
            // is full and red, at 85 it is orange, and below 80 it uses the normal drawable.
            budgetProgress.setProgress((int) Math.min(budget[2], 100));
            budgetProgress.setProgressDrawable(requireContext().getDrawable(budget[2] >= 100 ? R.drawable.budget_progress_bar_red
                    : budget[2] >= 80 ? R.drawable.budget_progress_bar_orange : R.drawable.budget_progress_bar));
            budgetStatusTV.setText(getString(R.string.home_budget_used, formatAmount(budget[0], currency),
                    formatAmount(budget[1], currency), (int) budget[2]));
        }
        applyBlur();
    }

    /** Blurs the amounts while the lock screen is up; privacy blur keeps them blurred after. */
    public void pixelateAmountView(boolean pixelateAmount) {
        pixelate = pixelateAmount;
        applyBlur();
    }

    private void applyBlur() {
        // Also called from pixelateAmountView, which may run before the view exists or after the
        // fragment loses its context.
        if (spentTV == null || getContext() == null) {
            return;
        }
        // Either source is enough to blur. Lifting the lock prompt clears only pixelate, so
        // privacy blur keeps the amounts hidden.
        boolean blur = pixelate || DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false);
        Utils.makeTextViewBlur(spentTV, blur);
        Utils.makeTextViewBlur(incomeTV, blur);
        Utils.makeTextViewBlur(budgetStatusTV, blur);
        recentAdapter.pixelateAmountView(blur);
        billsAdapter.pixelateAmountView(blur);
    }

    private String formatAmount(float amount, String currency) {
        // The currency symbol is prepended to the amount formatted for that currency.
        return Utils.getCurrencySymbol(currency) + Utils.getAmountFormatted(requireContext(), amount, currency);
    }

    private int[] currentReportMonth(Context context) {
        Calendar now = Calendar.getInstance();
        // Passes the current time, month and year, and returns what Utils.getUpdatedMonthYear
        // returns, so the month used follows that method's rules.
        return Utils.getUpdatedMonthYear(context, now.getTimeInMillis(), now.get(Calendar.MONTH), now.get(Calendar.YEAR));
    }

    private void openMonthlyCharts() {
        ((HomeActivity) requireActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, new ExpensesFragment(), "all_expenses_charts");
    }

    /** A tap on a recent transaction opens its details; on a bill, its status dialog or its details. */
    @Override
    public void onItemClicked(View view, int position) {
        // The cast assumes the fragment is hosted by HomeActivity, as its callers here expect.
        HomeActivity activity = (HomeActivity) requireActivity();
        // The clicked child's id tells which list, and which part of a row, was tapped; position
        // indexes into that list.
        if (view.getId() == R.id.bill_status) {
            Bills bill = dueBills.get(position);
            // The bill counts as settled in the dialog when its status is 3 or 5.
            BillStatusFragment.newInstance(bill.getId(), bill.getBillerName(), bill.getCurrency(), bill.getAmountDue(), bill.getAccount(),
                    bill.getBillStatus() == 3 || bill.getBillStatus() == 5, bill.getBillDueTimeInMillis(), -1, bill.getAccountType())
                    .show(activity.getSupportFragmentManager(), "billStatusDialog");
        } else if (view.getId() == R.id.biller_row_view_container) {
            // BillOverviewFragment pages through the list handed to DataHolder, in this order.
            DataHolder.getInstance().setBillsArrayList(new ArrayList<>(dueBills));
            activity.letsHaveSomeTransactions(R.id.fragmentContainer, BillOverviewFragment.newInstance(position), "biller fragment");
        } else {
            // A copy is handed over, so a later refresh of recentTransactions cannot change the
            // list the overview pages through; position indexes into this copy.
            DataHolder.getInstance().setTransactionArrayList(new ArrayList<>(recentTransactions));
            activity.letsHaveSomeTransactions(R.id.fragmentContainer, TransactionOverviewFragment.newInstance(position), "expense_over_view");
        }
    }

    /** A long press on a recent transaction shows its month-by-month trend. */
    @Override
    public void onItemLongClick(View view, int position) {
        // Drops long presses whose position is past the end of the list.
        if (position >= recentTransactions.size()) {
            return;
        }
        Transaction transaction = recentTransactions.get(position);
        String type = transaction.getType();
        String source;
        // The checks run in order, so the category "Cash In Hand" wins even on an income row. The
        // EXPENSE test is a case-sensitive substring match, while the others ignore case. Anything
        // unmatched counts as a transfer.
        if ("Cash In Hand".equalsIgnoreCase(transaction.getCategory())) {
            source = "Cash In Hand";
        } else if ("INCOME".equalsIgnoreCase(type)) {
            source = "INCOME";
        } else if (type.contains("EXPENSE") || type.equalsIgnoreCase("CASHBACK") || type.equalsIgnoreCase("REFUND")) {
            source = "EXPENSE";
        } else {
            source = "TRANSFER";
        }
        // The trend covers diffInMonth months, 5 unless changed.
        TransactionLineChartFragment.newInstance(transaction.getNote(), source, transaction.getCategory(), diffInMonth)
                .show(requireActivity().getSupportFragmentManager(), "transactionLineChartDialog");
    }
}
