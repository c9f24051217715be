/*
 * Click listener for SyncSharingActivity buttons: the type chosen at construction picks one of
 * seven static handlers, and each receives the activity and the clicked view.
 */
package com.dalsaro.activities;

import android.view.View;

public final class SyncSharingClickListener implements View.OnClickListener {
    public final SyncSharingActivity activity;
    public final int type;

    public SyncSharingClickListener(SyncSharingActivity activity, int i) {
        this.type = i;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                SyncSharingActivity.onSignOutButtonClick(this.activity, view);
                return;
            case 1:
                SyncSharingActivity.onSignInClick(this.activity, view);
                return;
            case 2:
                SyncSharingActivity.onManageCloudClick(this.activity, view);
                return;
            case 3:
                SyncSharingActivity.onSyncNowClick(this.activity, view);
                return;
            case 4:
                SyncSharingActivity.confirmDisablePrivateModeClick(this.activity, view);
                return;
            case 5:
                SyncSharingActivity.onNearbySyncClick(this.activity, view);
                return;
            // Types 6 and above, and negatives, open the WhatsApp support handler, so an
            // out-of-range selector ends up here.
            default:
                SyncSharingActivity.onSupportWhatsAppClick(this.activity, view);
                return;
        }
    }
}
