/*
 * Lists the user's bookmarked questions, 100 per request, each drawn as a small HTML page in its
 * own WebView. onActivityCreated loads bundled script, jQuery, MathJax and stylesheet resources
 * into a header and footer that wrap each bookmark's markup, then attaches the adapter and starts
 * the first fetch. BookmarkFetchTask calls "bookmark/get" at the current skip offset, filtered by
 * assessment id in search mode, and appends results to the shared bookmarks list. Binding the last
 * row requests the next page when the previous one came back full. Tapping a card calls from
 * JavaScript into openQuestionDetail, which runs AssessmentLoadTask with the bookmark's id.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.QuestionBookMarkEntity;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AssessmentLoadTask;

import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionBookmarkFragment extends Fragment {

    /**
     * Offset of the page being fetched: onPreExecute resets it to 0 for a fresh load or adds 100
     * for the next page.
     */
    private int skip = 0;
    private String assessmentId = "";
    private BookmarkFetchTask fetchTask;
    private RecyclerView bookmarkList;
    private QuestionBookmarkAdapter adapter;
    private ProgressBar progressBar,footerProgressBar;
    /**
     * Read by onPreExecute to choose between a fresh load and a next-page load; set back to false
     * when the task finishes.
     */
    boolean loadingMore = false;
    private TextView noDataText;
    private AssessmentLoadTask questionTask;
    private String headerHtml;
    private String footerHtml;
    /**
     * Grows only in onPostExecute; onActivityCreated starts a fresh load only while it is empty.
     */
    private ArrayList<QuestionBookMarkEntity> bookmarks = new ArrayList<>();
    private Context context;
    private ApplicationLevel appLevel;
    private String styleHtml = "";
    private String scriptHtml = "";
    private String jqueryHtml = "";
    private String mathJaxHtml = "";
    /**
     * Set while a next-page fetch is pending so repeated binds of the last row don't start more;
     * cleared in onPostExecute.
     */
    private boolean pagingRequested = false;
    /**
     * Set when the arguments carry SEARCH_QUERY; the request is then filtered by assessmentId.
     */
    private boolean searchMode = false;

    public int getSkip() {
        return skip;
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older task's results
     * are not appended.
     */
    public void loadBookmarks(boolean loadingMore) {
        this.loadingMore = loadingMore;
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }

        fetchTask = new BookmarkFetchTask();
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels any earlier question load before starting one for the given id.
     */
    public void openQuestionDetail(String questionId) {
        if (questionTask != null) {
            questionTask.cancel(true);
        }
        questionTask = new AssessmentLoadTask(getActivity(), questionId);
        questionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BookmarkFetchTask extends AsyncTask<Void, Void, String> {

        /**
         * Filled on the worker thread and moved into bookmarks only in onPostExecute, on the UI
         * thread.
         */
        private final ArrayList<QuestionBookMarkEntity> fetched = new ArrayList<>();

        @Override
        protected String doInBackground(Void... params) {

            // Results are "true", "false" or "no_internet".
            if (getActivity() == null) return "false";
            ApiResponse response;

            if (AppUtils.isNetworkConnected(getActivity())) {
                Map<String, String> parameters = new HashMap<>();

                parameters.put("type", "question");

                parameters.put("limit", String.valueOf(100));
                parameters.put("skip", String.valueOf(skip));

                if (assessmentId == null) assessmentId = "";


                // In search mode the filter is sent as a JSON string in the "queries" parameter,
                // shaped {"assessmentId":<id>}.
                if(searchMode) {
                    try{
                        JSONObject queryObject = new JSONObject();
                        queryObject.put("assessmentId", assessmentId);
                        parameters.put("queries", queryObject.toString());
                    } catch (Exception e) {
                    e.printStackTrace();
                }
                }

                try {
                    response = ApiClient.sendGet("bookmark/get", parameters);

                    // Each field read with getString is required; one missing field throws
                    // JSONException, the page reports "false" and nothing is appended.
                    if (response.getStatusCode() == 200) {
                        JSONObject responseObject = new JSONObject(response.getBody());
                        JSONArray array = responseObject.getJSONArray("data");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject resObject = array.getJSONObject(i);
                            QuestionBookMarkEntity entity = new QuestionBookMarkEntity();
                            entity.setCourseId(resObject.getString("courseId"));
                            String cDate = resObject.getJSONObject("createdDate").getString("$date");
                            entity.setCreatedDate(AppUtils.formatIsoDateTime(cDate));
                            entity.setId(resObject.getString("_id"));
                            entity.setQuestionId(resObject.getString("itemId"));
                            entity.setQuestionText(resObject.getString("textSummary"));
                            entity.setQuizId(resObject.getString("assessmentId"));
                            entity.setQuizTitle(resObject.getString("quizeTitle"));
                            fetched.add(entity);
                        }

                        return "true";
                    } else {
                        return "false";

                    }
                } catch (IOException |JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "no_internet";

            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips all UI updates if the fragment was detached while the request ran.
            if(!isAdded()) return;
            if (getActivity() == null) return;
            footerProgressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingMore = false;
            if (result.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.redirectToLogin(context);
                getActivity().finish();

            } else if (result.equalsIgnoreCase("true")) {

                // Appends rather than replaces, so pages accumulate; the empty message shows only
                // when the whole list is still empty.
                bookmarks.addAll(fetched);
                adapter.refresh();
                if (adapter.getItemCount() == 0) {
                    noDataText.setText(appLevel.getLocalizedString(R.string.no_data_found, "no_data_found"));
                    noDataText.setVisibility(View.VISIBLE);
                }
            } else {
                if (result.equals("no_internet")) {
                    Toast.makeText(getContext(), appLevel.getLocalizedString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();

                }
            }

            if (pagingRequested) {
                pagingRequested = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            noDataText.setVisibility(View.GONE);

            // Example: first load uses skip 0; with 100 items, binding row 99 calls
            // loadBookmarks(true), skip becomes 100 and items 100 to 199 are requested. The main
            // spinner covers a fresh load and the footer spinner later pages.
            if (loadingMore) {
                skip = skip + 100;
                progressBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);

            } else {
                skip = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);


            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        Resources res = getResources();

        try {
            Bundle args = getArguments();
            // SEARCH_QUERY only switches on search mode; ASSESSMENT_id supplies the filter value.
            if (args != null && args.containsKey("SEARCH_QUERY")) {
                searchMode = true;
                args.getString("SEARCH_QUERY");
                assessmentId = args.getString("ASSESSMENT_id","");
                bookmarks.clear();
            }

            // Inline the bundled scripts and stylesheet into the page template
            InputStream rawResource = res.openRawResource(R.raw.question_bookmark);
            // Each resource is read with one read of available() bytes and decoded with the
            // platform default charset; because one catch covers all four reads, a failure leaves
            // every later part as an empty string.
            int length = rawResource.available();
            byte[] buffer = new byte[length];
            rawResource.read(buffer);
            scriptHtml = "\n\n<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n</script>\n\n";
            rawResource.close();

            rawResource = res.openRawResource(R.raw.jquery_min);
            length = rawResource.available();
            buffer = new byte[length];
            rawResource.read(buffer);
            jqueryHtml = "\n\n<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n</script>\n\n";
            rawResource.close();

            rawResource = res.openRawResource(R.raw.mathjax);
            length = rawResource.available();
            buffer = new byte[length];
            rawResource.read(buffer);
            mathJaxHtml = "\n<script type=\"text/javascript\">\n" + new String(buffer) + "\n</script>\n";
            rawResource.close();

            rawResource = res.openRawResource(R.raw.bookmark);
            length = rawResource.available();
            buffer = new byte[length];
            rawResource.read(buffer);
            styleHtml = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
            rawResource.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The header holds the viewport meta, stylesheet, jQuery, bookmark script and a MathJax
        // loader from the app's assets; the bundled mathjax script goes in the footer, after the
        // card, so it runs once the question markup has been parsed.
        headerHtml = "<html> <head>\n\n" + "<meta name=\"viewport\" " + "content=\"width=device-width, user-scalable=no, initial-scale=1\"/"
                + " http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n" + styleHtml + "\n\n\n\n" + jqueryHtml + "\n\n"
                + scriptHtml + "\n\n\n\n" + "<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n\n\n</head><body>";


        footerHtml = mathJaxHtml + "</body>\n\n</html>";

        // bookmarkList comes from onCreateView, which runs before this method.
        adapter = new QuestionBookmarkAdapter();
        bookmarkList.setAdapter(adapter);


        // A list that already holds items is shown without fetching again.
        if(bookmarks.size() == 0)
            loadBookmarks(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_courses_fragment, container, false);

        bookmarkList = (RecyclerView) view.findViewById(R.id.course_items_list);
        progressBar = (ProgressBar) view.findViewById(R.id.course_progress_bar);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.course_footer_progress_bar);
        noDataText = (TextView) view.findViewById(R.id.no_data_text);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        int columnsCount = getResources().getInteger(R.integer.store_courses_columns_count_list);
        bookmarkList.setLayoutManager(new GridLayoutManager(getActivity(), columnsCount));


        return view;

    }

    @Override
    public void onDestroy() {
        // Only the question task is cancelled here.
        if (questionTask != null) {
            questionTask.cancel(true);
        }
        super.onDestroy();
    }

    private class QuestionBookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public void refresh() {
            notifyDataSetChanged();
        }

        private boolean isLastItem(int position) {
            return bookmarks.size() - 1 == position;
        }

        // Only request another page when the last one came back full
        private void loadNextPageIfNeeded() {
            // Example: with skip 100 and 200 bookmarks the last page was full (200 >= 200) and the
            // next one is requested; with 150 it returns and paging ends.
            if (bookmarks.size() < getSkip() + 100) return;
            pagingRequested = true;
            loadBookmarks(true);
        }

        @Override
        public int getItemCount() {
            return bookmarks.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BookmarkViewHolder bookmarkViewHolder = (BookmarkViewHolder) holder;
            QuestionBookMarkEntity entity = bookmarks.get(position);
            bookmarkViewHolder.bind(entity, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.bookmark_webview_item, parent, false);
            return new BookmarkViewHolder(itemView);
        }

        private class BookmarkViewHolder extends RecyclerView.ViewHolder {

            private WebView webView;

            public BookmarkViewHolder(View itemView) {
                super(itemView);
                webView = (WebView) itemView.findViewById(R.id.webview);
            }

            /**
             * Escapes a value for the card HTML; null becomes the literal text "null".
             */
            private String htmlText(Object value) {
                return value == null ? "null" : TextUtils.htmlEncode(String.valueOf(value));
            }

            public void bind(final QuestionBookMarkEntity entity, int position) {

                // Binding the last row is what triggers paging, and pagingRequested blocks repeat
                // requests while one is pending.
                if (isLastItem(position) && !pagingRequested) {
                    loadNextPageIfNeeded();
                }

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setLoadsImagesAutomatically(true);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setVerticalScrollBarEnabled(false);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

                // The id, quiz id, title and date are escaped; the question text goes in
                // unescaped, so its HTML is rendered as markup.
                String content = "<div onclick=\"bookmark.performClick()\" class=\"question_text\" data-id='"+htmlText(entity.getId())+"' data-quizid='"+htmlText(entity.getQuizId())+"'>\n"+htmlText(entity.getQuizTitle())+"<div class=\"date\">"+htmlText(entity.getCreatedDate())+"</div><div class=\"question\">" +entity.getQuestionText()
                        +"</div>\n</div> ";

                // The "bookmark" object is what the div's onclick calls; JavascriptInterface
                // methods run on a WebView background thread, and this one passes the bookmark's
                // id to openQuestionDetail.
                webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void performClick() {
                        openQuestionDetail(entity.getId());
                    }
                }, "bookmark");

                // The base URL sets the origin for relative URLs; the page is header, card and
                // footer joined.
                webView.loadDataWithBaseURL("https://reader-api.example/readerapi/", headerHtml + content + footerHtml, "text/html", "UTF-8", null);
            }
        }
    }
}
