/*
 * One class acts as a restore progress listener, a window insets listener and a task completion
 * listener, with a single untyped target whose class depends on the role. Restore progress treats
 * target as a RestoreProgressMessageListener, and task completion treats it as a WebAppActivity.
 * Only the insets role reads type.
 */
package com.dalsaro.activities;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.dalsaro.util.BackupRestore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class ListenerAdapter implements BackupRestore.RestoreProgressListener, OnApplyWindowInsetsListener, OnCompleteListener {
    public final Object target;
    public final int type;

    public ListenerAdapter(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onRestoreProgress(int percent) {
        UserSettingsActivity.SettingsFragment.RestoreProgressMessageListener listener = (UserSettingsActivity.SettingsFragment.RestoreProgressMessageListener) target;
        UserSettingsActivity.SettingsFragment.onDriveRestoreProgress(listener, percent);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Type 1 expects a TextView target and type 2 a UserSettingsActivity. Type 0 and any other
        // value expect a WifiDirectActivity.
        switch (type) {
            case 1: return CategoryReportPreferencesActivity.applyWindowInsets((TextView) target, v, insets);
            case 2: return UserSettingsActivity.onApplyInsets((UserSettingsActivity) target, v, insets);
            default: return WifiDirectActivity.applyWindowInsets((WifiDirectActivity) target, v, insets);
        }
    }

    @Override
    public void onComplete(Task task) {
        WebAppActivity.onSignInIntentReady((WebAppActivity) target, task);
    }
}
