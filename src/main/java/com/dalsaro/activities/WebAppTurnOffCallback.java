/*
 * Handles the reply to a Web App turn-off request. onError and onSuccess post runnables through
 * the fragment's main-thread helper. The two private helpers, reached through the static wrappers,
 * each close the progress dialog and refresh the web app preference before telling the user the
 * outcome.
 */
package com.dalsaro.activities;

import android.text.TextUtils;

import com.dalsaro.R;
import com.dalsaro.firebase.AndroidMonthlySummaryService;
import com.dalsaro.util.Utils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

class WebAppTurnOffCallback implements AndroidMonthlySummaryService.Callback {
    final UserSettingsActivity.SettingsFragment fragment;

    public WebAppTurnOffCallback(UserSettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    public static void invokeShowTurnOffErrorDialog(WebAppTurnOffCallback callback, String message) {
        callback.showTurnOffErrorDialog(message);
    }

    public static void invokeShowTurnOffSuccessMessage(WebAppTurnOffCallback callback) {
        callback.showTurnOffSuccessMessage();
    }

    private void showTurnOffErrorDialog(String message) {
        UserSettingsActivity.SettingsFragment.dismissProgressDialog(fragment);
        UserSettingsActivity.SettingsFragment.refreshWebAppPreference(fragment);
        // requireActivity throws if the fragment is no longer attached. A null or empty message
        // falls back to a generic retry text.
        new MaterialAlertDialogBuilder(fragment.requireActivity(), R.style.ThemeOverlay_MyMaterialAlertDialog)
                .setTitle("Couldn\u2019t turn off Web App").setMessage(TextUtils.isEmpty(message) ? "Please try again." : message)
                .setPositiveButton("OK", null).show();
    }

    private void showTurnOffSuccessMessage() {
        UserSettingsActivity.SettingsFragment.dismissProgressDialog(fragment);
        UserSettingsActivity.SettingsFragment.refreshWebAppPreference(fragment);
        Utils.showToast(UserSettingsActivity.SettingsFragment.getFragmentContext(fragment), "Web App turned off");
    }

    @Override
    public void onError(String message) {
        // Selector 12 carries the message here, while success uses selector 8 without one, so the
        // service's success message is not used.
        UserSettingsActivity.SettingsFragment.postToMainThread(fragment, new MessageDispatchRunnable(this, message, 12));
    }

    @Override
    public void onSuccess(String message) {
        UserSettingsActivity.SettingsFragment.postToMainThread(fragment, new ActionRunnable(this, 8));
    }
}
