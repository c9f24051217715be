/*
 * Maps one BUDGET_TB row. Unlike Accounts, Bills, CashInFlow and Category, it is not Serializable
 * and keeps its amount as a double. Its period is two separate int fields, month and year, rather
 * than a timestamp. Deletion is a stored flag, so a removed budget can stay in the table as a row.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A monthly or yearly budget of one owner, per category or as a sum. */
@DatabaseTable(tableName = "BUDGET_TB")
public class Budget {
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    /**
     * A double holds about 15 significant digits, so amounts round-trip more exactly than the
     * float amounts in Bills and CashInFlow.
     */
    @DatabaseField private double amount;
    @DatabaseField(columnName = "budget_type") private String budgetType = "";
    @DatabaseField private String category = "";
    @DatabaseField(columnName = "creation_at") private long creationAt;
    /**
     * Setting this only marks the row, while a DAO delete removes it. Readers that should skip
     * deleted budgets must filter on is_deleted themselves.
     */
    @DatabaseField(columnName = "is_deleted") private boolean deleted;
    @DatabaseField(columnName = "firebase_id") private String firebaseId = "";
    /**
     * Plain int with no range check; this class does not fix whether months count from 0 or 1.
     */
    @DatabaseField private int month;
    @DatabaseField(columnName = "owner_id") private String ownerId = "";
    @DatabaseField(columnName = "set_date") private long setDate;
    @DatabaseField private int source;
    /**
     * Boolean in column is_sum; nothing here ties it to whether category is empty.
     */
    @DatabaseField(columnName = "is_sum") private boolean sum;
    @DatabaseField(columnName = "updated_at") private long updatedAt;
    @DatabaseField(columnName = "updated_by") private String updatedBy = "";
    @DatabaseField private int year;

    /**
     * Needed by OrmLite to create rows from query results.
     */
    public Budget() {
    }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public String getBudgetType() { return budgetType; }
    public void setBudgetType(String budgetType) { this.budgetType = budgetType; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public long getCreationAt() { return creationAt; }
    public void setCreationAt(long creationAt) { this.creationAt = creationAt; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public String getFirebaseId() { return firebaseId; }
    public void setFirebaseId(String firebaseId) { this.firebaseId = firebaseId; }
    public int getId() { return id; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public long getSetDate() { return setDate; }
    public void setSetDate(long setDate) { this.setDate = setDate; }
    public int getSource() { return source; }
    public void setSource(int source) { this.source = source; }
    public boolean isSum() { return sum; }
    public void setSum(boolean sum) { this.sum = sum; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public String getUpdatedBy() { return updatedBy; }
    public void setUpdatedBy(String updatedBy) { this.updatedBy = updatedBy; }
    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
}
