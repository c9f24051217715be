/*
 * Captures the sign-out dialog's views, flags and selection array so that
 * CloudSyncSignOutDialog.updateOptions can run later as a Runnable. The click listeners hold an
 * instance of this class as their dialog state.
 */
package com.dalsaro.firebase;

import android.app.Activity;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.radiobutton.MaterialRadioButton;

public final class SignOutDialogRunnable implements Runnable {
    /**
     * Only the array reference is stored, so run sees any changes made to its elements after
     * construction.
     */
    public final boolean[] selectionStates;
    public final MaterialRadioButton radioOne;
    public final MaterialRadioButton radioTwo;
    public final Activity activity;
    public final MaterialCardView cardOne;
    public final MaterialCardView cardTwo;
    public final View view;
    /**
     * The two flags are passed through unchanged, in this order, to updateOptions.
     */
    public final boolean flagOne;
    public final boolean flagTwo;
    public final MaterialButton confirmButton;

    public SignOutDialogRunnable(boolean[] blArray, MaterialRadioButton materialRadioButton, MaterialRadioButton materialRadioButton2, Activity activity, MaterialCardView materialCardView, MaterialCardView materialCardView2, View view, boolean bl, boolean bl2, MaterialButton materialButton) {
        this.selectionStates = blArray;
        this.radioOne = materialRadioButton;
        this.radioTwo = materialRadioButton2;
        this.activity = activity;
        this.cardOne = materialCardView;
        this.cardTwo = materialCardView2;
        this.view = view;
        this.flagOne = bl;
        this.flagTwo = bl2;
        this.confirmButton = materialButton;
    }

    @Override
    public final void run() {
        // All ten values are passed in constructor order. Reordering fields or parameters must
        // keep this call matching the updateOptions parameter list.
        CloudSyncSignOutDialog.updateOptions(this.selectionStates, this.radioOne, this.radioTwo, this.activity, this.cardOne, this.cardTwo, this.view, this.flagOne, this.flagTwo, this.confirmButton);
    }
}
