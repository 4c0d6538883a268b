/*
 * Checks the About and Help entries of the home drawer, each of which loads one of the
 * organisation's pages into a WebView. Robolectric's shadow reports the last loaded URL in place
 * of real rendering. A messenger link passed to the page's WebViewClient must start a view intent
 * while the page stays where it is. Help is a two-tab pager whose page fragments appear as
 * children of the content fragment. page() polls those children for the first fragment of a given
 * class that has a view, and url() reads that page's last loaded URL.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.HomeSupport.content;
import static com.galridex.reader.HomeSupport.drawer;
import static com.galridex.reader.HomeSupport.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void aboutHelpAndContactShowTheOrganisationsPages() throws Exception {
        backend();
        HomeScreenActivity home = home("asha@example.com", "reader123");

        drawer(home, R.id.nav_about);
        WebView about = content(home).getView().findViewById(R.id.webview);
        assertEquals("https://reader.example/pages/about-reader-academy", shadowOf(about).getLastLoadedUrl());
        // A messenger link on the page opens its app; the page stays.
        shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "whatsapp://send?text=hello");
        Intent messenger = nextScreen(home);
        assertEquals(Intent.ACTION_VIEW, messenger.getAction());
        assertEquals("whatsapp://send?text=hello", messenger.getDataString());
        // The same URL as before shows that the messenger link did not replace the page.
        assertEquals("https://reader.example/pages/about-reader-academy", shadowOf(about).getLastLoadedUrl());

        // Help: the FAQs and the contact page, each the organisation's own.
        drawer(home, R.id.nav_help);
        TabLayout tabs = home.findViewById(R.id.tabs);
        // The tabs are filled after the Help fragment is made, so the count is polled until both
        // exist.
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("FAQs", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("https://reader.example/pages/reader-academy-faqs", url(page(home, HelpWebViewFragment.class)));
        ((ViewPager) content(home).getView().findViewById(R.id.help_pager)).setCurrentItem(1);
        assertEquals("https://reader.example/pages/contact-reader-academy", url(page(home, WebViewFragment.class)));
    }

    private static Fragment page(HomeScreenActivity home, Class<? extends Fragment> type) throws Exception {
        // A one-slot array carries the match out of the lambda, because the locals it captures
        // must be effectively final.
        final Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment fragment : content(home).getChildFragmentManager().getFragments()) {
                // A fragment without a view is passed over, since url() reads the WebView from
                // that view.
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    found[0] = fragment;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String url(Fragment page) {
        // The cast to WebView picks the matching shadowOf overload, and it requires the page's
        // view to contain R.id.webview.
        return shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
