/*
 * Serves BudgetFragment as both its window-insets listener and its CategoryCountOptionsDialog
 * callback, forwarding each event to a static BudgetFragment method.
 */
package com.dalsaro.fragments;

import com.dalsaro.util.CategoryCountOptionsDialog;

public final class BudgetInsetsListener implements androidx.core.view.OnApplyWindowInsetsListener,
        CategoryCountOptionsDialog.Callback {
    public final BudgetFragment fragment;

    public BudgetInsetsListener(BudgetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(
            android.view.View view, androidx.core.view.WindowInsetsCompat windowInsetsCompat) {
        // The insets BudgetFragment returns go back to the framework, so BudgetFragment decides
        // what remains for child views.
        return BudgetFragment.applyWindowInsets(fragment, view, windowInsetsCompat);
    }

    @Override
    public void onCategoryCountStateChanged(String str, boolean z) {
        BudgetFragment.handleCategoryCountStateChanged(fragment, str, z);
    }
}
