/*
 * Shows a store popup for the book held in the clicked view's tag, titling its first item by
 * price. Choosing the buy item adds the book to the library and refreshes the activity's options
 * menu. The currency label is read once, when the listener is built.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.BookPurchaseHelper;

public class StoreMenuClickListener implements View.OnClickListener {

    private Context mContext;
    private String currencySymbol;

    public StoreMenuClickListener(Context mContext) {
        this.mContext = mContext;
        // An empty organisation currency code falls back to the app's string resource.
        currencySymbol = AppSettingsStore.getInstance(mContext).getOrganisationCurrencyCode();
        if (currencySymbol.isEmpty()) {
            currencySymbol = this.mContext.getResources().getString(R.string.currency_symbol);
        }

    }

    @Override
    public void onClick(View v) {
        // The clicked view's tag must hold a BookEntity.
        final BookEntity book = (BookEntity) v.getTag();
        PopupMenu popup = new PopupMenu(mContext, v, Gravity.CENTER);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.overflow_menu_store, popup.getMenu());

        // Price and MRP are compared as strings, so "0" counts as free but "0.00" does not; a
        // price of "250" with code INR gives "Buy INR 250".
        if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
            popup.getMenu().getItem(0).setTitle("Add To Library");
        } else {
            popup.getMenu().getItem(0).setTitle("Buy " + currencySymbol + " " + book.getPrice());
        }
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.menu_store_buy) {
                    // The context must be an Activity, or the cast below throws
                    // ClassCastException.
                    BookPurchaseHelper.addBookToLibrary(book, mContext, false);
                    ((Activity) mContext).invalidateOptionsMenu();
                }

                // Returning false leaves the click not consumed.
                return false;
            }
        });
    }
}
