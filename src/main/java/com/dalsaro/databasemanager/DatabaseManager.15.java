package com.dalsaro.databasemanager;

import android.app.NotificationManager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {
    private Context context;

    private DatabaseHelper databaseHelper;

    public boolean isCashInFLowExistInTable(long tm, float amount, String text, String bankName, String accountNumber, String trxnId, float walletBalance, int templateId)
    {
        QueryBuilder queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where where = queryBuilder.where();
        try
        {
            // The first pass needs a transaction id and allows 5 hours before to 1 hour after tm;
            // a row matches if it is from another template, or from the same template and the same
            // account.
            if(!trxnId.isEmpty()) {
                where.and(
                        where.between("amount", amount - 0.05, amount + 0.05),
                        where.eq("bank_name", bankName),
                        where.or(
                                where.ne("template_id", templateId),
                                where.and(where.eq("account", accountNumber), where.eq("template_id", templateId))
                        ),
                        where.eq("trxn_id", trxnId),
                        where.between("time_in_millis", tm - 5 * 3600000, tm + 3600000),
                        where.eq("is_cancelled", false)
                        );

                if (queryBuilder.countOf() > 0)
                    return true;
            }

            // The builder keeps the previous clause, so it is reset before each pass.
            queryBuilder.reset();
            where.reset();

            where = queryBuilder.where();

            // -999 marks an unknown wallet balance, so this balance pass is skipped for it.
            if(walletBalance != -999)
            {
                where.and(
                        where.eq("bank_name", bankName),
                        where.or(
                                where.ne("template_id", templateId),
                                where.and(where.eq("account", accountNumber), where.eq("template_id", templateId))
                        ),
                        where.between("time_in_millis", tm - 3600000, tm),
                        where.eq("is_cancelled", false)
                );

                if(queryBuilder.countOf() > 0)
                {
                    queryBuilder.orderBy("time_in_millis", false);
                    CashInFlow cifCheck = (CashInFlow)queryBuilder.queryForFirst();

                    if(cifCheck.getAmount() <= (amount + 0.05) && cifCheck.getAmount() >= (amount - 0.05))
                    {
                        // A stored balance that differs and is known (not -999) ends the check as
                        // not existing; an unknown stored balance or a differing amount falls
                        // through to the last pass.
                        if(cifCheck.getWalletBalance() <= (walletBalance + 0.05) && cifCheck.getWalletBalance() >= (walletBalance - 0.05))
                        {
                            // Amount and balance both match the latest row of the last hour, which
                            // is a duplicate only if one of the two transaction ids is empty; two
                            // non-empty ids return false here without reaching the last pass.
                            return (trxnId.isEmpty() || cifCheck.getTrxn_id().isEmpty());
                        }
                        else if(cifCheck.getWalletBalance() != -999)
                            return false;
                    }
                }
            }

            queryBuilder.reset();
            where.reset();

            where = queryBuilder.where();
            where.and(
                    where.between("amount", amount - 0.05, amount + 0.05),
                    where.eq("bank_name", bankName),
                    where.between("time_in_millis", tm - 45000, tm + 45000),
                    where.eq("is_cancelled", false)
            );

            if (queryBuilder.countOf() > 0)
            {
                CashInFlow cifCheck = (CashInFlow)queryBuilder.queryForFirst();
                // Known balances are compared exactly here, not within the 0.05 tolerance used
                // above; no ordering is set, so which matching row comes first is not fixed.
                if (!(walletBalance == -999 || cifCheck.getWalletBalance() == -999) && (walletBalance > cifCheck.getWalletBalance() || walletBalance < cifCheck.getWalletBalance()))
                    return false;

                // An empty account on either side counts as a match.
                if(accountNumber.isEmpty() || cifCheck.getAccount().isEmpty() || accountNumber.equalsIgnoreCase(cifCheck.getAccount()))
                    return true;
            }

        }
        catch (SQLException e)
        {
            // Errors are reported and treated as not existing.
            e.printStackTrace();
            // context may be null, in which case the error is only printed.
            if(context != null) {
                UpdateServerFlags usf = new UpdateServerFlags(context, null);
                usf.execute("EXCEPTION 122: " + e);
            }
        }
        return false;
    }

    public boolean isCashIncomeOrRecvExists()
    {
        QueryBuilder queryBuilder = getDatabaseHelper().getCashInFlowDao().queryBuilder();
        Where where = queryBuilder.where();

        // Errors count as not existing.
        try
        {
            where.and(
                    where.or(
                            where.eq("type", "Cash Transfer Income"),
                            where.eq("type", "CASHRCVD")),
                    where.eq("fo", false)
            );
            if(queryBuilder.countOf() > 0)
                return true;
        }
        catch (SQLException ignored){}

        return false;
    }

    public boolean isCashbackRefundExisting(float amount, String bankName, String type, int templateId, long tm, float walletBalance, String trxnId, String pnr, String orderId, String statementBankName, boolean fo)
    {
        QueryBuilder queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where where = queryBuilder.where();

        DeleteBuilder<Transaction, Integer> tDeleteBuilder = getDatabaseHelper().getTransactionDao().deleteBuilder();
        UpdateBuilder<Transaction, Integer> updateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();

        try
        {
            // Runs when at least one of trxnId, pnr or orderId is set. A row matches if it carries
            // no ids and comes from another template within 90 s before to 60 s after with the
            // same balance, or comes from the same template with the same non-empty id within one
            // day either side.
            if (!(trxnId.isEmpty() && (pnr.isEmpty() && orderId.isEmpty())))
            {
                where.and(
                        where.eq("bank_name",bankName),
                        where.eq("type",type),
                        where.between("amount", amount - 1, amount + 1),
                        where.eq("is_cancelled", false),
                        where.or(
                                where.and(
                                        where.eq("trxn_id",""),
                                        where.eq("pnr",""),
                                        where.eq("order_id",""),
                                        where.ne("template_id",templateId),
                                        where.between("time_in_millis", tm - 90000, tm + 60000),
                                        where.between("walletbalance", walletBalance - 0.1, walletBalance + 0.1)
                                ),
                                where.and(
                                        where.eq("template_id",templateId),
                                        where.ne("trxn_id",""),
                                        where.eq("trxn_id",trxnId),
                                        where.between("time_in_millis", tm - 86400000, tm + 86400000)
                                ),
                                where.and(
                                        where.eq("template_id",templateId),
                                        where.ne("pnr", ""),
                                        where.eq("pnr",pnr),
                                        where.between("time_in_millis", tm - 86400000, tm + 86400000)
                                ),
                                where.and(
                                        where.eq("template_id",templateId),
                                        where.ne("order_id", ""),
                                        where.eq("order_id",orderId),
                                        where.between("time_in_millis", tm - 86400000, tm + 86400000)
                                )

                        )
                );

                if (queryBuilder.countOf() > 0)
                    return true;
            }

            queryBuilder.reset();
            where.reset();

            where = queryBuilder.where();

            // Default window is 90 s before to 60 s after tm; same-template rows always use it and
            // must also match the balance.
            long startTime = tm - 90000;
            long endTime = tm + 60000;

            // Merchant statements look a week back (and a week ahead when fo is set) for other templates
            if(statementBankName.equalsIgnoreCase("Merchant"))
            {
                // 604,800,000 ms is seven days; the forward week applies only when fo is set.
                startTime = tm - 604800000L;
                endTime = fo ? (tm + 604800000L) : endTime;
            }

            where.and(
                    where.eq("bank_name",bankName),
                    where.eq("type",type),
                    where.between("amount", amount - 0.1, amount + 0.1),
                    where.eq("is_cancelled", false),
                    where.or(
                            where.and(
                                    where.between("walletbalance", walletBalance - 0.1, walletBalance + 0.1),
                                    where.eq("template_id",templateId),
                                    where.between("time_in_millis", tm - 90000, tm + 60000)
                            ),
                            where.and(
                                    where.ne("template_id",templateId),
                                    where.between("time_in_millis", startTime, endTime)
                            )
                    )

            );

            if (queryBuilder.countOf() != 0)
                return true;

            queryBuilder.reset();
            where.reset();

            where = queryBuilder.where();

            // Ten days back (240 h = 864,000,000 ms, within int range) and six hours ahead;
            // Merchant statements swap this to six hours back and ten days ahead.
            startTime = tm - 240*60*60000;
            endTime = tm + 6*60*60000;

            if(statementBankName.equalsIgnoreCase("Merchant"))
            {
                startTime = tm - 6*60*60000;
                endTime = tm + 240*60*60000;
            }

            where.and(
                    where.or(
                        where.eq("type","CASHBACK"),
                        where.eq("type","REFUND")
                    ),
                    where.ne("bank_name", bankName),
                    where.between("amount", amount - 0.1, amount + 0.1),
                    where.between("time_in_millis", startTime, endTime)
            );

            queryBuilder.orderBy("time_in_millis", false);
            if(queryBuilder.countOf() > 0)
            {
                Transaction t = (Transaction)queryBuilder.queryForFirst();
                String accountType = Utils.getAccountType(getDataBaseManager(context), t.getTemplateId(), fo);
                // The matched cashback or refund counts only when exactly one side is a Merchant
                // account: either the incoming statement is from a Merchant and the matched row's
                // template is not, or the reverse.
                if(statementBankName.equalsIgnoreCase("Merchant") && !accountType.equalsIgnoreCase("Merchant")
                        || !statementBankName.equalsIgnoreCase("Merchant") && accountType.equalsIgnoreCase("Merchant")) {
                    // An incoming REFUND replaces an auto-created CASHBACK, and a non-merchant
                    // statement replaces an auto-created row from a merchant account. In both
                    // cases the row it was mapped to is restored (mapping set to -1, uncancelled,
                    // marked unsent), the matched row is reported to the server and deleted, and
                    // false lets the caller store the new one. Any other match, including
                    // user-created rows, is a duplicate.
                    if (type.equalsIgnoreCase("REFUND") && t.getType().equalsIgnoreCase("CASHBACK") && !t.isCreatedByUser())
                    {
                        if(t.getMappedTrxnID() != -1)
                        {
                            updateBuilder.where().eq("id", t.getMappedTrxnID());
                            updateBuilder.updateColumnValue("mapped_trxn_id", -1).updateColumnValue("is_cancelled", false).updateColumnValue("is_sent_to_server", false);
                            updateBuilder.update();
                        }

                        tDeleteBuilder.where().eq("id", t.getId());
                        Utils.sendDeletedDataToWeb(context, t.getId(), "EXPENSE");
                        tDeleteBuilder.delete();

                        return false;
                    }
                    else if(!statementBankName.equalsIgnoreCase("Merchant") && accountType.equalsIgnoreCase("Merchant")
                            && !t.isCreatedByUser())
                    {
                        if(t.getMappedTrxnID() != -1)
                        {
                            updateBuilder.where().eq("id", t.getMappedTrxnID());
                            updateBuilder.updateColumnValue("mapped_trxn_id", -1).updateColumnValue("is_cancelled", false).updateColumnValue("is_sent_to_server", false);
                            updateBuilder.update();
                        }

                        tDeleteBuilder.where().eq("id", t.getId());
                        Utils.sendDeletedDataToWeb(context, t.getId(), "EXPENSE");
                        tDeleteBuilder.delete();

                        return false;
                    }
                    return true;
                }
            }

            // This pass ignores bank and amount: any same-type row within a minute either side,
            // from another template or from this one with the same balance.
            queryBuilder.reset();
            where.reset();

            where = queryBuilder.where();
            where.and(
                    where.eq("type",type),
                    where.eq("is_cancelled", false),
                    where.between("time_in_millis", tm - 60000, tm + 60000),
                    where.or(
                            where.and(
                                    where.between("walletbalance", walletBalance-0.1, walletBalance+0.1),
                                    where.eq("template_id",templateId)
                            ),
                            where.ne("template_id", templateId)
                    )
            );

            // With exactly one match, a new zero amount never replaces a non-zero row, while a
            // stored zero-amount row is deleted and replaced unless it is mapped to another
            // transaction. One match where both or neither amount is zero falls through to false.
            if(queryBuilder.countOf() == 1) {
                Transaction t = (Transaction) queryBuilder.queryForFirst();
                if (amount == 0 && t.getAmount() != 0)
                    return true;
                else if (t.getAmount() == 0 && amount != 0) {
                    if (t.getMappedTrxnID() == -1) {
                        tDeleteBuilder.where().eq("id", t.getId());
                        Utils.sendDeletedDataToWeb(context, t.getId(), "EXPENSE");
                        tDeleteBuilder.delete();

                        return false;
                    } else
                        return true;
                }
            }
            else {
                // With zero or several matches, only the latest transaction at or before tm is
                // compared, regardless of the earlier filters: same type and bank, known balance
                // within 0.1, and no more than six hours old.
                try {
                    queryBuilder.reset();
                    where.reset();

                    queryBuilder.where().le("time_in_millis", tm);
                    queryBuilder.orderBy("time_in_millis", false);
                    if (queryBuilder.countOf() > 0) {
                        Transaction t = (Transaction) queryBuilder.queryForFirst();
                        if (t.getType().equalsIgnoreCase(type) && t.getWalletBalance() != -999
                                && t.getWalletBalance() <= walletBalance + 0.1 && t.getWalletBalance() >= walletBalance - 0.1
                                && t.getBankName().equalsIgnoreCase(bankName)
                                && t.getTimeInMillis() <= tm
                                && t.getTimeInMillis() >= tm - 6*60*60000)
                            return true;
                    }
                }catch (Exception e) {e.printStackTrace();}
            }
        }
        catch (Exception ignored){}

        // Any exception in the passes above also ends here as not existing.
        return false;
    }

    public boolean isCategoryExistsInDB(String category)
    {
        QueryBuilder<Category, Integer> queryBuilder = databaseHelper.getCategoryDao().queryBuilder();
        try {
            queryBuilder.where().eq("category", category);
            if(queryBuilder.countOf() > 0)
                return true;

        } catch (SQLException e) {
            e.printStackTrace();
            if(context != null) {
                UpdateServerFlags usf = new UpdateServerFlags(context, null);
                usf.execute("EXCEPTION 115a: " + e);
            }
        }

        return false;
    }

    public boolean isDuplicateSP3(Context context, long tm, String bank_name, float amount, float cnAmount)
    {
        QueryBuilder queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where where = queryBuilder.where();

        // The amount window is always ±10%; the cn_amount window widens from ±10% to ±30% when
        // amount and cnAmount differ, e.g. cnAmount 100 then matches 70 to 130.
        float start = 0.9f, end = 1.1f;

        if(amount != cnAmount)
        {
            start = 0.7f;
            end = 1.3f;
        }
        try{
            where.and(
                    where.eq("bank_name", bank_name),
                    where.between("time_in_millis", tm - 25*60000, tm),
                    where.or(
                            where.between("amount", amount * 0.9f, amount * 1.1f),
                            where.between("cn_amount", cnAmount * start, cnAmount * end)
                    ),
                    where.eq("is_cancelled",false)
            );
            if(queryBuilder.countOf() > 0) {
                Transaction t = (Transaction) queryBuilder.queryForFirst();
                // A row the user never created, moved or mapped is deleted, reported and its
                // notification cancelled, and false lets the new one replace it; a user-touched
                // row makes this a duplicate.
                if(!t.isCreatedByUser() && !t.isMovedByUser() && !t.isUserDefinedMapping()) {
                    getDatabaseHelper().getTransactionDao().deleteById(t.getId());
                    //delete from server
                    Utils.sendDeletedDataToWeb(context, t.getId(), "EXPENSE");
                    // The notification id is the hash of "transaction" plus the SMS timestamp; a
                    // zero hash is skipped.
                    int hashCode = ("transaction" + t.getSmsTimeStamp()).hashCode();
                    if(hashCode != 0) {
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(hashCode);
                    }
                } else
                    return true;
            }

        }catch (Exception e){e.printStackTrace();}

        return false;
    }

    public boolean isMerchantMappingExists(String merchantName)
    {
        QueryBuilder<MerchantMapping, Integer> queryBuilder = databaseHelper.getMerchantMappingDao().queryBuilder();
        try {
            queryBuilder.where().eq("merchant_name", merchantName);
            if(queryBuilder.countOf() > 0)
                return true;

        } catch (SQLException e) {
            e.printStackTrace();
            if(context != null) {
                UpdateServerFlags usf = new UpdateServerFlags(context, null);
                usf.execute("EXCEPTION 115: " + e);
            }
        }

        return false;
    }

    public Transaction isMovedToExpenseTableByUser(String bankName, String accountNumber, String merchantDetails, long timeInMILLIS, float amount, int latestTemplateId){
        QueryBuilder<Transaction, Integer> queryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        // Window runs from 33 days (2,851,200,000 ms) to 27 days (2,332,800,000 ms) before
        // timeInMILLIS.
        long startMillis = timeInMILLIS - 2851200000L;
        long endMillis = timeInMILLIS - 2332800000L;

        try{
            Where where = queryBuilder.where();
            where.and(
                    where.eq("bank_name", bankName),
                    where.eq("account", accountNumber),
                    where.eq("template_id", latestTemplateId),
                    where.between("time_in_millis", startMillis, endMillis),
                    where.between("amount", amount - 1, amount + 1),
                    where.eq("type","EXPENSE"),
                    where.eq("is_moved_by_user", true),
                    where.like("merchant_details", "%"+merchantDetails+"%")
            );
            queryBuilder.orderBy("time_in_millis", false);
            // Only a single match is returned; none or several give null. merchantDetails is
            // placed in the LIKE pattern as given, so % and _ inside it act as wildcards.
            if(queryBuilder.countOf() == 1)
                return queryBuilder.queryForFirst();

        }catch (SQLException e){
            e.printStackTrace();
            if(context != null) {
                UpdateServerFlags usf = new UpdateServerFlags(context, null);
                usf.execute("EXCEPTION 91: " + e);
            }
        }

        return null;
    }

    public Transfers isMovedToTransferTableByUser(String bankName, String accountNumber, String merchantDetails, long timeInMILLIS, float amount, int latestTemplateId) {
        QueryBuilder<Transfers, Integer> queryBuilder = databaseHelper.getTransfersDao().queryBuilder();
        Where where = queryBuilder.where();
        // Window runs from 32 days (2,764,800,000 ms) to 28 days (2,419,200,000 ms) before, for
        // amounts of 2000 or more within ±0.05.
        long startMillis = timeInMILLIS - 2764800000L;
        long endMillis = timeInMILLIS - 2419200000L;

        try{
            where.and(
                    where.eq("bank_name", bankName), where.eq("account", accountNumber), where.eq("template_id", latestTemplateId),
                    where.between("time_in_millis", startMillis, endMillis),
                    where.between("amount", amount - 0.05, amount + 0.05),
                    where.or(
                            where.eq("type","TRANSFER"),
                            where.eq("type","Credit Card Payment")),
                    where.like("merchant_details", "%"+merchantDetails+"%"),
                    where.ge("amount", 2000));

            queryBuilder.orderBy("time_in_millis", false);
            // Only a single match is returned; none or several give null.
            if(queryBuilder.countOf() == 1)
                return queryBuilder.queryForFirst();

        }catch (SQLException e){
            e.printStackTrace();
            if(context != null) {
                UpdateServerFlags usf = new UpdateServerFlags(context, null);
                usf.execute("EXCEPTION 139: " + e);
            }
        }

        return null;
    }

    public boolean isNoteBulkEligible(String note, String category, int id)
    {
        boolean catCheck = false;
        QueryBuilder<Transaction, Integer> queryBuilder = getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
        Where where = queryBuilder.where();
        try {
            where.and(
                    where.ne("id",id),
                    where.eq("note", note),
                    where.eq("is_user_defined_mapping", true),
                    where.eq("fo", false)
            );

            queryBuilder.distinct().selectColumns("category");
            List<Transaction> transactionList = queryBuilder.query();
            // Categories are distinct, so this needs at least two different categories on other
            // user-mapped rows with the same note; if the given category is among them, the note
            // is not eligible. Fewer categories or an error leave it eligible.
            if(transactionList != null && transactionList.size() >= 2) {
                for(Transaction transaction : transactionList)
                    if(transaction.getCategory().equalsIgnoreCase(category)) {
                        catCheck = true;
                        break;
                    }

                if(catCheck)
                    return false;
            }
        } catch (Exception ignored) {}

        return true;
    }

    public boolean isSubscriptionExists(Context context, String merchantName, String type, long epoch) {
        try {
            QueryBuilder<Subscriptions, Integer> subscriptionsDao = getDataBaseManager(context).getDatabaseHelper().getSubscriptionssDao().queryBuilder();
            // Rows with status 2 are excluded, and only payments at or after epoch count; any
            // error counts as not existing.
            subscriptionsDao.where().eq("merchant", merchantName)
                    .and().ge("last_payment_time", epoch)
                    .and().ne("status", 2)
                    .and().eq("type", type);
            if (subscriptionsDao.countOf() > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

}
