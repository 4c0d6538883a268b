/*
 * Walks a purchase through SslCommerzActivity with the organisation's paymentGateway set to
 * SslCommerz. Billing for one course shows the phone field. Paying without an address brings the
 * server's refusal as a toast and leaves the activity open. After address, city and post code are
 * filled in, the gateway page loads. The test fetches that page and runs its form submission in
 * the WebView. It expects the activity to finish with no next screen, the order marked TXN_FAILURE
 * and nothing bought. The fill helper sets billing fields by view tag, and @After restores the
 * organisation.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.billing;
import static com.galridex.reader.activity.PaymentTestSupport.bought;
import static com.galridex.reader.activity.PaymentTestSupport.confirmDetails;
import static com.galridex.reader.activity.PaymentTestSupport.fetch;
import static com.galridex.reader.activity.PaymentTestSupport.form;
import static com.galridex.reader.activity.PaymentTestSupport.order;
import static com.galridex.reader.activity.PaymentTestSupport.organisation;
import static com.galridex.reader.activity.PaymentTestSupport.pay;
import static com.galridex.reader.activity.PaymentTestSupport.restore;
import static com.galridex.reader.activity.PaymentTestSupport.runScript;
import static com.galridex.reader.activity.PaymentTestSupport.submitForm;
import static com.galridex.reader.activity.PaymentTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galridex.neeraj.reader.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SslCommerzActivityTest {

    @Test
    public void theGatewayNeedsTheAddressThenItsPageReturnsUnpaid() throws Exception {
        backend();
        organisation("paymentGateway", "SslCommerz");
        BillingDetailsActivity billing = billing("neha.cart@example.com", "cart2468", "pay-course-1");
        // This gateway needs the phone number, so its field is shown.
        assertEquals(View.VISIBLE, billing.findViewById(R.id.phone_number_container).getVisibility());

        // Without the address the server refuses to open a session, and says why.
        confirmDetails(billing);
        SslCommerzActivity refused = launch(SslCommerzActivity.class, pay(billing));
        // Waits for any toast first, since the refusal arrives asynchronously, and then checks its
        // text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The billing address, city, post code and country are needed", ShadowToast.getTextOfLatestToast());
        // After the refusal the activity stays open instead of closing.
        assertFalse(refused.isFinishing());

        // With the address the gateway's page opens; the buyer leaves it without paying.
        billing.onBackPressed();
        // Billing fields are found by the tags address, city and zipCode rather than by view id.
        fill(billing, "address", "12 Lake Road");
        fill(billing, "city", "Dhaka");
        fill(billing, "zipCode", "1207");
        confirmDetails(billing);
        Intent gateway = pay(billing);
        SslCommerzActivity sslCommerz = launch(SslCommerzActivity.class, gateway);
        // The gateway page URL is loaded asynchronously once the session is opened.
        waitFor(() -> shadowOf(webView(sslCommerz)).getLastLoadedUrl() != null);
        String page = fetch("GET", shadowOf(webView(sslCommerz)).getLastLoadedUrl(), form());
        // Running the page's form submission in the WebView returns from the gateway without a
        // payment.
        runScript(webView(sslCommerz), submitForm(page));

        assertTrue(sslCommerz.isFinishing());
        assertNull(nextScreen(sslCommerz));
        // The unpaid return leaves the order in TXN_FAILURE, and an empty bought list shows no
        // course was granted.
        assertEquals("TXN_FAILURE", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        assertEquals("", bought("user-pay-1"));
    }

    /**
     * Looks up the EditText by its tag inside inner_container, so each key must match a field's
     * tag.
     */
    private static void fill(BillingDetailsActivity billing, String key, String value) {
        ((EditText) billing.findViewById(R.id.inner_container).findViewWithTag(key)).setText(value);
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
