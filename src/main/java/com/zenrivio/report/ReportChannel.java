package com.zenrivio.report;

/**
 * Report channel.
 */
public interface ReportChannel {

    /**
     * Start the channel.
     */
    void start();

    /**
     * Reports an {@link Report}. It does nothing if the channel isn't
     * {@link #isAvailable() available}.
     *
     * @param report an report.
     */
    void report(Report report);

    /**
     * Checks whether the channel is available.
     */
    boolean isAvailable();
}
