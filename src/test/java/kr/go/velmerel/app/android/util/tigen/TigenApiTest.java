/*
 * Runs the APIManager that Tigen builds against a local PushServer on port 18093, which is started
 * before and stopped after each test. Each call's String answer is parsed as JSON. The first test
 * walks one member through registration, receive and read marks, a filtered list, a detail view,
 * read-all and refusal. The second shows that a refusal comes back as the server sent it, and that
 * with no server listening a call returns "" instead of throwing.
 */
package kr.go.velmerel.app.android.util.tigen;

import static org.junit.Assert.assertEquals;

import com.zenrinix.push.server.PushServer;
import com.zenrinix.push.tg1st_push_library.api.APIManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The APIManager that Tigen builds, against the push server stand-in (pom: velmerel.push.url). */
@RunWith(RobolectricTestRunner.class)
public class TigenApiTest {

    private PushServer server;
    private APIManager api;

    @Before
    public void startServer() throws Exception {
        server = new PushServer(18093);
        server.start();
        // The calls reach this server only if the push URL Tigen is configured with names port
        // 18093.
        api = new Tigen(RuntimeEnvironment.getApplication()).apiManager;
    }

    @After
    public void stopServer() {
        // Stopping frees the port for the next test's server. The second test has already stopped
        // it, so stop must tolerate being called twice.
        server.stop();
    }

    @Test
    public void eachCallPostsItsFormAndGetsTheServersAnswer() throws Exception {
        JSONObject added = new JSONObject(api.addUserAPI("m-1", "token-1", "uuid-1", "MS", "etc", "", null));
        assertEquals("new", added.getString("registered"));
        server.addMessage("m-1", "11", "101", "수업 변경", "201호", "https://m.velmerel.go.kr/a", "2025-03-02");
        server.addMessage("m-1", "12", "102", "출석 안내", "9시", "", "2025-03-05");

        // Message "11"/"101" is marked received and then read, which leaves "102" as the member's
        // only unread message.
        assertEquals("Y", new JSONObject(api.updateReceiveAPI("11", "m-1", "101")).getString("receiveOk"));
        assertEquals("Y", new JSONObject(api.updateReadAPI("11", "m-1", "101")).getString("readOk"));
        // Only message 102 is both unread and titled with the search word "출석", so exactly one row
        // comes back.
        JSONObject unread = new JSONObject(api.pushListAPI("m-1", "2025-03-01", "2025-03-31", "10", "1", "출석", "N"));
        assertEquals(1, unread.getInt("totalCount"));
        assertEquals("102", unread.getJSONArray("list").getJSONObject(0).getString("mjSeq"));
        JSONObject detail = new JSONObject(api.pushDetailAPI("m-1", "102")).getJSONObject("message");
        assertEquals("9시", detail.getString("body"));
        // Only 102 was still unread, so read-all reports a count of 1.
        assertEquals(1, new JSONObject(api.updateReadAllAPI("m-1")).getInt("count"));
        assertEquals("Y", new JSONObject(api.pushRefuseAPI("m-1")).getString("refuse"));
    }

    @Test
    public void refusalsComeBackAsSentAndNoServerGivesAnEmptyAnswer() throws Exception {
        // No member "nobody" holds message 101. The refusal arrives as a normal answer with result
        // "N" and the server's message, not as an exception.
        JSONObject refused = new JSONObject(api.updateReadAPI("11", "nobody", "101"));
        assertEquals("N", refused.getString("result"));
        assertEquals("no such message", refused.getString("message"));

        server.stop();
        // Once the server is stopped the connection fails, and the call returns an empty string
        // instead of JSON.
        assertEquals("", api.addUserAPI("m-1", "token-1", "uuid-1", "MS", "", "", ""));
    }
}
