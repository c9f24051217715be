/*
 * Runnable that carries an object and an int and, when run, hands both to one of three static
 * methods chosen by type, after casting the object to the class that method expects.
 */
package com.dalsaro.activities;

public final class CallbackRunnable2 implements Runnable {
    public final Object target;
    /**
     * Forwarded as the second argument; RestoreSharingCallback fills it with its inactive share
     * count.
     */
    public final int position;
    public final int type;

    public CallbackRunnable2(Object obj, int i, int i2) {
        this.type = i2;
        this.target = obj;
        this.position = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                SyncSharingActivity.showRestoreDisabledSharingDialog((SyncSharingActivity) this.target, this.position);
                return;
            case 1:
                UserSettingsActivity.SettingsFragment.showRestoreSharingDialog((UserSettingsActivity.SettingsFragment) this.target, this.position);
                return;
            default:
                WebAppActivity.advanceToStep((WebAppActivity) this.target, this.position);
                return;
        }
    }
}
