/*
 * Scans one QR code with a ZXing BarcodeView while MyLocation fetches one location fix, and
 * finishes with RESULT_OK once both have arrived, storing them as the "QRDATA", "LAT" and "LNG"
 * extras of the launching intent. onCreate starts the location request and then the camera;
 * barcodeResult and the location get callback each set their own flag and check the other's, so
 * whichever arrives second finishes the activity. Location failures tear down the camera and show
 * a dialog whose button finishes with RESULT_CANCELED. Camera state lives in the flags prepared,
 * previewing, scanning, cameraPreviewing and lightOn. Some are set at once and others only inside
 * runnables posted with runOnUiThread, so they change at different moments.
 */
package kr.go.velmerel.app.android.plugins.attend;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.ArrayList;
import java.util.List;

import kr.go.velmerel.app.R;

import org.apache.cordova.CallbackContext;

/**
 * This activity opens and uses the camera
 */
public class AttendQRReaderActivity extends Activity implements BarcodeCallback {

    private static final String TAG = "AttendQRReaderActivity";
    private Handler mHandler;
    private MyLocation mLocation;
    /**
     * Set when scan() runs before the camera is prepared, so that setupCamera calls scan() again
     * once prepared becomes true.
     */
    private boolean shouldScanAgain;
    /**
     * True while mBarcodeView is attached to the layout; destroyCamera and prepare check it before
     * detaching the view.
     */
    private boolean cameraPreviewing;
    private BarcodeView mBarcodeView;

    /**
     * Marks the location-settings screen launched by setLocation, so onActivityResult can tell its
     * result apart.
     */
    private final int REQUEST_CODE = 1;

    private boolean lightOn = false;
    private boolean prepared = false;
    private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean previewing = false;
    private boolean scanning = false;
    /**
     * Remembers across onPause/onResume whether the preview was running, so onResume restarts it
     * only in that case.
     */
    private boolean appPausedWithActivePreview = false;
    private boolean getQR = false;
    private boolean getLocation = false;

    /**
     * Location is requested first, so its callback may come before any scan. createCamera must run
     * before scan because scan uses mBarcodeView. Trace: scan sees prepared false, sets
     * shouldScanAgain and calls setupCamera, which sets prepared and re-enters scan; that call
     * posts decodeSingle.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attend_qrreader);
        mLocation = new MyLocation(this, locationListener);
        createCamera();
        scan();
    }

    private boolean canChangeCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a scanner view that decodes only QR codes from the rear camera, attaches it to the
     * layout and starts its camera.
     */
    private void createCamera() {
        mBarcodeView = new BarcodeView(getApplicationContext());

        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();

        formats.add(BarcodeFormat.QR_CODE);

        // Passes no decode hints and no character set, with the normal scan type.
        mBarcodeView.setDecoderFactory(new DefaultDecoderFactory(formats, null, null, Intents.Scan.NORMAL_SCAN));

        CameraSettings cameraSettings = new CameraSettings();
        // currentCameraId starts at CAMERA_FACING_BACK.
        cameraSettings.setRequestedCameraId(getCurrentCameraId());
        mBarcodeView.setCameraSettings(cameraSettings);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout mainView = findViewById(R.id.activity_attend_qrreader);
        // Index 0 puts the preview first among the layout's children, so it draws beneath the
        // other views.
        mainView.addView(mBarcodeView, 0, layoutParams);
        cameraPreviewing = true;
        mBarcodeView.resume();
    }

    /**
     * Finishes with RESULT_OK and the launching intent once the location is there too; otherwise
     * the location callback finishes.
     */
    private void destroyCameraAfterRead() {
        destroyCamera();
        if (getLocation) {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * prepared and previewing are cleared at once, while scanning and cameraPreviewing clear only
     * when the posted runnables run. closeCamera posts its pause after those runnables, so the UI
     * thread stops decoding, detaches the view and then pauses the camera. The camera id returns
     * to the rear camera.
     */
    private void destroyCamera() {
        this.prepared = false;
        this.previewing = false;
        if (this.scanning) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    AttendQRReaderActivity.this.scanning = false;
                    if (mBarcodeView != null) {
                        mBarcodeView.stopDecoding();
                    }
                }
            });
        }
        if (this.cameraPreviewing) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    ViewGroup parentView = (ViewGroup) mBarcodeView.getParent();
                    parentView.removeView(mBarcodeView);
                    AttendQRReaderActivity.this.cameraPreviewing = false;
                }
            });
        }
        // The torch is switched off only when the rear camera is in use.
        if (this.currentCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT && this.lightOn) {
            this.switchFlash(false);
        }
        closeCamera();
        this.currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Does nothing on the front camera. If the camera is not prepared, it records the requested
     * torch state and prepares the camera first. The torch itself is set on the UI thread, and
     * lightOn is updated there again only if the view exists.
     */
    private void doswitchFlash(final boolean on) {
        if (this.getCurrentCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return;
        }
        if (!this.prepared) {
            if (on) {
                this.lightOn = true;
            } else {
                this.lightOn = false;
            }
            prepare();
        }
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (mBarcodeView != null) {
                    mBarcodeView.setTorch(on);
                    if (on) {
                        AttendQRReaderActivity.this.lightOn = true;
                    } else {
                        AttendQRReaderActivity.this.lightOn = false;
                    }
                }
            }
        });
    }

    /**
     * Looks for FEATURE_CAMERA_FLASH by case-insensitive name among the system features; an empty
     * feature list gives false.
     */
    private boolean hasFlash() {
        PackageManager pm = this.getPackageManager();
        FeatureInfo[] featureInfoArr = pm.getSystemAvailableFeatures();
        boolean hasFlash = false;
        for (FeatureInfo f : featureInfoArr) {
            if (PackageManager.FEATURE_CAMERA_FLASH.equalsIgnoreCase(f.name)) {
                hasFlash = true;
                break;
            }
        }
        return hasFlash;
    }

    /**
     * When not prepared, sets up only if the selected camera's feature exists; a front id without
     * a front camera does nothing. When already prepared, pauses the view, detaches it if
     * attached, and then sets up again.
     */
    private void prepare() {
        if (!this.prepared) {
            if (this.currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (hasCamera()) {
                    this.setupCamera();
                }
            } else if (this.currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT && hasFrontCamera()) {
                this.setupCamera();
            }
        } else {
            this.prepared = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    mBarcodeView.pause();
                }
            });
            if (cameraPreviewing) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ViewGroup parentView = (ViewGroup) mBarcodeView.getParent();
                        parentView.removeView(mBarcodeView);
                        cameraPreviewing = false;
                    }
                });
                this.previewing = true;
                this.lightOn = false;
            }
            this.setupCamera();
        }
    }

    /**
     * scanning is set even when the work is deferred. The resume is posted before decodeSingle, so
     * the UI thread restarts the preview before it starts decoding. decodeSingle delivers one
     * result to barcodeResult and then stops.
     */
    private void scan() {
        this.scanning = true;
        if (!this.prepared) {
            this.shouldScanAgain = true;
            if (this.hasCamera()) {
                this.setupCamera();
            }
        } else {
            if (!this.previewing) {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mBarcodeView != null) {
                            mBarcodeView.resume();
                            AttendQRReaderActivity.this.previewing = true;
                        }
                    }
                });
            }
            // Clearing the flag here ends the recursion: the re-entry from setupCamera lands in
            // this branch, so scan and setupCamera call each other only once.
            this.shouldScanAgain = false;
            final AttendQRReaderActivity activity = this;
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if (mBarcodeView != null) {
                        mBarcodeView.decodeSingle(activity);
                    }
                }
            });
        }
    }

    /**
     * Only updates flags; the camera itself is opened by mBarcodeView.resume elsewhere.
     */
    private void setupCamera() {
        this.prepared = true;
        this.previewing = true;

        if (this.shouldScanAgain) {
            this.scan();
        }
    }

    /**
     * Shown when the user declines to enable location; its button finishes with RESULT_CANCELED
     * and no extras.
     */
    private void showError_Location() {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setTitle("Location Error.");
        alert_confirm.setMessage("위치 정보를 확인할 수 없습니다.\n위치를 활성화 하세요.");
        alert_confirm.setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        alert_confirm.show();
    }

    /**
     * Acts only if the device reports a flash; if an exception is thrown, lightOn is left false.
     */
    private void switchFlash(final boolean on) {
        try {
            if (hasFlash()) {
                this.doswitchFlash(on);
            }
        } catch (Exception e) {
            this.lightOn = false;
        }
    }

    /**
     * errorLocation comes from Cancel in MyLocation's settings dialog and errorPermission from a
     * missing permission. get delivers the fix, and setLocation opens the system location
     * settings.
     */
    private MyLocation.locationEvent locationListener = new MyLocation.locationEvent() {
        @Override
        public void errorLocation() {
            destroyCamera();
            showError_Location();
        }

        @Override
        public void errorPermission() {
            destroyCamera();
            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(AttendQRReaderActivity.this);
            alert_confirm.setTitle("Permission Error.");
            alert_confirm.setMessage("위치 수집에 동의 해주셔야 합니다.");
            alert_confirm.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
            alert_confirm.show();
        }

        @Override
        public void get(double Latitude, double Longitude) {
            getIntent().putExtra("LAT", Latitude);
            getIntent().putExtra("LNG", Longitude);
            // If the QR code is not read yet, the flag lets destroyCameraAfterRead finish the
            // activity later.
            getLocation = true;
            if (getQR) {
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }

        @Override
        public void setLocation() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The result comes back to onActivityResult with REQUEST_CODE, which asks for the
            // location again.
            startActivityForResult(intent, REQUEST_CODE);
        }
    };

    /**
     * Successful read callback
     * Stops the preview
     * @param result
     */
    public void barcodeResult(BarcodeResult result) {
        // A result with null text starts another single decode. scanning is cleared before the
        // teardown, so destroyCamera does not post stopDecoding for a decode that has already
        // ended.
        if (result.getText() != null) {
            this.scanning = false;
            getQR = true;
            getIntent().putExtra("QRDATA", result.getText());
            destroyCameraAfterRead();
        } else {
            this.scan();
        }
    }

    /**
     * Left empty; candidate points are not used.
     */
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    /**
     * 위치 정보 sysSetting 설정 액티비티 설정 완료 콜백
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code from the settings screen triggers a new request. If both providers are
        // still off, getLocation shows the settings dialog again.
        switch (requestCode) {
            case REQUEST_CODE: {
                if (mLocation != null) {
                    mLocation.getLocation();
                }
                break;
            }
        }
    }

    /**
     * Called when the activity is paused by the system.
     */
    protected void onPause() {
        super.onPause();

        // Only a running preview is paused and remembered, so an activity paused after teardown is
        // not restarted on resume.
        if (this.previewing) {
            this.appPausedWithActivePreview = true;
            this.pausePreview();
        }
    }

    /**
     * Called when the activity is resumed by the system.
     */
    protected void onResume() {
        super.onResume();

        if (this.appPausedWithActivePreview) {
            this.appPausedWithActivePreview = false;
            this.resumePreview();
        }
    }

    public int getCurrentCameraId() {
        return currentCameraId;
    }

    private String boolToNumberString(Boolean bool) {
        if (bool) {
            return "1";
        } else {
            return "0";
        }
    }

    private void cancelScan(CallbackContext callbackContext) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                scanning = false;
                if (mBarcodeView != null) {
                    mBarcodeView.stopDecoding();
                }
            }
        });
    }

    /**
     * Pauses the camera on the UI thread but leaves the view attached.
     */
    private void closeCamera() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (mBarcodeView != null) {
                    mBarcodeView.pause();
                }
            }
        });
    }

    private boolean hasCamera() {
        Boolean isCameraPresent = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (isCameraPresent) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasFrontCamera() {
        Boolean isFrontCameraPresent = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        if (isFrontCameraPresent) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * lightOn is reset to false along with the pause.
     */
    private void pausePreview() {
        // Camera calls are run on the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (mBarcodeView != null) {
                    mBarcodeView.pause();
                    AttendQRReaderActivity.this.previewing = false;
                    if (AttendQRReaderActivity.this.lightOn) {
                        AttendQRReaderActivity.this.lightOn = false;
                    }
                }
            }
        });
    }

    private void resumePreview() {
        // Camera calls are run on the UI thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (mBarcodeView != null) {
                    mBarcodeView.resume();
                    AttendQRReaderActivity.this.previewing = true;
                }
            }
        });
    }

}
