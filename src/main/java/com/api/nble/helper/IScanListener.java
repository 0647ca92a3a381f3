/*
 * Callback through which a scan delivers its EvScanResult to the caller.
 */
package com.api.nble.helper;

import com.api.nble.event.EvScanResult;

public interface IScanListener {
    void onScanResult(EvScanResult scanResult);
}
