/*
 * Tests the certificate-copy flow under Robolectric. A plugin call from the main activity starts a
 * host activity, and the host starts the copy screen. The copy screen gets a number from the relay
 * and shows it. A button press then fetches what was exported under that number and saves it in
 * the app's files. Each test starts its own relay, and stopRelay shuts it down afterwards. Results
 * travel upward only when a test calls receiveResult on each parent, and press and await poll the
 * main looper against a real-time deadline because the copy screen works on its own thread.
 */
package kr.go.velmerel.app.android.plugins.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selvetra.icrp.server.RelayServer;

import org.apache.cordova.PluginResult;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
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

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import kr.go.velmerel.app.R;
import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.MainActivity;

/** HrdCert.copy and the list's copy button against the relay stand-in (pom: velmerel.relay.port). */
@RunWith(RobolectricTestRunner.class)
public class CertCopyTest extends AppTest {

    /**
     * NOT_YET is the toast for a press before anything was exported under the shown number;
     * NETWORK is the toast whenever the relay cannot be reached.
     */
    private static final String NOT_YET = "인증서 내보내기를 하는 기기의 인증서 내보내기 과정을 먼저 수행하세요.";
    private static final String NETWORK = "네트워크 접속이 실패 하였습니다.";

    /**
     * Only startRelay sets this, so it stays null in the test that runs without a relay, and
     * stopRelay checks for that.
     */
    private RelayServer relay;
    private MainActivity main;
    /**
     * Replies the plugin call sends back to the web page; the tests read the last status and
     * message.
     */
    private Answers answers;
    /**
     * The start intents are kept because answerUp must pass each result back against the intent
     * that started that screen.
     */
    private IntentForResult hostStart;
    private HrdCertActivity host;
    private IntentForResult copyStart;
    private ActivityCertCopy copy;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so their work is done when the call that queued
        // them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = start();
    }

    @After
    public void stopRelay() throws Exception {
        if (relay != null) {
            relay.stop();
        }
    }

    @Test
    public void copyImportsWhatThePcSentAndShowListsIt() throws Exception {
        startRelay();
        openCopy();
        assertTrue(ShadowToast.showedToast("승인번호 생성이 성공하였습니다."));
        String shown = ((TextView) copy.findViewById(R.id.txt_importnum)).getText().toString();
        // The number is shown as three groups of four digits joined by " - ", for example "1234 -
        // 5678 - 9012".
        assertTrue(shown, shown.matches("\\d{4} - \\d{4} - \\d{4}"));
        byte[][] pc = certAndKey("copied");
        // The PC side exports under the number with its separators stripped, for example
        // "123456789012".
        assertTrue(relay.export(shown.replace(" - ", ""), pc[0], pc[1]));

        // The copy screen finishes itself only after an import succeeds, so finishing is the
        // signal to wait for.
        press(() -> copy.isFinishing());
        assertTrue(ShadowToast.showedToast("인증서 가져오기가 성공하였습니다."));
        // The directory is the subject DN written last part first with lower-case keys: "C=KR,O=PC
        // CA,CN=copied" becomes "cn=copied,o=PC CA,c=KR".
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "NPKI/PC CA/USER/cn=copied,o=PC CA,c=KR");
        // The saved files must hold exactly the exported bytes.
        assertArrayEquals(pc[0], Files.readAllBytes(new File(dir, "signCert.der").toPath()));
        assertArrayEquals(pc[1], Files.readAllBytes(new File(dir, "signPri.key").toPath()));
        // RESULT_OK travels through the host to the plugin, which answers OK with the copy type.
        answerUp(Activity.RESULT_OK);
        assertEquals(PluginResult.Status.OK.ordinal(), answers.last().getStatus());
        assertEquals("{\"type\":\"copy\"}", answers.lastMessage());

        // Opening the list afterwards must show the certificate that was just imported.
        exec(main, "HrdCert", "show", "[\"sign\"]");
        HrdCertActivity showHost = Robolectric.buildActivity(HrdCertActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ActivityCertificate list = Robolectric.buildActivity(ActivityCertificate.class,
                shadowOf(showHost).getNextStartedActivityForResult().intent).setup().get();
        ListView certs = list.findViewById(R.id.usercertlist);
        assertEquals(1, certs.getAdapter().getCount());
        assertEquals("cn=copied,o=PC CA,c=KR", ((CertItem) certs.getAdapter().getItem(0)).getSubjectName());
    }

    @Test
    public void beforeThePcSentOrWithNoCertificateNothingIsSavedAndLeavingAnswersTheError() throws Exception {
        startRelay();
        openCopy();
        // The first press comes before any export, so it shows the not-yet toast and the screen
        // stays open.
        press(() -> ShadowToast.showedToast(NOT_YET));
        String number = ((TextView) copy.findViewById(R.id.txt_importnum)).getText().toString().replace(" - ", "");
        // The export holds bytes that are not a certificate, so the second press fails to save and
        // no NPKI folder is created at all.
        assertTrue(relay.export(number, "not a certificate".getBytes(), new byte[] {1}));
        press(() -> ShadowToast.showedToast("인증서 저장에 문제가 생겼습니다."));
        assertFalse(copy.isFinishing());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "NPKI").exists());

        // The screen is left by hand, and its result code is passed on; the plugin then answers
        // ERROR with an empty object.
        copy.finish();
        answerUp(shadowOf(copy).getResultCode());
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
        assertEquals("{}", answers.lastMessage());
    }

    @Test
    public void withoutTheRelayOpeningAndTheButtonShowTheNetworkError() throws Exception {
        // No relay is started here, so the number request made on opening fails.
        answers = exec(main, "HrdCert", "copy", "[]");
        hostStart = shadowOf(main).getNextStartedActivityForResult();
        host = Robolectric.buildActivity(HrdCertActivity.class, hostStart.intent).setup().get();
        copy = Robolectric.buildActivity(ActivityCertCopy.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(NETWORK, ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) copy.findViewById(R.id.txt_importnum)).getText().toString());

        press(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(NETWORK, ShadowToast.getTextOfLatestToast());
        assertFalse(copy.isFinishing());
    }

    @Test
    public void theListsCopyButtonOpensTheCopyAndReloadsAfterAnImport() throws Exception {
        startRelay();
        exec(main, "HrdCert", "show", "[\"sign\"]");
        host = Robolectric.buildActivity(HrdCertActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        IntentForResult listStart = shadowOf(host).getNextStartedActivityForResult();
        ActivityCertificate list = Robolectric.buildActivity(ActivityCertificate.class, listStart.intent).setup().get();
        ListView certs = list.findViewById(R.id.usercertlist);
        // No certificate files exist yet, so the list starts empty.
        assertEquals(0, certs.getAdapter().getCount());

        // The list's copy button starts the copy screen directly, with no host in between.
        list.findViewById(R.id.btn_cert_copy).performClick();
        copyStart = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ActivityCertCopy.class.getName(), copyStart.intent.getComponent().getClassName());
        copy = Robolectric.buildActivity(ActivityCertCopy.class, copyStart.intent).setup().get();
        TextView number = copy.findViewById(R.id.txt_importnum);
        await(() -> number.length() > 0);
        byte[][] pc = certAndKey("from-list");
        assertTrue(relay.export(number.getText().toString().replace(" - ", ""), pc[0], pc[1]));
        press(() -> copy.isFinishing());

        // Passing the copy result back to the list makes it reload, so the import shows up without
        // reopening the list.
        shadowOf(list).receiveResult(copyStart.intent, shadowOf(copy).getResultCode(), shadowOf(copy).getResultIntent());
        assertEquals(1, certs.getAdapter().getCount());
        assertEquals("cn=from-list,o=PC CA,c=KR", ((CertItem) certs.getAdapter().getItem(0)).getSubjectName());
    }

    private void startRelay() throws Exception {
        // The port comes from a system property; parseInt throws if the property is unset.
        relay = new RelayServer(Integer.parseInt(System.getProperty("velmerel.relay.port")));
        relay.start();
    }

    /** HrdCert.copy as the web page calls it, the host it starts and the copy screen with its number. */
    private void openCopy() {
        answers = exec(main, "HrdCert", "copy", "[]");
        hostStart = shadowOf(main).getNextStartedActivityForResult();
        host = Robolectric.buildActivity(HrdCertActivity.class, hostStart.intent).setup().get();
        copyStart = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ActivityCertCopy.class.getName(), copyStart.intent.getComponent().getClassName());
        copy = Robolectric.buildActivity(ActivityCertCopy.class, copyStart.intent).setup().get();
        TextView number = copy.findViewById(R.id.txt_importnum);
        // Waits until the relay's number is shown; reading the field earlier would give an empty
        // string.
        await(() -> number.length() > 0);
    }

    /** Presses the copy button (it acts a second later, on a thread of its own) and waits for done. */
    private void press(BooleanSupplier done) {
        copy.findViewById(R.id.btn_cert_copy_pc).performClick();
        // Moves the paused looper's clock forward one second so the delayed action runs; await
        // then polls for the thread's result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(done);
    }

    /** Hands the copy screen's result up through the host to the plugin. */
    private void answerUp(int copyResult) {
        // The host must get the copy result first, since only then does the host have a result
        // code of its own to pass to main.
        shadowOf(host).receiveResult(copyStart.intent, copyResult, shadowOf(copy).getResultIntent());
        shadowOf(main).receiveResult(hostStart.intent, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        // Runs the callbacks that were posted, so the plugin's answer is recorded before the
        // asserts read it.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the relay's answer has been handled. */
    private static void await(BooleanSupplier done) {
        // The deadline is 10 seconds of real time; each round sleeps 10 ms and then drains the
        // main looper so callbacks posted from other threads run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt while waiting is reported as an assertion failure.
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** A certificate issued by "PC CA" and its key, as the PC side sends them. */
    private static byte[][] certAndKey(String cn) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The certificate is signed by its own key while naming "PC CA Root" as issuer, and the
        // import still accepts it.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        byte[] cert = new JcaX509v3CertificateBuilder(new X500Name("C=KR,O=PC CA,CN=PC CA Root"), BigInteger.ONE,
                new Date(now), new Date(now + 365L * 24 * 60 * 60 * 1000), new X500Name("C=KR,O=PC CA,CN=" + cn), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        // Returns the certificate DER and the unencrypted PKCS#8 key, the exact bytes later
        // compared with the saved files.
        return new byte[][] {cert, keys.getPrivate().getEncoded()};
    }
}
