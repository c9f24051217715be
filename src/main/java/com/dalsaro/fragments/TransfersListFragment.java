/*
 * Shows transfer records in a list, loaded through ORMLite from the transfers table for one month,
 * for all time, or for a date range limited to chosen bank and account pairs. updateAdapter reads
 * the mode from its arguments and from fields of the hosting TransactionListActivity. It fills
 * transfersArrayList through fetchTransfersFromDB, gets the header total from fetchSumOfTransfers,
 * sorts by the current sortOrder, hands the rows to TransferAdapter and writes the total line.
 * Taps either open an overview or toggle ids in the activity's expenseTrxnArray, the
 * bulk-selection state shared with other tabs, and refreshAdapter then redraws the count and
 * reapplies the search. Every path casts getActivity() to TransactionListActivity, so the fragment
 * only works inside that activity.
 */
package com.dalsaro.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.dalsaro.adapter.TransferAdapter;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Passed to TransferAdapter as both the tap callback and the long-press listener, so row taps come
 * back to onItemClicked and onItemLongClick with an adapter position.
 */
public class TransfersListFragment extends Fragment implements OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {

    /**
     * Static, so the last value written by newInstance or onCreate is shared by all instances;
     * displayMerchantLineTrend passes it to the line chart dialog.
     */
    private static int totalMonths;
    /**
     * Overwritten on each load or refresh with the count returned by
     * DatabaseManager.fetchUnSeenTransferCount.
     */
    private long unseenTransactionCount = 0;
    /**
     * 70 works as a not-yet-measured marker: the scroll listener swaps it for the activity's FAB
     * height the first time the scroll state changes.
     */
    private int FABHeight = 70;
    private TextView allTransactionsTotalTV, bulkCountTV;
    private RecyclerView mRecyclerView;
    private TransferAdapter mAdapter;
    private SortOrder sortOrder;
    private RelativeLayout noTransactionRelLay, noTransactionRelLayCurrency;
    private CheckBox allTransactionsChkbox;
    private CheckBox bulkCheckbox;
    private int month;
    private int year;
    /**
     * Replaced in onCreate by the configured currency, which picks the number formatting and the
     * AED-only label and note filter.
     */
    private String defCurrency = "INR";
    private boolean isShowAllTransactions = false;
    private boolean pixelateAmount = false;
    /**
     * Set true each time a list is shown; updateUnseenFlagInDB acts only while it is true and then
     * clears it.
     */
    public boolean seenTrxnFlag = false;
    /**
     * Tied to allTransactionsChkbox; when false, both fetch methods also exclude type WALLET
     * RECHARGE, and for AED also note PARKING FARE.
     */
    public boolean hasToIncludeWR = true;
    /**
     * Filled only by the bank-filtered branch of fetchSumOfTransfers and reset at the start of
     * each call; updateAdapter uses them to build the balance line.
     */
    float credits = 0, debits = 0;
    /**
     * Cleared and refilled in place by updateAdapter rather than replaced, so the reference given
     * to the adapter in onCreateView keeps pointing at the same list object.
     */
    public ArrayList<Transfers> transfersArrayList;
    /**
     * Created anew in every onCreateView.
     */
    public ArrayList<Integer> seenArrayList;

    public TransfersListFragment() {

    }

    /**
     * The chosen order is kept in sortOrder so that updateAdapter sorts freshly loaded rows the
     * same way; sortArrayList maps 0 to 3 onto these values.
     */
    public enum SortOrder {
        DATE_NEWEST_FIRST, DATE_OLDEST_FIRST, AMOUNT_HIGHEST_FIRST, AMOUNT_LOWEST_FIRST
    }

    /**
     * Toggles the id of the row at position in the adapter's list within the activity's
     * expenseTrxnArray. Example: the array holds [12, 40] and row id 40 is tapped, giving [12]; a
     * second tap gives [12, 40] again.
     */
    private void bulkModeUpdateSelectedList(int position) {
        boolean flg = false;
        // Linear scan of the shared selection for the row's id.
        for (int x : ((TransactionListActivity) getActivity()).expenseTrxnArray) {
            if (x == mAdapter.transfersArrayList.get(position).getId()) {
                flg = true;
                break;
            }
        }
        // Integer.valueOf forces the remove(Object) overload, so the id is removed by value
        // instead of being read as a list index.
        if (flg) {
            ((TransactionListActivity) getActivity()).expenseTrxnArray.remove((Integer.valueOf(mAdapter.transfersArrayList.get(position).getId())));
        } else {
            ((TransactionListActivity) getActivity()).expenseTrxnArray.add(mAdapter.transfersArrayList.get(position).getId());
        }


    }

    /**
     * Opens AddExpenseActivity with this fragment's month and year and the transferList extra set
     * to true.
     */
    public void FABClicked() {
        Intent i = new Intent(getActivity(), AddExpenseActivity.class);
        i.putExtra("month", month);
        i.putExtra("year", year);
        i.putExtra("transferList", true);
        startActivity(i);
    }

    /**
     * Finds the first selected id from expenseTrxnArray in transfersArrayList and, if it is there,
     * opens a line chart dialog for that row's note with type TRANSFER over totalMonths.
     */
    public void displayMerchantLineTrend() {
        // Stays -1 when nothing is selected or the first selected id is not in the current list,
        // and in that case no dialog is shown.
        int transactionFound = -1;


        if (((TransactionListActivity) getActivity()).expenseTrxnArray.size() > 0) {
            for (int i = 0; i < transfersArrayList.size(); i++) {
                if (((TransactionListActivity) getActivity()).expenseTrxnArray.get(0) == transfersArrayList.get(i).getId()) {
                    transactionFound = i;
                    break;
                }
            }
        }

        if (transactionFound >= 0) {
            TransactionLineChartFragment.newInstance(transfersArrayList.get(transactionFound).getNote(), "TRANSFER", "", totalMonths).show(getActivity().getSupportFragmentManager(), "transactionLineChartDialog");
        }
    }


    /**
     * Returns the signed net of transfers in the bank-filtered mode, or a SQL SUM of cn_amount
     * otherwise. Example: for one matching credit of 500 and one debit of 200 it returns 300, with
     * credits 500 and debits 200. If a SQLException is thrown, the total accumulated so far is
     * returned.
     */
    private float fetchSumOfTransfers(long selectedFromMillies, long selectedToMillies, boolean isShowAllTransactions, List<String> selectedBanks,
                                      List<String> selectedAccounts) {
        QueryBuilder<Transfers, Integer> queryBuilder = DatabaseManager.getDataBaseManager(
                getActivity()).getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers, Integer> where = queryBuilder.where();
        float totalAmount = 0;
        Calendar calendar = Calendar.getInstance();
        // INCOME is always excluded from the query, on top of any optional exclusions added below.
        ArrayList excludeTransferTypes = new ArrayList();
        excludeTransferTypes.add("INCOME");
        ArrayList excludeTransferNote = new ArrayList();
        // Reset on every call so that a later call without banks leaves both at zero instead of
        // keeping earlier values.
        debits = 0;
        credits = 0;

        try {
            if (!hasToIncludeWR) {
                excludeTransferTypes.add("WALLET RECHARGE");
                if (defCurrency.equalsIgnoreCase("AED")) {
                    excludeTransferNote.add("PARKING FARE");
                }
            }
            // A null or empty bank list sends the call to the plain SUM path below.
            if (selectedBanks != null && selectedBanks.size() != 0) {
                where.between("time_in_millis", selectedFromMillies, selectedToMillies).and().in("bank_name", selectedBanks).
                        and().ne("bank_name", "Others").and().eq("is_cancelled", false).and().not().in("type", excludeTransferTypes).
                        and().not().in("note", excludeTransferNote).and().eq("fo", false);
                List<Transfers> transfersList = queryBuilder.query();
                // selectedAccounts is indexed in parallel with selectedBanks, so it must be at
                // least as long; the pair at index i is one bank and account choice.
                int numOfBankSelected = selectedBanks.size();
                for (Transfers transfers : transfersList) {
                    for (int i = 0; i < numOfBankSelected; i++) {
                        // Bank and account are compared case-insensitively, and the break stops a
                        // row from being counted twice when the same pair is listed more than
                        // once.
                        if (selectedBanks.get(i).equalsIgnoreCase(transfers.getBankName()) && selectedAccounts.get(i).equalsIgnoreCase(transfers.getAccount())) {
                            String type = transfers.getType();
                            // These types count as money in; every other type is subtracted as
                            // money out.
                            if (type.equalsIgnoreCase("WALLET TRANSFER IN") || type.equalsIgnoreCase("INCOME") || type.equalsIgnoreCase("CASHRCVD")
                                    || type.equalsIgnoreCase("Cash Transfer Income") || type.equalsIgnoreCase("PAYMENT RECEIPT")) {
                                totalAmount += transfers.getCurrencyNeutralAmount();
                                credits += transfers.getCurrencyNeutralAmount();
                            } else {
                                totalAmount -= transfers.getCurrencyNeutralAmount();
                                debits += transfers.getCurrencyNeutralAmount();
                            }
                            break;
                        }
                    }
                }
            } else {
                // Without banks, the month mode uses the given range and the show-all mode ignores
                // it; both cap time_in_millis at the current moment.
                if (!isShowAllTransactions) {
                    where.between("time_in_millis", selectedFromMillies, selectedToMillies).and().ne("bank_name", "Others")
                            .and().eq("is_cancelled", false).and().not().in("type", excludeTransferTypes).
                            and().not().in("note", excludeTransferNote).and().eq("fo", false).
                            and().le("time_in_millis", calendar.getTimeInMillis());
                } else {
                    where.ne("bank_name", "Others").and().eq("is_cancelled", false).
                            and().not().in("type", excludeTransferTypes).and().not().in("note", excludeTransferNote).
                            and().eq("fo", false).
                            and().le("time_in_millis", calendar.getTimeInMillis());
                }
                // Changes the select to a raw sum over the same where clause.
                queryBuilder.selectRaw("SUM( cn_amount)");
                // Only when countOf reports at least one matching row is the raw result read;
                // otherwise the total stays 0.
                if (queryBuilder.countOf() > 0) {
                    totalAmount = Utils.getRawResultValue(queryBuilder.queryRaw());
                }
            }

        } catch (SQLException e) {
        }
        return totalAmount;
    }

    /**
     * Builds the same kind of query as fetchSumOfTransfers, but returns the rows and does not
     * filter on is_cancelled. When the activity's checkBoxReimburseFlag is set, every branch also
     * requires reim to be non-zero. Returns an empty list if the query throws.
     */
    private List<Transfers> fetchTransfersFromDB(long selectedFromMillies, long selectedToMillies, boolean isShowAllTransactions, List<String> selectedBanks,
                                                 List<String> selectedAccounts) {
        List<Transfers> finalTransfers = new ArrayList<>();
        List<Transfers> transfersList = new ArrayList<>();
        QueryBuilder<Transfers, Integer> queryBuilder;

        ArrayList excludeTransferTypes = new ArrayList();
        excludeTransferTypes.add("INCOME");
        ArrayList excludeTransferNote = new ArrayList();

        try {
            if (!hasToIncludeWR) {
                excludeTransferTypes.add("WALLET RECHARGE");
                if (defCurrency.equalsIgnoreCase("AED")) {
                    excludeTransferNote.add("PARKING FARE");
                }
            }

            queryBuilder = DatabaseManager.getDataBaseManager(
                    getActivity()).getDatabaseHelper().getTransfersDao().queryBuilder();
            Calendar calendar = Calendar.getInstance();
            // The bank path has no upper bound at the current time, unlike the two paths without
            // banks.
            if (selectedBanks != null && selectedBanks.size() != 0) {
                if (((TransactionListActivity) getActivity()).checkBoxReimburseFlag) {
                    queryBuilder.where().between("time_in_millis", selectedFromMillies, selectedToMillies).and().ne("bank_name", "Others").
                            and().in("bank_name", selectedBanks).
                            and().ne("reim", 0).
                            and().not().in("type", excludeTransferTypes).and().not().in("note", excludeTransferNote).
                            and().eq("fo", false);
                } else {
                    queryBuilder.where().between("time_in_millis", selectedFromMillies, selectedToMillies).and().ne("bank_name", "Others").
                            and().in("bank_name", selectedBanks).
                            and().not().in("type", excludeTransferTypes).and().not().in("note", excludeTransferNote).
                            and().eq("fo", false);
                }
                // The SQL filter matches on bank only; the loop below narrows the rows to exact
                // bank and account pairs.
                transfersList = queryBuilder.query();
                int numOfBankSelected = selectedBanks.size();
                for (Transfers transfers : transfersList) {
                    for (int i = 0; i < numOfBankSelected; i++) {
                        if (selectedBanks.get(i).equalsIgnoreCase(transfers.getBankName()) && selectedAccounts.get(i).equalsIgnoreCase(transfers.getAccount())) {
                            // Each row is added at most once, because of the break after the first
                            // matching pair.
                            finalTransfers.add(transfers);
                            break;
                        }
                    }
                }
            } else {
                // Month or range mode: the given range, capped at the current time.
                if (!isShowAllTransactions) {
                    if (((TransactionListActivity) getActivity()).checkBoxReimburseFlag) {
                        queryBuilder.where().between("time_in_millis", selectedFromMillies, selectedToMillies).and().ne("bank_name", "Others").and().le("time_in_millis", calendar.getTimeInMillis()).
                                and().not().in("type", excludeTransferTypes).and().not().in("note", excludeTransferNote).
                                and().eq("fo", false).and().ne("reim", 0);
                    } else {
                        queryBuilder.where().between("time_in_millis", selectedFromMillies, selectedToMillies).and().ne("bank_name", "Others").and().le("time_in_millis", calendar.getTimeInMillis()).
                                and().not().in("type", excludeTransferTypes).and().not().in("note", excludeTransferNote).
                                and().eq("fo", false);
                    }

                    transfersList = queryBuilder.query();
                } else {
                    // Show-all mode: no lower bound, only the cap at the current time.
                    if (((TransactionListActivity) getActivity()).checkBoxReimburseFlag) {
                        queryBuilder.where().ne("bank_name", "Others").and().le("time_in_millis", calendar.getTimeInMillis()).and().ne("reim", 0).
                                and().not().in("type", excludeTransferTypes).and().not().in("note", excludeTransferNote).
                                and().eq("fo", false);
                    } else {
                        queryBuilder.where().ne("bank_name", "Others").and().le("time_in_millis", calendar.getTimeInMillis()).
                                and().not().in("type", excludeTransferTypes).and().not().in("note", excludeTransferNote).
                                and().eq("fo", false);
                    }
                    transfersList = queryBuilder.query();
                }
                // Without banks, the query result is returned as it is, with no extra filtering.
                finalTransfers = transfersList;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return finalTransfers;
    }

    /**
     * Stores the arguments for onCreate and also writes the static totalMonths at once, so the
     * value is set even before the fragment is created.
     */
    public static TransfersListFragment newInstance(int month, int year, boolean isShowAllTransactions, int totalMonths) {
        TransfersListFragment fragment = new TransfersListFragment();
        Bundle args = new Bundle();

        args.putInt("month", month);
        args.putInt("year", year);
        args.putInt("diffInMonth", totalMonths);
        args.putBoolean("isShowAllTransactions", isShowAllTransactions);
        fragment.setArguments(args);
        TransfersListFragment.totalMonths = totalMonths;
        return fragment;
    }

    /**
     * Sorts the list in place by currency-neutral amount, largest first; Collections.sort is
     * stable, so equal amounts keep their earlier order.
     */
    private void sortListAccordingToHighestAmountFirst() {
        // Null, empty or single-element lists are left as they are.
        if (transfersArrayList == null || transfersArrayList.size() <= 1) {
            return;
        }
        Collections.sort(transfersArrayList, new Comparator<Transfers>() {
            @Override
            public int compare(Transfers lhs, Transfers rhs) {
                if (lhs.getCurrencyNeutralAmount() < rhs.getCurrencyNeutralAmount()) {
                    return 1;
                } else if (lhs.getCurrencyNeutralAmount() > rhs.getCurrencyNeutralAmount()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

    }

    /**
     * Sorts by currency-neutral amount, smallest first, in place and stable for ties.
     */
    private void sortListAccordingToLowestAmountFirst() {
        if (transfersArrayList == null || transfersArrayList.size() <= 1) {
            return;

        }
        Collections.sort(transfersArrayList, new Comparator<Transfers>() {
            @Override
            public int compare(Transfers lhs, Transfers rhs) {
                if (lhs.getCurrencyNeutralAmount() > rhs.getCurrencyNeutralAmount()) {
                    return 1;
                } else if (lhs.getCurrencyNeutralAmount() < rhs.getCurrencyNeutralAmount()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

    }


    /**
     * Sorts by timestamp, latest first: an earlier lhs returns 1 and so moves after rhs.
     */
    private void sortListAccordingToNewestDateFirst() {
        if (transfersArrayList == null || transfersArrayList.size() <= 1) {
            return;
        }
        Collections.sort(transfersArrayList, new Comparator<Transfers>() {
            @Override
            public int compare(Transfers lhs, Transfers rhs) {
                if (lhs.getTimeInMillis() < rhs.getTimeInMillis()) {
                    return 1;
                } else if (lhs.getTimeInMillis() > rhs.getTimeInMillis()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Sorts by timestamp, earliest first.
     */
    private void sortListAccordingToOldestDateFirst() {
        if (transfersArrayList == null || transfersArrayList.size() <= 1) {
            return;
        }
        Collections.sort(transfersArrayList, new Comparator<Transfers>() {
            @Override
            public int compare(Transfers lhs, Transfers rhs) {
                if (lhs.getTimeInMillis() > rhs.getTimeInMillis()) {
                    return 1;
                } else if (lhs.getTimeInMillis() < rhs.getTimeInMillis()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });


    }

    /**
     * Always asks for the month count (third argument false), whatever the show-all state, and
     * caches the result in unseenTransactionCount.
     */
    public long getUnseenCount(int month, int year) {
        unseenTransactionCount = DatabaseManager.getDataBaseManager(getActivity()).fetchUnSeenTransferCount(month, year, false);
        return unseenTransactionCount;
    }

    /**
     * Clearing firstTimeOpen makes later onResume calls reload from the database instead of only
     * redrawing.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TransactionListActivity) getActivity()).firstTimeOpen = false;
    }

    /**
     * Requires arguments, as set by newInstance; missing keys fall back to the current month and
     * year.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every new instance starts with newest first; sortArrayList changes this later.
        sortOrder = SortOrder.DATE_NEWEST_FIRST;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        month = getArguments().getInt("month", calendar.get(Calendar.MONTH));
        year = getArguments().getInt("year", calendar.get(Calendar.YEAR));
        totalMonths = getArguments().getInt("diffInMonth", calendar.get(Calendar.YEAR));
        isShowAllTransactions = getArguments().getBoolean("isShowAllTransactions", false);

        // The currency is read once here, so a changed setting is only seen by a newly created
        // fragment.
        defCurrency = Utils.getConfiguredCurrency(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfers_list_fragment, container, false);
        // Registers this fragment to contribute to the options menu.
        setHasOptionsMenu(true);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.all_transfer_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // The list and the adapter are built only on the first view creation. Later views reuse
        // them, and each new RecyclerView is given the adapter.
        if (transfersArrayList == null)
            transfersArrayList = new ArrayList<>();
        seenArrayList = new ArrayList<>();
        // The adapter outlives view recreation; each new RecyclerView is attached to the existing
        // instance.
        if (mAdapter == null) {
            mAdapter = new TransferAdapter(transfersArrayList, getActivity(), TransfersListFragment.this, this);
        }
        mRecyclerView.setAdapter(mAdapter);

        bulkCheckbox = view.findViewById(R.id.bulkChkbox);
        bulkCountTV = view.findViewById(R.id.bulkCountTV);
        // Checking selects every loaded row id (after clearing both shared arrays) and turns on
        // bulk mode in the activity; unchecking only clears the arrays. Both then redraw through
        // refreshAdapter.
        bulkCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ((TransactionListActivity) getActivity()).expenseTrxnArray.clear();
                    ((TransactionListActivity) getActivity()).cihTrxnArray.clear();
                    for (Transfers x : transfersArrayList) {
                        ((TransactionListActivity) getActivity()).expenseTrxnArray.add(x.getId());

                    }

                    ((TransactionListActivity) getActivity()).updateBulkMode(b);

                } else {
                    ((TransactionListActivity) getActivity()).expenseTrxnArray.clear();
                    ((TransactionListActivity) getActivity()).cihTrxnArray.clear();

                }
                refreshAdapter();
            }
        });

        allTransactionsTotalTV = (TextView) view.findViewById(R.id.allTransactionsTotalTV);
        allTransactionsChkbox = (CheckBox) view.findViewById(R.id.allTransactionsChkbox);
        // For AED the checkbox label also covers the parking-fare note filter.
        if (defCurrency.equalsIgnoreCase("AED"))
            allTransactionsChkbox.setText("WR/PF");
        // Toggling reloads through updateAdapter, so both queries are rebuilt with the new
        // exclusions; a toast appears only when filtering is switched on.
        allTransactionsChkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hasToIncludeWR = isChecked;
                if (!hasToIncludeWR) {
                    if (defCurrency.equalsIgnoreCase("AED"))
                        Utils.showToast(getContext(), "Wallet Recharges / Parking Fare filtered");
                    else
                        Utils.showToast(getContext(), "Wallet Recharges filtered");
                }
                updateAdapter(month, year, isShowAllTransactions);
            }
        });
        noTransactionRelLay = (RelativeLayout) view.findViewById(R.id.no_transaction_rellay);
        noTransactionRelLayCurrency = (RelativeLayout) view.findViewById(R.id.noDataAvailableRelLayCurrency);


        // Gives the list a bottom padding equal to the FAB height reported by the activity.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);


                // If the activity itself reports 70, this check stays true and the padding is set
                // again on every scroll state change.
                if (FABHeight == 70) {
                    FABHeight = ((TransactionListActivity) getActivity()).getFABHeight();

                    recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), FABHeight);
                }

            }
        });

        ((TransactionListActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        return view;
    }

    /**
     * A tap while another tab owns bulk mode is refused with a toast. Outside bulk mode it opens
     * the overview; inside bulk mode it toggles the row's selection.
     */
    @Override
    public void onItemClicked(View view, int position) {


        if (((TransactionListActivity) getActivity()).getBulkMode()) {
            // 3 is the owner value this fragment passes to setBulkMode in onItemLongClick.
            if (((TransactionListActivity) getActivity()).getBulkOwnedBy() != 3) {
                Utils.showToastLong(getContext(), "In bulk selection mode, you can select transactions from one tab only");
                return;
            }
        }

        if (!((TransactionListActivity) getActivity()).getBulkMode()) {
            // The overview receives only a position, so the adapter's rows are converted and
            // stored in DataHolder first, in the same order, so the position picks the tapped row.
            DataHolder.getInstance().setTransactionArrayList(Utils.convertTransferListToTransaction(mAdapter.transfersArrayList));
            ((TransactionListActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, TransactionOverviewFragment.newInstance(position), "expense_over_view");
            // Hides the soft keyboard if a view has focus, for example the search field.
            View currentFocusedView = getActivity().getCurrentFocus();
            if (currentFocusedView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }
            ((TransactionListActivity) getActivity()).hideAppBar();
        } else {
            bulkModeUpdateSelectedList(position);
            refreshAdapter();
        }
    }

    /**
     * The first long press selects the row and starts bulk mode owned by this tab; later long
     * presses in bulk mode act like taps and toggle the selection.
     */
    @Override
    public void onItemLongClick(View view, int position) {

        if (((TransactionListActivity) getActivity()).getBulkMode()) {
            if (((TransactionListActivity) getActivity()).getBulkOwnedBy() != 3) {
                Utils.showToastLong(getContext(), "In bulk selection mode, you can select transactions from one tab only");
                return;

            }
        }

        // The selection is toggled before bulk mode is started, so expenseTrxnArray already holds
        // this row when the activity switches mode.
        bulkModeUpdateSelectedList(position);
        if (!((TransactionListActivity) getActivity()).getBulkMode()) {
            // The count text is seeded with "1" only if the bulk header was hidden.
            if (bulkCountTV.getVisibility() != View.VISIBLE) {
                bulkCountTV.setVisibility(View.VISIBLE);
                bulkCountTV.setText("1");
                bulkCheckbox.setVisibility(View.VISIBLE);
                allTransactionsTotalTV.setVisibility(View.GONE);
            }
            ((TransactionListActivity) getActivity()).setBulkMode(true, 3);
        } else {
            refreshAdapter();
        }
    }

    /**
     * Clearing firstTimeOpen here makes the next onResume reload the data.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((TransactionListActivity) getActivity()).firstTimeOpen = false;
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database unless the activity still marks a first open, in which case
        // the adapter only redraws.
        if (!((TransactionListActivity) getActivity()).firstTimeOpen) {
            updateAdapter(month, year, isShowAllTransactions);
        } else {
            if(mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
        // The privacy blur setting is read again on every resume, so changes made elsewhere take
        // effect on return.
        pixelateAmount = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false);
        Utils.makeTextViewBlur(allTransactionsTotalTV, pixelateAmount);
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the DataHolder singleton is gone, the app is restarted.
        if (null == DataHolder.getInstance()) {
            Utils.restartApp(getActivity(), "34");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Sums currency-neutral amounts of loaded rows whose id is selected, skipping cancelled rows.
     * Example: ids 5 and 9 selected with amounts 100 and 250, and 9 cancelled, gives 100. Selected
     * ids that are not in this list add nothing.
     */
    public float performSummationForSelectedTransactions() {
        float totalAmount = 0.00f;
        if (transfersArrayList == null || transfersArrayList.isEmpty())
            return 00.0f;


        for (Transfers m : this.transfersArrayList) {
            for (int x : ((TransactionListActivity) getActivity()).expenseTrxnArray) {
                if (x == m.getId()) {
                    if (!m.isCancelled())
                        totalAmount += m.getCurrencyNeutralAmount();
                    break;
                }


            }

        }

        return totalAmount;
    }


    /*Called to refresh adapter , it will not fetch values from server */
    public void refreshAdapter() {
        try {
            // Bulk header only when the activity exists, is in bulk mode and bulk mode is owned by
            // this tab; otherwise the normal total line is restored.
            if ((TransactionListActivity) getActivity() != null && ((TransactionListActivity) getActivity()).getBulkMode() && ((TransactionListActivity) getActivity()).getBulkOwnedBy() == 3) {
                try {
                    bulkCheckbox.setVisibility(View.VISIBLE);
                    bulkCountTV.setVisibility(View.VISIBLE);
                    allTransactionsTotalTV.setVisibility(View.GONE);
                    // Example: 2 rows selected summing 350 gives "2 selected " followed by the
                    // currency symbol and the formatted 350; INR uses getFormattedValue and other
                    // currencies getAmountFormatted.
                    int selectedItemCount = ((TransactionListActivity) getActivity()).expenseTrxnArray.size();
                    if (selectedItemCount > 0) {
                        String visibilityText;
                        float totalSummation = performSummationForSelectedTransactions();
                        if (defCurrency.equalsIgnoreCase("INR"))
                            visibilityText = selectedItemCount + " selected " + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), totalSummation);
                        else
                            visibilityText = selectedItemCount + " selected " + Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), totalSummation, defCurrency);
                        bulkCountTV.setText(visibilityText);

                    } else {
                        bulkCountTV.setText("");

                    }
                    ((TransactionListActivity) getActivity()).updateMerchantLineTrendIconStatus();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            } else {
                try {
                    bulkCountTV.setText("");
                    bulkCheckbox.setVisibility(View.GONE);
                    bulkCountTV.setVisibility(View.GONE);
                    allTransactionsTotalTV.setVisibility(View.VISIBLE);
                } catch (Exception ignore) {
                }
            }
            // Redraws without querying the rows again; only the unseen count is reloaded, using
            // the show-all flag.
            if (mAdapter != null) {
                DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getActivity());
                unseenTransactionCount = 0;
                if (isShowAllTransactions) {
                    unseenTransactionCount = dbManager.fetchUnSeenTransferCount(month, year, true);
                } else {
                    unseenTransactionCount = dbManager.fetchUnSeenTransferCount(month, year, false);
                }
                seenTrxnFlag = true;
                mAdapter.notifyDataSetChanged();
                // With the reimburse flag set, search runs even for empty text so that the header
                // shows the loan total; otherwise it runs only when there is text.
                if (((TransactionListActivity) getActivity()).checkBoxReimburseFlag) {
                    if (!((TransactionListActivity) getActivity()).textToSearch.isEmpty())
                        search(((TransactionListActivity) getActivity()).textToSearch);
                    else
                        search("");
                } else if (!((TransactionListActivity) getActivity()).textToSearch.isEmpty()) {
                    search(((TransactionListActivity) getActivity()).textToSearch);
                }


            }
        } catch (Exception e) {
            // Errors are printed and reported through UpdateServerFlags with a tag and the
            // exception text.
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.callUpdateAPI("EXCEPTION TLF refreshAdapter: " + e.toString());
        }
    }

    public void search(String s) {
        try {
            // The adapter's filter returns the total for the rows matching s; this replaces
            // whatever the header showed before.
            long totalAmount = mAdapter.filter(s);
            if (((TransactionListActivity) getActivity()).isExpenseNotification && ((TransactionListActivity) getActivity()).notificationTotalXer > 0.00f) {
                // The notification total is cast to long, which drops any fraction: 123.75 becomes
                // 123.
                totalAmount = (long) ((TransactionListActivity) getActivity()).notificationTotalXer;
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_alert));
            } else
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.transaction_text_color));

            // Always formatted with getFormattedValue, for any currency, and labelled as a loan
            // total when the reimburse flag is set.
            String totalSpendText = ((TransactionListActivity) getActivity()).checkBoxReimburseFlag ? "TOTAL LOAN GIVEN  " +
                    Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), totalAmount) : "TOTAL " + Utils.getCurrencySymbol(defCurrency) +
                    Utils.getFormattedValue(getContext(), totalAmount);
            allTransactionsTotalTV.setText(totalSpendText);
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.callUpdateAPI("EXCEPTION TLF search: " + e.toString());
        }

    }

    /**
     * 0 sorts by amount highest first, 1 lowest first, 2 newest first and 3 oldest first; any
     * other value leaves the order and sortOrder unchanged but still republishes the list.
     */
    public void sortArrayList(int sortType) {
        try {
            switch (sortType) {
                case 0:
                    sortOrder = SortOrder.AMOUNT_HIGHEST_FIRST;
                    sortListAccordingToHighestAmountFirst();
                    break;
                case 1:
                    sortOrder = SortOrder.AMOUNT_LOWEST_FIRST;
                    sortListAccordingToLowestAmountFirst();
                    break;
                case 2:
                    sortOrder = SortOrder.DATE_NEWEST_FIRST;
                    sortListAccordingToNewestDateFirst();
                    break;
                case 3:
                    sortOrder = SortOrder.DATE_OLDEST_FIRST;
                    sortListAccordingToOldestDateFirst();
                    break;
            }


            // filteredArrayList is filled first, so the adapter's list can then be cleared and
            // refilled from it even if it is the same object as transfersArrayList.
            mAdapter.filteredArrayList.clear();
            mAdapter.filteredArrayList.addAll(transfersArrayList);
            mAdapter.transfersArrayList.clear();
            mAdapter.transfersArrayList.addAll(mAdapter.filteredArrayList);
            seenTrxnFlag = true;
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.callUpdateAPI("EXCEPTION TLF sort: " + e.toString());
        }

    }

    /* Called while populating adapter for fresh data load */
    public void updateAdapter(int month, int year, boolean isShowAllTransactions) {
        try {
            float totalSpend = 0.00f;
            DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getActivity());

            // Stored so that onResume, the WR checkbox and refreshAdapter reuse the same period.
            this.month = month;
            this.year = year;
            this.isShowAllTransactions = isShowAllTransactions;

            if (transfersArrayList == null)
                transfersArrayList = new ArrayList<>();
            transfersArrayList.clear();


            // A selectedFromMillies of 0 means the activity has no date range; otherwise the
            // activity's range and bank and account lists are used.
            if (((TransactionListActivity) getActivity()).selectedFromMillies == 0) {
                if (!isShowAllTransactions) {

                    // The month range runs from the earliest to the latest non-INCOME row tagged
                    // with custom_month and custom_year. If there are none, the range is now to 0,
                    // and BETWEEN with a lower bound above the upper bound matches nothing.
                    long startMillis = System.currentTimeMillis();
                    QueryBuilder<Transfers, Integer> queryBuilder = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getTransfersDao().queryBuilder();

                    try {
                        queryBuilder.where().eq("custom_month", month).and().eq("custom_year", year).and().ne("type","INCOME");
                        queryBuilder.orderBy("time_in_millis", true);
                        if (queryBuilder.countOf() > 0)
                            startMillis = queryBuilder.queryForFirst().getTimeInMillis();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long endMillis = 0;
                    try {
                        // reset drops the first where clause and ascending order before the
                        // descending query for the latest time.
                        queryBuilder.reset();
                        queryBuilder.where().eq("custom_month", month).and().eq("custom_year", year).and().ne("type","INCOME");
                        queryBuilder.orderBy("time_in_millis", false);
                        if (queryBuilder.countOf() > 0)
                            endMillis = queryBuilder.queryForFirst().getTimeInMillis();
                        else
                            endMillis = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    transfersArrayList.addAll(fetchTransfersFromDB(startMillis, endMillis, false, null, null));
                    totalSpend = fetchSumOfTransfers(startMillis, endMillis, false, null, null);
                    unseenTransactionCount = dbManager.fetchUnSeenTransferCount(month, year, false);

                } else {
                    // Show-all mode passes 0 for both bounds, which the fetch methods ignore in
                    // that mode.
                    transfersArrayList.addAll(fetchTransfersFromDB(0, 0, true, null, null));
                    totalSpend = fetchSumOfTransfers(0, 0, true, null, null);
                    unseenTransactionCount = dbManager.fetchUnSeenTransferCount(month, year, true);
                }
            } else {
                transfersArrayList.addAll(fetchTransfersFromDB(((TransactionListActivity) getActivity()).selectedFromMillies, ((TransactionListActivity) getActivity()).selectedToMillies, false, ((TransactionListActivity) getActivity()).selectedBankList, ((TransactionListActivity) getActivity()).selectedAccountList));
                totalSpend = fetchSumOfTransfers(((TransactionListActivity) getActivity()).selectedFromMillies, ((TransactionListActivity) getActivity()).selectedToMillies, false, ((TransactionListActivity) getActivity()).selectedBankList, ((TransactionListActivity) getActivity()).selectedAccountList);
                unseenTransactionCount = dbManager.fetchUnSeenTransferCount(month, year, true);
            }

            // A notification-driven view replaces the computed total with the activity's value and
            // shows it in the alert color.
            if (((TransactionListActivity) getActivity()).isExpenseNotification && ((TransactionListActivity) getActivity()).notificationTotalXer > 0.00f) {
                totalSpend = ((TransactionListActivity) getActivity()).notificationTotalXer;
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
            } else
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(getContext(), R.color.transaction_text_color));

            // Reapplies the current sort to the freshly loaded rows.
            switch (sortOrder) {
                case AMOUNT_HIGHEST_FIRST:
                    sortListAccordingToHighestAmountFirst();
                    break;
                case AMOUNT_LOWEST_FIRST:
                    sortListAccordingToLowestAmountFirst();
                    break;
                case DATE_NEWEST_FIRST:
                    sortListAccordingToNewestDateFirst();
                    break;
                case DATE_OLDEST_FIRST:
                    sortListAccordingToOldestDateFirst();
                    break;
            }

            // The adapter's filtered list is refilled from the fresh rows before
            // notifyDataSetChanged.
            mAdapter.filteredArrayList.clear();
            mAdapter.filteredArrayList.addAll(transfersArrayList);
            seenTrxnFlag = true;
            mAdapter.notifyDataSetChanged();
            String currentDate = ((TransactionListActivity) getActivity()).getFilterTitleText("",
                    month, year, isShowAllTransactions);

            // INR amounts go through getFormattedValue and other currencies through
            // getAmountFormatted with the currency code; otherwise the two branches build the same
            // text.
            if (defCurrency.equalsIgnoreCase("INR"))
                if (((TransactionListActivity) getActivity()).isExpenseNotification)
                    allTransactionsTotalTV.setText("TOTAL " + ((TransactionListActivity) getActivity()).notificationTitle + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), totalSpend));
                else {
                    // The balance form needs a month or range view, a visible filter chip group
                    // and non-zero credits or debits, which only the bank-filtered sum produces.
                    // Example: credits 500 and debits 200 give the title, then Balance with 300,
                    // then "( +500 -200 )".
                    if (!isShowAllTransactions && ((TransactionListActivity) getActivity()).isFilterChipGroupVisible() && (credits != 0 || debits != 0)) {
                        if (totalSpend == 0 && (credits == 0 && debits == 0))
                            allTransactionsTotalTV.setText(currentDate + " " + Utils.getCurrencySymbol(defCurrency) + "0");
                        else
                            allTransactionsTotalTV.setText(currentDate + " Balance: " + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), totalSpend) + "\n( +" + Utils.getFormattedValue(getContext(), credits) + " -" + Utils.getFormattedValue(getContext(), debits) + " )");
                    } else
                        allTransactionsTotalTV.setText(currentDate + "  (" + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), totalSpend) + ")");
                }
            else {
                if (((TransactionListActivity) getActivity()).isExpenseNotification)
                    allTransactionsTotalTV.setText("TOTAL " + ((TransactionListActivity) getActivity()).notificationTitle + Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), totalSpend, defCurrency));
                else {
                    if (!isShowAllTransactions && ((TransactionListActivity) getActivity()).isFilterChipGroupVisible() && (credits != 0 || debits != 0)) {
                        if (totalSpend == 0 && (credits == 0 && debits == 0))
                            allTransactionsTotalTV.setText(currentDate + " " + Utils.getCurrencySymbol(defCurrency) + "0");
                        else
                            allTransactionsTotalTV.setText(currentDate + " Balance: " + Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), totalSpend, defCurrency) + "\n( +" + Utils.getAmountFormatted(getContext(), credits, defCurrency) + " -" + Utils.getAmountFormatted(getContext(), debits, defCurrency) + " )");
                    } else
                        allTransactionsTotalTV.setText(currentDate + "  (" + Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), totalSpend, defCurrency) + ")");
                }
            }

            // For an empty list, one of two empty-state layouts is shown, picked by whether "INR"
            // contains the currency code, and the total line is hidden.
            if (transfersArrayList.size() == 0) {
                if ("INR".contains(defCurrency))
                    noTransactionRelLay.setVisibility(View.VISIBLE);
                else
                    noTransactionRelLayCurrency.setVisibility(View.VISIBLE);

                allTransactionsTotalTV.setVisibility(View.GONE);

            } else {
                noTransactionRelLay.setVisibility(View.GONE);
                noTransactionRelLayCurrency.setVisibility(View.GONE);
                // With rows present, the total line comes back only outside bulk mode, where the
                // bulk header does not take its place.
                if (!((TransactionListActivity) getActivity()).getBulkMode())
                    allTransactionsTotalTV.setVisibility(View.VISIBLE);
            }
            noTransactionRelLay.invalidate();
            noTransactionRelLayCurrency.invalidate();
            allTransactionsTotalTV.invalidate();
            // After a fresh load, the active search text and the reimburse header are reapplied,
            // as in refreshAdapter.
            if (((TransactionListActivity) getActivity()).checkBoxReimburseFlag) {
                if (!((TransactionListActivity) getActivity()).textToSearch.isEmpty())
                    search(((TransactionListActivity) getActivity()).textToSearch);
                else
                    search("");
            } else if (!((TransactionListActivity) getActivity()).textToSearch.isEmpty()) {
                search(((TransactionListActivity) getActivity()).textToSearch);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(getContext(), null);
            updateServerFlags.callUpdateAPI("EXCEPTION TRLF updateAdapter: " + e.toString());
        }

    }


    /**
     * Runs only after a list has been shown. It marks the period's rows as seen in the database
     * and in memory, then clears seenTrxnFlag so repeat calls do nothing until the next display.
     */
    public void updateUnseenFlagInDB() {
        if (seenTrxnFlag) {
            DatabaseManager dbManager = DatabaseManager.getDataBaseManager(getActivity());
            dbManager.updateSeenFlagInTransferTable(month, year, isShowAllTransactions);
            long tSize = transfersArrayList.size();
            for (int i = 0; i < tSize; i++)
                transfersArrayList.get(i).setIsSeenByUser(true);
            seenTrxnFlag = false;
        }
    }
}
