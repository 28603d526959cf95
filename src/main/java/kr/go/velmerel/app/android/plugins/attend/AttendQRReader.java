/*
 * Cordova plugin behind two JavaScript actions. "show" derives a key and IV from its argument,
 * makes sure the camera permission is granted, and then launches AttendQRReaderActivity. When that
 * activity returns, the scanned text is encrypted with the key and IV and sent back with the
 * reported latitude and longitude. "getLocationStatusQr" prompts to turn on GPS if it is off, then
 * makes sure fine location permission is granted. Permission answers arrive later in
 * onRequestPermissionResult, which either continues the flow or replies "denied". Every reply goes
 * through the callbackContext stored by the latest execute call.
 */
package kr.go.velmerel.app.android.plugins.attend;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kr.go.velmerel.app.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that scans attendance QR codes.
 */
public class AttendQRReader extends CordovaPlugin {

    private static final String TAG = "AttendQRReader";

    /**
     * Static, so they hold whatever the latest "show" call set, and onActivityResult encrypts with
     * those values.
     */
    private static String SECRET_KEY = "";
    private static String IV = "";

    /**
     * Both codes differ from 1, the request code of the scanner activity, so permission replies
     * and scan results are not confused.
     */
    private final int REQUEST_CAMERA = 33;
    private final int REQUEST_LOCATION = 34;
    private String[] permissionsCa = { Manifest.permission.CAMERA };
    private String[] permissionLo = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Overwritten on every execute call, so a pending permission or scan result answers the latest
     * caller.
     */
    private CallbackContext callbackContext;

    /**
     * Offers to open this app's system settings page after a permission was refused with no
     * rationale to show. The page is started with the permission request code, which
     * onActivityResult ignores, so returning from settings sends nothing to JavaScript.
     */
    private void appSetting(String msg, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.cordova.getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage(msg);

        builder.setPositiveButton("설정", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent appDetail = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", "kr.go.velmerel.app", null));
                appDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cordova.startActivityForResult(AttendQRReader.this, appDetail,
                        requestCode);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Any code other than the two known ones is ignored.
     */
    private void requestPermission(int requestCode) {
        if (requestCode == REQUEST_CAMERA)
            PermissionHelper.requestPermissions(this, requestCode, permissionsCa);
        else if (requestCode == REQUEST_LOCATION)
            PermissionHelper.requestPermissions(this, requestCode, permissionLo);
    }

    private void startActivity() {

        // Checked again inside the runnable because it runs later, on the UI thread.
        if (cordova != null) {
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cordova != null) {
                        Context context = cordova.getActivity().getApplicationContext();
                        Intent intentQR = new Intent(context, AttendQRReaderActivity.class);

                        // The callback id goes along as the CALLBACKID extra, but only when a
                        // callback exists.
                        if (callbackContext != null)
                            intentQR.putExtra("CALLBACKID", callbackContext.getCallbackId());

                        LOG.d(TAG, "CALL INTENT = " + intentQR.toString());
                        // Request code 1 is the only code onActivityResult acts on.
                        cordova.startActivityForResult(AttendQRReader.this, intentQR, 1);
                    }
                }
            });
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;

        if ("show".equals(action)) {

            // Cleared first so that a rejected call does not leave the previous key in place.
            SECRET_KEY = "";
            IV = "";

            // An argument of "0" makes the action count as unhandled, which Cordova reports to
            // JavaScript as an invalid action. A missing argument throws JSONException out of
            // execute.
            if(args.getString(0).equals("0"))
                return false;

            // Key and IV wrap the same argument in different fixed text.
            SECRET_KEY = "HR" + args.getString(0) + "SK";
            IV = "HR" + args.getString(0) + "IV";

            LOG.d(TAG, "show is called to " + TAG);

            // Only the camera permission gates the scanner; location is not checked on this path.
            if (!hasPermission()) {
                requestPermission(REQUEST_CAMERA);
            } else {
                startActivity();
            }

        } else if ("getLocationStatusQr".equals(action)) {
            LOG.d(TAG, "getLocationStatusQr is called to " + TAG);

            LocationManager manager = (LocationManager) cordova.getActivity().getSystemService( Context.LOCATION_SERVICE );
            boolean gpsEnabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );

            // The dialog does not stop the flow. The permission check below runs whether or not
            // GPS is on, so "granted" can be returned while GPS is still off.
            if(!gpsEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.cordova.getActivity());
                builder.setTitle(R.string.app_name);
                builder.setMessage("QR 출결 진행 및 위치 확인을 위해 위치(GPS) 기능 활성화가 필요합니다.");

                builder.setPositiveButton("설정", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent openGPSSetting = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        cordova.getActivity().startActivity(openGPSSetting);

                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.create().show();
            }

            // Runtime permissions exist only from Android 6.0 (API 23). On older versions the
            // permission is granted at install, so success is sent at once.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ( ContextCompat.checkSelfPermission( this.cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                    requestPermission(REQUEST_LOCATION);
                    // Returns without replying; onRequestPermissionResult sends the answer.
                    return true;
                }
            }
            callbackContext.success("granted");

        } else {
            return false;
        }

        return true;
    }

    /**
     * Only the camera list is checked, each entry through PermissionHelper.
     */
    public boolean hasPermission() {
        for(String p : permissionsCa) {
            if(!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (1 == requestCode) {

            if (resultCode == Activity.RESULT_OK) {
                // Missing coordinates default to 0.0, so a result without LAT or LNG reports a
                // position of 0, 0.
                double lat = data.getDoubleExtra("LAT", 0d);
                double lng = data.getDoubleExtra("LNG", 0d);
                String qrData = data.getStringExtra("QRDATA");

                LOG.d(TAG, "qrData: " + qrData);

                // Example: a scan reported at latitude 10.0 and longitude 20.0 gives
                // {"position":{"coords":{"latitude":10.0,"longitude":20.0}},"attendData":...}.
                JSONObject returnValue = new JSONObject();

                try {
                    JSONObject coords = new JSONObject();
                    coords.put("latitude", lat);
                    coords.put("longitude", lng);
                    JSONObject position = new JSONObject();
                    position.put("coords", coords);

                    returnValue.put("position", position);

                    String encryptValue = ParameterUtils.encryptAes(qrData, SECRET_KEY, IV);

                    returnValue.put("attendData", encryptValue);
                } catch (JSONException e) {
                    LOG.e(TAG, "Cannot create json return value.");
                }

                if (callbackContext != null) {
                    callbackContext.success(returnValue);
                    callbackContext.isFinished();
                }
            } else {
                // Any result other than RESULT_OK, such as a cancelled scan, reaches JavaScript as
                // an error with no payload. keepCallback false ends the callback.
                PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                result.setKeepCallback(false);

                if (callbackContext != null) {
                    callbackContext.sendPluginResult(result);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // Only the first result is checked. For location, that is ACCESS_FINE_LOCATION, the
            // first entry of permissionLo.
            if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again. In that case only the settings page can grant the permission;
                // otherwise a short toast explains the need.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this.cordova.getActivity(), Manifest.permission.CAMERA)) {
                    appSetting("QR 코드 촬영을 위한 권한이 필요합니다.\n권한 > 카메라를 허용해주세요.", requestCode);
                } else {
                    Toast.makeText(this.cordova.getContext(), "QR 코드 촬영을 위해 카메라 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
                }
                callbackContext.error("denied");
            } else {
                // With the camera granted, the scanner starts straight away without another call
                // from JavaScript.
                startActivity();
            }

        } else if (requestCode == REQUEST_LOCATION) {
            if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this.cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    appSetting("QR 출결 진행을 위해 권한이 필요합니다.\n권한 > 위치를 허용해주세요.", requestCode);
                } else {
                    Toast.makeText(this.cordova.getContext(), "QR 출결 진행을 위해 위치 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
                }
                callbackContext.error("denied");
            } else {
                callbackContext.success("granted");
            }
        }
    }

}
