package com.dalsaro.activities;

import com.dalsaro.firebase.AndroidMonthlySummaryService;

/**
 * Only the completion of the status request matters. The returned status is not read, and the
 * preference is reloaded.
 */
class UserSettingsActivity$SettingsFragment$6 implements AndroidMonthlySummaryService.StatusCallback {
    final UserSettingsActivity.SettingsFragment this$0;

    public UserSettingsActivity$SettingsFragment$6(UserSettingsActivity.SettingsFragment settingsfragment) {
        this$0 = settingsfragment;
    }

    public static void invokeRefreshWebAppPreference(UserSettingsActivity$SettingsFragment$6 callback) {
        callback.refreshWebAppPreferenceOnMain();
    }

    private void refreshWebAppPreferenceOnMain() {
        UserSettingsActivity.SettingsFragment.refreshWebAppPreference(this$0);
    }

    /**
     * On error the preference keeps whatever it showed before.
     */
    @Override
    public void onError(String message) {
    }

    @Override
    public void onSuccess(AndroidMonthlySummaryService.DashboardStatus status) {
        UserSettingsActivity.SettingsFragment.postToMainThread(this$0, new ActionRunnable(this, 9));
    }
}
