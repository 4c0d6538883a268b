/*
 * Tests PaytmActivity for both answers the gateway can give. Before each test the backend starts
 * and the organisation is switched to Paytm with its merchant settings. Each test takes a course
 * through cart, billing and Pay to get the gateway intent, launches the screen and waits for it to
 * finish. The unpaid case ends with no next screen and no purchase. The paid case first opens the
 * result screen, then posts Paytm's server callback to the app's server, where only the order's
 * recorded checksum makes the course owned. @After restores the organisation settings.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.paytm.pgsdk.e_2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Payments;

@RunWith(RobolectricTestRunner.class)
public class PaytmActivityTest {

    @Before
    public void paytm() throws Exception {
        backend();
        // Arguments alternate key and value; organisation() reads index i + 1, so an odd count
        // throws ArrayIndexOutOfBoundsException.
        organisation("paymentGateway", "paytm", "paytmMerchantId", "STANDIN0001", "paytmIndustryTypeId", "Retail",
                "paytmWebsiteApp", "APPSTAGING");
    }

    @Test
    public void anUnpaidAnswerClosesTheScreenAndLeavesTheOrderUnpaid() throws Exception {
        Intent gateway = orderFromCart("neha.cart@example.com", "cart2468", "pay-course-1");
        assertEquals(PaytmActivity.class.getName(), gateway.getComponent().getClassName());
        PaytmActivity paytm = launch(PaytmActivity.class, gateway);

        // waitFor polls until the screen has called finish, however long its answer takes within
        // waitFor's limit.
        waitFor(paytm::isFinishing);
        assertNull(nextScreen(paytm));
        JSONObject order = order(gateway.getStringExtra("ORDER_ID"));
        // The order keeps RESPCODE "123456"; bought counts only "01", so the next line expects an
        // empty string.
        assertEquals("123456", order.getString("RESPCODE"));
        assertEquals("", bought("user-pay-1"));
    }

    @Test
    public void aPaidAnswerOpensTheResultAndPaytmsCallbackRecordsTheOrder() throws Exception {
        Intent gateway = orderFromCart("omar.bridge@example.com", "bridge680", "pay-course-1");
        String orderId = gateway.getStringExtra("ORDER_ID");
        // Called before launch, because the screen acts on the answer while starting; the unpaid
        // test skips this call.
        e_2.answerNextPaidForTest();
        PaytmActivity paytm = launch(PaytmActivity.class, gateway);

        waitFor(paytm::isFinishing);
        Intent result = nextScreen(paytm);
        assertEquals(PostPaymentActivity.class.getName(), result.getComponent().getClassName());
        // The result screen is told which gateway the payment went through.
        assertEquals("paytm", result.getStringExtra("PAYMENT_GATEWAY"));

        // Paytm's server posts the result to the callback URL the app gave it; a forged checksum is refused.
        String callback = onStandIn("https://appserver.example/readerapi/validate/checksum");
        // onStandIn keeps what follows "/readerapi/" and puts it after Backend.start(), so the
        // callback becomes Backend.start() + "validate/checksum". The order is marked paid before
        // both posts, so the two posts differ only in CHECKSUMHASH and RESPCODE.
        Payments.markPaidForTest(orderId);
        // fetch reads the error stream for a status of 400 or more, so a refused post returns its
        // body rather than throwing.
        fetch("POST", callback, form("ORDERID", orderId, "TXNID", "T1", "STATUS", "TXN_SUCCESS", "CHECKSUMHASH", "forged"));
        // The post with a checksum that does not match adds nothing to what the user has bought.
        assertEquals("", bought("user-pay-8"));
        // Sends the checksum the backend stored on the order, and RESPCODE "01", which bought
        // requires.
        String reply = fetch("POST", callback, form("ORDERID", orderId, "TXNID", "T1", "STATUS", "TXN_SUCCESS",
                "RESPCODE", "01", "CHECKSUMHASH", order(orderId).getString("checksum")));
        assertEquals(true, new JSONObject(reply).getBoolean("response"));
        // bought returns space-joined ids, so exactly "pay-course-1" means this order is the
        // user's only purchase.
        assertEquals("pay-course-1", bought("user-pay-8"));
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
