/*
 * Sends JSON actions to the panel server over HTTP and hands the parsed reply, or a failure with a
 * message ready for the user, back to a screen. async reads the panel address from Prefs and turns
 * the body into a string on the calling thread. It then runs call on a new thread. call posts the
 * body, reads the reply from the input or error stream, and turns every outcome into either a
 * JSONObject or an IOException. The result returns through runOnUiThread, and exactly one of the
 * Ok or Fail callbacks runs, unless the activity is finishing or destroyed.
 */
package com.tallanex.app;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the panel server: POST {@code <panel>/api/<action>} with a JSON body, JSON replies.
 */
final class Api {
    private Api() {}

    /**
     * Applied separately to connecting and to each read, so a single call is not bounded by 15
     * seconds overall.
     */
    private static final int TIMEOUT_MS = 15000;

    interface Ok { void run(JSONObject res); }

    interface Fail { void run(Exception e); }

    /** Alternating key/value pairs into a JSONObject. */
    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            // Keys must be Strings at even positions. A trailing key with no value is skipped by
            // the i + 1 bound: obj("plan_id", 7, "code") gives {"plan_id":7}. A non-String key
            // throws ClassCastException.
            for (int i = 0; i + 1 < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            // A JSONException here, for example from a non-finite number, becomes unchecked so
            // callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /**
     * Runs the call off the UI thread. The reply or the failure, whose message is a sentence for
     * the user, comes back on the UI thread, and is dropped once the screen is closing.
     */
    static void async(Activity a, String action, JSONObject body, Ok ok, Fail fail) {
        // Read before the worker starts, so changing the setting later does not affect a call
        // already under way. A missing setting gives the empty string, which call rejects.
        String panel = Prefs.of(a).getString("panel", "");
        // A null body is sent as {}.
        String json = (body != null ? body : new JSONObject()).toString();
        new Thread(() -> {
            JSONObject res = null;
            Exception err = null;
            try {
                res = call(panel, action, json);
            } catch (IOException e) {
                err = e;
            }
            // The lambda below cannot capture res and err because they are reassigned, so they are
            // copied into effectively final locals.
            JSONObject r = res;
            Exception e = err;
            a.runOnUiThread(() -> {
                // When the screen is closing, neither ok nor fail runs, so callbacks never touch
                // the views of a finishing activity.
                if (a.isFinishing() || a.isDestroyed()) return;
                if (e != null) fail.run(e); else ok.run(r);
            });
        }).start();
    }

    private static JSONObject call(String panel, String action, String body) throws IOException {
        // Without this check, the address would be just /api/<action>, fail inside the try below,
        // and be reported as a connection problem.
        if (panel.isEmpty()) throw new IOException(T.r("Panel address is missing."));
        int code;
        String reply;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(panel + "/api/" + action).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            code = c.getResponseCode();
            // Status 400 and above arrives on the error stream. A null stream counts as an empty
            // reply, which then fails to parse as JSON.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            reply = in == null ? "" : read(in);
        } catch (IOException e) {
            // Every network-level failure, including a malformed address, gets the same sentence,
            // with the original exception kept as the cause.
            throw new IOException(T.r("Can't reach the server. Check your internet connection."), e);
        }
        JSONObject res;
        try {
            // A reply that is not a JSON object leaves res null instead of failing here, so the
            // error and status checks below still run first.
            res = new JSONObject(reply);
        } catch (JSONException e) {
            res = null;
        }
        // The panel's own error sentence wins on any status.
        Object error = res != null ? res.opt("error") : null;
        // Only a String error counts, and it fails even a 200 reply. An error field holding a
        // number or object falls through to the status checks.
        if (error instanceof String) throw new IOException((String) error);
        // This check comes before the null check, so a 502 carrying {"status":"down"} or HTML ends
        // here with the generic sentence. The unexpected-reply sentence is kept for 2xx replies
        // that are not JSON.
        if (code / 100 != 2) throw new IOException(T.r("Something went wrong."));
        if (res == null) throw new IOException(T.r("The server sent an unexpected reply."));
        return res;
    }

    private static String read(InputStream in) throws IOException {
        // The stream is closed whether reading succeeds or throws.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop stops at end of stream, where read returns -1. It never returns 0 here
            // because buf is never empty.
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
