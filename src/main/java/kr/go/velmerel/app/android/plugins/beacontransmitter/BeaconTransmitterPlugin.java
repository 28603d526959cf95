/*
 * Exposes beacon broadcasting to Cordova JavaScript through four actions: start, stop, a Bluetooth
 * LE feature check and a status query. Starting schedules a BeaconScheduledJob on a daemon Timer
 * and replaces any job already running, while stopping cancels both and clears them. The status
 * query reads the job's static fields, so it reflects whichever job last created a transmitter.
 * Unknown actions return false.
 */
package kr.go.velmerel.app.android.plugins.beacontransmitter;

import android.content.pm.PackageManager;

import java.util.Timer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconTransmitterPlugin extends CordovaPlugin {
    public static final String TAG = "BeaconTransmitter";
    private final int REQUEST_CODE = 11;
    /**
     * job and jobScheduler are set and cleared together, so both are null when nothing is running.
     */
    private BeaconScheduledJob job;
    private Timer jobScheduler;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        if ("startBeaconTransmitter".equals(action)) {
            startJob(args, callbackContext);
        } else if ("stopBeaconTransmitter".equals(action)) {
            // The timer and the job are cancelled first so no run() can start a beacon after
            // advertising is stopped. If nothing was started, the null scheduler throws and this
            // reports an error.
            try {
                jobScheduler.cancel();
                job.cancel();
                job.stopAdvertising();
                jobScheduler.purge();
                // Clearing both makes a later stop report an error and lets startJob skip its
                // cancel step.
                job = null;
                jobScheduler = null;
                callbackContext.success("Success");
            } catch (Exception e) {
                callbackContext.error("failure start stopBeaconTransmitter ::" + e);
            }
        } else if ("getCompatibilityCheck".equals(action)) {
            try {
                // Checks only the system feature flag, not whether Bluetooth is switched on.
                boolean rsltOfCompatibility = cordova.getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                String rsltOfMsg = "";
                if (!rsltOfCompatibility) {
                    rsltOfMsg = "requires Bluetooth LE";
                } else {
                    rsltOfCompatibility = true;
                }
                JSONObject rslt = new JSONObject();
                rslt.put("result", rsltOfCompatibility);
                rslt.put("msg", rsltOfMsg);
                callbackContext.success(rslt);
            } catch (Exception e) {
                callbackContext.error("failure start getCompatibilityCheck ::" + e);
            }
        } else if ("getStatus".equals(action)) {
            String rsltOfTracseId = "";
            String rsltOfTracseTme = "";
            boolean rsltOfStatus = false;
            // Reports running only while a transmitter exists and is advertising; otherwise the
            // returned ids stay empty.
            if (BeaconScheduledJob.transmitter != null && BeaconScheduledJob.transmitter.isStarted()) {
                rsltOfStatus = true;
                rsltOfTracseId = BeaconScheduledJob.tracseId;
                rsltOfTracseTme = BeaconScheduledJob.tracseTme;
            }
            JSONObject rslt = new JSONObject();
            try {
                rslt.put("result", rsltOfStatus);
                rslt.put("tracseId", rsltOfTracseId);
                rslt.put("tracseTme", rsltOfTracseTme);
            }catch(JSONException e) {
                callbackContext.error(e.toString());
            }
            callbackContext.success(rslt);
        }else return false;
        return true;
    }

    /**
     * A running job is cancelled and its advertising stopped before the new one is created,
     * because both would share the static transmitter and arguments.
     */
    private void startJob(JSONArray args, final CallbackContext callbackContext) {
        if (jobScheduler != null) {
            jobScheduler.cancel();
            job.cancel();
            job.stopAdvertising();
        }
        job = new BeaconScheduledJob(callbackContext, cordova.getActivity().getApplicationContext(), args);
        // A daemon timer, so its thread does not keep the process alive.
        this.jobScheduler = new Timer(true);

        // The first run starts at once, and the period is the interval minus the wait, in
        // milliseconds. With interval "5" and wait "10", the period is 300 000 - 10 000 = 290 000
        // ms. A period of zero or less makes Timer throw IllegalArgumentException, and a
        // non-numeric argument throws NumberFormatException from parseInt.
        this.jobScheduler.scheduleAtFixedRate(
                job, 0,
                Integer.parseInt(job.intervalMinutes) * 1000 * 60 - Integer.parseInt(job.waitSeconds) * 1000);
    }
}
