package com.dalsaro.databasemanager;

import android.content.Context;

import androidx.constraintlayout.core.parser.a_2;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Account maintenance over the ORMLite DAOs. Balances use -999 to mean unknown.
 */
public class DatabaseManager {
    private Context context;

    // Updates account balances and currencies and links related accounts
    public void updateAccountBalanceFL(){
        QueryBuilder<Transaction, Integer> transactionBuilder = a_2.d(this);
        QueryBuilder<Transfers, Integer> transfersBuilder = a_2.A(this);
        QueryBuilder<CashInFlow, Integer> cihBuilder = a_2.C(this);
        // This builder is reused for several queries. Each reuse resets it first so earlier where,
        // grouping and ordering clauses don't carry over.
        QueryBuilder<Accounts, Integer> accountBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
        UpdateBuilder<Accounts, Integer> accountUpdateBuilder = getDatabaseHelper().getAccountsDao().updateBuilder();
        
        try {
            // banks having more than one account
            accountBuilder.groupBy("bank_name").having("count(*) > 1");
            // Grouped by bank, so this holds one row per bank that has several accounts. Only the
            // bank name is used from each row.
            List<Accounts> multiByAcctList = accountBuilder.query();
            ArrayList<String> alreadyProcessedList = new ArrayList<>();
            for(int i=0; i<multiByAcctList.size(); i++){
                List<Transaction> transactionsForCurrMultiByAcct = getAllTransactionsForBank(multiByAcctList.get(i).getBankName());
                // Cleared for each bank, so an account linked under one bank doesn't block pairs
                // under another. Keys are bank name plus account with no separator.
                alreadyProcessedList.clear();
                if(transactionsForCurrMultiByAcct != null) {
                    // Stops one short because each step compares entry x with x+1. Empty or
                    // single-entry lists make no pairs.
                    for (int x = 0; x < transactionsForCurrMultiByAcct.size() - 1; x++) {
                        // skip pairs in which an account was already linked
                        if(!alreadyProcessedList.isEmpty() &&
                                (alreadyProcessedList.contains(transactionsForCurrMultiByAcct.get(x).getBankName() + "" + transactionsForCurrMultiByAcct.get(x).getAccount()) ||
                                        alreadyProcessedList.contains(transactionsForCurrMultiByAcct.get(x+1).getBankName() + "" + transactionsForCurrMultiByAcct.get(x+1).getAccount())
                                )){
                            // Once an account has been paired, neighbouring pairs that include it
                            // are skipped, so each account is linked at most once per bank.
                            continue;
                        }
                        // two different accounts, both with a known wallet balance
                        if(!transactionsForCurrMultiByAcct.get(x).getAccount().equalsIgnoreCase(transactionsForCurrMultiByAcct.get(x+1).getAccount()) &&
                            transactionsForCurrMultiByAcct.get(x).getWalletBalance() != -999 && transactionsForCurrMultiByAcct.get(x+1).getWalletBalance() != -999 &&
                                // the next balance equals the previous balance minus the next amount
                                (transactionsForCurrMultiByAcct.get(x+1).getWalletBalance() <=
                                        transactionsForCurrMultiByAcct.get(x).getWalletBalance() - transactionsForCurrMultiByAcct.get(x+1).getAmount()+1 /* rounding adj */ &&
                                        transactionsForCurrMultiByAcct.get(x+1).getWalletBalance() >=
                                                transactionsForCurrMultiByAcct.get(x).getWalletBalance() - transactionsForCurrMultiByAcct.get(x+1).getAmount()-1 /* rounding adj */)) {
                            // Reset drops the groupBy and having clauses still set from the bank
                            // query; without it, this lookup would be grouped and filtered by
                            // count.
                            accountBuilder.reset();
                            accountBuilder.where().eq("bank_name", transactionsForCurrMultiByAcct.get(x).getBankName()).and().eq("account", transactionsForCurrMultiByAcct.get(x).getAccount());
                            String acctTypeFrom = "";
                            String parentAcctFrom = "";
                            // When no account row exists, type and parent stay empty, so two
                            // missing accounts count as the same type.
                            if (accountBuilder.countOf() > 0) {
                                acctTypeFrom = accountBuilder.queryForFirst().getAccountType();
                                parentAcctFrom = accountBuilder.queryForFirst().getParentAccount();
                            }
                            accountBuilder.reset();
                            accountBuilder.where().eq("bank_name", transactionsForCurrMultiByAcct.get(x+1).getBankName()).and().eq("account", transactionsForCurrMultiByAcct.get(x+1).getAccount());
                            String acctTypeTo = "";
                            String parentAcctTo = "";
                            if (accountBuilder.countOf() > 0) {
                                acctTypeTo = accountBuilder.queryForFirst().getAccountType();
                                parentAcctTo = accountBuilder.queryForFirst().getParentAccount();
                            }
                            // check if both accounts are of same type
                            // check one should not refer to other
                            if (acctTypeFrom.equalsIgnoreCase(acctTypeTo) && !parentAcctTo.equalsIgnoreCase(transactionsForCurrMultiByAcct.get(x).getBankName() + "" + transactionsForCurrMultiByAcct.get(x).getAccount()) &&
                                    !parentAcctFrom.equalsIgnoreCase(transactionsForCurrMultiByAcct.get(x+1).getBankName() + "" + transactionsForCurrMultiByAcct.get(x+1).getAccount())) {
                                alreadyProcessedList.add(transactionsForCurrMultiByAcct.get(x).getBankName() + "" + transactionsForCurrMultiByAcct.get(x).getAccount());
                                alreadyProcessedList.add(transactionsForCurrMultiByAcct.get(x+1).getBankName() + "" + transactionsForCurrMultiByAcct.get(x+1).getAccount());
                                // The record with an empty account number becomes the child.
                                // Otherwise the earlier record becomes the child of the later one.
                                // parent_account holds bank name and account joined with no
                                // separator.
                                if (transactionsForCurrMultiByAcct.get(x).getAccount().isEmpty()) {
                                    accountUpdateBuilder.where().eq("bank_name", transactionsForCurrMultiByAcct.get(x).getBankName()).and().eq("account", transactionsForCurrMultiByAcct.get(x).getAccount());
                                    accountUpdateBuilder.updateColumnValue("parent_account", transactionsForCurrMultiByAcct.get(x+1).getBankName() + "" + transactionsForCurrMultiByAcct.get(x+1).getAccount()
                                    ).updateColumnValue("hops", "FL_ADJ");
                                    accountUpdateBuilder.update();
                                } else if (transactionsForCurrMultiByAcct.get(x+1).getAccount().isEmpty()) {
                                    accountUpdateBuilder.where().eq("bank_name", transactionsForCurrMultiByAcct.get(x+1).getBankName()).and().eq("account", transactionsForCurrMultiByAcct.get(x+1).getAccount());
                                    accountUpdateBuilder.updateColumnValue("parent_account", transactionsForCurrMultiByAcct.get(x).getBankName() + "" + transactionsForCurrMultiByAcct.get(x).getAccount()
                                    ).updateColumnValue("hops", "FL_ADJ");
                                    accountUpdateBuilder.update();
                                } else {
                                    accountUpdateBuilder.where().eq("bank_name", transactionsForCurrMultiByAcct.get(x).getBankName()).and().eq("account", transactionsForCurrMultiByAcct.get(x).getAccount());
                                    accountUpdateBuilder.updateColumnValue("parent_account", transactionsForCurrMultiByAcct.get(x+1).getBankName() + "" + transactionsForCurrMultiByAcct.get(x+1).getAccount()
                                    ).updateColumnValue("hops", "FL_ADJ");
                                    accountUpdateBuilder.update();
                                }
                            }
                        }
                    }
                }
            }
            
            // Clear the list before next usage
            accountBuilder.reset();
            multiByAcctList.clear();
            
            // After reset this returns every account, including those just linked above.
            List<Accounts> accountsList = accountBuilder.query();
            // update account balance from respective modules activities
            Where<Transfers, Integer> where = transfersBuilder.where();
            String wBal = "";
            for (Accounts accounts : accountsList) {
                transactionBuilder.reset();
                // Newest transaction with a known balance first. queryForFirst then gives the
                // latest balance.
                transactionBuilder.where().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount()).and().ne("walletbalance", -999.0f);
                transactionBuilder.orderBy("time_in_millis", false);
                float walletBalance;
                long dateMillis;
                if (transactionBuilder.countOf() > 0) {
                    Transaction transaction = transactionBuilder.queryForFirst();
                    dateMillis = transaction.getTimeInMillis();
                    walletBalance = transaction.getWalletBalance();
                } else {
                    // With no known transaction balance, the time starts at 0, so any dated
                    // transfer or cash inflow below replaces these values.
                    walletBalance = -999;
                    dateMillis = 0;
                }
                // update balance from transfers
                transfersBuilder.reset();
                where.reset();
                where = transfersBuilder.where();
                where.and(
                        where.eq("account", accounts.getAccount()),
                        where.or(// wallet recharges are matched by their note, other transfers by bank name
                                where.and(where.eq("type", "WALLET RECHARGE"), where.eq("note", accounts.getBankName() + " - WALLET RECHARGE")),
                                where.and(where.ne("type", "WALLET RECHARGE"), where.eq("bank_name", accounts.getBankName()))),
                        where.ne("walletbalance", -999.0f)
                );
                transfersBuilder.orderBy("time_in_millis", false);
                if (transfersBuilder.countOf() > 0) {
                    Transfers transfers = transfersBuilder.queryForFirst();
                    // Strictly newer only, so on equal timestamps the transaction balance beats
                    // the transfer. Cash inflow wins only when it is strictly newest.
                    if(transfers.getTimeInMillis() > dateMillis) {
                        dateMillis = transfers.getTimeInMillis();
                        walletBalance = transfers.getWalletBalance();
                    }
                }

                // update balance from cih
                cihBuilder.reset();
                cihBuilder.where().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount()).and().ne("walletbalance", -999.0f);
                cihBuilder.orderBy("time_in_millis", false);
                if (cihBuilder.countOf() > 0) {
                    CashInFlow cih = cihBuilder.queryForFirst();
                    if(cih.getTimeInMillis() > dateMillis) {
                        dateMillis = cih.getTimeInMillis();
                        walletBalance = cih.getWalletBalance();
                    }
                }

                accountUpdateBuilder.reset();
                // update balance & last update date into accounts table
                if (walletBalance != -999) {
                    accountUpdateBuilder.where().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                    accountUpdateBuilder.updateColumnValue("balance_amount", walletBalance);
                    accountUpdateBuilder.updateColumnValue("last_update_date", dateMillis);
                    accountUpdateBuilder.update();
                }
                
                // dynamically find most frequent currency and assign to accounts table
                long currencyFqTX = 0;
                String currencyTX = "";
                transactionBuilder.reset();
                transactionBuilder.where().ne("currency", "").and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                transactionBuilder.distinct().selectColumns("currency");
                if (transactionBuilder.countOf() > 0) {
                    List<Transaction> txLst = transactionBuilder.query();
                    for (Transaction tx : txLst) {
                        // Reset clears the distinct and selected columns, so the count covers
                        // every row in that currency, not just one distinct value.
                        transactionBuilder.reset();
                        transactionBuilder.where().eq("currency", tx.getCurrency()).and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                        // Strict comparison, so on equal counts the currency seen first is kept.
                        if (currencyFqTX < transactionBuilder.countOf()) {
                            currencyFqTX = transactionBuilder.countOf();
                            currencyTX = tx.getCurrency();
                        }
                    }
                }
                long currencyFqTransfers = 0;
                String currencyTransfers = "";
                transfersBuilder.reset();
                transfersBuilder.where().ne("currency", "").and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                transfersBuilder.distinct().selectColumns("currency");
                if (transfersBuilder.countOf() > 0) {
                    List<Transfers> txLst = transfersBuilder.query();
                    for (Transfers tx : txLst) {
                        transfersBuilder.reset();
                        transfersBuilder.where().eq("currency", tx.getCurrency()).and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                        if (currencyFqTransfers < transfersBuilder.countOf()) {
                            currencyFqTransfers = transfersBuilder.countOf();
                            currencyTransfers = tx.getCurrency();
                        }
                    }
                }
                long currencyFqCIH = 0;
                String currencyCIH = "";
                cihBuilder.reset();
                cihBuilder.where().ne("currency", "").and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                cihBuilder.distinct().selectColumns("currency");
                if (cihBuilder.countOf() > 0) {
                    List<CashInFlow> cihLst = cihBuilder.query();
                    for (CashInFlow cih : cihLst) {
                        cihBuilder.reset();
                        cihBuilder.where().eq("currency", cih.getCurrency()).and().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                        if (currencyFqCIH < cihBuilder.countOf()) {
                            currencyFqCIH = cihBuilder.countOf();
                            currencyCIH = cih.getCurrency();
                        }
                    }
                }
                String currencyFtTemp = "";
                // When all three sources agree, that currency wins, even when all are empty.
                // Otherwise the highest count wins and ties go to transfers. For example, TX 5,
                // transfers 5, CIH 3 gives transfers, and CIH 5, TX 5, transfers 2 gives TX.
                if (currencyTX.equalsIgnoreCase(currencyTransfers) && currencyTransfers.equalsIgnoreCase(currencyCIH)) {
                    currencyFtTemp = currencyCIH;
                } else {
                    if (currencyFqCIH > currencyFqTX) {
                        if (currencyFqCIH > currencyFqTransfers) {
                            currencyFtTemp = currencyCIH;
                        } else {
                            currencyFtTemp = currencyTransfers;
                        }
                    } else {
                        if (currencyFqTX > currencyFqTransfers) {
                            currencyFtTemp = currencyTX;
                        } else {
                            currencyFtTemp = currencyTransfers;
                        }
                    }
                }
                accountUpdateBuilder.reset();
                accountUpdateBuilder.where().eq("bank_name", accounts.getBankName()).and().eq("account", accounts.getAccount());
                // Written on every pass, so an account with no currency in any source ends up with
                // an empty currency.
                accountUpdateBuilder.updateColumnValue("currency", currencyFtTemp);
                accountUpdateBuilder.update();

                wBal = wBal + "bank: " + accounts.getBankName() + ", account: " + accounts.getAccount() + ", balance: " + walletBalance + ", time: " + dateMillis + ", curr: " + currencyFtTemp + "\n";
            }

            accountBuilder.reset();
            accountsList.clear();
            // Accounts linked to a parent, either from the pairing above or from earlier runs.
            List<Accounts> updatedAccountsLst = accountBuilder.where().ne("parent_account", "").query();
            if (updatedAccountsLst != null) {
                for (Accounts accounts : updatedAccountsLst) {
                    accountBuilder.reset();
                    accountBuilder.where()
                            .eq("bank_name", accounts.getBankName()).and()
                            .eq("account", accounts.getParentAccount().replace(accounts.getBankName(), "")).and()
                            .eq("account_type", accounts.getAccountType());
                    Accounts parentAcc = accountBuilder.queryForFirst();
                    // A child's balance is copied up only when it is newer than the parent's. An
                    // older child leaves the parent as it is.
                    if (parentAcc != null && accounts.getLastUpdateDate() > parentAcc.getLastUpdateDate()) {
                        accountUpdateBuilder.reset();
                        accountUpdateBuilder.where()
                                .eq("bank_name", parentAcc.getBankName()).and()
                                .eq("account", parentAcc.getAccount()).and()
                                .eq("account_type", accounts.getAccountType());
                        accountUpdateBuilder.updateColumnValue("balance_amount", accounts.getBalanceAmount());
                        accountUpdateBuilder.updateColumnValue("last_update_date", accounts.getLastUpdateDate());
                        accountUpdateBuilder.update();
                    }
                }
            }

            accountBuilder.reset();

            if (updatedAccountsLst != null)
                updatedAccountsLst.clear();
            // Between is inclusive, so balances from -2 to 2 are left out, along with unknown
            // (-999) balances and rows without a bank name.
            List<Accounts> linkedUnknownAccountsLst = accountBuilder.where().ne("bank_name", "").and()
                .ne("balance_amount", -999.0f).and()
                .not().between("balance_amount", -2, 2) // exclude balances close to zero
                    .query();

            if (linkedUnknownAccountsLst != null) {
                for (Accounts accounts : linkedUnknownAccountsLst) {
                    // Unlinked accounts pass "###" in place of a parent account number. Linked
                    // ones pass the parent with the bank name removed.
                    if (accounts.getParentAccount().isEmpty()) {
                        updateSimilarAcntsBasedOnBalance(this, accounts.getBalanceAmount(), accounts.getBankName(), accounts.getAccount(), "###", accounts.getAccountType());
                    } else {
                        updateSimilarAcntsBasedOnBalance(this, accounts.getBalanceAmount(), accounts.getBankName(), accounts.getAccount(), accounts.getParentAccount().replace(accounts.getBankName(), ""), accounts.getAccountType());
                    }
                }
            }

            updateAccountMappingForEndsWith(this, "");
        } catch (Exception e) {
            // Any failure stops every remaining step and is only printed.
            e.printStackTrace();
        }
        // The flag is set even when the try block stopped early on an exception.
        DataHolder.getInstance().getPreferences(context).edit().putBoolean("accountsAdded", true).apply();
    }

    /**
     * Links accounts of one bank and account type by balance continuity. The newest transaction,
     * transfer and cash inflow of each account are placed on one timeline. Banks with any manual
     * account are left untouched.
     */
    public void updateAccountMapping(String bankName, String accountType){
        QueryBuilder<Transaction, Integer> transactionBuilder = a_2.d(this);
        QueryBuilder<Transfers, Integer> transfersBuilder = a_2.A(this);
        QueryBuilder<CashInFlow, Integer> cihBuilder = a_2.C(this);
        QueryBuilder<Accounts, Integer> accountBuilder = getDatabaseHelper().getAccountsDao().queryBuilder();
        getDatabaseHelper().getAccountsDao().updateBuilder();

        try {
            // manually added accounts of this bank are left untouched
            accountBuilder.where().eq("bank_name", bankName).and().eq("isManual", true);
            // A single manual account for the bank skips all linking, including the ends-with
            // mapping.
            if(accountBuilder.countOf() <= 0){
                accountBuilder.reset();
                accountBuilder.where().eq("bank_name", bankName).and().eq("account_type", accountType);
                // One row per distinct bank and account pair.
                accountBuilder.distinct().selectColumns("bank_name").distinct().selectColumns("account");
                List<Accounts> multiByAcctList = accountBuilder.query();
                List<Transaction> transactionsLst = new ArrayList<>();
                for(Accounts acct: multiByAcctList){
                    transactionBuilder.where().eq("bank_name", acct.getBankName()).and().eq("account", acct.getAccount());
                    transactionBuilder.orderBy("time_in_millis", false);

                    if(transactionBuilder.countOf() > 0)
                        transactionsLst.add(transactionBuilder.queryForFirst());
                    // update balance from transfers

                    transfersBuilder.reset();
                    Where<Transfers, Integer> where = transfersBuilder.where();
                    where.and(
                            where.eq("account", acct.getAccount()),
                            where.or(// wallet recharges are matched by their note, other transfers by bank name
                                    where.and(where.eq("type", "WALLET RECHARGE"), where.eq("note", acct.getBankName() + " - WALLET RECHARGE")),
                                    where.and(where.ne("type", "WALLET RECHARGE"), where.eq("bank_name", acct.getBankName())))
                    );
                    transfersBuilder.orderBy("time_in_millis", false);

                    // Transfers and cash inflows are converted to Transaction so all three sources
                    // can be sorted and compared as one list.
                    if(transfersBuilder.countOf() > 0)
                        transactionsLst.add(Utils.convertTransferToExpense(transfersBuilder.queryForFirst(), ""));

                    // update balance from cih
                    cihBuilder.where().eq("bank_name", acct.getBankName()).and().eq("account", acct.getAccount());
                    cihBuilder.orderBy("time_in_millis", false);
                    if(cihBuilder.countOf() > 0)
                        transactionsLst.add(Utils.convertCIHToTransaction(this, cihBuilder.queryForFirst().getId()));
                }

                // Sorted oldest first so adjacent entries are consecutive in time. Long.compare
                // avoids the overflow that subtracting times could cause.
                Collections.sort(transactionsLst, new Comparator<Transaction>() {
                    @Override
                    public int compare(final Transaction object1, final Transaction object2) {
                        return Long.compare(object1.getTimeInMillis(), object2.getTimeInMillis());
                    }
                });

                for (int x = 0; x < transactionsLst.size() - 1; x++) {
                    // These queries don't filter out -999 balances, so unknown balances are
                    // rejected here instead.
                    if (!transactionsLst.get(x).getAccount().equalsIgnoreCase(transactionsLst.get(x + 1).getAccount()) &&
                            transactionsLst.get(x).getWalletBalance() != -999 && transactionsLst.get(x + 1).getWalletBalance() != -999 &&
                            // the next balance equals the previous balance minus the next amount
                            (transactionsLst.get(x + 1).getWalletBalance() <=
                                    transactionsLst.get(x).getWalletBalance() - transactionsLst.get(x + 1).getAmount() + 1 /* rounding adj */ &&
                                    transactionsLst.get(x + 1).getWalletBalance() >=
                                            transactionsLst.get(x).getWalletBalance() - transactionsLst.get(x + 1).getAmount() - 1 /* rounding adj */)) {
                        // An earlier record with an empty account is passed before the later one.
                        // Otherwise the order swaps and the currency comes from the earlier
                        // record.
                        if (transactionsLst.get(x).getAccount().isEmpty()) {
                            linkChildParentAccounts(context, transactionsLst.get(x).getBankName(),
                                    transactionsLst.get(x).getAccount(),
                                    transactionsLst.get(x + 1).getAccount(),
                                    transactionsLst.get(x + 1).getCurrency(), 1, accountType, "NEW_ADJ");
                        } else {
                            linkChildParentAccounts(context, transactionsLst.get(x).getBankName(),
                                    transactionsLst.get(x + 1).getAccount(),
                                    transactionsLst.get(x).getAccount(),
                                    transactionsLst.get(x).getCurrency(), 1, accountType, "NEW_ADJ");
                        }
                    }
                }

                updateAccountMappingForEndsWith(this, bankName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
