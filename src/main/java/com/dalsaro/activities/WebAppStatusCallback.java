/*
 * Reacts to a dashboard status reply by posting ActionRunnable with selector 9 through the
 * fragment's main-thread helper. The status itself is not read, and errors are ignored.
 */
package com.dalsaro.activities;

import com.dalsaro.firebase.AndroidMonthlySummaryService;

class WebAppStatusCallback implements AndroidMonthlySummaryService.StatusCallback {
    final UserSettingsActivity.SettingsFragment fragment;

    public WebAppStatusCallback(UserSettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Static entry that lets other classes reach the private preference refresh.
     */
    public static void invokeRefreshWebAppPreference(WebAppStatusCallback callback) {
        callback.refreshWebAppPreferenceOnMain();
    }

    private void refreshWebAppPreferenceOnMain() {
        UserSettingsActivity.SettingsFragment.refreshWebAppPreference(fragment);
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onSuccess(AndroidMonthlySummaryService.DashboardStatus status) {
        UserSettingsActivity.SettingsFragment.postToMainThread(fragment, new ActionRunnable(this, 9));
    }
}
