/*
 * Shows one blog article in a web view and lets the user save it to the local article store,
 * remove it, share it or open its discussion page. onCreate takes the article from a "blog_id"
 * extra or from a serialized "ITEM" extra. With "blog_id" it starts from an empty RSSItem and sets
 * needsDescriptionFetch. It then sets isSaved from the stored links and loads the mobile page. The
 * save and delete tasks update isSaved in onPostExecute and call invalidateOptionsMenu, so the
 * menu swaps its save and delete items. SaveArticleTask fills the empty item from the server
 * before storing it when needsDescriptionFetch is set.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.browser.customtabs.CustomTabsIntent;
import lib.content.data.local.ArticleStore;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.RssItemsFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.ShareHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsDetailActivity extends AppCompatActivity {

    /**
     * Set in onCreate: an empty RSSItem in the blog_id path, filled later by SaveArticleTask, or
     * the deserialized ITEM extra otherwise.
     */
    private RSSItem article;
    /**
     * Read with isFromBlog to choose menu visibility; set from the stored links in onCreate and
     * changed by the save and delete callbacks.
     */
    private boolean isSaved = false;
    /**
     * Path segment placed after /blog/ in the page, share and discussion URLs, and the key given
     * to ArticleStore.removeArticle and matched against saved links.
     */
    private String articleLink;
    private String articleTitle;

    private NestedWebView webView;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private ApplicationLevel appLevel;
    private AppSettingsStore appSettings;

    /**
     * Only the latest save task is kept, so it can be cancelled by a new save or in onDestroy.
     */
    private SaveArticleTask saveTask;
    /**
     * When true, a successful save or delete sets RssItemsFragment.needsRefresh, and saving stores
     * a JSON of id and image size instead of the item's clean regex.
     */
    private boolean isFromBlog = false;
    private boolean needsDescriptionFetch = false;

    /**
     * Removes the stored copy keyed by articleLink on a background thread; on success it clears
     * isSaved and rebuilds the menu, otherwise it shows the generic error toast.
     */
    public void deleteArticle() {
        (new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return ArticleStore.removeArticle(articleLink, NewsDetailActivity.this);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // Marks the list fragment so it reloads its items.
                    if (isFromBlog)
                        RssItemsFragment.needsRefresh = true;
                    Toast.makeText(NewsDetailActivity.this, getString(R.string.article_removed_success_msg), Toast.LENGTH_SHORT).show();
                    isSaved = false;
                    // Rebuilds the menu through onCreateOptionsMenu and onPrepareOptionsMenu, so
                    // save and delete visibility follow the new isSaved.
                    invalidateOptionsMenu();
                } else {
                    Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                }
            }
        }).execute(null, null, null);

    }

    @Override
    public void onBackPressed() {
        // When AppUtils.isTopActivity reports true, HomeScreenActivity is started first, with
        // GO_TO_TAB "Store" for blog articles and "Blog" otherwise; super.onBackPressed still runs
        // afterwards.
        if (AppUtils.isTopActivity(this)) {
            Intent intent = new Intent(NewsDetailActivity.this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", isFromBlog ? "Store" : "Blog");
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appSettings = AppSettingsStore.getInstance(this);
        appLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE blocks screenshots and hides the window content in the recents view while
        // isMobileDataAllowed returns true.
        if (appLevel.isMobileDataAllowed())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_news_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /*
            Check if this article is already saved to local DB
         */
        ArrayList<String> savedLinks = ArticleStore.getSavedLinks(this);
        Intent intent = getIntent();
        // A blog_id extra carries only the link; the title stays empty and the item fields are
        // fetched from the server when the user saves.
        if (intent.hasExtra("blog_id")) {
            this.articleLink = intent.getStringExtra("blog_id");
            isFromBlog = true;
            articleTitle = "";
            needsDescriptionFetch = true;
            article = new RSSItem(); // empty RSS item to be filled when the description is fetched from server
        } else {
            // Otherwise a serialized RSSItem is expected, and its title and link are read straight
            // from it.
            article = (RSSItem) intent.getSerializableExtra("ITEM");
            isFromBlog = intent.getBooleanExtra("IS_FROM_BLOG", false);
            articleTitle = article.getTitle();
            articleLink = article.getLink();
        }
        // Uses exact string equality, so the link must match the stored value character for
        // character.
        if (savedLinks.contains(articleLink)) {
            isSaved = true;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(articleTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        webView = (NestedWebView) findViewById(R.id.webview);

        // Third-party cookies have to be allowed explicitly from Lollipop on
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            // For Kitkat and lower
            CookieManager.getInstance().setAcceptCookie(true);
        }
        progressBar = (ProgressBar) findViewById(R.id.rss_progress_bar);
        progressBar.setVisibility(View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        // Every link tap inside the page goes through ArticleWebViewClient instead of navigating
        // in place.
        webView.setWebViewClient(new ArticleWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        String url = "https://" + appSettings.getDomainName() + "/blog/" + articleLink + "?mobile=true";
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_detail, menu);
        // Each title is replaced by appLevel.getLocalizedString, given a resource id and a key
        // name.
        menu.findItem(R.id.news_download).setTitle(appLevel.getLocalizedString(R.string.save, "save"));
        menu.findItem(R.id.news_delete).setTitle(appLevel.getLocalizedString(R.string.delete, "delete"));
        menu.findItem(R.id.news_share).setTitle(appLevel.getLocalizedString(R.string.share, "share"));

        // Save is hidden and delete shown only for a saved blog article; in every other case the
        // visibility from the menu resource stands.
        if (isFromBlog && isSaved) {
            menu.findItem(R.id.news_download).setVisible(false);
            menu.findItem(R.id.news_delete).setVisible(true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interrupt means onCancelled runs instead of onPostExecute, so no toast
        // or menu update reaches this destroyed activity.
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the web view history; only when there is none does normal back handling
        // run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.news_download:
                // Cancels any earlier save before starting a new one, which runs on the thread
                // pool executor rather than AsyncTask's default serial executor.
                if (saveTask != null) {
                    saveTask.cancel(true);
                }
                saveTask = new SaveArticleTask();
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            case R.id.news_delete:
                deleteArticle();
                return true;
            case R.id.news_share:
                // Share prefers the item's deep link, then the public blog URL without the mobile
                // parameter; if both are empty an error toast is shown.
                if (article.getDeepLink() != null && !article.getDeepLink().isEmpty()) {
                    new ShareHelper().share(this, article.getDeepLink());
                } else if (!articleLink.isEmpty()) {
                    String url = "https://" + appSettings.getDomainName() + "/blog/" + articleLink;
                    new ShareHelper().share(this, url);
                } else {
                    Toast.makeText(this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.news_comments:
                // The discussion screen gets the same public URL as page_url; articleTitle is
                // empty for blog_id articles.
                startActivity(new Intent(this, NewsDiscussionActivity.class).putExtra("page_title", articleTitle)
                        .putExtra("page_url", "https://" + appSettings.getDomainName() + "/blog/" + articleLink));
                return true;
            case android.R.id.home:
                // Routes the up button through onBackPressed so the home-screen redirect applies
                // to it too.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Applies the same rule as onCreateOptionsMenu each time the menu is prepared.
        if (isFromBlog && isSaved) {
            menu.findItem(R.id.news_download).setVisible(false);
            menu.findItem(R.id.news_delete).setVisible(true);
        }
        return true;
    }

    /**
     * Shows the progress bar from page start to page finish. shouldOverrideUrlLoading returns true
     * on every path, so a tapped link never loads in this web view and is handed to another app, a
     * custom tab or AppUtils.openLink.
     */
    private class ArticleWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The favicon is passed on as null.
            super.onPageStarted(view, url, null);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlProvider) {
            // For resolving webpages that contain href having local URLs
            if (!(urlProvider.startsWith("https://") || urlProvider.startsWith("http://"))) {
                if (Uri.parse(urlProvider).getScheme() != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlProvider)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                urlProvider = "http://" + urlProvider;
            }
            // Only for a packageName containing "stucor" is a custom tab tried. If its builder
            // returns null, the link falls through to AppUtils.openLink.
            if (getString(R.string.packageName).contains("stucor")) {
                CustomTabsIntent customTabOpener = AppUtils.getCustomTabsIntent(NewsDetailActivity.this);
                if (customTabOpener != null) {
                    customTabOpener.launchUrl(NewsDetailActivity.this, Uri.parse(urlProvider));
                    return true;
                }
            }
            AppUtils.openLink(NewsDetailActivity.this, urlProvider, true);
            return true;
        }
    }

    /**
     * Returns "no_internet", "true" or "false" for onPostExecute to map to a toast; it reads and
     * changes the shared article field on the background thread.
     */
    private class SaveArticleTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            if (!AppUtils.isNetworkConnected(NewsDetailActivity.this)) {
                return "no_internet";
            }

            try {
                // For blog_id articles the empty item is first filled from blogs/description/get;
                // any failure here is printed and the save goes on with whatever fields are set.
                if (needsDescriptionFetch) {
                    Map<String, String> params = new HashMap<>();
                    params.put("url", articleLink);
                    try {

                        ApiResponse response = ApiClient.sendGet("blogs/description/get", params);
                        // Only status 200 parses the body; any other code leaves the item
                        // unfilled.
                        if (response.getStatusCode() == 200) {
                            String blogStr = response.getBody();
                            JSONObject blogObject = new JSONObject(blogStr);
                            JSONObject dataObject = blogObject.getJSONObject("blogs");
                            JSONArray jsonArray = dataObject.getJSONArray("data");
                            // Only the first entry of blogs.data is used; an empty array throws
                            // and is caught below.
                            JSONObject json_data = jsonArray.getJSONObject(0);
                            JSONObject resourceObject = json_data.getJSONObject("galridex:resource");
                            article.setId(json_data.getString("_id"));
                            article.setAuthor(resourceObject.getString("galridex:author"));
                            article.setDescription(resourceObject.getString("galridex:text"));
                            article.setLink(resourceObject.getString("galridex:url"));
                            article.setTitle(resourceObject.getString("galridex:title"));
                            article.setCover(resourceObject.optBoolean("galridex:cover", false));

                            // Cover size falls back to 600 high and 400 wide when those fields are
                            // absent; without a cover the item keeps whatever size it holds.
                            if (article.isCover()) {
                                article.setImgHeight(resourceObject.optInt("galridex:coverHeight", 600));
                                article.setImgWidth(resourceObject.optInt("galridex:coverWidth", 400));
                            }

                            JSONObject dateObj = json_data.getJSONObject("createdDate");
                            // createdDate is an object whose "$date" string is converted by
                            // AppUtils.formatIsoDateTime.
                            String dateStr = dateObj.getString("$date");
                            article.setPubdate(AppUtils.formatIsoDateTime(dateStr));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                int ret;
                // Blog articles pass a JSON string of id, height and width as the last argument,
                // such as {"id":"a1","height":600,"width":400}; others pass the item's clean
                // regex.
                if (isFromBlog) {
                    JSONObject cleanObj = new JSONObject();
                    cleanObj.put("id", article.getId());
                    cleanObj.put("height", article.getImgHeight());
                    cleanObj.put("width", article.getImgWidth());
                    ret = ArticleStore.saveArticle(NewsDetailActivity.this,
                            article.getLink().trim(), article.getDescription(),
                            article.getPubdate(), article.getTitle(),
                            cleanObj.toString());
                }

                else
                    ret = ArticleStore.saveArticle(NewsDetailActivity.this,
                            article.getLink().trim(), article.getDescription(),
                            article.getPubdate(), article.getTitle(),
                            article.getCleanRegex());
                // A positive result from ArticleStore.saveArticle counts as success; any exception
                // in the block is reported as "false".
                return ret > 0 ? "true" : "false";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // On success, isSaved is set and the menu rebuilt, so save turns into delete for blog
            // articles.
            if (result.equals("true")) {

                if (isFromBlog)
                    RssItemsFragment.needsRefresh = true;

                Toast.makeText(NewsDetailActivity.this, getString(R.string.article_saved_success_msg), Toast.LENGTH_SHORT).show();
                isSaved = true;
                invalidateOptionsMenu();
            } else if (result.equals("false")) {
                Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            } else if (result.equals("no_internet")) {
                Toast.makeText(NewsDetailActivity.this, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
