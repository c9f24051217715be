/*
 * Defers one of two PlayPurchaseManager static calls to whatever thread runs it, passing along a
 * boolean: action 0 applies the status UI visibility, and any other action value runs the refresh
 * query.
 */
package com.dalsaro.subscription;

public final class FlagActionRunnable implements Runnable {
    public final PlayPurchaseManager manager;
    public final int action;
    public final boolean mBlocking;

    public FlagActionRunnable(int action, PlayPurchaseManager runnable, boolean blocking) {
        this.action = action;
        this.manager = runnable;
        this.mBlocking = blocking;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                PlayPurchaseManager.applyStatusUiVisible(this.manager, this.mBlocking);
                return;
            default:
                PlayPurchaseManager.runRefreshQuery(this.manager, this.mBlocking);
                return;
        }
    }
}
