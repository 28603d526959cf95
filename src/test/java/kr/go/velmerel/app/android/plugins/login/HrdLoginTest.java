/*
 * Tests the login plugin. show starts the login screen, and its tabs, fields and buttons decide
 * what answer reaches the web page. The answer arrives only when answerOf passes the login
 * screen's result to the main activity and drains the looper. The certificate path first passes
 * the keypad and list results up by hand. TestCertificates supplies certificates, and
 * UtilPreference supplies stored auto-login state. setUp empties the queue of started activities,
 * so open can take the next started one as the login screen.
 */
package kr.go.velmerel.app.android.plugins.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static kr.go.velmerel.app.android.plugins.certificate.TestCertificates.PASSWORD;
import static kr.go.velmerel.app.android.plugins.certificate.TestCertificates.VID_RANDOM;
import static kr.go.velmerel.app.android.plugins.certificate.TestCertificates.writeCert;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarira.transkey.TransKeyActivity;

import org.apache.cordova.PluginResult;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.MainActivity;
import kr.go.velmerel.app.android.plugins.certificate.ActivityCertificate;
import kr.go.velmerel.app.android.util.UtilPreference;
import kr.go.velmerel.app.android.util.UtilPreference.PreferenceType;

@RunWith(RobolectricTestRunner.class)
public class HrdLoginTest extends AppTest {

    private MainActivity main;
    private Answers answers;
    private IntentForResult loginStart;
    private HrdLoginActivity login;

    @Before
    public void setUp() throws Exception {
        // CertManager sets up the toolkit in an AsyncTask: run it in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = start();
        // the start's own permission request
        while (shadowOf(main).getNextStartedActivityForResult() != null) { }
    }

    @Test
    public void idAndPasswordOnEachTabAnswerTheTabsType() throws Exception {
        // Each row pairs a tab with the type its answer must carry.
        Object[][] tabs = {
                {R.id.tv_login_top_person, "USER_IDPWD"},
                {R.id.tv_login_top_company, "COMPANY_IDPWD"},
                {R.id.tv_login_top_train, "TRAINING_IDPWD"}};
        for (Object[] tab : tabs) {
            open();
            assertEquals(HrdLoginActivity.class.getName(), loginStart.intent.getComponent().getClassName());
            login.findViewById((Integer) tab[0]).performClick();
            for (Object[] other : tabs) {
                // Only the tab just clicked may use the selected colour; the others must use the
                // deselected one.
                int color = other == tab ? R.color.loginTopTextSelect : R.color.loginTopTextDeselect;
                assertEquals(login.getColor(color), ((TextView) login.findViewById((Integer) other[0])).getCurrentTextColor());
            }
            // The company-number field is hidden only on the person tab, and the e-sign button's
            // row is shown only there.
            assertEquals(tab == tabs[0], login.findViewById(R.id.et_login_company_number).getVisibility() == View.GONE);
            View esign = (View) login.findViewById(R.id.btn_login_cert_esign).getParent();
            assertEquals(tab == tabs[0], esign.getVisibility() == View.VISIBLE);
            type(R.id.et_login_id, "user01");
            type(R.id.et_login_pw, "abcdefghijklmnopqrstuvwx");
            login.findViewById(R.id.bt_login_id_pw).performClick();
            assertTrue(login.isFinishing());

            JSONObject answer = new JSONObject(answerOf(login));
            assertEquals(PluginResult.Status.OK.ordinal(), answers.last().getStatus());
            assertEquals(tab[1], answer.getString("type"));
            assertEquals("user01", answer.getString("id"));
            assertEquals("abcdefghijklmnopqrstuvwx", answer.getString("passwd"));
            // A login by id and password carries no certificate part.
            assertFalse(answer.has("cert"));
        }
    }

    @Test
    public void anEmptyOrTooLongFieldShowsTheMessageAndStays() {
        open();
        // The id is empty at first, so the message shows and the screen stays.
        type(R.id.et_login_pw, "secret");
        login.findViewById(R.id.bt_login_id_pw).performClick();
        assertEquals("로그인 정보를 확인해 주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        ShadowToast.reset();
        type(R.id.et_login_id, "user01");
        type(R.id.et_login_pw, "abcdefghijklmnopqrstuvwxy");
        login.findViewById(R.id.bt_login_id_pw).performClick();
        assertEquals("로그인 정보를 확인해 주세요.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // Neither refused attempt sends anything to the plugin.
        assertTrue(answers.results.isEmpty());
    }

    @Test
    public void certificateLoginSignsAndAnswersTheNumberAndAgent() throws Exception {
        writeCert("CA1", "company-user", 365);
        open();
        login.findViewById(R.id.tv_login_top_company).performClick();
        // An 11-digit number on the company tab is accepted.
        type(R.id.et_login_company_number, "12345678901");
        ((CheckBox) login.findViewById(R.id.cb_login_agent)).setChecked(true);
        login.findViewById(R.id.btn_login_cert_list).performClick();

        // The login screen starts the list itself, with no host, so the list's result goes
        // straight to the login screen.
        IntentForResult listStart = shadowOf(login).getNextStartedActivityForResult();
        ActivityCertificate list = Robolectric.buildActivity(ActivityCertificate.class, listStart.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView certs = list.findViewById(R.id.usercertlist);
        certs.performItemClick(certs.getAdapter().getView(0, null, certs), 0, 0);
        Intent keypadStart = shadowOf(list).getNextStartedActivityForResult().intent;
        TransKeyActivity keypad = Robolectric.buildActivity(TransKeyActivity.class, keypadStart).setup().get();
        ((EditText) keypad.findViewById(android.R.id.edit)).setText(PASSWORD);
        keypad.findViewById(android.R.id.button1).performClick();
        shadowOf(list).receiveResult(keypadStart, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        shadowOf(login).receiveResult(listStart.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        JSONObject answer = new JSONObject(answerOf(login));
        assertEquals("COMPANY_CERT", answer.getString("type"));
        assertEquals("12345678901", answer.getString("certNo"));
        assertTrue(answer.getBoolean("agent"));
        JSONObject cert = new JSONObject(answer.getString("cert"));
        // The certificate part is checked the same way as in the certificate plugin's tests:
        // vidRandom plus a verifiable CMS signature.
        assertArrayEquals(VID_RANDOM, Base64.decode(cert.getString("vidRandom")));
        CMSSignedData signed = new CMSSignedData(Base64.decode(cert.getString("signMsg")));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder signerCert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCert)));
    }

    @Test
    public void theNumberLengthIsCheckedPerTabAndACanceledCertificateStays() {
        open();
        Object[][] cases = {{R.id.tv_login_top_company, "123456789"}, {R.id.tv_login_top_train, "12345678901"}};
        for (Object[] c : cases) {
            login.findViewById((Integer) c[0]).performClick();
            type(R.id.et_login_company_number, (String) c[1]);
            login.findViewById(R.id.btn_login_cert_list).performClick();
            assertEquals("관리번호를 확인하세요.", ShadowToast.getTextOfLatestToast());
            // When the number is refused, no list is started.
            assertNull(shadowOf(login).getNextStartedActivityForResult());
        }

        type(R.id.et_login_company_number, "123456789");
        login.findViewById(R.id.btn_login_cert_list).performClick();
        IntentForResult listStart = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ActivityCertificate.class.getName(), listStart.intent.getComponent().getClassName());

        // Canceling the list shows the read-failure toast, keeps the screen open and sends no
        // answer.
        shadowOf(login).receiveResult(listStart.intent, Activity.RESULT_CANCELED, null);
        assertEquals("인증서 정보를 읽을 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertTrue(answers.results.isEmpty());
    }

    @Test
    public void findAndEsignButtonsLoadTheirPages() {
        Object[][] buttons = {
                {R.id.btn_login_id_find, HrdLogin.IdFind},
                {R.id.btn_login_pw_find, HrdLogin.PwFind},
                {R.id.btn_login_cert_esign, HrdLogin.EsignService}};
        for (Object[] button : buttons) {
            open();
            // Each button loads its page into the main web view and leaves no plugin answer.
            touchCenterOf(login.findViewById((Integer) button[0]));
            answerOf(login);
            assertEquals(button[1], shadowOf((WebView) appView(main).getView()).getLastLoadedUrl());
            assertTrue(answers.results.isEmpty());
        }
    }

    @Test
    public void backGivesTheWebPageTheErrorObject() {
        open();
        login.onBackPressed();
        assertTrue(login.isFinishing());

        // Back finishes the screen with an ERROR answer holding an empty object.
        assertEquals("{}", answerOf(login));
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
    }

    @Test
    public void autoLoginShowsTheStoredStateAndClearPreferenceClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        // Stores auto login as on, together with a type, id and password.
        UtilPreference.set(context, PreferenceType.AUTO_LOGIN_B, true);
        UtilPreference.set(context, PreferenceType.TYPE_S, "USER_IDPWD");
        UtilPreference.set(context, PreferenceType.ID_S, "user01");
        UtilPreference.set(context, PreferenceType.PASSWORD_S, "secret");
        open();
        assertTrue(((CheckBox) login.findViewById(R.id.cb_login_auto)).isChecked());

        // clearPreference resets the flag to false and each stored string to empty, and the
        // checkbox then opens unticked.
        assertTrue(exec(main, "HrdLogin", "clearPreference", "[]").handled);
        assertFalse(UtilPreference.getBoolean(context, PreferenceType.AUTO_LOGIN_B));
        assertEquals("", UtilPreference.getString(context, PreferenceType.TYPE_S));
        assertEquals("", UtilPreference.getString(context, PreferenceType.ID_S));
        assertEquals("", UtilPreference.getString(context, PreferenceType.PASSWORD_S));
        open();
        assertFalse(((CheckBox) login.findViewById(R.id.cb_login_auto)).isChecked());
    }

    @Test
    public void toastShowsTheMessageOfEachKey() {
        String[][] keys = {
                {"success", "로그인 성공"},
                {"fail", "로그인 실패"},
                {"success-cert-vaild", "공동인증서가 확인되었습니다"},
                {"fail-cert-not-vaild", "유효하지 않은 공동인증서 입니다"},
                {"fail-not-personal", "개인회원이 아닙니다. \n회원 유형 선택 후 다시 시도해주세요"},
                {"other", ""},
        };
        for (String[] key : keys) {
            assertTrue(exec(main, "HrdLogin", "toast", "[\"" + key[0] + "\"]").handled);
            assertEquals(key[1], ShadowToast.getTextOfLatestToast());
        }
    }

    /** A finger on the view's centre, through the window as the screen sends it (the e-sign word lies over its button). */
    private void touchCenterOf(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A view at (100, 400) that is 200 by 50 gives the point (200, 425).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sending the events to the decor view lets the hierarchy decide which view lies at
            // the point, as real touches do.
            login.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        // Runs click work posted by the touch before the result is read.
        ShadowLooper.idleMainLooper();
    }

    /** HrdLogin.show as the web page calls it, then the login screen it starts. */
    private void open() {
        answers = exec(main, "HrdLogin", "show", "[\"login\"]");
        loginStart = shadowOf(main).getNextStartedActivityForResult();
        // setup takes the screen through create, start and resume, so its views are ready.
        login = Robolectric.buildActivity(HrdLoginActivity.class, loginStart.intent).setup().get();
    }

    private void type(int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
    }

    /** Hands the login screen's result to the web page; returns the answer's text. */
    private String answerOf(HrdLoginActivity screen) {
        // Uses the screen's current result code and intent; the looper is drained so the plugin's
        // reply is recorded.
        shadowOf(main).receiveResult(loginStart.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        return answers.lastMessage();
    }
}
