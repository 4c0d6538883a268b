/*
 * Shows a help or FAQ page in a WebView, choosing the URL from AppSettingsStore in
 * onActivityCreated. onCreateView must run first, because it binds the webView and progressBar
 * that onActivityCreated and the client callbacks use. The WebViewClient keeps every link inside
 * this view and shows the progress bar while a page loads.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;

public class HelpWebViewFragment extends Fragment {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppSettingsStore prefs = AppSettingsStore.getInstance(getActivity());
        String url;
        // Course platforms whose "faqs" setting is "url" load the stored faqsURL. Other course
        // platforms load /faqs?mobile on the organisation's domain, and non-course apps load a
        // static help page keyed by the organisation alias.
        if (prefs.isCoursePlatform()) {
            if (prefs.getResponseString("faqs").equalsIgnoreCase("url")) {
                url = prefs.getResponseString("faqsURL");
            } else {
                url = "https://" + ApplicationLevel.getInstance().getOrganisationDomain() + "/faqs?mobile";
            }
        } else {
            url = "https://static-pages.example/pages/" + prefs.getOrganisationAlias() + "/help-mobile.html";
        }
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // No cache, so each opening fetches the page again. JavaScript is enabled, while file
        // access and file-URL access are turned off.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(ProgressBar.GONE);
                webView.requestFocus();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Passes a null favicon to the superclass in place of the one received.
                super.onPageStarted(view, url, null);
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }

            // Loads every non-null link in this same WebView and returns true, so navigation never
            // leaves the app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);
        // loadUrl returns before the page begins loading, so onPageStarted turns the bar back on
        // once loading starts.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.webview_fragment2, container,
                false);
        webView = root.findViewById(R.id.webview);
        progressBar = root.findViewById(R.id.webview_progress_bar);
        // The bar is visible from view creation until the first page finishes or onActivityCreated
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        return root;
    }

}
