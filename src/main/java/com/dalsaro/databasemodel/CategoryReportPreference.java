/*
 * Holds one row of CATEGORY_REPORT_PREFERENCE_TB through ORMLite: a category name, a flag that
 * leaves it out of reports, a deletion flag, and sync fields for firebase id, owner, source,
 * update time and updater. ORMLite creates instances with the no-argument constructor and sets the
 * annotated fields directly. Every stored field except id has a getter and a setter.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Whether one owner counts a category in reports. */
@DatabaseTable(tableName = "CATEGORY_REPORT_PREFERENCE_TB")
public class CategoryReportPreference {
    /**
     * Assigned by the database when ORMLite inserts the row. It stays 0 on a new object, and no
     * accessor exposes it here.
     */
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    @DatabaseField private String category = "";
    @DatabaseField(columnName = "is_deleted") private boolean deleted;
    @DatabaseField(columnName = "exclude_from_reports") private boolean excludeFromReports;
    /**
     * Strings start empty rather than null, so getters on a fresh object return an empty string
     * until a setter changes them.
     */
    @DatabaseField(columnName = "firebase_id") private String firebaseId = "";
    @DatabaseField(columnName = "owner_id") private String ownerId = "";
    @DatabaseField private int source;
    @DatabaseField(columnName = "updated_at") private long updatedAt;
    @DatabaseField(columnName = "updated_by") private String updatedBy = "";

    public CategoryReportPreference() {
    }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public boolean isExcludeFromReports() { return excludeFromReports; }
    public void setExcludeFromReports(boolean excludeFromReports) { this.excludeFromReports = excludeFromReports; }
    public String getFirebaseId() { return firebaseId; }
    public void setFirebaseId(String firebaseId) { this.firebaseId = firebaseId; }
    public String getOwnerId() { return ownerId; }
    public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
    public int getSource() { return source; }
    public void setSource(int source) { this.source = source; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public String getUpdatedBy() { return updatedBy; }
    public void setUpdatedBy(String updatedBy) { this.updatedBy = updatedBy; }
}
