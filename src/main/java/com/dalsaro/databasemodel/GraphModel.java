/*
 * Holds one row of GRAPHMODEL_TB: a category with its amount and whole-number percentage for a
 * given month and year. Only getters are declared and the fields are private, so values reach it
 * through ORMLite setting the fields from the table.
 */
package com.dalsaro.databasemodel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** Monthly amount and share per category, rebuilt from the expense and cash tables. */
@DatabaseTable(tableName = "GRAPHMODEL_TB")
public class GraphModel {
    @DatabaseField(generatedId = true, columnName = "id") private int id;
    @DatabaseField private float amount;
    @DatabaseField private String category = "";
    @DatabaseField private int month;
    @DatabaseField private int percentage;
    @DatabaseField private int year;

    public GraphModel() {
    }

    public float getAmount() { return amount; }
    public String getCategory() { return category; }
    public int getMonth() { return month; }
    public int getPercentage() { return percentage; }
    public int getYear() { return year; }
}
