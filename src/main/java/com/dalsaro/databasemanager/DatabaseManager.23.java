package com.dalsaro.databasemanager;

import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Query and update helpers over the bill, merchant mapping, transaction, transfer, temp SMS and
 * transaction type tables. Errors are reported through UpdateServerFlags with a tagged message
 * only when context is set; otherwise they are only printed or dropped.
 */
public class DatabaseManager {
    private DatabaseHelper databaseHelper;
    private Context context;

    /**
     * For each biller_name and Account pair that has bills with status 4, finds the bill generated
     * most recently. The other status-4 bills of that pair, due no later than it, are set to 3 and
     * get "Auto Paid:BillID <id>" in hops. The newest bill keeps its own status.
     */
    public void updateStatusToAutoPaid(boolean is_update_server){

        QueryBuilder<Bills, Integer> queryBuilder = getDatabaseHelper().getBillDao().queryBuilder();
        Where where = queryBuilder.where();
        try {

            where.eq("bill_status", 4);
            // Grouping returns one row per biller and account, so each pair is handled once.
            queryBuilder.groupBy("biller_name").groupBy("Account");

            List<Bills> bills = queryBuilder.query();

            for (Bills bill : bills) {

                // Clears the status filter and grouping from the first query. The loop walks the
                // list that was already loaded.
                queryBuilder.reset();
                where.reset();
                where = queryBuilder.where();
                where.and(where.eq("biller_name", bill.getBillerName()),where.eq("Account", bill.getAccount()));
                // Newest generated bill first. It is chosen among bills of every status, not only
                // status 4.
                queryBuilder.orderBy("bill_generate_time_in_millis", false);
                //If There is a Bill
                if (queryBuilder.countOf()>0){
                    Bills latestBill = queryBuilder.queryForFirst();
                    UpdateBuilder<Bills, Integer> updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
                    Where updateWhere = updateBuilder.where();
                    updateWhere.and(updateWhere.eq("bill_status", 4)
                            , updateWhere.eq("biller_name", bill.getBillerName())
                            , updateWhere.eq("Account", bill.getAccount())
                            ,updateWhere.le("bill_due_time_in_millis",latestBill.getBillDueTimeInMillis()),updateWhere.ne("id",latestBill.getId()));
                    updateBuilder.updateColumnValue("bill_status", 3).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops","Auto Paid"+":"+"BillID "+latestBill.getId());
                    updateBuilder.update();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 166: " + e.getMessage());}

        }

    }

    public void updateStatusToBillDue(){
        UpdateBuilder<Bills, Integer> updateBuilder;
        Where where;

         // The window starts at today's 00:00:00.001 local time and ends at the same instant five
         // days later; between includes both ends.
         Calendar s2 = Calendar.getInstance();
        s2.set(Calendar.HOUR_OF_DAY, 0);
        s2.set(Calendar.MINUTE, 0);
        s2.set(Calendar.SECOND, 0);
        s2.set(Calendar.MILLISECOND, 1);
        long startDate = s2.getTimeInMillis();


        s2.add(Calendar.DAY_OF_YEAR,5);
        long endDate = s2.getTimeInMillis();
        updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        where = updateBuilder.where();
        try {
            where.and(where.between("bill_due_time_in_millis",startDate,endDate),where.ne("bill_status", 4),where.ne("bill_status", 3)
                    ,where.ne("bill_status", 5),where.ne("bill_status", 1),where.ne("bill_status", 2));
            // Only bills whose status is none of 1 to 5 move to 1.
            updateBuilder.updateColumnValue("bill_status",  1);
            updateBuilder.updateColumnValue("is_sent_to_server", false);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 165: " + e.getMessage());}
        }
    }

    public void updateStatusToBillOverDue(){
        Calendar s2 = Calendar.getInstance();
        s2.set(Calendar.HOUR_OF_DAY, 0);
        s2.set(Calendar.MINUTE, 0);
        s2.set(Calendar.SECOND, 0);
        s2.set(Calendar.MILLISECOND, 1);
        long s2InMillis = s2.getTimeInMillis();
        UpdateBuilder<Bills, Integer> updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        Where where = updateBuilder.where();
        try {
            // Bills due before today's 00:00:00.001 move to 2 unless their status is 2, 3, 4 or 5.
            updateBuilder.updateColumnValue("bill_status", 2);
            updateBuilder.updateColumnValue("is_sent_to_server", false);
            where.and(where.lt("bill_due_time_in_millis",s2InMillis),where.ne("bill_status", 4),where.ne("bill_status", 3)
                            ,where.ne("bill_status", 5),where.ne("bill_status", 2));
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 163: " + e.getMessage());}
        }
        // Runs even when the status update threw.
        addRecurringBills();
    }

    public void updateStdNameInMerchantMappingTable(String oldStdName, String newStdName) {
        UpdateBuilder<MerchantMapping, Integer> updateBuilder = getDatabaseHelper().getMerchantMappingDao().updateBuilder();
        try {
            updateBuilder.where().eq("standard_name", oldStdName);
            updateBuilder.updateColumnValue("standard_name",  newStdName);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 111d: " + e.getMessage());}
        }
    }

    /**
     * Adds or removes "#subscription" on every transaction and transfer whose note contains the
     * given text. A % or _ in note acts as a LIKE wildcard. If the filter check throws, nothing is
     * changed. Rows are read and written through the manager for the given context.
     */
    public void updateSubscriptionHashTag(Context context,boolean isAddTag,String note){
        boolean isFilteredTransaction;
        if (isAddTag) {
            try {
                isFilteredTransaction = Utils.isFilteredHashTag(context, "#subscription");
            } catch (Exception e) {
                return;
            }
        } else {
            isFilteredTransaction = false;
        }
        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            QueryBuilder<Transaction, Integer> queryBuilder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
            queryBuilder.where().like("note", "%" + note + "%");
            List<Transaction> transactions = queryBuilder.query();
            if (transactions != null) {
                UpdateBuilder<Transaction, Integer> updateBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().updateBuilder();
                for (Transaction transaction1 : transactions) {
                    if (isAddTag) {

                        String newHashTags = Utils.addHashTagToTags(transaction1.getTags(), "#subscription");

                        updateBuilder.where().eq("id",transaction1.getId());

                        // This check ignores case, but removal strips only the exact lowercase
                        // tag.
                        if (!transaction1.getMerchantDetails().toLowerCase().contains("#subscription")) {
                            updateBuilder.updateColumnValue("merchant_details", transaction1.getMerchantDetails() + " " + "#subscription");
                        }
                        updateBuilder.updateColumnValue("tags", newHashTags);
                        if(isFilteredTransaction){
                            // Removing the tag leaves fo as it is.
                            updateBuilder.updateColumnValue("fo",true);
                        }
                        updateBuilder.update();

                    } else {

                        String newHashTags = Utils.removeHashTagFromTags(transaction1.getTags(), "#subscription");
                        updateBuilder.where().eq("id",transaction1.getId());
                        updateBuilder.updateColumnValue("merchant_details", transaction1.getMerchantDetails().replace("#subscription", ""));
                        updateBuilder.updateColumnValue("tags", newHashTags);
                        updateBuilder.update();
                    }
                    // Clears the id filter and column values so they do not carry over to the next
                    // row.
                    updateBuilder.reset();
                }
            }
        } catch (Exception e) {
            // A failure on the transactions still lets the transfers be updated
        }

        try {
            DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
            QueryBuilder<Transfers, Integer> queryBuilder1 = databaseManager.getDatabaseHelper().getTransfersDao().queryBuilder();
            queryBuilder1.where().like("note", "%" + note + "%");
            List<Transfers> transfersList = queryBuilder1.query();
            if (transfersList != null) {

                UpdateBuilder<Transfers, Integer> updateBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().updateBuilder();
                for (Transfers transfer : transfersList) {
                    if (isAddTag) {

                        String newHashTags = Utils.addHashTagToTags(transfer.getTags(), "#subscription");

                        updateBuilder.where().eq("id",transfer.getId());

                        if (!transfer.getMerchantDetails().toLowerCase().contains("#subscription")) {
                            updateBuilder.updateColumnValue("merchant_details", transfer.getMerchantDetails() + " " + "#subscription");
                        }
                        updateBuilder.updateColumnValue("tags", newHashTags);
                        if(isFilteredTransaction) {
                            updateBuilder.updateColumnValue("fo", true);
                        }
                        updateBuilder.update();

                    } else {
                        String newHashTags = Utils.removeHashTagFromTags(transfer.getTags(), "#subscription");
                        updateBuilder.where().eq("id",transfer.getId());
                        updateBuilder.updateColumnValue("merchant_details", transfer.getMerchantDetails().replace("#subscription", ""));
                        updateBuilder.updateColumnValue("tags", newHashTags);
                        updateBuilder.update();
                    }
                    updateBuilder.reset();
                }

            }
        } catch (Exception e) {
            // Failures here are ignored
        }
    }

    public void updateTempSmsTable(ArrayList<Integer> ids, boolean isAutomated) {
        UpdateBuilder<TempSms, Integer> updateBuilder = getDatabaseHelper().getTempSmsDao().updateBuilder();
        Where where = updateBuilder.where();
        try {
            updateBuilder.updateColumnValue("isSmsParsed",  true);
            // au is written only for automated runs; otherwise the stored value stays.
            if(isAutomated){
                updateBuilder.updateColumnValue("au",  1);}
            where.in("id", ids);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 101: " + e.getMessage());}
        }
    }

    public void updateTransactionType(String note,String sourceType,String type){
        UpdateBuilder<TransactionType, Integer> updateBuilder = databaseHelper.getTransactionTypesDao().updateBuilder();
        Where where = updateBuilder.where();
        List<String> expenseType = new ArrayList<>(Arrays.asList("EXPENSE",
                "WALLET EXPENSE",
                "TRANSFER",
                "Credit Card Payment",
                "WALLET RECHARGE"));
        try {
            // type must equal one of these strings exactly, case included, and a type in neither
            // list changes nothing. Only rows whose source_type is in the same group are updated,
            // so an expense type never overwrites an income row.
            if(expenseType.contains(type)) {

                where.and(where.eq("note", note), where.in("source_type",expenseType));
                // Credit card payments and wallet recharges are written with type TRANSFER. If the
                // source type is TRANSFER for them, nothing is changed.
                if(type.equalsIgnoreCase("Credit Card Payment") || type.equalsIgnoreCase("WALLET RECHARGE") ){
                    if(sourceType.equalsIgnoreCase("TRANSFER")){
                        return;
                    }
                    updateBuilder.updateColumnValue("type",  "TRANSFER");
                }else{
                    updateBuilder.updateColumnValue("type",  type);
                }
                updateBuilder.updateColumnValue("source_type",  sourceType)
                        .updateColumnValue("is_user_defined",  true);
                updateBuilder.update();
            }else{
                List<String> incomeType = new ArrayList<>(Arrays.asList("WALLET TRANSFER IN",
                        "INCOME",
                        "CASHBACK",
                        "REFUND"));
                if(incomeType.contains(type)) {
                    where.and(where.eq("note", note), where.in("source_type",incomeType));

                    updateBuilder.updateColumnValue("type",  type).updateColumnValue("source_type",  sourceType)
                            .updateColumnValue("is_user_defined",  true);
                    updateBuilder.update();
                }else{
                    return;
                }
            }
            // Runs the same update again. rowsAffected counts the rows that match the note and
            // type group, so zero means no mapping exists for this note and a new one is inserted.
            long rowsAffected = updateBuilder.update();

            if(rowsAffected<1){

                // The inserted row keeps type exactly as passed, so "Credit Card Payment" and
                // "WALLET RECHARGE" are stored as they are here. The update path stores them as
                // "TRANSFER".
                TransactionType transactionType = new TransactionType();
                transactionType.setNote(note);
                transactionType.setSourcetype(sourceType);
                transactionType.setType(type);
                transactionType.setIsUserDefined(true);
                databaseHelper.getTransactionTypesDao().create(transactionType);

            }
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 631a: " + e.getMessage());}
        }
    }

    public boolean updateTransferIfExist(long ackId,long timeInMillis,float amount,String standardName,String accountNumber,int ack_template_id,String accountType,int sourceType,boolean isInstantNotification,String currency){

        QueryBuilder<Transfers, Integer> queryBuilder = getDatabaseHelper().getTransfersDao().queryBuilder();
        Where where = queryBuilder.where();
        // 5 * 24 * 60 * 60 * 1000 is 432,000,000, which still fits in int arithmetic. A transfer
        // can match if it falls between five days before timeInMillis and one hour after it.
        long timeInMillis5DayOld = timeInMillis - (5 * 24 * 60 * 60 * 1000);
        long timeInMillis1HourHead = timeInMillis + (60 * 60 * 1000);
        try {
            // Amounts match within ±0.5, so 100.0 matches anything from 99.5 to 100.5, both ends
            // included. OMR and BHD use three decimal places, so for them the window narrows to
            // ±0.005.
            float offset = 0.5f;

            if(currency.equalsIgnoreCase("OMR") || currency.equalsIgnoreCase("BHD")){
                offset = 0.005f;
            }

                queryBuilder.reset();
                where.reset();

                Where where1 = queryBuilder.where();

                float leftLimit = amount - offset;
                float rightLimit = amount + offset;

                Where betweenAmount = where1.between("amount", leftLimit, rightLimit);

                // The NOT LIKE skips transfers whose note already ends in " - <accountType>
                // Payment", as this method writes it. A transfer already rewritten for this
                // account type is not matched again.
                where1.and(betweenAmount, where1.between("time_in_millis", timeInMillis5DayOld, timeInMillis1HourHead), where1.eq("type", "TRANSFER"), where1.eq("is_cancelled", false),where1.not().like("note","% - "+accountType+" Payment"));

                queryBuilder.orderBy("time_in_millis", false);

                if (queryBuilder.countOf() > 0) {

                    Transfers latestTransfer = queryBuilder.queryForFirst();
                    // A transfer the user created or moved still counts as a match and returns
                    // true, but it is left unchanged and no notification is sent.
                    if(latestTransfer.isCreatedByUser() || latestTransfer.isMovedByUser()){
                        return true;
                    }
                    String oldMerchantDetails = latestTransfer.getMerchantDetails();
                    String oldNote = latestTransfer.getNote();
                    String s1 = latestTransfer.getHops();

                    UpdateBuilder<Transfers, Integer> transferIntegerUpdateBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();

                    transferIntegerUpdateBuilder.where().eq("id",latestTransfer.getId());
                    // If the old note is the bare "TRANSFER" or already appears in the merchant
                    // details, only the counterparty is appended, and only when its account number
                    // is not yet there. Otherwise the old note is carried into the new details.
                    // Example: bank "abc", details "A/c 12", standard name "card co" and account
                    // "9876" give "ABC A/c 12, CARD CO 9876".
                    if(oldNote.equalsIgnoreCase("TRANSFER") || oldMerchantDetails.contains(oldNote)){

                        if (!oldMerchantDetails.contains(accountNumber)) {
                            String newMerchantDetails = latestTransfer.getBankName().toUpperCase() + " " + oldMerchantDetails + ", " + standardName.toUpperCase() + " " + accountNumber;
                            transferIntegerUpdateBuilder.updateColumnValue("merchant_details", newMerchantDetails);
                        }
                    }else{

                        String newMerchantDetails = latestTransfer.getBankName().toUpperCase() + " " + oldMerchantDetails + " " + oldNote + ", " + standardName.toUpperCase()  + " " + accountNumber;
                        transferIntegerUpdateBuilder.updateColumnValue("merchant_details", newMerchantDetails);
                    }

                    String type;
                    if(accountType.equalsIgnoreCase("Credit Card")){
                        type = "Credit Card Payment";
                        // Fixes the casing, so the note reads "<standardName> - Credit Card
                        // Payment" even when accountType arrived as "credit card".
                        accountType = "Credit Card";
                    }else{
                        type = "TRANSFER";
                    }

                    String note = standardName+" - "+accountType+" Payment";
                    transferIntegerUpdateBuilder.updateColumnValue("note", note);
                    transferIntegerUpdateBuilder.updateColumnValue("type", type);
                    transferIntegerUpdateBuilder.updateColumnValue("category", type.equalsIgnoreCase("Credit Card Payment") ? "Bills": "TRANSFER");
                    transferIntegerUpdateBuilder.updateColumnValue("is_sent_to_server",false);
                    transferIntegerUpdateBuilder.updateColumnValue("ack_template_id",ack_template_id);
                    transferIntegerUpdateBuilder.updateColumnValue("ackTimestamp",ackId);
                    transferIntegerUpdateBuilder.updateColumnValue("s2",sourceType);
                    // Puts this step's marker in front of the existing hops trail instead of
                    // replacing it.
                    transferIntegerUpdateBuilder.updateColumnValue("hops","BA-TR-TID"+latestTransfer.getId()+", "+s1);

                    transferIntegerUpdateBuilder.update();

                    // The notification uses the stored transfer's currency and amount, not the
                    // values passed in. It is sent only when isInstantNotification is false and
                    // instant alerts are enabled.
                    if(!isInstantNotification && Utils.isInstaAlertEnabled(context)){

                        MyNotifications myNotifications = new MyNotifications();
                        String title = Utils.formatInstantNotificationTitle(context,latestTransfer.getCurrency(), latestTransfer.getAmount(),note);
                        String account = Utils.formatDisplayAccount(latestTransfer.getBankName(),latestTransfer.getAccount());
                        myNotifications.sendTransactionNotification(title,account,latestTransfer.getId(),"Credit Card Payment","NON EXPENSE",latestTransfer.getSmsTimeStamp(),true, context);
                    }
                    return true;
                }else{
                    return false;
                }
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 140: " + e.getMessage());}
        }
        return false;
    }

    /**
     * Clears is_sent_to_server together with writing the new type and category. A failure here is
     * reported but not printed.
     */
    public void updateTypeInTransferTableCategory(int id, String type, String category) {
        UpdateBuilder<Transfers, Integer> updateBuilder = getDatabaseHelper().getTransfersDao().updateBuilder();
        try {
            updateBuilder.where().eq("id",id);
            updateBuilder.updateColumnValue("type", type).updateColumnValue("category", category).updateColumnValue("is_sent_to_server", false);
            updateBuilder.update();
        } catch (SQLException e) {

            if(context!=null){
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(context,null);
            updateServerFlags.execute("EXCEPTION 92.a: " + e.getMessage());}

        }

    }

}
