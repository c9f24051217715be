/*
 * Asks whether a category counts in reports. show() refuses reserved categories with a toast.
 * Otherwise it opens a single-choice dialog with the current state selected. A pick that differs
 * from that state is stored through ReportCategoryExclusionRepository and then reported to the
 * callback.
 */
package com.dalsaro.util;

import android.content.Context;

import com.dalsaro.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** Lets the user choose whether a category counts in reports, budgets and totals. */
public final class CategoryCountOptionsDialog {
    private CategoryCountOptionsDialog() {
    }

    /**
     * countedInReports is true when the category now counts.
     */
    public interface Callback {
        void onCategoryCountStateChanged(String categoryName, boolean countedInReports);
    }

    /** The callback runs only when the choice changes. */
    public static void show(Context context, String categoryName, Callback callback) {
        // Reserved categories get only a toast, with no dialog and no callback.
        if (ReportCategoryExclusionRepository.isReservedCategory(categoryName)) {
            // "Misc" is compared after normalisation and gets its own message. Other reserved
            // names get the predefined one.
            Utils.showToast(context, context.getString("Misc".equalsIgnoreCase(ReportCategoryExclusionRepository.normalizeCategoryName(categoryName))
                    ? R.string.picker_reserved_misc : R.string.picker_reserved_predefined));
            return;
        }
        // Read once when the dialog opens, and the listener compares each pick against this
        // snapshot.
        boolean excluded = ReportCategoryExclusionRepository.isCategoryExcluded(context, categoryName);
        // Index 0 counts the category and index 1 excludes it. The listener relies on this order.
        String[] options = {context.getString(R.string.picker_option_count), context.getString(R.string.picker_option_exclude)};
        new MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle(categoryName)
                .setSingleChoiceItems(options, excluded ? 1 : 0, (dialog, which) -> {
                    dialog.dismiss();
                    boolean exclude = which == 1;
                    // Picking the current option only closes the dialog. Cancel changes nothing
                    // either.
                    if (exclude != excluded) {
                        ReportCategoryExclusionRepository.setCategoryExcluded(context, categoryName, exclude);
                        // The callback runs only after the new state has been stored.
                        callback.onCategoryCountStateChanged(categoryName, !exclude);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }
}
