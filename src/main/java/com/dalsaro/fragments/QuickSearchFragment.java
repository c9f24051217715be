/*
 * Lists transactions from the database in a searchable list and opens the transaction overview for
 * a tapped row. onStart queries transactions, transfers and, unless the reimbursable check box is
 * ticked, cash inflows. It converts them to Transaction objects, sorts the merged list and hands
 * it to QuickSearchAdapter, which the search view's text filters on each change. Ticking the check
 * box sets checkBoxReimburseFlag and reruns onStart to rebuild everything. On a tap, the adapter's
 * list without attached cashback/refund rows is stored in DataHolder and the overview opens at the
 * matching index. While open, it hides the options menu of the fragment below it on the back stack
 * and turns menus back on when the search closes or the fragment is destroyed.
 */
package com.dalsaro.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.activities.HomeActivity;
import com.dalsaro.adapter.QuickSearchAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class QuickSearchFragment extends Fragment implements OnItemClickListener.OnItemClickCallback {

    private RecyclerView mRecyclerView;
    private QuickSearchAdapter mAdapter;
    private SearchView searchView = null;
    private CheckBox checkBoxReimbursable = null;

    /**
     * Merged list passed to the adapter; it stays null until onViewCreated creates it, so onStart
     * builds nothing before the view exists.
     */
    private ArrayList<Transaction> transactionArrayList;

    /**
     * When true, transactions and transfers must have a nonzero reim column, cash inflows are left
     * out, and the empty-state message changes.
     */
    public boolean checkBoxReimburseFlag = false;



    public QuickSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search menu never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_quick_search, menu);
        try{
            // Takes the back stack entry just below the top (count - 2) and turns off the menu of
            // the fragment tagged with its name, so only the search menu shows. If there is no
            // such entry or fragment, the exception is caught and ignored.
            String mTag = getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2).getName();
            getActivity().getSupportFragmentManager().findFragmentByTag(mTag).setHasOptionsMenu(false);
        }catch (Exception e){

        }

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem sitem = menu.findItem(R.id.action_search);
        // The action view from menu_quick_search is expanded (setIconified(false)) and given focus
        // at once, so typing can start without tapping the icon.
        searchView = (SearchView) sitem.getActionView();
        searchView.setQueryHint("Merchant,#tag,bank etc");
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every text change, including clearing the text, filters the adapter again;
                // returning false leaves the default handling in place.
                mAdapter.filter(s);
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                try{
                    // Turns the menu of the fragment below back on, reversing the step in
                    // onCreateOptionsMenu, and then leaves this screen through back navigation.
                    String mTag = getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2).getName();
                    getActivity().getSupportFragmentManager().findFragmentByTag(mTag).setHasOptionsMenu(true);
                }catch (Exception e){

                }
                getActivity().onBackPressed();
                return false;
            }
        });

    }

    /**
     * One query on the transaction table: fo must be false, and either time_in_millis is at or
     * before now, or template_id is not 987654324 and the note does not match '% # EMI %'. For
     * example, a future row with that template id is dropped. A future row with another id and a
     * plain note is kept. Returns null if the query throws SQLException.
     */
    private List<Transaction> fetchTransactionDataFromDB() {

        List<Transaction> transactions = null;

        try {
            QueryBuilder<Transaction, Integer> transactionQBuilder = DatabaseManager.getDataBaseManager(getActivity())
                    .getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> transactionWhere = transactionQBuilder.where();


            Calendar calendar = Calendar.getInstance();
            if (checkBoxReimburseFlag){
                // Reimbursable mode adds three conditions: reim must be nonzero and the type must
                // be neither CASHBACK nor REFUND. So attached cashbacks and refunds only reach the
                // list when the check box is off.
                transactionWhere.and(transactionWhere.ne("reim", 0),
                        transactionWhere.eq("fo", false),
                        transactionWhere.ne("type", "CASHBACK"),
                        transactionWhere.ne("type", "REFUND"),
                        transactionWhere.or(transactionWhere.le("time_in_millis", calendar.getTimeInMillis())
                                ,transactionWhere.and(transactionWhere.ne("template_id",987654324),
                                        transactionWhere.not().like("note", "% # EMI %")))
                );
            }else{
                transactionWhere.and(transactionWhere.eq("fo", false),
                        transactionWhere.or(transactionWhere.le("time_in_millis", calendar.getTimeInMillis())
                                ,transactionWhere.and(transactionWhere.ne("template_id",987654324),
                                        transactionWhere.not().like("note", "% # EMI %")))
                );

            }

            transactions = transactionQBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return transactions;
    }

    /**
     * Cash inflows of type 'Unknown Income' or 'Cash Transfer' are excluded; fo must be false, and
     * time must be at or before now or template_id not 987654324.
     * Utils.convertCIHListToTransactions turns the rows into Transaction objects so they can share
     * the list. Returns null on SQLException.
     */
    private List<Transaction> fetchCashInFlowFromDB() {

        List<Transaction> transactions = null;

        try {
            QueryBuilder<CashInFlow, Integer> cashInFlowQBuilder = DatabaseManager.getDataBaseManager(getActivity())
                    .getDatabaseHelper().getCashInFlowDao().queryBuilder();
            Where<CashInFlow,Integer> queryCIHWhere = cashInFlowQBuilder.where();

            Calendar calendar = Calendar.getInstance();
            queryCIHWhere.and(queryCIHWhere.ne("type", "Unknown Income"),queryCIHWhere.ne("type","Cash Transfer"),queryCIHWhere.eq("fo",false),
                    queryCIHWhere.or(queryCIHWhere.le("time_in_millis",calendar.getTimeInMillis()),queryCIHWhere.ne("template_id",987654324)));

            List<CashInFlow> cashInFlowList = cashInFlowQBuilder.query();
            transactions = new ArrayList<>();
            transactions = Utils.convertCIHListToTransactions(cashInFlowList);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return transactions;
    }

    /**
     * Transfers need bank_name other than 'Others', fo false, and time at or before now or
     * template_id not 987654324. Unlike the transaction query there is no note check, so a future
     * transfer with another template id is kept whatever its note says.
     */
    private List<Transaction> fetchTransfersFromDB() {

        List<Transaction> transactions = null;

        try {
            QueryBuilder<Transfers, Integer> transfersQBuilder = DatabaseManager.getDataBaseManager(getActivity())
                    .getDatabaseHelper().getTransfersDao().queryBuilder();
            Where<Transfers, Integer> transfersWhere = transfersQBuilder.where();

            Calendar calendar = Calendar.getInstance();
            // Reimbursable mode adds only a nonzero reim condition for transfers. Returns null on
            // SQLException.
            if (checkBoxReimburseFlag) {
                transfersWhere.and(transfersWhere.ne("bank_name", "Others"),
                        transfersWhere.ne("reim", 0)
                        , transfersWhere.eq("fo", false)
                        , transfersWhere.or(transfersWhere.le("time_in_millis", calendar.getTimeInMillis())
                                , transfersWhere.ne("template_id", 987654324))
                );


            } else {
                transfersWhere.and(transfersWhere.ne("bank_name", "Others"), transfersWhere.eq("fo", false),
                        transfersWhere.or(transfersWhere.le("time_in_millis", calendar.getTimeInMillis())
                                , transfersWhere.ne("template_id", 987654324))
                );
            }

            List<Transfers> transfersList = transfersQBuilder.query();
            transactions = new ArrayList<>();
            transactions = Utils.convertTransferListToTransaction(transfersList);


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return transactions;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quick_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.qs_rv);

        // check box reimbursable code start
        checkBoxReimbursable =  (CheckBox) view.findViewById(R.id.checkBoxReimbursable);
        //set the check box listener
        checkBoxReimbursable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The fetch methods read this flag; calling onStart directly reruns all queries
                // and installs a new adapter.
                checkBoxReimburseFlag = isChecked;
                onStart();
            }
        });
        // check box reimbursable code end

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        // Set only after mRecyclerView is found, so onStart's null check guarantees the
        // RecyclerView exists before an adapter is attached.
        transactionArrayList = new ArrayList<>();

    }

    @Override
    public void onItemClicked(View v, int pos) {
        // Only taps on the row layout are handled. The placeholder and attached checks read
        // transactionArrayList at pos, while the list and index given to the overview come from
        // the adapter's transactionArrayList.
        if (v.getId() == R.id.qs_rel_lay) {
            // Placeholder rows and attached cashbacks/refunds are handled here
            if (transactionArrayList.get(pos).getNote().equals("There is no matching transaction with this amount or account") ||
                    transactionArrayList.get(pos).getNote().equals("There is no matching transaction with this tag name or bank name") ||
                    transactionArrayList.get(pos).getNote().equals("There is no transaction to search") ||
                    transactionArrayList.get(pos).getNote().equals("There is no 'reimbursement' or 'loan given' transaction") ||
                    ((transactionArrayList.get(pos).getType().equalsIgnoreCase("CASHBACK") ||
                            transactionArrayList.get(pos).getType().equalsIgnoreCase("REFUND"))
                            && transactionArrayList.get(pos).getMappedTrxnID()!=-1
                    )
            ){

                // Placeholder rows skip this block and just return. An attached cashback or refund
                // instead opens its mapped expense, found by matching getMappedTrxnID against the
                // ids in the adapter's list.
                if (((transactionArrayList.get(pos).getType().equalsIgnoreCase("CASHBACK") ||
                        transactionArrayList.get(pos).getType().equalsIgnoreCase("REFUND"))
                        && transactionArrayList.get(pos).getMappedTrxnID()!=-1
                )) {
                    int mTransactionId = -1;
                    int mPos =  -1;
                    ArrayList<Transaction> mTransactionArrayListFiltered = null;
                    mTransactionId = transactionArrayList.get(pos).getMappedTrxnID();
                    for (int i = 0; i < mAdapter.transactionArrayList.size(); i++) {

                        int mId = mAdapter.transactionArrayList.get(i).getId();
                        if (mId == mTransactionId) {
                            mPos = i;
                            break;
                        }
                    }

                    if (mPos!=-1) {
                        mTransactionArrayListFiltered = new ArrayList<>();
                        int j = 0;
                        // position of the mapped transaction within the filtered list
                        int mFilteredPos = -1;
                        // Attached cashback/refund rows are dropped so the index fits the list the
                        // overview gets. For example, in [A, C1, B] with C1 attached to B, B is at
                        // mPos 2; the filtered list is [A, B] and mFilteredPos is 1.
                        for (int i = 0; i < mAdapter.transactionArrayList.size(); i++) {
                            if ((mAdapter.transactionArrayList.get(i).getType().equalsIgnoreCase("CASHBACK") ||
                                    mAdapter.transactionArrayList.get(i).getType().equalsIgnoreCase("REFUND"))
                                    && mAdapter.transactionArrayList.get(i).getMappedTrxnID()!=-1){
                                continue;
                            }
                            if (i == mPos){
                                mFilteredPos = j;
                            }
                            mTransactionArrayListFiltered.add(mAdapter.transactionArrayList.get(i));
                            j++;
                        }

                        DataHolder.getInstance().setTransactionArrayList(mTransactionArrayListFiltered);
                        // The search screen is popped first, then HomeActivity shows the overview
                        // in fragmentContainer at the computed index, with the filtered list left
                        // in DataHolder.
                        getActivity().getSupportFragmentManager().popBackStack();
                        ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, TransactionOverviewFragment.newInstance(mFilteredPos), "expense_over_view");
                    }
                    else{
                        // The mapped expense is not in the adapter's list, so nothing opens and a
                        // toast says why.
                        Utils.showToastLong(getContext(),"This cashback/refund is attached with an expense transaction that is not in the current view");
                    }
                }

                return;
            }

            ArrayList<Transaction> mTransactionArrayListFiltered = new ArrayList<>();
            // shift the clicked position by the attached cashbacks/refunds left out before it
            int mPos = pos;
            // Attached cashback/refund rows before the tapped one shift its index. For example, in
            // [A, R1, B] with R1 attached and pos 2, mPos drops to 1, which is B's index in the
            // filtered [A, B].
            for (int i = 0; i < mAdapter.transactionArrayList.size(); i++) {
                if ((mAdapter.transactionArrayList.get(i).getType().equalsIgnoreCase("CASHBACK") ||
                        mAdapter.transactionArrayList.get(i).getType().equalsIgnoreCase("REFUND"))
                        && mAdapter.transactionArrayList.get(i).getMappedTrxnID()!=-1){
                    if (i < pos) {
                        mPos--;
                    }
                    continue;
                }
                mTransactionArrayListFiltered.add(mAdapter.transactionArrayList.get(i));

            }

            DataHolder.getInstance().setTransactionArrayList(mTransactionArrayListFiltered);

            getActivity().getSupportFragmentManager().popBackStack();
            ((HomeActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, TransactionOverviewFragment.newInstance(mPos), "expense_over_view");

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Turns on the menu of all_expenses_charts if that fragment exists, otherwise of
        // fragment_home. This covers leaving the screen without closing the search view.
        if (getActivity().getSupportFragmentManager().findFragmentByTag("all_expenses_charts") != null) {
            getActivity().getSupportFragmentManager().findFragmentByTag("all_expenses_charts").setHasOptionsMenu(true);
        } else if (getActivity().getSupportFragmentManager().findFragmentByTag("fragment_home") != null) {
            getActivity().getSupportFragmentManager().findFragmentByTag("fragment_home").setHasOptionsMenu(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Takes focus away from the search view while another screen is in front.
        if (searchView != null) {
            searchView.clearFocus();
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // If the DataHolder singleton is missing, Utils.restartApp is called; the code below still
        // runs afterwards.
        if (DataHolder.getInstance() == null) {
            Utils.restartApp(getActivity(),"20");
        }

        if(transactionArrayList!=null) {
            transactionArrayList.clear();
            // The order of the fetches does not set the display order, because the merged list is
            // passed to Utils.sortListAccordingToNewestDateFirst below.
            transactionArrayList = new ArrayList<>(fetchTransactionDataFromDB());
            transactionArrayList.addAll(fetchTransfersFromDB());

            if (!checkBoxReimburseFlag) {
                // include cash transactions too
                transactionArrayList.addAll(fetchCashInFlowFromDB());
            }

            Utils.sortListAccordingToNewestDateFirst(transactionArrayList);

            // An empty result gets one placeholder Transaction whose note onItemClicked
            // recognises, so the list shows a message and tapping it does nothing.
            if (transactionArrayList.size() == 0) {
                Transaction transaction = new Transaction();
                try {
                    if (checkBoxReimburseFlag){
                        transaction.setNote("There is no 'reimbursement' or 'loan given' transaction");
                    }else {
                        transaction.setNote("There is no transaction to search");
                    }
                    transactionArrayList.add(transaction);
                } catch (NumberFormatException e) {
                }
            }

            // A new adapter is built on every onStart, including check box changes, with this
            // fragment as its click callback.
            mAdapter = new QuickSearchAdapter(transactionArrayList, getActivity(), this);
            mRecyclerView.setAdapter(mAdapter);

        }
    }

}
