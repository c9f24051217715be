package com.dalsaro.subscription;

public final class ListenerTaskRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final Object argument;

    public ListenerTaskRunnable(Object target, Object argument, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0 takes a String preference key, 1 a ReadyListener, any other value a RestoreListener; target
        // and argument must match the chosen case or the cast fails.
        switch(this.action){
            case 0:
                PlayPurchaseManager.onActivationSyncFailed((PlayPurchaseManager) this.target, (String) this.argument);
                break;
            case 1:
                PlayPurchaseManager.startConnectionFor((PlayPurchaseManager)this.target, (PlayPurchaseManager.ReadyListener)this.argument);
                break;
            default:
                PlayPurchaseManager.applyRestoreListener((PlayPurchaseManager)this.target, (PlayPurchaseManager.RestoreListener)this.argument);
        }
    }
}
