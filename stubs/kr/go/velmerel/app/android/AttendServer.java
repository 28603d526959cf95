/*
 * Stand-in for the attendance server's beacon API (can't be had): a small HTTP server on this
 * machine that answers getbeconlist.do (a member's beacon list) and getPrfslctrBeconlist.do (the
 * beacons of a course) from the beacons put into it.
 */
package kr.go.velmerel.app.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttendServer {

    private final HttpServer server;
    /** Each member's beacon list entries (BECON_ID, UUID, MAJOR, MINOR, TRACSE_ID, ...), by login id. */
    private final Map<String, List<JSONObject>> beacons = new LinkedHashMap<>();

    public AttendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Puts a beacon on the member's list; its TRACSE_ID and TRACSE_TME name its course. */
    public synchronized void addBeacon(String loginId, JSONObject beacon) {
        beacons.computeIfAbsent(loginId, k -> new ArrayList<>()).add(beacon);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONArray memberList(String loginId) {
        return new JSONArray(beacons.getOrDefault(loginId, new ArrayList<>()));
    }

    /** UUID, MAJOR and MINOR of each beacon held for the course, each beacon once. */
    private synchronized JSONArray courseList(String tracseId, String tracseTme) throws JSONException {
        Map<String, JSONObject> found = new LinkedHashMap<>();
        for (List<JSONObject> list : beacons.values()) {
            for (JSONObject b : list) {
                if (b.optString("TRACSE_ID").equals(tracseId) && b.optString("TRACSE_TME").equals(tracseTme)) {
                    JSONObject item = new JSONObject().put("UUID", b.get("UUID"))
                            .put("MAJOR", b.get("MAJOR")).put("MINOR", b.get("MINOR"));
                    found.put(item.toString(), item);
                }
            }
        }
        return new JSONArray(found.values());
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        try {
            JSONArray list;
            if (path.endsWith("/getbeconlist.do")) {
                list = memberList(query.get("id"));
            } else if (path.endsWith("/getPrfslctrBeconlist.do")) {
                list = courseList(query.get("tracseId"), query.get("tracseTme"));
            } else {
                list = null;
                status = 404;
            }
            body = (list == null ? "" : new JSONObject().put("resultList", list).toString())
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 500;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
