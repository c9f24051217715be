/*
 * Sends the device's merchant names and user-defined transaction types to a merchant-list
 * endpoint, then applies the JSON reply to the local database. prepareApiRequest must run first.
 * It stores calledFrom and a private copy of the names that unmaskMerchant later uses up, builds
 * the request body, and then either posts it through ApiRequest with this object as callback,
 * reports an offline error, or reports success at once when there is nothing to send.
 * onTaskComplete reads "values", "typeList" and "subs". On a first launch it moves rows between
 * the expense and transfer tables and bulk-inserts mappings and types. Otherwise it inserts or
 * updates single mappings and re-sends recent visible notifications. Both paths recategorise
 * transactions, add missing subscriptions and finish with onSuccess(3); JSON failures go through
 * onErrorResponse.
 */
package com.dalsaro.api;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.activities.SplashActivity;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.Subscriptions;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.databasemodel.TransactionType;
import com.dalsaro.databasemodel.Transfers;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.firstlaunch.SetupDataBase;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.interfaces.TaskCompleteListener;
import com.dalsaro.util.MyNotifications;
import com.dalsaro.util.Utils;
import com.dalsaro.volley.ApiRequest;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMerchant implements TaskCompleteListener {
    /**
     * Receives onSuccess(3) or onError; it may be null, in which case results are dropped
     * silently.
     */
    private ResponseListener responseListener;
    private Context context;
    /**
     * Chooses between the bulk first-launch branch and the incremental branch in onTaskComplete,
     * and decides how errors are routed.
     */
    private boolean isFirstLaunch;
    /**
     * Set only by prepareApiRequest and read unguarded in onTaskComplete, so the request must be
     * prepared before any reply is processed.
     */
    private String calledFrom;
    /**
     * Copy of the names that were sent; unmaskMerchant removes each name it matches, so one
     * original name is used for at most one masked server entry.
     */
    private ArrayList<String> backupMerchantList;
    /**
     * Stores the collaborators only; no request is made until prepareApiRequest is called.
     */
    public GetMerchant(Context context, ResponseListener responseListener, boolean isFirstLaunch) {
        this.context = context;
        this.isFirstLaunch = isFirstLaunch;
        this.responseListener = responseListener;
    }

    /**
     * Unmask the merchant name based on original list
     * @param maskedMerchantName: masked merchant name received from server
     * @return unmasked merchant name, or an empty string if none matches
     */
    private String unmaskMerchant(String maskedMerchantName){
        // Splitting on " ## " yields the text fragments around masked digit runs. A trailing mask
        // gives a single fragment, because split drops trailing empty strings: "ABC ## " becomes
        // ["ABC"].
        try{
            String[] ar = maskedMerchantName.split(" ## ");
            // Four or more fragments, meaning three or more masks, are never matched and yield an
            // empty result.
            if(ar.length > 3)
                return "";
            // A masked run is a digit, then at least four digits, whitespace characters or
            // hyphens, then a digit, so at least six characters long.
            final String PHONE = "[0-9][0-9\\s\\-]{4,}[0-9]"; //pattern of masked number
            String pattern;
            if(ar.length == 1){
                // Example: fragment "ABC" gives a pattern that matches "ABC98765 43210" but not
                // "ABC 98765", since a digit must follow the fragment directly.
                pattern = "^"+ Pattern.quote(ar[0])+PHONE+"$"; //must start with ar[0] and end with a masked number
            }
            else if(ar.length == 2){
                // Example: "PAY ## STORE" splits into ["PAY","STORE"] and matches an original such
                // as "PAY9876543210STORE". Pattern.quote keeps regex characters in fragments
                // literal.
                pattern = "^"+ Pattern.quote(ar[0])+PHONE+Pattern.quote(ar[1])+"$"; //must contain ar[0] and ar[1] with a masked number between them
            }
            else{
                pattern = "^"+Pattern.quote(ar[0])+PHONE+Pattern.quote(ar[1])+PHONE+Pattern.quote(ar[2])+"$"; //must contain ar[0], ar[1] and ar[2] with a masked number between each
            }
            Pattern p = Pattern.compile(pattern);
            String notMaskedName = "";
            // With ^ and $ in the pattern, find acts as a whole-string match; the first matching
            // name in list order wins.
            for(String merchant : backupMerchantList){ //find matching merchant name from originalMerchantList
                if(p.matcher(merchant).find()) {
                    notMaskedName = merchant;
                    break;
                }
            }
            // Removing the used name makes repeated masked entries resolve to different originals.
            // When nothing matched, the empty string is passed to remove.
            backupMerchantList.remove(notMaskedName);
            return notMaskedName;
        }
        catch (Exception e){
            return "";
        }
    }
    @Override
    public void onErrorResponse(String error) {
        // During first-launch setup on the splash screen the error goes to the stage-specific
        // handler with stage code 3, the same code sent on success; otherwise the listener's
        // generic onError is used.
        if(responseListener instanceof SplashActivity && isFirstLaunch)
            ((SplashActivity)responseListener).onFirstLaunchSetupApiError(3, error);
        else if(responseListener != null)
            responseListener.onError(error);
    }


    @Override
    public void onTaskComplete(String result) {
        ArrayList<MerchantMapping> merchantNameList = new ArrayList<>(); //create new list for mapped merchants
        // Only categories in this resource array are accepted; server entries with any other
        // category are skipped in both branches.
        List<String> categories = Arrays.asList(context.getResources().getStringArray(R.array.category_array));
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
        JSONArray subsList;
        try {
            // Retrieve the JSONArray from the string
            JSONObject jsonObject = new JSONObject(result);
            // getJSONArray throws when a key is missing, so a reply lacking any of the three
            // arrays ends in "Server Error" before any database write.
            JSONArray merchantList = jsonObject.getJSONArray("values");
            JSONArray typeList = jsonObject.getJSONArray("typeList");
            subsList = jsonObject.getJSONArray("subs");
            // These builders are created once and reused for every typeList entry, so their where
            // clauses are reset before each new query.
            QueryBuilder<Transaction, Integer> transactionBuilder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
            Where<Transaction, Integer> transactionWhere = transactionBuilder.where();
            QueryBuilder<Transfers, Integer> transferBuilder = databaseManager.getDatabaseHelper().getTransfersDao().queryBuilder();
            Where<Transfers, Integer> transfersWhere = transferBuilder.where();

            // Use for moving transactions with type EXPENSE to TRANSFER and Transfers to EXPENSE
            HashMap<Integer, Transfers> TransferList = new HashMap<>();
            HashMap<Integer, Transaction> ExpenseList = new HashMap<>();
            ArrayList<TransactionType> transactionTypeArrayList = new ArrayList<>();

            // Incremental path: each mapping is looked up and then inserted or updated one at a
            // time.
            if(!isFirstLaunch){
                ArrayList<MerchantMapping> merchantMappingArrayList = new ArrayList<>();
                for(int i = 0; i < merchantList.length(); i++){
                    JSONObject merchantObject = merchantList.getJSONObject(i);
                    String category = merchantObject.optString("Category").trim();
                    String mappedMerchantName = merchantObject.optString("MerchantName");
                    // Unmasking happens before the category check, so a name is consumed from
                    // backupMerchantList even if its entry is later skipped for category.
                    if(mappedMerchantName.contains(" ## ")){
                        //masked string
                        mappedMerchantName = unmaskMerchant(mappedMerchantName);
                        if(mappedMerchantName.isEmpty())
                            continue;
                    }
                    String standardName = merchantObject.optString("StandardName");
                    if(!categories.contains(category))
                        continue;
                    // Fresh builders are created per entry because each carries its own where
                    // clause for this merchant name.
                    UpdateBuilder<MerchantMapping, Integer> merchantMappingUpdateBuilder = databaseManager.getDatabaseHelper().getMerchantMappingDao().updateBuilder();
                    QueryBuilder<MerchantMapping, Integer> merchantMappingQueryBuilder = databaseManager.getDatabaseHelper().getMerchantMappingDao().queryBuilder();
                    try{
                        merchantMappingQueryBuilder.where().eq("merchant_name", mappedMerchantName);
                        // No row with this exact merchant_name exists, so a new mapping is
                        // inserted and queued for recategorisation.
                        if(merchantMappingQueryBuilder.countOf() == 0){
                            MerchantMapping merchantMapping = new MerchantMapping();
                            merchantMapping.setCategoryName(category);
                            merchantMapping.setMerchantName(mappedMerchantName);
                            merchantMapping.setStandardName(standardName);
                            databaseManager.insertDataIntoMerchantMappingTable(merchantMapping);
                            merchantMappingArrayList.add(merchantMapping);
                        }
                        else{
                            MerchantMapping existingMerchantMapping = merchantMappingQueryBuilder.queryForFirst();
                            // Mappings whose category the user chose are left unchanged and not
                            // queued, so their transactions keep their current category.
                            if(!existingMerchantMapping.isUserDefinedCategory()){
                                existingMerchantMapping.setMerchantName(mappedMerchantName);
                                existingMerchantMapping.setCategoryName(category);
                                existingMerchantMapping.setStandardName(standardName);
                                // Only category_name and standard_name are written; merchant_name
                                // already equals the lookup key.
                                merchantMappingUpdateBuilder.where().idEq(existingMerchantMapping.getId());
                                merchantMappingUpdateBuilder.updateColumnValue("category_name", category);
                                merchantMappingUpdateBuilder.updateColumnValue("standard_name", standardName);
                                merchantMappingUpdateBuilder.update();
                                merchantMappingArrayList.add(existingMerchantMapping);
                            }
                        }
                    }
                    catch (SQLException e) {
                        // A database failure on one entry is logged, and the loop continues with
                        // the next entry.
                        e.printStackTrace();
                    }
                }
                // Recategorisation and notification refresh run only when at least one mapping was
                // inserted or updated.
                if(merchantMappingArrayList.size() > 0){
                    new SetupDataBase(context).updateCategoryInTransactionTableExact(merchantMappingArrayList);
                    boolean showNotification = Utils.isInstaAlertEnabled(context);
                    if(showNotification){ //insta alert enabled
                        //refresh visible notifications of categorised transactions from the last hour
                        try{
                            QueryBuilder<Transaction, Integer> notNotifiedTransactionQueryBuilder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
                            // The window is 1000*60*60 = 3,600,000 ms, one hour back from now;
                            // only transactions whose category is not "Misc" are considered.
                            notNotifiedTransactionQueryBuilder.where().ne("category", "Misc").and()
                                    .gt("sms_time_stamp", (System.currentTimeMillis() - 1000*60*60));
                            List<Transaction> transactionList = notNotifiedTransactionQueryBuilder.query();
                            if(transactionList != null && transactionList.size() > 0){
                                for(Transaction transaction: transactionList){
                                    // The id is rebuilt as the hash of "transaction" plus the SMS
                                    // timestamp; only a notification still visible under that id
                                    // is sent again.
                                    int NEXT_ID = ("transaction" + transaction.getSmsTimeStamp()).hashCode();
                                    // Positive amounts are handled as expenses; any other
                                    // transaction falls through to the refund id check.
                                    if(transaction.getAmount() > 0 && Utils.isNotificationVisible(context, NEXT_ID)) {
                                        new MyNotifications().sendTransactionNotification(
                                                Utils.formatInstantNotificationTitle(context, transaction.getCurrency(), transaction.getAmount(), transaction.getNote()),
                                                Utils.formatDisplayAccount(transaction.getBankName(), transaction.getAccount()),
                                                transaction.getId(),
                                                transaction.getCategory(),
                                                "EXPENSE",
                                                transaction.getSmsTimeStamp(),
                                                true,
                                                context);
                                    }
                                    else {
                                        // Refund notifications use a separate id, the hash of
                                        // "refund" plus the timestamp, and apply only to negative
                                        // amounts.
                                        NEXT_ID = ("refund" + transaction.getSmsTimeStamp()).hashCode();
                                        if(transaction.getAmount() < 0 && Utils.isNotificationVisible(context, NEXT_ID)){
                                            // A type equal to "CASHBACK" (ignoring case) is
                                            // labelled Cashback; every other type is labelled
                                            // Refund.
                                            String type = transaction.getType().equalsIgnoreCase("CASHBACK") ? "Cashback":"Refund";
                                            // The amount is negated for display, so a stored -250
                                            // is shown as 250 in the configured currency format.
                                            String title = transaction.getBankName() + " " + type + " -  " + Utils.getCurrencySymbol(transaction.getCurrency()) + Utils.getAmountFormatted(context, -transaction.getAmount(), Utils.getConfiguredCurrency(context));
                                            String notificationMessage = transaction.getBankName() + " has processed your " + type + " of " + Utils.getCurrencySymbol(transaction.getCurrency()) + Utils.getAmountFormatted(context, -transaction.getAmount(), Utils.getConfiguredCurrency(context)) + " for " + transaction.getNote();
                                            new MyNotifications().sendRefundNotification(transaction.getAmount(), title, notificationMessage, transaction.getId(), transaction.getBankName(), transaction.getSmsTimeStamp(), context, transaction.getMappedTrxnID(), true);
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e){
                        }
                    }
                }
            }else{
                // First-launch path. A typeList entry's SourceType picks the direction: debit
                // types select expense rows to move to transfers, credit types select transfer
                // rows to move to expenses.
                ArrayList<String> debitTypes = new ArrayList<>(Arrays.asList("EXPENSE", "WALLET EXPENSE", "CASHBACK", "REFUND"));
                // contains is case-sensitive, so SourceType must match these strings exactly;
                // entries matching neither list only add a TransactionType.
                ArrayList<String> creditTypes = new ArrayList<>(Arrays.asList("WALLET TRANSFER IN", "INCOME", "TRANSFER", "Credit Card Payment", "WALLET RECHARGE"));
                try {
                    for (int i = 0; i < typeList.length(); i++) {
                        JSONObject obj = typeList.getJSONObject(i);
                        String note = obj.optString("Note");
                        String type = obj.optString("Type");
                        String sourceType = obj.optString("SourceType");
                        //prepare Transaction Type
                        TransactionType transactionType = new TransactionType();
                        transactionType.setType(type);
                        transactionType.setNote(note);
                        transactionType.setSourcetype(sourceType);
                        // Every received type is collected, whether or not any row matches it, for
                        // the move calls and the type-table insert below.
                        transactionTypeArrayList.add(transactionType);
                        // Resetting clears the previous entry's conditions; the where object is
                        // then fetched again for the new clause.
                        transferBuilder.reset();
                        transfersWhere.reset();

                        //prepare list of Transfers to be moved to EXPENSE (corresponding to received typeList)
                        transfersWhere = transferBuilder.where();
                        if (creditTypes.contains(sourceType)) {
                            Where<Transfers, Integer> typeWhere = transfersWhere.eq("type", sourceType);
                            // A transfer matches when its note contains the entry's note, or when
                            // hops contains "TA-", "BA-" or "WR-" and merchant_details contains
                            // the note. SelectArg binds the pattern as a query argument.
                            Where<Transfers, Integer> noteWhere = transfersWhere.or(transfersWhere.like("note", new SelectArg("%" + note + "%")),
                                    transfersWhere.and(transfersWhere.or(transfersWhere.like("hops", "%TA-%"), transfersWhere.like("hops", "%BA-%"), transfersWhere.like("hops", "%WR-%")), transfersWhere.like("merchant_details", new SelectArg("%" + note + "%"))));
                            // Only the type, note alternatives and unset user and cancel flags
                            // together select a transfer; rows moved or created by the user are
                            // never picked.
                            transfersWhere.and(typeWhere, noteWhere, transfersWhere.eq("is_moved_by_user", false), transfersWhere.eq("is_created_by_user", false), transfersWhere.eq("is_cancelled", false));
                            if (transferBuilder.countOf() > 0) {
                                for (Transfers transfer : transferBuilder.query()) {
                                    if (!TransferList.containsKey(transfer.getId()))
                                        TransferList.put(transfer.getId(), transfer);
                                }
                            }
                        }
                        //prepare list of Expense to be moved to TRANSFER (corresponding to received typeList)
                        else if (debitTypes.contains(sourceType)) {
                            transactionBuilder.reset();
                            transactionWhere.reset();
                            transactionWhere = transactionBuilder.where();
                            // EXPENSE also matches WALLET EXPENSE rows and CASHBACK also matches
                            // REFUND rows; for other debit types the second alternative compares
                            // type against an empty string.
                            String expenseType = "";
                            if (sourceType.equalsIgnoreCase("EXPENSE"))
                                expenseType = "WALLET EXPENSE";
                            else if (sourceType.equalsIgnoreCase("CASHBACK"))
                                expenseType = "REFUND";

                            // Rows marked as user-moved, user-created, user-mapped or cancelled,
                            // and rows whose hops already contain ":TYPEMV", are excluded.
                            transactionWhere.and(transactionWhere.or(transactionWhere.eq("type", sourceType), transactionWhere.eq("type", expenseType)), transactionWhere.like("note", new SelectArg("%" + note + "%")),
                                    transactionWhere.eq("is_moved_by_user", false), transactionWhere.eq("is_created_by_user", false),
                                    transactionWhere.eq("is_user_defined_mapping", false), transactionWhere.eq("is_cancelled", false), transactionWhere.not().like("hops", "%:TYPEMV%"));
                            if (transactionBuilder.countOf() > 0) {
                                for (Transaction transaction : transactionBuilder.query()) {
                                    if (!ExpenseList.containsKey(transaction.getId()))
                                        ExpenseList.put(transaction.getId(), transaction);
                                }
                            }
                        }
                    }
                    // Moves run only after all entries are scanned, so each row is moved at most
                    // once even when several notes match it.
                    if (ExpenseList.size() > 0)
                        databaseManager.moveExpenseToTransfer(ExpenseList, transactionTypeArrayList);

                    if (TransferList.size() > 0)
                        databaseManager.moveTransferToExpense(TransferList, transactionTypeArrayList);

                    // The received types are inserted only when the table is empty; if counting
                    // fails, count stays 0 and the insert is still attempted.
                    QueryBuilder<TransactionType, Integer> dbTransactionTypeQueryBuilder = databaseManager.getDatabaseHelper().getTransactionTypesDao().queryBuilder();
                    long count = 0;
                    try {
                        count = dbTransactionTypeQueryBuilder.countOf();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (count == 0) {
                        if(transactionTypeArrayList.size() > 0)
                            databaseManager.insertDataIntoTransactionTypeTable(transactionTypeArrayList); //insert received transaction types
                    }
                } catch (Exception e) {e.printStackTrace();}
                // The first-launch mapping list is built without database lookups; entries are
                // filtered by category before unmasking.
                for (int i = 0; i < merchantList.length(); i++) {
                    JSONObject obj = merchantList.getJSONObject(i);
                    MerchantMapping merchantMapping = new MerchantMapping();
                    String category = obj.optString("Category").trim();
                    if(!categories.contains(category))
                        continue;
                    merchantMapping.setCategoryName(category);
                    String mappedMerchantName = obj.optString("MerchantName");
                    if(mappedMerchantName.contains(" ## ")){
                        //masked string
                        mappedMerchantName = unmaskMerchant(mappedMerchantName);
                        if(mappedMerchantName.isEmpty())
                            continue;
                    }
                    merchantMapping.setMerchantName(mappedMerchantName);
                    merchantMapping.setStandardName(obj.optString("StandardName"));
                    merchantNameList.add(merchantMapping);
                }
                // When called from "ParseRemaining-Case-Template" (ignoring case) the mappings are
                // not inserted, but they are still used to recategorise transactions.
                if(!calledFrom.equalsIgnoreCase("ParseRemaining-Case-Template")) {
                    databaseManager.insertDataIntoMerchantMappingTable(merchantNameList); //insert received merchant mappings
                }
                //Update categories in Transaction table
                new SetupDataBase(context).updateCategoryInTransactionTableExact(merchantNameList);
            }
        } catch (JSONException e) {e.printStackTrace();
            // JSON errors in either branch stop processing here, so the subscriptions and success
            // callback are skipped.
            onErrorResponse("Server Error");
            return;
        }
        ArrayList<Subscriptions> subscriptionsArrayList  = new ArrayList<>();
        try {
            //subscription entry from server
            if (calledFrom.equalsIgnoreCase("ParseSMS") && isFirstLaunch)
                Utils.autoMoveExpensesToTransfer(context, 1);
            long totalSubEntries = 0;
            try {
                // Counts server-sourced subscriptions (source 0); a failed count leaves 0, so the
                // received list is processed.
                totalSubEntries = DatabaseManager.getDataBaseManager(context).getDatabaseHelper().getSubscriptionssDao().queryBuilder().where().eq("source", 0).countOf();
            }
            catch (Exception e){}
            // Example: with 3 stored and 5 received, all 5 are checked, and only those whose
            // uppercased name and type are not already stored are inserted.
            if(totalSubEntries < subsList.length()) {
                for (int j = 0; j < subsList.length(); j++) {
                    JSONObject subObject = subsList.getJSONObject(j);
                    String tempName = subObject.optString("Merchant").trim().toUpperCase();
                    String tempType = subObject.optString("Type").trim().toUpperCase();
                    if (!DatabaseManager.getDataBaseManager(context).isSubscriptionExists(context, tempName, tempType, 0)) {
                        String displayName = subObject.optString("DisplayName").trim().toUpperCase();
                        Subscriptions subscriptions = DatabaseManager.getDataBaseManager(context).createSubscriptionEntry(tempName, displayName, tempType, "", 0, 0, 0, "", "", 0, 0, 0, "", 0);
                        subscriptionsArrayList.add(subscriptions);
                    }
                }
                // Inserted in one batch, and only when at least one new entry was found.
                if (subscriptionsArrayList.size() > 0)
                    DatabaseManager.getDataBaseManager(context).insertDataIntoSubscriptionTable(subscriptionsArrayList); //insert received subscription data
            }
        }
        catch (JSONException e){
            e.printStackTrace();
            onErrorResponse("Server Error");
            return;
        }

        // The graph table is refreshed after all writes, then success is signalled with the same
        // stage code 3 used for errors.
        databaseManager.refreshGraphTable();
        if(responseListener != null)
            responseListener.onSuccess(3);
    }

    /**
     * Prepare Api Request
     *
     */
    public void prepareApiRequest(ArrayList<String> merchantList, String calledFromTemplate) {
        this.calledFrom = calledFromTemplate;
        // A separate copy, so removals in unmaskMerchant never change the caller's list.
        backupMerchantList = new ArrayList<>();
        backupMerchantList.addAll(merchantList);
        JSONArray jsonArrayModuleList = new JSONArray();
        JSONArray jsonArrayTypeList = new JSONArray();
        JSONArray jsonArrayMMList = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        for(int id=0; id < merchantList.size(); id++){
            try {
                JSONObject obj = new JSONObject();
                // Contact numbers are replaced before sending; the three compared strings are
                // names that reduce to nothing but a mask, and those are not sent.
                String merchant = Utils.replaceMerchantContactNumber(merchantList.get(id));
                if(merchant.equalsIgnoreCase(" ## ") || merchant.equalsIgnoreCase("UPI REF NO \u00a0## ") || merchant.equalsIgnoreCase("REF NO \u00a0## "))
                    continue;
                obj.put("MerchantName", Utils.replaceEmail(merchant));
                // Entries are placed at their index in merchantList; org.json fills any skipped
                // index below the highest one with null.
                jsonArrayModuleList.put(id, obj);
            } catch (JSONException e) {e.printStackTrace();}
        }
        List<TransactionType> userDefinedList = DatabaseManager.getDataBaseManager(context).getUserDefinedTransactionTypeList();
        if(userDefinedList != null){
            for(int i = 0; i < userDefinedList.size(); i++){
                try {
                    JSONObject obj = new JSONObject();
                    // Notes of user-defined types are cleaned of emails and contact numbers the
                    // same way as merchant names before sending.
                    obj.put("note", Utils.replaceMerchantContactNumber(Utils.replaceEmail(userDefinedList.get(i).getNote())));
                    obj.put("type", userDefinedList.get(i).getType());
                    obj.put("s_type", userDefinedList.get(i).getSourcetype());
                    jsonArrayTypeList.put(obj);
                } catch (JSONException e) {e.printStackTrace();}
            }
        }
        try {
            long setupTimeInMillis = 0;
            // Elapsed setup time is measured only when the context is a SplashActivity, and is
            // sent as 0 unless this is a first launch.
            if(context instanceof SplashActivity)
                setupTimeInMillis = System.currentTimeMillis() - ((SplashActivity)context).startTimeInMillis;
            jsonObject.put("setupTimeInMillis", isFirstLaunch ? setupTimeInMillis : 0);
            jsonObject.put("name", jsonArrayModuleList);
            jsonObject.put("FirstLaunch", isFirstLaunch);
            // Reports the READ_SMS grant as 1 or 0.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                jsonObject.put("readSMSPermission", 1);
            }
            else{
                jsonObject.put("readSMSPermission", 0);
            }
            jsonObject.put("appVersion", Utils.getAppVersion(context));
            SharedPreferences preferences = DataHolder.getInstance().getPreferences(context);
            String srvc = preferences.getString("device id", "");
            // The device id is read from Settings.Secure once and cached in preferences, so later
            // requests send the stored value.
            if(srvc.isEmpty()){
                srvc = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
                preferences.edit().putString("device id", srvc).apply();
            }
            jsonObject.put("device_id", srvc);
            jsonObject.put("calledFrom", calledFrom);
            // typeList and mmList are included only when they contain entries.
            if(jsonArrayTypeList.length() > 0)
                jsonObject.put("typeList", jsonArrayTypeList);
            if(jsonArrayMMList.length() > 0)
                jsonObject.put("mmList", jsonArrayMMList);
            jsonObject.put("cTm", System.currentTimeMillis());
        } catch (JSONException e) { e.printStackTrace(); }
        // Make the request
        if(!Utils.isInternetAvailable(context) && !(responseListener instanceof SplashActivity)){
            if(responseListener != null)
                responseListener.onError("Check Internet Connection");
        }
        else if(jsonArrayModuleList.length() > 0 || isFirstLaunch)
            new ApiRequest(this, context).makeJsonRequest("https://merchants.example/merchant_list.php", jsonObject);
        else if(responseListener != null)
            responseListener.onSuccess(3);
    }
}
