/*
 * Sends a click on a view inside a dialog to one of six static handlers on WifiDirectActivity,
 * chosen by the type fixed at construction. Each handler gets the activity, the dialog and the
 * clicked view.
 */
package com.dalsaro.activities;

import android.app.Dialog;
import android.view.View;

public final class WifiDirectDialogClickListener implements View.OnClickListener {
    public final int type;
    public final WifiDirectActivity activity;
    /**
     * Passed through to every handler, so each one can dismiss or reuse the dialog that holds the
     * clicked view.
     */
    public final Dialog dialog;

    public WifiDirectDialogClickListener(WifiDirectActivity wifiDirectActivity, Dialog dialog, int type) {
        this.type = type;
        this.activity = wifiDirectActivity;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.type;
        WifiDirectActivity wifiDirectActivity = this.activity;
        Dialog dialog = this.dialog;
        // Types 0 to 4 each map to their own handler and are checked in order.
        switch (i) {
            case 0:
                WifiDirectActivity.confirmDeleteSync(wifiDirectActivity, dialog, view);
                return;
            case 1:
                WifiDirectActivity.dismissAndContactUs(wifiDirectActivity, dialog, view);
                return;
            case 2:
                WifiDirectActivity.requestFineLocationPermission(wifiDirectActivity, dialog, view);
                return;
            case 3:
                WifiDirectActivity.requestNearbyWifiPermission(wifiDirectActivity, dialog, view);
                return;
            case 4:
                WifiDirectActivity.dismissAndDiscoverPeers(wifiDirectActivity, dialog, view);
                return;
            // Any type outside 0 to 4 opens the transaction list.
            default:
                WifiDirectActivity.openTransactionList(wifiDirectActivity, dialog, view);
                return;
        }
    }
}
