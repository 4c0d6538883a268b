/*
 * Covers the single-click checkout of one course, reached through LibraryAddHelper, up to
 * RazorPayActivity. A signed-in buyer sees the course and its price with the email filled in, and
 * cannot pay while the name is empty. A cancelled payment buys nothing. A guest fills in name,
 * email and phone and gets a guest order. Marking that order paid leads to
 * SingleClickPostPaymentActivity, which signs the new account in and offers the My Courses tab.
 * Each test sets the organisation's razorpayKeyId first, and the @After method restores the
 * organisation.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.bought;
import static com.galridex.reader.activity.PaymentTestSupport.course;
import static com.galridex.reader.activity.PaymentTestSupport.order;
import static com.galridex.reader.activity.PaymentTestSupport.organisation;
import static com.galridex.reader.activity.PaymentTestSupport.restore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.LibraryAddHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Payments;

@RunWith(RobolectricTestRunner.class)
public class SingleClickCheckoutActivityTest {

    @Test
    public void aSignedInBuyerChecksOutOneCourseAndACancelledPaymentBuysNothing() throws Exception {
        backend();
        organisation("razorpayKeyId", "rzp_test_standin");
        LoginScreenActivity login = signIn("neha.cart@example.com", "cart2468");
        // Consumes the screen the sign-in started, so that open later reads the intent the
        // checkout starts.
        nextScreen(login);
        SingleClickCheckoutActivity checkout = open(login);
        String shown = texts(checkout.getWindow().getDecorView());
        // The shown text is passed as the failure message so a mismatch prints what the screen
        // held.
        assertTrue(shown, shown.contains("Tally for Beginners") && shown.contains("INR250.00"));
        // The billing email is filled in from the signed-in account.
        assertEquals("neha.cart@example.com", ((EditText) checkout.findViewById(R.id.billing_email)).getText().toString());

        // A name is needed.
        ((EditText) checkout.findViewById(R.id.first_name)).setText("");
        checkout.findViewById(R.id.payment_button).performClick();
        // With the name empty, tapping pay starts no screen.
        assertNull(nextScreen(checkout));
        ((EditText) checkout.findViewById(R.id.first_name)).setText("Neha Shah");

        Intent gateway = pay(checkout);
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        // The gateway intent carries the single-click flag, the course in its ITEMS bundle and an
        // order made for the signed-in user's id.
        assertTrue(gateway.hasExtra("IS_SINGLE_CLICK_CHECKOUT"));
        assertEquals("pay-course-4", gateway.getBundleExtra("ITEMS").getString("item_id"));
        assertEquals("user-pay-1", order(gateway.getStringExtra("ORDER_ID")).getString("userId"));
        RazorPayActivity razorPay = launch(RazorPayActivity.class, gateway);
        // The error callback is called directly with code 0 and a cancel message, and it closes
        // the gateway screen without any purchase.
        razorPay.onPaymentError(0, "Payment cancelled by user");
        assertTrue(razorPay.isFinishing());
        assertFalse(bought("user-pay-1").contains("pay-course-4"));
    }

    @Test
    public void aGuestsPaidOrderMakesTheAccountAndSignsTheBuyerIn() throws Exception {
        backend();
        organisation("razorpayKeyId", "rzp_test_standin");
        SplashScreenActivity splash = launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(splash::isFinishing);
        // Discards the screen the splash opened, so that open reads only the checkout intent.
        nextScreen(splash);
        SingleClickCheckoutActivity checkout = open(splash);
        ((EditText) checkout.findViewById(R.id.first_name)).setText("Gita Sen");
        ((EditText) checkout.findViewById(R.id.billing_email)).setText("gita.guest@example.com");
        ((EditText) checkout.findViewById(R.id.phone_number)).setText("9800011122");

        Intent gateway = pay(checkout);
        String orderId = gateway.getStringExtra("ORDER_ID");
        // An order placed without a sign-in is stored as a guest order.
        assertTrue(order(orderId).getBoolean("guest"));
        RazorPayActivity razorPay = launch(RazorPayActivity.class, gateway);
        // The backend marks the order paid, and the value it returns goes to the success callback.
        razorPay.onPaymentSuccess(Payments.markPaidForTest(orderId));
        waitFor(razorPay::isFinishing);
        Intent result = nextScreen(razorPay);
        assertEquals(SingleClickPostPaymentActivity.class.getName(), result.getComponent().getClassName());
        // USER_JSON carries the account made for the guest, and that account owns exactly the one
        // course.
        String userId = new JSONObject(result.getStringExtra("USER_JSON")).getString("userId");
        assertEquals("pay-course-4", bought(userId));

        SingleClickPostPaymentActivity done = launch(SingleClickPostPaymentActivity.class, result);
        // The post-payment screen signs in asynchronously, and the test waits for that and for its
        // button text.
        waitFor(() -> AppSettingsStore.getInstance(done).isLoggedIn());
        waitFor(() -> texts(done.getWindow().getDecorView()).contains("Go to My Courses"));
        assertTrue(texts(done.getWindow().getDecorView()).contains(orderId));
        done.findViewById(R.id.go_to_library_btn).performClick();
        Intent home = nextScreen(done);
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // The home intent asks for the My Courses tab.
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
    }

    /** The single-click buy of a course, as the course lists start it. */
    private static SingleClickCheckoutActivity open(Activity from) throws Exception {
        // Starts the checkout for the priced course from the given screen, and open launches the
        // intent this start produced.
        LibraryAddHelper.addToLibraryOrCheckout(course(from, "pay-course-4"), from, true);
        return launch(SingleClickCheckoutActivity.class, nextScreen(from));
    }

    private static Intent pay(SingleClickCheckoutActivity checkout) throws Exception {
        checkout.findViewById(R.id.payment_button).performClick();
        // A one-element array lets the polling lambda keep the started intent, and the poll waits
        // until the pay tap starts one.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextScreen(checkout)) != null);
        return next[0];
    }

    @After
    public void restoreOrganisation() throws Exception {
        restore();
    }
}
