/*
 * Stand-in for the push server (an outside server that can't be had): a small HTTP server on
 * 127.0.0.1 that answers the push library's APIManager calls (/api/*.do, POSTed forms) from the
 * users and messages it holds. Users come in through addUserAPI; tests put messages in with
 * addMessage. Answers are JSON objects whose "result" is "Y" (done) or "N" (with a "message").
 */
package com.zenrinix.push.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushServer {

    private final HttpServer server;
    /** mobileID → the fields sent with addUserAPI (and "refuse"). */
    private final Map<String, Map<String, String>> users = new HashMap<>();
    /** Messages as sent, each: mobileID, mSeq, mjSeq, title, body, link, sendDate, receiveOk, readOk. */
    private final List<Map<String, String>> messages = new ArrayList<>();

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A message sent to a user (sendDate yyyy-MM-dd), not yet received or read. */
    public synchronized void addMessage(String mobileID, String mSeq, String mjSeq, String title,
                                        String body, String link, String sendDate) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("mobileID", mobileID);
        m.put("mSeq", mSeq);
        m.put("mjSeq", mjSeq);
        m.put("title", title);
        m.put("body", body);
        m.put("link", link);
        m.put("sendDate", sendDate);
        m.put("receiveOk", "N");
        m.put("readOk", "N");
        messages.add(m);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = fail("POST only").toString();
            } else {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring("/api/".length()).replace(".do", "");
                Map<String, String> form = parseForm(exchange.getRequestBody());
                JSONObject result;
                synchronized (this) {
                    result = answer(name, form);
                }
                if (result == null) {
                    status = 404;
                    result = fail("unknown API " + path);
                }
                answer = result.toString();
            }
        } catch (JSONException e) {
            status = 500;
            answer = "{\"result\":\"N\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String api, Map<String, String> form) throws JSONException {
        switch (api) {
            case "addUserAPI": {
                String mobileID = form.get("mobileID");
                if (isEmpty(mobileID) || isEmpty(form.get("tokenVal"))) {
                    return fail("mobileID and tokenVal are required");
                }
                Map<String, String> user = new HashMap<>(form);
                user.put("refuse", "N");
                boolean known = users.put(mobileID, user) != null;
                return ok().put("mobileID", mobileID).put("registered", known ? "updated" : "new");
            }
            case "pushRefuseAPI": {
                Map<String, String> user = users.get(form.get("mobileID"));
                if (user == null) return fail("unknown user");
                user.put("refuse", "Y".equals(form.get("refuse")) ? "Y" : "N");
                return ok().put("refuse", user.get("refuse"));
            }
            case "pushListAPI":
                return list(form);
            case "pushDetailAPI": {
                Map<String, String> m = find(form.get("mobileID"), null, form.get("mjSeq"));
                return m == null ? fail("no such message") : ok().put("message", new JSONObject(m));
            }
            case "updateReceiveAPI":
                return mark(find(form.get("mobileID"), form.get("mSeq"), form.get("mjSeq")), "receiveOk");
            case "updateReadAPI":
                return mark(find(form.get("rcvNo"), form.get("mSeq"), form.get("mjSeq")), "readOk");
            case "updateReadAllAPI": {
                if (!users.containsKey(form.get("mobileID"))) return fail("unknown user");
                int count = 0;
                for (Map<String, String> m : messages) {
                    if (m.get("mobileID").equals(form.get("mobileID")) && "N".equals(m.get("readOk"))) {
                        m.put("readOk", "Y");
                        count++;
                    }
                }
                return ok().put("count", count);
            }
            default:
                return null;
        }
    }

    /** The user's messages within the dates (inclusive; empty: open), title and read state, one page. */
    private JSONObject list(Map<String, String> form) throws JSONException {
        if (!users.containsKey(form.get("mobileID"))) return fail("unknown user");
        String from = form.get("searchStDate"), to = form.get("searchEnDate");
        String title = form.get("searchTitle"), readOk = form.get("searchReadOk");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> m : messages) {
            if (m.get("mobileID").equals(form.get("mobileID"))
                    && (isEmpty(from) || m.get("sendDate").compareTo(from) >= 0)
                    && (isEmpty(to) || m.get("sendDate").compareTo(to) <= 0)
                    && (isEmpty(title) || m.get("title").contains(title))
                    && (isEmpty(readOk) || m.get("readOk").equals(readOk))) {
                found.add(m);
            }
        }
        int size, page;
        try {
            size = Integer.parseInt(form.get("blockCount"));
            page = Integer.parseInt(form.get("currentPage"));
        } catch (NumberFormatException e) {
            return fail("blockCount and currentPage must be numbers");
        }
        if (size < 1 || page < 1) return fail("blockCount and currentPage start at 1");
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            list.put(new JSONObject(found.get(i)));
        }
        return ok().put("totalCount", found.size()).put("currentPage", page).put("list", list);
    }

    private Map<String, String> find(String mobileID, String mSeq, String mjSeq) {
        for (Map<String, String> m : messages) {
            if (m.get("mobileID").equals(mobileID) && m.get("mjSeq").equals(mjSeq)
                    && (mSeq == null || m.get("mSeq").equals(mSeq))) {
                return m;
            }
        }
        return null;
    }

    private static JSONObject mark(Map<String, String> message, String flag) throws JSONException {
        if (message == null) return fail("no such message");
        message.put(flag, "Y");
        return ok().put("mjSeq", message.get("mjSeq")).put(flag, "Y");
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "Y");
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("result", "N").put("message", message);
    }
}
