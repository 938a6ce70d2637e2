/*
 * Stand-in for the Zalvidex server: a small HTTP server on loopback that keeps its state in memory
 * and answers the paths the app calls under /myphone_v1/. start() points the app at it through
 * the zalvidex.server setting. Users are matched by the last 7 digits of a number.
 */
package com.zalvidex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ServerStub {
    public static class User {
        public String number, code, token, pushToken;
        public final List<String> chunks = new ArrayList<String>();
        final List<String> inbox = new ArrayList<String>();
    }

    /** The country this server is set to serve, as "Country,+code". */
    public String country = "Israel,+972";
    /** What notify.php gives for a call: SIP, STUN and TURN servers, transport, ICE, port, codec. */
    public String[] sipSettings = { "sip.zalvidex.example", "stun.zalvidex.example", "", "udp", "ICEOFF", "5060", "PCMU/8000" };
    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final List<String> log = new ArrayList<String>();
    /** While set, each request waits for it (at most 5 s) before it is answered: a slow network. */
    public volatile CountDownLatch hold;
    private final HttpServer http;

    private ServerStub() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/myphone_v1/", this::handle);
    }

    public static ServerStub start() throws IOException {
        ServerStub server = new ServerStub();
        server.http.start();
        System.setProperty("zalvidex.server", "http://127.0.0.1:" + server.http.getAddress().getPort());
        return server;
    }

    public void stop() {
        System.clearProperty("zalvidex.server");
        http.stop(0);
    }

    public synchronized User user(String number) {
        return number == null ? null : users.get(last7(number));
    }

    private static String last7(String number) {
        String digits = number.replaceAll("\\D", "");
        return digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/myphone_v1/".length());
        Map<String, String> q = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        CountDownLatch slow = hold;
        try {
            if (slow != null) {
                slow.await(5, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        String body;
        synchronized (this) {
            log.add(name + " " + q);
            body = answer(name, q);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private String answer(String name, Map<String, String> q) {
        User user;
        switch (name) {
        case "getcountry.php":
            return country;
        case "registrate.php":
            String phone = q.get("phone").replaceAll("\\D", "").replaceFirst("^0+", "");
            String number = q.get("prf").replaceAll("\\D", "") + phone;
            if (phone.length() < 6) {
                return "error\n\n" + number;
            }
            user = user(number);
            if (user == null) {
                user = new User();
                user.number = number;
                user.code = String.valueOf(1000 + new SecureRandom().nextInt(9000));
                user.token = q.get("token");
                users.put(last7(number), user);
            } else if (!user.token.equals(q.get("token"))) {
                return "exist\n\n" + user.number;
            }
            return "noneed\n" + user.code + "\n" + user.number;
        case "registrateexist.php":
            user = user(q.get("phone"));
            if (user == null || !user.code.equals(q.get("code"))) {
                return "bad";
            }
            user.token = q.get("token");
            return "ok";
        case "resendcode.php":
            return user(q.get("phone")) == null ? "error" : "ok";
        case "updatetoken.php":
            user = user(q.get("username"));
            if (user == null) {
                return "error";
            }
            user.pushToken = q.get("token");
            return "ok";
        case "getsetting.php":
            user = user(q.get("prephone"));
            return user == null || user.chunks.isEmpty() ? "full" : "inc";
        case "sendmessage.php":
            user = user(q.get("phone"));
            if (user == null) {
                return "error";
            }
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            user.inbox.add(q.get("dbname") + "@#" + user.number + "@#" + q.get("msg") + "@#" + gmt.format(new Date()));
            return "ok";
        case "getmsg.php":
            user = user(q.get("dbname"));
            if (user == null) {
                return "";
            }
            String messages = String.join("\n", user.inbox);
            user.inbox.clear();
            return messages;
        case "invstat.php":
        case "missed.php":
            return "ok";
        case "notify.php":
            return user(q.get("callnum")) == null ? "error" : String.join("\n", sipSettings);
        case "deluser.php":
            user = user(q.get("phone"));
            if (user != null) {
                user.chunks.clear();
                if ("1".equals(q.get("all"))) {
                    users.remove(last7(user.number));
                }
            }
            return "ok";
        case "uploadcontacts.php":
            user = user(q.get("dbname"));
            if (user == null) {
                return "error";
            }
            int count = Integer.parseInt(q.get("count"));
            while (user.chunks.size() > count) {
                user.chunks.remove(user.chunks.size() - 1);
            }
            if (q.containsKey("index")) {
                int index = Integer.parseInt(q.get("index"));
                if (index < user.chunks.size()) {
                    user.chunks.set(index, q.get("chunk"));
                } else {
                    user.chunks.add(q.get("chunk"));
                }
            }
            return "ok";
        case "getcontacts.php":
            user = user(q.get("dbname"));
            return user == null ? "" : zalvidexContacts(user);
        }
        return null;
    }

    /** The user's uploaded numbers that are users, with the name each keeps this user under. */
    private String zalvidexContacts(User user) {
        Map<User, String> found = new LinkedHashMap<User, String>();
        for (String[] contact : contacts(user)) {
            User other = user(contact[0]);
            if (other != null && other != user && !found.containsKey(other)) {
                String nameThere = "";
                for (String[] theirs : contacts(other)) {
                    if (last7(theirs[0]).equals(last7(user.number))) {
                        nameThere = theirs[1];
                    }
                }
                found.put(other, other.number + "@#" + nameThere);
            }
        }
        return String.join("\n", found.values());
    }

    private static List<String[]> contacts(User user) {
        List<String[]> contacts = new ArrayList<String[]>();
        try {
            for (String chunk : user.chunks) {
                JSONArray entries = new JSONArray(chunk);
                for (int i = 0; i < entries.length(); i++) {
                    contacts.add(new String[] { entries.getJSONArray(i).getString(0), entries.getJSONArray(i).getString(1) });
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return contacts;
    }
}
