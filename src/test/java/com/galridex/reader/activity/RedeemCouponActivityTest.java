/*
 * Checks the access-code screen. An empty field gives a toast. An unknown code gives an error
 * dialog and the screen stays. A valid code grants its course, records an access grant for the
 * user and leads to the My Courses tab. The same user's second use of that code is refused. The
 * answer helper drives each attempt and returns the dialog's message.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.galridex.neeraj.reader.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RedeemCouponActivityTest {

    @Test
    public void anAccessCodeGrantsItsCourseOnceAndLeadsToMyCourses() throws Exception {
        backend();
        nextScreen(signIn("ira.redeem@example.com", "codes791"));
        RedeemCouponActivity redeem = launch(RedeemCouponActivity.class, new Intent());

        redeem.findViewById(R.id.applyCouponButton).performClick();
        // An empty field is rejected with a toast instead of a dialog.
        assertEquals("Enter your access code", ShadowToast.getTextOfLatestToast());
        assertEquals("This access code is not valid", answer(redeem, "WRONG1"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the error dialog keeps the screen open and starts nothing.
        assertFalse(redeem.isFinishing());
        assertNull(nextScreen(redeem));

        assertEquals("Access code applied.", answer(redeem, "FREECOURSE"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local variable, so the intent is passed out through a
        // one-element array. Home starts only after the dialog's button is pressed, hence the
        // polling.
        waitFor(() -> (next[0] = nextScreen(redeem)) != null);
        Intent home = next[0];
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
        JSONArray grants = Backend.get().data().getJSONArray("accessGrants");
        // The newest grant, last in the array, belongs to this user.
        assertEquals("user-pay-9", grants.getJSONObject(grants.length() - 1).getString("userId"));

        RedeemCouponActivity again = launch(RedeemCouponActivity.class, new Intent());
        // A new screen, the same user and the same code: the backend remembers the earlier use.
        assertEquals("You have already used this access code", answer(again, "FREECOURSE"));
    }

    /** Types a code, applies it and returns the message the screen's dialog shows. */
    private static String answer(RedeemCouponActivity redeem, String code) throws Exception {
        // The dialog from the previous attempt is remembered so the wait needs a new one. Without
        // this, the old dialog would end the wait at once, and its old message would be returned.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) redeem.findViewById(R.id.redeemCoupanEditText)).setText(code);
        redeem.findViewById(R.id.applyCouponButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
