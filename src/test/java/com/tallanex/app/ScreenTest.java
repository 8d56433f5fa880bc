/*
 * Base for the screen tests. Before each test it starts a JDK HttpServer on a free loopback port
 * and points the panel setting at it. The server answers every /api/<action> with the status and
 * body set through reply, or 200 and {} by default. The handler records each action and its parsed
 * body, and tests read these after waiting. The static helpers find, tap and waitFor walk the
 * visible view tree by text. They also run the main looper, since Api posts replies to it from a
 * worker thread.
 */
package com.tallanex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Screens started by Robolectric against a panel on 127.0.0.1 that answers each action as the
 * test says (JSON written with ' for ") and keeps what it was asked.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    private HttpServer server;
    /**
     * Keyed by action, each value being {status, body} as strings. It is concurrent because the
     * server thread reads it while the test thread writes.
     */
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();
    /** The actions asked for, in order, and the last body sent with each. */
    final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Only the last body for each action is kept, so a repeated request replaces it.
     */
    final Map<String, JSONObject> sent = new ConcurrentHashMap<>();
    Context app;
    String panelUrl;

    @Before public void startPanel() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back below for panelUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", ex -> {
            String action = ex.getRequestURI().getPath().substring("/api/".length());
            try {
                // A body that is not a JSON object makes the handler throw before any reply is
                // sent.
                sent.put(action, new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Added only after sent is filled, so a test that waits on asked can read sent at
            // once.
            asked.add(action);
            String[] r = replies.getOrDefault(action, new String[]{"200", "{}"});
            byte[] out = r[1].getBytes(UTF_8);
            // The length is the byte count of the UTF-8 body, which differs from the character
            // count for non-ASCII text.
            ex.sendResponseHeaders(Integer.parseInt(r[0]), out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        panelUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // commit stores the address before the activity under test reads it.
        Prefs.of(app).edit().putString("panel", panelUrl).commit();
    }

    @After public void stopPanel() {
        server.stop(0);
    }

    void reply(String action, int status, String json) {
        // Every ' becomes ", so {'a':1} is sent as {"a":1}. Test JSON therefore cannot hold a
        // literal apostrophe.
        replies.put(action, new String[]{String.valueOf(status), json.replace('\'', '"')});
    }

    void reply(String action, String json) {
        reply(action, 200, json);
    }

    static <A extends Activity> A start(Class<A> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the tasks posted to the main looper, such as Api callbacks, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition that turns true at the
            // last idle still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static TextView waitFor(View root, String text) {
        TextView[] found = new TextView[1];
        // The array carries the match out of the lambda, which cannot assign a local variable.
        waitUntil(() -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    /** Taps the text, or the card around it that takes the click. */
    static void tap(View root, String text) {
        View v = waitFor(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Runs the work posted by the click before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown text view with this text, or the field with this hint. */
    static TextView find(View root, String text) {
        for (TextView t : all(root, TextView.class)) {
            // Fields match by hint, not by their typed text, so a field can still be found after
            // setText.
            if (text.equals(String.valueOf(t instanceof EditText ? t.getHint() : t.getText()))) return t;
        }
        return null;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView t : all(root, TextView.class)) {
            // Fields are left out, so typed text never shows up in the list.
            if (!(t instanceof EditText)) texts.add(t.getText().toString());
        }
        return texts;
    }

    /** The views of this type that are not gone, in the order they are drawn. */
    static <V extends View> List<V> all(View root, Class<V> type) {
        List<V> into = new ArrayList<>();
        collect(root, type, into);
        return into;
    }

    private static <V extends View> void collect(View v, Class<V> type, List<V> into) {
        // Any state other than VISIBLE skips the view and its whole subtree, so INVISIBLE views
        // are skipped as well as GONE ones.
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) into.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, into);
        }
    }
}
