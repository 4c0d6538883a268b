/*
 * Runs a checkout inside a WebView. onCreate reads the order and customer extras, formats the
 * amount and starts CheckoutTask. CheckoutTask posts the order to the backend, and on HTTP 200
 * loadPaymentForm submits the response body as the gateway reference through a self-submitting
 * HTML form. Page script then calls JsBridge, which starts PaymentStatusTask to report the final
 * or cancelled outcome and route the user onward. Both tasks share one progressDialog field: they
 * create it when it is null and clear it when they finish.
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
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.network.ApiClient;
import app.network.ApiResponse;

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

import androidx.appcompat.app.AppCompatActivity;

public class PayuZaActivity extends AppCompatActivity {

    /**
     * Created in onCreate as the whole content view, but configured only by loadPaymentForm, after
     * checkout succeeds.
     */
    WebView webView;
    /**
     * onCreate overwrites these with getStringExtra, which returns null for an absent extra, so
     * the empty defaults do not survive creation.
     */
    private String email = "", phone = "", name = "";
    private ApplicationLevel appLevel;
    /**
     * Each task's onPreExecute builds this only when it is null, and onPostExecute nulls it again,
     * so the next task creates a new dialog with its own message.
     */
    private ProgressDialog progressDialog;
    private String promoCodeId = "", promoCode = "";
    private String orderId;
    private AppSettingsStore sessionHelper;
    /**
     * Two-decimal text set in onCreate. It is sent to the backend and shown in the success message
     * and SUB_TOTAL.
     */
    private String totalAmount;
    /**
     * Passed unchanged to PostPaymentActivity; defaults to 1 when the extra is missing.
     */
    private int currencySymbol;
    private String currencyCode = "";
    private String itemIds = "";

    /**
     * payuReference is the raw response body from CheckoutTask. The client, JavaScript and bridge
     * must be set before loadDataWithBaseURL, or the gateway page could not call back.
     */
    private void loadPaymentForm(String payuReference) {
        String payuFormUrl = "https://secure.payu.co.za/rpp.do";
        String formMethod = "GET";
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            // Abort loading on certificate errors
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default result lets the WebView load every navigation itself, so gateway
                // redirects stay in this view where the PayUZA bridge is attached.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script calls PayUZA.complete(ref) or PayUZA.cancel(ref). Bridge methods run off the
        // UI thread, which is why JsBridge posts to runOnUiThread.
        webView.addJavascriptInterface(new JsBridge(), "PayUZA");


        // Build an HTML form that submits itself to the PayU gateway on load
        String postData = String.format("<form id='form1' action='%s' method='%s'>", payuFormUrl, formMethod);

        //input data
        postData += String.format("<input name='PayUReference' type='hidden' value='%s' />",
                TextUtils.htmlEncode(String.valueOf(payuReference)));


        // Remote inspection of WebView content is on only for debuggable builds. This static
        // setting covers every WebView in the process.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);


        StringBuilder htmlString = new StringBuilder();
        htmlString.append("<html><head><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head>");
        // onload submits form1 at once, so the redirect text shows only until the gateway page
        // arrives.
        htmlString.append("<body onload='form1.submit()'>");
        htmlString.append(postData);

        htmlString.append("</form>Redirecting to payment gateway...</body></html>");
        webView.loadDataWithBaseURL(null, htmlString.toString(), "text/html", "utf-8", null);
    }

    @Override
    public void onBackPressed() {
        // Back does not step through WebView history. Confirming with yes closes the activity
        // without calling PaymentStatusTask, so the backend hears nothing.
        new AlertDialog.Builder(PayuZaActivity.this)
                .setTitle(appLevel.getLocalizedString(R.string.cancel_transaction_label, "cancel_transaction_label"))
                .setMessage(appLevel.getLocalizedString(R.string.cancel_transaction_msg, "cancel_transaction_msg"))
                .setCancelable(false)
                .setNeutralButton(appLevel.getLocalizedString(R.string.yes, "yes"), (dialogInterface, i) -> dismissAndFinish(dialogInterface, i))
                .setNegativeButton(appLevel.getLocalizedString(R.string.no, "no"), (dialogInterface, i) -> dialogInterface.dismiss())
                .show();
    }

    private void dismissAndFinish(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        Intent i = getIntent();
        email = i.getStringExtra("EMAIL_ID");
        phone = i.getStringExtra("PHONE_NUMBER");
        name = i.getStringExtra("NAME");
        promoCode = i.getStringExtra("PROMO_CODE");
        promoCodeId = i.getStringExtra("PROMO_CODE_ID");
        orderId = i.getStringExtra("ORDER_ID");
        // Defaults to 1 when the extra is absent.
        currencySymbol = i.getIntExtra("CURRENCY_SYMBOL", 1);
        itemIds = i.getStringExtra("ITEM_IDS");

        // "#.00" forces two decimals and no leading zero, using the default locale's separator:
        // 12.5 gives "12.50", 0.5 gives ".50", and a missing extra gives ".00".
        DecimalFormat df = new DecimalFormat("#.00");
        totalAmount = df.format(i.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));

        appLevel = ApplicationLevel.getInstance();
        sessionHelper = AppSettingsStore.getInstance(this);
        currencyCode = sessionHelper.getOrganisationCurrencyCode();
        // Calls isEmpty directly, so the store must return non-null. An empty code falls back to
        // the string resource.
        if (currencyCode.isEmpty()) {
            currencyCode = getResources().getString(R.string.currency_symbol);
        }

        CheckoutTask task = new CheckoutTask();
        task.execute();
    }

    /**
     * Second stage, started by the bridge. action picks the endpoint suffix: "final" or "cancel".
     */
    private class PaymentStatusTask extends AsyncTask<String, Void, String> {

        /**
         * A placeholder, so the status check below still has an object when postRequest throws and
         * the field is never reassigned.
         */
        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        String action;

        public PaymentStatusTask(String action) {
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuZaActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.processing, "processing"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> m = new HashMap<>();
            JSONObject obj = new JSONObject();
            try {
                obj.put("alias", sessionHelper.getOrganisationAlias());
                obj.put("orgId", appLevel.getOrganisationId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            m.put("data", obj.toString());
            // The reference comes from the bridge argument and is sent beside the JSON, not inside
            // it.
            m.put("payuReference", params[0]);
            try {
                response = ApiClient.postRequest("payuza/checkout/" + action, m);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Non-200 returns "false", and a 200 on the cancel action returns "cancel". For final:
            // successful with SUCCESSFUL gives "true", successful with FAILED gives "false", and
            // any other state comes back as its own text, empty if missing. For example,
            // {"successful":false,"transactionState":"SUCCESSFUL"} returns "SUCCESSFUL" and
            // reaches the default dialog.
            if (response.getStatusCode() == 200) {
                if(action.equals("final")){
                    try {
                        JSONObject out = new JSONObject(response.getBody());
                        if(out.optBoolean("successful", false) && out.optString("transactionState").equalsIgnoreCase("SUCCESSFUL")){
                            return "true";
                        }else if(out.optBoolean("successful", false) && out.optString("transactionState").equalsIgnoreCase("FAILED")){
                            return "false";
                        }else{
                            // Pending or other state: shown to the user as-is
                            return out.optString("transactionState");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    return "cancel";
                }
                // Reached only when the body is not valid JSON.
                return "false";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // s is never null, because every branch above returns a literal or optString, which
            // yields "" rather than null.
            switch (s) {
                case "true":
                    String msg = appLevel.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg",
                            currencyCode, totalAmount);
                    // Forwards the original extras plus the outcome, so the receipt screen needs
                    // no state from this activity.
                    Intent intent = new Intent(PayuZaActivity.this, PostPaymentActivity.class);
                    {
                        intent.putExtra("ORDER_ID", orderId);
                        intent.putExtra("RESPONSE", "success");
                        intent.putExtra("MESSAGE", msg);
                        intent.putExtra("PROMO_CODE", promoCode);
                        intent.putExtra("PROMO_CODE_ID", promoCodeId);
                        intent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0.0));
                        // Re-reads the raw double from the intent, while SUB_TOTAL carries the
                        // formatted text.
                        intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));
                        // Currency code and amount joined with no separator: code "ABC" and
                        // "150.00" give "ABC150.00".
                        intent.putExtra("SUB_TOTAL", currencyCode + totalAmount);
                        intent.putExtra("EMAIL_ID", email);
                        intent.putExtra("NAME", name);
                        intent.putExtra("PHONE_NUMBER", phone);
                        intent.putExtra("PAYMENT_GATEWAY", "payuza");
                        intent.putExtra("CURRENCY_SYMBOL", currencySymbol);
                        intent.putExtra("ITEM_IDS", itemIds);
                        intent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
                    }
                    startActivity(intent);
                    // falls through to finish
                case "cancel":
                case "false":
                    // Closing after startActivity keeps the gateway page out of the back stack.
                    // The cancel and false results just close the screen.
                    finish();
                    break;
                default:
                    // Any other state, such as pending, shows the raw state text as the title (it
                    // may be blank). The fixed English message is not localized.
                    new AlertDialog.Builder(PayuZaActivity.this)
                            .setTitle(s)
                            .setMessage("You will be notified, once payment status changes.")
                            .setCancelable(false)
                            .setNeutralButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialogInterface, i) -> closeDialogAndFinish(dialogInterface, i))
                            .show();
                    break;
            }
        }

        private void closeDialogAndFinish(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
            finish();
        }
    }

    /**
     * First stage: registers the order with the backend and gets the gateway reference.
     */
    private class CheckoutTask extends AsyncTask<Void, Void, String> {

        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        private String responseBody = "";

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuZaActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.initiating_payment, "initiating_payment"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... param) {
            // A new response on each run, so an earlier result cannot leak into this status check.
            response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> m = new HashMap<>();
            JSONObject obj = new JSONObject();
            try {
                obj.put("alias", sessionHelper.getOrganisationAlias());
                obj.put("fname", name);
                obj.put("email", email);
                obj.put("mobile", phone);
                // Sent as the string "true", not a JSON boolean.
                obj.put("isMobile", "true");
                obj.put("orderId", orderId);
                obj.put("orgId", appLevel.getOrganisationId());
                // The formatted text from onCreate, for example "12.50" or ".00", not the raw
                // double.
                obj.put("totalAmount", totalAmount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            m.put("data", obj.toString());

            try {
                response = ApiClient.postRequest("payuza/checkout", m);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only 200 counts. The body is passed on unparsed as the reference.
            if (response.getStatusCode() == 200) {
                responseBody = response.getBody();
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (s.equals("true")) {
                // Runs on the UI thread, as the WebView setup in loadPaymentForm needs.
                loadPaymentForm(responseBody);
            } else {
                Toast.makeText(PayuZaActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                // On failure, shows a toast and closes without loading any page.
                finish();
            }
        }
    }

    // Exposed to the payment page's JavaScript as "PayUZA"
    public class JsBridge{

        @JavascriptInterface
        public void complete(String message) {
            // AsyncTask.execute must be called on the UI thread. Each bridge call starts a new
            // task, so repeated calls send repeated requests.
            runOnUiThread(() -> new PaymentStatusTask("final").execute(message));
        }

        @JavascriptInterface
        public void cancel(String message) {
            // Same hop as complete, but the cancel endpoint always ends in "cancel" on 200 and
            // closes the activity.
            runOnUiThread(() -> new PaymentStatusTask("cancel").execute(message));
        }

    }
}
