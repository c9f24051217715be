/*
 * Mutable holder with a getter and setter per field; it computes nothing, so the total, share and
 * colour must all be set by whoever builds the rows.
 */
package com.dalsaro.bean;

/** One category row of the list and bar charts: its month total, share and colour. */
public class CategoryListChartItemModel {
    private String categoryName;
    private float categoryExpense;
    private float percentage;
    private int color;
    /**
     * Only stored here; it does not change categoryExpense or percentage.
     */
    private boolean notCountedInReports;

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public float getCategoryExpense() {
        return categoryExpense;
    }

    public void setCategoryExpense(float categoryExpense) {
        this.categoryExpense = categoryExpense;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isNotCountedInReports() {
        return notCountedInReports;
    }

    public void setNotCountedInReports(boolean notCountedInReports) {
        this.notCountedInReports = notCountedInReports;
    }
}
