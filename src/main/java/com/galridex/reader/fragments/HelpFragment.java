/*
 * Shows the help FAQ pages in a ViewPager tied to the host activity's tab bar. onAttach stores the
 * activity; onCreateView then finds the pager in its own layout and the tabs in the activity,
 * setting the tabs to fixed, filling mode. onActivityCreated sets the localized title, attaches a
 * FaqPagerAdapter on the child fragment manager and links the tabs to the pager.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.reader.adapters.FaqPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;

public class HelpFragment extends Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Activity activity;
    private FaqPagerAdapter pagerAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitle(ApplicationLevel.getInstance().getLocalizedString(R.string.HELP_TAB, "HELP_TAB"));
        pagerAdapter = new FaqPagerAdapter(getChildFragmentManager(),activity);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_fragment, container, false);
        viewPager  = (ViewPager) view.findViewById(R.id.help_pager);
        // The tabs belong to the activity layout, not to this fragment's view, so onAttach must
        // have run first.
        tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        return view;
    }
}
