/*
 * Checks the purchase history screen. A buyer with one seeded order sees it listed with its
 * course, price and order id, and can open its transaction details. When the session has been
 * logged out on the server first, the screen finishes and sends the user to login.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.fetch;
import static com.galridex.reader.activity.PaymentTestSupport.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryActivityTest {

    @Test
    public void theBuyersOrdersAreListedAndAnOrderOpensItsDetails() throws Exception {
        backend();
        // The intent the login screen started is taken here, so it is out of the way of the later
        // checks on what the history screen starts.
        nextScreen(signIn("kabir.wallet@example.com", "wallet135"));
        PurchaseHistoryActivity history = launch(PurchaseHistoryActivity.class, new Intent());
        RecyclerView orders = history.findViewById(R.id.recycler_view);
        waitFor(() -> orders.getAdapter().getItemCount() > 0);
        // Exactly one order, the seeded one.
        assertEquals(1, orders.getAdapter().getItemCount());
        orders.measure(0, 0);
        // Rows exist only after measure and layout, here at 1080 by 1920. Without this, texts
        // would read no rows and getChildAt(0) below would be null.
        orders.layout(0, 0, 1080, 1920);
        String shown = texts(orders);
        assertTrue(shown, shown.contains("Spoken English Course") && shown.contains("\u20b9 899") && shown.contains("seed-order-1"));

        orders.getChildAt(0).findViewById(R.id.card_view).performClick();
        PurchaseTransactionActivity detail = launch(PurchaseTransactionActivity.class, nextScreen(history));
        RecyclerView items = detail.findViewById(R.id.recycler_view);
        items.measure(0, 0);
        items.layout(0, 0, 1080, 1920);
        String details = texts(detail.getWindow().getDecorView());
        // The details show the payment id, the coupon code and its 100.0 discount.
        assertTrue(details, details.contains("seed-order-1") && details.contains("pay_seed_1") && details.contains("FLAT100")
                && details.contains("100.0") && details.contains("Spoken English Course"));
        // Only a non-empty date is checked, not its format.
        assertTrue(details, ((android.widget.TextView) detail.findViewById(R.id.date_view)).getText().length() > 0);
    }

    @Test
    public void aSessionEndedElsewhereSendsTheBuyerToLogin() throws Exception {
        backend();
        nextScreen(signIn("kabir.wallet@example.com", "wallet135"));
        ApplicationLevel app = ApplicationLevel.getInstance();
        // The logout goes straight to the backend with the app's own user id, token and
        // organisation, so the app still holds a token the server has ended.
        fetch("POST", Backend.start() + "users/" + app.getUserId() + "/logout",
                form("userId", app.getUserId(), "authToken", app.getSessionAuthToken(), "orgId", app.getOrganisationId()));

        PurchaseHistoryActivity history = launch(PurchaseHistoryActivity.class, new Intent());
        // With the ended session the screen finishes on its own.
        waitFor(history::isFinishing);
        assertEquals(LoginScreenActivity.class.getName(), nextScreen(history).getComponent().getClassName());
        // The empty-history message stays hidden, so an ended session is not shown as having no
        // purchases.
        assertEquals(View.GONE, history.findViewById(R.id.no_purchase_message).getVisibility());
    }
}
