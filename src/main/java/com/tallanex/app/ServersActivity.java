/*
 * Shows a server picker: an Auto row followed by one card per server that the "servers" API call
 * returns. load fills the list with placeholders, and the async callback hands the JSON array to
 * show, which rebuilds the list. On failure an error box appears instead, and its retry runs load
 * again. Every tap that picks something writes to Prefs and closes the activity. Offline servers
 * are only dimmed, and tapping one shows a toast.
 */
package com.tallanex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server picker. An "Auto" row at the top, then every server the API
 * lists.
 *
 *  - An offline server is shown but cannot be selected.
 *  - An empty list shows a friendly empty state.
 */
public class ServersActivity extends Activity {

    /**
     * Shared by load and show. Each pass clears it before adding rows, so retries never stack
     * duplicate content.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.page(this, T.r("Servers"));

        root.addView(Ui.text(this, T.r("A server near you is usually fastest."),
                14, Ui.FG3, 400),
                Ui.wide(this, 12));

        list = Ui.column(this);
        root.addView(list, Ui.wide(this, 6));

        // Runs once here, and again whenever the error box's retry is used.
        load();
    }

    private void load() {
        list.removeAllViews();
        // Three placeholder cards fill the list until the request succeeds or fails, and both
        // outcomes clear them.
        for (int i = 0; i < 3; i++) list.addView(Ui.skeleton(this, 74, 10));

        Api.async(this, "servers", null,
                r -> show(r.optJSONArray("servers")),
                e -> {
                    list.removeAllViews();
                    list.addView(Ui.errorBox(this, e.getMessage(), this::load),
                            Ui.wide(this, 12));
                });
    }

    private void show(JSONArray servers) {
        list.removeAllViews();
        // A missing key and an empty array both lead to the same empty state, with no Auto row.
        if (servers == null || servers.length() == 0) {
            LinearLayout box = Ui.card(this);
            box.addView(Ui.text(this, T.r("No servers right now"), 16, Ui.FG, 600));
            box.addView(Ui.text(this, T.r("Check back soon."), 14, Ui.FG3, 400));
            list.addView(box, Ui.wide(this, 10));
            return;
        }

        // Auto row: lets the app pick the best server on each connect.
        boolean autoServer = Prefs.autoServer(this);
        LinearLayout auto = Ui.card(this);
        auto.setOrientation(LinearLayout.HORIZONTAL);
        auto.setGravity(Gravity.CENTER_VERTICAL);
        // The accent border marks the Auto row as the active choice, in the same way a chosen
        // server card is marked.
        if (autoServer) auto.setBackground(Ui.shape(this, Ui.INK2, 18, Ui.ACCENT));
        auto.addView(Ui.serverBadge(this, "", autoServer), Ui.size(this, 44, 44));
        LinearLayout autoText = Ui.column(this);
        autoText.setPadding(Ui.dp(this, 13), 0, 0, 0);
        autoText.addView(Ui.text(this, T.r("Auto (best server)"), 16, Ui.FG, 600));
        autoText.addView(Ui.text(this, T.r("Picks the fastest server each time you connect."), 13, Ui.FG3, 400));
        auto.addView(autoText, Ui.grow());
        if (autoServer) auto.addView(Ui.icon(this, R.drawable.ic_check, Ui.ACCENT), Ui.size(this, 20, 20));
        Ui.pressable(auto).setOnClickListener(v -> {
            // Only switches Auto on. The saved server is not rewritten, so turning Auto off later
            // by picking a card overwrites it.
            Prefs.setAutoServer(this, true);
            finish();
        });
        list.addView(auto, Ui.wide(this, 10));

        // When Auto is on, current is 0 instead of the saved id, so the saved server is not
        // highlighted. Only a card whose id is 0 would match, and optInt also yields 0 when "id"
        // is missing.
        int current = autoServer ? 0 : Prefs.serverId(this);

        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.optJSONObject(i);
            // Array items that are not JSON objects are skipped without a card.
            if (s == null) continue;

            boolean online = s.optBoolean("online");
            int id = s.optInt("id");
            String name = s.optString("name");
            String cc = s.optString("country_code");
            boolean chosen = (id == current);

            LinearLayout card = Ui.card(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            if (chosen) card.setBackground(Ui.shape(this, Ui.INK2, 18, Ui.ACCENT));
            // Dimmed but still attached to a click listener, so the tap can explain why it is
            // refused.
            if (!online) card.setAlpha(0.55f);

            // Flag
            card.addView(Ui.serverBadge(this, cc, chosen), Ui.size(this, 44, 44));

            LinearLayout text = Ui.column(this);
            text.setPadding(Ui.dp(this, 13), 0, 0, 0);
            String country = Ui.countryName(cc);
            text.addView(Ui.text(this, country.isEmpty() ? name : country, 16, Ui.FG, 600));

            String status = T.r(online ? "Online" : "Offline");
            String city = s.optString("city");
            // With a city the city wins, giving for example "Paris · Online". With no city, the
            // name is used only if a country name exists and differs from it ignoring case, so
            // "Paris-1" under France gives "Paris-1 · Online". Otherwise only the status shows.
            String detail = !city.isEmpty() ? city
                    : (!country.isEmpty() && !name.equalsIgnoreCase(country) ? name : "");
            if (!detail.isEmpty()) status = detail + " \u00b7 " + status;
            text.addView(Ui.text(this, status, 13,
                    online ? Ui.FG3 : Ui.WARN, 400));
            card.addView(text, Ui.grow());

            // Live ping for online servers. The bars stay dark and the label
            // empty until the probe lands.
            String host = s.optString("host");
            int port = s.optInt("port");
            SignalBars bars = new SignalBars(this);
            card.addView(bars);
            // Offline cards never probe, so their bars keep the empty state the constructor set.
            if (online) SignalBars.measure(this, host, port, bars::show);

            if (chosen) {
                LinearLayout.LayoutParams p = Ui.size(this, 20, 20);
                p.leftMargin = Ui.dp(this, 12);
                card.addView(Ui.icon(this, R.drawable.ic_check, Ui.ACCENT), p);
            }

            Ui.pressable(card).setOnClickListener(v -> {
                // Offline servers stay visible but can't be selected.
                if (!online) {
                    Toast.makeText(this, T.r("This server is offline right now."), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Auto is cleared before the server is saved, so the picked card becomes the
                // effective choice.
                Prefs.setAutoServer(this, false);
                Prefs.setServer(this, id, name, cc);
                Prefs.setServerDetails(this, city, host, port);
                finish();
            });

            list.addView(card, Ui.wide(this, 10));
        }
    }
}
