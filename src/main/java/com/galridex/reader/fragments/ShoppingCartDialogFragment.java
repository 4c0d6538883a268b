package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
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

	private Context context;
    private static ShoppingCartDialogFragment instance;
    private final ArrayList<ShoppingCartOrderEntity> cartItems = new ArrayList<>();
    private NumberFormat priceFormat;
    private String currencySymbol = "";
    private boolean isCourseLayout = true;
    private RequestManager imageLoader;
    private LayoutInflater inflater;
    public CartItemAdapter cartAdapter;
    private ListView cartListView;
    private TextView cartCountView;
    private ApplicationLevel applicationLevel;
    private Activity ownerActivity;
    private AppSettingsStore userSession;

	public static synchronized ShoppingCartDialogFragment getInstance() {
        if (ShoppingCartDialogFragment.instance == null) {
            ShoppingCartDialogFragment.instance = new ShoppingCartDialogFragment();
        }
        return ShoppingCartDialogFragment.instance;
    }

    private void onContinueShoppingClicked(View view) {
        if (this.ownerActivity != null && this.ownerActivity instanceof StoreCourseDetailActivity) {
            this.ownerActivity.finish();
        }
        this.getDialog().dismiss();
    }

    private void onCheckoutClicked(View view) {
        this.getDialog().dismiss();
        if (this.userSession.isLoggedIn()) {
            final Intent intent = new Intent((Context)this.getDialog().getOwnerActivity(), BillingDetailsActivity.class);
            this.startActivity(intent);
        }
        else {
            Toast.makeText(this.context, this.applicationLevel.getLocalizedString(R.string.login_alert_on_checkout, "login_alert_on_checkout"), 1).show();
            final Intent intent2 = new Intent(this.context, LoginScreenActivity.class);
            intent2.putExtra("IS_CART_READY", "true");
            AppUtils.isOfflineMode = true;
            this.context.startActivity(intent2);
        }
    }

    private void onCloseClicked(View view) {
        this.getDialog().dismiss();
    }

    private void sendRemoveFromCartEvent(ShoppingCartOrderEntity shoppingCartOrderEntity) {
        if (shoppingCartOrderEntity == null) {
            return;
        }
        String countryCode = userSession.getOrganisationCountryCode();
        Bundle bundle = new Bundle();
        bundle.putString("item_id",shoppingCartOrderEntity.getItemId());
        bundle.putString("item_name",shoppingCartOrderEntity.getItemName());
        bundle.putString("item_category",shoppingCartOrderEntity.getCategory());
        bundle.putDouble("price",Double.parseDouble(shoppingCartOrderEntity.getSubTotal()));
        bundle.putString("currency",countryCode);
        bundle.putInt("quantity",1);
        Bundle bundle1 = new Bundle();
        bundle1.putString("currency",countryCode);
        bundle1.putParcelableArray("items",new Bundle[]{bundle});
        bundle1.putDouble("value",Double.parseDouble(shoppingCartOrderEntity.getSubTotal()));
        AnalyticsLogger.logEvent(this.context, bundle1, "remove_from_cart");
    }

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

    public void clearItems() {
        this.cartItems.clear();
    }

    public ArrayList<ShoppingCartOrderEntity> getItems() {
        return this.cartItems;
    }

    public boolean isCartEmpty() {
        return this.cartItems.size() == 0;
    }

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
        ShoppingCartDialogFragment.instance = this;
        this.ownerActivity = ownerActivity;
        this.applicationLevel = ApplicationLevel.getInstance();
        this.priceFormat = NumberFormat.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.ownerActivity = null;
        this.context = null;
        this.inflater = null;
        this.imageLoader = null;
        this.cartListView = null;
        this.cartCountView = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = (this.inflater = LayoutInflater.from((Context)this.ownerActivity)).inflate(R.layout.shoppinng_cart_fragment, viewGroup, false);
        this.context = (Context)this.ownerActivity;
        this.userSession = AppSettingsStore.getInstance(this.context);
        final String string = this.getResources().getString(R.string.packageName);
        this.isCourseLayout = (this.userSession.isCoursePlatform()  || string.contains("sampleacademy"));
        if ((this.currencySymbol = this.userSession.getOrganisationCurrencyCode()).isEmpty()) {
            this.currencySymbol = this.context.getResources().getString(R.string.currency_symbol);
        }
        this.imageLoader = Glide.with(this.context);
        this.getDialog().requestWindowFeature(1);
        this.getDialog().setCanceledOnTouchOutside(false);
        final ImageView imageView = (ImageView)inflate.findViewById(R.id.close_cart_dialog);
        this.cartCountView = (TextView)inflate.findViewById(R.id.cart_count_textview);
        this.cartListView = (ListView)inflate.findViewById(R.id.shopping_cart_orders_listview);
        final Button button = (Button)inflate.findViewById(R.id.btn_continue_shopping);
        final Button button2 = (Button)inflate.findViewById(R.id.btn_checkout);
        button.setText((CharSequence)ApplicationLevel.getInstance().getLocalizedString(R.string.continuebrowsing, "continuebrowsing"));
        button2.setText((CharSequence)ApplicationLevel.getInstance().getLocalizedString(R.string.checkout, "checkout"));
        this.cartCountView.setText((CharSequence)this.applicationLevel.getFormattedLocalizedString(R.string.cart_item_count, "cart_item_count", this.cartItems.size()));
        this.cartAdapter = new CartItemAdapter();
        this.cartListView.setAdapter(this.cartAdapter);
        button.setOnClickListener(v -> onContinueShoppingClicked(v));
        button2.setOnClickListener(v -> onCheckoutClicked(v));
        imageView.setOnClickListener(v -> onCloseClicked(v));
        return inflate;
    }

    public class CartItemAdapter extends BaseAdapter {


        private boolean onOverflowTouch(final View view, final MotionEvent motionEvent) {
            final int intValue = (int) view.getTag();
            final ApplicationLevel instance = ApplicationLevel.getInstance();
            final PopupMenu popupMenu = new PopupMenu(ShoppingCartDialogFragment.this.context, view);
            popupMenu.getMenuInflater().inflate(R.menu.overflow_menu_remove_item_from_cart, popupMenu.getMenu());
            popupMenu.getMenu().getItem(0).setTitle((CharSequence)instance.getLocalizedString(R.string.remove, "remove"));
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item -> onRemoveItemMenu(intValue, instance, item));
            return false;
        }

        private boolean onRemoveItemMenu(final int n, final ApplicationLevel applicationLevel, final MenuItem menuItem) {
            ShoppingCartDialogFragment.this.sendRemoveFromCartEvent((ShoppingCartOrderEntity)ShoppingCartDialogFragment.this.cartItems.get(n));
            ShoppingCartDialogFragment.this.cartItems.remove(n);
            if (ShoppingCartDialogFragment.this.cartItems.size() > 0) {
                ShoppingCartDialogFragment.this.cartCountView.setText((CharSequence)applicationLevel.getFormattedLocalizedString(R.string.cart_item_count, "cart_item_count", ShoppingCartDialogFragment.this.cartItems.size()));
                ShoppingCartDialogFragment.this.cartListView.setAdapter(ShoppingCartDialogFragment.this.cartAdapter);
            }
            else {
                ShoppingCartDialogFragment.this.getDialog().dismiss();
                Toast.makeText(ShoppingCartDialogFragment.this.context, (CharSequence)applicationLevel.getLocalizedString(R.string.cartnoitems, "cartnoitems"), 0).show();
            }
            ShoppingCartDialogFragment.this.getDialog().getOwnerActivity().invalidateOptionsMenu();
            return false;
        }

        @Override
        public ShoppingCartOrderEntity getItem(final int n) {
            return (ShoppingCartOrderEntity) ShoppingCartDialogFragment.this.cartItems.get(n);
        }

        @Override
        public int getCount() {
            return ShoppingCartDialogFragment.this.cartItems.size();
        }

        @Override
        public long getItemId(final int n) {
            return n;
        }

        @Override
        public View getView(final int n, View view, final ViewGroup viewGroup) {
            final CartItemViewHolder cartItemViewHolder;
            if (view == null) {
                LayoutInflater layoutInflater;
                int layout;
                if (ShoppingCartDialogFragment.this.isCourseLayout) {
                    layoutInflater = ShoppingCartDialogFragment.this.inflater;
                    layout = R.layout.shopping_cart_order_course_item;
                }
                else {
                    layoutInflater = ShoppingCartDialogFragment.this.inflater;
                    layout = R.layout.shopping_cart_order_item;
                }
                view = layoutInflater.inflate(layout, (ViewGroup)null);
                cartItemViewHolder = new CartItemViewHolder(view);
                view.setTag((Object)cartItemViewHolder);
            }
            else {
                cartItemViewHolder = (CartItemViewHolder)view.getTag();
            }
            double doubleValue = 0.0;
            try {
                doubleValue = ((Number) Objects.requireNonNull(ShoppingCartDialogFragment.this.priceFormat.parse(ShoppingCartDialogFragment.this.cartItems.get(n).getDiscount()))).doubleValue();
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            cartItemViewHolder.nameView.setText((CharSequence)ShoppingCartDialogFragment.this.cartItems.get(n).getItemName());
            cartItemViewHolder.mrpView.setText((CharSequence)ShoppingCartDialogFragment.this.applicationLevel.getFormattedLocalizedString(R.string.mrp, "mrp", ShoppingCartDialogFragment.this.cartItems.get(n).getMrp()));
            // 0x10 is the strike-through paint flag: the MRP is struck out only when a discount applies
            if (doubleValue > 0.0) {
                cartItemViewHolder.mrpView.setText((CharSequence)(ShoppingCartDialogFragment.this.currencySymbol + ShoppingCartDialogFragment.this.cartItems.get(n).getMrp()));
                cartItemViewHolder.mrpView.setPaintFlags(cartItemViewHolder.mrpView.getPaintFlags() | 0x10);
                cartItemViewHolder.discountView.setText((CharSequence)(" (" + Math.round(doubleValue) + "% off)"));
            }
            else {
                cartItemViewHolder.mrpView.setText((CharSequence)(ShoppingCartDialogFragment.this.currencySymbol + ShoppingCartDialogFragment.this.cartItems.get(n).getMrp()));
                cartItemViewHolder.mrpView.setPaintFlags(cartItemViewHolder.mrpView.getPaintFlags() & 0xFFFFFFEF);
                cartItemViewHolder.discountView.setText((CharSequence)"");
            }
            if (ShoppingCartDialogFragment.this.cartItems.get(n).getPriceWithoutTax() != null) {
                cartItemViewHolder.subtotalView.setText((CharSequence)ShoppingCartDialogFragment.this.applicationLevel.getFormattedLocalizedString(R.string.sub_total, "sub_total", ShoppingCartDialogFragment.this.cartItems.get(n).getSubTotal() + " (incl taxes)"));
            }
            else {
                cartItemViewHolder.subtotalView.setText((CharSequence)ShoppingCartDialogFragment.this.applicationLevel.getFormattedLocalizedString(R.string.sub_total, "sub_total", ShoppingCartDialogFragment.this.cartItems.get(n).getSubTotal()));
            }
            cartItemViewHolder.removeImageView.setTag((Object)n);
            cartItemViewHolder.removeImageView.setOnTouchListener((v, motionEvent) -> onOverflowTouch(v, motionEvent));
            ((RequestBuilder)((RequestBuilder) ShoppingCartDialogFragment.this.imageLoader.load(ShoppingCartDialogFragment.this.cartItems.get(n).getImageSrc()).fallback(R.drawable.no_cover)).error(R.drawable.no_cover)).transition(DrawableTransitionOptions.withCrossFade()).into((ImageView)cartItemViewHolder.imageView);
            return view;
        }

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
