/*
 * Serves as an intermediate screen between the HrdCert plugin and the certificate screens.
 * onCreate sets up CertManager and, based on the "callType" extra, starts either the signing
 * screen (for "list" or no extras) or the copy screen. onActivityResult turns the child screen's
 * result into this activity's own result. The launching intent is sent back, so its CALLBACKID,
 * its "type" and any added "signData" reach HrdCert.
 */
package kr.go.velmerel.app.android.plugins.certificate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.util.UtilToast;

import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class HrdCertActivity extends Activity implements CertManager.CertManagerListener {
    private static final String TAG = "HrdCertActivity";

    // 권한 요청 응용 프로그램으로 설정한 값
    private final int REQ_PERMISSION = 1;

    // 인증서에 대한 요청 응용 프로그램으로 설정한 값
    private final int REQ_CERT = 2;

    // 인증서 복사
    private final int REQ_CERT_COPY = 3;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQ_CERT and REQ_CERT_COPY are handled; any other request code leaves this activity
        // open with no result set.
        super.onActivityResult(requestCode, resultCode, data);

        // 인증서 처리 인증서 복사
        if(requestCode == REQ_CERT) {
            if (resultCode == RESULT_OK) {
                String signResult = data.getStringExtra("signResult");
                String vidResult = data.getStringExtra("vidResult");

                LOG.d(TAG, "signResult = %s", signResult);
                LOG.d(TAG, "vidResult = %s", vidResult);

                // This is the same intent object that setResult returns below, so the extra added
                // to it here goes back to HrdCert.
                Intent ret = this.getIntent();

                JSONObject resultObject = new JSONObject();

                try {
                    // Empty strings are left out. For example, signResult "abc" with an empty
                    // vidResult gives a signData containing only signMsg.
                    if(!"".equals(signResult)) {
                        resultObject.put("signMsg", signResult);
                    }

                    if(!"".equals(vidResult)) {
                        resultObject.put("vidRandom", vidResult);
                    }

                    resultObject.put("userCertPubKey", null);
                } catch (JSONException e) {
                    LOG.e(TAG, "Cannot create result of loading korea certs.");
                }

                ret.putExtra("signData", resultObject.toString());

                // Passes the launching intent back to HrdCert with RESULT_OK.
                setResult(RESULT_OK, this.getIntent());

                finish();
            } else {
                // 인증서 에러
                UtilToast.show(getApplicationContext(), "인증서 정보를 읽을 수 없습니다.");

                // The intent goes back with RESULT_CANCELED, so HrdCert sends the error.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        } else if(requestCode == REQ_CERT_COPY) {
            // The intent goes back with the copy's outcome, so HrdCert answers the web page.
            if (resultCode == RESULT_OK) {
                // 완료
                setResult(RESULT_OK, getIntent());
                // The copy screen sends no data, so only the result code differs between the two
                // branches.
                finish();
            } else {
                // 완료
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 레이아웃 설정
        setContentView(R.layout.layout_hrd_cert);

        // CertManager 초기화
        CertManager.getInstance().init(this, this);

        // Without extras, the signing screen is started by default.
        Bundle b = getIntent().getExtras();

        if(b != null) {
            String callType = b.getString("callType");

            // Any callType other than "list" or "copy" starts no screen, yet the callType is still
            // copied to "type".
            if("list".equals(callType)) {
                Intent signIntent = new Intent(this, ActivityCertificate.class);
                startActivityForResult(signIntent, REQ_CERT);
            } else if("copy".equals(callType)) {
                Intent copyIntent = new Intent(this, ActivityCertCopy.class);
                startActivityForResult(copyIntent, REQ_CERT_COPY);
            }

            // Removing callType means a later onCreate with this same intent starts neither
            // screen; HrdCert reads it back as "type".
            getIntent().putExtra("type", callType);
            getIntent().removeExtra("callType");
        } else {
            Intent signIntent = new Intent(this, ActivityCertificate.class);
            startActivityForResult(signIntent, REQ_CERT);
        }
    }

    /**
     * Setup progress and results are ignored here. The child screen is started right after init,
     * while setup may still be running in the background.
     */
    @Override
    public void onMessage(String msg) {

    }

    @Override
    public void onFinishedSetup(boolean isSuccess) {

    }
}
