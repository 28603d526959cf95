package kr.go.velmerel.app.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusRootCheckResultListener;
import com.telsarix.v3mobileplus.interfaces.parser.json.JSONException;
import com.telsarix.v3mobileplus.interfaces.parser.json.JSONObject;

import java.net.URLDecoder;

import kr.go.velmerel.app.android.util.UtilProgress;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity implements V3MobilePlusResultListener, V3MobilePlusRootCheckResultListener{

    // for debug
    private static final String TAG = CordovaActivity.class.getName();
    /**
     * Created in onPause and cancelled and cleared in onResume, so returning to the foreground
     * within ten minutes keeps the process alive.
     */
    private CountDownTimer pauseTimer = null;
    /**
     * Created in onStop and cancelled in onResume, so a return within one second leaves the beacon
     * service running.
     */
    private CountDownTimer stopTimer = null;
    /**
     * Wall-clock milliseconds at the last onStop; 0 means there is no pending check, and onResume
     * resets it to 0 after using it.
     */
    private long sleepTime = 0L;
    /**
     * Stays null until the stop timer pauses the beacon service; TRUE then tells onResume to
     * restart it, and onResume sets it to FALSE once it has.
     */
    private Boolean bcServiceStatus = null;

    /**
     * The same key is passed to RmCtlV3MobilePlus both when starting in startV3MobilePlus and when
     * shutting down in onDestroy.
     */
    String v3LicenseKey = "YOUR_V3_LICENSE_KEY";
    final String appPackageName;

    public MainActivity() {
        appPackageName = "kr.go.velmerel.app";
    }

    /**
     * Called back by V3MobilePlusCtl because startV3MobilePlus registered this activity as its
     * result listener.
     */
    @Override
    public void OnV3MobilePlusStatus(int scanType, String status) {
        // 1: V3 Mobile Plus initialized, start root check
        if(1 == scanType) {
            // The root-check listener is registered before the check starts, so it is already in
            // place when results are delivered.
            V3MobilePlusCtl.getInstance(getApplicationContext()).registerRootCheckResultListener(this);
            V3MobilePlusCtl.getInstance(getApplicationContext()).startRootcheck(7);
        }
    }
    
    @Override
    public void OnPatchState(boolean isPatched) {
    }

    @Override
    public void OnV3MobilePlusStarted() {
    }

    /**
     * Returns "OS" only when the installer package name equals the literal below; any other
     * installer, a null installer or an exception yields "PS".
     */
    public String getInstallMarket(){
        String strMarketType = "PS";
        try {
            String strInstaller = getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());
            if (strInstaller != null) {
                if (strInstaller.equals( "kr.go.velmerel.app")) {
                    strMarketType = "OS";
                } else {
                    // google Play
                    strMarketType = "PS";
                }
            } else {
                strMarketType = "PS";
            }
        } catch (Exception e) {
            strMarketType = "PS";
        }
        return strMarketType;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // spinner control
        UtilProgress.init(this);

        // Registers this activity for V3MobilePlusCtl results before any page is loaded.
        startV3MobilePlus();

        Intent intent = getIntent();
        String linkExtra = intent.getStringExtra("link");
        // A link extra replaces Cordova's configured launchUrl only when its host matches exactly.
        // Removing the extra keeps onResume, which runs right after onCreate, from loading the
        // same link a second time.
        if(linkExtra != null && !linkExtra.equalsIgnoreCase("")){
            if("m.velmerel.go.kr".equals(Uri.parse(linkExtra).getHost())){
                launchUrl = linkExtra;
            }
            
            // remove not to re-use
            intent.removeExtra("link");
        }

        // init with cordova setting
        super.init();

        // Cordova creates appView only in super.init(), so the engine and its WebView can be
        // reached only after that call.
        SystemWebViewEngine webViewEngine = (SystemWebViewEngine) appView.getEngine();
        MyWebViewClient webViewClient = new MyWebViewClient(webViewEngine);
        WebView webView = (WebView) webViewEngine.getView();

        webView.setWebViewClient(webViewClient);
        
        super.loadUrl(launchUrl);
        
        // Notification permission is a runtime request only from Android 13 (TIRAMISU) on, so
        // older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1005);
        }
        
        // Download Listener
        webView.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String url,
                                                String userAgent,
                                                String contentDisposition,
                                                String mimeType,
                                                long contentLength) {
                try {
                    // Download File
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // Forwarding the WebView's cookies for this URL lets DownloadManager, which
                    // fetches outside the WebView, download files that need the signed-in session.
                    String cookie = CookieManager.getInstance().getCookie(url);

                    request.addRequestHeader("cookie", cookie);

		            // Builds the file name from Content-Disposition. For example, attachment;
		            // fileName="a%20b.pdf" decodes to attachment; fileName="a b.pdf". Stripping
		            // the case-sensitive prefix leaves "a b.pdf", and removing quotes and
		            // semicolons gives a b.pdf.
		            String fileName = URLDecoder.decode(contentDisposition, "UTF-8");


                    // name file
                    fileName = fileName.replace("attachment; fileName=", "");
                    fileName = fileName.replaceAll("\"","");
                    fileName = fileName.replaceAll(";","");

                    request.setMimeType(mimeType);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading File");
                    request.setAllowedOverMetered(true);
                    request.setAllowedOverRoaming(true);
                    request.setTitle(fileName);

                    request.allowScanningByMediaScanner();
                    request.setAllowedOverMetered(true);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    // The file is saved in the public Downloads directory under that name, and the
                    // notification stays visible after completion so the user can open it.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,fileName);
                    dm.enqueue(request);

                    Toast.makeText(getApplicationContext(), "파일 다운로드중...", Toast.LENGTH_LONG).show(); 
                } catch (Exception e) {

                    // Any failure above lands here. Without WRITE_EXTERNAL_STORAGE, both branches
                    // show the same toast and request the permission with code 1004; the download
                    // is not retried, so the user must start it again after granting.
                    if ((ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        // 사용자가 거부한적이 있는경우 해당 함수 TRUE

                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Toast.makeText(getBaseContext(), "다운로드를 위해\n권한이 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1004);

                        }else{
                            Toast.makeText(getBaseContext(), "다운로드를 위해\n권한이 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1004);
                        }

                    } else {
                        // The permission is already granted, so the failure had another cause.
                        Toast.makeText(getBaseContext(), "파일 다운로드에 실패했습니다.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // stop beacon service
        if (BeaconService.serviceStatus) {
            // Stops the beacon service only when its static flag says it is running.
            Intent intent = new Intent(getApplicationContext(), BeaconService.class);
            stopService(intent);
        }

        // Cookie persistence
        CookieManager.getInstance().flush();
        
        // remove progress bar
        UtilProgress.getInstance().dismiss();

        // Shuts V3MobilePlusCtl down with the same key used to start it, then removes both
        // listeners registered in startV3MobilePlus and OnV3MobilePlusStatus so no callback
        // reaches a destroyed activity.
        V3MobilePlusCtl.getInstance(getApplicationContext()).RmCtlV3MobilePlus(2, v3LicenseKey);
        V3MobilePlusCtl.getInstance(getApplicationContext()).unRegisterResultListener(this);
        V3MobilePlusCtl.getInstance(getApplicationContext()).unRegisterRootCheckResultListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // onResume reads getIntent(), so storing the new intent here lets a link delivered to the
        // already running activity be handled.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cookie persistence
        CookieManager.getInstance().flush();

        // exit the app after 10 minutes in background
        pauseTimer = new CountDownTimer(600000L, 60000L) {
            @Override
            public void onFinish() {
                // finish() followed by System.exit(0) ends the whole process, not only this
                // activity, after 600000 ms; onTick logs the remaining time every 60000 ms until
                // then.
                finish();
                System.exit(0);
            }
    
            @Override
            public void onTick(long millisUntilFinished) {
                LOG.d(TAG, "app pause tick, left time %dms", millisUntilFinished);
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();

        // landing page processing
        String linkExtra = intent.getStringExtra("link");
        // The extra is removed whether or not its host matched, so the next resume does not
        // process it again.
        if(linkExtra != null && !linkExtra.equalsIgnoreCase("")){
            if("m.velmerel.go.kr".equals(Uri.parse(linkExtra).getHost())){
                loadUrl(linkExtra);
            }
            intent.removeExtra("link");
        }

        // handling action_view
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            // scheme check if exist
            if (uri != null && uri.toString().contains("hrdnet://action")) {

                // link check if exist
                if(uri.toString().contains("?link=")){
                    String link = uri.getQueryParameter("link");
                    if(link.contains("m.velmerel.go.kr")){
                        if(link.startsWith("https://") && "m.velmerel.go.kr".equals(Uri.parse(link).getHost())){
                            loadUrl(link);
                        }else if("m.velmerel.go.kr".equals(Uri.parse("https://" + link).getHost())){
                            loadUrl("https://" + link);
                        }
                    }
                }

                // for next using reset data
                getIntent().setData(null);
            }
        }

        // Coming back to the foreground cancels both the pending process exit and the pending
        // beacon stop.
        if(pauseTimer != null){
            pauseTimer.cancel();
            pauseTimer = null;
        }

        if(stopTimer != null){
            stopTimer.cancel();
            stopTimer = null;
        }

        // Restarts the beacon service only if the stop timer paused it, then updates the static
        // flag and clears the local one for the next stop and resume cycle.
        if (bcServiceStatus != null &&  bcServiceStatus) {
            Intent service = new Intent(getApplicationContext(), BeaconService.class);
            this.startService(service);
            BeaconService.serviceStatus = Boolean.TRUE;
            bcServiceStatus = Boolean.FALSE;
        }

        // for intro show
        if (sleepTime > 0) {
            // Counts whole minutes since onStop. Returning 75 minutes later gives 75, which opens
            // StartActivity and finishes this activity; 59 min 59 s gives 59 and keeps the current
            // page.
            long minuteToSleep = (System.currentTimeMillis() - sleepTime) / (60 * 1000);
            sleepTime = 0;

            if (minuteToSleep >= 60L) {
                Intent intro = new Intent(this, StartActivity.class);
                startActivity(intro);
                finish();
            }
        }
    }

    @Override
    public void onScanResult(int responseCode, final int resultCode, final String description, int scanType) {
        // A non-zero responseCode always exits. With responseCode 0, only resultCode 0 together
        // with a positive ruleid exits, and a JSONException is swallowed so the app keeps running.
        if (responseCode == 0) {
            if(resultCode == 0) {
                try {
                    JSONObject detection = new JSONObject(description);
                    int ruleID = detection.getInt("ruleid");

                    // detected rule: exit the app
                    if(ruleID > 0) {
                        detection.getString("description");
                        detection.getInt("detectedType");
                        detection.getInt("reason");

                        finish();
                        System.exit(0);
                    }
                } catch (JSONException e) { }
            }
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Waits one second before pausing the beacon service, so a quick return, which cancels
        // this timer in onResume, avoids stopping and restarting it.
        stopTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onFinish() {
                if (BeaconService.serviceStatus) {
                    Intent intent = new Intent(getApplicationContext(), BeaconService.class);
                    stopService(intent);
                    BeaconService.serviceStatus = Boolean.FALSE;
                    // Records that this activity stopped the service, so that onResume restarts
                    // it.
                    bcServiceStatus = Boolean.TRUE;
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();

        // onResume compares the current time against this value to decide whether to show the
        // intro again.
        sleepTime = System.currentTimeMillis();
    }

    /**
     * Registers the result listener, then starts V3MobilePlusCtl. A result of 101 goes straight to
     * the market installer chosen by getInstallMarket, and 107 first shows a dialog whose button
     * makes the same choice; any other result does nothing here.
     */
    public void startV3MobilePlus() {
        V3MobilePlusCtl.getInstance(getApplicationContext()).registerResultListener(this);

        int result = V3MobilePlusCtl.getInstance(getApplicationContext()).RmCtlV3MobilePlus(1, v3LicenseKey);
        if(101 == result) {
            //인증 결과에 따라서 Product별로 Market App install Function을 호출한다.
            if("OS".equals(getInstallMarket())){
                V3MobilePlusCtl.getInstance(getApplicationContext()).installOneStore();
            } else {
                V3MobilePlusCtl.getInstance(getApplicationContext()).startProductMarketInstaller();
            }

        } else if(107 == result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("V3 Mobile Plus 2.0을 사용 상태로 변경 해주세요.");
            builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //인증 결과에 따라서 Product별로 Market App install Function을 호출한다.
                    if("OS".equals(getInstallMarket())){
                        V3MobilePlusCtl.getInstance(getApplicationContext()).installOneStore();
                    } else {
                        V3MobilePlusCtl.getInstance(getApplicationContext()).startProductMarketInstaller();
                    }

                }
            });
            builder.show();
        }
    }
}
