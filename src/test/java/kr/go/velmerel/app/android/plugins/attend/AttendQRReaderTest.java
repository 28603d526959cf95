/*
 * Robolectric tests that drive the AttendQRReader plugin through MainActivity as a web page would.
 * Each test calls a plugin action with exec and answers any permission request. It then builds the
 * scanner activity from the intent the plugin started, feeds it a QR text and a simulated GPS fix,
 * and hands the scanner's result back to MainActivity. Finally it checks the PluginResult the page
 * received. setUp leaves only the GPS provider enabled, and the location tests switch it off
 * before starting the app.
 */
package kr.go.velmerel.app.android.plugins.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.go.velmerel.app.android.AppTest;
import kr.go.velmerel.app.android.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AttendQRReaderTest extends AppTest {

    /**
     * Twelve characters long, so that "HR" + CODE + "SK" and "HR" + CODE + "IV" in decrypt come to
     * 16 bytes each.
     */
    private static final String CODE = "A1B2C3D4E5F6";
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // The application and the location-manager shadow are per test, so the provider switches
        // below never carry over between tests.
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With only GPS enabled, fixes sent by fix() on the GPS provider are the only location
        // source, and turning GPS off leaves none.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** Starts the app and answers the notification permission it asks for at start. */
    private MainActivity startApp() {
        MainActivity main = start();
        answerPermissions(main, true);
        // Drains every pending started-for-result intent, so the next lookup in scanner() or
        // answerPermissions() sees only what the plugin starts.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the V3 store page the start opened
        }
        return main;
    }

    /** Answers the permission request that is up, as the user does in the system dialog. */
    private ShadowActivity.IntentForResult answerPermissions(Activity activity, boolean grant) {
        // Robolectric records requestPermissions as a started-for-result intent, so a request must
        // be pending here, or asked is null and the next line throws.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting on the application shadow before the callback lets any checkSelfPermission
            // made inside that callback already see the grant.
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs whatever the permission callback posted to the main looper, such as a dialog or the
        // scanner start, before the test looks for it.
        ShadowLooper.idleMainLooper();
        return asked;
    }

    /** The scanner that "show" started, built as Android would build it. */
    private AttendQRReaderActivity scanner(MainActivity main) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AttendQRReaderActivity.class.getName(), started.intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the scanner's own permission and location
        // checks run, and their dialogs show, before it is returned.
        return Robolectric.buildActivity(AttendQRReaderActivity.class, started.intent).setup().get();
    }

    /** Hands the scanner's result back to MainActivity, as Android does when it finishes. */
    private void giveBack(MainActivity main, AttendQRReaderActivity scanner) {
        // Precondition: the scanner has already called finish, so its result code and intent are
        // final.
        assertTrue(scanner.isFinishing());
        ShadowActivity shadow = shadowOf(scanner);
        // Only the component is set; receiveResult uses it to find the scanner's pending request
        // in MainActivity.
        Intent request = new Intent(main, AttendQRReaderActivity.class);
        shadowOf(main).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void read(AttendQRReaderActivity scanner, String text) {
        // The QR text is given as a QR_CODE result with no raw bytes, points or source image.
        scanner.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        ShadowLooper.idleMainLooper();
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Delivers the fix to the listeners registered on the GPS provider; the idle below lets
        // any posted handling finish.
        locations.simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, which is the one on top when a second dialog follows a
        // click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String decrypt(String base64, String code) throws Exception {
        // AES/CBC/PKCS5 with key and IV built from the code: with the 12-character CODE,
        // "HR"+code+"SK" is 16 UTF-8 bytes, an AES-128 key, and the IV is 16 bytes too; a code of
        // any other length gives an IV that is not 16 bytes, and init throws.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(("HR" + code + "SK").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(("HR" + code + "IV").getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    @Test
    public void showReadsQrThenWaitsForLocationAndAnswersEncrypted() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, FINE, COARSE);
        MainActivity main = startApp();

        Answers answers = exec(main, "AttendQRReader", "show", "[\"" + CODE + "\"]");
        AttendQRReaderActivity scanner = scanner(main);

        read(scanner, "ROOM-301|2024-05-02");
        assertFalse("a QR code alone must not end the read", scanner.isFinishing());
        fix(37.5665, 126.978);
        giveBack(main, scanner);

        assertEquals(PluginResult.Status.OK.ordinal(), answers.last().getStatus());
        JSONObject answer = new JSONObject(answers.lastMessage());
        JSONObject coords = answer.getJSONObject("position").getJSONObject("coords");
        assertEquals(37.5665, coords.getDouble("latitude"), 1e-9);
        assertEquals(126.978, coords.getDouble("longitude"), 1e-9);
        assertEquals("ROOM-301|2024-05-02", decrypt(answer.getString("attendData"), CODE));
    }

    @Test
    public void showRefusesCodeZeroAndCancelGivesError() {
        shadowOf(app).grantPermissions(CAMERA, FINE, COARSE);
        MainActivity main = startApp();

        // A code of "0" is refused at exec, and no scanner is started.
        assertFalse(exec(main, "AttendQRReader", "show", "[\"0\"]").handled);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        Answers answers = exec(main, "AttendQRReader", "show", "[\"" + CODE + "\"]");
        AttendQRReaderActivity scanner = scanner(main);
        // Back cancels the scan; exactly one answer reaches the page, and it is an error.
        scanner.onBackPressed();
        giveBack(main, scanner);

        assertEquals(1, answers.results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
    }

    @Test
    public void showWithoutCameraPermissionAsksFirstAndAnswersOnlyTheScan() throws Exception {
        shadowOf(app).grantPermissions(FINE, COARSE);
        MainActivity main = startApp();

        // refused: the settings dialog, no scanner, the error
        Answers refused = exec(main, "AttendQRReader", "show", "[\"" + CODE + "\"]");
        // Location permissions are already held, so the request the plugin makes names CAMERA
        // first.
        assertEquals(CAMERA, answerPermissions(main, false).intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.last().getStatus());
        assertTrue(message(dialog()).contains("카메라"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // granted: the scan starts and its result is the one answer
        Answers answers = exec(main, "AttendQRReader", "show", "[\"" + CODE + "\"]");
        answerPermissions(main, true);
        AttendQRReaderActivity scanner = scanner(main);
        // The fix arrives before the QR read here, the reverse of the first test, so either order
        // ends the scan.
        fix(35.1796, 129.0756);
        read(scanner, "ROOM-101");
        giveBack(main, scanner);

        assertEquals(1, answers.results.size());
        assertEquals("ROOM-101", decrypt(new JSONObject(answers.lastMessage()).getString("attendData"), CODE));
    }

    @Test
    public void locationPermissionRefusedShowsDialogThenError() {
        // Only CAMERA is held, so the scanner itself shows a location dialog on creation without a
        // separate permission request being answered here.
        shadowOf(app).grantPermissions(CAMERA);
        MainActivity main = startApp();

        Answers answers = exec(main, "AttendQRReader", "show", "[\"" + CODE + "\"]");
        AttendQRReaderActivity scanner = scanner(main);
        assertEquals("위치 수집에 동의 해주셔야 합니다.", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button on that dialog finishes the scanner with RESULT_CANCELED, which
        // reaches the page as an error.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        giveBack(main, scanner);

        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());
    }

    @Test
    public void locationOffShowsDialogsThenErrorOrWaitsForSettings() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, FINE, COARSE);
        // Network was already off in setUp, so no location provider is enabled.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = startApp();

        // Cancel: the location error dialog, then the error to the web page
        Answers answers = exec(main, "AttendQRReader", "show", "[\"" + CODE + "\"]");
        AttendQRReaderActivity scanner = scanner(main);
        // The negative button on the first dialog brings up a second dialog; its positive button
        // ends the scan with an error.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(message(dialog()).startsWith("위치 정보를 확인할 수 없습니다."));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        giveBack(main, scanner);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.last().getStatus());

        // OK: location settings; back from them with GPS on, the location is asked again
        answers = exec(main, "AttendQRReader", "show", "[\"" + CODE + "\"]");
        scanner = scanner(main);
        // Positive opens the location source settings from the scanner, for result.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The settings screen reports RESULT_CANCELED, yet with GPS now on the scanner goes on to
        // wait for a QR read and a fix.
        shadowOf(scanner).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        read(scanner, "ROOM-7");
        fix(33.4996, 126.5312);
        giveBack(main, scanner);
        JSONObject coords = new JSONObject(answers.lastMessage()).getJSONObject("position").getJSONObject("coords");
        assertEquals(33.4996, coords.getDouble("latitude"), 1e-9);
    }

    @Test
    public void getLocationStatusQrOpensGpsSettingsAndAsksForLocation() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = startApp();

        Answers answers = exec(main, "AttendQRReader", "getLocationStatusQr", "[]");
        assertEquals(FINE, answerPermissions(main, true).intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The message is the JSON-encoded string, so it keeps its quotes.
        assertEquals("\"granted\"", answers.lastMessage());

        assertTrue(message(dialog()).contains("GPS"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void getLocationStatusQrAnswersARefusalAndAPermissionAlreadyHeld() {
        MainActivity main = startApp();
        Answers refused = exec(main, "AttendQRReader", "getLocationStatusQr", "[]");
        answerPermissions(main, false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.last().getStatus());

        shadowOf(app).grantPermissions(FINE, COARSE);
        // With the permissions already held, the answer comes straight from exec, with no request
        // to answer.
        assertEquals("\"granted\"", exec(main, "AttendQRReader", "getLocationStatusQr", "[]").lastMessage());
    }
}
