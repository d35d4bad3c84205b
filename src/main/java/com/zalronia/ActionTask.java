/*
 * Sends a URL-encoded form POST on a new thread and hands the outcome back on the main looper.
 * execute starts a thread whose run calls post, which builds the body from params, writes it with
 * a fixed length and reads the whole reply as UTF-8. deliver then gives that string, or null, to
 * the callback through a main-looper Handler. Apart from params and the callback the task keeps no
 * state, so one instance can be executed more than once, each run on its own thread.
 */
package com.zalronia;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Posts form fields to a URL on a background thread and hands the response body to the callback
 * on the main thread. Any failure (exception or non-2xx status) delivers null. The callback may be
 * null, and execute may be called from any thread.
 */
public class ActionTask {

    /**
     * Applies to connecting and to each read separately, so a stalled step throws after 15 s and
     * post returns null instead of blocking its thread.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final List<NameValuePair> params;
    private final ResultCallback<String> callback;

    public ActionTask(Map<String, String> params, ResultCallback<String> callback) {
        // Copies the map in its iteration order, which becomes the field order in the body.
        this.params = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            this.params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        this.callback = callback;
    }

    public ActionTask(List<NameValuePair> params, ResultCallback<String> callback) {
        // Kept by reference: entries the caller adds to this list before post reads it are sent
        // too.
        this.params = params;
        this.callback = callback;
    }

    public void execute(final String url) {
        // One plain thread per call; nothing limits how many posts run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deliver(post(url));
            }
        }).start();
    }

    /**
     * Returns the body, or null on any failure.
     */
    private String post(String url) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair p : params) {
                // The separator goes before every pair but the first; e.g. a=1 and b="x y" give
                // a=1&b=x+y.
                if (form.length() > 0) form.append('&');
                // A null value is sent as an empty field.
                String value = p.getValue() == null ? "" : p.getValue();
                form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Declaring the exact byte count lets the body stream with a Content-Length header
            // instead of being buffered first.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int code = conn.getResponseCode();
            // Checked before getInputStream so error replies are not read; e.g. 404 or 500 give
            // null.
            if (code < 200 || code > 299) return null;

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Collects the body in 4 KB chunks and decodes it once at the end, so a multibyte
            // character split across chunks stays whole.
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success, early return and exception alike, so the connection is always
            // released.
            if (conn != null) conn.disconnect();
        }
    }

    private void deliver(final String result) {
        // With no callback the result is dropped and nothing is posted.
        if (callback == null) return;
        // Bound to the main looper whichever thread calls deliver, so accept always runs on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.accept(result);
            }
        });
    }
}
