/*
 * Stand-in for the V3 Mobile Plus SDK's root-check listener (the SDK is not served).
 */
package com.telsarix.v3mobileplus.interfaces;

public interface V3MobilePlusRootCheckResultListener {

    /** responseCode 0: the check ran and description is its JSON result ({"ruleid": ...}). */
    void onScanResult(int responseCode, int resultCode, String description, int scanType);
}
