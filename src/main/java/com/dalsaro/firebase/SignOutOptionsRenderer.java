/*
 * Bundles the sign-out dialog's option views and flags into a Runnable, so a click handler can
 * redraw the options by calling run. Each run passes every stored value unchanged to
 * CloudSyncSignOutDialog.updateOptions, which does the drawing.
 */
package com.dalsaro.firebase;

import android.app.Activity;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.radiobutton.MaterialRadioButton;

/** Redraws the sign-out dialog's options for the current choice in the shared array. */
public final class SignOutOptionsRenderer implements Runnable {
    /**
     * This is the same array instance that the click listeners receive, so each run hands
     * updateOptions the choice as it stands at call time.
     */
    private final boolean[] dataDeleted;
    private final MaterialRadioButton keepRadio;
    private final MaterialRadioButton deleteRadio;
    private final Activity activity;
    private final MaterialCardView keepCard;
    private final MaterialCardView deleteCard;
    private final View root;
    /**
     * Both flags are fixed when the renderer is built, so later redraws cannot see a change to
     * them.
     */
    private final boolean webAppEnabled;
    private final boolean hasShared;
    private final MaterialButton confirmButton;

    public SignOutOptionsRenderer(boolean[] dataDeleted, MaterialRadioButton keepRadio, MaterialRadioButton deleteRadio,
                                  Activity activity, MaterialCardView keepCard, MaterialCardView deleteCard, View root,
                                  boolean webAppEnabled, boolean hasShared, MaterialButton confirmButton) {
        this.dataDeleted = dataDeleted;
        this.keepRadio = keepRadio;
        this.deleteRadio = deleteRadio;
        this.activity = activity;
        this.keepCard = keepCard;
        this.deleteCard = deleteCard;
        this.root = root;
        this.webAppEnabled = webAppEnabled;
        this.hasShared = hasShared;
        this.confirmButton = confirmButton;
    }

    @Override
    public void run() {
        CloudSyncSignOutDialog.updateOptions(dataDeleted, keepRadio, deleteRadio, activity, keepCard, deleteCard, root,
                webAppEnabled, hasShared, confirmButton);
    }
}
