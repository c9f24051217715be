/*
 * One object can act as three unrelated callbacks, and its two untyped fields mean different
 * things in each role. As a restore progress listener, first must be a Handler and second a
 * ProgressDialog. As a popup menu listener, they must be a CategoryReportPreferencesActivity and a
 * String. As a drawer listener, they must be a HomeActivity and a PrimaryDrawerItem. Using an
 * instance through an interface other than the one it was built for throws ClassCastException.
 */
package com.dalsaro.activities;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public final class CategoryMenuItemListener implements UserSettingsActivity.SettingsFragment.RestoreProgressMessageListener, PopupMenu.OnMenuItemClickListener, Drawer.OnDrawerItemClickListener {
    public final Object first;
    public final Object second;

    public CategoryMenuItemListener(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onProgressMessage(String tmp) {
        Handler tmp0 = (Handler) first;
        ProgressDialog tmp1 = (ProgressDialog) second;
        UserSettingsActivity.SettingsFragment.updateProgressMessage(tmp0,tmp1,tmp);
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return CategoryReportPreferencesActivity.onCategoryMenuItemClick((CategoryReportPreferencesActivity)first,((String)second),item);
    }

    @Override
    public final boolean onItemClick(View view, int position, IDrawerItem tmp_e) {
        return HomeActivity.onDrawerItemSelected((HomeActivity)first,((PrimaryDrawerItem)second),view,position,tmp_e);
    }
}
