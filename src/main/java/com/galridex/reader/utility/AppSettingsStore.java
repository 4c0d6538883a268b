/*
 * Persists the reader app's settings, login state, organisation configuration, download lists and
 * offline progress in one private SharedPreferences file, most values as strings or JSON text that
 * each method parses, edits and writes back whole. One instance is built from the application
 * context and shared. Every setter goes through a single shared Editor and commits synchronously,
 * so puts left pending by one method are written by whichever commit comes next. The
 * organisation's "response" object is parsed from the stored organisation JSON and cached in
 * memory: saveOrganisationJson replaces the cache, logoutToSwitchOrg clears it, and the readers
 * fill it lazily. Course progress, analytics and validity are kept as JSON keyed by course id, and
 * the download methods reconcile server-side device records with the books held on disk, calling
 * the server in background tasks.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.storage.OfflineStore;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.firebase.messaging.FirebaseMessaging;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.SwitchOrgActivity;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsStore {
	/**
	 * The preference file named "app_settings", opened in private mode. Getters read from it
	 * directly, so they do not see a put until the editor has committed it.
	 */
	SharedPreferences prefs;
	/**
	 * Created once in the constructor and reused by every method, so a put made without a commit
	 * stays pending in this editor until some later commit writes it.
	 */
	SharedPreferences.Editor prefsEditor;
	int counter = 0;
	private Context context;
	/**
	 * Cached "response" object of the stored organisation JSON; null means it has not been parsed
	 * yet. A failed parse, such as when no organisation is stored, leaves it null, so the next
	 * reader tries again.
	 */
	private JSONObject organisationResponse;

	private static AppSettingsStore instance;

	/**
	 * Private so instances come only from getInstance. The context kept here is the one the logout
	 * methods use to start activities.
	 */
	private AppSettingsStore(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("app_settings", context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	/**
	 * Stores the application context rather than the caller's, so the shared instance does not
	 * keep an Activity alive. Once an instance exists, later arguments are ignored.
	 */
	public static AppSettingsStore getInstance(Context ctx) {
		if (instance == null) {
			instance = new AppSettingsStore(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Copies only the string-valued keys of toMerge into the stored user record, overwriting
	 * same-named keys and leaving the others. Numbers, booleans, arrays and nested objects in
	 * toMerge are skipped: stored {"name":"A","age":3} merged with {"name":"B","isAffiliate":true}
	 * becomes {"name":"B","age":3}. An empty or unparsable stored record makes the first parse
	 * throw JSONException to the caller, and nothing is written.
	 */
	public void mergeUserJson(String toMerge) throws JSONException {

		JSONObject userObj = new JSONObject(this.getUserJson());

		JSONObject newObj = new JSONObject(toMerge);

		for (Iterator<String> jsIter = newObj.keys(); jsIter.hasNext(); ) {
			String key = jsIter.next();

			if (newObj.get(key) instanceof String)
				userObj.put(key, newObj.get(key));
		}

		setUserJson(userObj.toString());
	}


	public void setGalridexAppOrgDomain(String galridexAppOrgDomain) {
		prefsEditor.putString("galridex_app_org_domain", galridexAppOrgDomain);
		prefsEditor.commit();
	}

	public String getGalridexAppOrgDomain() {
		return prefs.getString("galridex_app_org_domain", "");
	}

	/**
	 * Generic string store under any key; getPreferenceString returns "" for a key that was never
	 * set.
	 */
	public void setPreferenceValue(String key, String value) {
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}

	public String getPreferenceString(String key) {
		return prefs.getString(key, "");
	}

	public String getFcmPushToken() {
		return prefs.getString("fcm_push_token", "");
	}

	public void setFcmPushToken(String token) {
		prefsEditor.putString("fcm_push_token", token);
		prefsEditor.commit();
	}

	// Install-wide device id; logout keeps it.
	public String getDeviceId() {
		return prefs.getString("device_id", "");
	}

	public void setDeviceId(String deviceId) {
		prefsEditor.putString("device_id", deviceId);
		prefsEditor.commit();
	}

	/**
	 * Replaces any earlier affiliate record with a single JSON object. Its timeStamp is the save
	 * time in epoch milliseconds, stored beside the days value.
	 */
	public void saveAffiliateDetails(String affCode, String expiryType, int daysExp) {
		JSONObject userObj = new JSONObject();
		try {
			userObj.put("affCode", affCode);
			userObj.put("type", expiryType);
			userObj.put("days", daysExp);
			userObj.put("timeStamp", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		prefsEditor.putString("affiliate_json", userObj.toString());
		prefsEditor.commit();
	}

	public void setSsoToken(String token) {
		prefsEditor.putString("sso_token", token);
		prefsEditor.commit();
	}

	public String getSsoToken() {
		return prefs.getString("sso_token", "");
	}


	public String getAffiliateJson() {
		return prefs.getString("affiliate_json", "");
	}

	public void clearAffiliateJson() {
		prefsEditor.putString("affiliate_json", "");
		prefsEditor.commit();
	}

	/**
	 * Sets isAffiliate inside the stored user record. With no stored record the parse of "" fails,
	 * the exception is printed and nothing is saved.
	 */
	public void markAffiliateUser() {
		try {
			JSONObject userObj = new JSONObject(prefs.getString("user_json", ""));
			userObj.put("isAffiliate", true);

			prefsEditor.putString("user_json", userObj.toString());
			prefsEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUtmSource() {
		return prefs.getString("utm_source", "");
	}


	public void setCommonAppFirebaseJson(String commonAppFirebaseJson) {
		prefsEditor.putString("common_app_firebase_json", commonAppFirebaseJson);
		prefsEditor.commit();
	}

	public String getCommonAppFirebaseJson() {
		return prefs.getString("common_app_firebase_json", "");
	}

	public String getUserJson() {
		return prefs.getString("user_json", "");
	}

	public void setUserJson(String userJson) {
		prefsEditor.putString("user_json", userJson);
		prefsEditor.commit();
	}

	/**
	 * The user's own affiliateRate wins; when it is empty, the organisation's
	 * affiliateSettings.affiliateRate is used. Both are read as strings, so a numeric JSON value
	 * 12.5 comes back as "12.5" and parses to 12.5. A value that is present but not numeric makes
	 * Double.parseDouble throw NumberFormatException to the caller.
	 */
	public double getAffiliateRate() {
		String userRate = getUserJsonString("affiliateRate");


		if (userRate == null || userRate.isEmpty()) {
			userRate = getResponseOptionString("affiliateSettings", "affiliateRate");
		}

		// With no rate set anywhere, the affiliate earns no commission.
		return userRate.isEmpty() ? 0 : Double.parseDouble(userRate);
	}

	/**
	 * Read-modify-write of one key in the stored user record. It needs an existing record, because
	 * parsing the empty default throws and the change is dropped. The same holds for
	 * setUserJsonValue.
	 */
	public void setUserJsonBoolean(String key, boolean value) {
		try {
			JSONObject userObj = new JSONObject(prefs.getString("user_json", ""));
			userObj.put(key, value);
			prefsEditor.putString("user_json", userObj.toString());
			prefsEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setUserJsonValue(String key, String value) {
		try {
			JSONObject userObj = new JSONObject(prefs.getString("user_json", ""));
			userObj.put(key, value);
			prefsEditor.putString("user_json", userObj.toString());
			prefsEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" both for a missing key and when no user record is stored. optString turns a
	 * non-string value into its text.
	 */
	public String getUserJsonString(String key) {

		try {
			JSONObject userObj = new JSONObject(this.getUserJson());

			return userObj.optString(key, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	public boolean getUserJsonBoolean(String key) {

		try {
			JSONObject userObj = new JSONObject(this.getUserJson());

			return userObj.optBoolean(key, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}


	public String getOrganisationJson() {
		return prefs.getString("organisation_json", "");
	}

	public void setUserDefaultLang(String lang) {
		prefsEditor.putString("user_default_lang", lang);
		prefsEditor.commit();
	}

	public String getUserDefaultLang() {
		return prefs.getString("user_default_lang", "");
	}

	/**
	 * Picks the language in three steps. If the organisation turns multilanguageSupport off, the
	 * device locale's language is used. Otherwise the user's saved choice is used when
	 * canChooseLang is true and a choice exists. Failing that, the organisation's defaultLang is
	 * used, with the device language as fallback when it is empty. Because multilanguageSupport
	 * defaults to true and canChooseLang to false, an app with no stored organisation ends at that
	 * device-language fallback.
	 */
	public String getAppLanguage() {

		if (getResponseBoolean("multilanguageSupport", true)) {
			if (getResponseBoolean("canChooseLang", false) && !getUserDefaultLang().isEmpty()) {
				return getUserDefaultLang();
			} else {
				String lang = getResponseString("defaultLang");
				if (lang.isEmpty())
					lang = java.util.Locale.getDefault().getLanguage();
				return lang;
			}
		} else {
			return java.util.Locale.getDefault().getLanguage();
		}

	}

	/**
	 * Compares the language getAppLanguage would pick with AppRestarter.getLocale(context),
	 * ignoring case, and follows the same branches. When choosing is not allowed, it also clears
	 * the saved user language as a side effect. A later switch to canChooseLang therefore starts
	 * from the organisation default. With multilanguageSupport off it returns false.
	 */
	public boolean isLanguageChangeRequired(Context context) {

		if (getResponseBoolean("multilanguageSupport", true)) {

			String currentLang = AppRestarter.getLocale(context);

			if (getResponseBoolean("canChooseLang", false)) {
				if (!getUserDefaultLang().isEmpty()) {
					return !getUserDefaultLang().equalsIgnoreCase(currentLang);
				}
			} else {
				// RESET USER DEFAULT LANG FOR USER
				// TO DEFAULT LANG OF ORG ONLY IF LEARNER
				// CAN'T CHOOSE ITS OWN LANG
				// OTHERWISE WE DON'T WANT TO CHANGE
				setUserDefaultLang("");
			}

			// Reached when the user may choose but has not, or may not choose at all. For example,
			// defaultLang "fr" with current locale "en" returns true.
			String orgLang = getResponseString("defaultLang");
			if (orgLang.isEmpty())
				orgLang = Locale.getDefault().getLanguage();
			return !orgLang.equalsIgnoreCase(currentLang);
		}
		return false;
	}


	/**
	 * Flattens mlangs.<language> from the organisation response into a map. A missing mlangs or
	 * language block is caught and yields an empty map, while entries read before a failing one
	 * stay in the map.
	 */
	public Map<String, String> getLanguageStrings(String language) {

		Map<String, String> strings = new HashMap<String, String>();
		try {
			JSONObject responseObj = getOrganisationResponse();
			JSONObject mlangsObj = responseObj.getJSONObject("mlangs");

			JSONObject languageObj = mlangsObj.getJSONObject(language);

			Iterator<String> iter = languageObj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = languageObj.getString(key);

				strings.put(key, value);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return strings;
	}

	/**
	 * On a parse failure it returns a fresh empty object rather than null, so callers can chain
	 * opt calls. That empty object is not cached, so the stored JSON is parsed again on the next
	 * call.
	 */
	public JSONObject getOrganisationResponse() {
		if (organisationResponse == null) {
			try {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			} catch (JSONException e) {
				e.printStackTrace();
				return new JSONObject();
			}
		}
		return organisationResponse;
	}

	/**
	 * False when the user's record lacks a field that the organisation's userProfileFields marks
	 * isPartOfSignup (CompleteUserDetailsActivity asks for them).
	 */
	public boolean hasSignupProfile() {
		// An empty or unparsable user record, a profile entry without a "key" field, or a missing
		// userProfileFields array all end in true. In each case the loop is skipped or the
		// exception is caught, and control falls through to the final return.
		try {
			JSONObject user = new JSONObject(getUserJson());
			JSONArray fields = getOrganisationResponse().optJSONArray("userProfileFields");
			for (int i = 0; fields != null && i < fields.length(); i++) {
				JSONObject field = fields.getJSONObject(i);
				if (field.optBoolean("isPartOfSignup", false) && !user.has(field.getString("key"))) {
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	public String getOrganisationId() {

		return prefs.getString("organisation_id", "");
	}


	public String getOrganisationAlias() {

		return prefs.getString("organisation_alias", "");
	}

	public String getOrganisationType() {

		return prefs.getString("organisation_type", "");
	}

	/**
	 * Returns false without touching the cache when no organisation JSON is stored. Otherwise it
	 * reads a top-level boolean flag of the response, false when absent.
	 */
	public boolean isOrganisationOptionEnabled(String param) {
		boolean returnType = false;
		try {

			if (organisationResponse == null) {
				String org_json = getOrganisationJson();
				if (org_json.isEmpty()) return false;
				JSONObject responseObj = new JSONObject(org_json);
				organisationResponse = responseObj.getJSONObject("response");
			}

			returnType = organisationResponse.optBoolean(param, false);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnType;
	}


	/**
	 * Like the other response readers, it fills the cache on first use and returns its default
	 * when no organisation is stored, since parsing "" throws and is caught.
	 */
	public String getResponseString(String param) {
		try {
			if (organisationResponse == null) {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			}

			return organisationResponse.optString(param, "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * defaultValue covers both an absent key and no stored organisation. For example,
	 * multilanguageSupport is read with true, so it counts as on until an organisation says
	 * otherwise.
	 */
	public boolean getResponseBoolean(String param, boolean defaultValue) {
		try {
			if (organisationResponse == null) {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			}

			return organisationResponse.optBoolean(param, defaultValue);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return defaultValue;
	}

	public int getResponseInt(String param, int defaultValue) {
		try {
			if (organisationResponse == null) {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			}

			return organisationResponse.optInt(param, defaultValue);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return defaultValue;
	}

	// True when the footer option for the given key is missing or empty.
	public boolean isFooterOptionEmpty(String key) {
		try {
			if (organisationResponse == null) {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			}

			// With no footerOptions block, or no organisation stored, the option counts as empty.
			if (organisationResponse.has("footerOptions")) {
				return organisationResponse.getJSONObject("footerOptions").optString(key, "").isEmpty();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * "credits" is returned both when creditsAlias is absent and when no organisation is stored.
	 */
	public String getCreditsAlias() {
		try {
			if (organisationResponse == null) {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			}

			return organisationResponse.optString("creditsAlias", "credits");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "credits";
	}

	/**
	 * Returns the first entry of the domainName array. An empty array or a non-array value throws
	 * inside and yields "".
	 */
	public String getDomainName() {
		try {
			if (organisationResponse == null) {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			}

			if (organisationResponse.has("domainName")) {
				return organisationResponse.getJSONArray("domainName").getString(0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Chooses where gstRate comes from. When isDefaultCountryCodeSelected holds and a country is
	 * stored, the rate comes from that country's countryPG entry; otherwise it is the
	 * organisation's top-level gstRate. A selected country with no countryPG block or no entry for
	 * its code throws and returns 0, not the top-level rate. For example, with "US" selected,
	 * countryPG.US.gstRate 0 and a top-level gstRate of 18, the result is 0.
	 */
	public int getGstRate() {
		try {
			String countryCode = getCountryCode();
			return (isDefaultCountryCodeSelected() && countryCode != null
					? getOrganisationResponse().getJSONObject("countryPG").getJSONObject(countryCode)
					: getOrganisationResponse()).optInt("gstRate", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}


	public boolean isLearnerAllowedAffiliate() {
		try {
			if (organisationResponse == null) {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			}

			// false when affiliateSettings is missing or lacks allowLearnerAsAffiliate.
			if (organisationResponse.has("affiliateSettings")) {
				return organisationResponse.getJSONObject("affiliateSettings").optBoolean("allowLearnerAsAffiliate", false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * True only when multi-currency is on and a listed country's own currency values were applied
	 * by saveOrganisationJson or setOrganisationCountryCurcency.
	 */
	public boolean isDefaultCountryCodeSelected() {

		return isMultiCurrencySupported() && prefs.getBoolean("is_default_country_code", false);
	}

	public String getOrganisationCountryCode() {

		return prefs.getString("organisation_country_code", "");
	}

	public String getOrganisationCurrencyCode() {
		return prefs.getString("organisation_currency_code", "");
	}

	public String getPaymentGateway() {
		return prefs.getString("organisation_payment_gateway", "");
	}

	/**
	 * Defaults to null rather than "". saveOrganisationJson treats null as no country chosen yet.
	 */
	public String getCountryCode() {
		return prefs.getString("country_code", null);
	}

	/**
	 * Reads key inside the nested object named param; "" when either level is absent or no
	 * organisation is stored.
	 */
	public String getResponseOptionString(String param, String key) {

		try {
			if (organisationResponse == null) {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			}

			if (organisationResponse.has(param))
				return organisationResponse.getJSONObject(param).optString(key, "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}


	public boolean isMultiCurrencySupported() {

		return prefs.getBoolean("is_multi_currency_support", false);
	}

	/**
	 * Keeps one entry per book. An existing entry with the same book_id is dropped and the new one
	 * appended; otherwise the new entry is appended to the full list. The result goes through
	 * AppUtils.sortRecentActivities before saving. Every entry records the current user id, which
	 * getRecentBooks checks. Because the list is read through getRecentBooks first, a list
	 * belonging to another user is wiped, and this book starts a fresh one.
	 */
	public void setRecentBook(JSONObject book, String bookId, long timeStamp) throws JSONException {
		String recentBooks = getRecentBooks();
		JSONObject recentBookObj = new JSONObject();
		JSONArray newSet = new JSONArray();
		if (recentBooks.length() > 0) {
			boolean flag = false;
			JSONArray recent = new JSONArray(recentBooks);
			JSONObject tmp;
			for (byte i = 0; i < recent.length(); i++) {
				tmp = recent.getJSONObject(i);
				if (tmp.getString("book_id").equals(bookId)) {
					flag = true;
					continue;
				}
				newSet.put(tmp);
			}

			recentBookObj.put("user_id", ApplicationLevel.getInstance().getUserId());
			recentBookObj.put("book_id", bookId);
			recentBookObj.put("book_json", book);
			recentBookObj.put("time_stamp", timeStamp);
			if (flag) {
				newSet.put(recentBookObj);
			} else {
				recent.put(recentBookObj);
				newSet = recent;
			}
			newSet = AppUtils.sortRecentActivities(newSet);
		} else {
			newSet = new JSONArray();
			recentBookObj.put("user_id", ApplicationLevel.getInstance().getUserId());
			recentBookObj.put("book_id", bookId);
			recentBookObj.put("book_json", book);
			recentBookObj.put("time_stamp", timeStamp);
			newSet.put(recentBookObj);
		}
		prefsEditor.putString("recent_books", newSet.toString());
		prefsEditor.commit();
	}

	/**
	 * Only the first entry's user_id is checked. When it differs from the signed-in user, or the
	 * stored array is empty, the list is erased from storage and "" is returned. With no signed-in
	 * user, the stored list comes back unchecked.
	 */
	public String getRecentBooks() throws JSONException {
		String recentBooks = prefs.getString("recent_books", "");
		if (recentBooks.length() > 0) {
			JSONArray jsonArray = new JSONArray(recentBooks);
			String userId = ApplicationLevel.getInstance().getUserId();
			if (userId != null && userId.length() > 0) {
				if (jsonArray.length() > 0 && jsonArray.getJSONObject(0).getString("user_id").equals(userId)) {
					return recentBooks;
				} else {
					prefsEditor.putString("recent_books", "");
					prefsEditor.commit();
					return "";
				}
			} else {
				return recentBooks;
			}
		}
		return recentBooks;
	}

	/**
	 * null both when nothing is stored and when the stored text is not a JSON array.
	 */
	public JSONArray getCourseReportArray() {
		String courseReportArrayStr = prefs.getString("course_report_json_array", "");

		if (courseReportArrayStr.isEmpty()) return null;

		try {
			return new JSONArray(courseReportArrayStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Ends the session and forgets the organisation so another can be chosen. The user id is
	 * captured and cleared first. The LogoutTask arguments, including the session token and
	 * organisation id, are evaluated before the next lines blank them, so the background request
	 * still carries the old values. It then deletes the FCM token and clears credentials, the user
	 * record, the organisation JSON, download lists and the org domain in one commit. Finally it
	 * empties the cart and opens SwitchOrgActivity. Recent books, reading positions and course
	 * reports are not touched.
	 */
	public void logoutToSwitchOrg() {
		ApplicationLevel appLevel = ApplicationLevel.getInstance();
		if (appLevel.getUserId() != null && appLevel.getUserId().length() > 0) {
			String userId = appLevel.getUserId();
			appLevel.setUserId("");
			new LogoutTask().execute(userId, getFcmPushToken(), appLevel.getSessionAuthToken(), appLevel.getOrganisationId());
		}

		appLevel.setSessionAuthToken("");
		appLevel.setOrganisationId("");

		FirebaseMessaging.getInstance().deleteToken();
		setFcmPushToken("");

		prefsEditor.putString("affiliate_json", "");
		prefsEditor.putString("sso_token", "");
		// Putting null removes the key, so later getString calls fall back to their defaults, for
		// example "" in getLoginCredentials.
		prefsEditor.putString("password", null);
		prefsEditor.putString("email", null);
		prefsEditor.putString("email_2", null);
		prefsEditor.putString("session_auth_tocken", null);
		prefsEditor.putString("user_id", null);
		prefsEditor.putBoolean("Is_logged_in", false);
		prefsEditor.putString("phone", null);
		prefsEditor.putString("user_json", "");
		prefsEditor.putString("organisation_json", "");
		// Needed because the cached response would otherwise keep answering the response readers
		// for the old organisation after its JSON is erased.
		organisationResponse = null;
		prefsEditor.putString("downloaded_books_id_count", "");
		prefsEditor.putString("downloaded_courses_id_count", "");
		prefsEditor.putString("downloaded_books_id_list", "");
		prefsEditor.putString("downloaded_courses_id_list", "");
		prefsEditor.putString("galridex_app_org_domain", "");
		prefsEditor.commit();

		ShoppingCartDialogFragment.getInstance().clearItems();

		Intent intent = new Intent(context, SwitchOrgActivity.class);
		intent.putExtra("IS_FROM_HOME", true);
		// NEW_TASK is required because context is the application context rather than an Activity.
		// CLEAR_TOP removes any activities above an existing SwitchOrgActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}


	/**
	 * Does the same server logout and credential clearing as logoutToSwitchOrg but keeps the
	 * organisation: its JSON, id, cached response and domain stay. The FCM token is not deleted,
	 * the cart is not emptied, and LoginScreenActivity opens instead. "bg_sso_login" opens it with
	 * is_logout false and no error text. Any other non-empty value is passed as ERROR_MESSAGE with
	 * is_logout true, and "" sends only is_logout true.
	 */
	public void logout(String errorMessage) {

		ApplicationLevel appLevel = ApplicationLevel.getInstance();
		if (appLevel.getUserId() != null && appLevel.getUserId().length() > 0) {
			String userId = appLevel.getUserId();
			appLevel.setUserId("");
			new LogoutTask().execute(userId, getFcmPushToken(), appLevel.getSessionAuthToken(), appLevel.getOrganisationId());
		}

		appLevel.setSessionAuthToken("");
		
		prefsEditor.putString("affiliate_json", "");
		prefsEditor.putString("sso_token", "");
		prefsEditor.putString("password", null);
		prefsEditor.putString("email", null);
		prefsEditor.putString("email_2", null);
		prefsEditor.putString("session_auth_tocken", null);
		prefsEditor.putString("user_id", null);
		prefsEditor.putBoolean("Is_logged_in", false);
		prefsEditor.putString("phone", null);
		prefsEditor.putString("user_json", "");
		prefsEditor.putString("downloaded_books_id_count", "");
		prefsEditor.putString("downloaded_courses_id_count", "");
		prefsEditor.putString("downloaded_books_id_list", "");
		prefsEditor.putString("downloaded_courses_id_list", "");
		prefsEditor.commit();

		Intent intent = new Intent(context, LoginScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// FOR KNOWING IF CART IS READY OR NOT.
		intent.putExtra("IS_CART_READY", "false");

		if (errorMessage.equals("bg_sso_login")) {
			intent.putExtra("is_logout", false);
			errorMessage = "";
		} else {
			intent.putExtra("is_logout", true);
		}

		if (errorMessage.length() > 0) {
			intent.putExtra("ERROR_MESSAGE", errorMessage);
		}

		context.startActivity(intent);

	}

	public void setEmailWithOrgAlias(String newEmail) {
		newEmail = getOrganisationAlias() + "-" + newEmail;

		try {
			JSONObject userObj = new JSONObject(prefs.getString("user_json", ""));
			userObj.put("email", newEmail);


			prefsEditor.putString("user_json", userObj.toString());
			prefsEditor.putString("email", newEmail);
			setEmailSecondary(newEmail);
			prefsEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUserEmailWithoutAlias() {
		String userEmail = getUserJsonString("email");
		int aliasLength = getOrganisationAlias().length() + 1;

		if (!userEmail.isEmpty()) {
			userEmail = userEmail.substring(aliasLength);
		}

		return userEmail;
	}

	/**
	 * Sets the logged-in flag together with the credentials in one commit. These are the keys both
	 * logout methods remove and getLoginCredentials reads back.
	 */
	public void saveLoginDetails(String enail, String password, String phone, String instituteLoginPubId, String user_id, String auth_tocken) {
		prefsEditor.putBoolean("Is_logged_in", true);
		prefsEditor.putString("password", password);
		prefsEditor.putString("email", enail);
		prefsEditor.putString("phone", phone);
		prefsEditor.putString("user_id", user_id);
		prefsEditor.putString("institute_login_pub_id", instituteLoginPubId);
		prefsEditor.putString("session_auth_tocken", auth_tocken);
		prefsEditor.commit();
	}

	/**
	 * Applies the chosen country's multiCurrencyValues entry (payment gateway, currency, and
	 * currencyCode defaulting to "INR") and sets is_default_country_code. For a country not
	 * listed, it copies the organisation-level values instead and leaves is_default_country_code
	 * unchanged. country_code is still saved when the organisation has no multiCurrencyValues and
	 * the JSONException is caught.
	 */
	public void setOrganisationCountryCurcency(String selectedCountryCode) {

		if (organisationResponse == null) {
			try {
				JSONObject responseObj = new JSONObject(prefs.getString("organisation_json", ""));
				organisationResponse = responseObj.getJSONObject("response");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			JSONObject multiCurrencyValues = organisationResponse.getJSONObject("multiCurrencyValues");

			if (multiCurrencyValues.has(selectedCountryCode)) {

				prefsEditor.putString("organisation_payment_gateway", multiCurrencyValues.getJSONObject(selectedCountryCode).optString("paymentGateway", ""));
				prefsEditor.putString("organisation_currency_code", multiCurrencyValues.getJSONObject(selectedCountryCode).optString("currency", ""));
				prefsEditor.putString("organisation_country_code", multiCurrencyValues.getJSONObject(selectedCountryCode).optString("currencyCode", "INR"));
				prefsEditor.putBoolean("is_default_country_code", true);

			} else {
				prefsEditor.putString("organisation_payment_gateway", organisationResponse.optString("paymentGateway", ""));
				prefsEditor.putString("organisation_currency_code", organisationResponse.optString("currency", ""));
				prefsEditor.putString("organisation_country_code", organisationResponse.optString("currencyCode", "INR"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		prefsEditor.putString("country_code", selectedCountryCode);
		prefsEditor.commit();
	}


	/**
	 * Parses the organisation JSON, replaces the in-memory cache, and stores the raw text with
	 * derived flags and identity fields. A missing "response", type, _id, name or alias throws
	 * JSONException to the caller. is_referral_marketing needs both learnerWallet and
	 * referralMarketing. The return value is true only when multi-currency is fully enabled and no
	 * country has been chosen yet.
	 */
	public boolean saveOrganisationJson(String organisationJson, int appVersion) throws JSONException {

		boolean canChooseCountry = false;
		JSONObject organisationObj = new JSONObject(organisationJson);

		organisationResponse = organisationObj.getJSONObject("response");

		prefsEditor.putString("organisation_json", organisationJson);
		prefsEditor.putInt("app_version", appVersion);
		prefsEditor.putBoolean("is_publisher_store", organisationResponse.getString("type").equals("publisher-store"));
		prefsEditor.putBoolean("is_news_update", organisationResponse.optBoolean("newsUpdate", false));
		prefsEditor.putBoolean("is_referral_marketing", organisationResponse.optBoolean("learnerWallet", false)
				&& organisationResponse.optBoolean("referralMarketing", false));
		prefsEditor.putBoolean("is_wallet", organisationResponse.optBoolean("learnerWallet", false));
		prefsEditor.putString("organisation_id", organisationResponse.getString("_id"));
		prefsEditor.putString("organisation_name", organisationResponse.getString("name"));
		prefsEditor.putString("organisation_type", organisationResponse.getString("type"));
		prefsEditor.putString("organisation_alias", organisationResponse.getString("alias"));

		// Multi-currency needs all three: multipleCurrencySupportEnabled, multiCurrencySupport,
		// and a multiCurrencyValues object. If a stored country is listed, its values are applied.
		// If the stored country is not listed, the previously saved gateway and currency values
		// stay as they were.
		if (organisationResponse.optBoolean("multipleCurrencySupportEnabled", false)
				&& organisationResponse.optBoolean("multiCurrencySupport", false)
				&& organisationResponse.has("multiCurrencyValues")) {
			prefsEditor.putBoolean("is_multi_currency_support", true);
			String currencyCode = getCountryCode();
			if (currencyCode != null) {
				try {
					JSONObject multiCurrencyValues = organisationResponse.getJSONObject("multiCurrencyValues");
					if (multiCurrencyValues.has(currencyCode)) {
						prefsEditor.putString("organisation_payment_gateway", multiCurrencyValues.getJSONObject(currencyCode).optString("paymentGateway", ""));
						prefsEditor.putString("organisation_currency_code", multiCurrencyValues.getJSONObject(currencyCode).optString("currency", ""));
						prefsEditor.putString("organisation_country_code", multiCurrencyValues.getJSONObject(currencyCode).optString("currencyCode", "INR"));
						prefsEditor.putBoolean("is_default_country_code", true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				canChooseCountry = true;
			}
		} else {
			// Single-currency organisations take the top-level values. is_default_country_code is
			// not written here, but isDefaultCountryCodeSelected also requires
			// is_multi_currency_support, so it reads false.
			prefsEditor.putBoolean("is_multi_currency_support", false);

			prefsEditor.putString("organisation_payment_gateway", organisationResponse.optString("paymentGateway", ""));
			prefsEditor.putString("organisation_currency_code", organisationResponse.optString("currency", ""));
			prefsEditor.putString("organisation_country_code", organisationResponse.optString("currencyCode", "INR"));
		}
		prefsEditor.commit();
		return canChooseCountry;
	}

	public void setEmailSecondary(String email) {
		prefsEditor.putString("email_2", email);
		prefsEditor.commit();
	}

	public String getEmailSecondary() {

		return prefs.getString("email_2", "");
	}

	public void setPassword(String value) {
		prefsEditor.putString("password", value);
		prefsEditor.commit();
	}

	public void incrementNotificationCount() {
		// A missing count starts from 0, so the first call stores 1.
		int count = prefs.getInt("notification_count", 0) + 1;
		prefsEditor.putInt("notification_count", count);
		prefsEditor.commit();
	}

	public void resetNotificationCount() {
		prefsEditor.putInt("notification_count", 0);
		prefsEditor.commit();
	}

	public void resetFirstLoggedIn() {
		prefsEditor.putBoolean("Is_first_logged_in", false);
		prefsEditor.commit();
	}

	public void setFirstLoggedIn() {
		prefsEditor.putBoolean("Is_first_logged_in", true);
		prefsEditor.commit();
	}


	public boolean isFirstLoggedIn() {
		return prefs.getBoolean("Is_first_logged_in", false);
	}


	public boolean isLoggedIn() {
		return prefs.getBoolean("Is_logged_in", false);
	}

	public String getInstitutePubId() {
		return prefs.getString("institute_login_pub_id", "");
	}

	/**
	 * Each missing key maps to "", including keys the logout methods removed with null puts.
	 */
	public HashMap<String, String> getLoginCredentials() {
		HashMap<String, String> user = new HashMap<String, String>();

		user.put("password", prefs.getString("password", ""));
		user.put("email", prefs.getString("email", ""));
		user.put("session_auth_tocken", prefs.getString("session_auth_tocken", ""));
		user.put("phone", prefs.getString("phone", ""));
		user.put("user_id", prefs.getString("user_id", ""));
		user.put("organisation_id", prefs.getString("organisation_id", ""));

		return user;
	}


	public void setNewDownloadPath() {
		prefsEditor.putBoolean("new_download_path", true);
		prefsEditor.commit();
	}

	public boolean isNewDownloadPathSet() {
		return prefs.getBoolean("new_download_path", false);
	}

	public void setPendingDownload(boolean flag) {
		prefsEditor.putBoolean("is_pending_download", flag);
		prefsEditor.commit();
	}

	public boolean isPendingDownload() {
		return prefs.getBoolean("is_pending_download", false);
	}

	public void setPendingDownloadId(String pendingDownloadId) {
		prefsEditor.putString("pending_download_id", pendingDownloadId);
		prefsEditor.commit();
	}

	public String getPendingDownloadId() {
		return prefs.getString("pending_download_id", "");
	}

	public int getNotificationCount() {

		// A signed-out user sees 0 even if a count was stored before logout; neither logout method
		// resets the stored count.
		if (!isLoggedIn()) return 0;

		return prefs.getInt("notification_count", 0);
	}

	public void setArchivedCourseFlag() {
		prefsEditor.putBoolean("archived_course_flag", true);
		prefsEditor.commit();
	}

	public boolean isArchivedCourseFlag() {

		return prefs.getBoolean("archived_course_flag", false);
	}

	public int getAppVersion() {
		// 1 when never saved; saveOrganisationJson stores the real value.
		return prefs.getInt("app_version", 1);
	}

	/**
	 * Looks up androidOptions.<param1>.<param2>. returnValue is used when either level is missing
	 * or no organisation is stored.
	 */
	public String getAndroidOption(String param1, String param2, String returnValue) {
		try {

			if (organisationResponse == null) {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			}

			if (organisationResponse.has("androidOptions")
					&& organisationResponse.getJSONObject("androidOptions").has(param1))
				return organisationResponse.getJSONObject("androidOptions").getJSONObject(param1).optString(param2, returnValue);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	public boolean getAndroidOptionBoolean(String param, boolean returnValue) {
		try {

			if (organisationResponse == null) {
				JSONObject responseObj = new JSONObject(getOrganisationJson());
				organisationResponse = responseObj.getJSONObject("response");
			}

			// Reads a flat boolean directly under androidOptions, unlike the nested lookup above.
			if (organisationResponse.has("androidOptions"))
				return organisationResponse.getJSONObject("androidOptions").optBoolean(param, returnValue);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	public boolean isWallet() {
		return prefs.getBoolean("is_wallet", false);
	}

	public boolean isNewsUpdate() {
		return prefs.getBoolean("is_news_update", false);
	}

	public boolean isPublisherStore() {
		return prefs.getBoolean("is_publisher_store", false);
	}

	/**
	 * The whole stored value is replaced by the argument, while getLastReadLocationOnline parses
	 * it as a JSON object keyed by book id. The argument must therefore be that object's text;
	 * anything else makes the getter throw JSONException.
	 */
	public void setLastReadOnline(String bookId) {
		prefsEditor.putString("last_read_location_online", bookId);
		prefsEditor.commit();
	}

	public String getLastReadLocationOnline(String bookId) throws JSONException {
		String lastReadLocationOnline = prefs.getString("last_read_location_online", "");
		if (lastReadLocationOnline.length() > 0) {
			JSONObject lastReadLocationOnlineObj = new JSONObject(lastReadLocationOnline);
			return lastReadLocationOnlineObj.optString(bookId, "");
		}
		return "";
	}

	/**
	 * Merges one book's location into the offline map: {"b1":"x"} plus ("b2","y") gives
	 * {"b1":"x","b2":"y"}. An existing entry for the same book is overwritten.
	 */
	public void saveLastReadOffline(String bookId, String location) throws JSONException {
		String lastReadLocationOffline = prefs.getString("last_read_location_offline", "");
		JSONObject lastReadLocationOnlineObj;
		if (lastReadLocationOffline.length() > 0) {
			lastReadLocationOnlineObj = new JSONObject(lastReadLocationOffline);
		} else {
			lastReadLocationOnlineObj = new JSONObject();
		}
		lastReadLocationOnlineObj.put(bookId, location);
		prefsEditor.putString("last_read_location_offline", lastReadLocationOnlineObj.toString());
		prefsEditor.commit();
	}

	public String getLastReadLocationOffline(String bookId) throws JSONException {
		String lastReadLocationOffline = prefs.getString("last_read_location_offline", "");
		if (lastReadLocationOffline.length() > 0) {
			JSONObject lastReadLocationOfflineObj = new JSONObject(lastReadLocationOffline);
			return lastReadLocationOfflineObj.optString(bookId, "");
		}
		return "";
	}

	public boolean isUserGuideShownOnCourse() {
		return prefs.getBoolean("is_user_guide_shown_on_course", false);
	}

	public void setUserGuideShownOnCourse(boolean flag) {
		prefsEditor.putBoolean("is_user_guide_shown_on_course", flag);
		prefsEditor.commit();
	}

	public boolean isUserGuideShownOnReader() {

		return prefs.getBoolean("is_user_guide_shown_on_reader", false);
	}

	public void setUserGuideShownOnReader(boolean flag) {
		prefsEditor.putBoolean("is_user_guide_shown_on_reader", flag);
		prefsEditor.commit();
	}

	public void setUserGuideShownOnStore(boolean flag) {
		prefsEditor.putBoolean("is_user_guide_shown_on_store", flag);
		prefsEditor.commit();
	}

	public boolean isReferralMarketing() {

		return prefs.getBoolean("is_referral_marketing", false);
	}

	public void setReferCode(String referCode) {
		prefsEditor.putString("refer_code", referCode);
		prefsEditor.commit();
	}

	public String getReferCode() {

		return prefs.getString("refer_code", "");
	}

	public void setDefaultDownloadQuality(String quality) {
		prefsEditor.putString("default_download_quality", quality);
		prefsEditor.commit();
	}

	public String getDefaultDownloadQuality() {
		return prefs.getString("default_download_quality", "");
	}

	public boolean isDeviceIntegrityFlag() {

		return prefs.getBoolean("device_intigrity_flag", false);
	}

	public void setDeviceIntegrityFlag() {
		prefsEditor.putBoolean("device_intigrity_flag", true);
		prefsEditor.commit();
	}

	/**
	 * Null or empty paths are ignored. If the current main path starts with "content" and no SD
	 * path is stored, that old value is first copied to sd_card_course_path. The new path then
	 * goes to the SD key when storage is "sdcard" (any case), and to the main key otherwise, in
	 * the same commit. For example, a content main path and a new internal path P leave the SD key
	 * holding the old content path and the main key holding P.
	 */
	public void setDownloadedBooksBasePath(String path, String storage) {

		if (path == null || path.isEmpty()) return;

		String oldPath = prefs.getString("downloaded_books_base_path", "");

		if (!oldPath.isEmpty() && oldPath.startsWith("content")) {
			String sdCardBasePath = prefs.getString("sd_card_course_path", "");
			if (sdCardBasePath.isEmpty()) {
				prefsEditor.putString("sd_card_course_path", oldPath);
			}
		}

		if (storage.equalsIgnoreCase("sdcard")) {
			prefsEditor.putString("sd_card_course_path", path);
		} else {
			prefsEditor.putString("downloaded_books_base_path", path);
		}
		prefsEditor.commit();
	}

	/**
	 * For "sdcard" the SD path is tried first, and the main path is used when it is empty. Any
	 * other storage value, including the "" that deleteBookPackage passes, reads the main path.
	 * The result is "" when nothing is stored.
	 */
	public String getDownloadBasePath(String storage) {
		String downloadBasePath = null;

		if (storage.equalsIgnoreCase("sdcard")) {
			downloadBasePath = prefs.getString("sd_card_course_path", "");
		}

		if (downloadBasePath == null || downloadBasePath.isEmpty()) {
			downloadBasePath = prefs.getString("downloaded_books_base_path", "");
		}

		return downloadBasePath;
	}

	public void setLiveClassDownloadJson(String json) {

		prefsEditor.putString("live_class_download_json", json);
		prefsEditor.commit();
	}

	public String getLiveClassDownloadJson() {

		return prefs.getString("live_class_download_json", "");
	}


	/**
	 * Stores the current epoch milliseconds as text, but only when that is later than the stored
	 * value, so a clock set back never moves it backwards. A stored value that is not a number
	 * makes Long.parseLong throw NumberFormatException.
	 */
	public void updateLastSyncedDate() {
		String lastSyncedDate = prefs.getString("last_synced_date", "");

		long validDate = System.currentTimeMillis();
		if (lastSyncedDate.isEmpty()) {
			prefsEditor.putString("last_synced_date", validDate + "");
		} else {
			if (validDate > Long.parseLong(lastSyncedDate)) {
				prefsEditor.putString("last_synced_date", validDate + "");
			} else {
				return;
			}
		}
		prefsEditor.commit();
	}

	public String getLastSyncedDate() {

		return prefs.getString("last_synced_date", "");
	}

	/**
	 * Same forward-only rule as updateLastSyncedDate. Returns false when the current time is not
	 * later than the stored one, and true after writing.
	 */
	public boolean updateLastOpenedDate() {
		String lastOpenedDate = prefs.getString("last_opened_date", "");

		long validDate = System.currentTimeMillis();
		if (lastOpenedDate.isEmpty()) {
			prefsEditor.putString("last_opened_date", validDate + "");
		} else {
			if (validDate > Long.parseLong(lastOpenedDate)) {
				prefsEditor.putString("last_opened_date", validDate + "");
			} else {
				return false;
			}
		}
		prefsEditor.commit();
		return true;
	}

	public void clearCourseValidity() {

		prefsEditor.putString("course_validity_json", "");
		prefsEditor.commit();
	}

	/**
	 * Rewrites the map even when the course was absent; with nothing stored it does nothing.
	 */
	public void removeCourseValidity(String courseId) {
		String courseValidityMap = prefs.getString("course_validity_json", "");
		try {
			if (courseValidityMap.length() > 0) {
				JSONObject ob = new JSONObject(courseValidityMap);
				if (ob.has(courseId)) {
					ob.remove(courseId);
				}
				prefsEditor.putString("course_validity_json", ob.toString());
				prefsEditor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getReaderSettings() {
		return prefs.getString("reader_settings", "");
	}

	public void setReaderSettings(String settings) {
		prefsEditor.putString("reader_settings", settings);
		prefsEditor.commit();
	}

	//********************ANALYTICS METHOD*************************************************************************************************************
	public String getReadAnalyticsJson() {

		return prefs.getString("read_analytics_json_array", "");
	}

	public void clearReadAnalytics() {

		prefsEditor.putString("read_analytics_json_array", "");
		prefsEditor.commit();
	}

	/**
	 * Appends a new record on every call, even for a book that already has one. A time of "0"
	 * marks the record as still open, and updateReadAnalytics closes the first open record for the
	 * id.
	 */
	public void addReadAnalytics(String id, String name) {

		try {

			JSONObject readAnalyticsObj = new JSONObject();
			readAnalyticsObj.put("date", System.currentTimeMillis());
			readAnalyticsObj.put("existId", id);
			readAnalyticsObj.put("bookTitle", name);
			readAnalyticsObj.put("time", "0");

			String readAnalyticsArray = prefs.getString("read_analytics_json_array", "");
			JSONArray newSet;
			if (readAnalyticsArray.length() > 0) {
				newSet = new JSONArray(readAnalyticsArray);
			} else {
				newSet = new JSONArray();
			}

			newSet.put(readAnalyticsObj);
			prefsEditor.putString("read_analytics_json_array", newSet.toString());
			prefsEditor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Finds the first record for id whose time is still "0" and sets time to whole seconds since
	 * its date. A date of 1,000,000 ms and a current time of 1,045,500 ms give 45. Under one
	 * second it returns without saving, so the record stays open. If no open record exists, the
	 * array is saved back unchanged.
	 */
	public void updateReadAnalytics(String id, String bookTitle) {
		try {
			String readAnalyticsArray = prefs.getString("read_analytics_json_array", "");
			if (readAnalyticsArray.length() > 0) {
				JSONArray newSet = new JSONArray(readAnalyticsArray);
				for (int i = 0; i < newSet.length(); i++) {
					JSONObject tmp = newSet.getJSONObject(i);
					if (tmp.getString("existId").equals(id) && tmp.getString("time").equals("0")) {
						long diff = System.currentTimeMillis() - Long.parseLong(tmp.getString("date"));
						long timeSpent = diff / 1000;
						if (timeSpent <= 0) return;
						tmp.put("time", "" + timeSpent);
						tmp.put("bookTitle", bookTitle);
						newSet.put(i, tmp);
						break;
					}
				}
				prefsEditor.putString("read_analytics_json_array", newSet.toString());
				prefsEditor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//********************COURSE REPORT ANALYTICS***************************************************************************************************
	public void saveCourseReport(String id, JSONObject courseReport) {
		// Stores wrapper objects of the form {course_id, report, IS_REPORT_UPDATED} in one array.
		// The first wrapper with the same course_id is replaced whole; otherwise the new one is
		// appended. Every stored wrapper needs course_id, or getString throws and nothing is
		// saved.
		try {
			String courseReportArray = prefs.getString("course_report_json_array", "");
			JSONArray newSet;
			if (courseReportArray.length() > 0) {
				newSet = new JSONArray(courseReportArray);
				boolean exist = false;
				for (int i = 0; i < newSet.length(); i++) {
					String courseId = newSet.getJSONObject(i).getString("course_id");
					if (courseId.equals(id)) {
						newSet.put(i, courseReport);
						exist = true;
						break;
					}
				}
				if (!exist) {
					newSet.put(courseReport);
				}
			} else {
				newSet = new JSONArray();
				newSet.put(courseReport);
			}
			prefsEditor.putString("course_report_json_array", newSet.toString());
			prefsEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the inner "report" of the first wrapper whose course_id matches. It returns null
	 * when nothing is stored, nothing matches or parsing fails. The result is freshly parsed, so
	 * changes to it persist only when written back through saveCourseReport.
	 */
	public JSONObject getCourseReport(String courseId) {
		String courseReportArray = prefs.getString("course_report_json_array", "");
		if (courseReportArray.isEmpty()) {
			return null;
		}
		try {
			JSONArray courseReportArrayObj = new JSONArray(courseReportArray);
			if (courseReportArrayObj.length() > 0) {
				for (int index = 0; index < courseReportArrayObj.length(); index++) {
					if (courseReportArrayObj.getJSONObject(index).getString("course_id").equals(courseId)) {
						return courseReportArrayObj.getJSONObject(index).getJSONObject("report");
					}
				}
				//If not found.
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Handles both shapes of courseItems, an array of items carrying "id" or an object keyed by
	 * item id, and sums totalTime with androidTime: 120 and 30 give 150. A report without
	 * courseItems, or an id missing from the keyed object, throws inside and yields 0.
	 */
	public int getCourseItemTotalTime(String courseId, String itemId) {
		try {
			JSONObject report = getCourseReport(courseId);
			if (report == null) return 0;

			if (report.get("courseItems") instanceof JSONArray) {
				JSONArray courseItemArray = report.getJSONArray("courseItems");
				for (int i = 0; i < courseItemArray.length(); i++) {
					JSONObject courseItem = courseItemArray.getJSONObject(i);
					if (courseItem.getString("id").equals(itemId)) {
						return courseItem.optInt("totalTime", 0) + courseItem.optInt("androidTime", 0);
					}
				}
			} else {
				JSONObject courseItem = report.getJSONObject("courseItems").getJSONObject(itemId);
				return courseItem.optInt("totalTime", 0) + courseItem.optInt("androidTime", 0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void markCourseCompleted(String courseId, String itemId) {
		// Completion with zero added time and the report flag set to false.
		markCourseItemCompleted(courseId, itemId, 0, false);
	}

	/**
	 * The item shape every update method creates: androidTime holds time added on this device, and
	 * seekTime holds the value passed in.
	 */
	private JSONObject buildCourseItem(String id, int time, boolean completed, long seekTime) throws JSONException {
		JSONObject item = new JSONObject();

		item.put("id", id);
		item.put("androidTime", time);
		item.put("completed", completed);
		item.put("seekTime", seekTime);

		return item;
	}

	/**
	 * Does nothing when the course has no report. A report without courseItems gets a keyed object
	 * holding just this item. In the array shape, it marks or appends the item and recomputes
	 * progress as completed items times 100 divided by item count, using integer division. Four
	 * items with one completed plus one new item gives 2*100/5 = 40. The keyed shape leaves
	 * progress unchanged. time is used only when the item is created.
	 */
	public void markCourseItemCompleted(String courseId, String itemId, int time, boolean isReportUpdated) {
		try {
			JSONObject courseReport = getCourseReport(courseId);
			JSONArray courseItemArray;
			if (courseReport == null) return;
			if (!courseReport.has("courseItems")) {
				JSONObject courseItem = new JSONObject();
				courseItem.put(itemId, buildCourseItem(itemId, time, true, 0));
				courseReport.put("courseItems", courseItem);
			} else {

				if (courseReport.get("courseItems") instanceof JSONArray) {
					courseItemArray = courseReport.getJSONArray("courseItems");
					boolean isAlreadyItem = false;
					int completed_count = 0;
					for (int i = 0; i < courseItemArray.length(); i++) {
						if (courseItemArray.getJSONObject(i).getString("id").equals(itemId)) {
							courseItemArray.getJSONObject(i).put("completed", true);
							isAlreadyItem = true;
						}
						// Every array item must carry a boolean "completed", or getBoolean throws
						// and nothing is saved.
						if (courseItemArray.getJSONObject(i).getBoolean("completed")) {
							completed_count++;
						}
					}
					if (!isAlreadyItem) {
						courseItemArray.put(buildCourseItem(itemId, time, true, 0));
						completed_count++;
					}
					courseReport.put("courseItems", courseItemArray);

					courseReport.put("progress", completed_count * 100 / courseItemArray.length());
				} else {
					JSONObject courseItems = courseReport.getJSONObject("courseItems");
					if (courseItems.has(itemId)) {
						courseItems.getJSONObject(itemId).put("completed", true);
					} else {
						courseItems.put(itemId, buildCourseItem(itemId, time, true, 0));
					}
				}
			}

			// The wrapper is rebuilt with the given isReportUpdated, replacing whatever flag the
			// stored wrapper had.
			JSONObject reportToAdd = new JSONObject();
			reportToAdd.put("course_id", courseId);
			reportToAdd.put("report", courseReport);
			reportToAdd.put("IS_REPORT_UPDATED", isReportUpdated);

			saveCourseReport(courseId, reportToAdd);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes timeRemaining into the report. The new wrapper has no IS_REPORT_UPDATED key, so a
	 * flag held by the stored wrapper is dropped.
	 */
	private void updateCourseTimeRemaining(String courseId, int time) {
		try {
			JSONObject courseReport = getCourseReport(courseId);

			if (courseReport == null) return;

			courseReport.put("timeRemaining", time);

			JSONObject reportToAdd = new JSONObject();
			reportToAdd.put("course_id", courseId);
			reportToAdd.put("report", courseReport);

			saveCourseReport(courseId, reportToAdd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds time to the item's androidTime, creating the item when absent; 30 plus 15 gives 45. The
	 * item's completed state is not changed. The int cast applies only when a new item is built,
	 * while existing totals are summed as long. The wrapper is always saved with IS_REPORT_UPDATED
	 * true.
	 */
	public void updateCourseItemTime(String courseId, String itemId, long time) {
		try {
			JSONObject courseReport = getCourseReport(courseId);
			JSONArray courseItemArray;
			if (courseReport == null) return;
			if (!courseReport.has("courseItems")) {
				JSONObject courseItem = new JSONObject();
				courseItem.put(itemId, buildCourseItem(itemId, (int) time, false, 0));
				courseReport.put("courseItems", courseItem);
			} else {
				if (courseReport.get("courseItems") instanceof JSONArray) {
					courseItemArray = courseReport.getJSONArray("courseItems");
					boolean isAlreadyItem = false;
					for (int i = 0; i < courseItemArray.length(); i++) {
						if (courseItemArray.getJSONObject(i).getString("id").equals(itemId)) {
							if (courseItemArray.getJSONObject(i).has("androidTime")) {
								courseItemArray.getJSONObject(i).put("androidTime", (courseItemArray.getJSONObject(i).getLong("androidTime") + time));
							} else {
								courseItemArray.getJSONObject(i).put("androidTime", time);
							}
							isAlreadyItem = true;
							break;
						}
					}
					if (!isAlreadyItem) {
						courseItemArray.put(buildCourseItem(itemId, (int) time, false, 0));
					}
				} else {
					JSONObject courseItems = courseReport.getJSONObject("courseItems");

					if (courseItems.has(itemId)) {
						JSONObject item = courseItems.getJSONObject(itemId);
						if (item.has("androidTime")) {
							item.put("androidTime", item.getLong("androidTime") + time);
						} else {
							item.put("androidTime", time);
						}

					} else {
						courseItems.put(itemId, buildCourseItem(itemId, (int) time, false, 0));
					}
				}
			}

			JSONObject reportToAdd = new JSONObject();
			reportToAdd.put("course_id", courseId);
			reportToAdd.put("report", courseReport);
			reportToAdd.put("IS_REPORT_UPDATED", true);

			saveCourseReport(courseId, reportToAdd);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like updateCourseItemTime, but it adds androidTime and overwrites seekTime with time. Every
	 * path that reaches the save sets isReportUpdated to true, so the saved flag is true whenever
	 * the course has a report.
	 */
	public void updateCourseItemSeekTime(String courseId, String itemId, long time, int androidTime) {
		try {
			JSONObject courseReport = getCourseReport(courseId);

			if (courseReport == null) return;

			boolean isReportUpdated = false;
			JSONArray courseItemArray;

			if (!courseReport.has("courseItems")) {
				JSONObject courseItems = new JSONObject();
				courseItems.put(itemId, buildCourseItem(itemId, androidTime, false, time));

				courseReport.put("courseItems", courseItems);
				isReportUpdated = true;
			} else {
				if (courseReport.get("courseItems") instanceof JSONArray) {
					courseItemArray = courseReport.getJSONArray("courseItems");
					boolean isItemAdded = false;
					for (int i = 0; i < courseItemArray.length(); i++) {
						if (courseItemArray.getJSONObject(i).getString("id").equals(itemId)) {
							if (courseItemArray.getJSONObject(i).has("androidTime")) {
								courseItemArray.getJSONObject(i).put("androidTime", (courseItemArray.getJSONObject(i).getLong("androidTime") + androidTime));
							} else {
								courseItemArray.getJSONObject(i).put("androidTime", androidTime);
							}
							courseItemArray.getJSONObject(i).put("seekTime", time);
							isItemAdded = true;
							isReportUpdated = true;
							break;
						}
					}
					if (!isItemAdded) {
						courseItemArray.put(buildCourseItem(itemId, androidTime, false, time));
						isReportUpdated = true;
					}

					courseReport.put("courseItems", courseItemArray);
				} else {
					JSONObject courseItems = courseReport.getJSONObject("courseItems");

					if (courseItems.has(itemId)) {
						JSONObject courseItem = courseItems.getJSONObject(itemId);

						if (courseItem.has("androidTime")) {
							courseItem.put("androidTime", courseItem.getLong("androidTime") + androidTime);
						} else {
							courseItem.put("androidTime", androidTime);
						}
						courseItem.put("seekTime", time);
						courseReport.put("courseItems", courseItems);
					} else {
						courseItems.put(itemId, buildCourseItem(itemId, androidTime, false, time));
					}
					isReportUpdated = true;
				}
			}

			JSONObject reportToAdd = new JSONObject();
			reportToAdd.put("course_id", courseId);
			reportToAdd.put("report", courseReport);
			reportToAdd.put("IS_REPORT_UPDATED", isReportUpdated);

			saveCourseReport(courseId, reportToAdd);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps a comma-joined list of item ids per course: "a1" then "b2" gives "a1,b2". The presence
	 * check is a substring test on the whole joined text for that course.
	 */
	public void setArchivedCourseValue(String courseId, String itemId) throws JSONException {
		String archivedCourseJson = prefs.getString("archived_courses_id_list", "");
		JSONObject ob;

		if (archivedCourseJson != null && !archivedCourseJson.isEmpty()) {
			ob = new JSONObject(archivedCourseJson);

			String existValue = ob.optString(courseId, "");

			if (existValue.contains(itemId)) return;

			ob.put(courseId, !existValue.isEmpty() ? existValue + "," + itemId : itemId);

			prefsEditor.putString("archived_courses_id_list", ob.toString());

			prefsEditor.commit();
		} else {
			ob = new JSONObject();
			ob.put(courseId, itemId);
			prefsEditor.putString("archived_courses_id_list", ob.toString());
			prefsEditor.commit();
		}
	}

	/**
	 * Removes one id, taking the preceding comma with it when there is one. From "a1,b2", removing
	 * "b2" leaves "a1". Removing "a1" leaves ",b2", whose leading comma is then cut to give "b2".
	 * A course with no entry throws inside getString, and nothing changes.
	 */
	public void removeArchivedCourse(String courseId, String itemId) {
		String archivedCourseJson = prefs.getString("archived_courses_id_list", "");

		if (archivedCourseJson.isEmpty()) return;

		try {
			JSONObject ob = new JSONObject(archivedCourseJson);
			String tmp = ob.getString(courseId);
			tmp = tmp.replace(tmp.contains("," + itemId) ? "," + itemId : itemId, "");
			if (tmp.length() > 0 && tmp.charAt(0) == ',') {
				tmp = tmp.substring(1);
			}
			ob.put(courseId, tmp);
			prefsEditor.putString("archived_courses_id_list", ob.toString());
			prefsEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * A stored value that does not start with "{" is erased and "" returned. Otherwise it returns
	 * the course's list, or "" when the course has none.
	 */
	public String getArchivedCourseValue(String courseId) {
		String archivedCoursesJson = prefs.getString("archived_courses_id_list", "");

		if (archivedCoursesJson.isEmpty()) return "";

		JSONObject ob;
		String returnValue = "";
		if (archivedCoursesJson.startsWith("{")) {
			try {
				ob = new JSONObject(archivedCoursesJson);
				returnValue = ob.optString(courseId, "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			prefsEditor.putString("archived_courses_id_list", "");
			prefsEditor.commit();
		}
		return returnValue;
	}

	/**
	 * Keeps at most one record per course per day. The key is the course id, a hyphen and the date
	 * formatted dd-MM-yyyy, and a second call on the same day returns early. A stored value
	 * starting with "[" is not parsed; a new object takes its place and is saved over it.
	 */
	public void addCourseAnalytics(String id, String name, boolean isOffline) {
		String dateStr = AppUtils.formatValidityDate(System.currentTimeMillis(), "dd-MM-yyyy");
		String existId = id + "-" + dateStr;
		JSONObject ob;

		try {
			String courseAnalyticsArray = prefs.getString("course_analytics_json_array", "");
			if (courseAnalyticsArray.isEmpty() || !courseAnalyticsArray.startsWith("[")) {
				if (courseAnalyticsArray.isEmpty()) {
					ob = new JSONObject();
				} else {
					ob = new JSONObject(courseAnalyticsArray);
				}

				if (ob.has(existId)) return;
			} else {
				ob = new JSONObject();
			}

			JSONObject courseAnalyticsObj = new JSONObject();
			courseAnalyticsObj.put("date", System.currentTimeMillis());
			courseAnalyticsObj.put("courseId", id);
			courseAnalyticsObj.put("courseTitle", name);
			courseAnalyticsObj.put("time", 0);
			courseAnalyticsObj.put("isOffline", isOffline);

			ob.put(existId, courseAnalyticsObj);
			prefsEditor.putString("course_analytics_json_array", ob.toString());
			prefsEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCourseAnalyticsJson() {

		return prefs.getString("course_analytics_json_array", "");
	}

	public void clearCourseAnalytics() {

		prefsEditor.putString("course_analytics_json_array", "");
		prefsEditor.commit();
	}


	/**
	 * Adds time to today's record for the course and stamps it with the course's stored validity
	 * as text. Nothing changes if there is no record for today, or nothing is stored at all, since
	 * parsing "" throws. Records from earlier days are never touched, so a new day needs
	 * addCourseAnalytics before time can accumulate.
	 */
	public void updateCourseAnalytics(String id, long time) {
		String dateStr = AppUtils.formatValidityDate(System.currentTimeMillis(), "dd-MM-yyyy");
		String existId = id + "-" + dateStr;
		try {
			String courseAnalyticsArrayStr = prefs.getString("course_analytics_json_array", "");
			JSONObject analytics = new JSONObject(courseAnalyticsArrayStr);
			if (analytics.has(existId)) {
				JSONObject tmp = analytics.getJSONObject(existId);
				if (tmp.getString("courseId").equals(id)) {
					Integer timeRemaining = getCourseValidity(id);

					if (timeRemaining != null) {
						tmp.put("timeRemaining", "" + timeRemaining);
					}

					tmp.put("time", tmp.getLong("time") + time);
					analytics.put(existId, tmp);

					prefsEditor.putString("course_analytics_json_array", analytics.toString());

					prefsEditor.commit();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A course's stored validity only goes down unless forceUpdate is set. With 10 stored, 12 is
	 * ignored and false returned, while 8 is stored and true returned. A first value for a course
	 * is always stored. The map is rewritten in every case. On a change, updateCourseTimeRemaining
	 * copies the value into the course report if one exists.
	 */
	public boolean saveCourseValidity(String courseId, int validity, boolean forceUpdate) {
		try {
			String courseValidityMap = prefs.getString("course_validity_json", "");
			JSONObject ob;

			boolean updateView = false;

			if (courseValidityMap.length() > 0) {
				ob = new JSONObject(courseValidityMap);
				if (ob.has(courseId)) {
					int oldTime = ob.getInt(courseId);
					if(forceUpdate || validity <= oldTime) {
						ob.put(courseId, validity);
						updateView = true;
					}
				} else {
					ob.put(courseId, validity);
					updateView = true;
				}

			} else {
				ob = new JSONObject();
				ob.put(courseId, validity);
				updateView = true;
			}

			prefsEditor.putString("course_validity_json", ob.toString());
			prefsEditor.commit();

			if (updateView) {
				updateCourseTimeRemaining(courseId, validity);
			}

			return updateView;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	 // Get Course Validity Json.
	public Integer getCourseValidity(String courseId) {

		 // null, not 0, for an unknown course or when nothing is stored; updateCourseAnalytics
		 // relies on that to skip timeRemaining.
		 String courseValidityMap = prefs.getString("course_validity_json", "");

		 try {
			if (courseValidityMap.length() > 0) {
				JSONObject ob = new JSONObject(courseValidityMap);

				if (ob.has(courseId)) {
					return ob.optInt(courseId);
				}
			}
		} catch (JSONException e) {
			 e.printStackTrace();
		}

		 return null;
	 }

	/**
	 * Expects params in the order user id, push token, session token, organisation id, as both
	 * logout methods pass them. The logout request is sent first, then the same map is posted to
	 * "fcm/token". An IOException or IllegalStateException on the first request skips the second.
	 */
	private class LogoutTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			String basePath = "/users/" + params[0] + "/logout";
			Map<String, String> postDataParams = new HashMap<>();
			// The session was cleared before this task runs, so its own values are sent (postForm adds none).
			postDataParams.put("userId", params[0]);
			postDataParams.put("authToken", params[2]);
			postDataParams.put("orgId", params[3]);
			try {
				ApiClient.postForm(basePath, postDataParams);

				// The map is reused, so the second request also carries userId, authToken and
				// orgId alongside the push token and platform.
				postDataParams.put("token", params[1]);
				postDataParams.put("platform", "ANDROID");

				basePath = "fcm/token";
				ApiClient.postForm(basePath, postDataParams);

			} catch (IllegalStateException | IOException e1) {
				e1.printStackTrace();
			}

			return null;
		}
	}	

	//*************DOWNLOAD FUNCTIONALTY******************************************************************************************************************
	public String getDownloadedBooksIdList() {
		return prefs.getString("downloaded_books_id_list", "");
	}

	public String getDownloadedCoursesIdList() {
		return prefs.getString("downloaded_courses_id_list", "");
	}

	// Deletes the stored package of a book, if present.
	private boolean deleteBookPackage(String bookId) {
		// Uses the main download path and the current user id as a folder. The file
		// <base>/<user>/<bookId>.spk is deleted first; only if it is absent is the folder
		// <base>/<user>/<bookId> removed with its contents. It returns true once the package file
		// existed, whatever delete returned, and false when no base path is stored.
		String basePath = getDownloadBasePath("");
		if (basePath.length() > 0) {
			String packagePath = basePath + "/" + ApplicationLevel.getInstance().getUserId() + "/" + bookId + ".spk";
			File packageFile = new File(packagePath);
			if (packageFile.exists()) {
				packageFile.delete();
				return true;
			}
			String folderPath = basePath + "/" + ApplicationLevel.getInstance().getUserId() + "/" + bookId;
			File folder = new File(folderPath);
			if (folder.exists()) {
				return org.apache.commons.io.FileUtils.deleteQuietly(folder);
			}
		}
		return false;
	}

	// Deletes a book's package or, failing that, its stored toc, css and chapters.
	private boolean removeOfflineBook(String bookId, Context context) {
		// Falls back to OfflineStore when no package or folder was found. The book's stored info
		// must hold a chapterIds array; its toc entry, css entry and each chapter entry are then
		// deleted. Info without chapterIds, or an unreadable chapter id, stops with false, and
		// entries deleted before that stay deleted.
		if (deleteBookPackage(bookId)) {
			return true;
		}
		String bookInfo = OfflineStore.readData(bookId, context);
		if (bookInfo.length() > 0) {
			JSONArray chapterIds;
			try {
				chapterIds = new JSONObject(bookInfo).getJSONArray("chapterIds");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			OfflineStore.deleteEntry(bookId + "_toc", context);
			OfflineStore.deleteEntry(bookId + "_css", context);
			for (int i = 0; i < chapterIds.length(); i++) {
				String chapterId;
				try {
					chapterId = chapterIds.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
				OfflineStore.deleteEntry(chapterId, context);
			}
			return true;
		}
		return false;
	}

	// Tells the server that this device no longer holds the download and stores the updated counts.
	private void removeDownloadFromServer(String id, Context context, boolean isCourse) {
		// Runs on a background thread and posts the device id to a removal path, adding
		// studentUserId for courses. Only a 200 reply is parsed. Its downloadedCourses or
		// downloadedBooks array then replaces the stored device records in onPostExecute, on the
		// main thread. Any other outcome leaves the stored records as they were.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
				Map<String, String> postDataParams = new HashMap<>();
				postDataParams.put("deviceId", AppUtils.getDeviceId(context));
				String path;
				if (isCourse) {
					path = "/offline/courses/" + id + "/remove";
					postDataParams.put("studentUserId", ApplicationLevel.getInstance().getUserId());
				} else {
					path = "/offline/bookId/" + id + "/remove";
				}
				try {
					response = ApiClient.postRequest(path, postDataParams);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (response.getStatusCode() == 200) {
					try {
						result = (isCourse ? new JSONObject(response.getBody()).getJSONArray("downloadedCourses")
								: new JSONObject(response.getBody()).getJSONArray("downloadedBooks")).toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result.length() > 0) {
					if (isCourse) {
						setDownloadedCoursesCount(result);
					} else {
						setDownloadedBooksCount(result);
					}
				}
			}
		}.execute(new Void[]{null, null, null});
	}

	// Rebuilds the downloaded books list from the books stored on this device.
	public void syncDownloadedBooksList(Context context, String location) {
		// Reconciles three sources: book ids found on disk at location, the server's per-book
		// device lists in downloaded_books_id_count, and the pending download. The pending
		// book_id_exist is set aside, so an unfinished download is neither listed nor deleted. A
		// server book listed for this device is kept if it is on disk; otherwise the server is
		// told to remove it. Disk books left unmatched are deleted. For example, disk {b1,b2,b3}
		// with b3 pending and server entries b1 and b4 give list "b1", a removal call for b4, b2
		// deleted and b3 untouched.
		String deviceId = AppUtils.getDeviceId(context);
		ArrayList<String> storedIds = OfflineStore.listBookIds(location, context);
		String downloadCount = prefs.getString("downloaded_books_id_count", "");
		StringBuilder ids = new StringBuilder();
		if (storedIds.size() > 0) {
			String pendingDownload = getPendingDownloadId();
			if (pendingDownload.length() > 0) {
				String pendingBookId;
				try {
					pendingBookId = new JSONObject(pendingDownload).getString("book_id_exist");
				} catch (JSONException e) {
					e.printStackTrace();
					pendingBookId = "";
				}
				if (pendingBookId.length() > 0 && storedIds.contains(pendingBookId)) {
					storedIds.remove(pendingBookId);
				}
			}
		}
		boolean hasIds = false;
		if (downloadCount.length() > 0) {
			try {
				JSONArray jsonArray = new JSONArray(downloadCount);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject ob = jsonArray.getJSONObject(i);
					String bookId = ob.getString("bookId");
					JSONArray macArrays = ob.getJSONArray("deviceId");
					for (byte j = 0; j < macArrays.length(); j++) {
						// A device entry counts as this device when it equals deviceId or the
						// fixed device string in the condition.
						if (macArrays.getString(j).equals(deviceId) || macArrays.getString(j).equals("02:00:00:00:00:00")) {
							if (storedIds.contains(bookId)) {
								hasIds = true;
								ids.append(",");
								ids.append(bookId);
								storedIds.remove(bookId);
							} else {
								removeDownloadFromServer(bookId, context, false);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (storedIds.size() > 0) {
			for (String bookId : storedIds) {
				removeOfflineBook(bookId, context);
			}
		}
		if (hasIds) {
			// A comma is appended before each id, so substring(1) drops only the leading one:
			// ",b1,b5" becomes "b1,b5".
			prefsEditor.putString("downloaded_books_id_list", ids.substring(1));
		} else {
			prefsEditor.putString("downloaded_books_id_list", "");
		}
		prefsEditor.commit();
	}

	/**
	 * Skips the add when id occurs anywhere in the joined text (a substring test), otherwise
	 * appends it with a comma.
	 */
	public void addDownloadedBookId(String id) {

		String downloadedBooks = getDownloadedBooksIdList();
		if (downloadedBooks.contains(id)) return;
		String downloadedBooksId;
		if (downloadedBooks.length() > 0) {
			downloadedBooksId = downloadedBooks + "," + id;
		} else {
			downloadedBooksId = id;
		}
		prefsEditor.putString("downloaded_books_id_list", downloadedBooksId);
		prefsEditor.commit();
	}

	/**
	 * Splits on commas, trimming spaces around them, removes the first exact match and rejoins
	 * with bare commas: "b1, b2,b3" without "b2" becomes "b1,b3". An id not in the list still
	 * rewrites the list in that normalised form.
	 */
	public void removeDownloadedBookId(String id) {

		String downloadedBooks = getDownloadedBooksIdList();
		if (downloadedBooks.length() > 0 ) {
			List<String> downloadedBooksIds = new LinkedList<String>(Arrays.asList(downloadedBooks.split("\\s*,\\s*")));
			try {
				downloadedBooksIds.remove(id);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			StringBuilder ids = new StringBuilder();
			if (downloadedBooksIds.size() > 0) {
				for (int i = 0; i < downloadedBooksIds.size(); i++) {
					if (i != 0) {
						ids.append(",");
					}
					ids.append(downloadedBooksIds.get(i));
				}
			}
			prefsEditor.putString("downloaded_books_id_list", ids.toString());
			prefsEditor.commit();
		}
	}

	/**
	 * Appends on every call; unlike the book and course versions, there is no presence check.
	 */
	public void addDownloadedVideoId(String id) {

		String videosIds = getDownloadedVideosIdList();
		if (videosIds.length() > 0) {
			videosIds = videosIds + "," + id;
		} else {
			videosIds = id;
		}
		prefsEditor.putString("downloaded_video_id_list", videosIds);
		prefsEditor.commit();
	}

	public void addDownloadedCourseId(String id) {

		String downloadedCourses = getDownloadedCoursesIdList();
		if (downloadedCourses.contains(id)) return;
		String downloadedCoursesId;
		if (downloadedCourses.length() > 0) {
			downloadedCoursesId = downloadedCourses + "," + id;
		} else {
			downloadedCoursesId = id;
		}
		prefsEditor.putString("downloaded_courses_id_list", downloadedCoursesId);
		prefsEditor.commit();
	}

	/**
	 * Same split-and-rejoin as removeDownloadedBookId, but it returns first when the id does not
	 * occur anywhere in the text.
	 */
	public void removeDownloadedCourseId(String id) {

		String downloadedCourses = getDownloadedCoursesIdList();
		if (downloadedCourses.length() > 0) {
			if (!downloadedCourses.contains(id)) return;
			List<String> downloadedBooksIds = new LinkedList<String>(Arrays.asList(downloadedCourses.split("\\s*,\\s*")));
			try {
				downloadedBooksIds.remove(id);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			StringBuilder ids = new StringBuilder();
			if (downloadedBooksIds.size() > 0) {
				for (int i = 0; i < downloadedBooksIds.size(); i++) {
					if (i != 0) {
						ids.append(",");
					}
					ids.append(downloadedBooksIds.get(i));
				}
			}
			prefsEditor.putString("downloaded_courses_id_list", ids.toString());
			prefsEditor.commit();
		}
	}

	/**
	 * Finds the first entry whose bookId matches and reports whether mac is among its deviceId
	 * values. The course version below does the same with courseId.
	 */
	public boolean isBookDownloadedOnDevice(String existId, String mac) {

		boolean isFound = false;
		String countIds = prefs.getString("downloaded_books_id_count", "");
		if (countIds.length() > 0) {
			try {
				JSONArray jsonArray = new JSONArray(countIds);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject ob = jsonArray.getJSONObject(i);
					String ebook_exit_id = ob.getString("bookId");
					if (ebook_exit_id.equals(existId)) {
						JSONArray macArrays = ob.getJSONArray("deviceId");
						for (int j = 0; j < macArrays.length(); j++) {
							if (macArrays.getString(j).equals(mac)) {
								isFound = true;
								break;
							}
						}
					}
					if (isFound) break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isFound;
	}

	public boolean isCourseDownloadedOnDevice(String existId, String mac) {
		boolean isFound = false;
		String countIds = prefs.getString("downloaded_courses_id_count", "");
		if (countIds.length() > 0) {
			try {
				JSONArray jsonArray = new JSONArray(countIds);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject ob = jsonArray.getJSONObject(i);
					String courseId = ob.getString("courseId");
					if (courseId.equals(existId)) {
						JSONArray macArrays = ob.getJSONArray("deviceId");
						for (int j = 0; j < macArrays.length(); j++) {
							if (macArrays.getString(j).equals(mac)) {
								isFound = true;
								break;
							}
						}
					}
					if (isFound) break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isFound;
	}

	/**
	 * Number of device entries on the first record whose bookId matches; 0 when none matches or
	 * nothing is stored.
	 */
	public int getDownloadedBookDeviceCount(String exitId) {
		String downloadCount = prefs.getString("downloaded_books_id_count", "");
		if (downloadCount.length() > 0) {
			try {
				JSONArray jsonArray = new JSONArray(downloadCount);
				for (byte i = 0; i < jsonArray.length(); i++) {
					JSONObject ob = jsonArray.getJSONObject(i);
					String ebook_exit_id = ob.getString("bookId");
					JSONArray macArrays;
					if (ebook_exit_id.equals(exitId)) {
						macArrays = ob.getJSONArray("deviceId");
						return (byte) macArrays.length();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public int getDownloadedCourseDeviceCount(String exitId) {
		String downloadCount = prefs.getString("downloaded_courses_id_count", "");
		if (downloadCount.length() > 0) {
			try {
				JSONArray jsonArray = new JSONArray(downloadCount);
				for (byte i = 0; i < jsonArray.length(); i++) {
					JSONObject ob = jsonArray.getJSONObject(i);
					String bookExistId = ob.getString("courseId");
					JSONArray macArrays;
					if (bookExistId.equals(exitId)) {
						macArrays = ob.getJSONArray("deviceId");
						return (byte) macArrays.length();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public String getDownloadedVideosIdList() {

		return prefs.getString("downloaded_video_id_list", "");
	}

	/**
	 * Stores the array text as given. The readers above expect objects with a bookId or courseId
	 * and a deviceId array.
	 */
	public void setDownloadedBooksCount(String downloadesCountId) {
		prefsEditor.putString("downloaded_books_id_count", downloadesCountId);
		prefsEditor.commit();
	}

	public void setDownloadedCoursesCount(String downloadesCountId) {
		prefsEditor.putString("downloaded_courses_id_count", downloadesCountId);
		prefsEditor.commit();
	}


	public boolean isVideoDownloaded(String videoId) {
		String downloadedVideoIds = prefs.getString("downloaded_video_id_list", "");
		// True when the id appears anywhere in the comma-joined text.
		if (downloadedVideoIds.contains(videoId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same removal as removeArchivedCourse. From "v1,v2", removing "v2" leaves "v1", and removing
	 * "v1" leaves "v2" once the leading comma is cut. replace removes every occurrence of the
	 * matched text.
	 */
	public void removeDownloadedVideoId(String videoId) {
		String downloadedVideoIds = prefs.getString("downloaded_video_id_list", "");
		String tmp = downloadedVideoIds.replace(downloadedVideoIds.contains("," + videoId) ? "," + videoId : videoId, "");
		if (tmp.length() > 0 && tmp.charAt(0) == ',') {
			tmp = tmp.substring(1);
		}
		prefsEditor.putString("downloaded_video_id_list", tmp);
		prefsEditor.commit();
	}

	/**
	 * Looks up the current user in a map from user id to device id; "" when nothing is saved for
	 * that user.
	 */
	public String getUserDeviceId() throws JSONException {
		String userId = ApplicationLevel.getInstance().getUserId();
		String userDeviceId = prefs.getString("user_device_id", "");
		if (!userDeviceId.isEmpty()) {
			JSONObject userDeviceIdObj = new JSONObject(userDeviceId);
			if (userDeviceIdObj.has(userId)) {
				return userDeviceIdObj.getString(userId);
			}
		}
		return "";
	}

	/**
	 * The first device id saved for a user is kept, and later calls for the same user return
	 * without change. Calls without a signed-in user do nothing. Neither logout method clears this
	 * map.
	 */
	public void saveUserDeviceId(String mac) throws JSONException {

		String userId = ApplicationLevel.getInstance().getUserId();
		if (userId == null || userId.equals("")) {
			return;
		}

		String userDeviceId = prefs.getString("user_device_id", "");
		JSONObject userDeviceIdObj;
		if (userDeviceId.length() > 0) {
			userDeviceIdObj = new JSONObject(userDeviceId);
			if(userDeviceIdObj.has(userId)) return;
		} else {
			userDeviceIdObj = new JSONObject();
		}
		userDeviceIdObj.put(userId, mac);
		prefsEditor.putString("user_device_id", userDeviceIdObj.toString());
		prefsEditor.commit();
	}

	// Get is course platform.
	public boolean isCoursePlatform() {
		// Case-insensitive match on the organisation type saved by saveOrganisationJson.
		return getOrganisationType().equalsIgnoreCase("course-platform");
	}

	public boolean isCourseCatalogEnabled() {
		// The catalogue is on for course platforms or when either organisation flag is true;
		// isStoreCourseEnabled below omits the library flag.
		return isCoursePlatform() || isOrganisationOptionEnabled("storeCourses")
						|| isOrganisationOptionEnabled("library-courses");
	}

	public boolean isStoreCourseEnabled() {
		return isCoursePlatform() || isOrganisationOptionEnabled("storeCourses");
	}

	public boolean isInstructionDisabled() {
		return isOrganisationOptionEnabled("disableInstructions");
	}

	// Incremented Profile Pic Version.
	public void incrementProfilePicVersion() {
		// A missing version counts as 1, so the first call stores 2 and a stored 3 becomes 4. With
		// no stored user record, the parse fails and nothing changes.
		try {
			JSONObject userObj = new JSONObject(getUserJson());
			int profilePicVersion = userObj.optInt("profilePicVersion", 1);
			userObj.put("profilePicVersion", ++profilePicVersion);

			prefsEditor.putString("user_json", userObj.toString());
			prefsEditor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


}
