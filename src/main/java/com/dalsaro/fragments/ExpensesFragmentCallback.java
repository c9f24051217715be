package com.dalsaro.fragments;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.dalsaro.customviews.CircleView;
import com.dalsaro.util.CategoryCountOptionsDialog;

/**
 * ExpensesFragment's callbacks: a tap on the pie centre, a change of a category's report counting,
 * and the window insets of its root view.
 */
public final class ExpensesFragmentCallback implements CircleView.OnCircleClickListener,
        CategoryCountOptionsDialog.Callback, OnApplyWindowInsetsListener {
    public final ExpensesFragment fragment;

    public ExpensesFragmentCallback(ExpensesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCircleClick() {
        ExpensesFragment.openTransactionsFromPieCentre(fragment);
    }

    @Override
    public void onCategoryCountStateChanged(String categoryName, boolean countedInReports) {
        // The fragment's handler takes the excluded state.
        ExpensesFragment.onCategoryCountChanged(fragment, categoryName, !countedInReports);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return ExpensesFragment.onApplyWindowInsets(fragment, view, insets);
    }
}
