/*
 * Window insets listener shared by AccountsActivity (type 0) and SplashActivity (type 1), with the
 * type set by whichever constructor is used. onApplyWindowInsets passes the stored layout and two
 * ints to that activity's static applyWindowInsets and returns its result.
 */
package com.dalsaro.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final AppCompatActivity activity;
    public final ViewGroup container;
    public final int paddingLeft;
    public final int paddingTop;
    public final int type;

    /**
     * Argument order here is the layout first, then the two ints.
     */
    public WindowInsetsPaddingListener(AccountsActivity accountsActivity, RelativeLayout relativeLayout, int i, int i2) {
        this.type = 0;
        this.activity = accountsActivity;
        this.container = relativeLayout;
        this.paddingLeft = i;
        this.paddingTop = i2;
    }

    /**
     * The Splash constructor takes the first int before the layout. The fields end up in the same
     * roles, and the call below restores this order.
     */
    public WindowInsetsPaddingListener(SplashActivity splashActivity, int i, LinearLayout linearLayout, int i2) {
        this.type = 1;
        this.activity = splashActivity;
        this.paddingLeft = i;
        this.container = linearLayout;
        this.paddingTop = i2;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        switch (this.type) {
            case 0:
                return AccountsActivity.applyWindowInsets((AccountsActivity) this.activity, (RelativeLayout) this.container, this.paddingLeft, this.paddingTop, view, windowInsetsCompat);
            default:
                // Any type other than 0 uses the Splash branch, which needs the container to be a
                // LinearLayout.
                return SplashActivity.applyWindowInsets((SplashActivity) this.activity, this.paddingLeft, (LinearLayout) this.container, this.paddingTop, view, windowInsetsCompat);
        }
    }
}
