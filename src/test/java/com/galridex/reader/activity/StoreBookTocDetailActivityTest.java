/*
 * Checks the full contents screen reached from a book detail page's read-more link. Top-level
 * chapters are listed; clicking a chapter that has parts expands them beneath it, and clicking it
 * again collapses them. The contents screen is launched with the exact intent the detail page
 * started, so the handoff between the two screens is covered.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.texts;
import static com.galridex.reader.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreBookTocDetailActivityTest {

    /**
     * Joins the texts of every row the adapter produces, building each view fresh, so the result
     * follows the adapter's rows, not what is laid out on screen.
     */
    private static String shown(ListView tree) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            out.append(texts(tree.getAdapter().getView(i, null, tree)));
        }
        return out.toString();
    }

    @Test
    public void fullContentsShowChaptersThatOpenToTheirParts() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        StoreBookDetailActivity book = launch(StoreBookDetailActivity.class, new Intent().putExtra("BOOK_WEB_URL", "calculus-made-simple"));
        waitFor(() -> ((TextView) book.findViewById(R.id.toc_text)).length() > 0);
        book.findViewById(R.id.read_more_toc).performClick();

        StoreBookTocDetailActivity contents = launch(StoreBookTocDetailActivity.class, nextScreen(book));
        assertEquals("Calculus Made Simple", String.valueOf(contents.getSupportActionBar().getTitle()));
        TreeViewList tree = contents.findViewById(R.id.store_main_tree_view);
        // All six chapters appear here, while the detail page's preview shows only the first five.
        assertEquals("Limits\nDerivatives\nRules of differentiation\nIntegrals\nAreas under curves\nSeries\n", shown(tree));

        // Position 1 is Derivatives; its two parts are inserted right after it.
        shadowOf(tree).performItemClick(1);
        assertEquals("Limits\nDerivatives\nDerivatives, part 1\nDerivatives, part 2\nRules of differentiation\nIntegrals\n"
                + "Areas under curves\nSeries\n", shown(tree));
        shadowOf(tree).performItemClick(1);
        // A second click on the same row folds the parts away, back to six rows.
        assertEquals(6, tree.getAdapter().getCount());
    }
}
