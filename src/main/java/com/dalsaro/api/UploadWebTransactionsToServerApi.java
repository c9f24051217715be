/*
 * Builds one JSON upload from local expense, cash-in-flow, transfer and bill rows not yet flagged
 * as sent, plus accounts, categories and some user settings, and posts it with ApiRequest.
 * prepareApiRequest checks the web-app setting and the first-launch flag, builds the payload with
 * fetchAllTransactionsFromDB, then checks connectivity and consent before sending. The class is
 * its own TaskCompleteListener, so the server reply comes back through onTaskComplete. That method
 * reads four id arrays and passes each to the matching update method, which sets is_sent_to_server
 * on those rows. Rows marked this way drop out of the next upload, because the four row queries
 * select only unsent rows.
 */
package com.dalsaro.api;

import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.interfaces.TaskCompleteListener;
import com.dalsaro.util.Utils;
import com.dalsaro.volley.ApiRequest;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps the Context and first-launch flag it was built with, and it receives the
 * network callbacks for the request it starts.
 */
public class UploadWebTransactionsToServerApi implements TaskCompleteListener {
    /**
     * Used for every database, preference and connectivity lookup, and passed to ApiRequest.
     */
    private Context context;
    /**
     * Nothing in this class assigns it, so it stays null unless set elsewhere. Every use is
     * null-checked, so a missing listener only means no notification.
     */
    private ResponseListener responseListener;
    /**
     * When true, prepareApiRequest returns at once and nothing is built or sent. The same value is
     * also put into the payload as "FL".
     */
    private boolean isFirstLaunch;

    public UploadWebTransactionsToServerApi(Context context, boolean isFirstLaunch) {
        this.context = context;
        this.isFirstLaunch = isFirstLaunch;
    }

    /**
     * Entry point for one upload. Nothing happens unless the web app is enabled and this is not
     * the first launch.
     */
    public void prepareApiRequest() {
        if(!Utils.isWebAppEnabled(context) || isFirstLaunch){
            return;
        }

        // The payload is built before the connectivity and consent check. A failed check still
        // costs one full database read, but nothing is sent.
        JSONObject js = fetchAllTransactionsFromDB();

        // No connection and no consent lead to the same "Check Internet Connection" error. Consent
        // is read from the "isConsetGiven" preference and defaults to false, so the upload is
        // blocked until that key is set to true.
        if (!Utils.isInternetAvailable(context) || !DataHolder.getInstance().getPreferences(context).getBoolean("isConsetGiven", false)) {
            if (responseListener != null) {
                responseListener.onError("Check Internet Connection");
            }
            return;
        }
        String url = "https://www.finance-app.example/SendWebTransactionData.php";
        // Passing this as the listener sends the reply to onTaskComplete or onErrorResponse below.
        ApiRequest apiRequest = new ApiRequest(this, context);
        apiRequest.makeJsonRequest(url, js);
    }

    /**
     * Handles the server's acknowledgement. Only ids the server returns are marked as sent, so
     * rows it leaves out are uploaded again next time.
     */
    @Override
    public void onTaskComplete(String responses) {

        try {
            JSONObject jsonObject = new JSONObject(responses);
            // optJSONArray returns null for a missing key. The loop guard then adds nothing, and
            // the update method gets an empty list.
            JSONArray exp = jsonObject.optJSONArray("expense");
            // One list is reused for all four arrays and cleared before each refill. This works
            // because each update method finishes with the list before the next clear.
            ArrayList<Integer> intArrayList = new ArrayList<>();
            for(int i=0; exp != null && i<exp.length(); i++){
                intArrayList.add(exp.optInt(i));
            }
            // Ids under "expense" go to the Transaction table, "atmwdl" to CashInFlow, "transfers"
            // to Transfers and "bill" to Bills. These match the typeFlag groups sent in
            // fetchAllTransactionsFromDB.
            updateTransactionTable(intArrayList);

            JSONArray atmwdl = jsonObject.optJSONArray("atmwdl");
            intArrayList.clear();
            for(int i=0; atmwdl != null && i<atmwdl.length(); i++){
                intArrayList.add(atmwdl.optInt(i));
            }
            updateCashInFlowTable(intArrayList);

            JSONArray transfer = jsonObject.optJSONArray("transfers");
            intArrayList.clear();
            for(int i=0; transfer != null && i<transfer.length(); i++){
                intArrayList.add(transfer.optInt(i));
            }
            updateTransferTable(intArrayList);

            JSONArray bill = jsonObject.optJSONArray("bill");
            intArrayList.clear();
            for(int i=0; bill != null && i<bill.length(); i++){
                intArrayList.add(bill.optInt(i));
            }
            updateBillTable(intArrayList);

            // Success is reported only after all four tables are updated. SQL errors inside the
            // update methods are caught and printed there, so they do not stop this call.
            if (responseListener != null) {
                responseListener.onSuccess(4);
            }

        } catch (JSONException e) {
            // A response that is not a JSON object ends up here, before any table is touched. In
            // that case no row is flagged and the listener hears nothing.
            e.printStackTrace();
        }

    }

    /**
     * Transport errors from ApiRequest are passed to the listener without any change.
     */
    @Override
    public void onErrorResponse(String msg) {
        if (responseListener != null) {
            responseListener.onError(msg);
        }

    }

    /**
     * Builds the upload object, with expense, cash, transfer and bill rows in "transactionList"
     * and accounts in "actList". A failure in a single row's JSON is reported and that row is
     * skipped. An SQLException, or a JSONException outside those per-row blocks, stops the build
     * and returns whatever jo holds by then, which may still be empty.
     */
    private JSONObject fetchAllTransactionsFromDB() {
        JSONArray jArray = new JSONArray();
        JSONObject jo = new JSONObject();
        try {
            Transaction transaction;
            QueryBuilder<Transaction, Integer> transactionBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
            // Selects rows not yet sent and not filtered out ("fo"). onTaskComplete flips
            // is_sent_to_server after the server acknowledges, so a row is included in each upload
            // until it is acknowledged.
            transactionBuilder.where().eq("is_sent_to_server", false).and().eq("fo", false);
            // In ORMLite, false means descending, so the newest rows come first in the array.
            transactionBuilder.orderBy("time_in_millis", false);
            Iterator<Transaction> transactionIterator = transactionBuilder.query().iterator();
            while (transactionIterator.hasNext()) {
                transaction = transactionIterator.next();
                // Only rows with an empty peer device are uploaded. The same rule applies to the
                // cash, transfer, bill and account loops below.
                if (transaction.getPeerDevice().isEmpty()) {
                    try {
                        JSONObject jo2 = new JSONObject();
                        // The local primary key is sent as transactionID. The server is expected
                        // to echo it back in the id arrays that the update methods match against
                        // "id".
                        jo2.put("transactionID", transaction.getId());
                        jo2.put("merchantName", transaction.getNote());
                        jo2.put("merchantDetails", transaction.getMerchantDetails());
                        jo2.put("category", transaction.getCategory());
                        jo2.put("number", transaction.getAmount());
                        jo2.put("tNumber", transaction.getCurrencyNeutralAmount());
                        jo2.put("bName", transaction.getBankName());
                        jo2.put("account", transaction.getAccount());
                        jo2.put("city", transaction.getCity());
                        jo2.put("timeInMillies", transaction.getTimeInMillis());
                        jo2.put("smsTimeInMillies", transaction.getSmsTimeStamp());
                        jo2.put("templateId", transaction.getTemplateId());
                        jo2.put("ackTemplateId", transaction.getAckTemplateId());
                        jo2.put("ackTimestamp", transaction.getAckTimestamp());
                        jo2.put("isCreatedByUser", transaction.isCreatedByUser());
                        jo2.put("isUserDefinedMapping", transaction.isUserDefinedMapping());
                        jo2.put("transactionType", transaction.getType());
                        jo2.put("hops", transaction.getHops());
                        jo2.put("typeFlag", "EXPENSE");
                        jo2.put("walletBalance", transaction.getWalletBalance());
                        jo2.put("trxn_id", transaction.getTrxn_id());
                        jo2.put("is_m", transaction.isMovedByUser());
                        jo2.put("is_cn", transaction.isCancelled());
                        jo2.put("currency", transaction.getCurrency());
                        jo2.put("pnr", transaction.getPnr());
                        jo2.put("orderID", transaction.getOrderId());
                        jo2.put("r_time", transaction.getReminderTimeInMillies());
                        jo2.put("mp_id", transaction.getMappedTrxnID());
                        jo2.put("ti", transaction.getTypeinfo());
                        jo2.put("reimb", transaction.getReimbursable());
                        jo2.put("s1", transaction.getSmsId());
                        jo2.put("s2", transaction.getSmsId2());
                        jo2.put("fo", transaction.isFilterOut());
                        jo2.put("pd", transaction.getPeerDevice());
                        jo2.put("cm", transaction.getCustomMonth());
                        jo2.put("cy", transaction.getCustomYear());
                        // "iCnt" is added only when an image path exists. With no image, the key
                        // is absent rather than zero.
                        if (!transaction.getImagePath().isEmpty()) {
                            int imgCount = 0;
                            try {
                                // The path holds several names joined by the literal "$%^".
                                // Pattern.quote is needed because $ and ^ are regex
                                // metacharacters. For example, "a.jpg$%^b.jpg" splits into 2, and
                                // "a.jpg$%^" gives 1, because split drops trailing empty strings.
                                imgCount = transaction.getImagePath().split(Pattern.quote("$%^")).length;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            jo2.put("iCnt", imgCount);
                        }
                        jArray.put(jo2);
                    } catch (JSONException je) {
                        je.printStackTrace();
                        // A per-row JSON failure is reported through UpdateServerFlags and only
                        // that row is skipped. The loop continues with the next row.
                        UpdateServerFlags updateData = new UpdateServerFlags(null, null);
                        updateData.prepareApiRequest("upload expense exception " + je.toString());
                    }
                }
            }

            CashInFlow cashInFlow;
            QueryBuilder<CashInFlow, Integer> cashInFlowBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().queryBuilder();
            cashInFlowBuilder.where().eq("is_sent_to_server", false).and().eq("fo", false);
            cashInFlowBuilder.orderBy("time_in_millis", false);
            Iterator<CashInFlow> cashInFlowsIterator = cashInFlowBuilder.query().iterator();
            while (cashInFlowsIterator.hasNext()) {
                cashInFlow = cashInFlowsIterator.next();
                try {
                    // This loop and the transfer loop catch any Exception around the whole row,
                    // including the peer-device check. The expense and bill loops catch only
                    // JSONException.
                    if (!cashInFlow.getPeerDevice().isEmpty()) {
                        continue;
                    }
                    JSONObject jo2 = new JSONObject();
                    jo2.put("transactionID", cashInFlow.getId());
                    jo2.put("merchantName", cashInFlow.getAtmRef());
                    jo2.put("merchantDetails", cashInFlow.getMoreInfo());
                    // Cash rows have no category of their own, so the constant "CashInFlow" fills
                    // that key.
                    jo2.put("category", "CashInFlow");
                    jo2.put("number", cashInFlow.getAmount());
                    jo2.put("tNumber", cashInFlow.getCurrencyNeutralAmount());
                    jo2.put("bName", cashInFlow.getBankName());
                    jo2.put("account", cashInFlow.getAccount());
                    jo2.put("city", cashInFlow.getCity());
                    jo2.put("timeInMillies", cashInFlow.getTimeInMillis());
                    jo2.put("smsTimeInMillies", cashInFlow.getSmsTimeStamp());
                    jo2.put("templateId", cashInFlow.getTemplateId());
                    // Cash rows have no ack template or user-mapping data, so fixed zero values
                    // fill those keys to keep the same shape as expense rows. isCreatedByUser and
                    // isUserDefinedMapping are sent as the string "0", not as booleans.
                    jo2.put("ackTemplateId", 0);
                    jo2.put("isCreatedByUser", "0");
                    jo2.put("isUserDefinedMapping", "0");
                    jo2.put("transactionType", cashInFlow.getType());
                    jo2.put("hops", cashInFlow.getHops());
                    // The typeFlag tells the server which of the four row kinds each entry in the
                    // shared transactionList is.
                    jo2.put("typeFlag", "Cash");
                    jo2.put("walletBalance", cashInFlow.getWalletBalance());
                    jo2.put("trxn_id", cashInFlow.getTrxn_id());
                    jo2.put("is_cn", cashInFlow.isCancelled());
                    jo2.put("currency", cashInFlow.getCurrency());
                    jo2.put("s1", cashInFlow.getSmsId());
                    jo2.put("s2", cashInFlow.getSmsId2());
                    jo2.put("fo", cashInFlow.isFilterOut());
                    jo2.put("pd", cashInFlow.getPeerDevice());
                    jo2.put("cm", cashInFlow.getCustomMonth());
                    jo2.put("cy", cashInFlow.getCustomYear());
                    if (!cashInFlow.getImagePath().isEmpty()) {
                        int imgCount = 0;
                        try {
                            imgCount = cashInFlow.getImagePath().split(Pattern.quote("$%^")).length;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        jo2.put("iCnt", imgCount);
                    }
                    jArray.put(jo2);
                } catch (Exception je) {
                    je.printStackTrace();
                    UpdateServerFlags updateData = new UpdateServerFlags(null, null);
                    updateData.prepareApiRequest("upload cih exception " + je.toString());
                }
            }

            Transfers transfer;
            QueryBuilder<Transfers, Integer> transferBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
            // Same unsent and not-filtered-out selection as expenses, again newest first.
            transferBuilder.where().eq("is_sent_to_server", false).and().eq("fo", false);
            transferBuilder.orderBy("time_in_millis", false);
            Iterator<Transfers> transfersIterator = transferBuilder.query().iterator();
            while (transfersIterator.hasNext()) {
                transfer = transfersIterator.next();
                try {
                    if (!transfer.getPeerDevice().isEmpty()) {
                        continue;
                    }
                    JSONObject jo2 = new JSONObject();
                    jo2.put("transactionID", transfer.getId());
                    jo2.put("merchantName", transfer.getNote());
                    jo2.put("merchantDetails", transfer.getMerchantDetails());
                    jo2.put("category", transfer.getCategory());
                    jo2.put("number", transfer.getAmount());
                    jo2.put("tNumber", transfer.getCurrencyNeutralAmount());
                    jo2.put("bName", transfer.getBankName());
                    jo2.put("account", transfer.getAccount());
                    jo2.put("city", transfer.getCity());
                    jo2.put("timeInMillies", transfer.getTimeInMillis());
                    jo2.put("smsTimeInMillies", transfer.getSmsTimeStamp());
                    jo2.put("templateId", transfer.getTemplateId());
                    jo2.put("ackTemplateId", transfer.getAckTemplateId());
                    jo2.put("ackTimestamp", transfer.getAckTimestamp());
                    jo2.put("isCreatedByUser", transfer.isCreatedByUser());
                    // isUserDefinedMapping carries the isCreatedByUser value for transfers, unlike
                    // the expense loop.
                    jo2.put("isUserDefinedMapping", transfer.isCreatedByUser());
                    jo2.put("transactionType", transfer.getType());
                    jo2.put("hops", transfer.getHops());
                    jo2.put("typeFlag", "TRANSFER");
                    jo2.put("walletBalance", transfer.getWalletBalance());
                    jo2.put("trxn_id", transfer.getTrxn_id());
                    jo2.put("is_m", transfer.isMovedByUser());
                    jo2.put("is_cn", transfer.isCancelled());
                    jo2.put("currency", transfer.getCurrency());
                    jo2.put("reimb", transfer.getReimbursable());
                    jo2.put("s1", transfer.getSmsId());
                    jo2.put("s2", transfer.getSmsId2());
                    jo2.put("fo", transfer.isFilterOut());
                    jo2.put("pd", transfer.getPeerDevice());
                    jo2.put("cm", transfer.getCustomMonth());
                    jo2.put("cy", transfer.getCustomYear());
                    if (!transfer.getImagePath().isEmpty()) {
                        int imgCount = 0;
                        try {
                            imgCount = transfer.getImagePath().split(Pattern.quote("$%^")).length;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        jo2.put("iCnt", imgCount);
                    }
                    jArray.put(jo2);
                } catch (Exception je) {
                    je.printStackTrace();
                    UpdateServerFlags updateData = new UpdateServerFlags(null, null);
                    updateData.prepareApiRequest("upload transfer exception " + je.toString());
                }
            }

            Bills bill;
            QueryBuilder<Bills, Integer> billBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getBillDao().queryBuilder();
            // Bills are not ordered, so their order in the array is whatever the query returns.
            billBuilder.where().eq("is_sent_to_server", false).and().eq("fo", false);
            Iterator<Bills> billsIterator = billBuilder.query().iterator();
            while (billsIterator.hasNext()) {
                bill = billsIterator.next();
                if (!bill.getPeerDevice().isEmpty()) {
                    continue;
                }
                try {
                    JSONObject jo2 = new JSONObject();
                    jo2.put("transactionID", bill.getId());
                    jo2.put("merchantName", bill.getBillerName());
                    jo2.put("merchantDetails", bill.getBillReference());
                    jo2.put("category", bill.getServiceName());
                    // Bill fields are mapped onto the shared transaction keys. Amount due goes to
                    // "number", biller name to both "merchantName" and "bName", bill reference to
                    // "merchantDetails", and service name to "category".
                    jo2.put("number", bill.getAmountDue());
                    jo2.put("bName", bill.getBillerName());
                    // The bill's times are placed in the shared slots. The paid time goes in
                    // "smsTimeInMillies", the due time in "timeInMillies", and the paid-ack time
                    // in "ackTimestamp".
                    jo2.put("smsTimeInMillies", bill.getBillPaidTimeInMillis());
                    // "mp_id" holds the bill status here, while the expense loop uses this key for
                    // the mapped transaction id.
                    jo2.put("mp_id", bill.getBillStatus());
                    jo2.put("timeInMillies", bill.getBillDueTimeInMillis());
                    jo2.put("templateId", bill.getTemplateIdBill());
                    jo2.put("ackTemplateId", bill.getTemplateIdBillPaid());
                    jo2.put("ackTimestamp", bill.getBillPaidAckTimeInMillis());
                    jo2.put("isCreatedByUser", "0");
                    jo2.put("isUserDefinedMapping", "0");
                    jo2.put("transactionType", "BILL");
                    jo2.put("hops", bill.getHops());
                    jo2.put("typeFlag", "BILL");
                    jo2.put("billrcvdTime", bill.getBillGenerateTimeInMillis());
                    // Bills have no wallet balance, so 0 keeps the key present. "billrcvdTime" and
                    // "paidAmt" appear only for bills.
                    jo2.put("walletBalance", 0);
                    jo2.put("account", bill.getAccount());
                    jo2.put("paidAmt", bill.getAmountPaid());
                    jo2.put("currency", bill.getCurrency());
                    jo2.put("s1", bill.getSmsId());
                    jo2.put("s2", bill.getSmsId2());
                    jo2.put("pd", bill.getPeerDevice());
                    if (!bill.getImagePath().isEmpty()) {
                        int imgCount = 0;
                        try {
                            imgCount = bill.getImagePath().split(Pattern.quote("$%^")).length;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        jo2.put("iCnt", imgCount);
                    }

                    jArray.put(jo2);
                } catch (JSONException je) {
                    je.printStackTrace();
                    UpdateServerFlags updateData = new UpdateServerFlags(null, null);
                    updateData.prepareApiRequest("upload bill exception " + je.toString());
                }

            }

            Accounts account;
            QueryBuilder<Accounts, Integer> accountsBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getAccountsDao().queryBuilder();
            // Accounts are selected on the "af" column alone. There is no sent flag, so every
            // matching account is sent with every upload.
            accountsBuilder.where().eq("af", false);
            List<Accounts> listAccount = accountsBuilder.query();
            JSONArray accountArray = new JSONArray();
            Iterator<Accounts> iAccounts = listAccount.iterator();
            while (iAccounts.hasNext()) {
                account = iAccounts.next();
                if (!account.getPeerDevice().isEmpty()) {
                    continue;
                }
                try {
                    JSONObject jo2 = new JSONObject();
                    jo2.put("acnt", account.getAccount());
                    jo2.put("bank", account.getBankName());
                    jo2.put("dn", account.getDisplayName());
                    jo2.put("pa", account.getParentAccount());
                    jo2.put("update", account.getLastUpdateDate());
                    jo2.put("bal", account.getBalanceAmount());
                    jo2.put("at", account.getAccountType());
                    jo2.put("bcd", account.getBillCycleDay());
                    jo2.put("curr", account.getCurrency());
                    jo2.put("pd", account.getPeerDevice());
                    jo2.put("isB", account.getIsBusiness());
                    jo2.put("hops", account.getHops());
                    accountArray.put(jo2);
                } catch (JSONException je) {
                    je.printStackTrace();
                    UpdateServerFlags updateData = new UpdateServerFlags(null, null);
                    updateData.prepareApiRequest("upload acnt exception " + je.toString());
                }
            }

            // The categories sent depend on whether a budget exists. With a budget, every category
            // is sent with its budget. Without one, only categories whose image name starts with
            // "ICONLIB" are sent, and no budget is included.
            JSONArray categoryArr = new JSONArray();
            if (DataHolder.getInstance().getPreferences(context).getBoolean("isBudgetAvailable", false)) {
                // The overall budget is stored as a long and widened to float. If the key is
                // missing, 0 is used.
                float budgetPrefValue = DataHolder.getInstance().getPreferences(context).getLong("budget", 0);
                List<Category> listCategory = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCategoryDao().queryBuilder().query();
                JSONObject categoryJson = new JSONObject();
                // A synthetic "TOTAL" entry is placed first. It carries the overall budget and a
                // fixed light grey colour, and is followed by one entry per category.
                categoryJson.put("categoryName","TOTAL");
                categoryJson.put("budgetAmount",budgetPrefValue);
                categoryJson.put("categoryColor",Color.LTGRAY);
                categoryArr.put(categoryJson);

                Iterator<Category> iCategory = listCategory.iterator();
                while (iCategory.hasNext()) {
                    Category category = iCategory.next();
                    try {
                        JSONObject categoryJs = new JSONObject();
                        categoryJs.put("categoryName", category.getCategory());
                        categoryJs.put("budgetAmount", category.getBudget());
                        categoryJs.put("categoryColor", category.getCategoryColor());
                        categoryArr.put(categoryJs);
                    } catch (JSONException je) {
                        je.printStackTrace();
                        UpdateServerFlags updateData = new UpdateServerFlags(null, null);
                        updateData.prepareApiRequest("upload category exception " + je.toString());
                    }
                }
                jo.put("categoryList",categoryArr);
            } else {
                List<Category> listCategory = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCategoryDao().queryBuilder().query();
                JSONArray jArrayCatg = new JSONArray();
                Iterator<Category> iCategory = listCategory.iterator();
                while (iCategory.hasNext()) {
                    Category category = iCategory.next();
                    try {
                        // A category whose image name does not start with "ICONLIB" is left out
                        // without any notice. No budget amount is included in this branch.
                        if(category.getImageName().startsWith("ICONLIB")) {
                            JSONObject jo2 = new JSONObject();
                            jo2.put("categoryName", category.getCategory());
                            jo2.put("categoryColor", category.getCategoryColor());
                            jArrayCatg.put(jo2);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        UpdateServerFlags updateData = new UpdateServerFlags(null, null);
                        updateData.prepareApiRequest("upload category exception " + je.toString());
                    }
                }
                jo.put("categoryList", jArrayCatg);
            }

            // Rows and accounts are attached only after every loop has finished, so an early
            // failure leaves them out of the returned object.
            jo.put("transactionList", jArray);
            jo.put("actList", accountArray);
            // Identifies the signed-in web account and the push token. The token defaults to an
            // empty string.
            jo.put("gAcnt", Utils.getWebSignedAccount(context));
            jo.put("gcmID", DataHolder.getInstance().getPreferences(context).getString("deviceToken", ""));
            // The device id is read from preferences first. If it is null or empty, the platform
            // ANDROID_ID is used and saved back, so later uploads send the same id without another
            // lookup.
            String deviceID = DataHolder.getInstance().getPreferences(context).getString("device id", "");
            if (deviceID== null) deviceID ="";
            if (deviceID.isEmpty()) {
                deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                DataHolder.getInstance().getPreferences(context).edit().putString("device id", deviceID).apply();
            }
            // Settings that affect the reports are sent along with the data. The month start day
            // defaults to 1, and the two boolean preferences are sent as 0 or 1 integers instead
            // of JSON booleans.
            int startDay = DataHolder.getInstance().getPreferences(context).getInt("monthStartDay",1);
            String defCurrency = Utils.getConfiguredCurrency(context);
            int cihExclude = 0;
            if (DataHolder.getInstance().getPreferences(context).getBoolean("prefExcludeCIHFromReports", false))
                cihExclude = 1;
            int incomeLineChart = 0;
            if (DataHolder.getInstance().getPreferences(context).getBoolean("income_line_chart_enabled", false))
                incomeLineChart = 1;
            jo.put("startDay", startDay);
            jo.put("defCurrency", defCurrency);
            jo.put("cihExclude", cihExclude);
            jo.put("incomeChart", incomeLineChart);
            jo.put("device_id", deviceID);

            jo.put("appVersion", Utils.getAppVersion(context));
            jo.put("FL", isFirstLaunch);
            // The time of the send is stamped at build time in epoch milliseconds.
            jo.put("cTm", System.currentTimeMillis());
            return jo;
        } catch (SQLException | JSONException error) {
            // This catch covers every query and the top-level puts. The error text is reported,
            // and execution falls through to return the partial object.
            error.printStackTrace();
            UpdateServerFlags updateData = new UpdateServerFlags(null, null);
            updateData.prepareApiRequest("upload api exception " + error.toString());
        }

        return jo;
    }

    /**
     * Sets is_sent_to_server to true on every Transaction whose id is in the list. Ids with no
     * matching row are ignored. An SQLException is printed and the rows keep their unsent state.
     */
    private void updateTransactionTable(ArrayList<Integer> intArrayList) {

        UpdateBuilder<Transaction, Integer> updateTransaction =
                DatabaseManager.getDataBaseManager(context).getDatabaseHelper().
                        getTransactionDao().updateBuilder();

        // The where clause is taken from the same builder before the update value is set. update()
        // runs the column change and the id filter as one statement.
        Where<Transaction, Integer> where = updateTransaction.where();

        try {
            updateTransaction.updateColumnValue("is_sent_to_server", true);
            where.in("id", intArrayList);
            updateTransaction.update();
        } catch (SQLException error) {
            error.printStackTrace();
        }
    }

    /**
     * Same flagging as updateTransactionTable, applied to Bills rows for the ids returned under
     * "bill".
     */
    private void updateBillTable(ArrayList<Integer> intArrayList) {

        UpdateBuilder<Bills, Integer> updateTransaction =
                DatabaseManager.getDataBaseManager(context).getDatabaseHelper().
                        getBillDao().updateBuilder();

        Where<Bills, Integer> where = updateTransaction.where();

        try {
            updateTransaction.updateColumnValue("is_sent_to_server", true);
            where.in("id", intArrayList);
            updateTransaction.update();
        } catch (SQLException error) {
            error.printStackTrace();
        }

    }

    /**
     * Same flagging, applied to Transfers rows for the ids returned under "transfers".
     */
    private void updateTransferTable(ArrayList<Integer> intArrayList) {
        UpdateBuilder<Transfers, Integer> updateTransaction =
                DatabaseManager.getDataBaseManager(context).getDatabaseHelper().
                        getTransfersDao().updateBuilder();

        Where<Transfers, Integer> where = updateTransaction.where();

        try {
            updateTransaction.updateColumnValue("is_sent_to_server", true);
            where.in("id", intArrayList);
            updateTransaction.update();
        } catch (SQLException error) {
            error.printStackTrace();
        }
    }

    /**
     * Same flagging, applied to CashInFlow rows for the ids returned under "atmwdl".
     */
    private void updateCashInFlowTable(ArrayList<Integer> intArrayList) {
        UpdateBuilder<CashInFlow, Integer> updateTransaction =
                DatabaseManager.getDataBaseManager(context).getDatabaseHelper().
                        getCashInFlowDao().updateBuilder();

        Where<CashInFlow, Integer> where = updateTransaction.where();

        try {
            updateTransaction.updateColumnValue("is_sent_to_server", true);
            where.in("id", intArrayList);
            updateTransaction.update();
        } catch (SQLException error) {
            error.printStackTrace();
        }
    }
}
