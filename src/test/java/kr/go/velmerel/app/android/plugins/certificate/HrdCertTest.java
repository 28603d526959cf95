/*
 * Tests the certificate plugin's show and toast actions. show starts a host activity, the host
 * starts the certificate list, and tapping a certificate opens the keypad. With the password typed
 * there, the list signs and its result travels up through the host to the plugin. TestCertificates
 * writes the certificates beforehand. Results travel only when receiveResult is called on each
 * parent in turn, keypad to list to host to main, which is the order type follows. The fields keep
 * the current test's screens and start intents for the helpers.
 */
package kr.go.velmerel.app.android.plugins.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static kr.go.velmerel.app.android.plugins.certificate.TestCertificates.PASSWORD;
import static kr.go.velmerel.app.android.plugins.certificate.TestCertificates.VID_RANDOM;
import static kr.go.velmerel.app.android.plugins.certificate.TestCertificates.writeCert;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarira.transkey.TransKeyActivity;

import org.apache.cordova.PluginResult;
import org.bouncycastle.asn1.x500.style.BCStyle;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HrdCertTest extends AppTest {

    private MainActivity main;
    private Answers answers;
    private IntentForResult hostStart;
    private HrdCertActivity host;
    private IntentForResult listStart;
    private ActivityCertificate list;

    @Before
    public void setUp() throws Exception {
        // CertManager sets up the toolkit in an AsyncTask: run it in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = start();
    }

    @Test
    public void showSignsWithTheChosenCertificate() throws Exception {
        // Days left of 365, 10 and -1 give valid, expiring and expired certificates; the list must
        // show them in the order CA1, CA2, CA3.
        writeCert("CA1", "valid", 365);
        writeCert("CA2", "expiring", 10);
        writeCert("CA3", "expired", -1);
        openList();

        ListView certs = list.findViewById(R.id.usercertlist);
        assertEquals(3, certs.getAdapter().getCount());
        int[] icons = {R.drawable.ksw_icon_cert_normal, R.drawable.ksw_icon_cert_expire, R.drawable.ksw_icon_cert_expired};
        for (int i = 0; i < 3; i++) {
            View row = certs.getAdapter().getView(i, null, certs);
            assertEquals("CA" + (i + 1), ((TextView) row.findViewById(R.id.txt_issuer)).getText().toString());
            ImageView icon = row.findViewById(R.id.img_cert);
            // getCreatedFromResId shows which drawable resource backs the row's icon.
            assertEquals(icons[i], shadowOf(icon.getBackground()).getCreatedFromResId());
        }

        // Position 0 is the valid certificate, signed with the shared test password.
        Intent keypad = tap(certs, 0);
        assertEquals(Activity.RESULT_OK, type(keypad, PASSWORD));
        assertEquals(PluginResult.Status.OK.ordinal(), answers.last().getStatus());
        JSONObject answer = new JSONObject(answers.lastMessage());
        assertEquals("list", answer.getString("type"));
        JSONObject signData = new JSONObject(answer.getString("signData"));
        // vidRandom in the answer must equal the value stored in the key file's attribute.
        assertArrayEquals(VID_RANDOM, Base64.decode(signData.getString("vidRandom")));

        // signMsg is a Base64 CMS SignedData. The first signer must verify against the certificate
        // carried inside the message. That certificate must be the chosen one, and the signed
        // content must be the fixed message.
        CMSSignedData signed = new CMSSignedData(Base64.decode(signData.getString("signMsg")));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        assertEquals("valid", cert.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
        assertArrayEquals("this is plain msg. 전자서명 원문입니다.".getBytes(), (byte[]) signed.getSignedContent().getContent());
    }

    @Test
    public void keypadCancelStaysOnTheListAndAWrongPasswordAnswersTheError() throws Exception {
        writeCert("CA1", "valid", 365);
        openList();
        ListView certs = list.findViewById(R.id.usercertlist);

        Intent keypad = tap(certs, 0);
        // A canceled keypad leaves the list open and sends nothing to the plugin.
        shadowOf(list).receiveResult(keypad, Activity.RESULT_CANCELED, null);
        assertFalse(list.isFinishing());
        assertTrue(answers.results.isEmpty());

        keypad = tap(certs, 0);
        // A wrong password makes the list cancel; type returns the list's result code, and the
        // plugin answers ERROR with an empty object.
        assertEquals(Activity.RESULT_CANCELED, type(keypad, "wrong-password"));
        assertTrue(ShadowToast.showedToast("인증서 암호가 잘못 되었습니다."));
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
        assertEquals("{}", answers.lastMessage());
    }

    @Test
    public void longPressDeletesTheCertificateAndReloads() throws Exception {
        File kept = writeCert("CA1", "kept", 365);
        File deleted = writeCert("CA2", "deleted", 365);
        openList();
        ListView certs = list.findViewById(R.id.usercertlist);
        assertEquals(2, certs.getAdapter().getCount());

        // The long-click listener is called directly for position 1, the "deleted" certificate;
        // confirming the dialog removes it.
        certs.getOnItemLongClickListener().onItemLongClick(certs, certs.getAdapter().getView(1, null, certs), 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the looper so the reload and toast posted by the delete have run.
        ShadowLooper.idleMainLooper();

        // Only the chosen certificate's directory is removed, and the list drops to one row.
        assertFalse(deleted.exists());
        assertTrue(kept.exists());
        assertEquals(1, certs.getAdapter().getCount());
        assertTrue(ShadowToast.showedToast("인증서 삭제에 성공하였습니다."));
    }

    @Test
    public void toastShowsTheMessageOfEachKey() {
        // Each key must be handled and show its fixed text; an unknown key shows an empty toast.
        String[][] keys = {
                {"success", "성공하였습니다."},
                {"fail", "실패하였습니다."},
                {"success-cert-vaild", "공동인증서가 확인되었습니다"},
                {"fail-cert-not-vaild", "유효하지 않은 공동인증서 입니다"},
                {"other", ""},
        };
        for (String[] key : keys) {
            assertTrue(exec(main, "HrdCert", "toast", "[\"" + key[0] + "\"]").handled);
            assertEquals(key[1], ShadowToast.getTextOfLatestToast());
        }
    }

    /** HrdCert.show as the web page calls it, then the host and the list screens it starts. */
    private void openList() {
        answers = exec(main, "HrdCert", "show", "[\"sign\"]");
        hostStart = shadowOf(main).getNextStartedActivityForResult();
        host = Robolectric.buildActivity(HrdCertActivity.class, hostStart.intent).setup().get();
        listStart = shadowOf(host).getNextStartedActivityForResult();
        list = Robolectric.buildActivity(ActivityCertificate.class, listStart.intent).setup().get();
        // Runs work posted while the screens were set up before any test reads the list.
        ShadowLooper.idleMainLooper();
    }

    /** Taps a certificate; returns the keypad's intent. */
    private Intent tap(ListView certs, int position) {
        // Fires the item click for a freshly built row view; the list should answer by starting
        // the keypad.
        certs.performItemClick(certs.getAdapter().getView(position, null, certs), position, position);
        Intent keypad = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(TransKeyActivity.class.getName(), keypad.getComponent().getClassName());
        return keypad;
    }

    /** Types the password on the keypad and hands the results back up to the web page. */
    private int type(Intent keypadStart, String password) {
        TransKeyActivity keypad = Robolectric.buildActivity(TransKeyActivity.class, keypadStart).setup().get();
        ((EditText) keypad.findViewById(android.R.id.edit)).setText(password);
        keypad.findViewById(android.R.id.button1).performClick();
        // The order matters: each parent's result code exists only after its child's result has
        // been delivered to it.
        shadowOf(list).receiveResult(keypadStart, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        shadowOf(host).receiveResult(listStart.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(main).receiveResult(hostStart.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        ShadowLooper.idleMainLooper();
        // Gives RESULT_OK after a good password and RESULT_CANCELED after a wrong one.
        return shadowOf(list).getResultCode();
    }
}
