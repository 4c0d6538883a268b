/*
 * Sets up the store home screen: a pager of store pages, the host activity's tab bar, and how the
 * toolbar collapses. onCreateView finds the pager in its own layout and the tabs and toolbar in
 * the host activity. onActivityCreated then asks for any missing permissions, reads the
 * organisation's androidOptions for blog and theme settings, and builds a StorePagerAdapter. It
 * then sets the toolbar and the starting page according to the number of pages, and the host must
 * be HomeScreenActivity.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.reader.adapters.StorePagerAdapter;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreHomeFragment2 extends Fragment {

    private UnScrollableViewPager viewPager;
    public TabLayout tabLayout;
    private HomeScreenActivity activity;
    private Toolbar toolbar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both permissions are requested together, with request code 1, if either is missing; the
        // result is delivered to the host activity.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        if (!AppUtils.hasPermissions(getActivity(), permissions)) {
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        }
        // Exam mode is true when the packageName string resource contains gate or upsc.
        boolean isExamMode = getResources().getString(R.string.packageName).contains("gate") || getResources().getString(R.string.packageName).contains("upsc");
        AppSettingsStore appSetting = AppSettingsStore.getInstance(activity);
        boolean isBlogEnabled = false;
        String landingScreen = null;
        String storeTheme = null;
        try {
            JSONObject options = appSetting.getOrganisationResponse().getJSONObject("androidOptions");
            // The blog counts as enabled only when blog is true and blogLocation is store; a
            // missing androidOptions object throws and leaves every option at its default.
            isBlogEnabled = options.optBoolean("blog", false) && options.optString("blogLocation", "").equalsIgnoreCase("store");
            landingScreen = options.optString("landingScreen", "");
            storeTheme = options.optString("storeTheme", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StorePagerAdapter adapter = new StorePagerAdapter(getChildFragmentManager(), activity, isExamMode, isBlogEnabled, storeTheme);
        viewPager.setAdapter(adapter);
        // With more than two pages, every page is kept alive offscreen; with two or fewer, the
        // pager's default limit applies.
        if (adapter.getCount() > 2)
            viewPager.setOffscreenPageLimit(adapter.getCount());

        // A single page shows the offers layout and pins the toolbar, while more pages switch
        // collapsing off. In both branches, existing params are reused when they are already the
        // collapsing type and converted otherwise.
        if (adapter.getCount() == 1) {
            activity.showStoreOffersLayout();
            ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
            CollapsingToolbarLayout.LayoutParams linp;
            if (lp instanceof CollapsingToolbarLayout.LayoutParams) {
                linp = (CollapsingToolbarLayout.LayoutParams) lp;
            } else {
                linp = new CollapsingToolbarLayout.LayoutParams(lp);
            }
            linp.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN);
            toolbar.setLayoutParams(linp);
        } else {
            ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
            CollapsingToolbarLayout.LayoutParams linp;
            if (lp instanceof CollapsingToolbarLayout.LayoutParams) {
                linp = (CollapsingToolbarLayout.LayoutParams) lp;
            } else {
                linp = new CollapsingToolbarLayout.LayoutParams(lp);
            }
            linp.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_OFF);
            toolbar.setLayoutParams(linp);
        }

        toolbar.requestLayout();
        if (tabLayout != null)
            tabLayout.setupWithViewPager(viewPager);
        // The landing-page choice applies only when store courses are enabled.
        if (!appSetting.isStoreCourseEnabled()) return;
        // landingScreen is read only when isBlogEnabled is true, which means the options were
        // parsed and landingScreen was set; a blog landing screen opens the second page.
        if (adapter.getCount() > 1 && isBlogEnabled && landingScreen.equalsIgnoreCase("blog"))
            viewPager.setCurrentItem(1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails for any host activity other than HomeScreenActivity.
        this.activity = (HomeScreenActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment_v2, container, false);
        viewPager = (UnScrollableViewPager) view.findViewById(R.id.store_home_viewpager);
        tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
        toolbar = activity.findViewById(R.id.toolbar);
        if (tabLayout != null) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
        return view;
    }
}
