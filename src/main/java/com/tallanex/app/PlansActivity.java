/*
 * Shows the paid plans, the free tier and the user's own orders, and opens a payment sheet for a
 * chosen plan. load requests "plans" through Api.async, keeps the returned payment methods and
 * bkash flag in fields, then builds the plan cards followed by the free card. loadOrders runs
 * beside it, again on each resume and after an order is accepted, and rebuilds the order list on
 * its own. paySheet reads the methods and bkash fields from the last successful load. Inside the
 * sheet, one-element arrays hold the applied coupon and the selected method, so the lambdas that
 * read and change them see the same value.
 */
package com.tallanex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlansActivity extends Activity {
    private LinearLayout plansBox, ordersBox;
    private TextView ordersTitle;
    /**
     * Payment methods from the last "plans" response. It starts empty, and a response without the
     * key also resets it to empty rather than null, so paySheet can always call length() on it.
     */
    private JSONArray methods = new JSONArray();
    /**
     * False until a plans response sets it. paySheet reads it to decide on the bKash button, the
     * "or pay manually" divider and whether any payment is possible at all.
     */
    private boolean bkash;

    /** Refresh orders when coming back to this screen (e.g. from bKash payment). */
    @Override protected void onResume() { super.onResume(); if (ordersBox != null) loadOrders(); }

    /**
     * The orders heading starts with true passed to Ui.gone, and loadOrders later switches it by
     * whether any orders came back. ordersBox must be assigned here because onResume skips
     * loadOrders while it is still null.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout c = Ui.page(this, T.r("Plans"));
        plansBox = Ui.column(this);
        c.addView(plansBox, Ui.wide(this, 8));

        ordersTitle = Ui.text(this, T.r("My orders"), 18, Ui.FG, 700);
        Ui.gone(ordersTitle, true);
        c.addView(ordersTitle, Ui.wide(this, 26));
        ordersBox = Ui.column(this);
        c.addView(ordersBox, Ui.wide(this, 2));
        load();
    }

    /**
     * The three skeletons stay until the plans request ends: showPlans clears them on success, and
     * the error branch swaps them for an error box whose retry action is load itself. loadOrders
     * is started outside the callbacks, so orders still load when the plans request fails.
     */
    private void load() {
        plansBox.removeAllViews();
        for (int i = 0; i < 3; i++) plansBox.addView(Ui.skeleton(this, 150, 12));
        Api.async(this, "plans", null, res -> {
            JSONArray m = res.optJSONArray("methods");
            methods = m != null ? m : new JSONArray();
            bkash = res.optBoolean("bkash");
            showPlans(res.optJSONArray("plans"));
            showFree(res.optJSONObject("free"));
        }, e -> {
            plansBox.removeAllViews();
            plansBox.addView(Ui.errorBox(this, e.getMessage(), this::load),
                    Ui.wide(this, 12));
        });
        loadOrders();
    }

    /**
     * Price per day, used both to pick the best plan and for the per-day label. Days below 1 are
     * raised to 1 so nothing divides by zero: price 300 over 30 days gives 10.0, and over 0 days
     * gives 300.0. A missing price counts as 0.
     */
    private static double perDay(JSONObject p) {
        return p.optDouble("price", 0) / Math.max(1, p.optInt("days", 1));
    }

    /**
     * Builds one feature line for a card: a check icon, then the given text with padding on its
     * left.
     */
    private View feature(String text) {
        LinearLayout f = Ui.row(this);
        f.addView(Ui.icon(this, R.drawable.ic_check, Ui.ACCENT),
                Ui.size(this, 16, 16));
        TextView t = Ui.text(this, text, 14, Ui.FG2, 400);
        t.setPadding(Ui.dp(this, 8), 0, 0, 0);
        f.addView(t);
        return f;
    }

    /**
     * Replaces whatever plansBox holds with one card per plan object, or with a single notice card
     * when the array is null or empty. Entries that are not objects are skipped in both loops.
     */
    private void showPlans(JSONArray plans) {
        plansBox.removeAllViews();
        if (plans == null || plans.length() == 0) {
            LinearLayout n = Ui.card(this);
            n.addView(Ui.text(this, T.r("No plans right now"), 16, Ui.FG, 600));
            n.addView(Ui.text(this, T.r("Check back soon."), 14, Ui.FG3, 400));
            plansBox.addView(n, Ui.wide(this, 12));
            return;
        }
        // Best value = lowest price per day
        int best = -1;
        // The badge is only chosen when there are at least two entries, so a lone plan gets none.
        // The comparison is strict, so ties keep the earlier index: per-day costs 10, 8, 8 mark
        // index 1.
        if (plans.length() > 1) {
            for (int i = 0; i < plans.length(); i++) {
                JSONObject p = plans.optJSONObject(i);
                if (p == null) continue;
                // best is only ever set to the index of a non-null entry, so the second perDay
                // call always receives an object.
                if (best < 0 || perDay(p) < perDay(plans.optJSONObject(best))) best = i;
            }
        }
        for (int i = 0; i < plans.length(); i++) {
            JSONObject p = plans.optJSONObject(i);
            if (p == null) continue;
            // When best is still -1 no index matches, and every card is built the plain way.
            boolean isBest = (i == best);
            LinearLayout card = Ui.card(this);
            if (isBest) {
                card.setBackground(Ui.shape(this, Ui.INK2, 18, Ui.ACCENT));
                TextView badge = Ui.text(this, T.r("Best value"), 12,
                        Ui.ACCENT, 600);
                badge.setBackground(Ui.shape(this, Ui.ACCENT_DIM, 7, 0));
                badge.setPadding(Ui.dp(this, 8), Ui.dp(this, 1),
                        Ui.dp(this, 8), Ui.dp(this, 1));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bp.bottomMargin = Ui.dp(this, 6);
                card.addView(badge, bp);
            }
            LinearLayout name = Ui.row(this);
            name.setGravity(Gravity.TOP);
            name.addView(Ui.text(this, p.optString("name"), 18, Ui.FG, 700),
                    Ui.grow());
            LinearLayout priceCol = Ui.column(this);
            priceCol.setGravity(Gravity.END);
            priceCol.addView(Ui.text(this, Ui.money(p.optString("price")),
                    22, Ui.FG, 700));
            // Locale.US keeps the decimal separator a dot, and the value shows one decimal place,
            // so 300 over 30 days prints 10.0.
            priceCol.addView(Ui.text(this, String.format(Locale.US, T.r("৳%.1f / day"), perDay(p)),
                    12, Ui.FG3, 400));
            name.addView(priceCol);
            card.addView(name);

            // Missing keys read as 0, so a plan without data_gb is shown as unlimited data, and
            // missing days or devices show as "0 days" or "0 devices".
            int gb = p.optInt("data_gb"), days = p.optInt("days"), dev = p.optInt("devices");
            card.addView(feature(days + T.r(days == 1 ? " day" : " days")),
                    Ui.wide(this, 8));
            card.addView(feature(gb > 0 ? gb + T.r(" GB data") : T.r("Unlimited data")),
                    Ui.wide(this, 3));
            card.addView(feature(dev + T.r(dev == 1 ? " device" : " devices")),
                    Ui.wide(this, 3));
            card.addView(feature(T.r("All servers")), Ui.wide(this, 3));

            TextView choose = Ui.button(this, T.r("Choose plan"), isBest);
            // Each listener captures the p of its own loop pass, so every button opens the sheet
            // for its own plan.
            choose.setOnClickListener(v -> paySheet(p));
            card.addView(choose, Ui.wide(this, 14));
            plansBox.addView(card, Ui.wide(this, 12));
        }
    }

    /**
     * Added after the paid cards, and only when the response carries a free object. The header
     * shows the current-plan label when current is true and a zero price otherwise; a missing
     * daily_mb reads as 0.
     */
    private void showFree(JSONObject f) {
        if (f == null) return;
        LinearLayout card = Ui.card(this);
        LinearLayout h = Ui.row(this);
        h.addView(Ui.text(this, T.r("Free"), 18, Ui.FG, 700),
                Ui.grow());
        h.addView(Ui.text(this,
                f.optBoolean("current") ? T.r("Current plan") : "৳0", 14, Ui.FG2, 600));
        card.addView(h);
        card.addView(feature(f.optInt("daily_mb") + T.r(" MB a day")), Ui.wide(this, 8));
        card.addView(feature(T.r("All servers")), Ui.wide(this, 3));
        card.addView(feature(T.r("1 device")), Ui.wide(this, 3));
        plansBox.addView(card, Ui.wide(this, 12));
    }

    /**
     * Builds and shows a dialog for paying for one plan. bKash is offered when the flag is set,
     * manual methods when the list is non-empty, and with neither only a toast appears and no
     * dialog is built.
     */
    private void paySheet(JSONObject plan) {
        if (methods.length() == 0 && !bkash) {
            Toast.makeText(this, T.r("No payment method is available. Contact support."), Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout c = Ui.column(this);
        // Starts at the plan's own price; the coupon callbacks below rewrite it with either the
        // discounted price or the plan price.
        TextView priceView = Ui.text(this, Ui.money(plan.optString("price")),
                26, Ui.FG, 700);
        c.addView(priceView);
        c.addView(Ui.text(this, T.r("Buying a different plan replaces the days you have left. The same plan adds to them."),
                13, Ui.FG3, 400), Ui.wide(this, 4));

        // Coupon
        LinearLayout couponRow = Ui.row(this);
        EditText coupon = Ui.input(this, T.r("Coupon code"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        couponRow.addView(coupon, Ui.grow());
        TextView apply = Ui.button(this, T.r("Apply"), false);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.leftMargin = Ui.dp(this, 8);
        couponRow.addView(apply, ap);
        c.addView(couponRow, Ui.wide(this, 8));
        // The code that priced the sheet. Payments send it, not what the field holds now, so the
        // amount shown is the amount asked for.
        final String[] applied = { "" };
        TextView couponErr = Ui.text(this, "", 13, Ui.DANGER, 400);
        Ui.gone(couponErr, true);
        c.addView(couponErr, Ui.wide(this, 4));

        // ── bKash (automatic) ── only shown when enabled
        TextView bkashErr = Ui.text(this, "", 14, Ui.DANGER, 400);
        Ui.gone(bkashErr, true);
        if (bkash) {
            TextView payBtn = Ui.button(this, T.r("Pay with bKash"), true);
            payBtn.setOnClickListener(v -> {
                Ui.setBusy(payBtn, true);
                Ui.gone(bkashErr, true);
                Api.async(this, "pay_bkash", Api.obj("plan_id", plan.optInt("id"),
                                "coupon", applied[0]),
                        r -> {
                            Ui.setBusy(payBtn, false);
                            String u = r.optString("url");
                            if (u.startsWith("https://")) Ui.openLink(this, u);
                        },
                        e -> {
                            Ui.setBusy(payBtn, false);
                            bkashErr.setText(e.getMessage());
                            Ui.gone(bkashErr, false);
                        });
            });
            c.addView(payBtn, Ui.wide(this, 12));
            // bkashErr is placed only inside this block, so it never appears in the sheet when
            // bkash is false.
            c.addView(bkashErr, Ui.wide(this, 4));
        }

        // ── Manual payment block ── hidden when there are no manual methods
        LinearLayout manual = Ui.column(this);
        Ui.gone(manual, methods.length() == 0);
        c.addView(manual, Ui.wide(this, 12));
        // The divider is added only when the bKash button sits above it.
        if (bkash) {
            TextView divider = Ui.text(this, T.r("or pay manually"),
                    13, Ui.FG3, 400);
            divider.setGravity(Gravity.CENTER);
            manual.addView(divider);
        }
        LinearLayout methodRow = Ui.row(this);
        // The method chips sit in one horizontally scrolling row with its scrollbar turned off, so
        // a long list stays on a single line.
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(methodRow);
        manual.addView(hs, Ui.wide(this, 8));

        // Destination box (number + copy + instructions)
        LinearLayout dest = Ui.column(this);
        dest.setBackground(Ui.shape(this, Ui.BG, 14, Ui.LINE));
        int pad = Ui.dp(this, 14);
        dest.setPadding(pad, Ui.dp(this, 11), pad, Ui.dp(this, 11));
        TextView payTo = Ui.text(this,
                T.r("Send ") + Ui.money(plan.optString("price")) + T.r(" to this number"),
                13, Ui.FG3, 400);
        dest.addView(payTo);

        // Apply coupon → re-price
        apply.setOnClickListener(v -> {
            // A blank field does nothing, and any code applied earlier stays in force.
            String code = coupon.getText().toString().trim();
            if (code.isEmpty()) return;
            Api.async(this, "coupon_check", Api.obj("plan_id", plan.optInt("id"),
                    "code", code), r -> {
                // On success this code becomes the applied one, and both the big price and the
                // "Send … to this number" line take the price from the response.
                applied[0] = code;
                String np = Ui.money(r.optString("price"));
                priceView.setText(np);
                payTo.setText(T.r("Send ") + np + T.r(" to this number"));
                Ui.gone(couponErr, true);
            }, e -> {
                // A refused code takes the earlier one off, and the sheet goes back to the plan's price.
                applied[0] = "";
                // Both labels go back to the plan's price, the same text they were built with.
                String np = Ui.money(plan.optString("price"));
                priceView.setText(np);
                payTo.setText(T.r("Send ") + np + T.r(" to this number"));
                couponErr.setText(e.getMessage());
                Ui.gone(couponErr, false);
            });
        });
        LinearLayout acctRow = Ui.row(this);
        TextView account = Ui.mono(Ui.text(this, "", 20, Ui.FG, 700));
        acctRow.addView(account, Ui.grow());
        ImageView copy = Ui.icon(this, R.drawable.ic_copy, Ui.ACCENT);
        int cp = Ui.dp(this, 8);
        copy.setPadding(cp, cp, cp, cp);
        copy.setContentDescription(T.r("Copy number"));
        // Copies whatever the account label holds at the time of the tap, which refresh keeps
        // equal to the selected method's account.
        Ui.pressable(copy).setOnClickListener(v -> {
            ClipboardManager cm = getSystemService(ClipboardManager.class);
            cm.setPrimaryClip(ClipData.newPlainText("number", account.getText()));
            Toast.makeText(this, T.r("Number copied"), Toast.LENGTH_SHORT).show();
        });
        acctRow.addView(copy, Ui.size(this, 38, 38));
        dest.addView(acctRow);
        TextView inst = Ui.text(this, "", 13, Ui.FG2, 400);
        dest.addView(inst);
        manual.addView(dest, Ui.wide(this, 12));

        EditText senderNum = Ui.input(this, T.r("Number you sent from"), InputType.TYPE_CLASS_PHONE);
        manual.addView(senderNum, Ui.wide(this, 12));
        EditText trx = Ui.input(this, T.r("Transaction ID (TrxID)"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        manual.addView(trx, Ui.wide(this, 10));

        TextView err = Ui.text(this, "", 14, Ui.DANGER, 400);
        Ui.gone(err, true);
        manual.addView(err, Ui.wide(this, 8));
        TextView submit = Ui.button(this, T.r("Submit"), true);
        manual.addView(submit, Ui.wide(this, 12));

        // Starts at the first method, or at null when there are none; refresh then returns at once
        // and the account and instructions stay empty.
        final JSONObject[] selected = { methods.optJSONObject(0) };
        Runnable refresh = () -> {
            if (selected[0] == null) return;
            for (int i = 0; i < methodRow.getChildCount(); i++) {
                TextView t = (TextView) methodRow.getChildAt(i);
                // Selection is matched by reference against methods entry i, which holds because
                // chip i is built from methods entry i in the loop below.
                boolean sel = methods.optJSONObject(i) == selected[0];
                t.setBackground(Ui.shape(this, sel ? Ui.ACCENT_DIM : Ui.INK3,
                        11, sel ? Ui.ACCENT : Ui.LINE));
                t.setTextColor(sel ? Ui.ACCENT : Ui.FG2);
            }
            account.setText(selected[0].optString("account"));
            String ins = selected[0].optString("instructions");
            inst.setText(ins);
            // The instructions line is switched by whether the text is empty, so a method without
            // instructions shows only its account.
            Ui.gone(inst, ins.isEmpty());
        };
        for (int i = 0; i < methods.length(); i++) {
            JSONObject m = methods.optJSONObject(i);
            TextView chip = Ui.text(this, m.optString("name"), 14,
                    Ui.FG2, 600);
            chip.setPadding(Ui.dp(this, 14), Ui.dp(this, 6),
                    Ui.dp(this, 14), Ui.dp(this, 6));
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cl.rightMargin = Ui.dp(this, 8);
            chip.setLayoutParams(cl);
            // A tap stores this chip's method as the selection and reruns refresh, which restyles
            // every chip and rewrites the account and instructions.
            chip.setOnClickListener(v -> { selected[0] = m; refresh.run(); });
            methodRow.addView(chip);
        }
        // The first run styles the first chip as selected and fills in its account before the
        // sheet opens.
        refresh.run();

        // The dialog is created before the submit listener so its success callback can dismiss it.
        Dialog d = Ui.sheet(this, plan.optString("name") + T.r(" plan"), c);
        // Both fields are trimmed and must be non-empty; otherwise the message is shown and no
        // request is sent.
        submit.setOnClickListener(v -> {
            String sn = senderNum.getText().toString().trim(), ti = trx.getText().toString().trim();
            if (sn.isEmpty() || ti.isEmpty()) {
                err.setText(T.r("Enter the number and transaction ID."));
                Ui.gone(err, false);
                return;
            }
            Ui.gone(err, true);
            Ui.setBusy(submit, true);
            // Sends the applied coupon and the id of the method selected when the tap happens.
            Api.async(this, "order_create", Api.obj(
                    "plan_id", plan.optInt("id"), "method_id", selected[0].optInt("id"),
                    "sender", sn, "trx_id", ti, "coupon", applied[0]), r -> {
                // On success the sheet closes without clearing the busy state and the order list
                // is fetched again. On failure the button is freed and the server's message is
                // shown so the user can correct and resubmit.
                d.dismiss();
                Toast.makeText(this, T.r("Order sent. Your plan starts once payment is verified."),
                        Toast.LENGTH_LONG).show();
                loadOrders();
            }, e -> {
                Ui.setBusy(submit, false);
                err.setText(e.getMessage());
                Ui.gone(err, false);
            });
        });
        d.show();
    }

    /**
     * The list is cleared only inside the success callback, so a failed request leaves the
     * previous list in place, and the error callback ignores the failure.
     */
    private void loadOrders() {
        Api.async(this, "orders", null, res -> {
            ordersBox.removeAllViews();
            JSONArray orders = res.optJSONArray("orders");
            // A missing or empty array passes true to Ui.gone for the heading and leaves ordersBox
            // empty.
            boolean empty = orders == null || orders.length() == 0;
            Ui.gone(ordersTitle, empty);
            if (empty) return;
            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.optJSONObject(i);
                if (o == null) continue;
                // Any status other than "approved" or "rejected", a missing one included, is
                // labelled Under review with the warning color.
                String st = o.optString("status");
                String label = T.r("approved".equals(st) ? "Approved"
                        : "rejected".equals(st) ? "Rejected" : "Under review");
                int color = "approved".equals(st) ? Ui.ACCENT
                        : "rejected".equals(st) ? Ui.DANGER : Ui.WARN;
                LinearLayout card = Ui.card(this);
                LinearLayout h = Ui.row(this);
                h.addView(Ui.text(this, o.optString("plan_name"), 15,
                        Ui.FG, 600), Ui.grow());
                h.addView(Ui.text(this, label, 13, color, 600));
                card.addView(h);
                // Joins the amount, method name and transaction id with dots, puts the creation
                // time on a second line, and adds the note as a third line only when it is
                // non-empty.
                String detail = Ui.money(o.optString("amount")) + " · "
                        + o.optString("method_name") + " · " + o.optString("trx_id")
                        + "\n" + o.optString("created");
                if (!o.optString("note").isEmpty()) detail += "\n" + o.optString("note");
                card.addView(Ui.text(this, detail, 13, Ui.FG3, 400),
                        Ui.wide(this, 2));
                ordersBox.addView(card, Ui.wide(this, 8));
            }
        }, e -> { });
    }
}
