/*
 * Shows a login or logout notice as locally built HTML in a WebView, with buttons that close the
 * screen; the logout button also sets HomeScreenActivity.logoutPending first. onCreate picks the
 * buttons from the is_logout and is_login extras and configures the WebView. It then wraps a
 * stylesheet from a raw resource and the URL extra's text into a page, and loads that page against
 * the organisation's domain as base URL. LoginWebViewClient handles link navigations: hosts ending
 * in google.com and strings java.net.URL cannot parse go to an external app through ACTION_VIEW,
 * and everything else loads in the same WebView.
 */
package com.galridex.reader.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.ShareHelper;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class LoginLogoutWebViewActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private MaterialCardView closeButton;
    private String url;
    private ApplicationLevel appLevel;

    private void onCloseClicked(View view) {


        finish();
    }

    /**
     * This is the only button that does more than close the screen: it sets a static flag on
     * HomeScreenActivity, then finishes.
     */
    private void onLogoutClicked(View view) {

        HomeScreenActivity.logoutPending = true;
        finish();
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void onOkClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appLevel = ApplicationLevel.getInstance();

        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays; it is
        // applied only when isMobileDataAllowed() returns true.
        if (appLevel.isMobileDataAllowed()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_login_logout_web);

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        closeButton = (MaterialCardView) findViewById(R.id.ib_close);
        Button okButton = (Button) findViewById(R.id.btn_ok);
        Button logoutButton = (Button) findViewById(R.id.btn_logout);
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);


        progressBar.setVisibility(View.GONE);
        progressBar.setMax(100);

        closeButton.setOnClickListener((view) -> onCloseClicked(view));

        Intent intent = getIntent();
        String title = intent.getStringExtra("TITLE");
        url = intent.getStringExtra("URL");

        // is_logout is checked first, so if both extras are true only Logout and Cancel appear.
        // With neither, the close card, back and up are the only ways out.
        if (intent.getBooleanExtra("is_logout", false)) {
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener((view) -> onLogoutClicked(view));

            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener((view) -> onCancelClicked(view));

        } else if (intent.getBooleanExtra("is_login", false)) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener((view) -> onOkClicked(view));
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            // The subtitle shows the URL extra, which is also used as the page body below.
            getSupportActionBar().setSubtitle(url);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_activity);
        }


        WebSettings browserSettings = webView.getSettings();
        browserSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        // Pages are always fetched from the network instead of the cache, and on Lollipop and
        // later HTTP content inside an HTTPS page is blocked.
        browserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        browserSettings.setAllowFileAccess(true);

        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
            browserSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        browserSettings.setLoadsImagesAutomatically(true);
        webView.setLongClickable(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());

        browserSettings.setAllowFileAccessFromFileURLs(true);
        browserSettings.setMediaPlaybackRequiresUserGesture(false);
        browserSettings.setDefaultTextEncodingName("UTF-8");
        browserSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        String css = null;
        // Rendering uses a hardware layer on Lollipop and later and a software layer below it; the
        // mixed-content setting repeats the one above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            browserSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The raw stylesheet is read in a single read into a buffer sized by available(), then
        // decoded with the platform default charset. It is wrapped in a style tag, and every
        // backslash-quote pair becomes &quot;. Read errors are only logged.
        try (InputStream inputStream = getResources().openRawResource(R.raw.course_activity_css)) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            // byte buffer into a string
            String encoded = new String(buffer);
            css = "<style type=\"text/css\">\n\n" + encoded + "\n\n</style>";
            css = css.replaceAll("\\\\\"", "&quot;");
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.setWebViewClient(new LoginWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        // JavaScript is on for the loaded page, and the user agent is replaced by the plain string
        // "Android".
        webView.getSettings().setUserAgentString("Android");

        // The page is assembled as a head with viewport meta and stylesheet, followed by the URL
        // extra inserted as the body's HTML, so the extra is shown as content and is not fetched.
        String start = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n";
        String end = "\n</head><body>" + url + "</body></html>";
        String webData = start + css + end;

        // With this base URL, relative links and resources in the body resolve against https plus
        // the organisation domain.
        String baseUrl = "https://" + appLevel.getOrganisationDomain();
        webView.loadDataWithBaseURL(baseUrl, webData, "text/html", "UTF-8", null);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps through the WebView's history first and closes the screen only when there is
        // none; returning true stops the default back handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }

        } else if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up acts like back, with the reverse slide animation.
        if (id == android.R.id.home) {
            onBackPressed();
            overridePendingTransition(R.anim.reverse_slide_in,
                    R.anim.reverse_slide_out);
            return true;
        } else if (id == R.id.share) {
            // Sharing is skipped for an empty URL extra, and the item is consumed either way.
            if (!url.isEmpty()) {
                ShareHelper sharer = new ShareHelper();
                sharer.share(LoginLogoutWebViewActivity.this, url);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class LoginWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);


        }

        /**
         * Always returns true, so the WebView never navigates on its own and allowed links are
         * loaded explicitly with loadUrl. For example, a link to accounts.google.com ends in
         * google.com and opens in an outside app, while any other parseable address stays here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            URL currentUrl;
            try {
                currentUrl = new URL(url);

                String host = currentUrl.getHost();
                Log.d("LoginLogoutWeb", "shouldOverrideUrlLoading: " + host);
                if (host.endsWith("google.com")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    view.getContext().startActivity(intent);

                    return true;
                }

                view.loadUrl(url);
            } catch (MalformedURLException e) {
                // A string java.net.URL rejects, such as one with a scheme it has no handler for,
                // is offered to other apps. If none can take it, the error is logged and the link
                // is dropped.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }

            return true;
        }
    }
}
