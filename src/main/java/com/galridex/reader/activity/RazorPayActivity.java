/*
 * Runs one Razorpay payment for an order described by the launching intent's extras, then hands
 * the outcome to the post-payment screens. onCreate gathers the order, buyer and promo fields,
 * picks the currency and key from the stored organisation settings, and either opens checkout
 * directly or first fetches a subscription id from the server. Razorpay then calls
 * onPaymentSuccess or onPaymentError. A success is posted to the server for verification before
 * logged-in users go to PostPaymentActivity and others to SingleClickPostPaymentActivity. The
 * fields filled in onCreate are shared state read by openCheckout and both background tasks.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RazorPayActivity extends AppCompatActivity implements PaymentResultListener {

    private String keyId;
    private String orderId;
    private AppSettingsStore userSession;
    private String promoCode;
    private String promoCodeId;
    /**
     * Read from the CURRENCY_SYMBOL extra and only forwarded to PostPaymentActivity; the shown
     * text prefix is currencySymbolText.
     */
    private int currencySymbol;
    private String currencySymbolText;
    private String currency;
    private TextView progressText;
    private ApplicationLevel applicationLevel;
    private String amount;
    /**
     * Filled by SubscriptionInitTask on the subscription path; on the direct path it stays null.
     */
    private String subscriptionId;
    private boolean allowSubscription = false;
    private boolean singleClickCheckout = false;
    private String name;
    private String phone;
    private String email;
    private String productInfo;
    private String itemIds;

    /**
     * Sent to Razorpay in the notes only for logged-in users, and only when non-empty.
     */
    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_razor_pay);
        promoCode = "";
        promoCodeId = "";
        email = "";
        phone = "";
        name = "";
        currencySymbolText = "";
        productInfo = "";
        itemIds = "";
        state = "";
        // Preloads Razorpay checkout so the later open has less to load.
        Checkout.preload(getApplicationContext());
        applicationLevel = ApplicationLevel.getInstance();
        progressText = (TextView) findViewById(R.id.progress_text);
        progressText.setText(applicationLevel.getLocalizedString(R.string.please_wait, "please_wait"));
        Intent intent = getIntent();
        // A missing extra comes back as null and replaces the empty default set above.
        email = intent.getStringExtra("EMAIL_ID");
        phone = intent.getStringExtra("PHONE_NUMBER");
        name = intent.getStringExtra("NAME");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        orderId = intent.getStringExtra("ORDER_ID");
        productInfo = intent.getStringExtra("PRODUCT_INFO");
        // Defaults to 1 when the extra is absent.
        currencySymbol = intent.getIntExtra("CURRENCY_SYMBOL", 1);
        itemIds = intent.getStringExtra("ITEM_IDS");
        // Only the presence of the extra matters, so ALLOW_SUB or IS_SINGLE_CLICK_CHECKOUT set to
        // false still turns the flag on.
        if (intent.hasExtra("ALLOW_SUB")) {
            allowSubscription = true;
        }
        if (intent.hasExtra("IS_SINGLE_CLICK_CHECKOUT")) {
            singleClickCheckout = true;
        }
        if (intent.hasExtra("STATE")) {
            state = intent.getStringExtra("STATE");
        }

        // "#.00" always gives two decimals and may drop a zero integer part: 499.5 becomes
        // "499.50" and 0.5 becomes ".50". This string appears in the success messages and is
        // parsed back in openCheckout.
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        amount = decimalFormat.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
        userSession = AppSettingsStore.getInstance(RazorPayActivity.this);
        // The currency code sent to checkout falls back to INR when the stored value is null or
        // empty.
        currency = userSession.getOrganisationCountryCode();
        if (currency == null || currency.isEmpty()) {
            currency = "INR";
        }
        // This is the display prefix for amounts in the success messages; when empty it falls back
        // to the currency_symbol resource.
        currencySymbolText = userSession.getOrganisationCurrencyCode();
        if (currencySymbolText.isEmpty())
            currencySymbolText = getResources().getString(R.string.currency_symbol);

        // When the default country is selected and a country code is known, the key is read from
        // countryPG.<code>.razorpayKeyId in the organisation response, otherwise from its
        // top-level razorpayKeyId. For example, code "IN" reads countryPG.IN.razorpayKeyId. A
        // missing object or key throws JSONException and leaves keyId null for the resource
        // fallback below.
        try {
            String countryCode = userSession.getCountryCode();
            JSONObject requestedObject;
            if (userSession.isDefaultCountryCodeSelected() && countryCode != null) {
                requestedObject = (userSession.getOrganisationResponse()).getJSONObject("countryPG");
                requestedObject = requestedObject.getJSONObject(countryCode);
            } else {
                requestedObject = userSession.getOrganisationResponse();
            }

            keyId = requestedObject.getString("razorpayKeyId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (keyId == null || keyId.isEmpty()) {
            keyId = getString(R.string.razorpayKeyId);
        }
        // Even with no key, the toast only warns and the flow still goes on to checkout or
        // subscription setup.
        if (keyId.isEmpty()) {
            Toast.makeText(this, applicationLevel.getLocalizedString(R.string.pgmissing, "pgmissing"), Toast.LENGTH_LONG).show();
        }
        // On the subscription path, checkout opens only after SubscriptionInitTask has stored an
        // id; if it fails, that task finishes the activity instead.
        if (allowSubscription) {
            new SubscriptionInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            openCheckout();
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {

        // A client-side success is not final; verifyPayment confirms it with the server before any
        // success screen is shown.
        verifyPayment(razorpayPaymentID);
    }

    @Override
    public void onPaymentError(int i, String s) {
        // Code 0 goes to onCancel and every other code to closeActivity; both only finish, so the
        // user returns to the previous screen with no message.
        if (i == 0) {
            onCancel();
        } else {
            closeActivity();
        }
    }

    private void closeActivity() {
        finish();
    }

    private void verifyPayment(final String paymentId) {
        new AsyncTask<Void, Void, String>() {
            ApiResponse userApiResponse;
            String jsonObject = "";

            @Override
            protected String doInBackground(Void... params) {
                // The placeholder is created first so that an IOException still leaves a non-null
                // response whose status code is tested below.
                userApiResponse = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> params1 = new HashMap<>();
                params1.put("paymentId", paymentId);
                try {
                    String paymentUrl = "rzp/checkout/final";
                    userApiResponse = ApiClient.postRequest(paymentUrl, params1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only HTTP 200 counts as verified. For guests, the body's "order" object is kept
                // as a JSON string; if parsing fails, the task still returns "true" and that
                // string stays empty.
                if (userApiResponse.getStatusCode() == 200) {
                    if (!userSession.isLoggedIn()) {
                        try {
                            JSONObject jsonObject1 = new JSONObject(userApiResponse.getBody());
                            JSONObject user = jsonObject1.getJSONObject("order");
                            jsonObject = user.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return "true";
                } else {
                    return "false";
                }

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result.equals("true")) {
                    // Logged-in users get the order, promo, buyer and item extras. ITEMS travels
                    // as a Bundle for single-click checkout and as a parcelable list otherwise, so
                    // the receiver must read it the matching way.
                    if (userSession.isLoggedIn()) {
                        String payment_success_message = applicationLevel.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg", currencySymbolText, amount);
                        Intent successIntent = new Intent(RazorPayActivity.this, PostPaymentActivity.class);
                        successIntent.putExtra("ORDER_ID", orderId);
                        successIntent.putExtra("RESPONSE", "success");
                        successIntent.putExtra("MESSAGE", payment_success_message);
                        successIntent.putExtra("PROMO_CODE", promoCode);
                        successIntent.putExtra("PROMO_CODE_ID", promoCodeId);
                        successIntent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0));
                        successIntent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
                        successIntent.putExtra("SUB_TOTAL", currencySymbolText + amount);
                        successIntent.putExtra("EMAIL_ID", email);
                        successIntent.putExtra("NAME", name);
                        successIntent.putExtra("PHONE_NUMBER", phone);
                        successIntent.putExtra("PAYMENT_GATEWAY", "razorpay");
                        successIntent.putExtra("CURRENCY_SYMBOL", currencySymbol);
                        successIntent.putExtra("ITEM_IDS", itemIds);
                        if (singleClickCheckout) {
                            successIntent.putExtra("IS_SINGLE_CLICK_CHECKOUT", true);
                            successIntent.putExtra("ITEMS", getIntent().getBundleExtra("ITEMS"));
                        } else {
                            successIntent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
                        }

                        startActivity(successIntent);
                    } else {
                        // Guests get the order JSON in USER_JSON and always receive ITEMS as a
                        // Bundle.
                        String payment_success_message = applicationLevel.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg", currencySymbolText, amount);
                        Intent successIntent = new Intent(RazorPayActivity.this, SingleClickPostPaymentActivity.class);
                        successIntent.putExtra("ORDER_ID", orderId);
                        successIntent.putExtra("MESSAGE", payment_success_message);
                        successIntent.putExtra("USER_JSON", jsonObject);
                        successIntent.putExtra("SUB_TOTAL", currencySymbolText + amount);
                        successIntent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
                        successIntent.putExtra("ITEMS", getIntent().getBundleExtra("ITEMS"));
                        startActivity(successIntent);

                    }
                    // Finishing after startActivity removes this screen, so Back from the result
                    // screen does not reopen a completed payment.
                    finish();
                } else {
                    // After a failed verification only a toast is shown, and the activity stays
                    // open on its progress text.
                    Toast.makeText(RazorPayActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressText.setText(applicationLevel.getLocalizedString(R.string.adding_items_to_library_post_payment_msg, "adding_items_to_library_post_payment_msg"));
            }
        }.execute();
    }

    private void onCancel() {
        finish();
    }

    public void openCheckout() {
        final Checkout checkout = new Checkout();
        checkout.setImage(R.drawable.ic_launcher);
        checkout.setKeyID(keyId);
        try {
            JSONObject options = new JSONObject();
            options.put("name", "");
            options.put("description", productInfo);
            options.put("currency", currency);

            // The amount goes to Razorpay in the currency's smallest unit: "499.50" times 100
            // gives 49950.0, and longValue drops any fraction, so "49950" is sent.
            Double payablePrice = (double) Double.parseDouble(amount) * 100;
            options.put("amount", String.valueOf(payablePrice.longValue()));

            JSONObject notes = new JSONObject();
            notes.put("orderId", orderId);
            notes.put("orgId", applicationLevel.getOrganisationId());
            // orderId and orgId are always in the notes; buyer details are added only for
            // logged-in users, with state included only when non-empty.
            if (userSession.isLoggedIn()) {
                notes.put("name", name);
                notes.put("email", email);
                if (state != null && state.length() > 0) {
                    notes.put("state", state);
                }
                notes.put("phone", phone);
            }

            options.put("notes", notes);
            // Unlike the notes, prefill carries name, email and contact for every user.
            JSONObject preFill = new JSONObject();
            preFill.put("name", name);
            preFill.put("email", email);
            preFill.put("contact", phone);
            options.put("prefill", preFill);
            // The && short-circuits, so subscriptionId, which stays null on the direct path, is
            // read only when subscriptions are allowed.
            if (allowSubscription && !subscriptionId.isEmpty()) {
                options.put("subscription_id", subscriptionId);
            }
            checkout.open(this, options);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation in a dialog that cannot be cancelled by tapping outside it.
        // Yes, the neutral button, finishes the activity; No only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(applicationLevel.getLocalizedString(R.string.cancel_transaction_label, "cancel_transaction_label"))
                .setMessage(applicationLevel.getLocalizedString(R.string.cancel_transaction_msg, "cancel_transaction_msg"))
                .setCancelable(false)
                .setNeutralButton(applicationLevel.getLocalizedString(R.string.yes, "yes"), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(applicationLevel.getLocalizedString(R.string.no, "no"), (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Fetches the subscription id from the server off the main thread. It stores the id in the
     * activity's field, and onPostExecute then opens checkout on the main thread with that id.
     */
    private class SubscriptionInitTask extends AsyncTask<Void, Void, String> {
        ApiResponse userApiResponse;
        String message = "";

        SubscriptionInitTask() {
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            final Map<String, String> param = new HashMap<String, String>();
            userApiResponse = new ApiResponse("", AppUtils.sessionCounter);
            // For example, order id "A12" gives "/subscription/A12/init".
            final String subscribeInitUrl = "/subscription/" + orderId + "/init";
            try {
                userApiResponse = ApiClient.sendGet(subscribeInitUrl, param);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only a 200 body is parsed. A subscription_id inside data means success; otherwise a
            // message, taken from data when it exists or from the top level when it doesn't, is
            // kept for the toast.
            if (userApiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(userApiResponse.getBody());
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("subscription_id")) {
                            subscriptionId = data.getString("subscription_id");
                            return "true";
                        } else if (jsonObject.has("message")) {
                            message = data.getString("message");
                        }
                    } else {
                        if (jsonObject.has("message")) {
                            message = jsonObject.getString("message");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On failure the server's message is shown, or a generic one if there is none, and the
            // activity finishes, so checkout never opens.
            if (result.equals("true")) {
                openCheckout();
            } else {
                if (!message.isEmpty()) {
                    Toast.makeText(RazorPayActivity.this, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(RazorPayActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
                finish();
            }
        }
    }
}
