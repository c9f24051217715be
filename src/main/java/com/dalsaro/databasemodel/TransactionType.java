package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A note-to-type rule: entries whose merchant text contains note get type. */
@DatabaseTable(tableName = "TRANSACTION_TYPE_DB")
public class TransactionType {
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    @DatabaseField private String note = "";
    @DatabaseField(columnName = "source_type") private String sourcetype = "";
    @DatabaseField private String type = "";
    @DatabaseField(columnName = "is_user_defined") private boolean userDefined;

    public TransactionType() {
    }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getSourcetype() { return sourcetype; }
    public void setSourcetype(String sourcetype) { this.sourcetype = sourcetype; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isUserDefined() { return userDefined; }
    public void setIsUserDefined(boolean userDefined) { this.userDefined = userDefined; }
}
