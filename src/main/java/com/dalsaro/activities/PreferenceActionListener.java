/*
 * Implements four settings-screen callbacks, each forwarding to a static SettingsFragment method
 * with the stored fragment. The change and click callbacks share one numbering of type codes, so
 * each instance is only meaningful in the role its code was chosen for. The success and failure
 * callbacks ignore type and report the outcome of a Drive backup.
 */
package com.dalsaro.activities;

import androidx.preference.Preference;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class PreferenceActionListener implements OnSuccessListener, Preference.OnPreferenceChangeListener, OnFailureListener, Preference.OnPreferenceClickListener {
    public final int type;
    public final UserSettingsActivity.SettingsFragment fragment;

    public PreferenceActionListener(UserSettingsActivity.SettingsFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onFailure(Exception exception) {
        // As a task failure listener, it passes the exception on whatever the type is.
        UserSettingsActivity.SettingsFragment.onDriveBackupFailed(fragment, exception);
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        // Change codes are 1, 12, 13, 14, 16 and 17, and any other code reaches the insta alert
        // switch handler. Per the Preference API, the returned boolean decides whether the
        // preference stores the new value.
        switch (type) {
            case 1: return UserSettingsActivity.SettingsFragment.applyThemeChange(fragment,preference,obj);
            case 12: return UserSettingsActivity.SettingsFragment.handlePrivateModeClick(fragment,preference,obj);
            case 13: return UserSettingsActivity.SettingsFragment.handleCashAlertChange(fragment,preference,obj);
            case 14: return UserSettingsActivity.SettingsFragment.handleExcludeCihChange(fragment,preference,obj);
            case 16: return UserSettingsActivity.SettingsFragment.handleFadeOutChange(fragment,preference,obj);
            case 17: return UserSettingsActivity.SettingsFragment.handlePrivacyBlurChange(fragment,preference,obj);
            default: return UserSettingsActivity.SettingsFragment.handleInstaAlertSwitchChange(fragment,preference, obj);
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Click codes are 3 to 11, 15, 18 and 19, and any other code opens automated tracking. The
        // returned boolean tells the preference framework whether the click was handled.
        switch (type) {
            case 3: return UserSettingsActivity.SettingsFragment.handleDriveSignInClick(fragment,preference);
            case 4: return UserSettingsActivity.SettingsFragment.openCustomFileImport(fragment,preference);
            case 5: return UserSettingsActivity.SettingsFragment.addWidgetClick(fragment,preference);
            case 6: return UserSettingsActivity.SettingsFragment.handleMonthStartDayClick(fragment,preference);
            case 7: return UserSettingsActivity.SettingsFragment.showAverageMonthsClick(fragment,preference);
            case 8: return UserSettingsActivity.SettingsFragment.handleSummaryTimeClick(fragment,preference);
            case 9: return UserSettingsActivity.SettingsFragment.showCurrencyClick(fragment,preference);
            case 10: return UserSettingsActivity.SettingsFragment.handleResetDataClick(fragment,preference);
            case 11: return UserSettingsActivity.SettingsFragment.showResetServerDataClick(fragment,preference);
            case 15: return UserSettingsActivity.SettingsFragment.handlePinClick(fragment,preference);
            case 18: return UserSettingsActivity.SettingsFragment.openSyncSharing(fragment,preference);
            case 19: return UserSettingsActivity.SettingsFragment.handleBackupClick(fragment,preference);
            default: return UserSettingsActivity.SettingsFragment.openAutomatedTracking(fragment,preference);
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        // The success result is cast to String, so the task this listens to must complete with a
        // String or null.
        UserSettingsActivity.SettingsFragment.onDriveBackupStarted(fragment, (String) obj);
    }
}
