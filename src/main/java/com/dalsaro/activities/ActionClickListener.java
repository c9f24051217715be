/*
 * A single click listener class serves several dialog buttons. The constructor stores up to four
 * captured objects plus a type code. onClick casts those objects back to concrete widgets and
 * passes them, with the clicked view, to a static handler on FirebaseSyncActivity or
 * TransactionListActivity. For the chosen type, callers must pass objects whose runtime classes
 * match the casts, or the click throws ClassCastException.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsaro.adapter.DialogTagsAdapter;
import com.dalsaro.databasemanager.DatabaseManager;
import com.dalsaro.firebase.FirestoreSyncService;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

public final class ActionClickListener implements View.OnClickListener{
    public final Object owner;
    public final Object firstValue;
    public final Object secondValue;
    public final Object thirdValue;
    /**
     * This slot is typed KeyEvent.Callback, which both View and Dialog implement. It can therefore
     * carry a MaterialButton for types 2 and 3 or a Dialog for the default branch.
     */
    public final KeyEvent.Callback fourthValue;
    public final int type;

    public ActionClickListener(Object owner,Object firstValue,Object secondValue,Object thirdValue,KeyEvent.Callback fourthValue, int type) {
       this.type = type;
       this.owner = owner;
       this.firstValue = firstValue;
       this.secondValue = secondValue;
       this.thirdValue = thirdValue;
       this.fourthValue = fourthValue;
    }

    @Override
    public final void onClick(View view) {
        // Any type outside 0 to 3 reaches the default branch. That branch treats owner as a
        // TransactionListActivity and fourthValue as a Dialog.
        switch (type) {
            // Types 0 and 1 were the confirm buttons of a three-field dialog that AddExpenseActivity's
            // account spinner listeners no longer open.
            case 0: break;
            case 1: break;
            case 2: FirebaseSyncActivity.invokeShareFamilyAccessClick((FirebaseSyncActivity) owner,((TextInputEditText)firstValue),((BottomSheetDialog)secondValue),((SwitchMaterial) thirdValue),((MaterialButton) fourthValue),view); break;
            case 3: FirebaseSyncActivity.invokeUpdateAccessClick((FirebaseSyncActivity)owner,((BottomSheetDialog)firstValue),((FirestoreSyncService.FamilyShareUser)secondValue),((SwitchMaterial)thirdValue),((MaterialButton)fourthValue),view);
                    break;
            default: Dialog tmp_dialog4 = (Dialog)fourthValue; TransactionListActivity.saveHashtags((TransactionListActivity)owner,((DialogTagsAdapter)firstValue),((TextView) secondValue),((DatabaseManager)thirdValue),tmp_dialog4,view); break;
        }
    }
}
