/*
 * Holds two views and a type code, and delegates to one of four screens' static applyWindowInsets
 * methods. Each method receives both stored views, the view getting the insets and the insets
 * themselves. Types 0 to 2 each name a screen, and any other value uses SyncSharingActivity. The
 * delegate's return value is handed back to the insets dispatch unchanged.
 */
package com.dalsaro.activities;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsListener implements OnApplyWindowInsetsListener{
    public final View firstView;
    public final View secondView;
    public final int type;

    public InsetsListener(View firstView, View secondView, int type) {
        this.type = type;
        this.firstView = firstView;
        this.secondView = secondView;
    }
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        switch (type) {
            case 0: return AutomatedTrackingActivity.applyWindowInsets(firstView, secondView, view, windowInsetsCompat);
            case 1: return EmailTrackingSetupActivity.applyWindowInsets(firstView, secondView, view, windowInsetsCompat);
            case 2: return FirebaseSyncActivity.applyWindowInsets(firstView, secondView, view, windowInsetsCompat);
            default: return SyncSharingActivity.applyWindowInsets(firstView, secondView, view, windowInsetsCompat);
        }
    }
}
