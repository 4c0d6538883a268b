/*
 * Runs a Paystack checkout in a WebView and confirms it with the backend before moving to
 * PostPaymentActivity. onCreate copies the extras into fields and starts FetchAuthUrlTask, which
 * asks the backend for this order's authorization URL and passes it to loadCheckoutPage. When the
 * page navigates to a URL containing the final checkout path, the client pulls the payment
 * reference from the query, hides the page and starts VerifyPaymentTask. A confirmed payment leads
 * to navigateToPostPayment. A failure in either task shows a toast and finishes the activity, and
 * progressBar is visible while each task runs.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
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

public class PayStackActivity extends AppCompatActivity {

    private WebView webView;

    private String promoCodeId = "";
    private String promoCode = "";
    private String emailId = "";
    private String phoneNumber = "";
    private String customerName = "";
    private String currencySymbol = "";
    private String orderId;
    /**
     * Written by FetchAuthUrlTask on its background thread and read in its onPostExecute, after
     * doInBackground has returned.
     */
    private String authorizationUrl;
    private ApplicationLevel appLevel;
    private String formattedAmount;
    /**
     * Set when the final-checkout redirect is intercepted, then passed to VerifyPaymentTask as its
     * only argument.
     */
    private String paymentReference;
    private ContentLoadingProgressBar progressBar;
    private int currencySymbolId;
    private String itemIds = "";


    /**
     * As in the other checkout screen, Back asks for confirmation. Only the Yes button finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {

        new AlertDialog.Builder(this)
                .setTitle(appLevel.getLocalizedString(R.string.cancel_transaction_label, "cancel_transaction_label"))
                .setMessage(appLevel.getLocalizedString(R.string.cancel_transaction_msg, "cancel_transaction_msg"))
                .setCancelable(false)
                .setNeutralButton(appLevel.getLocalizedString(R.string.yes, "yes"), this::dismissAndFinish)
                .setNegativeButton(appLevel.getLocalizedString(R.string.no, "no"), (dialog, which1) -> dialog.dismiss())
                .show();
    }

    private void dismissAndFinish(DialogInterface dialog, int which) {

        dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_stack);
        webView = (WebView)findViewById(R.id.webview);
        progressBar = (ContentLoadingProgressBar)findViewById(R.id.progress_bar);

        Intent intent = getIntent();
        emailId = intent.getStringExtra("EMAIL_ID");
        phoneNumber = intent.getStringExtra("PHONE_NUMBER");
        customerName = intent.getStringExtra("NAME");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        orderId = intent.getStringExtra("ORDER_ID");
        currencySymbolId = intent.getIntExtra("CURRENCY_SYMBOL",1);
        itemIds = intent.getStringExtra("ITEM_IDS");
        appLevel = ApplicationLevel.getInstance();

        // For example, 12.5 is formatted as "12.50" and 0.5 as ".50", because the integer digit is
        // optional in "#.00".
        DecimalFormat formatter = new DecimalFormat("#.00");
        formattedAmount = formatter.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.00));

        AppSettingsStore appSettings = AppSettingsStore.getInstance(this);

        currencySymbol = appSettings.getOrganisationCurrencyCode();

        // When the store holds an empty currency code, the bundled currency_symbol resource is
        // used.
        if(currencySymbol.isEmpty())
            currencySymbol = getResources().getString(R.string.currency_symbol);

        // The WebView stays without a page until this request returns an authorization URL.
        new FetchAuthUrlTask().execute();
    }

    private void loadCheckoutPage(String url) {

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A URL containing this path is the gateway's redirect back after payment. It is
                // consumed here and never loaded.
                if(url.contains("s/paystack/checkout/final")) {

                    // The payment reference is the value of the callback URL's second query parameter
                    String[] split = url.split("&");
                    // For example, "…/final?a=X&ref=Y" splits on "&" into "…/final?a=X" and
                    // "ref=Y", and the second split on "=" yields "Y".
                    String[] trxRefSplit = split[1].split("=");

                    paymentReference = trxRefSplit[1];
                    // The page is hidden so it cannot be used while verification is running.
                    webView.setVisibility(View.GONE);
                    new VerifyPaymentTask().execute(paymentReference);
                    return true;
                }

                // Any other URL is left to the default WebViewClient behaviour.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so the page is not shown over a failed
                // certificate check.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode,
                                        String description, String failingUrl) {
            }
        };

        webView.setWebViewClient(webViewClient);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // Caching is turned off and the history and cache are cleared, so each checkout starts
        // with no stored page state.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);

        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);

        webView.loadUrl(url);
    }

    /**
     * Gets this order's Paystack authorization URL, which points to the hosted payment page.
     */
    private class FetchAuthUrlTask extends AsyncTask<Void, Void, String> {

        ApiResponse httpResponse = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {

            httpResponse = new ApiResponse("", AppUtils.sessionCounter);
            HashMap<String, String> params = new HashMap<>();
            String output = "false";

            try {

                // The order id goes in the request path, and params is sent empty.
                httpResponse = ApiClient.sendGet( "/paystack/" + orderId + "/request/get", params);

            } catch (IllegalStateException | IOException e) {

                e.printStackTrace();
            }

            // Success requires both a 200 status and a body whose "data" object holds
            // "authorization_url". A JSONException leaves output as "false".
            if (httpResponse.getStatusCode() == 200) {

                try {

                    JSONObject jsonObject = new JSONObject(httpResponse.getBody()).getJSONObject("data");
                    authorizationUrl = jsonObject.getString("authorization_url");
                    output = "true";

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            return output;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if(result.equals("true")) {

                loadCheckoutPage(authorizationUrl);

            } else {

                Toast.makeText(PayStackActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong,
                        "somethingwentwrong"), Toast.LENGTH_LONG).show();
                // Without an authorization URL there is nothing to show, so the activity closes.
                finish();
            }
        }
    }

    /**
     * Confirms the payment reference with the backend and decides between the post-payment screen
     * and an error.
     */
    private class VerifyPaymentTask extends AsyncTask<String, Void, String> {

        ApiResponse httpResponse = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... paymentReference) {

            httpResponse = new ApiResponse("", AppUtils.sessionCounter);
            HashMap<String, String> params = new HashMap<>();
            String output = "false";

            // The backend looks up the payment by its reference alone.
            params.put("reference", paymentReference[0]);

            try {

                httpResponse = ApiClient.postRequest("paystack/checkout/final", params);

            } catch (IllegalStateException | IOException e) {

                e.printStackTrace();
            }

            if (httpResponse.getStatusCode() == 200) {

                try {

                    JSONObject jsonObject = new JSONObject(httpResponse.getBody());
                    // A 200 status is not enough: the body's "response" field must also read
                    // exactly "true".
                    String paymentStatus = jsonObject.getString("response");

                    if(paymentStatus.equals("true")) {

                        output = "true";
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            return output;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            if(result.equals("true")) {

                navigateToPostPayment();

            } else {

                Toast.makeText(PayStackActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong,
                        "somethingwentwrong"), Toast.LENGTH_LONG).show();

                // After a failed verification, the activity closes instead of showing the checkout
                // page again.
                finish();
            }
        }
    }

    /**
     * Forwards the order, customer, promo and amount details to PostPaymentActivity, with the
     * gateway set to "paystack". It then finishes, so Back does not return to checkout.
     */
    private void navigateToPostPayment() {

        String msg = appLevel.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg",
                currencySymbol, formattedAmount);

        Intent intent = new Intent(PayStackActivity.this, PostPaymentActivity.class);
        intent.putExtra("ORDER_ID", orderId);
        intent.putExtra("RESPONSE", "success");
        intent.putExtra("MESSAGE", msg);
        intent.putExtra("PROMO_CODE", promoCode);
        intent.putExtra("PROMO_CODE_ID", promoCodeId);
        // The promo discount and the raw total are read again from the incoming intent, each with
        // a default of 0.
        intent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0));
        intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
        // The currency label and the formatted amount are joined directly. For example, "X" and
        // "12.50" give "X12.50".
        intent.putExtra("SUB_TOTAL", currencySymbol + formattedAmount);
        intent.putExtra("EMAIL_ID", emailId);
        intent.putExtra("NAME", customerName);
        intent.putExtra("PHONE_NUMBER", phoneNumber);
        intent.putExtra("PAYMENT_GATEWAY","paystack");
        intent.putExtra("CURRENCY_SYMBOL", currencySymbolId);
        intent.putExtra("ITEM_IDS", itemIds);
        intent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));

        startActivity(intent);
        finish();
    }
}
