/*
 * Lets the user redeem a code with the server, either as a wallet credit code or as an access
 * code, depending on the IS_WALLET launch extra. A tap on the button checks that the field is not
 * empty and that the device is online. An AsyncTask then shows a progress spinner on the button,
 * posts the code to an endpoint chosen by platform type and wallet mode, and turns the JSON reply
 * into a message. The result dialog's OK button acts on the codeRedeemed flag that the task sets.
 * In wallet mode it returns result code 100 to the caller, and otherwise it restarts the home
 * screen on a chosen tab.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt;
import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import kotlin.Unit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCouponActivity extends AppCompatActivity {

	private Button applyButton;
	private EditText codeEditText;
	View container;
	private AlertDialog.Builder dialogBuilder;
	private AppSettingsStore preferences;
	private ApplicationLevel appLevel;
	/**
	 * Set true only by the background task when the server accepts the code. The dialog's OK
	 * handler reads it, resets it and leaves the screen only when it was true.
	 */
	private boolean codeRedeemed = false;
	/**
	 * Stays false unless the launch intent carries IS_WALLET true. It selects the endpoint, the
	 * hint and messages, and whether the screen closes by returning a result or by opening home.
	 */
	private boolean isWallet = false;

	/**
	 * An empty field shows a prompt toast and sends nothing. An offline device shows a toast and
	 * keeps the button enabled. The button is disabled before the request so a second tap cannot
	 * send the code twice, and onPostExecute enables it again.
	 */
	private void onApplyClicked(View view){
		String code = codeEditText.getText().toString();
		if(code.length() > 0)
		{
			if (AppUtils.isNetworkConnected(this)){
				applyButton.setEnabled(false);
				redeemCode(code);
			} else {
				Toast.makeText(this, isWallet ? appLevel.getLocalizedString(R.string.nointernet, "nointernet") : appLevel.getLocalizedString(R.string.nointernet, "nointernet") , Toast.LENGTH_LONG).show();
			}
		}
		else{
			Toast.makeText(this, isWallet ? appLevel.getLocalizedString(R.string.enter_credit_code_msg, "enter_credit_code_msg") : appLevel.getLocalizedString(R.string.enter_access_code_msg, "enter_access_code_msg"), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {

		// In wallet mode the caller gets result code 100 with IS_COUPON_SUCCESS false, so it can
		// tell a cancelled screen from a redeemed code.
		if (isWallet) {
			Intent intent = new Intent();
			intent.putExtra("IS_COUPON_SUCCESS", false);
			setResult(100, intent);
			finish();
		}

		super.onBackPressed();
	}

	private void redeemCode(String code){
		AsyncTask<Void, Void, String> redeemTask = new AsyncTask<Void, Void, String>()
		{

			String message = "";

			@Override
			protected String doInBackground(Void... voids) {

				// The body starts empty; a failed request returns before parsing. JSONObject
				// throws on an empty body, and the dialog then shows an empty message.
				ApiResponse result = new ApiResponse("", AppUtils.sessionCounter);

				Map<String, String> params = new HashMap<String, String>();

				String endPoint;

				// A course platform uses creditcodes/redeem in wallet mode and v2/coupans/code
				// otherwise. Any other platform always uses v1/coupans/code, even in wallet mode.
				if (preferences.isCoursePlatform()) {
					if (isWallet) {
						endPoint = "creditcodes/redeem";
					} else {
						endPoint = "v2/coupans/code";
					}
				} else {
					endPoint = "v1/coupans/code";
				}

				params.put("code",code);
				// On a network failure the no-internet text is returned at once. codeRedeemed
				// stays false, so OK only closes the dialog.
				try {
					result = ApiClient.postRequest(endPoint,params);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					message = appLevel.getLocalizedString(R.string.nointernet, "nointernet");
					return message;
				} catch (IOException e) {
					e.printStackTrace();
					message = appLevel.getLocalizedString(R.string.nointernet, "nointernet");
					return message;
				}

				try {
					JSONObject jsonResponse = new JSONObject(result.getBody());
					// A "response" of "false" shows the server's "error" text, else its "message"
					// text, else an empty message. Any other value counts as success. A missing
					// "response" key throws a JSONException, so the dialog shows an empty message
					// and nothing is redeemed.
					if (jsonResponse.getString("response").equals("false")) {
						if (jsonResponse.has("error")) {
							message = jsonResponse.getString("error");
						}else if (jsonResponse.has("message")){
							message = jsonResponse.getString("message");
						}

					} else {
						if (isWallet) {
							message = appLevel.getLocalizedString(R.string.redeem_coupon_success_msg, "redeem_coupon_success_msg");
						} else {
							message = appLevel.getLocalizedString(R.string.access_code_success_msg, "access_code_success_msg");
						}
						codeRedeemed = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return message;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				applyButton.setEnabled(true);
				// Hiding the progress puts the localized Apply label back on the button.
				com.github.razir.progressbutton.DrawableButtonExtensionsKt.hideProgress(applyButton,appLevel.getLocalizedString(R.string.apply, "apply"));

				View view = RedeemCouponActivity.this.getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}


				// The field is cleared after every attempt, whether it succeeded or failed.
				codeEditText.setText("");
				codeEditText.setFocusable(true);
				applyButton.setPressed(false);
				applyButton.setEnabled(true);

				// The dialog is not cancelable, so it can only close through OK, which is the only
				// place codeRedeemed is acted on.
				dialogBuilder = new AlertDialog.Builder(RedeemCouponActivity.this).setTitle("")
						.setMessage(result)
						.setCancelable(false)
						.setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> {

							if (codeRedeemed) {
								codeRedeemed = false;
								if (isWallet) {
									Intent intent = new Intent();
									intent.putExtra("IS_COUPON_SUCCESS", true);
									setResult(100, intent);
									dialog.dismiss();
									finish();
								} else {
									Intent homeIntent = new Intent(RedeemCouponActivity.this, HomeScreenActivity.class);
									// CLEAR_TASK with NEW_TASK makes the home screen the only
									// activity in the task. It opens on "My Courses" when the
									// storeCourses option is on or the platform is a course
									// platform, and otherwise on the landing tab from AppUtils.
									homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									String goTotab;
									if (preferences.isOrganisationOptionEnabled("storeCourses") || preferences.isCoursePlatform()) {
										goTotab = "My Courses";
									} else {
										goTotab = AppUtils.getLandingTabName(RedeemCouponActivity.this);
									}

									homeIntent.putExtra("GO_TO_TAB", goTotab);
									dialog.dismiss();
									RedeemCouponActivity.this.finish();
									startActivity(homeIntent);
								}
							} else {
								dialog.dismiss();
							}
						});
				// The dialog is skipped if the activity is already finishing, for example after a
				// back press during the request.
				if (!isFinishing())
					dialogBuilder.show();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				applyButton.setPressed(true);
				// A white spinner with a 2 px stroke replaces the button text while the request
				// runs.
				com.github.razir.progressbutton.DrawableButtonExtensionsKt.showProgress(applyButton, progressParams -> {
					progressParams.setProgressColor(Color.WHITE);
					progressParams.setProgressStrokePx(2);
					return Unit.INSTANCE;
				});
				applyButton.setEnabled(false);

			}
		};
		// execute uses AsyncTask's default serial executor, and the void arguments are ignored by
		// doInBackground.
		redeemTask.execute((Void) null,(Void) null,(Void) null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem_coupon);


		appLevel = ApplicationLevel.getInstance();

		container = findViewById(R.id.coupom_container);

		codeEditText = (EditText) findViewById(R.id.redeemCoupanEditText);
		applyButton = (Button)findViewById(R.id.applyCouponButton);
		applyButton.setText(appLevel.getLocalizedString(R.string.apply, "apply"));
		codeEditText.setHint(appLevel.getLocalizedString(R.string.accesscodeenter, "accesscodeenter"));

		ProgressButtonHolderKt.bindProgressButton(this, applyButton);
		ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(applyButton);

		// Sets 200 ms fade-in and fade-out for the button's text changes, such as when
		// hideProgress restores the label.
		ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(applyButton, attributeSetBuilder -> {
			attributeSetBuilder.setFadeInMills(200L);
			attributeSetBuilder.setFadeOutMills(200L);
			return Unit.INSTANCE;
		});

		preferences = AppSettingsStore.getInstance(this);

		// Without the extra, isWallet keeps its false default.
		if(getIntent().hasExtra("IS_WALLET")){
			isWallet = getIntent().getBooleanExtra("IS_WALLET", false);
		}

		if (isWallet) {
			codeEditText.setHint(appLevel.getLocalizedString(R.string.enter_credit_code, "enter_credit_code"));
		}

		applyButton.setOnClickListener(this::onApplyClicked);
	}


}
