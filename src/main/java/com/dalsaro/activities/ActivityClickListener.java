/*
 * Click listener that pairs two untyped objects with a selector. On click it casts them to the
 * types the chosen handler expects and forwards them with the view. What first and second mean
 * depends on type, so whoever builds an instance must pass objects that match that branch; a
 * mismatch shows up only as a ClassCastException when the user taps.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.firebase.FirestoreSyncService;

public final class ActivityClickListener implements View.OnClickListener {
    /**
     * Receiver of the handler: an activity for types 0 to 3, or a settings fragment for the
     * fallback.
     */
    public final Object first;
    /**
     * Extra context for the handler, for example the filter Dialog for type 0 or the AlertDialog
     * for the fallback branch.
     */
    public final Object second;
    public final int type;

    public ActivityClickListener(Object obj, Object obj2, int i) {
        this.type = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                AccountsActivity.onApplyFilterClicked((AccountsActivity) this.first, (Dialog) this.second, view);
                return;
            case 1:
                AddExpenseActivity.onMoveTransactionClicked((AddExpenseActivity) this.first, (TextView) this.second, view);
                return;
            case 2:
                FirebaseSyncActivity.invokeEditMemberClick((FirebaseSyncActivity) this.first, (FirestoreSyncService.FamilyShareUser) this.second, view);
                return;
            case 3:
                TransactionListActivity.showAccountPicker((TransactionListActivity) this.first, (DatabaseManager) this.second, view);
                return;
            default:
                UserSettingsActivity.SettingsFragment.confirmMonthStartDay((UserSettingsActivity.SettingsFragment) this.first, (AlertDialog) this.second, view);
                return;
        }
    }
}
