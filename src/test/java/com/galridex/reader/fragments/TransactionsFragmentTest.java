/*
 * Drives the affiliate sales screen, reached through the home activity's navigation drawer, and
 * checks what it shows: sale and paid counts, per-currency amounts and commission. It also checks
 * how the filter bottom sheet narrows the sales by status, item title and date range, what an
 * affiliate with no rate sees, and that an ended session leads to the login screen. sales() waits
 * for the fragment's view, openFilters() opens the sheet and waits until it is resumed, and text()
 * reads a TextView in the fragment. Values are polled with waitFor because the screen fills them
 * in after its data arrives.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.network.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class TransactionsFragmentTest {

    @Test
    public void theAffiliatesSalesAreTotalledAndFilteredByStatusItemAndDates() throws Exception {
        backend();
        HomeScreenActivity home = home("priya.sales@example.com", "sales864");
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // The activity's drawer handler is called directly instead of tapping the drawer; it puts
        // the TransactionsFragment in place.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_affiliate_sales));
        TransactionsFragment sales = sales(home);

        // The last 7 days hold three sales, two of them paid, in two currencies, with a 10% commission.
        waitFor(() -> "3".equals(text(sales, R.id.total_transactions_text_view)));
        assertEquals("2", text(sales, R.id.successful_transactions_text_view));
        // Amounts per currency are joined with "|". Commission is 10% of each total: 400.0 gives
        // 40.0 and 3.0 gives 0.3.
        assertEquals("\u20b9400.0|$3.0", text(sales, R.id.transaction_amount_text_view));
        assertEquals("\u20b940.0|$0.3", text(sales, R.id.affiliate_commission_text_view));
        assertEquals(3, ((RecyclerView) sales.getView().findViewById(R.id.transactions_recycler_view)).getAdapter().getItemCount());

        // Only the paid ones; opening the filters again keeps them.
        TransactionFilterSheet filters = openFilters(home, sales);
        ((Spinner) filters.getView().findViewById(R.id.status_spinner)).setSelection(1);
        // Idling the main looper delivers the spinner's selection callback before Apply is
        // pressed. Position 1 is "Success", as the reopened sheet confirms below.
        shadowOf(Looper.getMainLooper()).idle();
        filters.getView().findViewById(R.id.apply_filter_button).performClick();
        // Of the three sales only the two paid ones remain, so the total and the paid count both
        // read 2.
        waitFor(() -> "2".equals(text(sales, R.id.total_transactions_text_view)));
        assertEquals("2", text(sales, R.id.successful_transactions_text_view));
        filters = openFilters(home, sales);
        assertEquals("Success", ((Spinner) filters.getView().findViewById(R.id.status_spinner)).getSelectedItem());

        // An item picked from the title suggestions.
        AutoCompleteTextView title = filters.getView().findViewById(R.id.item_title);
        // The title field starts empty even though the status filter was kept.
        assertEquals("", title.getText().toString());
        title.setText("tally");
        // Moves the main looper 400 ms ahead so that work posted with a delay after the text
        // change runs before the suggestions are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> title.getAdapter().getCount() == 1);
        assertEquals("Tally for Beginners", title.getAdapter().getItem(0).toString());
        // The buyer picks the first suggestion of the dropdown list.
        ListView dropDown = new ListView(home);
        dropDown.setAdapter(title.getAdapter());
        // The dropdown is not shown here. A ListView sharing the field's adapter is passed as the
        // parent of a click at position 0, the way the popup list would pass itself.
        title.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        filters.getView().findViewById(R.id.apply_filter_button).performClick();
        // The chosen title leaves a single sale, and the title also appears as a visible tag on
        // the screen.
        waitFor(() -> "1".equals(text(sales, R.id.total_transactions_text_view)));
        assertEquals(View.VISIBLE, sales.getView().findViewById(R.id.item_tag_parent).getVisibility());
        assertEquals("Tally for Beginners", text(sales, R.id.item_tag_text));
    }

    @Test
    public void aFilterWithNoPaidSaleShowsZeroPaidSalesAndNoCommission() throws Exception {
        backend();
        HomeScreenActivity home = home("priya.sales@example.com", "sales864");
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_affiliate_sales));
        TransactionsFragment sales = sales(home);
        waitFor(() -> "2".equals(text(sales, R.id.successful_transactions_text_view)));

        // Only the initiated one of the last 7 days.
        TransactionFilterSheet filters = openFilters(home, sales);
        ((Spinner) filters.getView().findViewById(R.id.status_spinner)).setSelection(2);
        // Position 2 of the status spinner selects the one initiated sale among the week's three.
        shadowOf(Looper.getMainLooper()).idle();
        filters.getView().findViewById(R.id.apply_filter_button).performClick();
        waitFor(() -> "1".equals(text(sales, R.id.total_transactions_text_view)));
        assertEquals("0", text(sales, R.id.successful_transactions_text_view));
        // With no paid sale the amount falls back to a zero rupee total, and the commission shows
        // "-" instead of a number.
        assertEquals("\u20b90.0", text(sales, R.id.transaction_amount_text_view));
        assertEquals("-", text(sales, R.id.affiliate_commission_text_view));
    }

    @Test
    public void aDateRangeNeedsBothDatesThenListsItsSales() throws Exception {
        backend();
        HomeScreenActivity home = home("priya.sales@example.com", "sales864");
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_affiliate_sales));
        // The date range spinner is the action view of an options menu item. Position 2 makes the
        // screen show its date picker container.
        Spinner range = (Spinner) shadowOf(home).getOptionsMenu().findItem(R.id.transaction_date_spinner).getActionView();
        range.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        TransactionsFragment sales = sales(home);
        waitFor(() -> sales.getView() != null && sales.getView().findViewById(R.id.date_picker_container).getVisibility() == View.VISIBLE);

        sales.getView().findViewById(R.id.date_range_button).performClick();
        // Pressing the range button with no dates entered only shows this toast; the counts are
        // not reloaded.
        assertEquals("Please select a start date.", ShadowToast.getTextOfLatestToast());
        // Dates are typed in day/month/year form. The range runs from 25 days back (25 ×
        // 86,400,000 ms) to today.
        SimpleDateFormat day = new SimpleDateFormat("d/M/yyyy", Locale.US);
        ((EditText) sales.getView().findViewById(R.id.from_date)).setText(day.format(new Date(System.currentTimeMillis() - 25L * 86400000)));
        ((EditText) sales.getView().findViewById(R.id.to_date)).setText(day.format(new Date()));
        sales.getView().findViewById(R.id.date_range_button).performClick();
        // The 25-day range holds five sales, four of them paid. The amount is checked with
        // contains() because other currencies may follow the rupee total.
        waitFor(() -> "5".equals(text(sales, R.id.total_transactions_text_view)));
        assertEquals("4", text(sales, R.id.successful_transactions_text_view));
        assertTrue(text(sales, R.id.transaction_amount_text_view).contains("\u20b91549.0"));
    }

    @Test
    public void anAffiliateWithoutARateSeesTheSalesWithNoCommission() throws Exception {
        backend();
        // Neither Sana's record nor the organisation's affiliate settings give a rate.
        HomeScreenActivity home = home("sana.sales@example.com", "sales975");
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_affiliate_sales));
        TransactionsFragment sales = sales(home);
        // This affiliate has no sales in the default range either, so the counts read 0 and the
        // empty message appears.
        waitFor(() -> "0".equals(text(sales, R.id.total_transactions_text_view)));
        assertEquals("-", text(sales, R.id.affiliate_commission_text_view));
        assertEquals("No data found.", text(sales, R.id.no_data_text));
    }

    @Test
    public void salesAfterTheSessionEndedSendTheUserToSignIn() throws Exception {
        backend();
        HomeScreenActivity home = home("priya.sales@example.com", "sales864");
        // The server ends the session, as when the user signs out of it elsewhere.
        ApiClient.postRequest("users/user-pay-3/logout", new HashMap<>());
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_affiliate_sales));
        // The home activity finishes when the sales request meets the ended session, and the
        // screen it starts next is the login screen.
        waitFor(home::isFinishing);
        assertEquals(LoginScreenActivity.class.getName(), nextScreen(home).getComponent().getClassName());
    }

    private static TransactionsFragment sales(HomeScreenActivity home) throws Exception {
        // A one-element array lets the lambda hand out what it finds. If several
        // TransactionsFragments have views, the last one in the manager's list is returned.
        TransactionsFragment[] found = new TransactionsFragment[1];
        waitFor(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof TransactionsFragment && fragment.getView() != null) {
                    found[0] = (TransactionsFragment) fragment;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static TransactionFilterSheet openFilters(HomeScreenActivity home, TransactionsFragment sales) throws Exception {
        sales.getView().findViewById(R.id.filter_btn).performClick();
        TransactionFilterSheet[] sheet = new TransactionFilterSheet[1];
        // Looks the sheet up by the tag it is shown with. It waits until the sheet has a view and
        // is resumed, so its spinner and buttons can be driven.
        waitFor(() -> (sheet[0] = (TransactionFilterSheet) home.getSupportFragmentManager()
                .findFragmentByTag("TransactionFiltersBottomSheet")) != null && sheet[0].getView() != null && sheet[0].isResumed());
        return sheet[0];
    }

    private static String text(TransactionsFragment sales, int id) {
        // Throws if the fragment has no view or the id is not a TextView.
        return ((TextView) sales.getView().findViewById(id)).getText().toString();
    }
}
