/*
 * Receives the family sharing lists and, when at least one of the user's own shares is inactive,
 * posts the inactive count to the main looper for the settings fragment. Errors are ignored.
 */
package com.dalsaro.activities;

import android.os.Handler;
import android.os.Looper;

import com.dalsaro.firebase.FirestoreSyncService;

import java.util.List;

class RestoreSharingCallback implements FirestoreSyncService.FamilySharingCallback {
    final UserSettingsActivity.SettingsFragment fragment;

    public RestoreSharingCallback(UserSettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Static entry that lets other classes reach the private dialog helper with a given count.
     */
    public static void postUserCount(RestoreSharingCallback callback, int inactiveCount) {
        callback.showRestoreSharingDialogOnMain(inactiveCount);
    }

    private void showRestoreSharingDialogOnMain(int inactiveCount) {
        UserSettingsActivity.SettingsFragment.showRestoreSharingDialog(fragment, inactiveCount);
    }

    @Override
    public void onError(String errorMessage) {
    }

    @Override
    public void onSuccess(List<FirestoreSyncService.FamilyShareUser> shares,
            List<FirestoreSyncService.FamilyShareUser> sharedWithMe) {
        int inactiveCount = 0;
        // Only shares is counted; sharedWithMe is not read. Example: three shares with one active
        // gives a count of 2.
        for (FirestoreSyncService.FamilyShareUser user : shares) {
            if (!user.isActive()) {
                inactiveCount += 1;
            }
        }
        // Nothing is posted when no share is inactive (including an empty list) or when the
        // fragment has no activity.
        if (inactiveCount < 1 || fragment.getActivity() == null) {
            return;
        }
        // The count travels to CallbackRunnable2 with selector 1, and the runnable runs on the
        // main looper.
        new Handler(Looper.getMainLooper()).post(new CallbackRunnable2(this, inactiveCount, 1));
    }
}
