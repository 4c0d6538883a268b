/*
 * Shows a comments plugin for one page URL inside a web view. onCreate reads page_url and
 * page_title from the intent extras and builds an HTML page that inlines the bundled jQuery
 * resource and loads the plugin SDK scripts. It loads that page with page_url as the base URL. A
 * progress bar appears when a load starts and is hidden 6000 ms after each load finishes.
 */
package com.galridex.reader.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.neeraj.reader.R;

import java.io.IOException;
import java.io.InputStream;

public class NewsDiscussionActivity extends AppCompatActivity {

    private String pageUrl;
    private ProgressBar progressBar;

    /**
     * Returns the whole page as one string; if reading the raw jQuery resource fails, jqueryStr
     * stays empty and the page is built without it.
     */
    private String buildDiscussionHtml(String pageUrl) {
        String jqueryStr = "";

        InputStream inputStream = getResources().openRawResource(
                R.raw.jquery_min);

        int size;

        try {
            // available() is taken as the full length and filled by one read; the bytes are
            // decoded with the platform default charset.
            size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            jqueryStr = "\n\n" + "<script type=\"text/javascript\">\n"
                    + (new String(buffer)) + "\n" + "</script>\n";

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Escape the URL so it cannot break out of the HTML attribute
        String escapedUrl = String.valueOf(pageUrl).replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");

        String html = "<html>"
                + "<head>"
                + jqueryStr
                + "<meta property=\"fb:app_id\" content=\"YOUR_FACEBOOK_APP_ID\" />"
                + "<script type=\"text/javascript\">"
                + "$(document).ready(function() {"

                + "$.ajaxSetup({ cache: true });"
                + "$.getScript('https://connect.facebook.net/en_US/sdk.js', function(){"
                + "FB.init({"
                + "appId: 'YOUR_FACEBOOK_APP_ID',"
                + "version: 'v2.5'"
                + "});"
                + "$('#loginbutton,#feedbutton').removeAttr('disabled');"
                + "FB.getLoginStatus(updateStatusCallback);"
                + "});"
                + "});"
                + "</script>"
                + "<script>(function(d, s, id) {"
                + " var js, fjs = d.getElementsByTagName(s)[0];"
                + "if (d.getElementById(id)) return;"
                + "js = d.createElement(s); js.id = id;"
                + "js.src = \"https://connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.5\";"
                + "fjs.parentNode.insertBefore(js, fjs);"
                + "}(document, 'script', 'facebook-jssdk'));</script>"
                + "</head>"
                + "<body>"
                + "<div id=\"fb-root\"></div>"
                + "<div class=\"fb-comments\" data-href=\""
                + escapedUrl + "\" " + "data-numposts=\"5\"></div> " + "</body></html>";
        return html;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_discussion);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.news_progress_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        WebView webView = (WebView) findViewById(R.id.news_discussion_webview);
        webView.getSettings().setSupportZoom(true);
        // To remove horizontal scroll bar.
        webView.setHorizontalScrollBarEnabled(false);
        // To remove vertical scroll bar.
        webView.setVerticalScrollBarEnabled(false);
        webView.setFocusable(true);

        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished load posts its own hide, so one started by a later onPageStarted
                // can be hidden by an earlier pending post.
                Handler handler = new Handler();
                // hide the progress bar a few seconds after the page has loaded
                handler.postDelayed(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                }, 6000);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

        });
        Bundle extras = getIntent().getExtras();
        // Without extras, pageUrl stays null and the title is left unset.
        if (extras != null) {
            pageUrl = extras.getString("page_url");
            getSupportActionBar().setTitle(
                    extras.getString("page_title"));
        }
        // Using page_url as the base URL gives the inline scripts that page's origin and resolves
        // relative references against it.
        webView.loadDataWithBaseURL(pageUrl, buildDiscussionHtml(pageUrl),
                "text/html", "UTF-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves exactly like back.
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
