/*
 * Shows category names in a ListView and keeps each row's counted status and menu in step with the
 * stored exclusions. loadCategories rebuilds the list from the database on resume, when the window
 * regains focus, after the count dialog reports a change, and after a delete. bindRow reads the
 * exclusion state again every time a row is drawn. The row menu and the delete confirmation reach
 * this activity through static methods that take it as their first argument.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalsaro.R;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.CategoryCountOptionsDialog;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The category hub: every category with whether it counts in reports, budgets and totals. A tap
 * changes that; the row menu edits or deletes the category. The categories the app relies on
 * (Misc, Multiple, Cash In Hand) always count and cannot be edited or deleted here.
 */
public class CategoryReportPreferencesActivity extends BaseActivity implements CategoryCountOptionsDialog.Callback {
    /**
     * Holds only the category names; everything else on a row is looked up by name each time the
     * row is drawn.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Visible only while the list has no names.
     */
    private TextView emptyTV;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawing behind the system bars makes the insets listener below responsible for keeping
        // the title and list clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_category_report_preferences);
        TextView titleTV = findViewById(R.id.category_report_title);
        titleTV.setOnClickListener(v -> onBackPressed());
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.category_report_root), new ListenerAdapter(titleTV, 1));
        emptyTV = findViewById(R.id.category_report_empty);
        adapter = new ArrayAdapter<String>(this, R.layout.row_category_report_preference, R.id.category_report_row_name) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // super fills the name TextView from the item and may reuse convertView, so
                // bindRow must reset every view it touches, including the more button's visibility
                // and listener.
                View row = super.getView(position, convertView, parent);
                bindRow(row, getItem(position));
                return row;
            }
        };
        ListView listView = findViewById(R.id.category_report_list);
        listView.setAdapter(adapter);
        // This activity is passed as the dialog's Callback, so a saved choice comes back through
        // onCategoryCountStateChanged.
        listView.setOnItemClickListener((parent, view, position, id) ->
                CategoryCountOptionsDialog.show(this, adapter.getItem(position), this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up categories added or renamed while this screen was in the
        // background.
        loadCategories();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The edit dialog saves on its own; the list is read again once it closes.
        if (hasFocus) {
            loadCategories();
        }
    }

    private void loadCategories() {
        List<String> names = new ArrayList<>();
        List<Category> categories = DatabaseManager.getDataBaseManager(this).getDistinctCategoryList();
        if (categories != null) {
            for (Category category : categories) {
                // Null and whitespace-only names are skipped, and exact duplicates are kept only
                // once; the check is case-sensitive, so "Food" and "food" both stay.
                if (category.getCategory() != null && !category.getCategory().trim().isEmpty() && !names.contains(category.getCategory())) {
                    names.add(category.getCategory());
                }
            }
        }
        // Sorting ignores case: ["b", "A", "b", " "] from the database becomes ["A", "b"].
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        // clear and addAll each notify the ListView, so rows are redrawn and bindRow re-reads the
        // exclusion state.
        adapter.clear();
        adapter.addAll(names);
        emptyTV.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void bindRow(View row, String categoryName) {
        ((ImageView) row.findViewById(R.id.category_report_row_icon))
                .setImageDrawable(DataHolder.getInstance().getCategoryImageIcon(this, categoryName));
        // Reserved is tested first, so its status text wins over the excluded flag.
        boolean reserved = ReportCategoryExclusionRepository.isReservedCategory(categoryName);
        boolean excluded = ReportCategoryExclusionRepository.isCategoryExcluded(this, categoryName);
        TextView statusTV = row.findViewById(R.id.category_report_row_status);
        statusTV.setText(reserved ? R.string.category_report_always_counted
                : excluded ? R.string.category_report_not_counted : R.string.category_report_counted);
        statusTV.setTextColor(ContextCompat.getColor(this, excluded ? R.color.red_alert : R.color.TextColorSub));
        View more = row.findViewById(R.id.category_report_row_more);
        // INVISIBLE rather than GONE keeps the button's space, so reserved rows line up with the
        // others while their edit and delete menu stays out of reach.
        more.setVisibility(reserved ? View.INVISIBLE : View.VISIBLE);
        more.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(this, v);
            popupMenu.inflate(R.menu.menu_category_report_row);
            popupMenu.setOnMenuItemClickListener(new CategoryMenuItemListener(this, categoryName));
            popupMenu.show();
        });
    }

    @Override
    public void onCategoryCountStateChanged(String categoryName, boolean countedInReports) {
        // Marks data as changed through Utils, as the delete path also does, then redraws the
        // statuses.
        Utils.updateDataUpdateFlag(this);
        loadCategories();
    }

    static boolean onCategoryMenuItemClick(CategoryReportPreferencesActivity activity, String categoryName, MenuItem item) {
        // Any item other than edit is taken as delete; returning true marks the click as handled.
        if (item.getItemId() == R.id.category_report_menu_edit) {
            Utils.modifyCategoryDialog(activity, categoryName);
        } else {
            activity.confirmDelete(categoryName);
        }
        return true;
    }

    private void confirmDelete(String categoryName) {
        // A null negative listener still dismisses the dialog, so cancel deletes nothing.
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(getString(R.string.category_report_delete_title, categoryName))
                .setMessage(R.string.category_report_delete_message)
                .setPositiveButton(R.string.category_report_delete, new ConfirmDialogClickListener(this, categoryName, 1))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    static void confirmDeleteCategory(CategoryReportPreferencesActivity activity, String categoryName, DialogInterface dialog, int which) {
        // Also drops the category's report preference and moves its expenses to Misc.
        DatabaseManager.getDataBaseManager(activity).deleteCategory(categoryName);
        Utils.updateDataUpdateFlag(activity);
        // The dialog is dismissed and the list reloaded right away, so the removed name leaves the
        // screen at once.
        dialog.dismiss();
        activity.loadCategories();
    }

    // The title bar takes the status bar height, the list the navigation bar height.
    static WindowInsetsCompat applyWindowInsets(TextView titleTV, View root, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // 16dp in pixels: at a density of 2.625 that is (int) 42.0 = 42.
        int padding = (int) (16 * titleTV.getResources().getDisplayMetrics().density);
        // Bottom padding is the plain 16dp because the title sits at the top and takes no
        // navigation bar inset.
        titleTV.setPadding(bars.left + padding, bars.top + padding, bars.right + padding, padding);
        root.setPadding(0, 0, 0, bars.bottom);
        // Consuming the insets stops child views from padding for the same bars again.
        return WindowInsetsCompat.CONSUMED;
    }
}
