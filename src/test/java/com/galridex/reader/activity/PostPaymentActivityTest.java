/*
 * Drives a purchase in which a promo code and account credits bring the payable total to zero. It
 * starts on the billing screen, passes through payment with no gateway activity, and ends on the
 * post-payment screen. The test then checks the order the backend recorded and the course granted.
 * organisation() changes an organisation setting for this test, and the @After method calls
 * restore.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.billing;
import static com.galridex.reader.activity.PaymentTestSupport.bought;
import static com.galridex.reader.activity.PaymentTestSupport.confirmDetails;
import static com.galridex.reader.activity.PaymentTestSupport.order;
import static com.galridex.reader.activity.PaymentTestSupport.organisation;
import static com.galridex.reader.activity.PaymentTestSupport.pay;
import static com.galridex.reader.activity.PaymentTestSupport.restore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostPaymentActivityTest {

    @Test
    public void promoAndCreditsCoveringTheTotalBuyWithoutAGatewayAndTheResultLeadsToMyCourses() throws Exception {
        backend();
        organisation("promoCodeSupport", true);
        BillingDetailsActivity billing = billing("arjun.credits@example.com", "credit357", "pay-course-1");
        confirmDetails(billing);
        // The credits section becomes visible once it has loaded. Before any discount the total
        // reads "INR200.00".
        waitFor(() -> billing.findViewById(R.id.credits_container).getVisibility() == View.VISIBLE);
        assertEquals("INR200.00", ((TextView) billing.findViewById(R.id.total_payable_amount_text)).getText().toString());
        ((EditText) billing.findViewById(R.id.discount_coupon_editText)).setText("SAVE50");
        billing.findViewById(R.id.apply_discount_coupon_button).performClick();
        // The wait matches "INR0" exactly, written without decimals, unlike the "INR200.00" shown
        // before the coupon.
        waitFor(() -> "INR0".equals(((TextView) billing.findViewById(R.id.total_payable_amount_text)).getText().toString()));

        // With nothing left to pay, paying leads straight to PostPaymentActivity.
        Intent result = pay(billing);
        assertEquals(PostPaymentActivity.class.getName(), result.getComponent().getClassName());
        JSONObject order = order(result.getStringExtra("ORDER_ID"));
        // The order is recorded with RESPCODE "01", paid by CREDITS, with 200 credits used, and
        // the course now belongs to the buyer.
        assertEquals("01", order.getString("RESPCODE"));
        assertEquals("CREDITS", order.getString("PAYMENTMODE"));
        assertEquals(200, order.getLong("creditsUsed"));
        assertEquals("pay-course-1", bought("user-pay-5"));

        PostPaymentActivity done = launch(PostPaymentActivity.class, result);
        String shown = texts(done.getWindow().getDecorView());
        // The confirmation writes the amount as "INR 0", with a space.
        assertTrue(shown, shown.contains("Your order is complete. Amount paid: INR 0"));
        assertTrue(shown, shown.contains(result.getStringExtra("ORDER_ID")));
        // Completing the order has emptied the shared cart instance.
        assertTrue(ShoppingCartDialogFragment.getInstance().isCartEmpty());
        assertEquals("Arjun", result.getStringExtra("NAME"));

        done.findViewById(R.id.go_to_library_btn).performClick();
        Intent home = nextScreen(done);
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // GO_TO_TAB tells the home screen which tab to open.
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
