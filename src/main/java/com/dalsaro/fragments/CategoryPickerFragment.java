/*
 * Shows a bottom dialog with a grid of categories to pick from, and reports the choice to the host
 * activity through OnCategoryItemClickListener. onAttach loads the fixed category names and binds
 * the listener. onCreateDialog builds the data set in this order: fixed names, then extra database
 * categories, then "Misc", then "NEW". It also wires search, tap and long-press handling. onStart
 * then re-sorts that same list by recent use. A tap on a category excluded from reports needs a
 * confirmation first, unless it was already confirmed in a static set that all picker instances
 * share.
 */
package com.dalsaro.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dalsaro.R;
import com.dalsaro.activities.CategoryReportPreferencesActivity;
import com.dalsaro.adapter.CategoryPickerGridAdapter;
import com.dalsaro.bean.CategoryPickerItemModel;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.databasemodel.Category;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.util.ReportCategoryExclusionRepository;
import com.dalsaro.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * A new instance should come from newInstance, so that onCreateDialog can read the category being
 * replaced from the arguments.
 */
public class CategoryPickerFragment extends DialogFragment {

    /**
     * Filled in onAttach and read in onCreateDialog; it excludes the cash-in-hand and multiple
     * types, and its entries pair by index with CatIconsResId.
     */
    String[] catNames;
    OnCategoryItemClickListener mListener;
    /**
     * Shared with the adapter, so the sort in onStart reorders what the grid shows once
     * notifyDataSetChanged runs.
     */
    ArrayList<CategoryPickerItemModel> dataSet = new ArrayList<>();
    CategoryPickerGridAdapter adapter;
    EditText etSearch;
    DynamicGridView gridView;
    LinearLayout categoryPickerContainer;
    /**
     * Loaded only in onStart; it tells built-in categories apart from custom ones for the sort and
     * for the options dialog.
     */
    List<String> categoryDefaultList;
    /**
     * Left out of the grid and passed back as the second listener argument; it is "" when no
     * argument was given.
     */
    private String existingCategory;
    /**
     * Static, so a confirmed pick of an excluded category lasts across picker instances for the
     * life of the process; keys come from sessionKey.
     */
    private static final Set<String> sessionAcknowledgedExcludedPicks = new HashSet<>();

    //attaching the icons (with same index) to category names
    int CatIconsResId[] = {
            R.drawable.ic_cat_bills,
            R.drawable.ic_cat_dining,
            R.drawable.ic_cat_education,
            R.drawable.ic_cat_emi,
            R.drawable.ic_cat_fuel,
            R.drawable.ic_cat_gadgets,
            R.drawable.ic_cat_groceries,
            R.drawable.ic_cat_grooming,
            R.drawable.ic_cat_health,
            R.drawable.ic_cat_household,
            R.drawable.ic_cat_house,
            R.drawable.ic_cat_investment,
            R.drawable.ic_cat_kids,
            R.drawable.ic_cat_leisure,
            R.drawable.ic_cat_business,
            R.drawable.ic_cat_shopping,
            R.drawable.ic_cat_transport,
            R.drawable.ic_cat_misc,
    };

    public interface OnCategoryItemClickListener {

        /**
         * selectedCat is a category name, "NEW", or "Modify Category"; for "Modify Category",
         * existingCat carries the category to edit.
         */
        void onCategoryItemClick(String selectedCat, String existingCat, long pos);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Loaded here rather than in onCreateDialog because onCreateDialog runs after onAttach and
        // needs the names already set.
        catNames = getResources().getStringArray(R.array.category_array_without_cash_in_hand_and_multiple);
        try {
            // The host context itself must implement the listener; a failed cast is rethrown with
            // a message naming that context.
            mListener = (OnCategoryItemClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnCategoryItemClickListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // restartApp is called, but onStart still goes on after it.
        if (DataHolder.getInstance() == null) {
            Utils.restartApp(getActivity(), "15");
        }
        Dialog dialog = getDialog();
        // Reloaded on each start; the sort below and showCategoryOptionsDialog both depend on it.
        categoryDefaultList = Arrays.asList(getResources().getStringArray(R.array.category_array));
        //Full width, half screen height, transparent background
        if (dialog != null) {
            // Fills the full width and half the screen height, for example 960 px tall on a 1920
            // px display.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) (getContext().getSystemService(Context.WINDOW_SERVICE));
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * .5f));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        //sort categories by their transaction count of the last 60 days, custom categories first; "NEW" and "Misc" stay in place
        QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getTransactionDao().queryBuilder();
        // catFreqList[i] holds the transaction count of dataSet[i] over the last 60 days, and it
        // is swapped in step with dataSet so the pairing holds.
        List<Integer> catFreqList = new ArrayList<Integer>();
        long maxFreq = 0;
        for (int i = 0; i < dataSet.size(); i++) {
            try {
                // reset clears the previous category's where clause, so each count uses only its
                // own filter.
                queryBuilder.reset();
                queryBuilder.where().between("time_in_millis", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 60, System.currentTimeMillis()).and().eq("category", dataSet.get(i).getCategoryName());
                catFreqList.add((int) queryBuilder.countOf());
                if (queryBuilder.countOf() > maxFreq) {
                    maxFreq = queryBuilder.countOf();
                }
            } catch (Exception e) {

            }
        }
        try {
            // After the increment, maxFreq is above every count. Adding it to a custom category's
            // count lifts every custom category above every built-in one. Example: if the largest
            // count is 5, maxFreq becomes 6, so a custom category with 0 uses becomes 6 and sorts
            // ahead of a built-in with 5.
            maxFreq++;
            // A bubble sort in descending order of the adjusted count. Any pair that involves
            // "NEW" or "Misc" is never swapped, so those two stay at the end where onCreateDialog
            // put them.
            for (int i = 0; i < dataSet.size() - 1; i++) {
                for (int j = 0; j < dataSet.size() - i - 1; j++) {
                    if (!dataSet.get(j).getCategoryName().equalsIgnoreCase("NEW") && !dataSet.get(j).getCategoryName().equalsIgnoreCase("Misc") && !dataSet.get(j + 1).getCategoryName().equalsIgnoreCase("NEW") && !dataSet.get(j + 1).getCategoryName().equalsIgnoreCase("Misc")) {
                        int freqCatA = catFreqList.get(j);
                        int freqCatB = catFreqList.get(j + 1);

                        if (!categoryDefaultList.contains(dataSet.get(j).getCategoryName())) {
                            freqCatA = (int) (catFreqList.get(j) + maxFreq);
                        }
                        if (!categoryDefaultList.contains(dataSet.get(j + 1).getCategoryName())) {
                            freqCatB = (int) (catFreqList.get(j + 1) + maxFreq);
                        }

                        // A strict less-than leaves ties in their current order.
                        if (freqCatA < freqCatB) {
                            CategoryPickerItemModel temp = dataSet.get(j);
                            dataSet.set(j, dataSet.get(j + 1));
                            dataSet.set(j + 1, temp);

                            Integer temp2 = catFreqList.get(j);
                            catFreqList.set(j, catFreqList.get(j + 1));
                            catFreqList.set(j + 1, temp2);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter is null only if onCreateDialog has not yet run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void categoryLongPressDialog(final String category) {
        // Holds the default message, used when the count is 0 or the query fails and leaves
        // transactionCount at -1.
        String messsage = "There are no transactions mapped with this category. It is safe to delete.\n\nDo you want to proceed?";
        QueryBuilder<Transaction, Integer> queryBuilder = DatabaseManager.getDataBaseManager(getContext()).getDatabaseHelper().getTransactionDao().queryBuilder();
        long transactionCount = -1;
        try {
            queryBuilder.where().eq("category", category);
            transactionCount = queryBuilder.countOf();
        } catch (Exception e) {

        }
        // Only a positive count switches to the message that names the number of affected
        // transactions.
        if (transactionCount > 0) {
            messsage = "You have " + transactionCount + " transactions mapped with this category. If you proceed, this category will be deleted and all these transactions will be mapped to 'Misc' category\n\nDo you want to proceed?";
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog);
        dialog.setTitle("Delete category?")
                .setMessage(messsage)
                .setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs only on "Yes, Delete"; it is followed by setting the
                        // app's data-update flag.
                        DatabaseManager.getDataBaseManager(getContext()).deleteCategory(category);
                        Utils.updateDataUpdateFlag(getContext());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    private TextView createCategoryOptionsTitle(String category) {
        TextView title = new TextView(getActivity());
        // Converts dp to pixels through the screen density; for example, 24 dp at density 2.0
        // becomes 48 px.
        int horizontalPadding = Math.round(24 * getResources().getDisplayMetrics().density);
        int topPadding = Math.round(20 * getResources().getDisplayMetrics().density);
        int bottomPadding = Math.round(8 * getResources().getDisplayMetrics().density);
        title.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        title.setText(category);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.TextColorPrimary));
        // Without a unit, setTextSize treats the value as sp.
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        return title;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dataSet.clear();
        try {
            // A missing bundle or key falls back to "", and then no fixed category is filtered
            // out.
            existingCategory = getArguments().getString("existingCategory", "");
        } catch (Exception e) {
            existingCategory = "";
        }
        final Dialog dialog = new Dialog(getActivity());
        // Called right after the dialog is created, because Android accepts window features only
        // before content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); //Remove dialog title
        //Show dialog at the bottom of the screen
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);

        String bigCat = getResources().getString(R.string.category_type_cash_in_hand);
        String multPle = getResources().getString(R.string.category_type_multiple);

        // "Misc" is skipped here and added once more near the end, and the category being replaced
        // is left out. The icon is chosen by the same index i.
        for (int i = 0; i < catNames.length; i++) {
            if (!catNames[i].equalsIgnoreCase("Misc") && !catNames[i].equalsIgnoreCase(existingCategory)) {
                CategoryPickerItemModel itemModel = new CategoryPickerItemModel();
                itemModel.setCategoryName(catNames[i]);
                itemModel.setCategoryIconResId(CatIconsResId[i]);
                dataSet.add(itemModel);
            }
        }

        // database categories not in cat_array
        QueryBuilder<Category, Integer> queryBuilder = DatabaseManager.getDataBaseManager(getActivity()).getDatabaseHelper().getCategoryDao().queryBuilder();
        Where where = queryBuilder.where();

        try {
            where.and(where.not().in("category", catNames), where.ne("category", bigCat), where.ne("category", multPle), where.ne("category", existingCategory));
            List<Category> extraDatabaseCategories = queryBuilder.query();
            if (extraDatabaseCategories != null && extraDatabaseCategories.size() > 0) {
                for (int i = 0; i < extraDatabaseCategories.size(); i++) {
                    Category category = extraDatabaseCategories.get(i);
                    CategoryPickerItemModel itemModel = new CategoryPickerItemModel();
                    itemModel.setCategoryName(category.getCategory());
                    // An "ICONLIB" image name carries a drawable resource id after the prefix. If
                    // that part does not parse, or the image is custom, the first built-in icon is
                    // used.
                    if (category.getImageName().startsWith("ICONLIB")) {
                        try {
                            itemModel.setCategoryIconResId(Integer.parseInt(category.getImageName().replace("ICONLIB", "")));
                        } catch (Exception e) {
                            itemModel.setCategoryIconResId(CatIconsResId[0]);
                        }
                    } else {//user custom image
                        itemModel.setCategoryIconResId(CatIconsResId[0]);
                    }
                    dataSet.add(itemModel);
                }
            }

            // Add "Miscellaneous" category.
            CategoryPickerItemModel itemModel = new CategoryPickerItemModel();
            // Added after all other categories, so "Misc" and then "NEW" end the list, which the
            // sort in onStart relies on.
            itemModel.setCategoryName("Misc");
            itemModel.setCategoryIconResId(R.drawable.ic_cat_misc);
            dataSet.add(itemModel);

            //Add "New" category
            CategoryPickerItemModel newCategory = new CategoryPickerItemModel();
            newCategory.setCategoryName("NEW");
            newCategory.setCategoryIconResId(R.drawable.ic_add_category_plus);
            dataSet.add(newCategory);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built on the shared dataSet list, so the reorder in onStart and the filtering both act
        // on the same items.
        adapter = new CategoryPickerGridAdapter(getActivity(), dataSet, 3);

        dialog.setContentView(R.layout.dialog_category_picker);
        etSearch = dialog.findViewById(R.id.etCategorySearch);
        dialog.findViewById(R.id.allCategoriesLink).setOnClickListener(view -> openReportPreferences(dialog, view));
        // Search stays hidden for 19 items or fewer, counting "Misc" and "NEW".
        if (dataSet.size() <= 19) {
            etSearch.setVisibility(View.GONE);
        } else {
            etSearch.setVisibility(View.VISIBLE);
        }

        gridView = dialog.findViewById(R.id.categoryPickerGrid);
        gridView.setAdapter(adapter);

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        categoryPickerContainer = dialog.findViewById(R.id.categoryPickerContainer);
        //hide dragged item after clicking outside the categories
        categoryPickerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the empty area around the grid ends a drag that a long press started.
                if (gridView.isEditMode()) {
                    gridView.stopEditMode();
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Every tap sets this preference before the pick is handled, even when the pick is
                // then cancelled.
                DataHolder.getInstance().getPreferences(getContext()).edit().putBoolean("ShowRateApp", true).apply();
                CategoryPickerItemModel selectedCategory = (CategoryPickerItemModel) adapter.getItem(position);
                handleCategoryPick(selectedCategory, position, dialog);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                CategoryPickerItemModel selectedCategory = (CategoryPickerItemModel) adapter.getItem(position);
                // A long press on "NEW" acts the same as a tap; any other item opens the options
                // dialog.
                if (selectedCategory.getCategoryName().equalsIgnoreCase("NEW")) {
                    mListener.onCategoryItemClick(selectedCategory.getCategoryName(), existingCategory, position);
                    dialog.dismiss();
                } else {
                    showCategoryOptionsDialog(selectedCategory.getCategoryName(), position, dialog);
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {
                // Ends edit mode as soon as a drag would move an item, so items are not rearranged
                // by dragging.
                gridView.stopEditMode();//hide dragged item
            }
        });
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set on the window attributes after the dialog exists, so the custom animation applies to
        // how it shows and hides.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;//onscreen transition effect
        // Both values are reset to -1 with commit, which writes them synchronously, each time the
        // picker is created.
        DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillIconColor", -1).commit();
        DataHolder.getInstance().getPreferences(getContext()).edit().putInt("selectedBillIconId", -1).commit();
    }

    /**
     * Stores the category being replaced under the key that onCreateDialog reads.
     */
    public static CategoryPickerFragment newInstance(String existingCategory) {
        CategoryPickerFragment categoryPickerFragment = new CategoryPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("existingCategory", existingCategory);
        categoryPickerFragment.setArguments(bundle);
        return categoryPickerFragment;
    }

    private static String sessionKey(String categoryName) {
        // Lower-cases with a fixed English locale, so keys match whatever the device language is;
        // names that differ only in case or normalization share one key.
        return ReportCategoryExclusionRepository.normalizeCategoryName(categoryName).toLowerCase(Locale.ENGLISH);
    }

    private void showCategoryOptionsDialog(final String category, final int position, final Dialog pickerDialog) {
        // Reserved categories show an explanatory toast and get no options dialog at all; "Misc"
        // gets its own message.
        if (ReportCategoryExclusionRepository.isReservedCategory(category)) {
            String message = "Misc".equalsIgnoreCase(ReportCategoryExclusionRepository.normalizeCategoryName(category))
                    ? getString(R.string.picker_reserved_misc)
                    : getString(R.string.picker_reserved_predefined);
            Utils.showToastLong(getContext(), message);
            return;
        }
        final boolean excluded = ReportCategoryExclusionRepository.isCategoryExcluded(getContext(), category);
        boolean predefined = categoryDefaultList.contains(category);
        List<String> optionItems = new ArrayList<>();
        // Option 0 is always the exclusion toggle. Its label depends on whether the category is
        // currently excluded, and the click handler relies on this index.
        optionItems.add(getString(excluded ? R.string.picker_option_count : R.string.picker_option_exclude));
        // Built-in categories cannot be modified, so they show only the toggle.
        if (!predefined) {
            optionItems.add(getString(R.string.picker_option_modify));
        }

        new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setCustomTitle(createCategoryOptionsTitle(category))
                .setItems(optionItems.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ReportCategoryExclusionRepository.setCategoryExcluded(getContext(), category, !excluded);
                            // Clears any earlier confirmation, so if the category is excluded
                            // again, the next tap asks again.
                            sessionAcknowledgedExcludedPicks.remove(sessionKey(category));
                            adapter.notifyDataSetChanged();
                            Utils.showToast(getContext(), getString(excluded ? R.string.picker_toast_included : R.string.picker_toast_excluded, category));
                        } else {
                            // Reaches the host with the sentinel "Modify Category" and the
                            // category as the existing name, then closes the picker.
                            mListener.onCategoryItemClick("Modify Category", category, position);
                            pickerDialog.dismiss();
                        }
                    }
                })
                .show();
    }

    private void handleCategoryPick(CategoryPickerItemModel model, final int position, final Dialog pickerDialog) {
        final String categoryName = model.getCategoryName();
        // Passes straight through when the category is not excluded or its pick was already
        // confirmed; otherwise the choice waits on the dialog below.
        if (!ReportCategoryExclusionRepository.isCategoryExcluded(getContext(), categoryName)
                || sessionAcknowledgedExcludedPicks.contains(sessionKey(categoryName))) {
            mListener.onCategoryItemClick(categoryName, existingCategory, position);
            pickerDialog.dismiss();
            return;
        }
        new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(getString(R.string.picker_excluded_pick_title, categoryName))
                .setMessage(R.string.picker_excluded_pick_message)
                .setPositiveButton(R.string.picker_excluded_pick_use, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the confirmation, so later taps on the same category skip this
                        // dialog.
                        sessionAcknowledgedExcludedPicks.add(sessionKey(categoryName));
                        mListener.onCategoryItemClick(categoryName, existingCategory, position);
                        pickerDialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.picker_excluded_pick_count, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the exclusion, so the category counts in reports again, then
                        // completes the pick.
                        ReportCategoryExclusionRepository.setCategoryExcluded(getContext(), categoryName, false);
                        adapter.notifyDataSetChanged();
                        Utils.showToast(getContext(), getString(R.string.picker_toast_included, categoryName));
                        mListener.onCategoryItemClick(categoryName, existingCategory, position);
                        pickerDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    // Static entry point for FragmentClickListener.
    static void openReportPreferences(CategoryPickerFragment f, Dialog pickerDialog, View anchor) { f.openReportPreferences(pickerDialog, anchor); }

    /**
     * Starts the report preferences screen first and then closes the picker.
     */
    private void openReportPreferences(Dialog pickerDialog, View anchor) {
        Intent intent = new Intent(getActivity(), CategoryReportPreferencesActivity.class);
        startActivity(intent);
        pickerDialog.dismiss();
    }

}
