/*
 * Shows the native login screen and hands the chosen credentials back to the activity that started
 * it. The type control reports the selected member type through changeLoginType, and each button
 * handler reads that type and the control's fields. An ID/password or certificate login writes
 * LOGIN_* extras onto the starting intent and returns it with RESULT_OK. The find and e-sign
 * buttons return codes 2, 3 and 4 instead. A certificate login first runs ActivityCertificate and
 * finishes from onActivityResult once it returns.
 */
package kr.go.velmerel.app.android.plugins.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.plugins.certificate.ActivityCertificate;
import kr.go.velmerel.app.android.util.UtilToast;

import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class HrdLoginActivity extends Activity implements HrdLoginTypeControlView.EventListener_LoginType {

    private static final String TAG = "HrdLoginActivity";

    private HrdLoginTypeControlView loginTypeControl;
    private boolean isAutoLoginChecked;

    /**
     * Request code for ActivityCertificate; only this code is handled in onActivityResult.
     */
    private final int REQ_CERT = 0x001;

    /**
     * Stays PERSON until the type control calls changeLoginType; PERSON maps to the USER_* login
     * types.
     */
    private LoginType selectLoginType = LoginType.PERSON;

    private OnClickListener ClickListener_IdPw = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores clicks that arrive before onCreate has built the control.
            if ( loginTypeControl == null ) { return; }

            String id = loginTypeControl.getID();
            String password = loginTypeControl.getPW();
            String number = loginTypeControl.getNumber();

            if ( id == null || password == null ) { return; }

            Context context = v.getContext();

            // Both fields must be 1 to 24 characters, so an empty ID or a 25-character password
            // shows the check-input toast instead.
            if ( id.length() >= 1 && id.length() <= 24 ) {
                if ( password.length() >= 1 && password.length() <= 24 ) {
                    // Extras go onto the starting intent itself, which is then returned, so the
                    // plugin's CALLBACKID travels back with them.
                    Intent intent = getIntent();

                    if ( LoginType.COMPANY == selectLoginType )
                    {
                        intent.putExtra("LOGIN_TYPE", "COMPANY_IDPWD");
                    }
                    else if ( LoginType.TRAINING == selectLoginType )
                    {
                        intent.putExtra("LOGIN_TYPE", "TRAINING_IDPWD");
                    }
                    else
                    {
                        intent.putExtra("LOGIN_TYPE", "USER_IDPWD");
                    }
                    intent.putExtra("LOGIN_ID", id);
                    intent.putExtra("LOGIN_PWD", password);
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
                else {
                    UtilToast.show(context, "로그인 정보를 확인해 주세요.");
                    // Records a cancel without finishing, so the screen stays open for another
                    // try; if the user then goes back, the plugin receives this RESULT_CANCELED.
                    setResult(Activity.RESULT_CANCELED, getIntent());
                }
            }
            else {
                UtilToast.show(context, "로그인 정보를 확인해 주세요.");
                setResult(Activity.RESULT_CANCELED, getIntent());
            }
        }
    };

    private OnClickListener ClickListener_Cert = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String number = loginTypeControl.getNumber();
            // The management number must be 11 characters for COMPANY and 9 for TRAINING, and
            // PERSON is not checked; a 10-character number with COMPANY selected stops here with a
            // toast.
            if ( number.length() != 11 && LoginType.COMPANY == selectLoginType )
            {
                UtilToast.show(getApplicationContext(), "관리번호를 확인하세요.");
                return;
            }
            if ( number.length() != 9 && LoginType.TRAINING == selectLoginType )
            {
                UtilToast.show(getApplicationContext(), "관리번호를 확인하세요.");
                return;
            }

            // The certificate screen's answer arrives in onActivityResult under REQ_CERT.
            Intent intent = new Intent(HrdLoginActivity.this, ActivityCertificate.class);
            startActivityForResult(intent, REQ_CERT);
        }
    };

    private OnClickListener ClickListener_IdFind = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // HrdLogin.onActivityResult reads codes 2, 3 and 4 to load the ID-find, password-find
            // and e-sign pages.
            setResult(2, getIntent());
            finish();
        }
    };

    private OnClickListener ClickListener_PwFind = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(3, getIntent());
            finish();
        }
    };

    private OnClickListener ClickListener_EsignService = new OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(4, getIntent());
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQ_CERT:
            {
                // Any other result keeps this screen open with a toast, so the user can retry.
                if ( resultCode == RESULT_OK )
                {
                    final String SIGN_RESULT = "signResult";
                    final String VID_RESULT = "vidResult";
                    String signMessage = data.getStringExtra(SIGN_RESULT);
                    String vid = data.getStringExtra(VID_RESULT);
                    
                    LOG.d(TAG, "signResult received = %s", signMessage != null);
                    LOG.d(TAG, "vidResult received = %s", vid != null);

                    JSONObject certInfo = new JSONObject();
                    try {

                        // Empty strings are left out; a missing extra reads as null, and put with
                        // a null value adds no key.
                        if ( !"".equals(signMessage) ) certInfo.put("signMsg", signMessage);
                        if ( !"".equals(vid) ) certInfo.put("vidRandom", vid);
                        certInfo.put("userCertPubKey", null);
                    } catch (JSONException e) {
                        LOG.e(TAG, "Cannot create result of loading korea certs.");
                    }

                    Intent intent = getIntent();
                    if ( LoginType.COMPANY == selectLoginType )
                    {
                        intent.putExtra("LOGIN_TYPE", "COMPANY_CERT");
                    }
                    else if ( LoginType.TRAINING == selectLoginType )
                    {
                        intent.putExtra("LOGIN_TYPE", "TRAINING_CERT");
                    }
                    else
                    {
                        intent.putExtra("LOGIN_TYPE", "USER_CERT");
                    }
                    // The ID and password are empty for a certificate login; the number and the
                    // agent flag come from the type control.
                    intent.putExtra("LOGIN_ID", "");
                    intent.putExtra("LOGIN_PWD", "");
                    intent.putExtra("LOGIN_CERTNO", loginTypeControl.getNumber());
                    // The signed data travels as a JSON string, which the plugin puts into its
                    // result as the cert field.
                    intent.putExtra("LOGIN_CERT", certInfo.toString());
                    intent.putExtra("LOGIN_AGENT", loginTypeControl.checkAgent());
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
                else
                {
                    UtilToast.show(getApplicationContext(), "인증서 정보를 읽을 수 없습니다.");
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_hrd_login);

        // Built before the listeners are set, since the ID/password and certificate handlers read
        // it.
        loginTypeControl = new HrdLoginTypeControlView(this, this);

        findViewById(R.id.bt_login_id_pw).setOnClickListener(ClickListener_IdPw);
        findViewById(R.id.btn_login_cert_list).setOnClickListener(ClickListener_Cert);
        findViewById(R.id.btn_login_cert_esign).setOnClickListener(ClickListener_EsignService);
        findViewById(R.id.btn_login_id_find).setOnClickListener(ClickListener_IdFind);
        findViewById(R.id.btn_login_pw_find).setOnClickListener(ClickListener_PwFind);
    }

    @Override
    public void changeLoginType(LoginType type) {
        // Later clicks read this to pick the login type and the number-length rule.
        selectLoginType = type;
    }

    @Override
    public void changeAutoLogin(boolean isChecked) {
        isAutoLoginChecked = isChecked;
    }
}
