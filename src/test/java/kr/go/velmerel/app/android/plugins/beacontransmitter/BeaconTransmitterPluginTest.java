/*
 * Robolectric tests for BeaconTransmitterPlugin, run against a local AttendServer that lists
 * beacons per course. AnsweringAdvertiser replaces the BLE advertiser: it records every
 * AdvertiseData and reports success at once. The plugin fetches the list and advertises each
 * beacon in turn from a java.util.Timer. Tests decode the recorded manufacturer data to see which
 * beacon went out, run the private job directly to step the cycle, and count "Timer-" threads to
 * check that stop and restart end the old timer. The recorded list is static and is cleared in
 * setUp.
 */
package kr.go.velmerel.app.android.plugins.beacontransmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.pm.PackageManager;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.AttendServer;
import kr.go.velmerel.app.android.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconTransmitterPluginTest.AnsweringAdvertiser.class)
public class BeaconTransmitterPluginTest extends AppTest {

    private static final String PLUGIN = "BeaconTransmitterPlugin";
    private static final String ROOM = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /** Robolectric's advertiser, answering each start as the Bluetooth stack does. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class AnsweringAdvertiser extends ShadowBluetoothLeAdvertiser {
        /**
         * Static because Robolectric creates the shadow instances. The copy-on-write list lets the
         * timer thread add entries while the test thread polls.
         */
        static final List<AdvertiseData> started = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            // The call to super keeps Robolectric's own advertiser state. Success is then reported
            // synchronously on the caller's thread, usually the timer's.
            super.startAdvertising(settings, data, callback);
            started.add(data);
            callback.onStartSuccess(settings);
        }
    }

    private AttendServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test on a fixed port, stopped in @After, so tests cannot share beacon
        // lists.
        server = new AttendServer(18091);
        AnsweringAdvertiser.started.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void hold(String member, String course, int minor) throws Exception {
        // Registers one beacon for the member and course under UUID ROOM, major 7; for example,
        // minor 2 gives BECON_ID "B2".
        server.addBeacon(member, new JSONObject().put("BECON_ID", "B" + minor).put("UUID", ROOM)
                .put("MAJOR", 7).put("MINOR", minor).put("TRACSE_ID", course).put("TRACSE_TME", "3"));
    }

    private static Answers startTransmitter(MainActivity activity, String course) {
        return startTransmitter(activity, course, 0);
    }

    private static Answers startTransmitter(MainActivity activity, String course, int waitSeconds) {
        // For example, ("T100", 0) sends ["T100","3","P1","1","0"]; only the course and the last
        // value vary between tests.
        return exec(activity, PLUGIN, "startBeaconTransmitter", "[\"" + course + "\",\"3\",\"P1\",\"1\",\"" + waitSeconds + "\"]");
    }

    /** The n-th advertisement (from 1) as "uuid/major/minor", waiting for the timer to send it. */
    private static String advertised(int n) throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s until the n-th advertisement is recorded.
        for (int i = 0; i < 200 && AnsweringAdvertiser.started.size() < n; i++) {
            Thread.sleep(50);
        }
        // and for the timer to finish that run
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Timer-")
                && t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(10);
        }
        // Layout under manufacturer id 0x004c: the 0x0215 prefix, a 16-byte UUID, then major and
        // minor as 2 bytes each, all big-endian as ByteBuffer reads them. getShort is signed,
        // which fits the values 7 and 1–3 used here.
        byte[] data = AnsweringAdvertiser.started.get(n - 1).getManufacturerSpecificData().get(0x004c);
        ByteBuffer b = ByteBuffer.wrap(data);
        assertEquals(0x0215, b.getShort());
        return new UUID(b.getLong(), b.getLong()) + "/" + b.getShort() + "/" + b.getShort();
    }

    private static PluginResult firstAnswer(Answers answers) throws InterruptedException {
        // Waits up to 10 s for the first answer; if none comes, get(0) throws.
        for (int i = 0; i < 200 && answers.results.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return answers.results.get(0);
    }

    /** The timer's next tick. */
    private static void tick(BeaconTransmitterPlugin plugin) throws Exception {
        // Reads the private field job by reflection and runs it on the test thread, giving the
        // next cycle without waiting for the timer period.
        java.lang.reflect.Field job = BeaconTransmitterPlugin.class.getDeclaredField("job");
        job.setAccessible(true);
        ((Runnable) job.get(plugin)).run();
    }

    private static long timerThreads() {
        // Counts live threads named "Timer-", the default name java.util.Timer gives its thread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    /** Waits for the timers' threads to end (each ends once its run in progress returns), then checks none is left. */
    private static void assertTimerThreadsBackTo(long before) throws InterruptedException {
        // Allows up to 100 × 20 ms = 2 s for the threads to end.
        for (int i = 0; i < 100 && timerThreads() > before; i++) {
            Thread.sleep(20);
        }
        assertEquals(before, timerThreads());
    }

    @Test
    public void startAdvertisesEachListedBeaconInTurn() throws Exception {
        hold("P1", "T100", 1);
        hold("S1", "T100", 2);
        hold("S1", "T900", 9);
        MainActivity activity = start();

        Answers answers = startTransmitter(activity, "T100");
        assertEquals(ROOM + "/7/1", advertised(1));
        assertEquals("Success", firstAnswer(answers).getStrMessage());

        BeaconTransmitterPlugin plugin = (BeaconTransmitterPlugin) appView(activity).getPluginManager().getPlugin(PLUGIN);
        tick(plugin);
        assertEquals(ROOM + "/7/2", advertised(2));
        tick(plugin);
        assertEquals(ROOM + "/7/1", advertised(3));
        exec(activity, PLUGIN, "stopBeaconTransmitter", "[]");
    }

    @Test
    public void statusShowsTheCourseUntilStopped() throws Exception {
        hold("P1", "T100", 1);
        MainActivity activity = start();
        startTransmitter(activity, "T100");
        advertised(1);

        JSONObject status = new JSONObject(exec(activity, PLUGIN, "getStatus", "[]").lastMessage());
        assertTrue(status.getBoolean("result"));
        assertEquals("T100", status.getString("tracseId"));
        assertEquals("3", status.getString("tracseTme"));

        assertEquals("Success", exec(activity, PLUGIN, "stopBeaconTransmitter", "[]").last().getStrMessage());
        assertFalse(new JSONObject(exec(activity, PLUGIN, "getStatus", "[]").lastMessage()).getBoolean("result"));

        PluginResult again = exec(activity, PLUGIN, "stopBeaconTransmitter", "[]").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), again.getStatus());
        assertTrue(again.getStrMessage().startsWith("failure start stopBeaconTransmitter"));
    }

    @Test
    public void stopDuringTheWaitLeavesNothingOnAir() throws Exception {
        hold("P1", "T100", 1);
        long before = timerThreads();
        MainActivity activity = start();
        assertEquals("Success", firstAnswer(startTransmitter(activity, "T100", 1)).getStrMessage());

        assertEquals("Success", exec(activity, PLUGIN, "stopBeaconTransmitter", "[]").last().getStrMessage());
        assertTimerThreadsBackTo(before);
        assertTrue(AnsweringAdvertiser.started.isEmpty());
        assertFalse(new JSONObject(exec(activity, PLUGIN, "getStatus", "[]").lastMessage()).getBoolean("result"));
    }

    @Test
    public void secondStartReplacesTheRunningJob() throws Exception {
        hold("P1", "T100", 1);
        hold("P1", "T100", 3);
        hold("P1", "T200", 2);
        long before = timerThreads();
        MainActivity activity = start();
        startTransmitter(activity, "T100");
        advertised(1);

        Answers second = startTransmitter(activity, "T200");
        assertEquals(ROOM + "/7/2", advertised(2));
        assertEquals("Success", firstAnswer(second).getStrMessage());

        exec(activity, PLUGIN, "stopBeaconTransmitter", "[]");
        assertTimerThreadsBackTo(before);
    }

    @Test
    public void emptyListOrUnreachableServerAnswersTheError() throws Exception {
        MainActivity activity = start();

        PluginResult empty = firstAnswer(startTransmitter(activity, "T404"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), empty.getStatus());

        server.stop();
        PluginResult down = firstAnswer(startTransmitter(activity, "T100"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), down.getStatus());
        assertTrue(down.getStrMessage().startsWith("failure start startBeaconTransmitter"));
        assertTrue(AnsweringAdvertiser.started.isEmpty());
    }

    @Test
    public void aFailureInALaterCycleStillReachesTheCaller() throws Exception {
        hold("P1", "T100", 1);
        MainActivity activity = start();
        Answers answers = startTransmitter(activity, "T100");
        advertised(1);

        server.stop();
        tick((BeaconTransmitterPlugin) appView(activity).getPluginManager().getPlugin(PLUGIN));
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
    }

    @Test
    public void aSecondStartTakesTheFirstBeaconOffAir() throws Exception {
        hold("P1", "T100", 1);
        MainActivity activity = start();
        startTransmitter(activity, "T100");
        advertised(1);

        assertEquals(PluginResult.Status.ERROR.ordinal(), firstAnswer(startTransmitter(activity, "T404")).getStatus());
        assertFalse(new JSONObject(exec(activity, PLUGIN, "getStatus", "[]").lastMessage()).getBoolean("result"));
        exec(activity, PLUGIN, "stopBeaconTransmitter", "[]");
    }

    @Test
    public void compatibilityCheckNeedsBluetoothLe() throws Exception {
        MainActivity activity = start();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

        // The compatibility answer depends only on the BLE system feature; when it is missing, msg
        // names the requirement.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        JSONObject le = new JSONObject(exec(activity, PLUGIN, "getCompatibilityCheck", "[]").lastMessage());
        assertTrue(le.getBoolean("result"));

        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        JSONObject none = new JSONObject(exec(activity, PLUGIN, "getCompatibilityCheck", "[]").lastMessage());
        assertFalse(none.getBoolean("result"));
        assertEquals("requires Bluetooth LE", none.getString("msg"));
    }
}
