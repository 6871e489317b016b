package com.zenrivio.utils;

import android.util.Log;

import com.intel.android.logging.LogFacade;

/**
 * The backoff retry strategy. The strategy is used to retry failed
 * operations in an exponential fashion.
 */
public final class BackoffRetryStrategy extends BackoffBase {
    private static final String BTAG = "BackoffRetryStrategy";

    /**
     * The builder pattern to construct the backoff retry strategy.
     */
    public static class Builder {
        /**
         * The initial interval is the time to wait before the first retry.
         */
        private long initialInterval = 1000;

        /**
         * The max interval is the maximum time a retry should be spaced out.
         */
        private long maxInterval = 86400000L;

        /**
         * The multiplier is the factor with which to multiply backoff after a failed retry.
         */
        private double multiplier = 1.66;

        /**
         * The max attempts is the maximum count of total attempts, include the first attempt and all retries.
         */
        private long maxAttempts = Long.MAX_VALUE;

        /**
         * The max elapsed time is the time elapsed after the first attempt that the retry should stop.
         */
        private long maxElapsedTime = Long.MAX_VALUE;

        /**
         * The initial delay is the time to wait before the first attempt.
         */
        private long initialDelay = 0;

        /**
         * Set the initial interval.
         *
         * @param initialInterval
         *            the initial interval.
         * @return Itself.
         */
        public Builder setInitialInterval(long initialInterval) {
            // maxInterval, multiplier and maxElapsedTime have no setters, so built strategies
            // always use those defaults.
            this.initialInterval = initialInterval;
            return this;
        }

        /**
         * Set initial delay.
         *
         * @param initialDelay
         * 			the initial delay.
         * @return Itself
         */
        public Builder setInitialDelay(long initialDelay) {
            this.initialDelay = initialDelay;
            return this;
        }

        /**
         * Set max attempts.
         *
         * @param maxAttempts
         * 			the max attempts.
         * @return Itself
         */
        public Builder setMaxAttempts(long maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }

        /**
         * Build an instance of {@link BackoffRetryStrategy}.
         *
         * @return An instance of {@link BackoffRetryStrategy}
         */
        public BackoffRetryStrategy build() {
            return new BackoffRetryStrategy(
            		initialInterval, maxInterval, multiplier,
            		maxAttempts, maxElapsedTime, initialDelay);
        }
    }

    private final long mInitialInterval;
    private final long mMaxInterval;
    private final double mMultiplier;

    private long mPreviousDelay;

    protected BackoffRetryStrategy(long initialInterval, long maxInterval, double multiplier,
    		long maxAttempts, long maxElapsedTime, long initialDelay) {
    	super(maxAttempts, maxElapsedTime, initialDelay);
        // The backoff state lives in mPreviousDelay, so a separate instance is needed per retry
        // sequence. Calling schedule with attempt 1 restarts the sequence.
        mInitialInterval = initialInterval;
        mMaxInterval = maxInterval;
        mMultiplier = multiplier;
    }

    /**
     * Cancel the given runnable from the task queue.
     *
     * @param runnable
     *            The given runnable.
     */
    @Override
    public void cancel(Runnable runnable) {
    	if (LogFacade.isLoggable(BTAG, Log.DEBUG)) {
    		LogFacade.debug(BTAG, "cancel(" + runnable + "), this = " + this);
    	}
        // Removes every pending post of this runnable from the handler, not only the latest one.
        getHandler().removeCallbacks(runnable);
    }

    /**
     * Schedule the given runnable into the task queue.
     *
     * @param runnable
     *            The given runnable.
     * @param currentAttempts
     *            The current attempts, including the first attempt.
     * @return <b>true</b> if success. <b>false</b> if attempts, or the elapsed time have been exceeded the max limit.
     */
    @Override
    public boolean schedule(Runnable runnable, long currentAttempts) {
    	if (LogFacade.isLoggable(BTAG, Log.DEBUG)) {
    		LogFacade.debug(BTAG, "schedule(" + runnable + ", " + currentAttempts + "), this = " + this);
    	}

    	// Return immediately once the retry limits have been reached
        if (isExpired(currentAttempts)) {
        	LogFacade.debug(BTAG, "Expired!");
            return false;
        }

        // With the builder defaults the delays grow as 1000, 1660, 2755 and so on ms. Each is the
        // previous one times 1.66, truncated, and capped at maxInterval, which is 86400000 ms (one
        // day).
        long nextDelay = mInitialInterval;

        if (1 != currentAttempts) {
            nextDelay = (long)(mPreviousDelay * mMultiplier);
            if (nextDelay > mMaxInterval) {
                nextDelay = mMaxInterval;
            }
        }

        mPreviousDelay = nextDelay;

        // getExtraDelay is added after the cap, so the total can exceed maxInterval.
        final long totalDelay = nextDelay + getExtraDelay();

    	if (LogFacade.isLoggable(BTAG, Log.DEBUG)) {
    		LogFacade.debug(BTAG, "Scheduled! delay = " + totalDelay);
    	}

        // Returns false if the handler cannot accept the post, for example when its looper is
        // quitting.
        return getHandler().postDelayed(runnable, totalDelay);
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder(128);
    	sb.append("BackoffRetryStrategy { mInitialInterval = ").append(mInitialInterval).append(", ");
    	sb.append("mMaxInterval = ").append(mMaxInterval).append(", ");
    	sb.append("mMultiplier = ").append(mMultiplier).append(", ");
    	sb.append("mPreviousDelay = ").append(mPreviousDelay).append(" }");
    	return sb.toString();
    }
}
