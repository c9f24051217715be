package com.dalsaro.activities;

/**
 * Runnable carrying a message to show. Type 0 posts it as a success toast; any other value posts
 * it as an error.
 */
public final class ToastRunnable implements Runnable{
    public final UserSettingsActivity$SettingsFragment$3 owner;
    public final String message;
    public final int type;

    public ToastRunnable(UserSettingsActivity$SettingsFragment$3 owner,String message, int type) {
        this.type = type;
        this.owner = owner;
        this.message = message;
    }
    @Override
    public final void run() {
        switch (type) {
            case 0:
                UserSettingsActivity$SettingsFragment$3.postSuccessToast(owner,message);
                break;
            default:
                UserSettingsActivity$SettingsFragment$3.postErrorToast(owner, message);
                break;
        }
    }
}
