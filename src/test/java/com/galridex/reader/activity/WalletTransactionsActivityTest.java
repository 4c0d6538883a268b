/*
 * Checks the wallet screen's two lists, all transactions and expiring credits, each held in its
 * own fragment and told apart by the IS_EXPIRING argument. Helpers wait for a fragment to have a
 * view and for its list to have rows. They then lay the list out so each row can be read as title,
 * amount and closing balance. The second test also follows redeeming a code through
 * RedeemCouponActivity and back. It ends with a load made after the session has been ended on the
 * server.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.activity.PaymentTestSupport.fetch;
import static com.galridex.reader.activity.PaymentTestSupport.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class WalletTransactionsActivityTest {

    @Test
    public void transactionsAreListedNewestFirstAndExpiringCreditsSoonestFirst() throws Exception {
        backend();
        nextScreen(signIn("kabir.wallet@example.com", "wallet135"));
        WalletTransactionsActivity wallet = launch(WalletTransactionsActivity.class, new Intent());

        RecyclerView all = list(wallet, false);
        // The full list is newest first: the later cashback comes before the referral bonus it
        // followed.
        assertEquals("Cashback on Spoken English Course|+50|Closing balance: 200", row(all, 0));
        assertEquals("Referral bonus|+150|Closing balance: 150", row(all, 1));
        RecyclerView expiring = list(wallet, true);
        // The expiring list orders by expiry instead, so here the referral bonus comes first.
        assertEquals("Referral bonus", ((TextView) expiring.getChildAt(0).findViewById(R.id.transaction_title)).getText().toString());
        assertEquals("Cashback on Spoken English Course", ((TextView) expiring.getChildAt(1).findViewById(R.id.transaction_title)).getText().toString());
        // texts gathers the row's text, so the expiry label can be found wherever it is shown.
        assertTrue(texts(expiring.getChildAt(0)).contains("Expires on "));
    }

    @Test
    public void aRedeemedCreditCodeShowsInTheWalletAndAFailedLoadIsReported() throws Exception {
        backend();
        nextScreen(signIn("ira.redeem@example.com", "codes791"));
        WalletTransactionsActivity wallet = launch(WalletTransactionsActivity.class, new Intent());
        // This account starts with no transactions, so the empty text becomes visible once loading
        // ends.
        View empty = fragment(wallet, false).getView().findViewById(R.id.no_data_text);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No transactions found.", ((TextView) empty).getText().toString());

        // The menu's redeem opens the code screen; the code's credits come back to a rebuilt wallet.
        shadowOf(wallet).clickMenuItem(R.id.redeem_coupon);
        ShadowActivity.IntentForResult forResult = shadowOf(wallet).getNextStartedActivityForResult();
        // The wallet starts the redeem screen for a result with request code 100.
        assertEquals(100, forResult.requestCode);
        RedeemCouponActivity redeem = launch(RedeemCouponActivity.class, forResult.intent);
        ((EditText) redeem.findViewById(R.id.redeemCoupanEditText)).setText("BONUS100");
        redeem.findViewById(R.id.applyCouponButton).performClick();
        waitFor(() -> dialog() != null);
        AlertDialog done = dialog();
        assertEquals("Coupon redeemed.", shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(redeem::isFinishing);
        // Robolectric does not pass results between activities by itself, so the redeem screen's
        // result code and intent are handed to the wallet here.
        shadowOf(wallet).receiveResult(forResult.intent, shadowOf(redeem).getResultCode(), shadowOf(redeem).getResultIntent());
        waitFor(wallet::isFinishing);
        // The wallet reacts by finishing and starting itself again; the new screen is launched
        // from that intent.
        WalletTransactionsActivity rebuilt = launch(WalletTransactionsActivity.class, nextScreen(wallet));
        assertEquals("Credit code BONUS100|+100|Closing balance: 100", row(list(rebuilt, false), 0));

        // With the session ended elsewhere, the wallet says the load failed rather than that it is empty.
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Logging out directly on the backend leaves the app holding a token the server no longer
        // accepts.
        fetch("POST", Backend.start() + "users/" + app.getUserId() + "/logout",
                form("userId", app.getUserId(), "authToken", app.getSessionAuthToken(), "orgId", app.getOrganisationId()));
        // Clears earlier toasts so the wait below only sees one from this load.
        ShadowToast.reset();
        WalletTransactionsActivity failed = launch(WalletTransactionsActivity.class, new Intent());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        // A failed load must not be shown as an empty wallet.
        assertEquals(View.GONE, fragment(failed, false).getView().findViewById(R.id.no_data_text).getVisibility());
    }

    private static String row(RecyclerView list, int position) {
        // Rows are read from laid-out child views in position order; the result has the form
        // "title|amount|closing balance".
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.transaction_title)).getText() + "|"
                + ((TextView) row.findViewById(R.id.transaction_amount)).getText() + "|"
                + ((TextView) row.findViewById(R.id.closing_balance)).getText();
    }

    private static RecyclerView list(WalletTransactionsActivity wallet, boolean expiring) throws Exception {
        RecyclerView list = fragment(wallet, expiring).getView().findViewById(R.id.course_items_list);
        // Waits for at least one row, so this helper is only used where the list is expected to
        // have entries.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        // A tall layout area lets every row in these short lists become a child view.
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static Fragment fragment(WalletTransactionsActivity wallet, boolean expiring) throws Exception {
        // A one-element array lets the lambda hand back the fragment, since it cannot assign a
        // local variable.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment fragment : wallet.getSupportFragmentManager().getFragments()) {
                // A fragment counts only once its view exists. If several match, the last one seen
                // is kept.
                if (fragment.getArguments().getBoolean("IS_EXPIRING") == expiring && fragment.getView() != null) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
