/*
 * Shows one store book's details, price and purchase options, its table of contents and a paged
 * row of related books. onCreate wires the views and click handlers, then passes the launch intent
 * to onNewIntent, which takes the book's web URL id from an extra or a deep-link path and starts
 * DescriptionLoadTask. When that task succeeds it stores the parsed book in the shared book field,
 * binds the details and only then starts TocLoadTask and RelatedBooksTask, since both read book.
 * TocLoadTask fills tocJson and tocHtml through parseTableOfContents. RelatedBooksTask fetches
 * pages of 12 into SimilarBooksAdapter, which starts the next page when its last row is bound.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.StoreMenuClickListener;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.BookPurchaseHelper;
import com.galridex.reader.utility.ShareHelper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBookDetailActivity extends AppCompatActivity {

    TextView authorView;
    TextView languageView;
    TextView publisherView;
    TextView typeView;
    TextView actualPrice;
    TextView discountView;
    TextView titleView;
    TextView sizeView;

    Button buyButton;
    Button sampleButton;
    private TextView descriptionLabel;
    private TextView descriptionText;
    private TextView tocText;

    private TextView readMoreDescriptionButton;
    private TextView readMoreTocButton;

    /**
     * Null until DescriptionLoadTask parses a successful response; the click handlers,
     * bindBookDetails and the TOC and related-books tasks all dereference it, while the share
     * action checks it for null first.
     */
    BookEntity book;
    ImageView thumbnailView;
    /**
     * The three task references are kept so onDestroy can cancel whichever is still running;
     * relatedBooksTask is also replaced by the adapter each time it pages.
     */
    private DescriptionLoadTask descriptionTask;
    private TocLoadTask tocTask;
    private RelatedBooksTask relatedBooksTask;

    private String currencySymbol = "";
    /**
     * Raw description from the loaded book, which may hold HTML; it is shown as plain text here
     * but passed unchanged to the description detail screen.
     */
    private String description = "";
    /**
     * Built up by parseTableOfContents through appending, so it starts empty rather than null.
     */
    private String tocHtml = "";
    /**
     * Raw TOC response body, null until TocLoadTask gets a 200; the TOC detail screen receives
     * whatever it holds when the button is tapped.
     */
    private String tocJson;
    private Toolbar toolbar;

    private RequestManager requestManager;

    private String title = "";

    private RecyclerView similarBooksList;
    private SimilarBooksAdapter similarBooksAdapter;
    /**
     * Skip value for the next related-books request. Each RelatedBooksTask adds 12 in onPreExecute
     * before sending, so starting at -12 makes the first request send skip=0 and the second
     * skip=12; a failed request subtracts 12 again so the same page is asked for next time.
     */
    private int relatedBooksOffset = -12;
    private AppSettingsStore preferences;
    /**
     * Left null unless a default country is selected in preferences; null means no country
     * parameter is sent with the description or related-books requests.
     */
    private String country;
    /**
     * Shown by the description and TOC tasks while they run; hidden when the TOC task finishes or
     * when the description load fails.
     */
    private RelativeLayout progressBar;

    @Override
    public void onBackPressed() {
        // When AppUtils reports this as the top activity, the home screen is started before the
        // normal back handling finishes this one.
        if (AppUtils.isTopActivity(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_book_detail_page);

        // One Glide request manager tied to this activity, reused for the header thumbnail and
        // every related-book row.
        requestManager = Glide.with(this);

        currencySymbol = this.getResources().getString(R.string.currency_symbol);
        this.preferences = AppSettingsStore.getInstance(this);
        if (preferences.isDefaultCountryCodeSelected())
            this.country = preferences.getCountryCode();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        progressBar = (RelativeLayout) findViewById(R.id.book_description_progress_bar);
        descriptionText = (TextView) findViewById(R.id.description_text);
        descriptionLabel = (TextView) findViewById(R.id.description_label);
        sizeView = (TextView) findViewById(R.id.bs_item_size);
        readMoreDescriptionButton = (TextView) findViewById(R.id.read_more_description);
        tocText = (TextView) findViewById(R.id.toc_text);
        readMoreTocButton = (TextView) findViewById(R.id.read_more_toc);
        LinearLayout descriptionLayout = (LinearLayout) findViewById(R.id.description_container);
        titleView = (TextView) findViewById(R.id.bs_book_detail_title);
        authorView = (TextView) findViewById(R.id.bs_book_detail_author);
        publisherView = (TextView) findViewById(R.id.bs_book_detail_publisher);
        actualPrice = (TextView) findViewById(R.id.bs_item_price);
        languageView = (TextView) findViewById(R.id.bs_item_count);

        discountView = (TextView) findViewById(R.id.bs_item_discount);
        typeView = (TextView) findViewById(R.id.bs_book_detail_type);
        thumbnailView = (ImageView) findViewById(R.id.bs_book_detail_thumbnail);
        buyButton = (Button) findViewById(R.id.bs_book_buy);
        sampleButton = (Button) findViewById(R.id.preview_sample_button);

        similarBooksList = (RecyclerView) findViewById(R.id.similar_books_horizontal_list);
        // Horizontal list with nested scrolling turned off so it moves with the surrounding page
        // instead of taking vertical scroll gestures.
        similarBooksList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        similarBooksAdapter = new SimilarBooksAdapter();
        similarBooksList.setNestedScrollingEnabled(false);
        similarBooksList.setAdapter(similarBooksAdapter);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-creating the options menu afterwards makes onCreateOptionsMenu recount the
                // cart, so the badge reflects the book just added.
                BookPurchaseHelper.addBookToLibrary(book, StoreBookDetailActivity.this, true);
                invalidateOptionsMenu();
            }
        });

        readMoreDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full description screen with the title and the unstripped description
                // text.
                Intent descriptionIntent = new Intent(StoreBookDetailActivity.this, StoreBookDescriptionDetailActivity.class);
                descriptionIntent.putExtra("BOOK_TITLE", title);
                descriptionIntent.putExtra("BOOK_DESCRIPTION", description);
                startActivity(descriptionIntent);
            }
        });

        readMoreTocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full TOC screen with the raw JSON, not the five-entry HTML preview.
                Intent descriptionIntent = new Intent(StoreBookDetailActivity.this, StoreBookTocDetailActivity.class);
                descriptionIntent.putExtra("BOOK_TITLE", title);
                descriptionIntent.putExtra("BOOK_TOC", tocJson);
                startActivity(descriptionIntent);
            }
        });

        sampleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openBookIntent;

                // The book type is matched ignoring case. Anything other than "fixed" or "pdf" opens
                // the reflowable reader.
                if (book.getBookType().equalsIgnoreCase("fixed")) {
                    openBookIntent = new Intent(StoreBookDetailActivity.this, FixedFormatReaderActivity.class);
                    openBookIntent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
                    openBookIntent.putExtra("BOOK_TITLE", book.getTitle());
                    openBookIntent.putExtra("BOOK_DOWNLOAD_FLAG", false);
                } else if (book.getBookType().equalsIgnoreCase("pdf")) {
                    openBookIntent = new Intent(StoreBookDetailActivity.this, PdfReaderActivity.class);
                    openBookIntent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
                    openBookIntent.putExtra("BOOK_TITLE", book.getTitle());
                } else {
                    openBookIntent = new Intent(StoreBookDetailActivity.this, ReflowReaderActivity.class);
                    openBookIntent.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
                    openBookIntent.putExtra("BOOK_TITLE", book.getTitle());
                    openBookIntent.putExtra("BOOK_DOWNLOAD_FLAG", false);
                }
                // Extras common to every reader: IS_SAMPLE marks the open as a preview and
                // BOOK_WEB_URL identifies the book; only the fixed and reflowable branches also
                // set BOOK_DOWNLOAD_FLAG.
                openBookIntent.putExtra("IS_SAMPLE", true);
                openBookIntent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
                startActivity(openBookIntent);
            }
        });

        Intent intent = getIntent();
        // Routing the first launch through onNewIntent gives a fresh launch and a relaunch of this
        // activity the same loading path.
        onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.store_actionbar_menu2, menu);
        View cartActionBar = menu.findItem(R.id.store_cart_item).getActionView();
        TextView itemCount = (TextView) cartActionBar.findViewById(R.id.txtCount);
        // The cart badge shows the item count from the shared cart instance and is hidden when the
        // cart is empty; it is recomputed whenever the menu is invalidated.
        if (ShoppingCartDialogFragment.getInstance().getItems().size() > 0) {
            itemCount.setVisibility(View.VISIBLE);
            itemCount.setText(String.format("%d", ShoppingCartDialogFragment.getInstance().getItems().size()));
        } else {
            itemCount.setVisibility(View.GONE);
        }
        cartActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingCartDialogFragment dialog = ShoppingCartDialogFragment.getInstance();
                // An empty cart only shows a toast; otherwise the cart dialog is shown over this
                // screen.
                if (dialog.isCartEmpty()) {
                    Toast.makeText(StoreBookDetailActivity.this, ApplicationLevel.getInstance().getLocalizedString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
                } else {
                    dialog.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the background work, and AsyncTask then runs onCancelled instead
        // of onPostExecute, so no callback touches the views of a destroyed activity.
        if (descriptionTask != null)
            descriptionTask.cancel(true);

        if (tocTask != null)
            tocTask.cancel(true);

        if (relatedBooksTask != null)
            relatedBooksTask.cancel(true);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String bookWebUrlId;

        // An explicit BOOK_WEB_URL extra wins over any deep-link data on the intent.
        if (intent.hasExtra("BOOK_WEB_URL")) {
            bookWebUrlId = intent.getStringExtra("BOOK_WEB_URL");
        } else {
            String bookUrl = intent.getData() != null ? intent.getData().getEncodedPath() : null;

            // Deep links carry the web URL id as the last path segment
            if (bookUrl != null && bookUrl.length() > 0) {
                // Example: an encoded path "/store/eBooks/description/abc-123" gives start just
                // past the last slash and the substring "abc-123"; a path ending in "/" yields an
                // empty id.
                int start = bookUrl.lastIndexOf("/") + 1;
                int end = bookUrl.length();
                bookWebUrlId = bookUrl.substring(start, end);
            } else {
                bookWebUrlId = "";
            }
        }
        // Each intent starts a new description load and replaces the stored task reference.
        descriptionTask = new DescriptionLoadTask();
        descriptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{bookWebUrlId});

        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.store_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        } else if (id == R.id.share) {

            // The shared link is built from the configured domain plus the web URL id; a missing
            // book or an empty id shows the generic error toast instead.
            if (book != null && !book.getWebUrlId().isEmpty()) {
                String link = "https://" + preferences.getDomainName() + "/store/eBooks/description/" + book.getWebUrlId();
                ShareHelper shareHelper = new ShareHelper();
                shareHelper.share(StoreBookDetailActivity.this, link);
            } else {
                Toast.makeText(StoreBookDetailActivity.this, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills every header view from book; it must run on the main thread after book is set, which
     * is why it is only called from DescriptionLoadTask.onPostExecute.
     */
    private void bindBookDetails() {

        Uri.parse("android-app://" + getResources().getString(R.string.packageName)
                + "/http/" + ApplicationLevel.getInstance().getOrganisationDomain() + "/store/eBooks/description/" + book.getWebUrlId());

        title = book.getTitle();
        Jsoup.parse(book.getDescription()).text();

        buyButton.setVisibility(View.VISIBLE);

        // The sample button appears only when the book offers a sample and the organisation option
        // readSampleBookSupport is enabled; INVISIBLE keeps its layout space.
        sampleButton.setVisibility((book.isSample() && AppSettingsStore.getInstance(this).isOrganisationOptionEnabled("readSampleBookSupport")) ? View.VISIBLE : View.INVISIBLE);

        requestManager.load(book.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(thumbnailView);

        if (getSupportActionBar() != null) {
            ActionBar bar = getSupportActionBar();
            bar.setTitle(title != null ? title : "");
        }

        // Html.fromHtml lets the label stay in the default colour while the value is drawn in the
        // accent colour.
        authorView.setText(Html.fromHtml("By: <font color='#e66f47'>" + book.getAuthor() + "</font>"));
        languageView.setText(Html.fromHtml("Language: <font color='#e66f47'>" + book.getDisplayLanguage() + "</font>"));
        publisherView.setText(Html.fromHtml("Publisher: <font color='#e66f47'>" + book.getPublisher() + "</font>"));

        // The same case-insensitive type match as the sample button, so the label agrees with the
        // reader that would open.
        if (book.getBookType().equalsIgnoreCase("fixed"))
            typeView.setText(Html.fromHtml("Type: <font color='#e66f47'>Fixed Layout</font>"));
        else if (book.getBookType().equalsIgnoreCase("pdf"))
            typeView.setText(Html.fromHtml("Type: <font color='#e66f47'>PDF</font>"));
        else
            typeView.setText(Html.fromHtml("Type: <font color='#e66f47'>Reflowable</font>"));

        // The size row is hidden when the value is null or the literal string "null".
        if (book.getSizeInMb() == null || book.getSizeInMb().equals("null"))
            sizeView.setVisibility(View.GONE);
        else
            sizeView.setText(Html.fromHtml("Size: <font color='#e66f47'>" + book.getSizeInMb() + "</font>"));

        titleView.setText(book.getTitle());

        String discount = book.getDiscount();
        String actualPriceTemp = book.getMrp();

        // The discount must be a numeric string; a positive value strikes through the MRP and
        // shows the rounded percentage, e.g. "12.6" gives "(13% OFF)". Otherwise the
        // strike-through flag is cleared with a bit mask so other paint flags survive.
        if (Double.parseDouble(discount) > 0) {
            actualPrice.setText(currencySymbol + actualPriceTemp);
            actualPrice.setPaintFlags(actualPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountView.setText("(" + Math.round(Double.parseDouble(discount)) + "% OFF)");
        } else {
            actualPrice.setText(currencySymbol + actualPriceTemp);
            actualPrice.setPaintFlags(actualPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            discountView.setText("");
        }

        // Default label shows the selling price, not the MRP.
        buyButton.setText("BUY " + currencySymbol + book.getPrice());

        // Only the exact string "0" counts as free, for either price or MRP; then the MRP is
        // blanked and the label becomes ADD, overriding the discount text set above.
        if (book.getPrice().equals("0") || actualPriceTemp.equals("0")) {
            actualPrice.setText("");
            discountView.setText("FREE");
            buyButton.setText("ADD");
        }
    }

    /**
     * Fetches one book by its web URL id on a pool thread, parses it into book and reports "true"
     * or "false" to onPostExecute on the main thread.
     */
    private class DescriptionLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Starting response used when sendGet throws, so the status check below still has an
            // object to read.
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            ApplicationLevel.getInstance().getOrganisationId();

            Map<String, String> queryParams = new HashMap<>();

            if (country != null)
                queryParams.put("country", country);

            try {
                // The id is URL-encoded as UTF-8 so characters such as spaces or slashes stay
                // inside a single path segment.
                response = ApiClient.sendGet("books/description/" + URLEncoder.encode(params[0], "UTF-8"), queryParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject bookObj = new JSONObject(response.getBody());
                    JSONArray bookListArr = bookObj.getJSONArray("data");
                    // Only the first element of data is used; an empty array throws JSONException,
                    // which is reported as "false".
                    JSONObject bookInfo = bookListArr.getJSONObject(0);
                    // Written on the background thread; AsyncTask runs onPostExecute after
                    // doInBackground returns, so the main thread sees this value there.
                    book = AppUtils.parseStoreProduct(bookInfo, "eBooks", country);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }

                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String parsed) {
            super.onPostExecute(parsed);

            if (parsed.equals("true")) {
                description = book.getDescription();
                // A null, empty or "{}" description counts as missing: the label is hidden and
                // fixed how-to text is shown instead.
                if (description != null && description.length() > 0 && !description.equals("{}")) {
                    // Jsoup strips the markup so only the body's plain text is displayed.
                    Document document = Jsoup.parse(description);
                    descriptionText.setText(document.body().text());
                } else {
                    descriptionLabel.setVisibility(View.GONE);
                    descriptionText.setText(Html.fromHtml("<html><body style=\"margin:20px;\"><div>" + "<h3>How to use</h3>"
                            + "<p>After successful purchase, this eBook would be added to your Library." +
                            "You can access the Library in the following ways :</p>" +
                            "<ul><li>In Android app, you can download eBook from My eBooks section " +
                            "</li></ul></div></body></html>"));
                }
                // The TOC and related-books loads start only here because both build their request
                // paths from book.
                tocTask = new TocLoadTask();
                tocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                relatedBooksTask = new RelatedBooksTask();
                relatedBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                bindBookDetails();
            } else {
                // On failure nothing else is loaded; the spinner is hidden and a generic error
                // toast is shown.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(StoreBookDetailActivity.this, StoreBookDetailActivity.this.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the table of contents for the book's existing id and turns it into a short HTML
     * preview.
     */
    private class TocLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> queryParams = new HashMap<>();

            try {
                response = ApiClient.sendGet("/books/" + book.getBookIdExist() + "/toc", queryParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The broad catch turns any exception while storing or parsing the TOC into a "false"
            // result.
            try {
                if (response.getStatusCode() == 200) {
                    // The raw body is stored before parsing so the TOC detail screen can use it
                    // even though only five entries are previewed.
                    tocJson = response.getBody();
                    parseTableOfContents();
                    return "true";
                } else {
                    return "false";
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }

        }

        @Override
        protected void onPostExecute(String parsed) {
            super.onPostExecute(parsed);

            // The spinner is hidden whether or not the TOC loaded, since this is the last task
            // that shows it.
            progressBar.setVisibility(View.GONE);

            if (parsed.equals("true")) {
                tocText.setText(Html.fromHtml(tocHtml));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches one page of up to 12 related books after the current offset and hands them to the
     * adapter on success.
     */
    private class RelatedBooksTask extends AsyncTask<Void, Void, String> {

        /**
         * Per-task list, so each page is appended to the adapter exactly once.
         */
        ArrayList<BookEntity> books;

        public RelatedBooksTask() {
            books = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... voids) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);

            Map<String, String> queryParams = new HashMap<>();
            // The request asks for eBooks with an empty query object, a page size of 12 and the
            // current skip.
            queryParams.put("queryData", "{}");
            queryParams.put("type", "eBooks");
            queryParams.put("skip", relatedBooksOffset + "");
            queryParams.put("limit", "12");

            if (country != null)
                queryParams.put("country", country);

            try {
                String apiKey = ApplicationLevel.getInstance().getOrganisationId();
                // The path uses the organisation id and the book's id to scope the related-books
                // lookup.
                response = ApiClient.sendGet("bs/organizations/" + apiKey + "/content/" + book.getBookId() + "/related/get/v2", queryParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject storeJson = new JSONObject(response.getBody());
                    JSONArray bookListArr = storeJson.getJSONArray("data");

                    for (byte i = 0; i < bookListArr.length(); ++i) {
                        JSONObject bookInfo = bookListArr.getJSONObject(i);
                        books.add(AppUtils.parseStoreProduct(bookInfo, "eBooks", country));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String parsed) {
            super.onPostExecute(parsed);

            // Cleared before the result is handled so the next bind of the last row may page
            // again.
            similarBooksAdapter.loading = false;

            if (parsed.equals("true")) {
                similarBooksAdapter.addBooks(books);
            } else {
                // Rolls back the increment from onPreExecute; e.g. offset 12 after a failed second
                // page goes back to 0, so the next attempt sends skip=12 again.
                relatedBooksOffset -= 12;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the request always sends the
            // advanced offset.
            relatedBooksOffset += 12;
        }
    }

    /**
     * Holds the related books and starts the next page when its last row is bound and no request
     * is pending.
     */
    private class SimilarBooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<BookEntity> books;
        /**
         * True while a page request is in flight, which keeps repeated binds of the last row from
         * starting more requests.
         */
        private boolean loading;


        public SimilarBooksAdapter() {
            books = new ArrayList<>();
            loading = false;
        }

        private boolean isLastPosition(int position) {
            return books.size() - 1 == position;
        }

        /**
         * Example: after the first page offset is 0; 12 books are not below 12, so another page is
         * fetched and offset becomes 12. If that page holds 7, 19 is below 24 and paging stops.
         */
        private void loadMoreIfNeeded() {
            // Only request another page when the previous one came back full
            if (books.size() < relatedBooksOffset + 12) {
                return;
            }

            loading = true;

            // Any earlier task is cancelled before its reference is replaced by the new one.
            if (relatedBooksTask != null) {
                relatedBooksTask.cancel(true);
            }

            relatedBooksTask = new RelatedBooksTask();
            relatedBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void addBooks(ArrayList<BookEntity> books) {
            if (books != null)
                this.books.addAll(books);

            // A full refresh rebinds every row, including the last one, which can start the next
            // page.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_grid_view_item, parent, false);
            return new SimilarBookViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SimilarBookViewHolder myHolder = (SimilarBookViewHolder) holder;

            // The row spinner appears only on the last row, and only when loadMoreIfNeeded
            // actually set loading.
            if (isLastPosition(position) && !loading) {
                loadMoreIfNeeded();

                myHolder.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            } else
                myHolder.progressBar.setVisibility(View.GONE);

            final BookEntity item = books.get(position);

            myHolder.storeItemTitleView.setText(item.getTitle());

            // Exact "0" for price or MRP shows Free; the strike-through is cleared because
            // recycled rows may still carry it from an earlier book.
            if (item.getPrice().equals("0") || item.getMrp().equals("0")) {
                myHolder.mrpView.setText("");
                myHolder.mrpView.setPaintFlags(myHolder.mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                myHolder.priceView.setText("Free");
            } else {
                // A positive discount strikes through the MRP and shows the price; otherwise only
                // the plain MRP is shown.
                double discount = Double.parseDouble(item.getDiscount());
                if (discount > 0.0) {
                    myHolder.mrpView.setText(currencySymbol + item.getMrp());
                    myHolder.mrpView.setPaintFlags(myHolder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    myHolder.priceView.setText(currencySymbol + item.getPrice());
                } else {
                    myHolder.mrpView.setText(currencySymbol + item.getMrp());
                    myHolder.mrpView.setPaintFlags(myHolder.mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    myHolder.priceView.setText("");
                }
            }

            requestManager.load(item.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(myHolder.thumbnailImage);
            myHolder.thumbnailTitleView.setText(item.getTitle());

            // A non-empty question count takes the publisher's place on the row.
            if (item.getTotalQuestionCount() != null && item.getTotalQuestionCount().length() > 0)
                myHolder.thumbnailPublisherView.setText(item.getTotalQuestionCount() + " Questions");
            else
                myHolder.thumbnailPublisherView.setText(item.getPublisher());


            // The overflow listener reads the book from this tag at click time, since it is
            // attached once per holder.
            myHolder.overflowMenuButton.setTag(item);

            myHolder.thumbnailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a new detail screen for the tapped book and finishes this one, so
                    // tapping through related books does not stack detail pages.
                    Intent intent = new Intent(StoreBookDetailActivity.this, StoreBookDetailActivity.class);
                    intent.putExtra("BOOK_WEB_URL", item.getWebUrlId());
                    StoreBookDetailActivity.this.finish();
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return books.size();
        }

        private class SimilarBookViewHolder extends RecyclerView.ViewHolder {
            private TextView mrpView;
            private TextView priceView;
            private ImageView thumbnailImage;
            private ImageView overflowMenuButton;
            private TextView thumbnailTitleView;
            private TextView storeItemTitleView;
            private TextView thumbnailPublisherView;
            private ProgressBar progressBar;

            public SimilarBookViewHolder(View itemView) {
                super(itemView);
                mrpView = (TextView) itemView.findViewById(R.id.mrp_store_item);
                priceView = (TextView) itemView.findViewById(R.id.price_store_item);
                thumbnailTitleView = (TextView) itemView.findViewById(R.id.thumbnail_title);
                storeItemTitleView = (TextView) itemView.findViewById(R.id.store_item_title);
                thumbnailPublisherView = (TextView) itemView.findViewById(R.id.thumbnail_publisher);
                thumbnailImage = (ImageView) itemView.findViewById(R.id.img_store_item);
                overflowMenuButton = (ImageView) itemView.findViewById(R.id.store_item_overflow_menu);
                progressBar = (ProgressBar) itemView.findViewById(R.id.small_progress_bar);

                // One listener per holder, created with this activity; it acts on whichever book
                // the button is tagged with when tapped.
                overflowMenuButton.setOnClickListener(new StoreMenuClickListener(StoreBookDetailActivity.this));
            }
        }
    }

    /**
     * Appends the labels of at most the first five "toc" entries in tocJson to tocHtml, each
     * followed by "<br>", then trims the final break and wraps the result. It runs on
     * TocLoadTask's background thread, and tocHtml is read in onPostExecute.
     */
    public void parseTableOfContents() {
        try {
            JSONObject openTocObj = null;
            openTocObj = new JSONObject(tocJson);
            JSONArray tocArr = null;
            tocArr = openTocObj.getJSONArray("toc");
            // Only the first five entries are shown in the preview
            for (byte i = 0; i < tocArr.length() && i != 5; ++i) {
                JSONObject elem = tocArr.getJSONObject(i);
                tocHtml += elem.getString("label") + "<br>";
            }
            // Removes the trailing four-character "<br>"; e.g. "Intro<br>Ch1<br>" becomes
            // "Intro<br>Ch1". An empty "toc" array makes this substring throw, which the catch
            // below logs.
            tocHtml = tocHtml.substring(0, tocHtml.length() - 4);
            tocHtml = "<html></body>" + tocHtml + "</body></html>";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
