/*
 * Shows the user's referral code, a terms list for the refer-and-earn program and a share button.
 * onActivityCreated fills the localized labels and the code, and wires the button to
 * shareReferralMessage. It also builds an HTML list from the organisation's "referEarnSettings"
 * and "walletSettings" and loads it into the WebView. shareReferralMessage assembles the share
 * text from the same settings plus a download link and sends it as an ACTION_SEND intent. Both
 * read AppSettingsStore, whose user and organisation data must already be stored, and the views
 * from onCreateView must exist before onActivityCreated runs.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferEarnFragment extends Fragment {

    private Button moreOptionsButton;

    private WebView webView;

    private TextView refralCode;

    private TextView pageTitleView;

    private ApplicationLevel applicationLevel;

    /**
     * Builds the text in three parts: a heading naming the code and the app name, an optional
     * reward sentence, then the download link.
     */
    private void shareReferralMessage(AppSettingsStore userStore, String credits, View v) {
        StringBuilder sbr = new StringBuilder();
        int referrerBalance, refereeBalance;
        sbr.append(applicationLevel.getFormattedLocalizedString(R.string.referral_message_heading, "referral_message_heading", refralCode.getText(), getString(com.razorpay.R.string.app_name)));
        try {
            JSONObject referEarnSettings = userStore.getOrganisationResponse().getJSONObject("referEarnSettings");
            String strReferralBalance = "";
            referrerBalance = 0;
            // The assignment inside the condition reads newSignup's "referrer" value into
            // referrerBalance. An empty string leaves the amount at 0.
            if (referEarnSettings.has("newSignup")
                    && !(strReferralBalance = referEarnSettings
                    .getJSONObject("newSignup").getString("referrer")).isEmpty()) {
                referrerBalance = referEarnSettings.getJSONObject("newSignup").optInt("referrer", 0);
            }

            // The referee amount comes from "firstTransaction", not "newSignup", so the two
            // amounts can come from different reward rules.
            refereeBalance = 0;
            strReferralBalance = "";
            if (referEarnSettings.has("firstTransaction") && !(strReferralBalance = referEarnSettings
                    .getJSONObject("firstTransaction").getString("referee")).isEmpty()) {
                refereeBalance = referEarnSettings.getJSONObject("firstTransaction").optInt("referee", 0);
            }

            // The sentence depends on which amounts are positive. With referrer 50 and referee 20
            // the combined message names both; with only referrer 50 the signup message is used;
            // with only referee 20 the first-transaction message is used. With neither, nothing is
            // added.
            if (referrerBalance > 0 && refereeBalance > 0) {
                sbr.append(" ").append(applicationLevel.getFormattedLocalizedString(R.string.referral_message, "referral_message",
                        referrerBalance, credits, refereeBalance, credits));
            } else if (referrerBalance > 0) {
                sbr.append(" ").append(applicationLevel.getFormattedLocalizedString(R.string.referral_message_signup, "referral_message_signup",
                        referrerBalance, credits));
            } else if (refereeBalance > 0) {
                sbr.append(" ").append(applicationLevel.getFormattedLocalizedString(R.string.referral_message_first_transaction, "referral_message_first_transaction",
                        refereeBalance, credits));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty "referCodeDeepLink" falls back to the Play Store page built from the
        // packageName string resource.
        String code = userStore.getUserJsonString("referCodeDeepLink").length() > 0 ?
                userStore.getUserJsonString("referCodeDeepLink") :
                ("https://play.google.com/store/apps/details?id=" + getResources().getString(R.string.packageName));
        sbr.append(" ").append(applicationLevel.getFormattedLocalizedString(R.string.app_download_link, "app_download_link", code));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sbr.toString());
        getActivity().startActivity(shareIntent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        if (getActivity() != null) {
            getActivity().setTitle(applicationLevel.getLocalizedString(R.string.referearn, "referearn"));
        }
        // These views are assigned in onCreateView, which runs before onActivityCreated.
        pageTitleView.setText(applicationLevel.getLocalizedString(R.string.rne_page_heading, "rne_page_heading"));
        moreOptionsButton.setText(applicationLevel.getLocalizedString(R.string.invite_friends, "invite_friends"));
        final AppSettingsStore userPrefs = AppSettingsStore.getInstance(getActivity());
        refralCode.setText(userPrefs.getUserJsonString("referCode"));
        final String credits = userPrefs.getCreditsAlias();
        // The store and the credits alias are captured here, so every later share uses the alias
        // read when the view was created.
        moreOptionsButton.setOnClickListener(v -> shareReferralMessage(userPrefs, credits, v));
        // A JSONException anywhere in this block, such as a missing "maxReferralCount" or
        // "walletSettings", leaves the WebView without content.
        try {
            JSONObject referEarnSettings = userPrefs.getOrganisationResponse().getJSONObject("referEarnSettings");
            StringBuilder sb = new StringBuilder();
            sb.append("<html><body>").append(
                    "<p><b>").append(applicationLevel.getLocalizedString(R.string.term_n_condition, "term_n_condition")).append("</b></p>").append(
                    "<ul >").append(
                    "<li style=\"margin-top: 15px;\">").append(applicationLevel.getFormattedLocalizedString(R.string.refer_a_friend_message,
                    "refer_a_friend_message",
                    referEarnSettings.getInt("maxReferralCount"))).append("</li>").append(
                    "<li style=\"margin-top: 15px;\">").append(applicationLevel.getLocalizedString(R.string.unique_device_label, "unique_device_label"))
                    .append("</li>");


            if (referEarnSettings.has("newSignup")) {
                JSONObject newSignUp = referEarnSettings.getJSONObject("newSignup");
                // A rule block appears only when at least one of its amounts is positive, and each
                // positive amount adds its own sentence to the same list item.
                if (newSignUp.optInt("referrer", 0) > 0 ||
                        newSignUp.optInt("referee", 0) > 0) {
                    sb.append("<li style=\"margin-top: 15px;\">").append(applicationLevel.getLocalizedString(R.string.new_signup_msg, "new_signup_msg"));
                    if (newSignUp.optInt("referrer", 0) > 0) {
                        sb.append(applicationLevel.getFormattedLocalizedString(R.string.referrer_msg, "referrer_msg", newSignUp.getInt("referrer"), credits));
                    }

                    if (newSignUp.optInt("referee", 0) > 0) {
                        sb.append(applicationLevel.getFormattedLocalizedString(R.string.referee_msg, "referee_msg", newSignUp.getInt("referee"), credits)).append("</li>");
                    }
                }
            }

            if (referEarnSettings.has("firstTransaction")) {
                JSONObject firstTransactionBurrow = referEarnSettings.getJSONObject("firstTransaction");
                if (firstTransactionBurrow.optInt("referrer", 0) > 0 || firstTransactionBurrow.optInt("referee", 0) > 0) {
                    sb.append("<li style=\"margin-top: 15px;\">").append(applicationLevel.getLocalizedString(R.string.rne_first_transaction_label, "rne_first_transaction_label"));
                }

                if (firstTransactionBurrow.optInt("referrer", 0) > 0) {
                    sb.append(applicationLevel.getFormattedLocalizedString(R.string.referrer_msg, "referrer_msg", firstTransactionBurrow.getInt("referrer"), credits));
                }

                if (firstTransactionBurrow.optInt("referee", 0) > 0) {
                    sb.append(applicationLevel.getFormattedLocalizedString(R.string.referee_msg, "referee_msg", firstTransactionBurrow.getInt("referee"), credits)).append("</li>");
                }
            }

            // The value of one credit in the user's currency; it stays 1 when no rate is
            // configured.
            double rupeesForUnit = 1;
            String countryCode = userPrefs.getCountryCode();

            // An unset or empty country code falls back to "INR" for both the rate lookup and the
            // currency symbol.
            if (countryCode == null || countryCode.isEmpty()) {
                countryCode = "INR";
            }
            if (userPrefs.getOrganisationResponse().getJSONObject("walletSettings").has("creditValue")) {
                // optDouble falls back to 1.00 when the country has no entry. For creditValue
                // {"INR": 0.5} and an empty country code, the line ends in 0.5. Without a rate it
                // prints 1.0, because a double is appended.
                rupeesForUnit = userPrefs.getOrganisationResponse().getJSONObject("walletSettings").getJSONObject("creditValue").optDouble(countryCode, 1.00);
            }
            sb.append("<li style=\"margin-top: 15px;\">").append("<b>1 ").append(userPrefs.getCreditsAlias())
                    .append(" = ").append(AppUtils.getCurrencySymbol(countryCode)).append(rupeesForUnit).append("</b>");


            // The base URL serves as the origin for any relative references in the HTML.
            webView.loadDataWithBaseURL("https://books-server.example/readerapi/", sb.toString(), "text/html", "UTF-8", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.refer_n_earn_fragment, container, false);
        refralCode = (TextView) rootView.findViewById(R.id.refral_code);
        webView = (WebView) rootView.findViewById(R.id.webview);
        // UTF-8 matches the encoding passed to loadDataWithBaseURL.
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        pageTitleView = (TextView) rootView.findViewById(R.id.page_title);
        moreOptionsButton = (Button) rootView.findViewById(R.id.more_options_button);
        return rootView;
    }

}
