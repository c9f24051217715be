package com.dalsaro.activities;

/**
 * Carries a progress value to SplashActivity. Kind 0 applies it, and any other value updates the
 * main-screen progress.
 */
public final class SplashRunnable implements Runnable {
    public final int kind;
    public final SplashActivity activity;
    public final int value;

    public SplashRunnable(SplashActivity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: SplashActivity.applyProgress(activity, value); return;
            default: SplashActivity.updateMainScreenProgress(activity, value);
        }
    }
}
