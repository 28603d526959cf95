package kr.co.bellario.ackon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;


/**
 * Callback for the older BluetoothAdapter scanner. The RSSI is passed on unchanged
 * with the raw advertisement bytes.
 */
public final class AckonLeScanCallback implements BluetoothAdapter.LeScanCallback {

    private AckonService service;

    public AckonLeScanCallback(AckonService service) {
        this.service = service;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] advertisingBytes) {
        AckonService.onAdvertisement(this.service, device, rssi, advertisingBytes);
    }
}
