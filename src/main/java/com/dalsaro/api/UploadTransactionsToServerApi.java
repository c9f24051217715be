/*
 * Gathers local expense, cash-inflow, transfer and bill rows whose is_sent_to_server flag is
 * false, plus every account row, into one JSON payload with device details, and posts it through
 * ApiRequest. Control runs from prepareApiRequest through fetchAllTransactionsFromDB to the
 * request. The server's reply comes back to onTaskComplete, which passes the returned ids to the
 * four update methods so those rows are flagged as sent. The flag ties the two halves together: a
 * row that the reply does not name stays unsent and is picked up again by the next call. Failures
 * while building a record are reported with a message through UpdateServerFlags.
 */
package com.dalsaro.api;

import android.content.Context;
import android.provider.Settings;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Accounts;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.CashInFlow;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to ApiRequest as the TaskCompleteListener, so the server's answer arrives in
 * onTaskComplete or onErrorResponse on this same instance.
 */
public class UploadTransactionsToServerApi implements TaskCompleteListener {



    /**
     * Used for the database manager, shared preferences, the connectivity check, the app version
     * and the content resolver that supplies the fallback device id.
     */
    private Context context;
    /**
     * Optional receiver of the outcome; every use is guarded by a null check, so with no listener
     * the upload still runs and marks rows, it just reports nothing.
     */
    private ResponseListener responseListener;


    public UploadTransactionsToServerApi(Context context) {
        this.context = context;
    }

    /**
     * Builds the payload, then sends it only when the device is online, the "isConsetGiven"
     * preference is true and the "prefSyncState" preference is false. isCronSync is passed into
     * the payload and also forces a send when there are no records.
     */
    public void prepareApiRequest(boolean isCronSync) {
        // The database is read before any of the checks below, so the payload is built even when
        // nothing will be sent.
        JSONObject params = fetchAllTransactionsFromDB(isCronSync);

        try {
            // Any one failing condition lands in the else branch, so offline, no consent and
            // "prefSyncState" set to true all report the same message.
            if (Utils.isInternetAvailable(context) && DataHolder.getInstance().getPreferences(context).getBoolean("isConsetGiven", false) &&  !DataHolder.getInstance().getPreferences(context).getBoolean("prefSyncState", false)) {
                // A cron sync posts even with an empty transactionList, so the account list and
                // device fields still reach the server. If the build failed before
                // "transactionList" was put, getJSONArray throws and the catch below handles it.
                if (params.getJSONArray("transactionList").length() > 0 || isCronSync) {
                    // A new request object is made per upload, and its callbacks return to this
                    // instance.
                    ApiRequest apiRequest = new ApiRequest(this, context);
                    apiRequest.makeJsonRequest("https://www.dalsaro.in/FinMan_SendTransactionData.php", params);
                }
            } else {
                if (responseListener != null) {
                    responseListener.onError("Check Internet Connection");
                }
            }
        } catch (JSONException e) {
            // Reached when the payload has no "transactionList"; nothing is sent and the listener
            // is not told.
            e.printStackTrace();
        }
    }


    /**
     * Fills one shared "transactionList" array with up to 100 expenses, 20 cash inflows, 40
     * transfers and 30 bills, which is at most 190 entries, and a separate "actList" with every
     * account. Each entry carries a typeFlag so the server can tell the kinds apart.
     */
    private JSONObject fetchAllTransactionsFromDB(boolean isCronSync) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray jsonArray = new JSONArray();
            // Shared row counter, reset before each table's loop so each cap applies to its own
            // table.
            int cnt = 0;

            // Unsent expenses, sorted newest first (false means descending), so when more than 100
            // are waiting the most recent ones go first.
            QueryBuilder queryBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().queryBuilder();
            queryBuilder.where().eq("is_sent_to_server", false);
            queryBuilder.orderBy("time_in_millis", false);

            // at most 100 expenses per upload
            for (Transaction transaction : (List<Transaction>) queryBuilder.query()) {
                // The counter is bumped before the test, so rows 1 to 100 are processed and the
                // 101st breaks the loop. A row whose JSON fails still counts toward the cap.
                if(++cnt > 100)
                    break;

                try {
                    JSONObject transactionObject = new JSONObject();

                    transactionObject.put("transactionID", transaction.getId());
                    // Free-text fields go through Utils.replaceEmail before upload; the same is
                    // done for merchantDetails and for the matching text fields of the other
                    // record kinds.
                    transactionObject.put("merchantName", Utils.replaceEmail(transaction.getNote()));
                    transactionObject.put("category", transaction.getCategory());
                    transactionObject.put("number", transaction.getAmount());
                    transactionObject.put("tNumber", transaction.getCurrencyNeutralAmount());
                    transactionObject.put("bName", transaction.getBankName());
                    transactionObject.put("account", transaction.getAccount());
                    transactionObject.put("city", transaction.getCity());
                    transactionObject.put("timeInMillies", transaction.getTimeInMillis());
                    transactionObject.put("smsTimeInMillies", transaction.getSmsTimeStamp());
                    transactionObject.put("templateId", transaction.getTemplateId());
                    transactionObject.put("ackTemplateId", transaction.getAckTemplateId());
                    transactionObject.put("ackTimestamp", transaction.getAckTimestamp());
                    transactionObject.put("isCreatedByUser", transaction.isCreatedByUser());
                    transactionObject.put("isUserDefinedMapping", transaction.isUserDefinedMapping());
                    transactionObject.put("transactionType", transaction.getType());
                    transactionObject.put("hops", transaction.getHops());
                    // Marks this entry as an expense in the shared array; the other loops use
                    // "Cash", "TRANSFER" and "BILL".
                    transactionObject.put("typeFlag", "EXPENSE");
                    transactionObject.put("merchantDetails", Utils.replaceEmail(transaction.getMerchantDetails()));
                    transactionObject.put("walletBalance", transaction.getWalletBalance());
                    transactionObject.put("trxn_id", transaction.getTrxn_id());
                    transactionObject.put("is_m", transaction.isMovedByUser());
                    transactionObject.put("is_cn", transaction.isCancelled());
                    transactionObject.put("currency", transaction.getCurrency());
                    transactionObject.put("pnr",transaction.getPnr());
                    transactionObject.put("orderID",transaction.getOrderId());
                    transactionObject.put("r_time",transaction.getReminderTimeInMillies());
                    transactionObject.put("mp_id",transaction.getMappedTrxnID());
                    transactionObject.put("ti",transaction.getTypeinfo());
                    transactionObject.put("reimb",transaction.getReimbursable());
                    transactionObject.put("s1", transaction.getSmsId());
                    transactionObject.put("s2", transaction.getSmsId2());
                    transactionObject.put("fo", transaction.isFilterOut());
                    transactionObject.put("pd", transaction.getPeerDevice());
                    // iCnt is added only when an image path is present; for an empty path the key
                    // is left out entirely.
                    if(!transaction.getImagePath().isEmpty()) {
                        int imgCnt = 0;
                        try {
                            // Counts images by splitting on the literal separator "$%^". For
                            // example, "a$%^b$%^c" gives 3. Trailing empty pieces are dropped, so
                            // "a$%^" gives 1.
                            imgCnt = transaction.getImagePath().split("\\$%\\^").length;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        transactionObject.put("iCnt", imgCnt);
                    }

                    jsonArray.put(transactionObject);
                } catch (JSONException e) {
                    // Only a JSONException is caught here, so the record is skipped, reported, and
                    // the loop goes on. The cash and transfer loops catch any Exception instead.
                    e.printStackTrace();
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(null, null);
                    updateServerFlags.prepareApiRequest("upload expense exception " + e.toString());
                }
            }

            QueryBuilder queryBuilder1 = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().queryBuilder();
            // Unsent cash inflows, excluding rows whose type is "Unknown Income"; those are never
            // uploaded by this query.
            queryBuilder1.where().eq("is_sent_to_server", false).and().ne("type", "Unknown Income");
            queryBuilder1.orderBy("time_in_millis", false);
            // Reset so the cash cap of 20 counts from zero and does not carry over from the
            // expense loop.
            cnt = 0;
            for (CashInFlow cashInFlow : (List<CashInFlow>) queryBuilder1.query()) {
                if(++cnt > 20)
                    break;

                try {
                    JSONObject cashInHandObject = new JSONObject();
                    cashInHandObject.put("transactionID", cashInFlow.getId());
                    cashInHandObject.put("merchantName", Utils.replaceEmail(cashInFlow.getAtmRef()));
                    cashInHandObject.put("category", "CashInFlow");
                    cashInHandObject.put("number", cashInFlow.getAmount());
                    cashInHandObject.put("tNumber", cashInFlow.getCurrencyNeutralAmount());
                    cashInHandObject.put("bName", cashInFlow.getBankName());
                    cashInHandObject.put("account", cashInFlow.getAccount());
                    cashInHandObject.put("city", cashInFlow.getCity());
                    cashInHandObject.put("timeInMillies", cashInFlow.getTimeInMillis());
                    cashInHandObject.put("smsTimeInMillies", cashInFlow.getSmsTimeStamp());
                    cashInHandObject.put("templateId", cashInFlow.getTemplateId());
                    // Cash inflows have no ack template, user-created or mapping fields, so fixed
                    // values fill those keys to keep the entry shape close to an expense.
                    cashInHandObject.put("ackTemplateId", 0);
                    cashInHandObject.put("isCreatedByUser", "0");
                    cashInHandObject.put("isUserDefinedMapping", "0");
                    cashInHandObject.put("transactionType", cashInFlow.getType());
                    cashInHandObject.put("hops",cashInFlow.getHops());
                    cashInHandObject.put("typeFlag", "Cash");
                    cashInHandObject.put("merchantDetails", Utils.replaceEmail(cashInFlow.getMoreInfo()));
                    cashInHandObject.put("walletBalance", cashInFlow.getWalletBalance());
                    cashInHandObject.put("trxn_id", cashInFlow.getTrxn_id());
                    cashInHandObject.put("is_cn", cashInFlow.isCancelled());
                    cashInHandObject.put("currency", cashInFlow.getCurrency());
                    cashInHandObject.put("s1", cashInFlow.getSmsId());
                    cashInHandObject.put("s2", cashInFlow.getSmsId2());
                    cashInHandObject.put("fo", cashInFlow.isFilterOut());
                    cashInHandObject.put("pd", cashInFlow.getPeerDevice());
                    if(!cashInFlow.getImagePath().isEmpty()) {
                        int imgCnt = 0;
                        try {
                            imgCnt = cashInFlow.getImagePath().split("\\$%\\^").length;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        cashInHandObject.put("iCnt", imgCnt);
                    }
                    jsonArray.put(cashInHandObject);



                } catch (Exception e) {
                    // Catches any Exception, so even a runtime failure on one cash row skips just
                    // that row.
                    e.printStackTrace();
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(null, null);
                    updateServerFlags.prepareApiRequest("upload cih exception " + e.toString());
                }

            }

            QueryBuilder queryBuilder2 = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().queryBuilder();
            queryBuilder2.where().eq("is_sent_to_server", false);
            queryBuilder2.orderBy("time_in_millis", false);
            // Transfers are capped at 40 per upload, newest first, by the same counter pattern.
            cnt = 0;

            for (Transfers transfer : (List<Transfers>) queryBuilder2.query()) {
                if(++cnt > 40)
                    break;

                try {
                    JSONObject tfrsObject = new JSONObject();

                    tfrsObject.put("transactionID", transfer.getId());
                    tfrsObject.put("merchantName", Utils.replaceEmail(transfer.getNote()));
                    tfrsObject.put("category", transfer.getCategory());
                    tfrsObject.put("number", transfer.getAmount());
                    tfrsObject.put("tNumber", transfer.getCurrencyNeutralAmount());
                    tfrsObject.put("bName", transfer.getBankName());
                    tfrsObject.put("account", transfer.getAccount());

                    tfrsObject.put("city", transfer.getCity());
                    tfrsObject.put("timeInMillies", transfer.getTimeInMillis());
                    tfrsObject.put("smsTimeInMillies", transfer.getSmsTimeStamp());
                    tfrsObject.put("templateId", transfer.getTemplateId());
                    tfrsObject.put("ackTemplateId", transfer.getAckTemplateId());
                    tfrsObject.put("ackTimestamp", transfer.getAckTimestamp());
                    tfrsObject.put("isCreatedByUser", transfer.isCreatedByUser());
                    // The value sent under isUserDefinedMapping is read from isCreatedByUser.
                    tfrsObject.put("isUserDefinedMapping", transfer.isCreatedByUser());
                    tfrsObject.put("transactionType", transfer.getType());
                    tfrsObject.put("hops", transfer.getHops());
                    tfrsObject.put("typeFlag", "TRANSFER");
                    tfrsObject.put("merchantDetails", Utils.replaceEmail(transfer.getMerchantDetails()));
                    tfrsObject.put("walletBalance", transfer.getWalletBalance());
                    tfrsObject.put("trxn_id", transfer.getTrxn_id());
                    tfrsObject.put("is_m", transfer.isMovedByUser());
                    tfrsObject.put("is_cn", transfer.isCancelled());
                    tfrsObject.put("currency", transfer.getCurrency());
                    tfrsObject.put("reimb", transfer.getReimbursable());
                    tfrsObject.put("s1", transfer.getSmsId());
                    tfrsObject.put("s2", transfer.getSmsId2());
                    tfrsObject.put("fo", transfer.isFilterOut());
                    tfrsObject.put("pd", transfer.getPeerDevice());

                    if(!transfer.getImagePath().isEmpty()) {
                        int imgCnt = 0;
                        try {
                            imgCnt = transfer.getImagePath().split("\\$%\\^").length;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        tfrsObject.put("iCnt", imgCnt);
                    }

                    jsonArray.put(tfrsObject);



                } catch (Exception e) {
                    // As with cash rows, any Exception skips only the current transfer.
                    e.printStackTrace();
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(null, null);
                    updateServerFlags.prepareApiRequest("upload transfer exception " + e.toString());
                }

            }

            // This query has no orderBy, so which 30 unsent bills are taken depends on the order
            // the database returns them.
            QueryBuilder queryBuilder3 = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getBillDao().queryBuilder();
            queryBuilder3.where().eq("is_sent_to_server", false);
            cnt = 0;

            for (Bills bill : (List<Bills>) queryBuilder3.query()) {
                // Bills are capped at 30 per upload.
                if(++cnt > 30)
                    break;

                try {
                    JSONObject billObject = new JSONObject();

                    billObject.put("transactionID", bill.getId());
                    billObject.put("merchantName", Utils.replaceEmail(bill.getBillerName()));
                    billObject.put("category", bill.getServiceName());
                    billObject.put("number", bill.getAmountDue());
                    billObject.put("bName", bill.getBillerName());

                    // For bills the shared time keys carry bill dates: smsTimeInMillies holds the
                    // paid time and timeInMillies holds the due time.
                    billObject.put("smsTimeInMillies", bill.getBillPaidTimeInMillis());
                    billObject.put("mp_id", bill.getBillStatus());  // bill status is sent in the mapped id field
                    billObject.put("timeInMillies", bill.getBillDueTimeInMillis());
                    billObject.put("templateId", bill.getTemplateIdBill());
                    billObject.put("ackTemplateId", bill.getTemplateIdBillPaid());
                    billObject.put("ackTimestamp", bill.getBillPaidAckTimeInMillis());
                    billObject.put("isCreatedByUser", "0");
                    billObject.put("isUserDefinedMapping", "0");
                    // Bills use "BILL" as both transactionType and typeFlag.
                    billObject.put("transactionType", "BILL");
                    billObject.put("hops", bill.getHops());
                    billObject.put("typeFlag", "BILL");
                    billObject.put("merchantDetails", Utils.replaceEmail(bill.getBillReference()));
                    // billrcvdTime and paidAmt are sent only for bills.
                    billObject.put("billrcvdTime", bill.getBillGenerateTimeInMillis());
                    // Bills have no wallet balance, so 0 is sent to fill the key.
                    billObject.put("walletBalance", 0);
                    billObject.put("account", bill.getAccount());
                    billObject.put("paidAmt", bill.getAmountPaid());
                    billObject.put("currency", bill.getCurrency());
                    billObject.put("s1", bill.getSmsId());
                    billObject.put("s2", bill.getSmsId2());
                    billObject.put("pd", bill.getPeerDevice());
                    if(!bill.getImagePath().isEmpty()) {
                        int imgCnt = 0;
                        try {
                            imgCnt = bill.getImagePath().split("\\$%\\^").length;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        billObject.put("iCnt", imgCnt);
                    }
                    jsonArray.put(billObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(null, null);
                    updateServerFlags.prepareApiRequest("upload bill exception " + e.toString());
                }

            }

            JSONArray jsonArray1 = new JSONArray();
            // Every account is sent on each upload, with no sent-flag filter and no cap, so this
            // list is independent of the record caps above.
            List<Accounts> accountsList = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getAccountsDao().queryBuilder().query();

            // A failed account entry is skipped and reported; the rest are still sent.
            for(Accounts account: accountsList) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("acnt", account.getAccount());
                    o.put("bank", account.getBankName());
                    o.put("pa", account.getParentAccount());
                    o.put("update", account.getLastUpdateDate());
                    o.put("bal", account.getBalanceAmount());
                    o.put("at", account.getAccountType());
                    o.put("bcd", account.getBillCycleDay());
                    o.put("curr", account.getCurrency());
                    o.put("pd", account.getPeerDevice());
                    o.put("hops", account.getHops());

                    jsonArray1.put(o);

                } catch (JSONException e) {
                    e.printStackTrace();
                    UpdateServerFlags updateServerFlags = new UpdateServerFlags(null, null);
                    updateServerFlags.prepareApiRequest("upload acnt exception " + e.toString());
                }
            }


            // The two arrays are attached only after all loops finish. If an earlier SQLException
            // jumps to the outer catch, these keys are missing from the returned object.
            jsonObject.put("transactionList", jsonArray);
            jsonObject.put("actList", jsonArray1);
            // The push token from preferences, or "" when none is stored.
            jsonObject.put("gcmID", DataHolder.getInstance().getPreferences(context).getString("deviceToken", ""));

            // The device id is cached in preferences under "device id". On first use it falls back
            // to Settings.Secure.ANDROID_ID and stores that value, with apply writing it
            // asynchronously.
            String did = DataHolder.getInstance().getPreferences(context).getString("device id", "");
            if (did == null) did = "";
            if (did.isEmpty()) {
                did = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                DataHolder.getInstance().getPreferences(context).edit().putString("device id", did).apply();
            }
            jsonObject.put("device_id", did);
            jsonObject.put("appVersion", Utils.getAppVersion(context));
            // FL echoes isCronSync, so the server can tell a scheduled sync from an ordinary one.
            jsonObject.put("FL", isCronSync);
            // cTm is the device clock at the moment the payload was built.
            jsonObject.put("cTm", System.currentTimeMillis());
        } catch (SQLException | JSONException e) {
            // A database or JSON failure ends the build early. It is reported, and the partly
            // filled object is still returned to the caller.
            e.printStackTrace();
            UpdateServerFlags updateServerFlags = new UpdateServerFlags(null, null);
            updateServerFlags.prepareApiRequest("upload api exception " + e.toString());
        }

        return jsonObject;
    }


    /**
     * Parses the server reply, reads the id arrays "expense", "atmwdl", "transfers" and "bill",
     * and flags those ids as sent in the matching tables, in that order. The listener gets
     * onSuccess(4) only after all four updates have run. Malformed JSON throws before any table is
     * touched, and no callback is made.
     */
    @Override
    public void onTaskComplete(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);

            // A missing key gives null; the loop guard then adds nothing, and the update runs with
            // an empty id list.
            JSONArray jsonArray = jsonObject.optJSONArray("expense");
            ArrayList<Integer> transactionList = new ArrayList<>();
            // optInt returns 0 for an element that is not a number, so such an entry becomes id 0.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
                transactionList.add(jsonArray.optInt(i));
            // The list is reused for the next table, which is safe only because each update
            // finishes synchronously before clear() runs.
            updateTransactionTable(transactionList);

            // The "atmwdl" ids mark rows in the cash inflow table.
            jsonArray = jsonObject.optJSONArray("atmwdl");
            transactionList.clear();
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
                transactionList.add(jsonArray.optInt(i));
            updateCashInFlowTable(transactionList);

            jsonArray = jsonObject.optJSONArray("transfers");
            transactionList.clear();
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
                transactionList.add(jsonArray.optInt(i));
            updateTransferTable(transactionList);

            jsonArray = jsonObject.optJSONArray("bill");
            transactionList.clear();
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
                transactionList.add(jsonArray.optInt(i));
            updateBillTable(transactionList);


            // Fires even when some table updates failed, because those methods only print their
            // SQLExceptions.
            if (responseListener != null)
                responseListener.onSuccess(4);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the request's error message straight to the listener; no rows are marked, so they
     * stay unsent for the next upload.
     */
    @Override
    public void onErrorResponse(String msg) {
        if (responseListener != null)
            responseListener.onError(msg);
    }

    /**
     * Sets is_sent_to_server to true for every expense whose id is in trxnIds. On an SQLException
     * nothing is marked, so those rows are uploaded again next time.
     */
    private void updateTransactionTable(ArrayList<Integer> trxnIds) {
        UpdateBuilder updateBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransactionDao().updateBuilder();
        Where where = updateBuilder.where();
        try {
            // The column value and the id filter both go into the same builder before update()
            // runs a single UPDATE statement.
            updateBuilder.updateColumnValue("is_sent_to_server", true);
            where.in("id", trxnIds);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same marking for the cash inflow table, driven by the ids from "atmwdl".
     */
    private void updateCashInFlowTable(ArrayList<Integer> trxnIds) {
        UpdateBuilder updateBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getCashInFlowDao().updateBuilder();
        Where where = updateBuilder.where();
        try {
            updateBuilder.updateColumnValue("is_sent_to_server", true);
            where.in("id", trxnIds);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same marking for the transfers table, driven by the ids from "transfers".
     */
    private void updateTransferTable(ArrayList<Integer> trxnIds) {
        UpdateBuilder updateBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getTransfersDao().updateBuilder();
        Where where = updateBuilder.where();
        try {
            updateBuilder.updateColumnValue("is_sent_to_server", true);
            where.in("id", trxnIds);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same marking for the bills table, driven by the ids from "bill".
     */
    private void updateBillTable(ArrayList<Integer> trxnIds) {
        UpdateBuilder updateBuilder = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getBillDao().updateBuilder();
        Where where = updateBuilder.where();
        try {
            updateBuilder.updateColumnValue("is_sent_to_server", true);
            where.in("id", trxnIds);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
