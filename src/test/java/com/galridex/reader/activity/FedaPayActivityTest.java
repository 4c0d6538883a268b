/*
 * A Robolectric test for FedaPay. It fills the billing form and is refused when only one name is
 * given. It pays to reach the FedaPay screen, leaves the gateway page unpaid, and checks that the
 * screen closes with the order failed and nothing bought. The organisation settings are restored
 * after the test.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.bought;
import static com.galridex.reader.activity.PaymentTestSupport.leaveGatewayPage;
import static com.galridex.reader.activity.PaymentTestSupport.order;
import static com.galridex.reader.activity.PaymentTestSupport.billing;
import static com.galridex.reader.activity.PaymentTestSupport.confirmDetails;
import static com.galridex.reader.activity.PaymentTestSupport.pay;
import static com.galridex.reader.activity.PaymentTestSupport.organisation;
import static com.galridex.reader.activity.PaymentTestSupport.restore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.galridex.neeraj.reader.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FedaPayActivityTest {

    @Test
    public void leavingTheGatewayPageUnpaidClosesTheScreenWithTheOrderUnpaid() throws Exception {
        backend();
        organisation("paymentGateway", "fedapay");
        // billing signs the buyer in and opens the billing details screen for the course.
        BillingDetailsActivity billing = billing("neha.cart@example.com", "cart2468", "pay-course-1");
        // FedaPay needs a first and a last name.
        ((EditText) billing.findViewById(R.id.first_name)).setText("Neha");
        // With a single name the form stays on its first page, child 0 of the flipper, and shows
        // an error on the first-name field.
        confirmDetails(billing);
        assertEquals(0, ((ViewFlipper) billing.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertEquals("Please enter your first and last name.", ((TextInputLayout) billing.findViewById(R.id.input_layout_first_name)).getError().toString());
        ((EditText) billing.findViewById(R.id.first_name)).setText("Neha Shah");
        confirmDetails(billing);
        // pay returns the intent the billing screen starts for the configured gateway.
        Intent gateway = pay(billing);
        assertEquals(FedaPayActivity.class.getName(), gateway.getComponent().getClassName());
        FedaPayActivity screen = launch(FedaPayActivity.class, gateway);

        // leaveGatewayPage mimics the buyer leaving the gateway page without paying.
        leaveGatewayPage(screen);
        waitFor(screen::isFinishing);
        assertNull(nextScreen(screen));
        assertEquals("TXN_FAILURE", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        // The order fails, no screen follows, and the buyer owns nothing.
        assertEquals("", bought("user-pay-1"));
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
