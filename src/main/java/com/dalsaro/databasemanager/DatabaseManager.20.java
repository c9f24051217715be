package com.dalsaro.databasemanager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {
    private DatabaseHelper databaseHelper;
    private Context context;

    /**
     * Links each account to another account of the same bank whose number ends with its own. The
     * lookup uses the helper of the databaseManager argument, but linking uses this instance's
     * context. An empty bankName checks all banks.
     */
    public void updateAccountMappingForEndsWith(DatabaseManager databaseManager, String bankName) {

        try {
            QueryBuilder<Accounts, Integer> queryBuilder = databaseManager.getDatabaseHelper().getAccountsDao().queryBuilder();
            UpdateBuilder<Accounts, Integer> updateBuilder = databaseManager.getDatabaseHelper().getAccountsDao().updateBuilder();
            Where<Accounts, Integer> where = updateBuilder.where();
            // A null bankName throws here and ends up in the catch below.
            if(bankName.isEmpty()){
                queryBuilder.where().ne("account","");
            }
            else {
                queryBuilder.where().ne("account","").and().eq("bank_name",bankName);
            }
            // This list is read once and not refreshed, so later iterations compare against the
            // types and numbers from before this loop's updates.
            List<Accounts> accountsList = queryBuilder.query();
            if (accountsList != null) {
                for (int i = 0; i < accountsList.size(); i++) {
                    String accountType = accountsList.get(i).getAccountType();
                    String account = "";
                    String temp = "";
                    String accountType_ = "";

                    // Find the longest account of the same bank whose number ends with this account's number
                    for (int j = 0; j < accountsList.size(); j++) {

                        if (i != j) {
                            if (accountsList.get(i).getBankName().equalsIgnoreCase(accountsList.get(j).getBankName()) &&
                                    accountsList.get(j).getAccount().toUpperCase().endsWith(accountsList.get(i).getAccount().toUpperCase())) {
                                // Keeps the longest matching number, and on equal length the first
                                // one found. For example, in bank B with accounts 1234, 01234 and
                                // 9901234, account 1234 gets parent "B9901234".
                                if ((accountsList.get(j).getBankName() + accountsList.get(j).getAccount()).length() > temp.length()) {
                                    temp = accountsList.get(j).getBankName() + accountsList.get(j).getAccount();
                                    account = accountsList.get(j).getAccount();
                                    accountsList.get(j).getLastUpdateDate();
                                    accountType_ = accountsList.get(j).getAccountType();
                                }
                            }

                        }

                    }
                    if (!temp.isEmpty()) {

                        // The builder is reused for every account, so the update, the where clause
                        // and its reference must all be reset here; otherwise conditions from
                        // earlier accounts would pile onto this update.
                        updateBuilder.reset();
                        where.reset();
                        where = updateBuilder.where();
                        where.and(where.eq("bank_name", accountsList.get(i).getBankName()), where.eq("account_type", accountsList.get(i).getAccountType()),
                                where.ne("account", account),
                                where.or(where.eq("account", accountsList.get(i).getAccount()), where.eq("parent_account",
                                        accountsList.get(i).getBankName() + accountsList.get(i).getAccount())));
                        String finalAccountType = accountType;
                        if(accountType_.equalsIgnoreCase("Credit Card")){
                            finalAccountType = "Credit Card";
                        }
                        updateBuilder.updateColumnValue("parent_account", temp).updateColumnValue("hops", "ENDS").updateColumnValue("account_type", finalAccountType).update();
                        // A card number matched to a parent that is not a card promotes the
                        // parent's rows to "Credit Card" as well.
                        if (!accountType_.equalsIgnoreCase("Credit Card") && accountType.equalsIgnoreCase("Credit Card")) {
                            updateBuilder.reset();
                            where.reset();
                            where = updateBuilder.where();
                            where.and(where.eq("bank_name", accountsList.get(i).getBankName()), where.eq("account_type", accountType_),
                                    where.eq("account", account));
                            updateBuilder.updateColumnValue("account_type", "Credit Card");
                            updateBuilder.update();

                        }
                        linkChildParentAccounts(context, accountsList.get(i).getBankName(), accountsList.get(i).getAccount(), account, accountsList.get(i).getCurrency(), accountsList.get(i).getBillCycleDay(), finalAccountType, "ENDS");

                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    public void updateBalanceManually(String bankName, String accountNumber, float amount, String transactionType) {
        QueryBuilder<Accounts, Integer> queryBuilder = databaseHelper.getAccountsDao().queryBuilder();
        Where<Accounts, Integer> where = queryBuilder.where();

        try {
            where.eq("bank_name", bankName).and().eq("account", accountNumber).and().eq("isManual", true).and().eq("isAutoUpdateBalance", true);
            // The balance is changed only when exactly one manual, auto-updating account matches;
            // no match or several matches leave balances untouched.
            if (queryBuilder.countOf() == 1) {
                Accounts acc = queryBuilder.queryForFirst();
                float balanceAmount = 0f;
                // The base is the current balance only if it was written after the last update
                // run; otherwise the backup balance is used.
                if (acc.getLastUpdateDate() > acc.getUpdateRuntime()) {
                    balanceAmount = acc.getBalanceAmount();

                } else {
                    balanceAmount = acc.getBackupBalance();
                }

                UpdateBuilder<Accounts, Integer> updateBuilder = databaseHelper.getAccountsDao().updateBuilder();
                // This repeats the query's filter, so the update hits the same single row.
                updateBuilder.where().eq("bank_name", bankName).and().eq("account", accountNumber).and().eq("isManual", true).and().eq("isAutoUpdateBalance", true);

                switch (transactionType) {
                    case "PAYMENT RECEIPT":
                    case "CASHRCVD":
                    case "WALLET TRANSFER IN":
                    case "INCOME":
                        updateBuilder.updateColumnValue("balance_amount", balanceAmount - amount).updateColumnValue("last_update_date", System.currentTimeMillis());
                        break;
                    default:
                        updateBuilder.updateColumnValue("balance_amount", balanceAmount + amount).updateColumnValue("last_update_date", System.currentTimeMillis());
                }
                updateBuilder.update();
            }

        } catch (Exception ex) {

        }

    }

    /**
     * An id with no row changes nothing, and failures are dropped.
     */
    public void updateBillDueAmountCurrency(int id, float amountDue, String currency){
        UpdateBuilder<Bills, Integer> updateBuilder = getDatabaseHelper().getBillDao().updateBuilder();
        try {
            updateBuilder.where().eq("id", id);
            updateBuilder.updateColumnValue("amount_due", amountDue).updateColumnValue("currency", currency);
            updateBuilder.update();
        }
        catch (Exception ignored){ }
    }
    /**
     * Only SQLException is caught, so a null merchantName or biller name propagates to the caller.
     */
    public void updateBillPaidForMerchantName(DatabaseManager databaseManager, String merchantName, float amount, String maskedAccount, String last6, int trantype,
                                              String ref, long transactionDate, int needsUpdate, boolean isMobileNumber, int mobileUID, String Web) {

        QueryBuilder<Bills, Integer> queryBuilder = databaseManager.getDatabaseHelper().getBillDao().queryBuilder();
        Where<Bills, Integer> where = queryBuilder.where();

        try {
            where.and(where.ne("bill_status", Integer.valueOf(3)),
                    where.ne("bill_status", Integer.valueOf(5)));
            queryBuilder.selectColumns("biller_name");
            List<Bills> results = queryBuilder.query();
            boolean flag = false;
            String lowerCaseMerchantName = merchantName.toLowerCase();
            // Matching runs in passes and stops at the first bill updated. First comes a pass by
            // last6 over every bill, then billers named inside the merchant name, then all the
            // others.
            if (!last6.isEmpty()) {

                for (Bills result : results) {
                    if (result.getCurrency() != null && !result.getCurrency().isEmpty()) {
                        if (!result.getCurrency().equalsIgnoreCase(maskedAccount)) {
                            continue;
                        }
                    }
                    flag = databaseManager.updateBillPaidIntoBillsTables(databaseManager, last6, result.getBillerName(),
                            amount, trantype, ref, transactionDate, true, needsUpdate, isMobileNumber, Web);
                    if (flag) {
                        return;
                    }
                }
            }

            for (Bills result : results) {
                String billName = result.getBillerName().toLowerCase();

                // A biller with an empty name is contained in every merchant name.
                if (lowerCaseMerchantName.toLowerCase().contains(billName)) {
                    if (result.getCurrency() != null && !result.getCurrency().isEmpty()) {
                        if (!result.getCurrency().equalsIgnoreCase(maskedAccount)) {
                            continue;
                        }
                    }
                    flag = databaseManager.updateBillPaidIntoBillsTables(databaseManager,
                            "", result.getBillerName(), amount, trantype, ref, transactionDate, false, needsUpdate, isMobileNumber, Web);
                    if (flag) {
                        return;
                    }
                }

            }

            // Fall back to the billers whose name does not appear in the merchant name
            for (Bills result : results) {
                String billerName = result.getBillerName().toLowerCase();

                if (!lowerCaseMerchantName.toLowerCase().contains(billerName)) {
                    if (result.getCurrency() != null && !result.getCurrency().isEmpty()) {

                        if (!result.getCurrency().equalsIgnoreCase(maskedAccount)) {
                            continue;
                        }
                    }

                    flag = databaseManager.updateBillPaidIntoBillsTables(databaseManager,
                            "", result.getBillerName(), amount, trantype, ref, transactionDate, false, needsUpdate, isMobileNumber, Web);
                    if (flag) {
                        return;
                    }
                }

            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            // Server reporting is skipped when no context is set.
            if(context!=null){
                UpdateServerFlags updateServerFlags = new UpdateServerFlags(context, null);
                StringBuilder message = new StringBuilder("EXCEPTION 179: ");
                message.append(ex.getMessage());
                updateServerFlags.execute(message.toString());
            }
        }
    }
}
