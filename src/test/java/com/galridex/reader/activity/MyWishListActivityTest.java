/*
 * Checks the wishlist screen for two users. For a user with saved courses, the list fills with
 * them, and tapping a row opens StoreCourseDetailActivity with that course's web url. For a user
 * with none, the no-data text appears and the adapter stays empty. Each test signs in, launches
 * the screen with an empty intent and polls until the asynchronous load settles.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.CourseSupport.layOut;
import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWishListActivityTest {

    @Test
    public void wishlistShowsTheSavedCoursesWhichOpenTheirStorePage() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        MyWishListActivity wishlist = launch(MyWishListActivity.class, new Intent());
        RecyclerView list = wishlist.findViewById(R.id.course_items_list);

        // Waits for exactly the two saved courses before any row is read.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The list is laid out before its text is read, so that its row views exist.
        assertTrue(texts(layOut(list)).contains("Geometry in Practice"));
        assertTrue(texts(layOut(list)).contains("Vedic Maths"));

        // Adapter position 0 is Geometry in Practice, whose web url is passed on as
        // COURSE_WEB_URL.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent course = nextScreen(wishlist);
        assertEquals(StoreCourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("geometry-in-practice", course.getStringExtra("COURSE_WEB_URL"));
    }

    @Test
    public void anEmptyWishlistSaysSo() throws Exception {
        backend();
        signIn("kiran.home@example.com", "refer321");
        MyWishListActivity wishlist = launch(MyWishListActivity.class, new Intent());
        TextView empty = wishlist.findViewById(R.id.no_data_text);

        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No course found.", empty.getText().toString());
        assertEquals(0, ((RecyclerView) wishlist.findViewById(R.id.course_items_list)).getAdapter().getItemCount());
    }
}
