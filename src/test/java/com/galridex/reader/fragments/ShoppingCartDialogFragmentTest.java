/*
 * Walks the cart dialog through a whole session. It adds one course, dismisses the dialog and adds
 * a second course. It then removes the first course through a row's popup menu and checks out into
 * billing. The second addToCart result is ignored and the original cart reference is reused, so
 * the later lookups through cart.getDialog() expect the same dialog fragment to come back. The
 * list helper at the bottom digs the ListView out of the popup so that its first entry can be
 * clicked.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.addToCart;
import static com.galridex.reader.activity.PaymentTestSupport.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartDialogFragmentTest {

    @Test
    public void coursesAreAddedAndRemovedAndTheCartChecksOutToBilling() throws Exception {
        backend();
        HomeScreenActivity store = home("neha.cart@example.com", "cart2468");
        ShoppingCartDialogFragment cart = addToCart(store, "pay-course-1");
        String shown = texts(cart.getDialog().getWindow().getDecorView());
        // The dialog's full rendered text is the assertion message, so a failure shows everything
        // the dialog displayed.
        assertTrue(shown, shown.contains("Financial Accounting Basics") && shown.contains("Sub total: 400"));
        cart.getDialog().findViewById(R.id.btn_continue_shopping).performClick();
        // Waiting for isAdded to turn false makes the next add start from a closed dialog.
        waitFor(() -> !cart.isAdded());

        addToCart(store, "pay-course-2");
        ListView items = (ListView) cart.getDialog().findViewById(R.id.shopping_cart_orders_listview);
        // Two rows show that the first course was kept after the dialog was dismissed.
        assertEquals(2, items.getAdapter().getCount());
        assertTrue(texts(cart.getDialog().getWindow().getDecorView()).contains("2 item(s) in cart"));

        // The first row's overflow menu removes it.
        View row = items.getAdapter().getView(0, null, items);
        View remove = row.findViewById(R.id.order_item_remove_image);
        // The remove icon gets a raw ACTION_DOWN touch at 0,0 rather than a click, and the popup
        // is expected to appear from that touch alone.
        remove.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Robolectric's application shadow reports the most recently shown popup window, so this
        // wait lasts until the menu has been shown.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        ListView menu = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // Entry 0 of the popup list is taken to be the remove action.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        waitFor(() -> cart.getItems().size() == 1);
        // The item that remains is the second course, which shows that the first row was removed
        // and not the last.
        assertEquals("pay-course-2", cart.getItems().get(0).getItemId());
        assertTrue(texts(cart.getDialog().getWindow().getDecorView()).contains("1 item(s) in cart"));
        // Checkout opens the billing of what is left in the cart.
        cart.getDialog().findViewById(R.id.btn_checkout).performClick();
        // The intent started by checkout is launched as a real BillingDetailsActivity so that its
        // computed total can be read.
        BillingDetailsActivity billing = launch(BillingDetailsActivity.class, nextScreen(store));
        waitFor(() -> billing.findViewById(R.id.billing_progress).getVisibility() != View.VISIBLE);
        // The total is read only after billing's progress view has stopped being visible.
        assertEquals("INR999.00", ((android.widget.TextView) billing.findViewById(R.id.total_payable_amount_text)).getText().toString());
        // Checking out does not empty the cart.
        assertFalse(cart.isCartEmpty());
    }

    /**
     * Descends through the first child of each ViewGroup until it reaches a ListView. If that
     * chain reaches a non-ViewGroup view or an empty group first, the method throws instead of
     * returning.
     */
    private static ListView list(PopupWindow popup) {
        View content = popup.getContentView();
        while (!(content instanceof ListView)) {
            content = ((ViewGroup) content).getChildAt(0);
        }
        return (ListView) content;
    }
}
