/*
 * Cordova plugin that answers three JavaScript actions: opening a PDF in an external viewer,
 * reporting whether a known app is installed, and launching a known app from its URL scheme.
 * execute stores the callback in a field through which checkInstall and openUrlScheme reply with
 * the string "true" or "false"; showPdf reports only through toasts. Schemes are matched exactly
 * against fixed lists and mapped to package names, and the package manager's launch intent decides
 * whether an app counts as installed or openable.
 */
package kr.go.velmerel.app.android.plugins.request;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class HrdRequest extends CordovaPlugin {

    /** 디버깅 */
    public static final String TAG = "HrdRequest";

    /**
     * Replaced on every execute call; the reply methods run synchronously inside it, so each reply
     * answers the current call.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        this.callbackContext = callbackContext;

        // Returning false tells Cordova the action was not handled.
        if (this.cordova == null) {
            return false;
        }

        // showPdf
        if ("showPdf".equals(action)) {
            // args.getString(0) throws JSONException when the first argument is missing, which
            // leaves execute through its throws clause.
            showPdf(args.getString(0));
        }
        // openUrlScheme
        else if ("openUrlScheme".equals(action)) {
            openUrlScheme(args.getString(0));
        }
        // checkInstall
        else if ("checkInstall".equals(action)) {
            checkInstall(args.getString(0));
        } else {
            return false;
        }

        return true;
    }

    /***
     * @description PDF 열기
     */
    public void showPdf(String path) {

        // TextUtils.isEmpty covers both null and "", which fall to the missing-file toast.
        if (!TextUtils.isEmpty(path)) {

            Uri target = Uri.parse(path);

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(target, "application/pdf");
            // setFlags replaces any flags already on the intent rather than adding to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                // ActivityNotFoundException means no installed app handles application/pdf for
                // this Uri.
                cordova.getActivity().startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                // PDF 파일을 보기 위한 뷰어 어플이 필요합니다.
                Toast.makeText(cordova.getActivity(), "PDF 파일을 보기 위한 뷰어 앱이 필요합니다..", Toast.LENGTH_SHORT).show();
            }

        } else {
            // PDF 파일이 존재하지 않습니다.
            Toast.makeText(cordova.getActivity(), "PDF 파일이 존재하지 않습니다..", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * @description 설치 되어있는지 체크
     */
    public void checkInstall(String scheme) {
        String packageName = "";
        // Only two schemes are recognised here; anything else, including the extra schemes
        // openUrlScheme accepts, answers "false" at once.
        if ("work24://".equals(scheme)) {
            packageName = "kr.or.keis.mo";
        // 카카오
        } else if("kakaolink://".equals(scheme)) {
            packageName = "com.kakao.talk";
        } else {
            callbackContext.success(String.valueOf(false));
            return;
        }
        boolean isInstall = false;
        // A non-null launch intent means the package is installed and has a launchable entry.
        if (cordova.getContext().getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            isInstall = true;
        }

        callbackContext.success(String.valueOf(isInstall));
    }

    /**
     * @description Url Open
     */
    public void openUrlScheme(String scheme) {

        String packageName = "";

        // Job mobile
        if ("work24://".equals(scheme)) {
            packageName = "kr.or.keis.mo";
        }
        // 카카오
        else if ("kakaolink://".equals(scheme)) {
            packageName = "com.kakao.talk";
        }
        else if("mobileid://".equals(scheme)) {
            packageName = "kr.go.mobileid";
        }
        else if("mobileidfw://".equals(scheme) || "ssiframework://".equals(scheme)) {
            // Two different schemes map to this same package.
            packageName = "com.samsung.android.ssiframework";
        }
        else {
            callbackContext.success(String.valueOf(false));
            return;
        }

        // Null when the package is absent or has no launch activity; then nothing is started and
        // "false" is returned.
        Intent intentOpen =  cordova.getContext().getPackageManager().getLaunchIntentForPackage(packageName);

        boolean isOpen = false;

        if(intentOpen != null) {
            // Started from the plugin's Context rather than the Activity.
            cordova.getContext().startActivity(intentOpen);
            isOpen = true;
        }

        callbackContext.success(String.valueOf(isOpen));
    }

    /**
     * @description 권한설정
     */
    private void appSetting(String message, int requestCode) {

        // Dialog offering to open this app's system settings page; the package name passed to
        // Settings is a fixed literal, not read from the context.
        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        builder.setTitle("앱 권한");
        builder.setMessage(message);

        builder.setPositiveButton("권한설정", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "kr.go.velmerel.app", null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Passing this plugin routes the settings result to its onActivityResult with the
                // given requestCode.
                cordova.startActivityForResult(HrdRequest.this, intent, requestCode);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }
}
