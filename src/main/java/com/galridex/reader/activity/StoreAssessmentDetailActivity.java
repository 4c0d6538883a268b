/*
 * Shows the store detail screen for one assessment product and fills it with title, author,
 * pricing, question count, thumbnail and a tabbed pager. The product arrives in one of two ways:
 * as a serialized BookEntity extra in the intent, or as a link whose last path segment is fetched
 * from the API by a background task. Both paths store the product in the shared book field and
 * then call populateViews on the main thread, so populateViews may run only after book is set. The
 * options menu shows a cart badge with share and search actions, and buying rebuilds that menu so
 * the badge count is refreshed.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.reader.adapters.CoursePagerAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.BookPurchaseHelper;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.ShareHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreAssessmentDetailActivity
        extends AppCompatActivity
{
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView titleView;
    private TextView authorView;
    private TextView priceView;
    private TextView discountView;
    private TextView questionCountView;
    private TextView thumbnailTitleView;
    private TextView publisherView;
    private Button buyButton;
    private ImageView thumbnailView;
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a running fetch; it is only assigned when the screen is opened
     * from a link.
     */
    private AssessmentDetailLoadTask loadTask;
    /**
     * Written either directly from the intent extra or by doInBackground on a worker thread, and
     * read on the main thread in onPostExecute and populateViews.
     */
    private BookEntity book;
    private String title;
    /**
     * Set to this in onCreate and used as the context for the purchase helper, the top-activity
     * check and the failure toast.
     */
    public Activity activity;
    /**
     * Loaded from resources in onCreate; it stays empty only until then.
     */
    private String currencySymbol = "";
    /**
     * Stays null unless the settings report a default country code; when null, no country header
     * is sent and null is passed to parseStoreProduct.
     */
    private String country;
    private ApplicationLevel applicationLevel;
    private AppSettingsStore preferences;

    /**
     * Passes the current book to BookPurchaseHelper, then invalidates the options menu so
     * onCreateOptionsMenu runs again and recounts the cart badge.
     */
    private void onBuyClick(View v)
    {
        BookPurchaseHelper.addBookToLibrary(book, activity, true);
        invalidateOptionsMenu();
    }

    /**
     * Opens the shared cart dialog, or only shows a localized toast when the cart has no items.
     */
    private void onCartClick(View v)
    {
        ShoppingCartDialogFragment dialogFragment = ShoppingCartDialogFragment.getInstance();

        if (dialogFragment.isCartEmpty())
        {
            Toast.makeText(this, applicationLevel.getLocalizedString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
        } else
        {
            dialogFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
        }
    }

    /**
     * Needs book to be non-null and every view to be looked up, which is why it runs only after
     * onCreate's findViewById calls and after book has been assigned.
     */
    private void populateViews()
    {

        title = book.getTitle();
        titleView.setText(book.getTitle());
        authorView.setText(book.getAuthor());

        questionCountView.setText(applicationLevel.getFormattedLocalizedString(R.string.questionscount, "questionscount", book.getTotalQuestionCount()));


        CoursePagerAdapter adapter = new CoursePagerAdapter(getSupportFragmentManager(), book.getWebUrlId());
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);


        // Double.parseDouble throws on a null or non-numeric discount string, and that exception
        // would escape populateViews.
        double discount = Double.parseDouble(book.getDiscount());
        if (discount > 0)
        {
            // For a discount such as "25.6", the MRP is shown struck through and the label reads
            // "(26% off)", because Math.round gives 26.
            priceView.setText(currencySymbol + book.getMrp());
            priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountView.setText("(" + Math.round(Double.parseDouble(book.getDiscount())) + "% off)");
        } else
        {
            priceView.setText(currencySymbol + book.getMrp());
            // The strike flag is cleared explicitly because populateViews can run again through
            // onNewIntent on the same views, and the flag from a previously discounted book would
            // otherwise remain.
            priceView.setPaintFlags(priceView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            discountView.setText("");
        }


        buyButton.setText(applicationLevel.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, book.getPrice()));

        // Runs after the pricing branch so that a zero price or zero MRP overrides it: the price
        // text is blanked, the discount label shows the localized "free" and the button shows
        // "add".
        if (book.getPrice().equals("0") || book.getMrp().equals("0"))
        {
            priceView.setText("");
            discountView.setText(applicationLevel.getLocalizedString(R.string.free, "free"));
            buyButton.setText(applicationLevel.getLocalizedString(R.string.add, "add"));
        }

        Glide.with(this).load(book.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(thumbnailView);
        thumbnailTitleView.setText(book.getTitle());
        publisherView.setText(book.getPublisher());
    }

    @Override
    public void onBackPressed()
    {
        // When AppUtils.isTopActivity reports true, the home screen is started before the normal
        // back handling finishes this screen, so going back leads there.
        if (AppUtils.isTopActivity(activity))
        {
            startActivity(new Intent(activity, HomeScreenActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assigned first because later callbacks and the inner task use this field as their
        // context.
        activity = this;
        setContentView(R.layout.activity_store_assessment_detail);

        currencySymbol = this.getResources().getString(R.string.currency_symbol);
        applicationLevel = ApplicationLevel.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        preferences = AppSettingsStore.getInstance(this);

        // The country is captured once here; the background task reads it when it builds its
        // request headers.
        if(preferences.isDefaultCountryCodeSelected()) {
            country = preferences.getCountryCode();
        }

        viewPager = findViewById(R.id.store_assessment_detail_viewPager);
        tabLayout = findViewById(R.id.tabs);
        titleView = findViewById(R.id.assessment_title);
        authorView = findViewById(R.id.assessment_author);
        priceView = findViewById(R.id.assessment_price);
        discountView = findViewById(R.id.assessment_discount);
        questionCountView = findViewById(R.id.question_count);
        thumbnailTitleView = findViewById(R.id.thumbnail_title);
        publisherView = findViewById(R.id.thumbnail_publisher);
        buyButton = findViewById(R.id.assessment_buy);
        thumbnailView = findViewById(R.id.bs_assessment_thumbnail);

        buyButton.setOnClickListener(v -> onBuyClick(v));

        // The launch intent is routed through onNewIntent so that the first launch and any later
        // re-delivered intent share the same extra-or-link handling. It must follow the view
        // lookups above, because populateViews writes to those views.
        onNewIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);

        // Menu titles are replaced with localized strings after inflation.
        menu.findItem(R.id.store_cart_item).setTitle(applicationLevel.getLocalizedString(R.string.view_cart, "view_cart"));
        menu.findItem(R.id.share).setTitle(applicationLevel.getLocalizedString(R.string.share, "share"));

        MenuItem item = menu.findItem(R.id.store_cart_item);
        View view = item.getActionView();

        // The badge lives inside the cart item's custom action view. Clicks on that view do not
        // reach onOptionsItemSelected, which is why the listener is attached directly below.
        TextView textView = view.findViewById(R.id.txtCount);

        // The badge appears only when the cart holds at least one item and shows that count;
        // otherwise it is removed from the layout.
        if (ShoppingCartDialogFragment.getInstance().getItems().size() > 0)
        {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.valueOf(ShoppingCartDialogFragment.getInstance().getItems().size()));
        } else
        {
            textView.setVisibility(View.GONE);
        }

        view.setOnClickListener(v -> onCartClick(v));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // Cancels an in-flight fetch and dismisses a visible progress dialog before the window
        // goes away, so the dialog is not left attached to a destroyed activity.
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {

        // Two sources are possible: a serialized entity extra is displayed immediately, while a
        // link is fetched asynchronously.
        if (intent.hasExtra("BOOK_Entity"))
        {
            book = (BookEntity) intent.getSerializableExtra("BOOK_Entity");

            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle(book.getTitle());
            }

            populateViews();
        } else
        {
            // Takes the text after the last slash of the encoded path; for
            // "/assessments/description/abc-123" the segment is "abc-123". Without a slash,
            // lastIndexOf returns -1 and the whole path is used.
            String uri = intent.getData() != null ? intent.getData().getEncodedPath() : null;

            if (uri != null && uri.length() > 0)
            {
                int index = uri.lastIndexOf("/");
                String lastPathSegment = uri.substring(index + 1);
                loadTask = new AssessmentDetailLoadTask();
                // Running on the thread pool keeps this fetch from queuing behind other AsyncTasks
                // on the default serial executor.
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastPathSegment);
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
                if (book != null && !book.getWebUrlId().isEmpty())
                {
                    String uri = "https://";
                    String domainName = preferences.getDomainName();
                    uri = uri + domainName + "/store/assessments/description/" + book.getWebUrlId();
                    ShareHelper helper = new ShareHelper();
                    helper.share(this, uri);
                } else
                {
                    Toast.makeText(this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.store_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                return true;
            // The toolbar up arrow reuses the back logic, including the possible jump to the home
            // screen.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Fetches one assessment by its web id and reports success to onPostExecute as the string
     * "true" or "false".
     */
    private class AssessmentDetailLoadTask
            extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String result = "false";
            String apiPath = "";
            // Placeholder response: if sendGet throws, this object's status code is what the
            // switch below inspects.
            ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);

            Map<String, String> additionalHeaders = new HashMap<>();

            // The country header is added only when a country was captured in onCreate.
            if(country != null) {
                additionalHeaders.put("country", country);
            }

            try
            {
                // The path segment is URL-encoded so that reserved characters in the id cannot
                // alter the request path.
                apiPath = "assessments/description/" + URLEncoder.encode(params[0], "UTF-8");
                apiResponse = ApiClient.sendGet(apiPath,additionalHeaders);

            } catch (IllegalStateException | IOException e)
            {
                e.printStackTrace();
            }

            // Only a 200 response is parsed, and only the first element of its "data" array is
            // used. Any other status, or a parse error, yields "false".
            switch (apiResponse.getStatusCode())
            {
                case 200:
                    try
                    {
                        JSONObject bookJson;
                        JSONObject jsonObject = new JSONObject(apiResponse.getBody());
                        JSONArray array = jsonObject.getJSONArray("data");
                        bookJson = array.getJSONObject(0);
                        book = AppUtils.parseStoreProduct(bookJson,"assessments", country);
                        result = "true";
                        // These breaks leave the switch. Without them, control would fall into
                        // default and overwrite a successful "true" with "false".
                        break;
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        result = "false";
                        break;
                    }
                default:
                    result = "false";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // The dialog is dismissed and nulled so that a later onPreExecute builds a new one; it
            // is nulled only when it was showing.
            if (progressDialog != null)
            {
                if (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            // On success, book was set by doInBackground, so the title and views can be filled. On
            // failure, a localized error toast is shown.
            if (result.equals("true"))
            {
                if (getSupportActionBar() != null)
                {
                    getSupportActionBar().setTitle(book.getTitle());
                }

                populateViews();
            } else
            {
                Toast.makeText(activity, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A single dialog is reused. It cannot be cancelled by back or by touching outside, so
            // the screen stays blocked until the fetch completes.
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(StoreAssessmentDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(applicationLevel.getLocalizedString(R.string.loading, "loading"));
            }
            if (!progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }
    }
}
