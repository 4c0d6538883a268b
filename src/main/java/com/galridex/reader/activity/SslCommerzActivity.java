/*
 * Runs an SSLCommerz checkout for one order. onCreate reads the order, buyer and promo details
 * from the launching intent, then starts a background request for a gateway session. When that
 * request returns a redirect URL, a WebView loads it with a JavaScript bridge named "SSLCOMMERZ".
 * The page reports the outcome through that bridge: success forwards the order details to
 * PostPaymentActivity, while success, failure and cancel each finish this activity. gatewayUrl is
 * written by the background task and read only after onPostExecute receives "true".
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SslCommerzActivity extends AppCompatActivity {
    private ContentLoadingProgressBar progressBar;
    private WebView webView;
    private ApplicationLevel applicationLevel;
    private Context context;
    private String orderId;
    private String totalPayable;
    /**
     * The empty defaults are overwritten in onCreate by intent extras, so each of these can be
     * null when the launching intent lacks that extra.
     */
    private String currencySymbol = "", promoCodeId = "", promoCode = "", emailId = "", phoneNumber = "", customerName = "", itemIds = "";
    private Double promoDiscount ;
    /**
     * Carried under the "CURRENCY_SYMBOL" key as an int and passed through unchanged to
     * PostPaymentActivity.
     */
    private int currencyIndex;
    /**
     * Set in SessionFetchTask.doInBackground and read by loadGatewayPage, which runs only after
     * that task reports success.
     */
    private String gatewayUrl;


    // Bridge exposed to the payment page as "SSLCOMMERZ"
    public class PaymentJsInterface {
        PaymentJsInterface(Context c) {


        }

        /**
         * The page's JavaScript calls this on the WebView's bridge thread, not the UI thread.
         */
        @JavascriptInterface
        public void success() {
            String msg = applicationLevel.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg", currencySymbol, totalPayable);
            Intent intent = new Intent(SslCommerzActivity.this, PostPaymentActivity.class);
            intent.putExtra("ORDER_ID", orderId);
            intent.putExtra("RESPONSE", "success");
            intent.putExtra("MESSAGE", msg);
            intent.putExtra("PROMO_CODE", promoCode);
            intent.putExtra("PROMO_CODE_ID", promoCodeId);
            intent.putExtra("PROMO_DISCOUNT", promoDiscount);
            // totalPayable holds the "#.00" text built in onCreate, so it is parsed back to a
            // number here. For example, "150.00" becomes 150.0.
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", Double.parseDouble(totalPayable));
            // The currency code is joined to the amount with no separator, e.g. "BDT" and "150.00"
            // give "BDT150.00".
            intent.putExtra("SUB_TOTAL", (currencySymbol + totalPayable));
            intent.putExtra("EMAIL_ID", emailId);
            intent.putExtra("NAME", customerName);
            intent.putExtra("PHONE_NUMBER", phoneNumber);
            intent.putExtra("PAYMENT_GATEWAY", "sslcommerz");
            intent.putExtra("CURRENCY_SYMBOL", currencyIndex);
            intent.putExtra("ITEM_IDS",itemIds);
            // The item list is not used here; it is copied from the launching intent so the next
            // screen receives it.
            intent.putExtra("ITEMS",getIntent().getParcelableArrayListExtra("ITEMS"));
            startActivity(intent);
            // Finishing after the launch means Back from the next screen does not return to the
            // payment page.
            finish();


        }

        /**
         * Failure and cancel both close the activity without passing a result onward.
         */
        @JavascriptInterface
        public void failure() {
            finish();
        }

        @JavascriptInterface
        public void cancel() {
            finish();

        }

    }

    /**
     * Used by the confirmation dialog's Yes button. The dialog is dismissed before the activity
     * finishes.
     */
    private void closeDialogAndFinish(DialogInterface dialog, int i) {
        dialog.dismiss();
        finish();
    }

    /**
     * super is never called, so Back always leads to this dialog. Because it is not cancelable,
     * only Yes (finish) or No (stay on the payment page) closes it.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle(applicationLevel.getLocalizedString(R.string.cancel_transaction_label, "cancel_transaction_label"))
                .setMessage(applicationLevel.getLocalizedString(R.string.cancel_transaction_msg, "cancel_transaction_msg"))
                .setCancelable(false)
                .setNeutralButton(applicationLevel.getLocalizedString(R.string.yes, "yes"), (dialog, i) -> closeDialogAndFinish(dialog, i))
                .setNegativeButton(applicationLevel.getLocalizedString(R.string.no, "no"), (dialog, i) -> dialog.dismiss())
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_stack);
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);
        applicationLevel = ApplicationLevel.getInstance();
        context = this;
        Intent intent = getIntent();
        emailId = intent.getStringExtra("EMAIL_ID");
        phoneNumber = intent.getStringExtra("PHONE_NUMBER");
        customerName = intent.getStringExtra("NAME");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        orderId = intent.getStringExtra("ORDER_ID");
        // Falls back to 1 when the launching intent has no "CURRENCY_SYMBOL" extra.
        currencyIndex = intent.getIntExtra("CURRENCY_SYMBOL", 1);
        itemIds  = intent.getStringExtra("ITEM_IDS");
        // Optional integer digits mean 150 formats as "150.00", but 0.5 formats as ".50", which
        // still parses back to 0.5 on success.
        DecimalFormat df = new DecimalFormat("#.00");
        promoDiscount = intent.getDoubleExtra("PROMO_DISCOUNT", 0);
        totalPayable = df.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));

        // The organisation's stored currency code takes priority. The resource string is used only
        // when that code is empty.
        currencySymbol = AppSettingsStore.getInstance(this).getOrganisationCurrencyCode();
        if (currencySymbol.isEmpty())
            currencySymbol = getResources().getString(R.string.currency_symbol);
        // Started last because doInBackground reads orderId, which must already be set.
        new SessionFetchTask().execute();
    }


    /**
     * Called only from onPostExecute after gatewayUrl has been filled.
     */
    private void loadGatewayPage() {
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        // History and cache are cleared, and caching is disabled above, so every load fetches the
        // session page fresh.
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the progress bar shown in onPreExecute once a page finishes loading.
                progressBar.setVisibility(View.GONE);
            }
        });
        // JavaScript is enabled above and the bridge is registered before loadUrl, so the gateway
        // page can call SSLCOMMERZ.success(), failure() or cancel().
        webView.addJavascriptInterface(new PaymentJsInterface(context), "SSLCOMMERZ");
        webView.loadUrl(gatewayUrl);
    }

    /**
     * Returns "true", "400" or "false"; onPostExecute uses that value to choose between loading
     * the page, showing the server text, or failing.
     */
    private class SessionFetchTask extends AsyncTask<Void, Void, String> {
        String errorMessage = "";

        @Override
        protected String doInBackground(Void... voids) {
            HashMap sessionParams = new HashMap();
            // Keeps response non-null if sendGet throws; its status code then decides the branch
            // below.
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            try {
                response = ApiClient.sendGet("/sslcommerz/" + orderId + "/session/get", sessionParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jObj = new JSONObject(response.getBody());
                    // A 200 response counts only when its JSON status is "success". A different
                    // status or missing keys falls through to "false".
                    if (jObj.getString("status").equalsIgnoreCase("success")) {
                        gatewayUrl = jObj.getString("redirectGatewayURL");
                        return "true";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "false";
            } else if (response.getStatusCode() == 400) {
                errorMessage = response.getBody();
                return "400";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equals("true")) {
                loadGatewayPage();
            } else if (s.equals("400") && !errorMessage.isEmpty()) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }

        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
