package kr.go.velmerel.app.android.plugins.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quarira.transkey.TransKeyActivity;

import org.apache.cordova.PluginResult;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HrdCertTest extends AppTest {

    private static final String PASSWORD = "test-pass1!";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final byte[] VID_RANDOM = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
    private static KeyPair keys;

    private MainActivity main;
    private Answers answers;
    private IntentForResult hostStart;
    private HrdCertActivity host;
    private IntentForResult listStart;
    private ActivityCertificate list;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        // CertManager sets up the toolkit in an AsyncTask: run it in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = start();
    }

    @Test
    public void showSignsWithTheChosenCertificate() throws Exception {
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
            assertEquals(icons[i], shadowOf(icon.getBackground()).getCreatedFromResId());
        }

        Intent keypad = tap(certs, 0);
        assertEquals(Activity.RESULT_OK, type(keypad, PASSWORD));
        assertEquals(PluginResult.Status.OK.ordinal(), answers.last().getStatus());
        JSONObject answer = new JSONObject(answers.lastMessage());
        assertEquals("list", answer.getString("type"));
        JSONObject signData = new JSONObject(answer.getString("signData"));
        assertArrayEquals(VID_RANDOM, Base64.decode(signData.getString("vidRandom")));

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
        shadowOf(list).receiveResult(keypad, Activity.RESULT_CANCELED, null);
        assertFalse(list.isFinishing());
        assertTrue(answers.results.isEmpty());

        keypad = tap(certs, 0);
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

        certs.getOnItemLongClickListener().onItemLongClick(certs, certs.getAdapter().getView(1, null, certs), 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(deleted.exists());
        assertTrue(kept.exists());
        assertEquals(1, certs.getAdapter().getCount());
        assertTrue(ShadowToast.showedToast("인증서 삭제에 성공하였습니다."));
    }

    @Test
    public void toastShowsTheMessageOfEachKey() {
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
        ShadowLooper.idleMainLooper();
    }

    /** Taps a certificate; returns the keypad's intent. */
    private Intent tap(ListView certs, int position) {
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
        shadowOf(list).receiveResult(keypadStart, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        shadowOf(host).receiveResult(listStart.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(main).receiveResult(hostStart.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        ShadowLooper.idleMainLooper();
        return shadowOf(list).getResultCode();
    }

    /** Writes NPKI/<ca>/USER/<dn>/signCert.der + signPri.key (PBES2: PBKDF2 + SEED-CBC). */
    private static File writeCert(String ca, String cn, int daysLeft) throws Exception {
        long now = System.currentTimeMillis();
        X500Name subject = new X500Name("C=KR,O=" + ca + ",OU=personal,CN=" + cn);
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Name("C=KR,O=" + ca + ",CN=" + ca + " Root"),
                BigInteger.valueOf(now), new Date(now - 30 * DAY), new Date(now + daysLeft * DAY), subject, keys.getPublic())
                .addExtension(Extension.certificatePolicies, false,
                        new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200004.5.2.1.2"))))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));

        PrivateKeyInfo plain = PrivateKeyInfo.getInstance(keys.getPrivate().getEncoded());
        byte[] key = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(), new DERSet(new Attribute(
                new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(VID_RANDOM))))).getEncoded();
        byte[] salt = new byte[8];
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        PKCS5S2ParametersGenerator kdf = new PKCS5S2ParametersGenerator(new SHA1Digest());
        kdf.init(PASSWORD.getBytes(StandardCharsets.UTF_8), salt, 2048);
        PaddedBufferedBlockCipher seed = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
        seed.init(true, new ParametersWithIV(kdf.generateDerivedParameters(128), iv));
        byte[] encrypted = new byte[seed.getOutputSize(key.length)];
        int length = seed.processBytes(key, 0, key.length, encrypted, 0);
        length += seed.doFinal(encrypted, length);
        AlgorithmIdentifier pbes2 = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new PBES2Parameters(
                new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, 2048)),
                new EncryptionScheme(new ASN1ObjectIdentifier("1.2.410.200004.1.4"), new DEROctetString(iv))));

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "NPKI/" + ca + "/USER/" + RFC4519Style.INSTANCE.toString(subject));
        assertTrue(dir.mkdirs());
        write(new File(dir, "signCert.der"), cert.getEncoded());
        write(new File(dir, "signPri.key"), new EncryptedPrivateKeyInfo(pbes2, Arrays.copyOf(encrypted, length)).getEncoded());
        return dir;
    }

    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
