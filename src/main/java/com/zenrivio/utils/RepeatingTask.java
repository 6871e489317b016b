package com.zenrivio.utils;

import android.os.Handler;

import com.intel.android.concurrent.BackgroundExecutor;

/**
 * A helper class for periodical tasks.
 */
@SuppressWarnings("CanBeFinal")
public abstract class RepeatingTask {

    /**
     * Ticker Class, will be scheduled to handler.
     */
    public class Ticker implements Runnable {

        /**
         * True while the ticker is not started or has been stopped
         */
        private boolean running = true;

        /**
         * Repeating interval in ms
         */
        private long interval;

        /**
         * Protected constructor
         */
        protected Ticker() {
        }

        /**
         * mark the ticker as started
         */
        private void pause() {
            // In Ticker the running flag is inverted: true means not started or already stopped,
            // false means active. pause marks it active and resume marks it stopped.
            running = false;
        }

        /**
         * mark the ticker as stopped
         */
        private void resume() {
            running = true;
        }

        /**
         * set the interval of this ticker
         *
         * @param newInterval
         *            the repeating interval in ms
         */
        public void setInterval(final long newInterval) {
            // Ticker interval starts at 0. If onRepeat never sets it, the ticker reposts itself
            // with no delay.
            interval = newInterval;
        }

        @Override
        public void run() {
            // Repeats only while the ticker is active. A ticker already taken from the queue stops
            // on its own after cancelTicker has flipped the flag.
            if (!running) {
                onRepeat(this);
                handler.postDelayed(this, interval);
            }
        }
    }

    /**
     * The handler to schedule ticker
     */
    protected Handler handler;

    /**
     * The delay in ms before the first repeat
     */
    protected long interval;

    /**
     * The current ticker
     */
    private Ticker currentTicker;

    /**
     * Default Constructor
     */
    protected RepeatingTask() {
        handler = BackgroundExecutor.getHandler();
    }

    /**
     * Constructor
     *
     * @param handler
     *            The handler which will handle ticker
     */
    protected RepeatingTask(final Handler handler) {
        this.handler = handler;
    }

    /**
     * Schedule a ticker
     *
     * @param ticker
     *            The ticker to be scheduled
     */
    private void scheduleTicker(final Ticker ticker) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // Runs only for a fresh ticker. The first repeat comes after the task's interval,
                // and later repeats use the ticker's own interval.
                if (ticker != null && ticker.running) {
                    ticker.pause();
                    onTick(ticker);
                    handler.postDelayed(ticker, interval);
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Cancel a ticker
     *
     * @param ticker
     *            The ticker to be canceled
     */
    private void cancelTicker(final Ticker ticker) {
        // Posted to the same handler as scheduleTicker, so a stop that follows a start is
        // processed after it. Removing callbacks drops the pending repeat.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (ticker != null && !ticker.running) {
                    ticker.resume();
                    onStop(ticker);
                    handler.removeCallbacks(ticker);
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Callback when ticker started
     */
    protected abstract void onTick(final Ticker ticker);

    /**
     * Callback when ticker repeat
     */
    protected abstract void onRepeat(final Ticker ticker);

    /**
     * Callback when ticker stopped
     */
    protected abstract void onStop(final Ticker ticker);

    /**
     * Check if current repeating task is running.
     *
     * @return true if it's running, false otherwise.
     */
    public synchronized boolean isRunning() {
        return currentTicker != null;
    }

    /**
     * Start repeating task immediately.
     */
    public synchronized void start() {
        if (currentTicker == null) {
            currentTicker = new Ticker();
            scheduleTicker(currentTicker);
        }
    }

    /**
     * Stop repeating task
     */
    public synchronized void stop() {
        if (currentTicker != null) {
            cancelTicker(currentTicker);
            // Cleared at once, so start can create a new ticker before the old one's cancel has
            // run.
            currentTicker = null;
        }
    }
}
