/*
 * Lists every launcher app except this one, each with a switch that decides whether its traffic
 * skips the VPN. onCreate shows placeholders and reads the excluded package set. A background
 * thread then loads labels and icons, sorts them, and posts the rows back to the UI thread. Each
 * toggle edits the shared set and writes the whole set back to Prefs at once.
 */
package com.tallanex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Split tunneling: pick which apps go OUTSIDE the VPN.
 *
 * Choices are saved to Prefs as soon as a switch is toggled.
 */
public class SplitActivity extends Activity {

    private LinearLayout list;
    /**
     * Read once in onCreate, then mutated and saved in full by every switch listener.
     */
    private Set<String> excluded;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.page(this, T.r("Split tunneling"));

        root.addView(Ui.text(this,
                T.r("Apps you turn off here skip the VPN. Useful for banking apps."),
                14, Ui.FG3, 400),
                Ui.wide(this, 12));

        list = Ui.column(this);
        for (int i = 0; i < 5; i++) list.addView(Ui.skeleton(this, 60, 8));
        root.addView(list, Ui.wide(this, 6));

        // Read before the loader thread starts, and only ever touched on the UI thread.
        excluded = Prefs.excludedApps(this);

        // Loading launcher apps and their icons runs off the UI thread.
        new Thread(this::loadApps).start();
    }

    private void loadApps() {
        PackageManager pm = getPackageManager();

        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppRow> rows = new ArrayList<>();
        for (ResolveInfo ri : pm.queryIntentActivities(query, 0)) {
            String pkg = ri.activityInfo.packageName;
            // Leaves this app off the list, so it cannot exclude itself.
            if (pkg.equals(getPackageName())) continue;
            AppRow r = new AppRow();
            r.pkg = pkg;
            r.label = String.valueOf(ri.loadLabel(pm));
            r.icon = ri.loadIcon(pm);
            rows.add(r);
        }
        // Alphabetical by label, ignoring case.
        Collections.sort(rows, (a, c) -> a.label.compareToIgnoreCase(c.label));

        runOnUiThread(() -> {
            // The screen may close while apps are loading, so the rows are dropped rather than
            // added to a dead view.
            if (isFinishing() || isDestroyed()) return;
            show(rows);
        });
    }

    private void show(List<AppRow> rows) {
        list.removeAllViews();
        for (AppRow r : rows) {
            LinearLayout row = Ui.row(this);
            int pad = Ui.dp(this, 10);
            row.setPadding(pad, pad, pad, pad);

            ImageView icon = new ImageView(this);
            icon.setImageDrawable(r.icon);
            row.addView(icon, Ui.size(this, 36, 36));

            TextView name = Ui.text(this, r.label, 15, Ui.FG, 400);
            name.setPadding(Ui.dp(this, 12), 0, 0, 0);
            row.addView(name, Ui.grow());

            // ON = goes through the VPN. Off = excluded.
            Switch sw = new Switch(this);
            // Set before the listener is attached, so the initial state does not trigger a save.
            sw.setChecked(!excluded.contains(r.pkg));
            sw.setContentDescription(r.label);
            sw.setOnCheckedChangeListener((v, on) -> {
                // Set semantics make repeated adds or removes harmless. A package with several
                // launcher activities gets one row per activity, and all of them share this entry.
                if (on) excluded.remove(r.pkg); else excluded.add(r.pkg);
                Prefs.setExcludedApps(this, excluded);
            });
            row.addView(sw);

            list.addView(row, Ui.wide(this, 2));
        }
    }

    /** One launchable app: package, label and icon. */
    private static final class AppRow {
        String pkg;
        String label;
        Drawable icon;
    }
}
