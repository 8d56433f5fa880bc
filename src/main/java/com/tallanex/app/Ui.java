/*
 * Builds the app's interface in code: a shared palette and font cache, helpers that turn dp into
 * pixels, and factories for text, buttons, inputs, cards, pages, progress bars and bottom sheets.
 * Most factories are built from the same few primitives: dp converts sizes, shape draws a rounded
 * fill with an optional border, and text applies one of three cached typefaces. page installs a
 * scrolling root on the activity and returns the inner column for the caller to fill, and confirm
 * builds its dialog through sheet. A progress bar must come from progress before setProgress can
 * change its two child weights. Formatting helpers turn byte counts, amounts and two-letter
 * country codes into display strings.
 */
package com.tallanex.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Programmatic UI toolkit shared by every screen.
 */
final class Ui {
    /**
     * Holds only static helpers, so no instances are made.
     */
    private Ui() {}

    // Input types: textPassword and plain text.
    static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    /**
     * Passed as the inputType argument of input; PASSWORD masks the typed characters, PLAIN leaves
     * a single line of text visible.
     */
    static final int PLAIN = InputType.TYPE_CLASS_TEXT;

    // Obsidian + mint palette.
    static final int BG         = Color.parseColor("#0C1110");
    static final int INK2       = Color.parseColor("#121917");
    static final int INK3       = Color.parseColor("#18211E");
    static final int INK4       = Color.parseColor("#212C28");
    static final int LINE       = Color.parseColor("#2A3631");
    static final int FG         = Color.parseColor("#E9F0ED");
    static final int FG2        = Color.parseColor("#A9B8B2");
    static final int FG3        = Color.parseColor("#7C8D86");
    static final int ACCENT     = Color.parseColor("#5FD3A3");
    static final int ACCENT_DIM = Color.parseColor("#1B3A2E");
    static final int ACCENT_INK = Color.parseColor("#07140F");
    static final int WARN       = Color.parseColor("#E3B565");
    static final int DANGER     = Color.parseColor("#EC8278");

    /**
     * Loaded once and then shared by every caller; all three are null until the first font call.
     */
    private static Typeface f400, f600, f700;
    /**
     * The first call reads all three faces from the app assets through the given context, and
     * later calls reuse the cached objects. The weight picks a face by threshold: 700 or more is
     * bold, 600 to 699 semibold, anything lower regular, so 500 falls back to regular.
     */
    static Typeface font(Context c, int weight) {
        if (f400 == null) {
            AssetManager am = c.getAssets();
            f400 = Typeface.createFromAsset(am, "fonts/HindSiliguri-Regular.ttf");
            f600 = Typeface.createFromAsset(am, "fonts/HindSiliguri-SemiBold.ttf");
            f700 = Typeface.createFromAsset(am, "fonts/HindSiliguri-Bold.ttf");
        }
        return weight >= 700 ? f700 : weight >= 600 ? f600 : f400;
    }

    static int dp(Context c, float v) {
        // Scales by screen density and rounds to whole pixels, so 16 dp at density 2.75 gives 44
        // px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * A strokeColor of 0 means no border, so a fully transparent border cannot be drawn through
     * this helper. When a border is drawn it is always 1 dp wide.
     */
    static GradientDrawable shape(Context c, int fill, float radiusDp, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radiusDp));
        if (strokeColor != 0) d.setStroke(dp(c, 1), strokeColor);
        return d;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Centres children vertically, so an icon and a taller text line up along their midline.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout.LayoutParams wide(Context c, float topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fills the parent's width with a top margin, which is how most helpers space stacked
        // rows.
        p.topMargin = dp(c, topDp);
        return p;
    }

    static LinearLayout.LayoutParams grow() {
        // Zero width plus weight 1 lets the view take whatever width its row has left over.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    static LinearLayout.LayoutParams size(Context c, float w, float h) {
        return new LinearLayout.LayoutParams(dp(c, w), dp(c, h));
    }

    static TextView text(Context c, CharSequence s, float sp, int color, int weight) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(font(c, weight));
        // Keeps the font's extra top and bottom spacing, so text heights include it.
        t.setIncludeFontPadding(true);
        return t;
    }

    /** Tabular numerals so changing numbers don't jitter. */
    static TextView mono(TextView t) {
        // Turns on the OpenType tabular-figures feature so every digit has the same width. Returns
        // the same view so the call can wrap a text call.
        t.setFontFeatureSettings("tnum");
        return t;
    }

    static ImageView icon(Context c, int res, int tint) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(res);
        // SRC_IN recolours every opaque pixel of the drawable with the tint and keeps its shape.
        iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        return iv;
    }

    /** Card: one surface tone, one border. */
    static LinearLayout card(Context c) {
        LinearLayout l = column(c);
        l.setBackground(shape(c, INK2, 18, LINE));
        int pad = dp(c, 16);
        l.setPadding(pad, pad, pad, pad);
        return l;
    }

    /** Press-scale feedback for a tappable surface. */
    static <T extends View> T pressable(T v) {
        v.setClickable(true);
        // Replaces any touch listener the view already had. Down shrinks it to 97.5% in 90 ms; up
        // or cancel restores full size in 140 ms.
        v.setOnTouchListener((view, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN)
                view.animate().scaleX(0.975f).scaleY(0.975f).setDuration(90).start();
            else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
                view.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            // Returning false leaves the event unconsumed, so normal click handling still runs and
            // a click listener added later still fires.
            return false;
        });
        return v;
    }

    static TextView button(Context c, String label, boolean primary) {
        // A primary button has dark text on an accent fill with no border; a secondary one has
        // normal text on a raised fill with a border.
        TextView b = text(c, label, 15, primary ? ACCENT_INK : FG, 600);
        b.setGravity(Gravity.CENTER);
        int vp = dp(c, 12);
        b.setPadding(dp(c, 16), vp, dp(c, 16), vp);
        b.setBackground(shape(c, primary ? ACCENT : INK3, 13, primary ? 0 : LINE));
        return pressable(b);
    }

    /** Busy-state for an async button: block re-entry, dim. */
    static void setBusy(TextView button, boolean busy) {
        // Disabling stops repeat taps while work is running, and the alpha drop shows the state.
        // Calling it with false undoes both.
        button.setEnabled(!busy);
        button.setAlpha(busy ? 0.55f : 1f);
    }

    static EditText input(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setTypeface(font(c, 400));
        e.setTextColor(FG);
        e.setHintTextColor(FG3);
        e.setTextSize(15);
        e.setPadding(dp(c, 14), dp(c, 13), dp(c, 14), dp(c, 13));
        e.setBackground(shape(c, BG, 13, LINE));
        // Each focus change installs a new background: an accent border while focused, the normal
        // line colour otherwise.
        e.setOnFocusChangeListener((v, hasFocus) ->
                v.setBackground(shape(c, BG, 13, hasFocus ? ACCENT : LINE)));
        return e;
    }

    /** Scrollable page root. */
    static ScrollView scroller(Context c, View child) {
        ScrollView s = new ScrollView(c);
        s.setBackgroundColor(BG);
        // Keep content clear of the system bars.
        s.setFitsSystemWindows(true);
        // Stretches a shorter child to the full viewport height, so page backgrounds fill the
        // screen.
        s.setFillViewport(true);
        s.setOverScrollMode(View.OVER_SCROLL_NEVER);
        s.setVerticalScrollBarEnabled(false);
        s.addView(child);
        return s;
    }

    /** Standard page header: back button + bold title, then a content column. */
    static LinearLayout page(Activity a, String title) {
        // Bottom padding is larger than the top so the last item is not tight against the screen
        // edge.
        LinearLayout root = column(a);
        int pad = dp(a, 18);
        root.setPadding(pad, dp(a, 8), pad, dp(a, 28));

        LinearLayout head = row(a);
        ImageView back = icon(a, R.drawable.ic_back, FG);
        int bp = dp(a, 9);
        back.setPadding(bp, bp, bp, bp);
        back.setBackground(shape(a, INK3, 13, LINE));
        back.setContentDescription(T.r("Back"));
        // The back button closes the current activity rather than going to a set screen.
        pressable(back).setOnClickListener(v -> a.finish());
        head.addView(back, size(a, 42, 42));
        TextView t = text(a, title, 22, FG, 700);
        t.setPadding(dp(a, 14), 0, 0, 0);
        head.addView(t);
        root.addView(head, wide(a, 4));

        // Replaces the activity's whole content view; callers add their content to the returned
        // root below the header.
        a.setContentView(scroller(a, root));
        return root;
    }

    /** Skeleton placeholder block with an alpha pulse. */
    static View skeleton(Context c, float heightDp, float topDp) {
        View v = new View(c);
        v.setBackground(shape(c, INK3, 18, 0));
        LinearLayout.LayoutParams p = wide(c, topDp);
        p.height = dp(c, heightDp);
        v.setLayoutParams(p);
        // Fades between 45% and full opacity every 750 ms, reversing each time and repeating until
        // stopped.
        ObjectAnimator anim = ObjectAnimator
                .ofFloat(v, View.ALPHA, 0.45f, 1f).setDuration(750);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.start();
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View x) {}
            @Override
            public void onViewDetachedFromWindow(View x) { anim.cancel(); }
        });
        return v;
    }

    static View errorBox(Context c, String message, Runnable retry) {
        LinearLayout box = card(c);
        box.addView(text(c, message, 15, FG2, 400));
        TextView b = button(c, T.r("Try again"), false);
        // The retry action runs on each tap; the box does not remove itself.
        b.setOnClickListener(v -> retry.run());
        box.addView(b, wide(c, 12));
        return box;
    }

    // ---- Progress bar ------------------------------------------------------

    /** Rounded track with two weighted segments. Call setProgress to update. */
    static LinearLayout progress(Context c) {
        LinearLayout l = row(c);
        l.setBackground(shape(c, INK4, 4, 0));
        // Clips children to the rounded outline so the fill's square end cannot poke past the
        // track's corners.
        l.setClipToOutline(true);
        View fill = new View(c);
        fill.setBackground(shape(c, ACCENT, 4, 0));
        // Starts with weight 0, so the fill is invisible until setProgress is called.
        l.addView(fill, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
        l.addView(new View(c), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return l;
    }

    /**
     * Expects the two children that progress adds, in that order: index 0 is the fill and index 1
     * the remainder. The fraction is clamped to 0..1 (1.4 becomes 1), and the two weights always
     * add up to 1, so 0.3 gives the fill 30% of the width. The colour replaces the fill's
     * background on every call.
     */
    static void setProgress(Context c, LinearLayout bar, float fraction, int color) {
        float f = Math.max(0f, Math.min(1f, fraction));
        View fill = bar.getChildAt(0);
        fill.setBackground(shape(c, color, 4, 0));
        fill.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, f));
        bar.getChildAt(1).setLayoutParams(
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - f));
    }

    // ---- Bottom sheet ------------------------------------------------------

    static Dialog sheet(Activity a, String title, View body) {
        Dialog d = new Dialog(a, R.style.Sheet);
        // Must run before setContentView, since Android rejects window features requested after
        // content is set.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column(a);
        int pad = dp(a, 20);
        root.setPadding(pad, dp(a, 10), pad, dp(a, 24));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(INK2);
        float r = dp(a, 24);
        // Corner pairs run top-left, top-right, bottom-right, bottom-left, so only the top corners
        // are rounded and the bottom meets the screen edge.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        root.setBackground(bg);
        // drag handle
        View h = new View(a);
        h.setBackground(shape(a, LINE, 3, 0));
        LinearLayout.LayoutParams hp = size(a, 38, 4);
        hp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(h, hp);
        root.addView(text(a, title, 19, FG, 700), wide(a, 14));
        root.addView(body, wide(a, 12));

        // The whole sheet scrolls so an oversized body stays reachable.
        ScrollView dialogScroll = new ScrollView(a);
        dialogScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        dialogScroll.addView(root);
        d.setContentView(dialogScroll);

        Window w = d.getWindow();
        // getWindow can return null, so the window is only adjusted when one exists.
        if (w != null) {
            // Bottom-anchored, full width, height wraps the content.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.setWindowAnimations(R.style.SheetAnim);
            // Resizes the window when the keyboard appears, so input fields in the body stay
            // visible.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.setNavigationBarColor(INK2);
        }
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    // ---- Intent helpers ---------------------------------------------------

    static void open(Activity a, Intent intent) {
        // Catching the exception shows a long toast instead of crashing when no installed app
        // handles the intent.
        try {
            a.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(a, T.r("No app can open this link."),
                    Toast.LENGTH_LONG).show();
        }
    }

    static void openLink(Activity a, String url) {
        // The URL is parsed as given and opened with a view intent through open, so the same toast
        // covers links that nothing can open.
        open(a, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    static void confirm(Activity a, String title, String body, String ok,
                        boolean destructive, Runnable onOk) {
        LinearLayout b = column(a);
        b.addView(text(a, body, 15, FG2, 400));
        // A destructive action uses the secondary style with danger-coloured text; otherwise the
        // confirm button uses the primary style.
        TextView yes = button(a, ok, !destructive);
        if (destructive) yes.setTextColor(DANGER);
        b.addView(yes, wide(a, 18));
        TextView no = button(a, T.r("Cancel"), false);
        // Removing the background leaves Cancel as a plain text button.
        no.setBackground(null);
        no.setTextColor(FG2);
        b.addView(no, wide(a, 4));
        Dialog d = sheet(a, title, b);
        // The sheet is dismissed before onOk runs, so the callback runs with the dialog already
        // closing.
        yes.setOnClickListener(v -> { d.dismiss(); onOk.run(); });
        no.setOnClickListener(v -> d.dismiss());
        d.show();
    }

    static View gone(View v, boolean hide) {
        // Shows when hide is false; GONE also frees the view's space in the layout. Returns the
        // view so the call can be chained.
        v.setVisibility(hide ? View.GONE : View.VISIBLE);
        return v;
    }

    // ---- Formatting -------------------------------------------------------

    static String bytes(long total) {
        double v = total;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int i = 0;
        // Divides by 1024 per step and stops at TB, so very large values stay in TB. For example,
        // 1536 becomes 1.5 at index 1.
        while (v >= 1024 && i < units.length - 1) { v /= 1024; i++; }
        // Plain bytes print as a whole number, so 500 gives "500 B".
        if (i == 0) return (long) v + " B";
        // Values under 10 keep two decimals and larger ones one, so 1536 gives "1.50 KB" and 20480
        // gives "20.0 KB". Locale.US keeps a dot as the decimal separator whatever the device
        // locale.
        return String.format(Locale.US, v < 10 ? "%.2f %s" : "%.1f %s", v, units[i]);
    }

    // ---- Flags & money ------------------------------------------------------

    /** BDT amount → "৳1234" (whole numbers bare, fractions to 2dp). */
    static String money(String amount) {
        try {
            double v = Double.parseDouble(amount);
            // "100.0" prints as "৳100", while "12.5" prints as "৳12.50".
            String s = v == Math.rint(v) ? String.valueOf((long) v)
                    : String.format(Locale.US, "%.2f", v);
            return "৳" + s;
        } catch (NumberFormatException e) { return "৳" + amount; }
    }

    /** Server code "US" → 🇺🇸. Empty unless the code is two uppercase letters. */
    static String flag(String code) {
        if (code == null || !code.matches("[A-Z]{2}")) return "";
        // Each letter maps onto the Unicode regional indicator symbols that start at U+1F1E6 for
        // A; "US" gives U+1F1FA and U+1F1F8, which fonts draw as one flag.
        return new String(Character.toChars(0x1F1E6 + code.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + code.charAt(1) - 'A'));
    }

    static String countryName(String code) {
        if (code == null || !code.matches("[A-Z]{2}")) return "";
        // The country name is in Bangla when T.isBangla() returns true and in English otherwise.
        Locale loc = T.isBangla()
                ? new Locale("bn") : Locale.ENGLISH;
        // A locale with an empty language and the given country supplies the localised country
        // name.
        return new Locale("", code).getDisplayCountry(loc);
    }

    /** BN/EN segmented switch (active segment filled). */
    static LinearLayout languageSwitch(Activity a, Runnable onChange) {
        LinearLayout seg = row(a);
        seg.setBackground(shape(a, INK2, 12, LINE));
        int p = dp(a, 3);
        seg.setPadding(p, p, p, p);
        String[][] opts = {{"bn", "বাংলা"}, {"en", "English"}};
        for (String[] o : opts) {
            // Compares each option's code with T.lang(); the matching option gets the brighter
            // text and the filled background.
            boolean on = o[0].equals(T.lang());
            TextView t = text(a, o[1], 13, on ? FG : FG3, 600);
            t.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
            if (on) t.setBackground(shape(a, INK4, 9, 0));
            t.setOnClickListener(v -> {
                // Tapping the option that is already active does nothing; otherwise T.set runs
                // with that option's code before onChange.
                if (o[0].equals(T.lang())) return;
                T.set(a, o[0]);
                onChange.run();
            });
            seg.addView(t);
        }
        return seg;
    }

    /** Flag badge with a globe fallback. */
    static View serverBadge(Context c, String code, boolean active) {
        String emoji = flag(code);
        // An invalid or missing code gives an empty flag string, which selects the icon branch
        // below.
        if (!emoji.isEmpty()) {
            TextView t = new TextView(c);
            t.setText(emoji);
            t.setTextSize(24);
            t.setGravity(Gravity.CENTER);
            t.setBackground(shape(c, INK4, 12, 0));
            return t;
        }
        // The globe fallback uses the accent tint and the dim accent fill when active, and neutral
        // colours otherwise.
        ImageView iv = icon(c, R.drawable.ic_globe, active ? ACCENT : FG2);
        int p = dp(c, 10);
        iv.setPadding(p, p, p, p);
        iv.setBackground(shape(c, active ? ACCENT_DIM : INK4, 12, 0));
        return iv;
    }
}
