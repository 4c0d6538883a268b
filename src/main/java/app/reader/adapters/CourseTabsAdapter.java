/*
 * Supplies ViewPager tabs for one of four screen kinds picked by tabType: public forum, affiliate
 * links, bookmarks, or the store. Titles are built once in the constructor from localized strings
 * and, for the store, from organisation settings. getItem then builds a fresh fragment whose
 * arguments carry the item type and the current search query. updateSearch plus POSITION_NONE
 * makes the pager rebuild every page so each page gets the new query.
 */
package app.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.QuestionBookmarkFragment;
import com.galridex.reader.fragments.StoreItemsFragment;
import com.galridex.reader.utility.AppSettingsStore;

import java.util.ArrayList;

public class CourseTabsAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> tabTitles;
    private final String tabType;
    private String searchQuery;
    private Bundle extras;
    private final Activity activity;
    private final ApplicationLevel appLevel;
    private String assessmentId;

    public CourseTabsAdapter(FragmentManager fm, Activity activity, String searchQuery, String tabType) {
        super(fm);
        this.activity = activity;
        this.searchQuery = searchQuery;
        this.tabType = tabType;
        appLevel = ApplicationLevel.getInstance();
        // Titles are fixed from here on, so a later settings change doesn't alter the tab set.
        buildTabTitles();
    }

    private void buildTabTitles() {
        AppSettingsStore settingsStore = AppSettingsStore.getInstance(activity);
        tabTitles = new ArrayList<>();
        // Matching ignores case; any tabType other than the three named ones yields store tabs.
        if (tabType.equalsIgnoreCase("Public Forum")) {
            tabTitles.add(appLevel.getLocalizedString(R.string.publicforum, "publicforum"));
        } else if (tabType.equalsIgnoreCase("Affiliate Links")) {
            tabTitles.add(appLevel.getLocalizedString(R.string.affiliatelinks, "affiliatelinks"));
        } else if(tabType.equalsIgnoreCase("My Bookmarks")) {
            tabTitles.add(appLevel.getLocalizedString(R.string.bookmarks, "bookmarks"));
        } else {
            // With the catalog on, one courses tab replaces the rest; otherwise, for example,
            // ebooks and videos enabled give two tabs in that order, and none enabled gives no
            // tabs at all.
            if (settingsStore.isCourseCatalogEnabled()) {
                tabTitles.add(appLevel.getLocalizedString(R.string.courses, "courses"));
            } else {
                if (settingsStore.isOrganisationOptionEnabled("storeEbooks")) {
                    tabTitles.add(appLevel.getLocalizedString(R.string.ebooks, "ebooks"));
                }
                if (settingsStore.isOrganisationOptionEnabled("storeAssessments")) {
                    tabTitles.add(appLevel.getLocalizedString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"));
                }
                if (settingsStore.isOrganisationOptionEnabled("storeVideos")) {
                    tabTitles.add(appLevel.getLocalizedString(R.string.videos, "videos"));
                }
                if (settingsStore.isOrganisationOptionEnabled("storePackages")) {
                    tabTitles.add(appLevel.getLocalizedString(R.string.packages, "packages"));
                }
            }
        }
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Stores the new query and id, then notifies the pager, which rebuilds pages because
     * getItemPosition reports them as gone.
     */
    public void updateSearch(String query, String assessmentId) {
        searchQuery = query;
        this.assessmentId = assessmentId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;
        Bundle bundle;
        if (tabType.equalsIgnoreCase("Public Forum")) {
            fragment = new DiscussionFragment();
            // The forum page uses the extras bundle itself, so setExtras must be called first or
            // the puts below throw, and the search keys are written into the caller's bundle.
            bundle = extras;
        } else {
            bundle = new Bundle();
            if (tabType.equalsIgnoreCase("Affiliate Links")) {
                fragment = new AffiliateLinksFragment();
                bundle.putBoolean("IS_LINK", true);
                fragment.setArguments(bundle);
            } else if(tabType.equalsIgnoreCase("My Bookmarks")) {
                fragment = new QuestionBookmarkFragment();
                bundle.putString("ASSESSMENT_id", assessmentId);
                fragment.setArguments(bundle);
            } else {
                fragment = new StoreItemsFragment();
                if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.courses, "courses"))) {
                    bundle.putString("ITEM_TYPE", "courses");
                } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.ebooks, "ebooks"))) {
                    bundle.putString("ITEM_TYPE", "eBooks");
                } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"))) {
                    bundle.putString("ITEM_TYPE", "assessments");
                } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.videos, "videos"))) {
                    bundle.putString("ITEM_TYPE", "videos");
                } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.packages, "packages"))) {
                    bundle.putString("ITEM_TYPE", "packages");
                }

            }
        }
        // Every page is marked as a search page, with the current query, which may be null.
        bundle.putBoolean("IS_SEARCH",true);
        bundle.putString("SEARCH_QUERY", searchQuery);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every fragment on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }
}
