package com.dalsaro.databasemanager;
import android.content.Context;
import android.util.Log;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.GraphModel;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.ExpenseReportQueryHelper;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class DatabaseManager {

    private static DatabaseManager instance;

    private Context context;

    /**
     * Builds a Transaction in memory only. Nothing is saved here. The currency is stored in
     * canonical form and the tags are taken from the merchant details.
     */
    public Transaction createTransactionEntry(String note,
                                               String merchant,
                                               String bankName,
                                               String account,
                                               String category,
                                               long timeInMillis,
                                               String currency,
                                               long smsTimeStamp,
                                               String day,
                                               float amount,
                                               int month,
                                               int year,
                                               int templateId,
                                               String specialBankTemplate,
                                               String cardAccountThingyChutiyaSpecial,
                                               String cityName,
                                               String trxnId,
                                               String pnr,
                                               String orderId,
                                               float walletBalance,
                                               float currencyNeutralAmount,
                                               boolean isSeenByUser,
                                               int smsId,
                                               boolean isFilterOut){

        Transaction obj = new Transaction();
        obj.setNote(note);
        obj.setDate(merchant);
        obj.setBankName(bankName);
        obj.setAccount(account);
        obj.setTimeInMillis(timeInMillis);
        obj.setCategory(category);
        obj.setCurrency(Utils.getCanonicalCurrencyCode(context, currency));
        obj.setSmsTimeStamp(smsTimeStamp);
        obj.setDay(day);
        obj.setAmount(amount);
        obj.setCurrencyNeutralAmount(currencyNeutralAmount);
        obj.setMonth(month);
        obj.setYear(year);
        obj.setTemplateId(templateId);
        obj.setType(specialBankTemplate);
        obj.setMerchantDetails(cardAccountThingyChutiyaSpecial);
        obj.setTags(Utils.extractTagsCsv(cardAccountThingyChutiyaSpecial));
        obj.setCity(cityName);
        obj.setTrxn_id(trxnId);
        obj.setPnr(pnr);
        obj.setOrderId(orderId);
        obj.setWalletbalance(walletBalance);
        obj.setSmsId(smsId);
        // Both sms id fields get the same id
        obj.setSmsId2(smsId);
        obj.setFilterOut(isFilterOut);

        // A false flag is only replaced for transactions older than a day. Newer ones keep
        // whatever a new Transaction holds.
        if(!isSeenByUser)
        {
            // Transactions older than 24 hours count as seen
            if(timeInMillis < (Calendar.getInstance().getTimeInMillis() - 86400000L))
                obj.setIsSeenByUser(true);
        }
        else
            obj.setIsSeenByUser(true);

        // Index 0 is the month and index 1 is the year. The graph queries group by these custom
        // values, not by month and year.
        int[] updatedDate = Utils.getUpdatedMonthYear(context, timeInMillis, month, year);
        obj.setCustomMonth(updatedDate[0]);
        obj.setCustomYear(updatedDate[1]);

        return obj;
    }

    /**
     * Builds a Subscriptions object in memory only. The at value becomes its amount.
     */
    public Subscriptions createSubscriptionEntry(String utilityName,
                                                 String subNote,
                                                 String subType,
                                                 String recurringCycle,
                                                 long updateTime,
                                                 long lastPaymentTime,
                                                 int status,
                                                 String paymentBank,
                                                 String paymentAccount,
                                                 long firstPayment,
                                                 float paidTotal,
                                                 float at,
                                                 String currency,
                                                 int source){

        Subscriptions obj = new Subscriptions();
        obj.setMerchant(utilityName);
        obj.setDisplayName(subNote);
        obj.setLastPaymentTime(lastPaymentTime);
        obj.setStatus(status);
        obj.setType(subType);
        obj.setUpdateTime(updateTime);
        obj.setRecurringCycle(recurringCycle);
        obj.setPaymentBank(paymentBank);
        obj.setPaymentAccount(paymentAccount);
        obj.setFirstPayment(firstPayment);
        obj.setPaidTotal(paidTotal);
        obj.setAmount(at);
        obj.setCurrency(Utils.getCanonicalCurrencyCode(context, currency));
        obj.setSource(source);

        return obj;
    }

    /**
     * Rebuilds GRAPHMODEL_TB from scratch. It stores positive per-month category totals of
     * currency-neutral amounts, counting only non-cancelled rows with reim and fo equal to '0' and
     * no future timestamps.
     */
    public void bulkUpdateInGraphTable(){

        // One timestamp is shared by every query here, so all of them exclude the same
        // future-dated transactions.
        long currentTime=Calendar.getInstance().getTimeInMillis();

        // The table is emptied before the insert. If the insert then fails, the error is only
        // logged and the graph table stays empty.
        getDatabaseHelper().clearGraphTable();

        String qry="INSERT INTO GRAPHMODEL_TB (month,year,category,amount)"
                +" SELECT custom_month,custom_year,category,SUM(cn_amount)"
                +" FROM TRANSACTION_TB"
                +" WHERE is_cancelled='0'"
                +" AND reim='0'"
                +" AND fo='0'"
                +" AND time_in_millis<="+currentTime
                +ExpenseReportQueryHelper.getReportCategoryExclusionSql(context, "TRANSACTION_TB.category")
                +" GROUP BY custom_month,custom_year,category"
                +" HAVING SUM(cn_amount) > 0";

        try {
            getDatabaseHelper().getGraphModelDao().updateRaw(qry);
        } catch (SQLException e) {
            e.printStackTrace();
            // Errors reach the server log only when a context is set. The numbers tell the queries
            // apart.
            if(context!=null){
                UpdateServerFlags updateServerFlags= new UpdateServerFlags(context,null);
                updateServerFlags.updateClientLogOnServer("EXCEPTION 64: " + e + " - " + Log.getStackTraceString(e));
            }
        }

        // The preference defaults to false, so Cash In Hand rows are built unless a user turns
        // this off.
        boolean excludeCIH = DataHolder.getInstance().getPreferences(context).getBoolean("prefExcludeCIHFromReports", false);
        if(!excludeCIH) {
            // Subtract the cash spends from the 'Cash In Hand' entries of the months that have cash transactions
            String qry2 = "UPDATE GRAPHMODEL_TB SET amount =  amount " +
                    "- (SELECT SUM(cn_amount) FROM TRANSACTION_TB  WHERE GRAPHMODEL_TB.month = TRANSACTION_TB.custom_month" +
                    " AND GRAPHMODEL_TB.year = TRANSACTION_TB.custom_year  and TRANSACTION_TB.bank_name='Cash' and TRANSACTION_TB.is_cancelled = '0' and TRANSACTION_TB.fo = '0' AND TRANSACTION_TB.time_in_millis <="+currentTime+") " +
                    "where category='Cash In Hand' and  (GRAPHMODEL_TB.month||GRAPHMODEL_TB.year) in " +
                    "(select distinct TRANSACTION_TB.custom_month||TRANSACTION_TB.custom_year from TRANSACTION_TB  where TRANSACTION_TB.bank_name='Cash');";


            String qry3 = "INSERT INTO GRAPHMODEL_TB (month,year,category,amount)" +
                    " SELECT custom_month,custom_year,'Cash In Hand',SUM(cn_amount)" +
                    " FROM CASHINFLOW_TB" +
                    " WHERE fo='0' AND is_cancelled='0'" +
                    " GROUP BY custom_month,custom_year" +
                    " HAVING SUM(cn_amount) > 0";


            // qry3 runs before qry2 even though qry2 is built first. qry2 only changes rows whose
            // category is 'Cash In Hand', so the inflow rows must already exist for the cash
            // spends to be subtracted from them.
            try {getDatabaseHelper().getGraphModelDao().updateRaw(qry3);
            } catch (SQLException e) {
                e.printStackTrace();
                if(context!=null){
                    UpdateServerFlags updateServerFlags= new UpdateServerFlags(context,null);
                    updateServerFlags.updateClientLogOnServer("EXCEPTION 65: " + e + " - " + Log.getStackTraceString(e));
                }
            }

            try {
                getDatabaseHelper().getGraphModelDao().updateRaw(qry2);
                // This removes every graph row below 0.20 in any category, not only Cash In Hand.
                // For example, an inflow of 5000 minus cash spends of 4999.9 leaves 0.1, and that
                // row is dropped. It only runs when the Cash In Hand step is enabled and qry2
                // succeeded.
                DeleteBuilder<GraphModel, Integer> deleteqry = getDatabaseHelper().getGraphModelDao().deleteBuilder();
                Where<GraphModel, Integer> query = deleteqry.where();
                query.lt("amount", 0.20);
                deleteqry.delete();

            } catch (SQLException e) {
                e.printStackTrace();
                if (context != null) {
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                    updateServerFlags.updateClientLogOnServer("EXCEPTION 66: " + e + " - " + Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Reads the amounts left by bulkUpdateInGraphTable, so it must run after that rebuild.
     */
    public void calculatePercentageInGraphTable(){

        // Sets each row's whole-number share of its own month's total. For example, amounts of 150
        // and 50 in one month give 75 and 25. Multiplying by 100.0 keeps the division from being
        // integer-only. Rounded shares may not add up to 100: three equal rows give 33 each.
        String qry="UPDATE GRAPHMODEL_TB " +
                "SET percentage = ROUND((amount*100.0) / " +
                "(SELECT SUM(amount) FROM GRAPHMODEL_TB graphObj WHERE graphObj.month = GRAPHMODEL_TB.month " +
                "AND graphObj.year = GRAPHMODEL_TB.year GROUP BY month,year))";

        try {
            getDatabaseHelper().getGraphModelDao().updateRaw(qry);
        } catch (SQLException e) {
            e.printStackTrace();
            if(context!=null){
                UpdateServerFlags updateServerFlags= new UpdateServerFlags(context,null);
                updateServerFlags.updateClientLogOnServer("EXCEPTION 63: " + e + " - " + Log.getStackTraceString(e));
            }
        }
    }

    public void autoUpdateAccountBalance(){
        QueryBuilder<Accounts, Integer> transactionsQueryBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
        Where<Accounts, Integer> where = transactionsQueryBuilder.where();
        UpdateBuilder<Accounts, Integer> updateBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();
        Where<Accounts, Integer> updateWhere = updateBuilder.where();

        try {
            //Get all the accounts with isAutoUpdateBalance set to true and without any parent account
            where.and(where.eq("isAutoUpdateBalance", true), where.eq("parent_account", ""), where.eq("pd",""));
            transactionsQueryBuilder.orderBy("last_update_date", false);
            List<Accounts> autoAccounts = transactionsQueryBuilder.query();
            if(autoAccounts!=null && autoAccounts.size()>0){
                // we have accounts to process with isAutoUpdateBalance set to true
                for(Accounts account: autoAccounts){
                    long lastUpdateTime_bal;

                    //Check if we have a valid balance available. If balance_amount is -999 we need to find an account linked to this account
                    //to retrieve the balance from
                    float balance_bal;
                    // -999 marks an account with no known balance. Such an account borrows the
                    // balance and baseline time of its most recently updated linked account that
                    // has a real balance.
                    if(account.getBalanceAmount()==-999){
                        //Get the first account that is linked to this mother account. We will need this balance to update for this mother account
                        where.reset();
                        transactionsQueryBuilder.reset();
                        where=transactionsQueryBuilder.where();
                        where.and(where.eq("parent_account",account.getBankName()+account.getAccount()), where.ne("balance_amount",-999f), where.eq("pd",""));
                        transactionsQueryBuilder.orderBy("last_update_date", false);
                        // countOf and queryForFirst are two separate queries over the same
                        // conditions.
                        long countForlinkedAccount = transactionsQueryBuilder.countOf();

                        if(countForlinkedAccount>0) {
                            Accounts importantAccount=null;
                            // queryForFirst keeps the descending last_update_date order, so the
                            // newest valid child is used.
                            importantAccount = transactionsQueryBuilder.queryForFirst();

                            balance_bal = importantAccount.getBalanceAmount();
                            lastUpdateTime_bal = importantAccount.getLastUpdateDate();
                        }else {
                            //No linked account has a valid balance, so this account is skipped
                            continue;
                        }
                    }else {
                        balance_bal = account.getBalanceAmount();
                        lastUpdateTime_bal = account.getLastUpdateDate();
                    }

                    //If this is a mother account, find the children accounts.
                    where.reset();
                    transactionsQueryBuilder.reset();
                    where=transactionsQueryBuilder.where();
                    where.and(where.eq("parent_account",account.getBankName()+account.getAccount()), where.eq("pd",""));
                    List<Accounts> relatedchildrenAccounts = transactionsQueryBuilder.query();
                    int relatedCount=0;
                    if(relatedchildrenAccounts!=null){
                        relatedCount = relatedchildrenAccounts.size();
                    }

                    int index=-1;
                    long update_run_time = lastUpdateTime_bal;
                    String bankNameToCheck = account.getBankName();
                    String accountToCheck = account.getAccount();
                    String currencyCode = account.getCurrency();
                    //The first pass checks the transactions of this account itself, the following passes
                    //check the transactions of each of its children accounts
                    do{
                        // Every pass, including the passes for children, uses the parent's account
                        // type.
                        List<Transaction> trnsscionList = getAllTransactionsForBankAccount(bankNameToCheck, accountToCheck, account.getAccountType(), lastUpdateTime_bal);
                        if(trnsscionList!=null && trnsscionList.size()>0) {
                            for(Transaction trnscn:trnsscionList){
                                String currencyCode2 = trnscn.getCurrency();
                                float conversionMultiplier=1;
                                try {
                                    // If the conversion throws, the multiplier stays 1 and the
                                    // amount is used without conversion.
                                    conversionMultiplier = Utils.getCurrencyUnit(context, currencyCode2, currencyCode);
                                } catch (Exception e) {
                                    System.out.println("");
                                }
                                String upperCase = trnscn.getType().toUpperCase();
                                switch (upperCase) {
                                    case "WALLET RECHARGE":
                                        //A recharge noted as coming from this bank adds to the balance, any other recharge takes money out of it
                                        if (trnscn.getNote().equalsIgnoreCase(bankNameToCheck + " - WALLET RECHARGE")) {
                                            //this is like money has come in cash
                                            balance_bal = balance_bal + (trnscn.getAmount() * conversionMultiplier);
                                        } else {
                                            //this is like the money has gone out of bank account into wallet
                                            balance_bal = balance_bal - (trnscn.getAmount() * conversionMultiplier);
                                        }
                                        break;
                                    case "WALLET TRANSFER IN":
                                    case "INCOME":
                                    case "PAYMENT RECEIPT":
                                        balance_bal = balance_bal + (trnscn.getAmount() * conversionMultiplier);
                                        break;
                                    // Any type other than the listed inflows counts as an outflow.
                                    // For example, a balance of 1000 followed by INCOME 200 and
                                    // then any other type of 50 gives 1150.
                                    default:
                                        balance_bal = balance_bal - (trnscn.getAmount() * conversionMultiplier);
                                        break;
                                }

                                // update_run_time only moves forward when a transaction is
                                // strictly later than the baseline. Without such a transaction
                                // nothing is written below.
                                if (update_run_time < trnscn.getTimeInMillis()) {
                                    update_run_time = trnscn.getTimeInMillis();
                                }
                            }
                        }
                        // The do-while always makes the first pass before relatedCount is checked.
                        index++;
                        try { // get the connected accounts and check if transaction exists with those also to check balance
                            // The loop runs once for the account itself (index -1) and then once
                            // per child. With two children it makes three passes, and with no
                            // children only one.
                            if(index < relatedCount) {
                                bankNameToCheck = relatedchildrenAccounts.get(index).getBankName();
                                accountToCheck = relatedchildrenAccounts.get(index).getAccount();
                            }
                        } catch (Exception e) {
                        }
                    }while (index < relatedCount);
                    // now set the values
                    if(update_run_time > lastUpdateTime_bal){
                        // update this account and all accounts linked to it with the new balance and the last update run time
                        updateWhere.reset();
                        updateBuilder.reset();
                        updateWhere = updateBuilder.where();
                        // This matches the account itself (same bank name and account) and every
                        // row whose parent key is the bank name and account joined with no
                        // separator. Rows with a non-empty pd are excluded.
                        updateWhere.and(
                                updateWhere.or(
                                updateWhere.eq("parent_account", account.getBankName() + account.getAccount()),
                                updateWhere.and(updateWhere.eq("bank_name", account.getBankName()), updateWhere.eq("account",account.getAccount()))
                                ),
                                updateWhere.eq("pd",""));
                        // Only backup_balance and update_runtime are written, so balance_amount
                        // and last_update_date keep their old values. The next run starts again
                        // from that same baseline and the same transactions instead of adding them
                        // twice.
                        updateBuilder.updateColumnValue("backup_balance", balance_bal).updateColumnValue("update_runtime", update_run_time);
                        updateBuilder.update();
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are only printed. One failure stops processing of all remaining accounts.
            e.printStackTrace();
        }
    }

    /**
     * Handles one bank's single top-level credit card. A given balance is stored directly. Without
     * one, the stored balance is recalculated from transactions into balance_amount itself, unlike
     * autoUpdateAccountBalance.
     */
    public void autoUpdateBalanceSpecialCase(String bankName,
                                             float balanceAmount,
                                             long balanceTime){
        QueryBuilder<Accounts, Integer> transactionsQueryBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
        Where<Accounts, Integer> where = transactionsQueryBuilder.where();
        UpdateBuilder<Accounts, Integer> updateBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();
        Where<Accounts, Integer> updateWhere = updateBuilder.where();

        try {
            //Get the credit card accounts of this bank without any parent account
            where.and(where.eq("bank_name", bankName),
                    where.eq("account_type", "Credit Card"),
                    where.eq("parent_account", ""),
                    where.eq("pd",""));

            //Proceed only when exactly one such account is found
            if(transactionsQueryBuilder.countOf()!=1){
                return;
            }

            Accounts account = transactionsQueryBuilder.queryForFirst();

            if(balanceAmount!=-999){
                //If this a valid balance, immediately update the balance instead of the complex recalculation in next section
                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();
                updateWhere.and(
                        updateWhere.or(
                                updateWhere.eq("parent_account", account.getBankName() + account.getAccount()),
                                updateWhere.and(updateWhere.eq("bank_name", account.getBankName()), updateWhere.eq("account",account.getAccount()))
                        ),
                        updateWhere.eq("pd",""),
                        updateWhere.lt("last_update_date",balanceTime));
                updateBuilder.updateColumnValue("balance_amount", balanceAmount).updateColumnValue("last_update_date", balanceTime);
                updateBuilder.update();
                return;
            }

            //If isAutoUpdateBalance for this account is not set, then do nothing just return
            if(!account.getIsAutoUpdateBalance())
                return;
            else if(account.getBalanceAmount()==-999) //invalid balance set for this account. Can't do anything
                return;

            //If this is a mother account, find the children accounts.
            where.reset();
            transactionsQueryBuilder.reset();
            where=transactionsQueryBuilder.where();
            where.and(where.eq("parent_account",account.getBankName()+account.getAccount()), where.eq("pd",""));
            List<Accounts> relatedchildrenAccounts = transactionsQueryBuilder.query();
            int relatedCount=0;
            if(relatedchildrenAccounts!=null){
                relatedCount = relatedchildrenAccounts.size();
            }

            int index=-1;
            long update_run_time = account.getLastUpdateDate();
            long lastUpdateTime_bal = account.getLastUpdateDate();
            float balance_bal = account.getBalanceAmount();
            String bankNameToCheck = bankName;
            String accountToCheck = account.getAccount();
            //The first pass checks the transactions of this account itself, the following passes
            //check the transactions of each of its children accounts
            do{
                List<Transaction> trnsscionList = getAllTransactionsForBankAccount(bankNameToCheck, accountToCheck, account.getAccountType(), lastUpdateTime_bal);
                String currencyCode = account.getCurrency();
                if(trnsscionList!=null && trnsscionList.size()>0) {
                    for(Transaction trnscn:trnsscionList){
                        String currencyCode2 = trnscn.getCurrency();
                        float conversionMultiplier=1;
                        try {
                            conversionMultiplier = Utils.getCurrencyUnit(context, currencyCode2, currencyCode);
                        } catch (Exception e) {
                        }
                        String upperCase = trnscn.getType().toUpperCase();
                        switch (upperCase) {
                            case "WALLET RECHARGE":
                                //A recharge noted as coming from this bank adds to the balance, any other recharge takes money out of it
                                if (trnscn.getNote().equalsIgnoreCase(bankNameToCheck + " - WALLET RECHARGE")) {
                                    //this is like money has come in cash
                                    balance_bal = balance_bal + (trnscn.getAmount() * conversionMultiplier);
                                } else {
                                    //this is like the money has gone out of bank account into wallet
                                    balance_bal = balance_bal - (trnscn.getAmount() * conversionMultiplier);
                                }
                                break;
                            case "WALLET TRANSFER IN":
                            case "INCOME":
                            case "PAYMENT RECEIPT":
                                balance_bal = balance_bal + (trnscn.getAmount() * conversionMultiplier);
                                break;
                            default:
                                balance_bal = balance_bal - (trnscn.getAmount() * conversionMultiplier);
                                break;
                        }

                        if (update_run_time < trnscn.getTimeInMillis()) {
                            update_run_time = trnscn.getTimeInMillis();
                        }
                    }
                }
                index++;
                try { // get the connected accounts and check if transaction exists with those also to check balance
                    if(index < relatedCount) {
                        // Only the account changes for children. They are searched under the same
                        // bankName as the parent.
                        accountToCheck = relatedchildrenAccounts.get(index).getAccount();
                    }
                } catch (Exception e) {
                }
            }while (index < relatedCount);
            // now set the values
            if(update_run_time > lastUpdateTime_bal){
                // update this account and all accounts linked to it with the new balance and the last update time
                updateWhere.reset();
                updateBuilder.reset();
                updateWhere = updateBuilder.where();
                updateWhere.and(
                        updateWhere.or(
                                updateWhere.eq("parent_account", bankName + account.getAccount()),
                                updateWhere.and(updateWhere.eq("bank_name", bankName), updateWhere.eq("account", account.getAccount()))
                        ),
                        updateWhere.eq("account_type", "Credit Card"),
                        updateWhere.lt("last_update_date", update_run_time),
                        updateWhere.eq("pd",""));
                updateBuilder.updateColumnValue("balance_amount", balance_bal).updateColumnValue("last_update_date", update_run_time);
                updateBuilder.update();
            }
        } catch (Exception e) {
        }
    }

    public void bulkUpdateUnknownIncome() {
        /*
        Runs from one month before the earliest transaction in the DB up to one month after now,
        one month at a time, starting on the configured month start day
        */

        Calendar instance = Calendar.getInstance();
        // The end bound is one month after now.
        instance.add(Calendar.MONTH, 1);

        long endTimeInMillis = instance.getTimeInMillis();

        instance.setTimeInMillis(getMinTimeInMillisFromDB());
        int startDay = DataHolder.getInstance().getPreferences(context).getInt("monthStartDay", 1);
        // Calendar is lenient by default, so a start day past the month's end rolls into the next
        // month. For example, day 31 in a 30-day month becomes the 1st of the next month.
        instance.set(Calendar.DAY_OF_MONTH, startDay);
        // The day is set before the month is subtracted. Otherwise the subtraction could clamp the
        // day first.
        instance.add(Calendar.MONTH, -1);

        while(instance.getTimeInMillis()<endTimeInMillis){
            long startTimeInMillis = instance.getTimeInMillis();
            // Calendar.MONTH is zero-based, so January is passed as 0.
            updateUnknownIncome(context, startTimeInMillis, instance.get(Calendar.MONTH),instance.get(Calendar.YEAR));
            // Adding a month clamps to the month's last day, and later steps keep that smaller
            // day. For example, 31 Jan becomes 28 Feb and then 28 Mar.
            instance.add(Calendar.MONTH, 1);
        }
    }


    /**
     * True when a non-cancelled, unfiltered ATMWDL, CASHRCVD or Cash Transfer Income transaction
     * falls within the last 30 days up to now.
     */
    public boolean cashWithdrawnRecently() {
        QueryBuilder<Transaction, Integer> transactionsQueryBuilder = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> where = transactionsQueryBuilder.where();
        try {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.add(Calendar.DAY_OF_YEAR, -30);

            // Each call pushes one clause onto the same Where. The or() takes the three type
            // clauses, and the and() below joins the five remaining ones, so the order of these
            // calls matters.
            Where<Transaction, Integer> eq = where.ge("time_in_millis", cal1.getTimeInMillis());
            Where<Transaction, Integer> eq2 = where.le("time_in_millis", cal2.getTimeInMillis());
            Where<Transaction, Integer> eq3 = where.or(where.eq("type", "ATMWDL"), where.eq("type", "CASHRCVD"), where.eq("type", "Cash Transfer Income"));
            Where<Transaction, Integer> eq4 = where.eq("is_cancelled", false);
            Where<Transaction, Integer> eq5 = where.eq("fo", false);

            where.and(eq, eq2, eq3, eq4, eq5);
            long countOf = transactionsQueryBuilder.countOf();
            return countOf > 0;
        }catch (Exception e){
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                updateServerFlags.updateClientLogOnServer("EXCEPTION 333: " + e + " - " + Log.getStackTraceString(e));
            }
        }
        // An error also returns false, the same as when no such transaction exists.
        return false;
    }
}
