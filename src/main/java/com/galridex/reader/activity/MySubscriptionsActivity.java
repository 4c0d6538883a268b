/*
 * Hosts three tabs of subscribed items (all, active and inactive), each a
 * CourseSubscriptionsFragment told which set to show through its ITEM_TYPE argument. The tab strip
 * is bound to a ViewPager whose adapter builds the fragments on demand and takes its titles from
 * localized strings. Back navigation returns to the home screen's landing tab when this screen is
 * the top activity.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.CourseSubscriptionsFragment;
import com.galridex.reader.utility.AppUtils;

public class MySubscriptionsActivity extends AppCompatActivity {

    private ApplicationLevel applicationLevel;

    /**
     * Its titles are read from applicationLevel when the adapter is built, so onCreate must set
     * that field first.
     */
    private class SubscriptionsPagerAdapter extends FragmentPagerAdapter {

        private final String[] pageTitles = new String[]{applicationLevel.getLocalizedString(R.string.all, "all"), applicationLevel.getLocalizedString(R.string.active, "active"), applicationLevel.getLocalizedString(R.string.inactive, "inactive")};

        public SubscriptionsPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            // Must match the three switch cases and the three titles; a larger count would give a
            // null fragment and an out-of-range title.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            Bundle args = null;

            switch (position) {
                case 0:
                    fragment = new CourseSubscriptionsFragment();
                    args = new Bundle();
                    // ITEM_TYPE uses the plain resource string, while the tab titles use localized
                    // lookups.
                    args.putString("ITEM_TYPE", getString(R.string.all));
                    fragment.setArguments(args);
                    break;

                case 1:
                    fragment = new CourseSubscriptionsFragment();
                    args = new Bundle();
                    args.putString("ITEM_TYPE", getString(R.string.active));
                    fragment.setArguments(args);
                    break;

                case 2:
                    fragment = new CourseSubscriptionsFragment();
                    args = new Bundle();
                    args.putString("ITEM_TYPE", getString(R.string.inactive));
                    fragment.setArguments(args);
                    break;

                default:
                    break;
            }

            return fragment;
        }

        // Tab title for the given position
        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

    }

    @Override
    public void onBackPressed() {
        // When isTopActivity reports true, the home screen is opened on its landing tab before
        // this screen finishes, so pressing back does not leave the app.
        if (AppUtils.isTopActivity(this)) {
            Intent intent = new Intent(MySubscriptionsActivity.this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", AppUtils.getLandingTabName(this));
            startActivity(intent);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationLevel = ApplicationLevel.getInstance();
        if (applicationLevel.isWifiOnly()) {
            // FLAG_SECURE blocks screenshots and screen recording of this window when isWifiOnly
            // is set.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_store_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        // A limit of 3 keeps all three tab fragments alive as the user swipes between them.
        viewPager.setOffscreenPageLimit(3);


        // Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible tab's fragment
        // is resumed.
        SubscriptionsPagerAdapter pagerAdapter = new SubscriptionsPagerAdapter(getSupportFragmentManager(), 1);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(ApplicationLevel.getInstance().getLocalizedString(R.string.subscriptions, "subscriptions"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        viewPager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        if (id == android.R.id.home) {
            // The toolbar's up arrow follows the same path as the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);

    }
}
