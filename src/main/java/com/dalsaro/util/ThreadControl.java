package com.dalsaro.util;

/** Lets one thread block until another thread releases it. */
public class ThreadControl {
    private final Object lock = new Object();
    private boolean paused;

    public void pause() {
        synchronized (lock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /** Blocks while paused; an interrupt ends the wait with InterruptedException. */
    public void waitIfPaused() throws InterruptedException {
        synchronized (lock) {
            while (paused) {
                lock.wait();
            }
        }
    }
}
