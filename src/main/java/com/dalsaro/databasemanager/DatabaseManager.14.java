package com.dalsaro.databasemanager;
import android.content.Context;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.util.KhataManager;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {
    private Context context;

    public void insertWalletExpenseSP1(DatabaseManager dbManager, Context context, float amount, String merchant, long timeMs, String bankName, String details, int source, String type, long matchingTimeForRepeatedTrxn, boolean isCancelled, String accntLastBit, String cur, String day, int month, int year, String trxnType, String smsSender, String smsString, float balance, int mappedTrxnId, String category, boolean skipTalk, String trxnId, String bankAccount, String skipTalkName, float amount_cn) {
        QueryBuilder walletExpenseSP1QB = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where walletExpenseSP1Where = walletExpenseSP1QB.where();

        UpdateBuilder transactionUpdtQb = getDatabaseHelper().getTransactionDao().updateBuilder();
        Where transactionUpdateWhere = transactionUpdtQb.where();
        try {
            // merchant name that was replaced by a standard name, if any
            String ogMerchantName = "";

            long beginTs = (timeMs - (10 * 60 * 1000));  // 10 mins behind the timestamp
            long endTs = (timeMs + (1 * 60 * 1000)); // 1 mins ahead the timestamp

            String uniqueMerchName;
            if(!merchant.isEmpty()) {
                if(!skipTalkName.isEmpty()) {
                    uniqueMerchName = merchant+" "+skipTalkName;
                }else{
                    uniqueMerchName = merchant;
                }

            }else{
                if(skipTalkName.isEmpty()) {
                    uniqueMerchName = "Merchant";
                }else{
                    uniqueMerchName = skipTalkName;
                }
            }

            if(!isCancelled) {
                MerchantMapping mm = dbManager.fetchCategoryFromDB(uniqueMerchName, amount);
                if (mm != null) {
                    if (!mm.isUserDefinedCategory()) {
                        if (category.equalsIgnoreCase("Misc"))
                            category = mm.getCategoryName();
                    } else {
                        category = mm.getCategoryName();
                    }
                    if (mm.getStandardName() != null && !mm.getStandardName().isEmpty()) {
                        ogMerchantName = uniqueMerchName;
                        uniqueMerchName = mm.getStandardName();
                    }
                }
            }

            if(category.equalsIgnoreCase("Misc") && Utils.isNumber(uniqueMerchName)){
                category = "Bills";
            }
            String accountFromText = Utils.getAccountFromtext(uniqueMerchName);

            Where type1 = walletExpenseSP1Where.eq("type", "EXPENSE");
            Where amount1 = walletExpenseSP1Where.between("amount", amount - 1, amount + 1);
            Where walletRechargeCond1a = walletExpenseSP1Where.between("time_in_millis", beginTs, endTs);
            Where walletRechargeCond1b = walletExpenseSP1Where.between("time_in_millis", timeMs - (15*60*1000), endTs);
            Where walletRechargeCond1c = walletExpenseSP1Where.like("note", "%"+bankName+"%");
            Where andCondition1 = walletExpenseSP1Where.and(walletRechargeCond1b, walletRechargeCond1c);
            Where orCondition1 = walletExpenseSP1Where.or(walletRechargeCond1a, andCondition1);
            walletExpenseSP1Where.and(type1, amount1, orCondition1);
            if (walletExpenseSP1QB.countOf() > 0) {
                walletExpenseSP1QB.orderBy("time_in_millis", false);
                Transaction walletExpenseSP1 = (Transaction) walletExpenseSP1QB.queryForFirst();

                if (category.equalsIgnoreCase("Misc") || walletExpenseSP1.isUserDefinedMapping()) {
                    category = walletExpenseSP1.getCategory();
                }
                String moreMerchDet = walletExpenseSP1.getMerchantDetails() + ", " + walletExpenseSP1.getNote() + ", " + details;
                String hops = "SP1-EX-TRID:" + walletExpenseSP1.getId() + ", " + walletExpenseSP1.getHops();
                if (!ogMerchantName.isEmpty())
                    hops += ", STD-UPD:" + ogMerchantName;

                Transaction newTrxn = dbManager.createTransactionEntry(uniqueMerchName, accntLastBit, bankName, bankAccount, category, walletExpenseSP1.getTimeInMillis(), walletExpenseSP1.getCurrency(), matchingTimeForRepeatedTrxn, walletExpenseSP1.getDay(), amount,
                        walletExpenseSP1.getMonth(), walletExpenseSP1.getYear(), source, "WALLET EXPENSE", moreMerchDet + ", " + walletExpenseSP1.getNote(),
                        walletExpenseSP1.getCity(), trxnId, smsSender, smsString, balance, walletExpenseSP1.getCurrencyNeutralAmount(),
                        isCancelled, mappedTrxnId, skipTalk);
                newTrxn.setLatitude(walletExpenseSP1.getLatitude());
                newTrxn.setLongitude(walletExpenseSP1.getLongitude());
                newTrxn.setHops(hops);
                if (!walletExpenseSP1.isCancelled()) {
                    Utils.updateWalletRechargeDetails(context, dbManager, walletExpenseSP1.getTimeInMillis() - 1, 0, bankName, amount, cur, "", 987654322, "", isCancelled, amount,walletExpenseSP1.getId(),"",-1,bankAccount);
                    if (walletExpenseSP1.getMappedTrxnID() != -1) {
                        newTrxn.setMappedTransactionId(walletExpenseSP1.getMappedTrxnID());
                    }
                    insertDataIntoTransactionTable(newTrxn);
                    if (walletExpenseSP1.getMappedTrxnID() != -1) {
                        transactionUpdtQb.where().eq("id", walletExpenseSP1.getMappedTrxnID());
                        transactionUpdtQb.updateColumnValue("mapped_trxn_id", newTrxn.getId());
                        transactionUpdtQb.update();
                        transactionUpdtQb.reset();
                    }
                    if (!isCancelled) {
                        updateBillPaidForMerchantName(dbManager, uniqueMerchName + " " + details, amount, cur, accountFromText, source, uniqueMerchName + " " + details, timeMs, newTrxn.getId(), false, source, trxnType);
                    }
                }
            } else {
                walletExpenseSP1QB.reset();
                walletExpenseSP1Where.reset();

                walletExpenseSP1Where = walletExpenseSP1QB.where();
                long beginTime = (timeMs - (70 * 1000));  // 70 sec behind the timestamp
                long endTime = (timeMs + (1 * 60 * 1000)); // 1 mins ahead the timestamp
                Where type3 = walletExpenseSP1Where.eq("type", "EXPENSE");
                Where amount3 = walletExpenseSP1Where.lt("amount", amount);
                Where walletRechargeCond3b = walletExpenseSP1Where.between("time_in_millis", beginTime, endTime);
                Where notcancelledCond3c = walletExpenseSP1Where.eq("is_cancelled", false);
                walletExpenseSP1Where.and(type3, amount3, walletRechargeCond3b, notcancelledCond3c);
                if (walletExpenseSP1QB.countOf() > 0 && (balance == -999 || (balance >= -1f && balance <= 1f)|| type.equalsIgnoreCase("WALLET EXPENSE ACK"))) {
                    String partialUpdateHops = "";
                    walletExpenseSP1QB.orderBy("time_in_millis", true);
                    Transaction walletExpenseSP1 = (Transaction) walletExpenseSP1QB.queryForFirst();
                    String moreMerchDet = walletExpenseSP1.getMerchantDetails() + ", " + walletExpenseSP1.getNote() + ", " + details;
                    String hops = "SP1-PEX-TRID:" + walletExpenseSP1.getId() + ", " + walletExpenseSP1.getHops();
                    if (!ogMerchantName.isEmpty())
                        hops += ", STD-UPD:" + ogMerchantName;

                    String orgCat;
                    if (!category.equalsIgnoreCase("Misc") && !walletExpenseSP1.isUserDefinedMapping()) {
                        orgCat = category;
                    } else {
                        orgCat = walletExpenseSP1.getCategory();
                    }
                    float newAmt = walletExpenseSP1.getAmount();
                    Utils.updateWalletRechargeDetails(context, dbManager, walletExpenseSP1.getTimeInMillis() - 1, 0, bankName, newAmt, cur, "", 987654322, "", isCancelled, amount,walletExpenseSP1.getId(),"",mappedTrxnId,bankAccount);

                    walletExpenseSP1QB.reset();
                    walletExpenseSP1Where.reset();
                    walletExpenseSP1Where = walletExpenseSP1QB.where();
                    // look for an earlier wallet expense covering the remaining amount
                    Where type4 = walletExpenseSP1Where.eq("type", "WALLET EXPENSE");
                    Where partialTrxnAmount4 = walletExpenseSP1Where.between("amount", (amount - newAmt - 1), (amount - newAmt + 1));
                    Where walletRechargeCond4b = walletExpenseSP1Where.between("time_in_millis", beginTime, endTime);
                    Where bankName1 = walletExpenseSP1Where.eq("bank_name", bankName);
                    Where notcancelledCond4c = walletExpenseSP1Where.eq("is_cancelled", false);
                    walletExpenseSP1Where.and(type4, partialTrxnAmount4, walletRechargeCond4b, bankName1, notcancelledCond4c);
                    Transaction newTrxn;
                    boolean updatedExisting;
                    if (walletExpenseSP1QB.countOf() > 0) {
                        walletExpenseSP1QB.orderBy("time_in_millis", false);
                        Transaction oldTxnTobeUpdate = (Transaction) walletExpenseSP1QB.queryForFirst();
                        String oldNote = oldTxnTobeUpdate.getNote();
                        String ogMerchantDetails = oldTxnTobeUpdate.getMerchantDetails();
                        partialUpdateHops = "PartialSP1" + ", " + oldTxnTobeUpdate.getHops();
                        transactionUpdtQb.reset();
                        transactionUpdateWhere.reset();
                        transactionUpdateWhere = transactionUpdtQb.where();
                        if (!ogMerchantName.isEmpty())
                            partialUpdateHops += ", STD-UPD:" + ogMerchantName;
                        transactionUpdateWhere.eq("id", oldTxnTobeUpdate.getId());
                        transactionUpdtQb.updateColumnValue("amount", amount).updateColumnValue("cn_amount", amount_cn)
                                .updateColumnValue("note", uniqueMerchName).updateColumnValue("is_sent_to_server", false)
                                .updateColumnValue("hops", partialUpdateHops);

                        if (!ogMerchantDetails.contains(oldNote))
                            transactionUpdtQb.updateColumnValue("merchant_details", details + ", " + oldNote + ", " + ogMerchantDetails);
                        else
                            transactionUpdtQb.updateColumnValue("merchant_details", details + ", " + ogMerchantDetails);
                        if (walletExpenseSP1.getMappedTrxnID() != -1)
                            transactionUpdtQb.updateColumnValue("mapped_trxn_id", walletExpenseSP1.getMappedTrxnID());
                        if(!trxnId.isEmpty())
                            transactionUpdtQb.updateColumnValue("trxn_id", trxnId);
                        transactionUpdtQb.update();
                        if(!skipTalk && !isCancelled && Utils.isInstaAlertEnabled(context)) {
                            MyNotifications myNotif = new MyNotifications();
                            String notifTitle = Utils.formatInstantNotificationTitle(context,
                                    oldTxnTobeUpdate.getCurrency(), oldTxnTobeUpdate.getAmount(),
                                    uniqueMerchName);
                            String secTitle = Utils.formatDisplayAccount(oldTxnTobeUpdate.getBankName(), oldTxnTobeUpdate.getAccount());
                            myNotif.sendTransactionNotification(notifTitle, secTitle, oldTxnTobeUpdate.getId(), category, "EXPENSE", oldTxnTobeUpdate.getSmsTimeStamp(), true, context);
                        }
                        if(walletExpenseSP1.getMappedTrxnID() != -1){
                            transactionUpdtQb.reset();
                            transactionUpdtQb.where().eq("id", walletExpenseSP1.getMappedTrxnID());
                            transactionUpdtQb.updateColumnValue("mapped_trxn_id", oldTxnTobeUpdate.getId());
                            transactionUpdtQb.update();
                            transactionUpdtQb.reset();
                        }
                        newTrxn = oldTxnTobeUpdate;
                        updatedExisting = true;
                    } else {
                        // no matching partial entry: create a new wallet expense
                        newTrxn = dbManager.createTransactionEntry(uniqueMerchName, accntLastBit, bankName, bankAccount, orgCat, walletExpenseSP1.getTimeInMillis(), walletExpenseSP1.getCurrency(), matchingTimeForRepeatedTrxn, walletExpenseSP1.getDay(), amount,
                                walletExpenseSP1.getMonth(), walletExpenseSP1.getYear(), source, "WALLET EXPENSE", moreMerchDet + ", " + walletExpenseSP1.getNote(),
                                walletExpenseSP1.getCity(), trxnId, smsSender, smsString, balance, amount_cn,
                                isCancelled, -1, skipTalk);
                        partialUpdateHops = "PartialCE" + ", " + hops;
                        if (dbManager.isTransactionExistInTable(context, walletExpenseSP1.getTimeInMillis(), amount, walletExpenseSP1.getCurrency(), uniqueMerchName, bankName, "", moreMerchDet, "WALLET EXPENSE", trxnId, source, newTrxn, balance, isCancelled)) {
                            return;
                        }
                        updatedExisting = false;
                    }
                    if (!updatedExisting) {
                        newTrxn.setLatitude(walletExpenseSP1.getLatitude());
                        newTrxn.setLongitude(walletExpenseSP1.getLongitude());
                        if (!ogMerchantName.isEmpty())
                            partialUpdateHops += ", STD-UPD:" + ogMerchantName;
                        newTrxn.setHops(partialUpdateHops);
                        insertDataIntoTransactionTable(newTrxn);
                    }
                    if (!isCancelled) {
                        updateBillPaidForMerchantName(dbManager, uniqueMerchName + " " + details, amount, cur, accountFromText, source, uniqueMerchName + " " + details, timeMs, newTrxn.getId(), false, source, trxnType);
                        if (!skipTalk && Utils.isInstaAlertEnabled(context)) {
                            MyNotifications myNotif = new MyNotifications();
                            String notifTitle = Utils.formatInstantNotificationTitle(context,
                                    newTrxn.getCurrency(), newTrxn.getAmount(), uniqueMerchName);
                            String secTitle = Utils.formatDisplayAccount(newTrxn.getBankName(), newTrxn.getAccount());
                            myNotif.sendTransactionNotification(notifTitle, secTitle, newTrxn.getId(), orgCat, "EXPENSE", newTrxn.getSmsTimeStamp(), false, context);
                        }
                    }
                } else {
                    Transaction newTrxn = dbManager.createTransactionEntry(uniqueMerchName, accntLastBit, bankName, bankAccount,category, timeMs, cur, matchingTimeForRepeatedTrxn, day, amount,
                            month, year, source, "WALLET EXPENSE", details,
                            "", trxnId, smsSender, smsString, balance, amount_cn,
                            isCancelled, mappedTrxnId, skipTalk);
                    if (dbManager.isTransactionExistInTable(context, timeMs, amount, cur, uniqueMerchName, bankName, bankAccount, details, "WALLET EXPENSE", trxnId, source, newTrxn, balance, isCancelled)) {
                        return;
                    }
                    if (isCancelled) {
                        try {
                            QueryBuilder<Transfers, Integer> capple = getDatabaseHelper().getTransfersDao().queryBuilder();
                            Where capplewhere = capple.where();
                            Where amt1 = capplewhere.between("amount", (amount - 1), (amount + 1));
                            Where timeCond = capplewhere.between("time_in_millis", (timeMs - (60 * 1000)), (timeMs + (1 * 60 * 1000)));
                            Where andCond1 = capplewhere.and(amt1, timeCond);
                            Where amt2 = capplewhere.le("amount", amount);
                            Where timeCond2 = capplewhere.between("time_in_millis", (timeMs - (10 * 1000)), (timeMs + (10 * 1000)));
                            Where andCond2 = capplewhere.and(amt2, timeCond2);
                            Where orCond = capplewhere.or(andCond1, andCond2);
                            Where typeCond = capplewhere.eq("type", "TRANSFER");
                            Where createdByUserCond = capplewhere.eq("is_created_by_user", false);
                            capplewhere.and(orCond, typeCond, createdByUserCond);
                            if (capple.countOf() > 0) {
                                int transferId = capple.queryForFirst().getId();
                                KhataManager.recalculateKhataAccountBalance(context, transferId);
                                getDatabaseHelper().getTransfersDao().deleteById(transferId);
                                Utils.sendDeletedDataToWeb(context, transferId, "TRANSFER");
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    insertDataIntoTransactionTable(newTrxn);
                    if (!isCancelled) {
                        if(Utils.isInstaAlertEnabled(context) && !skipTalk) {
                            MyNotifications myNotif = new MyNotifications();
                            String notifTitle = Utils.formatInstantNotificationTitle(context,
                                    newTrxn.getCurrency(), newTrxn.getAmount(), newTrxn.getNote());
                            String secTitle = Utils.formatDisplayAccount(newTrxn.getBankName(), newTrxn.getAccount());
                            myNotif.sendTransactionNotification(notifTitle, secTitle, newTrxn.getId(), newTrxn.getCategory(), "EXPENSE", newTrxn.getSmsTimeStamp(), false, context);
                        }
                        updateBillPaidForMerchantName(dbManager, uniqueMerchName + " " + details, amount, cur, accountFromText, source, uniqueMerchName + " " + details, timeMs, newTrxn.getId(), false, source, trxnType);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                flags.sendDBExceptionFlag(new StringBuilder("EXCEPTION 87: ").append(e.getMessage()).toString());
            }
        }
    }

    public boolean isAccountExistInAccountTable(String bankName, String account) {
        QueryBuilder<Accounts, Integer> qb = getDatabaseHelper().getAccountsDao().queryBuilder();
        // get the WHERE object to build our query
        Where<Accounts, Integer> where = qb.where();
        try {
            if (bankName.equalsIgnoreCase("Cash") || bankName.equalsIgnoreCase("Coupon")) {
                return true;
            } else {
                where.and(
                        where.eq("bank_name", bankName),
                        where.eq("account", account)
                );
                List<Accounts> values = qb.query();
                if (values.size() > 0) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                flags.sendDBExceptionFlag(new StringBuilder("EXCEPTION 110: ").append(e.getMessage()).toString());
            }
        }
        return false;
    }

    public boolean isBillAckEntryExisting(String bankName, String last4, String t_cur, float t_amt, int source, long timeMs, float amount_cn, String billerName){
        QueryBuilder billQb = getDatabaseHelper().getTransactionDao().queryBuilder();
        Where billWhere = billQb.where();
        try {
            if (isTransferINExisting(t_amt, source, timeMs, amount_cn, bankName, "")) {
                return true;
            }
            if(billerName.equalsIgnoreCase("Credit Card") && t_cur.equalsIgnoreCase("INR") && t_amt > 200) {
                Where accountCond = billWhere.eq("bank_name", bankName);
                Where accountNumberCond = billWhere.like("account", "%" + last4);
                Where typeCond = billWhere.eq("type", "PAYMENT RECEIPT");
                Where amountCond = billWhere.between("amount", (t_amt - 0.05), (t_amt + 0.05));
                Where timeCond = billWhere.between("time_in_millis", (timeMs - (2 * 24 * 60 * 60 * 1000)), (timeMs + (2 * 24 * 60 * 60 * 1000)));
                Where cancelledCond = billWhere.eq("is_cancelled", false);
                billWhere.and(accountCond, accountNumberCond, typeCond, amountCond, timeCond, cancelledCond);
                if (billQb.countOf() > 0) {
                    return true;
                }
            }
        }catch (Exception ignored){
            ignored.printStackTrace();
        }
        return false;
    }

    public boolean isBillExistInTable(DatabaseManager dbManager, String billerName, long due_time_mills, float amount_due, String bill_type, String last4, boolean isNeglectbillerName) {
        //check if the bill is already in DB
        QueryBuilder transactionQb = dbManager.getDatabaseHelper().getBillDao().queryBuilder();
        Where transactionWhere = transactionQb.where();
        float amtMinus1 = amount_due - 1;
        float amtPlus1 = amount_due + 1;
        try {
            Where billCond1a = transactionWhere.between("amount_due", amtMinus1, amtPlus1);
            Where billCond1b = transactionWhere.ne("type", bill_type);
            Where billCond1c = transactionWhere.between("bill_due_time_in_millis",
                    due_time_mills- (24*60*60*1000)-1,
                    due_time_mills+ (24*60*60*1000)+1);
            Where itemCond1 = transactionWhere.and(billCond1a, billCond1b, billCond1c);
            Where billCond2a = transactionWhere.between("amount_due", amtMinus1, amtPlus1);
            Where billCond2b = transactionWhere.eq("biller_name", billerName);
            Where billCond2d = transactionWhere.between("bill_due_time_in_millis",
                    due_time_mills-(720*60*1000),
                    due_time_mills+(720*60*1000));
            Where cond2 = transactionWhere.ne("account_type", "SIP");
            Where cond3 = transactionWhere.eq("Account", last4);
            Where itemCond2 = transactionWhere.or(cond2, cond3);
            Where itemCond3 = transactionWhere.and(billCond2a, billCond2b, billCond2d, itemCond2);
            transactionWhere.or(itemCond1, itemCond3);
            if (transactionQb.countOf() == 0 && bill_type.equalsIgnoreCase("BANK BILL")) {
                transactionQb.reset();
                transactionWhere.reset();
                transactionWhere = transactionQb.where();
                Where billCond1 = transactionWhere.between("amount_due", amtMinus1, amtPlus1);
                Where billCond3 = transactionWhere.eq("type", "BANK BILL");
                Where billCond4 = transactionWhere.eq("bill_due_time_in_millis", due_time_mills);
                transactionWhere.and(billCond1, billCond3, billCond4);
            }
            if (transactionQb.countOf() == 0 && isNeglectbillerName) {
                transactionQb.reset();
                transactionWhere.reset();
                transactionWhere = transactionQb.where();
                Where billCond1 = transactionWhere.between("amount_due", amtMinus1, amtPlus1);
                Where billCond2 = transactionWhere.eq("Account", last4);
                Where billCond3 = transactionWhere.between("bill_due_time_in_millis",
                        due_time_mills - (24 * 60 * 60 * 1000) - 1,
                        due_time_mills + (24 * 60 * 60 * 1000) + 1);
                transactionWhere.and(billCond1, billCond2, billCond3);
            }
            transactionQb.orderBy("bill_generate_time_in_millis", false);
            if (transactionQb.countOf() > 0) {
                Bills oldBill = ((Bills) transactionQb.queryForFirst());
                if (!last4.isEmpty() && oldBill.getAccount().toUpperCase().contains(oldBill.getAccountType().toUpperCase())) {
                    UpdateBuilder billQb = dbManager.getDatabaseHelper().getBillDao().updateBuilder();
                    if (!oldBill.getType().equalsIgnoreCase(bill_type)) {
                        billQb.where().eq("Account", oldBill.getAccount()).and().eq("type", oldBill.getType());
                    } else {
                        billQb.where().eq("Account", oldBill.getAccount()).and().eq("biller_name", billerName);
                    }
                    billQb.updateColumnValue("Account", last4).updateColumnValue("is_sent_to_server", false).updateColumnValue("hops", "DPL-ACT-UPDT:" + bill_type + ", " + oldBill.getHops());
                    billQb.update();
                }
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if (context != null) {
                UpdateServerFlags flags = new UpdateServerFlags(context, null);
                flags.sendDBExceptionFlag(new StringBuilder("EXCEPTION 155: ").append(e.getMessage()).toString());
            }
        }
        return false;
    }

    public boolean isBusinessAccount(String bankName, String acctNumber) {
        try{
            Accounts acct = null;
            QueryBuilder<Accounts, Integer> qb = getDatabaseHelper().getAccountsDao().queryBuilder();
            // get the WHERE object to build our query
            Where<Accounts, Integer> where = qb.where();
            where.eq("bank_name", bankName).and().eq("account", acctNumber);
            if (qb.countOf() == 1) {
                acct = qb.queryForFirst();
                return acct.getIsBusiness();
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
        return false;
    }
}
