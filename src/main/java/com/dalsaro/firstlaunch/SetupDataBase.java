/*
 * Builds local data from the phone's SMS inbox and from stored transactions. readAllMessages
 * copies inbox messages from the current month and the five months before it into TempSms rows,
 * and fills four counters. fetchSenderFromTempSms reports the distinct stored senders, together
 * with those counters, as JSON, so it gives non-zero counts only after readAllMessages has run on
 * the same instance. initiateParsing passes this object and the listener on to ParseSMS.
 * updateCategoryInTransactionTableExact applies merchant-to-category mappings to transactions in
 * three passes, and updateGraphTable asks the database manager to rebuild its graph table.
 */
package com.dalsaro.firstlaunch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.dalsaro.api.UpdateServerFlags;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.MerchantMapping;
import com.dalsaro.databasemodel.TempSms;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.interfaces.ResponseListener;
import com.dalsaro.sms.ParseSMS;
import com.dalsaro.util.Utils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupDataBase {

    private Context context;
    private ResponseListener responseListener;
    /**
     * The counters start at 0 and are never reset. totalInboxCount is the number of rows in the
     * inbox window. processedSMSCount counts every row visited, including rows skipped later.
     * processedValidSMSCount counts rows whose sender passes validation. validSMSCount is the
     * number of TempSms rows built, which can be larger than processedValidSMSCount because one
     * message can produce two rows.
     */
    private int totalInboxCount, validSMSCount, processedSMSCount, processedValidSMSCount;
    /**
     * With this constructor responseListener stays null, and initiateParsing passes that null on
     * to ParseSMS.
     */
    public SetupDataBase(Context context) {
        this.context = context;
    }

    public SetupDataBase(Context context, ResponseListener responseListener)
    {
        this.context      = context;
        this.responseListener = responseListener;
    }

    /**
     * Returns {"name": [{"senderName": ...}, ...], "cTm", "device_id", the four counters,
     * "appVersion"}. Each sender in the TempSms table appears once, and the counters reflect
     * earlier calls to readAllMessages.
     */
    public JSONObject fetchSenderFromTempSms() {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
        QueryBuilder<TempSms, Integer> tempSmsBuilder;
        tempSmsBuilder = databaseManager.getDatabaseHelper().getTempSmsDao().queryBuilder();
        JSONObject sendersObject = new JSONObject();
        JSONArray senderJSonArray = new JSONArray();
        List<TempSms> senderList = null;
        try {
            // distinct() combined with selectColumns("sender") fills only the sender field of each
            // returned object. If the query fails, senderList stays null and the JSON carries an
            // empty array.
            senderList = tempSmsBuilder.distinct().selectColumns("sender").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (senderList != null) {
            for (int i = 0; i < senderList.size(); i++) {
                try {
                    JSONObject nameObject = new JSONObject();
                    nameObject.put("senderName", senderList.get(i).getSender());
                    // The entry is stored at position i, so array positions match list positions.
                    senderJSonArray.put(i, nameObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            sendersObject.put("name", senderJSonArray);
            sendersObject.put("cTm", System.currentTimeMillis());
            // The device id is read once from Settings.Secure.ANDROID_ID and cached in preferences
            // under "device id". Later calls reuse the cached value and skip the system lookup.
            String deviceId = DataHolder.getInstance().getPreferences(context).getString("device id", "");
            if (deviceId.isEmpty()){
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                DataHolder.getInstance().getPreferences(context).edit().putString("device id", deviceId).apply();
            }
            sendersObject.put("device_id", deviceId);
            sendersObject.put("totalInboxCount", totalInboxCount);
            sendersObject.put("validSMSCount", validSMSCount);
            sendersObject.put("processedSMSCount", processedSMSCount);
            sendersObject.put("processedValidSMSCount", processedValidSMSCount);
            sendersObject.put("appVersion", Utils.getAppVersion(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendersObject;
    }

    public void initiateParsing() {
        // Parsing is delegated to ParseSMS with fixed arguments (true, true, false, 0). This
        // object is passed in so ParseSMS can call back into it.
        new ParseSMS(context, this, responseListener).initiateParsing(true,true,false, 0);
    }

    /**
     * Reads inbox messages received after a cutoff, turns those from valid senders into TempSms
     * rows, and inserts them in one batch. Example cutoff: if today falls in month M, the calendar
     * is set to day 1 and moved back five months, then set to midnight. The cutoff is therefore
     * 00:00:00.000 on day 1 of month M−5, which covers the current month plus the five before it.
     */
    public void readAllMessages(){
        Calendar smsCalendar = Calendar.getInstance();
        smsCalendar.set(Calendar.DAY_OF_MONTH,1);
        smsCalendar.add(Calendar.MONTH, -5);
        smsCalendar.set(Calendar.HOUR_OF_DAY, 0);
        smsCalendar.set(Calendar.MINUTE, 0);
        smsCalendar.set(Calendar.SECOND, 0);
        smsCalendar.set(Calendar.MILLISECOND, 0);
        long dateTimeINMillisec = smsCalendar.getTime().getTime();

        ArrayList<TempSms> tempSmsList = new ArrayList<>();
        Uri message     = Uri.parse("content://sms/inbox");
        Cursor cursor   = null;
        try {
            // The filter is a strict "date >", so a message stamped exactly at the cutoff is
            // excluded. Ascending date order makes rows arrive oldest first.
            cursor   = context.getContentResolver().query(message,
                    new String[]{"_id", "address", "person", "body", "date", "date_sent", "type", "status", "error_code"},
                    "date >?",
                    new String[]{String.valueOf(smsCalendar.getTimeInMillis())},
                    "date ASC");

            // This is the row count before any sender or field filtering.
            if (cursor != null)
                totalInboxCount = cursor.getCount();

            if (cursor != null && cursor.moveToFirst()) { // must check the result to prevent exception
                int sender_index, body_index, date_index, date_sent_index, _id_index, status_index, error_code_index;

                long sentDate = 0, longDate = 0;
                // Column indexes are looked up once, before the loop, and reused for every row.
                sender_index = cursor.getColumnIndex("address");
                body_index = cursor.getColumnIndex("body");
                date_index = cursor.getColumnIndex("date");
                date_sent_index = cursor.getColumnIndex("date_sent");
                _id_index = cursor.getColumnIndex("_id");
                status_index = cursor.getColumnIndex("status");
                error_code_index = cursor.getColumnIndex("error_code");

                DataHolder dataHolder = DataHolder.getInstance();
                String smsCountryCode = dataHolder.getPreferences(context).getString("country", "in");

                // Each field is read or cleaned in its own try block. On failure the error is
                // reported through UpdateServerFlags and continue skips the message. In a do-while
                // loop, continue jumps to the moveToNext() condition, so the loop moves on to the
                // next row. processedSMSCount is already incremented at that point, so skipped
                // rows are still counted.
                do {
                    processedSMSCount++;
                    String sender, messageToSend, _id;
                    long temp;
                    try {
                        sender = cursor.getString(sender_index);
                    } catch (Exception ee1) {
                        new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION SD: ee1 " + ee1.toString());
                        continue;
                    }
                    try {
                        // Senders are upper-cased and stripped of single quotes and backticks. A
                        // null address throws here and the message is skipped.
                        sender = sender.toUpperCase().replace("'", "").replace("`", "");
                    } catch (Exception ee2) {
                        new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION SD: ee2 " + ee2.toString());
                        continue;
                    }

                    try {
                        sender = sender.trim();
                    } catch (Exception ee3) {
                        new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION SD: ee3 " + ee3.toString());
                        continue;
                    }
                    try {
                        messageToSend = cursor.getString(body_index);
                    } catch (Exception ee4) {
                        new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION SD: ee4 " + ee4.toString());
                        continue;

                    }
                    try {
                        messageToSend = messageToSend.replace("'", "").replace("`", "");
                    } catch (Exception ee5) {
                        new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION SD: ee5 " + ee5.toString());
                        continue;
                    }
                    try {
                        // Form feeds in the body are replaced with newlines.
                        messageToSend = messageToSend.replace("\f", "\n"); // form feed character
                    } catch (Exception ee5) {
                        new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION SD: ee5 " + ee5.toString());
                        continue;
                    }
                    try {
                        longDate = cursor.getLong(date_index);
                    } catch (Exception e0) {
                        new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION longDate:  0  " + e0.toString());
                        continue;
                    }
                    try {
                        sentDate = cursor.getLong(date_sent_index);
                        // Picks the timestamp to store. date_sent is used only when it falls
                        // strictly inside the 24 hours before the received date; otherwise the
                        // received date is kept. Example: received 10:00, sent 09:58 gives 09:58.
                        // A sent value of 0 or anything a day or more earlier gives 10:00. A sent
                        // time of 10:00 or later also gives 10:00.
                        if (sentDate <= longDate - (DateUtils.DAY_IN_MILLIS) || sentDate >= longDate) {
                            // date issued by carrier is more than 1 day earlier OR
                            // date issued by carrier is later than the date we read
                            // it, so it may have issues.
                            temp = longDate;
                        } else {
                            temp = sentDate;
                        }
                    } catch (Exception e) {
                        new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION sentDate:  0  " + e.toString());
                        continue;
                    }
                    try {
                        _id = cursor.getString(_id_index);
                    } catch (Exception e) {
                        new UpdateServerFlags(context, null).prepareApiRequest("EXCEPTION _id:    " + e.toString());
                        continue;
                    }

                    // Only senders accepted by Utils.isValidSender produce TempSms rows; all other
                    // messages are dropped silently.
                    if(Utils.isValidSender(sender, context)) {
                        processedValidSMSCount++;

                        TempSms tempSms = new TempSms();
                        tempSms.setBody(messageToSend);
                        tempSms.setTimeInMillis(temp);
                        tempSms.setIsSentToServer(false);
                        tempSms.setMessageId(Integer.parseInt(_id));
                        tempSms.setStatus(cursor.getString(status_index));
                        tempSms.setErrorCode(cursor.getString(error_code_index));
                        tempSms.setCity("");

                        Pattern pattern = null;
                        String secondarySender = "";

                        // A leading '+' is removed before the prefix checks below.
                        if (sender.charAt(0) == '+')
                            sender = sender.substring(1);

                        // Handles senders with a two-character prefix before a hyphen. Example:
                        // "XY-ABCDEF" splits into ["XY", "ABCDEF"] and the sender becomes
                        // "ABCDEF". This branch never creates a secondary entry.
                        if (sender.split("-")[0].length() == 2) {
                            try {
                                String[] str = sender.split("-");
                                try {
                                    sender = str[1];
                                    tempSms.setSender(sender);
                                } catch (Exception ex) {

                                }
                            } catch (Exception ex) {

                            }
                        } else {
                            // 8-char senders with a 2-char prefix and 9-letter senders also get
                            // a secondary entry without the prefix
                            tempSms.setSender(sender);
                            // Without a hyphen prefix, the full sender is kept and a second
                            // six-character name may be derived. Example: "XYABCDEF" (two letters,
                            // then six letters or digits) gives the secondary name "ABCDEF".
                            // "XYABCDEFG" (nine letters) also gives "ABCDEF", because substring(2,
                            // 8) takes six characters and drops the last one.
                            if (sender.length() == 8)
                                pattern = Pattern.compile("^[a-z][a-z][0-9a-z]{6}$", Pattern.CASE_INSENSITIVE);
                            else if (sender.length() == 9)
                                pattern = Pattern.compile("^[a-z]{9}$", Pattern.CASE_INSENSITIVE);

                            if (pattern != null && pattern.matcher(sender).matches())
                                secondarySender = sender.substring(2, 8);
                        }

                        // The regex matches any sender that contains at least one letter; the
                        // case-insensitive flag lets [a-z] match the upper-cased text. Senders of
                        // six or more characters with no letters are renamed. Lengths 6 to 8
                        // become one fixed label. Longer ones become "BANK" plus their first two
                        // characters, so "9876543210" becomes "BANK98".
                        if (!Pattern.compile(".*([a-z]+).*", Pattern.CASE_INSENSITIVE).matcher(tempSms.getSender()).matches() && tempSms.getSender().length() >= 6) {
                            if (tempSms.getSender().length() >= 6 && tempSms.getSender().length() <= 8)
                                tempSms.setSender("AMAZON");
                            else {
                                try {
                                    tempSms.setSender("BANK" + tempSms.getSender().substring(0, 2));
                                } catch (Exception ee) {
                                    tempSms.setSender("BANK99T");
                                }
                            }
                        }

                        // The primary row is added before any secondary row for the same message.
                        tempSmsList.add(tempSms);

                        // The secondary row copies the body, time, message id, status and error
                        // code, and differs only in sender. One inbox message can therefore appear
                        // twice in the table under two sender names.
                        if (!secondarySender.isEmpty()) {
                            TempSms tempSms2 = new TempSms();
                            tempSms2.setBody(messageToSend);
                            tempSms2.setTimeInMillis(temp);
                            tempSms2.setIsSentToServer(false);
                            tempSms2.setMessageId(Integer.parseInt(_id));
                            tempSms2.setStatus(cursor.getString(status_index));
                            tempSms2.setErrorCode(cursor.getString(error_code_index));
                            tempSms2.setCity("");
                            tempSms2.setSender(secondarySender);
                            tempSmsList.add(tempSms2);
                        }
                    }

                } while (cursor.moveToNext());

                // All rows are inserted in one call after the loop finishes. If an exception
                // escapes the loop, the outer catch runs instead and no rows from this call are
                // stored.
                DatabaseManager.getDataBaseManager(context).insertDataIntoTempSmsTable(tempSmsList);
                // This count includes secondary rows, so it can exceed the number of valid
                // messages.
                validSMSCount = tempSmsList.size();
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new UpdateServerFlags(context,null).prepareApiRequest("EXCEPTION FL RAM: " + e.toString());
        } finally {
            // Closes the cursor on every path, including when the query returned no rows or an
            // exception was thrown.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Runs three recategorisation passes over the transaction table. Pass one applies each given
     * mapping to transactions whose note equals the merchant name exactly. Pass two prefix-matches
     * the notes of uncategorised "Misc" transactions against stored mappings. Pass three renames
     * one subscription charge found near the recorded purchase time. After the passes it runs
     * Utils.updateCategoryForCBRE and may refresh widgets. Every write clears is_sent_to_server on
     * the rows it changes.
     */
    public void updateCategoryInTransactionTableExact(ArrayList<MerchantMapping> merchantMappingList)
    {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);

        // One update builder and one query builder are reused throughout. Before each new
        // condition, both the builder and its Where are reset and the Where is fetched again, so
        // no earlier condition or update column carries over.
        UpdateBuilder<Transaction, Integer> updateTransactionBuilder = databaseManager.getDatabaseHelper().getTransactionDao().updateBuilder();
        Where<Transaction, Integer> updateTransactionWhere = updateTransactionBuilder.where();

        QueryBuilder<Transaction, Integer> queryTransactionBuilder = databaseManager.getDatabaseHelper().getTransactionDao().queryBuilder();
        Where<Transaction, Integer> queryTransactionWhere = queryTransactionBuilder.where();

        int resultInt1 = -1, resultInt2 = -1, resultInt3 = -1;

        try {
            String stringValue;
            // Apply each merchant mapping's category, and its standard name if set, to matching transactions
            for (MerchantMapping bankTxnCategory : merchantMappingList) {
                try {
                    stringValue = bankTxnCategory.getCategoryName();

                    queryTransactionBuilder.reset();
                    queryTransactionWhere.reset();
                    queryTransactionWhere = queryTransactionBuilder.where();
                    // Collects transactions linked to another row through mapped_trxn_id before
                    // the category update below. After that update these rows would already have
                    // the new category, and ne("category") would then exclude them.
                    queryTransactionWhere.and(queryTransactionWhere.eq("note", bankTxnCategory.getMerchantName()),
                            queryTransactionWhere.ne("mapped_trxn_id", -1),
                            queryTransactionWhere.eq("is_user_defined_mapping", false),
                            queryTransactionWhere.ne("type", "REFUND"),
                            queryTransactionWhere.ne("type", "CASHBACK"),
                            queryTransactionWhere.ne("category", stringValue));
                    List<Transaction> transactions = queryTransactionBuilder.query();

                    updateTransactionBuilder.reset();
                    updateTransactionWhere.reset();
                    updateTransactionWhere = updateTransactionBuilder.where();
                    // A "House Rent" mapping is applied only when the amount lies between 2000 and
                    // 50000 inclusive. Other categories have no amount limit.
                    if (stringValue.equalsIgnoreCase("House Rent")) {
                        updateTransactionWhere.and(updateTransactionWhere.eq("note", bankTxnCategory.getMerchantName()),
                                updateTransactionWhere.eq("is_user_defined_mapping", false),
                                updateTransactionWhere.ne("category", stringValue),
                                updateTransactionWhere.between("amount", 2000, 50000));
                    } else {
                        updateTransactionWhere.and(updateTransactionWhere.eq("note", bankTxnCategory.getMerchantName()),
                                updateTransactionWhere.eq("is_user_defined_mapping", false),
                                updateTransactionWhere.ne("category", stringValue));
                    }
                    updateTransactionBuilder.updateColumnValue("category", bankTxnCategory.getCategoryName());
                    updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                    // resultInt1 is overwritten for each mapping, so after the loop it holds the
                    // row count of the last mapping's update.
                    resultInt1 = updateTransactionBuilder.update();

                    // When a standard name exists, the note is replaced with it and "STD-UPD:"
                    // plus the old merchant name is written to hops. This runs after the category
                    // update, because that update matches on the old note. User-created, refund,
                    // cashback, House Rent and nonzero ack_template_id rows are excluded.
                    if (!bankTxnCategory.getStandardName().isEmpty()) {
                        updateTransactionBuilder.reset();
                        updateTransactionWhere.reset();
                        updateTransactionWhere = updateTransactionBuilder.where();
                        updateTransactionWhere.and(updateTransactionWhere.eq("note", bankTxnCategory.getMerchantName()),
                                updateTransactionWhere.eq("is_created_by_user", false),
                                updateTransactionWhere.and(updateTransactionWhere.ne("type", "REFUND"), updateTransactionWhere.ne("type", "CASHBACK")),
                                updateTransactionWhere.eq("ack_template_id", 0),
                                updateTransactionWhere.ne("category", "House Rent"));
                        updateTransactionBuilder.updateColumnValue("note", bankTxnCategory.getStandardName());
                        updateTransactionBuilder.updateColumnValue("hops", "STD-UPD:" + bankTxnCategory.getMerchantName());
                        updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                        updateTransactionBuilder.update();
                    }

                        // For each linked transaction found earlier, the row it points to through
                        // mapped_trxn_id gets the same category, so both rows of a linked pair end
                        // up with matching categories.
                        if (transactions != null && transactions.size() > 0)
                            for (Transaction pendingTransaction : transactions) {
                                updateTransactionBuilder.reset();
                                updateTransactionWhere.reset();
                                updateTransactionWhere = updateTransactionBuilder.where();
                                updateTransactionWhere.and(updateTransactionWhere.eq("id", pendingTransaction.getMappedTrxnID()),
                                        updateTransactionWhere.ne("category", stringValue));

                                updateTransactionBuilder.updateColumnValue("category", stringValue);
                                updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                                resultInt3 = updateTransactionBuilder.update();
                            }
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
            }

            List<String> genericMerchantList = Utils.getGenericMerchantList();

            queryTransactionBuilder.reset();
            queryTransactionWhere.reset();
            queryTransactionWhere = queryTransactionBuilder.where();
            // Pass two selects the distinct notes of "Misc" transactions that were not mapped by
            // the user, excluding generic merchant names.
            queryTransactionWhere.and(queryTransactionWhere.eq("category", "Misc"),
                    queryTransactionWhere.eq("is_user_defined_mapping", false),
                    queryTransactionWhere.not().in("note", genericMerchantList));

            // Only the note column is selected, so each returned Transaction carries just its
            // note.
            queryTransactionBuilder.distinct().selectColumns("note");
            List<Transaction> mappedTransactionList = queryTransactionBuilder.query();
            if (mappedTransactionList != null) {
                QueryBuilder<MerchantMapping, Integer> queryMerchantBuilder = databaseManager.getDatabaseHelper().getMerchantMappingDao().queryBuilder();
                for (Transaction transaction : mappedTransactionList) {
                    String merchant = transaction.getNote();
                    // Only notes longer than four characters are tried. Example: "ABCDE" matches
                    // any merchant_name starting with "ABCDE". House Rent mappings are excluded
                    // here, so the amount range used for that category in pass one cannot be
                    // bypassed.
                    if (merchant.length() > 4) {
                        queryMerchantBuilder.where().like("merchant_name", merchant + "%").and().ne("category_name", "House Rent");
                        // Only the first matching mapping is applied; when several merchant names
                        // share the prefix, the query sets no order for choosing between them.
                        MerchantMapping bankTxnCategory = (MerchantMapping) queryMerchantBuilder.queryForFirst();//returns null if found nothing

                        if (bankTxnCategory != null) {
                            stringValue = bankTxnCategory.getCategoryName();

                            queryTransactionBuilder.reset();
                            queryTransactionWhere.reset();
                            queryTransactionWhere = queryTransactionBuilder.where();
                            queryTransactionWhere.and(queryTransactionWhere.eq("note", merchant),
                                    queryTransactionWhere.ne("mapped_trxn_id", -1),
                                    queryTransactionWhere.eq("is_user_defined_mapping", false),
                                    queryTransactionWhere.ne("type", "REFUND"),
                                    queryTransactionWhere.ne("type", "CASHBACK"),
                                    queryTransactionWhere.ne("category", stringValue));
                            List<Transaction> transactions = queryTransactionBuilder.query();

                            updateTransactionBuilder.reset();
                            updateTransactionWhere.reset();
                            updateTransactionWhere = updateTransactionBuilder.where();
                            updateTransactionWhere.and(updateTransactionWhere.eq("note", merchant),
                                    updateTransactionWhere.eq("is_user_defined_mapping", false),
                                    updateTransactionWhere.ne("category", stringValue));

                            updateTransactionBuilder.updateColumnValue("category", bankTxnCategory.getCategoryName());
                            updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                            // Unlike pass one, results are added up here and in the subscription
                            // step, starting from -1.
                            resultInt2 += updateTransactionBuilder.update();

                            if (transactions != null && transactions.size() > 0)
                                for (Transaction pendingTransaction : transactions) {
                                    updateTransactionBuilder.reset();
                                    updateTransactionWhere.reset();
                                    updateTransactionWhere = updateTransactionBuilder.where();
                                    updateTransactionWhere.and(updateTransactionWhere.eq("id", pendingTransaction.getMappedTrxnID()),
                                            updateTransactionWhere.ne("category", stringValue));

                                    updateTransactionBuilder.updateColumnValue("category", stringValue);
                                    updateTransactionBuilder.updateColumnValue("is_sent_to_server", false);
                                    resultInt3 += updateTransactionBuilder.update();
                                }
                        }
                    }
                }

                // A purchaseTime of 0 (the default) means no purchase is recorded, and the
                // subscription step is skipped.
                long purchaseTime = DataHolder.getInstance().getPreferences(context).getLong("purchaseTime", 0L);
                boolean isPro = Utils.isUserSubscribed(context);
                // Four short note values are added to the generic list so the subscription query
                // below also accepts them.
                genericMerchantList.add("FI");
                genericMerchantList.add("FIN");
                genericMerchantList.add("FINA");
                genericMerchantList.add("FINAR");

                // Recategorise the app's own subscription charge made around the purchase time
                if (isPro && purchaseTime > 0L) {
                    queryTransactionBuilder.reset();
                    queryTransactionWhere.reset();
                    queryTransactionWhere = queryTransactionBuilder.where();
                    // A candidate must be an untouched "Misc" expense with one of six fixed
                    // amounts. Its note must be in the generic list or contain a fixed substring,
                    // and its time must fall within 60 s of the purchase. Example: 60L * 1000 =
                    // 60000 ms, so the window is [purchaseTime − 60000, purchaseTime + 60000].
                    queryTransactionWhere.and(queryTransactionWhere.eq("type", "EXPENSE"),
                            queryTransactionWhere.eq("category", "Misc"),
                            queryTransactionWhere.eq("is_user_defined_mapping", false),
                            queryTransactionWhere.eq("is_cancelled", false),
                            queryTransactionWhere.eq("is_moved_by_user", false),
                            queryTransactionWhere.eq("is_created_by_user", false),
                            queryTransactionWhere.or(queryTransactionWhere.eq("amount", 199), queryTransactionWhere.eq("amount", 36), queryTransactionWhere.eq("amount", 72), queryTransactionWhere.eq("amount", 49.99), queryTransactionWhere.eq("amount", 799), queryTransactionWhere.eq("amount", 1199)),
                            queryTransactionWhere.or(queryTransactionWhere.in("note", genericMerchantList), queryTransactionWhere.like("note", "%Google%")),
                            queryTransactionWhere.between("time_in_millis", purchaseTime - 60L * 1000, purchaseTime + 60L * 1000));

                    // Only exactly one candidate is renamed and moved to "Bills". With zero or
                    // several candidates, nothing is changed.
                    if (queryTransactionBuilder.countOf() == 1) {
                        int id = queryTransactionBuilder.queryForFirst().getId();
                        updateTransactionBuilder.reset();
                        updateTransactionWhere.reset();
                        updateTransactionWhere = updateTransactionBuilder.where();
                        updateTransactionWhere.eq("id", id);
                        updateTransactionBuilder.updateColumnValue("note", "Coinwell (Secure Money Manager)")
                                .updateColumnValue("category", "Bills")
                                .updateColumnValue("is_sent_to_server", false);
                        resultInt2 += updateTransactionBuilder.update();
                    }
                }
            }

            Utils.updateCategoryForCBRE(databaseManager, false);
            // Each counter starts at -1, so any update that ran can trigger the broadcast.
            // Example: if pass one's last mapping matched no rows, resultInt1 is 0 and the
            // broadcast is still sent. resultInt2 stays -1 only if every update added 0 to it.
            if (resultInt1 >= 0 || resultInt2 >= 0 || resultInt3 >= 0) {
                Utils.sendWidgetBroadcast(context);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Delegates to DatabaseManager.refreshGraphTable(); any exception is printed and not passed to
     * the caller.
     */
    public void updateGraphTable()
    {
        DatabaseManager databaseManager = DatabaseManager.getDataBaseManager(context);
        try
        {
            databaseManager.refreshGraphTable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
