/*
 * Tests PayuZaActivity with the organisation set to PayU South Africa. The screen loads its page
 * with loadDataWithBaseURL. The test reads the page's PayUReference field and checks that the
 * backend stored the same reference on the order. It then calls the screen's PayUZA JavaScript
 * bridge from a separate thread, as the WebView would. Because the server reports the payment as
 * failed, the screen finishes with no next screen, the order is TXN_FAILURE and the user owns
 * nothing. @After restores the organisation settings.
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
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayuZaActivityTest {

    @Test
    public void theCompletedPageOfAnUnpaidReferenceLeavesTheOrderUnpaid() throws Exception {
        backend();
        organisation("paymentGateway", "payuza");
        Intent gateway = orderFromCart("neha.cart@example.com", "cart2468", "pay-course-1");
        PayuZaActivity payuZa = launch(PayuZaActivity.class, gateway);
        WebView webView = webView(payuZa);
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // field first looks for an input named PayUReference and takes its value, then falls back
        // to an attribute of that name; "&amp;" is turned back into "&".
        String reference = field(shadowOf(webView).getLastLoadDataWithBaseURL().data, "PayUReference");
        assertEquals(reference, order(gateway.getStringExtra("ORDER_ID")).getString("payuReference"));

        // PayU's page calls the bridge when the buyer leaves it, on a thread of the WebView's own, not the main
        // thread; the server says the payment failed.
        PayuZaActivity.JsBridge bridge = (PayuZaActivity.JsBridge) shadowOf(webView).getJavascriptInterface("PayUZA");
        // complete runs off the main thread, so this test covers the screen handing its work
        // across threads.
        Thread page = new Thread(() -> bridge.complete(reference));
        page.start();
        // join returns after at most 20 seconds even if the thread is still running; that alone
        // does not fail the test.
        page.join(20000);
        // The test polls here instead of asserting at once, so a finish that comes after complete
        // has returned still passes.
        waitFor(payuZa::isFinishing);
        assertNull(nextScreen(payuZa));
        assertEquals("TXN_FAILURE", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        assertEquals("", bought("user-pay-1"));
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
