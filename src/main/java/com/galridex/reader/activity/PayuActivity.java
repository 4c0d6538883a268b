/*
 * Runs a payment through a hosted web checkout shown in a WebView. onCreate chooses the gateway
 * variant and merchant key, reads the order and buyer details from the launching Intent, fills
 * paymentParams and starts HashTask, which shows a spinner while posting the fields to the
 * server's hash endpoint. When a hash comes back, loadPaymentForm configures the WebView, exposes
 * PaymentJsBridge to page JavaScript as "PayUMoney" and loads a self-submitting HTML form that
 * posts every field plus the hash to base_url + "/_payment"; otherwise a toast is shown and the
 * activity closes. Pages in the WebView end the flow by calling the bridge's success, failure or
 * cancel, which forward to PostPaymentActivity or just close the screen.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayuActivity extends AppCompatActivity
{

    private ApplicationLevel application;

    private ProgressDialog progressDialog;

    /**
     * Filled in onCreate; loadPaymentForm copies it into the posted form with blank values turned
     * into "".
     */
    private Map<String, String> paymentParams;

    /**
     * Whole body of a 200 reply from the hash endpoint, posted as the form's "hash" field.
     */
    private String hash;

    private String orderId;

    private String amount;

    private String promoCodeId = "";

    private String promoCode = "";

    private String email = "";

    private String phone = "";

    /**
     * Stays "" if the organisation JSON lacks the key, because getString throws before the
     * assignment.
     */
    private String merchantKey = "";

    /**
     * From the base_url resource; "/_payment" is appended to form the form's action.
     */
    private String baseUrl = "";

    private String customerName = "";

    private int currencySymbolId;

    private String currencySymbol = "";

    /**
     * Cut to 100 characters in onCreate before HashTask reads it, so the hash request and the form
     * carry the same text.
     */
    private String productInfo = "";

    /**
     * Server path for the hash request, chosen by isPayuMoney.
     */
    private String hashUrl;

    private String itemIds = "";

    /**
     * Created in code and used as the whole content view.
     */
    private WebView webView;

    /**
     * Becomes true only on course platforms whose gateway name equals "payumoney" ignoring case.
     * When false, the other hash path and callback URLs are used and service_provider is left out.
     */
    boolean isPayuMoney = false;

    /**
     * A non-cancelable confirmation stands between Back and closing: yes finishes the activity, no
     * only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(PayuActivity.this)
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

        webView = new WebView(this);
        setContentView(webView);

        application = ApplicationLevel.getInstance();

        //On course platforms the merchant key comes from the organisation settings
        AppSettingsStore appSettingsStore =  AppSettingsStore.getInstance(PayuActivity.this);
        String paymentGateway;
        // The gateway name comes from the platform setting on course platforms and from the stored
        // "paymentGateway" response value otherwise.
        if(appSettingsStore.isCoursePlatform()) {
            paymentGateway = appSettingsStore.getPaymentGateway();
        } else {
            paymentGateway = appSettingsStore.getResponseString("paymentGateway");
        }
        if(appSettingsStore.isCoursePlatform()) {

            try {
                JSONObject org;
                String countryCode = appSettingsStore.getCountryCode();
                // Same country choice as elsewhere: the countryPG block for the code when the
                // default code is selected and present, else the top-level organisation object.
                if(appSettingsStore.isDefaultCountryCodeSelected() && countryCode != null) {
                    org = appSettingsStore.getOrganisationResponse().getJSONObject("countryPG").getJSONObject(countryCode);
                } else {
                    org = appSettingsStore.getOrganisationResponse();
                }
                // paymentGateway must not be null here; only JSONException is caught.
                if(paymentGateway.equalsIgnoreCase("payumoney")) {
                    isPayuMoney = true;
                    merchantKey = org.getString("payumoneyKey");
                } else {
                    isPayuMoney = false;
                    merchantKey = org.getString("payubizKey");
                }
            } catch(JSONException exp) {
                exp.printStackTrace();
            }
        } else {
            merchantKey = getResources().getString(R.string.merchant_key);
        }
        // For example, isPayuMoney true gives "/payum/hash" and false gives "/payub/hash".
        hashUrl = isPayuMoney ? "/payum/hash" : "/payub/hash";
        baseUrl = getResources().getString(R.string.base_url);

        Intent paymentService = getIntent();
        email = paymentService.getStringExtra("EMAIL_ID");
        phone = paymentService.getStringExtra("PHONE_NUMBER");
        customerName =  paymentService.getStringExtra("NAME");
        promoCode = paymentService.getStringExtra("PROMO_CODE");
        promoCodeId = paymentService.getStringExtra("PROMO_CODE_ID");
        orderId = paymentService.getStringExtra("ORDER_ID");
        productInfo = paymentService.getStringExtra("PRODUCT_INFO");
        currencySymbolId = paymentService.getIntExtra("CURRENCY_SYMBOL", 1);
        itemIds = paymentService.getStringExtra("ITEM_IDS");
        currencySymbol = appSettingsStore.getOrganisationCurrencyCode();
        if(currencySymbol.isEmpty()) {
            currencySymbol = getResources().getString(R.string.currency_symbol);
        }
        DecimalFormat df=new DecimalFormat("#.00");
        // "#.00" gives two fraction digits with no leading zero, e.g. 99.9 becomes "99.90" and 0.5
        // becomes ".50".
        amount = df.format(paymentService.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0d));

        paymentParams = new HashMap<>();
        paymentParams.put("key", merchantKey);
        paymentParams.put("txnid", orderId);
        paymentParams.put("amount", amount);
        // First name is the text before the first space: "Ada Lovelace" gives "Ada", a name
        // without spaces is used whole, and a leading space gives "". The NAME extra must be
        // present or split throws.
        paymentParams.put("firstname", customerName.split(" ")[0]);
        paymentParams.put("email", email);
        paymentParams.put("phone", phone);
        // The four user-defined fields carry the organisation id, the order id again, the user id
        // and the fixed tag "WAP".
        paymentParams.put("udf1", application.getOrganisationId());
        paymentParams.put("udf2", orderId);
        paymentParams.put("udf3", application.getUserId());
        paymentParams.put("udf4", "WAP");
        // The two variants differ only in service_provider, sent for one variant alone, and in the
        // success, failure and cancel URLs.
        if(isPayuMoney) {
            paymentParams.put("service_provider", "payu_paisa");
            paymentParams.put("surl", "https://appserver.example/readerapi/payum/checkout/final");
            paymentParams.put("furl", "https://appserver.example/readerapi/payum/checkout/failure");
            paymentParams.put("curl", "https://appserver.example/readerapi/payum/checkout/cancel");
        } else {
            paymentParams.put("surl", "https://appserver.example/readerapi/payub/mobile/checkout/final");
            paymentParams.put("furl", "https://appserver.example/readerapi/payub/checkout/failure");
            paymentParams.put("curl", "https://appserver.example/readerapi/payub/checkout/cancel");
        }
        // Keeps at most 100 characters: a 150-character text is cut to its first 100. PRODUCT_INFO
        // must be present, since length is called on it.
        String info = productInfo.length() > 100 ?  productInfo.substring(0, 100) : productInfo;
        productInfo = info;
        paymentParams.put("productinfo", info);
        // execute() uses AsyncTask's default serial executor.
        new HashTask().execute();
    }

    /**
     * Called only from HashTask.onPostExecute, after hash has been set.
     */
    private void loadPaymentForm()
    {
        final String url = baseUrl.concat("/_payment");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Defers to the default handling, so redirects from the gateway keep loading
                // inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load instead of proceeding.
                handler.cancel();
            }

            // Page load errors are ignored: no toast and the screen stays open.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

        });
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // With no cache and cleared history and cache, the checkout page is fetched fresh each
        // time.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        // JavaScript is required both for the form's onload submit and for pages calling the
        // bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        // Remote debugging of the WebView is turned on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Page scripts reach the bridge through the global name "PayUMoney", e.g. calling its
        // success method.
        webView.addJavascriptInterface(new PaymentJsBridge(),"PayUMoney");
        Map<String, String> map = new HashMap<>();
        map.put("key", merchantKey);
        map.put("hash", hash);
        // Null or whitespace-only values become "", so the form never carries the text "null" that
        // String.valueOf would produce; key and hash are put without this check.
        map.put("txnid", isBlank(paymentParams.get("txnid")) ? "" : paymentParams.get("txnid"));
        if(isPayuMoney) {
            map.put("service_provider", "payu_paisa");
        }
        map.put("amount", isBlank(paymentParams.get("amount")) ? "" : paymentParams.get("amount"));
        map.put("firstname", isBlank(paymentParams.get("firstname")) ? "" : paymentParams.get("firstname"));
        map.put("email", isBlank(paymentParams.get("email")) ? "" : paymentParams.get("email"));
        map.put("phone", isBlank(paymentParams.get("phone")) ? "" : paymentParams.get("phone"));
        map.put("productinfo", isBlank(paymentParams.get("productinfo")) ? "" : paymentParams.get("productinfo"));
        map.put("surl", isBlank(paymentParams.get("surl")) ? "" : paymentParams.get("surl"));
        map.put("furl", isBlank(paymentParams.get("furl")) ? "" : paymentParams.get("furl"));
        map.put("curl", isBlank(paymentParams.get("curl")) ? "" : paymentParams.get("curl"));
        map.put("udf1", isBlank(paymentParams.get("udf1")) ? "" : paymentParams.get("udf1"));
        map.put("udf2", isBlank(paymentParams.get("udf2")) ? "" : paymentParams.get("udf2"));
        map.put("udf3", isBlank(paymentParams.get("udf3")) ? "" : paymentParams.get("udf3"));
        map.put("udf4", isBlank(paymentParams.get("udf4")) ? "" : paymentParams.get("udf4"));
        // HashMap entry order is unspecified, so the hidden inputs appear in no fixed order; the
        // fields are posted by name.
        loadAutoSubmitForm(webView, url, map.entrySet());
    }

    /**
     * True for null, "" and whitespace-only text such as "   ".
     */
    public boolean isBlank(String str) {
        return (str == null || str.trim().equals(""));
    }

    //Loads an HTML form that posts the given fields to the url as soon as it is shown
    public void loadAutoSubmitForm(WebView paramView, String str, Collection<Map.Entry<String, String>> collection) {
        // The body's onload submits form1 at once. Each value is HTML-encoded so quotes cannot end
        // the value attribute, e.g. O'Brien becomes O&#39;Brien; keys are inserted as they are.
        String str1 = "post";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<html><head><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head>");
        stringBuilder.append("<body onload='form1.submit()'>");
        stringBuilder.append(String.format("<form id='form1' action='%s' method='%s'>", str, str1));
        for(Map.Entry<String, String> entry : collection) {
            stringBuilder.append(String.format("<input name='%s' type='hidden' value='%s' />", entry.getKey(), TextUtils.htmlEncode(String.valueOf(entry.getValue()))));
        }
        stringBuilder.append("</form>Redirecting to payment gateway...</body></html>");
        // Loads the generated page as inline UTF-8 HTML rather than from a URL.
        paramView.loadData(stringBuilder.toString(), "text/html", "utf-8");
    }

    /**
     * onPreExecute shows a spinner, doInBackground posts the fields to hashUrl, and onPostExecute
     * closes the spinner and either loads the form or closes the screen.
     */
    private class HashTask extends AsyncTask<Void,Void, String>
    {

        @Override
        protected String doInBackground(Void... voids) {
            // Starts from a locally built response so the status check below still has an object
            // when postRequest throws; the outcome then depends on that object's status code.
            ApiResponse responseDto = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> params = new HashMap<>();
            // The same fields as paymentParams, minus service_provider and the three callback
            // URLs.
            params.put("key", merchantKey);
            params.put("txnid", orderId);
            params.put("amount", amount);
            params.put("firstname", customerName.split(" ")[0]);
            params.put("email", email);
            params.put("phone", phone);
            params.put("udf1", application.getOrganisationId());
            params.put("udf2", orderId);
            params.put("udf3", application.getUserId());
            params.put("udf4", "WAP");
            params.put("productinfo", productInfo);
            try {
                responseDto =  ApiClient.postRequest(hashUrl, params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String hashResult = "false";
            // The whole response body is taken as the hash, without parsing.
            if(responseDto.getStatusCode() == HttpURLConnection.HTTP_OK) {
                hash = responseDto.getBody();
                hashResult = "true";
            }
            return hashResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The spinner is closed before branching, so it does not stay over the form or over a
            // finishing activity.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if(result.equals("true")) {
                loadPaymentForm();
            } else {
                Toast.makeText(PayuActivity.this ,application.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            // Reuses an existing dialog; it cannot be cancelled by back or an outside touch while
            // the request runs.
            if(progressDialog == null) {
                progressDialog = new ProgressDialog(PayuActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(application.getLocalizedString(R.string.initiating_payment, "initiating_payment"));
            }
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Its methods are called from page JavaScript, which runs them on a WebView background thread
     * rather than the main thread.
     */
    public class PaymentJsBridge {

        @JavascriptInterface
        public void success() {
            // Builds the same PostPaymentActivity Intent as a successful payment elsewhere;
            // PAYMENT_GATEWAY is "payumoney" for both variants.
            String message = application.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg", currencySymbol, amount);

            Intent postPaymentIntent = new Intent(PayuActivity.this, PostPaymentActivity.class);
            postPaymentIntent.putExtra("ORDER_ID", orderId);
            postPaymentIntent.putExtra("RESPONSE", "success");
            postPaymentIntent.putExtra("MESSAGE", message);
            postPaymentIntent.putExtra("PROMO_CODE", promoCode);
            postPaymentIntent.putExtra("PROMO_CODE_ID", promoCodeId);
            postPaymentIntent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0.0d));
            postPaymentIntent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0d));
            postPaymentIntent.putExtra("SUB_TOTAL", currencySymbol + amount);
            postPaymentIntent.putExtra("EMAIL_ID", email);
            postPaymentIntent.putExtra("NAME", customerName);
            postPaymentIntent.putExtra("PHONE_NUMBER", phone);
            postPaymentIntent.putExtra("PAYMENT_GATEWAY", "payumoney");
            postPaymentIntent.putExtra("CURRENCY_SYMBOL", currencySymbolId);
            postPaymentIntent.putExtra("ITEM_IDS", itemIds);
            postPaymentIntent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
            startActivity(postPaymentIntent);
            // Finishing means back navigation from PostPaymentActivity skips this screen.
            finish();
        }

        @JavascriptInterface
        public void failure() {
            // Failure and cancel both just close the screen without passing any result.
            finish();
        }

        @JavascriptInterface
        public void cancel() {
            finish();
        }

    }
}
