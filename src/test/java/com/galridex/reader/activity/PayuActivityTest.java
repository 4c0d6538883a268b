/*
 * Tests PayuActivity with the organisation set to PayUMoney and a key. Once the app's server has
 * returned the hash, the screen loads an HTML payment form into its WebView with loadData. The
 * tests read that form's fields and post the buyer's return to the surl on the test server. They
 * then run the reply's script, which calls a method on the JavaScript interface the screen
 * registered. Without a captured payment the bridge closes the screen and the order fails; with
 * markPaidForTest the result screen opens and the course is owned.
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Payments;

@RunWith(RobolectricTestRunner.class)
public class PayuActivityTest {

    @Before
    public void payu() throws Exception {
        backend();
        organisation("paymentGateway", "payumoney", "payumoneyKey", "STANDINKEY");
    }

    @Test
    public void payUsReturnWithoutACapturedPaymentTellsTheBridgeFailure() throws Exception {
        Intent gateway = orderFromCart("neha.cart@example.com", "cart2468", "pay-course-1");
        PayuActivity payu = launch(PayuActivity.class, gateway);
        String page = paymentForm(payu);
        // The form's txnid is the order id the billing screen passed in the gateway intent.
        assertEquals(gateway.getStringExtra("ORDER_ID"), field(page, "txnid"));
        // Only the hash's length is checked, not its value.
        assertEquals(128, field(page, "hash").length());

        // PayU sends the buyer back to surl claiming success; the server finds no captured payment.
        String back = fetch("POST", onStandIn(field(page, "surl")), form("txnid", field(page, "txnid"), "status", "success", "mihpayid", "1"));
        // runScript finds the first "<script>Name.method();</script>" in the reply and calls that
        // no-argument method by reflection on the interface registered under Name; a reply with no
        // such call throws AssertionError.
        runScript(webView(payu), back);
        // Checked at once, without waitFor, so the bridge call has to finish the screen before
        // runScript returns.
        assertTrue(payu.isFinishing());
        assertNull(nextScreen(payu));
        assertEquals("TXN_FAILURE", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        assertEquals("", bought("user-pay-1"));
    }

    @Test
    public void aCapturedPaymentIsRecordedAndTheBridgeOpensTheResult() throws Exception {
        Intent gateway = orderFromCart("omar.bridge@example.com", "bridge680", "pay-course-2");
        PayuActivity payu = launch(PayuActivity.class, gateway);
        String page = paymentForm(payu);
        // The payment is marked captured before the return post, so the server accepts the success
        // claim this time.
        Payments.markPaidForTest(field(page, "txnid"));

        String back = fetch("POST", onStandIn(field(page, "surl")), form("txnid", field(page, "txnid"), "status", "success", "mihpayid", "403993715"));
        // The bridge method named in this reply leads to the result screen, not to a plain finish.
        runScript(webView(payu), back);
        assertEquals(PostPaymentActivity.class.getName(), nextScreen(payu).getComponent().getClassName());
        // The replace makes the check hold whether or not the user already owns pay-course-1:
        // "pay-course-1 pay-course-2" becomes " pay-course-2", then "pay-course-2" after trim.
        assertEquals("pay-course-2", bought("user-pay-8").replace("pay-course-1", "").trim());
    }

    /** The form the screen posts to PayU, once the server has given its hash. */
    private static String paymentForm(PayuActivity payu) throws Exception {
        WebView webView = webView(payu);
        // getLastLoadData stays null until the screen has called loadData, so the test polls until
        // the form arrives.
        waitFor(() -> shadowOf(webView).getLastLoadData() != null);
        return shadowOf(webView).getLastLoadData().data;
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
