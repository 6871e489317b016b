package com.zenrivio.report.cdw;

import com.zenrivio.report.Report;

/**
 * Supplies a report built from current state on request, e.g. the instrumentation report.
 */
public interface ReportProvider {

    /**
     * Builds a new report.
     */
    Report createReport();
}
