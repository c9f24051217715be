/*
 * Serves buttons in four dialogs. It stores an AppCompatActivity, two untyped values and a type
 * code, then casts them for one static handler per type. In types 0, 1 and 3, secondValue is the
 * Dialog and firstValue is the input widget or database manager. In type 2, firstValue is a
 * BottomSheetDialog and secondValue a FamilyShareUser. The stored activity must be the class that
 * the chosen case casts to.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.firebase.FirestoreSyncService;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class MoveDialogCancelListener implements View.OnClickListener{
    public final int type;
    public final AppCompatActivity activity;
    public final Object firstValue;
    public final Object secondValue;

    public MoveDialogCancelListener(AppCompatActivity activity, Object f , Object s, int type) {
        this.type = type;
        this.activity = activity;
        this.firstValue = f;
        this.secondValue = s;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0: Dialog tmp_d = (Dialog)secondValue; AddExpenseActivity.onMoveDialogCancel((AddExpenseActivity)activity,((DatabaseManager)firstValue),tmp_d, view); break;
            case 1: Dialog tmp_dialog1 = (Dialog)secondValue; AddExpenseActivity.onAskNumberOfEntriesConfirmed((AddExpenseActivity)activity,((EditText)firstValue),tmp_dialog1,view); break;
            case 2: FirebaseSyncActivity.invokeRevokeAccessClick((FirebaseSyncActivity) activity,(BottomSheetDialog)firstValue, (FirestoreSyncService.FamilyShareUser) secondValue,view); break;
            // Every type above 2 lands here, so the stored activity must be a HomeActivity.
            default: Dialog tmp_dialog3 = (Dialog)secondValue;HomeActivity.rescanFromDialog((HomeActivity) activity,((RadioButton)firstValue), tmp_dialog3, view); break;
        }
    }
}
