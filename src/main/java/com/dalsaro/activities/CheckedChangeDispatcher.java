/*
 * Forwards checked-state changes of a compound button to SyncSharingActivity for type 0 and to
 * TransactionListActivity for any other type, casting the stored activity to match. The activity
 * must fit the branch, or the cast fails when the switch is toggled.
 */
package com.dalsaro.activities;

import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final AppCompatActivity activity;
    public final int type;

    public CheckedChangeDispatcher(AppCompatActivity appCompatActivity, int i) {
        this.type = i;
        this.activity = appCompatActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.type) {
            case 0:
                SyncSharingActivity.onSharedEntriesToggled((SyncSharingActivity) this.activity, compoundButton, z);
                return;
            default:
                TransactionListActivity.onReimburseToggled((TransactionListActivity) this.activity, compoundButton, z);
                return;
        }
    }
}
