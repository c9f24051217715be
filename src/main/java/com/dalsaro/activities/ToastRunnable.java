/*
 * When run, shows the stored message as a long toast for the stored context. Both type branches
 * make the same call, so type does not change the result.
 */
package com.dalsaro.activities;

public final class ToastRunnable implements Runnable{
    public final android.content.Context owner;
    public final String message;
    public final int type;

    public ToastRunnable(android.content.Context owner,String message, int type) {
        this.type = type;
        this.owner = owner;
        this.message = message;
    }
    @Override
    public final void run() {
        switch (type) {
            case 0:
                com.dalsaro.util.Utils.showToastLong(owner, message);
                break;
            default:
                com.dalsaro.util.Utils.showToastLong(owner, message);
                break;
        }
    }
}
