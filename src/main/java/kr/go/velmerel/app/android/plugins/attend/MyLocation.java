/*
 * Requests location updates from the network and GPS providers and passes the first fix with both
 * coordinates nonzero to a locationEvent. It then removes the updates and drops its references.
 * getLocation runs from the constructor and can run again. Without both location permissions it
 * reports errorPermission. With neither provider enabled it shows a dialog whose OK calls
 * setLocation and whose Cancel calls errorLocation. After destroy, mEvent and mContext are null,
 * so later dialog clicks reach no listener.
 */
package kr.go.velmerel.app.android.plugins.attend;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class MyLocation {
    private Context mContext;
    private locationEvent mEvent;
    private LocationManager locationManager;

    /**
     * A fix with latitude or longitude exactly 0.0 is skipped and updates continue; for example,
     * (37.5, 0.0) is dropped. Permission is checked again for each fix. A failed check reports
     * errorPermission but keeps the updates registered.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (location != null) {
                double Latitude = location.getLatitude();
                double Longitude = location.getLongitude();

                if (Latitude != 0.0 && Longitude != 0.0) {
                    if (MyLocation.this.checkPermission()) {
                        if (mEvent != null) {
                            mEvent.get(Latitude, Longitude);
                        }
                        // After the first delivered fix, both provider registrations are removed,
                        // since the same listener was used for both.
                        destroy();
                    } else {
                        if (mEvent != null) {
                            mEvent.errorPermission();
                        }
                    }
                }
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public MyLocation(Context context, locationEvent event) {
        mContext = context;
        mEvent = event;
        getLocation();
    }

    /**
     * removeRequest needs locationManager, so it runs before the manager is nulled.
     */
    private void destroy() {
        removeRequest();
        locationManager = null;
        mEvent = null;
        mContext = null;
    }

    private void showSettingAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("위치 수집 활성화.");
        alertDialog.setMessage("위치 수집을 진행해야 합니다. 확인을 눌러 위치에 대한 활성을 진행 해 주세요.");

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mEvent != null) {
                            mEvent.setLocation();
                        }
                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mEvent != null) {
                            mEvent.errorLocation();
                        }
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * Both enabled providers feed the same listener with a minimum time and distance of 0, so
     * whichever reports first supplies the fix. The manager is fetched once and reused on later
     * calls.
     */
    public void getLocation() {
        if (checkPermission()) {
            if (locationManager == null) {
                locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            }

            if (locationManager != null) {
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                }

                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                }

                // The settings dialog appears only when neither provider is enabled; one enabled
                // provider is enough.
                if (!isNetworkEnabled && !isGPSEnabled) {
                    showSettingAlert();
                }
            }
        } else {
            if (mEvent != null) {
                mEvent.errorPermission();
            }
        }
    }

    /**
     * Does nothing if getLocation never obtained a manager.
     */
    public void removeRequest() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Returns true only when both fine and coarse location are granted.
     */
    private boolean checkPermission() {
        boolean check = false;
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            check = true;
        }
        return check;
    }

    /**
     * Callbacks to the owner: setLocation asks it to open location settings, get passes the fix,
     * errorLocation reports a declined settings prompt, and errorPermission reports missing
     * permission.
     */
    public interface locationEvent {
        void setLocation();
        void get(double Latitude, double Longitude);
        void errorLocation();
        void errorPermission();
    }
}
