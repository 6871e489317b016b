/*
 * Fans report-channel operations out over a collection the caller supplies: startAll starts every
 * channel, dispatch hands a report to each channel that is available, and hasAvailable tells
 * whether at least one is. It keeps no channel list of its own, so the caller owns the collection
 * and its order.
 */
package com.zenrivio.report;

import android.content.Context;

import java.util.Collection;

/**
 * Default implementation of {@link ReportChannelGroup}.
 */
public class ReportDispatcher
        implements ReportChannelGroup {

    protected final Context appContext;

    public ReportDispatcher(Context context) {
        appContext = context.getApplicationContext();
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.ReportChannelGroup#startAll(Collection)
     */
    @Override
    public void startAll(Collection<ReportChannel> channels) {
        for (ReportChannel channel : channels) {
            channel.start();
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.ReportChannelGroup#dispatch(Collection, com.zenrivio.report.Report)
     */
    @Override
    public void dispatch(Collection<ReportChannel> channels, Report report) {
        // Availability is checked per channel, so an unavailable channel is skipped without
        // stopping delivery to the others.
        for (ReportChannel channel : channels) {
            if (channel.isAvailable()) {
                channel.report(report);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.ReportChannelGroup#hasAvailable(Collection)
     */
    @Override
    public boolean hasAvailable(Collection<ReportChannel> channels) {
        // Returns at the first available channel; an empty collection yields false.
        for (ReportChannel c : channels) {
            if (c.isAvailable()) {
                return true;
            }
        }
        return false;
    }
}
