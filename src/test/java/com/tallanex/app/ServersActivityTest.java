/*
 * Tests ServersActivity against the test panel. It covers list order and country headings, and how
 * each Api failure sentence reaches the error box. It also covers how a choice is stored in Prefs
 * and how the latency bars behave. Servers are given by country code, name, city and online flag.
 * The screen shows a country name above a line with the place and status.
 */
package com.tallanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServersActivityTest extends ScreenTest {
    private static final String SERVERS = "{'servers':["
            + "{'id':4,'name':'Frankfurt','country_code':'DE','city':'','online':true,'host':'127.0.0.1','port':1080},"
            + "{'id':5,'name':'Mumbai 2','country_code':'IN','city':'Mumbai','online':false}]}";

    @Test public void serversListShowsAutoFirstThenEachServer() {
        reply("servers", SERVERS);
        ServersActivity a = start(ServersActivity.class);
        waitFor(root(a), "India");
        List<String> t = texts(root(a));
        assertTrue(t.indexOf("Auto (best server)") < t.indexOf("Germany"));
        // With an empty city the line shows the server name, and with a city it shows the city, so
        // Mumbai 2 appears as Mumbai.
        assertEquals(t.indexOf("Germany") + 1, t.indexOf("Frankfurt · Online"));
        assertEquals(t.indexOf("India") + 1, t.indexOf("Mumbai · Offline"));
        // Offline status is drawn in Ui.WARN.
        assertEquals(Ui.WARN, find(root(a), "Mumbai · Offline").getCurrentTextColor());
    }

    @Test public void eachFailureShowsItsSentenceAndTryAgainReloads() throws Exception {
        SharedPreferences prefs = Prefs.of(app);
        // Removing the setting makes Api fail before any connection is attempted.
        prefs.edit().remove("panel").commit();
        ServersActivity a = start(ServersActivity.class);
        waitFor(root(a), "Panel address is missing.");

        int closed;
        // Binds a free loopback port and closes it at once, leaving a port that refuses
        // connections.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        prefs.edit().putString("panel", "http://127.0.0.1:" + closed).commit();
        tap(root(a), "Try again");
        waitFor(root(a), "Can't reach the server. Check your internet connection.");

        prefs.edit().putString("panel", panelUrl).commit();
        // A 200 whose body is not JSON.
        reply("servers", "<html>Bad gateway</html>");
        tap(root(a), "Try again");
        waitFor(root(a), "The server sent an unexpected reply.");

        // The panel's error string wins over the 403 status.
        reply("servers", 403, "{'error':'Your account is blocked.'}");
        tap(root(a), "Try again");
        waitFor(root(a), "Your account is blocked.");

        // JSON with a non-2xx status and no error string gives the generic sentence.
        reply("servers", 502, "{'status':'down'}");
        tap(root(a), "Try again");
        waitFor(root(a), "Something went wrong.");

        reply("servers", "{'servers':[]}");
        tap(root(a), "Try again");
        waitFor(root(a), "No servers right now");
        // With no servers, the Auto row is hidden too.
        assertNull(find(root(a), "Auto (best server)"));
    }

    @Test public void choosingAServerStoresItAndAutoKeepsIt() {
        reply("servers", SERVERS);
        ServersActivity a = start(ServersActivity.class);
        tap(root(a), "India");
        // Tapping an offline server only shows a toast. The screen stays open and Prefs keep their
        // defaults.
        assertEquals("This server is offline right now.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(Prefs.autoServer(app));
        assertEquals(0, Prefs.serverId(app));

        tap(root(a), "Germany");
        // A valid choice finishes the screen at once and stores both the list fields and the
        // connection details.
        assertTrue(a.isFinishing());
        SharedPreferences p = Prefs.of(app);
        assertFalse(Prefs.autoServer(app));
        assertEquals(4, Prefs.serverId(app));
        assertEquals("Frankfurt", p.getString("server_name", null));
        assertEquals("DE", p.getString("server_country", null));
        assertEquals("", p.getString("server_city", null));
        assertEquals("127.0.0.1", p.getString("server_host", null));
        assertEquals(1080, p.getInt("server_port", 0));

        // Choosing Auto on a fresh screen turns the auto flag back on but keeps the last server
        // id.
        tap(root(start(ServersActivity.class)), "Auto (best server)");
        assertTrue(Prefs.autoServer(app));
        assertEquals(4, Prefs.serverId(app));
    }

    @Test public void pingBarsTimeARealConnectAndStayDarkWithoutAnAddress() throws Exception {
        // The kernel accepts connections into the listen backlog of 50 without a call to accept,
        // so the measured time comes from a real TCP handshake.
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            reply("servers", "{'servers':[{'id':1,'name':'A','country_code':'DE','online':true,'host':'127.0.0.1','port':"
                    + s.getLocalPort() + "},{'id':2,'name':'B','country_code':'FR','online':true,'host':''}]}");
            ServersActivity a = start(ServersActivity.class);
            waitFor(root(a), "France");
            List<SignalBars> bars = all(root(a), SignalBars.class);
            assertEquals(2, bars.size());
            waitUntil(() -> label(bars.get(0)).matches("\\d+ ms"));
            assertTrue(lit(bars.get(0)) > 0);
            // The server with an empty host gets no label and no lit bar.
            assertEquals("", label(bars.get(1)));
            assertEquals(0, lit(bars.get(1)));
        }
    }

    private static String label(SignalBars b) {
        return ((TextView) b.getChildAt(0)).getText().toString();
    }

    private static int lit(SignalBars b) {
        // Child 0 of a SignalBars is its label and child 1 is the row of bars. A bar counts as lit
        // when its fill is any colour other than Ui.INK4.
        LinearLayout icon = (LinearLayout) b.getChildAt(1);
        int lit = 0;
        for (int i = 0; i < icon.getChildCount(); i++) {
            GradientDrawable d = (GradientDrawable) icon.getChildAt(i).getBackground();
            if (d.getColor().getDefaultColor() != Ui.INK4) lit++;
        }
        return lit;
    }
}
