/*
 * Dialog listener that stores an activity and a payload. When a button or item is pressed, it
 * casts both to the types the branch needs and passes them on with the dialog and the pressed
 * index. Three of the five branches expect a GoogleSignInAccount payload, one a String and one an
 * array of item labels.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final AppCompatActivity activity;
    /**
     * Its runtime type follows the branch: CharSequence[] for 0, String for 1, and
     * GoogleSignInAccount for 2, 3 and the fallback.
     */
    public final Object payload;
    public final int type;

    public ConfirmDialogClickListener(AppCompatActivity appCompatActivity, Object obj, int i) {
        this.type = i;
        this.activity = appCompatActivity;
        this.payload = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0:
                AddExpenseActivity.handleImageDialogChoice((AddExpenseActivity) this.activity, (CharSequence[]) this.payload, dialogInterface, i);
                return;
            case 1:
                CategoryReportPreferencesActivity.confirmDeleteCategory((CategoryReportPreferencesActivity) this.activity, (String) this.payload, dialogInterface, i);
                return;
            case 2:
                EmailTrackingSetupActivity.onEmailAccountConfirmed((EmailTrackingSetupActivity) this.activity, (GoogleSignInAccount) this.payload, dialogInterface, i);
                return;
            case 3:
                SyncSharingActivity.onUseNewAccountClick((SyncSharingActivity) this.activity, (GoogleSignInAccount) this.payload, dialogInterface, i);
                return;
            // Any type from 4 upward, or a negative type, reaches the conflict confirmation.
            default:
                WebAppActivity.onConflictAccountConfirmed((WebAppActivity) this.activity, (GoogleSignInAccount) this.payload, dialogInterface, i);
                return;
        }
    }
}
