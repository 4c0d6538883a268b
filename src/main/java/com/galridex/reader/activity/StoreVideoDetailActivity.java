/*
 * Shows the store detail screen for one video. onCreate wires the views and calls onNewIntent,
 * which takes an id from the intent and starts VideoDescriptionTask. That task fetches the item on
 * a background thread and stores it in the shared book field. On success it fills the description,
 * binds the header through bindBookDetails and starts RelatedVideosTask. RelatedVideosTask loads
 * related items in pages of 12, tracked by skipOffset. RelatedVideosAdapter asks for the next page
 * when its last row is bound. Tapping a related thumbnail finishes this screen and reopens it for
 * that item.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClient;
import app.network.ApiResponse;
import app.callbacks.StoreMenuClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.BookPurchaseHelper;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.ShareHelper;

import org.jsoup.nodes.Document;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreVideoDetailActivity extends AppCompatActivity {

    /**
     * Loaded from resources in onCreate and put before every price shown in the header and in list
     * rows.
     */
    private String currencySymbol = "";

    /**
     * Written by VideoDescriptionTask on a background thread and read on the UI thread once
     * onPostExecute runs. It stays null until the first successful fetch, and RelatedVideosTask,
     * bindBookDetails and share all read it.
     */
    private BookEntity book;
    /**
     * Holds the raw HTML description. The read-more screen gets this unflattened string, while
     * descriptionText shows the Jsoup plain text.
     */
    private String bookDescription = "";

    private ApplicationLevel app;
    private AppSettingsStore userSession;
    private RequestManager glideRequests;

    private VideoDescriptionTask descriptionTask;
    private RelatedVideosTask relatedTask;

    private String bookTitle = "";
    private String country;

    private RelativeLayout descriptionProgressBar;
    private LinearLayout descriptionContainer;
    private TextView descriptionText;

    private TextView titleView;
    private TextView publisherView;
    private TextView priceView;
    private TextView discountView;
    private Button buyButton;

    private ImageView thumbnailView;
    private RelatedVideosAdapter relatedAdapter;
    /**
     * RelatedVideosTask.onPreExecute adds 12 before each request, so the first request sends skip
     * 0 and the second sends skip 12. A failed request subtracts the 12 again.
     */
    private int skipOffset = -12; /* -12 to 0 to adjust the counter */

    /**
     * Fetches one item by its web id and stores it in book. The result strings "true" and "false"
     * tell onPostExecute which branch to take.
     */
    private class VideoDescriptionTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Placeholder response: when sendGet throws, this object is what the status check
            // below sees.
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            ApplicationLevel.getInstance().getOrganisationId();
            Map<String, String> paramsMap = new HashMap();

            if (country != null) {
                paramsMap.put("country", country);
            }

            String encodedURL = "";
            try {
                // Percent-encodes the id so it becomes a single path segment; for example "/"
                // becomes "%2F" and a space becomes "+".
                encodedURL = URLEncoder.encode(strings[0], "UTF-8");
                response = ApiClient.sendGet("videos/description/" + encodedURL, paramsMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    // Only the first element of the data array is used. An empty array throws
                    // JSONException and the task returns "false".
                    JSONObject data = new JSONObject(response.getBody()).getJSONArray("data").getJSONObject(0);
                    book = AppUtils.parseStoreProduct(data, "videos", country);
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Hidden on both outcomes, so a failed fetch leaves no spinner behind the toast.
            descriptionProgressBar.setVisibility(View.GONE);
            if (s.equals("true")) {

                bookDescription = book.getDescription();
                // A description that is null, empty or the literal "{}" counts as absent, and the
                // whole description block is hidden.
                if (bookDescription != null && bookDescription.length() > 0 && !bookDescription.equals("{}")) {
                    // Jsoup parses the HTML and body().text() flattens it, e.g. "<p>Hi
                    // <b>there</b></p>" becomes "Hi there".
                    Document doc = org.jsoup.Jsoup.parse(bookDescription);
                    descriptionText.setText(doc.body().text());
                } else {
                    descriptionContainer.setVisibility(View.GONE);
                }

                // The related request needs book.getBookId(), so it can only start after this
                // successful fetch.
                relatedTask = new RelatedVideosTask();
                relatedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                bindBookDetails();
            } else {
                Toast.makeText(StoreVideoDetailActivity.this, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            descriptionProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private class RelatedVideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<BookEntity> items;
        /**
         * Stops a second page request while one is in flight. loadMore sets it; addItems or the
         * failure branch of RelatedVideosTask clears it.
         */
        private boolean loading = false;

        public RelatedVideosAdapter() {
            items = new ArrayList<>();
        }

        /**
         * On an empty list this compares against -1, so no position matches and no paging starts.
         */
        private boolean isLastPosition(int position) {
            return items.size() - 1 == position;
        }

        private void loadMore() {
            // Stops paging once the last page came back short. After the first fetch skipOffset is
            // 0, so 12 items allow a request for skip 12, but 7 items (7 < 12) end paging. loading
            // is cleared by addItems after a successful fetch, or directly when a fetch fails.
            if (items.size() < (skipOffset + 12)) {
                return;
            }
            loading = true;
            // Cancels any earlier related request so that only the newest page request is in
            // flight.
            if (relatedTask != null) {
                relatedTask.cancel(true);
            }
            relatedTask = new RelatedVideosTask();
            relatedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Clears loading even when the page is null, so paging can still go on after an empty
         * result.
         */
        public void addItems(ArrayList<BookEntity> items) {
            if (items != null) {
                this.items.addAll(items);
            }
            loading = false;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            VideoViewHolder holder = (VideoViewHolder) viewHolder;

            // Paging starts when the last row is bound and no request is pending.
            if (isLastPosition(position) && !loading) {
                loadMore();
                // loading is true here only if loadMore actually started a request. When paging
                // has ended the flag stays false and the spinner stays hidden.
                holder.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }

            holder.titleView.setText(items.get(position).getTitle());
            // Treated as free when either price or MRP is exactly the string "0". This is a string
            // comparison, so "0.0" does not match.
            if (items.get(position).getPrice().equals("0") || items.get(position).getMrp().equals("0")) {
                holder.mrpView.setText("");
                // Row views are recycled, so the strike-through flag must be cleared here or a
                // previous discounted row's styling would remain.
                holder.mrpView.setPaintFlags(holder.mrpView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.priceView.setText("Free");
            } else {

                // A discount string that is not numeric throws NumberFormatException here during
                // binding.
                double discount = Double.parseDouble(items.get(position).getDiscount());
                if (discount > 0) {
                    // Discounted row: e.g. MRP 500 and price 400 show a struck-through
                    // "<symbol>500" with "<symbol>400" beside it.
                    holder.mrpView.setText(currencySymbol + items.get(position).getMrp());
                    holder.mrpView.setPaintFlags(holder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    holder.priceView.setText(currencySymbol + items.get(position).getPrice());
                } else {
                    // Undiscounted row: only the MRP is shown, unstruck, and the price text is
                    // left blank.
                    holder.mrpView.setText(currencySymbol + items.get(position).getMrp());
                    holder.mrpView.setPaintFlags(holder.mrpView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    holder.priceView.setText("");
                }
            }

            glideRequests.load(items.get(position).getThumbnailUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnailView);

            // The position tag is read back by onItemClick. The overflow button gets the whole
            // entity as its tag for StoreMenuClickListener.
            holder.thumbnailView.setTag(Integer.valueOf(position));
            holder.overflowButton.setTag(items.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.store_end_level_video_grid_view_item, viewGroup, false);
            return new VideoViewHolder(view);
        }

        private class VideoViewHolder extends RecyclerView.ViewHolder {

            private TextView mrpView;
            private TextView priceView;
            private TextView titleView;
            private ImageView thumbnailView;
            private ImageView overflowButton;
            private ProgressBar progressBar;

            public VideoViewHolder(View itemView) {
                super(itemView);
                mrpView = (TextView) itemView.findViewById(R.id.mrp_store_item);
                priceView = (TextView) itemView.findViewById(R.id.price_store_item);
                titleView = (TextView) itemView.findViewById(R.id.store_item_title);
                thumbnailView = (ImageView) itemView.findViewById(R.id.img_store_item);
                overflowButton = (ImageView) itemView.findViewById(R.id.store_item_overflow_menu);
                progressBar = (ProgressBar) itemView.findViewById(R.id.small_progress_bar);

                // A new listener is created per holder, not per bind, bound to this activity.
                overflowButton.setOnClickListener(new StoreMenuClickListener(StoreVideoDetailActivity.this));
                thumbnailView.setOnClickListener(v -> onItemClick(v));
            }

            private void onItemClick(View view) {
                // Uses the position stored as a tag at bind time, not the holder's own adapter
                // position.
                int position = (int) view.getTag();

                BookEntity bookEntity = items.get(position);
                Intent intent = new Intent(StoreVideoDetailActivity.this, StoreVideoDetailActivity.class);
                intent.putExtra("VIDEO_WEB_URL", bookEntity.getWebUrlId());

                // Finishing first means the new detail screen replaces this one instead of
                // stacking on top of it.
                finish();

                startActivity(intent);
            }
        }
    }

    /**
     * Fetches one page of related items for the current book. skipOffset chooses the page and is
     * adjusted in both onPreExecute and onPostExecute.
     */
    private class RelatedVideosTask extends AsyncTask<Void, Void, String> {

        /**
         * Holds only this page's items, which are handed to the adapter on success.
         */
        ArrayList<BookEntity> books;

        public RelatedVideosTask() {
            books = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... voids) {
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> paramsMap = new HashMap<>();

            paramsMap.put("queryData", "{}");
            paramsMap.put("type", "videos");
            // Already advanced by onPreExecute, so this is the offset of the page being requested.
            paramsMap.put("skip", "" + skipOffset);
            paramsMap.put("limit", "12");

            if (country != null) {
                paramsMap.put("country", country);
            }

            try {
                // book is non-null here because this task is only started after a successful
                // description fetch.
                response = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/content/" + book.getBookId() + "/related/get", paramsMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONArray data = new JSONObject(response.getBody()).getJSONArray("data");

                    for (byte i = 0; i < data.length(); ++i) {
                        // This local book shadows the activity field; the field is not changed.
                        BookEntity book = AppUtils.parseStoreProduct(data.getJSONObject(i), "videos", country);
                        books.add(book);
                    }

                    return "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equals("true")) {
                relatedAdapter.addItems(books);
            } else {
                // Rewinds the offset so the next attempt asks for the same page, e.g. a failed
                // skip 12 goes back to 0.
                skipOffset -= 12;
                // Clears the flag so that binding the last row again can retry.
                relatedAdapter.loading = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the request sees the
            // new value; the first call turns -12 into 0.
            skipOffset += 12;
        }
    }

    /**
     * The buy button only becomes visible in bindBookDetails, so book is set whenever this click
     * can happen.
     */
    private void onBuyClick(View view) {
        boolean inCreaseCounter = true;
        BookPurchaseHelper.addBookToLibrary(book, StoreVideoDetailActivity.this, inCreaseCounter);
    }

    /**
     * Passes the raw HTML description, not the flattened text shown on this screen.
     */
    private void onReadMoreClick(View view) {
        Intent intent = new Intent(StoreVideoDetailActivity.this, StoreBookDescriptionDetailActivity.class);
        intent.putExtra("BOOK_TITLE", bookTitle);
        intent.putExtra("BOOK_DESCRIPTION", bookDescription);
        startActivity(intent);
    }

    /**
     * Same empty-cart check as the cart case in onOptionsItemSelected, used by the cart action
     * view's own click listener.
     */
    private void onCartClick(View view) {
        ShoppingCartDialogFragment cartDialogFragment = ShoppingCartDialogFragment.getInstance();
        if (cartDialogFragment.isCartEmpty()) {
            Toast.makeText(this, ApplicationLevel.getInstance().getLocalizedString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
        } else {
            cartDialogFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
        }
    }

    /**
     * Called on the UI thread after a successful fetch. It fills the header views and labels the
     * buy button from the fetched book.
     */
    private void bindBookDetails() {
        bookTitle = book.getTitle();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(bookTitle);
        }

        buyButton.setVisibility(View.VISIBLE);

        String mrp, discount;

        glideRequests
                .load(book.getThumbnailUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbnailView);

        publisherView.setText(book.getPublisher());
        titleView.setText(book.getTitle());

        discount = book.getDiscount();
        mrp = book.getMrp();

        // A discount above zero strikes through the MRP and shows the rounded percentage, e.g.
        // 33.5 becomes "(34% OFF)".
        if (Double.parseDouble(discount) > 0) {
            priceView.setText(currencySymbol + mrp);
            priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountView.setText("(" + Math.round(Double.parseDouble(discount)) + "% OFF)");

        } else {
            priceView.setText(currencySymbol + mrp);
            priceView.setPaintFlags(priceView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            discountView.setText("");
        }

        // The button shows the selling price, while priceView shows the MRP.
        buyButton.setText("BUY " + currencySymbol + book.getPrice());

        // Applied last so it overrides everything above: a "0" price or MRP blanks priceView,
        // shows "FREE" and relabels the button "ADD".
        if (book.getPrice().equals("0") || mrp.equals("0")) {
            priceView.setText("");
            discountView.setText("FREE");
            buyButton.setText("ADD");
        }
    }

    @Override
    public void onBackPressed() {
        // When AppUtils reports this screen as the top activity, HomeScreenActivity is started
        // before normal back handling finishes this one.
        if (AppUtils.isTopActivity(this)) {
            startActivity(new Intent(this, HomeScreenActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_video_detail);

        glideRequests = Glide.with(this);

        currencySymbol = getResources().getString(R.string.currency_symbol);

        app = ApplicationLevel.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        userSession = AppSettingsStore.getInstance(this);

        // country is set only when a default country code is selected; otherwise it stays null and
        // both requests leave out the country parameter.
        if (userSession.isDefaultCountryCodeSelected()) {
            country = userSession.getCountryCode();
        }

        descriptionProgressBar = (RelativeLayout) findViewById(R.id.video_description_progress_bar);
        descriptionContainer = (LinearLayout) findViewById(R.id.description_container);
        descriptionText = (TextView) findViewById(R.id.description_text);
        TextView readMoreDescriptionView = (TextView) findViewById(R.id.read_more_description);

        titleView = (TextView) findViewById(R.id.video_title);
        publisherView = (TextView) findViewById(R.id.video_publisher);
        priceView = (TextView) findViewById(R.id.item_price);
        discountView = (TextView) findViewById(R.id.item_discount);
        buyButton = (Button) findViewById(R.id.video_buy_btn);
        thumbnailView = (ImageView) findViewById(R.id.video_thumbnail);

        readMoreDescriptionView.setText(app.getLocalizedString(R.string.read_more, "read_more"));

        RecyclerView relatedVideosListView = (RecyclerView) findViewById(R.id.related_videos_horizontal_list);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        relatedVideosListView.setLayoutManager(horizontalLayoutManager);

        relatedAdapter = new RelatedVideosAdapter();

        relatedVideosListView.setAdapter(relatedAdapter);

        buyButton.setOnClickListener(v -> onBuyClick(v));

        readMoreDescriptionView.setOnClickListener(v -> onReadMoreClick(v));

        // Passes the launch intent through the same path used for later intents, so id extraction
        // and fetching live in one place.
        onNewIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        // The share entry is hidden; the cart entry gets a localized title and a count badge.
        menu.findItem(R.id.share).setVisible(false);
        menu.findItem(R.id.store_cart_item).setTitle(app.getLocalizedString(R.string.view_cart, "view_cart"));
        // The cart item uses a custom action view, which takes its own clicks, so the listener is
        // set on that view.
        View view = menu.findItem(R.id.store_cart_item).getActionView();
        TextView txtCount = (TextView) view.findViewById(R.id.txtCount);

        // The badge is shown only when the cart holds at least one item, e.g. 3 items show "3".
        if (ShoppingCartDialogFragment.getInstance().getItems().size() > 0) {
            txtCount.setVisibility(View.VISIBLE);
            txtCount.setText(String.valueOf(ShoppingCartDialogFragment.getInstance().getItems().size()));
        } else {
            txtCount.setVisibility(View.GONE);
        }
        view.setOnClickListener(v -> onCartClick(v));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Cancelled AsyncTasks skip onPostExecute, so neither task touches views after the
        // activity is destroyed.
        if (descriptionTask != null) {
            descriptionTask.cancel(true);
        }
        if (relatedTask != null) {
            relatedTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        String webURL = "";

        // An explicit id extra takes priority. Otherwise the last path segment of the data URI is
        // used, e.g. ".../store/videos/description/abc" gives "abc". With no data the request is
        // sent with an empty id.
        if (intent.hasExtra("VIDEO_WEB_URL")) {
            webURL = intent.getStringExtra("VIDEO_WEB_URL");

        } else {
            webURL = intent.getDataString();
            if (webURL != null && webURL.length() > 0) {
                int lastIndexOf = webURL.lastIndexOf("/");
                webURL = webURL.substring((lastIndexOf + 1));
            } else {
                webURL = "";
            }
        }

        // Each new intent starts a fresh fetch and replaces the descriptionTask reference.
        descriptionTask = new VideoDescriptionTask();
        descriptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webURL);

        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();
                return true;

            case R.id.share:
                // Sharing needs a loaded book with a non-empty web id.
                if (book != null && !book.getWebUrlId().isEmpty()) {
                    // The link is built from the stored domain name plus the store video
                    // description path.
                    String url = "https://" + userSession.getDomainName() + "/store/videos/description/" + book.getWebUrlId();
                    new ShareHelper().share(this, url);
                } else {
                    Toast.makeText(this, getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.store_cart_item:
                ShoppingCartDialogFragment cartDialogFragment = ShoppingCartDialogFragment.getInstance();
                if (cartDialogFragment.isCartEmpty()) {
                    Toast.makeText(StoreVideoDetailActivity.this, ApplicationLevel.getInstance().getLocalizedString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
                } else {
                    cartDialogFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
