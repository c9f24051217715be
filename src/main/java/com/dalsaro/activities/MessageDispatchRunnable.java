package com.dalsaro.activities;

/**
 * Posted callback step that carries a message, as ActionRunnable does without one. Kind 12, the
 * only kind posted, is the Web App turn-off error of WebAppTurnOffCallback.
 */
public final class MessageDispatchRunnable implements Runnable {
    public final Object target;
    public final String message;
    public final int kind;

    public MessageDispatchRunnable(Object target, String message, int kind) {
        this.kind = kind;
        this.target = target;
        this.message = message;
    }

    @Override
    public void run() {
        WebAppTurnOffCallback.invokeShowTurnOffErrorDialog((WebAppTurnOffCallback) target, message);
    }
}
