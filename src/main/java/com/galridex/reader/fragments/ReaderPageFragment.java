package com.galridex.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.CourseDecryptManager;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One page of a fixed-layout book or one section of a reflowable book, shown in a WebView. The page
 * comes from the server (a sample page, or a page of a book read online) or from the downloaded
 * book's folder, where every file is encrypted and is decrypted through CourseDecryptManager.
 */
public class ReaderPageFragment extends Fragment {

    /** pageType: a fixed-layout page (zoomable, laid out at its own width) or a reflowable section. */
    public static final int PAGE_FIXED = 0;
    public static final int PAGE_REFLOW = 1;

    /** source: where the page is read from. */
    public static final String SOURCE_SAMPLE = "sample";
    public static final String SOURCE_ONLINE = "online";
    public static final String SOURCE_DOWNLOADED = "downloaded";

    /**
     * Downloaded pages load under this base, "<base><sectionId>/", so that every file they use
     * is asked for under it and served from the book folder.
     */
    public static final String LOCAL_BOOK_BASE = "https://book.local/";

    /** The reader hosting the pages: a tap on a page shows or hides its bars. */
    public interface PageListener {
        void onPageTapped();
    }

    private String pageId = "";
    private String source = SOURCE_ONLINE;
    private int pageType = PAGE_REFLOW;
    private String bookId = "";
    private WebView webView;
    private ProgressBar progressBar;
    private PageLoadTask loadTask;
    private boolean pageLoaded = false;
    private String pendingAnchor;

    public static ReaderPageFragment newInstance(String pageId, String source, int pageType) {
        ReaderPageFragment fragment = new ReaderPageFragment();
        Bundle args = new Bundle();
        args.putString("PAGE_ID", pageId);
        args.putString("SOURCE", source);
        args.putInt("PAGE_TYPE", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The folder a downloaded book is unpacked into: "<download base>/<userId>/<bookId>".
     */
    public static String getBookFolder(Context context, String bookId) {
        return AppSettingsStore.getInstance(context).getDownloadBasePath("") + File.separator
                + ApplicationLevel.getInstance().getUserId() + File.separator + bookId;
    }

    /**
     * Serves "<LOCAL_BOOK_BASE><sectionId>/<file>" from the downloaded book's folder, decrypted.
     * When the file can't be decrypted (no key) or read, the response carries no data, so the
     * WebView shows nothing for it.
     */
    public static WebResourceResponse openBookResource(Context context, String bookId, String url) {
        String path = Uri.parse(url).getPath();
        path = path == null ? "" : path.replaceFirst("^/", "");
        int slash = path.indexOf('/');
        try {
            if (slash > 0) {
                CourseDecryptManager decryptManager = CourseDecryptManager.getFileInstance(bookId, getBookFolder(context, bookId));
                return decryptManager.buildWebResourceResponse(url, path.substring(0, slash), path.substring(slash + 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new WebResourceResponse(AppUtils.getMimeTypeFromUrl(url), "UTF-8", null);
    }

    /**
     * Scrolls a reflowable section to the element with this id, once the section has loaded.
     */
    public void scrollToAnchor(String anchor) {
        if (webView != null && pageLoaded) {
            webView.evaluateJavascript("var e = document.getElementById(" + JSONObject.quote(anchor) + "); if (e) e.scrollIntoView();", null);
        } else {
            pendingAnchor = anchor;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_page_fragment, container, false);
        webView = (WebView) view.findViewById(R.id.reader_page_webview);
        progressBar = (ProgressBar) view.findViewById(R.id.reader_page_progress_bar);

        Bundle args = getArguments();
        if (args != null) {
            pageId = args.getString("PAGE_ID", "");
            source = args.getString("SOURCE", SOURCE_ONLINE);
            pageType = args.getInt("PAGE_TYPE", PAGE_REFLOW);
        }
        if (getActivity() != null && getActivity().getIntent().getStringExtra("BOOK_ID_EXIST") != null) {
            bookId = getActivity().getIntent().getStringExtra("BOOK_ID_EXIST");
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (pageType == PAGE_FIXED) {
            // A fixed page keeps its own layout width and is zoomed to fit, with pinch zoom.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (SOURCE_DOWNLOADED.equals(source) && url.startsWith(LOCAL_BOOK_BASE)) {
                    return openBookResource(view.getContext(), bookId, url);
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Links inside a page do not navigate away from it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageLoaded = true;
                if (pendingAnchor != null) {
                    String anchor = pendingAnchor;
                    pendingAnchor = null;
                    scrollToAnchor(anchor);
                }
            }
        });

        final GestureDetector tapDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (getActivity() instanceof PageListener) {
                    ((PageListener) getActivity()).onPageTapped();
                }
                return false;
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapDetector.onTouchEvent(event);
                return false;
            }
        });
        // A long press on a picture opens it in the zoomable viewer.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result != null && (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                        || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    openImageZoomer(result.getExtra());
                    return true;
                }
                return false;
            }
        });

        loadTask = new PageLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    private void openImageZoomer(String imageUrl) {
        if (imageUrl == null || getActivity() == null) return;
        Intent intent = new Intent(getActivity(), ImageZoomerActivity.class);
        intent.putExtra("URL", imageUrl);
        intent.putExtra("TABLE_HTML", "");
        intent.putExtra("IS_DOWNLOADED", String.valueOf(SOURCE_DOWNLOADED.equals(source)));
        intent.putExtra("BOOK_ID_EXIST", bookId);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // A cancelled task skips onPostExecute, so the gone WebView is not touched.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        pageLoaded = false;
        super.onDestroyView();
    }

    /**
     * Reads the page's HTML. Returns null when it can't be had, or the "Auth token do not match"
     * body when the session is no longer valid.
     */
    private class PageLoadTask extends AsyncTask<Void, Void, String> {

        private Context appContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appContext = getActivity().getApplicationContext();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            if (SOURCE_DOWNLOADED.equals(source)) {
                // The section's own page is "<sectionId>/index.html" in the book folder.
                WebResourceResponse page = openBookResource(appContext, bookId, LOCAL_BOOK_BASE + pageId + "/index.html");
                if (page.getData() == null) return null;
                try {
                    return IOUtils.toString(page.getData(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            Map<String, String> requestParams = new HashMap<String, String>();
            String path = (SOURCE_SAMPLE.equals(source) ? "free/books/" : "books/") + bookId + "/sections/" + pageId;
            try {
                ApiResponse response = ApiClient.sendGet(path, requestParams);
                if (response != null && response.getStatusCode() == 200) {
                    return response.getBody();
                }
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String html) {
            super.onPostExecute(html);
            progressBar.setVisibility(View.GONE);
            if (html == null || html.isEmpty()) {
                Toast.makeText(appContext, appContext.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            } else if (html.trim().equals("Auth token do not match")) {
                AppUtils.redirectToLogin(getActivity());
                getActivity().finish();
            } else {
                String baseUrl = SOURCE_DOWNLOADED.equals(source) ? LOCAL_BOOK_BASE + pageId + "/" : null;
                webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
            }
        }
    }
}
