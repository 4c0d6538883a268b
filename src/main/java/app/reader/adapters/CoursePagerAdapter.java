/*
 * Feeds a ViewPager with a single description page: the titles list, filled with one localized
 * title in the constructor, sets both the page count and the tab title. Position 0 builds a
 * BookDescriptionFragment whose arguments mark the item type as assessments and carry the web URL.
 */
package app.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.BookDescriptionFragment;

import java.util.ArrayList;

public class CoursePagerAdapter extends FragmentPagerAdapter {

    private String webUrl;

    private ArrayList<String> titles = new ArrayList<>();

    public CoursePagerAdapter(FragmentManager fragmentManager, String webUrl) {
        super(fragmentManager);
        this.webUrl = webUrl;
        titles.add(ApplicationLevel.getInstance().getLocalizedString(R.string.coursedescription, "coursedescription"));
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                Fragment fragment;
                fragment = new BookDescriptionFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ITEM_TYPE", "assessments");
                bundle.putString("ITEM_WEB_URL", webUrl);
                fragment.setArguments(bundle);
                return fragment;


            // Not reached while titles holds one entry, since getCount limits positions to 0.
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
