package com.dalsaro.databasemanager;

import android.app.NotificationManager;
import android.content.Context;

import androidx.constraintlayout.core.parser.a_2;
import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    static private DatabaseManager instance;
    private DatabaseHelper databaseHelper;
    private Context context;

    /**
     * Removes every expense, transfer and cash entry created by the custom import. For each table
     * the ids are collected and sent to the server before the rows are deleted, since the ids
     * cannot be read back afterwards. Errors are ignored, and no toast is shown when silent is
     * true.
     */
    public void deleteAllCustomImportTransactions(boolean silent) {
        DeleteBuilder<Transaction, Integer> transactionDeleteBuilder = databaseHelper.getTransactionDao().deleteBuilder();
        Where<Transaction, Integer> transactionWhere = transactionDeleteBuilder.where();
        QueryBuilder<Transaction, Integer> transactionQueryBuilder = databaseHelper.getTransactionDao().queryBuilder();
        DeleteBuilder<Transfers, Integer> transfersDeleteBuilder = databaseHelper.getTransfersDao().deleteBuilder();
        Where<Transfers, Integer> transfersWhere = transfersDeleteBuilder.where();
        QueryBuilder<Transfers, Integer> transfersQueryBuilder = databaseHelper.getTransfersDao().queryBuilder();
        DeleteBuilder<CashInFlow, Integer> cashInFlowDeleteBuilder = databaseHelper.getCashInFlowDao().deleteBuilder();
        Where<CashInFlow, Integer> cashInFlowWhere = cashInFlowDeleteBuilder.where();
        QueryBuilder<CashInFlow, Integer> cashInFlowQueryBuilder = databaseHelper.getCashInFlowDao().queryBuilder();
        try {
            // records created by the custom import carry the template id 887654321
            List<Transaction> expenseList = transactionQueryBuilder.where().eq("template_id", 887654321).query();
            ArrayList<Integer> idList = new ArrayList<>();
            for (Transaction expense : expenseList) {
                idList.add(expense.getId());
            }
            Utils.sendDeletedBulkDataToWeb(context, idList, "EXPENSE");
            transactionWhere.eq("template_id", 887654321);
            int deletedCount = transactionDeleteBuilder.delete();

            List<Transfers> transferList = transfersQueryBuilder.where().eq("template_id", 887654321).query();
            // The id list is reused, so it is cleared to keep each server call limited to its own
            // record type.
            idList.clear();
            for (Transfers transfer : transferList) {
                idList.add(transfer.getId());
            }
            // Khata balances are recalculated while the transfer rows still exist.
            KhataManager.recalculateKhataAccountBalance(context, idList);
            Utils.sendDeletedBulkDataToWeb(context, idList, "TRANSFER");
            transfersWhere.eq("template_id", 887654321);
            deletedCount = deletedCount + transfersDeleteBuilder.delete();

            List<CashInFlow> cashInFlowList = cashInFlowQueryBuilder.where().eq("template_id", 887654321).query();
            idList.clear();
            for (CashInFlow cashInFlow : cashInFlowList) {
                idList.add(cashInFlow.getId());
            }
            Utils.sendDeletedBulkDataToWeb(context, idList, "Cash");
            cashInFlowWhere.eq("template_id", 887654321);
            deletedCount = deletedCount + cashInFlowDeleteBuilder.delete();

            // deletedCount sums the rows removed from all three tables.
            if (!silent) {
                if (deletedCount > 0) {
                    Utils.showToastLong(context, deletedCount + " transactions deleted");
                    return;
                }
                Utils.showToastLong(context, "No transactions found");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes a category and its merchant mappings and report preference, then moves its expenses
     * to "Misc". Those expenses are marked unsent so the change reaches the server again.
     */
    public void deleteCategory(final String category) {
        try {
            DeleteBuilder<Category, Integer> categoryDeleteBuilder = databaseHelper.getCategoryDao().deleteBuilder();
            Where<Category, Integer> categoryIntegerWhere = categoryDeleteBuilder.where();
            categoryIntegerWhere.eq("category", category);
            categoryDeleteBuilder.delete();

            DeleteBuilder<MerchantMapping, Integer> merchantMappingDeleteBuilder = databaseHelper.getMerchantMappingDao().deleteBuilder();
            Where<MerchantMapping, Integer> merchantMappingWhere = merchantMappingDeleteBuilder.where();
            merchantMappingWhere.eq("category_name", category);
            merchantMappingDeleteBuilder.delete();

            ReportCategoryExclusionRepository.deleteCategoryPreference(context, category);

            UpdateBuilder<Transaction, Integer> transactionIntegerUpdateBuilder = databaseHelper.getTransactionDao().updateBuilder();
            Where<Transaction, Integer> transactionIntegerWhere = transactionIntegerUpdateBuilder.where();
            transactionIntegerWhere.eq("category", category);
            transactionIntegerUpdateBuilder.updateColumnValue("category", "Misc")
                    .updateColumnValue("is_sent_to_server", false);
            int noOfRows = transactionIntegerUpdateBuilder.update();
            if (noOfRows > 0) {
                Utils.showToastLong(context, "Category of " + noOfRows
                        + " existing Expenses is updated from '" + category + "' to 'Misc'");
            }
            // The graph and category maps are rebuilt after the rows change, so they reflect the
            // new categories.
            refreshGraphTable();
            Utils.populateCategoryHashmaps(context);
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.v(e, new StringBuilder("EXCEPTION 104-a: "), updateServerFlags);
            }
        }
    }


    /**
     * Deletes later occurrences of a recurring expense: template 987654324, same sms_time_stamp,
     * and time strictly after recurrenceTime. The occurrence at recurrenceTime itself is kept. Ids
     * are read first with the same filter so the server can be told.
     */
    public void deleteExpensesRecurringTransactions(final long messageId, final long recurrenceTime) {
        DeleteBuilder<Transaction, Integer> deleteBuilder = getDatabaseHelper().getTransactionDao().deleteBuilder();
        QueryBuilder<Transaction, Integer> queryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        try {
            List<Transaction> expenseList = queryBuilder.where().eq("template_id", 987654324)
                    .and()
                    .eq("sms_time_stamp", messageId)
                    .and()
                    .gt("time_in_millis", recurrenceTime).query();

            deleteBuilder.where().eq("template_id", 987654324)
                    .and()
                    .eq("sms_time_stamp", messageId)
                    .and()
                    .gt("time_in_millis", recurrenceTime);
            deleteBuilder.delete();
            ArrayList<Integer> idList = new ArrayList<>();
            for (Transaction expense : expenseList) {
                idList.add(expense.getId());
            }
            Utils.sendDeletedBulkDataToWeb(context, idList,
                    "EXPENSE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces a matching existing subscription, then inserts the new one. Returns the new id, or
     * -1 on SQL failure.
     */
    public int deleteAndinsertDataIntoSubscriptionTable(Subscriptions subscriptions) {
        try {
            String mainCurrency = "";
            float currencyRelationShip = 0;
            DeleteBuilder<Subscriptions, Integer> deleteBuilder = databaseHelper.getSubscriptionssDao().deleteBuilder();
            try{
                mainCurrency = Utils.getConfiguredCurrency(context);
                currencyRelationShip = Utils.getCurrencyUnit(context, subscriptions.getCurrency(),mainCurrency);
            }catch (Exception e){
                System.out.println("");
            }
            QueryBuilder<Subscriptions, Integer> queryBuilder = databaseHelper.getSubscriptionssDao().queryBuilder();
            queryBuilder.where().eq("displayName", subscriptions.getDisplayName());
            List<Subscriptions> subscriptionslist = queryBuilder.query();
            List<Subscriptions> listtodelete = new ArrayList<>();
            // A factor of exactly 1 replaces by merchant. Any other factor, including 0 when the
            // currency lookup failed, compares converted amounts. Example: a new 100 at factor 80
            // is 8000, and an existing converted 7000 gives a band of 5600 to 8400, so that row is
            // replaced.
            if(currencyRelationShip != 1) {
                // an existing subscription of the same name whose converted amount lies within 20% is replaced
                for (Subscriptions sub : subscriptionslist) {
                    float existingAmountcurrency = Utils.getCurrencyUnit(context, sub.getCurrency(), mainCurrency);
                    float dbAmount = existingAmountcurrency * (sub).getAmount();
                    if(((subscriptions.getAmount()*currencyRelationShip) >(dbAmount*0.8f)) && subscriptions.getAmount()*currencyRelationShip <(dbAmount*1.2f)
                            && subscriptions.getDisplayName().equalsIgnoreCase(sub.getDisplayName()))
                    {
                        // The row is matched by name and by its stored amount within ±0.01, to
                        // allow for float rounding.
                        deleteBuilder.where().eq("displayName", sub.getDisplayName()).and().between("amount", sub.getAmount() - 0.01f, sub.getAmount() + 0.01f);
                        deleteBuilder.delete();
                    }
                }
            }else{
                deleteBuilder.where().eq("merchant", subscriptions.getMerchant());
                deleteBuilder.delete();
            }
            databaseHelper.getSubscriptionssDao().create(subscriptions);
            return subscriptions.getId();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 74_s: "), updateServerFlags);
            }
        }
        return -1;
    }

    /**
     * Decides whether a bank debit message matches an expense already recorded, and if so turns
     * that expense into a transfer or credit card payment. It returns true only when an expense
     * was rewritten or moved. It returns false when nothing matched, when the credit card fallback
     * was ambiguous, when the first candidate was not eligible, or when SQL failed.
     */
    public boolean deleteIfTransactionExistInTable(final long smsTimeInMillis, final long timeInMillisBank, final float amountBank,
                                                   String bankName, String accountNumber, int ackTemplateId, String accountType,
                                                   int accountTemplateId, boolean saveDeleted, String currencyType) {
        QueryBuilder<Transaction, Integer> transactionIntegerQueryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        StatementBuilder otherQueryBuilder = a_2.A(this);
        // The search window runs from 120 hours before to 1 hour after the bank time.
        // 120*60*60*1000 = 432,000,000 ms, which still fits in int arithmetic.
        long startTimePeriod = timeInMillisBank - (120 * 60 * 60 * 1000);
        long endTimePeriod = timeInMillisBank + (60 * 60 * 1000);
        Where<Transaction, Integer> transactionIntegerWhere = transactionIntegerQueryBuilder.where();
        otherQueryBuilder.where();
        int enteredTemplateId = ackTemplateId;
        try {
            // Amounts match within ±0.5. OMR and BHD use ±0.005 instead.
            float difference = 0.5f;
            if (currencyType.equalsIgnoreCase("OMR") || currencyType.equalsIgnoreCase("BHD")) {
                difference = 0.005f;
            }
            // Small INR or currency-less amounts (under 200) only look back 1 hour instead of 120
            // hours.
            if ((currencyType.equalsIgnoreCase("INR") || currencyType.isEmpty()) && amountBank < 200f) {
                transactionIntegerWhere.and(transactionIntegerWhere.between("amount", amountBank - difference, amountBank + difference),
                        transactionIntegerWhere.eq("is_cancelled", false),
                        transactionIntegerWhere.eq("ack_template_id", 0),
                        transactionIntegerWhere.between("time_in_millis", timeInMillisBank - (60 * 60 * 1000), endTimePeriod));
            } else {
                transactionIntegerWhere.and(transactionIntegerWhere.between("amount", amountBank - difference, amountBank + difference),
                        transactionIntegerWhere.eq("is_cancelled", false),
                        transactionIntegerWhere.eq("ack_template_id", 0),
                        transactionIntegerWhere.between("time_in_millis", startTimePeriod, endTimePeriod));

                try {
                    // If nothing matched for an INR credit card account, a looser search is tried.
                    // The amount may be lower by 1% below 5000, or by a flat 200 at 5000 and
                    // above, and the note must mention "cred" or "dream". Example: amountBank 3000
                    // gives a range of 2970 to 3000.5.
                    if (transactionIntegerQueryBuilder.countOf() == 0
                            && accountType.equalsIgnoreCase("Credit Card") && currencyType.equalsIgnoreCase("INR")) {
                        // The reset drops the first clauses, so only the fallback conditions below
                        // apply.
                        transactionIntegerWhere.reset();
                        float lowerDifference;
                        if (amountBank < 5000) {
                            lowerDifference = amountBank * 0.01f ;
                        } else {
                            lowerDifference = 200f ;
                        }
                        transactionIntegerWhere = transactionIntegerQueryBuilder.where();
                        transactionIntegerWhere.and(transactionIntegerWhere.between("amount", amountBank - lowerDifference, amountBank + difference),
                                transactionIntegerWhere.eq("is_cancelled", false),
                                transactionIntegerWhere.or(transactionIntegerWhere.like("note", "%cred%"),
                                        transactionIntegerWhere.like("note", "%dream%")),
                                transactionIntegerWhere.eq("ack_template_id", 0),
                                transactionIntegerWhere.between("time_in_millis", startTimePeriod, endTimePeriod));
                        // Anything other than exactly one fallback hit is treated as no match, so
                        // an ambiguous payment is never picked.
                        if (transactionIntegerQueryBuilder.countOf() != 1) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                }
            }
            try {
                // Newest first. Every branch below returns, so only the first candidate that is
                // not skipped decides the outcome.
                transactionIntegerQueryBuilder.orderBy("time_in_millis", false);
                if (transactionIntegerQueryBuilder.countOf() > 0) {
                    List<Transaction> list = transactionIntegerQueryBuilder.query();
                    for (Transaction expense : list) {
                        // For a credit card account, an expense already on a credit card of the
                        // same bank is skipped and the next candidate is tried.
                        if (accountType.equalsIgnoreCase("Credit Card")
                                && Utils.getAccountType(instance, expense.getTemplateId(), saveDeleted).equalsIgnoreCase("Credit Card")
                                && expense.getBankName().equalsIgnoreCase(bankName)) {
                            continue;
                        }
                        String hops = expense.getHops();
                        boolean isCreditCard = accountType.equalsIgnoreCase("Credit Card");
                        String transferType = isCreditCard ? "Credit Card Payment" : "TRANSFER";
                        String note = bankName + " - " + (isCreditCard ? "Credit Card" : accountType) + " Payment";
                        // A single candidate the user already moved by hand is rewritten in place
                        // instead of being moved again. The old note is kept in merchant_details,
                        // the row is marked unsent, and BA-MVD-EXST is prepended to hops.
                        if (list.size() == 1 && expense.isMovedByUser() && (hops.contains("TYPEMV") || hops.contains("EXMV-TR-EXAVL")) && !expense.getNote().equalsIgnoreCase(note)) {
                            UpdateBuilder<Transaction, Integer> transactionUpdateBuilder = getDatabaseHelper().getTransactionDao().updateBuilder();
                            Where<Transaction, Integer> updateBuilderWhere = transactionUpdateBuilder.where();
                            updateBuilderWhere.eq("id", expense.getId());
                            transactionUpdateBuilder.updateColumnValue("note", note)
                                    .updateColumnValue("merchant_details", expense.getNote() + ", " + expense.getMerchantDetails())
                                    .updateColumnValue("is_sent_to_server", false)
                                    .updateColumnValue("ack_template_id", enteredTemplateId)
                                    .updateColumnValue("ackTimestamp", smsTimeInMillis)
                                    .updateColumnValue("hops", "BA-MVD-EXST, " + hops);
                            transactionUpdateBuilder.update();
                            return true;
                        }
                        // Only automatically created expenses without a user mapping are moved. An
                        // empty currency on either side counts as a match.
                        if (!expense.isCreatedByUser() && !expense.isUserDefinedMapping()
                                && (currencyType.isEmpty() || expense.getCurrency().isEmpty() || currencyType.equalsIgnoreCase(expense.getCurrency()))) {
                            // The original expense id is recorded in hops before the move, so the
                            // new transfer row still names its source.
                            expense.setHops("BA-EX-TID:" + expense.getId() + ", " + hops);
                            Utils.detachExpense(context, expense, "BA-DTCH");
                            moveTransactionToTransferTable(expense, accountNumber,
                                    transferType.equalsIgnoreCase("Credit Card Payment") ? "Bills" : "TRANSFER",
                                    note, transferType, enteredTemplateId, smsTimeInMillis, accountTemplateId);
                            // The notification id is the string hash of "transaction" plus the SMS
                            // timestamp. A hash of 0 is not cancelled.
                            int notificationId = ("transaction" + expense.getSmsTimeStamp()).hashCode();
                            if (notificationId != 0) {
                                NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                nMgr.cancel(notificationId);
                            }
                            // The server is told of the deletion before the local row is removed.
                            Utils.sendDeletedDataToWeb(context, expense.getId(),
                                    "EXPENSE");
                            getDatabaseHelper().getTransactionDao().delete(expense);
                            return true;
                        }
                        return false;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                if (context != null) {
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                    a_2.x(e, new StringBuilder("EXCEPTION 82: "), updateServerFlags);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 82: "), updateServerFlags);
            }
        }
        return false;
    }

    /**
     * EXPENSE removes any mapping whose merchant or standard name matches. TRANSFER removes only
     * matching mappings in "Misc". Any other type removes nothing.
     */
    public void deleteMerchantMappingEntry(String merchantCodeName, String type) {
        DeleteBuilder<MerchantMapping, Integer> mappingDeleteBuilder = getDatabaseHelper().getMerchantMappingDao()
                .deleteBuilder();
        Where<MerchantMapping, Integer> where = mappingDeleteBuilder.where();
        try {
            if (type.equalsIgnoreCase("EXPENSE")) {
                where.or(where.eq("merchant_name", merchantCodeName),
                        where.eq("standard_name", merchantCodeName));
            } else if (type.equalsIgnoreCase("TRANSFER")) {
                where.and(where.eq("category_name", "Misc"),
                        where.or(where.eq("merchant_name", merchantCodeName),
                                where.eq("standard_name", merchantCodeName)));
            } else {
                return;
            }
            mappingDeleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION 111a: "), updateServerFlags);
            }
        }
    }


    public void deleteExpenses(ArrayList<Integer> expenseIds){
        try {
            databaseHelper.getTransactionDao().deleteIds(expenseIds);
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                a_2.x(e, new StringBuilder("EXCEPTION deleteExpenses: "), updateServerFlags);
            }
        }
    }

    /**
     * trxn_id is stored as text, so the id is compared as a string. Unknown income and the graph
     * are refreshed even when the delete fails.
     */
    public void deleteCIHMappedWithTransfer(int id, final long smsTimeInMillis, int sourceTemplateId, int targetTemplateId) {
        List<CashInFlow> cashInFlowList;
        try {
            cashInFlowList = getDatabaseHelper().getCashInFlowDao().queryBuilder()
                    .where().eq("trxn_id", "" + id).query();
            DeleteBuilder<CashInFlow, Integer> cashInflowDeleteBuilder = getDatabaseHelper().getCashInFlowDao().deleteBuilder();
            cashInflowDeleteBuilder.where().eq("trxn_id", "" + id);
            cashInflowDeleteBuilder.delete();
        } catch (Exception e) {
            e.printStackTrace();
            updateUnknownIncome(context, smsTimeInMillis, sourceTemplateId, targetTemplateId);
            refreshGraphTable();
            return;
        }
        try {
            List<Transaction> transactionList = new ArrayList<>();
            // Deleted cash entries are reported as Transaction objects carrying only type "Cash"
            // and the id.
            for (CashInFlow cashInFlow : cashInFlowList) {
                Transaction transaction = new Transaction();
                transaction.setType("Cash");
                transaction.setId(cashInFlow.getId());
                transactionList.add(transaction);
            }
            Utils.syncDeletedRecordsToFirebase(context, transactionList);
        } catch (Exception e) {
        }
        updateUnknownIncome(context, smsTimeInMillis, sourceTemplateId, targetTemplateId);
        refreshGraphTable();
    }

    public void deleteSmsFromTempSmsTable(int id, int actedUpon, int templateId, String hopTag) {
        UpdateBuilder<TempSms, Integer> tempSmsUpdateBuilder = getDatabaseHelper().getTempSmsDao().updateBuilder();
        Where<TempSms, Integer> where = tempSmsUpdateBuilder.where();
        QueryBuilder<TempSms, Integer> tempSmsQueryBuilder = getDatabaseHelper().getTempSmsDao().queryBuilder();
        try {
            tempSmsQueryBuilder.where().eq("id", id);
            // Only updated when exactly one row has this id. parsingCount is reset to 1 and au is
            // set to actedUpon.
            if (tempSmsQueryBuilder.countOf() == 1) {
                TempSms tempSms = tempSmsQueryBuilder.queryForFirst();
                where.eq("id", id);
                tempSmsUpdateBuilder.updateColumnValue("au", actedUpon).updateColumnValue("parsingCount", 1);
                // long hops already tagged with this hop are not extended further
                if (tempSms.getHops().startsWith(hopTag) && tempSms.getHops().length() >= 25) {
                    if (tempSms.getHops().length() >= 25) {
                        tempSmsUpdateBuilder.updateColumnValue("hops",
                                hopTag + ", OF:" + tempSms.getActed_upon() + ", OC:" + tempSms.getParsingCount());
                    }
                } else {
                    tempSmsUpdateBuilder.updateColumnValue("hops",
                            hopTag + ", OF:" + tempSms.getActed_upon() + ", OC:" + tempSms.getParsingCount() + tempSms.getHops());
                }
                // A templateId of 0 or below leaves the stored tid unchanged.
                if (templateId > 0) {
                    tempSmsUpdateBuilder.updateColumnValue("tid", templateId);
                }
                tempSmsUpdateBuilder.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
            a_2.x(e, new StringBuilder("EXCEPTION 33: "), updateServerFlags);
        }
    }

    /**
     * A soft delete: matching subscriptions get status 2 and keep their rows, then the
     * #subscription hashtag is removed. Errors are ignored.
     */
    public void deleteSubscription(Context context, String merchant){
        try {
            DatabaseManager dataBaseManager = DatabaseManager.getDataBaseManager(context);
            UpdateBuilder<Subscriptions, Integer> subscriptionsIntegerUpdateBuilder = dataBaseManager.getDatabaseHelper().getSubscriptionssDao().updateBuilder();
            subscriptionsIntegerUpdateBuilder.where().eq("displayName", merchant);
            subscriptionsIntegerUpdateBuilder.updateColumnValue("status", 2);
            subscriptionsIntegerUpdateBuilder.update();
            removeHashtag(context, merchant, "#subscription");
        }catch (Exception e){

        }

    }
    /**
     * Only acts on bills with a recurring id above 0. Bills due strictly after this bill are
     * deleted, while this bill and earlier ones stay. A failed sync does not stop the retagging
     * below.
     */
    public void deleteFutureRecurringBills(Bills bills) {
        if (bills.getRecurringID() > 0) {
            try {
                List<Bills> listOfFutureBills = getDatabaseHelper().getBillDao().queryBuilder()
                        .where().eq("recurring_id", bills.getRecurringID())
                        .and()
                        .gt("bill_due_time_in_millis", bills.getBillDueTimeInMillis()).query();
                DeleteBuilder<Bills, Integer> deleteBuilder = getDatabaseHelper().getBillDao().deleteBuilder();
                deleteBuilder.where().eq("recurring_id", bills.getRecurringID())
                        .and()
                        .gt("bill_due_time_in_millis", bills.getBillDueTimeInMillis());
                deleteBuilder.delete();
                try {
                    List<Transaction> deletedRecords = new ArrayList<>();
                    for (Bills bill : listOfFutureBills) {
                        Transaction transaction = new Transaction();
                        transaction.setType("BILL");
                        transaction.setId(bill.getId());
                        deletedRecords.add(transaction);
                    }
                    Utils.syncDeletedRecordsToFirebase(context, deletedRecords);
                } catch (Exception e) {
                }

                // remaining bills of the series get the bill template id 987654331
                UpdateBuilder<Bills, Integer> updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
                updateBuilder.where().eq("recurring_id", bills.getRecurringID());
                updateBuilder.updateColumnValue("template_id_bill", 987654331);
                updateBuilder.update();
            } catch (Exception e) {
            }
        }
    }




}
