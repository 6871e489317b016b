package com.zenrivio.report;

import java.util.Collection;

/**
 * Group of report channels.
 */
public interface ReportChannelGroup {

    /**
     * Start all specified channels.
     *
     * @param channels reporting channels.
     */
    void startAll(Collection<ReportChannel> channels);

    /**
     * Dispatches a {@link Report} to channels. It does nothing if channel
     * isn't {@link ReportChannel#isAvailable() available}.
     *
     * @param channels reporting channels
     * @param report an report.
     */
    void dispatch(Collection<ReportChannel> channels, Report report);

    /**
     * Checks whether any of the specified channels is available.
     *
     * @param channels channels to be checked.
     * @return true if any or all of the channels are available.
     */
    boolean hasAvailable(Collection<ReportChannel> channels);

}
