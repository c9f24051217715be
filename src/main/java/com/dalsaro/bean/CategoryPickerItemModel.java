package com.dalsaro.bean;

// One tile of the category picker: the category's name and its icon.
public class CategoryPickerItemModel {
    private String categoryName = "";
    private int categoryIconResId;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCategoryIconResId(int categoryIconResId) {
        this.categoryIconResId = categoryIconResId;
    }
}
