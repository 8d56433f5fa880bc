/*
 * Drives PlansActivity against the test panel. It covers the plan cards and their best-value mark,
 * the error box with retry, and the pay sheet dialog with coupon repricing. It also covers the
 * online checkout link, the manual order form, and the orders list. Replies are registered before
 * start because the screen loads on creation. Tests then wait for text, since the panel answers on
 * another thread. Requests are checked through the asked and sent fields from ScreenTest.
 */
package com.tallanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlansActivityTest extends ScreenTest {
    /**
     * One plan, id 7, costing 300 for 30 days. Online payment is on and there are two manual
     * methods, and the second method's instructions are empty.
     */
    private static final String ONE_PLAN = "{'plans':[{'id':7,'name':'Month','price':300,'days':30}],"
            + "'bkash':true,'methods':[{'id':1,'name':'bKash','account':'01711','instructions':'Send Money'},"
            + "{'id':2,'name':'Nagad','account':'01822','instructions':''}]}";

    /**
     * Set by sheet, so tests can read the Intents this activity starts.
     */
    private PlansActivity plans;

    /** Opens the pay sheet of the one plan. */
    private View sheet() {
        reply("plans", ONE_PLAN);
        plans = start(PlansActivity.class);
        tap(root(plans), "Choose plan");
        // The sheet is a Dialog with its own window, so it is searched from that window's decor
        // view, not the activity's.
        return root(ShadowDialog.getLatestDialog());
    }

    private static View root(Dialog d) {
        return d.getWindow().getDecorView();
    }

    @Test public void plansShowACardEachWithBestValueOnTheLowestPricePerDayAndFreeLast() {
        // Lite costs ৳20 a day, Month and Week ৳10: the earlier of the two is the best value.
        reply("plans", "{'plans':[{'id':1,'name':'Lite','price':100,'days':5},{'id':2,'name':'Month','price':300,'days':30},"
                + "{'id':3,'name':'Week','price':70,'days':7}],'free':{'daily_mb':500}}");
        PlansActivity a = start(PlansActivity.class);
        waitFor(root(a), "Week");
        List<String> t = texts(root(a));
        assertEquals(3, Collections.frequency(t, "Choose plan"));
        assertEquals(1, Collections.frequency(t, "Best value"));
        // The badge is checked by position. It must be the text just before Month, which keeps it
        // off Week.
        assertEquals(t.indexOf("Month") - 1, t.indexOf("Best value"));
        // 100 over 5 days is 20 a day, shown with one decimal.
        assertTrue(t.contains("৳20.0 / day"));
        // The free tier comes after the last plan card.
        assertTrue(t.indexOf("Free") > t.lastIndexOf("Choose plan"));
        assertTrue(t.contains("500 MB a day"));

        // No payment methods and bKash off: nothing to pay with.
        tap(root(a), "Choose plan");
        assertEquals("No payment method is available. Contact support.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void failingPanelShowsTheErrorBoxAndTryAgainLoads() {
        // A 500 carrying an object with no error string makes Api report its generic sentence.
        reply("plans", 500, "{}");
        PlansActivity a = start(PlansActivity.class);
        waitFor(root(a), "Something went wrong.");
        // The new reply is registered before the tap, because Try again loads at once.
        reply("plans", "{'plans':[]}");
        tap(root(a), "Try again");
        // An empty plans list shows the empty-state text instead of the error box.
        waitFor(root(a), "No plans right now");
    }

    @Test public void couponRepricesTheSheetOrShowsItsError() throws Exception {
        View sheet = sheet();
        // The coupon check answers a new price of 250 for the 300 plan.
        reply("coupon_check", "{'price':250}");
        find(sheet, "Coupon code").setText("SAVE50");
        tap(sheet, "Apply");
        waitFor(sheet, "৳250");
        // Both the price line and the transfer line must change to the coupon price.
        waitFor(sheet, "Send ৳250 to this number");
        // The check carries the plan id and the typed code.
        assertEquals(7, sent.get("coupon_check").getInt("plan_id"));
        assertEquals("SAVE50", sent.get("coupon_check").getString("code"));

        // Payment carries the code that priced the sheet, not what the field holds now.
        find(sheet, "Coupon code").setText("");
        tap(sheet, "Pay with bKash");
        // Waits for the request to reach the panel before reading its body.
        waitUntil(() -> asked.contains("pay_bkash"));
        assertEquals("SAVE50", sent.get("pay_bkash").getString("coupon"));

        // A refused code goes back to the plan's price, and the order carries no coupon.
        reply("coupon_check", 400, "{'error':'This coupon has expired.'}");
        find(sheet, "Coupon code").setText("OLD");
        tap(sheet, "Apply");
        waitFor(sheet, "This coupon has expired.");
        waitFor(sheet, "Send ৳300 to this number");
        find(sheet, "Number you sent from").setText("01700000000");
        find(sheet, "Transaction ID (TrxID)").setText("TRX42");
        tap(sheet, "Submit");
        waitUntil(() -> asked.contains("order_create"));
        // The key is present with an empty value. getString would throw on a missing key.
        assertEquals("", sent.get("order_create").getString("coupon"));
    }

    @Test public void bkashOpensOnlyASecureCheckout() {
        View sheet = sheet();
        // The pay action answers with an https checkout address.
        reply("pay_bkash", "{'url':'https://pay.test/checkout/7'}");
        TextView pay = find(sheet, "Pay with bKash");
        tap(sheet, "Pay with bKash");
        // The tap is followed by a wait for the button to be enabled, taken as the sign that the
        // reply was handled.
        waitUntil(pay::isEnabled);
        Intent open = shadowOf(plans).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://pay.test/checkout/7", open.getDataString());

        // A plain http address must start nothing. getNextStartedActivity is null here because the
        // earlier Intent was already taken off the queue.
        reply("pay_bkash", "{'url':'http://pay.test/checkout/7'}");
        tap(sheet, "Pay with bKash");
        waitUntil(pay::isEnabled);
        assertNull(shadowOf(plans).getNextStartedActivity());
    }

    @Test public void manualPaymentSendsTheOrderAndReloadsMyOrders() throws Exception {
        View sheet = sheet();
        // The first method is selected by default, showing its account number and instructions.
        waitFor(sheet, "01711");
        waitFor(sheet, "Send Money");
        tap(sheet, "Nagad");
        waitFor(sheet, "01822");
        // The second method's instructions are empty, so no instruction text is shown at all.
        assertNull(find(sheet, "Send Money"));

        // Submitting with empty fields shows a message and sends no order.
        tap(sheet, "Submit");
        waitFor(sheet, "Enter the number and transaction ID.");
        assertFalse(asked.contains("order_create"));

        reply("order_create", "{'ok':true}");
        find(sheet, "Number you sent from").setText("01700000000");
        find(sheet, "Transaction ID (TrxID)").setText("TRX42");
        // Counted before submit, so the later wait shows the orders list was fetched again after
        // the first load.
        int orders = Collections.frequency(asked, "orders");
        tap(sheet, "Submit");
        // The sheet closes once the order is accepted.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        JSONObject o = sent.get("order_create");
        assertEquals(7, o.getInt("plan_id"));
        // Method 2 is the one picked by the earlier tap, not the default.
        assertEquals(2, o.getInt("method_id"));
        assertEquals("01700000000", o.getString("sender"));
        assertEquals("TRX42", o.getString("trx_id"));
        // No coupon was applied on this sheet, so the order carries an empty one.
        assertEquals("", o.getString("coupon"));
        waitUntil(() -> Collections.frequency(asked, "orders") > orders);
    }

    @Test public void myOrdersShowEachStatusAndTheNoteOnlyWhenThereIsOne() {
        // Three statuses map to display words, and only the rejected order has a note.
        reply("orders", "{'orders':[{'plan_name':'Month','status':'approved','amount':300,'method_name':'bKash','trx_id':'A1','created':'2026-12-01'},"
                + "{'plan_name':'Week','status':'rejected','amount':70,'method_name':'Nagad','trx_id':'B2','created':'2026-12-02','note':'Wrong TrxID'},"
                + "{'plan_name':'Day','status':'pending','amount':10.5,'method_name':'Nagad','trx_id':'C3','created':'2026-12-03'}]}");
        PlansActivity a = start(PlansActivity.class);
        waitFor(root(a), "My orders");
        List<String> t = texts(root(a));
        // Each status label sits right after its plan name.
        assertEquals(t.indexOf("Month") + 1, t.indexOf("Approved"));
        assertEquals(t.indexOf("Week") + 1, t.indexOf("Rejected"));
        assertEquals(t.indexOf("Day") + 1, t.indexOf("Under review"));
        assertTrue(t.contains("৳300 · bKash · A1\n2026-12-01"));
        assertTrue(t.contains("৳70 · Nagad · B2\n2026-12-02\nWrong TrxID"));
        // Whole amounts print with no decimals and fractional ones with two, so 10.5 shows as
        // 10.50.
        assertTrue(t.contains("৳10.50 · Nagad · C3\n2026-12-03"));
    }
}
