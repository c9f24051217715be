/*
 * Maps one BILLS_TB row to a Serializable bean. A bill carries separate long timestamps for when
 * it was generated, due, paid and acknowledged, two stored amounts, an int status, and integer
 * links to sms rows, templates, a transaction and a recurring series. The class computes nothing
 * and keeps none of these consistent with each other, so whatever writes a bill must set each
 * field it relies on. Fields stay at 0, false or "" until a setter or a loaded row changes them.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** A bill and its due, paid and acknowledged state. */
@DatabaseTable(tableName = "BILLS_TB")
public class Bills implements Serializable {
    /**
     * Fixed so serialized bills stay readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Generated on insert. Unlike Accounts, this class also exposes setId, so code can point an
     * object at an existing row's id before a DAO update or a delete by id.
     */
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    /**
     * Capitalised column name. SQLite matches column names case-insensitively, so queries naming
     * "account" still find it.
     */
    @DatabaseField(columnName = "Account") private String account = "";
    @DatabaseField(columnName = "account_type") private String accountType = "";
    /**
     * No columnName, so the column is ackTimestamp, separate from bill_paid_ack_time_in_millis
     * below; each is set through its own setter.
     */
    @DatabaseField private long ackTimestamp;
    /**
     * amountDue and amountPaid are independent floats; nothing here derives one from the other or
     * from billStatus.
     */
    @DatabaseField(columnName = "amount_due") private float amountDue;
    @DatabaseField(columnName = "amount_paid") private float amountPaid;
    /**
     * Timestamps start at 0 because long fields default to 0, and this class assigns them only
     * through their setters.
     */
    @DatabaseField(columnName = "bill_due_time_in_millis") private long billDueTimeInMillis;
    @DatabaseField(columnName = "biller_name") private String billerName = "";
    @DatabaseField(columnName = "bill_generate_time_in_millis") private long billGenerateTimeInMillis;
    @DatabaseField(columnName = "bill_paid_ack_time_in_millis") private long billPaidAckTimeInMillis;
    @DatabaseField(columnName = "bill_paid_time_in_millis") private long billPaidTimeInMillis;
    @DatabaseField(columnName = "bill_reference") private String billReference = "";
    /**
     * An int code whose values are not defined in this class.
     */
    @DatabaseField(columnName = "bill_status") private int billStatus;
    @DatabaseField private String currency = "";
    /**
     * The setter is named setCustomColorId while the field is customColorID. OrmLite maps by
     * field, so the accessor names do not affect the column custom_color_id.
     */
    @DatabaseField(columnName = "custom_color_id") private int customColorID;
    @DatabaseField(columnName = "custom_image_id") private int customImageID;
    @DatabaseField private String date = "";
    @DatabaseField(columnName = "fo") private boolean filterOut;
    @DatabaseField(columnName = "firebase_id") private String firebaseId = "";
    @DatabaseField private String hops = "";
    @DatabaseField(columnName = "image_path") private String imagePath = "";
    @DatabaseField(columnName = "owner_id") private String ownerId = "";
    @DatabaseField(columnName = "pd") private String peerDevice = "";
    /**
     * A long, while the other id links here are int.
     */
    @DatabaseField(columnName = "recurring_id") private long recurringID;
    @DatabaseField(columnName = "is_seen") private boolean seenByUser;
    @DatabaseField(columnName = "is_sent_to_server") private boolean sentToServer;
    @DatabaseField(columnName = "service_name") private String serviceName = "";
    /**
     * smsId and smsId2 (column s2) are separate links, and smsId2 has only a getter in this class.
     */
    @DatabaseField(columnName = "sms_id") private int smsId;
    @DatabaseField(columnName = "s2") private int smsId2;
    @DatabaseField private int source;
    @DatabaseField(columnName = "template_id_bill") private int templateIdBill;
    /**
     * No columnName, so this column keeps the camel-case name templateIdBillInfo between the
     * snake_case template_id_bill and template_id_bill_paid. Queries by column name must use that
     * exact form.
     */
    @DatabaseField private int templateIdBillInfo;
    @DatabaseField(columnName = "template_id_bill_paid") private int templateIdBillPaid;
    /**
     * Likewise stored under the column name transactionID.
     */
    @DatabaseField private int transactionID;
    /**
     * Free text with no fixed set of values in this class.
     */
    @DatabaseField private String type = "";
    @DatabaseField(columnName = "updated_at") private long updatedAt;
    @DatabaseField(columnName = "updated_by") private String updatedBy = "";

    /**
     * Needed by OrmLite to create instances when reading rows.
     */
    public Bills() {
    }

    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getAccountType() { return accountType; }
    public void setAccountType(String accountType) { this.accountType = accountType; }
    public long getAckTimestamp() { return ackTimestamp; }
    public void setAckTimestamp(long ackTimestamp) { this.ackTimestamp = ackTimestamp; }
    public float getAmountDue() { return amountDue; }
    public void setAmountDue(float amountDue) { this.amountDue = amountDue; }
    public float getAmountPaid() { return amountPaid; }
    public void setAmountPaid(float amountPaid) { this.amountPaid = amountPaid; }
    public long getBillDueTimeInMillis() { return billDueTimeInMillis; }
    public void setBillDueTimeInMillis(long billDueTimeInMillis) { this.billDueTimeInMillis = billDueTimeInMillis; }
    public String getBillerName() { return billerName; }
    public void setBillerName(String billerName) { this.billerName = billerName; }
    public long getBillGenerateTimeInMillis() { return billGenerateTimeInMillis; }
    public void setBillGenerateTimeInMillis(long billGenerateTimeInMillis) { this.billGenerateTimeInMillis = billGenerateTimeInMillis; }
    public long getBillPaidAckTimeInMillis() { return billPaidAckTimeInMillis; }
    public void setBillPaidAckTimeInMillis(long billPaidAckTimeInMillis) { this.billPaidAckTimeInMillis = billPaidAckTimeInMillis; }
    public long getBillPaidTimeInMillis() { return billPaidTimeInMillis; }
    public void setBillPaidTimeInMillis(long billPaidTimeInMillis) { this.billPaidTimeInMillis = billPaidTimeInMillis; }
    public String getBillReference() { return billReference; }
    public void setBillReference(String billReference) { this.billReference = billReference; }
    public int getBillStatus() { return billStatus; }
    public void setBillStatus(int billStatus) { this.billStatus = billStatus; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public int getCustomColorID() { return customColorID; }
    public void setCustomColorId(int customColorID) { this.customColorID = customColorID; }
    public int getCustomImageID() { return customImageID; }
    public void setCustomImageId(int customImageID) { this.customImageID = customImageID; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public void setFilterOut(boolean filterOut) { this.filterOut = filterOut; }
    public void setFirebaseId(String firebaseId) { this.firebaseId = firebaseId; }
    public String getHops() { return hops; }
    public void setHops(String hops) { this.hops = hops; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public String getPeerDevice() { return peerDevice; }
    public void setPeerDevice(String peerDevice) { this.peerDevice = peerDevice; }
    public long getRecurringID() { return recurringID; }
    public void setRecurringId(long recurringID) { this.recurringID = recurringID; }
    public boolean isSeenByUser() { return seenByUser; }
    public void setIsSeenByUser(boolean seenByUser) { this.seenByUser = seenByUser; }
    public boolean isSentToServer() { return sentToServer; }
    public void setIsSentToServer(boolean sentToServer) { this.sentToServer = sentToServer; }
    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public int getSmsId() { return smsId; }
    public void setSmsId(int smsId) { this.smsId = smsId; }
    public int getSmsId2() { return smsId2; }
    public void setSource(int source) { this.source = source; }
    public int getTemplateIdBill() { return templateIdBill; }
    public void setTemplateIdBill(int templateIdBill) { this.templateIdBill = templateIdBill; }
    public int getTemplateIdBillInfo() { return templateIdBillInfo; }
    public void setTemplateIdBillInfo(int templateIdBillInfo) { this.templateIdBillInfo = templateIdBillInfo; }
    public int getTemplateIdBillPaid() { return templateIdBillPaid; }
    public void setTemplateIdBillPaid(int templateIdBillPaid) { this.templateIdBillPaid = templateIdBillPaid; }
    public int getTransactionID() { return transactionID; }
    public void setTransactionID(int transactionID) { this.transactionID = transactionID; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public void setUpdatedBy(String updatedBy) { this.updatedBy = updatedBy; }
}
