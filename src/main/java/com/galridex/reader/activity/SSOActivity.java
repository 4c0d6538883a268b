/*
 * Signs the user in through a web single sign-on page and then logs into the app's API with the
 * token the page returns. onCreate loads either a logout URL or the SSO URL, with a returnurl
 * pointing at the domain's login page. The WebViewClient watches navigation. When a URL on the app
 * domain carries ?ssoToken=, it stores the token, hides the WebView and starts SsoLoginTask. That
 * task posts the token as a login, stores session data, fetches the user record and then routes to
 * a course page, billing, home or the login screen, or logs out. In logout mode the first finished
 * page sends the user home.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SSOActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private String url;
    private AppSettingsStore preferences;
    private String goToTab;
    /**
     * Compared with the exact string "true"; any other value, including null, means no billing
     * step after login.
     */
    private String payReady;
    private String domain;
    /**
     * Sent URL-encoded as the SSO page's returnurl, built from the stored domain.
     */
    private String loginUrl;
    private ApplicationLevel appLevel;
    /**
     * Stays null unless COURSE_WEB_URL was passed. When set, it makes a successful login open that
     * course page first.
     */
    private String courseWebUrl;
    @Override
    public void onBackPressed() {

        // When AppUtils.isTopActivity reports true, the home screen is started on the landing tab
        // before this screen closes.
        if(AppUtils.isTopActivity(this)){
            Intent homeIntent = new Intent(SSOActivity.this, HomeScreenActivity.class);
            homeIntent.putExtra("GO_TO_TAB",AppUtils.getLandingTabName(SSOActivity.this));
            startActivity(homeIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instamojo_pay);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar)findViewById(R.id.webview_progress_bar);

        preferences = AppSettingsStore.getInstance(this);
        appLevel = ApplicationLevel.getInstance();
        Intent launchIntent = getIntent();

        payReady = launchIntent.getStringExtra("IS_CART_READY");
        goToTab = launchIntent.getStringExtra("GO_TO_TAB");
        url = launchIntent.getStringExtra("URL");

        if(launchIntent.hasExtra("COURSE_WEB_URL"))
        {
            courseWebUrl = launchIntent.getStringExtra("COURSE_WEB_URL");
        }

        domain = preferences.getDomainName();
        loginUrl = "https://"+domain+"/login/";
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Pages are loaded without the HTTP cache, while JavaScript and DOM storage stay on for
        // the login page's scripts.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // From API 21 the WebView's third-party cookies are accepted, and mixed HTTP content
        // inside HTTPS pages is blocked.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The page's favicon is not passed on to the default handler.
                super.onPageStarted(view, url, null);
                progressBar.setVisibility(View.VISIBLE);
            }

            // Load errors are ignored, so the progress bar is hidden only when onPageFinished
            // runs.
            @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page with a certificate error is not loaded.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The login page redirects back to the app's domain with the SSO token in the query.
                if (isAppDomainUrl(url) && url.contains("?ssoToken=")) {
                    // The token is the text after "?ssoToken=" up to the next '&' or the end. For a
                    // URL ending in ?ssoToken=abc123, the token is abc123.
                    int tokenStart = url.indexOf("?ssoToken=") + "?ssoToken=".length();
                    int tokenEnd = url.indexOf('&', tokenStart);
                    String ssoToken = tokenEnd < 0 ? url.substring(tokenStart) : url.substring(tokenStart, tokenEnd);
                    preferences.setSsoToken(ssoToken);
                    // The WebView is hidden because the redirect page is never loaded and the
                    // screen moves on once the login task finishes.
                    webView.setVisibility(View.GONE);

                    // The cookies held for the redirect URL are copied onto a fixed
                    // client-registration URL in the shared cookie store.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    cookieManager.setCookie("https://accounts.partner.example/clientregistration",cookies);

                    new SsoLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void) null);
                    // Returning true stops the WebView from loading the redirect URL itself.
                    return true;
                }else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Flushes the WebView's cookies, including those set during sign-on, to persistent
                // storage after each page.
                CookieSyncManager.getInstance().sync();
                progressBar.setVisibility(View.GONE);

                // In logout mode any finished page, including the first one after a redirect,
                // sends the user to the home screen.
                if (launchIntent.hasExtra("LOGOUT_URL")) {
                    Intent homeIntent = new Intent(SSOActivity.this, HomeScreenActivity.class);
                    homeIntent.putExtra("GO_TO_TAB", AppUtils.getLandingTabName(SSOActivity.this));
                    startActivity(homeIntent);
                    finish();
                }
            }
        });

        // The logout URL takes priority over the URL extra.
        if (launchIntent.hasExtra("LOGOUT_URL")) {
            webView.loadUrl(launchIntent.getStringExtra("LOGOUT_URL"));
        } else {
            // The separator depends on whether the URL already has a query: a bare URL gets
            // ?returnurl=, and one that already contains ? gets &returnurl=.
            if (url.contains("?")) {
                url += "&returnurl=" + URLEncoder.encode(loginUrl);
            } else {
                url += "?returnurl=" + URLEncoder.encode(loginUrl);
            }

            webView.loadUrl(url);
        }
    }

    /**
     * Matches the stored domain ignoring case, either on the host, on the authority (which covers
     * a domain stored with a port), or as a subdomain. For domain b.c, the host a.b.c matches, but
     * ab.c does not because a dot must come before the domain.
     */
    private boolean isAppDomainUrl(String pageUrl) {
        if (pageUrl == null || domain == null || domain.isEmpty()) {
            return false;
        }
        Uri uri = Uri.parse(pageUrl);
        String host = uri.getHost();
        String authority = uri.getAuthority();
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase(domain)
                || (authority != null && authority.equalsIgnoreCase(domain))
                || host.toLowerCase().endsWith("." + domain.toLowerCase());
    }

    /**
     * Logs in with the stored SSO token, group SSOTOKEN and an empty password. It returns "login" when
     * no token is stored, and "true" only after both login and profile fetch return 200. It
     * returns "403" with errorMessage set, and "false" for everything else.
     */
    public class SsoLoginTask extends AsyncTask<Void,Void,String> {
        /**
         * Set only in the 403 branch from the body's "message", and passed to the login screen as
         * ERROR_MESSAGE.
         */
        String errorMessage;
        @Override
        protected String doInBackground(Void... voids) {
            ApiResponse result = new ApiResponse("",AppUtils.sessionCounter);

            Map<String,String> params = new HashMap<String,String>();

            // Without a stored token no request is made, and onPostExecute records a login-again
            // message.
            if(preferences.getSsoToken().isEmpty())
            {
                return "login";
            }
            // The token goes in the email field, and the group value SSOTOKEN with an empty
            // password marks it as a token login.
            params.put("email", preferences.getSsoToken());
            params.put("password", "");
            params.put("group", "SSOTOKEN");
            params.put("app","android");
            params.put("deviceId", AppUtils.getDeviceId(SSOActivity.this));
            params.put("model", appLevel.getMachineId());
            params.put("osversion", appLevel.getDeviceInfo());

            try {
                // A failed request is only logged, and the status checks below then act on the
                // placeholder response.
                result = ApiClient.postRequest("login",params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            try{
                if(result.getStatusCode() == 200)
                {
                    JSONObject jsonResponse = new JSONObject(result.getBody());
                    String email = "";

                    if(jsonResponse.has("userEmail"))
                    {
                        email = jsonResponse.getString("userEmail");
                    }
                    // The _id, userId and authToken fields are required. If any is missing, a
                    // JSONException reaches the outer catch and the result is "false".
                    appLevel.setOrganisationId(jsonResponse.getString("_id"));
                    appLevel.setUserId(jsonResponse.getString("userId"));
                    appLevel.setSessionAuthToken(jsonResponse.getString("authToken"));

                    if(jsonResponse.has("booksLastReadLocation"))
                    {
                        preferences.setLastReadOnline(jsonResponse.getJSONObject("booksLastReadLocation").toString());
                    }

                    // Downloaded books take precedence: downloadedCourses is stored only when the
                    // response has no downloadedBooks.
                    if(jsonResponse.has("downloadedBooks"))
                    {
                        preferences.setDownloadedBooksCount(jsonResponse.getJSONArray("downloadedBooks").toString());
                        preferences.syncDownloadedBooksList(SSOActivity.this,jsonResponse.getString("userId"));
                    }
                    else if(jsonResponse.has("downloadedCourses"))
                    {
                        preferences.setDownloadedCoursesCount(jsonResponse.getJSONArray("downloadedCourses").toString());
                    }

                    try {

                        // The login parameters are cleared so that the profile request sends no
                        // query parameters.
                        params.clear();
                        String getDetailsUrl = "/user/getById";
                        ApiResponse userDetailsResult = ApiClient.sendGet(getDetailsUrl,params);
                        if(userDetailsResult.getStatusCode() == 200)
                        {
                            preferences.setUserJson(userDetailsResult.getBody());
                            // The email may be empty if the login reply had no userEmail, and the
                            // phone defaults to an empty string.
                            preferences.saveLoginDetails(email, "", jsonResponse.optString("phone", ""), "", appLevel.getUserId(), appLevel.getSessionAuthToken());
                            AppUtils.uploadFcmToken(preferences.getFcmPushToken());
                            // A profile fetch that fails or returns anything other than 200 falls
                            // through to "false", so a successful login still ends in a logout.
                            return "true";
                        }
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                }
                else if(result.getStatusCode() == 403)
                {
                    // The 403 body must be JSON with a "message" key; otherwise the exception
                    // below makes the result "false".
                    errorMessage = new JSONObject(result.getBody()).getString("message");
                    return "403";
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result.equalsIgnoreCase("login")) {
                    // No stored token: the user is logged out with the login-again message.
                    preferences.logout(appLevel.getLocalizedString(R.string.login_again_msg,"login_again_msg"));
                    SSOActivity.this.finish();
                } else
                if(result.equalsIgnoreCase("true"))
                {
                    Intent intent;
                    // Destination order after login: the course page if a course URL was passed,
                    // then billing if the cart is ready, then home on the requested tab or the
                    // default tab (the sign-up details first when the user's record lacks one).
                    if (courseWebUrl != null && !courseWebUrl.isEmpty()) {
                        intent = new Intent(SSOActivity.this, StoreCourseDetailActivity.class);
                        intent.putExtra("COURSE_WEB_URL", courseWebUrl);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if ("true".equals(payReady)) {
                        intent = new Intent(SSOActivity.this,BillingDetailsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // A user without a signup profile goes to CompleteUserDetailsActivity, and
                        // the requested tab falls back to the landing tab when it is empty.
                        // NEW_TASK with CLEAR_TASK leaves the destination as the only activity in
                        // the task.
                        intent = new Intent(SSOActivity.this, preferences.hasSignupProfile() ? HomeScreenActivity.class : CompleteUserDetailsActivity.class);
                        if(goToTab == null || goToTab.isEmpty()){
                            goToTab = AppUtils.getLandingTabName(SSOActivity.this);
                        }
                        intent.putExtra("GO_TO_TAB", goToTab);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    SSOActivity.this.finish();
                }
                else if(result.equalsIgnoreCase("false"))
                {
                    // Any failed login logs the user out with an empty message and closes the
                    // screen.
                    preferences.logout("");
                    SSOActivity.this.finish();
                }
                else if(result.equals("403"))
                {

                    // The login screen is opened only while this activity is not finishing. It
                    // gets the original tab, the server's error message and IS_CART_READY set to
                    // "false".
                    if(!SSOActivity.this.isFinishing()) {
                        Intent intent = new Intent(SSOActivity.this, LoginScreenActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("IS_CART_READY","false");
                        intent.putExtra("GO_TO_TAB",goToTab);
                        intent.putExtra("ERROR_MESSAGE",errorMessage);
                        startActivity(intent);
                        SSOActivity.this.finish();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
