/*
 * Checks the course detail page, opened by a course's web URL slug, along its main paths. These
 * are showing price, ratings and the latest reviews; writing and deleting a review; choosing a
 * pricing plan, one-step checkout and free enrollment; a recurring plan through billing and
 * payment; and a signed-out visitor sent to login. Each test starts the backend and, except the
 * last, signs in before opening the page. Results are checked through the shared shopping cart,
 * the backend's ownership and review records, or the next screen started.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.owns;
import static com.galridex.reader.StoreTestSupport.recorded;
import static com.galridex.reader.StoreTestSupport.row;
import static com.galridex.reader.StoreTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.AddReviewSheet;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreCourseDetailActivityTest {

    private static String text(StoreCourseDetailActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Launches with the given intent and waits for the course title, the sign that the course has
     * loaded; unknown slugs are launched directly because their title never fills.
     */
    private static StoreCourseDetailActivity open(Intent intent) throws Exception {
        StoreCourseDetailActivity page = launch(StoreCourseDetailActivity.class, intent);
        waitFor(() -> text(page, R.id.course_title).length() > 0);
        return page;
    }

    @Test
    public void coursePageShowsPriceRatingsAndTheLatestReviewsAndBuysFromTheDescription() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        StoreCourseDetailActivity page = open(new Intent().putExtra("COURSE_WEB_URL", "linear-equations"));

        assertEquals("Linear Equations", String.valueOf(page.getSupportActionBar().getTitle()));
        assertEquals("Reader Academy", text(page, R.id.course_publisher));
        // Learner and discussion counts share one label.
        assertEquals("64 learners, 5 discussions", text(page, R.id.course_user_counts));
        // The average to one decimal, followed by the number of ratings.
        assertEquals("4.0 (3 ratings)", text(page, R.id.rating_label));
        assertEquals("INR999", text(page, R.id.item_price));
        assertEquals("(50% off)", text(page, R.id.item_discount));
        // The button shows the price after the discount, 499, not the list price of 999.
        assertEquals("Buy INR 499", text(page, R.id.course_buy_btn));
        assertEquals("Linear Equations: lessons, practice sets and a final test.", text(page, R.id.description_text));
        RecyclerView reviews = page.findViewById(R.id.reviews_list);
        // Reviews load separately from the course, so their count is waited for.
        waitFor(() -> reviews.getAdapter().getItemCount() == 3);
        // Newest first; the review waiting for moderation isn't shown.
        assertTrue(rows(reviews).startsWith("Kiran Patel|"));
        assertTrue(rows(reviews).contains("|Could use more examples.|"));
        // The write button is shown here; the second test shows it hidden once the user's own
        // review is listed.
        assertEquals(View.VISIBLE, page.findViewById(R.id.write_review_button).getVisibility());

        page.findViewById(R.id.view_all_reviews).performClick();
        Intent all = nextScreen(page);
        assertEquals(ReviewDetailActivity.class.getName(), all.getComponent().getClassName());
        // The full review list is given the course id, not the slug.
        assertEquals("c-102", all.getStringExtra("course_id"));

        // "Add to cart" on the description page comes back as result code 2 and buys the course.
        page.findViewById(R.id.read_more_description).performClick();
        Intent description = nextScreen(page);
        assertEquals(StoreBookDescriptionDetailActivity.class.getName(), description.getComponent().getClassName());
        // Feeds back the result the description page returns for add to cart; the course then
        // lands first in the cart.
        shadowOf(page).receiveResult(description, 2, new Intent().putExtra("IS_BUTTON_CLICKED", true));
        assertEquals("c-102", ShoppingCartDialogFragment.getInstance().getItems().get(0).getItemId());
    }

    @Test
    public void aSignedInUserWritesAReviewAndDeletesIt() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        StoreCourseDetailActivity page = open(new Intent().putExtra("COURSE_WEB_URL", "geometry-essentials"));
        // This course has no reviews, so the empty-state text appears once loading ends.
        waitFor(() -> page.findViewById(R.id.no_reviews_text).getVisibility() == View.VISIBLE);
        assertEquals("No reviews yet.", text(page, R.id.no_reviews_text));

        page.findViewById(R.id.write_review_button).performClick();
        // The sheet is added as a tagged fragment, possibly after the click returns, so the test
        // waits for it.
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("Add Review Sheet") != null);
        AddReviewSheet sheet = (AddReviewSheet) page.getSupportFragmentManager().findFragmentByTag("Add Review Sheet");
        View form = sheet.getView();
        ((EditText) form.findViewById(R.id.add_review_edit_text)).setText("Proofs are explained well.");

        // Without stars the stand-in refuses the review: the sheet stays and its button works again.
        form.findViewById(R.id.post_review_button).performClick();
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed post leaves the button enabled for another try and stores no review for the
        // course.
        assertTrue(form.findViewById(R.id.post_review_button).isEnabled());
        assertEquals(0, recorded("storeReviews", "courseId", "c-103").length());

        ((RatingBar) form.findViewById(R.id.add_user_rating_bar)).setRating(4);
        form.findViewById(R.id.post_review_button).performClick();
        waitFor(() -> "Your review has been posted.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, recorded("storeReviews", "courseId", "c-103").getJSONObject(0).getInt("rating"));
        RecyclerView reviews = page.findViewById(R.id.reviews_list);
        waitFor(() -> reviews.getAdapter().getItemCount() == 1);
        // The new review heads the list under the user's name, and its row ends with My review and
        // the text.
        assertTrue(rows(reviews).startsWith("Asha Rao|"));
        assertTrue(rows(reviews).endsWith("|My review|Proofs are explained well.|\n"));
        // Once the user has a review listed, the write button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.write_review_button).getVisibility());

        // Deleting removes the stored record; afterwards the write button and the empty-state text
        // come back.
        row(reviews, 0).findViewById(R.id.delete_btn).performClick();
        waitFor(() -> recorded("storeReviews", "courseId", "c-103").length() == 0);
        waitFor(() -> page.findViewById(R.id.write_review_button).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_reviews_text).getVisibility());
    }

    @Test
    public void plansAreChosenBeforeBuyingOneStepCheckoutAndAFreeCourseIsEnrolled() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        StoreCourseDetailActivity plans = open(new Intent()
                .putExtra("COURSE_WEB_URL", "maths-olympiad-prep").putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true));
        // The variant message shows when the opener asks for it with SHOW_PRODUCT_VARIANT_MESSAGE.
        assertEquals(View.VISIBLE, plans.findViewById(R.id.product_variant_message).getVisibility());
        RecyclerView planList = plans.findViewById(R.id.pricing_plans_list);
        // Each plan row lists its name, term and price.
        assertEquals("Video lessons|3 months|INR999|\nLessons and mentoring|6 months|INR1999|\n", rows(planList));

        row(planList, 1).performClick();
        // Picking the second plan switches the buy price to that plan's 1999.
        assertEquals("Buy INR 1999", text(plans, R.id.course_buy_btn));
        plans.findViewById(R.id.course_buy_btn).performClick();
        ShoppingCartOrderEntity inCart = ShoppingCartDialogFragment.getInstance().getItems().get(0);
        assertEquals("c-110", inCart.getItemId());
        // The cart item takes the chosen plan's price as its subtotal.
        assertEquals("1999", inCart.getSubTotal());

        StoreCourseDetailActivity oneStep = open(new Intent().putExtra("COURSE_WEB_URL", "vectors-workshop"));
        // This course skips the cart: buying starts the single-click checkout with the order item
        // passed as a serializable extra.
        oneStep.findViewById(R.id.course_buy_btn).performClick();
        Intent checkout = nextScreen(oneStep);
        assertEquals(SingleClickCheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("c-111", ((ShoppingCartOrderEntity) checkout.getSerializableExtra("ITEM")).getItemId());

        StoreCourseDetailActivity free = open(new Intent().putExtra("COURSE_WEB_URL", "algebra-basics"));
        // A free course shows Free in the discount label, and buying enrolls the user directly.
        assertEquals("Free", text(free, R.id.item_discount));
        free.findViewById(R.id.course_buy_btn).performClick();
        waitFor(() -> owns("user-2", "c-101"));

        // An unknown slug ends in the generic error toast.
        launch(StoreCourseDetailActivity.class, new Intent().putExtra("COURSE_WEB_URL", "no-such-course"));
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCourseWithARecurringPlanGoesToTheSubscriptionCheckout() throws Exception {
        backend();
        nextScreen(signIn("ravi@example.com", "books456"));
        StoreCourseDetailActivity page = open(new Intent().putExtra("COURSE_WEB_URL", "physics-mechanics"));
        page.findViewById(R.id.course_buy_btn).performClick();
        // Buying a course with a recurring plan opens billing details first; the test launches
        // that screen from the intent the page started.
        BillingDetailsActivity billing = launch(BillingDetailsActivity.class, nextScreen(page));

        PaymentTestSupport.confirmDetails(billing);
        Intent gateway = PaymentTestSupport.pay(billing);
        // The gateway intent carries ALLOW_SUB, and the stored order is marked as a subscription
        // with a monthly item description.
        assertTrue(gateway.hasExtra("ALLOW_SUB"));
        JSONObject order = PaymentTestSupport.order(gateway.getStringExtra("ORDER_ID"));
        assertTrue(order.getBoolean("subscription"));
        assertEquals("Online | Monthly", order.getJSONArray("items").getJSONObject(0).getString("description"));
        assertEquals("123456", order.getString("RESPCODE"));
    }

    @Test
    public void aSignedOutVisitorIsSentToLoginToBuyOrReviewAndComesBackToTheCourse() throws Exception {
        backend();
        // No sign-in happens in this test; the splash screen is run until it finishes before the
        // page opens.
        SplashScreenActivity splash = launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(splash::isFinishing);
        StoreCourseDetailActivity page = open(new Intent().putExtra("COURSE_WEB_URL", "linear-equations"));

        page.findViewById(R.id.course_buy_btn).performClick();
        // Buying while signed out goes to login with the course slug and a flag set, so the
        // visitor can come back to this course; the page finishes and the cart stays empty.
        Intent login = nextScreen(page);
        assertEquals(LoginScreenActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("linear-equations", login.getStringExtra("COURSE_WEB_URL"));
        assertTrue(login.getBooleanExtra("BOOK_ENTITY_FLAG", false));
        assertTrue(page.isFinishing());
        assertTrue(ShoppingCartDialogFragment.getInstance().getItems().isEmpty());

        StoreCourseDetailActivity again = open(new Intent().putExtra("COURSE_WEB_URL", "linear-equations"));
        // Writing a review while signed out also goes to login, and no review sheet is added.
        again.findViewById(R.id.write_review_button).performClick();
        assertEquals(LoginScreenActivity.class.getName(), nextScreen(again).getComponent().getClassName());
        assertNull(again.getSupportFragmentManager().findFragmentByTag("Add Review Sheet"));
    }
}
