/*
 * Drives the refer-and-earn screen from the home drawer and checks three things built from the
 * same referral setup: the code in a text view, the terms HTML loaded into a web view, and the
 * share intent fired by the more-options button. The code asserted in the view reappears inside
 * the shared text. A change to where the code comes from therefore affects two of the assertions.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.HomeSupport.content;
import static com.galridex.reader.HomeSupport.drawer;
import static com.galridex.reader.HomeSupport.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferEarnFragmentTest {

    @Test
    public void referAndEarnShowsTheCodeAndTermsAndSharesTheInvitation() throws Exception {
        backend();
        HomeScreenActivity home = home("kiran.home@example.com", "refer321");

        // The page is looked up only after the drawer selection, so the view checked is the
        // content fragment that this selection left in place.
        drawer(home, R.id.nav_reffer_n_earn);
        View page = content(home).getView();
        assertEquals("KIRAN25", ((TextView) page.findViewById(R.id.refral_code)).getText().toString());

        // The terms, from the organisation's referral and wallet settings (no country chosen: rupees).
        String terms = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(terms.contains("You can refer up to 10 friends."));
        assertTrue(terms.contains("On a new sign-up: You get 50 credits. Your friend gets 25 credits."));
        assertTrue(terms.contains("On the first purchase: You get 100 credits."));
        // The rate is matched as literal text including the rupee sign, so any change in currency
        // or number formatting fails this line.
        assertTrue(terms.contains("1 credits = \u20b90.5"));

        // The invitation: the code, what the one who refers gets on a sign-up, and the referral link.
        page.findViewById(R.id.more_options_button).performClick();
        // The share text is compared whole, so the wording, the sign-up credit amount and the link
        // must all match exactly.
        Intent share = nextScreen(home);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Use my referral code KIRAN25 to join Reader. You get 50 credits when your friend signs up."
                + " Download the app: https://reader.example/r/KIRAN25", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
