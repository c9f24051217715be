package com.dalsaro.databasemanager;

import android.content.Context;

import androidx.constraintlayout.core.parser.a_2;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DatabaseManager {

    private DatabaseHelper databaseHelper;
    private Context context;

    /**
     * Merges non-cancelled transactions in [fromTime, toTime] with ATM withdrawals and cash
     * receipts from CashInFlow. On SQLException, whatever was collected so far is returned.
     */
    public List<Transaction> getListOfTransactions(long fromTime, long toTime) {
        QueryBuilder<Transaction, Integer> tqb = a_2.d(this);
        QueryBuilder<CashInFlow, Integer> cqb = a_2.C(this);
        List<Transaction> list = new ArrayList<>();
        Where<Transaction, Integer> where = tqb.where();
        try {
            where.and(
                    where.between("time_in_millis", fromTime, toTime),
                    where.eq("is_cancelled", false),
                    where.eq("fo", false),
                    where.not().like("merchant_details", "%NO SMS received for this transaction%")
            );
            tqb.orderBy("time_in_millis", false);
            if (tqb.countOf() > 0) {
                list = tqb.query();
            }
            Where<CashInFlow, Integer> wcb = cqb.where();
            wcb.and(wcb.between("time_in_millis", fromTime, toTime),
                    wcb.or(wcb.eq("type", "ATMWDL"), wcb.eq("type", "Cash Transfer Income"), wcb.eq("type", "CASHRCVD")),
                    wcb.eq("is_cancelled", false),
                    wcb.eq("fo", false)
            );
            if (cqb.countOf() > 0) {
                List<CashInFlow> cashInFlows = cqb.query();
                for (CashInFlow cashInFlow : cashInFlows) {
                    Transaction transaction = new Transaction();
                    transaction.setNote(cashInFlow.getAtmRef());
                    float amount = cashInFlow.getAmount();
                    // Cash rows are stored with a sign. The sign is dropped on both amount fields
                    // so every row in the result carries a non-negative amount.
                    if (amount < 0) {
                        transaction.setAmount(-amount);
                        transaction.setCurrencyNeutralAmount(-cashInFlow.getCurrencyNeutralAmount());
                    } else {
                        transaction.setAmount(amount);
                        transaction.setCurrencyNeutralAmount(cashInFlow.getCurrencyNeutralAmount());
                    }
                    transaction.setBankName(cashInFlow.getBankName());
                    transaction.setTimeInMillis(cashInFlow.getTimeInMillis());
                    transaction.setType(cashInFlow.getType());
                    transaction.setCurrency(cashInFlow.getCurrency());
                    transaction.setReimbursable(0);
                    list.add(transaction);
                }
            }
            // The database rows come back newest first, but cash rows are appended after them. The
            // merged list is therefore re-sorted by time, newest first.
            if (list != null) {
                Collections.sort(list, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Transaction e1 = (Transaction) o1;
                        Transaction e2 = (Transaction) o2;

                        return Long.compare(e2.getTimeInMillis(), e1.getTimeInMillis());
                    }
                });
            }

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 85: "), updateServerFlags);
            }
        }
        return list;
    }

    /**
     * Returns an open bill matching this amount, or null when nothing fits or any exception
     * occurs.
     */
    public Bills getMatchingBill(float amt, String merchantName) {
        QueryBuilder<Bills, Integer> bqb = a_2.D(this);
        Where<Bills, Integer> where = bqb.where();
        try {
            where.and(where.between("amount_due", amt - 0.5, amt + 0.5),
                    where.or(where.eq("bill_status", 0), where.eq("bill_status", 1), where.eq("bill_status", 2)),
                    where.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                    where.eq("fo", false),
                    where.eq("pd", "")

            );
            // Ascending due time makes queryForFirst return the bill due soonest.
            bqb.orderBy("bill_due_time_in_millis", true);

            if (bqb.countOf() > 0) {
                return bqb.queryForFirst();
            }
            // The looser second pass needs a name of at least three characters. Names over five
            // characters are cut to the part before the first "-" or, without a dash, to the first
            // four characters. For example, "AIRTEL-PREPAID" becomes "AIRTEL" and "ELECTRICITY"
            // becomes "ELEC". Names of 3 to 5 characters are used whole.
            if (merchantName.length() > 2) {

                where.reset();
                // Both the where and the builder are reset, so the first pass's conditions do not
                // carry into the second query.
                bqb.reset();
                where = bqb.where();

                if (merchantName.length() > 5) {
                    if (merchantName.contains("-")) {
                        try {
                            merchantName = merchantName.split("-")[0].trim();
                        } catch (Exception e) {

                        }
                    } else {
                        merchantName = merchantName.substring(0, 4).trim();
                    }
                }
                where.and(where.between("amount_due", amt * .8, amt * 1.2),
                        where.like("biller_name", merchantName + "%"),
                        where.or(where.eq("bill_status", 0), where.eq("bill_status", 1), where.eq("bill_status", 2)),
                        where.le("bill_generate_time_in_millis", System.currentTimeMillis()),
                        where.eq("fo", false),
                        where.eq("pd", "")

                );
                bqb.orderBy("bill_due_time_in_millis", true);
                if (bqb.countOf() == 1) {
                    return bqb.queryForFirst();

                }

            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the latest SMS or bill time across the tables, or 0 when every table is empty. A
     * table that is empty or fails leaves t1 at the previous value, so it cannot raise the result.
     */
    public long getMaxTimeInMillisFromDB(boolean checkTempSms) {
        long temp = 0;
        if (checkTempSms) {
            QueryBuilder<TempSms, Integer> tsqb = getDatabaseHelper().getTempSmsDao().queryBuilder();
            tsqb.selectRaw("MAX( timeInMillis)");
            try {
                if (tsqb.countOf() > 0) {
                    temp = (long) getDatabaseHelper().getTempSmsDao().queryRawValue(tsqb.prepareStatementString());

                }
            } catch (SQLException e) {
                e.printStackTrace();
                if (context != null) {
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                    a_2.x(e, new StringBuilder("EXCEPTION 169: "), updateServerFlags);
                }
            }
        }
        // t1 starts at the TempSms maximum so that skipping the Transaction step leaves temp
        // unchanged.
        long t1 = temp;

        QueryBuilder<Transaction, Integer> tqb = a_2.d(this);
        tqb.selectRaw("MAX( sms_time_stamp)");
        try {
            if (tqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getTransactionDao().queryRawValue(tqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 170: "), updateServerFlags);
            }

        }

        if (temp < t1) {
            temp = t1;
        }
        QueryBuilder<Transfers, Integer> tfqb = a_2.A(this);
        tfqb.selectRaw("MAX( sms_time_stamp)");
        try {
            if (tfqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getTransfersDao().queryRawValue(tfqb.prepareStatementString());
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(sqle, new StringBuilder("EXCEPTION 171: "), updateServerFlags);
            }


        }

        if (temp < t1) {
            temp = t1;
        }

        QueryBuilder<CashInFlow, Integer> cqb = a_2.C(this);
        cqb.selectRaw("MAX( sms_time_stamp)");
        try {
            if (cqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getCashInFlowDao().queryRawValue(cqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 172: "), updateServerFlags);
            }
        }

        if (temp < t1) {
            temp = t1;
        }
        QueryBuilder<Bills, Integer> bqb = a_2.D(this);
        bqb.selectRaw("MAX( bill_generate_time_in_millis)");
        try {
            if (bqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getBillDao().queryRawValue(bqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 173: "), updateServerFlags);
            }
        }
        if (temp < t1) {
            temp = t1;
        }
        return temp;
    }

    /**
     * Returns the earliest SMS or bill time. Zero SMS timestamps are excluded so unset rows do not
     * win the minimum.
     */
    public long getMinTimeInMillisFromDB() {
        long temp = 0;
        QueryBuilder<TempSms, Integer> temsqb = getDatabaseHelper().getTempSmsDao().queryBuilder();

        try {
            temsqb.where().gt("timeInMillis", 0);
            temsqb.selectRaw("MIN(timeInMillis)");
            if (temsqb.countOf() > 0) {
                temp = (long) getDatabaseHelper().getTempSmsDao().queryRawValue(temsqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 174: "), updateServerFlags);
            }
        }
        // t1 carries the previous minimum forward, so a table that is empty or fails cannot lower
        // the result.
        long t1 = temp;
        QueryBuilder<Transaction, Integer> tqb = a_2.d(this);
        try {
            tqb.where().gt("sms_time_stamp", 0);
            tqb.selectRaw("MIN(sms_time_stamp)");
            if (tqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getTransactionDao().queryRawValue(tqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 175: "), updateServerFlags);
            }
        }
        if (t1 < temp) {
            temp = t1;
        }
        QueryBuilder<Transfers, Integer> tfqb = a_2.A(this);
        try {
            tfqb.where().gt("sms_time_stamp", 0);
            tfqb.selectRaw("MIN(sms_time_stamp)");
            if (tfqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getTransfersDao().queryRawValue(tfqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 176: "), updateServerFlags);
            }
        }

        if (t1 < temp) {
            temp = t1;
        }

        QueryBuilder<CashInFlow, Integer> cqb = a_2.C(this);
        try {
            cqb.where().gt("sms_time_stamp", 0);
            cqb.selectRaw("MIN(sms_time_stamp)");
            if (cqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getCashInFlowDao().queryRawValue(cqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 177: "), updateServerFlags);
            }
        }

        if (t1 < temp) {
            temp = t1;
        }
        QueryBuilder<Bills, Integer> bqb = a_2.D(this);
        bqb.selectRaw("MIN(bill_generate_time_in_millis)");
        try {
            if (bqb.countOf() > 0) {
                t1 = (long) getDatabaseHelper().getBillDao().queryRawValue(bqb.prepareStatementString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 178: "), updateServerFlags);
            }
        }
        if (t1 < temp) {
            temp = t1;
        }
        return temp;
    }

    /**
     * Distinct notes of Misc transactions the user has not mapped, created or moved, leaving out
     * empty notes and generic merchant names. Only one column is selected, so each raw row's note
     * is at index 0.
     */
    public ArrayList<String> getMiscMerChantList() {
        ArrayList<String> miscList = new ArrayList<>();
        QueryBuilder<Transaction, Integer> qb = a_2.d(this);
        Where<Transaction, Integer> where = qb.where();
        List<String> genericMerchantList = Utils.getGenericMerchantList();
        try {
            where.and(where.eq("category", "Misc"), where.ne("note", ""), where.eq("is_user_defined_mapping", false), where.eq("is_created_by_user", false), where.eq("is_moved_by_user", false), where.not().in("note", genericMerchantList));
            qb.distinct().selectColumns("note");
            Iterator iterator = qb.queryRaw().iterator();
            while (iterator.hasNext()) {
                String[] abc = (String[]) iterator.next();
                miscList.add(abc[0]);

            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 76: "), updateServerFlags);
            }
        }
        return miscList;
    }

    // Decides whether a wallet credit is a cashback, a refund of an earlier expense or a plain wallet transfer in.
    public String getNewTypeForWTIN(String bankName, float amount, String smsBody, long timeInMillis, String type) {
        String refundType = "WALLET TRANSFER IN";
        Where<Transaction, Integer> where;

        try {
            // A type already resolved as CASHBACK or REFUND is returned before any lookup. Any
            // exception in this method, including a null here, falls through to WALLET TRANSFER
            // IN.
            String tempType = getTransactionType(type, "WALLET TRANSFER IN");
            if (tempType.equalsIgnoreCase("CASHBACK") ||
                    tempType.equalsIgnoreCase("REFUND")) {
                return tempType;
            }
            QueryBuilder<Transaction, Integer> tqb = getDatabaseHelper().getTransactionDao().queryBuilder();
            where = tqb.where();

            // The whole-number part decides the window for a matching CASHBACK or REFUND of the
            // opposite sign at another bank. A multiple of 100 gets one hour back; anything else
            // gets ten days. For example, 300.75 truncates to 300 and gets one hour, while 250
            // gets ten days. Both windows reach one minute ahead.
            if ((int) amount % 100 == 0) {
                where.and(where.or(where.eq("type", "CASHBACK"), where.eq("type", "REFUND")),
                        where.between("time_in_millis", (timeInMillis - (60 * 60 * 1000)), timeInMillis + (1000 * 60)),
                        where.between("amount", -amount - .05, -amount + .05),
                        where.ne("bank_name", bankName)
                );
            } else {
                where.and(where.or(where.eq("type", "CASHBACK"), where.eq("type", "REFUND")),
                        where.between("time_in_millis", (timeInMillis - (24 * 60 * 60 * 1000 * 10)), timeInMillis + (1000 * 60)),
                        where.between("amount", -amount - .05, -amount + .05),
                        where.ne("bank_name", bankName)
                );
            }

            // Every lookup in this method accepts only a single match. Zero or several matches
            // move on to the next, looser test.
            if (tqb.countOf() == 1) {
                return tqb.queryForFirst().getType();
            }

            where.reset();
            tqb.reset();
            where = tqb.where();
            // Only amounts whose whole part is not a multiple of 10 are matched against an equal
            // same-bank expense within the previous day. Round sums are too common to pair
            // reliably.
            if ((int) amount % 10 != 0) {
                where.and(where.or(where.eq("type", "EXPENSE"), where.eq("type", "WALLET EXPENSE")),
                        where.between("time_in_millis", (timeInMillis - (24 * 60 * 60 * 1000)), timeInMillis + (1000 * 60)),
                        where.between("amount", amount - .05, amount + .05),
                        where.eq("is_cancelled", false),
                        where.eq("bank_name", bankName)
                );

                if (tqb.countOf() == 1) {
                    return "REFUND";
                }

            }
            // The length must be over 4 because the note prefix below takes the first five
            // characters of type.
            if (type != null && type.length() > 4) {
                where.reset();
                tqb.reset();
                where = tqb.where();
                where.and(where.or(where.eq("type", "EXPENSE"), where.eq("type", "WALLET EXPENSE")),
                        where.and(where.between("time_in_millis", (timeInMillis - (24 * 60 * 60 * 1000)), timeInMillis + (1000 * 60)),
                                where.like("note", type.substring(0, 5) + "%"))
                        ,
                        where.ge("amount", amount),
                        where.eq("bank_name", bankName)
                );

                if (tqb.countOf() == 1) {
                    return "REFUND";
                }
            }
            where.reset();
            tqb.reset();
            where = tqb.where();
            where.and(where.or(where.eq("type", "EXPENSE"), where.eq("type", "WALLET EXPENSE")),
                    where.between("time_in_millis", (timeInMillis - (60 * 1000)), timeInMillis + (1000 * 60)),
                    where.ge("amount", amount),
                    where.eq("bank_name", bankName)
            );

            if (tqb.countOf() == 1) {
                return "REFUND";
            }
            return refundType;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return refundType;

    }

    /**
     * Looks up the record with this SMS timestamp and an amount within ±0.05. It checks
     * Transaction first, then Transfers, and a match counts only when it is the only one. Returns
     * a new Transaction copy, or null otherwise or on any exception.
     */
    public Transaction getRevisedTransaction(long id, float amt) {
        QueryBuilder<Transaction, Integer> qb = a_2.d(this);
        Transaction transaction = new Transaction();
        try {
            qb.where().eq("sms_time_stamp", id).and().between("amount", amt - .05, amt + .05);

            if (qb.countOf() == 1) {
                Transaction tempTrans = qb.queryForFirst();
                transaction.setNote(tempTrans.getNote());
                transaction.setId(tempTrans.getId());
                transaction.setCategory(tempTrans.getCategory());
                // The copy is always typed EXPENSE, whatever the stored type was.
                transaction.setType("EXPENSE");
                transaction.setCurrency(tempTrans.getCurrency());
                transaction.setAmount(tempTrans.getAmount());
                transaction.setBankName(tempTrans.getBankName());
                transaction.setAccount(tempTrans.getAccount());
                transaction.setSmsTimeStamp(tempTrans.getSmsTimeStamp());
                return transaction;
            } else {
                QueryBuilder<Transfers, Integer> tqb = getDatabaseHelper().getTransfersDao().queryBuilder();
                tqb.where().eq("sms_time_stamp", id).and().between("amount", amt - .05, amt + .05);
                if (tqb.countOf() == 1) {
                    Transfers tempTransfer = tqb.queryForFirst();
                    transaction.setNote(tempTransfer.getNote());
                    transaction.setId(tempTransfer.getId());
                    // Credit card payments are categorised as Bills and other transfers as
                    // TRANSFER. Only WALLET TRANSFER IN and INCOME keep their own type; everything
                    // else becomes NON EXPENSE.
                    if (tempTransfer.getType().equalsIgnoreCase("Credit Card Payment")) {
                        transaction.setCategory("Bills");
                    } else {
                        transaction.setCategory("TRANSFER");
                    }

                    if (tempTransfer.getType().equalsIgnoreCase("WALLET TRANSFER IN") ||
                            tempTransfer.getType().equalsIgnoreCase("INCOME")) {
                        transaction.setType(tempTransfer.getType());
                    } else {
                        transaction.setType("NON EXPENSE");
                    }
                    transaction.setCurrency(tempTransfer.getCurrency());
                    transaction.setAmount(tempTransfer.getAmount());
                    transaction.setBankName(tempTransfer.getBankName());
                    transaction.setAccount(tempTransfer.getAccount());
                    transaction.setSmsTimeStamp(tempTransfer.getSmsTimeStamp());
                    return transaction;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Sums the row counts of the four main tables. A table whose count fails adds 0 instead of
     * failing the total.
     */
    public long getSetupRecoveryUserDataCount() {
        long s = 0;
        try {
            s = getDatabaseHelper().getTransactionDao().queryBuilder().countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            s = s + getDatabaseHelper().getTransfersDao().queryBuilder().countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            s = s + getDatabaseHelper().getCashInFlowDao().queryBuilder().countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            s = s + getDatabaseHelper().getBillDao().queryBuilder().countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<Subscriptions> getSubscriptionList() {
        try {
            return databaseHelper.getSubscriptionssDao().queryForAll();

        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 117_s: "), updateServerFlags);
            }
        }
        return null;

    }
}
