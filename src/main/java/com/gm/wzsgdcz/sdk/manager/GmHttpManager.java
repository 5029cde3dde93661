/*
 * Each public call names a server path or URL and its fields, given as alternating name and value
 * strings. post builds a URL-encoded form, sends it from a new thread, and hands the body to the
 * callback on the main thread, counting only HTTP 200 as success. Calls made without a callback
 * get no answer back; their outcome is only logged.
 */
package com.gm.wzsgdcz.sdk.manager;

import android.os.Handler;
import android.os.Looper;

import com.gm.wzsgdcz.R;
import com.gm.wzsgdcz.sdk.GMSDK;
import com.gm.wzsgdcz.sdk.listenner.HttpRequestCallback;
import com.gm88.gmutils.SDKLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** The GM server's calls: form fields posted off the main thread, answered on the main thread. */
public class GmHttpManager {

    private static final String TAG = "GmHttpManager";

    public static void doCreatOrder(String productName, String price, String extra, HttpRequestCallback callback) {
        post(url("order"), callback, "product_name", productName, "price", price, "extra", extra);
    }

    public static void doUpadateRole(String spotType, String roleLevel, String roleName, String roleServer) {
        post(url("role"), null, "spot_type", spotType, "role_level", roleLevel, "role_name", roleName, "role_server", roleServer);
    }

    public static void getShareInfo(String id, String name, HttpRequestCallback callback) {
        post(url("share"), callback, "id", id, "name", name);
    }

    /**
     * Posts to the notify URL exactly as given, not to the base URL, carrying Play's response code
     * and the signed purchase JSON with its signature.
     */
    public static void doPostPaySucc(String notifyUrl, int responseCode, String purchaseData, String dataSignature,
                                     HttpRequestCallback callback) {
        post(notifyUrl, callback, "response_code", String.valueOf(responseCode), "purchase_data", purchaseData,
                "data_signature", dataSignature);
    }

    public static void logClickEvent(String event) {
        post(url("event"), null, "event", event);
    }

    /**
     * The base URL resource is joined to the call name with no separator, so it must end in '/'
     * for the server to see paths such as /order. It needs GMSDK.init first.
     */
    private static String url(String call) {
        return GMSDK.getActivity().getString(R.string.gm_base_url) + call;
    }

    /**
     * fields must come in name, value pairs; with an odd count, the last name has no value to
     * read.
     */
    private static void post(final String url, final HttpRequestCallback callback, final String... fields) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String body = "";
                try {
                    StringBuilder form = new StringBuilder();
                    for (int i = 0; i < fields.length; i += 2) {
                        form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                                .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Turning on output makes HttpURLConnection send the form as a POST.
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(form.toString().getBytes("UTF-8"));
                    code = conn.getResponseCode();
                    // A non-200 answer reads the error stream, which may be null; the body then
                    // stays empty.
                    InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    // The \A delimiter makes next() return the whole stream as one token; an empty
                    // stream leaves the body as an empty string.
                    Scanner scanner = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
                    if (scanner != null && scanner.hasNext()) {
                        body = scanner.next();
                    }
                } catch (IOException e) {
                    // -1 marks a connection, timeout or I/O failure, and the exception text
                    // becomes the body passed to onFail.
                    code = -1;
                    body = e.toString();
                }
                SDKLog.d(TAG, url + " " + code + " " + body);
                // Only exactly 200 counts as success; a 201 or a 204 goes to onFail.
                final boolean ok = code == HttpURLConnection.HTTP_OK;
                final String answer = body;
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                callback.onSuccess(answer);
                            } else {
                                callback.onFail(answer);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
