/*
 * Adds one catalogue item to the signed-in user's library on a background thread and reports the
 * result on screen. onPreExecute shows a progress dialog that cannot be cancelled. doInBackground
 * may log the user in again from stored credentials, then posts the item to an endpoint built from
 * actionType and returns "true" or "false". onPostExecute receives that string: on success a
 * dialog can open the matching library tab through openLibrary, and trackPurchase has already
 * logged a purchase with the server's order id. actionType decides every step: the parameter name,
 * the endpoint path, the progress text, the success message and the target tab.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.entities.BookEntity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToLibraryTask extends AsyncTask<Void, Void, String> {

    /**
     * A weak reference lets the activity be collected while the request runs, so get() can return
     * null by the time a later callback uses it.
     */
    private WeakReference<Context> contextRef;
    /**
     * Created in onPreExecute, then dismissed and set to null in onPostExecute.
     */
    private ProgressDialog progressDialog;
    private ApplicationLevel appLevel;
    /**
     * When true and a user is logged in, doInBackground logs in again before sending the add
     * request.
     */
    private boolean refreshAccount;
    private AppSettingsStore prefs;
    private BookEntity book;
    private String itemType = "";
    /**
     * Set from the ORDERID field of a 200 response, otherwise left empty. trackPurchase sends it
     * as the transaction id, so it must be parsed before that call.
     */
    public String orderId = "";
    /**
     * The switches handle addBook, addAssessment, addPackage, addVideo and addCourse. The value is
     * also appended to /bs/users/ to form the endpoint, and its text after the first three
     * characters labels the progress dialog.
     */
    public String actionType;

    public AddToLibraryTask(Context context, boolean refreshAccount, BookEntity book, String type) {
        this.contextRef = new WeakReference<>(context);
        this.refreshAccount = refreshAccount;
        this.appLevel = ApplicationLevel.getInstance();
        this.prefs = AppSettingsStore.getInstance(context);
        this.book = book;
        this.actionType = type;
    }

    /**
     * Builds the form for actionType, posts it, and returns "true" only for status 200. The
     * placeholder response is the one checked when postForm throws, so a network exception goes
     * through the same status test.
     */
    private String addToLibrary() {

        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        Map<String, String> params = new HashMap<>();
        String apiURI = "";

        params.put("userId",appLevel.getUserId());

        // The item id always comes from book.getBookId(); only the key changes, so addVideo sends
        // it as videoId. An actionType that matches no case sends just userId.
        switch (actionType) {
            case "addBook":
                params.put("bookId",book.getBookId());
                break;
            case "addAssessment":
                params.put("assessmentId",book.getBookId());
                break;
            case "addPackage":
                params.put("packageId",book.getBookId());
                break;
            case "addVideo":
                params.put("videoId",book.getBookId());
                break;
            case "addCourse": {
                params.put("courseId",book.getBookId());
                // The country is sent only when the default country code is selected and a code is
                // stored.
                if(prefs.isDefaultCountryCodeSelected() && prefs.getCountryCode() != null) {
                    params.put("country",prefs.getCountryCode());
                }
                // Variant courses carry pid and vid in the book's JSON string. A parse failure is
                // printed and the post goes ahead with whichever keys were already added.
                if (book.isProductVariant()) {
                    try {
                        JSONObject productVariantsJSON = new JSONObject(book.getBookJsonObject());
                        params.put("pid", productVariantsJSON.getString("pid"));
                        params.put("vid", productVariantsJSON.getString("vid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String affString = prefs.getAffiliateJson();
                if (!affString.isEmpty()) {
                    try {
                        JSONObject obj = new JSONObject(affString);
                        String affCode;
                        // A lifelong code is always sent; any other type is sent only while it is
                        // still inside its window.
                        if (obj.has("type") && obj.getString("type").equalsIgnoreCase("lifelong")) {
                            affCode = obj.getString("affCode");
                            params.put("affiliateCode", affCode);
                        } else {
                            // Time-limited affiliate codes expire after the given number of days
                            int days = obj.optInt("days", 1);
                            long timeStamp = obj.getLong("timeStamp");
                            long diff = System.currentTimeMillis() - timeStamp ;
                            // Elapsed time is cut down to whole hours. With days 2 the limit is
                            // 48, so 47 h 59 min gives diffHours 47 and the code is still sent,
                            // while 48 h clears the stored JSON. A missing days field counts as 1.
                            long diffHours = diff / (60 * 60 * 1000);
                            if (diffHours < 24 * days) {
                                affCode = obj.getString("affCode");
                                params.put("affiliateCode", affCode);
                            } else {
                                // Once the expired entry is cleared, later calls find nothing
                                // stored and skip the affiliate branch.
                                prefs.clearAffiliateJson();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            }
        }

        // For example, addCourse posts to /bs/users/addCourse.
        apiURI = "/bs/users/"+actionType;
        try {
            response = ApiClient.postForm(apiURI, params);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // trackPurchase runs here on the worker thread, after orderId is parsed. A 200 body that
        // is not JSON leaves orderId empty but still counts as success.
        if(response.getStatusCode() == 200) {
            try {
                JSONObject obj = new JSONObject(response.getBody());
                orderId = obj.optString("ORDERID", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            trackPurchase();
            return "true";
        } else {
            return "false";
        }
    }

    /**
     * Logs in again with the stored credentials, or with the stored SSO token when ssoEnabled is
     * set, and refreshes the organisation id, user id and auth token held in ApplicationLevel. It
     * returns "true" only when the cached user JSON is refreshed as well. doInBackground ignores
     * the result, so the add request goes ahead with whatever session is current.
     */
    private String loginUser() throws JSONException {
        int ssoEnableFlag = 0;
        AppUtils.isSyncing = false;
        appLevel.setOrganisationId(prefs.getOrganisationId());
        HashMap<String, String> loginCredentials = prefs.getLoginCredentials();
        ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
        Map<String, String> myMap = new HashMap<String, String>();
        // The stored credentials overwrite the organisation id just taken from prefs.
        appLevel.setOrganisationId(loginCredentials.get("organisation_id"));
        appLevel.setUserId(loginCredentials.get("user_id"));
        if (prefs.getResponseBoolean("ssoEnabled", false)) {
            ssoEnableFlag = 1;
            // With SSO on but no token saved, no request is made.
            if (prefs.getSsoToken().isEmpty())
                return "false";
            // The SSO token goes in the email field, with an empty password and group SSOTOKEN.
            myMap.put("email", prefs.getSsoToken());
            myMap.put("password", "");
            myMap.put("group", "SSOTOKEN");

        } else {
            myMap.put("email", loginCredentials.get("email"));
            myMap.put("password", loginCredentials.get("password"));
        }


        myMap.put("app", "android");
        myMap.put("deviceId", AppUtils.getOrCreateDeviceId(appLevel.getApplicationContext()));
        myMap.put("model", appLevel.getMachineId());
        myMap.put("osversion", appLevel.getDeviceInfo());
        // pubId is added only when an institute publisher id is stored.
        if (prefs.getInstitutePubId().length() > 0) {
            myMap.put("pubId", prefs.getInstitutePubId());
        }

        try {
            response = ApiClient.postForm("login", myMap);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response.getStatusCode() == 200) {
            JSONObject obj = new JSONObject(response.getBody());
            // The new session is applied only when the returned _id equals the stored organisation
            // id; otherwise nothing is updated.
            if (obj.getString("_id").equals(loginCredentials.get("organisation_id"))) {
                appLevel.setOrganisationId(obj.getString("_id"));
                appLevel.setUserId(obj.getString("userId"));
                appLevel.setSessionAuthToken(obj.getString("authToken"));

                // The user record is fetched again for SSO logins, using the email from the
                // response, or when the stored email differs from the cached user JSON. When the
                // emails match nothing is fetched and "false" is returned, although the session
                // tokens were already updated.
                if (ssoEnableFlag == 1 || !prefs.getUserJsonString("email").equalsIgnoreCase(loginCredentials.get("email"))) {
                    myMap.clear();
                    response = new ApiResponse("", AppUtils.sessionCounter);
                    myMap.put("email", (ssoEnableFlag == 1) ? obj.getString("userEmail") : loginCredentials.get("email"));

                    try {
                        response = ApiClient.sendGet("/user/get", myMap);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        prefs.setUserJson(jsonObject.toString());
                        return "true";
                    } else {
                        return "false";
                    }
                } else {
                    return "false";
                }

            } else {
                return "false";
            }
        } else {
            return "false";
        }
    }

    /**
     * Finishes the current activity and starts the home screen as the root of a new task, which
     * CLEAR_TASK together with NEW_TASK gives. GO_TO_TAB carries the library tab for actionType.
     */
    private void openLibrary(DialogInterface dialogInterface, int i) {
        ((Activity) contextRef.get()).finish();
        dialogInterface.dismiss();
        Intent intent = new Intent(contextRef.get(), HomeScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String goToTabKey = "GO_TO_TAB";
        String goToTab, goToSubTab;
        switch (actionType) {
            case "addVideo":
                goToTab = "My Videos";
                break;
            case "addCourse":
                goToTab = "My Courses";
                break;
            case "addAssessment":
                goToTab = "My Assessments";
                break;
            // addBook, addPackage and any other value open My eBooks with the All eBooks sub-tab.
            default:
                goToTab = "My eBooks";
                goToSubTab = "GO_TO_SUB_TAB";
                intent.putExtra(goToSubTab, "All eBooks");
        }
        intent.putExtra(goToTabKey, goToTab);
        (contextRef.get()).startActivity(intent);
    }

    /**
     * Logs one Firebase purchase event for the book in the organisation's currency, with quantity
     * 1 and the same price used as item price and total value. getPrice() has to parse as a
     * double, for example "199.0", because Double.parseDouble is applied to it twice.
     */
    private void trackPurchase() {
        if (book == null || contextRef == null) {
            return;
        }

        String currencyCode = prefs.getOrganisationCountryCode();
        // Initialize the item bundle
        Bundle item = new Bundle();
        item.putString(FirebaseAnalytics.Param.ITEM_ID, book.getBookId());
        item.putString(FirebaseAnalytics.Param.ITEM_NAME, book.getTitle());
        item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, book.getCategory());
        item.putDouble(FirebaseAnalytics.Param.PRICE, Double.parseDouble(book.getPrice()));
        item.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
        item.putInt(FirebaseAnalytics.Param.QUANTITY, 1);

        // Initialize the purchase bundle
        Bundle purchaseBundle = new Bundle();
        purchaseBundle.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
        purchaseBundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{item});
        purchaseBundle.putDouble(FirebaseAnalytics.Param.VALUE, Double.parseDouble(book.getPrice()));
        purchaseBundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);

        AnalyticsLogger.logEvent(contextRef.get(), purchaseBundle, FirebaseAnalytics.Event.PURCHASE);
    }

    @Override
    protected String doInBackground(Void... params) {

        if (refreshAccount && prefs.isLoggedIn()) {
            try {
                loginUser();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return addToLibrary();
    }

    @Override
    protected void onPostExecute(String s) {
        // An IllegalArgumentException from dismiss is swallowed, and finally sets the field to
        // null in every case.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException ignored) {

        } finally {
            progressDialog = null;
        }
        if (s.equals("true")) {
            String msg;
            // addBook shows an empty message. Video, assessment and package use fixed English
            // words, and course uses the localized course_label resource. Any value not listed
            // gets Package.
            switch (actionType) {
                case "addVideo":
                    msg = appLevel.getFormattedLocalizedString(R.string.adding_item_to_library_msg, "adding_item_to_library_msg", "Video");
                    break;
                case "addCourse":
                    String item = contextRef.get().getString(R.string.course_label);
                    msg = appLevel.getFormattedLocalizedString(R.string.adding_item_to_library_msg, "adding_item_to_library_msg", item);
                    break;
                case "addBook":
                    msg = "";
                    break;
                case "addAssessment":
                    msg = appLevel.getFormattedLocalizedString(R.string.adding_item_to_library_msg, "adding_item_to_library_msg", "Assessment");
                    break;
                default:
                    msg = appLevel.getFormattedLocalizedString(R.string.adding_item_to_library_msg, "adding_item_to_library_msg", "Package");
                    break;
            }

            // Go to library calls openLibrary; Later only closes the dialog.
            new AlertDialog.Builder(contextRef.get())
                    .setTitle(appLevel.getLocalizedString(R.string.success, "success"))
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(appLevel.getLocalizedString(R.string.gotolibrary, "gotolibrary"),
                            (dialogInterface, i) -> openLibrary(dialogInterface, i))
                    .setNegativeButton(appLevel.getLocalizedString(R.string.later, "later"),
                            (dialogInterface, i) -> dialogInterface.dismiss()).show();
        } else {
            // On failure a toast is shown only if the context can still be reached.
            Context ctx = contextRef.get();
            if (ctx != null) {
                Toast.makeText(ctx,
                        appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        super.onPreExecute();

        // Drops the leading "add", so addCourse gives Course and addVideo gives Video; actionType
        // must be at least three characters long.
        itemType = actionType.substring(3);

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        // Course is replaced by the localized course_label. Other types show the raw suffix, such
        // as Assessment.
        if (itemType.equalsIgnoreCase("course")) {
            String item = contextRef.get().getString(R.string.course_label);
            progressDialog.setMessage(appLevel.getFormattedLocalizedString(R.string.adding_item_to_library, "adding_item_to_library", item));
        } else {
            progressDialog.setMessage(appLevel.getFormattedLocalizedString(R.string.adding_item_to_library, "adding_item_to_library", itemType));
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
