/*
 * Builds the public forum screen: a pager of feed pages whose tabs sit in the host activity's
 * TabLayout. onAttach stores the activity and the ApplicationLevel instance, onCreateView finds
 * the pager and the activity's tab bar and builds localized titles only for logged-in users, and
 * onActivityCreated sets the title, attaches FeedPagerAdapter with those titles and gives each tab
 * a custom view with title and icon.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.reader.adapters.FeedPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.utility.AppSettingsStore;

public class PublicForumFragment extends Fragment {

	/**
	 * Stays null unless the user is logged in; passed to the adapter as is.
	 */
	private String tabTitles[];
	private TabLayout tabLayout;
	private UnScrollableViewPager viewPager;
	private Activity activity;
	ApplicationLevel appLevel;

	/**
	 * Indexed in step with tabTitles; holds three icons, matching the three titles.
	 */
	private final int[] tabIcons = { R.drawable.ic_all, R.drawable.ic_my_feed, R.drawable.ic_trending };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.store_fragment_v2, container, false);
		viewPager = (UnScrollableViewPager) view.findViewById(R.id.store_home_viewpager);
		// Looked up in the activity, not the fragment view, which works because onAttach has
		// stored the activity first.
		tabLayout = (TabLayout) activity.findViewById(R.id.tabs);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		boolean loggedIn = AppSettingsStore.getInstance(activity).isLoggedIn();
		if (loggedIn) {
			tabTitles = new String[] { appLevel.getLocalizedString(R.string.all, "all"), appLevel.getLocalizedString(R.string.mine, "mine"), appLevel.getLocalizedString(R.string.trending, "trending") };
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			getActivity().setTitle(appLevel.getLocalizedString(R.string.publicforum, "publicforum"));
		}
		viewPager.setAdapter(new FeedPagerAdapter(getChildFragmentManager(), tabTitles));
		tabLayout.setupWithViewPager(viewPager);
		// Keeping as many offscreen pages as tabs keeps every feed page alive, e.g. three tabs
		// give a limit of three.
		viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
		tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorSecondryLight));

		// Custom tab views are built only for more than one tab; otherwise the bar is hidden.
		if (tabLayout.getTabCount() > 1) {
			for (byte i = 0; i < tabLayout.getTabCount(); i++) {
				TextView tabOne = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
				// Each tab's text and icon come from the same index as the tab itself.
				tabOne.setText(tabTitles[i]);
				tabOne.setCompoundDrawablesWithIntrinsicBounds(tabIcons[i], 0, 0, 0);
				tabLayout.getTabAt(i).setCustomView(tabOne);
			}
		} else {
			tabLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		appLevel = ApplicationLevel.getInstance();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
