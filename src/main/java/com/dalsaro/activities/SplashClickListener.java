/*
 * Routes splash-screen button clicks by kind: 0 is the Go button, 1 the enable button and any
 * other value the done button. Each goes to a SplashActivity static handler given the clicked
 * view.
 */
package com.dalsaro.activities;

import android.view.View;

public final class SplashClickListener implements View.OnClickListener {
    public final int kind;
    public final SplashActivity activity;

    public SplashClickListener(SplashActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: SplashActivity.onGoButtonClicked(activity, view); return;
            case 1: SplashActivity.onXiaomiEnableClicked(activity, view); return;
            default: SplashActivity.onXiaomiDoneClicked(activity, view);
        }
    }
}
