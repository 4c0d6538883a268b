/*
 * Takes a checkout passed in by intent extras and pays it through the eSewa web gateway inside a
 * WebView. onCreate resolves the merchant code and currency and formats the amounts, then
 * loadPaymentPage loads a self-submitting HTML form built by submitPaymentForm. When the gateway
 * redirects to the server's checkout-final path, the WebViewClient stops that load and
 * PaymentVerifyTask fetches the same URL off the main thread. A confirmed result leads through
 * openSuccessScreen to PostPaymentActivity; any other result shows a toast and closes the screen.
 * The fields set in onCreate are shared by every later step.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EsevaActivity extends AppCompatActivity {
  /**
   * Amounts are kept as strings already formatted by DecimalFormat, because the form posts them
   * and PostPaymentActivity receives them.
   */
  private String email, phoneNumber, promoCode, customerName, orderId, promoDiscount, amount, currencySymbol, promoCodeId, merchantCode, itemIds;
  private WebView webView;
  private ContentLoadingProgressBar progressBar;
  private Context context;
  private ApplicationLevel app;
  private int currencyId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pay_stack);
    webView = (WebView) findViewById(R.id.webview);
    progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress_bar);

    // Starts empty, so a JSON lookup failure below leaves an empty merchant code instead of null.
    merchantCode = "";
    app = ApplicationLevel.getInstance();
    final AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(this);
    if (appSettingsStore.isCoursePlatform()) {
      try {
        String paymentCC = appSettingsStore.getCountryCode();
        // With a default country selected and a country code known, the code is read from
        // countryPG under that country; otherwise it comes from the top level of the organisation
        // response.
        JSONObject organisationResponse = appSettingsStore.isDefaultCountryCodeSelected() && paymentCC != null ? appSettingsStore.getOrganisationResponse().getJSONObject("countryPG").getJSONObject(paymentCC) : appSettingsStore.getOrganisationResponse();
        merchantCode = organisationResponse.getString("esewaMerchantCode");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      merchantCode = getResources().getString(R.string.merchant_key);
    }
    // The organisation's currency code is preferred; the currency_symbol resource fills in when it
    // is empty.
    currencySymbol = appSettingsStore.getOrganisationCurrencyCode();
    if (currencySymbol.isEmpty())
      currencySymbol = getResources().getString(R.string.currency_symbol);
    context = this;
    Intent intent = getIntent();
    email = intent.getStringExtra("EMAIL_ID");
    phoneNumber = intent.getStringExtra("PHONE_NUMBER");
    customerName = intent.getStringExtra("NAME");
    promoCode = intent.getStringExtra("PROMO_CODE");
    promoCodeId = intent.getStringExtra("PROMO_CODE_ID");
    orderId = intent.getStringExtra("ORDER_ID");
    // Defaults to 1 when the extra is missing; it is only passed on unchanged to
    // PostPaymentActivity.
    currencyId = intent.getIntExtra("CURRENCY_SYMBOL", 1);
    itemIds = intent.getStringExtra("ITEM_IDS");

    // The pattern always gives two decimals and may drop a leading zero: 12.5 becomes "12.50" and
    // 0.5 becomes ".50".
    DecimalFormat decimalFormat = new DecimalFormat("#.00");
    promoDiscount = decimalFormat.format(intent.getDoubleExtra("PROMO_DISCOUNT", 0.0));
    amount = decimalFormat.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));
    loadPaymentPage();

  }

  @Override
  public void onBackPressed() {
    // The dialog cannot be cancelled without a choice; Yes leaves without verifying the payment,
    // and No stays on the gateway page.
    new AlertDialog.Builder(this)
        .setTitle(app.getLocalizedString(R.string.cancel_transaction_label, "cancel_transaction_label"))
        .setMessage(app.getLocalizedString(R.string.cancel_transaction_msg, "cancel_transaction_msg"))
        .setCancelable(false)
        .setNeutralButton(app.getLocalizedString(R.string.yes, "yes"), (dialog, which) -> {
          onCancelConfirmed(dialog, which);
        })
        .setNegativeButton(app.getLocalizedString(R.string.no, "no"), (dialog, which) -> {
          dialog.dismiss();
        })
        .show();
  }

  private void onCancelConfirmed(DialogInterface dialog, int which) {
    dialog.dismiss();
    finish();
  }

  private void loadPaymentPage() {
    WebViewClient webViewClient = new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Matches the callback path that both fu and su point at; the URL goes to
        // PaymentVerifyTask, and returning true stops the WebView from loading it.
        if (url.contains("esewa/mobile/checkout/final")) {
          webView.setVisibility(View.GONE);
          new PaymentVerifyTask().execute(url);
          return true;
        } else
          return super.shouldOverrideUrlLoading(view, url);
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError er) {
        // Any certificate error cancels the load instead of proceeding.
        handler.cancel();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The favicon is not passed on; the spinner covers each page load until onPageFinished.
        super.onPageStarted(view, url, null);
        progressBar.setVisibility(View.VISIBLE);

      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }
    };

    webView.setWebViewClient(webViewClient);
    webView.setVisibility(View.VISIBLE);
    webView.getSettings().setBuiltInZoomControls(true);
    // Caching is off, and the cache and history are cleared, so every visit fetches the gateway
    // pages fresh.
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.getSettings().setDomStorageEnabled(true);
    webView.clearHistory();
    webView.clearCache(true);
    // This will enable JS in web view
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setUseWideViewPort(false);
    webView.getSettings().setLoadWithOverviewMode(false);
    Map paramMap = new HashMap();
    // amt and tAmt both carry the formatted total, while txAmt, psc and pdc are fixed at "0".
    paramMap.put("amt", this.amount);
    paramMap.put("tAmt", this.amount);
    paramMap.put("txAmt", "0");
    paramMap.put("psc", "0");
    paramMap.put("pdc", "0");
    // fu and su share one server callback, which shouldOverrideUrlLoading matches.
    paramMap.put("fu", ApiClient.serverUrl("https://payments.example/readerapi/") + "esewa/mobile/checkout/final");
    paramMap.put("su", ApiClient.serverUrl("https://payments.example/readerapi/") + "esewa/mobile/checkout/final");
    // udf1 carries the organisation id, pid the order id and scd the merchant code resolved in
    // onCreate.
    paramMap.put("udf1", app.getOrganisationId());
    paramMap.put("pid", orderId);
    paramMap.put("scd", merchantCode);

    Set set = paramMap.entrySet();
    submitPaymentForm(webView, "https://esewa.com.np/epay/main", set);
  }

  private void openSuccessScreen() {
    String itemsPaidMessage = app.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg", currencySymbol, amount);
    Intent intent = new Intent(EsevaActivity.this, PostPaymentActivity.class);
    intent.putExtra("ORDER_ID", orderId);
    intent.putExtra("RESPONSE", "success");
    intent.putExtra("MESSAGE", itemsPaidMessage);
    intent.putExtra("PROMO_CODE", promoCode);
    intent.putExtra("PROMO_CODE_ID", promoCodeId);
    // The discount is re-read from its two-decimal string, so 3.456 arrives as 3.46, while
    // TOTAL_PAYABLE_AMOUNT below is the unrounded extra.
    intent.putExtra("PROMO_DISCOUNT", Double.parseDouble(promoDiscount));
    intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));
    // SUB_TOTAL joins the currency text and the formatted amount with no space, so X and 12.50
    // give X12.50.
    intent.putExtra("SUB_TOTAL", currencySymbol + amount);
    intent.putExtra("EMAIL_ID", email);
    intent.putExtra("NAME", customerName);
    intent.putExtra("PHONE_NUMBER", phoneNumber);
    intent.putExtra("PAYMENT_GATEWAY", "esewa");
    intent.putExtra("CURRENCY_SYMBOL", currencyId);
    intent.putExtra("ITEM_IDS", itemIds);
    intent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
    startActivity(intent);
    finish();
  }

  /**
   * Writes a form of hidden fields that the body's onload submits, which works only because
   * loadPaymentPage turns JavaScript on; loadData renders it, so the POST is sent from the
   * WebView.
   */
  public void submitPaymentForm(WebView webView, String url, Collection<Map.Entry<String, String>> postParams) {
    StringBuilder sb = new StringBuilder();
    sb.append("<html><head><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head>");
    sb.append("<body onload='form1.submit()'>");
    sb.append(String.format("<form id='form1' action='%s' method='%s'>", url, "post"));

    // Fields follow the map's iteration order, which a HashMap does not fix; amt with 12.50, for
    // example, becomes a hidden input named amt with value 12.50.
    Iterator iterator = postParams.iterator();
    while (iterator.hasNext()) {
      Map.Entry item = (Map.Entry) iterator.next();
      // Values are HTML-escaped so they cannot break out of the attribute
      sb.append(String.format("<input name='%s' type='hidden' value='%s' />", item.getKey(), TextUtils.htmlEncode(String.valueOf(item.getValue()))));
    }

    sb.append("</form>Redirecting to payment gateway...</body></html>");

    webView.loadData(sb.toString(), "text/html", "utf-8");
  }

  private class PaymentVerifyTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... url) {
      // Kept if fetchUrl throws, so the status check below still has a response to test.
      ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
      try {
        response = ApiClient.fetchUrl(url[0]);
      } catch (IllegalStateException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Only HTTP 200 with a response field reading "true" counts as paid; any other status, a
      // JSON error or any other text yields "false".
      if (response.getStatusCode() == 200) {
        try {
          JSONObject jsonObj = new JSONObject(response.getBody());
          String status = jsonObj.getString("response");
          if (status.equals("true"))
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
      // The WebView is already hidden, so on failure the toast is the only feedback before the
      // screen closes.
      if (result.equals("true"))
        openSuccessScreen();
      else {
        Toast toast = Toast.makeText(context, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG);
        toast.show();
        finish();
      }
    }

    @Override
    protected void onPreExecute() {
      progressBar.setVisibility(View.VISIBLE);
    }
  }
}
