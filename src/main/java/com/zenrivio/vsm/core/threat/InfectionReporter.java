/*
 * Builds one infection report from an app scan outcome and submits it through
 * InfectionReportManager, but only after setEnabled(true); the AtomicBoolean flag starts false and
 * can be flipped from any thread. The report takes the first threat of the scan result, records
 * which scanner produced it and joins the record ids of every scan record with '|' separators. It
 * is then logged in full when level 4 logging is enabled for its tag. Outcomes that are not app
 * content, or that lack a result or a threat, produce no report.
 */
package com.zenrivio.vsm.core.threat;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.zenrivio.cloudscan.scan.InfectionReport;
import com.zenrivio.cloudscan.scan.InfectionReportManager;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.core.Scanner;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.McsScanEngineScanner;
import com.zenrivio.dsf.scan.impl.ScanOutcome;
import com.zenrivio.dsf.scan.impl.ScanRecords;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class InfectionReporter {

    private static final AtomicBoolean enabled = new AtomicBoolean();

    public static void reportDetection(Context context, Scanner scanner, ScanOutcome outcome,
            int source) {
        if (outcome == null || scanner == null || context == null || !enabled.get()) {
            return;
        }

        ScanResult2 result = outcome.getScanResult();
        if (result == null || !ContentType.APP.getTypeString().equals(result.getContentType())) {
            return;
        }

        // Build Infection report
        InfectionReport reportItem = new InfectionReport();
        reportItem.recordId = 0;
        reportItem.scanType = source;

        // scanSource is 2 for the cloud scanner and 1 for the local engine scanner, and any other
        // scanner leaves the InfectionReport default. Only the local engine path records an update
        // version, taken from the McsUpdateMgr in SdkRegistry when one is present.
        if (scanner instanceof CloudAppScanner) {
            reportItem.scanSource = 2;
        } else if (scanner instanceof McsScanEngineScanner) {
            reportItem.scanSource = 1;

            McsUpdateMgr updateMgr = (McsUpdateMgr) SdkRegistry.getInstance(context).getObject(
                    "sdk:McsUpdateMgr");
            if (updateMgr != null) {
                reportItem.updateVersion = updateMgr.getVersion();
            }
        }

        Threat[] threats = result.getThreats();
        // Only the first threat is reported; a null array or a null first element ends the call
        // without a report.
        if (threats == null || threats[0] == null) {
            return;
        }

        Threat threat = threats[0];
        List<InfectionReport> reportList = new ArrayList<InfectionReport>(1);

        reportItem.objId = threat.getObjId();
        if (threat.getMalwareType() != null) {
            // The malware type goes into the cloud or local field depending on the scanSource set
            // above, so this step must follow the scanner check.
            if (reportItem.scanSource == 2) {
                reportItem.cloudMalwareType = threat.getMalwareType().getTypeName();
            } else {
                reportItem.localMalwareType = threat.getMalwareType().getTypeName();
            }
        }

        // Example: malware name X with variant V gives "X.V"; an empty or null variant leaves "X"
        // alone.
        if (!TextUtils.isEmpty(threat.getVariantName())) {
            reportItem.malwareName = threat.getMalwareName() + "." + threat.getVariantName();
        } else {
            reportItem.malwareName = threat.getMalwareName();
        }

        // Every non-null record id is followed by '|', so ids 7 and 9 give "7|9|", and no records
        // give an empty string.
        StringBuilder sb = new StringBuilder();
        ScanRecords[] items = outcome.getItems();
        if (items != null && items.length > 0) {
            for (ScanRecords item : items) {
                if (item != null) {
                    ScanRecords.Record[] rs = item.getRecords();
                    if (rs != null && rs.length > 0) {
                        for (ScanRecords.Record r : rs) {
                            if (r != null) {
                                sb.append(r.getId());
                                sb.append("|");
                            }
                        }
                    }
                }
            }
        }
        reportItem.recordIds = sb.toString();
        reportList.add(reportItem);

        // Submit report
        InfectionReportManager.getInstance(context).submitReports(reportList);

        if (LogFacade.isLoggable("ReportUtils", 4)) {
            LogFacade.info("ReportUtils", "\n======Detection start" + "\n" + "Scan source = "
                    + Integer.toString(reportItem.scanSource) + "\n" + "Scan type = "
                    + Integer.toString(reportItem.scanType) + "\n" + "Obj type = "
                    + threat.getContentType() + "\n"
                    + "Obj name = " + threat.getObjName() + "\n" + "Obj uri = " + threat.getUri() + "\n"
                    + "Obj objID = " + threat.getObjId() + "\n" + "Malware name = "
                    + threat.getMalwareName() + "\n"
                    + "Variant name = " + threat.getVariantName() + "\n" + "Malware type = "
                    + threat.getMalwareType() + "\n"
                    + "RecordIds = " + reportItem.recordIds + "\n" + "======Detection end");
        }
    }

    public static void setEnabled(boolean enabled) {
        InfectionReporter.enabled.set(enabled);
    }

}
