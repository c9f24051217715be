/*
 * Lets HomeActivity post one of five deferred refresh steps as a Runnable. Kinds 0 to 3 select the
 * app-open, home data, post-Firebase-change and graph-table refreshes, and any other kind
 * refreshes the visible home screen after the graph.
 */
package com.dalsaro.activities;

public final class HomeRunnable implements Runnable {
    public final int kind;
    public final HomeActivity activity;

    public HomeRunnable(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: HomeActivity.runDeferredAppOpenRefresh(activity); break;
            case 1: HomeActivity.runHomeDataRefresh(activity); break;
            case 2: HomeActivity.refreshHomeAfterFirebaseChangeDelayed(activity); break;
            case 3: HomeActivity.runGraphTableRefresh(activity); break;
            default: HomeActivity.refreshVisibleHomeAfterGraph(activity); break;
        }
    }
}
