/*
 * Loads the HRD_Att native library when the class initialises and returns its private-key string
 * through one lazily created shared instance.
 */
package kr.go.velmerel.app.android.plugins.attend.jni;

/**
 * 네이티브 라이브러리에서 개인키를 가져오기 위한 jni
 *
 */
public class HRDAttJni {

    static {
        System.loadLibrary("HRD_Att");
    }

    private static HRDAttJni _instance;

    public static HRDAttJni getInstance() {
        if (_instance == null) {
            _instance = new HRDAttJni();
        }
        return _instance;
    }

    private native String native_getPrivateKey();

    public String getPrivateKey() {
        return native_getPrivateKey();
    }

}
