/*
 * Shows the result of a finished payment, reports the purchase to analytics, and then lets the
 * user leave through a single button. onCreate reads the order, amount, promo, gateway and buyer
 * details from the launching Intent and fills the screen. It also empties the shopping cart and
 * sends the purchase to up to three loggers, rebuilding the line items as JSON for the last one.
 * The values kept in fields are read again by navigateAfterPayment when the button is tapped. That
 * method either opens the home screen on a chosen tab or passes the same buyer and promo data to
 * the activity for the payment gateway named in the Intent.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AnalyticsLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostPaymentActivity extends AppCompatActivity {


    /**
     * These fields are set once in onCreate from Intent extras, and navigateAfterPayment reads
     * them again to forward them. getStringExtra returns null for an absent key, so the strings
     * can be null even though they start empty.
     */
    private String promoCodeId = "";
    private String promoCode = "";
    private Double promoDiscount = 0.0;
    private Double totalPayableAmount = 0.0;
    private String paymentGateway = "";
    private ApplicationLevel applicationLevel;
    /**
     * Holds the organisation's currency code, or the bundled currency_symbol string when that code
     * is empty. It is forwarded as the CURRENCY_SYMBOL extra.
     */
    private String currencySymbol = "";
    /**
     * Only the presence of IS_SINGLE_CLICK_CHECKOUT matters, not its value. The flag decides
     * whether ITEMS is read as one Bundle or as a list of Bundles.
     */
    private boolean isSingleClickCheckout = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE blocks screenshots and shows the window blank in the recent-apps view. It is
        // set only when isWifiOnly() is true.
        if (applicationLevel.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_post_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.green_button));
        setSupportActionBar(toolbar);
        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the theme's
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.green_button_dark));
        }
        final TextView status = findViewById(R.id.pos_payment_status);
        final TextView orderIdText = findViewById(R.id.orderIdText);
        final TextView remarkText = findViewById(R.id.payment_remark);
        final TextView subTotalAmount = findViewById(R.id.subTotalText);
        final Button btnlibrary = findViewById(R.id.go_to_library_btn);
        TextView amountLabel = findViewById(R.id.subTotalLabel);
        TextView orderIdLabel = findViewById(R.id.orderIdLabel);
        amountLabel.setText(applicationLevel.getLocalizedString(R.string.amount, "amount"));
        orderIdLabel.setText(applicationLevel.getLocalizedString(R.string.checkout_order_id, "checkout_order_id"));

        final Intent intent = getIntent();
        final String message = intent.getStringExtra("MESSAGE");
        final String transactionId = intent.getStringExtra("ORDER_ID");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        // A missing numeric extra defaults to 0, so a purchase without TOTAL_PAYABLE_AMOUNT is
        // logged with a value of 0.
        promoDiscount = intent.getDoubleExtra("PROMO_DISCOUNT", 0);
        totalPayableAmount = intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0);
        paymentGateway = intent.getStringExtra("PAYMENT_GATEWAY");

        if (intent.hasExtra("IS_SINGLE_CLICK_CHECKOUT")) {
            isSingleClickCheckout = true;
        }
        final String subTotal = intent.getStringExtra("SUB_TOTAL");
        final String emailId = intent.getStringExtra("EMAIL_ID");
        final String name = intent.getStringExtra("NAME");
        final String phoneNumber = intent.getStringExtra("PHONE_NUMBER");

        AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(this);

        currencySymbol = appSettingsStore.getOrganisationCurrencyCode();

        if (currencySymbol.isEmpty())
            currencySymbol = getResources().getString(R.string.currency_symbol);

        // When the supportEmailBCC setting is empty, a fixed fallback address is formatted into
        // the support message instead.
        String supportEmail = appSettingsStore.getResponseString("supportEmailBCC");
        if (supportEmail.isEmpty()) {
            supportEmail = "care@support.example";
        }
        remarkText.setText(applicationLevel.getFormattedLocalizedString(R.string.post_payment_support_msg, "post_payment_support_msg", supportEmail));

        // Course-based organisations get the my-courses label. navigateAfterPayment later compares
        // the button text with these same localized strings to pick its destination, so the label
        // also carries the navigation choice.
        if(appSettingsStore.isCoursePlatform() || appSettingsStore.isOrganisationOptionEnabled("storeCourses") || appSettingsStore.isOrganisationOptionEnabled("library-courses"))
            btnlibrary.setText(applicationLevel.getLocalizedString(R.string.go_to_my_courses, "go_to_my_courses"));
        else
            btnlibrary.setText(applicationLevel.getLocalizedString(R.string.gotolibrary, "gotolibrary"));

        // The cart is emptied before anything else can fail, so the purchased items are no longer
        // shown as pending.
        ShoppingCartDialogFragment.getInstance().clearItems();
        status.setText(message);
        orderIdText.setText(transactionId);
        subTotalAmount.setText(subTotal);

        if (this.getSupportActionBar() != null) {
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.payment_successful, "payment_successful"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The lambda captures the settings store and buyer details, which are local to onCreate,
        // and passes them on so the handler can forward them.
        btnlibrary.setOnClickListener(v -> navigateAfterPayment(btnlibrary, appSettingsStore, emailId, name, phoneNumber, v));

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        String currencyCode = appSettingsStore.getOrganisationCountryCode();

        Bundle parameters = new Bundle();
        parameters.putInt("fb_num_items", intent.getIntExtra("CURRENCY_SYMBOL", 1));
        parameters.putString("fb_content_type", "Product");
        parameters.putString("fb_content_id", intent.getStringExtra("ITEM_IDS"));
        parameters.putString("fb_currency", currencyCode);

        // Currency.getInstance accepts only a valid ISO 4217 code and throws
        // IllegalArgumentException for anything else, so the stored setting must hold such a code.
        logger.logPurchase(BigDecimal.valueOf(totalPayableAmount), Currency.getInstance(currencyCode), parameters);

        Bundle bundle = new Bundle();
        bundle.putString("currency", appSettingsStore.getOrganisationCountryCode());
        // The items payload takes the same shape as the ITEMS extra: a one-element array for
        // single-click checkout, otherwise the list as sent.
        if (isSingleClickCheckout)
            bundle.putParcelableArray("items", new Bundle[]{intent.getBundleExtra("ITEMS")});
        else
            bundle.putParcelableArrayList("items", intent.getParcelableArrayListExtra("ITEMS"));
        bundle.putDouble("value", totalPayableAmount);
        bundle.putString("transaction_id", transactionId);

        AnalyticsLogger.logEvent(this, bundle, "purchase");

        // Rebuilds each item as a JSON object (courseId, courseName, value) for the tracking call
        // at the end.
        JSONArray items = new JSONArray();
        if (isSingleClickCheckout) {
            Bundle bundle1 = intent.getBundleExtra("ITEMS");
            try {
                JSONObject product = new JSONObject();
                product.put("courseId", bundle1.getString("item_id"));
                product.put("courseName", bundle1.getString("item_name"));
                product.put("value", bundle1.getDouble("price"));
                items.put(product);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            ArrayList<Bundle> bundleArrayList = intent.getParcelableArrayListExtra("ITEMS");
            for (Bundle bundle1 : bundleArrayList) {
                try {
                    JSONObject product = new JSONObject();
                    product.put("courseId", bundle1.getString("item_id"));
                    product.put("courseName", bundle1.getString("item_name"));
                    product.put("value", bundle1.getDouble("price"));

                    // setupFee is added only when it is present and non-empty, so most items carry
                    // just the three base fields.
                    if (bundle1.getString("setupFee") != null && !bundle1.getString("setupFee").isEmpty())
                        product.put("setupFee", bundle1.getString("setupFee"));
                    items.put(product);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The item array is built whether or not analytics is enabled, but it is sent only when
        // isAnalyticsEnabled() is true.
        if (applicationLevel.isAnalyticsEnabled())
            Analytics.with(this).track("purchase_completed", new Properties().putValue("value", totalPayableAmount).putValue("items", items).putValue("transaction_id", transactionId));
    }

    /**
     * Picks the next screen by comparing the button's current text with the two localized labels
     * set in onCreate. Either label opens HomeScreenActivity as the root of a fresh task, with the
     * back stack cleared and GO_TO_TAB naming the tab. Any other text goes to the gateway branch,
     * which opens the payment screen for the stored gateway again, carrying the buyer, promo and
     * amount extras.
     */
    private void navigateAfterPayment(Button btnlibrary, AppSettingsStore appSettingsStore, String emailId, String name, String phoneNumber, View v) {
        Intent intent = null;
        String goToTab = "";
        if (btnlibrary.getText().equals(applicationLevel.getLocalizedString(R.string.gotolibrary, "gotolibrary"))) {
            intent = new Intent(this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToTab = AppUtils.getLibraryTitle(this);
        } else if (btnlibrary.getText().equals(applicationLevel.getLocalizedString(R.string.go_to_my_courses, "go_to_my_courses"))) {
            intent = new Intent(this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToTab = "My Courses";
        } else {
            // Gateway names are compared without regard to case, except payumoney, which must
            // match exactly. An unrecognised non-empty name shows an alert and returns, leaving
            // this screen open.
            if (paymentGateway != null && paymentGateway.length() > 0) {
                if (paymentGateway.equals("payumoney") || paymentGateway.equalsIgnoreCase("payubiz")) {
                    intent = new Intent(this, PayuActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("payuza")) {
                    intent = new Intent(this, PayuZaActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                    intent = new Intent(this, RazorPayActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("paytm")) {
                    intent = new Intent(this, PaytmActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
                    intent = new Intent(this, InstamojoPayActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("paypal")) {
                    intent = new Intent(this, PayPalActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("traknpay")) {
                    intent = new Intent(this, TrackAndPayActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("paystack")) {
                    intent = new Intent(this, PayStackActivity.class);
                }else if (paymentGateway.equalsIgnoreCase("stripe")) {
                    intent = new Intent(this, StripeActivity.class);
                }else if (paymentGateway.equalsIgnoreCase("esewa")) {
                    intent = new Intent(this, EsevaActivity.class);
                }else if (paymentGateway.equalsIgnoreCase("fedapay")) {
                    intent = new Intent(this, FedaPayActivity.class);
                }else if (paymentGateway.equalsIgnoreCase("SslCommerz")) {
                    intent = new Intent(this, SslCommerzActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("ccavenue")) {
                    intent = new Intent(this, CcAvenueActivity.class);
                    // Only the CCAvenue screen also receives the organisation's country code.
                    intent.putExtra("COUNTRY_CODE", appSettingsStore.getOrganisationCountryCode());
                }else {
                    AppUtils.showAlertDialog(PostPaymentActivity.this, applicationLevel.getLocalizedString(R.string.error, "error"), applicationLevel.getLocalizedString(R.string.payment_gateway_support_alert, "payment_gateway_support_alert"));
                    return;
                }
            }
            // A null or empty gateway name leaves intent null, so nothing is started and the
            // method returns with this screen still showing.
            if (intent != null) {
                intent.putExtra("paymentGateway", paymentGateway);
            }
            if (intent != null) {

                intent.putExtra("EMAIL_ID", emailId);
                intent.putExtra("NAME", name);
                intent.putExtra("PHONE_NUMBER", phoneNumber);
                intent.putExtra("PROMO_CODE", promoCode);
                intent.putExtra("PROMO_CODE_ID", promoCodeId);
                intent.putExtra("TOTAL_PAYABLE_AMOUNT", totalPayableAmount);
                intent.putExtra("PROMO_DISCOUNT", promoDiscount);
                intent.putExtra("CURRENCY_SYMBOL", currencySymbol);

                startActivity(intent);
                finish();
            }
            return;
        }
        // Only the two home-screen branches reach this point, so intent is set. Here finish() is
        // called before startActivity, the reverse of the gateway branch; both end with this
        // screen closed.
        intent.putExtra("GO_TO_TAB", goToTab);
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's Up arrow behaves exactly like the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
