package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.utility.AnalyticsLogger;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-item checkout started by LibraryAddHelper (extra ITEM, a ShoppingCartOrderEntity) for a
 * logged-in buyer, or for a buyer who is not logged in when the gateway is instamojo or razorpay.
 * It works as BillingDetailsActivity does for the cart, on one item: buyer details, an optional
 * promo code (logged in only), the profile update (logged in only), the pretransaction, and then
 * the gateway screen chosen by the gateway name. Razorpay and Instamojo get the single-click
 * extras (IS_SINGLE_CLICK_CHECKOUT, ITEMS as one Bundle); the other gateways get ITEMS as a list of
 * one Bundle, as from the cart. The gateway and the backend decide whether the order is paid.
 */
public class SingleClickCheckoutActivity extends AppCompatActivity {

    private ApplicationLevel applicationLevel;
    private AppSettingsStore preferences;
    private ShoppingCartOrderEntity item;

    private EditText firstName;
    private EditText billingEmail;
    private EditText phoneNumber;
    private EditText couponEditText;
    private LinearLayout promoCodeLayout;
    private TextView promoCodeMessage;
    private TextView totalPayableAmountText;
    private ProgressBar billingProgress;
    private ProgressDialog progressDialog;

    private final DecimalFormat priceFormat = new DecimalFormat("#.00");
    private final Bundle itemBundle = new Bundle();
    private boolean loggedIn;
    private boolean phoneMandatory = false;
    private String currencySymbol;
    private String currencyCode;
    private String countryCode;
    private String paymentGateway;
    private String orderId;
    private String promoCode = "";
    private String promoCodeId = "";
    private Double promoDiscount = 0.0;
    private Double totalAmount = 0.0;
    private Double totalPayable = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        if (applicationLevel.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_single_click_checkout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.checkout_confirm_detail, "checkout_confirm_detail"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        preferences = AppSettingsStore.getInstance(this);
        loggedIn = preferences.isLoggedIn();
        item = (ShoppingCartOrderEntity) getIntent().getSerializableExtra("ITEM");

        currencySymbol = preferences.getOrganisationCurrencyCode();
        if (currencySymbol.isEmpty())
            currencySymbol = getString(R.string.currency_symbol);
        currencyCode = preferences.getOrganisationCountryCode();
        if (preferences.isDefaultCountryCodeSelected())
            countryCode = preferences.getCountryCode();
        if (preferences.isCoursePlatform())
            paymentGateway = preferences.getPaymentGateway();
        else
            paymentGateway = preferences.getResponseString("paymentGateway");

        // The price may be grouped ("1,499"), so it is parsed as BillingDetailsActivity does.
        try {
            totalAmount = NumberFormat.getInstance().parse(item.getSubTotal()).doubleValue();
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        totalPayable = totalAmount;

        itemBundle.putString("item_id", item.getItemId());
        itemBundle.putString("item_name", item.getItemName());
        itemBundle.putString("item_category", item.getCategory());
        itemBundle.putDouble("price", totalAmount);
        itemBundle.putString("currency", currencyCode);
        itemBundle.putInt("quantity", 1);

        Bundle bundle = new Bundle();
        bundle.putString("currency", currencyCode);
        bundle.putParcelableArray("items", new Bundle[]{itemBundle});
        bundle.putDouble("value", totalPayable);
        AnalyticsLogger.logEvent(this, bundle, "begin_checkout");

        TextView itemName = (TextView) findViewById(R.id.item_name);
        TextView itemPrice = (TextView) findViewById(R.id.item_price);
        TextView itemMrp = (TextView) findViewById(R.id.item_mrp);
        firstName = (EditText) findViewById(R.id.first_name);
        billingEmail = (EditText) findViewById(R.id.billing_email);
        phoneNumber = (EditText) findViewById(R.id.phone_number);
        promoCodeLayout = (LinearLayout) findViewById(R.id.promocode_layout);
        couponEditText = (EditText) findViewById(R.id.discount_coupon_editText);
        Button applyCouponButton = (Button) findViewById(R.id.apply_discount_coupon_button);
        promoCodeMessage = (TextView) findViewById(R.id.promo_code_message);
        TextView payableAmountLabel = (TextView) findViewById(R.id.payable_amount);
        totalPayableAmountText = (TextView) findViewById(R.id.total_payable_amount_text);
        Button paymentButton = (Button) findViewById(R.id.payment_button);
        billingProgress = (ProgressBar) findViewById(R.id.billing_progress);

        itemName.setText(item.getItemName());
        itemPrice.setText(currencySymbol + priceFormat.format(totalAmount));
        if (item.getMrp() != null && !item.getMrp().isEmpty() && !item.getMrp().equals(item.getSubTotal())) {
            itemMrp.setText(applicationLevel.getFormattedLocalizedString(R.string.mrp, "mrp", currencySymbol + item.getMrp()));
            itemMrp.setPaintFlags(itemMrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            itemMrp.setVisibility(View.VISIBLE);
        }

        firstName.setHint(applicationLevel.getLocalizedString(R.string.name, "name"));
        billingEmail.setHint(applicationLevel.getLocalizedString(R.string.email, "email"));
        phoneNumber.setHint(applicationLevel.getLocalizedString(R.string.mobile, "mobile"));
        couponEditText.setHint(applicationLevel.getLocalizedString(R.string.checkout_have_code, "checkout_have_code"));
        applyCouponButton.setText(applicationLevel.getLocalizedString(R.string.apply, "apply"));
        payableAmountLabel.setText(applicationLevel.getLocalizedString(R.string.payableamount, "payableamount"));
        paymentButton.setText(applicationLevel.getLocalizedString(R.string.checkout_proceed_payment, "checkout_proceed_payment"));

        // A logged-in buyer checks out with the account's details; the account email is locked.
        if (loggedIn) {
            firstName.setText(preferences.getUserJsonString("fname"));
            billingEmail.setText(preferences.getUserEmailWithoutAlias());
            billingEmail.setFocusable(false);
            phoneNumber.setText(preferences.getUserJsonString("phone"));
            if (preferences.getUserJsonBoolean("phoneVerified"))
                phoneNumber.setEnabled(false);
        }
        phoneMandatory = isPhoneRequired();

        // Promo codes need an account, so they are offered to logged-in buyers only.
        if (loggedIn && preferences.isOrganisationOptionEnabled("promoCodeSupport"))
            promoCodeLayout.setVisibility(View.VISIBLE);
        updatePayableText();

        applyCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyCoupon();
            }
        });
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndPay();
            }
        });
    }

    /**
     * The organisation's "phone" checkout profile field says whether a phone number is required,
     * as in BillingDetailsActivity.
     */
    private boolean isPhoneRequired() {
        try {
            JSONObject orgResponse = preferences.getOrganisationResponse();
            if (orgResponse != null && orgResponse.has("userProfileFields")) {
                JSONArray fields = orgResponse.getJSONArray("userProfileFields");
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    if (field.optString("key").equalsIgnoreCase("phone") && field.optBoolean("isPartOfCheckout", false))
                        return field.optBoolean("isRequired", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void updatePayableText() {
        totalPayableAmountText.setText(currencySymbol + (totalPayable > 0 ? priceFormat.format(totalPayable) : "0"));
    }

    private void applyCoupon() {
        String code = couponEditText.getText().toString().replaceAll(" ", "");
        if (code.isEmpty()) {
            Toast.makeText(this, applicationLevel.getLocalizedString(R.string.enter_coupon_code, "enter_coupon_code"), Toast.LENGTH_LONG).show();
        } else if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this, applicationLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
        } else {
            new ApplyPromoTask().execute(code);
        }
    }

    private void validateAndPay() {
        if (paymentGateway == null || paymentGateway.isEmpty()) {
            AppUtils.showAlertDialog(this, applicationLevel.getLocalizedString(R.string.error, "error"), applicationLevel.getLocalizedString(R.string.pgmissing, "pgmissing"));
            return;
        }
        String name = firstName.getText().toString().trim();
        if (name.isEmpty()) {
            firstName.setError(applicationLevel.getLocalizedString(R.string.valid_name_alert, "valid_name_alert"));
            firstName.requestFocus();
            return;
        }
        // fedapay needs a first and a last name.
        if (paymentGateway.equalsIgnoreCase("fedapay") && !name.contains(" ")) {
            firstName.setError(applicationLevel.getLocalizedString(R.string.feda_pay_name_alert, "feda_pay_name_alert"));
            firstName.requestFocus();
            return;
        }
        if (!AppUtils.isValidEmail(billingEmail.getText().toString().trim())) {
            billingEmail.setError(applicationLevel.getLocalizedString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            billingEmail.requestFocus();
            return;
        }
        if (phoneMandatory && phoneNumber.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, applicationLevel.getLocalizedString(R.string.valid_phone_number_alert, "valid_phone_number_alert"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this, applicationLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
            return;
        }
        // A fresh order id on every tap, as in BillingDetailsActivity.
        orderId = AppUtils.generateUniqueId();
        new PaymentInitiateTask().execute();
    }

    /**
     * The item's JSON for the server. A package is sent with its books and assessments, or with
     * its courses when the course catalog is on, as the cart does. Null when a fetch fails.
     */
    private JSONArray buildItems() throws JSONException, IOException {
        JSONArray items = new JSONArray();
        if (item.getItemJsonObject() == null || item.getItemJsonObject().isEmpty())
            return null;
        JSONObject itemJson = new JSONObject(item.getItemJsonObject());
        Map<String, String> params = new HashMap<>();
        if (item.getItemType() != null && item.getItemType().contains("package")) {
            if (!preferences.isCourseCatalogEnabled()) {
                ApiResponse response = ApiClient.sendGet("/packages/" + item.getItemId() + "/books", params);
                if (!isDataResponse(response))
                    return null;
                itemJson.put("books", new JSONObject(response.getBody()).getJSONArray("data"));
                response = ApiClient.sendGet("/packages/" + item.getItemId() + "/assessments", params);
                if (!isDataResponse(response))
                    return null;
                itemJson.put("assessments", new JSONObject(response.getBody()).getJSONArray("data"));
            } else {
                ApiResponse response = ApiClient.sendGet("/packages/" + item.getItemId() + "/courses", params);
                if (!isDataResponse(response))
                    return null;
                itemJson.put("courses", new JSONObject(response.getBody()).getJSONArray("data"));
            }
        }
        items.put(itemJson);
        return items;
    }

    private boolean isDataResponse(ApiResponse response) {
        return response != null && response.getStatusCode() == 200 && !response.getBody().equals("Session time out")
                && !response.getBody().equals("Auth token do not match");
    }

    /**
     * The gateway's product description: the item title without special characters, at most 90
     * characters, as BillingDetailsActivity builds it.
     */
    private String buildItemTitle() {
        String title = item.getItemName() == null ? "" : item.getItemName().replaceAll("[^A-Za-z0-9 ]", "");
        if (title.length() > 90)
            title = title.substring(0, 90);
        if (title.trim().isEmpty())
            title = "Online Course Payment";
        return title;
    }

    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * POST promocodes/{code}/redeem {itemsData, amount, currencyCode} → valid, _id, total,
     * discount (error when not valid). The server's total becomes the payable amount.
     */
    private class ApplyPromoTask extends AsyncTask<String, Void, String> {

        String code;
        String message = "";
        boolean applied = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            billingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            code = params[0];
            message = applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
            try {
                JSONArray items = buildItems();
                if (items == null)
                    return "false";
                Map<String, String> postParams = new HashMap<>();
                postParams.put("itemsData", items.toString());
                postParams.put("amount", totalAmount.toString());
                postParams.put("currencyCode", currencyCode);
                ApiResponse response = ApiClient.postRequest("promocodes/" + code + "/redeem", postParams);
                if (response != null && response.getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    if (jsonObject.optBoolean("valid", false)) {
                        promoCodeId = jsonObject.getString("_id");
                        totalPayable = jsonObject.getDouble("total");
                        promoDiscount = jsonObject.getDouble("discount");
                        applied = true;
                        message = applicationLevel.getLocalizedString(R.string.promoapplied, "promoapplied");
                        return "true";
                    }
                    message = jsonObject.optString("error", message);
                }
            } catch (JSONException | IOException | IllegalStateException e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            billingProgress.setVisibility(View.GONE);
            couponEditText.setText("");
            promoCodeMessage.setText(message);
            promoCodeMessage.setVisibility(View.VISIBLE);
            if (applied) {
                promoCode = code;
                promoCodeLayout.setVisibility(View.GONE);
                updatePayableText();
            }
        }
    }

    /**
     * Updates the profile (logged in), then POST /pretransactions {transaction} with the order as
     * BillingDetailsActivity sends it. Status: "true" accepted, "full" a 200 whose response is
     * false (message shown), "406" the body shown, "conflict" restarts the app, else an error.
     */
    private class PaymentInitiateTask extends AsyncTask<Void, Void, String> {

        JSONArray itemIds = new JSONArray();
        String errorMessage = "";
        String name;
        String email;
        String phone;
        boolean phoneEditable;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            name = firstName.getText().toString().trim();
            email = billingEmail.getText().toString().trim();
            phone = phoneNumber.getText().toString().trim();
            // A verified phone is locked and is not written back to the profile.
            phoneEditable = phoneNumber.isEnabled();
            showProgress(applicationLevel.getLocalizedString(R.string.initiating_payment, "initiating_payment"));
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                JSONArray items = buildItems();
                if (items == null)
                    return "false";
                itemIds.put(item.getItemId());

                Map<String, String> postParams = new HashMap<>();
                ApiResponse response;
                if (loggedIn) {
                    JSONObject userData = new JSONObject();
                    userData.put("fname", name);
                    if (!phone.isEmpty() && phoneEditable)
                        userData.put("phone", phone);
                    postParams.put("userData", userData.toString());
                    response = ApiClient.postRequest("/users/" + applicationLevel.getUserId() + "/profile", postParams);
                    if (response == null || response.getStatusCode() != 200)
                        return "false";
                    preferences.setUserJsonValue("fname", name);
                    if (userData.has("phone"))
                        preferences.setUserJsonValue("phone", phone);
                }

                JSONObject transaction = new JSONObject();
                transaction.put("userEmail", email);
                transaction.put("userPhone", phone);
                transaction.put("userName", name);
                transaction.put("ORDERID", orderId);
                transaction.put("items", items);
                transaction.put("PAYMENTMODE", "NA");
                transaction.put("TXNID", "NA");
                transaction.put("RESPCODE", "123456");
                transaction.put("RESPMSG", "Initiated Payment");
                transaction.put("CHANNELID", "WAP");
                transaction.put("TXNAMOUNT", totalPayable > 0 ? totalPayable : 0.0);
                transaction.put("paymentGateway", paymentGateway);
                transaction.put("TXNDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                transaction.put("orgId", applicationLevel.getOrganisationId());
                transaction.put("userId", applicationLevel.getUserId());
                transaction.put("isOrderProcessed", false);
                if (!promoCode.isEmpty()) {
                    transaction.put("promocode", promoCode);
                    transaction.put("promocodeId", promoCodeId);
                    transaction.put("promoDiscount", promoDiscount.toString());
                    transaction.put("totalWOPromo", totalAmount.toString());
                }
                if (countryCode != null)
                    transaction.put("countryCode", countryCode);
                if (currencyCode != null)
                    transaction.put("currencyCode", currencyCode);
                putAffiliateCode(transaction);

                postParams.clear();
                postParams.put("transaction", transaction.toString());
                response = ApiClient.postRequest("/pretransactions", postParams);
                if (response == null)
                    return "false";
                if (response.getStatusCode() == 200) {
                    JSONObject reply = new JSONObject(response.getBody());
                    if (!reply.getBoolean("response")) {
                        errorMessage = reply.optString("message", "");
                        return "full";
                    }
                    return "true";
                } else if (response.getStatusCode() == 406) {
                    errorMessage = response.getBody();
                    return "406";
                } else if (response.getStatusCode() == 409) {
                    return "conflict";
                }
            } catch (JSONException | IOException | IllegalStateException e) {
                e.printStackTrace();
            }
            return "false";
        }

        /**
         * A lifelong affiliate code goes with every order; any other expires days × 24 hours after
         * its timeStamp and is then cleared, as in BillingDetailsActivity.
         */
        private void putAffiliateCode(JSONObject transaction) throws JSONException {
            String affiliateJson = preferences.getAffiliateJson();
            if (affiliateJson.isEmpty())
                return;
            JSONObject affiliateObj = new JSONObject(affiliateJson);
            if (affiliateObj.optString("type", "").equalsIgnoreCase("lifelong")) {
                transaction.put("affiliateCode", affiliateObj.getString("affCode"));
            } else {
                int days = affiliateObj.optInt("days", 1);
                long hoursPassed = (System.currentTimeMillis() - affiliateObj.getLong("timeStamp")) / 3600000L;
                if (hoursPassed >= days * 24)
                    preferences.clearAffiliateJson();
                else
                    transaction.put("affiliateCode", affiliateObj.getString("affCode"));
            }
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            hideProgress();
            switch (status) {
                case "true":
                    if (totalPayable > 0)
                        launchPaymentActivity(name, email, phone, itemIds);
                    else
                        openPostPayment(name, email, phone, itemIds);
                    break;
                case "full":
                    Toast.makeText(SingleClickCheckoutActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case "406":
                    Toast.makeText(SingleClickCheckoutActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    break;
                case "conflict":
                    Toast.makeText(SingleClickCheckoutActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                    AppUtils.restartApp(SingleClickCheckoutActivity.this);
                    break;
                default:
                    Toast.makeText(SingleClickCheckoutActivity.this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    }

    /**
     * Nothing left to pay after the promo code: the pretransaction was accepted with a zero amount,
     * so the result screen opens without a gateway, as in BillingDetailsActivity.
     */
    private void openPostPayment(String name, String email, String phone, JSONArray itemIds) {
        Intent intent = new Intent(this, PostPaymentActivity.class);
        intent.putExtra("ORDER_ID", orderId);
        intent.putExtra("RESPONSE", "success");
        intent.putExtra("MESSAGE", applicationLevel.getFormattedLocalizedString(R.string.payment_success_msg2, "payment_success_msg2", currencySymbol));
        intent.putExtra("PROMO_CODE", promoCode);
        intent.putExtra("PROMO_CODE_ID", promoCodeId);
        intent.putExtra("PROMO_DISCOUNT", promoDiscount);
        intent.putExtra("TOTAL_PAYABLE_AMOUNT", 0.0);
        intent.putExtra("SUB_TOTAL", currencySymbol + "0");
        intent.putExtra("EMAIL_ID", email);
        intent.putExtra("NAME", name);
        intent.putExtra("PHONE_NUMBER", phone);
        intent.putExtra("PAYMENT_GATEWAY", paymentGateway);
        intent.putExtra("CURRENCY_SYMBOL", 1);
        intent.putExtra("ITEM_IDS", itemIds.toString());
        intent.putExtra("IS_SINGLE_CLICK_CHECKOUT", true);
        intent.putExtra("ITEMS", itemBundle);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the gateway screen by the gateway name, with the extras BillingDetailsActivity sends.
     */
    private void launchPaymentActivity(String name, String email, String phone, JSONArray itemIds) {
        Intent intent;
        boolean singleClickGateway = false;
        if (paymentGateway.equals("payumoney") || paymentGateway.equalsIgnoreCase("payubiz")) {
            intent = new Intent(this, PayuActivity.class);
        } else if (paymentGateway.equalsIgnoreCase("payuza")) {
            intent = new Intent(this, PayuZaActivity.class);
        } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
            intent = new Intent(this, RazorPayActivity.class);
            singleClickGateway = true;
        } else if (paymentGateway.equalsIgnoreCase("paytm")) {
            intent = new Intent(this, PaytmActivity.class);
        } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
            intent = new Intent(this, InstamojoPayActivity.class);
            singleClickGateway = true;
        } else if (paymentGateway.equalsIgnoreCase("paypal")) {
            intent = new Intent(this, PayPalActivity.class);
        } else if (paymentGateway.equalsIgnoreCase("traknpay")) {
            intent = new Intent(this, TrackAndPayActivity.class);
        } else if (paymentGateway.equalsIgnoreCase("paystack")) {
            intent = new Intent(this, PayStackActivity.class);
        } else if (paymentGateway.equalsIgnoreCase("stripe")) {
            intent = new Intent(this, StripeActivity.class);
        } else if (paymentGateway.equalsIgnoreCase("esewa")) {
            intent = new Intent(this, EsevaActivity.class);
        } else if (paymentGateway.equalsIgnoreCase("fedapay")) {
            intent = new Intent(this, FedaPayActivity.class);
        } else if (paymentGateway.equalsIgnoreCase("SslCommerz")) {
            intent = new Intent(this, SslCommerzActivity.class);
        } else if (paymentGateway.equalsIgnoreCase("ccavenue")) {
            intent = new Intent(this, CcAvenueActivity.class);
            if (countryCode != null)
                intent.putExtra("COUNTRY_CODE", countryCode);
        } else {
            AppUtils.showAlertDialog(this, applicationLevel.getLocalizedString(R.string.error, "error"), applicationLevel.getLocalizedString(R.string.payment_gateway_support_alert, "payment_gateway_support_alert"));
            return;
        }
        intent.putExtra("ORDER_ID", orderId);
        intent.putExtra("EMAIL_ID", email);
        intent.putExtra("NAME", name);
        intent.putExtra("PHONE_NUMBER", phone);
        intent.putExtra("PROMO_CODE", promoCode);
        intent.putExtra("PROMO_CODE_ID", promoCodeId);
        intent.putExtra("TOTAL_PAYABLE_AMOUNT", totalPayable);
        intent.putExtra("PROMO_DISCOUNT", promoDiscount);
        // The gateways read CURRENCY_SYMBOL as the item count.
        intent.putExtra("CURRENCY_SYMBOL", 1);
        intent.putExtra("ITEM_IDS", itemIds.toString());
        intent.putExtra("PRODUCT_INFO", buildItemTitle());
        if (singleClickGateway) {
            intent.putExtra("IS_SINGLE_CLICK_CHECKOUT", true);
            intent.putExtra("ITEMS", itemBundle);
        } else {
            ArrayList<Bundle> itemBundles = new ArrayList<>();
            itemBundles.add(itemBundle);
            intent.putExtra("ITEMS", itemBundles);
        }
        // Not finished here, so a cancelled payment comes back to this screen.
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgress();
    }
}
