/*
 * Shows a product's HTML description in a WebView with an add-to-cart button, and returns to the
 * caller with result code 2 and an IS_BUTTON_CLICKED extra. That extra is true when the button was
 * pressed and false on back or up. The page is either the description followed by a generated "How
 * to use" section built from organisation settings (domain, download limit, support email, item
 * label), or the description followed by caller-supplied HOW_TO_USE HTML styled with a raw CSS
 * resource. Link taps are handled by an inner WebViewClient that sends non-web schemes to the
 * system and opens web links in a custom tab or in an in-app activity.
 */
package com.galridex.reader.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBookDescriptionDetailActivity extends AppCompatActivity {

    WebView descriptionView;

    /**
     * Reports that the add-to-cart button was pressed, then closes the screen.
     */
    public void addItemToCart(View view) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("IS_BUTTON_CLICKED",true);
        setResult(2,returnIntent);
        finish();
    }


    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("IS_BUTTON_CLICKED",false);
        setResult(2,returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ApplicationLevel app = ApplicationLevel.getInstance();

        // When isWifiOnly() returns true, the window is marked secure, which keeps its content out
        // of screenshots and screen recordings.
        if (app.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_store_book_description_detail);

        descriptionView = (WebView) findViewById(R.id.book_description_webview);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        Intent intent = getIntent();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(intent.getStringExtra("BOOK_TITLE"));
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));
        }

        TextView addToCartButton = (TextView) findViewById(R.id.add_to_cart_button);

        addToCartButton.setText(app.getLocalizedString(R.string.add_to_cart, "add_to_cart"));

        AppSettingsStore appSettings = AppSettingsStore.getInstance(this);


        String domain = null;

        try {
            JSONObject json = appSettings.getOrganisationResponse();

            // domainName may be stored as an array, in which case its first entry is used, or as a
            // plain string. If parsing fails, domain stays null and is concatenated into the HTML
            // as the text "null".
            if (json.get("domainName") instanceof JSONArray) {
                domain = json.getJSONArray("domainName").getString(0);
            } else {
                domain = json.getString("domainName");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String downloads;
        // The download limit is read from the per-course setting for course stores or course
        // platforms, and from the per-book setting otherwise.
        if (appSettings.isOrganisationOptionEnabled("storeCourses") || appSettings.isCoursePlatform()) {
            downloads = appSettings.getResponseString("downloadsPerCourse");
        } else {
            downloads = appSettings.getResponseString("downloadsPerBook");
        }

        String supportEmail = appSettings.getResponseString("supportEmailBCC");

        String packageName = getString(R.string.packageName);
        String itemLabel = "eBook(s)";
        // Replaces the default "eBook(s)" wording with the courses label for course platforms and
        // for builds whose package name matches.
        if (appSettings.isCoursePlatform() || packageName.contains("northfield")) {
            itemLabel = getResources().getString(R.string.courses_label);
        }


        String html = null;

        String howToUse = "";

        if (intent.hasExtra("HOW_TO_USE")) {
            howToUse = intent.getStringExtra("HOW_TO_USE");
        }

        // With no HOW_TO_USE text, the generated usage and download-limit notes are appended.
        // Otherwise the caller's HTML replaces them.
        if (howToUse.isEmpty()) {

            html = "<html><body style=\"margin:20px;\">" + intent.getStringExtra("BOOK_DESCRIPTION") + "<div>" +
                    "<br/><br/><h4>How to use:</h4>" +
                    "<p>After successful purchase, " + itemLabel + " would be added to your Library.</p>" +
                    "<p>You can access the Library in the following ways :</p>" +
                    "<ul>" +
                    "<li>In Android app, you can download " + itemLabel + " from My " + itemLabel + " section </li>" +
                    "<li>From Computer/iPhone/iPad, you can access your library by login on <a href=\"http://" + domain + "\">" + domain + "</a></li>" +
                    "</ul>" +
                    "<h4>Note:</h4>" +
                    "<p>You can download this " + itemLabel + " on " + downloads + " devices only. For downloading on other devices, please remove the " + itemLabel + " from previous device. For any issue, just drop an email to " + supportEmail + "</p>" +
                    "</div></body></html>";
        } else {

            String css = null;

            try {
                // If reading the CSS resource fails, css stays null and the concatenation below
                // inserts the text "null" into the head.
                InputStream fraw = getResources().openRawResource(R.raw.course_activity_css);

                byte[] buffer = new byte[fraw.available()];
                fraw.read(buffer);
                fraw.close();

                css = new String(buffer);

                css = "<style type=\"text/css\">\n" +
                        "\n" + css + "\n\n" +
                        "</style>";
                // Replace backslash-escaped double quotes in the css with &quot;.
                css = css.replaceAll("\\\\\"", "&quot;");

            } catch (Exception e) {
                e.printStackTrace();
            }

            html = "<html> <head>\n" +
                    "\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, " +
                    "initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" +
                     css+
                    "\n" +
                    "</head><body style=\"margin:20px;\">" + intent.getStringExtra("BOOK_DESCRIPTION") + "<div>" +
                    "<br/><br/>" +
                    howToUse +
                    "</div></body></html>";
        }

        WebSettings mWebSettings = descriptionView.getSettings();
        mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setSupportZoom(false);
        // JavaScript is enabled and mixed content is allowed below API 21 guards, so description
        // HTML from the store can run its scripts and load http resources.
        mWebSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); // Allow Http content in secure sites
        mWebSettings.setLoadsImagesAutomatically(true);

        descriptionView.setLongClickable(false);
        descriptionView.setHorizontalScrollBarEnabled(false);
        descriptionView.setVerticalScrollBarEnabled(false);

        descriptionView.setWebViewClient(new DescriptionWebViewClient());

        descriptionView.setWebChromeClient(new WebChromeClient());

        String baseDomain = domain;

        if (domain != null && !domain.startsWith("https://") && !domain.startsWith("http://")) {
            baseDomain = "https://" + domain;
        }

        descriptionView.loadDataWithBaseURL(baseDomain, html, "text/html", "UTF-8", null);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class DescriptionWebViewClient extends WebViewClient {

        /**
         * Opens a web link in the in-app link activity with an empty title and a slide transition.
         */
        void openInApp(String url) {
            Intent intent = new Intent(StoreBookDescriptionDetailActivity.this, NewsLinkActivity.class);
            intent.putExtra("TITLE", "");
            intent.setData(Uri.parse(url));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Non-web schemes, such as a mailto link, are handed to the system. If no app can
            // handle them, the exception is only logged.
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            // Builds whose package name matches try a custom tab first. When getCustomTabsIntent
            // returns null, control falls through to the in-app activity.
            if(getString(R.string.packageName).contains("brookline")) {
                CustomTabsIntent intent = AppUtils.getCustomTabsIntent(StoreBookDescriptionDetailActivity.this);
                if (intent != null) {
                    intent.launchUrl(StoreBookDescriptionDetailActivity.this, Uri.parse(url));
                    return true;
                }
            }

            openInApp(url);

            return true;
        }
    }

}
