/*
 * Holds one renaming rule in KHATA_DESCRIPTION_MAPPING_TB: original text, replacement text, bank
 * name and account. Objects come empty from ORMLite or filled through the four-argument
 * constructor, and only getters follow.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Renames a khata entry description for one account. */
@DatabaseTable(tableName = "KHATA_DESCRIPTION_MAPPING_TB")
public class KhataDescriptionMapping {
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    @DatabaseField private String account = "";
    @DatabaseField(columnName = "bank_name") private String bankName = "";
    /**
     * These column names (newDescription, originalDescription) differ from the field names, so
     * queries must use the column names.
     */
    @DatabaseField(columnName = "newDescription") private String descriptionNew = "";
    @DatabaseField(columnName = "originalDescription") private String descriptionOrg = "";

    public KhataDescriptionMapping() {
    }

    /**
     * Arguments run original, new, bank, account. Both descriptions are Strings, so swapping them
     * still compiles.
     */
    public KhataDescriptionMapping(String descriptionOrg, String descriptionNew, String bankName, String account) {
        this.descriptionOrg = descriptionOrg;
        this.descriptionNew = descriptionNew;
        this.bankName = bankName;
        this.account = account;
    }

    public String getAccount() { return account; }
    public String getBankName() { return bankName; }
    public String getDescriptionNew() { return descriptionNew; }
    public String getDescriptionOrg() { return descriptionOrg; }
}
