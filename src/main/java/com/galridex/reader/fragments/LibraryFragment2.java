/*
 * Shows one library tab, picked by the TAB_TITLE argument. "All eBooks" pages server results 12 at
 * a time and can be narrowed by a search query or a subject chip. "Recent" rebuilds its list from
 * the settings store, and "Downloaded" reads the stored book list filtered by the downloaded-id
 * list. Each loader fills the shared books list through toBookEntity. The task's onPostExecute
 * then hands that list to BookListAdapter and sets the empty-state views. Views must be bound in
 * onCreateView before onActivityCreated uses them, and onActivityCreated creates bookAdapter
 * before onStart registers its download receivers.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.reader.adapters.BookListAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.customviews.WrapContentLinearLayoutManager;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.SubjectCategoryEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.storage.OfflineStore;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Library fragment for the "All eBooks", "Recent" and "Downloaded" tabs.
 * The "All eBooks" tab adds subject category chips, a search-result header
 * and paged loading of 12 books at a time.
 */
public class LibraryFragment2 extends Fragment implements BookListAdapter.ItemClickListener {

    // ── Views ────────────────────────────────────────────────────────────────
    private RecyclerView bookGrid;
    /**
     * Horizontal row of subject chips, made visible only on the All eBooks tab when no search is
     * active.
     */
    private RecyclerView categoryList;
    private TextView noBookMessage;
    private ImageView emptyIcon;
    private Button noContentButton;
    /**
     * Header text reading showing results for the query; it sits inside searchResultContainer.
     */
    private TextView searchResultLabel;
    private LinearLayout searchResultContainer;
    /**
     * The centre spinner is for a first-page or full load; the footer spinner below is only for
     * All eBooks load-more pages.
     */
    private ProgressBar progressBar;
    private ProgressBar footerProgressBar;

    // ── Data ─────────────────────────────────────────────────────────────────
    private Context context;
    /**
     * Compared literally against "All eBooks", "Recent" and "Downloaded". With the empty default
     * none of them match, so LoadBooksTask reports no_internet for such a fragment.
     */
    public String tabTitle = "";
    private BookListAdapter bookAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * Built by splitting the stored comma-separated id string with whitespace around commas
     * removed, e.g. "12, 34 ,56" gives ["12","34","56"]. The list is fixed-size and is replaced as
     * a whole, never changed in place.
     */
    private List<String> downloadedIds = new ArrayList<>();
    /**
     * One buffer that every loader clears and refills. During load-more it holds only the newest
     * page, which onPostExecute appends to the adapter rather than replacing.
     */
    private final ArrayList<BookEntity> books = new ArrayList<>();
    /**
     * Set when a reader is opened from the Recent tab, so the Recent list is rebuilt on return. It
     * survives recreation through onSaveInstanceState.
     */
    private boolean refreshRecent = false;
    private String searchQuery = "";
    /**
     * Set when the coupon screen is launched from the empty state. onResume consumes it to reload
     * an empty list.
     */
    private boolean redeemPending = false;
    /**
     * Offset of the current All eBooks page, sent as the skip parameter. It is 0 for the first
     * page and grows by 12 for each load-more.
     */
    private int skip = 0;
    /**
     * Copied from loadBooks' argument so LoadBooksTask.onPreExecute can choose between a fresh
     * load and the next page.
     */
    private boolean loadMore = false;

    private AppSettingsStore prefs;
    /**
     * Static, last attached activity, used for intents, toasts and login redirects from any
     * instance.
     */
    public static Activity activity;
    /**
     * Used to post the recent-book save so it runs after the current message, which includes the
     * startActivity call.
     */
    Handler handler = new Handler();
    ApplicationLevel appLevel;

    /**
     * Kept so that starting a new load can cancel the old one and onDestroyView can cancel all
     * three.
     */
    private LoadBooksTask loadTask;
    private FetchCategoriesTask categoryTask;
    private SubjectBooksTask subjectTask;

    // ═════════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Non-Activity contexts leave the static activity as it was.
        if (context instanceof Activity) activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        // Clears the static only if it still points to this fragment's host, so a newer attachment
        // is not wiped.
        if (activity == context) activity = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the bound views are ready to configure here.
        appLevel = ApplicationLevel.getInstance();

        if (savedInstanceState != null) {
            // Restores a pending Recent refresh recorded before recreation.
            refreshRecent = savedInstanceState.getBoolean("refresh_recent_books");
        }

        Bundle args = getArguments();
        if (args != null) {
            tabTitle     = args.getString("TAB_TITLE");
            searchQuery  = args.getString("SEARCH_QUERY");
        }

        prefs       = AppSettingsStore.getInstance(context);
        // Ids are read now so toBookEntity can label each book Download or Remove.
        downloadedIds = Arrays.asList(prefs.getDownloadedBooksIdList().split("\\s*,\\s*"));
        // A fresh, empty adapter is made for every new view; the kept books are pushed into it
        // below.
        bookAdapter = new BookListAdapter(getActivity(), new ArrayList<>(), this, this);
        bookGrid.setAdapter(bookAdapter);

        // When the fragment keeps its book list across a view rebuild, the list is not fetched
        // again. The kept list is given to the new adapter and the spinner is hidden.
        if (books.size() == 0) {
            loadBooks(false);
        } else {
            bookAdapter.updateBooks(books);
            progressBar.setVisibility(View.GONE);
        }

        // Show category chips only on All eBooks with no search active
        if (tabTitle.equals("All eBooks") && searchQuery.isEmpty()) {
            categoryList.setVisibility(View.VISIBLE);
            categoryAdapter = new CategoryAdapter();
            categoryList.setLayoutManager(new WrapContentLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            categoryList.setAdapter(categoryAdapter);
            // categoryAdapter was just created, so its list is empty and categories are fetched
            // every time this branch runs.
            if (categoryAdapter.categories.size() == 0) {
                fetchCategories();
            }
        } else {
            categoryList.setVisibility(View.GONE);
        }

        // Runs on every view creation, whichever tab this is.
        AppUtils.promptEmailVerification(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout holds the book grid, chip row, empty-state views, search header and both
        // spinners.
        View view = inflater.inflate(R.layout.library_book_category_fragment, container, false);

        bookGrid              = view.findViewById(R.id.org_book_gridview);
        categoryList          = view.findViewById(R.id.book_subject_category_list);
        noBookMessage         = view.findViewById(R.id.library_no_book_message);
        emptyIcon             = view.findViewById(R.id.empty_list_icon);
        noContentButton       = view.findViewById(R.id.no_content_button);
        Button clearSearchButton = view.findViewById(R.id.clear_search_button);
        searchResultLabel     = view.findViewById(R.id.search_result_label);
        searchResultContainer = view.findViewById(R.id.search_result_label_container);
        progressBar           = view.findViewById(R.id.book_progress_bar);
        footerProgressBar     = view.findViewById(R.id.library_footer_progress_bar);

        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        bookGrid.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.assessment_catagory_columns)));

        // Empty-state views stay hidden until a load reports no_data or no_internet.
        emptyIcon.setVisibility(View.GONE);
        noBookMessage.setVisibility(View.GONE);
        noContentButton.setVisibility(View.GONE);

        // The action is chosen by the button's current label, which LoadBooksTask.onPostExecute
        // sets for each status. Labels are compared case-insensitively with the localized strings,
        // so any new label must match one of these branches.
        noContentButton.setOnClickListener(v -> {
            String btnText = noContentButton.getText().toString();
            if (btnText.equalsIgnoreCase(appLevel.getLocalizedString(R.string.try_again, "try_again"))) {
                // try_again reloads the first page and the chips, but only when the device is
                // online.
                if (AppUtils.isNetworkConnected(context)) { loadBooks(false); fetchCategories(); }
            } else if (btnText.equalsIgnoreCase(appLevel.getLocalizedString(R.string.apply_access_code, "apply_access_code"))) {
                // Marked so that onResume reloads the list after the coupon screen closes.
                redeemPending = true;
                startActivity(new Intent(activity, RedeemCouponActivity.class));
            } else if (btnText.equalsIgnoreCase(getString(R.string.back_to_library))) {
                resetLibrary();
            } else if (btnText.equalsIgnoreCase(getString(R.string.gotostore))) {
                ((HomeScreenActivity) activity).goToTab("Store");
            } else if (btnText.equalsIgnoreCase("START READING NOW") || btnText.equalsIgnoreCase(getString(R.string.download_now))) {
                // container is the parent passed to onCreateView; the view pager is looked up from
                // it.
                if (container != null) {
                    ViewPager vp = container.findViewById(R.id.organizationLibraryViewPager);
                    // Moves to the third page only when the pager has exactly three pages;
                    // otherwise the tap does nothing.
                    if (vp != null && vp.getAdapter().getCount() == 3) vp.setCurrentItem(2);
                }
            }
        });

        // Clearing the search reloads the unfiltered first page and rebuilds the chips.
        clearSearchButton.setOnClickListener(v -> resetLibrary());

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelled AsyncTasks call onCancelled instead of onPostExecute, so results do not reach
        // views of a destroyed layout.
        if (loadTask != null) loadTask.cancel(true);
        if (categoryTask != null) categoryTask.cancel(true);
        if (subjectTask != null) subjectTask.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a coupon redeem, an empty list is reloaded from page one and the tab refresh below
        // is skipped by returning.
        if (redeemPending) {
            redeemPending = false;
            if (books.size() == 0) {
                bookAdapter.clearData();
                skip = 0;
                loadBooks(false);
                return;
            }
        }

        // loadRecentBooks runs on the main thread here, so books is filled by the time the size
        // check below runs.
        if (tabTitle.equals("Recent") && refreshRecent) {
            refreshRecent = false;
            downloadedIds = Arrays.asList(prefs.getDownloadedBooksIdList().split("\\s*,\\s*"));
            books.clear();
            loadRecentBooks();
            // If the rebuilt list is empty, the adapter and empty-state views keep their previous
            // content.
            if (books.size() > 0) {
                bookAdapter.updateBooks(books);
                emptyIcon.setVisibility(View.GONE);
                noBookMessage.setVisibility(View.GONE);
                noContentButton.setVisibility(View.GONE);
            }
        } else if (tabTitle.equals("All eBooks") && books.size() > 0
                && (LibraryFragment.downloadingFlag || LibraryFragment.allBookFlag)) {
            // The download flags live in LibraryFragment. downloadingFlag only redraws, while
            // allBookFlag is consumed once after the statuses are updated with fresh ids.
            downloadedIds = Arrays.asList(prefs.getDownloadedBooksIdList().split("\\s*,\\s*"));
            if (LibraryFragment.downloadingFlag) {
                bookAdapter.refreshList();
            } else if (LibraryFragment.allBookFlag) {
                LibraryFragment.allBookFlag = false;
                bookAdapter.updateDownloadStatuses(downloadedIds);
                bookAdapter.refreshList();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onActivityCreated reads back.
        outState.putBoolean("refresh_recent_books", refreshRecent);
    }

    @Override
    public void onStart() {
        // Receivers are registered on start and unregistered on stop, so the adapter only listens
        // while the fragment is started.
        bookAdapter.registerDownloadReceivers();
        super.onStart();
    }

    @Override
    public void onStop() {
        bookAdapter.unregisterDownloadReceivers();
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Chips and the search header never show on the Downloaded or Recent tabs.
        if (tabTitle.equals("Downloaded") || tabTitle.equals("Recent")) {
            categoryList.setVisibility(View.GONE);
            searchResultContainer.setVisibility(View.GONE);
        }
        // The Downloaded list reloads only once for each time downloadBookFlag is set, which this
        // branch clears first.
        if (tabTitle.equals("Downloaded") && isVisibleToUser && LibraryFragment.downloadBookFlag) {
            LibraryFragment.downloadBookFlag = false;
            downloadedIds = Arrays.asList(prefs.getDownloadedBooksIdList().split("\\s*,\\s*"));
            books.clear();
            loadBooks(false);
        } else if (isVisibleToUser && tabTitle.equals("Recent") && !refreshRecent) {
            refreshRecent = false;
            downloadedIds = Arrays.asList(prefs.getDownloadedBooksIdList().split("\\s*,\\s*"));
            books.clear();
            loadRecentBooks();
            if (books.size() > 0) {
                bookAdapter.updateBooks(books);
                emptyIcon.setVisibility(View.GONE);
                noBookMessage.setVisibility(View.GONE);
                noContentButton.setVisibility(View.GONE);
            }
        } else if (isVisibleToUser && tabTitle.equals("All eBooks") && books.size() > 0) {
            // The search header follows the query. Download statuses are then refreshed the same
            // way onResume does it.
            if (searchQuery != null && !searchQuery.isEmpty()) {
                searchResultContainer.setVisibility(View.VISIBLE);
            } else {
                searchResultContainer.setVisibility(View.GONE);
            }
            downloadedIds = Arrays.asList(prefs.getDownloadedBooksIdList().split("\\s*,\\s*"));
            if (LibraryFragment.downloadingFlag) {
                bookAdapter.refreshList();
            } else if (LibraryFragment.allBookFlag) {
                LibraryFragment.allBookFlag = false;
                bookAdapter.updateDownloadStatuses(downloadedIds);
                bookAdapter.refreshList();
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // BookListAdapter.ItemClickListener
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public void onBookClicked(BookEntity book) {
        // Book type comes from toBookEntity, which falls back to "reflow". Fixed and PDF books
        // open only when downloaded; otherwise the tap does nothing.
        if (book.getBookType().equalsIgnoreCase("fixed")) {
            if (bookAdapter.isBookDownloaded(book.getBookIdExist())) openFixedReader(book, true);
        } else if (book.getBookType().equalsIgnoreCase("pdf")) {
            if (bookAdapter.isBookDownloaded(book.getBookIdExist())) openPdfReader(book);
        } else {
            // A reflow book opens locally when downloaded, opens with the download flag false when
            // online, and otherwise shows an alert.
            if (bookAdapter.isBookDownloaded(book.getBookIdExist())) {
                openReflowReader(book, true);
            } else if (AppUtils.isNetworkConnected(activity)) {
                openReflowReader(book, false);
            } else {
                AppUtils.showAlertDialog(activity, getString(R.string.error),
                        "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Internal helpers – private
    // ═════════════════════════════════════════════════════════════════════════

    private void resetLibrary() {
        // Drops the search and reloads the unfiltered first page before the chips are refetched.
        // Both loads are asynchronous.
        searchQuery = "";
        searchResultContainer.setVisibility(View.GONE);
        downloadedIds = Arrays.asList(prefs.getDownloadedBooksIdList().split("\\s*,\\s*"));
        books.clear();
        bookAdapter.clearData();
        loadBooks(false);
        // A new chip adapter is installed when there is none or when the current one holds chips.
        // An existing empty adapter is reused.
        if (categoryAdapter == null || categoryAdapter.categories.size() != 0) {
            categoryAdapter = new CategoryAdapter();
            categoryList.setLayoutManager(new WrapContentLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            categoryList.setAdapter(categoryAdapter);
        }
        fetchCategories();
    }

    private void fetchCategories() {
        // When offline, the chip row is hidden and no task is started.
        if (AppUtils.isNetworkConnected(context)) {
            if (categoryTask != null) categoryTask.cancel(true);
            categoryTask = new FetchCategoriesTask();
            // THREAD_POOL_EXECUTOR lets the chip fetch run alongside the serial book loads started
            // with execute().
            categoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            categoryList.setVisibility(View.GONE);
        }
    }

    /**
     * Subject loads use execute(), like loadBooks, so on Honeycomb and later they run one at a
     * time with the paged loader. Starting one cancels the other.
     */
    private void startSubjectLoad(String subject) {
        // Cancelling both tasks keeps only one loader writing into the shared books list.
        if (subjectTask != null) subjectTask.cancel(true);
        if (loadTask != null) loadTask.cancel(true);
        subjectTask = new SubjectBooksTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            subjectTask.execute(subject);
        } else {
            subjectTask.execute(subject);
        }
    }

    /**
     * Reads fields from the nested "galridex:resource" object. getJSONObject and getString throw
     * JSONException when a key is missing, and the list loaders catch it outside their loop, so
     * books keeps the entries parsed before the failure.
     */
    private BookEntity toBookEntity(JSONObject obj) throws JSONException {
        BookEntity book = new BookEntity();
        book.setBookJsonObject(obj.toString());
        book.setBookIdExist(obj.getJSONObject("galridex:resource").getString("id"));
        // A book with no "galridex:format" is treated as reflow. onBookClicked relies on this value
        // to pick the reader.
        book.setBookType(obj.getJSONObject("galridex:resource").has("galridex:format")
                ? obj.getJSONObject("galridex:resource").optString("galridex:format") : "reflow");
        // An author field may be an array or a single string; both are joined with commas. For
        // example ["A","B"] builds ",A,B" and the leading comma is then cut to give "A,B".
        String author = "";
        if (obj.getJSONObject("galridex:resource").getJSONObject("galridex:authors").has("galridex:author")) {
            JSONArray arr;
            if (obj.getJSONObject("galridex:resource").getJSONObject("galridex:authors").get("galridex:author") instanceof JSONArray) {
                arr = obj.getJSONObject("galridex:resource").getJSONObject("galridex:authors").getJSONArray("galridex:author");
            } else {
                arr = new JSONArray();
                arr.put(obj.getJSONObject("galridex:resource").getJSONObject("galridex:authors").getString("galridex:author"));
            }
            for (byte a = 0; a < arr.length(); a++) author += "," + arr.getString(a);
            if (author.length() > 0) author = author.substring(1, author.length());
        }
        book.setAuthor(author);
        // Two ids are kept. _id goes to bookId, while the resource id goes to bookIdExist, which
        // download checks, recents and readers use.
        book.setBookId(obj.getString("_id"));
        // The label becomes "Remove" when the resource id is in downloadedIds and "Download"
        // otherwise.
        book.setDonloadStatus(downloadedIds.contains(obj.getJSONObject("galridex:resource").getString("id")) ? "Remove" : "Download");
        // The cover address is the fixed base path, then "/books/", the resource id and "/cover".
        book.setThumbnailUrl(new StringBuilder("https://books-server.example/readerapi/")
                .append("/books/")
                .append(obj.getJSONObject("galridex:resource").getString("id"))
                .append("/cover").toString());
        // A missing title becomes an empty string instead of throwing.
        book.setTitle(obj.getJSONObject("galridex:resource").optString("galridex:title", ""));
        return book;
    }

    /**
     * Expects a top-level JSON array of book objects, such as the one collectDownloadedBooks
     * returns.
     */
    private void loadBooksFromArray(String json) {
        try {
            JSONArray arr = new JSONArray(json);
            books.clear();
            for (int i = 0; i < arr.length(); i++) books.add(toBookEntity(arr.getJSONObject(i)));
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Expects an object with a "data" array. Books no longer in downloadedIds are left out, and
     * their stored JSON is removed through the adapter.
     */
    private void loadDownloadedBooks(String json) {
        try {
            JSONArray arr = new JSONObject(json).getJSONArray("data");
            books.clear();
            for (int i = 0; i < arr.length(); i++) {
                BookEntity b = toBookEntity(arr.getJSONObject(i));
                if (downloadedIds.contains(b.getBookIdExist())) books.add(b);
                else bookAdapter.removeBookJsonFromDb(b.getBookIdExist());
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Search and paged results arrive nested as data.data.
     */
    private void loadSearchResults(String json) {
        try {
            JSONArray arr = new JSONObject(json).getJSONObject("data").getJSONArray("data");
            books.clear();
            for (int i = 0; i < arr.length(); i++) books.add(toBookEntity(arr.getJSONObject(i)));
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Subject results carry the book array directly under "data".
     */
    private void loadSubjectBooks(String json) {
        try {
            JSONArray arr = new JSONObject(json).getJSONArray("data");
            books.clear();
            for (int i = 0; i < arr.length(); i++) books.add(toBookEntity(arr.getJSONObject(i)));
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Takes the stored list in its array-of-subjects form. For each subject it reads that
     * subject's cached book JSON and keeps the downloaded books. It then saves them as
     * {"data":[...]}, so the next read starts with "{" and goes to loadDownloadedBooks. The local
     * books array shadows the field, which loadBooksFromArray fills from the returned string.
     */
    private String collectDownloadedBooks(String json) {
        JSONObject response = new JSONObject();
        JSONArray books = new JSONArray();
        JSONArray subjectsArray;
        try {
            subjectsArray = new JSONArray(json);
            for (int i = 0; i < subjectsArray.length(); i++) {
                JSONObject subjectObject = subjectsArray.getJSONObject(i);
                String subject = subjectObject.getJSONObject("_id").getString("subject");
                String subjectBooksJson = OfflineStore.getSubjectBooksJson(ApplicationLevel.getInstance().getUserId(), activity, subject);
                // A subject with no cached JSON (empty string) is skipped.
                if (!subjectBooksJson.equals("")) {
                    JSONObject subjectBooksJsonObject = new JSONObject(subjectBooksJson);
                    JSONArray subjectBooks = subjectBooksJsonObject.getJSONArray("data");
                    for (int j = 0; j < subjectBooks.length(); j++) {
                        JSONObject bookObject = subjectBooks.getJSONObject(j);
                        if (downloadedIds.contains(bookObject.getJSONObject("galridex:resource").getString("id")))
                            books.put(bookObject);
                    }
                }
            }
            // On a JSONException the save is skipped and the books gathered so far are returned.
            response.put("data", books);
            OfflineStore.saveBookList(appLevel.getUserId(), activity, response.toString());
        } catch (JSONException e) {}

        return books.toString();
    }

    /**
     * Called on the background thread by LoadBooksTask and on the main thread by onResume and
     * setUserVisibleHint. If reading the store throws, the string stays empty and books ends
     * empty.
     */
    private void loadRecentBooks() {
        String recentBooks = "";
        try {
            recentBooks = prefs.getRecentBooks();
        } catch (JSONException e) { e.printStackTrace(); }
        books.clear();
        if (recentBooks.length() > 0) {
            try {
                JSONArray arr = new JSONArray(recentBooks);
                for (byte b = 0; b < arr.length(); b++) {
                    JSONObject obj = arr.getJSONObject(b);
                    // Each recent entry wraps the full book object under "book_json".
                    books.add(toBookEntity(obj.getJSONObject("book_json")));
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    /**
     * Books with an empty JSON string are not recorded. Otherwise the entry is stored with its
     * resource id and the current time in milliseconds.
     */
    private void saveRecentBook(BookEntity book) {
        if (book.getBookJsonObject().length() > 0) {
            try {
                JSONObject json = new JSONObject(book.getBookJsonObject());
                prefs.setRecentBook(json, book.getBookIdExist(), System.currentTimeMillis());
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Public helpers
    // ═════════════════════════════════════════════════════════════════════════

    public int getSkip() { return skip; }

    /**
     * Only toggles visibility, so the icon and texts keep whatever the last load set.
     */
    public void showEmptyState() {
        emptyIcon.setVisibility(View.VISIBLE);
        noBookMessage.setVisibility(View.VISIBLE);
        noContentButton.setVisibility(View.VISIBLE);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Book loading and reader open methods – public
    // ═════════════════════════════════════════════════════════════════════════

    public void loadBooks(boolean loadmore) {
        // loadMore is read later in onPreExecute. Both book tasks are cancelled so a stale result
        // cannot overwrite the new one.
        loadMore = loadmore;
        if (loadTask != null) loadTask.cancel(true);
        if (subjectTask != null) subjectTask.cancel(true);
        loadTask = new LoadBooksTask();
        loadTask.execute();
    }

    public void openReflowReader(final BookEntity book, boolean isDownloaded) {
        // The recent-book save is posted to the handler, so it runs after this method, including
        // startActivity, has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (book.getBookJsonObject().length() > 0) {
                    try {
                        JSONObject json = new JSONObject(book.getBookJsonObject());
                        prefs.setRecentBook(json, book.getBookIdExist(), System.currentTimeMillis());
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        });
        // Makes the Recent list rebuild when this fragment resumes.
        if (tabTitle.equals("Recent")) refreshRecent = true;
        Intent intent = new Intent(activity, ReflowReaderActivity.class);
        intent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        intent.putExtra("BOOK_TITLE", book.getTitle());
        intent.putExtra("BOOK_DOWNLOAD_FLAG", isDownloaded);
        // Library opens are never samples.
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(intent);
    }

    /**
     * Same flow as openReflowReader, but it launches the fixed-format reader.
     */
    public void openFixedReader(final BookEntity book, boolean isDownloaded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (book.getBookJsonObject().length() > 0) {
                    try {
                        JSONObject json = new JSONObject(book.getBookJsonObject());
                        prefs.setRecentBook(json, book.getBookIdExist(), System.currentTimeMillis());
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        });
        if (tabTitle.equals("Recent")) refreshRecent = true;
        Intent intent = new Intent(activity, FixedFormatReaderActivity.class);
        intent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        intent.putExtra("BOOK_TITLE", book.getTitle());
        intent.putExtra("BOOK_DOWNLOAD_FLAG", isDownloaded);
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(intent);
    }

    public void openPdfReader(final BookEntity book) {
        // Uses saveRecentBook, which does the same save as the reflow and fixed readers.
        handler.post(() -> saveRecentBook(book));

        if (tabTitle.equals("Recent")) refreshRecent = true;
        Intent intent = new Intent(activity, MainPdfReaderActivity.class);
        intent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        intent.putExtra("BOOK_TITLE", book.getTitle());
        // The PDF reader gets no download flag or sample extra.
        intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(intent);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Inner adapter: Category chips
    // ═════════════════════════════════════════════════════════════════════════

    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Replaced as a whole by setCategories. After a fetch, entry 0 is the selected "All
         * eBooks" chip.
         */
        private ArrayList<SubjectCategoryEntity> categories = new ArrayList<>();

        public void setCategories(ArrayList<SubjectCategoryEntity> categories) {
            this.categories = categories;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() { return categories.size(); }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            SubjectCategoryEntity category = categories.get(position);
            categoryViewHolder.titleView.setText(category.getTitle());

            // The gray background marks unselected chips.
            if (!category.isSelected()) {
                categoryViewHolder.titleView.setBackgroundResource(R.drawable.bg_rounded_left_right_gray);
            } else {
                categoryViewHolder.titleView.setBackgroundResource(R.drawable.bg_rounded_left_right);
            }

            // position is captured at bind time. Tapping the selected chip does nothing; otherwise
            // selection moves to this chip, and the list and paging offset are cleared before the
            // new load.
            categoryViewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (categories.get(position).isSelected()) return;
                    for (SubjectCategoryEntity cat : categories) cat.setSelected(false);
                    categories.get(position).setSelected(true);
                    books.clear();
                    bookAdapter.clearData();
                    skip = 0;
                    // "All eBooks" goes back to paged loading, while any subject loads up to 500
                    // books at once.
                    if (categories.get(position).getTitle().equals("All eBooks")) {
                        loadBooks(false);
                    } else {
                        startSubjectLoad(categories.get(position).getTitle());
                    }
                    // All chips are redrawn so the old selection loses its highlight.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_category_tags_view, parent, false);
            return new CategoryViewHolder(view);
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.store_category_tag_text);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Async tasks
    // ═════════════════════════════════════════════════════════════════════════

    private class LoadBooksTask extends AsyncTask<Void, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute in place of the result argument. It is
         * the same value, since doInBackground returns it.
         */
        String status = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // For a first page, skip resets to 0 and the centre spinner shows. For load-more, skip
            // grows by 12 and the footer spinner shows; after two load-mores skip is 24, so the
            // request asks for items 25–36.
            if (tabTitle.equalsIgnoreCase("All eBooks")) {
                if (!loadMore) {
                    skip = 0;
                    progressBar.setVisibility(View.VISIBLE);
                    footerProgressBar.setVisibility(View.GONE);
                } else {
                    skip += 12;
                    progressBar.setVisibility(View.GONE);
                    footerProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                // The Recent and Downloaded tabs are not paged and use only the centre spinner.
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (tabTitle.equals("Recent")) {
                loadRecentBooks();
                status = books.size() <= 0 ? "no_data" : "true";

            } else if (tabTitle.equals("Downloaded")) {
                // A stored list starting with "[" is in subject-array form and is converted first.
                // Anything else is parsed as an object with "data".
                status = OfflineStore.getBookList(appLevel.getUserId(), activity).trim();
                if (status.isEmpty()) {
                    status = "no_data";
                } else {
                    if (status.startsWith("[")) {
                        loadBooksFromArray(collectDownloadedBooks(status));
                    } else {
                        loadDownloadedBooks(status);
                    }
                }
                // Both forms decide the status by whether books ended up empty.
                status = books.size() <= 0 ? "no_data" : "true";

            } else if (!tabTitle.equals("All eBooks") || !AppUtils.isNetworkConnected(context)) {
                status = "no_internet";
            } else {
                // This placeholder is what the checks below see when the request throws.
                ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("type", "books");
                hashMap.put("queryData", (new JSONObject()).toString());
                hashMap.put("categoryLevel", "1");
                hashMap.put("isVerticalFilters", "false");
                // limit 12 matches the step that onPreExecute adds to skip.
                hashMap.put("limit", "12");
                hashMap.put("skip", "" + skip);
                if (searchQuery != null && searchQuery.length() > 0) {
                    hashMap.put("searchQuery", searchQuery);
                }
                try {
                    apiResponse = ApiClient.sendGetAfterLogin("v1/users/circleData/get", hashMap, true);
                } catch (IllegalStateException e) { e.printStackTrace();
                    status = "false";
                } catch (IOException e) { e.printStackTrace();
                    status = "false";
                }
                // The session-expired reply is recognized by its body text before the status code
                // is checked.
                if (apiResponse.getBody().equals("Auth token do not match")) {
                    status = "Auth token do not match";
                } else if (apiResponse.getStatusCode() == 200) {
                    String responseStr = apiResponse.getBody();
                    loadSearchResults(responseStr);
                    status = books.size() <= 0 ? "no_data" : "true";
                } else {
                    status = "false";
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            footerProgressBar.setVisibility(View.GONE);

            // On an expired session, the login screen opens and the host activity finishes.
            if (status.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.redirectToLogin(activity);
                getActivity().finish();
            } else if (status.equals("true")) {
                // Pages after the first are appended; every other successful load replaces the
                // list.
                if (tabTitle.equals("All eBooks") && skip > 0) {
                    bookAdapter.addBooks(books);
                } else {
                    bookAdapter.updateBooks(books);
                }
                emptyIcon.setVisibility(View.GONE);
                noBookMessage.setVisibility(View.GONE);
                noContentButton.setVisibility(View.GONE);
                // With a search, the header names the query; without one, the chip row is shown.
                if (searchQuery != null && searchQuery.length() > 0) {
                    searchResultContainer.setVisibility(View.VISIBLE);
                    searchResultLabel.setText("showing results for \"" + searchQuery + "\"");
                } else {
                    searchResultContainer.setVisibility(View.GONE);
                    categoryList.setVisibility(View.VISIBLE);
                }
            } else if (status.equals("no_data")) {
                // Each tab sets its own icon, message and button label, and the button's click
                // handler relies on that label.
                if (tabTitle.equals("Recent")) {
                    emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recent_large));
                    noBookMessage.setText(getResources().getString(R.string.no_book_message2));
                    noContentButton.setText(appLevel.getLocalizedString(R.string.apply_access_code, "apply_access_code"));
                } else if (tabTitle.equals("Downloaded")) {
                    emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_large));
                    noBookMessage.setText(getString(R.string.no_data_message));
                    noContentButton.setText(getString(R.string.download_now));
                } else if (tabTitle.equals("All eBooks")) {
                    if (searchQuery != null && searchQuery.length() > 0) {
                        noBookMessage.setText(appLevel.getFormattedLocalizedString(R.string.no_result_found, "no_result_found", searchQuery));
                        noContentButton.setText(getString(R.string.back_to_library));
                    } else {
                        noBookMessage.setText(getResources().getString(R.string.no_book_message));
                        noContentButton.setText(getString(R.string.gotostore));
                    }
                    emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    emptyIcon.setVisibility(View.VISIBLE);
                    noBookMessage.setVisibility(View.VISIBLE);
                    noContentButton.setVisibility(View.VISIBLE);
                    categoryList.setVisibility(View.GONE);
                    searchResultContainer.setVisibility(View.GONE);
                }
                // Shown for every no_data case, including the Recent and Downloaded tabs.
                emptyIcon.setVisibility(View.VISIBLE);
                noBookMessage.setVisibility(View.VISIBLE);
                noContentButton.setVisibility(View.VISIBLE);
            } else if (status.equals("no_internet")) {
                // The try_again label makes the button reload the books and chips.
                emptyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                noBookMessage.setText(appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
                noContentButton.setText(appLevel.getLocalizedString(R.string.try_again, "try_again"));
                emptyIcon.setVisibility(View.VISIBLE);
                noBookMessage.setVisibility(View.VISIBLE);
                noContentButton.setVisibility(View.VISIBLE);
                searchResultContainer.setVisibility(View.GONE);
            } else {
                // Any other status, such as "false", only shows a toast, and the list stays as it
                // was.
                Toast.makeText(activity, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }

            // The static flag in BookListAdapter is cleared after every load that reaches
            // onPostExecute.
            if (BookListAdapter.pendingFullLoad) {
                BookListAdapter.pendingFullLoad = false;
            }
        }
    }

    /**
     * Builds the chip list with "All eBooks" first and selected, followed by one chip per subject
     * read from _id.subject. It returns null on an expired session, a non-200 reply or a parse
     * error.
     */
    private class FetchCategoriesTask extends AsyncTask<String, String, ArrayList<SubjectCategoryEntity>> {

        String response = "";

        @Override
        protected ArrayList<SubjectCategoryEntity> doInBackground(String... params) {
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
            HashMap<String, String> dataMap = new HashMap<>();
            try {
                apiResponse = ApiClient.sendGetAfterLogin("v1/users/books/circles", dataMap, true);
            } catch (IllegalStateException e) { e.printStackTrace(); }
            catch (IOException e) { e.printStackTrace(); }

            if (apiResponse.getStatusCode() == 200) {
                response = apiResponse.getBody();
                // response keeps the expired-session text so that onPostExecute can redirect to
                // login.
                if (response.trim().equals("Auth token do not match")) return null;
                try {
                    final JSONArray json = new JSONArray(response);
                    ArrayList<SubjectCategoryEntity> categories = new ArrayList<>();
                    categories.clear();
                    SubjectCategoryEntity category = new SubjectCategoryEntity();
                    category.setTitle("All eBooks");
                    category.setSelected(true);
                    categories.add(category);
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObject = json.getJSONObject(i);
                        SubjectCategoryEntity subCategory = new SubjectCategoryEntity();
                        subCategory.setTitle(jsonObject.getJSONObject("_id").getString("subject"));
                        subCategory.setSelected(false);
                        categories.add(subCategory);
                    }
                    return categories;
                } catch (JSONException e) { e.printStackTrace(); }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SubjectCategoryEntity> subjectCategoryEntities) {
            super.onPostExecute(subjectCategoryEntities);
            if (response.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.redirectToLogin(activity);
                activity.finish();
            } else {
                // At least one subject besides "All eBooks" is needed; otherwise the chip row
                // keeps its current state. categoryAdapter may not exist yet.
                if (subjectCategoryEntities != null
                        && subjectCategoryEntities.size() > 1
                        && categoryAdapter != null) {
                    categoryList.setVisibility(View.VISIBLE);
                    categoryAdapter.setCategories(subjectCategoryEntities);
                }
            }
        }
    }

    /**
     * Loads up to 500 books of one subject in a single request, with no paging. The subject goes
     * into the path: URLEncoder writes spaces as "+", so they are changed to "%20", e.g. "Social
     * Science" becomes "Social%20Science".
     */
    private class SubjectBooksTask extends AsyncTask<String, String, String> {

        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            if (!AppUtils.isNetworkConnected(context)) {
                result = "no_internet";
            } else {
                ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> hashMap1 = new HashMap<>();
                hashMap1.put("limit", "500");
                hashMap1.put("skip", "0");
                try {
                    apiResponse = ApiClient.sendGetAfterLogin("/books/subjects/" + URLEncoder.encode(strings[0]).replace("+", "%20"), hashMap1, true);
                } catch (IllegalStateException e) { e.printStackTrace(); }
                catch (IOException e) { e.printStackTrace(); }

                if (apiResponse.getStatusCode() == 200) {
                    result = apiResponse.getBody();
                    // The raw expired-session body is returned and checked in onPostExecute.
                    if (result.trim().equals("Auth token do not match")) return result;
                    // Fills the shared books list on the background thread before the status is
                    // set to "true".
                    loadSubjectBooks(result);
                    result = "true";
                } else {
                    result = "false";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressBar.setVisibility(View.GONE);

            if (result.trim().equals("Auth token do not match")) {
                cancel(true);
                AppUtils.redirectToLogin(activity);
                getActivity().finish();
            } else if (result.equals("true")) {
                // A subject list always replaces the adapter's books; it is never appended.
                bookAdapter.updateBooks(books);
            } else if (result.equals("no_internet")) {
                Toast.makeText(activity, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
