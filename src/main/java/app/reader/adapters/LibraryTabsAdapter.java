/*
 * Builds the tab pager for one library section, chosen by a tabType string. It creates a fresh
 * fragment for each tab and passes the tab title in that fragment's arguments. populateTabs fills
 * the title list once in the constructor, and getCount, getItem and getPageTitle all read that
 * list, so the set of tabs cannot change afterwards. As a FragmentStatePagerAdapter it may destroy
 * off-screen fragments and call getItem again later.
 */
package app.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.reader.fragments.AssessmentListFragment;
import com.galridex.reader.fragments.LibraryFragment2;
import com.galridex.reader.fragments.StoreVideosFragment2;

import java.util.ArrayList;

public class LibraryTabsAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> tabTitles;
    private String tabType;
    private String searchQuery = "";

    public LibraryTabsAdapter(FragmentManager fm, String tabType, String searchQuery) {
        super(fm);
        this.tabType = tabType;
        this.searchQuery = searchQuery;
        populateTabs();
    }

    /**
     * Only three tabType strings are recognized. Any other value leaves the list empty, so
     * getCount returns 0 and no tabs are shown.
     */
    private void populateTabs() {
        tabTitles = new ArrayList<>();
        if (tabType.equals("My eBooks")) {
            tabTitles.add("Recent");
            tabTitles.add("Downloaded");
            tabTitles.add("All eBooks");
        } else if (tabType.equals("My Assessments")) {
            tabTitles.add("Recent");
            tabTitles.add("All Assessments");
            tabTitles.add("Upcoming");
        } else if (tabType.equals("My Videos")) {
            tabTitles.add("All Videos");
        }
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }

    @Override
    public Fragment getItem(int position) {
        String bundleKey;
        String bundleValue;
        Fragment fragment = null;
        Bundle args = null;

        // The eBooks branch puts TAB_TITLE directly and leaves SEARCH_QUERY to the shared put
        // below. The other branches pass only TAB_TITLE through that put, so only eBook tabs
        // receive the search query.
        if (tabType.equals("My eBooks")) {
            fragment = new LibraryFragment2();
            args = new Bundle();
            args.putString("TAB_TITLE", tabTitles.get(position));
            bundleKey = "SEARCH_QUERY";
            bundleValue = searchQuery;
        } else if(tabType.equals("My Assessments")) {
            fragment = new AssessmentListFragment();
            args = new Bundle();
            bundleKey = "TAB_TITLE";
            bundleValue = tabTitles.get(position);
        } else if(tabType.equals("My Videos")) {
            fragment = new StoreVideosFragment2();
            args = new Bundle();
            bundleKey = "TAB_TITLE";
            bundleValue = tabTitles.get(position);
        } else {
            // Returns no fragment for an unrecognized tabType, the same case in which getCount is
            // 0.
            return null;
        }

        args.putString(bundleKey, bundleValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }

}
