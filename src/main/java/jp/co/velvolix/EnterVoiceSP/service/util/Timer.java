/*
 * Runs a one-shot delay on a background thread and calls the listener when it expires unless
 * stop() comes first. timerThread marks the live timer under the instance lock, and a thread that
 * is no longer it drops its timeout; stop() returns true only after the last timer fired.
 */
package jp.co.velvolix.EnterVoiceSP.service.util;

public class Timer {

    private boolean timeoutFlag = false;
    private OnTimeoutListener listener;
    private Thread timerThread;

    public interface OnTimeoutListener {
        void onTimeout();
    }

    public synchronized void start(final int time, OnTimeoutListener listener) {
        // A start while one is pending is ignored, keeping the first delay and listener.
        if (timerThread != null) {
            return;
        }
        this.listener = listener;
        timeoutFlag = false;

        // Zero starts no thread, so nothing fires and stop() returns false.
        if (time == 0) {
            return;
        }

        timerThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    return;
                }
                onTimeout();
            }
        };
        timerThread.start();
    }

    public synchronized boolean stop() {
        if (timerThread == null) {
            return timeoutFlag;
        }
        // The interrupt ends the sleep without a callback; clearing timerThread also makes an
        // already-woken thread return early in onTimeout.
        timerThread.interrupt();
        timerThread = null;
        return false;
    }

    private void onTimeout() {
        OnTimeoutListener timeoutListener;
        synchronized (this) {
            if (Thread.currentThread() != timerThread) {
                return;
            }

            timerThread = null;
            timeoutFlag = true;
            // Taken under the lock, so a start() right after cannot hand this timeout its listener.
            timeoutListener = listener;
        }

        // Called outside the lock on the timer thread, so the listener may call start or stop.
        timeoutListener.onTimeout();
    }
}
