package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

/**
 * FedaPay checkout as a web page flow with the backend. The backend gives the checkout page of the
 * order (GET /fedapay/{orderId}/request/get → data.authorization_url), the WebView shows it, and
 * the page's return to the backend's ".../fedapay/checkout/final" URL is caught. The backend is
 * then asked whether the order is paid (POST fedapay/checkout/final with the return URL's query
 * values and the order id); only "response" true leads to PostPaymentActivity, anything else
 * closes the screen unpaid.
 */
public class FedaPayActivity extends AppCompatActivity {

    private static final String RETURN_PATH = "/fedapay/checkout/final";

    private WebView webView;
    private ContentLoadingProgressBar progressBar;
    private ApplicationLevel appLevel;

    private String promoCodeId = "";
    private String promoCode = "";
    private String emailId = "";
    private String phoneNumber = "";
    private String customerName = "";
    private String currencySymbol = "";
    private String orderId;
    private String itemIds = "";
    private String checkoutUrl;
    private String formattedAmount;
    private int currencySymbolId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_stack);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress_bar);
        appLevel = ApplicationLevel.getInstance();

        Intent intent = getIntent();
        emailId = intent.getStringExtra("EMAIL_ID");
        phoneNumber = intent.getStringExtra("PHONE_NUMBER");
        customerName = intent.getStringExtra("NAME");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        orderId = intent.getStringExtra("ORDER_ID");
        currencySymbolId = intent.getIntExtra("CURRENCY_SYMBOL", 1);
        itemIds = intent.getStringExtra("ITEM_IDS");

        DecimalFormat formatter = new DecimalFormat("#.00");
        formattedAmount = formatter.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.00));

        currencySymbol = AppSettingsStore.getInstance(this).getOrganisationCurrencyCode();
        if (currencySymbol.isEmpty())
            currencySymbol = getResources().getString(R.string.currency_symbol);

        new FetchCheckoutUrlTask().execute();
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle(appLevel.getLocalizedString(R.string.cancel_transaction_label, "cancel_transaction_label"))
                .setMessage(appLevel.getLocalizedString(R.string.cancel_transaction_msg, "cancel_transaction_msg"))
                .setCancelable(false)
                .setNeutralButton(appLevel.getLocalizedString(R.string.yes, "yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(appLevel.getLocalizedString(R.string.no, "no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void loadCheckoutPage(String url) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page's return to the backend ends the web part; the backend then says
                // whether the order is paid.
                if (url.contains(RETURN_PATH)) {
                    webView.setVisibility(View.GONE);
                    new VerifyPaymentTask().execute(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.loadUrl(url);
    }

    /**
     * Expects a 200 reply whose body holds data.authorization_url; anything else closes the screen
     * with a toast.
     */
    private class FetchCheckoutUrlTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ApiResponse httpResponse = new ApiResponse("", AppUtils.sessionCounter);
            HashMap<String, String> params = new HashMap<>();
            try {
                httpResponse = ApiClient.sendGet("/fedapay/" + orderId + "/request/get", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (httpResponse != null && httpResponse.getStatusCode() == 200) {
                try {
                    checkoutUrl = new JSONObject(httpResponse.getBody()).getJSONObject("data").getString("authorization_url");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                loadCheckoutPage(checkoutUrl);
            } else {
                Toast.makeText(FedaPayActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Paid only on a 200 reply whose "response" reads "true"; anything else closes the screen with
     * a toast and the order stays unpaid.
     */
    private class VerifyPaymentTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... returnUrl) {
            ApiResponse httpResponse = new ApiResponse("", AppUtils.sessionCounter);
            HashMap<String, String> params = new HashMap<>();
            Uri uri = Uri.parse(returnUrl[0]);
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
            params.put("orderId", orderId);
            try {
                httpResponse = ApiClient.postRequest("fedapay/checkout/final", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (httpResponse != null && httpResponse.getStatusCode() == 200) {
                try {
                    if (new JSONObject(httpResponse.getBody()).getString("response").equals("true"))
                        return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                navigateToPostPayment();
            } else {
                Toast.makeText(FedaPayActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void navigateToPostPayment() {
        String msg = appLevel.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg",
                currencySymbol, formattedAmount);

        Intent intent = new Intent(FedaPayActivity.this, PostPaymentActivity.class);
        intent.putExtra("ORDER_ID", orderId);
        intent.putExtra("RESPONSE", "success");
        intent.putExtra("MESSAGE", msg);
        intent.putExtra("PROMO_CODE", promoCode);
        intent.putExtra("PROMO_CODE_ID", promoCodeId);
        intent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0));
        intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
        intent.putExtra("SUB_TOTAL", currencySymbol + formattedAmount);
        intent.putExtra("EMAIL_ID", emailId);
        intent.putExtra("NAME", customerName);
        intent.putExtra("PHONE_NUMBER", phoneNumber);
        intent.putExtra("PAYMENT_GATEWAY", "fedapay");
        intent.putExtra("CURRENCY_SYMBOL", currencySymbolId);
        intent.putExtra("ITEM_IDS", itemIds);
        intent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
        startActivity(intent);
        finish();
    }
}
