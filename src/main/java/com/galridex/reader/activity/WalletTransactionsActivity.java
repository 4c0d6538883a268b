/*
 * Shows a two-page wallet screen: a toolbar with an up button and a coupon action, over tabs and a
 * pager. Both pages are the same transactions fragment, differing only by an expiring flag, and
 * both share the credit label read at creation. onCreate reads that label before building the
 * adapter, because the adapter's titles and fragment arguments use it. Redeeming a coupon starts a
 * child screen with request code 100. A reported success marks the profile for refresh and
 * restarts this screen without animation.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.galridex.reader.fragments.WalletTransactionsFragment;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

public class WalletTransactionsActivity extends AppCompatActivity
{
    /**
     * Credit alias from settings, put into both pages' arguments and the second tab's title. It
     * must be set before the adapter is constructed, because the adapter's field initializer
     * formats it.
     */
    private String orgCreditLabel;
    private ApplicationLevel applicationLevel;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 100, the coupon screen, are handled. A null data intent is
        // ignored, so the screen stays as it is.
        if (requestCode == 100 && data != null)
        {
            boolean isSuccess = data.getBooleanExtra("IS_COUPON_SUCCESS", false);
            if (isSuccess)
            {
                // The static flag tells ProfileFragment to reload its data.
                ProfileFragment.needsRefresh = true;
                // Finishing and then relaunching with the same intent rebuilds both pages so they
                // show the redeemed credits. The zero transitions suppress the exit and restart
                // animations.
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // When AppUtils reports this as the top activity, the home screen is started at the
        // landing tab so backing out lands there. The super call still finishes this screen in
        // either case.
        if(AppUtils.isTopActivity(this))
        {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", AppUtils.getLandingTabName(this));
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationLevel = ApplicationLevel.getInstance();
        // FLAG_SECURE blocks screenshots and recents thumbnails; it is applied only when
        // isWifiOnly returns true.
        if (applicationLevel.isWifiOnly()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }


        setContentView(R.layout.activity_store_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        orgCreditLabel = AppSettingsStore.getInstance(this).getCreditsAlias();

        ViewPager viewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        // Behavior 1 is FragmentPagerAdapter's resume-only-current-fragment mode, so only the
        // visible page reaches the resumed state.
        WalletPagerAdapter adapter = new WalletPagerAdapter(getSupportFragmentManager(), 1);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(applicationLevel.getLocalizedString(R.string.wallet, "wallet"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wallet_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up button reuses the back logic, so it gets the same home-screen handling.
            case android.R.id.home:
            {
                onBackPressed();
                break;
            }

            // Request code 100 must match the check in onActivityResult, or a success would not
            // trigger the reload.
            case R.id.redeem_coupon:
            {
                Intent intent = new Intent(WalletTransactionsActivity.this, RedeemCouponActivity.class);
                intent.putExtra("IS_WALLET", true);
                startActivityForResult(intent, 100);
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only for the two handled items, marking them consumed.
        return true;
    }

    private class WalletPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Built once when the adapter is constructed and index-aligned with getItem. Index 0 is
         * all transactions; index 1 is next-expiring credits, formatted with orgCreditLabel.
         */
        private final String[] pageTitles = {applicationLevel.getLocalizedString(R.string.transactions, "transactions"),
                applicationLevel.getFormattedLocalizedString(R.string.next_expiring_credits_label, "next_expiring_credits_label", orgCreditLabel)};

        public WalletPagerAdapter(FragmentManager fm, int behavior)
        {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {

            // Any position other than 0 or 1 returns null. getCount of 2 keeps the pager from
            // asking for one.
            Fragment fragment = null;
            Bundle bundle;
            switch (position)
            {
                case 0:
                {
                    fragment = new WalletTransactionsFragment();
                    bundle = new Bundle();
                    bundle.putBoolean("IS_EXPIRING", false);
                    bundle.putString("ORG_CREDIT_LABEL", orgCreditLabel);
                    fragment.setArguments(bundle);
                    break;
                }

                case 1:
                {

                    fragment = new WalletTransactionsFragment();
                    bundle = new Bundle();
                    bundle.putBoolean("IS_EXPIRING", true);
                    bundle.putString("ORG_CREDIT_LABEL", orgCreditLabel);
                    fragment.setArguments(bundle);
                    break;
                }
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }

}
