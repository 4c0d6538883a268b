package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
    private String url;
    private String filePath = null;
    private WebView webView;
    private ValueCallback<Uri[]> filePathCallback;

    private File createImageFile() throws IOException {
        final String format = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile("img_" + format + "_", ".jpg", this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    private File createVideoFile() throws IOException {
        final String format = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        return File.createTempFile("file_" + format + "_", ".3gp", this.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    private void startDownload(final String s, final String s2, final String s3, final String s4, final long n) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(s));
        startActivity(i);
    }

    public boolean checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0 || ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.CAMERA") != 0)) {
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, 1);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        final AppSettingsStore instance = AppSettingsStore.getInstance(this.getActivity());
        if (instance.isCoursePlatform() ) {
            if (instance.getResponseString("contactus").equalsIgnoreCase("url")) {
                this.url = instance.getResponseString("contactusURL");
            } else {
                this.url = "https://" + ApplicationLevel.getInstance().getOrganisationDomain() + "/contactus?mobile";
            }
        } else {
            this.url = "https://s3-ap-southeast-1.amazonaws.com/examplestatic/pages/" + instance.getOrganisationAlias() + "/contactus.html";
        }
        this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
        final WebSettings getSettings = this.webView.getSettings();
        getSettings.setDefaultTextEncodingName("UTF-8");
        getSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        getSettings.setCacheMode(2);
        getSettings.setJavaScriptEnabled(true);
        getSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings.setAllowFileAccess(true);
        getSettings.setAllowFileAccessFromFileURLs(true);
        getSettings.setLoadsImagesAutomatically(true);
        getSettings.setDomStorageEnabled(true);
        getSettings.setAppCacheEnabled(true);
        getSettings.setUseWideViewPort(true);
        getSettings.setLoadWithOverviewMode(true);
        getSettings.setDisplayZoomControls(false);
        getSettings.setMediaPlaybackRequiresUserGesture(false);
        getSettings.setLoadsImagesAutomatically(true);
        getSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings.setUserAgentString("Android");
        if (Build.VERSION.SDK_INT >= 21) {
            getSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        getSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        if (Build.VERSION.SDK_INT >= 21) {
            getSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        this.webView.setDownloadListener((s, s2, s3, s4, n) -> {
            startDownload(s, s2, s3, s4, n);
        });
        this.webView.setWebViewClient((WebViewClient) new CustomWebViewClient());
        this.webView.setWebChromeClient((WebChromeClient) new FileChooserChromeClient());
        final CookieManager instance2 = CookieManager.getInstance();
        instance2.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) {
            instance2.setAcceptThirdPartyCookies(this.webView, true);
        }
        this.webView.loadUrl(this.url);
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.webview_fragment2, viewGroup, false);
        this.webView = (WebView)inflate.findViewById(R.id.webview);
        this.progressBar = (ProgressBar)inflate.findViewById(R.id.webview_progress_bar);
        return inflate;
    }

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

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(final WebView webView, final int n, final String s, final String s2) {
            Toast.makeText(WebViewFragment.this.getContext(), ApplicationLevel.getInstance().getLocalizedString(R.string.webview_error, "webview_error"), 0).show();
        }

        @Override
        public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, final SslError sslError) {
            sslErrorHandler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String s) {
            if (s != null) {
                if (s.startsWith("whatsapp://") || s.startsWith("tg:join") || s.startsWith("tg://join") || s.contains("youtube.com") || s.contains("instagram.com") || s.contains("linkedin.com") || s.contains("facebook.com") || s.contains("twitter.com")) {
                    final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(s));
                    intent.setFlags(805306368);
                    try {
                        WebViewFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // no app handles this link; the page is reloaded below
                    }
                    WebViewFragment.this.webView.loadUrl(WebViewFragment.this.url);
                } else if (Uri.parse(s).getScheme() != null && !s.startsWith("https://") && !s.startsWith("http://")) {
                    try {
                        WebViewFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
                    } catch (ActivityNotFoundException ex) {
                        // no app handles this link
                    }
                } else if (!s.startsWith("https://") && !s.startsWith("http://")) {
                    webView.loadUrl("http://" + s);
                } else {
                    webView.loadUrl(s);
                }
            }
            return true;
        }
    }

    private class FileChooserChromeClient extends WebChromeClient {

        @Override
        public void onPermissionRequest(final PermissionRequest permissionRequest) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (isPageOrigin(permissionRequest.getOrigin())) {
                    permissionRequest.grant(permissionRequest.getResources());
                } else {
                    permissionRequest.deny();
                }
            }
        }

        private boolean isPageOrigin(final Uri origin) {
            final String pageUrl = WebViewFragment.this.url;
            if (origin == null || pageUrl == null) {
                return false;
            }
            final Uri page = Uri.parse(pageUrl);
            return page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())
                    && page.getScheme() != null && page.getScheme().equalsIgnoreCase(origin.getScheme());
        }

        @Override
        public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> valueCallback, final FileChooserParams fileChooserParams) {
            if (!checkPermissions() || Build.VERSION.SDK_INT < 21) {
                return false;
            }
            final String[] acceptTypes = fileChooserParams.getAcceptTypes();
            // Offer video capture when any accepted type allows video
            boolean b = false;
            outer:
            for (final String acceptType : acceptTypes) {
                for (final String s : acceptType.split(", ?+")) {
                    switch (s) {
                        case "*/*":
                            b = true;
                            break outer;
                        case "video/*":
                            b = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (fileChooserParams.getAcceptTypes().length == 0) {
                b = true;
            }
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            Intent intent2 = null;
            if (intent.resolveActivity(WebViewFragment.this.getContext().getPackageManager()) != null) {
                File imageFile = null;
                try {
                    imageFile = createImageFile();
                    intent.putExtra("PhotoPath", filePath);
                } catch (IOException ex) {
                    // a missing file drops the camera option below
                }
                if (imageFile != null) {
                    filePath = "file:" + imageFile.getAbsolutePath();
                    intent.putExtra("output", Uri.fromFile(imageFile));
                } else {
                    filePath = null;
                    intent = null;
                }
            }
            if (b) {
                final Intent videoIntent = new Intent("android.media.action.VIDEO_CAPTURE");
                if (videoIntent.resolveActivity(WebViewFragment.this.getContext().getPackageManager()) != null) {
                    File videoFile = null;
                    try {
                        videoFile = createVideoFile();
                    } catch (IOException ex2) {
                        // a missing file drops the video option below
                    }
                    if (videoFile != null) {
                        videoIntent.putExtra("output", Uri.fromFile(videoFile));
                        intent2 = videoIntent;
                    }
                } else {
                    intent2 = null;
                }
            }
            final Intent intent4 = new Intent("android.intent.action.GET_CONTENT");
            intent4.addCategory("android.intent.category.OPENABLE");
            intent4.setType("image/*");
            intent4.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            Intent[] array;
            if (intent != null && intent2 != null) {
                array = new Intent[] { intent, intent2 };
            }
            else if (intent != null) {
                array = new Intent[] { intent };
            }
            else if (intent2 != null) {
                array = new Intent[] { intent2 };
            }
            else {
                array = new Intent[0];
            }
            final Intent intent5 = new Intent("android.intent.action.CHOOSER");
            intent5.putExtra("android.intent.extra.INTENT", intent4);
            intent5.putExtra("android.intent.extra.TITLE", "File chooser");
            intent5.putExtra("android.intent.extra.INITIAL_INTENTS", array);
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = valueCallback;
            startActivityForResult(intent5, 1);
            return true;
        }
    }
}
