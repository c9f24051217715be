/*
 * Serves two roles for TransactionListActivity, as the search view's close listener and as a
 * window insets listener. It forwards each call to a static method of the activity and returns
 * that method's result unchanged.
 */
package com.dalsaro.activities;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class TransactionSearchListener implements SearchView.OnCloseListener, OnApplyWindowInsetsListener {
    public final TransactionListActivity activity;

    public TransactionSearchListener(TransactionListActivity transactionListActivity) {
        this.activity = transactionListActivity;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        return TransactionListActivity.applyWindowInsets(this.activity, view, windowInsetsCompat);
    }

    @Override // androidx.appcompat.widget.SearchView.OnCloseListener
    public boolean onClose() {
        return TransactionListActivity.onSearchCollapsed(this.activity);
    }
}
