/*
 * Shows income entries for one month, for all time up to now, or for a custom date range filtered
 * by bank and account. It merges rows of type "INCOME" from the Transfers table with rows of type
 * "Cash Transfer Income" from the CashInFlow table into one list of Transfers. updateAdapter
 * drives each load: it picks a time window, gets rows from fetchTransfersFromDB and the header
 * total from fetchSumOfTransfers, reapplies the current SortOrder, fills the TransferAdapter and
 * reapplies any search text. State is shared with the hosting TransactionListActivity, which holds
 * the filters, the search text, bulk mode and the two selected-id lists.
 */
package com.dalsaro.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;
import com.dalsaro.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * TransferAdapter is handed this fragment as both its tap callback and its long-press callback, so
 * onItemClicked and onItemLongClick receive adapter positions. Almost every method casts
 * getActivity() to TransactionListActivity, so the fragment only works while attached to that
 * activity.
 */
public class IncomeListFragment extends Fragment implements OnItemClickListener.OnItemClickCallback, OnItemLongClickListener {

    /**
     * Static, so it is shared by every instance: the most recent newInstance or onCreate call sets
     * it. displayMerchantLineTrend passes it to TransactionLineChartFragment as the month span of
     * the chart.
     */
    private static int totalMonths;
    /**
     * Static and assigned in onActivityCreated. The dialog buttons read it through
     * getFirebaseAnalytics, which returns null if they run before that assignment.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set to true each time the adapter is given data, and cleared by updateUnseenFlagInDB after
     * it writes. Repeated calls without a reload therefore touch the database only once.
     */
    private boolean seenTrxnFlag = false;
    /**
     * The full loaded list before any search filtering. updateAdapter clears and refills it, and
     * the sort helpers reorder it in place. It is public, so other code can read the current
     * entries.
     */
    public ArrayList<Transfers> transfersArrayList;
    /**
     * Replaced in onActivityCreated by the configured currency. A value of "INR" selects
     * Utils.getFormattedValue and the noTransactionRelLay empty state; any other code selects
     * Utils.getAmountFormatted and noTransactionRelLayCurrency.
     */
    private String defCurrency = "INR";
    private TransferAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RelativeLayout noTransactionRelLay;
    private RelativeLayout noTransactionRelLayCurrency;
    private TextView no_transactions_tv;
    private TextView allTransactionsTotalTV;
    private CheckBox allTransactionsChkbox;
    private CheckBox bulkCheckbox;
    private TextView bulkCountTV;
    private TextView incomeTrackingTV;
    private ImageView incomeSmallIV;
    /**
     * Read from the arguments in onCreate and overwritten by each updateAdapter call.
     * refreshAdapter and updateUnseenFlagInDB pass it on so they match the last load.
     */
    private boolean isShowAllTransactions = false;
    private int year, month;
    private ArrayList<Integer> seenArrayList;
    /**
     * Holds the last result of fetchUnSeenIncomeCount, as refreshed by updateAdapter,
     * refreshAdapter and getUnseenCount.
     */
    private long unseenTransactionCount = 0;
    /**
     * Reset to DATE_NEWEST_FIRST in onCreate. updateAdapter reapplies it after every reload, so a
     * reload keeps the order the user last picked in sortArrayList.
     */
    private IncomeListFragment.SortOrder sortOrder;
    /**
     * The starting value 70 means "not yet taken from the activity". The scroll listener in
     * onCreateView replaces it once with the activity's FAB height and uses it as the list's
     * bottom padding.
     */
    private int FABHeight = 70;
    /**
     * Reloaded from the "privacyBlurEnabled" preference on every onResume and applied to the total
     * header.
     */
    private boolean pixelateAmount = false;
    /**
     * Kept as a field so that a second showEnableIncomeDialog call can hide a dialog that is still
     * showing before it builds a new one.
     */
    private AlertDialog incomeTrackingDialog;

    public IncomeListFragment() {
        // Required empty public constructor
    }
    /**
     * Static accessors and triggers from here to triggerEnableIncomeDialog let the anonymous
     * listeners reach private members through an explicit fragment argument.
     */
    public static FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }
    public static ImageView getIncomeSmallIV(IncomeListFragment fragment) {
        return fragment.incomeSmallIV;
    }

    /**
     * The month, year, month span and all-time flag go into the arguments Bundle so they survive
     * recreation; onCreate reads them back. The static totalMonths is also set here right away,
     * before onCreate runs.
     */
    public static IncomeListFragment newInstance(int month, int year, boolean isShowAllTransactions, int diffInMonth) {
        IncomeListFragment fragment = new IncomeListFragment();
        Bundle args = new Bundle();
        args.putInt("month", month);
        args.putInt("year", year);
        args.putInt("diffInMonth", diffInMonth);
        args.putBoolean("isShowAllTransactions", isShowAllTransactions);
        fragment.setArguments(args);

        totalMonths = diffInMonth;
        return fragment;
    }

    public static int getFABHeight3(IncomeListFragment fragment) {
        return fragment.FABHeight;
    }

    public static TextView getAllTransactionsTotalTV(IncomeListFragment fragment) {
        return fragment.allTransactionsTotalTV;
    }

    public static TextView getIncomeTrackingTV(IncomeListFragment fragment) {
        return fragment.incomeTrackingTV;
    }

    public static void setFABHeight(IncomeListFragment fragment, int FABHeight) {
        fragment.FABHeight = FABHeight;
    }

    public static void triggerBulkIncomeMapping(IncomeListFragment fragment) {
        fragment.showBulkIncomeMappingScreen();
    }

    public static void triggerEnableIncomeDialog(IncomeListFragment fragment) {
        fragment.showEnableIncomeDialog();
    }

    /**
     * Sums the currency-neutral amount of each loaded entry whose id is in either selection list
     * of the activity, skipping cancelled entries. Example: entries 5 (100), 7 (250, cancelled)
     * and 9 (40) with expenseTrxnArray [5, 7] and cihTrxnArray [9] give 100 + 40 = 140. Selected
     * ids that are not in the loaded list add nothing, and a null or empty list returns 0.
     */
    public float performSummationForSelectedTransactions() {
        float amount = 0.0f;
        if (transfersArrayList != null && !transfersArrayList.isEmpty()) {
            for (Transfers tempTrxn : transfersArrayList) {
                boolean found = false;
                // Both lists are scanned in a linear pass per entry. cihTrxnArray is searched only
                // when the id is not already in expenseTrxnArray, so an id held in both lists is
                // still counted once.
                for (int trxnId : ((TransactionListActivity) getActivity()).expenseTrxnArray) {
                    if (trxnId == tempTrxn.getId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (int trxnId : ((TransactionListActivity) getActivity()).cihTrxnArray) {
                        if (trxnId == tempTrxn.getId()) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found && !tempTrxn.isCancelled()) {
                    amount = amount + tempTrxn.getCurrencyNeutralAmount();
                }
            }
        }
        return amount;
    }

    // Toggles the selection of the transaction at the given position
    private void bulkModeUpdateSelectedList(int position) {
        // The category decides which list owns the id: "Cash In Hand" entries go to cihTrxnArray
        // and all others to expenseTrxnArray. The bulk checkbox and displayMerchantLineTrend use
        // the same split, so a selection made here is read back there.
        if (mAdapter.transfersArrayList.get(position).getCategory().equalsIgnoreCase("Cash In Hand")) {
            boolean found = false;
            for (int trxnId : ((TransactionListActivity) getActivity()).cihTrxnArray) {
                if (trxnId == mAdapter.transfersArrayList.get(position).getId()) {
                    found = true;
                    break;
                }
            }
            // The id is boxed with Integer.valueOf so that ArrayList.remove(Object) deletes it by
            // value. Passing a plain int would select remove(int) and delete by index instead.
            if (!found)
                ((TransactionListActivity) getActivity()).cihTrxnArray.add(Integer.valueOf(mAdapter.transfersArrayList.get(position).getId()));
            else
                ((TransactionListActivity) getActivity()).cihTrxnArray.remove(Integer.valueOf(mAdapter.transfersArrayList.get(position).getId()));
        } else {
            boolean found = false;
            for (int trxnId : ((TransactionListActivity) getActivity()).expenseTrxnArray) {
                if (trxnId == mAdapter.transfersArrayList.get(position).getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ((TransactionListActivity) getActivity()).expenseTrxnArray.add(Integer.valueOf(mAdapter.transfersArrayList.get(position).getId()));
            } else {
                ((TransactionListActivity) getActivity()).expenseTrxnArray.remove(Integer.valueOf(mAdapter.transfersArrayList.get(position).getId()));
            }
        }
    }

    /**
     * Finds credit transfers of type "WALLET TRANSFER IN" that are not cancelled, have fo false
     * and do not carry one of the three payment-credited notes. They are passed to
     * Utils.showBulkUpdateTransferDialog with "WALLET TRANSFER IN" as the source type and "INCOME"
     * as the target type. With no matches it only shows a toast.
     */
    private void showBulkIncomeMappingScreen() {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getContext());
        QueryBuilder<Transfers, Integer> queryBuilder = databaseManager.getDatabaseHelper().getTransfersDao().queryBuilder();
        try {
            Where<Transfers, Integer> where = queryBuilder.where();
            where.eq("type", "WALLET TRANSFER IN").and().ne("note", "SIP Payment Credited").and().ne("note", "Loan Payment Credited").and().ne("note", "EMI Payment Credited").and().eq("is_cancelled", false).and().eq("fo", false);
            // The false argument sorts descending, so the largest cn_amount is offered first in
            // the mapping dialog.
            queryBuilder.orderBy("cn_amount", false);

            List<Transfers> listTransfers = queryBuilder.query();

            if (listTransfers != null && listTransfers.size() > 0) {
                ArrayList<Transfers> txnList = new ArrayList<>(listTransfers);
                Utils.showBulkUpdateTransferDialog(getActivity(), txnList, databaseManager, "", "", "WALLET TRANSFER IN", "INCOME");
            } else {
                Utils.showToastLong(getContext(), "There are no credit transactions under Others tab to map as Income");
            }
        } catch (Exception e) {
        }
    }

    private void showEnableIncomeDialog() {
        // Hides a dialog that is still showing so two income-tracking dialogs are never on screen
        // together.
        if (incomeTrackingDialog != null && incomeTrackingDialog.isShowing()) {
            incomeTrackingDialog.hide();
        }
        incomeTrackingDialog = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle("Enable Income Tracking")
                .setMessage("Income tracking can help you to:\n1. Track income transactions separately under income tab\n2. Track income vs expenses trend on the line chart")
                .setPositiveButton("Ok, Enable income tracking", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Both flags are set to true: "income_tracking_enabled" is what onStart,
                        // refreshAdapter and updateAdapter check before showing the total header.
                        DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("income_tracking_enabled", true).apply();
                        DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("income_line_chart_enabled", true).commit();

                        // Puts the header into the same enabled state that onStart sets when the
                        // preference is already true, without waiting for the next start.
                        getIncomeTrackingTV(IncomeListFragment.this).setVisibility(View.GONE);
                        getIncomeSmallIV(IncomeListFragment.this).setVisibility(View.VISIBLE);
                        getAllTransactionsTotalTV(IncomeListFragment.this).setVisibility(View.VISIBLE);

                        getFirebaseAnalytics().logEvent("incomTrkEnabled", null);
                        Utils.logChurnEvent(getContext(), "Income tracking enabled");
                        Utils.showToast(getContext(), "Income tracking is enabled successfully");
                        dialog.dismiss();

                        // Moves the activity's month spinner to its first entry before the mapping
                        // dialog opens. A failure here is ignored so the mapping dialog still
                        // opens.
                        try {
                            ((TransactionListActivity) getActivity()).monthSpinner.setSelection(0);
                        } catch (Exception e) {
                        }
                        triggerBulkIncomeMapping(IncomeListFragment.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only logs and closes the dialog; the preferences stay unchanged, so
                        // onStart keeps showing incomeTrackingTV.
                        getFirebaseAnalytics().logEvent("incomTrkDenied", null);
                        Utils.logChurnEvent(getContext(), "Income tracking denied");
                        dialog.dismiss();
                    }
                })
                .create();

        incomeTrackingDialog.show();
    }

    /**
     * Returns Transfers "INCOME" rows followed by CashInFlow "Cash Transfer Income" rows converted
     * to Transfers. A non-empty bank list selects the filter path; otherwise isAllList picks a
     * window of fromMillis to toMillis, or all time. bank_name "Others" and fo true are excluded
     * on every path. Cancelled rows are not excluded here, although fetchSumOfTransfers leaves
     * them out of the total.
     */
    private List<Transfers> fetchTransfersFromDB(long fromMillis, long toMillis, boolean isAllList, List<String> bankNameArrayList, List<String> accountNameArrayList) {
        List<Transfers> transfersList = new ArrayList<Transfers>();
        List<CashInFlow> cihList = new ArrayList<CashInFlow>();
        List<String> selectedBankList = new ArrayList<String>();
        List<String> selectedAccountList = new ArrayList<String>();

        try {
            QueryBuilder<Transfers, Integer> queryBuilderTransactions = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getTransfersDao().queryBuilder();
            QueryBuilder<CashInFlow, Integer> queryBuilderCIH = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getCashInFlowDao().queryBuilder();

            // The current time is used as an upper bound, so future-dated entries are left out of
            // the month and all-time paths. The bank-filter path has no such bound.
            Calendar cal = Calendar.getInstance();

            // The SQL IN on bank_name only narrows the rows. The loop below then keeps a row only
            // when its bank and account match the same index in the two parallel lists. Example:
            // banks ["A", "B"] and accounts ["x", "y"] keep A/x and B/y but drop A/y.
            // accountNameArrayList must be at least as long as bankNameArrayList.
            if (bankNameArrayList != null && bankNameArrayList.size() != 0) {
                Where<Transfers, Integer> where = queryBuilderTransactions.where();
                where.between("time_in_millis", fromMillis, toMillis).and().ne("bank_name", "Others").and().in("bank_name", bankNameArrayList).and().eq("type", "INCOME").and().eq("fo", false);
                List<Transfers> queryResult = queryBuilderTransactions.query();
                int innerBankNameArrayListSize = bankNameArrayList.size();

                for (Transfers transfers : queryResult) {
                    for (int i = 0; i < innerBankNameArrayListSize; i++) {
                        // Both names are compared with equalsIgnoreCase, and the break stops at
                        // the first matching pair so a row is added at most once.
                        if (bankNameArrayList.get(i).equalsIgnoreCase(transfers.getBankName()) && accountNameArrayList.get(i).equalsIgnoreCase(transfers.getAccount())) {
                            transfersList.add(transfers);
                            break;
                        }
                    }
                }

                // The same bank and account pairing is applied to the CashInFlow rows, using the
                // same list size.
                Where<CashInFlow, Integer> whereCIH = queryBuilderCIH.where();
                whereCIH.between("time_in_millis", fromMillis, toMillis).and().ne("bank_name", "Others").and().in("bank_name", bankNameArrayList).and().eq("type", "Cash Transfer Income").and().eq("fo", false);

                List<CashInFlow> queryResultCIH = queryBuilderCIH.query();

                for (CashInFlow cif : queryResultCIH) {
                    for (int i = 0; i < innerBankNameArrayListSize; i++) {
                        if (bankNameArrayList.get(i).equalsIgnoreCase(cif.getBankName()) && accountNameArrayList.get(i).equalsIgnoreCase(cif.getAccount())) {
                            cihList.add(cif);
                            break;
                        }
                    }
                }

            } else {
                if (!isAllList) {
                    Where<Transfers, Integer> where = queryBuilderTransactions.where();
                    where.between("time_in_millis", fromMillis, toMillis).and().ne("bank_name", "Others").and().le("time_in_millis", cal.getTimeInMillis()).and().eq("type", "INCOME").and().eq("fo", false);

                    Where<CashInFlow, Integer> whereCIH = queryBuilderCIH.where();
                    whereCIH.between("time_in_millis", fromMillis, toMillis).and().ne("bank_name", "Others").and().le("time_in_millis", cal.getTimeInMillis()).and().eq("type", "Cash Transfer Income").and().eq("fo", false);
                } else {
                    // The all-time path has no between clause, so fromMillis and toMillis are
                    // ignored; updateAdapter passes 0 for both.
                    Where<Transfers, Integer> where = queryBuilderTransactions.where();
                    where.ne("bank_name", "Others").and().le("time_in_millis", cal.getTimeInMillis()).and().eq("type", "INCOME").and().eq("fo", false);

                    Where<CashInFlow, Integer> whereCIH = queryBuilderCIH.where();
                    whereCIH.ne("bank_name", "Others").and().le("time_in_millis", cal.getTimeInMillis()).and().eq("type", "Cash Transfer Income").and().eq("fo", false);
                }
                transfersList = queryBuilderTransactions.query();

                cihList = queryBuilderCIH.query();
            }

            // Converted CashInFlow rows are appended after the Transfers rows. The final order
            // comes from the sort that updateAdapter applies afterwards.
            if (cihList != null) {
                if (transfersList != null)
                    transfersList.addAll(Utils.convertCIHListToTrannsfers(cihList));
                else
                    return Utils.convertCIHListToTrannsfers(cihList);
            }


        } catch (SQLException e) {
            // On a SQLException the rows collected so far are still returned, so the list may hold
            // Transfers rows without their CashInFlow rows.
            e.printStackTrace();
        }
        return transfersList;
    }

    /**
     * Returns the total for the same filters as fetchTransfersFromDB, but only over rows that are
     * not cancelled. The bank path adds amounts in memory using the same bank and account pairing.
     * The other paths run SQL SUM(cn_amount) queries and read the single value with
     * Utils.getRawResultValue. Errors are swallowed, and the total reached so far is returned.
     */
    private float fetchSumOfTransfers(long fromMillis, long toMillis, boolean isAllList, List<String> bankNameArrayList, List<String> accountNameArrayList) {
        float totalXER = 0.0f;
        DatabaseManager myDB = DatabaseManager.getDataBaseManager(getActivity());
        QueryBuilder<Transfers, Integer> queryBuilder = myDB.getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers, Integer> where = queryBuilder.where();

        QueryBuilder<CashInFlow, Integer> queryBuilderCIH = myDB.getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where<CashInFlow, Integer> whereCIH = queryBuilderCIH.where();

        Calendar cal = Calendar.getInstance();
        List<Transfers> transfersList = new ArrayList<Transfers>();
        List<CashInFlow> cihList = new ArrayList<CashInFlow>();
        try {
            if (bankNameArrayList != null && bankNameArrayList.size() != 0) {
                // Each builder call adds one clause to the same Where and returns it. The
                // following where.and(...) call takes as many clauses as it has arguments (six
                // here) and joins them with AND, so the number of arguments must match the number
                // of clauses added.
                Where<Transfers, Integer> where1 = where.between("time_in_millis", fromMillis, toMillis);
                Where<Transfers, Integer> where2 = where.in("bank_name", bankNameArrayList);
                Where<Transfers, Integer> where3 = where.ne("bank_name", "Others");
                Where<Transfers, Integer> where4 = where.eq("is_cancelled", false);
                Where<Transfers, Integer> where5 = where.eq("type", "INCOME");
                Where<Transfers, Integer> where6 = where.eq("fo", false);

                where.and(where1, where2, where3, where4, where5, where6);
                transfersList = queryBuilder.query();

                int innerBankNameArrayListSize = bankNameArrayList.size();
                // Adds only rows whose bank and account match at the same index, as in
                // fetchTransfersFromDB. An unpaired bank entry therefore adds nothing even though
                // the SQL matched it.
                for (Transfers transfer : transfersList) {
                    for (int i = 0; i < innerBankNameArrayListSize; i++) {
                        if (bankNameArrayList.get(i).equalsIgnoreCase(transfer.getBankName()) && accountNameArrayList.get(i).equalsIgnoreCase(transfer.getAccount())) {
                            totalXER = totalXER + transfer.getCurrencyNeutralAmount();
                            break;
                        }
                    }
                }

                Where<CashInFlow, Integer> where1CIH = whereCIH.between("time_in_millis", fromMillis, toMillis);
                Where<CashInFlow, Integer> where2CIH = whereCIH.in("bank_name", bankNameArrayList);
                Where<CashInFlow, Integer> where3CIH = whereCIH.ne("bank_name", "Others");
                Where<CashInFlow, Integer> where4CIH = whereCIH.eq("is_cancelled", false);
                Where<CashInFlow, Integer> where5CIH = whereCIH.eq("type", "Cash Transfer Income");
                Where<CashInFlow, Integer> where6CIH = whereCIH.eq("fo", false);

                // The CashInFlow side repeats the six clauses with type "Cash Transfer Income", so
                // both tables add to the same total.
                whereCIH.and(where1CIH, where2CIH, where3CIH, where4CIH, where5CIH, where6CIH);
                cihList = queryBuilderCIH.query();

                for (CashInFlow cif : cihList) {
                    for (int i = 0; i < innerBankNameArrayListSize; i++) {
                        if (bankNameArrayList.get(i).equalsIgnoreCase(cif.getBankName()) && accountNameArrayList.get(i).equalsIgnoreCase(cif.getAccount())) {
                            totalXER = totalXER + cif.getCurrencyNeutralAmount();
                            break;
                        }
                    }
                }

            } else {
                if (!isAllList) {
                    Where<Transfers, Integer> where1 = where.between("time_in_millis", fromMillis, toMillis);
                    Where<Transfers, Integer> whereBankName = where.ne("bank_name", "Others");
                    Where<Transfers, Integer> where2 = where.eq("is_cancelled", false);
                    Where<Transfers, Integer> where3 = where.eq("type", "INCOME");
                    Where<Transfers, Integer> where4 = where.eq("fo", false);
                    Where<Transfers, Integer> where5 = where.le("time_in_millis", cal.getTimeInMillis());
                    where.and(where1, whereBankName, where2, where3, where4, where5);

                    Where<CashInFlow, Integer> where1CIH = whereCIH.between("time_in_millis", fromMillis, toMillis);
                    Where<CashInFlow, Integer> whereBankNameCIH = whereCIH.ne("bank_name", "Others");
                    Where<CashInFlow, Integer> where2CIH = whereCIH.eq("is_cancelled", false);
                    Where<CashInFlow, Integer> where3CIH = whereCIH.eq("type", "Cash Transfer Income");
                    Where<CashInFlow, Integer> where4CIH = whereCIH.eq("fo", false);
                    Where<CashInFlow, Integer> where5CIH = whereCIH.le("time_in_millis", cal.getTimeInMillis());
                    whereCIH.and(where1CIH, whereBankNameCIH, where2CIH, where3CIH, where4CIH, where5CIH);

                } else {
                    Where<Transfers, Integer> whereBankName = where.ne("bank_name", "Others");
                    Where<Transfers, Integer> where2 = where.eq("is_cancelled", false);
                    Where<Transfers, Integer> where3 = where.eq("type", "INCOME");
                    Where<Transfers, Integer> where4 = where.eq("fo", false);
                    Where<Transfers, Integer> where5 = where.le("time_in_millis", cal.getTimeInMillis());
                    where.and(whereBankName, where2, where3, where4, where5);

                    Where<CashInFlow, Integer> whereBankNameCIH = whereCIH.ne("bank_name", "Others");
                    Where<CashInFlow, Integer> where2CIH = whereCIH.eq("is_cancelled", false);
                    Where<CashInFlow, Integer> where3CIH = whereCIH.eq("type", "Cash Transfer Income");
                    Where<CashInFlow, Integer> where4CIH = whereCIH.eq("fo", false);
                    Where<CashInFlow, Integer> where5CIH = whereCIH.le("time_in_millis", cal.getTimeInMillis());
                    whereCIH.and(whereBankNameCIH, where2CIH, where3CIH, where4CIH, where5CIH);

                }
                // selectRaw replaces the selected columns with one SUM, so queryRaw returns a
                // single value rather than entity rows.
                queryBuilder.selectRaw("SUM( cn_amount)");
                // The SUM is read only when countOf reports matching rows, so an empty match keeps
                // the running total unchanged.
                if (queryBuilder.countOf() > 0) {
                    totalXER = Utils.getRawResultValue(queryBuilder.queryRaw());
                }

                queryBuilderCIH.selectRaw("SUM( cn_amount)");
                if (queryBuilderCIH.countOf() > 0) {
                    // The CashInFlow sum is added to the Transfers sum: for example 1200 from
                    // Transfers plus 300 from CashInFlow gives 1500.
                    totalXER = totalXER + Utils.getRawResultValue(queryBuilderCIH.queryRaw());
                }
            }

        } catch (SQLException e) {
        }

        return totalXER;
    }

    /**
     * Passing rhs before lhs reverses Float.compare, which gives a descending order. Amounts 50,
     * 200, 120 become 200, 120, 50. Lists with fewer than two entries are left as they are.
     * Collections.sort is stable, so equal amounts keep their load order.
     */
    private void sortListAccordingToHighestAmountFirst() {
        if (transfersArrayList != null && transfersArrayList.size() > 1)
            Collections.sort(transfersArrayList, new Comparator<Transfers>() {
                @Override
                public int compare(Transfers lhs, Transfers rhs) {
                    return Float.compare(rhs.getCurrencyNeutralAmount(), lhs.getCurrencyNeutralAmount());
                }
            });
    }

    /**
     * Natural ascending order: amounts 50, 200, 120 become 50, 120, 200.
     */
    private void sortListAccordingToLowestAmountFirst() {
        if (transfersArrayList != null && transfersArrayList.size() > 1)
            Collections.sort(transfersArrayList, new Comparator<Transfers>() {
                @Override
                public int compare(Transfers lhs, Transfers rhs) {
                    return Float.compare(lhs.getCurrencyNeutralAmount(), rhs.getCurrencyNeutralAmount());
                }
            });
    }

    /**
     * Reversed Long.compare puts the largest timeInMillis, the most recent entry, first.
     */
    private void sortListAccordingToNewestDateFirst() {
        if (transfersArrayList != null && transfersArrayList.size() > 1)
            Collections.sort(transfersArrayList, new Comparator<Transfers>() {
                @Override
                public int compare(Transfers lhs, Transfers rhs) {
                    return Long.compare(rhs.getTimeInMillis(), lhs.getTimeInMillis());
                }
            });
    }

    /**
     * Ascending timeInMillis, so the earliest entry comes first.
     */
    private void sortListAccordingToOldestDateFirst() {
        if (transfersArrayList != null && transfersArrayList.size() > 1)
            Collections.sort(transfersArrayList, new Comparator<Transfers>() {
                @Override
                public int compare(Transfers lhs, Transfers rhs) {
                    return Long.compare(lhs.getTimeInMillis(), rhs.getTimeInMillis());
                }
            });
    }

    /**
     * Opens the add screen for the month and year currently shown. The "incomeList" extra is set
     * to true for income entry.
     */
    public void FABClicked() {
        Intent intent = new Intent(getActivity(), AddExpenseActivity.class);
        intent.putExtra("month", month);
        intent.putExtra("year", year);
        intent.putExtra("incomeList", true);
        startActivity(intent);
    }

    /**
     * Opens a line chart for the first selected id. expenseTrxnArray is checked before
     * cihTrxnArray, and a match also needs a category that fits its list. If the id is not in the
     * loaded list, trxnIndex stays -1 and nothing opens.
     */
    public void displayMerchantLineTrend() {
        int trxnIndex = -1;
        if (((TransactionListActivity) getActivity()).expenseTrxnArray.size() > 0) {
            for (int i = 0; i < transfersArrayList.size(); i++) {
                if (((TransactionListActivity) getActivity()).expenseTrxnArray.get(0) == transfersArrayList.get(i).getId()) {
                    if (!transfersArrayList.get(i).getCategory().equalsIgnoreCase("Cash In Hand")) {
                        trxnIndex = i;
                        break;
                    }
                }
            }
        } else if (((TransactionListActivity) getActivity()).cihTrxnArray.size() > 0) {
            for (int i = 0; i < transfersArrayList.size(); i++) {
                if (((TransactionListActivity) getActivity()).cihTrxnArray.get(0) == transfersArrayList.get(i).getId()) {
                    if (transfersArrayList.get(i).getCategory().equalsIgnoreCase("Cash In Hand")) {
                        trxnIndex = i;
                        break;
                    }
                }
            }
        }

        if (trxnIndex >= 0) {
            String note = transfersArrayList.get(trxnIndex).getNote();
            TransactionLineChartFragment fragment = null;
            if (!transfersArrayList.get(trxnIndex).getCategory().equalsIgnoreCase("Cash In Hand")) {
                // The type argument is "INCOME" for ordinary entries and "Cash In Hand" for
                // converted CashInFlow entries, together with the entry's note, its category and
                // the shared totalMonths.
                fragment = TransactionLineChartFragment.newInstance(note, "INCOME", transfersArrayList.get(trxnIndex).getCategory(), totalMonths);
            } else {
                fragment = TransactionLineChartFragment.newInstance(note, "Cash In Hand", transfersArrayList.get(trxnIndex).getCategory(), totalMonths);
            }
            fragment.show(getActivity().getSupportFragmentManager(), "transactionLineChartDialog");
        }
    }

    /**
     * Stores the count in unseenTransactionCount as well as returning it. It always passes false
     * for the all-time flag.
     */
    public long getUnseenCount(int month, int year) {
        DatabaseManager myDB = DatabaseManager.getDataBaseManager(getActivity());
        unseenTransactionCount = myDB.fetchUnSeenIncomeCount(month, year, false);
        return unseenTransactionCount;
    }

    /**
     * Clearing the activity's firstTimeOpen here comes before onResume in the lifecycle, so the
     * first onResume calls updateAdapter rather than only notifying the adapter.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        defCurrency = Utils.getConfiguredCurrency(getContext());
        ((TransactionListActivity) getActivity()).firstTimeOpen = false;

        // Set here because the dialog button handlers call getFirebaseAnalytics().logEvent
        // directly.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each newly created instance starts with the newest entries first, whatever order the
        // previous instance used.
        sortOrder = IncomeListFragment.SortOrder.DATE_NEWEST_FIRST;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Values from newInstance win; the Calendar values are used only when an argument key is
        // missing.
        month = getArguments().getInt("month", cal.get(Calendar.MONTH));
        year = getArguments().getInt("year", cal.get(Calendar.YEAR));
        totalMonths = getArguments().getInt("diffInMonth", cal.get(Calendar.YEAR));
        isShowAllTransactions = getArguments().getBoolean("isShowAllTransactions", false);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setHasOptionsMenu lets this fragment add to the activity's options menu.
        View rootView = inflater.inflate(R.layout.transfers_list_fragment, container, false);
        setHasOptionsMenu(true);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.all_transfer_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The list and adapter are created only when null, so a recreated view reuses the data
        // loaded earlier instead of starting empty.
        if (transfersArrayList == null) {
            transfersArrayList = new ArrayList<Transfers>();
        }
        seenArrayList = new ArrayList<Integer>();
        if (mAdapter == null) {
            mAdapter = new TransferAdapter(transfersArrayList, getActivity(), this, this);
        }
        mRecyclerView.setAdapter(mAdapter);
        bulkCheckbox = (CheckBox) rootView.findViewById(R.id.bulkChkbox);
        bulkCountTV = (TextView) rootView.findViewById(R.id.bulkCountTV);
        // Checking the box rebuilds both selection lists from every loaded entry, split by
        // category as in bulkModeUpdateSelectedList, and tells the activity bulk mode is on.
        // Unchecking clears both lists. Either way refreshAdapter then updates the count text and
        // the sum.
        bulkCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((TransactionListActivity) getActivity()).expenseTrxnArray.clear();
                    ((TransactionListActivity) getActivity()).cihTrxnArray.clear();
                    for (Transfers transfers : transfersArrayList) {
                        if (transfers.getCategory().equalsIgnoreCase("Cash In Hand"))
                            ((TransactionListActivity) getActivity()).cihTrxnArray.add(transfers.getId());
                        else
                            ((TransactionListActivity) getActivity()).expenseTrxnArray.add(transfers.getId());
                    }

                    ((TransactionListActivity) getActivity()).updateBulkMode(isChecked);
                } else {
                    ((TransactionListActivity) getActivity()).expenseTrxnArray.clear();
                    ((TransactionListActivity) getActivity()).cihTrxnArray.clear();
                }

                refreshAdapter();
            }
        });
        // Each header view is kept in a field because onStart, the dialog and refreshAdapter
        // switch them between visible and gone.
        allTransactionsTotalTV = (TextView) rootView.findViewById(R.id.allTransactionsTotalTV);
        incomeTrackingTV = (TextView) rootView.findViewById(R.id.incomeTrackingTV);
        incomeTrackingTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerEnableIncomeDialog(IncomeListFragment.this);
            }
        });

        incomeSmallIV = (ImageView) rootView.findViewById(R.id.incomeSmallIV);
        incomeSmallIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((TransactionListActivity) getActivity()).monthSpinner.setSelection(0);
                } catch (Exception e) {
                }
                triggerBulkIncomeMapping(IncomeListFragment.this);
            }
        });

        allTransactionsChkbox = (CheckBox) rootView.findViewById(R.id.allTransactionsChkbox);

        // This fragment never uses the all-transactions checkbox, so it is hidden as soon as it is
        // found.
        allTransactionsChkbox.setVisibility(View.GONE);


        noTransactionRelLay = (RelativeLayout) rootView.findViewById(R.id.no_transaction_rellay);
        noTransactionRelLayCurrency = (RelativeLayout) rootView.findViewById(R.id.noDataAvailableRelLayCurrency);
        no_transactions_tv = (TextView) rootView.findViewById(R.id.no_transactions_tv);
        no_transactions_tv.setText("No Income transactions for the selected period");
        // When scrolling starts and FABHeight still holds 70, the activity's real FAB height is
        // stored and set as bottom padding. The last entries can then scroll clear of the button;
        // later scrolls skip this.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (getFABHeight3(IncomeListFragment.this) == 70) {
                    setFABHeight(IncomeListFragment.this, ((TransactionListActivity) getActivity()).getFABHeight());
                    recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), getFABHeight3(IncomeListFragment.this) /* bottom */);
                }
            }
        });

        ((TransactionListActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        return rootView;
    }

    /**
     * Owner id 2 marks bulk mode as started from this tab. Taps during another tab's bulk mode
     * only show a toast. Outside bulk mode a tap opens the overview; in bulk mode it toggles the
     * entry's selection.
     */
    @Override
    public void onItemClicked(View view, int position) {
        if (((TransactionListActivity) getActivity()).getBulkMode() && !(((TransactionListActivity) getActivity()).getBulkOwnedBy() == 2)) {
            Utils.showToastLong(getContext(), "In bulk selection mode, you can select transactions from one tab only");
            return;
        }
        if (!((TransactionListActivity) getActivity()).getBulkMode()) {
            // send object reference and position to the overview fragment
            DataHolder myData = DataHolder.getInstance();
            // The adapter's current list, after search filtering, is converted and stored, so the
            // position passed to TransactionOverviewFragment indexes the same rows the user sees.
            myData.setTransactionArrayList(Utils.convertTransferListToTransaction(mAdapter.transfersArrayList));
            ((TransactionListActivity) getActivity()).letsHaveSomeTransactions(R.id.fragmentContainer, TransactionOverviewFragment.newInstance(position), "expense_over_view");

            // Hides the soft keyboard, for example after typing in the search box, before the
            // overview replaces the list.
            View currentFocusedView = getActivity().getCurrentFocus();
            if (currentFocusedView != null) {
                InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            }
            ((TransactionListActivity) getActivity()).hideAppBar();
        } else {
            bulkModeUpdateSelectedList(position);
            refreshAdapter();
        }
    }

    /**
     * A long press selects the entry before bulk mode is checked, so the first long press both
     * starts bulk mode and selects that entry.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (((TransactionListActivity) getActivity()).getBulkMode() && !(((TransactionListActivity) getActivity()).getBulkOwnedBy() == 2)) {
            Utils.showToastLong(getContext(), "In bulk selection mode, you can select transactions from one tab only");
            return;
        }
        bulkModeUpdateSelectedList(position);
        if (!((TransactionListActivity) getActivity()).getBulkMode()) {
            // The counter is shown as "1" right away, because the first entry has just been
            // selected and refreshAdapter has not run yet.
            if (!(bulkCountTV.getVisibility() == View.VISIBLE)) {
                bulkCountTV.setVisibility(View.VISIBLE);
                bulkCountTV.setText("1");
                bulkCheckbox.setVisibility(View.VISIBLE);
                allTransactionsTotalTV.setVisibility(View.GONE);
            }

            ((TransactionListActivity) getActivity()).setBulkMode(true, 2);

        } else {
            refreshAdapter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((TransactionListActivity) getActivity()).firstTimeOpen = false;
        // Refreshes the rows on pause, for example so that seen state set by updateUnseenFlagInDB
        // is redrawn.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads from the database unless the activity still marks this as its first opening; in
        // that case it only redraws the rows already loaded.
        if (!((TransactionListActivity) getActivity()).firstTimeOpen)
            updateAdapter(this.month, this.year, isShowAllTransactions);
        else {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        // The blur setting is read again on each resume so a change made in another screen applies
        // when the user comes back.
        pixelateAmount = DataHolder.getInstance().getPreferences(getContext()).getBoolean("privacyBlurEnabled", false);

        Utils.makeTextViewBlur(allTransactionsTotalTV, pixelateAmount);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Shows incomeTrackingTV when tracking is off. When tracking is on it shows incomeSmallIV,
        // which opens bulk income mapping, and the total header instead.
        if (DataHolder.getInstance().getPreferences(getActivity()).getBoolean("income_tracking_enabled", false)) {
            incomeTrackingTV.setVisibility(View.GONE);
            incomeSmallIV.setVisibility(View.VISIBLE);
            getAllTransactionsTotalTV(this).setVisibility(View.VISIBLE);
        } else {
            incomeTrackingTV.setVisibility(View.VISIBLE);
            getAllTransactionsTotalTV(this).setVisibility(View.GONE);
        }

        if (DataHolder.getInstance() == null) {
            Utils.restartApp(getActivity(), "34");
        }
    }

    /**
     * Redraws the header and rows without reloading the list. While this tab owns bulk mode the
     * header shows the selection count and its sum; otherwise it shows the total, but only if
     * income tracking is on. The unseen count is fetched again, and any search is applied again.
     */
    public void refreshAdapter() {
        try {
            if ((getActivity() != null) && ((TransactionListActivity) getActivity()).getBulkMode() && ((TransactionListActivity) getActivity()).getBulkOwnedBy() == 2) {
                try {
                    bulkCheckbox.setVisibility(View.VISIBLE);
                    bulkCountTV.setVisibility(View.VISIBLE);
                    allTransactionsTotalTV.setVisibility(View.GONE);

                    // The count covers both lists; for example 2 ordinary and 1 "Cash In Hand"
                    // selections show "3 selected" followed by the currency symbol and the sum
                    // from performSummationForSelectedTransactions.
                    int selectCount = ((TransactionListActivity) getActivity()).expenseTrxnArray.size() + ((TransactionListActivity) getActivity()).cihTrxnArray.size();
                    if (selectCount > 0) {
                        float col1sum = performSummationForSelectedTransactions();
                        String amtString;

                        // "INR" uses Utils.getFormattedValue; any other currency uses
                        // Utils.getAmountFormatted with the currency code.
                        if (defCurrency.equalsIgnoreCase("INR"))
                            amtString = selectCount + " selected " + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), col1sum);
                        else
                            amtString = selectCount + " selected " + Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), col1sum, defCurrency);

                        bulkCountTV.setText(amtString);
                    } else
                        bulkCountTV.setText("");

                    ((TransactionListActivity) getActivity()).updateMerchantLineTrendIconStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    bulkCountTV.setText("");
                    bulkCheckbox.setVisibility(View.GONE);
                    bulkCountTV.setVisibility(View.GONE);

                    if (DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_tracking_enabled", false))
                        allTransactionsTotalTV.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (mAdapter != null) {
                DatabaseManager myDB = DatabaseManager.getDataBaseManager(getActivity());
                // The all-time flag picks which variant of fetchUnSeenIncomeCount is used,
                // matching the current view.
                unseenTransactionCount = 0;
                if (isShowAllTransactions)
                    unseenTransactionCount = myDB.fetchUnSeenIncomeCount(month, year, true);
                else
                    unseenTransactionCount = myDB.fetchUnSeenIncomeCount(month, year, false);


                seenTrxnFlag = true;
                mAdapter.notifyDataSetChanged();
                // With checkBoxReimburseFlag on, the filter is applied even for empty text so the
                // adapter's filter runs each time; with it off, search runs only when there is
                // text.
                if (((TransactionListActivity) getActivity()).checkBoxReimburseFlag) {
                    if (!((TransactionListActivity) getActivity()).textToSearch.isEmpty())
                        search(((TransactionListActivity) getActivity()).textToSearch);
                    else
                        search("");
                } else {
                    if (!((TransactionListActivity) getActivity()).textToSearch.isEmpty()) {
                        search(((TransactionListActivity) getActivity()).textToSearch);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception text is sent to the server, prefixed with the method it came from,
            // instead of crashing the list screen.
            UpdateServerFlags serverFlags = new UpdateServerFlags(getContext(), null);
            serverFlags.postExceptionsToServer("EXCEPTION TLF refreshAdapter: " + e.toString());
        }
    }

    /**
     * The adapter filters to rows matching text and returns their total as a long, so fractions
     * are dropped. A negative total shows as 0. While a notification total is active it replaces
     * the filtered total and is shown in red; otherwise the text is green.
     */
    public void search(String text) {
        try {
            long totalAmount = mAdapter.filter(text);
            if (totalAmount < 0) {
                totalAmount = 0;
            }

            if (((TransactionListActivity) getActivity()).isExpenseNotification && ((TransactionListActivity) getActivity()).notificationTotalXer > 0) {
                // The float is cast to long, so 1234.6 shows as 1234.
                totalAmount = (long) ((TransactionListActivity) getActivity()).notificationTotalXer;
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
            } else
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(getContext(), R.color.GreenForCash));

            String totalAmountString = "TOTAL " + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), totalAmount);
            allTransactionsTotalTV.setText(totalAmountString);
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags serverFlags = new UpdateServerFlags(getContext(), null);
            serverFlags.postExceptionsToServer("EXCEPTION TLF search: " + e.toString());
        }
    }

    /**
     * Positions 0 to 3 map to highest amount, lowest amount, newest date and oldest date. Any
     * other position keeps sortOrder and the current order, but the adapter lists are still copied
     * again below.
     */
    public void sortArrayList(int position) {

        try {
            switch (position) {
                case 0:
                    sortOrder = IncomeListFragment.SortOrder.AMOUNT_HIGHEST_FIRST;
                    sortListAccordingToHighestAmountFirst();
                    break;
                case 1:
                    sortOrder = IncomeListFragment.SortOrder.AMOUNT_LOWEST_FIRST;
                    sortListAccordingToLowestAmountFirst();
                    break;
                case 2:
                    sortOrder = IncomeListFragment.SortOrder.DATE_NEWEST_FIRST;
                    sortListAccordingToNewestDateFirst();
                    break;
                case 3:
                    sortOrder = IncomeListFragment.SortOrder.DATE_OLDEST_FIRST;
                    sortListAccordingToOldestDateFirst();
                    break;

            }

            // The sorted list is copied into filteredArrayList before mAdapter.transfersArrayList
            // is cleared. The data survives even if that adapter list is the same object as
            // transfersArrayList. Any search filter shown before is replaced by the full list.
            mAdapter.filteredArrayList.clear();
            mAdapter.filteredArrayList.addAll(transfersArrayList);
            mAdapter.transfersArrayList.clear();
            mAdapter.transfersArrayList.addAll(mAdapter.filteredArrayList);

            seenTrxnFlag = true;
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags serverFlags = new UpdateServerFlags(getContext(), null);
            serverFlags.postExceptionsToServer("EXCEPTION TLF sort: " + e.toString());
        }

    }

    /**
     * Reloads the list for month and year, for all time, or for the activity's custom range. It
     * then sorts, fills the adapter, writes the header and reapplies the search. The arguments
     * also replace the stored month, year and all-time flag used by later refreshes.
     */
    public void updateAdapter(int month, int year, boolean _isShowAllTransactions) {
        try {
            float totalXER = 0.0f;
            long startTime = 0, endTime = 0;

            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(getActivity());
            this.month = month;
            this.year = year;
            this.isShowAllTransactions = _isShowAllTransactions;
            if (transfersArrayList == null) {
                transfersArrayList = new ArrayList<Transfers>();
            }
            transfersArrayList.clear();

            // A selectedFromMillies of 0 means no custom range is set, so the month or all-time
            // window is used; otherwise the activity's range and bank and account lists apply.
            if (((TransactionListActivity) getActivity()).selectedFromMillies == 0) {
                if (!isShowAllTransactions) {

                    // Month mode does not use calendar bounds. The window runs from the earliest
                    // to the latest timeInMillis of entries tagged with this custom_month and
                    // custom_year across both tables. Example: Transfers span 5000 to 9000 and
                    // CashInFlow 4000 to 8000, giving 4000 to 9000.
                    QueryBuilder<Transfers, Integer> queryBuilder = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getTransfersDao().queryBuilder();
                    QueryBuilder<CashInFlow, Integer> queryBuilderCIH = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getCashInFlowDao().queryBuilder();

                    // startTime falls back to now and endTime to 0. If neither table has rows for
                    // the month, between(now, 0) matches nothing and the list stays empty.
                    startTime = System.currentTimeMillis();
                    try {
                        queryBuilder.where().eq("custom_month", month).and().eq("custom_year", year).and().eq("type", "INCOME");
                        queryBuilder.orderBy("time_in_millis", true);
                        if (queryBuilder.countOf() > 0) {
                            Transfers transfers = queryBuilder.queryForFirst();
                            startTime = transfers.getTimeInMillis();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        queryBuilderCIH.where().eq("custom_month", month).and().eq("custom_year", year).and().eq("type", "Cash Transfer Income");
                        queryBuilderCIH.orderBy("time_in_millis", true);
                        if (queryBuilderCIH.countOf() > 0) {
                            CashInFlow transfers = queryBuilderCIH.queryForFirst();
                            long tempStartTime = transfers.getTimeInMillis();
                            if (tempStartTime < startTime)
                                startTime = tempStartTime;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    endTime = 0L;
                    try {
                        // reset clears the earlier where clause and ascending order so this query
                        // can be rebuilt in descending order to find the latest time.
                        queryBuilder.reset();
                        queryBuilder.where().eq("custom_month", month).and().eq("custom_year", year).and().eq("type", "INCOME");
                        queryBuilder.orderBy("time_in_millis", false);
                        if (queryBuilder.countOf() > 0) {
                            Transfers transfers = queryBuilder.queryForFirst();
                            endTime = transfers.getTimeInMillis();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        queryBuilderCIH.reset();
                        queryBuilderCIH.where().eq("custom_month", month).and().eq("custom_year", year).and().eq("type", "Cash Transfer Income");
                        queryBuilderCIH.orderBy("time_in_millis", false);
                        if (queryBuilderCIH.countOf() > 0) {
                            CashInFlow transfers = queryBuilderCIH.queryForFirst();
                            long tempEndTime = transfers.getTimeInMillis();
                            if (tempEndTime > endTime)
                                endTime = tempEndTime;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    transfersArrayList.addAll(fetchTransfersFromDB(startTime, endTime, false, null, null));

                    totalXER = fetchSumOfTransfers(startTime, endTime, false, null, null);
                    unseenTransactionCount = databaseManager.fetchUnSeenIncomeCount(month, year, false);
                } else {
                    // The all-time path passes 0 for both times because fetchTransfersFromDB and
                    // fetchSumOfTransfers ignore the window when isAllList is true.
                    transfersArrayList.addAll(fetchTransfersFromDB(0, 0, true, null, null));
                    totalXER = fetchSumOfTransfers(0, 0, true, null, null);
                    unseenTransactionCount = databaseManager.fetchUnSeenIncomeCount(month, year, true);
                }
            } else {
                transfersArrayList.addAll(fetchTransfersFromDB(((TransactionListActivity) getActivity()).selectedFromMillies, ((TransactionListActivity) getActivity()).selectedToMillies, false, ((TransactionListActivity) getActivity()).selectedBankList, ((TransactionListActivity) getActivity()).selectedAccountList));
                totalXER = fetchSumOfTransfers(((TransactionListActivity) getActivity()).selectedFromMillies, ((TransactionListActivity) getActivity()).selectedToMillies, false, ((TransactionListActivity) getActivity()).selectedBankList, ((TransactionListActivity) getActivity()).selectedAccountList);

                unseenTransactionCount = databaseManager.fetchUnSeenIncomeCount(month, year, true);
            }

            // A notification total, when positive, replaces the database total and turns the
            // header red, as search also does.
            if (((TransactionListActivity) getActivity()).isExpenseNotification && ((TransactionListActivity) getActivity()).notificationTotalXer > 0) {
                totalXER = ((TransactionListActivity) getActivity()).notificationTotalXer;
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(getContext(), R.color.red_alert));
            } else
                allTransactionsTotalTV.setTextColor(ContextCompat.getColor(getContext(), R.color.GreenForCash));

            // The new rows come back grouped by table, so the saved order is applied again here.
            switch (sortOrder) {
                case DATE_NEWEST_FIRST:
                    sortListAccordingToNewestDateFirst();
                    break;
                case DATE_OLDEST_FIRST:
                    sortListAccordingToOldestDateFirst();
                    break;
                case AMOUNT_HIGHEST_FIRST:
                    sortListAccordingToHighestAmountFirst();
                    break;
                case AMOUNT_LOWEST_FIRST:
                    sortListAccordingToLowestAmountFirst();
                    break;
            }

            if (totalXER < 0)
                totalXER = 0;

            // Only filteredArrayList is refilled here; the search calls at the end then filter it
            // into the rows shown.
            mAdapter.filteredArrayList.clear();
            mAdapter.filteredArrayList.addAll(transfersArrayList);
            seenTrxnFlag = true;
            mAdapter.notifyDataSetChanged();

            // Outside notification mode the header reads the activity's filter title followed by
            // the formatted total in brackets. In notification mode it reads "TOTAL" plus the
            // notification title and amount.
            String selectedFilterTitle = ((TransactionListActivity) getActivity()).getFilterTitleText("", month, year, _isShowAllTransactions);
            String totalAmountString;
            if (defCurrency.equalsIgnoreCase("INR"))
                if (((TransactionListActivity) getActivity()).isExpenseNotification)
                    totalAmountString = "TOTAL " + ((TransactionListActivity) getActivity()).notificationTitle + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), totalXER);
                else
                    totalAmountString = selectedFilterTitle + "  (" + Utils.getCurrencySymbol(defCurrency) + Utils.getFormattedValue(getContext(), totalXER) + ")";
            else if (((TransactionListActivity) getActivity()).isExpenseNotification)
                totalAmountString = "TOTAL " + ((TransactionListActivity) getActivity()).notificationTitle + Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), totalXER, defCurrency);
            else
                totalAmountString = selectedFilterTitle + "  (" + Utils.getCurrencySymbol(defCurrency) + Utils.getAmountFormatted(getContext(), totalXER, defCurrency) + ")";
            allTransactionsTotalTV.setText(totalAmountString);

            // An empty result shows the empty-state layout for the currency, "INR" or other, and
            // hides the total header. A non-empty result shows the total only when bulk mode is
            // off and income tracking is enabled.
            if (transfersArrayList.size() == 0) {
                if (defCurrency.equalsIgnoreCase("INR"))
                    noTransactionRelLay.setVisibility(View.VISIBLE);
                else
                    noTransactionRelLayCurrency.setVisibility(View.VISIBLE);
                allTransactionsTotalTV.setVisibility(View.GONE);
            } else {
                noTransactionRelLay.setVisibility(View.GONE);
                noTransactionRelLayCurrency.setVisibility(View.GONE);
                if (!((TransactionListActivity) getActivity()).getBulkMode() && DataHolder.getInstance().getPreferences(getContext()).getBoolean("income_tracking_enabled", false))
                    allTransactionsTotalTV.setVisibility(View.VISIBLE);
            }

            // Forces a redraw of the views whose visibility and text just changed.
            noTransactionRelLay.invalidate();
            noTransactionRelLayCurrency.invalidate();
            allTransactionsTotalTV.invalidate();

            // Same rule as in refreshAdapter: with checkBoxReimburseFlag on the filter always
            // runs, otherwise only when there is search text.
            if (((TransactionListActivity) getActivity()).checkBoxReimburseFlag) {
                if (!((TransactionListActivity) getActivity()).textToSearch.isEmpty())
                    search(((TransactionListActivity) getActivity()).textToSearch);
                else
                    search("");
            } else {
                if (!((TransactionListActivity) getActivity()).textToSearch.isEmpty())
                    search(((TransactionListActivity) getActivity()).textToSearch);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpdateServerFlags serverFlags = new UpdateServerFlags(getContext(), null);
            serverFlags.postExceptionsToServer("EXCEPTION TRLF updateAdapter: " + e.toString());
        }
    }

    /**
     * Runs only after a refresh has set seenTrxnFlag. It marks the month's income rows as seen in
     * the database for the same month, year and all-time flag. The loaded entries are marked seen
     * in memory as well, so the list shows it without a reload.
     */
    public void updateUnseenFlagInDB() {
        if (seenTrxnFlag) {
            DatabaseManager.getDataBaseManager(getActivity()).updateSeenFlagInIncomeTable(this.month, this.year, isShowAllTransactions);
            long count = transfersArrayList.size();
            for (int i = 0; i < count; i++) {
                transfersArrayList.get(i).setIsSeenByUser(true);
            }
            seenTrxnFlag = false;
        }
    }

    /**
     * sortArrayList maps positions 0 to 3 as AMOUNT_HIGHEST_FIRST, AMOUNT_LOWEST_FIRST,
     * DATE_NEWEST_FIRST, DATE_OLDEST_FIRST. That differs from the declaration order here, so
     * ordinal() cannot stand in for that mapping.
     */
    public enum SortOrder {DATE_NEWEST_FIRST, DATE_OLDEST_FIRST, AMOUNT_HIGHEST_FIRST, AMOUNT_LOWEST_FIRST}
}
