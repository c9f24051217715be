/*
 * Handles a click inside a HomeActivity dialog. Kind 0 runs the about-screen contact action and
 * any other kind opens the subscription screen from the about dialog; both receive the stored
 * dialog with the clicked view.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.view.View;

public final class HomeDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;
    public final Dialog dialog;

    public HomeDialogClickListener(HomeActivity activity, Dialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: HomeActivity.runAboutContactAction(activity, dialog, view); break;
            default: HomeActivity.openSubscriptionFromAbout(activity, dialog, view); break;
        }
    }
}
