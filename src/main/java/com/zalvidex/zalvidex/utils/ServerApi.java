/*
 * Sends the app's HTTP GET requests and returns the response body either as lines or as one
 * string. A caller can get the result on its own thread or through an IFutureCallback from a
 * background thread. Every request ends in get, which can redirect the host to the one in the
 * SERVER_PROPERTY system property, and reads the whole body as UTF-8. The synchronous calls turn
 * an IOException into a null result, while the async ones report it with ERROR_REQUEST_FAILED.
 */
package com.zalvidex.zalvidex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

/**
 * ServerApi.java
 * Purpose: every request to the Zalvidex server goes through here. The system property
 * "zalvidex.server" (e.g. http://127.0.0.1:8080) replaces the scheme and host of each URL.
 */
public class ServerApi {
    private static final String TAG = "ServerApi";
    public static final String SERVER_PROPERTY = "zalvidex.server";
    public static final int ERROR_REQUEST_FAILED = 1;

    /**
     * Only checks that the device has an active, connected network; no request is made to the
     * server.
     */
    public static boolean isServerReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * UTF-8 percent-encoding of a query value; a space is %20 and null gives "".
     */
    public static String encodeURIComponent(String s) {
        if(s == null) {
            return "";
        }
        try {
            // URLEncoder writes a space as "+", so it is replaced afterwards; a literal plus is
            // already "%2B" by then, so "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new RuntimeException(e);
        }
    }

    /**
     * The body without its trailing line break, or null when the request fails.
     */
    public static String fetchString(String url) {
        List<String> lines = fetchArray(url);
        // readLine drops each line terminator, so the lines are joined with '\n' and no trailing
        // break; an empty body gives "".
        return lines == null ? null : join(lines);
    }

    /**
     * The body's lines, or null when the request fails.
     */
    public static List<String> fetchArray(String url) {
        try {
            return get(url);
        } catch (IOException e) {
            Log.e(TAG, "request failed: " + url, e);
            return null;
        }
    }

    public static void fetchStringAsync(String url, int token, final IFutureCallback<String> callback) {
        // The token is passed back unchanged, which lets a caller with several requests in flight
        // tell which reply this is.
        fetchArrayAsync(url, token, new IFutureCallback<List<String>>() {
            public void futureCallbackSucess(int token, List<String> result) {
                callback.futureCallbackSucess(token, join(result));
            }

            public void futureCallbackError(int token, int errorCode, Object error) {
                callback.futureCallbackError(token, errorCode, error);
            }
        });
    }

    public static void fetchArrayAsync(final String url, final int token, final IFutureCallback<List<String>> callback) {
        AsyncHelper.runInBackground(TAG, new Runnable() {
            public void run() {
                List<String> lines;
                try {
                    // Both callbacks are called on the background thread that ran the request, not
                    // posted to the main thread, so a callback that touches views has to post to
                    // it itself.
                    lines = get(url);
                } catch (IOException e) {
                    callback.futureCallbackError(token, ERROR_REQUEST_FAILED, e);
                    return;
                }
                callback.futureCallbackSucess(token, lines);
            }
        });
    }

    /**
     * Asks the server, in the background, to delete the user's uploaded contacts, or with all
     * the whole user.
     */
    public static void delUser(String phone, boolean all) {
        final String url = "https://reg.registration.example/myphone_v1/deluser.php?phone=" + encodeURIComponent(phone)
                + "&all=" + (all ? "1" : "0") + "&version=" + encodeURIComponent("1.4");
        AsyncHelper.runInBackground(TAG, new Runnable() {
            public void run() {
                // The reply is only logged; a failed request logs null, and the caller never
                // learns the result.
                Log.d(TAG, "deluser: " + fetchString(url));
            }
        });
    }

    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for(String line : lines) {
            if(sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }

    private static List<String> get(String url) throws IOException {
        URL u = new URL(url);
        String server = System.getProperty(SERVER_PROPERTY);
        if(server != null) {
            u = new URL(server + u.getFile());
        }
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        try {
            // HttpURLConnection's getInputStream throws an IOException for an HTTP error status,
            // which callers see as a failed request.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            List<String> lines = new LinkedList<String>();
            for(String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            in.close();
            return lines;
        } finally {
            // Disconnecting in finally releases the connection after a read error as well.
            conn.disconnect();
        }
    }
}
