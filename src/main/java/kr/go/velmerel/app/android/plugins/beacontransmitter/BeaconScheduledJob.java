/*
 * Runs a repeating beacon broadcast. Each timer run waits a set number of seconds, then advertises
 * the next UUID, major and minor entry from a list fetched over HTTPS. Once every entry has been
 * used, it fetches the list again. The arguments, the list, the position in it and the active
 * transmitter are static, so every instance shares them and the plugin's status check reads them.
 * The constructor must fill them before the first run(), and cancel() shares a lock with run() so
 * that a cancelled job starts no further advertisement; failures go to the stored Cordova
 * callback.
 */
package kr.go.velmerel.app.android.plugins.beacontransmitter;

import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BeaconScheduledJob extends TimerTask {

    public static final String URL = "https://m.vocational-training.example";
    /**
     * The base address can be overridden with the velmerel.attend.url system property, otherwise
     * URL is used; the request path is appended in either case.
     */
    public final static String GetPrfslctrBeconlist = System.getProperty("velmerel.attend.url", URL) + "/hrdp/bc/com/getPrfslctrBeconlist.do";

    // Attributes
    private static Beacon beacon;
    /**
     * Holds the advertiser of the current beacon; startAdvertising stops and replaces it, and the
     * plugin reads it to report whether broadcasting is on.
     */
    protected static BeaconTransmitter transmitter;
    protected static Context context;
    protected static CallbackContext callback;
    protected static JSONArray beaconList;
    /**
     * Position of the next entry to advertise in beaconList; run() resets it to 0 after it passes
     * the end, and a value of 0 triggers a new fetch.
     */
    private static int beaconIndex = 0;
    protected static String cstmrId;
    protected static String tracseId;
    protected static String tracseTme;
    protected static  String intervalMinutes;
    protected static String waitSeconds;
    /**
     * Per-instance flag, unlike the shared static fields; it is written and read only under this
     * instance's lock.
     */
    private boolean cancelled;

    /**
     * Reads five string arguments in order: tracseId, tracseTme, cstmrId, interval in minutes and
     * wait in seconds. They overwrite the static fields, so a new job replaces the values an
     * earlier one used. If an argument is missing, the error is reported and the remaining fields
     * keep their earlier values.
     */
    public BeaconScheduledJob(CallbackContext callbackContext, Context context, JSONArray args){
        this.callback = callbackContext;
        this.context = context;
        try {
            tracseId = args.getString(0);
            tracseTme = args.getString(1);
            cstmrId = args.getString(2);
            intervalMinutes = args.getString(3);
            waitSeconds = args.getString(4);
            beaconIndex = 0;
        }catch (JSONException e){
            callbackContext.error("failure start startBeaconTransmitter ::" + e);
        }
    }

    public static byte[] getIdAsByte(java.util.UUID uuid)
    {
        // ByteBuffer writes big-endian by default, so the most significant 8 bytes come first,
        // giving the UUID's usual 16-byte order.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }


    /**
     * Sends a GET with the identifiers and interval as URL-encoded query parameters and stores the
     * result in the shared beaconList. Only an HTTP 200 body is parsed, so any other status leaves
     * the list empty. A missing or null resultList stores null instead. In both cases the next
     * read in run() throws, which ends the job with an error.
     */
    protected void fetchBeaconList(CallbackContext callbackContext) {
        // This local list hides the field and is copied to it only at the end, so an empty array
        // is stored if the request fails before parsing.
        JSONArray beaconList = new JSONArray();
        HttpURLConnection httpConn = null;
        BufferedReader reader = null;
        try {
            String paramData =
                    "tracseId=" + URLEncoder.encode(tracseId, "UTF-8")
                    + "&tracseTme=" + URLEncoder.encode(tracseTme, "UTF-8")
                    + "&cstmrId=" + URLEncoder.encode(cstmrId, "UTF-8")
                    + "&interval=" + URLEncoder.encode(intervalMinutes, "UTF-8")
            ;
            String request = GetPrfslctrBeconlist + "?" + paramData;
            URL url = new URL(request);
            // default RequestMethod = GET

            // check protocol
            if (request.startsWith("https")) {
                httpConn = (HttpsURLConnection) url.openConnection();
            } else {
                httpConn = (HttpURLConnection) url.openConnection();
            }
            httpConn.setRequestProperty(
                    "Content-Type",
                    "application/json");
            httpConn.connect();
            // check call status
            int responseCode = httpConn.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
                StringBuffer sb = null;

                String readLine;

                // download (readLine method)
                try {
                    reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                    sb = new StringBuffer();
                    while ((readLine = reader.readLine()) != null) {
                        sb.append(readLine);
                    }
                } catch (IOException e) {
                    callbackContext.error("failure start startBeaconTransmitter ::" + e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
                try {
                    JSONObject obj = new JSONObject(sb.toString());
                    // A JSON null for resultList becomes a null list rather than an exception.
                    beaconList=obj.isNull("resultList")?null:obj.getJSONArray("resultList");
                    // The callback is kept, so a failure in a later run() still reaches the caller.
                    PluginResult running = new PluginResult(PluginResult.Status.OK, "Success");
                    running.setKeepCallback(true);
                    // Success is sent only when at least one beacon was returned, once per fetch.
                    if (beaconList != null && beaconList.length() > 0) callbackContext.sendPluginResult(running);
                }catch (NullPointerException e) {
                    callbackContext.error("failure start startBeaconTransmitter ::" + e);
                }
            }
        } catch (MalformedURLException e) {
            callbackContext.error("failure start startBeaconTransmitter ::" + e);
        } catch (IOException e) {
            callbackContext.error("failure start startBeaconTransmitter ::" + e);
        } catch (JSONException e) {
            callbackContext.error("failure start startBeaconTransmitter ::" + e);
        } finally {
            if (httpConn != null) {
                // Runs on every path, including failed requests, so the connection is always
                // released.
                httpConn.disconnect();
            }
        }
        this.beaconList=beaconList;
    }

    /**
     * Stops any earlier transmitter first so that only one beacon is broadcast at a time, then
     * builds a new beacon and transmitter for the given identifiers.
     */
    protected void startAdvertising(String uuid, String major, String minor) {
        if(transmitter != null) {
            transmitter.stopAdvertising();
        }
        beacon = new Beacon.Builder()
                .setBeaconTypeCode(0x215)
                .setBluetoothName("B1") // bluetooth device Name
                .setId1(uuid) // uuid
                .setId2(major) // major
                .setId3(minor) // minor
                .setManufacturer(0x004c)
                .setTxPower(-65)
                .setServiceUuid(0x180A)
                .setMultiFrameBeacon(true)
                .build();

        // The layout matches the beacon built above: type code 0215 at bytes 2-3, the 16-byte UUID
        // at bytes 4-19, major at 20-21, minor at 22-23 and the power byte at 24.
        BeaconParser beaconParser = new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        transmitter = new BeaconTransmitter(context, beaconParser);
        transmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        transmitter.setAdvertiseTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW);
        transmitter.setConnectable(true);
        transmitter.startAdvertising(beacon);
    }

    protected void stopAdvertising() {
        if(transmitter != null) {
            transmitter.stopAdvertising();
        }
    }

    /** A cancelled job starts no beacon, even from a run() that is already in its wait. */
    @Override
    public synchronized boolean cancel() {
        cancelled = true;
        return super.cancel();
    }

    @Override
    public void run() {

        // Start a new cycle once every beacon in the list has been advertised.
        if (beaconList != null && beaconIndex + 1 > beaconList.length()) {
            // With three entries, the fourth run finds beaconIndex 3, and 3 + 1 > 3 restarts the
            // cycle; clearing the list makes the cycle depend only on the new fetch.
            beaconIndex = 0;
            beaconList = null;
        }

        // Fetch a fresh beacon list at the start of each cycle.
        if (beaconIndex == 0) {
            fetchBeaconList(callback);
        }

        try {

            // Waits waitSeconds before advertising; with "10" this sleeps 10 000 ms, and the timer
            // period in the plugin subtracts the same wait.
            Thread.sleep(Integer.parseInt(waitSeconds) * 1000);

            synchronized (this) {
                if (cancelled) return;
                // Throws if the fetch left the list null or empty, and the catch below turns that
                // into an error and cancellation.
                JSONObject beaconAttrs = beaconList.getJSONObject(beaconIndex);
                startAdvertising(
                        beaconAttrs.getString("UUID"),
                        beaconAttrs.getString("MAJOR"),
                        beaconAttrs.getString("MINOR")
                );
            }
            // Incremented only after advertising started; a cancelled run returns before this and
            // leaves the index unchanged.
            beaconIndex++;
        } catch (Exception e) {
            // Any failure, including a non-numeric waitSeconds, reports an error and cancels this
            // job so the timer never runs it again.
            callback.error("failure start startBeaconTransmitter ::" + e);
            this.cancel();
        }
    }
}
