/*
 * Adds a scan type, fixed at construction, that subclasses pass along when they build threats or
 * submit scan objects.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;

import com.zenrivio.vsm.sdk.RealtimeScanManager;

abstract public class OasScanBase extends BaseScanner {

    public OasScanBase(Context context, int scanType,
            RealtimeScanManager scanMgr) {
        super(context, scanMgr);
        this.scanType = scanType;
    }

    protected int scanType;

}
