/*
 * Turns sync results into long toasts for the settings fragment. Success and error messages are
 * each wrapped in a MessageRunnable and posted to the main looper, while progress reports are
 * dropped.
 */
package com.dalsaro.activities;

import android.os.Handler;
import android.os.Looper;

import com.dalsaro.firebase.FirestoreSyncService;
import com.dalsaro.util.Utils;

class SyncResultToastCallback implements FirestoreSyncService.SyncCallback {
    final UserSettingsActivity.SettingsFragment fragment;

    public SyncResultToastCallback(UserSettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Public static wrappers let code outside this class reach the private toast helpers.
     */
    public static void invokeShowSuccessToast(SyncResultToastCallback callback, String message) {
        callback.showSuccessToast(message);
    }

    public static void invokeShowErrorToast(SyncResultToastCallback callback, String message) {
        callback.showErrorToast(message);
    }

    private void showErrorToast(String message) {
        Utils.showToastLong(UserSettingsActivity.SettingsFragment.getFragmentContext(fragment), message);
    }

    private void showSuccessToast(String message) {
        Utils.showToastLong(UserSettingsActivity.SettingsFragment.getFragmentContext(fragment), message);
    }

    @Override
    public void onError(String message) {
        // Posted rather than shown directly, so the work runs on the main thread whatever thread
        // reports the error; selector 1 is used here and 0 for success.
        new Handler(Looper.getMainLooper()).post(new MessageRunnable(this, message, 1));
    }

    @Override
    public void onProgress(int phase, int current, String message) {
    }

    @Override
    public void onSuccess(String message) {
        new Handler(Looper.getMainLooper()).post(new MessageRunnable(this, message, 0));
    }
}
