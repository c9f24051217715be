/*
 * Maps one CATEGORY row to a Serializable bean with string name, colour and image fields and a
 * whole-number budget; the database sets the id on insert.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** An expense category with its budget, colour and image. */
@DatabaseTable(tableName = "CATEGORY")
public class Category implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true, columnName = "id") private int id;
    /**
     * A long, so the budget holds whole numbers only: 250.75 has to become 250 or 251 before
     * setBudget.
     */
    @DatabaseField(columnName = "category_budget") private long budget;
    @DatabaseField private String category = "";
    @DatabaseField(columnName = "category_color") private String categoryColor = "";
    @DatabaseField(columnName = "image_name") private String imageName = "";
    @DatabaseField(columnName = "firebase_id") private String firebaseId = "";

    /**
     * Needed by OrmLite to build rows from query results.
     */
    public Category() {
    }

    public long getBudget() { return budget; }
    public void setBudget(long budget) { this.budget = budget; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getCategoryColor() { return categoryColor; }
    public void setCategoryColor(String categoryColor) { this.categoryColor = categoryColor; }
    public String getImageName() { return imageName; }
    public void setImageName(String imageName) { this.imageName = imageName; }
}
