/*
 * Takes an order from the launching intent, gets a hash for it from the app server, then opens the
 * payment gateway in a WebView and waits for the gateway page to report the outcome. onCreate
 * resolves the API key and currency, formats the amount and fills paymentParams, then starts
 * PaymentHashTask. On HTTP 200 the task stores the response body as hash and calls
 * loadPaymentPage, which posts those parameters plus the hash through an auto-submitting HTML
 * form. The gateway page calls JsBridge: success forwards the order details to
 * PostPaymentActivity, while cancel and failure just close the screen.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class TrackAndPayActivity extends AppCompatActivity {

	private WebView webView;

	private Context context;

	/**
	 * These start empty, but the intent extras read in onCreate overwrite several of them and may
	 * leave them null.
	 */
	private String orderId, apiKey = "", promoCodeId = "", promoCode = "",
			email = "", phone = "", name = "", currency = "", itemIds = "";
	/**
	 * The total as a two-decimal string; the form, the success message and the SUB_TOTAL extra all
	 * use this same text.
	 */
	private String amount;
	private Map<String, String> paymentParams;
	private ProgressDialog progressDialog;
	/**
	 * Written by doInBackground on a worker thread and read in loadPaymentPage only after
	 * onPostExecute runs on the UI thread, so it is set before the form is built.
	 */
	private String hash;
	private ApplicationLevel applicationLevel;
	/**
	 * Passed through unchanged to PostPaymentActivity; defaults to 1 when the intent lacks it.
	 */
	private int currencySymbol;

	/**
	 * Methods exposed to page JavaScript; WebView invokes them on its own background thread, not
	 * the UI thread.
	 */
	public class JsBridge {
		/**
		 * The context argument is not kept; the methods reach the activity through
		 * TrackAndPayActivity.this.
		 */
		JsBridge(Context context) {

		}

		@JavascriptInterface
		public void cancel() {
			TrackAndPayActivity.this.finish();
		}

		@JavascriptInterface
		public void failure() {
			TrackAndPayActivity.this.finish();
		}

		@JavascriptInterface
		public void success() {
			// Builds the confirmation text from the resolved currency and the formatted amount,
			// for example currency plus "1250.00".
			String message = applicationLevel.getFormattedLocalizedString(R.string.payment_success_msg, "payment_success_msg", currency, amount);

			Intent i = new Intent(TrackAndPayActivity.this,
					PostPaymentActivity.class);
			i.putExtra("ORDER_ID", orderId);
			i.putExtra("RESPONSE", "success");
			i.putExtra("MESSAGE", message);
			i.putExtra("PROMO_CODE", promoCode);
			i.putExtra("PROMO_CODE_ID", promoCodeId);
			// Discount and total are copied from the launching intent, each defaulting to 0 when
			// absent.
			i.putExtra("PROMO_DISCOUNT",
					getIntent().getDoubleExtra("PROMO_DISCOUNT", 0));
			i.putExtra(
					"TOTAL_PAYABLE_AMOUNT",
					getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT",
							0));
			// Plain concatenation with no separator, so a currency of "Rs" and an amount of
			// 1250.00 give "Rs1250.00".
			i.putExtra("SUB_TOTAL", currency + amount);
			i.putExtra("EMAIL_ID", email);
			i.putExtra("NAME", name);
			i.putExtra("PHONE_NUMBER", phone);
			i.putExtra("PAYMENT_GATEWAY", "traknpay");
			i.putExtra("CURRENCY_SYMBOL", currencySymbol);
			i.putExtra("ITEM_IDS", itemIds);
			i.putExtra("ITEMS",
					getIntent().getParcelableArrayListExtra("ITEMS"));
			startActivity(i);
			// Finishing after starting the result screen keeps back navigation from returning to
			// the gateway page.
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		setContentView(webView);

		applicationLevel = ApplicationLevel.getInstance();
		AppSettingsStore appSettingsStore = AppSettingsStore
				.getInstance(this);

		// On the course platform the key comes from the organisation response; when the default
		// country is selected and a country code exists, it is read from that country's entry
		// under countryPG. A JSONException leaves apiKey as the empty string.
		if(appSettingsStore.isCoursePlatform()) {
			try {
				String countryCode = appSettingsStore.getCountryCode();
				JSONObject orgRes;

				if(appSettingsStore.isDefaultCountryCodeSelected() && countryCode != null) {
					orgRes = appSettingsStore.getOrganisationResponse()
							.getJSONObject("countryPG").getJSONObject(
									countryCode);
				} else {
					orgRes = appSettingsStore.getOrganisationResponse();
				}
				apiKey = orgRes.getString("traknpayApiKey");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Otherwise the key is a fixed app resource.
			apiKey = getResources().getString(R.string.merchant_key);
		}
		currency = appSettingsStore.getOrganisationCurrencyCode();

		// Falls back to the resource currency symbol when the organisation has no currency code.
		if (currency.isEmpty()) {
			currency = getResources().getString(R.string.currency_symbol);
		}

		context = this;

		Intent i = getIntent();

		email = i.getStringExtra("EMAIL_ID");
		phone = i.getStringExtra("PHONE_NUMBER");
		name = i.getStringExtra("NAME");
		promoCode = i.getStringExtra("PROMO_CODE");
		promoCodeId = i.getStringExtra("PROMO_CODE_ID");
		orderId = i.getStringExtra("ORDER_ID");
		currencySymbol = i.getIntExtra("CURRENCY_SYMBOL", 1);
		itemIds = i.getStringExtra("ITEM_IDS");
		String productinfo = i.getStringExtra("PRODUCT_INFO");
		// "#.00" always prints two decimals and drops a zero integer part: 1250 gives "1250.00",
		// 0.5 gives ".50" and 0 gives ".00".
		final DecimalFormat formatter = new DecimalFormat("#.00");

		double dAmount = i.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0);
		amount = formatter.format(dAmount);

		// The same map is posted to the hash endpoint and later copied into the form, so a field
		// added here reaches both requests.
		paymentParams = new HashMap<>();
		paymentParams.put("api_key", apiKey);
		paymentParams.put("order_id", orderId);
		paymentParams.put("mode", "LIVE");
		paymentParams.put("amount", amount);
		paymentParams.put("currency", "INR");
		paymentParams.put("description", productinfo);
		paymentParams.put("email", email);
		paymentParams.put("name", name);
		paymentParams.put("phone", phone);
		paymentParams.put("city", "Example City");
		paymentParams.put("country", "India");
		paymentParams.put("zip_code", "000000");
		paymentParams.put("return_url", "https://payments-server.example/readerapi//mobile/traknpay/checkout/final");
		paymentParams.put("udf1", "WAP");

		// Started only after paymentParams is complete, because doInBackground reads the map from
		// the worker thread.
		PaymentHashTask paymentHashTask = new PaymentHashTask();
		paymentHashTask.execute();

	}

	private class PaymentHashTask extends AsyncTask<Void, Void, String> {

		/**
		 * Reuses an existing dialog; it cannot be dismissed by back or outside touches, so the
		 * user waits for the hash request.
		 */
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(TrackAndPayActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(applicationLevel.getLocalizedString(R.string.initiating_payment, "initiating_payment"));
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			// Placeholder response; if postRequest throws, the status check below runs against
			// this default instead.
			ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
			try {
				apiResponse = ApiClient
						.postRequest("/traknpay/hash", paymentParams);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Only HTTP 200 counts as success, and the whole body is taken verbatim as the hash.
			if (apiResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
				hash = apiResponse.getBody();
				return "true";
			} else {
				return "false";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Nulling the field makes the next onPreExecute build a fresh dialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// On any failure the user sees a toast and the screen closes without loading the
			// gateway.
			if (result.equals("true")) {
				loadPaymentPage();
			} else {
				Toast.makeText(
						context,
						applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
						Toast.LENGTH_LONG).show();
				finish();
			}

		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadPaymentPage() {
		// Replaces the default client so SSL errors cancel the load instead of proceeding.
		webView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {

			}

			public void onReceivedSslError(WebView view,
										   SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning the default lets the WebView itself follow redirects, so the gateway's
				// pages stay inside this view.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		webView.setVisibility(View.VISIBLE);
		webView.getSettings().setBuiltInZoomControls(true);
		// Caching is off and history and cache are cleared, so no earlier gateway page is reused.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDomStorageEnabled(true);
		webView.clearHistory();
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setLoadWithOverviewMode(false);
		// Registered before the form loads so the gateway page can call cancel, failure or success
		// under this name.
		webView.addJavascriptInterface(new JsBridge(context), "TraknPay");

		//Request params
		Map<String, String> params = new HashMap<String, String>();
		// Each field that is null or whitespace-only is sent as an empty string; for example, a
		// phone of "  " becomes "".
		params.put("api_key", isBlank(paymentParams.get("api_key")) ? "" : paymentParams.get("api_key"));
		params.put("mode", isBlank(paymentParams.get("mode")) ? "" : paymentParams.get("mode"));
		params.put("currency", isBlank(paymentParams.get("currency")) ? "" : paymentParams.get("currency"));
		params.put("amount", isBlank(paymentParams.get("amount")) ? "" : paymentParams.get("amount"));
		params.put("name", isBlank(paymentParams.get("name")) ? "" : paymentParams.get("name"));
		params.put("email", isBlank(paymentParams.get("email")) ? "" : paymentParams.get("email"));
		params.put("phone", isBlank(paymentParams.get("phone")) ? "" : paymentParams.get("phone"));
		params.put("city", isBlank(paymentParams.get("city")) ? "" : paymentParams.get("city"));
		params.put("country", isBlank(paymentParams.get("country")) ? "" : paymentParams.get("country"));
		params.put("zip_code", isBlank(paymentParams.get("zip_code")) ? "" : paymentParams.get("zip_code"));
		params.put("description", isBlank(paymentParams.get("description")) ? "" : paymentParams.get("description"));
		params.put("order_id", isBlank(paymentParams.get("order_id")) ? "" : paymentParams.get("order_id"));
		params.put("udf1", isBlank(paymentParams.get("udf1")) ? "" : paymentParams.get("udf1"));
		params.put("return_url", isBlank(paymentParams.get("return_url")) ? "" : paymentParams.get("return_url"));
		// The hash is added as returned by the server, with no blank check.
		params.put("hash", hash);

		postPaymentForm(webView, params.entrySet());
	}

	/**
	 * Trims before comparing, so null, "" and "   " all count as blank.
	 */
	public boolean isBlank(String toCheckStr) {
		if(toCheckStr == null || toCheckStr.trim().equals(""))
			return true;

		return false;
	}
	/**
	 * Builds an HTML page whose body onload submits form1 to the gateway, with one hidden input
	 * per entry.
	 */
	public void postPaymentForm(WebView webView, Collection<Map.Entry<String, String>> postData) {
		StringBuilder content = new StringBuilder();

		content.append("<html>")
				.append("<head>")
				.append("<meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">")
				.append("</head>")
				.append("<body onload='form1.submit()'>")
				.append(String.format("<form id='form1' action='%s' method='%s'>", "https://biz.traknpay.in/v2/paymentrequest", "post"));

		for (Map.Entry<String, String> item : postData) {
			// Escape values so quotes or markup in user data cannot break the form
			String value = item.getValue() == null ? null : TextUtils.htmlEncode(item.getValue());
			// A null value is formatted as the text "null".
			content.append(String.format("<input name='%s' type='hidden' value='%s' />", item.getKey(), value));
		}

		content.append("</form>")
				.append("Redirecting to payment gateway...")
				.append("</body>")
				.append("</html>");
		// The page is loaded as data, so the form posts from a blank origin rather than from the
		// app server.
		webView.loadData(content.toString(), "text/html", "utf-8");
	}

	@Override
	public void onBackPressed() {
		// The dialog cannot be dismissed without choosing; yes closes the payment screen and no
		// keeps it.
		new AlertDialog.Builder(this)
				.setTitle(applicationLevel
						.getLocalizedString(R.string.cancel_transaction_label, "cancel_transaction_label"))
				.setMessage(applicationLevel
						.getLocalizedString(R.string.cancel_transaction_msg, "cancel_transaction_msg"))
				.setCancelable(false)
				.setNeutralButton(applicationLevel.getLocalizedString(R.string.yes, "yes"),
						(dialog, which) ->
								dismissAndFinish(dialog, which))
				.setNegativeButton(applicationLevel.getLocalizedString(R.string.no, "no"),
						(dialog, i) -> dialog.dismiss()).show();
	}

	/**
	 * Dismisses first so the dialog does not outlive the finishing activity.
	 */
	private void dismissAndFinish(DialogInterface dialog, int which) {
		dialog.dismiss();
		TrackAndPayActivity.this.finish();
	}
}
