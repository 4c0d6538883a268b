/*
 * Runs one CCAvenue checkout that ends unpaid. A cart order is placed with the organisation's
 * gateway set to ccavenue, and CcAvenueActivity is launched with the resulting gateway intent. The
 * test reads the URL its web view loaded, fetches that checkout page from the backend and runs the
 * page's form submission in the web view. It then checks that the screen closed without starting
 * another, that the order is marked failed and that nothing was bought. The gateway setting is
 * restored after the test.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.activity.PaymentTestSupport.bought;
import static com.galridex.reader.activity.PaymentTestSupport.fetch;
import static com.galridex.reader.activity.PaymentTestSupport.form;
import static com.galridex.reader.activity.PaymentTestSupport.onStandIn;
import static com.galridex.reader.activity.PaymentTestSupport.order;
import static com.galridex.reader.activity.PaymentTestSupport.orderFromCart;
import static com.galridex.reader.activity.PaymentTestSupport.organisation;
import static com.galridex.reader.activity.PaymentTestSupport.restore;
import static com.galridex.reader.activity.PaymentTestSupport.runScript;
import static com.galridex.reader.activity.PaymentTestSupport.submitForm;
import static com.galridex.reader.activity.PaymentTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CcAvenueActivityTest {

    @Test
    public void theServersCheckoutPageReturnsUnpaidAndTheBridgeClosesTheScreen() throws Exception {
        backend();
        organisation("paymentGateway", "ccavenue");
        Intent gateway = orderFromCart("neha.cart@example.com", "cart2468", "pay-course-1");
        CcAvenueActivity ccAvenue = launch(CcAvenueActivity.class, gateway);

        // The screen opens the server's checkout page of the order; the buyer leaves CCAvenue without paying.
        String url = shadowOf(webView(ccAvenue)).getLastLoadedUrl();
        // Passing the URL as the assertion message shows the actual URL if it does not point at
        // the server's checkout endpoint.
        assertTrue(url, url.startsWith("https://reader.example/readerapi/mobile/ccavenue/checkout?"));
        // Fetches the same checkout page from the test backend so that its form can be submitted
        // as the buyer leaving without paying.
        String checkout = fetch("GET", onStandIn(url), form());
        // Submitting the form in the web view sends the unpaid result back, and the page's bridge
        // then closes the screen.
        runScript(webView(ccAvenue), submitForm(checkout));

        assertTrue(ccAvenue.isFinishing());
        // An unpaid return starts no further screen, such as the post-payment one.
        assertNull(nextScreen(ccAvenue));
        assertEquals("TXN_FAILURE", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        // The order is TXN_FAILURE and the user owns nothing, so the failed payment granted no
        // purchase.
        assertEquals("", bought("user-pay-1"));
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
