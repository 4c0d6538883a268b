/*
 * Checks the payment gateway screen. The checkout it starts carries the order's amount and order
 * id. A payment id the server cannot confirm buys nothing, and closing the checkout leaves the
 * order unpaid. A captured payment completes the order, leads to the post-payment screen and shows
 * up in the purchase history. Each test sets the gateway key on the organisation, and the @After
 * method restores it.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.bought;
import static com.galridex.reader.activity.PaymentTestSupport.order;
import static com.galridex.reader.activity.PaymentTestSupport.orderFromCart;
import static com.galridex.reader.activity.PaymentTestSupport.organisation;
import static com.galridex.reader.activity.PaymentTestSupport.restore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Payments;

@RunWith(RobolectricTestRunner.class)
public class RazorPayActivityTest {

    @Test
    public void aCancelledOrUnconfirmedPaymentBuysNothing() throws Exception {
        backend();
        organisation("razorpayKeyId", "rzp_test_standin");
        // orderFromCart returns the intent for this screen, carrying the new order's ORDER_ID.
        Intent gateway = orderFromCart("neha.cart@example.com", "cart2468", "pay-course-1");
        RazorPayActivity razorPay = launch(RazorPayActivity.class, gateway);
        // The screen starts the gateway's checkout activity as soon as it opens.
        Intent checkout = nextScreen(razorPay);
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        JSONObject options = new JSONObject(checkout.getStringExtra("OPTIONS"));
        // "40000" is INR 400.00 in hundredths, 400.00 × 100. It matches the SUB_TOTAL of
        // "INR400.00" in the captured case below.
        assertEquals("40000", options.getString("amount"));
        // The order id travels in the checkout notes, so the payment can be tied back to its
        // order.
        assertEquals(gateway.getStringExtra("ORDER_ID"), options.getJSONObject("notes").getString("orderId"));

        // The checkout reports a payment id the gateway never captured: the server refuses it.
        razorPay.onPaymentSuccess("pay_notcaptured1");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal shows the generic error, and no further screen is started.
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen(razorPay));

        // The buyer closes the checkout.
        razorPay.onPaymentError(0, "Payment cancelled by user");
        // The error callback closes the screen.
        assertTrue(razorPay.isFinishing());
        // The order's RESPCODE stays "123456", and bought returns an empty string, so no course
        // was granted.
        assertEquals("123456", order(gateway.getStringExtra("ORDER_ID")).getString("RESPCODE"));
        assertEquals("", bought("user-pay-1"));
    }

    @Test
    public void aCapturedPaymentIsRecordedAndShownAsPaid() throws Exception {
        backend();
        organisation("razorpayKeyId", "rzp_test_standin");
        Intent gateway = orderFromCart("nisha.razor@example.com", "razor246", "pay-course-1");
        RazorPayActivity razorPay = launch(RazorPayActivity.class, gateway);
        String orderId = gateway.getStringExtra("ORDER_ID");

        // markPaidForTest marks the order as captured in the backend and returns the payment id,
        // which is passed in as if the checkout had reported it.
        razorPay.onPaymentSuccess(Payments.markPaidForTest(orderId));
        waitFor(razorPay::isFinishing);
        Intent result = nextScreen(razorPay);
        assertEquals(PostPaymentActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(orderId, result.getStringExtra("ORDER_ID"));
        assertEquals("INR400.00", result.getStringExtra("SUB_TOTAL"));
        // The server has verified the payment: status TXN_SUCCESS and the course granted.
        assertEquals("TXN_SUCCESS", order(orderId).getString("STATUS"));
        assertEquals("pay-course-1", bought("user-pay-4"));

        // The purchase is in the buyer's history.
        PurchaseHistoryActivity history = launch(PurchaseHistoryActivity.class, new Intent());
        RecyclerView orders = history.findViewById(R.id.recycler_view);
        // Exactly one order appears for this buyer, and it shows the bought course once the list
        // is laid out.
        waitFor(() -> orders.getAdapter().getItemCount() == 1);
        orders.measure(0, 0);
        orders.layout(0, 0, 1080, 1920);
        assertTrue(texts(orders).contains("Financial Accounting Basics"));
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
