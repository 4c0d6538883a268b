/*
 * Hosts a CCAvenue checkout page in a WebView and turns the page's JavaScript callbacks into
 * navigation. onCreate copies order, buyer and promo details from the launching intent into
 * fields, formats the payable amount and picks a currency symbol. It then configures the WebView
 * and loads the checkout URL with session parameters in the query string. The page calls the
 * CcAvenueBridge methods exposed as the JavaScript object CCAvenue: success reuses the stored
 * fields to start PostPaymentActivity, while failure and cancel just close this screen.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class CcAvenueActivity extends AppCompatActivity {

    /**
     * Payable amount as text with two decimals, set in onCreate and used in the success message
     * and the SUB_TOTAL extra.
     */
    private String totalPayable;
    private String email;
    private String phoneNumber;
    private String name;
    private String orderId;
    private String promoCode;
    private String promoCodeId;
    private String currencySymbol;
    private int currencyId;
    private String itemIds;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These defaults are replaced below by getStringExtra, which yields null for any missing
        // extra, so the fields can still end up null.
        promoCodeId = "";
        promoCode = "";
        email = "";
        phoneNumber = "";
        name = "";
        currencySymbol = "";
        itemIds = "";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instamojo_pay);
        WebView paymentWeb = (WebView) findViewById(R.id.webview);
        ApplicationLevel appLevel = ApplicationLevel.getInstance();

        Intent intent = getIntent();
        email = intent.getStringExtra("EMAIL_ID");
        phoneNumber = intent.getStringExtra("PHONE_NUMBER");
        name = intent.getStringExtra("NAME");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        orderId = intent.getStringExtra("ORDER_ID");
        // Numeric currency id, passed on unchanged under the CURRENCY_SYMBOL key; it is 1 when the
        // launching intent lacks that extra.
        currencyId = intent.getIntExtra("CURRENCY_SYMBOL", 1);
        itemIds = intent.getStringExtra("ITEM_IDS");
        // The #.00 pattern always prints two decimals but drops a lone zero before the point, so
        // 1234.5 becomes "1234.50" and 0.5 becomes ".50".
        DecimalFormat df2 = new DecimalFormat("#.00");
        double promoDiscount = intent.getDoubleExtra("PROMO_DISCOUNT", 0);
        df2.format(promoDiscount);
        double totalPayableAmount = intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.00);
        totalPayable = df2.format(totalPayableAmount);

        // The organisation currency code from settings wins, and the string resource is used only
        // when that code is empty.
        currencySymbol = AppSettingsStore.getInstance(this).getOrganisationCurrencyCode();
        if (currencySymbol.isEmpty())
            currencySymbol = getResources().getString(R.string.currency_symbol);

        paymentWeb.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError er) {
                // Any certificate error cancels the load instead of proceeding, so the page is not
                // shown over a connection whose certificate check failed.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        paymentWeb.setVisibility(View.VISIBLE);
        paymentWeb.getSettings().setBuiltInZoomControls(true);
        // With caching off and both history and cache cleared, each visit fetches the checkout
        // page fresh.
        paymentWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        paymentWeb.getSettings().setDomStorageEnabled(true);
        paymentWeb.clearHistory();
        paymentWeb.clearCache(true);
        paymentWeb.getSettings().setJavaScriptEnabled(true);
        paymentWeb.getSettings().setSupportZoom(true);
        paymentWeb.getSettings().setUseWideViewPort(false);
        paymentWeb.getSettings().setLoadWithOverviewMode(false);
        // Page script reaches the bridge as window.CCAvenue, for example CCAvenue.success(). Only
        // methods marked @JavascriptInterface are visible to it.
        paymentWeb.addJavascriptInterface(new CcAvenueBridge(), "CCAvenue");

        // Session identity and the order id travel as query parameters. HashMap gives no fixed
        // iteration order, so their order in the URL can vary.
        Map<String, String> params = new HashMap<>();
        params.put("orgId", appLevel.getOrganisationId());
        params.put("userId", appLevel.getUserId());
        params.put("authToken", appLevel.getSessionAuthToken());
        params.put("mobile", "mobile");
        params.put("os", "android");
        params.put("orderId", orderId);

        String url = "https://" + AppSettingsStore.getInstance(this).getDomainName() + "/readerapi" + "/mobile/ccavenue/checkout";
        StringBuilder sb = new StringBuilder(url);
        sb.append("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values, such as a missing ORDER_ID, are left out of the query. Each kept value
            // is URL-encoded with the platform default charset and followed by &.
            if (entry.getValue() != null) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue()));
                sb.append("&");
            }
        }

        paymentWeb.loadUrl(sb.toString());
    }

    /**
     * Callbacks invoked by the checkout page's JavaScript. They read the activity's fields, so
     * they rely on onCreate having filled them first.
     */
    public class CcAvenueBridge {

        @JavascriptInterface
        public void success() {
            // redirect to post payment
            ApplicationLevel appLevel = ApplicationLevel.getInstance();
            // The message is filled with the currency symbol and the formatted amount, for example
            // the symbol and "1234.50".
            String successMessage = appLevel.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg", currencySymbol, totalPayable);

            Intent intent = new Intent(CcAvenueActivity.this, PostPaymentActivity.class);
            intent.putExtra("ORDER_ID", orderId);
            intent.putExtra("RESPONSE", "success");
            intent.putExtra("MESSAGE", successMessage);
            intent.putExtra("PROMO_CODE", promoCode);
            intent.putExtra("PROMO_CODE_ID", promoCodeId);
            // The raw doubles are read again from the launching intent instead of the formatted
            // string, so PostPaymentActivity gets unrounded values.
            double promoDiscount = getIntent().getDoubleExtra("PROMO_DISCOUNT", 0);
            intent.putExtra("PROMO_DISCOUNT", promoDiscount);
            double totalPayableAmount = getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.00);
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", totalPayableAmount);
            // SUB_TOTAL joins the symbol and the formatted amount with no space between them.
            intent.putExtra("SUB_TOTAL", currencySymbol + totalPayable);
            intent.putExtra("EMAIL_ID", email);
            intent.putExtra("NAME", name);
            intent.putExtra("PHONE_NUMBER", phoneNumber);
            intent.putExtra("PAYMENT_GATEWAY", "ccavenue");
            intent.putExtra("CURRENCY_SYMBOL", currencyId);
            intent.putExtra("ITEM_IDS", itemIds);
            intent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
            startActivity(intent);
            // Finishing removes the payment page from the back stack, so Back from the next screen
            // does not return here.
            finish();
        }

        @JavascriptInterface
        public void failure() {
            // Failure and cancel both just close the screen, without setting a result or showing a
            // message.
            finish();
        }

        @JavascriptInterface
        public void cancel() {
            finish();
        }
    }
}
