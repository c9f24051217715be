/*
 * Maps one CASHINFLOW_TB row to a Serializable bean. The same moment can be held several ways at
 * once: timeInMillis and smsTimeStamp as longs, date and day as strings, and month, year,
 * customMonth and customYear as ints. Money is likewise held as amount, currencyNeutralAmount and
 * walletBalance. The class keeps none of these in step, so whatever writes a row must set each one
 * its readers rely on.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** A cash-in-hand row: ATM withdrawals and cash received. */
@DatabaseTable(tableName = "CASHINFLOW_TB")
public class CashInFlow implements Serializable {
    /**
     * Fixed so serialized rows stay readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Generated on insert; setId lets code target an existing row for a DAO update.
     */
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    @DatabaseField private String account = "";
    @DatabaseField private float amount;
    /**
     * The field atmRef is stored in column note, so SQL or query-builder code must use "note", not
     * the field name.
     */
    @DatabaseField(columnName = "note") private String atmRef = "";
    @DatabaseField(columnName = "bank_name") private String bankName = "";
    /**
     * Cancellation is a flag on the row, and the row itself stays in the table.
     */
    @DatabaseField(columnName = "is_cancelled") private boolean cancelled;
    @DatabaseField private String city = "";
    @DatabaseField(columnName = "icu") private boolean createdByUser;
    @DatabaseField private String currency = "";
    /**
     * Kept in column cn_amount beside amount; nothing here converts between them or applies
     * currency.
     */
    @DatabaseField(columnName = "cn_amount") private float currencyNeutralAmount;
    /**
     * customMonth and customYear sit beside month and year and are set separately. This class does
     * not derive either pair from the other or from timeInMillis.
     */
    @DatabaseField(columnName = "custom_month") private int customMonth;
    @DatabaseField(columnName = "custom_year") private int customYear;
    @DatabaseField private String date = "";
    @DatabaseField private String day = "";
    @DatabaseField(columnName = "fo") private boolean filterOut;
    @DatabaseField(columnName = "firebase_id") private String firebaseId = "";
    @DatabaseField private String hops = "";
    @DatabaseField(columnName = "image_path") private String imagePath = "";
    /**
     * Coordinates default to 0.0, which is also a real position, so an unset location can't be
     * told from one at 0,0 by value alone.
     */
    @DatabaseField private double latitude;
    @DatabaseField private double longitude;
    @DatabaseField private int month;
    /**
     * The field moreInfo is stored in column merchant_details.
     */
    @DatabaseField(columnName = "merchant_details") private String moreInfo = "";
    @DatabaseField(columnName = "owner_id") private String ownerId = "";
    @DatabaseField(columnName = "pd") private String peerDevice = "";
    @DatabaseField(columnName = "is_seen") private boolean seenByUser;
    @DatabaseField(columnName = "is_sent_to_server") private boolean sentToServer;
    /**
     * smsId and smsId2 (column s2) are separate links, and smsId2 has only a getter here.
     */
    @DatabaseField(columnName = "sms_id") private int smsId;
    @DatabaseField(columnName = "s2") private int smsId2;
    /**
     * Kept separately from timeInMillis; setting one leaves the other unchanged.
     */
    @DatabaseField(columnName = "sms_time_stamp") private long smsTimeStamp;
    @DatabaseField private int source;
    /**
     * One string; any splitting into separate tags happens outside this class.
     */
    @DatabaseField private String tags = "";
    @DatabaseField(columnName = "template_id") private int templateId;
    @DatabaseField(columnName = "time_in_millis") private long timeInMillis;
    /**
     * No columnName, so the column keeps the field's name trxn_id.
     */
    @DatabaseField private String trxn_id = "";
    @DatabaseField private String type = "";
    @DatabaseField(columnName = "updated_at") private long updatedAt;
    @DatabaseField(columnName = "updated_by") private String updatedBy = "";
    @DatabaseField(columnName = "walletbalance") private float walletBalance = -999; // -999: no wallet balance
    @DatabaseField private int year;

    /**
     * Needed by OrmLite to build instances from query results; the field initialisers above run
     * here first.
     */
    public CashInFlow() {
    }

    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public float getAmount() { return amount; }
    public void setAmount(float amount) { this.amount = amount; }
    public String getAtmRef() { return atmRef; }
    public void setAtmRef(String atmRef) { this.atmRef = atmRef; }
    public String getBankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName; }
    public boolean isCancelled() { return cancelled; }
    public void setIsCancelled(boolean cancelled) { this.cancelled = cancelled; }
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
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public String getMoreInfo() { return moreInfo; }
    public void setMoreInfo(String moreInfo) { this.moreInfo = moreInfo; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public String getPeerDevice() { return peerDevice; }
    public void setPeerDevice(String peerDevice) { this.peerDevice = peerDevice; }
    public boolean isSeenByUser() { return seenByUser; }
    public void setIsSeenByUser(boolean seenByUser) { this.seenByUser = seenByUser; }
    public boolean isSentToServer() { return sentToServer; }
    public int getSmsId() { return smsId; }
    public void setSmsId(int smsId) { this.smsId = smsId; }
    public int getSmsId2() { return smsId2; }
    public long getSmsTimeStamp() { return smsTimeStamp; }
    public void setSmsTimeStamp(long smsTimeStamp) { this.smsTimeStamp = smsTimeStamp; }
    public int getSource() { return source; }
    public void setSource(int source) { this.source = source; }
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
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public void setUpdatedBy(String updatedBy) { this.updatedBy = updatedBy; }
    public float getWalletBalance() { return walletBalance; }
    public void setWalletbalance(float walletBalance) { this.walletBalance = walletBalance; }
    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
}
