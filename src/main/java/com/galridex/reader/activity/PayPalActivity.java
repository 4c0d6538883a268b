/*
 * Shows a checkout button in a WebView built from an inline HTML page, confirms the payment with
 * the backend, and then hands off to PostPaymentActivity. onCreate copies the order, customer and
 * amount extras into fields and then calls loadCheckoutPage. loadCheckoutPage loads the page and
 * registers a JavaScript bridge named PayPal. The page's script asks the backend to create the
 * payment and then to execute it; once execution resolves, it calls PayPal.success(). That call
 * runs verifyPaymentAndFinish, which posts the order id in a background task and, on a 200
 * response, forwards the stored fields to PostPaymentActivity.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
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
import java.text.DecimalFormat;
import java.util.HashMap;

public class PayPalActivity extends AppCompatActivity {

    private WebView webView;

    /**
     * The empty defaults are replaced in onCreate by getStringExtra, which returns null for any
     * extra the caller did not set.
     */
    private String promoCodeId = "";
    private String promoCode = "";
    private String emailId = "";
    private String phoneNumber = "";
    private String customerName = "";
    private String currencySymbol = "";
    private String orderId;
    private ApplicationLevel appLevel;
    private String formattedAmount;
    /**
     * Not read here; it defaults to 1 when the extra is missing and is passed on unchanged to
     * PostPaymentActivity.
     */
    private int currencySymbolId;
    private String itemIds = "";


    /**
     * Back does not leave checkout directly. The dialog cannot be cancelled by tapping outside it,
     * so the user must choose: Yes finishes the activity, and No only closes the dialog.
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

    /**
     * Its signature matches DialogInterface.OnClickListener, so it can be passed as a method
     * reference to setNeutralButton.
     */
    private void dismissAndFinish(DialogInterface dialog, int which) {

        dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pal);
        // appLevel must be set before loadCheckoutPage, because the page script embeds the user
        // id, session token and organisation id taken from it.
        appLevel = ApplicationLevel.getInstance();
        webView = (WebView)findViewById(R.id.webview);

        Intent intent = getIntent();
        emailId = intent.getStringExtra("EMAIL_ID");
        phoneNumber = intent.getStringExtra("PHONE_NUMBER");
        customerName = intent.getStringExtra("NAME");
        promoCode = intent.getStringExtra("PROMO_CODE");
        promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        currencySymbolId = intent.getIntExtra("CURRENCY_SYMBOL",1);
        itemIds = intent.getStringExtra("ITEM_IDS");

        AppSettingsStore appSettings = AppSettingsStore.getInstance(this);

        currencySymbol = appSettings.getOrganisationCurrencyCode();

        // When the settings store holds an empty currency code, the label falls back to the
        // bundled currency_symbol resource.
        if(currencySymbol.isEmpty())
            currencySymbol = getResources().getString(R.string.currency_symbol);

        orderId = intent.getStringExtra("ORDER_ID");
        // The "#.00" pattern always gives two decimals, but the integer part is optional. For
        // example, 12.5 becomes "12.50", while 0.5 and the 0.00 default become ".50" and ".00".
        DecimalFormat formatter = new DecimalFormat("#.00");
        formattedAmount = formatter.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT",0.00));

        // This runs last because the generated page and its backend calls depend on orderId and
        // appLevel, which are set above.
        loadCheckoutPage();
    }

    public class PayPalJsBridge {

        // Called from the checkout page once the payment has been executed
        @JavascriptInterface
        public void success() {
            verifyPaymentAndFinish();
        }
    }

    /**
     * The task sends only the order id to the final checkout endpoint, and the result reaches
     * onPostExecute as the string "true" or "false".
     */
    private void verifyPaymentAndFinish() {

        new AsyncTask<Void, Void, String>() {

            ApiResponse httpResponse = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... voids) {

                // Gives httpResponse a value before the request, so the status check below still
                // has an object to read if postRequest throws IOException.
                httpResponse = new ApiResponse("", AppUtils.sessionCounter);
                HashMap<String, String> params = new HashMap<>();
                String output = "false";
                params.put("orderId", orderId);

                try {

                    httpResponse = ApiClient.postRequest("paypal/checkout/final", params);

                } catch (IOException e) {

                    e.printStackTrace();
                }

                // Success is decided by the status code alone; the response body is never read.
                if (httpResponse.getStatusCode() == 200) {

                    output = "true";
                }

                return output;
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                if (result.equals("true")) {

                    // The success message is built from the currency label and the formatted
                    // amount, so both must be ready from onCreate.
                    String msg = appLevel.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg"
                            ,currencySymbol, formattedAmount);
                    Intent intent = new Intent(PayPalActivity.this, PostPaymentActivity.class);
                    intent.putExtra("ORDER_ID", orderId);
                    intent.putExtra("RESPONSE", "success");
                    intent.putExtra("MESSAGE", msg);
                    intent.putExtra("PROMO_CODE", promoCode);
                    intent.putExtra("PROMO_CODE_ID", promoCodeId);
                    // The promo discount and the raw amount are read again from the incoming
                    // intent, not from fields.
                    intent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0));
                    intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.00));
                    // The label and the amount are joined with no separator. For example, a label
                    // "X" and an amount "12.50" give "X12.50".
                    intent.putExtra("SUB_TOTAL", currencySymbol + formattedAmount);
                    intent.putExtra("EMAIL_ID", emailId);
                    intent.putExtra("NAME", customerName);
                    intent.putExtra("PHONE_NUMBER", phoneNumber);
                    intent.putExtra("PAYMENT_GATEWAY","paypal");
                    intent.putExtra("CURRENCY_SYMBOL", currencySymbolId);
                    intent.putExtra("ITEM_IDS", itemIds);
                    intent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));

                    startActivity(intent);
                    // Finishing here removes checkout from the back stack, so Back on the next
                    // screen does not return to the payment page.
                    finish();

                } else {

                    // On failure, the activity and its checkout page stay open.
                    Toast.makeText(PayPalActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }

        }.execute();
    }

    /**
     * Builds the checkout HTML with the order id and the session values inlined, configures the
     * WebView, and loads the page.
     */
    public void loadCheckoutPage() {

        // The script renders the button into #paypal-button. Its payment callback posts the user,
        // token and organisation to this order's init endpoint and returns res.id as the payment
        // id. onAuthorize then posts paymentID and payerID to the execute endpoint and calls the
        // PayPal bridge once that request resolves.
        String certifyJs = "<script src=\"https://www.paypalobjects.com/api/checkout.js\"></script>\n" +
                "<div id=\"paypal-button\" style=\"margin-top: 50px;\"></div>\n" +
                "<script>\n" +
                "  paypal.Button.render({\n" +
                "    env: 'production',\n" +
                "    style: {\n" +
                "        color: 'gold',   // 'gold, 'blue', 'silver', 'black'\n" +
                "        size:  'large', // 'medium', 'small', 'large', 'responsive'\n" +
                "        shape: 'rect'    // 'rect', 'pill'\n" +
                "      },\n" +
                "    payment: function(data, actions) {\n" +
                "      return actions.request.post('https://reader-backend.example/readerapi/paypal/" + orderId + "/payment/init', {" +
                "userId: '" + appLevel.getUserId() + "', authToken: '" + appLevel.getSessionAuthToken() + "', orgId: '" + appLevel.getOrganisationId() + "', mobile: 'mobile'" +
                "})        .then(function(res) {\n" +
                "          return res.id;\n" +
                "        });\n" +
                "    },\n" +
                "    onAuthorize: function(data, actions) {\n" +
                "      return actions.request.post('https://reader-backend.example/readerapi/paypal/payment/execute', {" +
                "userId: '" + appLevel.getUserId() + "', authToken: '" + appLevel.getSessionAuthToken() + "', orgId: '" + appLevel.getOrganisationId() + "', mobile: 'mobile'," +
                "        paymentId: data.paymentID,\n" +
                "        payerId:   data.payerID\n" +
                "      })\n" +
                "        .then(function(res) {\n" +
                "          PayPal.success();" +
                "        });\n" +
                "    }\n" +
                "  }, '#paypal-button');\n" +
                "</script>";


        // Every navigation is loaded in this same WebView by returning true, so links never open
        // an external browser.
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so a page with a certificate problem is not
                // shown.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode,
                                        String description, String failingUrl) {
            }
        };


        // Handles window-open requests from the checkout script. It creates a child WebView, adds
        // it on top of the parent, and hands it back through the WebViewTransport carried in
        // resultMsg.
        WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                WebView result = new WebView(PayPalActivity.this);

                result.getSettings().setJavaScriptEnabled(true);
                result.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
                result.getSettings().setSupportMultipleWindows(true);
                result.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // Here view is the parent WebView captured from onCreateWindow. The child
                        // is detached from it before being destroyed.
                        view.removeView(window);
                        window.destroy();
                    }
                });

                view.addView(result);

                // The pending window request is completed only after the new WebView is placed in
                // the transport and the message is sent to its target.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(result);
                resultMsg.sendToTarget();

                // Like the main client, this keeps every navigation inside the child window.
                result.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                return true;
            }
        };


        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setVisibility(View.VISIBLE);

        // Caching is turned off and the history and cache are cleared, so each checkout starts
        // with no stored page state.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);

        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setUseWideViewPort(false);
        // Without multiple-window support, onCreateWindow above would not be called.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(false);

        // The mixed-content setting exists only from Lollipop. With it, plain-HTTP resources are
        // blocked on an HTTPS page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The bridge is registered before the page loads, so PayPal.success() is available to the
        // script. The name must match the one the script calls.
        webView.addJavascriptInterface(new PayPalJsBridge(), "PayPal");
        // The base URL gives the inline HTML an HTTPS origin on the backend host, which the page's
        // requests then run under.
        webView.loadDataWithBaseURL("https://reader-backend.example/readerapi/", certifyJs, "text/html", "UTF-8", null);
    }
}
