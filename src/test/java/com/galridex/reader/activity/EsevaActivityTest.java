/*
 * Robolectric tests for the eSewa payment screen. organisation switches the backend's gateway to
 * eSewa, and orderFromCart signs a buyer in, creates an order and returns the gateway intent. The
 * screen loads a payment form into its WebView, from which field reads the order id, amount and
 * return URL. Each test mimics eSewa's redirect by handing the success URL to the WebViewClient,
 * then checks the order status and the user's purchases. restore runs after each test to undo the
 * organisation change.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.bought;
import static com.galridex.reader.activity.PaymentTestSupport.field;
import static com.galridex.reader.activity.PaymentTestSupport.order;
import static com.galridex.reader.activity.PaymentTestSupport.orderFromCart;
import static com.galridex.reader.activity.PaymentTestSupport.organisation;
import static com.galridex.reader.activity.PaymentTestSupport.restore;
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

import backend.Payments;

@RunWith(RobolectricTestRunner.class)
public class EsevaActivityTest {

    /**
     * The buyer comes back on the success URL, but the server has no record of payment, so the
     * screen must treat the order as failed.
     */
    @Test
    public void theReturnFromESewaIsCheckedAndAnUnconfirmedPaymentClosesTheScreen() throws Exception {
        backend();
        organisation("paymentGateway", "esewa", "esewaMerchantCode", "STANDIN_ESEWA");
        Intent gateway = orderFromCart("neha.cart@example.com", "cart2468", "pay-course-1");
        EsevaActivity esewa = launch(EsevaActivity.class, gateway);
        WebView webView = webView(esewa);
        // The last loaded data is the HTML form meant for eSewa, and field reads one of its named
        // inputs.
        String form = shadowOf(webView).getLastLoadData().data;
        assertEquals(gateway.getStringExtra("ORDER_ID"), field(form, "pid"));
        // The amount is sent with two decimal places.
        assertEquals("400.00", field(form, "amt"));

        // eSewa sends the buyer back to su; the screen catches it and asks that URL whether the order is paid.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                field(form, "su") + "?oid=" + field(form, "pid") + "&amt=" + field(form, "amt") + "&refId=000AE01");
        // The redirect is built from the form's own su, pid and amt values plus a refId, the shape
        // eSewa returns. The screen checks the order with the server and finishes.
        waitFor(esewa::isFinishing);
        // A failed check opens no further screen.
        assertNull(nextScreen(esewa));
        assertEquals("TXN_FAILURE", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        // bought returns "" for a user who owns nothing.
        assertEquals("", bought("user-pay-1"));
    }

    @Test
    public void aPaymentESewaCapturedIsRecordedAndShownAsPaid() throws Exception {
        backend();
        organisation("paymentGateway", "esewa", "esewaMerchantCode", "STANDIN_ESEWA");
        Intent gateway = orderFromCart("lata.page@example.com", "page579", "pay-course-1");
        EsevaActivity esewa = launch(EsevaActivity.class, gateway);
        WebView webView = webView(esewa);
        String form = shadowOf(webView).getLastLoadData().data;
        // The order is marked paid on the server before the redirect, so the screen's check
        // succeeds.
        Payments.markPaidForTest(gateway.getStringExtra("ORDER_ID"));

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                field(form, "su") + "?oid=" + field(form, "pid") + "&amt=" + field(form, "amt") + "&refId=000AE02");
        waitFor(esewa::isFinishing);
        // A confirmed payment leads to the post-payment screen.
        assertEquals(PostPaymentActivity.class.getName(), nextScreen(esewa).getComponent().getClassName());
        assertEquals("TXN_SUCCESS", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        assertTrue(bought("user-pay-7").contains("pay-course-1"));
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
