/*
 * Wraps the KS certificate library as one shared instance. init stores the context and listener
 * and builds the relay URLs. It then calls the library's initialize on an AsyncTask, posting
 * progress text through onMessage and the outcome through onFinishedSetup. getCerts loads the
 * user's certificate vector and wraps each entry in a CertItem. getCert and getSelect index into
 * that same vector, so positions are valid only for the latest getCerts result. The selected index
 * and the random bytes are plain state kept between callers.
 */
package kr.go.velmerel.app.android.plugins.certificate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.cordova.LOG;

public class CertManager {
	private static final String TAG = "CertManager";
	
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static CertManager mInstance = null;

    private Context mContext;

    private CertManagerListener mListener;

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * singleton, and posts from sendMessage run there.
     */
    private Handler mHandler = new Handler();

    private Vector userCerts;

    /**
     * A value of -1 means nothing is selected; setSelect stores any int without a range check.
     */
    private int selectIndex = -1;

    /**
     * Holds whatever array setRandom was given, not a copy, and returns it from getRandom.
     */
    private byte[] randomValue;

    /**
     * Holds the relay host, port and the endpoint URLs built from them; a new instance is made on
     * each init.
     */
    private class BaseURL {
        String ip;
        String port;
        String baseUrl;
        String sidUrl;
        String serverCertUrl;
        String encResultUrl;
        String encResultJsonUrl;
        String signActionUrl;
        String signEncActionUrl;

        int retryCount;

        public BaseURL() {
            // Host and port come from JVM system properties, with built-in defaults when a
            // property is unset.
            this.ip = System.getProperty("velmerel.relay.host", "www.velmerel.go.kr");
            this.port = System.getProperty("velmerel.relay.port", "10500");

            this.retryCount = 2;

            if("www.velmerel.go.kr".equals("") || this.ip == null || this.ip.length() == 0){
                this.ip = "ksbiz.dalleria.com";
            }

            if(this.port.equals("") || this.port == null || this.port.length() == 0){
                this.port = "8080";
            }

            this.baseUrl = "http://" + this.ip + ":" + this.port;

            this.sidUrl = this.baseUrl + "/ksbiz/sid.jsp";
            this.serverCertUrl = this.baseUrl + "/ksbiz/servercert.jsp";
            this.encResultUrl = this.baseUrl + "/kshybrid/encResult_cs.jsp";
            this.encResultJsonUrl = this.baseUrl + "/kshybrid/encResultJson_cs.jsp";
            this.signActionUrl = this.baseUrl + "/kshybrid/signAction_cs.jsp";
            this.signEncActionUrl = this.baseUrl + "/kshybrid/signEncAction_cs.jsp";
        }
    }

    private BaseURL baseURL;


	public static CertManager getInstance() {
	    if(mInstance == null) {
            mInstance = new CertManager();
        }

		return mInstance;
	}


    /**
     * Posting through the handler lets doInBackground report progress while the listener runs on
     * the handler's thread.
     */
    private void sendMessage(final String msg) {
        if(mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    if(mListener != null) {
                        mListener.onMessage(msg);
                    }
                }
            });
        }
    }


    /**
     * index is a position in the list from the last getCerts() call. Returns null before any
     * load; elementAt throws for an index out of range.
     */
    public KSCertificate getCert(int index) {
        if(userCerts == null) return null;

        return (KSCertificate)userCerts.elementAt(index);
    }


	/**
	 * Returns an empty list when init has not set a context, and null when the library throws.
	 * Callers must handle both cases separately.
	 */
	public ArrayList<CertItem> getCerts() {
        ArrayList<CertItem> retItems = new ArrayList<CertItem>();

        if(mContext != null) {
            try {
                // On Android R and later, certificates are read from app storage; on older
                // versions they are read from the SD card.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    userCerts = KSCertificateLoader.getCertificateListfromAppWithGpkiAsVector(mContext);
                } else {
                    userCerts = KSCertificateLoader.getCertificateListfromSDCardWithGpkiAsVector(mContext);
                }

                // A null vector from the loader yields an empty list, not null.
                if(userCerts != null) {
                    int size = userCerts.size();

                    for (int i = 0; i < size; i++) {
                        retItems.add(new CertItem((KSCertificate) userCerts.elementAt(i)));
                    }
                }
            } catch (KSException e) {
                LOG.e(TAG, "Certification load fail");
                retItems = null;
            }
        }

        return retItems;
    }

    public KSCertificate getSelect() {
        // Both checks are needed: with no selection, or before any load, there is nothing to
        // index.
        if(selectIndex == -1) return null;
        if(userCerts == null) return null;

        return (KSCertificate)userCerts.elementAt(selectIndex);
    }


    /**
     * Must run before getCerts, getIp or getPort, because those read the context and baseURL set
     * here.
     */
    public void init(Context context, CertManagerListener listener) {
        mContext = context;
        mListener = listener;

        baseURL = new BaseURL();

        new AsyncTask<Void, Void, Boolean>() {
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isSuccess = true;

                sendMessage("Check KSCertification Native");

                // Tries the context-based initialization first and falls back to the no-argument
                // one. Setup counts as successful if either call returns its expected code.
                int result = KSCertificateManager.libInitialize(mContext);

                // -3700: native path initialized, -3701: system path initialized
                if(result == -3700) {
                    sendMessage("KSCertification Native path init success");
                } else {
                    sendMessage("Check KSCertification System");

                    result = KSCertificateManager.libInitialize();

                    if (result == -3701) {
                        sendMessage("KSCertification System path init success");
                    } else {
                        sendMessage("Setup Native path fail");

                        isSuccess = false;

                        // Returns false so onPostExecute reports the failure to the listener.
                        return isSuccess;
                    }
                }

                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);

                // Runs on the main thread after the background work; a null listener simply gets
                // no result.
                if(mListener != null) {
                    mListener.onFinishedSetup(isSuccess);
                }
            }
        }.execute();
    }


    /**
     * baseURL exists only after init, so this needs init to have run.
     */
    public String getIp() {
        return baseURL.ip;
    }


    public String getPort() {
        return baseURL.port;
    }


    public byte[] getRandom() {
        return randomValue;
    }


    public void setRandom(byte[] random) {
        randomValue = random;
    }


    public void setSelect(int index) {
        selectIndex = index;
    }


	/**
	 * onMessage carries progress text during setup, and onFinishedSetup carries the final success
	 * flag once.
	 */
	interface CertManagerListener {
	    public void onMessage(String msg);

	    public void onFinishedSetup(boolean isSuccess);
	}
}
