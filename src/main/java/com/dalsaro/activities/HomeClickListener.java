/*
 * Sends a click to HomeActivity: kind 0 opens the battery settings, any other kind opens the
 * subscription center, and each handler gets the activity and the clicked view.
 */
package com.dalsaro.activities;

import android.view.View;

public final class HomeClickListener implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: HomeActivity.openBatterySettings(activity, view); break;
            default: HomeActivity.openSubscriptionCenter(activity, view); break;
        }
    }
}
