/*
 * Sends a completed Task to a static callback on EmailTrackingSetupActivity, chosen by the type
 * given at construction: sign-in for 0 and sign-out otherwise.
 */
package com.dalsaro.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class EmailTrackingTaskListener implements OnCompleteListener {
    public final int type;
    public final EmailTrackingSetupActivity activity;

    public EmailTrackingTaskListener(EmailTrackingSetupActivity emailTrackingSetupActivity, int type) {
        this.type = type;
        this.activity = emailTrackingSetupActivity;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        int i = this.type;
        EmailTrackingSetupActivity emailTrackingSetupActivity = this.activity;
        switch (i) {
            case 0:
                EmailTrackingSetupActivity.onSignInTaskComplete(emailTrackingSetupActivity, task);
                return;
            // Every type except 0, not only 1, is treated as a completed sign-out.
            default:
                EmailTrackingSetupActivity.onSignOutTaskComplete(emailTrackingSetupActivity, task);
                return;
        }
    }
}
