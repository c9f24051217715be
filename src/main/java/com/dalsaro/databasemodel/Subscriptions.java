/*
 * Holds one recurring payment in SUBSCRIPTIONS_TB: merchant and display name, amount and currency,
 * paying account and bank, cycle, type, status and source, first and last payment times, total
 * paid and last update time. ORMLite creates instances with the no-argument constructor and sets
 * annotated fields directly. Every field except id has a getter and a setter for the app's own
 * code.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A recurring payment found among the expenses. */
@DatabaseTable(tableName = "SUBSCRIPTIONS_TB")
public class Subscriptions {
    /**
     * Generated on insert and readable only through getId, so an object built in code has id 0
     * until ORMLite creates its row.
     */
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    @DatabaseField private float amount;
    @DatabaseField private String currency = "";
    @DatabaseField private String displayName = "";
    @DatabaseField private long firstPayment;
    /**
     * Only this field and id carry an explicit column name; the other fields use their Java names
     * as column names.
     */
    @DatabaseField(columnName = "last_payment_time") private long lastPaymentTime;
    @DatabaseField private String merchant = "";
    /**
     * Stored apart from amount, and nothing here keeps it in step with the payments. Code that
     * records a payment must update it too.
     */
    @DatabaseField private float paidTotal;
    @DatabaseField private String paymentAccount = "";
    @DatabaseField private String paymentBank = "";
    @DatabaseField private String recurringCycle = "";
    @DatabaseField private int source;
    /**
     * status and source are plain ints with no set of allowed values declared here. Both start at
     * 0.
     */
    @DatabaseField private int status;
    @DatabaseField private String type = "";
    @DatabaseField private long updateTime;

    public Subscriptions() {
    }

    public float getAmount() { return amount; }
    public void setAmount(float amount) { this.amount = amount; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public long getFirstPayment() { return firstPayment; }
    public void setFirstPayment(long firstPayment) { this.firstPayment = firstPayment; }
    public int getId() { return id; }
    public long getLastPaymentTime() { return lastPaymentTime; }
    public void setLastPaymentTime(long lastPaymentTime) { this.lastPaymentTime = lastPaymentTime; }
    public String getMerchant() { return merchant; }
    public void setMerchant(String merchant) { this.merchant = merchant; }
    public float getPaidTotal() { return paidTotal; }
    public void setPaidTotal(float paidTotal) { this.paidTotal = paidTotal; }
    public String getPaymentAccount() { return paymentAccount; }
    public void setPaymentAccount(String paymentAccount) { this.paymentAccount = paymentAccount; }
    public String getPaymentBank() { return paymentBank; }
    public void setPaymentBank(String paymentBank) { this.paymentBank = paymentBank; }
    public String getRecurringCycle() { return recurringCycle; }
    public void setRecurringCycle(String recurringCycle) { this.recurringCycle = recurringCycle; }
    public int getSource() { return source; }
    public void setSource(int source) { this.source = source; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public long getUpdateTime() { return updateTime; }
    public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
}
