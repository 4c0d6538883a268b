/*
 * Checks the shipment tracking dialog opened over the purchase history screen once a user is
 * signed in. The dialog gets its shipments as a serialized list under the "TRACK_ITEMS_LIST"
 * argument and shows them under a header row. A row's Track button opens that shipment's tracking
 * page in the app's web view, and the close button dismisses the dialog.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.AppTestSupport.backend;
import static com.galridex.reader.AppTestSupport.launch;
import static com.galridex.reader.AppTestSupport.nextScreen;
import static com.galridex.reader.AppTestSupport.signIn;
import static com.galridex.reader.AppTestSupport.waitFor;
import static com.galridex.reader.StoreTestSupport.row;
import static com.galridex.reader.StoreTestSupport.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.TrackItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TrackItemsDialogFragmentTest {

    /**
     * Builds a shipment with only a name and a tracking id set; every other TrackItem field keeps
     * its default.
     */
    private static TrackItem item(String name, String trackingId) {
        TrackItem item = new TrackItem();
        item.setItemName(name);
        item.setPickrrTrackingId(trackingId);
        return item;
    }

    @Test
    public void anOrderShippedInPartsListsEachPartAndOpensItsTrackingPage() throws Exception {
        backend();
        signIn("asha@example.com", "reader123");
        PurchaseHistoryActivity history = launch(PurchaseHistoryActivity.class, new Intent());
        // As the purchase history's track button shows it for an order with several shipments.
        ArrayList<TrackItem> shipments = new ArrayList<>();
        shipments.add(item("Physics Lab Kit", "PKR1001"));
        shipments.add(item("Printed Workbook", "PKR1002"));
        TrackItemsDialogFragment dialog = new TrackItemsDialogFragment();
        Bundle bundle = new Bundle();
        // The argument key must be the one the dialog reads. The list is passed as an ArrayList
        // because that type is Serializable and can go into a Bundle.
        bundle.putSerializable("TRACK_ITEMS_LIST", shipments);
        dialog.setArguments(bundle);
        // show() commits its fragment transaction asynchronously, so the dialog's view exists only
        // after the wait below.
        dialog.show(history.getSupportFragmentManager(), dialog.getTag());
        waitFor(() -> dialog.getView() != null);

        RecyclerView list = dialog.getView().findViewById(R.id.rv_track_items);
        // Row 0 is the header, so the two shipments are rows 1 and 2, in the order they were
        // added.
        assertEquals("Item Name|Status|\nPhysics Lab Kit|Track|\nPrinted Workbook|Track|\n", rows(list));

        // No browser for a custom tab here: the page opens in the app's web view.
        row(list, 2).findViewById(R.id.txt_track).performClick();
        // Row 2 holds the second shipment, PKR1002, so that id must end the tracking URL checked
        // below.
        Intent tracking = nextScreen(history);
        assertEquals(WebviewActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals("https://www.pickrr.com/tracking/#/?tracking_id=PKR1002", tracking.getStringExtra("URL"));

        dialog.getView().findViewById(R.id.close_dialog).performClick();
        // Dismissal is also asynchronous: isAdded() turns false only once the removing transaction
        // has run.
        waitFor(() -> !dialog.isAdded());
    }
}
