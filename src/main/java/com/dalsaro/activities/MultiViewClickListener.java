/*
 * Sends a view click to one of three static handlers in different activities, chosen by type, and
 * casts the stored target to the activity that handler expects.
 */
package com.dalsaro.activities;

import android.view.View;

public final class MultiViewClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    public MultiViewClickListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.type;
        Object obj = this.target;
        // A target that does not match its type throws ClassCastException when the click happens,
        // not at construction.
        switch (i) {
            case 0:
                WebAppActivity.onRetryClick((WebAppActivity) obj, view);
                return;
            case 1:
                CategoryDetailsActivity.startAddExpense((CategoryDetailsActivity) obj, view);
                return;
            default:
                FirebaseSyncActivity.invokeAddMemberClick((FirebaseSyncActivity) obj, view);
                return;
        }
    }
}
