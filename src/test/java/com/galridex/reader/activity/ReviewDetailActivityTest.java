/*
 * Drives ReviewDetailActivity under Robolectric against the test backend, signed in as one
 * learner, to check the reviews a course shows. The first test opens a course with thirteen
 * reviews and sees only twelve rows at first. Binding every row loads the next page, which brings
 * the count to thirteen. It then opens a course the user has reviewed and expects that review
 * first, with its delete button shown. The second test removes the network before a delete and
 * expects a toast and an unchanged list.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.bindAll;
import static com.galridex.reader.StoreTestSupport.row;
import static com.galridex.reader.StoreTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReviewDetailActivityTest {

    @Test
    public void allReviewsPageByTwelveWithTheUsersOwnReviewFirst() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        // The course_id extra picks which course's reviews the activity loads.
        ReviewDetailActivity calculus = launch(ReviewDetailActivity.class, new Intent().putExtra("course_id", "c-105"));
        RecyclerView list = calculus.findViewById(R.id.discussion_vertical_list);
        // The reviews are numbered 1 to 13, so a first page of twelve leaves one review for the
        // next page.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // Newest first; each row: name, time, text.
        assertTrue(rows(list).startsWith("Learner 13|"));
        assertTrue(rows(list).contains("|Review number 13 of the calculus course.|"));
        // The twelfth row asks for the next page.
        bindAll(list);
        // Twelve from the first page plus the one left makes thirteen, and under newest-first
        // order the last row is review number 1.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        assertTrue(rows(list).endsWith("|Review number 1 of the calculus course.|\n"));

        ReviewDetailActivity linear = launch(ReviewDetailActivity.class, new Intent().putExtra("course_id", "c-102"));
        RecyclerView mine = linear.findViewById(R.id.discussion_vertical_list);
        waitFor(() -> mine.getAdapter().getItemCount() == 3);
        // The user's own review leads the list ahead of the other two.
        assertTrue(rows(mine).startsWith("Ravi Kumar|"));
        assertTrue(rows(mine).split("\n")[0].contains("|Clear explanations of every step.|"));
        // The delete button is visible on the user's own row and gone on the next row, which
        // belongs to someone else.
        assertEquals(View.VISIBLE, row(mine, 0).findViewById(R.id.delete_btn).getVisibility());
        assertEquals(View.GONE, row(mine, 1).findViewById(R.id.delete_btn).getVisibility());
    }

    @Test
    public void aReviewDeletedWithoutAConnectionStaysAndTheUserIsTold() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        ReviewDetailActivity linear = launch(ReviewDetailActivity.class, new Intent().putExtra("course_id", "c-102"));
        RecyclerView mine = linear.findViewById(R.id.discussion_vertical_list);
        waitFor(() -> mine.getAdapter().getItemCount() == 3);

        ConnectivityManager connectivity = (ConnectivityManager) linear.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection when the delete is tapped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(mine, 0).findViewById(R.id.delete_btn).performClick();
        waitFor(() -> "No internet connection.".equals(ShadowToast.getTextOfLatestToast()));
        // The row is still there, so nothing is removed locally when the request cannot be sent.
        assertEquals(3, mine.getAdapter().getItemCount());
        assertTrue(rows(mine).startsWith("Ravi Kumar|"));
    }
}
