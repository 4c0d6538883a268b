package com.galridex.reader.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.ReaderPageFragment;
import com.galridex.reader.utility.CourseDecryptManager;

import java.net.URLDecoder;

/**
 * A pinch-zoomable view of one picture (URL: http, "data:" or relative to the page it came from)
 * or of one table (TABLE_HTML, its pictures relative to IMG_BASE_URL). Pictures of a downloaded
 * course's assessment (course_id, assessment_id, course_path) or of a downloaded book
 * (IS_DOWNLOADED "true", BOOK_ID_EXIST) are read from the encrypted files on the device.
 */
public class ImageZoomerActivity extends AppCompatActivity {

    private String courseId;
    private String assessmentId;
    private String coursePath;
    private boolean bookDownloaded = false;
    private String bookId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoomer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        String url = getIntent().getStringExtra("URL");
        String tableHtml = getIntent().getStringExtra("TABLE_HTML");
        String imageBaseUrl = getIntent().getStringExtra("IMG_BASE_URL");
        courseId = getIntent().getStringExtra("course_id");
        assessmentId = getIntent().getStringExtra("assessment_id");
        coursePath = getIntent().getStringExtra("course_path");
        // IS_DOWNLOADED is sent as text, "true" or "false".
        bookDownloaded = "true".equals(getIntent().getStringExtra("IS_DOWNLOADED"));
        if (getIntent().getStringExtra("BOOK_ID_EXIST") != null) {
            bookId = getIntent().getStringExtra("BOOK_ID_EXIST");
        }

        WebView webView = (WebView) findViewById(R.id.image_zoomer_webview);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String requestUrl = request.getUrl().toString();
                if (courseId != null && coursePath != null && (requestUrl.contains("images") || requestUrl.contains("assets"))) {
                    return getCourseResponse(requestUrl);
                }
                if (bookDownloaded && requestUrl.startsWith(ReaderPageFragment.LOCAL_BOOK_BASE)) {
                    return ReaderPageFragment.openBookResource(ImageZoomerActivity.this, bookId, requestUrl);
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        String content;
        if (tableHtml != null && !tableHtml.isEmpty()) {
            content = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/></head><body>"
                    + tableHtml + "</body></html>";
        } else {
            content = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/></head>"
                    + "<body style=\"margin:0\"><img src=\"" + TextUtils.htmlEncode(url == null ? "" : url) + "\" style=\"width:100%\"/></body></html>";
        }
        webView.loadDataWithBaseURL(imageBaseUrl, content, "text/html", "UTF-8", null);
    }

    /**
     * A picture of a downloaded course's assessment, served from the course folder (a file path or
     * a document tree), decrypted. Null when it can't be read or decrypted.
     */
    private WebResourceResponse getCourseResponse(String url) {
        url = URLDecoder.decode(url);
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        try {
            CourseDecryptManager decryptManager;
            if (coursePath.startsWith("content")) {
                DocumentFile courseFolder = DocumentFile.fromTreeUri(this, Uri.parse(coursePath)).findFile(courseId);
                decryptManager = CourseDecryptManager.getDocumentInstance(this, courseId, courseFolder);
            } else {
                decryptManager = CourseDecryptManager.getFileInstance(courseId, coursePath);
            }
            return decryptManager.buildWebResourceResponse(url, assessmentId, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
