/*
 * Tests the video detail page under Robolectric: a page opened by its web URL counts as loaded
 * once the title view has text, and its price, description and related videos are then checked. A
 * priced video goes to the shopping cart and stays unowned; a free video is added to the library
 * and a dialog confirms it; a URL the backend does not know ends in an error toast. Tapping a
 * related video finishes the page and starts a new detail page for that video.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.dialog;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.owns;
import static com.galridex.reader.StoreTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreVideoDetailActivityTest {

    private static String text(StoreVideoDetailActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static StoreVideoDetailActivity open(String webUrl) throws Exception {
        StoreVideoDetailActivity page = launch(StoreVideoDetailActivity.class, new Intent().putExtra("VIDEO_WEB_URL", webUrl));
        // The title view starts empty, so text in it means the video's details have arrived.
        waitFor(() -> text(page, R.id.video_title).length() > 0);
        return page;
    }

    @Test
    public void videoPageShowsTheVideoAndRelatedOnesAndAPaidVideoGoesToTheCart() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        StoreVideoDetailActivity page = open("newtons-laws-explained");
        assertEquals("Newton's Laws Explained", String.valueOf(page.getSupportActionBar().getTitle()));
        assertEquals("Lumen Books", text(page, R.id.video_publisher));
        assertEquals("INR199", text(page, R.id.item_price));
        // The list price is 199 and the selling price 99: (199 - 99) / 199 = 0.5025, shown as 50%,
        // with "OFF" in capitals, unlike the package page.
        assertEquals("(50% OFF)", text(page, R.id.item_discount));
        assertEquals("BUY INR99", text(page, R.id.video_buy_btn));
        assertEquals("Newton's Laws Explained for self-study, with worked examples.", text(page, R.id.description_text));
        RecyclerView related = page.findViewById(R.id.related_videos_horizontal_list);
        waitFor(() -> related.getAdapter().getItemCount() == 2);

        page.findViewById(R.id.read_more_description).performClick();
        // "Read more" opens a screen that receives the video's title as BOOK_TITLE.
        assertEquals("Newton's Laws Explained", nextScreen(page).getStringExtra("BOOK_TITLE"));

        page.findViewById(R.id.video_buy_btn).performClick();
        assertEquals("v-501", ShoppingCartDialogFragment.getInstance().getItems().get(0).getItemId());
        // The cart holds the video, but the user does not own it until it is paid for.
        assertFalse(owns("user-2", "v-501"));

        row(related, 0).findViewById(R.id.img_store_item).performClick();
        // The page finishes before the related video's page opens, so detail pages do not pile up
        // on the back stack.
        assertTrue(page.isFinishing());
        assertEquals("cell-structure", nextScreen(page).getStringExtra("VIDEO_WEB_URL"));
    }

    @Test
    public void aFreeVideoIsAddedToTheLibraryAndAnUnknownOneIsAnError() throws Exception {
        backend();
        signIn("ravi@example.com", "books456");
        StoreVideoDetailActivity page = open("chemical-reactions");
        // A free video shows "FREE" where the discount goes and "ADD" on the buy button.
        assertEquals("FREE", text(page, R.id.item_discount));
        assertEquals("ADD", text(page, R.id.video_buy_btn));
        page.findViewById(R.id.video_buy_btn).performClick();
        waitFor(() -> owns("user-2", "v-502"));
        // The confirmation dialog may appear after the ownership change, so it is polled
        // separately.
        waitFor(() -> dialog() != null);
        assertEquals("The Video is being added to your library.", String.valueOf(shadowOf(dialog()).getMessage()));

        // The unknown video gets its own launch; its failure shows only as a toast.
        launch(StoreVideoDetailActivity.class, new Intent().putExtra("VIDEO_WEB_URL", "no-such-video"));
        waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
