/*
 * Drives the checkout screen under Robolectric against the test backend. Each test reaches
 * BillingDetailsActivity, either directly or through a store page and the shopping cart, confirms
 * the details step and presses Pay. It then checks the intent started for the gateway and the
 * order the backend recorded under that intent's ORDER_ID. The tests cover promo codes, credits, a
 * course already bought, cart checkouts of an e-book and of videos, and a subscription with a
 * setup fee. Two of them go on to finish payment in RazorPayActivity. Organisation settings
 * changed with organisation(...) are put back after each test by restore().
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.billing;
import static com.galridex.reader.activity.PaymentTestSupport.confirmDetails;
import static com.galridex.reader.activity.PaymentTestSupport.order;
import static com.galridex.reader.activity.PaymentTestSupport.organisation;
import static com.galridex.reader.activity.PaymentTestSupport.restore;
import static com.galridex.reader.activity.PaymentTestSupport.pay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.utility.BookPurchaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Payments;

@RunWith(RobolectricTestRunner.class)
public class BillingDetailsActivityTest {

    @Test
    public void detailsAreCheckedThenAPromoCodeIsAppliedAndTheOrderGoesToTheGateway() throws Exception {
        // Starts the backend before anything signs in; the organisation flag set next turns on the
        // promo code step that this test checks.
        backend();
        organisation("promoCodeSupport", true);
        BillingDetailsActivity billing = billing("neha.cart@example.com", "cart2468", "pay-course-2");
        // The screen loads its data in the background, so fields are touched only after the
        // progress view stops showing; otherwise the typed text could be overwritten.
        waitFor(() -> billing.findViewById(R.id.billing_progress).getVisibility() != View.VISIBLE);
        ViewFlipper steps = billing.findViewById(R.id.view_flipper);

        // An empty name, then a missing state, keep the details step.
        ((EditText) billing.findViewById(R.id.first_name)).setText("");
        billing.findViewById(R.id.next_button).performClick();
        // With a blank first name, Next leaves the flipper on child 0, the details step.
        assertEquals(0, steps.getDisplayedChild());
        ((EditText) billing.findViewById(R.id.first_name)).setText("Neha Shah");
        billing.findViewById(R.id.next_button).performClick();
        // With the name filled but no state picked, the screen shows an alert instead of moving
        // on, so the flipper stays on the details step.
        assertEquals("Please select a state.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, steps.getDisplayedChild());
        confirmDetails(billing);
        assertEquals(1, steps.getDisplayedChild());

        // The codes that apply to 999 are offered; an unknown code is refused with the server's reason.
        assertEquals(View.VISIBLE, billing.findViewById(R.id.promocode_layout).getVisibility());
        // Two promo codes apply to this 999 course, and the list's adapter holds exactly those
        // two.
        assertEquals(2, ((RecyclerView) billing.findViewById(R.id.promo_codes_recycler_view)).getAdapter().getItemCount());
        ((EditText) billing.findViewById(R.id.discount_coupon_editText)).setText("NOPE");
        billing.findViewById(R.id.apply_discount_coupon_button).performClick();
        // Applying a code is checked with the server asynchronously, so the test waits for the
        // refusal toast instead of asserting right away.
        waitFor(() -> "Invalid promo code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ((EditText) billing.findViewById(R.id.discount_coupon_editText)).setText("SAVE 50");
        billing.findViewById(R.id.apply_discount_coupon_button).performClick();
        waitFor(() -> billing.findViewById(R.id.offer_amount_layout).getVisibility() == View.VISIBLE);
        // The offer and the total payable both read 499.50, down from 999 once the code is
        // accepted.
        assertEquals("INR499.50", text(billing, R.id.offer_amount_text));
        assertEquals("INR499.50", text(billing, R.id.total_payable_amount_text));

        Intent gateway = pay(billing);
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        // The discounted total reaches the gateway as a double, 499.5, compared within 0.001.
        assertEquals(499.5, gateway.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
        assertEquals("SAVE50", gateway.getStringExtra("PROMO_CODE"));
        JSONObject order = order(gateway.getStringExtra("ORDER_ID"));
        assertEquals("123456", order.getString("RESPCODE"));
        assertEquals("promo-1", order.getString("promocodeId"));
        // The order keeps the undiscounted 999 as totalWOPromo beside the id of the promo code
        // applied.
        assertEquals("999.0", order.getString("totalWOPromo"));
        // The place of supply is the state chosen when confirmDetails filled the details step.
        assertEquals("Andhra Pradesh", order.getString("placeOfSupply"));

        // Back from the gateway unpaid, a second Pay is a new order with the same promo code.
        Intent again = pay(billing);
        // Paying again creates a fresh order id rather than reusing the first, and the accepted
        // code carries over to it.
        assertNotEquals(gateway.getStringExtra("ORDER_ID"), again.getStringExtra("ORDER_ID"));
        assertEquals("SAVE50", order(again.getStringExtra("ORDER_ID")).getString("promocode"));
    }

    @Test
    public void creditsComeOffThePayableAndAnOrderOfABoughtCourseIsRefused() throws Exception {
        backend();
        BillingDetailsActivity billing = billing("kabir.wallet@example.com", "wallet135", "pay-course-2");
        confirmDetails(billing);
        // Credits are shown only after the details are confirmed and the wallet is loaded, so the
        // test waits for their container.
        waitFor(() -> billing.findViewById(R.id.credits_container).getVisibility() == View.VISIBLE);
        CheckBox credits = billing.findViewById(R.id.credits_checkbox);
        assertTrue(credits.isChecked());
        assertEquals("200 credits applicable", text(billing, R.id.credits_label));
        // The credits box starts checked, so 200 credits already come off: 999 - 200 = 799.
        assertEquals("INR799.00", text(billing, R.id.total_payable_amount_text));
        credits.performClick();
        // Unchecking the box restores the full 999.
        assertEquals("INR999.00", text(billing, R.id.total_payable_amount_text));

        billing.findViewById(R.id.payment_button).performClick();
        // Paying for a course this user already owns makes the server refuse the order and the
        // screen close itself.
        waitFor(billing::isFinishing);
        assertEquals("You have already bought Spoken English Course", ShadowToast.getTextOfLatestToast());
        // No gateway screen is started after the refusal.
        assertNull(nextScreen(billing));
    }

    @Test
    public void anEBookFromItsStorePageChecksOutAndGoesToTheGatewayUnpaid() throws Exception {
        backend();
        // The screen that sign-in starts is consumed here so that later nextScreen calls see only
        // screens started afterwards.
        nextScreen(signIn("lata.page@example.com", "page579"));
        StoreBookDetailActivity page = launch(StoreBookDetailActivity.class, new Intent().putExtra("BOOK_WEB_URL", "calculus-made-simple"));
        // The buy button reads BUY only once the book's details have loaded, so the click waits
        // for that.
        waitFor(() -> ((TextView) page.findViewById(R.id.bs_book_buy)).getText().toString().startsWith("BUY"));
        page.findViewById(R.id.bs_book_buy).performClick();
        waitFor(() -> ShoppingCartDialogFragment.getInstance().getDialog() != null);
        ShoppingCartDialogFragment.getInstance().getDialog().findViewById(R.id.btn_checkout).performClick();
        // Checkout from the cart dialog starts the billing screen from the store page, which is
        // launched here with that page's intent.
        BillingDetailsActivity billing = launch(BillingDetailsActivity.class, nextScreen(page));

        confirmDetails(billing);
        Intent gateway = pay(billing);
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        JSONObject order = order(gateway.getStringExtra("ORDER_ID"));
        assertEquals("123456", order.getString("RESPCODE"));
        // The order's first item is the book bought from its store page.
        assertEquals("b-201", order.getJSONArray("items").getJSONObject(0).getString("id"));
    }

    @Test
    public void storeVideosFromTheirPagesCheckOutUnpaidAndArePaidByTheGatewaysCapture() throws Exception {
        backend();
        // Sets a Razorpay key on the organisation for this test; restore() puts the setting back
        // afterwards.
        organisation("razorpayKeyId", "rzp_test_standin");
        nextScreen(signIn("lata.page@example.com", "page579"));
        // The same cart dialog instance is used across both video pages, so it collects items from
        // each page.
        ShoppingCartDialogFragment cart = ShoppingCartDialogFragment.getInstance();
        StoreVideoDetailActivity page = null;
        for (String video : new String[]{"newtons-laws-explained", "cell-structure"}) {
            // From the second video on, the cart from the previous page is still shown; Continue
            // shopping closes it so the next page's buy button can open it again.
            if (cart.isAdded()) {
                cart.getDialog().findViewById(R.id.btn_continue_shopping).performClick();
                waitFor(() -> !cart.isAdded());
            }
            // page keeps the last video page launched, because its cart dialog starts the billing
            // screen read below.
            StoreVideoDetailActivity shown = page = launch(StoreVideoDetailActivity.class, new Intent().putExtra("VIDEO_WEB_URL", video));
            waitFor(() -> ((TextView) shown.findViewById(R.id.video_buy_btn)).getText().toString().startsWith("BUY"));
            shown.findViewById(R.id.video_buy_btn).performClick();
            waitFor(() -> cart.getDialog() != null && cart.getDialog().isShowing());
        }
        cart.getDialog().findViewById(R.id.btn_checkout).performClick();
        BillingDetailsActivity billing = launch(BillingDetailsActivity.class, nextScreen(page));

        confirmDetails(billing);
        Intent gateway = pay(billing);
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        String orderId = gateway.getStringExtra("ORDER_ID");
        JSONArray items = order(orderId).getJSONArray("items");
        assertEquals("Newton's Laws Explained", items.getJSONObject(0).getString("title"));
        assertEquals("v-503", items.getJSONObject(1).getString("id"));
        // The order's amount is the sum of the two videos' prices, 248.
        assertEquals(248.0, order(orderId).getDouble("TXNAMOUNT"), 0.001);
        // Nothing is bought yet, because the order only goes to the gateway unpaid.
        assertEquals("", PaymentTestSupport.bought("user-pay-7"));

        RazorPayActivity razorPay = launch(RazorPayActivity.class, gateway);
        // Payments.markPaidForTest marks the order paid, and its result is handed to
        // onPaymentSuccess as the gateway's success callback would be.
        razorPay.onPaymentSuccess(Payments.markPaidForTest(orderId));
        waitFor(razorPay::isFinishing);
        assertEquals(PostPaymentActivity.class.getName(), nextScreen(razorPay).getComponent().getClassName());
        // After capture, both videos are recorded as bought, in the order they were added to the
        // cart.
        assertEquals("v-501 v-503", PaymentTestSupport.bought("user-pay-7"));
    }

    @Test
    public void aSubscriptionChecksOutItsPlanWithTheSetupFeeAndStartsItWhenPaid() throws Exception {
        backend();
        organisation("razorpayKeyId", "rzp_test_standin");
        LoginScreenActivity login = signIn("devika.plan@example.com", "plan468");
        nextScreen(login);
        // The subscription course is handed to the billing checkout directly, and the billing
        // screen it starts is launched next.
        BookPurchaseHelper.startBillingCheckout(login, PaymentTestSupport.course(login, "pay-course-3"));
        BillingDetailsActivity billing = launch(BillingDetailsActivity.class, nextScreen(login));
        assertEquals("INR499.00", text(billing, R.id.total_amount_text));
        assertEquals("INR99.00", text(billing, R.id.offer_amount_text));
        // The plan price plus the setup fee shown as the offer amount: 499 + 99 = 598.
        assertEquals("INR598.00", text(billing, R.id.total_payable_amount_text));
        // Subscriptions show no promo code step.
        assertFalse(billing.findViewById(R.id.promocode_layout).getVisibility() == View.VISIBLE);

        confirmDetails(billing);
        Intent gateway = pay(billing);
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        // The ALLOW_SUB extra tells RazorPayActivity this is a subscription checkout.
        assertTrue(gateway.hasExtra("ALLOW_SUB"));
        JSONObject order = order(gateway.getStringExtra("ORDER_ID"));
        assertTrue(order.getBoolean("subscription"));
        assertEquals(598.0, order.getDouble("TXNAMOUNT"), 0.001);
        // The order's first item is described by the plan's mode and billing period.
        assertEquals("Online | Monthly", order.getJSONArray("items").getJSONObject(0).getString("description"));

        // Razorpay gets the plan's subscription from the server, then the paid checkout starts it.
        RazorPayActivity razorPay = launch(RazorPayActivity.class, gateway);
        String orderId = gateway.getStringExtra("ORDER_ID");
        Intent[] checkout = new Intent[1];
        // The lambda must capture an effectively final variable, so the started checkout intent is
        // kept in a one-element array.
        waitFor(() -> (checkout[0] = nextScreen(razorPay)) != null);
        // The checkout options passed to Razorpay carry the subscription id that the server stored
        // on the order.
        assertEquals(order.getString("subscriptionId"), new JSONObject(checkout[0].getStringExtra("OPTIONS")).getString("subscription_id"));
        razorPay.onPaymentSuccess(Payments.markPaidForTest(orderId));
        waitFor(razorPay::isFinishing);
        assertEquals(PostPaymentActivity.class.getName(), nextScreen(razorPay).getComponent().getClassName());
        JSONArray subscriptions = Backend.get().data().getJSONArray("courseSubscriptions");
        // Takes the last entry of courseSubscriptions, on the assumption that the subscription
        // started by this payment is appended at the end.
        JSONObject started = subscriptions.getJSONObject(subscriptions.length() - 1);
        assertEquals("user-pay-6", started.getString("userId"));
        // Once paid, the subscription is Running and linked to the Razorpay subscription of the
        // order.
        assertEquals("Running", started.getString("status"));
        assertEquals(order.getString("subscriptionId"), started.getString("razorpaySubscriptionId"));
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }

    private static String text(BillingDetailsActivity billing, int id) {
        // Reads a TextView's current text as a plain String for exact comparison with the
        // formatted amounts.
        return ((TextView) billing.findViewById(id)).getText().toString();
    }
}
