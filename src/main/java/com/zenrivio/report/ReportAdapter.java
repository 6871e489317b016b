package com.zenrivio.report;

/**
 * Adapts reports of one category (or "*" for any) before an {@link AdaptableReportChannel}
 * delivers them. Inflated as a child of the channel.
 */
public interface ReportAdapter {

    /**
     * The category this adapter handles, or "*".
     */
    String getCategory();

    /**
     * Returns the report to deliver, or null to drop it.
     */
    Report adapt(Report report);
}
