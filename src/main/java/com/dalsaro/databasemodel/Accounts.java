/*
 * Maps one row of the ACCOUNTS table to a Serializable bean that OrmLite builds with the
 * no-argument constructor and fills field by field. Fields without columnName are stored under
 * their Java names, so renaming such a field renames its column and leaves data already stored
 * under the old name. Strings start as empty strings, so a row built in code writes "" rather than
 * null unless a setter is given null.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** A bank, card, wallet or khata account and its balance. */
@DatabaseTable(tableName = "ACCOUNTS")
public class Accounts implements Serializable {
    /**
     * Fixed so serialized Accounts stay readable after compatible field changes; change it only if
     * the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set by the database on insert. A new Accounts reads 0 here until it is created through a
     * DAO, and with no setter only OrmLite writes it.
     */
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    @DatabaseField private String account = "";
    /**
     * Has a getter but no setter in this class, so its value comes from stored rows.
     */
    @DatabaseField(columnName = "af") private boolean accountFilter;
    @DatabaseField(columnName = "account_type") private String accountType = "";
    @DatabaseField(columnName = "backup_balance") private float backupBalance;
    /**
     * Balances are float, which holds about seven significant digits: 12345678.9 is stored as
     * 12345679.
     */
    @DatabaseField(columnName = "balance_amount") private float balanceAmount;
    @DatabaseField(columnName = "bank_name") private String bankName = "";
    /**
     * Stored as a plain int with no range check here.
     */
    @DatabaseField(columnName = "bcd") private int billCycleDay;
    @DatabaseField private String currency = "";
    @DatabaseField private String displayName = "";
    @DatabaseField private String hops = "";
    /**
     * The column is isAutoUpdateBalance, taken from the field. The getter's getIs prefix does not
     * affect the mapping, because OrmLite reads fields directly.
     */
    @DatabaseField private boolean isAutoUpdateBalance;
    @DatabaseField private boolean isBusiness;
    @DatabaseField private boolean isManual;
    @DatabaseField(columnName = "last_update_date") private long lastUpdateDate;
    @DatabaseField(columnName = "parent_account") private String parentAccount = "";
    @DatabaseField(columnName = "pd") private String peerDevice = "";
    @DatabaseField(columnName = "update_runtime") private long updateRuntime;
    @DatabaseField(columnName = "owner_id") private String ownerId = "";
    @DatabaseField(columnName = "firebase_id") private String firebaseId = "";

    /**
     * Needed by OrmLite to instantiate rows when reading query results.
     */
    public Accounts() {
    }

    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public boolean isAccountFilter() { return accountFilter; }
    public String getAccountType() { return accountType; }
    public void setAccountType(String accountType) { this.accountType = accountType; }
    public float getBackupBalance() { return backupBalance; }
    public void setBackupBalance(float backupBalance) { this.backupBalance = backupBalance; }
    public float getBalanceAmount() { return balanceAmount; }
    public void setBalanceAmount(float balanceAmount) { this.balanceAmount = balanceAmount; }
    public String getBankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName; }
    public int getBillCycleDay() { return billCycleDay; }
    public void setBillCycleDay(int billCycleDay) { this.billCycleDay = billCycleDay; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getHops() { return hops; }
    public int getId() { return id; }
    public boolean getIsAutoUpdateBalance() { return isAutoUpdateBalance; }
    public void setIsAutoUpdateBalance(boolean isAutoUpdateBalance) { this.isAutoUpdateBalance = isAutoUpdateBalance; }
    public boolean getIsBusiness() { return isBusiness; }
    public void setIsBusiness(boolean isBusiness) { this.isBusiness = isBusiness; }
    public boolean getIsManual() { return isManual; }
    public void setIsManual(boolean isManual) { this.isManual = isManual; }
    public long getLastUpdateDate() { return lastUpdateDate; }
    public void setLastUpdateDate(long lastUpdateDate) { this.lastUpdateDate = lastUpdateDate; }
    public String getParentAccount() { return parentAccount; }
    public void setParentAccount(String parentAccount) { this.parentAccount = parentAccount; }
    public String getPeerDevice() { return peerDevice; }
    public void setPeerDevice(String peerDevice) { this.peerDevice = peerDevice; }
    public long getUpdateRuntime() { return updateRuntime; }
    public void setUpdateRuntimeDate(long updateRuntime) { this.updateRuntime = updateRuntime; }
}
