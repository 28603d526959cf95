/*
 * Stand-in for the V3 Mobile Plus SDK's controller (the SDK is not served). V3 Mobile Plus is an
 * outside anti-malware app: this controller finds out whether it is installed and enabled and
 * otherwise asks it through its content provider (ContnetProvierConst), passing on its answers to
 * the registered listeners. The app itself is not rebuilt (see V3MobilePlusProvider).
 */
package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.telsarix.v3mobileplus.contentprovider.ContnetProvierConst;

import java.util.ArrayList;
import java.util.List;

public class V3MobilePlusCtl {

    public static final String V3_PACKAGE = "com.telsarix.v3mobileplus";
    public static final String ANSWER_RESULT = "result";
    public static final String ANSWER_RESULT_CODE = "resultCode";
    public static final String ANSWER_DESCRIPTION = "description";
    /** V3 Mobile Plus is not installed: call a market installer. */
    public static final int NOT_INSTALLED = 101;
    /** V3 Mobile Plus is installed but disabled. */
    public static final int DISABLED = 107;
    /** V3 Mobile Plus gave no answer. */
    public static final int NO_ANSWER = -1;

    private static V3MobilePlusCtl instance;

    private final Context context;
    private final List<V3MobilePlusResultListener> resultListeners = new ArrayList<>();
    private final List<V3MobilePlusRootCheckResultListener> rootCheckListeners = new ArrayList<>();

    private V3MobilePlusCtl(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized V3MobilePlusCtl getInstance(Context context) {
        if (instance == null) {
            instance = new V3MobilePlusCtl(context);
        }
        return instance;
    }

    public void registerResultListener(V3MobilePlusResultListener listener) {
        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    public void unRegisterResultListener(V3MobilePlusResultListener listener) {
        resultListeners.remove(listener);
    }

    public void registerRootCheckResultListener(V3MobilePlusRootCheckResultListener listener) {
        if (!rootCheckListeners.contains(listener)) {
            rootCheckListeners.add(listener);
        }
    }

    public void unRegisterRootCheckResultListener(V3MobilePlusRootCheckResultListener listener) {
        rootCheckListeners.remove(listener);
    }

    /**
     * command 1 starts protection with the licence key, 2 ends it. Answers 101 (not installed),
     * 107 (disabled), or V3 Mobile Plus's own result (0: started, status 1 to the listeners).
     */
    public int RmCtlV3MobilePlus(int command, String licenseKey) {
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(V3_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return NOT_INSTALLED;
        }
        if (!info.enabled) {
            return DISABLED;
        }
        Bundle extras = new Bundle();
        extras.putString(ContnetProvierConst.CONTENT_VALUE_PACKAGENAME, context.getPackageName());
        extras.putString(ContnetProvierConst.CONTENT_VALUE_LICENSEKEY, licenseKey);
        Bundle answer = ask(ContnetProvierConst.CONTENT_VALUE_COMMAND, String.valueOf(command), extras);
        int result = answer == null ? NO_ANSWER : answer.getInt(ANSWER_RESULT, NO_ANSWER);
        if (command == 1 && result == 0) {
            for (V3MobilePlusResultListener listener : new ArrayList<>(resultListeners)) {
                listener.OnV3MobilePlusStarted();
                listener.OnV3MobilePlusStatus(1, answer.getString(ANSWER_DESCRIPTION));
            }
        }
        return result;
    }

    /** Asks V3 Mobile Plus for a root check of the given scope; its answer goes to the listeners. */
    public void startRootcheck(int scope) {
        Bundle extras = new Bundle();
        extras.putString(ContnetProvierConst.CONTENT_VALUE_PACKAGENAME, context.getPackageName());
        extras.putInt(ContnetProvierConst.CONTENT_VALUE_ROOTCHECK_OPTION, scope);
        Bundle answer = ask(ContnetProvierConst.CONTENT_VALUE_ROOTCHECK_START, null, extras);
        int responseCode = answer == null ? NO_ANSWER : answer.getInt(ANSWER_RESULT, NO_ANSWER);
        int resultCode = answer == null ? NO_ANSWER : answer.getInt(ANSWER_RESULT_CODE, NO_ANSWER);
        String description = answer == null ? null : answer.getString(ANSWER_DESCRIPTION);
        for (V3MobilePlusRootCheckResultListener listener : new ArrayList<>(rootCheckListeners)) {
            listener.onScanResult(responseCode, resultCode, description, ContnetProvierConst.DETECTED_ROOT);
        }
    }

    /** Asks V3 Mobile Plus to turn its secure view detection on or off; answers its result. */
    public int setSecureViewDetection(boolean enable) {
        Bundle extras = new Bundle();
        extras.putString(ContnetProvierConst.CONTENT_VALUE_PACKAGENAME, context.getPackageName());
        Bundle answer = ask(ContnetProvierConst.CONTENT_VALUE_SECUREVIEW_DETECTION, String.valueOf(enable), extras);
        return answer == null ? NO_ANSWER : answer.getInt(ANSWER_RESULT, NO_ANSWER);
    }

    /** Hands V3 Mobile Plus the touch device id the secure view saw; 0 when it took it. */
    public int setSecureViewDeviceId(int deviceId) {
        Bundle extras = new Bundle();
        extras.putString(ContnetProvierConst.CONTENT_VALUE_PACKAGENAME, context.getPackageName());
        Bundle answer = ask("setSecureViewDeviceId", String.valueOf(deviceId), extras);
        return answer == null ? NO_ANSWER : answer.getInt(ANSWER_RESULT, NO_ANSWER);
    }

    public void installOneStore() {
        openStorePage();
    }

    public void startProductMarketInstaller() {
        openStorePage();
    }

    private void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + V3_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private Bundle ask(String method, String arg, Bundle extras) {
        try {
            return context.getContentResolver().call(Uri.parse(ContnetProvierConst.CONTENT_PROVIDER_URI), method, arg, extras);
        } catch (IllegalArgumentException | SecurityException e) {
            return null;
        }
    }
}
