/*
 * Builds feed tabs whose count and labels come from the titles array passed in: two
 * DiscussionFragment pages told by a FEED_TYPE argument to show "All" or "Mine", and a
 * HashTagState page third.
 */
package app.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.HashTagState;

public class FeedPagerAdapter extends FragmentPagerAdapter {
    /**
     * Its length is the page count, so an array with more than three titles would make getItem
     * return null for positions 3 and up.
     */
    private final String[] titles;


    public FeedPagerAdapter(FragmentManager fm, String []titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                DiscussionFragment mFindSubjectFragment = new DiscussionFragment();
                Bundle bundle = new Bundle();
                // The FEED_TYPE argument is the only difference between the first two tabs; each
                // call builds a new fragment and bundle.
                bundle.putString("FEED_TYPE" , "All");
                mFindSubjectFragment.setArguments(bundle);
                return mFindSubjectFragment;
            case 1:
                DiscussionFragment mFindTeacherFragment = new DiscussionFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putString("FEED_TYPE" , "Mine");
                mFindTeacherFragment.setArguments(bundle1);
                return mFindTeacherFragment;
            case 2:
                return new HashTagState();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
