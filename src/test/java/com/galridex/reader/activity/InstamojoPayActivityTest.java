/*
 * Checks that leaving the payment gateway's page without paying leaves a cart order unpaid. The
 * test sets the organisation's gateway, orders a course from the cart to get the intent the app
 * starts, launches the gateway screen from it and leaves the page. After the screen finishes, the
 * backend's order record must read TXN_FAILURE and the user must own nothing. restoreOrganisation
 * puts the organisation setting back after each test, so later tests see it unchanged.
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

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstamojoPayActivityTest {

    @Test
    public void leavingTheGatewayPageUnpaidClosesTheScreenWithTheOrderUnpaid() throws Exception {
        backend();
        organisation("paymentGateway", "instamojo");
        Intent gateway = orderFromCart("neha.cart@example.com", "cart2468", "pay-course-1");
        // The organisation's gateway setting decides which payment screen the cart order starts.
        assertEquals(InstamojoPayActivity.class.getName(), gateway.getComponent().getClassName());
        InstamojoPayActivity screen = launch(InstamojoPayActivity.class, gateway);

        leaveGatewayPage(screen);
        waitFor(screen::isFinishing);
        // A null shows that the closing screen started nothing, neither a success screen nor
        // another page.
        assertNull(nextScreen(screen));
        assertEquals("TXN_FAILURE", order(gateway.getStringExtra("ORDER_ID")).getString("STATUS"));
        // An empty string from bought means no purchase is recorded for the paying user.
        assertEquals("", bought("user-pay-1"));
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
