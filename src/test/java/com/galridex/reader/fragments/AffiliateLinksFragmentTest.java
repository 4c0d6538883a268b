/*
 * Checks the affiliate pages for three users: an existing affiliate's links and codes, a learner
 * joining the programme, and a new sign-up who joins. Pages are opened from the drawer, and their
 * list is found through the resumed AffiliateLinksFragment. Joining goes through a terms dialog
 * that accept() confirms. Results are checked in dialogs, toasts and the backend's users data.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.CourseSupport.layOut;
import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.startApp;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.HomeSupport.content;
import static com.galridex.reader.HomeSupport.drawer;
import static com.galridex.reader.HomeSupport.drawerMenu;
import static com.galridex.reader.HomeSupport.grantPermissions;
import static com.galridex.reader.HomeSupport.home;
import static com.galridex.reader.HomeSupport.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.CourseSupport;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.activity.UserSignUpActivityTest;
import com.quinny898.library.persistentsearch.SearchBox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AffiliateLinksFragmentTest {

    @Test
    public void anAffiliatesLinksAndCodesAreListedCopiedSharedAndSearched() throws Exception {
        backend();
        HomeScreenActivity home = home("nandini@example.com", "affiliate789");

        // Links: the courses newest first, each with the affiliate's code.
        drawer(home, R.id.nav_affiliate_links);
        RecyclerView links = list(home);
        // The links load asynchronously; the count of 3 is one link per course.
        waitFor(() -> links.getAdapter().getItemCount() == 3);
        // Laying out the list creates its child views, so getChildAt(0) below returns the first
        // row.
        layOut(links);
        String link = "https://reader.example/s/store/courses/description/c-701--data-handling?affCode=NANDINI10";
        // The first row is the newest course, with its store link ending in the affiliate's code.
        assertTrue(texts(links.getChildAt(0)).contains("Data Handling\n" + link));
        links.getChildAt(0).findViewById(R.id.link_copy).performClick();
        // Copy puts the link itself on the clipboard as the first clip item.
        assertEquals(link, ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard.", ShadowToast.getTextOfLatestToast());
        links.getChildAt(0).findViewById(R.id.link_share).performClick();
        // Share starts a chooser, so the share Intent is read from the chooser's EXTRA_INTENT.
        Intent share = nextScreen(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        // The search of the links: titles suggested, then the matching links.
        tapMenu(home, R.id.store_search);
        SearchActivity search = launch(SearchActivity.class, nextScreen(home));
        // The SearchBox's text field is the second child of its first child.
        EditText text = (EditText) ((ViewGroup) ((SearchBox) search.findViewById(R.id.searchbox)).getChildAt(0)).getChildAt(1);
        text.setText("num");
        // The search action submits the query "num", which matches one course title.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = list(search);
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        assertTrue(texts(layOut(found)).contains("Number Theory"));

        // Codes: the affiliate's own, for one course or for all.
        drawer(home, R.id.nav_affiliate_codes);
        RecyclerView codes = list(home);
        waitFor(() -> codes.getAdapter().getItemCount() == 2);
        assertTrue(texts(layOut(codes)).contains("Data Handling\nNANDINI-DATA"));
        assertTrue(texts(layOut(codes)).contains("All courses\nNANDINI-ALL"));
    }

    @Test
    public void aLearnerBecomesAnAffiliateOnceAfterTheTerms() throws Exception {
        Backend backend = backend();
        HomeScreenActivity home = home("kiran.home@example.com", "refer321");
        // A learner who is not an affiliate has no affiliate item in the drawer.
        assertNull(drawerMenu(home).findItem(R.id.nav_affiliate));

        home.findViewById(R.id.become_affiliate).performClick();
        accept();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "You are now an affiliate.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The user's isAffiliate flag is set in the backend.
        assertTrue(user(backend, "user-home-2").getBoolean("isAffiliate"));

        // Asking again is refused.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        home.findViewById(R.id.become_affiliate).performClick();
        accept();
        // A second request is refused, and the app shows its generic error toast.
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNewUserWhoBecomesAnAffiliateLinksWithTheCodeTheyGotAtSignUp() throws Exception {
        Backend backend = backend();
        UserSignUpActivity signUp = UserSignUpActivityTest.openSignUp();
        UserSignUpActivityTest.fill(signUp, "Meera Joshi", "meera.new@example.com", "Reading123", "9000000031", "Pune");
        signUp.findViewById(R.id.signup_button).performClick();
        waitFor(signUp::isFinishing);
        // Permissions are granted before the home screen is launched from the screen sign-up
        // starts.
        grantPermissions();
        HomeScreenActivity home = launch(HomeScreenActivity.class, nextScreen(signUp));
        home.findViewById(R.id.become_affiliate).performClick();
        accept();
        // Any dialog means the join request has been answered.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The app opened again in the same session links with the user's code.
        HomeScreenActivity again = launch(HomeScreenActivity.class, startApp());
        drawer(again, R.id.nav_affiliate_links);
        RecyclerView links = list(again);
        waitFor(() -> links.getAdapter().getItemCount() == 3);
        String code = CourseSupport.find(backend.data().getJSONArray("users"), "email", "meera.new@example.com").optString("referCode");
        // The code goes in the failure message, and it must be upper-case letters and digits only.
        assertTrue(code, code.matches("[A-Z0-9]+"));
        // The code ends the link line, so it is followed by the row's newline.
        assertTrue(texts(layOut(links).getChildAt(0)).contains("?affCode=" + code + "\n"));
    }

    /**
     * Searches the backend's users by _id and fails the test when none matches.
     */
    private static JSONObject user(Backend backend, String id) throws Exception {
        org.json.JSONArray users = backend.data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (id.equals(users.getJSONObject(i).getString("_id"))) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError("no user " + id);
    }

    /**
     * Confirms the terms dialog, then resets the shadow's dialog record so that later waits see
     * only dialogs shown after this point.
     */
    private static void accept() throws Exception {
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    /** The list of the affiliate page a screen shows, once laid out. */
    private static RecyclerView list(androidx.fragment.app.FragmentActivity screen) throws Exception {
        final RecyclerView[] found = new RecyclerView[1];
        waitFor(() -> {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AffiliateLinksFragment && fragment.isResumed() && fragment.getView() != null) {
                    found[0] = fragment.getView().findViewById(R.id.course_items_list);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
