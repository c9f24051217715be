package com.dalsaro.dataholder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.dalsaro.R;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Bills;
import com.dalsaro.databasemodel.Transaction;
import com.maltaisn.icondialog.pack.IconDrawableLoader;
import com.maltaisn.icondialog.pack.IconPack;
import com.maltaisn.icondialog.pack.IconPackLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Process-wide state: the app's preferences, the category colour and image caches, the icon
 * library, and lists and selections handed from one screen to the next.
 */
public class DataHolder {
    private static final String PREFERENCES_NAME = "userBudget";
    private static DataHolder instance;

    private HashMap<String, Integer> categoryColorHashMap;
    // category -> drawable id (built-in categories) or icon library id (custom ones), -1 for none
    private HashMap<String, Integer> categoryImageHashMap;
    private ArrayList<String> categoryTitleList;
    private ArrayList<Transaction> transactionArrayList;
    private ArrayList<Bills> billsArrayList;
    private Transaction transaction;
    private int year;
    private int month;
    private Activity appInstance; // the running home screen
    private IconPack iconPack;
    private IconDrawableLoader iconDrawableLoader;

    private DataHolder() {
    }

    public static synchronized DataHolder getInstance() {
        if (instance == null) {
            instance = new DataHolder();
        }
        return instance;
    }

    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The icon library that custom categories and billers pick their icons from. */
    public synchronized IconPack getIconPack(Context context) {
        if (iconPack == null) {
            IconPackLoader loader = new IconPackLoader(context.getApplicationContext());
            iconPack = loader.load(R.xml.icon_pack, 0, Collections.singletonList(Locale.getDefault()), null);
            iconDrawableLoader = loader.getDrawableLoader();
        }
        return iconPack;
    }

    // A copy of the library icon, so tinting it leaves other users of the icon alone; null if absent.
    private Drawable iconDrawable(Context context, int iconId) {
        Drawable icon = getIconPack(context).getIconDrawable(iconId, iconDrawableLoader);
        return icon == null ? null : icon.getConstantState().newDrawable(context.getResources()).mutate();
    }

    private HashMap<String, Integer> categoryImages(Context context) {
        if (categoryImageHashMap == null) {
            categoryImageHashMap = DatabaseManager.getDataBaseManager(context).fetchCategoryImageFromDB(context);
        }
        return categoryImageHashMap;
    }

    private boolean isPredefinedCategory(Context context, String category) {
        return Arrays.asList(context.getResources().getStringArray(R.array.category_array)).contains(category);
    }

    /** Drawable resource id of a built-in category's icon; 0 for custom categories and unknown names. */
    public int getCategoryImageInt(Context context, String category) {
        Integer image = categoryImages(context).get(category);
        return image != null && image > 0 && isPredefinedCategory(context, category) ? image : 0;
    }

    // The library icon of a custom category, tinted with the category's colour; null if it has none.
    private Drawable customCategoryIcon(Context context, String category) {
        Integer image = categoryImages(context).get(category);
        if (image == null || image < 0 || isPredefinedCategory(context, category)) {
            return null;
        }
        Drawable icon = iconDrawable(context, image);
        if (categoryColorHashMap == null) {
            categoryColorHashMap = DatabaseManager.getDataBaseManager(context).fetchCategoryColorFromDB(context);
        }
        Integer color = categoryColorHashMap.get(category);
        if (icon != null && color != null) {
            icon.setTint(color);
        }
        return icon;
    }

    public Drawable getCategoryImageIcon(Context context, String category) {
        int image = getCategoryImageInt(context, category);
        if (image > 0) {
            return ContextCompat.getDrawable(context, image);
        }
        Drawable icon = customCategoryIcon(context, category);
        return icon != null ? icon : ContextCompat.getDrawable(context, R.drawable.ic_custom_category_1);
    }

    public Drawable getTransactionCategoryImageIcon(Context context, String category) {
        return getCategoryImageIcon(context, category);
    }

    /** The custom category icon drawn into a bitmap (for the widget); null if the category has none. */
    public Bitmap getCustomCategoryImageIcon(Context context, String category) {
        Drawable icon = customCategoryIcon(context, category);
        if (icon == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Expense categories are the rows of the category table. */
    public boolean isExpenseCategory(Context context, String category) {
        return categoryImages(context).containsKey(category);
    }

    /** A biller's library icon, tinted with the colour picked for it. */
    public Drawable getBillerCustomIcon(Context context, int customImageId, int customColorId) {
        Drawable icon = iconDrawable(context, customImageId);
        if (icon != null) {
            icon.setTint(customColorId);
        }
        return icon;
    }

    public HashMap<String, Integer> getCategoryColorHashMap() {
        return categoryColorHashMap;
    }

    public void setCategoryColorHashMap(HashMap<String, Integer> categoryColorHashMap) {
        this.categoryColorHashMap = categoryColorHashMap;
    }

    public HashMap<String, Integer> getCategoryImageHashMap() {
        return categoryImageHashMap;
    }

    public void setCategoryImageHashMap(HashMap<String, Integer> categoryImageHashMap) {
        this.categoryImageHashMap = categoryImageHashMap;
    }

    public ArrayList<String> getCategoryTitleList() {
        return categoryTitleList;
    }

    public void setCategoryTitleList(ArrayList<String> categoryTitleList) {
        this.categoryTitleList = categoryTitleList;
    }

    public ArrayList<Transaction> getTransactionArrayList() {
        return transactionArrayList;
    }

    public void setTransactionArrayList(ArrayList<Transaction> transactionArrayList) {
        this.transactionArrayList = transactionArrayList;
    }

    public ArrayList<Bills> getBillsArrayList() {
        return billsArrayList;
    }

    public void setBillsArrayList(ArrayList<Bills> billsArrayList) {
        this.billsArrayList = billsArrayList;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setAppInstance(Activity appInstance) {
        this.appInstance = appInstance;
    }
}
