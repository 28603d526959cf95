/*
 * Stand-in for the beacon SDK's AckonService (the SDK is not served): a Service that scans BLE
 * through Android's APIs, keeps the iBeacon records of the beacons it was given (updateData) and
 * raises onBeaconEvent 1 (enter), 2 (update) and 3 (exit, BeaconEventTask after the beacon's
 * delay). Built from its callers and the SDK helpers beside it.
 */
package kr.co.bellario.ackon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AckonService extends Service {

    private static final String TAG = "AckonService";
    private static final String EXTRA_SERVICE_CHECK = "kr.co.bellario.ackon.SERVICE_CHECK";
    private static final String EXTRA_DATA_UPDATE = "kr.co.bellario.ackon.DATA_UPDATE";
    private static final String LIST_FILE = "ackon_list";

    private final Map<String, Ackon> watched = new LinkedHashMap<>();
    private final Map<String, Runnable> exits = new HashMap<>();
    private Handler handler;
    private AckonSettings settings;
    private BeaconEventStore eventStore;
    private AckonStateReceiver stateReceiver;
    private AckonScanCallback scanCallback;
    private AckonLeScanCallback leScanCallback;
    private boolean scanning;

    public abstract void onBeaconEvent(int state, Ackon ackon);

    /** Called with each sighted beacon of the list and its raw record; returns the Ackon kept. */
    public abstract Ackon onScanRecord(Ackon ackon, byte[] scanRecord);

    /** Asked for when a data-update intent arrives: fetch the list and hand it to updateData. */
    public abstract void onDataUpdate();

    public abstract Intent getServiceIntent();

    public static Intent addServiceCheckIntent(Intent intent) {
        return intent.putExtra(EXTRA_SERVICE_CHECK, true);
    }

    public static Intent addDataUpdateIntent(Intent intent) {
        return intent.putExtra(EXTRA_DATA_UPDATE, true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        settings = AckonSettings.getInstance(this);
        eventStore = BeaconEventStore.getInstance(this);
        scanCallback = new AckonScanCallback(this);
        leScanCallback = new AckonLeScanCallback(this);
        stateReceiver = new AckonStateReceiver(this);
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        restoreData();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(EXTRA_SERVICE_CHECK, false)) {
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + settings.getServiceCheckTime(), serviceCheck());
        }
        if (intent != null && intent.getBooleanExtra(EXTRA_DATA_UPDATE, false)) {
            onDataUpdate();
        }
        if (!scanning) {
            startScan();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopScan();
        unregisterReceiver(stateReceiver);
        handler.removeCallbacksAndMessages(null);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(serviceCheck());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AckonBinder(this);
    }

    private PendingIntent serviceCheck() {
        return PendingIntent.getService(this, 0, addServiceCheckIntent(getServiceIntent()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Watches these beacons from now on, also after the service is started again. */
    public void updateData(List<Ackon> list) {
        watched.clear();
        for (Ackon ackon : list) {
            watched.put(ackon.getKey(), ackon);
        }
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), LIST_FILE))) {
            parcel.writeList(list);
            out.write(parcel.marshall());
        } catch (IOException e) {
            printLog("list not saved: " + e);
        } finally {
            parcel.recycle();
        }
    }

    private void restoreData() {
        File file = new File(getFilesDir(), LIST_FILE);
        if (!file.exists()) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = in.read(data);
            parcel.unmarshall(data, 0, read);
            parcel.setDataPosition(0);
            List<Ackon> list = new ArrayList<>();
            parcel.readList(list, getClassLoader());
            for (Ackon ackon : list) {
                watched.put(ackon.getKey(), ackon);
            }
        } catch (IOException | RuntimeException e) {
            printLog("list not restored: " + e);
        } finally {
            parcel.recycle();
        }
    }

    public void printLog(String message) {
        Log.d(TAG, message);
    }

    private void startScan() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            printLog("Bluetooth off: no scan");
            return;
        }
        try {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(scanCallback);
            } else {
                adapter.startLeScan(leScanCallback);
            }
            scanning = true;
        } catch (SecurityException e) {
            printLog("no scan permission: " + e.getMessage());
        }
    }

    private void stopScan() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (!scanning || adapter == null) {
            scanning = false;
            return;
        }
        scanning = false;
        try {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            adapter.stopLeScan(leScanCallback);
        } catch (SecurityException | IllegalStateException e) {
            printLog("scan not stopped: " + e.getMessage());
        }
    }

    /** Bluetooth was switched: scan again (AckonStateReceiver, after a pause). */
    static void restartScan(AckonService service) {
        service.stopScan();
        service.startScan();
    }

    /** One advertisement from either scanner. */
    static void onAdvertisement(AckonService service, BluetoothDevice device, int rssi, byte[] record) {
        if (record == null || record.length < 9 || !BeaconUtil.isIBeacon(record)) {
            return;
        }
        final String key = BeaconUtil.toKey(record);
        Ackon known = service.watched.get(key);
        if (known == null) {
            return;
        }
        service.sighted(key, known, rssi, record);
    }

    private void sighted(final String key, Ackon known, int rssi, byte[] record) {
        Ackon ackon = onScanRecord(known, record);
        ackon.setRssi(rssi);
        watched.put(key, ackon);

        Runnable pending = exits.remove(key);
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        final BeaconEventTask exitTask = new BeaconEventTask(this, ackon);
        Runnable exit = new Runnable() {
            @Override
            public void run() {
                exits.remove(key);
                exitTask.run();
            }
        };
        exits.put(key, exit);
        long delay = ackon.getDelayTime() > 0 ? ackon.getDelayTime() * 1000L : settings.getBeaconEventTime();
        handler.postDelayed(exit, delay);

        if (pending == null) {
            if (settings.isBeaconEvent()) {
                eventStore.markEventTime(key);
                onBeaconEvent(1, ackon);
            }
        } else if (settings.isUpdateEvent() && eventStore.isExpired(key, settings.getBeaconEventTime())) {
            eventStore.markEventTime(key);
            onBeaconEvent(2, ackon);
        }
    }
}
