/*
 * Tests the beacon plugin together with BeaconService. For each test, an AttendServer provides the
 * members' beacon lists, and AsyncTasks run inline. The page's calls are made through exec.
 * watching starts the service, delivers its start intents through runServices, and hands it a
 * member's list. sight then plays a built BLE scan result to every registered scan callback. The
 * tests read the outcome through getStatus, the posted notification, the service's sound pool, and
 * the intents that were started. They also cover the plugin's service, GPS, location, Bluetooth,
 * exit and boot handling.
 */
package kr.go.velmerel.app.android.plugins.ackon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.SoundPool;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.AttendServer;
import kr.go.velmerel.app.android.BeaconService;
import kr.go.velmerel.app.android.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CordovaBeaconPluginTest extends AppTest {

    /**
     * The service name under which the page reaches the plugin.
     */
    private static final String PLUGIN = "CordovaBeaconPlugin";
    /**
     * The notification text expected when a beacon is seen inside the check-in window.
     */
    private static final String ARRIVED = "훈련장소에 도착하셨습니다. 입실확인하십시오.";
    /**
     * The notification text expected inside the check-out window.
     */
    private static final String ENDED = "훈련이 종료되었습니다. 퇴실확인하십시오.";
    /**
     * The UUID that every test beacon carries, so beacons differ only by their minor number under
     * major 7.
     */
    private static final UUID ROOM = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");

    /**
     * A new server on port 18091 for each test, serving the lists added with addBeacon. It is
     * stopped in stopServer, so the next test can bind the port again.
     */
    private AttendServer server;
    /**
     * Created when the first intent for the service arrives and reused after that, just as Android
     * keeps one running instance.
     */
    private ServiceController<BeaconService> running;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new AttendServer(18091);
        // The service keeps its list and its running flag in static fields, which would otherwise
        // carry over from the previous test.
        BeaconService.BeconStatusArray.clear();
        BeaconService.serviceStatus = false;
        // Makes AsyncTasks run on the calling thread, so the plugin's calls to the server finish
        // before exec returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Bluetooth is enabled, so the service can register its LE scan callbacks.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A course beacon of the list, its notice windows around now (minutes from now). */
    private static JSONObject beacon(String id, int minor, String status, int beginFrom, int endFrom) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("BECON_ID", id).put("alias", "강의실 " + minor).put("UUID", ROOM.toString())
                .put("MAJOR", 7).put("MINOR", minor).put("delayTime", 5)
                .put("TRACSE_ID", "T100").put("TRACSE_TME", "3").put("ATEND_STTUS_CD", status)
                .put("TRAING_BEGIN_TIME", stamp(now)).put("TRAING_END_TIME", stamp(now))
                .put("TRATME_BEGIN_NTCN_BEGIN", stamp(now + (beginFrom - 10) * 60000L))
                .put("TRATME_BEGIN_NTCN_END", stamp(now + (beginFrom + 10) * 60000L))
                .put("TRATME_END_NTCN_BEGIN", stamp(now + (endFrom - 10) * 60000L))
                .put("TRATME_END_NTCN_END", stamp(now + (endFrom + 10) * 60000L))
                .put("BEACON_SE", "IN");
    }

    private static String stamp(long time) {
        // Minute precision in the default time zone. This is why the windows above have a margin
        // of several minutes around now.
        return new SimpleDateFormat("yyyyMMddHHmm").format(new Date(time));
    }

    /** Hands every intent started for BeaconService to the service, creating it as Android does. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (running == null) {
                running = Robolectric.buildService(BeaconService.class, intent).create();
            }
            running.withIntent(intent).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The page starts the service and hands it the member's list. */
    private MainActivity watching(JSONObject... list) throws Exception {
        // Publishes the beacons under the member id that is later passed to onDataUpdate.
        for (JSONObject b : list) {
            server.addBeacon("hong", b);
        }
        MainActivity activity = start();
        exec(activity, PLUGIN, "setServiceStatus", "[\"start\"]");
        // The service must already be running before the list is handed over.
        runServices();
        assertEquals("Success", text(exec(activity, PLUGIN, "onDataUpdate", "[\"hong\",\"A\",\"C1\"]")));
        // Delivers any intent that onDataUpdate started, so the service holds the list before the
        // first sighting.
        runServices();
        return activity;
    }

    /** One BLE sighting: a 62-byte iBeacon record with the battery level at byte 49. */
    private static void sight(UUID uuid, int major, int minor, int battery) {
        // The record is filled in place: the fixed header, then at offset 9 the UUID as two
        // big-endian longs followed by major and minor as shorts, then a fixed value at byte 29
        // and the battery level at byte 49.
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        ByteBuffer.wrap(record, 9, 20).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).putShort((short) major).putShort((short) minor);
        record[29] = (byte) -59;
        record[49] = (byte) battery;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), -60, 0);
        // Every callback that the service registered with the shadow scanner gets the same result,
        // and the looper is then idled so that any resulting notice is posted.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        ShadowLooper.idleMainLooper();
    }

    private JSONArray status(MainActivity activity) throws Exception {
        // getStatus answers with a JSON object whose beconList array holds the beacons seen so
        // far.
        return new JSONObject(exec(activity, PLUGIN, "getStatus", "[]").lastMessage()).getJSONArray("beconList");
    }

    private static String text(Answers answers) {
        return answers.last() == null ? null : answers.last().getStrMessage();
    }

    /** The user answers the app's pending permission request. */
    private static String[] answerPermissions(MainActivity activity, int result) {
        // Robolectric records a permission request as an activity started for a result. It is
        // answered with the same names, all given the same result code.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    private Notification notice() {
        // The notification the service posts under id 9998, or null when none is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9998);
    }

    private boolean beeped() throws Exception {
        // Reads the running service's private sound pool to check whether the beep resource was
        // played.
        java.lang.reflect.Field pool = BeaconService.class.getDeclaredField("sound_pool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(running.get())).wasResourcePlayed(R.raw.hrdbeep);
    }

    @Test
    public void onDataUpdateHandsTheMembersListToTheRunningService() throws Exception {
        // B9 is listed only for another member, so seeing it must not add it to this member's
        // status.
        server.addBeacon("kim", beacon("B9", 9, "X", 0, 600));
        MainActivity activity = watching(beacon("B1", 1, "I", 600, 600));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A result without a scan record is passed over rather than failing the scan callback.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // a result may come without its record: it is passed over
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), null, -60, 0));
        }
        sight(ROOM, 7, 1, 80);
        sight(ROOM, 7, 9, 80);

        JSONArray list = status(activity);
        assertEquals(1, list.length());
        assertEquals("B1", list.getJSONObject(0).getString("id"));
        assertEquals("T100", list.getJSONObject(0).getString("tracse_id"));
        assertEquals("IN", list.getJSONObject(0).getString("beacon_se"));
        // The battery value is read from byte 49 of the sighting.
        assertEquals(80, list.getJSONObject(0).getInt("battery"));
    }

    @Test
    public void enteringBeforeCheckInNotifiesWithBeepOpensCheckInAndExitsAfterDelay() throws Exception {
        // Beginning at 0 puts now inside the check-in window, and the status is "X", so an arrival
        // notice with a beep is expected.
        MainActivity activity = watching(beacon("B1", 1, "X", 0, 600));

        sight(ROOM, 7, 1, 90);

        assertEquals("B1", status(activity).getJSONObject(0).getString("id"));
        Notification notice = notice();
        assertEquals(ARRIVED, notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(beeped());

        shadowOf(app).clearNextStartedActivities();
        notice.contentIntent.send();
        // The notification starts MainActivity, and the started intent is delivered as a new
        // intent, which makes the app load the check-in page.
        controller.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
        WebView webView = (WebView) appView(activity).getView();
        assertEquals("https://m.velmerel.go.kr/hrdp/bc/mbcao/MBCAO0101L.do", shadowOf(webView).getLastLoadedUrl());

        // Five seconds of main looper time later, the beacon has been removed from the status
        // list, which is the delayed exit that the test name describes.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(0, status(activity).length());
    }

    @Test
    public void setNotiOffStopsTheNotices() throws Exception {
        MainActivity activity = watching(beacon("B1", 1, "X", 0, 600));
        // With notices off, sightings are still listed, but neither a notification nor a beep
        // follows.
        assertEquals("success", text(exec(activity, PLUGIN, "setNotiOff", "[true]")));

        sight(ROOM, 7, 1, 90);

        assertEquals(1, status(activity).length());
        assertNull(notice());
        assertFalse(beeped());
    }

    @Test
    public void noticesFollowStatusAndWindowsAndAreNotRepeated() throws Exception {
        watching(beacon("B1", 1, "X", 60, 600), beacon("B2", 2, "I", -600, 0));

        // B1's check-in window starts in 50 minutes, so this sighting brings no notice.
        sight(ROOM, 7, 1, 90); // before the check-in window
        assertNull(notice());

        // B2 is checked in and its check-out window contains now, so the ended notice is posted,
        // and this one comes without a beep.
        sight(ROOM, 7, 2, 90); // checked in, inside the check-out window
        assertEquals(ENDED, notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(beeped());

        // The notice is cancelled and five seconds pass, so a second notice can only come from the
        // repeated sighting. None is expected.
        app.getSystemService(NotificationManager.class).cancelAll();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        sight(ROOM, 7, 2, 90); // the same event again
        assertNull(notice());
    }

    @Test
    public void aLaterNoticeOpensWithItsOwnBeaconAndStatus() throws Exception {
        watching(beacon("B1", 1, "X", 0, 600), beacon("B2", 2, "I", -600, 0));

        sight(ROOM, 7, 1, 90);
        assertEquals(ARRIVED, notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        sight(ROOM, 7, 2, 90);
        // Both notices share one id, so the later one replaces the earlier one, and its tap intent
        // carries B2 and its status "I".
        Intent opens = shadowOf(notice().contentIntent).getSavedIntent();
        assertEquals("B2", opens.getStringExtra("BECON_ID"));
        assertEquals("I", opens.getStringExtra("ATEND_STTUS_CD"));
    }

    @Test
    public void onDataUpdateWithoutListOrServer() throws Exception {
        MainActivity activity = start();

        // A member without a list still gets "Success", but no service is started.
        Answers empty = exec(activity, PLUGIN, "onDataUpdate", "[\"nobody\",\"A\",\"C1\"]");
        assertEquals("Success", text(empty));
        assertNull(shadowOf(app).getNextStartedService());

        server.stop();
        // With the server down, execute returns false and nothing is answered to the page.
        Answers down = exec(activity, PLUGIN, "onDataUpdate", "[\"hong\",\"A\",\"C1\"]");
        assertFalse(down.handled);
        assertNull(down.last());
    }

    @Test
    public void setServiceStatusStartsAndStopsTheService() {
        MainActivity activity = start();

        // Starting and stopping answer with fixed strings, and getServiceStatus then reports
        // "true" or "false".
        assertEquals("success start service", text(exec(activity, PLUGIN, "setServiceStatus", "[\"start\"]")));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), started.getComponent().getClassName());
        assertEquals("true", text(exec(activity, PLUGIN, "getServiceStatus", "[]")));

        assertEquals("success stop service", text(exec(activity, PLUGIN, "setServiceStatus", "[\"stop\"]")));
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("false", text(exec(activity, PLUGIN, "getServiceStatus", "[]")));
    }

    @Test
    public void gpsStatusAndSettingsDialog() {
        MainActivity activity = start();
        LocationManager location = app.getSystemService(LocationManager.class);

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("GPS:true", text(exec(activity, PLUGIN, "getGpsStatusBc", "[]")));

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("GPS:false", text(exec(activity, PLUGIN, "getGpsStatusBc", "[]")));
        // When GPS is off, a toast asks the user to turn location on, besides the "GPS:false"
        // answer.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("위치(GPS) 활성화가 필요합니다."));

        Answers set = exec(activity, PLUGIN, "setGpsStatusBc", "[]");
        // setGpsStatusBc answers nothing and opens a dialog, whose positive button opens the
        // location settings.
        assertTrue(set.results.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void locationPermissionGrantedStartsTheService() {
        MainActivity activity = start();
        // The first request, made at start, is for notifications, so it has to be answered before
        // the location request can be reached.
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED); // notifications, asked at start

        // getLocationStatusBc answers nothing at first. Granting the request it started, which
        // begins with ACCESS_FINE_LOCATION, starts the beacon service.
        assertTrue(exec(activity, PLUGIN, "getLocationStatusBc", "[]").results.isEmpty());
        String[] asked = answerPermissions(activity, PackageManager.PERMISSION_GRANTED);

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("true", text(exec(activity, PLUGIN, "getServiceStatus", "[]")));
    }

    @Test
    public void bluetoothPermissionAskedOnlyWhenMissing() {
        MainActivity activity = start();
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);

        // Without BLUETOOTH_SCAN the answer is "N", and a request is made with BLUETOOTH_SCAN as
        // its second name. Once the permission is granted the answer is "Y".
        assertEquals("N", text(exec(activity, PLUGIN, "getBluetoothPermission", "[]")));
        assertEquals(Manifest.permission.BLUETOOTH_SCAN,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("Y", text(exec(activity, PLUGIN, "getBluetoothPermission", "[]")));
    }

    @Test
    public void exitAppEndsTheProcess() {
        MainActivity activity = start();

        // exitApp calls System.exit, which exits traps.
        assertTrue(exits(() -> exec(activity, PLUGIN, "exitApp", "[]")));
    }

    @Test
    public void bootStartsTheBeaconService() {
        // A BOOT_COMPLETED broadcast alone, with no activity started, is enough to start
        // BeaconService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), started.getComponent().getClassName());
    }
}
