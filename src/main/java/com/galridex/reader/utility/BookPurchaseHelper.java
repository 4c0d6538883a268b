/*
 * Routes a store item either into the user's library or into the shopping cart, and starts billing
 * checkout for a single item. addBookToLibrary splits on price. A free item is added through
 * AddToLibraryTask when the user is logged in; otherwise the user is prompted to log in or sign
 * up. A paid item goes into the shared ShoppingCartDialogFragment, which is then shown.
 * Add-to-cart and start-trial events go to the Facebook app event logger, AnalyticsLogger and,
 * when enabled, Segment. showStoreOverflowMenu labels a popup menu entry by price and calls
 * addBookToLibrary when it is picked, while startBillingCheckout copies the first variant's
 * pricing onto the item before opening billing details.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.entities.ValidityVariant;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class BookPurchaseHelper {

    /**
     * Takes the free path when the price or mrp string is exactly "0", and the cart path
     * otherwise. A null item is ignored. isFreeComingFromCourseWeb only matters when a logged-out
     * user is sent to log in or sign up: it is passed on as BOOK_ENTITY_FLAG and, when true, the
     * item's web URL id is added as COURSE_WEB_URL.
     */
    public static void addBookToLibrary(final BookEntity book, final Context context, final boolean isFreeComingFromCourseWeb) {

        if (book == null) {
            return;
        }

        final ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

        if (book.getPrice().equals("0") || book.getMrp().equals("0")) {

            if (AppSettingsStore.getInstance(context).isLoggedIn()) {

                // Maps the product type to the server endpoint name; any type outside the five
                // listed falls back to "addCourse".
                String itemType = book.getProductType();
                String endpoint = "";

                switch (itemType) {
                    case "courses":
                        endpoint = "addCourse";
                        break;
                    case "videos":
                        endpoint = "addVideo";
                        break;
                    case "assessments":
                        endpoint = "addAssessment";
                        break;
                    case "eBooks":
                        endpoint = "addBook";
                        break;
                    case "packages":
                        endpoint = "addPackage";
                        break;
                    default:
                        endpoint = "addCourse";
                        break;
                }

                // The second task argument is true when no session token is held (null or empty)
                // and false otherwise; the item and endpoint are passed through unchanged.
                if (applicationLevel.getSessionAuthToken() == null || applicationLevel.getSessionAuthToken().isEmpty() ) {
                    new AddToLibraryTask(context, true, book, endpoint).execute();
                } else {
                    new AddToLibraryTask(context, false, book, endpoint).execute();
                }

                // Logged right after the task is started, not after it finishes, and the
                // organisation country code is passed in as the currency value.
                logStartTrialEvent(context, AppSettingsStore.getInstance(context).getOrganisationCountryCode(), book.getBookId());

            } else {

                // Logged-out users get a dialog instead. Its title is picked by product type, and
                // because there is no default branch, an unknown type leaves the title as the
                // initial blank value.
                String title = "";
                String itemType = book.getProductType();

                switch (itemType) {
                    case "courses":
                        title = applicationLevel.getLocalizedString(R.string.add_course_to_library, "add_course_to_library");
                        break;
                    case "videos":
                        title = applicationLevel.getLocalizedString(R.string.add_video_to_library, "add_video_to_library");
                        break;
                    case "assessments":
                        title = applicationLevel.getLocalizedString(R.string.add_test_to_library, "add_test_to_library");
                        break;
                    case "eBooks":
                        title = applicationLevel.getLocalizedString(R.string.add_book_to_library, "add_book_to_library");
                        break;
                    case "packages":
                        title = applicationLevel.getLocalizedString(R.string.add_package_to_library, "add_package_to_library");
                        break;
                }

                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(applicationLevel.getLocalizedString(R.string.add_free_item_to_library_message, "add_free_item_to_library_message"))
                        .setCancelable(true)
                        .setNeutralButton(applicationLevel.getLocalizedString(R.string.login, "login"), (dialog, id) -> {
                            dialog.dismiss();

                            // Both buttons set the shared AppUtils.isOfflineMode flag before
                            // launching, and pass IS_CART_READY as the string "false", not as a
                            // boolean.
                            AppUtils.isOfflineMode = true;

                            Intent intent = new Intent(context, LoginScreenActivity.class);
                            intent.putExtra("IS_CART_READY", "false");
                            intent.putExtra("BOOK_ENTITY_FLAG", isFreeComingFromCourseWeb);

                            if (isFreeComingFromCourseWeb) {
                                intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
                            }

                            context.startActivity(intent);

                        })
                        .setNegativeButton(applicationLevel.getLocalizedString(R.string.sign_up, "sign_up"), (dialog, id) -> {
                            dialog.dismiss();

                            AppUtils.isOfflineMode = true;

                            Intent intent = new Intent(context, UserSignUpActivity.class);
                            intent.putExtra("IS_CART_READY", "false");
                            intent.putExtra("BOOK_ENTITY_FLAG", isFreeComingFromCourseWeb);

                            if (isFreeComingFromCourseWeb) {
                                intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
                            }

                            context.startActivity(intent);

                        })
                        .show();
            }
        } else {

            // The cart is one shared dialog fragment; if it is already added, the method returns
            // so the same fragment is not added and shown a second time.
            final ShoppingCartDialogFragment shoppingCartFragment = ShoppingCartDialogFragment.getInstance();

            if (shoppingCartFragment.isAdded()) {
                return;
            }

            String currencySymbol = AppSettingsStore.getInstance(context).getOrganisationCountryCode();

            if (!shoppingCartFragment.isCartEmpty()) {
                // Despite its name, isFound stays true only when no cart entry has this item's id
                // and turns false on a match, so the branch below runs for items already in the
                // cart.
                boolean isFound = true;
                List<ShoppingCartOrderEntity> list = shoppingCartFragment.getItems();

                for (ShoppingCartOrderEntity entity : list) {

                    if (entity.getItemId().equals(book.getBookId())) {
                        isFound = false;
                        break;
                    }
                }

                if (!isFound) {

                    // An item already in the cart is only updated, and only if it allows
                    // subscription; no analytics are sent for it.
                    if (book.isAllowSubscription()) {
                        shoppingCartFragment.updateItem(book);
                    }

                } else {
                    // A new item is added and then logged; getPrice must parse as a double, or
                    // Double.parseDouble throws NumberFormatException after the add and before the
                    // cart is shown.
                    shoppingCartFragment.addItem(book);
                    logAddToCartAnalytics(context, currencySymbol, book);
                    logAddToCartEvent(context, currencySymbol, Double.parseDouble(book.getPrice()), book.getBookId());
                }

            } else {
                shoppingCartFragment.addItem(book);
                logAddToCartAnalytics(context, currencySymbol, book);
                logAddToCartEvent(context, currencySymbol, Double.parseDouble(book.getPrice()), book.getBookId());
            }

            // The context must be a FragmentActivity for this cast; the cart is shown whether the
            // item was new or already present.
            shoppingCartFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "Order Dialog Fragment");
        }
    }

    /**
     * Sends the standard add-to-cart app event with the price as the value to sum, plus the item
     * id, a fixed "Product" content type and the given currency as parameters.
     */
    private static void logAddToCartEvent(Context context, String currencySymbol, double price, String itemId) {

        AppEventsLogger logger = AppEventsLogger.newLogger(context);

        Bundle bundle = new Bundle();
        bundle.putString("fb_content_id", itemId);
        bundle.putString("fb_content_type", "Product");
        bundle.putString("fb_currency", currencySymbol);

        logger.logEvent("fb_mobile_add_to_cart", price, bundle);
    }

    /**
     * Builds one item bundle with quantity 1 and an event bundle whose value equals that item's
     * price; for example, a price of "499" gives value 499.0 and a single entry in items.
     */
    private static void logAddToCartAnalytics(Context context, String currencySymbol, BookEntity book) {

        Bundle item = new Bundle();
        item.putString("item_id", book.getBookId());
        item.putString("item_name", book.getTitle());
        item.putString("item_category", book.getCategory());
        item.putDouble("price", Double.parseDouble(book.getPrice()));
        item.putString("currency", currencySymbol);
        item.putInt("quantity", 1);

        Bundle params = new Bundle();
        params.putString("currency", currencySymbol);
        params.putParcelableArray("items", new Bundle[]{item});
        params.putDouble("value", Double.parseDouble(book.getPrice()));

        AnalyticsLogger.logEvent(context, params, "add_to_cart");

        // Segment receives the price as the raw string rather than the parsed double, together
        // with an empty utmSource.
        if (ApplicationLevel.getInstance().isAnalyticsEnabled()) {
            Analytics.with(context).track("add_to_cart",
                    new Properties().putValue("courseId", book.getBookId())
                            .putValue("courseName", book.getTitle())
                            .putValue("value", book.getPrice())
                            .putValue("utmSource", ""));
        }
    }

    /**
     * Same shape as the add-to-cart event, but named StartTrial and given a value of 0.0, since it
     * is only logged for free items.
     */
    private static void logStartTrialEvent(Context context, String currencySymbol, String itemId) {

        AppEventsLogger logger = AppEventsLogger.newLogger(context);

        Bundle bundle = new Bundle();
        bundle.putString("fb_content_id", itemId);
        bundle.putString("fb_content_type", "Product");
        bundle.putString("fb_currency", currencySymbol);

        logger.logEvent("StartTrial", 0.0, bundle);
    }

    /**
     * The first menu entry's title depends on price. When both price and mrp differ from "0", it
     * shows the buy label formatted with currencySymbol and price; otherwise it shows the
     * add-to-cart label. Picking the buy entry runs addBookToLibrary, which makes the same free or
     * paid split.
     */
    public static void showStoreOverflowMenu(final BookEntity book, final Context context, boolean isFreeComingFromCourseWeb, View view, String currencySymbol) {
        PopupMenu menu = new PopupMenu(context, view, Gravity.CENTER);
        menu.getMenuInflater().inflate(R.menu.overflow_menu_store, menu.getMenu());

        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

        if (!book.getPrice().equals("0") && !book.getMrp().equals("0")) {
            menu.getMenu().getItem(0).setTitle(applicationLevel.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, book.getPrice()));
        } else {
            menu.getMenu().getItem(0).setTitle(applicationLevel.getLocalizedString(R.string.add_to_cart, "add_to_cart"));
        }

        menu.show();

        // The listener is attached after show but before any entry can be tapped. It returns
        // false, leaving the click unconsumed, and casts context to Activity to refresh the
        // options menu.
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_store_buy) {
                BookPurchaseHelper.addBookToLibrary(book, context, isFreeComingFromCourseWeb);
                ((Activity) context).invalidateOptionsMenu();
            }
            return false;
        });
    }

    /**
     * For a logged-in user, overwrites the item's pricing with the first validity variant of the
     * first product variant, then opens BillingDetailsActivity with the item. Both lists must be
     * non-empty, or get(0) throws.
     */
    public static void startBillingCheckout(Context context, BookEntity book) {

        if (AppSettingsStore.getInstance(context).isLoggedIn()) {

            ProductVariant productVariant = book.getProductVariants().get(0);
            ValidityVariant validityVariant = productVariant.getValidityVariants().get(0);

            JSONObject jsonObject;

            // The item's stored JSON gains the variant's price, mrp, product and validity ids and
            // a description; for example, product type "eBook" and label "6 months" give "eBook |
            // 6 months". If any step throws JSONException, the JSON becomes an empty object.
            try {
                jsonObject = new JSONObject(book.getBookJsonObject());
                jsonObject.put("price", Double.parseDouble(validityVariant.getPrice()));
                jsonObject.put("mrp", Double.parseDouble(validityVariant.getMrp()));
                jsonObject.put("pid", productVariant.getId());
                jsonObject.put("vid", validityVariant.getId());
                jsonObject.put("description", productVariant.getProductType() + " | " + validityVariant.getLabel());
            } catch (JSONException e) {
                jsonObject = new JSONObject();
                e.printStackTrace();
            }

            // The entity fields are set after the JSON step, so the entity carries the variant
            // prices even when the JSON fell back to empty.
            book.setPrice(validityVariant.getPrice());
            book.setMrp(validityVariant.getMrp());
            book.setDiscount(validityVariant.getDiscount());
            book.setBookJsonObject(jsonObject.toString());

            // Trial days are reset to 0 for a non-trial variant, so an earlier trial setting on
            // the item does not carry over.
            if (validityVariant.isFreeTrial()) {
                book.setFreeTrial(true);
                book.setTrialDays(validityVariant.getTrialDays());
            } else {
                book.setFreeTrial(false);
                book.setTrialDays(0);
            }

            book.setSetupFee(validityVariant.getSetupFee() != null ? validityVariant.getSetupFee() : null);

            // priceWithoutTax is only overwritten when the variant has one; otherwise the item
            // keeps its earlier value.
            if (validityVariant.getPriceWithoutTax() != null) {
                book.setPriceWithoutTax(validityVariant.getPriceWithoutTax());
            }

            Intent intent = new Intent(context, BillingDetailsActivity.class);
            intent.putExtra("ITEM", book);
            context.startActivity(intent);

        } else {
            // Logged-out users get a long toast and are sent to login with IS_CART_READY "false";
            // no checkout data is built.
            Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(R.string.login_alert_on_checkout, "login_alert_on_checkout"), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(context, LoginScreenActivity.class);
            intent.putExtra("IS_CART_READY", "false");
            AppUtils.isOfflineMode = true;
            context.startActivity(intent);
        }
    }
}
