/*
 * Keeps a cart of order entries built from books and shows it in a dialog. In the dialog each row
 * can be removed through a popup menu, and buttons let the user keep browsing, close the dialog or
 * check out. getInstance hands out one shared fragment, and onAttach replaces it with whichever
 * instance the framework attaches, so the cart list lives on that object and survives onDetach.
 * addItem, updateItem and clearItems change the list without touching any views; the count label
 * and rows are drawn from it in onCreateView and by the inner adapter. Removing a row logs an
 * analytics event, rewrites the count and dismisses the dialog once the cart is empty.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.utility.AnalyticsLogger;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Objects;

public class ShoppingCartDialogFragment extends DialogFragment {

	/**
	 * Set from the owner activity in onCreateView and cleared in onDetach, so it is null outside
	 * the view's lifetime.
	 */
	private Context context;
    /**
     * Shared fragment returned by getInstance; onAttach overwrites it with the attached fragment,
     * so getInstance then returns the attached one along with its cart.
     */
    private static ShoppingCartDialogFragment instance;
    /**
     * Cart contents; it is final and kept across detach, and getItems returns this same list to
     * callers.
     */
    private final ArrayList<ShoppingCartOrderEntity> cartItems = new ArrayList<>();
    /**
     * Default-locale number format created in onAttach and used by getView to parse each item's
     * discount string.
     */
    private NumberFormat priceFormat;
    /**
     * Prefix shown before each MRP: the organisation currency code, or the currency_symbol
     * resource when that code is empty.
     */
    private String currencySymbol = "";
    /**
     * Chooses between the course row layout and the plain order row layout; computed in
     * onCreateView before the adapter is built.
     */
    private boolean isCourseLayout = true;
    /**
     * Glide request manager tied to the owner context, created in onCreateView and nulled on
     * detach.
     */
    private RequestManager imageLoader;
    private LayoutInflater inflater;
    /**
     * Created anew in each onCreateView; row removal sets it on the list again to redraw the rows.
     */
    public CartItemAdapter cartAdapter;
    private ListView cartListView;
    private TextView cartCountView;
    private ApplicationLevel applicationLevel;
    private Activity ownerActivity;
    private AppSettingsStore userSession;

	/**
	 * Creates the fragment lazily on the first call; the method is synchronized on the class, so
	 * concurrent first calls share one object.
	 */
	public static synchronized ShoppingCartDialogFragment getInstance() {
        if (ShoppingCartDialogFragment.instance == null) {
            ShoppingCartDialogFragment.instance = new ShoppingCartDialogFragment();
        }
        return ShoppingCartDialogFragment.instance;
    }

    /**
     * Continue shopping finishes the owner only when it is a course detail screen, then closes the
     * dialog; from any other screen the user simply returns to that screen.
     */
    private void onContinueShoppingClicked(View view) {
        if (this.ownerActivity != null && this.ownerActivity instanceof StoreCourseDetailActivity) {
            this.ownerActivity.finish();
        }
        this.getDialog().dismiss();
    }

    /**
     * Dismisses the cart first, then branches on the login state held by AppSettingsStore: billing
     * details for a logged-in user, the login screen otherwise.
     */
    private void onCheckoutClicked(View view) {
        this.getDialog().dismiss();
        if (this.userSession.isLoggedIn()) {
            final Intent intent = new Intent(this.getDialog().getOwnerActivity(), BillingDetailsActivity.class);
            this.startActivity(intent);
        }
        else {
            // When no user is logged in, a long toast explains why. The login screen then opens
            // with IS_CART_READY set to the string "true", and the global AppUtils.isOfflineMode
            // flag is set before it starts.
            Toast.makeText(this.context, this.applicationLevel.getLocalizedString(R.string.login_alert_on_checkout, "login_alert_on_checkout"), Toast.LENGTH_LONG).show();
            final Intent loginIntent = new Intent(this.context, LoginScreenActivity.class);
            loginIntent.putExtra("IS_CART_READY", "true");
            AppUtils.isOfflineMode = true;
            this.context.startActivity(loginIntent);
        }
    }

    private void onCloseClicked(View view) {
        this.getDialog().dismiss();
    }

    /**
     * Logs a remove_from_cart analytics event with a single item whose price, and the event value,
     * both come from the item's subtotal. A null item returns before any logging. The subtotal
     * must be a plain decimal string, since Double.parseDouble throws on anything else; "499.00"
     * gives 499.0 for both fields. The organisation country code is sent as the currency.
     */
    private void sendRemoveFromCartEvent(ShoppingCartOrderEntity shoppingCartOrderEntity) {
        if (shoppingCartOrderEntity == null) {
            return;
        }
        String countryCode = userSession.getOrganisationCountryCode();
        Bundle itemBundle = new Bundle();
        itemBundle.putString("item_id",shoppingCartOrderEntity.getItemId());
        itemBundle.putString("item_name",shoppingCartOrderEntity.getItemName());
        itemBundle.putString("item_category",shoppingCartOrderEntity.getCategory());
        itemBundle.putDouble("price",Double.parseDouble(shoppingCartOrderEntity.getSubTotal()));
        itemBundle.putString("currency",countryCode);
        // Each cart row stands for one unit, so quantity is fixed at 1.
        itemBundle.putInt("quantity",1);
        Bundle eventBundle = new Bundle();
        eventBundle.putString("currency",countryCode);
        eventBundle.putParcelableArray("items",new Bundle[]{itemBundle});
        eventBundle.putDouble("value",Double.parseDouble(shoppingCartOrderEntity.getSubTotal()));
        AnalyticsLogger.logEvent(this.context, eventBundle, "remove_from_cart");
    }

    /**
     * Copies a book's fields into a new order entry and appends it. No duplicate check is made, so
     * adding the same book twice gives two rows and a count of two. Views aren't refreshed here;
     * the count and list pick the item up the next time onCreateView runs.
     */
    public void addItem(final BookEntity bookEntity) {
        final ShoppingCartOrderEntity shoppingCartOrderEntity = new ShoppingCartOrderEntity();
        shoppingCartOrderEntity.setItemJsonObject(bookEntity.getBookJsonObject());
        shoppingCartOrderEntity.setDiscount(bookEntity.getDiscount());
        shoppingCartOrderEntity.setImageSrc(bookEntity.getThumbnailUrl());
        shoppingCartOrderEntity.setItemName(bookEntity.getTitle());
        shoppingCartOrderEntity.setMrp(bookEntity.getMrp());
        shoppingCartOrderEntity.setPriceWithoutTax(bookEntity.getPriceWithoutTax());
        shoppingCartOrderEntity.setSubTotal(bookEntity.getPrice());
        shoppingCartOrderEntity.setItemId(bookEntity.getBookId());
        shoppingCartOrderEntity.setItemType(bookEntity.getProductType());
        shoppingCartOrderEntity.setCategory(bookEntity.getCategory());
        shoppingCartOrderEntity.setHasPhysicalGoods(bookEntity.isHasPhysicalGoods());
        this.cartItems.add(shoppingCartOrderEntity);
    }

    /**
     * Empties the list in place; a list view already showing it isn't notified.
     */
    public void clearItems() {
        this.cartItems.clear();
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up in the cart.
     */
    public ArrayList<ShoppingCartOrderEntity> getItems() {
        return this.cartItems;
    }

    public boolean isCartEmpty() {
        return this.cartItems.size() == 0;
    }

    /**
     * Refreshes the first entry whose item id equals the book's id with the book's current fields,
     * then stops; if none matches, nothing changes. Each entry's id must be non-null for equals to
     * run.
     */
    public void updateItem(final BookEntity bookEntity) {
        for (final ShoppingCartOrderEntity shoppingCartOrderEntity : this.cartItems) {
            if (!shoppingCartOrderEntity.getItemId().equals(bookEntity.getBookId())) {
                continue;
            }
            shoppingCartOrderEntity.setItemJsonObject(bookEntity.getBookJsonObject());
            shoppingCartOrderEntity.setDiscount(bookEntity.getDiscount());
            shoppingCartOrderEntity.setImageSrc(bookEntity.getThumbnailUrl());
            shoppingCartOrderEntity.setItemName(bookEntity.getTitle());
            shoppingCartOrderEntity.setMrp(bookEntity.getMrp());
            shoppingCartOrderEntity.setPriceWithoutTax(bookEntity.getPriceWithoutTax());
            shoppingCartOrderEntity.setSubTotal(bookEntity.getPrice());
            shoppingCartOrderEntity.setItemId(bookEntity.getBookId());
            shoppingCartOrderEntity.setItemType(bookEntity.getProductType());
            shoppingCartOrderEntity.setCategory(bookEntity.getCategory());
            shoppingCartOrderEntity.setHasPhysicalGoods(bookEntity.isHasPhysicalGoods());
            break;
        }
    }

    @Override
    public void onAttach(final Activity ownerActivity) {
        super.onAttach(ownerActivity);
        // Rebinding the shared instance here makes getInstance return the fragment the framework
        // actually attached, including one the system recreated.
        ShoppingCartDialogFragment.instance = this;
        this.ownerActivity = ownerActivity;
        this.applicationLevel = ApplicationLevel.getInstance();
        // Default-locale formatter, so discounts are parsed with that locale's grouping and
        // decimal rules.
        this.priceFormat = NumberFormat.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops references to the activity and views so they aren't held past detach; cartItems is
        // kept, so the cart persists on the shared instance.
        this.ownerActivity = null;
        this.context = null;
        this.inflater = null;
        this.imageLoader = null;
        this.cartListView = null;
        this.cartCountView = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Inflates with the owner activity's inflater rather than the one passed in, and keeps it
        // so the adapter can inflate rows.
        this.inflater = LayoutInflater.from(this.ownerActivity);
        final View rootView = this.inflater.inflate(R.layout.shoppinng_cart_fragment, viewGroup, false);
        this.context = this.ownerActivity;
        this.userSession = AppSettingsStore.getInstance(this.context);
        final String packageName = this.getResources().getString(R.string.packageName);
        // The course row layout applies on a course platform, or when the packageName resource
        // contains "sampleacademy".
        this.isCourseLayout = (this.userSession.isCoursePlatform()  || packageName.contains("sampleacademy"));
        this.currencySymbol = this.userSession.getOrganisationCurrencyCode();
        if (this.currencySymbol.isEmpty()) {
            this.currencySymbol = this.context.getResources().getString(R.string.currency_symbol);
        }
        this.imageLoader = Glide.with(this.context);
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside don't close the cart; only the dialog's own buttons, or removing the last
        // row, close it.
        this.getDialog().setCanceledOnTouchOutside(false);
        final ImageView closeButton = (ImageView)rootView.findViewById(R.id.close_cart_dialog);
        this.cartCountView = (TextView)rootView.findViewById(R.id.cart_count_textview);
        this.cartListView = (ListView)rootView.findViewById(R.id.shopping_cart_orders_listview);
        final Button continueShoppingButton = (Button)rootView.findViewById(R.id.btn_continue_shopping);
        final Button checkoutButton = (Button)rootView.findViewById(R.id.btn_checkout);
        continueShoppingButton.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.continuebrowsing, "continuebrowsing"));
        checkoutButton.setText(ApplicationLevel.getInstance().getLocalizedString(R.string.checkout, "checkout"));
        // The count is written once here from the current list size, and after that only by row
        // removal.
        this.cartCountView.setText(this.applicationLevel.getFormattedLocalizedString(R.string.cart_item_count, "cart_item_count", this.cartItems.size()));
        this.cartAdapter = new CartItemAdapter();
        this.cartListView.setAdapter(this.cartAdapter);
        continueShoppingButton.setOnClickListener(v -> onContinueShoppingClicked(v));
        checkoutButton.setOnClickListener(v -> onCheckoutClicked(v));
        closeButton.setOnClickListener(v -> onCloseClicked(v));
        return rootView;
    }

    /**
     * Adapter over cartItems that binds each row and handles the per-row remove menu.
     */
    public class CartItemAdapter extends BaseAdapter {


        /**
         * Runs on touches of a row's remove icon. It reads the row position that getView stored in
         * the icon's tag and shows a one-entry popup titled with the localized "remove". It
         * returns false so the touch isn't consumed.
         */
        private boolean onOverflowTouch(final View view, final MotionEvent motionEvent) {
            final int position = (int) view.getTag();
            final ApplicationLevel appLevel = ApplicationLevel.getInstance();
            final PopupMenu popupMenu = new PopupMenu(context, view);
            popupMenu.getMenuInflater().inflate(R.menu.overflow_menu_remove_item_from_cart, popupMenu.getMenu());
            popupMenu.getMenu().getItem(0).setTitle(appLevel.getLocalizedString(R.string.remove, "remove"));
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item -> onRemoveItemMenu(position, appLevel, item));
            return false;
        }

        /**
         * Logs the removal before deleting, since the event reads the entry at that position,
         * which was captured when the popup opened. With rows left, the count is rewritten and the
         * adapter is set again so the list redraws from the shorter list. Removing the last row
         * instead dismisses the dialog with a "no items" toast. Either way the owner activity
         * rebuilds its options menu.
         */
        private boolean onRemoveItemMenu(final int position, final ApplicationLevel applicationLevel, final MenuItem menuItem) {
            sendRemoveFromCartEvent(cartItems.get(position));
            cartItems.remove(position);
            if (cartItems.size() > 0) {
                cartCountView.setText(applicationLevel.getFormattedLocalizedString(R.string.cart_item_count, "cart_item_count", cartItems.size()));
                cartListView.setAdapter(cartAdapter);
            }
            else {
                getDialog().dismiss();
                Toast.makeText(context, applicationLevel.getLocalizedString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
            }
            getDialog().getOwnerActivity().invalidateOptionsMenu();
            return false;
        }

        @Override
        public ShoppingCartOrderEntity getItem(final int n) {
            return cartItems.get(n);
        }

        @Override
        public int getCount() {
            return cartItems.size();
        }

        @Override
        public long getItemId(final int n) {
            // The row position doubles as the id.
            return n;
        }

        /**
         * Reuses a recycled row and its holder when given one; otherwise it inflates the layout
         * chosen by isCourseLayout and attaches a new holder through the view tag. It then fills
         * name, MRP, discount and subtotal, tags the remove icon with the position and loads the
         * thumbnail.
         */
        @Override
        public View getView(final int n, View view, final ViewGroup viewGroup) {
            final CartItemViewHolder cartItemViewHolder;
            if (view == null) {
                LayoutInflater layoutInflater;
                int layout;
                if (isCourseLayout) {
                    layoutInflater = inflater;
                    layout = R.layout.shopping_cart_order_course_item;
                }
                else {
                    layoutInflater = inflater;
                    layout = R.layout.shopping_cart_order_item;
                }
                // Inflated without a parent, so the layout root's own layout params aren't
                // applied.
                view = layoutInflater.inflate(layout, null);
                cartItemViewHolder = new CartItemViewHolder(view);
                view.setTag(cartItemViewHolder);
            }
            else {
                cartItemViewHolder = (CartItemViewHolder)view.getTag();
            }
            // The discount stays 0 when its string can't be parsed, which takes the no-discount
            // branch below.
            double discount = 0.0;
            try {
                discount = Objects.requireNonNull(priceFormat.parse(cartItems.get(n).getDiscount())).doubleValue();
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            cartItemViewHolder.nameView.setText(cartItems.get(n).getItemName());
            cartItemViewHolder.mrpView.setText(applicationLevel.getFormattedLocalizedString(R.string.mrp, "mrp", cartItems.get(n).getMrp()));
            // the MRP is struck out only when a discount applies
            if (discount > 0.0) {
                // Example: a discount of "12.6" parses to 12.6, so the MRP gets the currency
                // prefix and a strike-through, and Math.round gives the label " (13% off)".
                cartItemViewHolder.mrpView.setText((currencySymbol + cartItems.get(n).getMrp()));
                cartItemViewHolder.mrpView.setPaintFlags(cartItemViewHolder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                cartItemViewHolder.discountView.setText((" (" + Math.round(discount) + "% off)"));
            }
            else {
                cartItemViewHolder.mrpView.setText((currencySymbol + cartItems.get(n).getMrp()));
                // Rows are recycled, so the strike-through and discount text left by a discounted
                // item are cleared here.
                cartItemViewHolder.mrpView.setPaintFlags(cartItemViewHolder.mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                cartItemViewHolder.discountView.setText("");
            }
            // A non-null price without tax marks the subtotal as tax-inclusive by appending "
            // (incl taxes)" before formatting.
            if (cartItems.get(n).getPriceWithoutTax() != null) {
                cartItemViewHolder.subtotalView.setText(applicationLevel.getFormattedLocalizedString(R.string.sub_total, "sub_total", cartItems.get(n).getSubTotal() + " (incl taxes)"));
            }
            else {
                cartItemViewHolder.subtotalView.setText(applicationLevel.getFormattedLocalizedString(R.string.sub_total, "sub_total", cartItems.get(n).getSubTotal()));
            }
            // The position reaches onOverflowTouch through this tag and is rewritten on each bind,
            // because a recycled icon may have shown another row.
            cartItemViewHolder.removeImageView.setTag(n);
            cartItemViewHolder.removeImageView.setOnTouchListener((v, motionEvent) -> onOverflowTouch(v, motionEvent));
            // A null image URL shows no_cover through fallback, a failed load shows it through
            // error, and successful loads cross-fade in.
            imageLoader.load(cartItems.get(n).getImageSrc()).fallback(R.drawable.no_cover).error(R.drawable.no_cover).transition(DrawableTransitionOptions.withCrossFade()).into(cartItemViewHolder.imageView);
            return view;
        }

        /**
         * Holds a row's child views so a recycled row skips the findViewById lookups; both row
         * layouts are read with the same six ids.
         */
        class CartItemViewHolder
        {
            TextView discountView;
            ImageView imageView;
            TextView mrpView;
            TextView nameView;
            TextView subtotalView;
            ImageView removeImageView;

            CartItemViewHolder(final View view) {
                this.nameView = (TextView)view.findViewById(R.id.order_item_name);
                this.mrpView = (TextView)view.findViewById(R.id.order_item_mrp);
                this.discountView = (TextView)view.findViewById(R.id.order_item_discount);
                this.subtotalView = (TextView)view.findViewById(R.id.order_item_subtotal);
                this.imageView = (ImageView)view.findViewById(R.id.order_item_image);
                this.removeImageView = (ImageView)view.findViewById(R.id.order_item_remove_image);
            }
        }
    }
}
