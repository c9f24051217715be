/*
 * Holds one parsing template row in TEMPLATE_TB: template id and type, bank name, account type and
 * a value in column pd. Serializable lets whole objects be passed as serialized data, while
 * ORMLite fills the fields from the table.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** A message parsing template. */
@DatabaseTable(tableName = "TEMPLATE_TB")
public class Template implements Serializable {
    /**
     * Kept at 1L; changing it makes objects serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true, columnName = "id") private int id;
    @DatabaseField(columnName = "account_type") private String accountType = "";
    @DatabaseField(columnName = "bank_name") private String bankName = "";
    @DatabaseField(columnName = "pd") private String peerDevice = "";
    @DatabaseField(columnName = "template_id") private int templateID;
    @DatabaseField(columnName = "template_type") private String templateType = "";

    public Template() {
    }

    public String getAccountType() { return accountType; }
    public String getBankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName; }
    public void setPeerDevice(String peerDevice) { this.peerDevice = peerDevice; }
    public int getTemplateID() { return templateID; }
}
