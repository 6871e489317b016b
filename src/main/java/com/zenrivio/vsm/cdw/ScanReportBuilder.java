/*
 * Builds a "scan" report from scan totals and a per-name count of detected threats. It stamps the
 * report with the current time and the engine version, then sends it through
 * ReportManagerDelegate.
 */
package com.zenrivio.vsm.cdw;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.mcs.engine.EngineUpdater;
import com.zenrivio.report.LooseReport;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ScanReportBuilder {
	
	public static void sendScanReport(Context context,int fileCount, int infectedFiles, 
			int deletedFiles, Collection<ScanResult2> results, Collection<Object> cachedThreats) {//NO_UCD
		// Taken once, so every addReportFields call writes the same time.
		long report_datetime = System.currentTimeMillis();
		Report report = new LooseReport("scan");
		report.addField("virus_source", "mobile");
		report.addField("vsobuild", String.valueOf(9999));

		// Counts threats by name and skips null or empty names; threats named A, A and B give A=2
		// and B=1.
		HashMap<String, Integer> viruses = new HashMap<String, Integer>();

		for (ScanResult2 scanResult : results) {
			for (Threat threat : scanResult.getThreats()) {
				String virusName = threat.getName();
				if (!TextUtils.isEmpty(virusName)) {
					Integer num = viruses.get(virusName);
					num = (num == null) ? new Integer(1) : ++num;
					viruses.put(virusName, num);
				}
			}
		}

		// With no named threats, the report gets the passed counts and the name "None". Otherwise
		// addReportFields runs once per name, using that name's count as infected files and 0 as
		// deleted files, so A=2, B=1 runs it twice.
		if (viruses.isEmpty()) {
			addReportFields(report, report_datetime, fileCount, infectedFiles, deletedFiles, "None");
		} else {
			for (Map.Entry<String, Integer> entry : viruses.entrySet()) {
				addReportFields(report, report_datetime, fileCount, entry.getValue(), 0, entry.getKey());
			}
		}

		EngineUpdater engineUpdater = EngineUpdater.getInstance();
		report.addField("vsm_dat_version", engineUpdater.getVersion());

		new ReportManagerDelegate(context).report2(report);
	}

	/**
	 * Writes one set of fields. Only the time, file count, infected count, deleted count and name
	 * vary; the rest are fixed strings.
	 */
	private static void addReportFields(Report report, long report_datetime,
			int fileCount, int infectedFiles, int deletedFiles, String virusName) {
		report.addField("report_datetime", Long.toString(report_datetime));
		report.addField("fileCount", Integer.toString(fileCount));
		report.addField("infectedfiles", Integer.toString(infectedFiles));

		report.addField("sub_id", "3");
		report.addField("seq_num", "1");

		report.addField("virusType", "1");
		report.addField("cleanedFiles", "0");
		report.addField("quarantinedFiles", "0");
		report.addField("deletedFiles", Integer.toString(deletedFiles));
		report.addField("trustedPups", "0");
		report.addField("hash_list", "0");
		report.addField("virusname", virusName);
	}
}
