/*
 * Holds one merchant rule in MERCHANT_MAPPING_TB: the raw merchant name, a standard name, a
 * category name and whether that category is user-defined. ORMLite fills the fields from columns,
 * and callers read and change them through the accessors. id can be read but not set.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Maps a merchant name to a standard name and a category. */
@DatabaseTable(tableName = "MERCHANT_MAPPING_TB")
public class MerchantMapping {
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    @DatabaseField(columnName = "category_name") private String categoryName = "";
    @DatabaseField(columnName = "merchant_name") private String merchantName = "";
    @DatabaseField(columnName = "standard_name") private String standardName = "";
    /**
     * Its setter is setIsUserDefinedCategory while the getter is isUserDefinedCategory. ORMLite
     * sets the field directly, so the names do not affect storage.
     */
    @DatabaseField(columnName = "is_user_defined_category") private boolean userDefinedCategory;

    public MerchantMapping() {
    }

    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public int getId() { return id; }
    public String getMerchantName() { return merchantName; }
    public void setMerchantName(String merchantName) { this.merchantName = merchantName; }
    public String getStandardName() { return standardName; }
    public void setStandardName(String standardName) { this.standardName = standardName; }
    public boolean isUserDefinedCategory() { return userDefinedCategory; }
    public void setIsUserDefinedCategory(boolean userDefinedCategory) { this.userDefinedCategory = userDefinedCategory; }
}
