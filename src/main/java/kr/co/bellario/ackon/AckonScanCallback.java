/*
 * Forwards results from the android.bluetooth.le scanner to AckonService.onAdvertisement as
 * device, RSSI and raw scan-record bytes.
 */
package kr.co.bellario.ackon;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;


public final class AckonScanCallback extends ScanCallback {

    private AckonService service;

    public AckonScanCallback(AckonService service) {
        this.service = service;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        // Results without a scan record are dropped, because getBytes() would be called on null.
        if (result != null && result.getScanRecord() != null) {
            AckonService.onAdvertisement(this.service, result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    }
}
