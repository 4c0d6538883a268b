/*
 * Sends an item to single click checkout, or asks the user to log in or sign up first.
 * addToLibraryOrCheckout first requires a payment gateway setting and shows an error alert if it
 * is null or empty. Logged-in users, and the gateways named in the check, then go to
 * startSingleClickCheckout, which copies the item's title, id, type, category and pricing into a
 * ShoppingCartOrderEntity passed to SingleClickCheckoutActivity. Other users get a dialog whose
 * buttons set AppUtils.isOfflineMode and open the login or sign-up screen.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;

/**
 *
 * To add the item to a library
 */

public class LibraryAddHelper {

    /**
     * We can use this to show a single click checkout window
     * @param context is the context
     * @param book is the book instance, which has to go through the checkout method
     *
     */
    private static void startSingleClickCheckout(Context context, BookEntity book) {
        ShoppingCartOrderEntity orderEntity = new ShoppingCartOrderEntity();
        orderEntity.setItemJsonObject(book.getBookJsonObject());
        orderEntity.setDiscount(book.getDiscount());
        orderEntity.setItemName(book.getTitle());
        orderEntity.setMrp(book.getMrp());
        orderEntity.setPriceWithoutTax(book.getPriceWithoutTax());
        // The item's price becomes the order's subtotal, while mrp, discount and price without tax
        // are copied as they are.
        orderEntity.setSubTotal(book.getPrice());
        orderEntity.setItemId(book.getBookId());
        orderEntity.setItemType(book.getProductType());
        orderEntity.setCategory(book.getCategory());

        Intent intent = new Intent(context, SingleClickCheckoutActivity.class);
        intent.putExtra("ITEM", orderEntity);
        context.startActivity(intent);
    }

    public static void addToLibraryOrCheckout(BookEntity book, final Context context, boolean isFreeComingFromCourseWeb) {

        // A null item is ignored without any alert.
        if(book == null)
            return;

        AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(context);
        String paymentGateway = appSettingsStore.getPaymentGateway();

        if (paymentGateway == null || paymentGateway.isEmpty()) {
            // Nothing else runs after this alert, and the user stays on the current screen.
            AppUtils.showAlertDialog(context, context.getString(R.string.error), context.getString(R.string.pgmissing));
        } else {

            // Logged-in users, and Instamojo or Razorpay gateways, go straight to single click checkout
            if (appSettingsStore.isLoggedIn() || "instamojo,razorpay".contains(paymentGateway)) {
                startSingleClickCheckout(context, book);
            } else {

                final ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

                // The title is always the add-course text and comes from context resources, while
                // the buttons use ApplicationLevel localization; unlike BookPurchaseHelper, no
                // course web URL is passed on.
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.add_course_to_library))
                        .setMessage(context.getResources().getString(R.string.add_free_item_to_library_message))
                        .setCancelable(true)
                        .setNeutralButton(applicationLevel.getLocalizedString(R.string.login, "login"), (dialog, id) -> {
                            dialog.dismiss();

                            // Both buttons set the shared flag before starting their activity and
                            // pass IS_CART_READY as the string "false".
                            AppUtils.isOfflineMode = true;

                            Intent intent = new Intent(context, LoginScreenActivity.class);
                            intent.putExtra("IS_CART_READY", "false");
                            intent.putExtra("BOOK_ENTITY_FLAG", isFreeComingFromCourseWeb);
                            context.startActivity(intent);

                        })
                        .setNegativeButton(applicationLevel.getLocalizedString(R.string.sign_up, "sign_up"), (dialog, id) -> {
                            dialog.dismiss();

                            AppUtils.isOfflineMode = true;

                            Intent intent = new Intent(context, UserSignUpActivity.class);
                            intent.putExtra("IS_CART_READY", "false");
                            intent.putExtra("BOOK_ENTITY_FLAG", isFreeComingFromCourseWeb);
                            context.startActivity(intent);

                        })
                        .show();
            }
        }
    }
}
