package com.dalsaro.activities;

import com.dalsaro.firebase.AndroidMonthlySummaryService;

/**
 * Only the completion of the status request matters. The returned status is not read, and the
 * preference is reloaded.
 */
class WebAppStatusCallback implements AndroidMonthlySummaryService.StatusCallback {
    final UserSettingsActivity.SettingsFragment this$0;

    public WebAppStatusCallback(UserSettingsActivity.SettingsFragment settingsfragment) {
        this$0 = settingsfragment;
    }

    public static void invokeRefreshWebAppPreference(WebAppStatusCallback callback) {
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
