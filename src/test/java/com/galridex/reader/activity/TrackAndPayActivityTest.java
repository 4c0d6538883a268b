/*
 * Tests the payment screen for the organisation's "traknpay" gateway, which loads a generated
 * payment form into a WebView. The test reads the form's fields from the loaded HTML, posts the
 * gateway's reply to return_url as the test backend serves it, and runs the returned page's script
 * in the WebView. The backend holds no captured payment for the order, so despite a "Transaction
 * successful" reply the order stays TXN_FAILURE, the buyer owns nothing, and the screen closes
 * with no next screen.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.bought;
import static com.galridex.reader.activity.PaymentTestSupport.fetch;
import static com.galridex.reader.activity.PaymentTestSupport.field;
import static com.galridex.reader.activity.PaymentTestSupport.form;
import static com.galridex.reader.activity.PaymentTestSupport.onStandIn;
import static com.galridex.reader.activity.PaymentTestSupport.order;
import static com.galridex.reader.activity.PaymentTestSupport.orderFromCart;
import static com.galridex.reader.activity.PaymentTestSupport.organisation;
import static com.galridex.reader.activity.PaymentTestSupport.restore;
import static com.galridex.reader.activity.PaymentTestSupport.runScript;
import static com.galridex.reader.activity.PaymentTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackAndPayActivityTest {

    @Test
    public void aDeclinedPaymentReturnsToTheBridgeAndLeavesTheOrderUnpaid() throws Exception {
        backend();
        // The organisation settings pick this gateway and give it an API key.
        organisation("paymentGateway", "traknpay", "traknpayApiKey", "STANDINAPIKEY");
        Intent gateway = orderFromCart("neha.cart@example.com", "cart2468", "pay-course-1");
        TrackAndPayActivity trakNPay = launch(TrackAndPayActivity.class, gateway);
        WebView webView = webView(trakNPay);
        // The form is loaded as data, so it is read from the shadow's last loadData call once
        // there is one.
        waitFor(() -> shadowOf(webView).getLastLoadData() != null);
        String page = shadowOf(webView).getLastLoadData().data;
        assertEquals(gateway.getStringExtra("ORDER_ID"), field(page, "order_id"));
        // The hash depends on the order, so only its length is checked.
        assertEquals(128, field(page, "hash").length());

        // TrakNPay posts the result to return_url; the server has no captured payment.
        String back = fetch("POST", onStandIn(field(page, "return_url")), form("order_id", field(page, "order_id"),
                "transaction_id", "TNP1", "response_code", "0", "response_message", "Transaction successful"));
        // The script the return page sends back is what ends the screen.
        runScript(webView, back);
        assertTrue(trakNPay.isFinishing());
        // No next screen means a declined payment just closes the screen.
        assertNull(nextScreen(trakNPay));
        assertEquals("TXN_FAILURE", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        assertEquals("", bought("user-pay-1"));
    }

    /**
     * Runs after every test, failed or not, so the changed gateway settings do not carry over.
     */
    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
