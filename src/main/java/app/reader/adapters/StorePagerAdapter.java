/*
 * Builds the store's tabs: loadTabs decides from organisation settings which localized tab titles
 * exist and in what order, and getItem maps a title back to a new fragment, most of them given an
 * ITEM_TYPE argument. The title list is the only state the methods share, so getCount,
 * getPageTitle and getItem all agree by position. Tab identity rests on the localized strings
 * being distinct. Tabs are computed once in the constructor, so a change in settings needs a new
 * adapter.
 */
package app.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.galridex.reader.fragments.StoreFragment;
import com.galridex.reader.fragments.StoreFragment2;
import com.galridex.reader.fragments.StoreHomeFragment;
import com.galridex.reader.utility.AppSettingsStore;

import java.util.ArrayList;

public class StorePagerAdapter extends FragmentPagerAdapter {
    private ArrayList<String> tabTitles;
    private ApplicationLevel app;
    private AppSettingsStore prefs;
    private boolean isExamMode;
    private boolean showBlogs;
    private String viewType;
    /**
     * A storeView of "filterview", in any case, makes the courses tab a StoreFragment; null or any
     * other value gives StoreCoursesFragment.
     */
    public StorePagerAdapter(FragmentManager fm, Activity activity, boolean isExamMode, boolean showBlogs,String storeView) {
        super(fm);
        this.isExamMode = isExamMode;
        this.showBlogs = showBlogs;
        this.viewType = storeView;
        prefs = AppSettingsStore.getInstance(activity);
        app = ApplicationLevel.getInstance();
        // Runs after prefs and app are assigned, because loadTabs reads both.
        loadTabs();
    }

    private void loadTabs() {
        // Order is courses, then blogs only when courses are enabled, then eBooks, assessments,
        // videos and packages last; with courses, blogs and videos on, position 0 is courses, 1
        // blogs and 2 videos.
        this.tabTitles = new ArrayList<String>();
        if (prefs.isStoreCourseEnabled()) {
            this.tabTitles.add(app.getLocalizedString(R.string.courses, "courses"));
            if(showBlogs){
                this.tabTitles.add(app.getLocalizedString(R.string.BLOGS_TAB, "BLOGS_TAB"));
            }
        }
        if (prefs.isOrganisationOptionEnabled("storeEbooks")) {
            this.tabTitles.add(app.getLocalizedString(R.string.ebooks, "ebooks"));
        }
        if (prefs.isOrganisationOptionEnabled("storeAssessments")) {
            this.tabTitles.add(app.getLocalizedString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"));
        }
        if (prefs.isOrganisationOptionEnabled("storeVideos")) {
            this.tabTitles.add(app.getLocalizedString(R.string.videos, "videos"));
        }

        // In exam mode the packages tab depends on the organisation JSON text containing either
        // categories key; otherwise it depends on the storePackages option.
        boolean isUpsc;
        if (isExamMode) {
            String orgJson = prefs.getOrganisationJson();

            // A plain substring search, so the key counts wherever it appears in the JSON text.
            isUpsc = orgJson.contains("gatePackagesCategories")||orgJson.contains("upscPackagesCategories");

        } else {
            isUpsc = prefs.isOrganisationOptionEnabled("storePackages");
        }
        if (isUpsc) {
            this.tabTitles.add(app.getLocalizedString(R.string.packages, "packages"));
        }
    }

    @Override
    public int getCount() {
        return this.tabTitles.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Tabs are matched by comparing the stored title with a freshly localized string, so two
        // tabs sharing a localized title would both resolve to the first matching branch.
        if (this.tabTitles.get(position).equals(app.getLocalizedString(R.string.courses, "courses"))) {
            Fragment fragment;
            if(viewType != null &&viewType.equalsIgnoreCase("filterview")){
                fragment = new StoreFragment();
            }else {

                fragment = new StoreCoursesFragment();
            }

            // Both course fragments receive ITEM_TYPE "courses".
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "courses");
            fragment.setArguments(args);
            return fragment;
        }
        if (this.tabTitles.get(position).equals(app.getLocalizedString(R.string.ebooks, "ebooks"))) {
            StoreHomeFragment fragment = new StoreHomeFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "eBooks");
            fragment.setArguments(args);
            return fragment;
        }
        if (this.tabTitles.get(position).equals(app.getLocalizedString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"))) {
            StoreHomeFragment fragment = new StoreHomeFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "assessments");
            fragment.setArguments(args);
            return fragment;
        }
        if (this.tabTitles.get(position).equals(app.getLocalizedString(R.string.videos, "videos"))) {
            // The videos and blogs tabs are created without arguments.
            StoreFragment2 fragment = new StoreFragment2();
            return fragment;
        }
        if (this.tabTitles.get(position).equals(app.getLocalizedString(R.string.packages, "packages"))) {
            StoreHomeFragment fragment = new StoreHomeFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "packages");
            fragment.setArguments(args);
            return fragment;
        }
        if (this.tabTitles.get(position).equals(app.getLocalizedString(R.string.BLOGS_TAB, "BLOGS_TAB"))) {
            BlogContainerFragment fragment = new BlogContainerFragment();
            return fragment;
        }
        // Reached only for a title that no branch matches; every title loadTabs adds has a branch
        // above.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from the same list getItem reads, so each label sits over the fragment for
        // its position.
        return tabTitles.get(position);
    }

}
