/*
 * Shows the expense list for one month, for all time, or for a filtered date range, with a total
 * above it and a bulk-selection mode. updateAdapter does most of the work. It reads the filter
 * state from TransactionListActivity and queries the Transaction and CashInFlow tables through
 * ORMLite. It then merges the two results, reorders cashback and refund rows, and sorts by the
 * current sortOrder. Finally it copies the rows into the adapter's two lists and writes the total
 * header. The bulk selection lives in the activity's expenseTrxnArray and cihTrxnArray, which the
 * click handlers change; refreshAdapter rebuilds the selected count and sum from them.
 * seenTrxnFlag connects a displayed refresh to updateUnseenFlagInDB.
 */
package com.dalsaro.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.AddExpenseActivity;
import com.dalsaro.activities.TransactionListActivity;
import com.dalsaro.adapter.AllExpensesAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * This fragment is both the click callback and the long-click callback for AllExpensesAdapter,
 * because the constructor receives the fragment twice. The methods that read filters, selections
 * or flags cast getActivity() to TransactionListActivity and use its public fields directly. They
 * therefore work only while the fragment is attached to that activity.
 */
public class ExpensesListFragment extends Fragment implements OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {

    /**
     * The period on show. onCreate sets it from the arguments, and each updateAdapter call
     * overwrites it with the values passed in.
     */
    private int month,year;
    private TextView allTransactionsTotalTV,bulkCountTV,howItWorksTV;
    private RecyclerView mRecyclerView;
    private AllExpensesAdapter mAdapter;
    private CheckBox bulkCheckbox;
    /**
     * Rows for the current load. onCreateView creates it and updateAdapter fills it. Sorting works
     * on this list, and the result is then copied into the adapter's lists, so changing it alone
     * does not change the screen.
     */
    public ArrayList<Transaction> transactionArrayList;
    /**
     * The sort order to apply after each reload. sortArrayList sets it, so a chosen order survives
     * later calls to updateAdapter.
     */
    private SortOrder sortOrder;
    /**
     * Picks the number formatter. "INR" uses Utils.getFormattedValue, and any other currency uses
     * Utils.getAmountFormatted with the code. onCreate replaces the default with the configured
     * currency.
     */
    private String defCurrency = "INR";
    private boolean isShowAllTransactions = false;
    /**
     * Count of unseen rows in both tables. refreshAdapter, updateAdapter and getUnseenCount
     * recompute it.
     */
    private long unseenTransactionCount = 0;
    /**
     * Set to true whenever the adapter is notified with fresh rows. updateUnseenFlagInDB acts only
     * while it is true and then clears it, so the rows are marked seen only after a list has
     * actually been shown.
     */
    public boolean seenTrxnFlag = false;
    /**
     * The starting value 70 works as a marker. The scroll listener fetches the activity's value
     * only while the field still equals 70.
     */
    private int FABHeight=70;
    private RelativeLayout noTransactionRelLay, noTransactionRelLayCurrency;
    /**
     * Whether to blur the total. onResume reads it from the "privacyBlurEnabled" preference each
     * time the fragment resumes.
     */
    private boolean pixelateAmount = false;

    /**
     * A static accessor that takes the instance. The scroll listener uses it to read FABHeight.
     */
    public static int getFABHeight2(ExpensesListFragment obj){
        return obj.FABHeight;
    }

    /**
     * The counterpart setter. The scroll listener stores the activity's height through it.
     */
    public static void setFABHeight(ExpensesListFragment obj, int inputHeight){
        obj.FABHeight = inputHeight;
    }

    /**
     * As the name suggests it update the selected list of extra in bulk selection mode.
     */
    private void bulkModeUpdateSelectedList(int pos) {
        // Membership is found by a linear scan of the list that matches the row's category,
        // comparing ids as ints. For example, if the row's id is 42 and 42 is already in
        // expenseTrxnArray, it is removed, and a second tap adds it back.
        boolean transactionFound = false;
        // "Cash In Hand" rows, compared without regard to case, are tracked in cihTrxnArray and
        // all other rows in expenseTrxnArray. The two lists are kept apart so that an id from one
        // table does not match a row from the other.
        if (!mAdapter.transactionArrayList.get(pos).getCategory().equalsIgnoreCase("Cash In Hand")) {
            for (Integer elem : ((TransactionListActivity) getActivity()).expenseTrxnArray) {
                if (elem == mAdapter.transactionArrayList.get(pos).getId()) {
                    transactionFound = true;
                    break;
                }
            }
        } else {
            for (Integer elem : ((TransactionListActivity) getActivity()).cihTrxnArray) {
                if (elem == mAdapter.transactionArrayList.get(pos).getId()) {
                    transactionFound = true;
                    break;
                }
            }
        }
        // The cast to Integer makes List.remove take its remove(Object) form, which removes the id
        // by value. With a plain int it would remove by index.
        if (transactionFound) {
            if (!mAdapter.transactionArrayList.get(pos).getCategory().equalsIgnoreCase("Cash In Hand")) {
                ((TransactionListActivity) getActivity()).expenseTrxnArray.remove((Integer)mAdapter.transactionArrayList.get(pos).getId());
            } else {
                ((TransactionListActivity) getActivity()).cihTrxnArray.remove((Integer)mAdapter.transactionArrayList.get(pos).getId());
            }

        } else {
            if (!mAdapter.transactionArrayList.get(pos).getCategory().equalsIgnoreCase("Cash In Hand")) {
                ((TransactionListActivity) getActivity()).expenseTrxnArray.add(mAdapter.transactionArrayList.get(pos).getId());
            } else {
                ((TransactionListActivity) getActivity()).cihTrxnArray.add(mAdapter.transactionArrayList.get(pos).getId());
            }
        }
    }

    /**
     * Loads cash inflows and converts them to Transaction objects so they can share the list with
     * expenses. There are three query shapes. With no bank filter and no all-time flag, rows come
     * from the time window. With the all-time flag, every row qualifies. With a bank filter, the
     * window applies together with a bank match. Unless the bank filter is used, rows dated after
     * the current time are left out.
     */
    private List<Transaction> fetchCashInFlowFromDB(long fromTime, long toTime, boolean showAllTrans, List<String> selectedBanks, List<String> selectedAccounts) {
        List<Transaction> resultList = new ArrayList<>();
        // The current time, used as an upper bound so that rows dated in the future do not appear.
        Calendar calendar = Calendar.getInstance();
        try {
            List<CashInFlow> cashInFlowList;
            Dao<CashInFlow, Integer> cashInFlowDao = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getCashInFlowDao();
            QueryBuilder<CashInFlow, Integer> queryBuilder = cashInFlowDao.queryBuilder();
            // A null or empty bank list means no bank filter. In that case selectedAccounts is
            // never read.
            if (selectedBanks == null || selectedBanks.size() == 0) {
                if (!showAllTrans) {
                    // Both the window and the time cap apply. The "Unknown Income" and "Cash
                    // Transfer" types are excluded, and only rows with fo equal to false qualify.
                    queryBuilder.where().between("time_in_millis",fromTime,toTime)
                            .and().ne("type","Unknown Income").and().ne("type", "Cash Transfer").and().eq("fo",false)
                            .and().le("time_in_millis",calendar.getTimeInMillis());
                } else {
                    // In all-time mode fromTime and toTime are ignored. Callers pass 0 for both.
                    queryBuilder.where().ne("type","Unknown Income").and().ne("type", "Cash Transfer")
                            .and().eq("fo",false).and().le("time_in_millis",calendar.getTimeInMillis());
                }
                cashInFlowList = queryBuilder.query();

            } else {
                // The bank-filtered query has no upper bound at the current time, so future-dated
                // rows inside the window can be returned here.
                queryBuilder.where().between("time_in_millis",fromTime,toTime)
                        .and().in("bank_name",selectedBanks).and().ne("type", "Cash Transfer").and()
                        .eq("fo",false).and().ne("type","Unknown Income");
                List<CashInFlow> tempCashInFlowList = queryBuilder.query();
                // Banks and accounts are matched by position, so selectedAccounts must be at least
                // as long as selectedBanks. For example, with banks ["BankA","BankB"] and accounts
                // ["111","222"], a BankB row on account 111 is dropped, because index 1 requires
                // account 222.
                int count = selectedBanks.size();
                cashInFlowList = new ArrayList<>();
                for (CashInFlow cashInFlow : tempCashInFlowList) {
                    for(int i=0;i<count;i++){
                        if (selectedBanks.get(i).equalsIgnoreCase(cashInFlow.getBankName()) && selectedAccounts.get(i).equalsIgnoreCase(cashInFlow.getAccount())) {
                            cashInFlowList.add(cashInFlow);
                            break;
                        }
                    }
                }
                return Utils.convertCIHListToTransactions(cashInFlowList);
            }
            return Utils.convertCIHListToTransactions(cashInFlowList);
        } catch (SQLException e) {
            // A failed query is logged and the empty resultList is returned, so the screen shows
            // no inflows instead of crashing.
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * The expense counterpart of fetchCashInFlowFromDB, with the same three query shapes. It adds
     * no type exclusions. While the activity's checkBoxReimburseFlag is set, each shape also
     * requires reim to be non-zero, so only reimbursable rows are listed.
     */
    private List<Transaction> fetchTransactionFromDB(long fromTime, long toTime, boolean showAllTrans, List<String> selectedBanks, List<String> selectedAccounts){
        List<Transaction> resultList = new ArrayList<>();
        try {
            Dao<Transaction, Integer> transactionDao = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransactionDao();
            QueryBuilder<Transaction, Integer> queryBuilder = transactionDao.queryBuilder();
            Calendar calendar = Calendar.getInstance();

            if (selectedBanks == null || selectedBanks.size()==0) {
                if(!showAllTrans) {
                    // The reimbursement filter comes from the activity's live flag, not from a
                    // parameter. Toggling it and reloading changes what this method returns.
                    if(((TransactionListActivity) getActivity()).checkBoxReimburseFlag){
                        queryBuilder.where().between("time_in_millis", fromTime, toTime)
                                .and().le("time_in_millis",calendar.getTimeInMillis()).and().eq("fo",false).and().ne("reim", 0);
                    }else{
                        queryBuilder.where().between("time_in_millis", fromTime, toTime).and().eq("fo",false)
                                .and().le("time_in_millis",calendar.getTimeInMillis());
                    }
                    resultList = queryBuilder.query();
                }else{
                    // All-time mode: the time window is ignored, but future-dated rows are still
                    // excluded.
                    if(((TransactionListActivity) getActivity()).checkBoxReimburseFlag){
                        queryBuilder.where().le("time_in_millis",calendar.getTimeInMillis()).and().eq("fo",false).and().ne("reim", 0);
                    }else{
                        queryBuilder.where().le("time_in_millis",calendar.getTimeInMillis()).and().eq("fo",false);
                    }
                    resultList = queryBuilder.query();
                }
            } else {
                // As with cash inflows, the bank-filtered query does not cap rows at the current
                // time.
                if(((TransactionListActivity) getActivity()).checkBoxReimburseFlag){
                    queryBuilder.where().between("time_in_millis", fromTime, toTime).and()
                            .in("bank_name",selectedBanks).and().eq("fo",false).and().ne("reim", 0);
                }else{
                    queryBuilder.where().between("time_in_millis", fromTime, toTime).and()
                            .eq("fo",false).and().in("bank_name",selectedBanks);
                }
                List<Transaction> tempTransactionList = queryBuilder.query();

                // The query returns every row whose bank is in the list, and this loop keeps only
                // rows whose bank and account match the same index in both lists.
                int count = selectedBanks.size();
                for (Transaction trxn : tempTransactionList) {
                    for(int i=0;i<count;i++){
                        if (selectedBanks.get(i).equalsIgnoreCase(trxn.getBankName()) && selectedAccounts.get(i).equalsIgnoreCase(trxn.getAccount())) {
                            resultList.add(trxn);
                            break;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // On failure any rows gathered so far stay in resultList and are returned.
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * month, year and the all-time flag are read back in onCreate. diffInMonth is read only by
     * displayMerchantLineTrend, which falls back to 5 when it is missing.
     */
    public static ExpensesListFragment newInstance(int month,int year, boolean showAllTransactions, int diffInMonth) {
        ExpensesListFragment fragment = new ExpensesListFragment();
        Bundle b = new Bundle();
        b.putInt("month",month);
        b.putInt("year",year);
        b.putInt("diffInMonth",diffInMonth);
        b.putBoolean("isShowAllTransactions",showAllTransactions);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The orders sortArrayList can apply. The newest-first order is done by a Utils helper; the
     * other three are done by methods in this class.
     */
    public enum SortOrder {
        DATE_NEWEST_FIRST,
        DATE_OLDEST_FIRST,
        AMOUNT_HIGHEST_FIRST,
        AMOUNT_LOWEST_FIRST
    }


    /**
     * Opens the overview for the row whose id equals the activity's idForDetailView. Only rows
     * whose category is not "Cash In Hand" can match; a cash row with the same id is skipped and
     * the search goes on. If the matched row has a mapped transaction id other than -1, the loop
     * stops without opening anything. Any exception is logged and ignored.
     */
    private void showDetailViewForTransaction() {
        try {
            for (int position = 0; position < transactionArrayList.size(); position++) {
                Transaction transaction = transactionArrayList.get(position);
                if (transaction.getId() == ((TransactionListActivity)getActivity()).idForDetailView) {
                    if (!transaction.getCategory().equalsIgnoreCase("Cash In Hand")) {
                        if (transaction.getMappedTrxnID() != -1){
                            break;
                        }
                        // The overview receives a position, so the same list must be published to
                        // DataHolder before the overview is opened.
                        DataHolder.getInstance().setTransactionArrayList(transactionArrayList);
                        ((TransactionListActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, TransactionOverviewFragment.newInstance(position), "expense_over_view");
                        ((TransactionListActivity)getActivity()).hideAppBar();
                        break;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The comparator returns 1 when the first row has the smaller absolute amount, which puts
     * larger amounts first whatever their sign. For example, rows of -500 and 200 sort as -500,
     * then 200. Collections.sort is stable, so rows with equal amounts keep their previous order.
     */
    private void sortListAccordingToHighestAmountFirst(){
        if(transactionArrayList != null && transactionArrayList.size()>1) {
            Collections.sort(transactionArrayList, new Comparator<Transaction>() {
                public int compare(Transaction t1, Transaction t2) {
                    if (Math.abs(t1.getCurrencyNeutralAmount()) == Math.abs(t2.getCurrencyNeutralAmount()))
                        return 0;
                    return Math.abs(t1.getCurrencyNeutralAmount()) < Math.abs(t2.getCurrencyNeutralAmount()) ? 1 : -1;
                }
            });
        }
    }

    /**
     * The mirror of the highest-first order. For example, rows of 300 and -100 sort as -100, then
     * 300, because |−100| is the smaller value.
     */
    private void sortListAccordingToLowestAmountFirst(){
        if(transactionArrayList != null && transactionArrayList.size()>1) {
            Collections.sort(transactionArrayList, new Comparator<Transaction>() {
                public int compare(Transaction t1, Transaction t2) {
                    if (Math.abs(t1.getCurrencyNeutralAmount()) == Math.abs(t2.getCurrencyNeutralAmount()))
                        return 0;
                    return Math.abs(t1.getCurrencyNeutralAmount()) > Math.abs(t2.getCurrencyNeutralAmount()) ? 1 : -1;
                }
            });
        }
    }

    /**
     * Ascending by time_in_millis. Lists of zero or one row are left as they are.
     */
    private void sortListAccordingToOldestDateFirst(){
        if(transactionArrayList != null && transactionArrayList.size()>1) {
            Collections.sort(transactionArrayList, new Comparator<Transaction>() {
                public int compare(Transaction t1, Transaction t2) {
                    if (t1.getTimeInMillis() == t2.getTimeInMillis())
                        return 0;
                    return t1.getTimeInMillis() > t2.getTimeInMillis() ? 1 : -1;
                }
            });
        }
    }


    /**
     * Passes the shown month and year so that the add screen can start in the same period.
     */
    public void FABClicked() {
        Intent addExpense = new Intent(getActivity(), AddExpenseActivity.class);
        addExpense.putExtra("month",month);
        addExpense.putExtra("year",year);
        startActivity(addExpense);
    }

    /**
     * Uses the first selected id. The expense list is checked first, and cihTrxnArray only when
     * expenseTrxnArray is empty. Each id must also match a row of the right category, because the
     * two tables can share ids. Nothing is shown if no row matches or if the row's amount is not
     * above 0.
     */
    public void displayMerchantLineTrend() {
        int selectedPos = -1;
        TransactionLineChartFragment transactionLineChartFragment = null;
        if(((TransactionListActivity) getActivity()).expenseTrxnArray.size()>0){
            for(int i = 0; i < transactionArrayList.size();i++){
                if(((TransactionListActivity) getActivity()).expenseTrxnArray.get(0) == transactionArrayList.get(i).getId() && !transactionArrayList.get(i).getCategory().equalsIgnoreCase("Cash In Hand")){
                    selectedPos = i;
                    break;
                }
            }
        }else if(((TransactionListActivity) getActivity()).cihTrxnArray.size()>0){
            for(int i = 0; i < transactionArrayList.size();i++){
                if(((TransactionListActivity) getActivity()).cihTrxnArray.get(0) == transactionArrayList.get(i).getId() && transactionArrayList.get(i).getCategory().equalsIgnoreCase("Cash In Hand")){
                    selectedPos = i;
                    break;
                }
            }
        }
        // The row's note is passed as the merchant. The chart type is "EXPENSE" or "Cash In Hand",
        // taken from the row's category.
        if(selectedPos>=0 && transactionArrayList.get(selectedPos).getAmount()>0) {
            String merchant = transactionArrayList.get(selectedPos).getNote();
            if(!transactionArrayList.get(selectedPos).getCategory().equalsIgnoreCase("Cash In Hand"))
                transactionLineChartFragment = TransactionLineChartFragment.newInstance(merchant,"EXPENSE",transactionArrayList.get(selectedPos).getCategory(),getArguments().getInt("diffInMonth",5));
            else
                transactionLineChartFragment = TransactionLineChartFragment.newInstance(merchant,"Cash In Hand",transactionArrayList.get(selectedPos).getCategory(),getArguments().getInt("diffInMonth",5));
            transactionLineChartFragment.show(getActivity().getSupportFragmentManager(), "transactionLineChartDialog");
        }
    }

    /**
     * Adds the unseen counts of both tables for the given month and year, excluding the all-time
     * scope, and also stores the result in unseenTransactionCount.
     */
    public long getUnseenCount(int month, int year) {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getActivity());
        unseenTransactionCount = databaseManager.fetchUnSeenTransactionCount(month,year, false);
        unseenTransactionCount = unseenTransactionCount + databaseManager.fetchUnSeenCashInFlowCount(month,year, false);
        return unseenTransactionCount;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // onActivityCreated runs before onResume, so this fragment's own onResume finds
        // firstTimeOpen false and loads its data.
        super.onActivityCreated(savedInstanceState);
        ((TransactionListActivity)getActivity()).firstTimeOpen = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Every new instance starts newest first; nothing here restores an earlier choice from
        // savedInstanceState.
        sortOrder = SortOrder.DATE_NEWEST_FIRST;
        super.onCreate(savedInstanceState);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // getArguments() must not be null, which newInstance guarantees. When a key is missing,
        // the default comes from Calendar, whose MONTH field is zero-based.
        month = getArguments().getInt("month",calendar.get(Calendar.MONTH));
        year = getArguments().getInt("year", calendar.get(Calendar.YEAR));
        isShowAllTransactions = getArguments().getBoolean("isShowAllTransactions",false);
        // Replaces the "INR" default with the configured currency before any total is formatted.
        defCurrency = Utils.getConfiguredCurrency(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; the fragment manager
        // attaches the returned view.
        final View view = inflater.inflate(R.layout.expenses_list_fragment, container, false);

        // Registers the fragment for menu callbacks. onOptionsItemSelected returns false, so item
        // handling stays with the activity.
        setHasOptionsMenu(true);

        mRecyclerView = view.findViewById(R.id.all_expense_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        // A new empty list is made for every view. An adapter kept from an earlier view is not
        // given this list; later loads reach it by copying into its filteredArrayList and
        // transactionArrayList.
        transactionArrayList = new ArrayList<>();
        if (mAdapter == null) {
            mAdapter = new AllExpensesAdapter(transactionArrayList, getActivity(), ExpensesListFragment.this, this);
        }
        mRecyclerView.setAdapter(mAdapter);
        bulkCheckbox = view.findViewById(R.id.bulkChkbox);
        bulkCountTV = view.findViewById(R.id.bulkCountTV);
        // Checking the box selects every row in transactionArrayList, split by category into the
        // two id lists, and tells the activity to stay in bulk mode. Unchecking empties both lists
        // but does not leave bulk mode. Either way, refreshAdapter updates the count and the sum.
        bulkCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((TransactionListActivity) getActivity()).expenseTrxnArray.clear();
                    ((TransactionListActivity) getActivity()).cihTrxnArray.clear();
                    for (Transaction transaction : transactionArrayList) {
                        if (!transaction.getCategory().equalsIgnoreCase("Cash In Hand")) {
                            ((TransactionListActivity) getActivity()).expenseTrxnArray.add(transaction.getId());
                        } else {
                            ((TransactionListActivity) getActivity()).cihTrxnArray.add(transaction.getId());
                        }
                    }
                    ((TransactionListActivity) getActivity()).updateBulkMode(isChecked);
                } else {
                    ((TransactionListActivity) getActivity()).expenseTrxnArray.clear();
                    ((TransactionListActivity) getActivity()).cihTrxnArray.clear();
                }
                refreshAdapter();
            }
        });

        // Holds the period total, or "Total" plus the filtered amount after a search. The bulk
        // count replaces it while rows are selected.
        allTransactionsTotalTV = view.findViewById(R.id.allTransactionsTotalTV);
        howItWorksTV = view.findViewById(R.id.how_it_works_tv);
        howItWorksTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showHowItWorksDialog(getActivity());
            }
        });
        // The help link shows only for users who are not subscribed. refreshAdapter and
        // updateAdapter apply the same rule when they show the header again.
        if (!Utils.isUserSubscribed(getContext())) {
            howItWorksTV.setVisibility(View.VISIBLE);
        } else {
            howItWorksTV.setVisibility(View.GONE);
        }

        noTransactionRelLay = view.findViewById(R.id.no_transaction_rellay);
        noTransactionRelLayCurrency = view.findViewById(R.id.noDataAvailableRelLayCurrency);

        // On the first scroll-state change while FABHeight is still 70, the activity's FAB height
        // is fetched and applied as bottom padding. After that the check no longer passes, unless
        // the activity itself returns 70.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView mRecyclerView, int newState) {
                super.onScrollStateChanged(mRecyclerView, newState);
                if (getFABHeight2(ExpensesListFragment.this) == 70) {
                    setFABHeight(ExpensesListFragment.this,((TransactionListActivity) getActivity()).getFABHeight());
                    mRecyclerView.setPadding(mRecyclerView.getPaddingStart(), mRecyclerView.getPaddingTop(), mRecyclerView.getPaddingEnd(), getFABHeight2(ExpensesListFragment.this));
                }
            }
        });

        ((TransactionListActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The returned view is not yet filled with data; onResume or an explicit updateAdapter
        // call loads it.
        return view;
    }

    @Override
    public void onDestroy() {
        // Only forwards to the superclass.
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume unless the activity still marks a first open. This keeps the
        // list in step with changes made in AddExpenseActivity or the overview.
        if(!((TransactionListActivity) getActivity()).firstTimeOpen)
            updateAdapter(month, year, isShowAllTransactions);

        // Read on every resume, so a privacy setting changed elsewhere takes effect when the user
        // comes back.
        pixelateAmount = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false);
        Utils.makeTextViewBlur(allTransactionsTotalTV, pixelateAmount);
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the DataHolder singleton is gone, the app is restarted through Utils with the tag
        // shown, before onResume reaches DataHolder.
        if(DataHolder.getInstance() == null){
            Utils.restartApp(getActivity(), "19");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Redraws the current rows when the fragment pauses; it loads no new data.
        if ((mAdapter != null))
            mAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false lets the normal menu handling continue elsewhere.
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Adds nothing to the superclass behaviour.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemClicked(View view, int position) {
        // Only taps on the row container are handled; taps on any other view id are ignored.
        switch (view.getId()) {
            case R.id.all_expense_view_container:
                SharedPreferences userPrefs = DataHolder.getInstance().getPreferences(getActivity());
                // The counter goes 0 to 1 on the first tap, which then acts as a normal tap. On
                // the second tap it goes 1 to 2 and the tap becomes a long press. From 2 on it is
                // never written again.
                int longPressDone = userPrefs.getInt("longPressDone", 0);
                // Only the first two clicks are counted; the second one is handled as a long press.
                if (longPressDone < 2) {
                    DataHolder.getInstance().getPreferences(getActivity()).edit().putInt("longPressDone", longPressDone + 1).apply();
                    if (longPressDone == 1) {
                        onItemLongClick(view, position);
                        break;
                    }
                }
                // An owner id of 1 marks this tab as the owner of bulk mode, as set in
                // onItemLongClick. A selection started in another tab blocks taps here.
                if(((TransactionListActivity) getActivity()).getBulkMode() && ((TransactionListActivity) getActivity()).getBulkOwnedBy()!=1){
                    Utils.showToastLong(getContext(),"In bulk selection mode, you can select transactions from one tab only");
                }else {
                    if (!((TransactionListActivity) getActivity()).getBulkMode()) {
                        // The position is an adapter position, so the adapter's own list is handed
                        // to the overview rather than the fragment's list.
                        DataHolder.getInstance().setTransactionArrayList(mAdapter.transactionArrayList);
                        ((TransactionListActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, TransactionOverviewFragment.newInstance(position), "expense_over_view");
                        // Closes the soft keyboard, for example one left open by a search field,
                        // before the overview covers the list.
                        View inputManagerView = getActivity().getCurrentFocus();
                        if (inputManagerView != null) {
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(inputManagerView.getWindowToken(), 0);
                        }
                        // Hiding the app bar when displaying the transaction overview.
                        ((TransactionListActivity)getActivity()).hideAppBar();
                    } else {
                        // In bulk mode a tap toggles the row's selection, and refreshAdapter
                        // redraws the count and sum.
                        bulkModeUpdateSelectedList(position);
                        refreshAdapter();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Uses the same one-tab rule as onItemClicked.
        if(((TransactionListActivity) getActivity()).getBulkMode() && ((TransactionListActivity) getActivity()).getBulkOwnedBy()!=1){
            Utils.showToastLong(getContext(),"In bulk selection mode, you can select transactions from one tab only");
        }else {
            // Toggles the row first, so the first long press selects it before bulk mode starts.
            bulkModeUpdateSelectedList(position);
            if (!((TransactionListActivity) getActivity()).getBulkMode()) {
                // Hide the total and show the bulk selection count and checkbox.
                if (bulkCountTV.getVisibility() != View.VISIBLE) {
                    bulkCountTV.setVisibility(View.VISIBLE);
                    // The count is written as "1" directly, because the long press that starts
                    // bulk mode has just selected exactly one row.
                    bulkCountTV.setText("1");
                    bulkCheckbox.setVisibility(View.VISIBLE);
                    allTransactionsTotalTV.setVisibility(View.GONE);
                    howItWorksTV.setVisibility(View.GONE);
                }
                ((TransactionListActivity) getActivity()).setBulkMode(true, 1);
            } else {
                // Already in bulk mode: only the count and sum need refreshing.
                refreshAdapter();
            }
        }
    }

    /**
     * Sums the selected rows that are present in transactionArrayList; selected ids with no row in
     * the current list are ignored. A row counts only if its reimbursable value is 0 and it is not
     * cancelled. Each collected id is then looked up in the Transaction table through
     * mapped_trxn_id, and the mapped rows are added by the same rule. For example, if selected row
     * 10 has amount 500 and one row mapped to 10 has amount -50, the total is 450.
     */
    public float performSummationForSelectedTransactions() {
        float total = 0;
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getContext());
        if(transactionArrayList != null && !transactionArrayList.isEmpty()) {
            // Transactions mapped to a selected transaction through mapped_trxn_id
            // are added to the total as well.
            HashSet<Integer> selectedExpTransactions = new HashSet();
            // The ids of both kinds go into a single set, so each id is looked up once however
            // many times it occurs.
            for (Transaction transaction : transactionArrayList) {
                boolean isSelected = false;
                if (!transaction.getCategory().equalsIgnoreCase("Cash In Hand")) {
                    for (Integer selectedTransaction : ((TransactionListActivity) getActivity()).expenseTrxnArray) {
                        if (selectedTransaction == transaction.getId()) {
                            selectedExpTransactions.add(selectedTransaction);
                            isSelected = true;
                            break;
                        }
                    }
                } else {
                    for (Integer selectedCIH : ((TransactionListActivity) getActivity()).cihTrxnArray) {
                        if (selectedCIH == transaction.getId()) {
                            selectedExpTransactions.add(selectedCIH);
                            isSelected = true;
                            break;
                        }
                    }
                }
                // A selected row that is reimbursable or cancelled still feeds the mapped-row
                // lookup but adds nothing itself.
                if (isSelected && transaction.getReimbursable() == 0 && !transaction.isCancelled()) {
                    total += transaction.getCurrencyNeutralAmount();
                }
            }
            if (!selectedExpTransactions.isEmpty()) {
                try {
                    // One query runs per selected id, so selecting many rows costs as many
                    // database queries.
                    for (Integer expTrxn : selectedExpTransactions) {
                        Dao<Transaction, Integer> transactionDao;
                        QueryBuilder<Transaction, Integer> queryBuilder;
                        Where<Transaction, Integer> where;
                        List<Transaction> mappedTransactions;
                        transactionDao = databaseManager.getDatabaseHelper().getTransactionDao();
                        queryBuilder = transactionDao.queryBuilder();
                        where = queryBuilder.where();
                        where.eq("mapped_trxn_id", expTrxn);
                        mappedTransactions = queryBuilder.query();
                        for (Transaction trxn : mappedTransactions) {
                            if (trxn.getReimbursable() == 0 && !trxn.isCancelled())
                                total += trxn.getCurrencyNeutralAmount();
                        }
                    }
                } catch (SQLException e) {
                    // If a query fails, the partial total gathered up to that point is returned.
                    e.printStackTrace();
                }
            }
        }
        return total;
    }

    /**
     * Redraws the header and the rows for the current selection state without reloading from the
     * database. When this tab owns bulk mode, it shows the combined size of both id lists and the
     * summed amount. Otherwise it restores the plain total header. Any failure in the header part
     * is swallowed so that the adapter is still notified.
     */
    public void refreshAdapter() {
        try {
            if (((TransactionListActivity) getActivity()).getBulkMode() && ((TransactionListActivity) getActivity()).getBulkOwnedBy() == 1) {
                bulkCheckbox.setVisibility(View.VISIBLE);
                bulkCountTV.setVisibility(View.VISIBLE);
                // For example, two selected expenses and one selected cash row give "3 selected",
                // followed by the currency symbol and the formatted sum.
                int count = (((TransactionListActivity) getActivity()).expenseTrxnArray.size() + ((TransactionListActivity) getActivity()).cihTrxnArray.size());
                if (count > 0) {
                    float total = performSummationForSelectedTransactions();
                    String text = defCurrency.equalsIgnoreCase("INR") ? (count + " selected " + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), total)) : (count + " selected " + Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), total, defCurrency));
                    bulkCountTV.setText(text);
                    allTransactionsTotalTV.setVisibility(View.GONE);
                }else{
                    // With zero rows selected while bulk mode is still on, the count text is
                    // cleared and the period total shows again.
                    bulkCountTV.setText("");
                    allTransactionsTotalTV.setVisibility(View.VISIBLE);
                }
                howItWorksTV.setVisibility(View.GONE);

                ((TransactionListActivity)getActivity()).updateMerchantLineTrendIconStatus();
            } else {
                bulkCountTV.setText("");
                bulkCheckbox.setVisibility(View.GONE);
                bulkCountTV.setVisibility(View.GONE);
                allTransactionsTotalTV.setVisibility(View.VISIBLE);
                // Visibility is only ever set to visible here; subscribed users keep whatever
                // visibility the link already had.
                if (!Utils.isUserSubscribed(getContext())) {
                    howItWorksTV.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e){
        }
        if (mAdapter != null) {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getActivity());
            unseenTransactionCount = 0;
            // The scope of the unseen count follows the all-time flag, matching the rows that
            // updateAdapter loaded.
            if (isShowAllTransactions) {
                unseenTransactionCount = databaseManager.fetchUnSeenTransactionCount(month, year, true);
                unseenTransactionCount = unseenTransactionCount + databaseManager.fetchUnSeenCashInFlowCount(month, year, true);
            } else {
                unseenTransactionCount = databaseManager.fetchUnSeenTransactionCount(month, year, false);
                unseenTransactionCount = unseenTransactionCount + databaseManager.fetchUnSeenCashInFlowCount(month, year, false);
            }
            // Marks that a list has been shown, so updateUnseenFlagInDB may now write the seen
            // flags.
            seenTrxnFlag = true;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Filters the adapter by the text and shows the total it returns. A failed filter leaves the
     * total at 0, and a negative result is also shown as 0. A positive notification total from the
     * activity replaces the filtered total and turns the text red. In reimbursement mode the label
     * reads "TOTAL REIMBURSEMENTS", otherwise "Total".
     */
    public void search(String newText) {
        float total = 0.0F;
        try{
            total = mAdapter.filter(newText);
        } catch(Exception e){
        }
        if(total < 0.0F)
            total = 0.0F;
        try {
            if (((TransactionListActivity) getActivity()).isExpenseNotification && ((TransactionListActivity) getActivity()).notificationTotal > 0) {
                total = ((TransactionListActivity) getActivity()).notificationTotal;
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
            } else
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(getContext(), R.color.transaction_text_color));
            String title = (((TransactionListActivity) getActivity()).checkBoxReimburseFlag ?
                    ("TOTAL REIMBURSEMENTS" + "  " + Utils.getCurrencySymbol(defCurrency) + (defCurrency.equalsIgnoreCase("INR") ? Utils.getFormattedValue(getContext(), total) : Utils.getAmountFormatted(getContext(), total, defCurrency))) :
                    ("Total" + " " + Utils.getCurrencySymbol(defCurrency) + (defCurrency.equalsIgnoreCase("INR") ? Utils.getFormattedValue(getContext(), total) : Utils.getAmountFormatted(getContext(), total, defCurrency))));

            allTransactionsTotalTV.setText(title);
        } catch (Exception e) {
            // A failure while building the header is reported through UpdateServerFlags with the
            // exception message instead of being thrown.
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(),null);
            updateServerFlags.prepareApiRequest("EXCEPTION ELF search: "+e.getMessage());
        }
    }

    /**
     * The codes map as 0 highest amount, 1 lowest amount, 2 newest date and 3 oldest date. Any
     * other code keeps the current order and the stored sortOrder but still refreshes the adapter.
     * The chosen order is stored before the adapter check, so it is not lost when the view is
     * missing.
     */
    public void sortArrayList(int filterOptionType){
        switch (filterOptionType){
            case 1 :
                sortOrder = SortOrder.AMOUNT_LOWEST_FIRST;
                sortListAccordingToLowestAmountFirst();
                break;
            case 2 :
                sortOrder = SortOrder.DATE_NEWEST_FIRST;
                Utils.sortListAccordingToNewestDateFirst(transactionArrayList);
                break;
            case 3 :
                sortOrder = SortOrder.DATE_OLDEST_FIRST;
                sortListAccordingToOldestDateFirst();
                break;
            case 0 :
                sortOrder = SortOrder.AMOUNT_HIGHEST_FIRST;
                sortListAccordingToHighestAmountFirst();
                break;
            default:
                break;
        }
        if(transactionArrayList == null)
            transactionArrayList = new ArrayList<>();
        if (mAdapter == null) {
            // Without a view or an activity there is nothing to show. The method returns after
            // storing sortOrder, and the next updateAdapter applies that order.
            if(mRecyclerView != null && getActivity() != null) {
                mAdapter = new AllExpensesAdapter(transactionArrayList, getActivity(), ExpensesListFragment.this, this);
                mRecyclerView.setAdapter(mAdapter);
            }else
                return;
        }
        // The filtered list is filled first and the adapter's main list is copied from it, so both
        // hold the newly sorted rows.
        mAdapter.filteredArrayList.clear();
        mAdapter.filteredArrayList.addAll(transactionArrayList);

        mAdapter.transactionArrayList.clear();
        mAdapter.transactionArrayList.addAll(mAdapter.filteredArrayList);
        seenTrxnFlag = true;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads everything for the given period. The parameters are stored first, so later
     * refreshAdapter and updateUnseenFlagInDB calls use the same scope. The load runs only once
     * onCreateView has created transactionArrayList. The activity's filter state selects one of
     * three modes: a window derived from custom_month and custom_year, all time, or an explicit
     * date range with bank and account filters.
     */
    public void updateAdapter(int month, int year, boolean isShowAllTransactions) {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getActivity());
        this.month = month;
        this.year = year;
        this.isShowAllTransactions = isShowAllTransactions;
        float total = 0.0F;
        if(transactionArrayList!= null){
            transactionArrayList.clear();
            // A selectedFromMillies of 0 means no explicit date range was chosen.
            if(((TransactionListActivity) getActivity()).selectedFromMillies == 0) {
                // if no duration constraints are specified given than fetch all the rows corresponding
                // to the selected month and year.
                if(!isShowAllTransactions) {
                    // fromTime starts at the current time and toTime at 0. If neither table has
                    // rows for the month, the window runs from now back to 0, and BETWEEN with a
                    // lower bound above the upper bound matches nothing.
                    long fromTime=0,toTime=0;
                    QueryBuilder<Transaction, Integer> qb = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getTransactionDao().queryBuilder();
                    Where<Transaction, Integer> where = qb.where();
                    QueryBuilder<CashInFlow, Integer> qb2 = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getCashInFlowDao().queryBuilder();
                    fromTime=System.currentTimeMillis();
                    // The rows must have this custom month and year, and either have
                    // mapped_trxn_id -1 or be neither CASHBACK nor REFUND. This keeps mapped
                    // cashback and refund rows from stretching the window.
                    try {
                        where.and(where.eq("custom_month", month), where.eq("custom_year", year),
                                where.or(where.eq("mapped_trxn_id", -1),
                                        where.and(where.ne("type", "CASHBACK"), where.ne("type", "REFUND"))));
                        qb.orderBy("time_in_millis", true);
                        // The earliest matching expense sets fromTime. An earlier cash inflow
                        // lowers it further: for example, an expense at 1000 and a cash row at 800
                        // give fromTime 800.
                        fromTime = (qb.countOf()>0) ? (qb.queryForFirst().getTimeInMillis()) : (fromTime);
                        qb2.where().eq("custom_month", month).and().eq("custom_year", year);
                        qb2.orderBy("time_in_millis", true);
                        if(qb2.countOf() >0){
                            long firstCIHTrxnMillis = qb2.queryForFirst().getTimeInMillis();
                            fromTime = (firstCIHTrxnMillis < fromTime ? firstCIHTrxnMillis : fromTime);
                        }

                    } catch (Exception e) {e.printStackTrace();}
                    // The builder is reused for the latest-row query. Resetting it clears the
                    // previous where clause and ordering, and a fresh where() is needed before the
                    // condition is rebuilt.
                    try {
                        where.reset();
                        qb.reset();
                        where = qb.where();
                        where.and(where.eq("custom_month", month), where.eq("custom_year", year),
                                where.or(where.eq("mapped_trxn_id", -1),
                                        where.and(where.ne("type", "CASHBACK"), where.ne("type", "REFUND"))));
                        qb.orderBy("time_in_millis", false);
                        // The latest expense sets toTime, or 0 when there is none. A later cash
                        // inflow then raises it, so the window covers both tables.
                        toTime = (qb.countOf()>0) ? (qb.queryForFirst().getTimeInMillis()) : (0);
                        qb2.reset();
                        qb2.where().eq("custom_month", month).and().eq("custom_year", year);
                        qb2.orderBy("time_in_millis", false);
                        if(qb2.countOf()>0){
                            long lastCIHTrxnMillis = qb2.queryForFirst().getTimeInMillis();
                            toTime = (lastCIHTrxnMillis > toTime ? lastCIHTrxnMillis : toTime);
                        }
                    } catch (Exception e) {e.printStackTrace();}
                    // The derived window is passed with no bank filter, so the fetch methods apply
                    // the time range, the fo rule and the cap at the current time.
                    transactionArrayList.addAll(fetchTransactionFromDB(fromTime,toTime,false,null,null));
                    // Cash inflows are left out whenever reimbursement mode is on.
                    if(!((TransactionListActivity) getActivity()).checkBoxReimburseFlag)
                        transactionArrayList.addAll(fetchCashInFlowFromDB(fromTime,toTime,false,null,null));
                    // It adds the sum of positive cash inflows.
                    total =  databaseManager.fetchSumOfNonCashExpenses(getContext(),fromTime,toTime,false,null,null) +
                            databaseManager.fetchSumOfCashInFlowPositivEntries(fromTime,toTime,false,null,null) ;
                    // The unseen counts follow month and year, not the derived window.
                    unseenTransactionCount = databaseManager.fetchUnSeenTransactionCount(month,year, false);
                    unseenTransactionCount = unseenTransactionCount + databaseManager.fetchUnSeenCashInFlowCount(month,year, false);
                } else{
                    // All-time mode: 0 for both bounds, because the fetch methods ignore the
                    // window when showAll is true.
                    transactionArrayList.addAll(fetchTransactionFromDB(0,0,true,null,null));
                    if(!((TransactionListActivity) getActivity()).checkBoxReimburseFlag)
                        transactionArrayList.addAll(fetchCashInFlowFromDB(0,0,true,null,null));
                    // It adds the sum of positive cash inflows.
                    total = databaseManager.fetchSumOfNonCashExpenses(getContext(),0,0,true,null,null) +
                            databaseManager.fetchSumOfCashInFlowPositivEntries(0,0,true,null,null) ;
                    unseenTransactionCount = databaseManager.fetchUnSeenTransactionCount(month,year, true);
                    unseenTransactionCount = unseenTransactionCount + databaseManager.fetchUnSeenCashInFlowCount(month,year, true);
                }
            } else {
                // Explicit range mode always queries with showAll false, so the all-time flag has
                // no effect here. The activity's selectedBankList must not be null, because
                // contains is called on it below.
                long fromTime = ((TransactionListActivity) getActivity()).selectedFromMillies;
                long toTime = ((TransactionListActivity) getActivity()).selectedToMillies;
                transactionArrayList.addAll(fetchTransactionFromDB(fromTime,toTime,false,((TransactionListActivity) getActivity()).selectedBankList,((TransactionListActivity) getActivity()).selectedAccountList));
                // Cash inflows are also skipped when the activity's ATMExcludeFlag is set.
                if(!((TransactionListActivity) getActivity()).checkBoxReimburseFlag && !((TransactionListActivity)getActivity()).ATMExcludeFlag)
                    transactionArrayList.addAll(fetchCashInFlowFromDB(fromTime,toTime,false,((TransactionListActivity) getActivity()).selectedBankList,((TransactionListActivity) getActivity()).selectedAccountList));
                // If 'Cash' is among the selected banks or ATM entries are excluded, the total
                // is summed from the loaded list.
                if(((TransactionListActivity) getActivity()).selectedBankList.contains("Cash") || ((TransactionListActivity) getActivity()).ATMExcludeFlag){
                    total = Utils.performSummationForTransactions(getContext(), transactionArrayList);
                } else {
                    // Otherwise the database sums the same range with the same bank and account
                    // filters.
                    total =  databaseManager.fetchSumOfNonCashExpenses(getContext(),fromTime,toTime,false, ((TransactionListActivity) getActivity()).selectedBankList, ((TransactionListActivity) getActivity()).selectedAccountList) +
                            databaseManager.fetchSumOfCashInFlowPositivEntries(fromTime,toTime,false, ((TransactionListActivity) getActivity()).selectedBankList, ((TransactionListActivity) getActivity()).selectedAccountList) ;
                }


                unseenTransactionCount = databaseManager.fetchUnSeenTransactionCount(month,year, false);
                unseenTransactionCount = unseenTransactionCount + databaseManager.fetchUnSeenCashInFlowCount(month,year, false);
            }

            // A positive notification total replaces the computed total and turns the header red.
            if (((TransactionListActivity) getActivity()).isExpenseNotification && ((TransactionListActivity) getActivity()).notificationTotal > 0) {
                total = ((TransactionListActivity) getActivity()).notificationTotal;
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
            } else {
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(getContext(), R.color.transaction_text_color));
            }

            if(transactionArrayList != null) {
                // Collections.sort is stable, so rows that tie under the chosen order keep the
                // sequence produced by this adjustment.
                ArrayList<Transaction> newTransactionList = Utils.adjustDisplayOrderForCashbackRefund(transactionArrayList);
                transactionArrayList.clear();
                transactionArrayList.addAll(newTransactionList);
            }
            // Reapplies the order chosen through sortArrayList, so a reload does not reset it to
            // newest first.
            switch (sortOrder){
                case DATE_OLDEST_FIRST :
                    sortListAccordingToOldestDateFirst();
                    break;
                case AMOUNT_HIGHEST_FIRST :
                    sortListAccordingToHighestAmountFirst();
                    break;
                case AMOUNT_LOWEST_FIRST :
                    sortListAccordingToLowestAmountFirst();
                    break;
                case DATE_NEWEST_FIRST :
                    Utils.sortListAccordingToNewestDateFirst(transactionArrayList);
                    break;
            }
            // A negative total is shown as 0.
            if(total < 0)
                total = 0.0F;
            // mRecyclerView must already exist here, which holds once onCreateView has run,
            // because transactionArrayList is created there too.
            if (mAdapter == null) {
                mAdapter = new AllExpensesAdapter(transactionArrayList, getActivity(), ExpensesListFragment.this, this);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                // The adapter's filtered list is filled first and its main list is copied from it,
                // the same order sortArrayList uses.
                mAdapter.filteredArrayList.clear();
                mAdapter.filteredArrayList.addAll(transactionArrayList);
                mAdapter.transactionArrayList.clear();
                mAdapter.transactionArrayList.addAll(mAdapter.filteredArrayList);
                seenTrxnFlag = true;
                mAdapter.notifyDataSetChanged();
            }
            // The activity builds the period label. The header becomes the label followed by the
            // symbol and amount in brackets. In notification mode it is "TOTAL EXPENSES", then
            // notificationTitle, then the amount.
            String prefix = ((TransactionListActivity) getActivity()).getFilterTitleText("",month,year,isShowAllTransactions);
            String hint;
            if (defCurrency.equalsIgnoreCase("INR")) {
                hint = ((TransactionListActivity) getActivity()).isExpenseNotification ?
                        ("TOTAL EXPENSES" + "  " + ((TransactionListActivity) getActivity()).notificationTitle + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), total)) :
                        (prefix + "  (" + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), total) + ")");
            } else {
                hint = ((TransactionListActivity) getActivity()).isExpenseNotification ?
                        ("TOTAL EXPENSES" + "  " + ((TransactionListActivity) getActivity()).notificationTitle + Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), total, defCurrency)) :
                        (prefix + "  (" + Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), total, defCurrency) + ")");
            }

            allTransactionsTotalTV.setText(hint);
            // An empty list shows one of two empty-state layouts, chosen by currency, and hides
            // the total and the help link.
            if(transactionArrayList.size() == 0){
                if("INR".contains(defCurrency)) {
                    noTransactionRelLay.setVisibility(View.VISIBLE);
                } else {
                    noTransactionRelLayCurrency.setVisibility(View.VISIBLE);
                }
                allTransactionsTotalTV.setVisibility(View.GONE);
                howItWorksTV.setVisibility(View.GONE);
            }else{
                noTransactionRelLay.setVisibility(View.GONE);
                noTransactionRelLayCurrency.setVisibility(View.GONE);
                // In bulk mode the total stays hidden, because the header shows the selection
                // count instead.
                if(!((TransactionListActivity) getActivity()).getBulkMode()) {
                    allTransactionsTotalTV.setVisibility(View.VISIBLE);
                    if (!Utils.isUserSubscribed(getContext())) {
                        howItWorksTV.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Asks the header views and both empty-state layouts to redraw after their visibility
            // changed.
            noTransactionRelLay.invalidate();
            noTransactionRelLayCurrency.invalidate();
            allTransactionsTotalTV.invalidate();
            // Re-apply the current search text.
            if(((TransactionListActivity) getActivity()).checkBoxReimburseFlag){
                if(!((TransactionListActivity) getActivity()).textToSearch.isEmpty())
                    search(((TransactionListActivity) getActivity()).textToSearch);
                else
                    search("");
            }else if(!((TransactionListActivity) getActivity()).textToSearch.isEmpty()){
                search(((TransactionListActivity) getActivity()).textToSearch);
            }
        }
        // A one-shot request from the activity. The flag is cleared before the detail view opens,
        // so it fires only once.
        if(((TransactionListActivity) getActivity()).hasToShowRefundDetails) {
            ((TransactionListActivity) getActivity()).hasToShowRefundDetails = false;
            if(((TransactionListActivity) getActivity()).idForDetailView != -1) {
                showDetailViewForTransaction();
            }

        }
    }

    /**
     * Writes the seen flags for the same scope that was loaded, in both tables. It then marks the
     * rows in memory so they show as seen without a reload. Clearing the flag makes repeated calls
     * do nothing until refreshAdapter, sortArrayList or updateAdapter shows the list again.
     */
    public void updateUnseenFlagInDB() {
        if (seenTrxnFlag) {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getActivity());
            databaseManager.updateSeenFlagInTransactionTable(month, year, isShowAllTransactions);
            databaseManager.updateSeenFlagInCashInFlowTable(month, year, isShowAllTransactions);

            // The size is read once; nothing in the loop changes the list's length.
            int totalTransactions = transactionArrayList.size();

            for (int i = 0; i < totalTransactions; i++) {
                Transaction trxn = transactionArrayList.get(i);
                trxn.setIsSeenByUser(true);
            }

            seenTrxnFlag = false;
        }
    }
}
