/*
 * Tests the store's end-level item list under Robolectric against the test backend. Each test
 * launches the list with the extras a store section's "view more" passes, then polls until the
 * RecyclerView holds the expected count. The filter helper opens the filters screen from the list,
 * picks values tab by tab, applies them and delivers the result back to the list, which then
 * reloads with the new query. The tests cover paging by twelve, the QUERY_DATA JSON the filters
 * build, the filter bar's label, rows rebound to other courses after a reload, and the message
 * shown for an empty section.
 */
package com.galridex.reader.activity;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.bindAll;
import static com.galridex.reader.StoreTestSupport.row;
import static com.galridex.reader.StoreTestSupport.rows;
import static com.galridex.reader.StoreTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreEndLevelItemListActivityTest {

    /** As "view more" of a store section starts the list (AppUtils.parseStoreHomeItem's values). */
    private static Intent viewMore(String title, String query, int level, String sortBy, String sortDir) {
        // HOME_ITEMS_JSON and FILTER_LABEL start empty, so the items must come from the backend,
        // and the first test expects the filter bar to read just "Filters".
        return new Intent()
                .putExtra("HOME_ITEMS_JSON", "")
                .putExtra("ITEMS_TYPE", "courses")
                .putExtra("ITEMS_TITLE", title)
                .putExtra("QUERY_DATA", query)
                .putExtra("ITEM_LEVEL", level)
                .putExtra("SORT_BY", sortBy)
                .putExtra("SORT_DIR", sortDir)
                .putExtra("FILTER_LABEL", "");
    }

    /** Opens the filter screen from the list's filter bar, picks values on the tabs given, and applies. */
    private static Intent filter(StoreEndLevelItemListActivity list, String... tabsAndValues) throws Exception {
        list.findViewById(R.id.filter_label).performClick();
        // The intent the tap starts is captured and launched by hand, so the test controls both
        // screens.
        Intent open = nextScreen(list);
        assertEquals(StoreFiltersActivity.class.getName(), open.getComponent().getClassName());
        StoreFiltersActivity filters = launch(StoreFiltersActivity.class, open);
        RecyclerView values = filters.findViewById(R.id.filter_values_list);
        // The value rows load from the backend, so nothing can be picked until the first tab has
        // values.
        waitFor(() -> values.getAdapter().getItemCount() > 0);
        TabLayout tabs = filters.findViewById(R.id.tabs);
        // tabsAndValues is read in pairs of tab title and value text, so it must have an even
        // length.
        for (int i = 0; i < tabsAndValues.length; i += 2) {
            // indexOf gives -1 for an unknown title, for which getTabAt returns null, so a
            // misspelt tab fails here.
            tabs.getTabAt(indexOf(tabs, tabsAndValues[i])).select();
            // Binding every row makes each value a real view before withText searches for it by
            // its text.
            bindAll(values);
            withText(values, tabsAndValues[i + 1]).performClick();
        }
        filters.findViewById(R.id.apply_filters_button).performClick();
        assertTrue(filters.isFinishing());
        // Feeding the finished screen's result code and intent to the list's activity result is
        // what makes the list reload with the new query.
        shadowOf(list).receiveResult(open, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        // The result intent carries the QUERY_DATA the list now uses, which the tests inspect.
        return shadowOf(filters).getResultIntent();
    }

    private static int indexOf(TabLayout tabs, String title) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tab text is a CharSequence, so it is compared with contentEquals, not equals.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void sortedListPagesByTwelveAndFiltersNarrowIt() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        StoreEndLevelItemListActivity list = launch(StoreEndLevelItemListActivity.class,
                viewMore("All Courses A-Z", "{}", 0, "galridex:resource.galridex:title", "1"));
        RecyclerView items = list.findViewById(R.id.store_items_list);
        // The sort ascends by title ("1"), and the first page holds 12 of the 14 matching courses.
        waitFor(() -> items.getAdapter().getItemCount() == 12);
        assertEquals("All Courses A-Z", String.valueOf(list.getSupportActionBar().getTitle()));
        assertEquals("Filters", ((TextView) list.findViewById(R.id.filter_label)).getText().toString());

        // Binding the last row asks for the next page: the last two courses.
        bindAll(items);
        waitFor(() -> items.getAdapter().getItemCount() == 14);
        assertTrue(rows(items).startsWith("Algebra Basics|"));
        assertTrue(rows(items).contains("\nVectors Workshop|"));

        // "Hindi (2)" is the value row's text, with its count in brackets.
        Intent hindi = filter(list, "Language", "Hindi (2)");
        assertEquals("{\"galridex:resource.galridex:language\":[\"hi\"]}", hindi.getStringExtra("QUERY_DATA"));
        waitFor(() -> items.getAdapter().getItemCount() == 2);
        // The label names each filter group in use in short form, here only language.
        assertEquals("Filters: Lang", ((TextView) list.findViewById(R.id.filter_label)).getText().toString());
        assertTrue(rows(items).startsWith("Coordinate Geometry|"));
        assertTrue(rows(items).contains("\nTrigonometry Drills|"));

        // Price takes one range: the second pick replaces the first. Hindi stays picked. The counts are of the
        // list without its filters.
        Intent priced = filter(list, "Price", "1 - 500 (4)", "Price", "501 - 1000 (7)");
        // The price range is stored as one "501-1000" string, while language stays a JSON array of
        // codes.
        JSONObject query = new JSONObject(priced.getStringExtra("QUERY_DATA"));
        assertEquals("501-1000", query.getString("galridex:resource.galridex:price"));
        assertEquals("[\"hi\"]", query.getJSONArray("galridex:resource.galridex:language").toString());
        // Hindi and 501-1000 together leave a single course.
        waitFor(() -> items.getAdapter().getItemCount() == 1);
        assertTrue(rows(items).startsWith("Coordinate Geometry|"));
        assertEquals("Filters: Lang, Price", ((TextView) list.findViewById(R.id.filter_label)).getText().toString());
    }

    @Test
    public void aRowRecycledForAnotherCourseShowsThatCoursesCountsAndBuyButton() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        // The first rows: Linear Equations, which has users, and Probability Primer, which has no pricing plan.
        StoreEndLevelItemListActivity list = launch(StoreEndLevelItemListActivity.class, viewMore("Courses A-Z",
                "{\"galridex:resource.galridex:price\":\"1-500\"}", 0, "galridex:resource.galridex:title", "1"));
        RecyclerView items = list.findViewById(R.id.store_items_list);
        // The starting query already limits price to 1-500, which gives four courses.
        waitFor(() -> items.getAdapter().getItemCount() == 4);

        // Their rows now show Coordinate Geometry, without users, and Geometry Essentials, priced before tax.
        filter(list, "Price", "501 - 1000 (7)");
        waitFor(() -> items.getAdapter().getItemCount() == 7);
        // Row 0 showed a course with users before the reload; a binding that kept that visibility
        // would fail this check.
        assertEquals(View.GONE, row(items, 0).findViewById(R.id.user_count_container).getVisibility());
        // The price view must be shown for the new course even though the row's earlier course had
        // no pricing plan.
        assertEquals(View.VISIBLE, row(items, 1).findViewById(R.id.price_store_item).getVisibility());
    }

    @Test
    public void aSectionWithNoItemsSaysSo() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        StoreEndLevelItemListActivity list = launch(StoreEndLevelItemListActivity.class,
                viewMore("Music", "{\"galridex:resource.galridex:filter1\":\"Music\"}", 1, "createdDate", "-1"));
        TextView empty = list.findViewById(R.id.no_data_text);
        // The empty text appears only after the fetch returns, so it is polled rather than checked
        // at once.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No data found.", empty.getText().toString());
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.store_items_list)).getAdapter().getItemCount());
    }
}
