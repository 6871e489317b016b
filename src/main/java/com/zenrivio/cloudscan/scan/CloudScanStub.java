/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenrivio.cloudscan.scan;

public class CloudScanStub {
}
