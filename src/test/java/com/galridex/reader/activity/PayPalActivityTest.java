/*
 * Drives the PayPal checkout screen with the organisation's payment gateway set to paypal. Each
 * test orders a course from the cart, reads the HTML the activity loads into its WebView, and
 * replays the requests that page's script would make. The first URL the script posts to creates a
 * payment and the second executes it, both with the session values embedded in the page. The test
 * then calls success() on the page's JavaScript bridge. PostPaymentActivity starts and the
 * purchase is recorded only in the test whose payment was approved. The @Before and @After hooks
 * set and restore the gateway.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.bought;
import static com.galridex.reader.activity.PaymentTestSupport.fetch;
import static com.galridex.reader.activity.PaymentTestSupport.form;
import static com.galridex.reader.activity.PaymentTestSupport.onStandIn;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Payments;

@RunWith(RobolectricTestRunner.class)
public class PayPalActivityTest {

    @Before
    public void paypal() throws Exception {
        backend();
        organisation("paymentGateway", "paypal");
    }

    @Test
    public void aPaymentThePayerNeverApprovedIsNotConfirmed() throws Exception {
        Intent gateway = orderFromCart("neha.cart@example.com", "cart2468", "pay-course-1");
        PayPalActivity payPal = launch(PayPalActivity.class, gateway);
        String page = shadowOf(webView(payPal)).getLastLoadDataWithBaseURL().data;

        // The button's script creates the payment; executing it fails, as the payer never approved it.
        String paymentId = new JSONObject(fetch("POST", onStandIn(url(page, 0)), session(page))).getString("id");
        JSONObject executed = new JSONObject(fetch("POST", onStandIn(url(page, 1)), session(page, "paymentId", paymentId, "payerId", "P1")));
        assertEquals("The payment was not approved by the payer", executed.getString("message"));

        // Even if the page said it was paid, the server's confirmation refuses the order.
        bridge(payPal).success();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(nextScreen(payPal));
        assertEquals("123456", order(gateway.getStringExtra("ORDER_ID")).getString("RESPCODE"));
        assertEquals("", bought("user-pay-1"));
    }

    @Test
    public void anApprovedPaymentIsExecutedAndConfirmed() throws Exception {
        Intent gateway = orderFromCart("lata.page@example.com", "page579", "pay-course-2");
        PayPalActivity payPal = launch(PayPalActivity.class, gateway);
        String page = shadowOf(webView(payPal)).getLastLoadDataWithBaseURL().data;

        String paymentId = new JSONObject(fetch("POST", onStandIn(url(page, 0)), session(page))).getString("id");
        // Marking the order paid on the test backend before execution is what makes execution
        // return approved in this test.
        Payments.markPaidForTest(gateway.getStringExtra("ORDER_ID"));
        JSONObject executed = new JSONObject(fetch("POST", onStandIn(url(page, 1)), session(page, "paymentId", paymentId, "payerId", "P1")));
        assertEquals("approved", executed.getString("state"));

        bridge(payPal).success();
        Intent[] result = new Intent[1];
        // The assignment inside the lambda both tests for the started intent and keeps it, through
        // a one-element array.
        waitFor(() -> (result[0] = nextScreen(payPal)) != null);
        assertEquals(PostPaymentActivity.class.getName(), result[0].getComponent().getClassName());
        assertTrue(bought("user-pay-7").contains("pay-course-2"));
    }

    /** The n-th URL the page's script posts to. */
    private static String url(String page, int n) {
        // Matches each actions.request.post('...') call in the script and captures the quoted URL.
        Matcher post = Pattern.compile("actions\\.request\\.post\\('([^']+)'").matcher(page);
        // find() runs n+1 times so the matcher rests on match n, counting from 0; if the page has
        // fewer posts, group(1) throws IllegalStateException.
        for (int i = 0; i <= n; i++) {
            post.find();
        }
        return post.group(1);
    }

    /** The session values the page's script posts, and more. */
    private static java.util.Map<String, String> session(String page, String... more) {
        // Reads the first userId, authToken and orgId triple, in that order and single-quoted,
        // from the page's script.
        Matcher values = Pattern.compile("userId: '([^']*)', authToken: '([^']*)', orgId: '([^']*)'").matcher(page);
        values.find();
        // form(more) starts from the extra name/value pairs; the page's three values and mobile
        // are put afterwards, so they replace the same keys in more.
        java.util.Map<String, String> form = form(more);
        form.put("userId", values.group(1));
        form.put("authToken", values.group(2));
        form.put("orgId", values.group(3));
        form.put("mobile", "mobile");
        return form;
    }

    private static PayPalActivity.PayPalJsBridge bridge(PayPalActivity payPal) {
        WebView webView = webView(payPal);
        // The page reaches the activity through the JavaScript interface registered as "PayPal";
        // the shadow returns that object so the test can call it as the page would.
        return (PayPalActivity.PayPalJsBridge) shadowOf(webView).getJavascriptInterface("PayPal");
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
