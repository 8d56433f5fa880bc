package com.tallanex.app;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The signal-strength icon on a server card: four bars plus a latency
 * label, fed by timing a plain TCP connect.
 *
 * Until a probe lands the bars sit empty and the label says nothing.
 */
final class SignalBars extends LinearLayout {

    /**
     * The limit applies to each connect attempt. With two attempts, one probe can take about six
     * seconds.
     */
    private static final int TIMEOUT_MS = 3000;

    /** A small fixed pool shared by all probes. */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);

    /** Latency readout next to the bars. */
    private final TextView label;

    private final View[] bars = new View[4];

    SignalBars(Context c) {
        super(c);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        label = Ui.mono(Ui.text(c, "", 12, Ui.FG3, 400));
        label.setGravity(Gravity.END);
        addView(label, Ui.size(c, 54, 20));

        LinearLayout icon = Ui.row(c);
        icon.setGravity(Gravity.BOTTOM);
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new View(c);
            // Bar heights rise as 6, 10, 14 and 18 dp. Gravity.BOTTOM on the row aligns them along
            // a common base.
            LinearLayout.LayoutParams p = Ui.size(c, 4, 6 + i * 4);
            p.leftMargin = Ui.dp(c, 3);
            icon.addView(bars[i], p);
        }
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, Ui.dp(c, 20));
        ip.leftMargin = Ui.dp(c, 5);
        addView(icon, ip);

        show(-1);
    }

    /** ms = -1 while unknown or unreachable: the bars stay dark. */
    void show(long ms) {
        // Thresholds in ms: 95 lights 3 bars, 200 lights 2, and 320 or more lights 1. A negative
        // value lights none.
        int lit = ms < 0 ? 0
                : ms < 80 ? 4
                : ms < 160 ? 3
                : ms < 320 ? 2 : 1;
        // With 0 bars lit, the color is unused because every bar takes Ui.INK4.
        int color = lit == 1 ? Ui.DANGER : lit == 2 ? Ui.WARN : Ui.ACCENT;
        for (int i = 0; i < bars.length; i++) {
            bars[i].setBackground(Ui.shape(getContext(), i < lit ? color : Ui.INK4, 2, 0));
        }
        label.setText(ms < 0 ? "" : ms + " ms");
    }

    // ---------- measurement ----------

    interface Result { void run(long ms); }

    /**
     * Connect-over-TCP timing, best of two tries.
     *
     * Without a host or a positive port, reports -1 right away.
     */
    static void measure(Activity activity, String host, int port, Result cb) {
        if (host == null || host.isEmpty() || port <= 0) {
            cb.run(-1);
            return;
        }

        // At most four probes run at once. The rest wait in the pool's queue.
        POOL.execute(() -> {
            long best = -1;
            for (int i = 0; i < 2; i++) {
                long t = System.nanoTime();
                try (Socket s = new Socket()) {
                    // Building the InetSocketAddress resolves the hostname inside the timed span.
                    // The first try can include the lookup, and taking the best of two softens
                    // that.
                    s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
                    long ms = (System.nanoTime() - t) / 1_000_000;
                    if (best < 0 || ms < best) best = ms;
                } catch (Exception ignored) {
                    // Failed attempts are skipped; if none succeed the result stays -1.
                }
            }
            // This copies best into an effectively final variable for the lambda.
            long result = best;
            activity.runOnUiThread(() -> {
                // A result that arrives after the screen is closing is dropped, not drawn.
                if (!activity.isFinishing() && !activity.isDestroyed()) cb.run(result);
            });
        });
    }
}
