package kr.co.bellario.ackon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;


/**
 * Callback for the older BluetoothAdapter scanner. paramInt is the RSSI and is passed on unchanged
 * with the raw advertisement bytes.
 */
public final class AckonLeScanCallback implements BluetoothAdapter.LeScanCallback {

    private AckonService service;

    public AckonLeScanCallback(AckonService paramService) {
        this.service = paramService;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int paramInt, byte[] advertisingBytes) {
        AckonService.a(this.service, device, paramInt, advertisingBytes);
    }
}
