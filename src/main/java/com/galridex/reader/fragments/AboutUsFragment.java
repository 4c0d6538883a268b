/*
 * Shows an organisation's about page inside a WebView, choosing the address from stored app
 * settings. onCreateView inflates the layout and keeps the WebView and progress bar, and
 * onActivityCreated then configures and loads them, so it relies on the fragment lifecycle running
 * the view step first. A WebViewClient shows the progress bar while each page loads and routes
 * every navigation back through this WebView. Messenger join links are handed to an external app,
 * and then the about page is loaded again.
 */
package com.galridex.reader.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class AboutUsFragment extends Fragment {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ApplicationLevel appLevel = ApplicationLevel.getInstance();
        if (getActivity() != null) {
            getActivity().setTitle(appLevel.getLocalizedString(R.string.aboutus, "aboutus"));
        }

        // The address comes from one of three sources. When the settings do not mark a course
        // platform, it is a static page path built from the organisation alias. Otherwise the
        // stored "aboutus" response decides: "url" (any case) uses the stored "aboutusURL", and
        // anything else uses the organisation domain's /aboutus?mobile page.
        String url = "";
        AppSettingsStore settingsStore = AppSettingsStore.getInstance(getActivity());
        if (!settingsStore.isCoursePlatform()) {
            String orgName = settingsStore.getOrganisationAlias();
            url = "https://static.example/pages/" + orgName + "/aboutus.html";
        } else {
            String aboutUsStatus = settingsStore.getResponseString("aboutus");
            if (aboutUsStatus.equalsIgnoreCase("url")) {
                url = settingsStore.getResponseString("aboutusURL");
            } else {
                url = "https://" + appLevel.getOrganisationDomain() + "/aboutus?mobile";
            }
        }

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        final WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // With no cache, each open fetches the page from the network rather than showing a stored
        // copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setWebChromeClient(new WebChromeClient());
        // Effectively final copy of url, needed because the anonymous client below captures it
        // while url itself is reassigned above.
        final String finalUrl = url;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String pageUrl) {
                progressBar.setVisibility(View.GONE);
                AboutUsFragment.this.webView.requestFocus();
            }

            @Override
            public void onPageStarted(WebView webView, String pageUrl, Bitmap bitmap) {
                // Shows the progress bar on each navigation; onPageFinished hides it again.
                super.onPageStarted(webView, pageUrl, null);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String link) {
                // Messenger links open externally; the page itself is reloaded
                if (link != null && (link.startsWith("whatsapp://") ||
                        link.startsWith("tg:join") ||
                        link.startsWith("tg://join") )) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app handles this link; the page is reloaded below
                    }
                    // Swaps the parameter for the fragment's own WebView and the link for the
                    // about page. The load below then returns the view to the original page
                    // instead of opening the messenger scheme inside it.
                    webView = AboutUsFragment.this.webView;
                    link = finalUrl;
                }
                if (link != null) {
                    webView.loadUrl(link);
                }
                // Returning true tells WebView not to load the link itself. Loading is done
                // explicitly above, so every navigation, ordinary links included, goes through
                // loadUrl.
                return true;
            }

        });
        webView.loadUrl(url);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps this fragment instance across configuration changes; the view and WebView are
        // still rebuilt by onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.webview_fragment2, viewGroup, false);
        this.webView = (WebView) rootView.findViewById(R.id.webview);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.webview_progress_bar);
        return rootView;
    }

}
