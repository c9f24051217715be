/*
 * Routes a click on one sign-out option view to the matching static handler in
 * CloudSyncSignOutDialog, handing it the shared choice array and the renderer that redraws the
 * options.
 */
package com.dalsaro.firebase;

import android.view.View;

/** Kind 0 selects keeping the synced data, any other kind deleting it. */
public final class SignOutOptionClickListener implements View.OnClickListener {
    /**
     * Only the array reference is stored, so the handlers change the same array the renderer later
     * reads.
     */
    private final boolean[] dataDeleted;
    private final SignOutOptionsRenderer renderer;
    private final int kind;

    public SignOutOptionClickListener(boolean[] dataDeleted, SignOutOptionsRenderer renderer, int kind) {
        this.dataDeleted = dataDeleted;
        this.renderer = renderer;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 0) {
            CloudSyncSignOutDialog.keepOptionClicked(dataDeleted, renderer, view);
        } else {
            CloudSyncSignOutDialog.deleteOptionClicked(dataDeleted, renderer, view);
        }
    }
}
