/*
 * Shows an organisation's contact page in a WebView and handles what the page asks of the app:
 * external links, downloads, media permissions and file uploads. onCreateView finds the views,
 * then onActivityCreated picks the page address, configures the WebView and loads it. The chosen
 * url is shared with link handling, which reloads it, and with the permission check, which
 * compares origins against it. An upload runs in two steps: onShowFileChooser keeps the page's
 * callback and a camera output path in fields and starts a chooser with request code 1.
 * onActivityResult then returns the picked or captured files through that callback and clears it.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WebViewFragment extends Fragment {

    private ProgressBar progressBar;
    /**
     * Page address set in onActivityCreated; null until then.
     */
    private String url;
    /**
     * The "file:" path of the photo file made for the camera option, used by onActivityResult when
     * the result carries no data.
     */
    private String filePath = null;
    private WebView webView;
    /**
     * The page's pending upload callback; at most one is held, and it is cleared once answered.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Creates an empty ".jpg" file in the app's external Pictures folder, named "img_" plus a
     * second-precision timestamp. createTempFile adds a unique part, so two calls in the same
     * second get distinct files.
     */
    private File createImageFile() throws IOException {
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile("img_" + timeStamp + "_", ".jpg", this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Like createImageFile but with a "file_" prefix and a ".3gp" suffix, for the video capture
     * option.
     */
    private File createVideoFile() throws IOException {
        final String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        return File.createTempFile("file_" + timeStamp + "_", ".3gp", this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Opens the download URL in whatever app views it, through an ACTION_VIEW intent.
     */
    private void startDownload(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * On API 23 and above, if either storage or camera permission is missing, it asks for both
     * with request code 1 and returns false. The grant arrives asynchronously, so the chooser call
     * that asked returns false and a later upload attempt is needed. Below API 23 it returns true.
     */
    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, 1);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        final AppSettingsStore settingsStore = AppSettingsStore.getInstance(this.getActivity());
        // On a course platform, a "contactus" setting of "url" (any case) selects the stored
        // contactusURL; otherwise the page is the organisation domain's contactus path with the
        // mobile flag, over HTTPS. Other platforms use a static page keyed by the organisation
        // alias.
        if (settingsStore.isCoursePlatform() ) {
            if (settingsStore.getResponseString("contactus").equalsIgnoreCase("url")) {
                this.url = settingsStore.getResponseString("contactusURL");
            } else {
                this.url = "https://" + ApplicationLevel.getInstance().getOrganisationDomain() + "/contactus?mobile";
            }
        } else {
            this.url = "https://s3-ap-southeast-1.amazonaws.com/examplestatic/pages/" + settingsStore.getOrganisationAlias() + "/contactus.html";
        }
        this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
        final WebSettings settings = this.webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // LOAD_NO_CACHE makes each load fetch from the network instead of the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        // A wide viewport together with overview mode lays pages out at their declared width and
        // zooms out to fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The user agent is replaced by the single word "Android", so the server sees no browser
        // details.
        settings.setUserAgentString("Android");
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // On API 21 and above the view draws with a hardware layer; older versions use a software
        // layer.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        this.webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
            startDownload(downloadUrl, userAgent, contentDisposition, mimeType, contentLength);
        });
        this.webView.setWebViewClient(new CustomWebViewClient());
        this.webView.setWebChromeClient(new FileChooserChromeClient());
        // Cookie acceptance is process-wide through CookieManager, while the third-party setting
        // applies to this WebView only.
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        }
        this.webView.loadUrl(this.url);
        // loadUrl only starts the load, so the progress bar is hidden before the page finishes.
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View rootView = layoutInflater.inflate(R.layout.webview_fragment2, viewGroup, false);
        this.webView = (WebView)rootView.findViewById(R.id.webview);
        this.progressBar = (ProgressBar)rootView.findViewById(R.id.webview_progress_bar);
        return rootView;
    }

    /**
     * Only answers the chooser started with request code 1 while a callback is pending. On
     * RESULT_OK, several picked files come from ClipData, a single one from getData, and a camera
     * capture, which returns no data, falls back to filePath. Any other result sends null, which
     * tells the WebView the choice was cancelled. The callback is then cleared so a new chooser
     * can start.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1 || this.filePathCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getClipData() != null) {
                results = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data != null && data.getData() != null) {
                results = new Uri[] { data.getData() };
            } else if (this.filePath != null) {
                results = new Uri[] { Uri.parse(this.filePath) };
            }
        }
        this.filePathCallback.onReceiveValue(results);
        this.filePathCallback = null;
    }

    /**
     * Shows a short localized toast on load errors, cancels loads that hit SSL errors and decides
     * where each tapped link goes.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            Toast.makeText(WebViewFragment.this.getContext(), ApplicationLevel.getInstance().getLocalizedString(R.string.webview_error, "webview_error"), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, final SslError sslError) {
            sslErrorHandler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String link) {
            if (link != null) {
                // Messaging and social links are checked first, so an https link containing one of
                // these hosts opens in its app rather than in the WebView.
                if (link.startsWith("whatsapp://") || link.startsWith("tg:join") || link.startsWith("tg://join") || link.contains("youtube.com") || link.contains("instagram.com") || link.contains("linkedin.com") || link.contains("facebook.com") || link.contains("twitter.com")) {
                    final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    try {
                        WebViewFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // no app handles this link; the page is reloaded below
                    }
                    // After handing the link off, the contact page is loaded again, whether or not
                    // an app took the link.
                    WebViewFragment.this.webView.loadUrl(WebViewFragment.this.url);
                } else if (Uri.parse(link).getScheme() != null && !link.startsWith("https://") && !link.startsWith("http://")) {
                    try {
                        WebViewFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    } catch (ActivityNotFoundException ex) {
                        // no app handles this link
                    }
                } else if (!link.startsWith("https://") && !link.startsWith("http://")) {
                    webView.loadUrl("http://" + link);
                } else {
                    webView.loadUrl(link);
                }
            }
            return true;
        }
    }

    /**
     * Grants web permission requests only from the loaded page's origin, and serves file uploads
     * with a chooser.
     */
    private class FileChooserChromeClient extends WebChromeClient {

        @Override
        public void onPermissionRequest(final PermissionRequest permissionRequest) {
            // Requests from any other origin are denied, for example camera access asked for by a
            // frame served from another host.
            if (Build.VERSION.SDK_INT >= 21) {
                if (isPageOrigin(permissionRequest.getOrigin())) {
                    permissionRequest.grant(permissionRequest.getResources());
                } else {
                    permissionRequest.deny();
                }
            }
        }

        /**
         * Compares host and scheme case-insensitively; the port and path aren't compared. An HTTP
         * origin on the same host as an HTTPS page doesn't match, and a null origin or page
         * address never matches.
         */
        private boolean isPageOrigin(final Uri origin) {
            final String pageUrl = WebViewFragment.this.url;
            if (origin == null || pageUrl == null) {
                return false;
            }
            final Uri page = Uri.parse(pageUrl);
            return page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())
                    && page.getScheme() != null && page.getScheme().equalsIgnoreCase(origin.getScheme());
        }

        /**
         * Returns false and keeps no callback when permissions are missing or the API level is
         * below 21. Otherwise it builds the capture options, stores the callback and starts the
         * chooser.
         */
        @Override
        public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> valueCallback, final FileChooserParams fileChooserParams) {
            if (!checkPermissions() || Build.VERSION.SDK_INT < 21) {
                return false;
            }
            final String[] acceptTypes = fileChooserParams.getAcceptTypes();
            // Offer video capture when any accepted type allows video
            boolean offerVideo = false;
            outer:
            for (final String acceptType : acceptTypes) {
                for (final String s : acceptType.split(", ?+")) {
                    switch (s) {
                        case "*/*":
                            offerVideo = true;
                            break outer;
                        case "video/*":
                            offerVideo = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            // An empty accept list also offers video; an entry that is an empty string doesn't,
            // since it matches neither case.
            if (fileChooserParams.getAcceptTypes().length == 0) {
                offerVideo = true;
            }
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            Intent videoCaptureIntent = null;
            // The camera option needs an output file. On success, filePath records it with a
            // "file:" prefix for onActivityResult and the intent writes there. If the file can't
            // be made, the camera option is dropped and filePath is cleared.
            if (cameraIntent.resolveActivity(WebViewFragment.this.getContext().getPackageManager()) != null) {
                File imageFile = null;
                try {
                    imageFile = createImageFile();
                    cameraIntent.putExtra("PhotoPath", filePath);
                } catch (IOException ex) {
                    // a missing file drops the camera option below
                }
                if (imageFile != null) {
                    filePath = "file:" + imageFile.getAbsolutePath();
                    cameraIntent.putExtra("output", Uri.fromFile(imageFile));
                } else {
                    filePath = null;
                    cameraIntent = null;
                }
            }
            if (offerVideo) {
                final Intent videoIntent = new Intent("android.media.action.VIDEO_CAPTURE");
                // Video capture is offered only when an app handles it and its output file could
                // be created.
                if (videoIntent.resolveActivity(WebViewFragment.this.getContext().getPackageManager()) != null) {
                    File videoFile = null;
                    try {
                        videoFile = createVideoFile();
                    } catch (IOException ex2) {
                        // a missing file drops the video option below
                    }
                    if (videoFile != null) {
                        videoIntent.putExtra("output", Uri.fromFile(videoFile));
                        videoCaptureIntent = videoIntent;
                    }
                } else {
                    videoCaptureIntent = null;
                }
            }
            // The main chooser target picks openable images, several at once.
            final Intent contentIntent = new Intent("android.intent.action.GET_CONTENT");
            contentIntent.addCategory("android.intent.category.OPENABLE");
            contentIntent.setType("image/*");
            contentIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            // The capture intents still set are listed as extra options in the chooser beside the
            // content picker.
            Intent[] initialIntents;
            if (cameraIntent != null && videoCaptureIntent != null) {
                initialIntents = new Intent[] { cameraIntent, videoCaptureIntent };
            }
            else if (cameraIntent != null) {
                initialIntents = new Intent[] { cameraIntent };
            }
            else if (videoCaptureIntent != null) {
                initialIntents = new Intent[] { videoCaptureIntent };
            }
            else {
                initialIntents = new Intent[0];
            }
            final Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
            chooserIntent.putExtra("android.intent.extra.INTENT", contentIntent);
            chooserIntent.putExtra("android.intent.extra.TITLE", "File chooser");
            chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", initialIntents);
            // A callback still pending from an earlier chooser is answered with null before the
            // new one replaces it, so that upload isn't left waiting.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = valueCallback;
            // Request code 1 matches the check in onActivityResult.
            startActivityForResult(chooserIntent, 1);
            return true;
        }
    }
}
