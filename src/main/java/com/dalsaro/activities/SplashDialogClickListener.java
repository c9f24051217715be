/*
 * Routes a SplashActivity alert-dialog button by kind. Kind 0 goes to one settings-click handler,
 * 1 requests SMS permission, 2 opens settings from the alert, and any other value goes to
 * finishOnAlertClick; each receives the dialog and the pressed button's which code.
 */
package com.dalsaro.activities;

import android.content.DialogInterface;

public final class SplashDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SplashActivity activity;

    public SplashDialogClickListener(SplashActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: SplashActivity.onXiaomiSettingsClicked(activity, dialog, which); return;
            case 1: SplashActivity.requestSmsPermissionFromDialog(activity, dialog, which); return;
            case 2: SplashActivity.openSettingsFromAlert(activity, dialog, which); return;
            default: SplashActivity.finishOnAlertClick(activity, dialog, which);
        }
    }
}
