package com.dalsaro.databasemanager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Query helpers over the bills, subscription, transfer, transaction and cash-in-flow DAOs. A
 * failed query is reported through UpdateServerFlags, only when a context is set, and the caller
 * gets null or 0 instead of an exception.
 */
public class DatabaseManager {

    private Context context;
    private DatabaseHelper databaseHelper;

    private static DatabaseManager instance = null;

    public List<Bills> fetchDataFromBillsTable() {
        List<Bills> listBills = null;
        QueryBuilder<Bills, Integer> queryBuilderBills = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> whereBills = queryBuilderBills.where();
        try {
            // With the preference off, there is no status filter. With it on, only statuses 0, 1
            // and 2 are returned. Both branches need bills that are already generated and not
            // flagged fo.
            if (!DataHolder.getInstance().getPreferences(context).getBoolean("DueBillsCB", false)) {
                queryBuilderBills.where().eq("fo", false)
                        .and()
                        .le("bill_generate_time_in_millis", System.currentTimeMillis());
            } else {
                whereBills.and(
                        whereBills.eq("fo", false),
                        whereBills.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                        whereBills.or(
                                whereBills.eq("bill_status", 2),
                                whereBills.eq("bill_status", 1),
                                whereBills.eq("bill_status", 0)));
            }
            // Latest due date first. On a SQLException the method returns null.
            queryBuilderBills.orderBy("bill_due_time_in_millis", false);
            listBills = queryBuilderBills.query();

        } catch (SQLException e) {
            // The number in each report message identifies which query failed.
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 156: " + e.getMessage(), "EXCEPTION");
            }
        }
        return listBills;
    }

    public List<Subscriptions> fetchDataFromSubscriptionTable() {
        List<Subscriptions> listSubscriptions = null;
        QueryBuilder<Subscriptions, Integer> queryBuilderSubscriptions = getDatabaseHelper().getSubscriptionssDao().queryBuilder();
        try {
            // Subscriptions that were never paid (last_payment_time 0) or have status 2 are left
            // out. The most recent payment comes first.
            queryBuilderSubscriptions.where().ne("last_payment_time", 0).
                    and().
                    ne("status", 2);
            queryBuilderSubscriptions.orderBy("last_payment_time", false);
            listSubscriptions = queryBuilderSubscriptions.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 156_s: " + e.getMessage(), "EXCEPTION");
            }
        }
        return listSubscriptions;
    }

    public long fetchDueBillsCount() {
        long count = 0;

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // The window starts one millisecond after local midnight. between() is inclusive at both
        // ends, so a bill due at exactly 00:00:00.000 today falls outside it. One due at
        // 00:00:00.001 five days on falls inside.
        c.set(Calendar.MILLISECOND, 1);
        long from = c.getTimeInMillis();

        // add() carries into the next month or year, so the end stays five calendar days later, at
        // the same local wall time.
        c.add(Calendar.DAY_OF_YEAR, 5);
        long to = c.getTimeInMillis();

        QueryBuilder<Bills, Integer> queryBuilder = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> where = queryBuilder.where();

        // Statuses 2 through 5 are excluded, so any other status within the window is counted.
        try {

            where.and(where.between("bill_due_time_in_millis", from, to),
                    where.ne("bill_status", 3),
                    where.ne("bill_status", 4),
                    where.ne("bill_status", 5),
                    where.ne("bill_status", 2),
                    where.eq("fo", false));

            // The count is the size of the fully loaded list. On a SQLException it stays 0, which
            // looks the same as no due bills.
            count = queryBuilder.query().size();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 161: " + e.getMessage(), "EXCEPTION");
            }
        }


        return count;
    }

    //---------------------------------------------------------------------------------------------------------------------------
    public long fetchOverDueBillsCount(boolean isCallingFromHeaderView) {
        long count = 0;

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 1);
        long today = c.getTimeInMillis();

        QueryBuilder<Bills, Integer> queryBuilder = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> where = queryBuilder.where();

        try {
            // The header count keeps only overdue bills whose due date is no earlier than three
            // days before today's 00:00:00.001. They must also already be generated and have
            // amount_due above 10. Otherwise every overdue bill not flagged fo counts.
            if (isCallingFromHeaderView) {
                where.and(where.eq("bill_status", 2),
                        where.ge("bill_due_time_in_millis", today - 259200000L),// 3 days
                        where.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                        where.eq("fo", false),
                        where.gt("amount_due", 10));
            } else {
                where.and(where.eq("bill_status", 2),
                        where.eq("fo", false));
            }

            count = queryBuilder.query().size();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 160: " + e.getMessage(), "EXCEPTION");
            }
        }
        return count;
    }

    //==================================================================================================================
    public ArrayList<Bills> fetchDueOrOverDueBills() {

        ArrayList<Bills> finalListBills = new ArrayList<>();

        QueryBuilder<Bills, Integer> queryBuilderBills = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> whereBills = queryBuilderBills.where();

        try {
            // 2678400000 = 31 * 86400000, so bills due more than 31 days ago are left out.
            long oneMonth = System.currentTimeMillis() - 2678400000L;// 31 days before now in millis
            whereBills.and(whereBills.ne("bill_status", 4),
                    whereBills.ge("bill_due_time_in_millis", oneMonth),
                    whereBills.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                    whereBills.eq("fo", false)
            );

            // Earliest due first, which is what the selection loop below relies on. For equal due
            // times, the most recently paid comes first.
            queryBuilderBills.orderBy("bill_due_time_in_millis", true).orderBy("bill_paid_time_in_millis", false);
            List<Bills> listBills = queryBuilderBills.query();

            // The three most recently seen bills that are not pending, newest first
            Bills billFirst = null;
            Bills billSecond = null;
            Bills billThird = null;
            // Lists of three rows or fewer skip this pass and come back whole, in query order,
            // with no status filter. For longer lists, status 0, 1 or 2 rows are taken in query
            // order and the method returns as soon as three are held. Every other row shifts
            // through first/second/third, so billFirst ends as the last such row seen, which has
            // the latest due time. Example: statuses 3(A), 1(B), 4(C), 3(D), 2(E) give [B, E] plus
            // D, so the result is [B, E, D].
            if (listBills != null && listBills.size() > 3) {

                for (Bills bills : listBills) {
                    if (bills.getBillStatus() == 1 || bills.getBillStatus() == 2 || bills.getBillStatus() == 0) {
                        finalListBills.add(bills);
                    } else {
                        billThird = billSecond;
                        billSecond = billFirst;
                        billFirst = bills;
                    }
                    if (finalListBills.size() == 3) {
                        return finalListBills;
                    }
                }
                // Remaining slots are filled with the latest other-status bills, latest first, so
                // the result never exceeds three here.
                if (billFirst != null) {
                    finalListBills.add(billFirst);
                    if (finalListBills.size() != 3 && billSecond != null) {
                        finalListBills.add(billSecond);
                        if (finalListBills.size() != 3 && billThird != null) {
                            finalListBills.add(billThird);
                        }
                    }
                }
            } else {
                if (listBills != null)
                    finalListBills.addAll(listBills);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one after rows were added, yields null rather than a partial
            // list.
            return null;
        }
        return finalListBills;
    }

    public List<Bills> fetchDueBills() {
        List<Bills> listBills = null;
        QueryBuilder<Bills, Integer> queryBuilderBills = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> whereBills = queryBuilderBills.where();
        try {

            Calendar c1 = Calendar.getInstance();
            c1.set(Calendar.HOUR_OF_DAY, 0);
            c1.set(Calendar.MINUTE, 0);
            c1.set(Calendar.SECOND, 0);
            c1.set(Calendar.MILLISECOND, 1);
            long from = c1.getTimeInMillis();

            c1.add(Calendar.DAY_OF_YEAR, 5);
            long to = c1.getTimeInMillis();

            // Only status 1 bills due within the same five-day window used by fetchDueBillsCount
            // and with amount_due above 10. Soonest due first.
            whereBills.and(whereBills.eq("bill_status", 1),
                    whereBills.between("bill_due_time_in_millis", from, to),
                    whereBills.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                    whereBills.gt("amount_due", 10),
                    whereBills.eq("fo", false));
            queryBuilderBills.orderBy("bill_due_time_in_millis", true);
            listBills = queryBuilderBills.query();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 158: " + e.getMessage(), "EXCEPTION");
            }
        }

        return listBills;
    }

    public List<Bills> fetchOverDueBills() {
        List<Bills> listBills = null;
        QueryBuilder<Bills, Integer> queryBuilderBills = getDatabaseHelper().getBillsDao().queryBuilder();
        Where<Bills, Integer> whereBills = queryBuilderBills.where();

        try {
            // Unlike the count variant, there is no date limit here, only status 2 and amount_due
            // above 10.
            whereBills.and(whereBills.eq("bill_status", 2),
                    whereBills.gt("amount_due", 10),
                    whereBills.eq("fo", false));
            queryBuilderBills.orderBy("bill_due_time_in_millis", true);
            listBills = queryBuilderBills.query();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 157: " + e.getMessage(), "EXCEPTION");
            }
        }

        return listBills;
    }

    public List<CashInFlow> fetchDistinctAccountFromCashInFlowTable() {

        List<CashInFlow> listBankAccounts = null;
        QueryBuilder<CashInFlow, Integer> queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        try {
            queryBuilder.where().eq("type", "ATMWDL");
            // Only the account and bank_name columns are selected, so the returned objects carry
            // just those two fields. Each distinct pair comes back once.
            queryBuilder.distinct().selectColumns("account").distinct().selectColumns("bank_name");
            listBankAccounts = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 124: " + e.getMessage(), "EXCEPTION");
            }
        }
        return listBankAccounts;
    }

    public List<Transfers> fetchDistinctAccountFromTransferTable() {

        List<Transfers> listBankWiseCreditCards = null;
        QueryBuilder<Transfers, Integer> queryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        try {
            // Rows whose bank_name holds the text "null" are dropped. Rows whose bank_name is SQL
            // NULL are dropped as well, because the comparison yields NULL.
            queryBuilder.where().not().eq("bank_name", "null");
            queryBuilder.distinct().selectColumns("account").distinct().selectColumns("bank_name");
            listBankWiseCreditCards = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 143: " + e.getMessage(), "EXCEPTION");
            }
        }
        return listBankWiseCreditCards;
    }

    public List<CashInFlow> fetchDuplicateCashWithdrawl() {
        // Rows that share the same bank name and date

        List<CashInFlow> result = null;
        QueryBuilder<CashInFlow, Integer> queryBuilder = databaseHelper.getCashInFlowDao().queryBuilder();
        // One row is returned per bank_name and date group, not every duplicate. SQLite supplies
        // the other columns from one row of the group. count(bank_name) ignores NULLs, so a group
        // with a NULL bank_name never qualifies.
        queryBuilder.groupBy("bank_name").groupBy("date");
        try {
            queryBuilder.having("count(bank_name) > 1");
            result = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 123: " + e.getMessage(), "EXCEPTION");
            }
        }
        return result;
    }

    public List<Transaction> fetchDuplicateTransaction() {
        // Rows that share the same bank name and date

        List<Transaction> result = null;
        QueryBuilder<Transaction, Integer> queryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        queryBuilder.groupBy("bank_name").groupBy("date");
        try {
            queryBuilder.having("count(bank_name) > 1");
            result = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 77: " + e.getMessage(), "EXCEPTION");
            }
        }
        return result;
    }

    public List<Transfers> fetchDuplicateTransfers() {
        // Rows that share the same bank name and date

        List<Transfers> result = null;
        QueryBuilder<Transfers, Integer> queryBuilder = databaseHelper.getTransfersDao().queryBuilder();
        queryBuilder.groupBy("bank_name").groupBy("date");
        try {
            queryBuilder.having("count(bank_name) > 1");
            result = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 80: " + e.getMessage(), "EXCEPTION");
            }
        }
        return result;
    }

    /**
     * Income for one custom month and year: INCOME transfers plus cash-in-flow rows of type "Cash
     * Transfer Income". Any exception gives 0.
     */
    public float fetchIncome(int month, int year) {
        float total = 0;
        float totalTransferIncome = 0;
        float totalIncomeExpense = 0;

        QueryBuilder<Transfers, Integer> queryBuilderTransaction = getDatabaseHelper().getTransfersDao().queryBuilder();
        queryBuilderTransaction.where();

        QueryBuilder<CashInFlow, Integer> queryBuilderCashInFlow = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        try {

            queryBuilderTransaction.selectRaw("SUM( cn_amount) ");
            queryBuilderTransaction.where().eq("type", "INCOME")
                    .and()
                    .eq("fo", false)
                    .and()
                    .eq("custom_month", month)
                    .and()
                    .eq("custom_year", year);

            queryBuilderCashInFlow.reset();
            queryBuilderCashInFlow.selectRaw("SUM( cn_amount) ");
            queryBuilderCashInFlow.where()
                    .eq("fo", false)
                    .and()
                    .eq("custom_month", month)
                    .and()
                    .eq("custom_year", year)
                    .and()
                    .eq("type", "Cash Transfer Income");

            // Each sum is read only when at least one row matches, since SQL SUM over no rows
            // gives NULL rather than 0. queryRawValue returns a long, so each part is a whole
            // number before the two are added.
            totalTransferIncome = queryBuilderTransaction.countOf() > 0 ? getDatabaseHelper().getGraphModelDao().queryRawValue(queryBuilderTransaction.prepareStatementString()) : 0;
            totalIncomeExpense = queryBuilderCashInFlow.countOf() > 0 ? getDatabaseHelper().getGraphModelDao().queryRawValue(queryBuilderCashInFlow.prepareStatementString()) : 0;
            total = totalTransferIncome + totalIncomeExpense;

        } catch (Exception e) {
            return 0;
        }

        return total;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    public float fetchSumOfCashExpenses(int month, int year, boolean isFromCashView) {
        QueryBuilder<Transaction, Integer> queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = queryBuilder.where();

        Calendar c = Calendar.getInstance();
        try {
            // From the cash view, month and year are ignored and every cash expense up to now is
            // summed. Rows timed in the future are never included.
            if (isFromCashView) {
                where.and(where.eq("bank_name", "Cash"),
                        where.eq("is_cancelled", false),
                        where.eq("fo", false),
                        where.le("time_in_millis", c.getTimeInMillis()));
            } else {
                where.and(where.eq("bank_name", "Cash"),
                        where.eq("custom_month", month),
                        where.eq("custom_year", year),
                        where.eq("is_cancelled", false),
                        where.eq("fo", false),
                        where.le("time_in_millis", c.getTimeInMillis()));
            }

            queryBuilder.selectRaw("SUM( cn_amount)");

            // The raw SUM is read only when rows match. Both no rows and a SQLException return 0.
            if (queryBuilder.countOf() > 0) {
                return Utils.getRawResultValue(queryBuilder.queryRaw());
            }

        } catch (SQLException e) {
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 125: " + e.getMessage(), "EXCEPTION");
            }
        }


        return 0;
    }

    public float fetchSumOfCashInFlow(int month, int year, boolean isFromCashView) {
        QueryBuilder<CashInFlow, Integer> queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where<CashInFlow, Integer> where = queryBuilder.where();

        Calendar c = Calendar.getInstance();

        try {
            // The flag is tested negated here, but as in fetchSumOfCashExpenses, the cash view
            // sums all time and otherwise one month and year are summed. "Unknown Income" rows
            // never count.
            if (!isFromCashView) {
                where.and(where.eq("custom_month", month),
                        where.eq("custom_year", year),
                        where.eq("is_cancelled", false),
                        where.ne("type", "Unknown Income"),
                        where.eq("fo", false),
                        where.le("time_in_millis", c.getTimeInMillis()));


            } else {
                where.and(where.eq("is_cancelled", false),
                        where.ne("type", "Unknown Income"),
                        where.eq("fo", false),
                        where.le("time_in_millis", c.getTimeInMillis()));
            }


            queryBuilder.selectRaw("SUM( cn_amount)");

            if (queryBuilder.countOf() > 0) {
                return Utils.getRawResultValue(queryBuilder.queryRaw());
            }

        } catch (SQLException e) {
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 127: " + e.getMessage(), "EXCEPTION");
            }
        }


        return 0;
    }

    public List<Transaction> fetchExpensesWithMatchingDescription(String description) {
        QueryBuilder<Transaction, Integer> queryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = queryBuilder.where();

        try {
            where.and(where.eq("note", description),
                    where.eq("is_cancelled", false),
                    where.eq("fo", false));
            queryBuilder.orderBy("time_in_millis", false);
            return queryBuilder.query();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateData("EXCEPTION 78: " + e.getMessage(), "EXCEPTION");
            }
        }

        return null;
    }

    /**
     * The list is cleared, then filled in three blocks: transactions, then transfers, then
     * cash-in-flow. Each block is sorted newest first, but the blocks are not merged by time.
     * Limits are 6, 5 and 3 (at most 14 entries) or 10 each for the widget (at most 30).
     */
    public void fetchRecentTransactionList(Context context, ArrayList<Transaction> list, boolean isFromWidget) {
        list.clear();
        // One timestamp bounds all three queries, so they share a single "now" cutoff and
        // future-dated rows are excluded.
        Calendar c = Calendar.getInstance();
        try {
            //--------------------Getting data from Transaction table--------------
            QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> where = queryBuilder.where();
            where.and(where.eq("fo", false), where.le("time_in_millis", c.getTimeInMillis()));
            queryBuilder.orderBy("time_in_millis", false);


            if (isFromWidget) {
                queryBuilder.limit(10l);
            } else {
                queryBuilder.limit(6l);
            }

            List<Transaction> transactionList = queryBuilder.query();
            if (transactionList != null && transactionList.size() > 0)
                list.addAll(transactionList);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Each table is read in its own try, so a failure in one leaves the rows already added and
        // still lets the later tables run.
        try {
            //-------------------Getting data from Transfer table------------------

            QueryBuilder<Transfers, Integer> queryBuilderforTransaction = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
            Where<Transfers, Integer> whereTransaction = queryBuilderforTransaction.where();
            // Transfers with bank_name "Others" never appear in the recent list.
            whereTransaction.and(whereTransaction.ne("bank_name", "Others"), whereTransaction.eq("fo", false), whereTransaction.le("time_in_millis", c.getTimeInMillis()));
            queryBuilderforTransaction.orderBy("time_in_millis", false);

            if (isFromWidget) {
                queryBuilderforTransaction.limit(10l);
            } else {
                queryBuilderforTransaction.limit(5l);
            }

            List<Transfers> transferList = queryBuilderforTransaction.query();
            if (transferList != null && transferList.size() > 0)
                list.addAll(Utils.convertTransferListToTransaction(transferList));
        } catch (Exception e) {
        }
        try {
            //-----------------Getting data from CashInFlow table------------------

            QueryBuilder<CashInFlow, Integer> queryBuilderforCashInFlow = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().queryBuilder();
            Where<CashInFlow, Integer> whereCashInFlow = queryBuilderforCashInFlow.where();
            // "Unknown Income" and "Cash Transfer" cash-in-flow rows are left out of the recent
            // list.
            whereCashInFlow.and(whereCashInFlow.ne("type", "Unknown Income"),
                    whereCashInFlow.ne("type", "Cash Transfer"),
                    whereCashInFlow.eq("fo", false),
                    whereCashInFlow.le("time_in_millis", c.getTimeInMillis()));
            queryBuilderforCashInFlow.orderBy("time_in_millis", false);
            if (isFromWidget) {
                queryBuilderforCashInFlow.limit(10l);
            } else {
                queryBuilderforCashInFlow.limit(3l);
            }
            List<CashInFlow> cashInFlowList = queryBuilderforCashInFlow.query();
            if (cashInFlowList != null && cashInFlowList.size() > 0)
                list.addAll(Utils.convertCIHListToTransactions(cashInFlowList));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
