/*
 * Sends a failed task's exception to one of two AndroidMonthlySummaryService reporters for the
 * same callback, chosen by kind.
 */
package com.dalsaro.firebase;

import com.google.android.gms.tasks.OnFailureListener;

public final class CallbackFailureListener implements OnFailureListener {
    public final int kind;
    public final AndroidMonthlySummaryService.Callback callback;

    @Override
    public final void onFailure(Exception exception) {
        switch (this.kind) {
            case 0: {
                AndroidMonthlySummaryService.reportDisableError(this.callback, exception);
                return;
            }
        }
        // Every kind except 0 reaches the publish-error reporter.
        AndroidMonthlySummaryService.reportPublishError(this.callback, exception);
    }

    public CallbackFailureListener(AndroidMonthlySummaryService.Callback callback, int n) {
        this.kind = n;
        this.callback = callback;
    }
}
