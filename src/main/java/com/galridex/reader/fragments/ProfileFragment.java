/*
 * Builds the profile screen from the values held in AppSettingsStore: name, phone, email, avatar
 * and version text, rows that open other screens, an optional language picker and an optional
 * wallet balance. onCreateView reads the stored flags to hide rows, builds the terms and privacy
 * links from the stored domain, and starts WalletBalanceTask. That task fetches the newest wallet
 * transaction on a pool thread, stores its balance in a field and shows it on the main thread.
 * onResume rewrites the text fields and repeats the fetch when the public static needsRefresh flag
 * is set. Picking a new language stores its code, applies the locale and ends the process.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.browser.customtabs.CustomTabsIntent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.MySubscriptionsActivity;
import com.galridex.reader.activity.MyWishListActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.utility.AppRestarter;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    private AppSettingsStore prefs;
    private TextView nameView, emailView, phoneView, walletBalanceView;
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onPostExecute. It stays 0, or keeps the last fetched value, when a request fails.
     */
    private long walletBalance = 0;
    private ApplicationLevel app;
    /**
     * The most recently started fetch. Any earlier task is cancelled before a new one is created.
     */
    private WalletBalanceTask balanceTask;
    /**
     * Static, so it is shared by every instance. onResume resets it only when the wallet is
     * enabled.
     */
    public static boolean needsRefresh = false;
    /**
     * True only when "multilanguageSupport" (default true) and "canChooseLang" (default false) are
     * both true.
     */
    boolean multiLanguageEnabled = false;
    /**
     * Display name of the active language. The spinner listener compares each pick against it, so
     * the spinner's first selection event, which reports the active language, changes nothing.
     */
    private String selectedLanguage;

    /**
     * Opens the link in a Custom Tab when AppUtils returns one. Otherwise it falls back to
     * WebviewActivity, passing "TITLE" and "URL" extras. It does nothing once the fragment is
     * detached.
     */
    private void openTermsOfUse(String termsURL, View view) {
        if (getActivity() == null) {
            return;
        }
        CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(getActivity());
        if (customTabsIntent != null) {
            customTabsIntent.launchUrl(getActivity(), Uri.parse(termsURL));
        } else {
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            intent.putExtra("TITLE", getString(R.string.termsofuse));
            intent.putExtra("URL", termsURL);
            startActivity(intent);
        }
    }

    /**
     * Same Custom Tab first, WebviewActivity second order as openTermsOfUse, with the privacy
     * title.
     */
    private void openPrivacyPolicy(String privacyPolicyUrl, View view) {
        if (getActivity() == null) {
            return;
        }
        CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(getActivity());
        if (customTabsIntent != null) {
            customTabsIntent.launchUrl(getActivity(), Uri.parse(privacyPolicyUrl));
        } else {
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            intent.putExtra("TITLE", getString(R.string.privacypolicy));
            intent.putExtra("URL", privacyPolicyUrl);
            startActivity(intent);
        }
    }

    private void openRedeemCoupon(View v) {
        startActivity(new Intent(getActivity(), RedeemCouponActivity.class));
    }

    private void openWallet(View v) {
        Intent i = new Intent(getActivity(), WalletTransactionsActivity.class);
        getActivity().startActivity(i);
    }

    private void openSubscriptions(View v) {
        Intent i = new Intent(getActivity(), MySubscriptionsActivity.class);
        getActivity().startActivity(i);
    }

    private void openChangePassword(View v) {
        Intent i = new Intent(getActivity(), ChangePasswordActivity.class);
        getActivity().startActivity(i);
    }

    private void openPurchaseHistory(View v) {
        Intent i = new Intent(getActivity(), PurchaseHistoryActivity.class);
        getActivity().startActivity(i);
    }

    private void openWishList(View v) {
        Intent i = new Intent(getActivity(), MyWishListActivity.class);
        getActivity().startActivity(i);
    }

    /**
     * Swaps content_frame's fragment for a new EditProfileFragment without adding a back-stack
     * entry, then sets the localized activity title.
     */
    private void openEditProfile(View v) {
        Fragment fragment = new EditProfileFragment();
        FragmentTransaction ft = requireFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame,
                fragment);
        ft.commit();
        getActivity().setTitle(app.getLocalizedString(R.string.edit_profile,
                "edit_profile"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container,
                false);
        // app must be set before the labels below are localized and before any click handler or
        // the wallet task uses it.
        app = ApplicationLevel.getInstance();
        ImageView myProfilePic = (ImageView) rootView
                .findViewById(R.id.my_profile_pic);
        nameView = (TextView) rootView.findViewById(R.id.my_profile_name);
        emailView = (TextView) rootView.findViewById(R.id.my_profile_email);
        phoneView = (TextView) rootView.findViewById(R.id.my_profile_phone);
        walletBalanceView = (TextView) rootView.findViewById(R.id.my_wallet_balance);

        LinearLayout walletView = (LinearLayout) rootView.findViewById(R.id.my_wallet_view);
        LinearLayout subscriptionView = (LinearLayout) rootView.findViewById(R.id.subscription_view);
        LinearLayout changePasswordView = (LinearLayout) rootView.findViewById(R.id.profile_change_password_view);
        LinearLayout redeemCouponView = (LinearLayout) rootView.findViewById(R.id.redeem_coupon_view);
        LinearLayout purchaseHistoryView = (LinearLayout) rootView.findViewById(R.id.purchase_history_view);
        LinearLayout wishListView = (LinearLayout) rootView.findViewById(R.id.wishlist_container);
        LinearLayout languageView = (LinearLayout) rootView.findViewById(R.id.language_view);
        Spinner languageSpinner = (Spinner) rootView.findViewById(R.id.language_spinner);

        prefs = AppSettingsStore.getInstance(getActivity());
        multiLanguageEnabled = prefs.getResponseBoolean("multilanguageSupport", true) && prefs.getResponseBoolean("canChooseLang", false);

        TextView myWalletLabel = (TextView) rootView.findViewById(R.id.my_wallet_label);
        TextView subscriptionLabel = (TextView) rootView.findViewById(R.id.my_subscription_label);
        TextView wishlistLabel = (TextView) rootView.findViewById(R.id.wishlist_textview);
        TextView changePasswordLabel = (TextView) rootView.findViewById(R.id.profile_change_password);
        TextView redeemCouponLabel = (TextView) rootView.findViewById(R.id.redeem_coupon_textview);
        TextView viewOrdersLabel = (TextView) rootView.findViewById(R.id.view_orders);
        TextView privacyLabel = (TextView) rootView.findViewById(R.id.privacy_policy_label);
        TextView termsLabel = (TextView) rootView.findViewById(R.id.terms_of_use_label);
        TextView versionLabel = (TextView) rootView.findViewById(R.id.version_label);

        myWalletLabel.setText(app.getLocalizedString(R.string.wallet, "wallet"));
        subscriptionLabel.setText(app.getLocalizedString(R.string.subscriptions, "subscriptions"));
        wishlistLabel.setText(app.getLocalizedString(R.string.wishlist, "wishlist"));
        changePasswordLabel.setText(app.getLocalizedString(R.string.changepassword, "changepassword"));
        redeemCouponLabel.setText(app.getLocalizedString(R.string.redeem_access_code, "redeem_access_code"));
        viewOrdersLabel.setText(app.getLocalizedString(R.string.purchasehistory, "purchasehistory"));
        privacyLabel.setText(app.getLocalizedString(R.string.privacypolicy, "privacypolicy"));
        termsLabel.setText(app.getLocalizedString(R.string.termsofuse, "termsofuse"));

        String domainWithProtocol = prefs.getDomainName();
        if(!domainWithProtocol.startsWith("http"))
            domainWithProtocol = "https://" + prefs.getDomainName();
        String termsURL = domainWithProtocol + "/termsofuse?mobile";
        String privacyPolicyURL = domainWithProtocol + "/privacypolicy?mobile";

        // The lambdas capture these local URLs, so later changes to the stored domain do not
        // affect this view.
        termsLabel.setOnClickListener(v -> openTermsOfUse(termsURL, v));
        privacyLabel.setOnClickListener(v -> openPrivacyPolicy(privacyPolicyURL, v));

        if(multiLanguageEnabled) {
            // Index 0 holds the localized prompt and indices 1–9 hold the language names. The
            // order must match the positions chosen in the switch below and the names matched in
            // the listener's switch.
            ArrayList<String> languages = new ArrayList<String>();
            languages.add(app.getLocalizedString(R.string.change_language_label, "change_language_label"));
            languages.add("English");
            languages.add("français");
            languages.add("Deutsche");
            languages.add("हिंदी");
            languages.add("ಕನ್ನಡ");
            languages.add("Polskie");
            languages.add("português");
            languages.add("Español");
            languages.add("தமிழ்");

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, languages);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(adapter);

            int position = 0;

            // Maps the current locale code to its spinner index. An unknown code such as "ja"
            // falls back to English at position 1.
            String lang = AppRestarter.getLocale(getActivity());
            switch (lang) {
                case "en":
                    selectedLanguage = "English";
                    position = 1;
                    break;
                case "fr":
                    selectedLanguage = "français";
                    position = 2;
                    break;
                case "de":
                    selectedLanguage = "Deutsche";
                    position = 3;
                    break;
                case "hi":
                    selectedLanguage = "हिंदी";
                    position = 4;
                    break;
                case "kn":
                    selectedLanguage = "ಕನ್ನಡ";
                    position = 5;
                    break;
                case "pl":
                    selectedLanguage = "Polskie";
                    position = 6;
                    break;
                case "pt":
                    selectedLanguage = "português";
                    position = 7;
                    break;
                case "es":
                    selectedLanguage = "Español";
                    position = 8;
                    break;
                case "ta":
                    selectedLanguage = "தமிழ்";
                    position = 9;
                    break;
                default:
                    selectedLanguage = "English";
                    position = 1;
                    break;
            }

            // Set before the listener is attached, and the matching selectedLanguage keeps any
            // callback for this position from restarting anything.
            languageSpinner.setSelection(position);

            languageView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.language_seprator).setVisibility(View.VISIBLE);

            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the prompt row and is ignored.
                    if (position > 0) {
                        String newSelectedLanguage = languages.get(position);
                        // Re-picking the active language does nothing. Only a different name leads
                        // to a restart.
                        if (!newSelectedLanguage.equalsIgnoreCase(selectedLanguage)) {
                            selectedLanguage = newSelectedLanguage;
                            // Defaults to "en" if the picked name matches no case below.
                            String language = "en";
                            switch (selectedLanguage) {
                                case "English":
                                    language = "en";
                                    break;
                                case "français":
                                    language = "fr";
                                    break;
                                case "Deutsche":
                                    language = "de";
                                    break;
                                case "हिंदी":
                                    language = "hi";
                                    break;
                                case "ಕನ್ನಡ":
                                    language = "kn";
                                    break;
                                case "Polskie":
                                    language = "pl";
                                    break;
                                case "português":
                                    language = "pt";
                                    break;
                                case "Español":
                                    language = "es";
                                    break;
                                case "தமிழ்":
                                    language = "ta";
                                    break;
                            }

                            // The code is saved before the locale is applied, so it persists
                            // through the process exit that follows.
                            prefs.setUserDefaultLang(language);
                            AppRestarter.applyLocale(getActivity(), language);
                            // exit so the app starts again with the new language
                            new Handler().postDelayed(() -> System.exit(0), 1000);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // No code to be added here
                }
            });
        } else {
            // With the picker disabled, the stored language choice is cleared and the row and
            // separator are hidden.
            prefs.setUserDefaultLang("");
            languageView.setVisibility(View.GONE);
            rootView.findViewById(R.id.language_seprator).setVisibility(View.GONE);
        }

        if (getActivity() != null) {
            // Skipped once detached, because reading the version name needs the activity.
            versionLabel.setText(app.getFormattedLocalizedString(R.string.version_label, "version_label", AppUtils.getAppVersionName(getActivity())));
        }

        // Accounts using single sign-on get no change-password row or separator.
        if(prefs.getResponseBoolean("ssoEnabled", false)){
            changePasswordView.setVisibility(View.GONE);
            rootView.findViewById(R.id.chagne_password_seperator).setVisibility(View.GONE);
        }

        // Each field is hidden when its stored value is empty. onResume later rewrites these texts
        // but never makes a hidden view visible again.
        if (prefs.getUserJsonString("fname").length() > 0) {
            nameView.setText(prefs.getUserJsonString("fname"));
        } else {
            nameView.setVisibility(View.GONE);
        }

        if (prefs.getUserJsonString("phone").length() > 0) {
            phoneView.setText(prefs.getUserJsonString("phone"));
        } else {
            phoneView.setVisibility(View.GONE);
        }

        if (prefs.getUserEmailWithoutAlias().length() > 0) {
            emailView.setText(prefs.getUserEmailWithoutAlias());
        } else {
            emailView.setVisibility(View.GONE);
        }

        // profilePicVersion is part of the query, so a new version gives a new URL and Glide,
        // which caches by URL, loads the new picture.
        String profilePicURL = "https://media.example/readerapi/profile/" + app.getUserId() + "/thumb?&v=" + prefs.getUserJsonString("profilePicVersion");

        // Loads the avatar circle-cropped with a cross-fade, showing the avatar drawable if the
        // load fails. It is skipped once detached.
        if (getActivity() != null) {
            ((RequestBuilder) Glide.with(getActivity()).load(profilePicURL).apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.avatar)).into(myProfilePic);
        }

        // listener for redeem coupon option
        redeemCouponView.setOnClickListener(this::openRedeemCoupon);

        // listener for wallet option
        walletView.setOnClickListener(this::openWallet);

        // listener for subscriptions option
        subscriptionView.setOnClickListener(this::openSubscriptions);

        // listener for change password
        changePasswordView.setOnClickListener(this::openChangePassword);

        // listener for purchase history
        purchaseHistoryView.setOnClickListener(this::openPurchaseHistory);

        // listener for wish list
        wishListView.setOnClickListener(this::openWishList);

        // listener for edit profile
        myProfilePic.setOnClickListener(this::openEditProfile);


        // With the wallet disabled, the row and separator are hidden and no fetch is started.
        if (prefs.isWallet()) {
            if (balanceTask != null)
                balanceTask.cancel(true);
            balanceTask = new WalletBalanceTask();
            balanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            walletView.setVisibility(View.GONE);
            rootView.findViewById(R.id.wallet_seperator).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the texts every time the screen resumes, for example after returning from the
        // edit-profile screen.
        nameView.setText(prefs.getUserJsonString("fname"));
        phoneView.setText(prefs.getUserJsonString("phone"));
        emailView.setText(prefs.getUserEmailWithoutAlias());
        // Both conditions are needed. When the wallet is disabled, needsRefresh stays set.
        if (needsRefresh && prefs.isWallet()) {
            needsRefresh = false;
            if (balanceTask != null)
                balanceTask.cancel(true);
            balanceTask = new WalletBalanceTask();
            balanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fetches the newest wallet transaction and shows its balance. Because doInBackground always
     * returns "true", the balance line is shown even after a failed request.
     */
    public class WalletBalanceTask extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Starts from a placeholder response, so after an exception the status check below
            // still has an object to read.
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> parameters = new HashMap<String, String>();
            // Asks for one transaction starting at offset 0, and its "balance" field is then read.
            parameters.put("limit", "1");
            parameters.put("skip", "0");
            try {
                apiResponse = ApiClient.sendGet("users/wallet/transactions/get",
                        parameters);
            } catch (IllegalStateException | IOException e2) {
                e2.printStackTrace();
            }

            // A non-OK status leaves walletBalance unchanged.
            if (apiResponse.getStatusCode() == HttpsURLConnection.HTTP_OK) {
                try {
                    JSONObject obj = new JSONObject(apiResponse.getBody());
                    JSONArray dataArr = obj.getJSONArray("data");
                    // An empty "data" array makes this throw JSONException, which is caught, so
                    // the balance keeps its previous value.
                    JSONObject data = dataArr.getJSONObject(0);
                    // A missing "balance" field yields 0.
                    walletBalance = data.optLong("balance", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The view is not touched once the fragment has left its activity.
            if (getActivity() == null)
                return;
            if (result.equals("true")) {
                // The localized text is formatted with the balance and the credits alias, for
                // example 250 and the stored alias.
                walletBalanceView.setText(app.getFormattedLocalizedString(R.string.my_credits_label, "my_credits_label", walletBalance, prefs.getCreditsAlias()));
                walletBalanceView.setVisibility(View.VISIBLE);
            }
        }
    }
}
