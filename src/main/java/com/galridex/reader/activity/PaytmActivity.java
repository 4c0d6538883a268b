/*
 * Runs one payment through an external payment SDK. onCreate collects the merchant settings (from
 * the organisation JSON on course platforms, otherwise from string resources) and the order and
 * buyer details carried by the launching Intent, then starts ChecksumTask off the main thread.
 * ChecksumTask sends those fields to the server's generate/checksum endpoint and keeps the
 * returned CHECKSUMHASH. On success startPaytmPayment hands the same fields plus the checksum to
 * the SDK, whose callback either forwards the order to PostPaymentActivity or closes the screen.
 * The fields are shared state written in onCreate and read by the task and callbacks, so onCreate
 * must finish filling them before the task starts.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.paytm.pgsdk.d_2;
import com.paytm.pgsdk.e_2;
import com.paytm.pgsdk.f_2;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppLogger;
import com.galridex.reader.utility.AppSettingsStore;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaytmActivity extends AppCompatActivity {

    /**
     * Merchant settings; if the organisation JSON lacks one of the keys, this and the ones after
     * it stay null because the JSONException is only printed.
     */
    private String merchantId;

    private String industryTypeId;

    private String website;

    private ApplicationLevel application;

    /**
     * Set only by ChecksumTask after an HTTP 200 reply; startPaytmPayment is reached only after
     * that.
     */
    private String checksumHash;

    private String orderId;

    /**
     * Total formatted once in onCreate and reused by the checksum request, the SDK order and the
     * success message, so all three carry the same text.
     */
    private String amount;

    private String promoCodeId = "";

    private String promoCode = "";

    private String email = "";

    private String phone = "";

    private String customerName = "";

    private String currencySymbol = "";

    /**
     * Comes from the CURRENCY_SYMBOL extra (default 1) and is passed on unchanged to
     * PostPaymentActivity.
     */
    private int currencySymbolId;

    private String itemIds = "";

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly: a non-cancelable dialog asks first, its yes
        // button finishes the activity and its no button only closes the dialog.
        new AlertDialog.Builder(PaytmActivity.this)
                .setTitle(application.getLocalizedString(R.string.cancel_transaction_label, "cancel_transaction_label"))
                .setMessage(application.getLocalizedString(R.string.cancel_transaction_msg, "cancel_transaction_msg"))
                .setCancelable(false)
                .setNeutralButton(application.getLocalizedString(R.string.yes, "yes"), (dialogInterface, i) -> dismissAndExit(dialogInterface, i))
                .setNegativeButton(application.getLocalizedString(R.string.no, "no"), (dialogInterface, i) -> dialogInterface.dismiss())
                .show();

    }

    private void dismissAndExit(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);


        setContentView(R.layout.activity_razor_pay);


        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        application = ApplicationLevel.getInstance();

        //On course platforms the merchant details come from the organisation settings
        AppSettingsStore settingsStore =  AppSettingsStore.getInstance(PaytmActivity.this);
        if(settingsStore.isCoursePlatform()) {
            try {
                JSONObject org;
                String countryCode = settingsStore.getCountryCode();
                // The per-country block under countryPG is used only when the default country code
                // is selected and a code exists; otherwise the keys are read from the top-level
                // organisation object.
                if(settingsStore.isDefaultCountryCodeSelected() && countryCode != null) {
                    org = settingsStore.getOrganisationResponse().getJSONObject("countryPG").getJSONObject(countryCode);
                } else {
                    org = settingsStore.getOrganisationResponse();
                }
                merchantId = org.getString("paytmMerchantId");
                industryTypeId = org.getString("paytmIndustryTypeId");
                website = org . getString("paytmWebsiteApp");
            } catch(JSONException exp) {
                exp.printStackTrace();
            }
        } else {
            merchantId = getResources().getString(R.string.mid);
            industryTypeId = getResources().getString(R.string.industry_type_id);
            website = getResources().getString(R.string.website);
        }
        Intent paymentService = getIntent();
        // A missing extra yields null. PHONE_NUMBER must be present because ChecksumTask calls
        // contains on it; a null there is caught by the task's catch-all and ends in the error
        // toast.
        email = paymentService.getStringExtra("EMAIL_ID");
        phone = paymentService.getStringExtra("PHONE_NUMBER");
        customerName =  paymentService.getStringExtra("NAME");
        promoCode = paymentService.getStringExtra("PROMO_CODE");
        promoCodeId = paymentService.getStringExtra("PROMO_CODE_ID");
        orderId = paymentService.getStringExtra("ORDER_ID");
        currencySymbolId = paymentService.getIntExtra("CURRENCY_SYMBOL", 1);
        itemIds = paymentService.getStringExtra("ITEM_IDS");
        currencySymbol = settingsStore.getOrganisationCurrencyCode();
        // The organisation currency code is preferred; an empty one falls back to the
        // currency_symbol resource.
        if(currencySymbol.isEmpty()) {
            currencySymbol = getResources().getString(R.string.currency_symbol);
        }
        // "#.00" always prints two fraction digits and no leading zero: 1234.5 becomes "1234.50",
        // 0.5 becomes ".50" and an absent total (0.0) becomes ".00".
        DecimalFormat df=new DecimalFormat("#.00");
        amount = df.format(paymentService.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0d));

        // Uses the thread-pool executor, so the task does not wait behind other AsyncTasks on the
        // default serial queue.
        new ChecksumTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private class ChecksumTask extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> details = new HashMap<>();
            // Stays "false" unless a 200 reply parses and contains CHECKSUMHASH; any exception
            // along the way leaves it false.
            String result = "false";
            try {
                details.put("MID", merchantId);
                details.put("INDUSTRY_TYPE_ID", industryTypeId);
                details.put("WEBSITE", website);
                details.put("CHANNEL_ID", "WAP");
                details.put("REQUEST_TYPE", "DEFAULT");
                details.put("ORDER_ID", orderId);
                details.put("CUST_ID", PaytmActivity.this.application.getUserId());
                details.put("TXN_AMOUNT", amount);
                details.put("EMAIL", email);
                // Strips every "+", so "+15550100" becomes "15550100"; the field itself is
                // overwritten, so later screens also get the stripped number.
                if(phone.contains("+"))
                    phone = phone.replace("+", "");
                details.put("MOBILE_NO",  phone);
                details.put("CALLBACK_URL", "https://appserver.example/readerapi/validate/checksum");
                ApiResponse response =  ApiClient.sendGet("generate/checksum", details);
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject  jsonObject = new JSONObject(response.getBody());
                    // getString throws when the key is absent; the catch below then leaves the
                    // result at "false".
                    checksumHash = jsonObject.getString("CHECKSUMHASH");
                    result = "true";
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread: success moves on to the SDK, failure shows a toast and
            // closes the screen.
            if(result.equals("true")) {
                PaytmActivity.this.startPaytmPayment();
            } else {
                Toast.makeText(PaytmActivity.this ,application.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Reads checksumHash, so it must run only after ChecksumTask has succeeded.
     */
    public void startPaytmPayment() {

        String packageName = getResources().getString(R.string.packageName);
        e_2 Service;
        //test stores use the staging service
        if(packageName.contains("teststore") || packageName.contains("coursedemo"))
            Service = e_2.e();
        else
            Service = e_2.c();

        //creating a hashmap and adding all the values required
        HashMap<String, String> paramMap = new HashMap<>();
        // Repeats exactly the values sent in ChecksumTask, with CHECKSUMHASH added at the end.
        paramMap.put("MID", merchantId);
        paramMap.put("INDUSTRY_TYPE_ID", industryTypeId);
        paramMap.put("WEBSITE", website);
        paramMap.put("CHANNEL_ID", "WAP");
        paramMap.put("REQUEST_TYPE", "DEFAULT");
        paramMap.put("CUST_ID", PaytmActivity.this.application.getUserId());
        paramMap.put("ORDER_ID", orderId);
        paramMap.put("TXN_AMOUNT", amount);

        paramMap.put("EMAIL",email);
        // The task has already stripped the phone, so this replace normally changes nothing.
        if(phone.contains("+"))
            phone = phone.replace("+", "");
        paramMap.put("MOBILE_NO",  phone);
        paramMap.put("CALLBACK_URL", "https://appserver.example/readerapi/validate/checksum");
        paramMap.put("CHECKSUMHASH", checksumHash);

        // The map is wrapped in d_2 and passed to g, then h is called with this activity and the
        // callback object below.
        d_2 order = new d_2(paramMap);
        Service.g(order, null);
        Service.h(PaytmActivity.this, true, true, new f_2() {

            @Override
            public void b(String s, Bundle bundle) {
                // Shows a failure toast but leaves the screen open.
                Toast.makeText(getBaseContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
            }

            @Override
            public void f(Bundle bundle) {
                AppLogger.logInfo("onTransactionResponse", "Payment Transaction : " +bundle);
                // RESPCODE must be present, since equalsIgnoreCase is called on it; "01" opens the
                // success screen and any other code closes this screen.
                if (bundle.getString("RESPCODE").equalsIgnoreCase("01")) {
                    openSuccessScreen();
                } else {
                    if(bundle.getString("RESPMESSAGE") != null) {
                        bundle.getString("RESPMSG").length();
                    }
                    onCancel();
                }

            }

            @Override
            public void c() {
                // Closes the screen without a success screen.
                onCancel();
            }

            @Override
            public void e(int i, String s, String s1) {
                // Only logs; the screen stays open.
                AppLogger.logInfo("onErrorLoadingWebPage", "Payment Transaction : " +s);

            }

            @Override
            public void a() {

            }

            @Override
            public void d(String s) {
                AppLogger.logInfo("someUIErrorOccurred", "Payment Transaction : " +s);

            }
        });

    }

    /**
     * Builds the success message from the currency symbol and amount, copies the order, buyer and
     * item data (including PROMO_DISCOUNT, TOTAL_PAYABLE_AMOUNT and ITEMS re-read from the launch
     * Intent) into a PostPaymentActivity Intent, and tags it with the gateway "paytm".
     */
    private void openSuccessScreen() {
        String message = application.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg", currencySymbol, amount);

        Intent postPaymentIntent = new Intent(PaytmActivity.this, PostPaymentActivity.class);
        postPaymentIntent.putExtra("ORDER_ID", orderId);
        postPaymentIntent.putExtra("RESPONSE", "success");
        postPaymentIntent.putExtra("MESSAGE", message);
        postPaymentIntent.putExtra("PROMO_CODE", promoCode);
        postPaymentIntent.putExtra("PROMO_CODE_ID", promoCodeId);
        postPaymentIntent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0.0d));
        postPaymentIntent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0d));
        // Symbol plus formatted text, e.g. "$" and "250.00" give "$250.00", while
        // TOTAL_PAYABLE_AMOUNT above stays the raw double.
        postPaymentIntent.putExtra("SUB_TOTAL", currencySymbol + amount);
        postPaymentIntent.putExtra("EMAIL_ID", email);
        postPaymentIntent.putExtra("NAME", customerName);
        postPaymentIntent.putExtra("PHONE_NUMBER", phone);
        postPaymentIntent.putExtra("PAYMENT_GATEWAY", "paytm");
        postPaymentIntent.putExtra("CURRENCY_SYMBOL", currencySymbolId);
        postPaymentIntent.putExtra("ITEM_IDS", itemIds);
        postPaymentIntent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
        startActivity(postPaymentIntent);
        // Finishing here means back navigation from PostPaymentActivity skips this screen.
        finish();
    }

    /**
     * Finishes without setting a result, so the caller gets no payment outcome.
     */
    private void onCancel() {
        finish();
    }
}
