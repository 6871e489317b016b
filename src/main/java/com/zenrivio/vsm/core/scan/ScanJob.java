/*
 * Scan target that adds a label and an async flag to DeviceScanManager.ScanTarget, passing the
 * policy, scanner and enumerator lists to the superclass unchanged.
 */
package com.zenrivio.vsm.core.scan;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.Scanner;
import com.zenrivio.vsm.sdk.DeviceScanManager;

import java.util.LinkedList;

public class ScanJob extends DeviceScanManager.ScanTarget {
	public final String label;	
	public final boolean async;
	
	/**
	 * The boot and insert scanners pass their scan name, null policies and async false.
	 */
	public ScanJob(String label, LinkedList<ScanPolicy> policyList, LinkedList<Scanner> scannerList, LinkedList<ContentEnumerator> enumeratorList, boolean async) {
		super(policyList, scannerList, enumeratorList);
		this.label = label;
		this.async = async;
	}
}
