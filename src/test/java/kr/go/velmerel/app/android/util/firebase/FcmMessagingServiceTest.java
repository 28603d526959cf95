/*
 * Feeds RemoteMessages straight into FcmMessagingService.onMessageReceived and inspects the
 * notifications held by Robolectric's NotificationManager shadow: title, body after decryption,
 * wake lock, and the page a tap opens. encrypt builds a body keyed by the message's mSeq, and
 * receive packs mSeq, mjSeq, title, body and link as data fields. tap fires the notification's
 * content intent and starts the MainActivity it names through AppTest's start. loadedUrl then
 * reads the last URL that activity's WebView loaded. onNewToken is checked by reading
 * UserManager's private token field.
 */
package kr.go.velmerel.app.android.util.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.MainActivity;
import kr.go.velmerel.app.android.UserManager;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest extends AppTest {

    /**
     * JUnit creates a new test instance per test, so every test gets its own freshly set-up
     * service.
     */
    private final FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);

    /** The body as the push server sends it: URL-encoded, AES-256-CBC with mSeq padded to 32 "0"s. */
    private static String encrypt(String text, String mSeq) throws Exception {
        // The key is mSeq followed by "0"s, cut to 32 characters. For mSeq "501" it is "501" and
        // 29 zeros, and the IV is the first 16 characters, "501" and 13 zeros. An mSeq of 32 or
        // more characters is simply truncated. The digits encode to 32 UTF-8 bytes, which makes
        // the key AES-256.
        String key = (mSeq + "00000000000000000000000000000000").substring(0, 32);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        // The text is URL-encoded before it is encrypted, so a space becomes "+" and "%" becomes
        // "%25". The service must undo that after decrypting, and the "(100%)" body in the first
        // test checks that it does.
        byte[] plain = URLEncoder.encode(text, "UTF-8").getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
    }

    private void receive(String mSeq, String title, String body, String link) {
        // mjSeq is mSeq with "7" in front, so every call carries a distinct value alongside mSeq.
        service.onMessageReceived(new RemoteMessage.Builder("push@fcm.googleapis.com")
                .addData("mSeq", mSeq).addData("mjSeq", "7" + mSeq)
                .addData("title", title).addData("body", body).addData("link", link).build());
    }

    private static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so an absent title
        // or text fails as a mismatch.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Taps the notification and starts the activity it opens, as Android would. */
    private MainActivity tap(Notification n) throws Exception {
        // Sending the PendingIntent only records an activity start in Robolectric; no activity is
        // created, so tap starts it itself from the recorded intent.
        n.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return start(opened);
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl();
    }

    @Test
    public void encryptedMessageIsShownAndItsTapOpensTheAppOnTheLink() throws Exception {
        String link = "https://m.velmerel.go.kr/notice/view.do?id=3&page=1";
        receive("20250301001", "수업 변경", encrypt("3월 수업이 201호로 바뀝니다 (100%)", "20250301001"), link);

        Notification n = notifications().get(0);
        assertEquals("수업 변경", text(n, Notification.EXTRA_TITLE));
        assertEquals("3월 수업이 201호로 바뀝니다 (100%)", text(n, Notification.EXTRA_TEXT));
        // The lock is held as soon as the message is handled. Idling the main looper for 11
        // seconds runs the release the service scheduled, so that release must fall within 11
        // seconds.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // the screen wakes for it
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); // and may sleep again
        assertEquals(link, loadedUrl(tap(n)));
    }

    @Test
    public void eachNotificationOpensItsOwnMessage() throws Exception {
        String link = "https://m.velmerel.go.kr/notice/view.do?id=";
        receive("501", "첫째", encrypt("a", "501"), link + 501);
        // Without the pause both messages could get the same id, and the second would replace the
        // first, leaving one notification instead of two.
        Thread.sleep(2); // notification ids are the time in ms
        receive("502", "둘째", encrypt("b", "502"), link + 502);

        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        // The test does not rely on the order of notifications; the title picks the expected link.
        // Each tap must open its own message's link, which shows the two content intents keep
        // separate extras.
        for (Notification n : shown) {
            assertEquals(link + ("첫째".equals(text(n, Notification.EXTRA_TITLE)) ? 501 : 502), loadedUrl(tap(n)));
        }
    }

    @Test
    public void linkToAnotherSiteOpensTheAppOnItsOwnSite() throws Exception {
        receive("20250301002", "안내", encrypt("본문", "20250301002"), "https://elsewhere.example/page");

        // A link outside the app's own site is not followed; the app opens on its site root
        // instead.
        assertEquals("https://m.velmerel.go.kr/", loadedUrl(tap(notifications().get(0))));
    }

    @Test
    public void bodyThatDoesNotDecryptIsShownAsItCame() {
        // A body that is not valid ciphertext for its mSeq falls back to the raw text. An empty
        // link still produces a notification.
        receive("20250301003", "Notice", "Class moved to room 3", "");

        assertEquals("Class moved to room 3", text(notifications().get(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void sameSequenceTwiceIsShownOnce() throws Exception {
        receive("20250301004", "first", encrypt("a", "20250301004"), "");
        // The second message reuses the first mSeq, so it is dropped and the first title stays.
        receive("20250301004", "again", encrypt("a", "20250301004"), "");
        assertEquals(1, notifications().size());
        assertEquals("first", text(notifications().get(0), Notification.EXTRA_TITLE));

        Thread.sleep(2); // notification ids are the time in ms
        // A new mSeq after the pause is shown, so only the repeated sequence was suppressed.
        receive("20250301005", "next", encrypt("b", "20250301005"), "");
        assertEquals(2, notifications().size());
    }

    @Test
    public void newTokenReachesUserManager() throws Exception {
        service.onNewToken("token-from-firebase");

        // The field is private, so reflection is the only way to read what onNewToken stored.
        Field token = UserManager.class.getDeclaredField("token");
        token.setAccessible(true);
        assertEquals("token-from-firebase", token.get(UserManager.getInstance()));
    }
}
