/*
 * Holds one expense row of TRANSACTION_TB through ORMLite: amount and currency, bank, account and
 * merchant text, category, type and tags, date parts and several timestamps, location, links to a
 * message and template, and sync fields such as firebase id, owner and update marks. Start and end
 * index pairs are kept for account, amount, bank and note, and mappedTrxnID links an entry to a
 * base expense. ORMLite builds objects with the no-argument constructor and sets annotated fields
 * directly. The accessors serve the rest of the app, and Serializable lets whole objects be passed
 * as serialized data.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** An expense row. */
@DatabaseTable(tableName = "TRANSACTION_TB")
public class Transaction implements Serializable {
    /**
     * Fixed at 1L; changing it makes objects serialized before the change fail to deserialize.
     * Every non-static, non-transient field below is part of the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Generated on insert, so a new object holds 0 until ORMLite creates its row. setId lets a
     * caller put a known row id on an object, and ORMLite update and delete calls use this field
     * as the key.
     */
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    @DatabaseField private String account = "";
    /**
     * The account, amount, bank and note index pairs are plain ints starting at 0. Any check that
     * a start does not pass its end is left to callers.
     */
    @DatabaseField private int accountEndIndex;
    @DatabaseField private int accountStartIndex;
    @DatabaseField(columnName = "ack_template_id") private int ackTemplateId;
    @DatabaseField private long ackTimestamp;
    /**
     * amount and cn_amount are separate floats, and setting one leaves the other unchanged. Code
     * that edits amount must also set the currency-neutral amount when the two should agree.
     */
    @DatabaseField private float amount;
    @DatabaseField private int amountEndIndex;
    @DatabaseField private int amountStartIndex;
    @DatabaseField private int bankEndIndex;
    @DatabaseField(columnName = "bank_name") private String bankName = "";
    @DatabaseField private int bankStartIndex;
    /**
     * Boolean fields start false. A new expense is not cancelled, created or moved by the user,
     * seen, sent, filtered out or user-mapped until a setter says so.
     */
    @DatabaseField(columnName = "is_cancelled") private boolean cancelled;
    @DatabaseField private String category = "";
    @DatabaseField private String city = "";
    @DatabaseField(columnName = "is_created_by_user") private boolean createdByUser;
    @DatabaseField private String currency = "";
    @DatabaseField(columnName = "cn_amount") private float currencyNeutralAmount;
    /**
     * customMonth and customYear are stored apart from month and year. Both pairs start at 0, and
     * nothing here derives one pair from the other.
     */
    @DatabaseField(columnName = "custom_month") private int customMonth;
    @DatabaseField(columnName = "custom_year") private int customYear;
    /**
     * date and day are free strings beside the int month and year, so keeping them consistent is
     * up to the code that sets them.
     */
    @DatabaseField private String date = "";
    @DatabaseField private String day = "";
    private boolean displaySourceTransaction; // a list display flag, not stored
    @DatabaseField private String expenseFrequency = "";
    @DatabaseField(columnName = "fo") private boolean filterOut;
    /**
     * Only a setter exists for firebaseId. ORMLite still writes and reads it through column
     * firebase_id.
     */
    @DatabaseField(columnName = "firebase_id") private String firebaseId = "";
    @DatabaseField private String hops = "";
    @DatabaseField(columnName = "image_path") private String imagePath = "";
    /**
     * Latitude and longitude start at 0.0, which is also a real coordinate, so 0,0 alone cannot
     * tell a placed entry from one without a location.
     */
    @DatabaseField private double latitude;
    @DatabaseField private double longitude;
    @DatabaseField(columnName = "mapped_trxn_id") private int mappedTrxnID = -1; // id of the base expense, -1 for none
    @DatabaseField(columnName = "merchant_details") private String merchantDetails = "";
    @DatabaseField private int month;
    @DatabaseField(columnName = "is_moved_by_user") private boolean movedByUser;
    @DatabaseField private String note = "";
    @DatabaseField private int noteEndIndex;
    @DatabaseField private int noteStartIndex;
    @DatabaseField(columnName = "order_id") private String orderId = "";
    @DatabaseField(columnName = "owner_id") private String ownerId = "";
    @DatabaseField(columnName = "pd") private String peerDevice = "";
    @DatabaseField private String pnr = "";
    /**
     * Stored as an int in column reim rather than a boolean, so it can hold values other than 0
     * and 1.
     */
    @DatabaseField(columnName = "reim") private int reimbursable;
    @DatabaseField private long reminderTimeInMillies;
    @DatabaseField(columnName = "is_seen") private boolean seenByUser;
    @DatabaseField(columnName = "is_sent_to_server") private boolean sentToServer;
    @DatabaseField(columnName = "sms_id") private int smsId;
    @DatabaseField(columnName = "s2") private int smsId2;
    /**
     * Timestamps sit side by side here (ackTimestamp, smsTimeStamp, sTime, timeInMillis,
     * reminderTimeInMillies, updatedAt). Each has its own setter, and none is derived from another
     * in this class.
     */
    @DatabaseField(columnName = "sms_time_stamp") private long smsTimeStamp;
    @DatabaseField private int source;
    /**
     * Its accessors are getsTime and setsTime, keeping the lower-case s of the field name.
     */
    @DatabaseField(columnName = "s_time") private long sTime;
    @DatabaseField private String tags = "";
    @DatabaseField(columnName = "template_id") private int templateId;
    @DatabaseField(columnName = "time_in_millis") private long timeInMillis;
    /**
     * trxn_id is a String separate from the int id key, and its accessors keep the underscore.
     */
    @DatabaseField private String trxn_id = "";
    @DatabaseField private String type = "";
    /**
     * The setter is spelled setTypeInfo while the field and getter use typeinfo.
     */
    @DatabaseField private String typeinfo = "";
    /**
     * updatedAt and updatedBy have setters but no getters here.
     */
    @DatabaseField(columnName = "updated_at") private long updatedAt;
    @DatabaseField(columnName = "updated_by") private String updatedBy = "";
    @DatabaseField(columnName = "is_user_defined_mapping") private boolean userDefinedMapping;
    /**
     * Its setter is setWalletbalance with a lower-case b. A stored 0 is a real balance, distinct
     * from the -999 default.
     */
    @DatabaseField(columnName = "walletbalance") private float walletBalance = -999; // -999: no wallet balance
    @DatabaseField private int year;

    /**
     * ORMLite needs this no-argument constructor to build objects for query results. Field
     * initialisers first set empty strings, mappedTrxnID -1 and walletBalance -999, and then
     * column values replace them.
     */
    public Transaction() {
    }

    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public int getAccountEndIndex() { return accountEndIndex; }
    public void setAccountEndIndex(int accountEndIndex) { this.accountEndIndex = accountEndIndex; }
    public int getAccountStartIndex() { return accountStartIndex; }
    public void setAccountStartIndex(int accountStartIndex) { this.accountStartIndex = accountStartIndex; }
    public int getAckTemplateId() { return ackTemplateId; }
    public void setAckTemplateId(int ackTemplateId) { this.ackTemplateId = ackTemplateId; }
    public long getAckTimestamp() { return ackTimestamp; }
    public void setAckTimestamp(long ackTimestamp) { this.ackTimestamp = ackTimestamp; }
    public float getAmount() { return amount; }
    public void setAmount(float amount) { this.amount = amount; }
    public int getAmountEndIndex() { return amountEndIndex; }
    public void setAmountEndIndex(int amountEndIndex) { this.amountEndIndex = amountEndIndex; }
    public int getAmountStartIndex() { return amountStartIndex; }
    public void setAmountStartIndex(int amountStartIndex) { this.amountStartIndex = amountStartIndex; }
    public int getBankEndIndex() { return bankEndIndex; }
    public void setBankEndIndex(int bankEndIndex) { this.bankEndIndex = bankEndIndex; }
    public String getBankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName; }
    public int getBankStartIndex() { return bankStartIndex; }
    public void setBankStartIndex(int bankStartIndex) { this.bankStartIndex = bankStartIndex; }
    public boolean isCancelled() { return cancelled; }
    /**
     * Boolean setters follow the form setIsX while getters are isX, as with setIsCancelled and
     * isCancelled.
     */
    public void setIsCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public boolean isCreatedByUser() { return createdByUser; }
    public void setIsCreatedByUser(boolean createdByUser) { this.createdByUser = createdByUser; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public float getCurrencyNeutralAmount() { return currencyNeutralAmount; }
    public void setCurrencyNeutralAmount(float currencyNeutralAmount) { this.currencyNeutralAmount = currencyNeutralAmount; }
    public int getCustomMonth() { return customMonth; }
    public void setCustomMonth(int customMonth) { this.customMonth = customMonth; }
    public int getCustomYear() { return customYear; }
    public void setCustomYear(int customYear) { this.customYear = customYear; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getDay() { return day; }
    public void setDay(String day) { this.day = day; }
    /**
     * No setter is declared, so within this class the flag keeps its false default.
     */
    public boolean isDisplaySourceTransaction() { return displaySourceTransaction; }
    public String getExpenseFrequency() { return expenseFrequency; }
    public boolean isFilterOut() { return filterOut; }
    public void setFilterOut(boolean filterOut) { this.filterOut = filterOut; }
    public void setFirebaseId(String firebaseId) { this.firebaseId = firebaseId; }
    public String getHops() { return hops; }
    public void setHops(String hops) { this.hops = hops; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public int getMappedTrxnID() { return mappedTrxnID; }
    /**
     * Named setMappedTransactionId while the getter is getMappedTrxnID. ORMLite sets the field
     * itself, so neither name matters for storage. Passing -1 clears the link to a base expense.
     */
    public void setMappedTransactionId(int mappedTrxnID) { this.mappedTrxnID = mappedTrxnID; }
    public String getMerchantDetails() { return merchantDetails; }
    public void setMerchantDetails(String merchantDetails) { this.merchantDetails = merchantDetails; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public boolean isMovedByUser() { return movedByUser; }
    public void setIsMovedByUser(boolean movedByUser) { this.movedByUser = movedByUser; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    /**
     * The note index pair has setters but no getters, unlike the account, amount and bank pairs.
     */
    public void setNoteEndIndex(int noteEndIndex) { this.noteEndIndex = noteEndIndex; }
    public void setNoteStartIndex(int noteStartIndex) { this.noteStartIndex = noteStartIndex; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public String getPeerDevice() { return peerDevice; }
    public void setPeerDevice(String peerDevice) { this.peerDevice = peerDevice; }
    public String getPnr() { return pnr; }
    public void setPnr(String pnr) { this.pnr = pnr; }
    public int getReimbursable() { return reimbursable; }
    public void setReimbursable(int reimbursable) { this.reimbursable = reimbursable; }
    public long getReminderTimeInMillies() { return reminderTimeInMillies; }
    public void setReminderTimeInMillies(long reminderTimeInMillies) { this.reminderTimeInMillies = reminderTimeInMillies; }
    public boolean isSeenByUser() { return seenByUser; }
    public void setIsSeenByUser(boolean seenByUser) { this.seenByUser = seenByUser; }
    public boolean isSentToServer() { return sentToServer; }
    public void setIsSentToServer(boolean sentToServer) { this.sentToServer = sentToServer; }
    public int getSmsId() { return smsId; }
    public void setSmsId(int smsId) { this.smsId = smsId; }
    public int getSmsId2() { return smsId2; }
    public void setSmsId2(int smsId2) { this.smsId2 = smsId2; }
    public long getSmsTimeStamp() { return smsTimeStamp; }
    public void setSmsTimeStamp(long smsTimeStamp) { this.smsTimeStamp = smsTimeStamp; }
    public int getSource() { return source; }
    public void setSource(int source) { this.source = source; }
    public long getsTime() { return sTime; }
    public void setsTime(long sTime) { this.sTime = sTime; }
    public String getTags() { return tags; }
    public void setTags(String tags) { this.tags = tags; }
    public int getTemplateId() { return templateId; }
    public void setTemplateId(int templateId) { this.templateId = templateId; }
    public long getTimeInMillis() { return timeInMillis; }
    public void setTimeInMillis(long timeInMillis) { this.timeInMillis = timeInMillis; }
    public String getTrxn_id() { return trxn_id; }
    public void setTrxn_id(String trxn_id) { this.trxn_id = trxn_id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTypeinfo() { return typeinfo; }
    public void setTypeInfo(String typeinfo) { this.typeinfo = typeinfo; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public void setUpdatedBy(String updatedBy) { this.updatedBy = updatedBy; }
    public boolean isUserDefinedMapping() { return userDefinedMapping; }
    public void setIsUserDefinedMapping(boolean userDefinedMapping) { this.userDefinedMapping = userDefinedMapping; }
    public float getWalletBalance() { return walletBalance; }
    public void setWalletbalance(float walletBalance) { this.walletBalance = walletBalance; }
    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
}
