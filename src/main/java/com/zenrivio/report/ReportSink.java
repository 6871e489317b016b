package com.zenrivio.report;

/**
 * Report sink.
 */
public interface ReportSink {

    /**
     * Reports an {@link Report}. It does nothing if the channel isn't
     * {@link #isAvailable() available}.
     *
     * @param report an report.
     */
    void report(Report report);

    /**
     * Checks whether the reporter is available.
     */
    boolean isAvailable();

}
