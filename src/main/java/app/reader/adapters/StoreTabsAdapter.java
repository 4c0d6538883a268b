/*
 * Supplies store tab fragments by matching each tab title against localized strings from
 * ApplicationLevel, so the titles passed in must be those same localized strings. The courses and
 * eBooks tabs share one fragment class and are told apart by ITEM_TYPE. The description tab also
 * receives the web URL given at construction, while the assessments and videos tabs get no
 * arguments. A title that matches none of the five strings yields a null fragment.
 */
package app.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.BookDescriptionFragment;
import com.galridex.reader.fragments.BookstoreBooksFragment;
import com.galridex.reader.fragments.BookstoreBooksFragment2;
import com.galridex.reader.fragments.StoreVideosFragment;

import java.util.ArrayList;

public class StoreTabsAdapter extends FragmentPagerAdapter {

    private ArrayList<String> tabTitles;
    private String webUrl;
    /**
     * Fetched once when the adapter is created; getItem reads localized strings through it on
     * every call.
     */
    private ApplicationLevel appLevel = ApplicationLevel.getInstance();

    public StoreTabsAdapter(FragmentManager fm, ArrayList<String> titles, Activity activity, String webUrl) {
        super(fm);
        this.webUrl = webUrl;
        this.tabTitles = titles;
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;
        Bundle args = null;

        // Titles are compared in order with equals, so if two localized strings were equal the
        // first matching branch would win.
        if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.courses, "courses"))) {
            fragment = new BookstoreBooksFragment2();
            args = new Bundle();
            args.putString("ITEM_TYPE", "courses");
        } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.ebooks, "ebooks"))) {
            fragment = new BookstoreBooksFragment2();
            args = new Bundle();
            args.putString("ITEM_TYPE", "eBooks");
        } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.STORE_ASSESSMENTS_TAB, "STORE_ASSESSMENTS_TAB"))) {
            fragment = new BookstoreBooksFragment();
        } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.videos, "videos"))) {
            fragment = new StoreVideosFragment();
        } else if (tabTitles.get(position).equals(appLevel.getLocalizedString(R.string.coursedescription, "coursedescription"))) {
            fragment = new BookDescriptionFragment();
            args = new Bundle();
            args.putString("ITEM_TYPE", "packages");
            args.putString("ITEM_WEB_URL", this.webUrl);
        }

        // Only the branches that built a Bundle set arguments; the assessments and videos
        // fragments are returned without any.
        if(fragment != null && args != null)
            fragment.setArguments(args);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }

}
