/*
 * Serves two HomeActivity callbacks from one object. Window inset changes go to applyWindowInsets,
 * whose returned insets are handed back to the caller. A drawer account-header profile change goes
 * to onProfileSelected, whose boolean becomes the listener's result.
 */
package com.dalsaro.activities;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

public final class HomeWindowListener implements OnApplyWindowInsetsListener, AccountHeader.OnAccountHeaderListener {
    public final HomeActivity activity;

    public HomeWindowListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return HomeActivity.applyWindowInsets(activity, view, insets);
    }

    @Override
    public boolean onProfileChanged(View view, IProfile iProfile, boolean b) {
        return HomeActivity.onProfileSelected(activity, view, iProfile, b);
    }
}
