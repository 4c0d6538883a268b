/*
 * Tests the card gateway payment screen with the organisation's paymentGateway set to "stripe",
 * starting from an order placed from the cart. The test leaves the gateway page, then reads the
 * outcome from the backend: the order's STATUS and the courses the buyer owns. Without a captured
 * payment the screen closes with nothing after it; with one, the post-payment screen opens and the
 * course is owned. organisation changes shared backend settings, so restore runs after each test.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.bought;
import static com.galridex.reader.activity.PaymentTestSupport.leaveGatewayPage;
import static com.galridex.reader.activity.PaymentTestSupport.order;
import static com.galridex.reader.activity.PaymentTestSupport.orderFromCart;
import static com.galridex.reader.activity.PaymentTestSupport.organisation;
import static com.galridex.reader.activity.PaymentTestSupport.restore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Payments;

@RunWith(RobolectricTestRunner.class)
public class StripeActivityTest {

    @Test
    public void leavingTheGatewayPageUnpaidClosesTheScreenWithTheOrderUnpaid() throws Exception {
        backend();
        organisation("paymentGateway", "stripe");
        // orderFromCart signs the buyer in, places the order and returns the intent the app starts
        // next; its class shows the gateway setting picked this screen.
        Intent gateway = orderFromCart("neha.cart@example.com", "cart2468", "pay-course-1");
        assertEquals(StripeActivity.class.getName(), gateway.getComponent().getClassName());
        StripeActivity screen = launch(StripeActivity.class, gateway);

        leaveGatewayPage(screen);
        waitFor(screen::isFinishing);
        // No next screen means the unpaid order closes without the post-payment screen.
        assertNull(nextScreen(screen));
        assertEquals("TXN_FAILURE", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        // An empty string means the buyer owns nothing.
        assertEquals("", bought("user-pay-1"));
    }

    @Test
    public void aPaymentTheGatewayCapturedIsRecordedAndShownAsPaid() throws Exception {
        backend();
        organisation("paymentGateway", "stripe");
        Intent gateway = orderFromCart("lata.page@example.com", "page579", "pay-course-1");
        StripeActivity screen = launch(StripeActivity.class, gateway);
        // The order must carry a gatewayReference before the payment is marked captured on the
        // backend.
        waitFor(() -> order(gateway.getStringExtra("ORDER_ID")).has("gatewayReference"));
        Payments.markPaidForTest(gateway.getStringExtra("ORDER_ID"));

        leaveGatewayPage(screen);
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] result = new Intent[1];
        waitFor(() -> (result[0] = nextScreen(screen)) != null);
        assertEquals(PostPaymentActivity.class.getName(), result[0].getComponent().getClassName());
        assertEquals("stripe", result[0].getStringExtra("PAYMENT_GATEWAY"));
        assertEquals("TXN_SUCCESS", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        assertTrue(bought("user-pay-7").contains("pay-course-1"));
    }

    /**
     * Runs after every test, failed or not, so the gateway settings do not carry over into other
     * tests.
     */
    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
