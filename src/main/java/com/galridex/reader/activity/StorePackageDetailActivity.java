/*
 * Shows the details of one store package and lets the user buy it, share it or open the cart.
 * onCreate binds the views and passes the launching intent to onNewIntent. onNewIntent takes a
 * package id from the "PACKAGE_URL" extra or from the last segment of the data URI's path, then
 * starts a PackageLoadTask. The task fetches and parses the package while a spinner shows. On
 * success it hands the entity to the activity, and showPackageDetails fills the header, prices,
 * item counts and tabs. The buy, share and cart actions all read that loaded entity or the shared
 * cart fragment instance.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.reader.adapters.StoreTabsAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.PackageEntity;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.BookPurchaseHelper;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.ShareHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity holds at most one load task and one progress dialog at a time, and onDestroy
 * releases both.
 */
public class StorePackageDetailActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView priceText;
    private TextView discountText;
    private TextView bookTitleText;
    private TextView authorText;
    private TextView countText;
    private TextView thumbnailTitle;
    private TextView thumbnailPublisher;
    private Button buyButton;
    private ImageView thumbnailImage;
    /**
     * Empty until onCreate reads the currency resource; it prefixes the MRP and is passed into the
     * buy-button label.
     */
    private String currencySymbol = "";
    /**
     * Stays null until a load succeeds; the share action checks this before building a link.
     */
    private PackageEntity packageEntity;
    /**
     * These four counts are parsed from the entity's string fields in showPackageDetails and
     * decide which tabs and count labels appear.
     */
    int bookCount = 0;
    int assessmentCount = 0;
    int videoCount = 0;
    int courseCount = 0;
    /**
     * Static, so it outlives this instance and holds whichever package was displayed last by any
     * instance.
     */
    public static String currentPackageId = "";
    private PackageLoadTask packageLoadTask;
    private ProgressDialog progressDialog;
    private AppSettingsStore userSession;
    /**
     * Stays null unless the session reports a default country code; when set, it goes both into
     * the request query and into parseStoreProduct.
     */
    private String country;
    private ApplicationLevel appLevel;

    private void onBuyClicked(View v) {
        // The package is converted to a BookEntity for the library helper. invalidateOptionsMenu
        // then rebuilds the menu, and onCreateOptionsMenu recounts the cart badge from the shared
        // cart.
        BookPurchaseHelper.addBookToLibrary(AppUtils.packageToBookEntity(packageEntity), this, true);
        invalidateOptionsMenu();
    }

    private void onCartIconClicked(View v) {
        ShoppingCartDialogFragment odFragment = ShoppingCartDialogFragment.getInstance();
        // An empty cart gets a toast instead of an empty dialog.
        if (odFragment.isCartEmpty()) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
        } else {
            odFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
        }
    }

    private void showPackageDetails() {
        String title = packageEntity.getPackageTitle();
        // Counts arrive as strings on the entity and are parsed here before they choose the tabs.
        bookCount = Integer.parseInt(packageEntity.getBookCount());
        videoCount = Integer.parseInt(packageEntity.getVideoCount());
        assessmentCount = Integer.parseInt(packageEntity.getAssessmentCount());
        courseCount = Integer.parseInt(packageEntity.getCourseCount());
        currentPackageId = packageEntity.getPackageId();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle((title == null) ? "" : title);
        }

        thumbnailTitle.setText(packageEntity.getPackageTitle());
        thumbnailPublisher.setText(packageEntity.getPublisher());
            // Glide loads the thumbnail URL into the image view with a cross-fade.
            com.bumptech.glide.Glide.with(this).load(packageEntity.getThumbnailUrl()).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(thumbnailImage);


        String counts = "";
        ArrayList<String> tabs = new ArrayList<>();

        // Tabs are added in a fixed order: eBooks, assessments, videos, courses. Example: 2 books
        // and 1 video give counts "2 eBook(s) ,1 Video(s)" and tabs [ebooks, videos, description].
        if (bookCount > 0) {
            counts = bookCount + " " + "eBook(s) ";
           tabs.add(appLevel.getLocalizedString(R.string.ebooks, "ebooks"));
        }

        if (assessmentCount > 0) {
            counts = counts + "," + assessmentCount + " " + "Assessment(s)";
            tabs.add(appLevel.getLocalizedString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"));
        }

        if (videoCount > 0) {
            counts = counts + "," + videoCount + " " + "Video(s)";
            tabs.add(appLevel.getLocalizedString(R.string.videos, "videos"));
        }

        if (courseCount > 0) {
            counts = counts + "," + courseCount + " " + "Course(s)";
            tabs.add(appLevel.getLocalizedString(R.string.courses, "courses"));
        }

        // The description tab is added in every case, so the adapter always gets at least one tab
        // and it is always last.
        tabs.add(appLevel.getLocalizedString(R.string.coursedescription, "coursedescription"));

        // Drop the leading separator when there are no eBooks
        if (counts.length() > 0 && counts.charAt(0) == ',')
            counts = counts.substring(1);

        // The adapter gets the tab titles in display order plus the package's web URL id.
        StoreTabsAdapter storeTabsAdapter = new StoreTabsAdapter(getSupportFragmentManager(), tabs, this, packageEntity.getWebUrlId());
        viewPager.setAdapter(storeTabsAdapter);
        tabLayout.setupWithViewPager(viewPager);
        String discount = packageEntity.getDiscount();
        // Example: discount "12.6" parses above zero, so the MRP is struck through and the label
        // reads "(13% off)" after Math.round.
        if (Double.parseDouble(discount) > 0) {
            priceText.setText(currencySymbol + packageEntity.getMrp());
            // OR-ing the flag keeps the view's existing paint flags and adds strike-through.
            priceText.setPaintFlags(priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountText.setText("(" + Math.round(Double.parseDouble(discount)) + "% off)");
        } else {
            priceText.setText(currencySymbol + packageEntity.getMrp());
            discountText.setText("");
        }
        bookTitleText.setText(packageEntity.getPackageTitle());
        authorText.setText(packageEntity.getPublisher());
        // The buy label combines the currency symbol with the sale price, while the price view
        // shows the MRP.
        buyButton.setText(appLevel.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, packageEntity.getPrice()));
        countText.setText(counts);
        // A free package overrides the price, discount and button text set above. The comparison
        // is on exact strings, so only a literal "0" counts.
        if (packageEntity.getPrice().equals("0") || packageEntity.getMrp().equals("0")) {
            priceText.setText("");
            discountText.setText(appLevel.getLocalizedString(R.string.free, "free"));
            buyButton.setText(appLevel.getLocalizedString(R.string.add, "add"));
        }
    }

    @Override
    public void onBackPressed() {
        // When AppUtils.isTopActivity reports true, the home screen is started before the default
        // back handling finishes this activity.
        if (AppUtils.isTopActivity(this)) {
            startActivity(new Intent(this, HomeScreenActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The symbol is read before any load starts, so showPackageDetails always has it.
        currencySymbol = getResources().getString(R.string.currency_symbol);
        appLevel = ApplicationLevel.getInstance();
        setContentView(R.layout.activity_store_package_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        userSession = AppSettingsStore.getInstance(this);
        // The country is taken only when a default country code has been selected.
        if (userSession.isDefaultCountryCodeSelected()) {
            country = userSession.getCountryCode();
        }
        viewPager = findViewById(R.id.bookStoreBookDetailViewPager);
        tabLayout = findViewById(R.id.tabs);
        priceText = findViewById(R.id.bs_item_price);
        discountText = findViewById(R.id.bs_item_discount);
        bookTitleText = findViewById(R.id.bs_book_detail_title);
        authorText = findViewById(R.id.bs_book_detail_author);
        countText = findViewById(R.id.bs_item_count);
        thumbnailTitle = findViewById(R.id.thumbnail_title);
        thumbnailPublisher = findViewById(R.id.thumbnail_publisher);
        buyButton = findViewById(R.id.bs_book_buy);
        thumbnailImage = findViewById(R.id.bs_book_detail_thumbnail);
        buyButton.setOnClickListener(v -> onBuyClicked(v));
        // The first launch goes through onNewIntent, so a first launch and a later re-delivered
        // intent share one loading path.
        onNewIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.store_actionbar_menu2, menu);
        menu.findItem(R.id.share).setTitle(appLevel.getLocalizedString(R.string.share, "share"));
        menu.findItem(R.id.store_cart_item).setTitle(appLevel.getLocalizedString(R.string.view_cart, "view_cart"));
        // The cart item uses a custom action view whose txtCount badge shows the shared cart's
        // item count and is hidden when the cart is empty.
        final View menu_item = menu.findItem(R.id.store_cart_item).getActionView();
        TextView textCount = (TextView) menu_item.findViewById(R.id.txtCount);
        ShoppingCartDialogFragment cartFragment = ShoppingCartDialogFragment.getInstance();
        if (cartFragment.getItems().size() > 0) {
            textCount.setVisibility(View.VISIBLE);
            textCount.setText(String.valueOf(cartFragment.getItems().size()));
        } else {
            textCount.setVisibility(View.GONE);
        }
        // A custom action view does not route clicks through onOptionsItemSelected, so its
        // listener is set here.
        menu_item.setOnClickListener(v -> onCartIconClicked(v));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Under AsyncTask, a cancelled task runs onCancelled instead of onPostExecute, so a
        // destroyed activity is not filled in later.
        if (packageLoadTask != null)
            packageLoadTask.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any earlier load is cancelled and the field replaced, so onDestroy only has the most
        // recent task to cancel.
        if (packageLoadTask != null)
            packageLoadTask.cancel(true);
        packageLoadTask = new PackageLoadTask();
        String packageUrlId = "";
        // The extra takes precedence over the data URI. Example: the path
        // "/store/packages/description/abc-pack" yields "abc-pack". If neither is present, an
        // empty id is still requested.
        if (intent.hasExtra("PACKAGE_URL")) {
            packageUrlId = intent.getStringExtra("PACKAGE_URL");
        } else {
            Uri startUri = intent.getData();
            if (startUri != null) {
                String uriPath = startUri.getEncodedPath();
                if (uriPath != null && uriPath.length() > 0) {
                    packageUrlId = uriPath.substring(uriPath.lastIndexOf("/") + 1);
                }
            }
        }
        // The thread-pool executor lets the task run without waiting behind other AsyncTasks on
        // the default serial executor.
        packageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packageUrlId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button goes through onBackPressed, so it gets the same home-screen
                // redirect.
                onBackPressed();
                return true;
            case R.id.share:
                // Sharing needs a loaded package with a non-empty web URL id; the link is built
                // from the session's domain name.
                if (packageEntity != null && !packageEntity.getWebUrlId().isEmpty()) {
                    String introUrl = "https://" + userSession.getDomainName() + "/store/packages/description/" + packageEntity.getWebUrlId();
                    ShareHelper shareHelper = new ShareHelper();
                    shareHelper.share(this, introUrl);
                } else {
                    Toast.makeText(this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.store_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private class PackageLoadTask extends AsyncTask<String, Void, String> {
        // Each task builds its own entity; the activity's field is set only in onPostExecute.
        private PackageEntity packageEntity;

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            // If sendGet throws, the status check sees this placeholder response.
            ApiResponse serviceResponse = new ApiResponse("", AppUtils.sessionCounter);
            Map<String, String> params = new HashMap<>();
            if (country != null) {
                params.put("country", country);
            }
            try {
                // The id is URL-encoded as UTF-8 before it becomes a path segment.
                String buildUrl = "packages/description/" + URLEncoder.encode(strings[0], "UTF-8");
                serviceResponse = ApiClient.sendGet(buildUrl, params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject json = new JSONObject(serviceResponse.getBody());
                    JSONArray dataResult = json.getJSONArray("data");
                    // Only the first element of "data" is used; an empty array throws
                    // JSONException, and the result becomes "false".
                    JSONObject resultObject = dataResult.getJSONObject(0);
                    // The shared store parser reads the common fields as a "packages" product, and
                    // they are copied onto the PackageEntity.
                    BookEntity packageDescription = AppUtils.parseStoreProduct(resultObject, "packages", country);
                    // This is built on the background thread and handed to the activity on the
                    // main thread in onPostExecute.
                    packageEntity = new PackageEntity();
                    packageEntity.setPackageId(packageDescription.getBookId());
                    packageEntity.setPackageTitle(packageDescription.getTitle());
                    packageEntity.setPublisher(packageDescription.getPublisher());
                    packageEntity.setPrice(packageDescription.getPrice());
                    packageEntity.setMrp(packageDescription.getMrp());
                    packageEntity.setDiscount(packageDescription.getDiscount());
                    packageEntity.setDescription(packageDescription.getDescription());
                    packageEntity.setThumbnailUrl(packageDescription.getThumbnailUrl());
                    packageEntity.setPackageObject(packageDescription.getBookJsonObject());
                    packageEntity.setWebUrlId(packageDescription.getWebUrlId());
                    // Each count is the length of its array; a missing key leaves that count unset
                    // on the entity.
                    if (resultObject.has("galridex:books")) {
                        JSONArray bookArray = resultObject.getJSONArray("galridex:books");
                        packageEntity.setBookCount("" + bookArray.length());
                    }

                    if (resultObject.has("galridex:assessments")) {
                        JSONArray assessmentArray = resultObject.getJSONArray("galridex:assessments");
                        packageEntity.setAssessmentCount("" + assessmentArray.length());
                    }

                    if (resultObject.has("galridex:videos")) {
                        JSONArray assessmentArray = resultObject.getJSONArray("galridex:videos");
                        packageEntity.setVideoCount("" + assessmentArray.length());
                    }

                    if (resultObject.has("galridex:courses")) {
                        JSONArray courseArray = resultObject.getJSONArray("galridex:courses");
                        packageEntity.setCourseCount("" + courseArray.length());
                    }

                    // The result is passed on as the string "true" or "false" and compared as a
                    // string in onPostExecute.
                    response = "true";
                } catch (JSONException e) {
                    response = "false";
                    e.printStackTrace();
                }
            } else {
                response = "false";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed and nulled so the next onPreExecute builds a fresh one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (s.equals("true")) {
                // The activity's field is replaced only on success, so a failed reload leaves the
                // earlier package in place for share and buy.
                StorePackageDetailActivity.this.packageEntity = packageEntity;
                showPackageDetails();
            } else {
                Toast.makeText(StorePackageDetailActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An existing dialog is reused. The new one cannot be dismissed by back or an outside
            // touch, so the user waits for the load to finish.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(StorePackageDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(appLevel.getLocalizedString(R.string.loading, "loading"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }
}
