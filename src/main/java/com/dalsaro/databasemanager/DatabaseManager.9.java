package com.dalsaro.databasemanager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Query helpers over the ORMLite DAOs in DatabaseHelper. Most methods catch the SQL error, print
 * it, and send it with a numbered tag to the server only when context is set. They then return
 * null, 0 or -1 instead of throwing.
 */
public class DatabaseManager {
    private Context context;
    private DatabaseHelper databaseHelper;

    /**
     * A TRANSFER can take EXPENSE or WALLET EXPENSE rows, and a WALLET TRANSFER IN can take
     * CASHBACK or REFUND rows. Any other type returns null, as does a query error. type must be
     * non-null. Matches need the exact note, must be neither cancelled nor fo, and come newest
     * first.
     */
    public List<Transaction> fetchTransactionWhichCanBeMoveToTransfer(String note, String type) {
        QueryBuilder<Transaction, Integer> txBuilder = databaseHelper.getTransactionDao().queryBuilder();
        Where<Transaction, Integer> w = txBuilder.where();
        try {
            List<String> transactionTypes = new ArrayList<>();
            if (type.equalsIgnoreCase("TRANSFER")) {
                transactionTypes.add("EXPENSE");
                transactionTypes.add("WALLET EXPENSE");
            } else if (type.equalsIgnoreCase("WALLET TRANSFER IN")) {
                transactionTypes.add("CASHBACK");
                transactionTypes.add("REFUND");
            } else {
                return null;
            }
            w.and(w.in("type", transactionTypes), w.eq("note", note), w.eq("is_cancelled", false), w.eq("fo", false));
            txBuilder.orderBy("time_in_millis", false);
            List<Transaction> cashbackTxMatches = txBuilder.query();
            return cashbackTxMatches;
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 78: " + e);
            }
        }
        return null;
    }

    public Transfers fetchTransferFromDB(int id) {
        Transfers tx = null;
        try {
            tx = (Transfers) getDatabaseHelper().getTransfersDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 149: " + e);
            }
        }
        return tx;
    }

    /**
     * This is the reverse of fetchTransactionWhichCanBeMoveToTransfer. CASHBACK and REFUND map to
     * WALLET TRANSFER IN, and EXPENSE and WALLET EXPENSE map to TRANSFER. Other types return null,
     * and type must be non-null.
     */
    public List<Transfers> fetchTransfersWhichCanBeMoveToTransaction(String note, String type) {
        QueryBuilder<Transfers, Integer> txBuilder = databaseHelper.getTransfersDao().queryBuilder();
        try {
            List<String> transferTypes = new ArrayList<>();
            if (type.equalsIgnoreCase("CASHBACK") || type.equalsIgnoreCase("REFUND")) {
                transferTypes.add("WALLET TRANSFER IN");
            } else if (type.equalsIgnoreCase("EXPENSE") || type.equalsIgnoreCase("WALLET EXPENSE")) {
                transferTypes.add("TRANSFER");
            } else {
                return null;
            }
            Where<Transfers, Integer> w = txBuilder.where();
            w.eq("note", note).and().in("type", transferTypes).and().eq("is_cancelled", false).and().eq("fo", false);
            txBuilder.orderBy("time_in_millis", false);
            List<Transfers> cashbackTxMatches = txBuilder.query();
            return cashbackTxMatches;
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 81: " + e);
            }
        }
        return null;
    }

    /**
     * Finds other live TRANSFER and WALLET TRANSFER IN rows with exactly this note, newest first,
     * or returns null on error.
     */
    public List<Transfers> fetchTransfersWithMatchingDescription(String note, String tag, int tid, boolean isTxOrTrf) {
        QueryBuilder<Transfers, Integer> txBuilder = databaseHelper.getTransfersDao().queryBuilder();
        Where<Transfers, Integer> w = txBuilder.where();
        try {
            if (!isTxOrTrf) {
                // With isTxOrTrf false, rows whose khata_mapping equals tag are excluded. The row
                // with id tid is always excluded, so the caller's own row never matches itself.
                w.and(w.eq("note", note), w.in("type", "TRANSFER", "WALLET TRANSFER IN"), w.ne("id", tid), w.ne("khata_mapping", tag), w.eq("is_cancelled", false), w.eq("fo", false));
            } else {
                // tag must be non-null here because isEmpty is called on it.
                if (tag.isEmpty()) {
                    // no khata mapping filter when the passed tag is empty
                    w.and(w.eq("note", note), w.in("type", "TRANSFER", "WALLET TRANSFER IN"), w.ne("id", tid), w.eq("is_cancelled", false), w.eq("fo", false));
                } else {
                    w.and(w.eq("note", note), w.in("type", "TRANSFER", "WALLET TRANSFER IN"), w.ne("id", tid), w.eq("khata_mapping", tag), w.eq("is_cancelled", false), w.eq("fo", false));
                }
            }
            txBuilder.orderBy("time_in_millis", false);
            List<Transfers> cashbackTxMatches = txBuilder.query();
            return cashbackTxMatches;
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 78XER: " + e);
            }
        }
        return null;
    }

    /**
     * Cash Transfer Income rows are never counted. isAllMonth ignores the month and year
     * arguments.
     */
    public long fetchUnSeenCashInFlowCount(int monthSelected, int yearSelected, boolean isAllMonth) {
        // Select all unseen cash inflows
        QueryBuilder<CashInFlow, Integer> txBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where<CashInFlow, Integer> w = txBuilder.where();
        try {
            if (isAllMonth) {
                txBuilder.where().eq("is_seen", false).and().ne("type", "Cash Transfer Income").and().eq("fo", false);
            } else {
                w.and(w.eq("is_seen", false), w.eq("custom_month", monthSelected), w.eq("custom_year", yearSelected), w.ne("type", "Cash Transfer Income"), w.eq("fo", false));
            }
            List<CashInFlow> billPaidTx = txBuilder.query();
            return billPaidTx.size();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 132: " + e);
            }
        }
        return 0;
    }

    public long fetchUnSeenIncomeCount(int monthSelected, int yearSelected, boolean isAllMonths) {
        // Select all unseen incomes
        QueryBuilder<Transfers, Integer> txBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers, Integer> w = txBuilder.where();
        try {
            if (isAllMonths) {
                w.and(w.eq("is_seen", false), w.eq("fo", false), w.eq("type", "INCOME"));
            } else {
                w.and(w.eq("is_seen", false), w.eq("custom_month", monthSelected), w.eq("custom_year", yearSelected), w.eq("fo", false), w.eq("type", "INCOME"));
            }
            // countOf is checked first so an empty result returns 0 without loading rows.
            if (txBuilder.countOf() > 0) {
                List<Transfers> billPaidTx = txBuilder.query();
                return billPaidTx.size();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 150.a: " + e);
            }
        }
        return 0;
    }

    public long fetchUnSeenTransactionCount(int monthSelected, int yearSelected, boolean isAllMonths) {
        // Select all unseen transactions
        QueryBuilder<Transaction, Integer> txBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> w = txBuilder.where();
        try {
            if (isAllMonths) {
                w.and(w.eq("is_seen", false), w.eq("fo", false));
            } else {
                // Only the month branch filters out cancelled rows. The all-months count above
                // includes them.
                w.and(w.eq("is_seen", false), w.eq("custom_month", monthSelected), w.eq("custom_year", yearSelected), w.eq("fo", false), w.eq("is_cancelled", false));
            }
            return txBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 97: " + e);
            }
        }
        return 0;
    }

    public long fetchUnSeenTransferCount(int monthSelected, int yearSelected, boolean isAllMonths) {
        // Select all unseen transfers
        QueryBuilder<Transfers, Integer> txBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        Where<Transfers, Integer> w = txBuilder.where();
        try {
            if (isAllMonths) {
                // Counts every unseen type except INCOME, the complement of
                // fetchUnSeenIncomeCount.
                w.and(w.eq("is_seen", false), w.eq("fo", false), w.ne("type", "INCOME"));
            } else {
                w.and(w.eq("is_seen", false), w.eq("custom_month", monthSelected), w.eq("custom_year", yearSelected), w.eq("fo", false), w.ne("type", "INCOME"));
            }
            if (txBuilder.countOf() > 0) {
                List<Transfers> billPaidTx = txBuilder.query();
                return billPaidTx.size();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 150: " + e);
            }
        }
        return 0;
    }

    public List<Bills> fetchUniqueBillerAccounts(String billerName) {
        QueryBuilder<Bills, Integer> txBuilder = getDatabaseHelper().getBillDao().queryBuilder();
        try {
            txBuilder.where().ne("Account", "");
            // Only the Account column is selected, so the returned Bills have every other field
            // unset.
            txBuilder.distinct().selectColumns("Account");
            return txBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Bills> fetchUniqueBillerNames() {
        QueryBuilder<Bills, Integer> txBuilder = getDatabaseHelper().getBillDao().queryBuilder();
        try {
            txBuilder.where().ne("biller_name", "");
            // Only biller_name is selected, so the other fields of the returned Bills are unset.
            txBuilder.distinct().selectColumns("biller_name");
            return txBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Bills> fetchUnpaidBills() {
        QueryBuilder<Bills, Integer> txBuilder = getDatabaseHelper().getBillDao().queryBuilder();
        Where<Bills, Integer> w = txBuilder.where();
        try {
            // A bill is kept when its status is neither 3 nor 5, or when template_id_bill_paid is
            // 0. It must also have a generate time at or before now and fo false. Results are
            // ordered by due time, earliest first.
            w.and(w.or(w.and(w.ne("bill_status", 3), w.ne("bill_status", 5)), w.eq("template_id_bill_paid", 0)), w.le("bill_generate_time_in_millis", System.currentTimeMillis()), w.eq("fo", false));
            txBuilder.orderBy("bill_due_time_in_millis", true);
            List<Bills> datas = txBuilder.query();
            return datas;
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 159: " + e);
            }
        }
        return null;
    }

    public long fetchcountOfMonthlyTransfers(int monthSelected, int yearSelected) {
        QueryBuilder<Transfers, Integer> trfBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        Calendar now = Calendar.getInstance();
        long sum = 0;
        try {
            Where<Transfers, Integer> w = trfBuilder.where();
            // Future-dated transfers and rows whose merchant_details carry the no-SMS marker text
            // are left out. Despite its name, sum holds a row count, and it stays 0 on error.
            w.and(w.eq("custom_month", monthSelected), w.eq("custom_year", yearSelected), w.eq("is_cancelled", false), w.eq("fo", false), w.le("time_in_millis", now.getTimeInMillis()), w.not().like("merchant_details", "%NO SMS received for this transaction%"));
            sum = trfBuilder.countOf();
        } catch (SQLException e) {
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 311: " + e.toString());
            }
        }
        return sum;
    }

    /**
     * Sets af on every account and fo on every transaction, transfer, cash inflow and bill, with
     * no where clause. The five updates do not run in one database transaction, so a failure
     * partway leaves the earlier tables changed and the later ones not. The error is only printed.
     */
    public void filterOutAllTransactions(boolean lock) {
        UpdateBuilder<Accounts, Integer> accBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();
        UpdateBuilder<Transaction, Integer> txBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
        UpdateBuilder<Transfers, Integer> trfBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();
        UpdateBuilder<CashInFlow, Integer> receivedCashBuilder = getDatabaseHelper().getCashInFlowDao().updateBuilder();
        UpdateBuilder<Bills, Integer> billBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        try {
            accBuilder.updateColumnValue("af", lock);
            accBuilder.update();

            txBuilder.updateColumnValue("fo", lock);
            txBuilder.update();

            trfBuilder.updateColumnValue("fo", lock);
            trfBuilder.update();

            receivedCashBuilder.updateColumnValue("fo", lock);
            receivedCashBuilder.update();

            billBuilder.updateColumnValue("fo", lock);
            billBuilder.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts accounts with af set by filterOutAllTransactions(true). Returns 0 on any error.
     */
    public long filteredAccountCount() {
        QueryBuilder<Accounts, Integer> txBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
        Where<Accounts, Integer> w = txBuilder.where();
        try {
            w.eq("af", true);
            return txBuilder.countOf();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Finds the newest non-cancelled expense or transfer whose note contains uniqueString, tags
     * every match with #subscription, and builds an unsaved Subscriptions from the newer of the
     * two. uniqueString goes into LIKE unescaped, so a % or _ in it acts as a wildcard.
     */
    public Subscriptions findLatestSubscriptionEntry(Context context, String uniqueString) {
        QueryBuilder<Transaction, Integer> txQb;
        QueryBuilder<Transfers, Integer> trfQb;
        Transaction tx = null;
        Transfers transfers = null;
        Subscriptions sub = null;

        // Step 1: latest matching expense transaction
        try {
            txQb = getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> where = txQb.where();

            where.and(
                    where.like("note", "%" + uniqueString + "%"),
                    where.le("time_in_millis", System.currentTimeMillis()),
                    where.eq("is_cancelled", false),
                    where.or(
                            where.eq("type", "EXPENSE"),
                            where.eq("type", "WALLET EXPENSE")
                    ),
                    // either currency != INR or amount >= 20
                    where.or(
                            where.ne("currency", "INR"),
                            where.ge("amount", 20)
                    )
            );
            txQb.orderBy("time_in_millis", false);

            if (txQb.countOf() > 0) {
                tx = txQb.queryForFirst();

                // tag every match as a subscription; failures here are ignored
                try {
                    List<Transaction> transactions = txQb.query();
                    UpdateBuilder<Transaction, Integer> updateBuilder =
                            getDataBaseManager(context).getDatabaseHelper().getTransactionDao().updateBuilder();
                    for (Transaction tx_ : transactions) {
                        String tags = Utils.addHashTagToTags(tx_.getTags(), "#subscription");
                        // Rows are written only when adding the tag changes the normalized tag
                        // list. Rows already tagged are left untouched, so repeated calls do not
                        // keep appending to merchant_details.
                        if (!tags.equalsIgnoreCase(Utils.normalizeTagsCsv(tx_.getTags()))) {
                            updateBuilder.where().eq("id", tx_.getId());
                            if (!tx_.getMerchantDetails().toLowerCase().contains("#subscription")) {
                                updateBuilder.updateColumnValue("merchant_details", tx_.getMerchantDetails() + " #subscription");
                            }
                            updateBuilder.updateColumnValue("tags", tags);
                            updateBuilder.update();
                            // reset() clears both the where clause and the queued column values,
                            // so the next row's update does not carry this row's id or
                            // merchant_details change.
                            updateBuilder.reset();
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
            return sub;
        }

        // Step 2: latest matching transfer
        try {
            trfQb = getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
            Where<Transfers, Integer> where = trfQb.where();

            where.and(
                    where.like("note", "%" + uniqueString + "%"),
                    where.le("time_in_millis", System.currentTimeMillis()),
                    where.eq("is_cancelled", false),
                    where.eq("type", "TRANSFER"),
                    // either currency != INR or amount >= 20
                    where.or(
                            where.ne("currency", "INR"),
                            where.ge("amount", 20)
                    )
            );
            trfQb.orderBy("time_in_millis", false);

            if (trfQb.countOf() > 0) {
                transfers = trfQb.queryForFirst();

                // tag every match as a subscription; failures here are ignored
                try {
                    List<Transfers> transfers_ = trfQb.query();
                    UpdateBuilder<Transfers, Integer> updateBuilder =
                            getDataBaseManager(context).getDatabaseHelper().getTransfersDao().updateBuilder();
                    for (Transfers tx_ : transfers_) {
                        String tags = Utils.addHashTagToTags(tx_.getTags(), "#subscription");
                        if (!tags.equalsIgnoreCase(Utils.normalizeTagsCsv(tx_.getTags()))) {
                            updateBuilder.where().eq("id", tx_.getId());
                            if (!tx_.getMerchantDetails().toLowerCase().contains("#subscription")) {
                                updateBuilder.updateColumnValue("merchant_details", tx_.getMerchantDetails() + " #subscription");
                            }
                            updateBuilder.updateColumnValue("tags", tags);
                            updateBuilder.update();
                            // reset() clears the where clause and queued columns so each loop pass
                            // updates only its own row.
                            updateBuilder.reset();
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
            return sub;
        }

        // Keep only the more recent of the transaction and the transfer
        if (!(transfers == null) && tx != null) {
            if (transfers.getTimeInMillis() < tx.getTimeInMillis()) {
                transfers = null;
            }else{
                tx = null;
            }
        }

        // The fields are copied into a new Subscriptions that is returned unsaved. Status is
        // always 1.
        if (transfers != null) {
            try {
                sub = new Subscriptions();
                sub.setMerchant(transfers.getNote());
                sub.setDisplayName(transfers.getNote());
                sub.setPaymentBank(transfers.getBankName());
                sub.setPaymentAccount(transfers.getAccount());
                sub.setStatus(1);
                sub.setLastPaymentTime(transfers.getTimeInMillis());
                sub.setUpdateTime(transfers.getSmsTimeStamp());
                sub.setAmount(transfers.getAmount());
                sub.setCurrency(transfers.getCurrency());
            } catch (Exception ignore) {
            }
            return sub;
        }

        if (tx == null) {
            // nothing matches any more: drop the stored subscription
            try {
                // The delete matches merchant exactly against uniqueString, while both searches
                // above match note as a substring.
                DeleteBuilder<Subscriptions, Integer> deleteBuilder = databaseHelper.getSubscriptionssDao().deleteBuilder();
                deleteBuilder.where().eq("merchant", uniqueString);
                deleteBuilder.delete();
            }catch (Exception ignore){
            }
            return null;
        }

        // Step 3: Create subscription
        try {
            sub = new Subscriptions();
            sub.setMerchant(tx.getNote());
            sub.setDisplayName(tx.getNote());
            sub.setPaymentBank(tx.getBankName());
            sub.setPaymentAccount(tx.getAccount());
            sub.setStatus(1);
            sub.setLastPaymentTime(tx.getTimeInMillis());
            sub.setUpdateTime(tx.getSmsTimeStamp());
            sub.setAmount(tx.getAmount());
            sub.setCurrency(tx.getCurrency());
        } catch (Exception ignore) {
        }
        return sub;
    }

    /**
     * Returns the id of such a bill, or -1 when there is none or the query fails.
     */
    public int futureBillExist(String biller, String acc, long billGenerationTime) {
        try {
            QueryBuilder<Bills, Integer> txBuilder = getDatabaseHelper().getBillDao().queryBuilder();
            Where<Bills, Integer> w = txBuilder.where();
            // Matches any bill for this biller and account that is due at or after
            // billGenerationTime. The query has no ordering, so with several matches, which id
            // comes back is not fixed.
            w.and(w.eq("biller_name", biller), w.eq("Account", acc), w.ge("bill_due_time_in_millis", billGenerationTime));
            if (txBuilder.countOf() > 0) {
                Bills billPaidTx = txBuilder.queryForFirst();
                return billPaidTx.getId();
            } else {
                return -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags update = new UpdateServerFlags(context, null);
                update.logExceptionToServer("EXCEPTION 152: " + e);
            }
        }
        return -1;
    }

    /**
     * Returns the bill cycle day of the first account matching bank and account number. It falls
     * back to 1 when there is no match or the query fails.
     */
    public int getAccountBCD(String bankname, String acc) {
        try {
            QueryBuilder<Accounts, Integer> bCycleBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
            bCycleBuilder.where().eq("bank_name", bankname).and().eq("account", acc);
            if (bCycleBuilder.countOf() > 0) {
                Accounts acc_ = bCycleBuilder.queryForFirst();
                return acc_.getBillCycleDay();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 1;
    }

    public List<Transaction> getAllTransactionsForBank(String currentSelectedBankName) {
        QueryBuilder<Transaction, Integer> txBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        QueryBuilder<Transfers, Integer> txFTransfer = getDatabaseHelper().getTransfersDao().queryBuilder();
        QueryBuilder<CashInFlow, Integer> txCashBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        List<Transfers> transferList;
        List<Transaction> transactionList = null, walletTransfertsAs;
        List<CashInFlow> cashInFlowList;

        // If a later query throws, the list built so far is returned without sorting. If the first
        // query throws, null is returned.
        try {
            txBuilder.where().eq("bank_name", currentSelectedBankName);
            transactionList = txBuilder.query();

            Where<Transfers, Integer> ww = txFTransfer.where();
            // WALLET RECHARGE transfers need both the bank_name and a note equal to "<bank> -
            // WALLET RECHARGE" (LIKE with no wildcards). Every other transfer type needs only the
            // bank_name.
            ww.or(ww.and(ww.eq("type", "WALLET RECHARGE"), ww.like("note", currentSelectedBankName + " - WALLET RECHARGE"), ww.eq("bank_name", currentSelectedBankName)),
                    ww.and(ww.ne("type", "WALLET RECHARGE"), ww.eq("bank_name", currentSelectedBankName)));
            transferList = txFTransfer.query();
            walletTransfertsAs = Utils.convertTransferListToTransaction(transferList);

            if (transactionList != null) {
                transactionList.addAll(walletTransfertsAs);
            } else {
                transactionList = walletTransfertsAs;
            }

            txCashBuilder.where().eq("bank_name", currentSelectedBankName);
            cashInFlowList = txCashBuilder.query();
            List<Transaction> cashincom = Utils.convertCIHListToTransactions(cashInFlowList);
            transactionList.addAll(cashincom);
            // Sorted oldest first.
            Collections.sort(transactionList, new Comparator<Transaction>() {
                @Override
                public int compare(final Transaction object1, final Transaction object2) {
                    return Long.compare(object1.getTimeInMillis(), object2.getTimeInMillis());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactionList;
    }
}
