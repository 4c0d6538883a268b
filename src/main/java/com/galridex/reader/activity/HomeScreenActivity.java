/*
 * Runs the home screen of a reader app: a navigation drawer, a toolbar menu, a collapsible app bar
 * holding an auto-scrolling offers banner and tabs, and a content frame whose fragment changes
 * with the chosen section. Drawer clicks, menu actions, login dialogs and resume logic all pass a
 * section title string to navigateToTab. navigateToTab turns that title into a fragment, an
 * activity intent or an external URL, and records it in currentTab. onPrepareOptionsMenu and
 * onResume then read currentTab to pick which menu items and which app bar layout to show. Static
 * flags such as fromLibrary, needsRestart, logoutPending and forceReload let other screens request
 * work that runs when this activity next resumes, restarts or navigates.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.reader.adapters.OffersPagerAdapter;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.AboutUsFragment;
import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.BlogsContainerFragment;
import com.galridex.reader.fragments.CourseListFragment;
import com.galridex.reader.fragments.HelpFragment;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.NoConnectionFragment;
import com.galridex.reader.fragments.PublicForumFragment;
import com.galridex.reader.fragments.ReferEarnFragment;
import com.galridex.reader.fragments.ShoppingCartDialogFragment;
import com.galridex.reader.fragments.StoreHomeFragment2;
import com.galridex.reader.fragments.TransactionsFragment;
import com.galridex.reader.utility.AppRestarter;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.DownloadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the NavigationView item listener, so every drawer menu click arrives at
 * onNavigationItemSelected.
 */
public class HomeScreenActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so the post-login message opens at most once per process, even when this activity is
     * recreated or relaunched.
     */
    private static boolean postLoginShown = false;
    /**
     * Pixel height of the theme's actionBarSize, resolved in onCreate. It stays 0 if the attribute
     * does not resolve, and then every app bar height derived from it shrinks.
     */
    private int actionBarHeight = 0;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private NavigationView navigationView;
    /**
     * Title of the section now shown. onPrepareOptionsMenu, onResume and navigateToTab compare it
     * as an exact, case-sensitive string. It is saved across recreation under the key
     * "mCurrentIndex" and is empty until the first navigation.
     */
    public String currentTab = "";
    /**
     * Section opened on first creation. The GO_TO_TAB extra replaces it, and so does every
     * recognised drawer selection.
     */
    private String defaultTab = "Store";
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Static flag shared with other screens. While it is true, onResume navigates to My Courses
     * and onRestart relaunches into a library section instead of Store. openLoginScreen sets it
     * for My eBooks and My Courses, and a successful My Courses navigation clears it.
     */
    public static boolean fromLibrary = false;
    /**
     * Sub-section title taken from the GO_TO_SUB_TAB extra and passed to LibraryFragment as
     * SUB_TAB_TITLE.
     */
    private String subTab = "";
    /**
     * Static request to log out. onResume reads it, calls logoutAndFinish and then clears it.
     */
    public static boolean logoutPending = false;
    /**
     * Set when a login flow starts from the Store section. onPrepareOptionsMenu uses it once to
     * show the Store menu set, then clears it.
     */
    private boolean storeReturnPending = false;
    private AppSettingsStore session = null;
    /**
     * Library search text from the search dialog, passed to LibraryFragment. onCreate and onResume
     * reset it to empty, so a search does not carry over to the next library load.
     */
    private String searchQuery = "";
    private TabLayout tabLayout;
    private TextView nameText;
    private TextView emailText;
    private ImageView profileImage;
    private FrameLayout offerContainer;
    /**
     * Static. Lets My Courses open once without the profile-completion screen, and navigateToTab
     * clears it when that happens.
     */
    public static boolean profileCompletionSkipped = false;
    /**
     * Static. When it is true at onRestart, this activity finishes and relaunches itself in a
     * cleared task.
     */
    public static boolean needsRestart = false;

    CollapsingToolbarLayout collapsingToolbar;
    private ViewPager offersPager;
    private OffersPagerAdapter offersAdapter;
    private LinearLayout dotsContainer;
    private ImageView dotViews[];
    private int dotCount;
    private Button becomeAffiliateButton;
    private Button switchOrgButton;
    ApplicationLevel appLevel;
    /**
     * Full app bar height used while the offers banner is visible, computed in onCreate from
     * screen size and actionBarHeight.
     */
    private int offersHeight = 0;
    /**
     * True only when the organisation's androidOptions enable the blog and set blogLocation to
     * sidebar. It decides whether the drawer keeps its blog item and whether Blog may be the
     * opening section.
     */
    boolean blogInSidebar = false;
    /**
     * Static. Set after a profile picture change so that onRestart reloads the drawer avatar.
     */
    public static boolean profilePicChanged = false;
    private int dateFilterIndex = -1;   // -1 means not explicitly selected yet
    private ProgressBar progressBar;

    // Auto-scroll for banner
    private static int bannerIndex = 0;
    /**
     * Static. When true, navigateToTab rebuilds a section even if it is already current. Every
     * navigateToTab call resets it at the end, including calls that stop early.
     */
    public static boolean forceReload = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables, including
     * the banner loop, run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Moves the banner forward one page every 4000 ms, but only while the adapter has more than
     * one page. bannerIndex rises by one per run, and the loop stops once it exceeds the page
     * count. With 3 pages it calls setCurrentItem with 0, 1, 2 and 3, then at 4 it removes itself.
     * bannerIndex is static and only onCreate resets it, so after a full cycle a repost from
     * onResume stops on its first run.
     */
    private Runnable bannerRunnable = new Runnable() {
        @Override
        public void run() {
            if (offersAdapter.getCount() > 1) {
                if (bannerIndex > offersAdapter.getCount()) {
                    handler.removeCallbacks(bannerRunnable);
                } else {
                    offersPager.setCurrentItem(bannerIndex, true);
                    handler.postDelayed(bannerRunnable, 4000);
                    bannerIndex++;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation only the section title is restored. The fragment manager restores its own
        // fragments, which is why the navigation further down runs only when savedInstanceState is
        // null.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getString("mCurrentIndex");
        }
        session = AppSettingsStore.getInstance(this);

        // Manage flag_secure
        appLevel = ApplicationLevel.getInstance();
        // Both flags come from organisation response booleans, and only the first one affects this
        // screen. The window gets FLAG_SECURE, which blocks screenshots and screen recording, only
        // when isWifiOnly returns true, that is, when blockScreenshotsCompApp is true.
        appLevel.setWifiOnly(session.getResponseBoolean("blockScreenshotsCompApp", false));
        appLevel.setMobileDataAllowed(session.getResponseBoolean("blockScreenshotsCompApp", false)
                || session.getResponseBoolean("blockScreenshotsContentScreen", true));
        if (appLevel.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // setContentView must run before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.activity_home_screen);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progress_bar);
        offerContainer = (FrameLayout) findViewById(R.id.offer_container);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        offersPager = (ViewPager) findViewById(R.id.store_offers_pager);
        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        TypedValue tv = new TypedValue();
        // resolveAttribute returns false when the theme lacks actionBarSize, and actionBarHeight
        // then stays 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // In portrait the banner height is based on the screen width; in landscape it is based on
        // the height. For example, a portrait width of 1080 px and an action bar of 168 px give
        // 720 + 336 = 1056 px. Landscape passes height/width as the aspect ratio, for example
        // 1080/2340 ≈ 0.46, while portrait passes 1.0.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            offersHeight = (width * 2 / 3) + actionBarHeight * 2;
            float aspectRatio = 1.0f;
            offersAdapter = new OffersPagerAdapter(getSupportFragmentManager(), this, aspectRatio);
        } else {
            offersHeight = (height * 2 / 3) + actionBarHeight * 2;
            float aspectRatio = ((float) height / (float) width);
            offersAdapter = new OffersPagerAdapter(getSupportFragmentManager(), this, aspectRatio);
        }
        offersPager.setAdapter(offersAdapter);
        // With no offers, the offscreen limit, the dots and the timer are all skipped.
        // setupBannerDots needs at least one page because it highlights dot 0. Setting the
        // offscreen limit to the page count keeps every banner page alive.
        if (offersAdapter.getCount() > 0) {
            offersPager.setOffscreenPageLimit(offersAdapter.getCount());
            setupBannerDots();

            //Start the banner images
            bannerIndex = 0;
            handler.postDelayed(bannerRunnable, 4000);
        }
        searchQuery = "";
        Intent intent = getIntent();
        // GO_TO_TAB overrides the opening section. The null checks on defaultTab further down
        // cover a null value here.
        if (intent.hasExtra("GO_TO_TAB")) {
            defaultTab = intent.getStringExtra("GO_TO_TAB");
        }
        if (intent.hasExtra("GO_TO_SUB_TAB")) {
            subTab = intent.getStringExtra("GO_TO_SUB_TAB");
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        becomeAffiliateButton = (Button) findViewById(R.id.become_affiliate);

        switchOrgButton = (Button) findViewById(R.id.switch_org);

        // The drawer header is inflated on its own and added to the NavigationView later, so its
        // views are looked up on header rather than on the activity.
        View header = View.inflate(this, R.layout.profile, null);
        profileImage = (ImageView) header.findViewById(R.id.profile_pic);
        emailText = (TextView) header.findViewById(R.id.profile_email);
        nameText = (TextView) header.findViewById(R.id.profile_name);

        becomeAffiliateButton.setOnClickListener(v -> onBecomeAffiliateClick(v));

        switchOrgButton.setOnClickListener(v -> onSwitchOrgClick(v));

        emailText.setOnClickListener(v -> onEmailClick(v));

        nameText.setOnClickListener(v -> onNameClick(v));

        profileImage.setOnClickListener(v -> onProfilePicClick(v));

        // Logged-in users see their first name, email and a circular avatar, with the avatar
        // drawable shown on load failure. profilePicVersion is part of the URL, so a new picture
        // version gives a new URL that Glide does not find in its cache.
        if (session.isLoggedIn()) {
            nameText.setText(session.getUserJsonString("fname"));
            emailText.setText(session.getUserEmailWithoutAlias());
            emailText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_drop_down, 0);
            String picUrl = "https://api.example/readerapi/profile/"
                    + appLevel.getUserId() + "/thumb?&v="
                    + session.getUserJsonString("profilePicVersion");
            Glide.with(HomeScreenActivity.this).load(picUrl).apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.avatar).into(profileImage);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again. While the drawer slides, slideOffset goes from 0 to 1, so toolbar alpha fades
        // from 1 to 0.5.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                // called when drawer is closed
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // called when a drawer is opened
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // Posting the sync until after the drawer's first layout makes the toolbar icon match the
        // drawer state; onPostCreate syncs once more.
        drawerLayout.post(() -> syncDrawerState());

        //Navigation Drawer and its contents
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Set the header
        navigationView.addHeaderView(header);
        navigationView.setNavigationItemSelectedListener(this);

        //check if blog is enabled in tab or sidebar
        try {
            // If androidOptions is missing, a JSONException is thrown and only logged, and
            // blogInSidebar stays false.
            JSONObject apps = session.getOrganisationResponse();
            apps = apps.getJSONObject("androidOptions");

            if (apps.optBoolean("blog", false) && apps.optString("blogLocation", "").equalsIgnoreCase("sidebar")) {
                blogInSidebar = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Setting the the defaultTab, If default tab is blog and blog is not in sidebar
        if (defaultTab != null) {
            // A blog that is not in the sidebar has no drawer entry to open, so Store becomes the
            // opening section instead.
            if (defaultTab.equalsIgnoreCase("Blog") && !blogInSidebar) {
                defaultTab = "Store";
            }
        }

        //update Navigation Menu items based on settings
        updateNavigationMenu();

        // When storePackages is disabled the tab strip and offers start hidden; navigateToTab and
        // onResume may change this later.
        if (!isStorePackagesEnabled()) {
            hideTabsAndOffers();
        }

        // When updateLastOpenedDate returns false, a localized time-error dialog is shown; startup
        // continues behind it.
        if (!session.updateLastOpenedDate()) {
            AppUtils.showAlertDialog(this, appLevel.getLocalizedString(R.string.time_error_label, "time_error_label")
                    , appLevel.getLocalizedString(R.string.time_error_message, "time_error_message"));
        }

        // Only a first creation navigates; a recreated activity keeps the fragment the fragment
        // manager restored.
        if (savedInstanceState == null) {
            if (defaultTab != null) {
                navigateToTab(defaultTab);
                updateMenuChecked(defaultTab);
            }
        }

        // In App check for updates
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        // Checks that the platform will allow the specified type of update.
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> this.onUpdateAvailable(appUpdateManager, appUpdateInfo));


        // Shows the configured after-login message 1500 ms after creation, but only when the user
        // is logged in, the showMsgAfterLogin option is on and it has not yet been shown in this
        // process.
        if (session.isLoggedIn() && session.isOrganisationOptionEnabled("showMsgAfterLogin") && !postLoginShown) {
            new android.os.Handler().postDelayed(
                    () -> showPostLoginMessage(),
                    1500); // 1500 is the delay time in milliseconds.
        }
    }

    /**
     * Sets postLoginShown before opening, so a recreated activity in the same process skips the
     * message. The msgAfterLogin value is sent as the URL extra.
     */
    private void showPostLoginMessage() {
        postLoginShown = true;
        openLoginWebView(session.getResponseString("msgAfterLogin"));
    }

    private void syncDrawerState() {
        drawerToggle.syncState();
    }


    /**
     * Acts only when Play reports an update and allows the immediate type. If androidAppUpdateType
     * is "forceUpdate", a blocking dialog sends the user to the store listing. Otherwise the
     * immediate in-app flow starts with request code 200; a SendIntentException is only logged.
     */
    private void onUpdateAvailable(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                // For a flexible update, use AppUpdateType.FLEXIBLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

            if (session.getResponseString("androidAppUpdateType").equals("forceUpdate")) {
                // isLoggingEnabled stays true until openPlayStoreUpdate sets it false when the
                // user taps update.
                AppUtils.isLoggingEnabled = true;
                showForceUpdateDialog(session.getResponseString("androidAppUpdateMsg"));
            } else {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 200);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the date-range spinner, the notification badge and the cart badge.
     * invalidateOptionsMenu, which is called from onResume, goToTab and the drawer callbacks,
     * rebuilds the menu, so the badge counts refresh on each of those calls.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.store_actionbar_menu, menu);
        final Spinner spinner = (Spinner) menu.findItem(R.id.transaction_date_spinner).getActionView();

        // The entry order must match the switch positions below: 0 is 7 days, 1 is 30 days, 2 is a
        // date range.
        List<String> dateRangeList = new ArrayList<>();
        dateRangeList.add(appLevel.getLocalizedString(R.string.last_7_days, "last_7_days"));
        dateRangeList.add(appLevel.getLocalizedString(R.string.last_30_days, "last_30_days"));
        dateRangeList.add(appLevel.getLocalizedString(R.string.date_range, "date_range"));
        ArrayAdapter<String> dateRangeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_white, dateRangeList);
        spinner.setAdapter(dateRangeAdapter);
        // Restores the range chosen before a menu rebuild; the sentinel -1 leaves the spinner at
        // its first entry.
        if (dateFilterIndex != -1) spinner.setSelection(dateFilterIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Choosing the position already stored does nothing. A new position is stored and
                // mapped to a DAYS value, and the Sales fragment is rebuilt: position 1 gives
                // "30days", and any position outside 0 to 2 keeps "7days".
                if (dateFilterIndex != position) {
                    dateFilterIndex = position;
                    String dateFilter = "7days";
                    switch (position) {
                        case 0:
                            dateFilter = "7days";
                            break;
                        case 1:
                            dateFilter = "30days";
                            break;
                        case 2:
                            dateFilter = "date_range";
                            break;
                    }
                    showSalesFragment(dateFilter);
                }
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        MenuItem notificationMenu = menu.findItem(R.id.app_notification);

        View actionView = notificationMenu.getActionView();
        TextView txtNotificationCount = (TextView) actionView.findViewById(R.id.txtCount);
        // The badge is hidden first and shown only for a positive count, formatted with %d; zero
        // or a negative count leaves it hidden.
        int notificationCount = session.getNotificationCount();
        txtNotificationCount.setVisibility(View.GONE);
        if (notificationCount > 0) {
            txtNotificationCount.setVisibility(View.VISIBLE);
            txtNotificationCount.setText(String.format("%d", notificationCount));
        } else {
            txtNotificationCount.setVisibility(View.GONE);
        }
        actionView.setOnClickListener(v -> onNotificationClick(txtNotificationCount, v));

        MenuItem cartItemMenu = menu.findItem(R.id.store_cart_item);
        actionView = cartItemMenu.getActionView();
        TextView txtCartItemsCount = (TextView) actionView.findViewById(R.id.txtCount);

        // The cart count comes from the shared ShoppingCartDialogFragment instance, so it reflects
        // items added on any screen.
        if (ShoppingCartDialogFragment.getInstance().getItems().size() > 0) {
            txtCartItemsCount.setVisibility(View.VISIBLE);
            txtCartItemsCount.setText(String.format("%d", ShoppingCartDialogFragment.getInstance().getItems().size()));
        } else {
            txtCartItemsCount.setVisibility(View.GONE);
        }
        actionView.setOnClickListener(v -> onCartClick(v));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // When the menu has no cart item, the options menu has not been inflated from the store
        // menu yet, so only the default handling runs.
        MenuItem cartItem = menu.findItem(R.id.store_cart_item);
        if (cartItem == null) {
            return super.onPrepareOptionsMenu(menu);
        }

        // Titles are localized on every prepare, so a language change shows up the next time the
        // menu is invalidated.
        menu.findItem(R.id.go_to_archive_courses).setTitle(appLevel.getLocalizedString(R.string.archived, "archived"));

        menu.findItem(R.id.go_to_library).setTitle(appLevel.getLocalizedString(R.string.library, "library"));

        menu.findItem(R.id.app_notification).setTitle(appLevel.getLocalizedString(R.string.notifications, "notifications"));

        cartItem.setTitle(appLevel.getLocalizedString(R.string.view_cart, "view_cart"));

        menu.findItem(R.id.library_coupon_item).setTitle(appLevel.getLocalizedString(R.string.apply_access_code, "apply_access_code"));

        menu.findItem(R.id.transaction_date_spinner).setTitle(appLevel.getLocalizedString(R.string.select_date, "select_date"));

        // on Store, or when returning from a login started on Store, show the cart
        if (currentTab.equals("Store") || storeReturnPending) {
            storeReturnPending = false;
            cartItem.setVisible(true);
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(true);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals("My eBooks")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals("My Courses")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(true);
        } else if (currentTab.equals("My Bookmarks") || currentTab.equals("Affiliate Links")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);

        } else if (currentTab.equals("Sales")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(true);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals("Public Forum")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(true);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else if (currentTab.equals("My Assessments") || currentTab.equals("My Videos")) {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(true);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(true);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        } else {
            menu.findItem(R.id.transaction_date_spinner).setVisible(false);
            menu.findItem(R.id.store_cart_item).setVisible(false);
            menu.findItem(R.id.library_coupon_item).setVisible(false);
            menu.findItem(R.id.go_to_library).setVisible(false);
            menu.findItem(R.id.app_notification).setVisible(false);
            menu.findItem(R.id.store_search).setVisible(false);
            menu.findItem(R.id.go_to_archive_courses).setVisible(false);
        }
        // When accessCodeSupport is false, the coupon item is hidden in every section. The value
        // defaults to true when unset.
        if (!session.getResponseBoolean("accessCodeSupport", true)) {
            menu.findItem(R.id.library_coupon_item).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (drawerToggle.onOptionsItemSelected(item)) {
            // The drawer toggle consumed the tap, which is how the toolbar icon opens and closes
            // the drawer.
            return true;
        }
        // Handle your other action bar items...
        if (item.getItemId() == android.R.id.home) {
            // Home reaches this branch only when the toggle did not consume it, and it is handled
            // like the back button.
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.library_coupon_item) {
            // Redeeming an access code needs a session. Otherwise the login dialog opens and,
            // after login, asks to return to My eBooks.
            if (session.isLoggedIn()) {
                Intent couponIntent = new Intent(this, RedeemCouponActivity.class);
                startActivity(couponIntent);
            } else {
                showLoginRequiredDialog(appLevel.getLocalizedString(R.string.login_access_code_alert
                        , "login_access_code_alert"), "My eBooks");
            }
            return true;

        } else if (item.getItemId() == R.id.go_to_library) {
            // Opens My Courses when the library-courses option is on, otherwise the title that
            // AppUtils.getLibraryTitle returns.
            String title = session.isOrganisationOptionEnabled("library-courses") ? "My Courses" : AppUtils.getLibraryTitle(this);
            goToTab(title);
            return true;
        } else if (item.getItemId() == R.id.go_to_archive_courses) {
            Intent i = new Intent(this, ArchiveCoursesActivity.class);
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.store_search) {
            // In My eBooks the search is done in place through the dialog. Other sections open
            // SearchActivity with FROM_TAB naming the section, and Store and any unlisted section
            // send no FROM_TAB.
            if ((currentTab.equals("My eBooks"))) {
                showSearchDialog();
            } else {
                Intent searchIntent = new Intent(this, SearchActivity.class);
                if (currentTab.equals("Public Forum")) {
                    searchIntent.putExtra("FROM_TAB", "Public Forum");
                    searchIntent.putExtra("FEED_TYPE", getString(R.string.all));
                } else if (currentTab.equals("Affiliate Links")) {
                    searchIntent.putExtra("FROM_TAB", "Affiliate Links");
                } else if (currentTab.equals("My Bookmarks")) {
                    searchIntent.putExtra("FROM_TAB", "My Bookmarks");
                }
                startActivity(searchIntent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used by callers outside the drawer. Invalidating the menu makes onPrepareOptionsMenu read
     * the new currentTab, and the drawer check is moved to match.
     */
    public void goToTab(String tab) {
        navigateToTab(tab);
        invalidateOptionsMenu();
        updateMenuChecked(tab);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "mCurrentIndex", the same key onCreate reads back.
        savedInstanceState.putString("mCurrentIndex", currentTab);
    }

    /**
     * Maps a drawer item id to a section title and remembers it in defaultTab. Ids not listed
     * here, such as the submenu parents, navigate to the current defaultTab without changing it.
     * The login/logout item stores "Login", so a later unlisted id would run the login or logout
     * path again.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        String tab = "";
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();
        if (id == R.id.nav_store) {
            tab = "Store";
        } else if (id == R.id.nav_my_courses) {
            tab = "My Courses";
        } else if (id == R.id.nav_my_bookmarks) {
            tab = "My Bookmarks";
        } else if (id == R.id.nav_my_books) {
            tab = "My eBooks";
        } else if (id == R.id.nav_my_videos) {
            tab = "My Videos";
        } else if (id == R.id.nav_my_assessments) {
            tab = "My Assessments";
        } else if (id == R.id.nav_news) {
            tab = "Blog";
        } else if (id == R.id.nav_reffer_n_earn) {
            tab = "Refer & Earn";
        } else if (id == R.id.nav_help) {
            tab = "Help & Support";
        } else if (id == R.id.nav_login_logout) {
            tab = "Login";
        } else if (id == R.id.nav_about) {
            tab = "About";
        } else if (id == R.id.nav_discussion) {
            tab = "Public Forum";
        } else if (id == R.id.nav_affiliate_links) {
            tab = "Affiliate Links";
        } else if (id == R.id.nav_affiliate_sales) {
            tab = "Sales";
        } else if (id == R.id.nav_affiliate_codes) {
            tab = "Affiliate Codes";
        } else if (id == R.id.nav_custom_one) {
            tab = "Open Demat Account";
        } else if (id == R.id.nav_fb) {
            tab = "Facebook";
        } else if (id == R.id.nav_insta) {
            tab = "Instagram";
        } else if (id == R.id.nav_twitter) {
            tab = "twitter";
        } else {
            navigateToTab(defaultTab);
            updateMenuChecked(defaultTab);
            return true;
        }

        defaultTab = tab;

        navigateToTab(defaultTab);
        updateMenuChecked(defaultTab);
        return true;
    }

    /**
     * Clears the check from every known drawer item, then checks the one for tabTag. findItem
     * returns null for items updateNavigationMenu removed, so each call is guarded. Titles with no
     * drawer item, such as Login or Open Demat Account, leave nothing checked.
     */
    public void updateMenuChecked(String tabTag) {
        if (navigationView == null) {
            return;
        }

        // if blog is shown in tabs (not in the sidebar) then show Store tab selected
        if (tabTag.equalsIgnoreCase("Blog") && !blogInSidebar) {
            // Same rule as onCreate: a blog shown outside the sidebar has no drawer item, so Store
            // is marked instead.
            tabTag = "Store";
        }

        Menu menu = navigationView.getMenu();
        if (menu == null) {
            return;
        }


        // remove all selected first
        if (menu.findItem(R.id.nav_my_books) != null) {
            menu.findItem(R.id.nav_my_books).setChecked(false);
        }

        if (menu.findItem(R.id.nav_my_videos) != null) {
            menu.findItem(R.id.nav_my_videos).setChecked(false);
        }

        if (menu.findItem(R.id.nav_my_courses) != null) {
            menu.findItem(R.id.nav_my_courses).setChecked(false);
        }

        if (menu.findItem(R.id.nav_my_bookmarks) != null) {
            menu.findItem(R.id.nav_my_bookmarks).setChecked(false);
        }

        if (menu.findItem(R.id.nav_store) != null) {
            menu.findItem(R.id.nav_store).setChecked(false);
        }

        if (menu.findItem(R.id.nav_my_assessments) != null) {
            menu.findItem(R.id.nav_my_assessments).setChecked(false);
        }

        if (menu.findItem(R.id.nav_news) != null) {
            menu.findItem(R.id.nav_news).setChecked(false);
        }

        if (menu.findItem(R.id.nav_about) != null) {
            menu.findItem(R.id.nav_about).setChecked(false);
        }

        if (menu.findItem(R.id.nav_discussion) != null) {
            menu.findItem(R.id.nav_discussion).setChecked(false);
        }

        if (menu.findItem(R.id.nav_help) != null) {
            menu.findItem(R.id.nav_help).setChecked(false);
        }

        if (menu.findItem(R.id.nav_affiliate_sales) != null) {
            menu.findItem(R.id.nav_affiliate_sales).setChecked(false);
        }

        if (menu.findItem(R.id.nav_affiliate_links) != null) {
            menu.findItem(R.id.nav_affiliate_links).setChecked(false);
        }

        if (menu.findItem(R.id.nav_affiliate_codes) != null) {
            menu.findItem(R.id.nav_affiliate_codes).setChecked(false);
        }
        if (menu.findItem(R.id.nav_fb) != null) {
            menu.findItem(R.id.nav_fb).setChecked(false);
        }
        if (menu.findItem(R.id.nav_insta) != null) {
            menu.findItem(R.id.nav_insta).setChecked(false);
        }
        if (menu.findItem(R.id.nav_twitter) != null) {
            menu.findItem(R.id.nav_twitter).setChecked(false);
        }

        // The match is exact and case-sensitive; "twitter" is lowercase here and in
        // onNavigationItemSelected.
        switch (tabTag) {
            case "Store":
                if (menu.findItem(R.id.nav_store) != null) {
                    menu.findItem(R.id.nav_store).setChecked(true);
                }
                break;
            case "Help & Support":
                if (menu.findItem(R.id.nav_help) != null) {
                    menu.findItem(R.id.nav_help).setChecked(true);
                }
                break;
            case "My Courses":
                if (menu.findItem(R.id.nav_my_courses) != null) {
                    menu.findItem(R.id.nav_my_courses).setChecked(true);
                }
                break;
            case "My eBooks":
                if (menu.findItem(R.id.nav_my_books) != null) {
                    menu.findItem(R.id.nav_my_books).setChecked(true);
                }
                break;
            case "Blog":
                if (menu.findItem(R.id.nav_news) != null) {
                    menu.findItem(R.id.nav_news).setChecked(true);
                }
                break;
            case "About":
                if (menu.findItem(R.id.nav_about) != null) {
                    menu.findItem(R.id.nav_about).setChecked(true);
                }
                break;
            case "My Bookmarks":
                if (menu.findItem(R.id.nav_my_bookmarks) != null) {
                    menu.findItem(R.id.nav_my_bookmarks).setChecked(true);
                }
                break;
            case "Public Forum":
                if (menu.findItem(R.id.nav_discussion) != null) {
                    menu.findItem(R.id.nav_discussion).setChecked(true);
                }
                break;
            case "Affiliate Links":
                if (menu.findItem(R.id.nav_affiliate_links) != null) {
                    menu.findItem(R.id.nav_affiliate_links).setChecked(true);
                }
                break;
            case "Affiliate Codes":
                if (menu.findItem(R.id.nav_affiliate_codes) != null) {
                    menu.findItem(R.id.nav_affiliate_codes).setChecked(true);
                }
                break;
            case "Sales":
                if (menu.findItem(R.id.nav_affiliate_sales) != null) {
                    menu.findItem(R.id.nav_affiliate_sales).setChecked(true);
                }
                break;
            case "My Assessments":
                if (menu.findItem(R.id.nav_my_assessments) != null) {
                    menu.findItem(R.id.nav_my_assessments).setChecked(true);
                }
                break;
            case "twitter":
                if (menu.findItem(R.id.nav_twitter) != null) {
                    menu.findItem(R.id.nav_twitter).setChecked(true);
                }
                break;
            case "Facebook":
                if (menu.findItem(R.id.nav_fb) != null) {
                    menu.findItem(R.id.nav_fb).setChecked(true);
                }
                break;
            case "Instagram":
                if (menu.findItem(R.id.nav_insta) != null) {
                    menu.findItem(R.id.nav_insta).setChecked(true);
                }
                break;
            case "Refer & Earn":
                if (menu.findItem(R.id.nav_reffer_n_earn) != null) {
                    menu.findItem(R.id.nav_reffer_n_earn).setChecked(true);
                }
                break;
        }
    }

    /**
     * onResume uses this when the Store has at most one tab. The tabs are hidden and the offers
     * container is moved down by actionBarHeight so the toolbar does not cover it. The app bar
     * collapses on scroll, and its height is offersHeight minus actionBarHeight, for example 1056
     * − 168 = 888 px. Without offer fields, tabs and offers are both hidden.
     */
    public void showStoreOffersLayoutWithTabs() {
        if (AppUtils.hasOfferFields(session)) {
            tabLayout.setVisibility(View.GONE);
            offerContainer.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) offerContainer.getLayoutParams();
            params.setMargins(0, actionBarHeight, 0, 0);
            offerContainer.setLayoutParams(params);
            AppBarLayout.LayoutParams params2 = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            params2.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            collapsingToolbar.setLayoutParams(params2);
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offersHeight - actionBarHeight);
            appBarLayout.setLayoutParams(lp);
        } else {
            hideTabsAndOffers();
        }
    }

    /**
     * Shows the tab strip, hides the offers container and sizes the app bar to two action bar
     * heights, for example 336 px. ENTER_ALWAYS brings the bar back as soon as the user scrolls
     * up.
     */
    public void showStoreOffersLayout() {
        tabLayout.setVisibility(View.VISIBLE);
        offerContainer.setVisibility(View.GONE);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        collapsingToolbar.setLayoutParams(params);
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight * 2);
        appBarLayout.setLayoutParams(lp);
    }

    /**
     * Store with tabs. When the session has offer fields, the offers sit above the tabs at the
     * full offersHeight, for example 1056 px, and collapse on scroll. Without offer fields it uses
     * the same tabs-only sizing as showStoreOffersLayout.
     */
    private void showStoreTabsLayout() {
        tabLayout.setVisibility(View.VISIBLE);
        if (AppUtils.hasOfferFields(session)) {
            offerContainer.setVisibility(View.VISIBLE);
            AppBarLayout.LayoutParams params2 = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            params2.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            collapsingToolbar.setLayoutParams(params2);
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offersHeight);
            appBarLayout.setLayoutParams(lp);
        } else {
            offerContainer.setVisibility(View.GONE);
            AppBarLayout.LayoutParams params3 = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            params3.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            collapsingToolbar.setLayoutParams(params3);
            CoordinatorLayout.LayoutParams lp2 = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight * 2);
            appBarLayout.setLayoutParams(lp2);
        }
    }

    /**
     * WRAP_CONTENT lets the app bar shrink to the toolbar alone once tabs and offers are gone.
     */
    public void hideTabsAndOffers() {
        tabLayout.setVisibility(View.GONE);
        offerContainer.setVisibility(View.GONE);
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        appBarLayout.setLayoutParams(lp);
    }

    private boolean isStorePackagesEnabled() {
        return session.isOrganisationOptionEnabled("storePackages");
    }

    /**
     * Store courses count as enabled when either the storeCourses organisation option or the
     * session's own store-course flag is on.
     */
    private boolean isStoreCoursesEnabled() {
        return (session.isOrganisationOptionEnabled("storeCourses") || session.isStoreCourseEnabled());
    }

    /**
     * onSwitchOrgClick calls this on a background thread. It first refreshes the session when the
     * auth token is empty, then sends each stored course report whose IS_REPORT_UPDATED flag is
     * true. A malformed entry throws JSONException, which ends the loop, so later reports are not
     * sent on this pass.
     */
    private void syncReports() {
        if (appLevel.getSessionAuthToken().isEmpty()) {
            try {
                ApiClient.refreshSession();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONArray unSyncedReports = session.getCourseReportArray();
        if (unSyncedReports != null && unSyncedReports.length() > 0) {
            try {
                for (int i = 0; i < unSyncedReports.length(); i++) {
                    JSONObject item = unSyncedReports.getJSONObject(i);
                    Boolean isReportUpdated = item.optBoolean("IS_REPORT_UPDATED", false);
                    if (isReportUpdated) {
                        JSONObject report = item.getJSONObject("report");
                        String courseId = item.getString("course_id");
                        AppUtils.syncCourseReport(report, courseId, session);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then pops a fragment back stack entry, and only then
        // starts the double-press exit.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                // The first press shows a toast and arms backPressedOnce, and resetBackPressed
                // disarms it after 2000 ms. A second press within that window performs the default
                // back action.
                if (backPressedOnce) {
                    super.onBackPressed();
                } else {
                    backPressedOnce = true;
                    Toast.makeText(this, appLevel.getLocalizedString(R.string.press_back_to_exit_msg
                            , "press_back_to_exit_msg"), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed((Runnable) this::resetBackPressed, 2000);
                }
            }
        }
    }


    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Armed by the first back press and cleared 2000 ms later by resetBackPressed.
     */
    boolean backPressedOnce = false;

    /**
     * Restarts the banner, rebuilds the menu, refreshes the drawer name and email, and then picks
     * the app bar layout for currentTab. It also runs the navigation or logout requested through
     * the static flags.
     */
    @Override
    protected void onResume() {
        super.onResume();
        searchQuery = "";
        if (offersAdapter.getCount() > 0) {
            // Removing before posting keeps only one banner runnable queued, even if onPause did
            // not run.
            handler.removeCallbacks(bannerRunnable);
            handler.postDelayed(bannerRunnable, 4000);
        }
        invalidateOptionsMenu();
        updateMenuChecked(currentTab);
        if (session.isLoggedIn()) {
            nameText.setText(session.getUserJsonString("fname"));
            emailText.setText(session.getUserEmailWithoutAlias());
        }
        // A Store with more than one tab shows tabs with offers; a single-tab Store shows offers
        // without tabs. The sections listed next hide both, Public Forum only when logged out, and
        // every other section shows tabs only.
        if (currentTab.equals("Store")) {
            if (tabLayout.getTabCount() > 1) {
                showStoreTabsLayout();
            } else {
                showStoreOffersLayoutWithTabs();
            }
        } else if (currentTab.equals("My Courses")
                || currentTab.equals("Open Demat Account")
                || currentTab.equals("Sales")
                || currentTab.equals("Affiliate Codes")
                || currentTab.equals("Affiliate Links")
                || currentTab.equals("About")
                || currentTab.equals("Refer & Earn")
                || currentTab.equals("Facebook")
                || currentTab.equals("Instagram")
                || currentTab.equals("twitter")
                || (currentTab.equals("Public Forum") && !session.isLoggedIn())) {
            hideTabsAndOffers();
        } else {
            showStoreOffersLayout();
        }

        // Navigates to My Courses on every resume while fromLibrary is set. A My Courses
        // navigation clears the flag only when it opens the course list, which needs a session and
        // either a complete profile or a skip.
        if (fromLibrary) {
            navigateToTab("My Courses");
        }

        if (logoutPending) {
            // logoutAndFinish finishes this activity; the flag is cleared right after, so the
            // request is handled once.
            logoutAndFinish();
            logoutPending = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the banner slide
        if (handler != null) {
            // Stops the banner while the screen is not in the foreground; onResume posts it again.
            handler.removeCallbacks(bannerRunnable);
        }
    }


    @Override
    public void onRestart() {
        super.onRestart();
        // Relaunches this activity in a cleared task, with offline mode off. The section is a
        // library one when fromLibrary is set, My Courses on course platforms, otherwise Store.
        // finish() only schedules the close, so the startActivity call below still runs.
        if (needsRestart) {
            AppUtils.isOfflineMode = false;
            needsRestart = false;
            finish();
            Intent intent = new Intent(this, HomeScreenActivity.class);
            String cTab;
            if (fromLibrary) {
                fromLibrary = false;
                cTab = session.isCoursePlatform() ? "My Courses" : AppUtils.getLibraryTitle(this);
            } else {
                cTab = "Store";
            }
            intent.putExtra("GO_TO_TAB", cTab);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (profilePicChanged) {
            if (session.isLoggedIn()) {
                profilePicChanged = false;
                String picUrl = "https://api.example/readerapi/profile/"
                        + appLevel.getUserId() + "/thumb?&v="
                        + session.getUserJsonString("profilePicVersion");
                Glide.with(HomeScreenActivity.this).load(picUrl).apply(RequestOptions.circleCropTransform())
                        .transition(DrawableTransitionOptions.withCrossFade()).error(R.drawable.avatar).into(profileImage);
            }
        }
    }

    /**
     * Turns a section title into what is shown. Most cases first skip work when the title is
     * already current, unless forceReload is set; Help & Support skips it without checking
     * forceReload, and My Videos, My Courses, Sales and the affiliate sections never skip. Store
     * commits its own fragment transaction. The other cases fill in either fragment or intent for
     * the shared step after the switch. Titles with no case change nothing apart from closing the
     * drawer and the keyboard.
     */
    public void navigateToTab(String title) {
        Fragment fragment = null;
        Intent intent = null;
        Bundle args;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (title) {
            case "Store":
                if (currentTab.equals(title) && !forceReload) {
                    break;
                }
                currentTab = title;
                // Offline, Store shows NoConnectionFragment with TAB_TITLE set to "Store";
                // currentTab is already "Store", so a repeat tap is skipped unless forceReload is
                // set.
                if (AppUtils.isNetworkConnected(this)) {
                    StoreHomeFragment2 storeHomeFragment = new StoreHomeFragment2();
                    transaction.replace(R.id.content_frame, storeHomeFragment);
                    transaction.commit();
                    showStoreTabsLayout();
                } else {
                    hideTabsAndOffers();
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;
            case "My eBooks":
            case "My Assessments":
                if (currentTab.equals(title) && !forceReload) {
                    break;
                }

                // Logged in, the library opens with the sub-section and search text. Logged out
                // and online, a login dialog opens and currentTab stays the same. Logged out and
                // offline, NoConnectionFragment is shown, also without updating currentTab.
                if (session.isLoggedIn()) {
                    showStoreOffersLayout();
                    fromLibrary = false;
                    currentTab = title;
                    fragment = new LibraryFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    args.putString("SUB_TAB_TITLE", subTab);
                    args.putString("SEARCH_QUERY", searchQuery);
                    fragment.setArguments(args);
                } else if (AppUtils.isNetworkConnected(this)) {
                    drawerLayout.closeDrawer(Gravity.START);
                    showLoginRequiredDialog(appLevel.getLocalizedString(R.string.login_my_library_alert,
                            "login_my_library_alert"), "My eBooks");
                    break;
                } else {
                    hideTabsAndOffers();
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;
            case "My Videos":
                // My Videos is a separate activity opened at level 0 with an empty breadcrumb
                // list. currentTab is not updated and there is no repeat-skip check.
                if (session.isLoggedIn()) {
                    showStoreOffersLayout();
                    fromLibrary = false;
                    intent = new Intent(this, LibraryVideoCategoryActivity.class);
                    intent.putExtra("ITEM_TITLE", title);
                    intent.putExtra("QUERY_DATA", "");
                    intent.putExtra("ITEM_LEVEL", 0);
                    ArrayList<Object> breadCrum = new ArrayList<>();
                    intent.putExtra("BREAD_CRUM", breadCrum);
                } else if (AppUtils.isNetworkConnected(this)) {
                    drawerLayout.closeDrawer(Gravity.START);
                    showLoginRequiredDialog(appLevel.getLocalizedString(R.string.login_my_library_alert
                            , "login_my_library_alert"), "My eBooks");
                    break;
                } else {
                    hideTabsAndOffers();
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;
            case "My Courses":
                if (session.isLoggedIn()) {
                    // The course list needs either every My Courses profile field or a skip flag.
                    // Otherwise the details activity opens and currentTab stays the same until the
                    // user returns.
                    if (hasCompleteProfile()
                            || profileCompletionSkipped) {
                        hideTabsAndOffers();
                        profileCompletionSkipped = false;
                        fromLibrary = false;
                        currentTab = title;
                        fragment = new CourseListFragment();
                    } else {
                        // Ask for the profile fields that My Courses requires
                        intent = new Intent(this, CompleteMyCourseUserDetailsActivity.class);
                    }
                } else if (AppUtils.isNetworkConnected(this)) {
                    drawerLayout.closeDrawer(Gravity.START);
                    showLoginRequiredDialog(appLevel.getLocalizedString(R.string.login_my_course_alert, "login_my_course_alert"), "My Courses");
                    break;
                } else {
                    hideTabsAndOffers();
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;
            case "My Bookmarks":
                if (session.isLoggedIn()) {
                    // The layout is applied before the repeat-skip check, so tapping Bookmarks
                    // again still resets the app bar. Logged-out users get the login dialog
                    // whether or not there is a network.
                    showStoreOffersLayout();
                    if (currentTab.equals(title) && !forceReload) {
                        break;
                    }
                    currentTab = title;
                    if (AppUtils.isNetworkConnected(this)) {
                        fragment = new BlogsContainerFragment();
                        args = new Bundle();
                        args.putBoolean("IS_FROM_HOME", true);
                        fragment.setArguments(args);
                    } else {
                        hideTabsAndOffers();
                        fragment = new NoConnectionFragment();
                        args = new Bundle();
                        args.putString("TAB_TITLE", title);
                        fragment.setArguments(args);
                    }
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                    showLoginRequiredDialog(appLevel.getLocalizedString(R.string.login_my_course_alert, "login_my_course_alert"), "My Bookmarks");
                    break;
                }
                break;
            case "Blog":
                // As with Bookmarks, the layout is applied before the repeat-skip check.
                showStoreOffersLayout();
                if (currentTab.equals(title) && !forceReload) {
                    break;
                }
                currentTab = title;
                if (AppUtils.isNetworkConnected(this)) {
                    fragment = new BlogContainerFragment();
                    args = new Bundle();
                    args.putBoolean("IS_FROM_HOME", true);
                    fragment.setArguments(args);
                } else {
                    hideTabsAndOffers();
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;
            case "About":
                hideTabsAndOffers();
                if (currentTab.equals(title) && !forceReload) {
                    break;
                }
                currentTab = title;
                if (AppUtils.isNetworkConnected(this)) {
                    fragment = new AboutUsFragment();
                } else {
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;
            case "Login":
            case "Logout":
                drawerLayout.closeDrawer(Gravity.START);

                // A logged-in user is logged out, either at once or after the page at
                // msgBeforeLogout when showMsgBeforeLogout is on. Logged out, the login screen
                // opens with CLEAR_TOP and NEW_TASK. This case never changes currentTab.
                if (session.isLoggedIn()) {
                    if (!session.isOrganisationOptionEnabled("showMsgBeforeLogout")) {
                        logoutAndFinish();
                    } else {
                        openLogoutWebView(session.getResponseString("msgBeforeLogout"));
                    }
                } else {
                    if ((currentTab.equals("Store"))) {
                        storeReturnPending = true;
                    }

                    // Offline mode is switched on before the login screen opens; onRestart
                    // switches it off again when relaunching.
                    AppUtils.isOfflineMode = true;
                    intent = new Intent(this, LoginScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("IS_CART_READY", "false");
                }
                break;
            case "Facebook":
                // Social links open outside the app and leave currentTab as it was.
                // updateMenuChecked, called by the drawer handler, still marks the clicked item.
                openExternalUrl(session.getResponseOptionString("footerOptions", "fbPage"));
                break;
            case "Instagram":
                openExternalUrl(session.getResponseOptionString("footerOptions", "instaPage"));
                break;
            case "twitter":
                openExternalUrl(session.getResponseOptionString("footerOptions", "twitterPage"));
                break;
            case "Refer & Earn":
                hideTabsAndOffers();
                if (currentTab.equals(title) && !forceReload) {
                    break;
                }
                currentTab = title;
                if (AppUtils.isNetworkConnected(this)) {
                    fragment = new ReferEarnFragment();
                } else {
                    hideTabsAndOffers();
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;
            case "Help & Support":
                showStoreOffersLayout();
                // Unlike most cases, a repeat tap here is skipped even when forceReload is set.
                if (currentTab.equals(title)) {
                    break;
                }
                currentTab = title;
                if (AppUtils.isNetworkConnected(this)) {
                    fragment = new HelpFragment();
                } else {
                    hideTabsAndOffers();
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;
            case "Public Forum":
                // Logged in and online, the forum opens with the tabs layout. Offline, currentTab
                // is set before the NoConnectionFragment is shown, so the repeat-skip check then
                // applies to the offline page too.
                if (currentTab.equals(title) && !forceReload) {
                    break;
                }
                if (AppUtils.isNetworkConnected(this)) {
                    if (session.isLoggedIn()) {
                        currentTab = title;
                        if (session.isLoggedIn()) {
                            showStoreOffersLayout();
                        } else {
                            hideTabsAndOffers();
                        }
                        fragment = new PublicForumFragment();
                    } else {
                        drawerLayout.closeDrawer(Gravity.START);
                        showLoginRequiredDialog(appLevel.getLocalizedString(R.string.login_discussion_alert, "login_discussion_alert"), "Public Forum");
                        break;
                    }
                } else {
                    currentTab = title;
                    hideTabsAndOffers();
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;
            case "Sales":
                if (session.isLoggedIn()) {
                    hideTabsAndOffers();
                    fromLibrary = false;
                    currentTab = title;
                    fragment = new TransactionsFragment();
                    args = new Bundle();
                    // Starts with "7days", which matches spinner position 0; a spinner change
                    // rebuilds the fragment through showSalesFragment.
                    args.putString("DAYS", "7days");
                    fragment.setArguments(args);
                } else if (AppUtils.isNetworkConnected(this)) {
                    drawerLayout.closeDrawer(Gravity.START);
                    showLoginRequiredDialog(appLevel.getLocalizedString(R.string.login_affiliate_alert, "login_affiliate_alert"), "My Courses");
                    break;
                } else {
                    hideTabsAndOffers();
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;
            case "Affiliate Links":
            case "Affiliate Codes":
                if (session.isLoggedIn()) {
                    hideTabsAndOffers();
                    fromLibrary = false;
                    currentTab = title;
                    fragment = new AffiliateLinksFragment();
                    args = new Bundle();
                    // One fragment serves both sections, and IS_LINK is true only for Affiliate
                    // Links.
                    args.putBoolean("IS_LINK", title.equals("Affiliate Links"));
                    fragment.setArguments(args);
                } else if (AppUtils.isNetworkConnected(this)) {
                    drawerLayout.closeDrawer(Gravity.START);
                    showLoginRequiredDialog(appLevel.getLocalizedString(R.string.login_affiliate_alert, "login_affiliate_alert"), "My Courses");
                    break;
                } else {
                    hideTabsAndOffers();
                    fragment = new NoConnectionFragment();
                    args = new Bundle();
                    args.putString("TAB_TITLE", title);
                    fragment.setArguments(args);
                }
                break;

            case "Open Demat Account":
                // Opens a fixed account-opening URL with an empty title; currentTab stays the
                // same.
                intent = new Intent(this, WebviewActivity.class);
                intent.putExtra("TITLE", "");
                intent.putExtra("URL", "https://account-opening.example/clientregistration");
                break;
        }

        // An intent takes priority over a fragment. The Store case leaves both null because it has
        // already committed its own transaction.
        if (intent != null) {
            startActivity(intent);
        } else if (fragment != null) {
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // Reset on every call, so a forced reload applies to one navigation only.
        forceReload = false;

        drawerLayout.closeDrawer(Gravity.START);
        // Hides the soft keyboard whenever a view has focus, so it does not stay open over the new
        // section.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Localizes every drawer title, then removes items according to organisation and session
     * settings. Titles are set before the removals because findItem on a removed item returns
     * null. The code after the removals only calls findItem on items that are still present, such
     * as login/logout, discussion and the custom item.
     */
    private void updateNavigationMenu() {
        navigationView.getMenu().findItem(R.id.nav_store).setTitle(appLevel.getLocalizedString(R.string.store, "store"));

        navigationView.getMenu().findItem(R.id.nav_library).setTitle(appLevel.getLocalizedString(R.string.mylibrary, "mylibrary"));

        navigationView.getMenu().findItem(R.id.nav_affiliate).setTitle(appLevel.getLocalizedString(R.string.affiliate, "affiliate"));

        navigationView.getMenu().findItem(R.id.nav_news).setTitle(appLevel.getLocalizedString(R.string.BLOGS_TAB, "BLOGS_TAB"));

        navigationView.getMenu().findItem(R.id.nav_discussion).setTitle(appLevel.getLocalizedString(R.string.publicforum, "publicforum"));

        navigationView.getMenu().findItem(R.id.nav_reffer_n_earn).setTitle(appLevel.getLocalizedString(R.string.referearn, "referearn"));

        navigationView.getMenu().findItem(R.id.nav_help).setTitle(appLevel.getLocalizedString(R.string.HELP_TAB, "HELP_TAB"));

        navigationView.getMenu().findItem(R.id.nav_about).setTitle(appLevel.getLocalizedString(R.string.aboutus, "aboutus"));

        navigationView.getMenu().findItem(R.id.nav_fb).setTitle(appLevel.getLocalizedString(R.string.facebook, "facebook"));

        navigationView.getMenu().findItem(R.id.nav_insta).setTitle(appLevel.getLocalizedString(R.string.instagram, "instagram"));

        navigationView.getMenu().findItem(R.id.nav_twitter).setTitle(appLevel.getLocalizedString(R.string.twitter, "twitter"));
        // Hide Store menu item if store packages and orders are disabled
        if (session.isCoursePlatform()) {
            if (!isStoreCoursesEnabled()) {
                navigationView.getMenu().removeItem(R.id.nav_store);
            }
        } else if (!session.isPublisherStore()) {
            navigationView.getMenu().removeItem(R.id.nav_store);
        }

        // Change the titles of the "Library" submenu items
        SubMenu libMenu = navigationView.getMenu().findItem(R.id.nav_library).getSubMenu();

        libMenu.findItem(R.id.nav_my_bookmarks).setTitle(appLevel.getLocalizedString(R.string.mybookmarks, "mybookmarks"));

        libMenu.findItem(R.id.nav_my_courses).setTitle(appLevel.getLocalizedString(R.string.mycourses, "mycourses"));

        libMenu.findItem(R.id.nav_my_books).setTitle(appLevel.getLocalizedString(R.string.MY_EBOOKS_TAB, "MY_EBOOKS_TAB"));

        libMenu.findItem(R.id.nav_my_assessments).setTitle(appLevel.getLocalizedString(R.string.MY_ASSESSMENTS_TAB, "MY_ASSESSMENTS_TAB"));

        libMenu.findItem(R.id.nav_my_videos).setTitle(appLevel.getLocalizedString(R.string.MY_VIDEOS_TAB, "MY_VIDEOS_TAB"));

        if (!session.isOrganisationOptionEnabled("library-books")) {
            libMenu.removeItem(R.id.nav_my_books);
        }

        if (!session.isOrganisationOptionEnabled("library-assessments")) {
            libMenu.removeItem(R.id.nav_my_assessments);
        }

        if (!session.isOrganisationOptionEnabled("library-videos")) {
            libMenu.removeItem(R.id.nav_my_videos);
        }

        if (!session.isOrganisationOptionEnabled("library-courses")) {
            libMenu.removeItem(R.id.nav_my_courses);
        }

        if (!session.isOrganisationOptionEnabled("bookmarkSupport")) {
            libMenu.removeItem(R.id.nav_my_bookmarks);
        }

        SubMenu affiliateMenu = navigationView.getMenu().findItem(R.id.nav_affiliate).getSubMenu();

        affiliateMenu.findItem(R.id.nav_affiliate_sales).setTitle(appLevel.getLocalizedString(R.string.sales, "sales"));

        affiliateMenu.findItem(R.id.nav_affiliate_links).setTitle(appLevel.getLocalizedString(R.string.affiliatelinks, "affiliatelinks"));

        affiliateMenu.findItem(R.id.nav_affiliate_codes).setTitle(appLevel.getLocalizedString(R.string.affiliatecodes, "affiliatecodes"));

        // Logged-in students, where learners may become affiliates, keep the affiliate menu only
        // if already affiliates; otherwise they see the apply button, labelled with the configured
        // text or the localized default when that text is empty. Other logged-in roles keep the
        // menu only when the role is "affiliate". Logged-out users lose the menu and the button.
        if (session.isLoggedIn()) {
            if (session.isLearnerAllowedAffiliate() && session.getUserJsonString("role").equals("student")) {
                if (session.getUserJsonBoolean("isAffiliate")) {
                    becomeAffiliateButton.setVisibility(View.GONE);
                } else {
                    navigationView.getMenu().removeItem(R.id.nav_affiliate);
                    becomeAffiliateButton.setVisibility(View.VISIBLE);
                    String affilateApplyBtnText = session.getResponseOptionString("affiliateSettings", "allowLearnerAsAffiliateButtonText");
                    if (affilateApplyBtnText.isEmpty()) {
                        affilateApplyBtnText = appLevel.getLocalizedString(R.string.become_affiliate, "become_affiliate");
                    }
                    becomeAffiliateButton.setText(affilateApplyBtnText);
                }
            } else if (!session.getUserJsonString("role").equals("affiliate")) {
                navigationView.getMenu().removeItem(R.id.nav_affiliate);
                becomeAffiliateButton.setVisibility(View.GONE);
            } else {
                becomeAffiliateButton.setVisibility(View.GONE);
            }
        } else {
            navigationView.getMenu().removeItem(R.id.nav_affiliate);
            becomeAffiliateButton.setVisibility(View.GONE);
        }

        // Show the switch organisation button only in the main reader app
        if (getResources().getBoolean(R.bool.is_galridex_app)) {
            switchOrgButton.setVisibility(View.VISIBLE);
        } else {
            switchOrgButton.setVisibility(View.GONE);
        }

        // Remove blog menu from sidebar if not enabled or enabled in tab
        if (!blogInSidebar) {
            navigationView.getMenu().removeItem(R.id.nav_news);
        }

        // Remove Refer and earn menu from sidebar when it is not enabled or the user is not logged in
        if (!session.isReferralMarketing() || !session.isLoggedIn()) {
            navigationView.getMenu().removeItem(R.id.nav_reffer_n_earn);
        }

        if (session.isLoggedIn()) {
            navigationView.getMenu().findItem(R.id.nav_login_logout).setTitle(appLevel.getLocalizedString(R.string.logout, "logout"));

        } else {
            navigationView.getMenu().findItem(R.id.nav_login_logout).setTitle(appLevel.getLocalizedString(R.string.login, "login"));
        }


        String packageName = getResources().getString(R.string.packageName);
        // Show the custom menu item only in the matching app when logged in
        if (packageName.contains("analytics5paisa") && session.isLoggedIn()) {
            navigationView.getMenu().findItem(R.id.nav_custom_one).setVisible(true);
        } else {
            navigationView.getMenu().removeItem(R.id.nav_custom_one);
        }

        // The forum item stays for logged-in users when the discussion option is on, or when the
        // package name contains a second fixed marker.
        if ((session.isLoggedIn()
                && session.isOrganisationOptionEnabled("discussion"))
                || packageName.contains("suraasa")) {
            navigationView.getMenu().findItem(R.id.nav_discussion).setVisible(true);
        } else {
            navigationView.getMenu().removeItem(R.id.nav_discussion);
        }

        // remove item if not enabled
        if (!session.getResponseBoolean("aboutUs", true)) {
            navigationView.getMenu().removeItem(R.id.nav_about);
        }

        // Each social item is removed when its footer link is empty, so navigateToTab never opens
        // an empty URL from the drawer.
        if (session.isFooterOptionEmpty("fbPage")) {
            navigationView.getMenu().removeItem(R.id.nav_fb);
        }

        if (session.isFooterOptionEmpty("instaPage")) {
            navigationView.getMenu().removeItem(R.id.nav_insta);
        }

        if (session.isFooterOptionEmpty("twitterPage")) {
            navigationView.getMenu().removeItem(R.id.nav_twitter);
        }

        // Marked not checkable, so tapping login/logout never leaves it shown as the selected
        // item.
        navigationView.getMenu().findItem(R.id.nav_login_logout).setCheckable(false);
    }

    // Become affiliate async task
    private class BecomeAffiliateTask extends AsyncTask<Void, Void, String> {

        /**
         * Posts to /users/becomeAffiliate with an empty parameter map. The result is "true" only
         * for status 200. If the request throws, the initial ApiResponse stays in place and its
         * status code decides the result.
         */
        @Override
        protected String doInBackground(Void... params) {

            // call server
            ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
            HashMap<String, String> params1 = new HashMap<>();
            try {
                response = ApiClient.postRequest("/users/becomeAffiliate", params1);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response != null && response.getStatusCode() == 200) {
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on the UI thread after the request. It hides the progress bar, then shows a success
         * dialog, only if the activity is not finishing, or shows a failure toast.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(HomeScreenActivity.this)
                            .setMessage(appLevel.getLocalizedString(R.string.affiliate_success_message, "affiliate_success_message"))
                            .setCancelable(false)
                            .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss()).show();
                }
            } else {
                Toast.makeText(HomeScreenActivity.this, appLevel.getLocalizedString(R.string.somethingwentwrong
                        , "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Marks the user as an affiliate in the session before the request returns, then runs the task
     * on the thread pool executor so it does not queue behind other serial AsyncTasks.
     */
    private void accpetAffiliateTerms(DialogInterface dialog, int which) {
        session.markAffiliateUser();
        dialog.dismiss();
        new BecomeAffiliateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the session, the library and restart flags, the drawer name and email, and the shared
     * cart, then finishes. finish() only schedules the close, so the auth token is still cleared
     * after it.
     */
    private void logoutAndFinish() {
        session.logout("");
        fromLibrary = false;
        needsRestart = false;
        emailText.setText("");
        nameText.setText("");
        emailText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        ShoppingCartDialogFragment.getInstance().clearItems();
        finish();
        appLevel.setSessionAuthToken("");
    }

    /**
     * Rebuilds the Sales fragment with a new DAYS value without going through navigateToTab, so
     * forceReload and the drawer check stay as they are.
     */
    private void showSalesFragment(String dateFilter) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        currentTab = "Sales";
        Fragment transactionsFragment = new TransactionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DAYS", dateFilter);
        transactionsFragment.setArguments(bundle);
        transaction.replace(R.id.content_frame, transactionsFragment);
        transaction.commit();
    }

    /**
     * Adds one unselected dot per banner page with 4 px side margins and highlights dot 0. On each
     * page change every dot is reset and the dot at the new position is highlighted, so dots and
     * pages must stay the same in count.
     */
    private void setupBannerDots() {
        dotCount = offersAdapter.getCount();
        dotViews = new ImageView[dotCount];

        for (int i = 0; i < dotCount; i++) {
            dotViews[i] = new ImageView(this);
            dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.setMargins(4, 0, 4, 0);

            dotsContainer.addView(dotViews[i], params);

        }

        dotViews[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
        offersPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                for (byte i = 0; i < dotCount; i++) {
                    dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
                }

                dotViews[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Renders server-provided HTML with JavaScript enabled, no cache, zoom off and scrollbars
     * hidden. The raw course_activity_css resource is placed in the head as a style block, and the
     * organisation domain serves as the base URL.
     */
    private void loadHtmlContent(WebView webview, String html) {
        WebSettings settings = webview.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // MIXED_CONTENT_ALWAYS_ALLOW lets the page load http resources under the https base
            // URL; the setting exists from Lollipop on.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        settings.setLoadsImagesAutomatically(true);
        webview.setLongClickable(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);

        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient());

        String css = null;
        // The whole raw resource is read in one go, with available() giving the buffer size. Any
        // exception is only logged and leaves css as null.
        try (InputStream is = getResources().openRawResource(R.raw.course_activity_css)) {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            css = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
            // Turns each backslash-escaped quote in the CSS into &quot;; for example \"x\" becomes
            // &quot;x&quot;.
            css = css.replaceAll("\\\\\"", "&quot;");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The viewport meta tag fixes the page to the device width at scale 1, with user scaling
        // disabled.
        String html2 = "<html> <head>\n\n" +
                "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ " +
                "http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n";
        html2 += css + "\n</head><body>" + html + "</body></html>";
        // Using https plus the organisation domain as the base URL makes relative links and images
        // resolve against that domain.
        webview.loadDataWithBaseURL("https://" + appLevel.getOrganisationDomain(), html2, "text/html", "UTF-8", null);
        webview.setFocusable(true);
        webview.setFocusableInTouchMode(true);
    }

    /**
     * Returns false at the first profile field marked isPartOfMyCourses whose key is missing from
     * the user JSON. For example, fields phone, marked, and city, unmarked, with a user JSON
     * lacking phone give false. No userProfileFields or a JSON error gives true.
     */
    private boolean hasCompleteProfile() {
        JSONObject apps = session.getOrganisationResponse();
        if (apps.has("userProfileFields")) {
            try {
                JSONObject profiles = new JSONObject(session.getUserJson());
                JSONArray profileArray = apps.getJSONArray("userProfileFields");
                for (byte i = 0; i < profileArray.length(); i++) {
                    JSONObject field = profileArray.getJSONObject(i);
                    if (field.optBoolean("isPartOfMyCourses", false) && !profiles.has(field.getString("key"))) {
                        return false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }


    /**
     * Rebuilds the library in My eBooks with the current searchQuery, which is how the search
     * dialog applies its text.
     */
    private void showMyEbooksFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        currentTab = "My eBooks";
        Fragment libraryfragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putString("TAB_TITLE", "My eBooks");
        args.putString("SUB_TAB_TITLE", subTab);
        args.putString("SEARCH_QUERY", searchQuery);
        libraryfragment.setArguments(args);
        transaction.replace(R.id.content_frame, libraryfragment);
        transaction.commit();
    }

    private void cancelSearchDialog(DialogInterface dialog, int id) {
        // Hides the soft keyboard for the window before the dialog closes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.cancel();
    }

    /**
     * Stores the typed text and reloads My eBooks with it; onResume later clears the text, so only
     * this load is filtered.
     */
    private void applySearchQuery(EditText editText, DialogInterface dialog, int id) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchQuery = editText.getText().toString();
        showMyEbooksFragment();
        dialog.cancel();
    }

    /**
     * Not cancelable, so only the OK and cancel buttons close it. OK filters the library through
     * applySearchQuery.
     */
    private void showSearchDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(HomeScreenActivity.this);
        View promptView = layoutInflater.inflate(R.layout.edit_text, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeScreenActivity.this);
        alertDialogBuilder.setView(promptView);
        final EditText editText = (EditText) promptView.findViewById(R.id.edit_text);
        editText.setHint(appLevel.getLocalizedString(R.string.search_in_library, "search_in_library"));
        // setup a dialog window
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(R.string.ok, "ok"), (dialog, id) -> applySearchQuery(editText, dialog, id))
                .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel"), (dialog, id) -> cancelSearchDialog(dialog, id));
        // create an alert dialog
        AlertDialog alertDialogAndroid = alertDialogBuilder.create();
        alertDialogAndroid.show();
    }

    /**
     * Needs a network connection and no active downloads. It resets the locale to the system
     * language and clears the organisation id. Logged in, it syncs reports, logs out and closes;
     * logged out, it clears the stored organisation and opens SwitchOrgActivity in a new task.
     */
    private void onSwitchOrgClick(View v) {
        drawerLayout.closeDrawer(Gravity.START);
        if (!AppUtils.isNetworkConnected(HomeScreenActivity.this)) {
            Toast.makeText(HomeScreenActivity.this,
                    appLevel.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2")
                    , Toast.LENGTH_SHORT).show();
            return;
        }
        if (!DownloadUtils.hasActiveDownloads(session)) {
            AppRestarter.applyLocale(HomeScreenActivity.this, Resources.getSystem().getConfiguration().locale.getLanguage());
            appLevel.setOrganisationId("");
            if (session.isLoggedIn()) {
                // The report sync starts on its own thread before session.logout, and it runs at
                // the same time as the rest of this method.
                new Thread(() -> syncReports()).start();
                session.logout("");
                fromLibrary = false;
                needsRestart = false;
                emailText.setText("");
                nameText.setText("");
                emailText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                ShoppingCartDialogFragment.getInstance().clearItems();
                finish();
                session.logoutToSwitchOrg();
            } else {
                // Logged out, only the stored organisation JSON and domain are cleared before the
                // switch screen opens.
                session.setPreferenceValue("organisation_json", "");
                session.setGalridexAppOrgDomain("");
                ShoppingCartDialogFragment.getInstance().clearItems();
                Intent switchOrgIntent = new Intent(HomeScreenActivity.this, SwitchOrgActivity.class);
                switchOrgIntent.putExtra("IS_FROM_HOME", true);
                switchOrgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                switchOrgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(switchOrgIntent);
                finish();
            }
        } else {
            // Active downloads block the switch; only an alert is shown.
            AppUtils.showAlertDialog(this, "", getString(R.string.active_dowload_alert_on_switch_org));
        }
    }

    /**
     * Uses a custom tab when AppUtils supplies one, otherwise a plain VIEW intent. The URL is
     * passed as given, with no check for an empty value.
     */
    private void openExternalUrl(String url) {
        CustomTabsIntent customTabsIntent = AppUtils.getCustomTabsIntent(this);

        if (customTabsIntent != null) {
            customTabsIntent.launchUrl(HomeScreenActivity.this, Uri.parse(url));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * After the dialog's login button, records a return to Store when the user is on Store. My
     * eBooks and My Courses set offline mode and fromLibrary, so onResume navigates to My Courses
     * afterwards; other titles clear both. The title also goes to the login screen as GO_TO_TAB.
     */
    private void openLoginScreen(String tabTitle, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (currentTab.equals("Store")) {
            storeReturnPending = true;
        }
        if (tabTitle.equals("My eBooks") || tabTitle.equals("My Courses")) {
            AppUtils.isOfflineMode = true;
            fromLibrary = true;
        } else {
            AppUtils.isOfflineMode = false;
            fromLibrary = false;
        }
        Intent intent = new Intent(this, LoginScreenActivity.class);
        intent.putExtra("IS_CART_READY", "false");
        intent.putExtra("GO_TO_TAB", tabTitle);
        startActivity(intent);
    }

    /**
     * Cancelling the login dialog re-marks the drawer item for currentTab, which the refused
     * navigation left unchanged.
     */
    private void dismissAndRefresh(DialogInterface dialog, int id) {
        updateMenuChecked(currentTab);
        dialog.dismiss();
    }

    /**
     * An empty cart only shows a toast; otherwise the shared cart dialog instance is shown.
     */
    private void onCartClick(View v) {
        ShoppingCartDialogFragment sc = ShoppingCartDialogFragment.getInstance();
        if (sc.isCartEmpty()) {
            Toast.makeText(this, appLevel.getLocalizedString(R.string.cartnoitems, "cartnoitems")
                    , Toast.LENGTH_SHORT).show();
        } else {
            sc.show(getSupportFragmentManager(), "Order Dialog Fragment");
        }
    }

    /**
     * Logged in, the badge is hidden at once and the notifications screen opens; logged out, the
     * login dialog is shown with Store as the return section.
     */
    private void onNotificationClick(TextView txtNotificationCount, View v) {
        if (session.isLoggedIn()) {
            txtNotificationCount.setVisibility(View.GONE);
            Intent intent = new Intent(HomeScreenActivity.this, NotificationActivity.class);
            startActivity(intent);
        } else {
            showLoginRequiredDialog(appLevel.getLocalizedString(R.string.login_notification_alert
                    , "login_notification_alert"), "Store");
        }
    }

    private void onEmailClick(View v) {
        openProfile();
    }

    private void onNameClick(View v) {
        openProfile();
    }

    private void openProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * The avatar opens the profile only when logged in, while the name and email open it without
     * that check.
     */
    private void onProfilePicClick(View v) {
        if (session.isLoggedIn()) {
            openProfile();
        }
    }

    /**
     * Tries the Play Store app's market link first and falls back to the web listing when no app
     * handles it.
     */
    private void openPlayStoreUpdate(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppUtils.isLoggingEnabled = false;
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Not cancelable and with only an update button, so the dialog stays until the user goes to
     * the store. The message is rendered as HTML.
     */
    private void showForceUpdateDialog(String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(appLevel.getLocalizedString(R.string.update_app, "update_app"))
                    .setMessage(Html.fromHtml(message))
                    .setCancelable(false)
                    .setPositiveButton(appLevel.getLocalizedString(R.string.update, "update")
                            , (dialog, which) -> openPlayStoreUpdate(dialog, which)).show();
        }
    }

    /**
     * Skipped for a finishing activity, which cannot show a dialog window. The login button opens
     * the login screen for tabTitle; cancel re-marks the drawer item.
     */
    private void showLoginRequiredDialog(String message, String tabTitle) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(appLevel.getLocalizedString(R.string.login, "login")
                            , (dialog, which) -> openLoginScreen(tabTitle, dialog, which))
                    .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel")
                            , (dialog, id) -> dismissAndRefresh(dialog, id)).show();
        }
    }

    /**
     * Logged in, the configured terms are shown for acceptance; logged out, the login dialog opens
     * with an empty title, so no section is requested after login.
     */
    private void onBecomeAffiliateClick(View v) {
        drawerLayout.closeDrawer(Gravity.START);
        if (session.isLoggedIn()) {
            showTermsDialog(session.getResponseOptionString("affiliateSettings", "termsConditions"));
        } else {
            showLoginRequiredDialog(appLevel.getLocalizedString(R.string.become_affiliate_alert
                    , "become_affiliate_alert"), "");
        }
    }

    /**
     * Shows the terms in a WebView inside a dialog that is not cancelable. Accepting starts the
     * become-affiliate request; cancel only closes the dialog.
     */
    private void showTermsDialog(String terms) {
        if (!isFinishing()) {
            View view = getLayoutInflater().inflate(R.layout.webview_dialog_fragment, null);
            WebView webview = view.findViewById(R.id.dialog_webview);
            loadHtmlContent(webview, terms);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setView(view)
                    .setCancelable(false)
                    .setPositiveButton(appLevel.getLocalizedString(R.string.accept, "accept")
                            , (dialog, which) -> accpetAffiliateTerms(dialog, which))
                    .setNegativeButton(appLevel.getLocalizedString(R.string.cancel, "cancel")
                            , (dialog, which) -> dialog.dismiss()).show();
        }
    }

    /**
     * The message text is sent as the URL extra with is_login set, for LoginLogoutWebViewActivity
     * to display.
     */
    private void openLoginWebView(String message) {
        if (!isFinishing()) {
            Intent intent = new Intent(this, LoginLogoutWebViewActivity.class);
            intent.putExtra("URL", message);
            intent.putExtra("is_login", true);
            startActivity(intent);
        }
    }

    /**
     * Same as openLoginWebView but flags is_logout.
     */
    private void openLogoutWebView(String message) {
        if (!isFinishing()) {
            Intent intent = new Intent(this, LoginLogoutWebViewActivity.class);
            intent.putExtra("URL", message);
            intent.putExtra("is_logout", true);
            startActivity(intent);
        }
    }
}
