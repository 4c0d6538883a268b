/*
 * Serves a two-tab help pager: localized FAQ and contact titles, with HelpWebViewFragment at
 * position 0 and WebViewFragment at position 1.
 */
package app.reader.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.fragments.HelpWebViewFragment;
import com.galridex.reader.fragments.WebViewFragment;

import java.util.ArrayList;

public class FaqPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<String> titles;

    public FaqPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // The title list also sets the page count, so it has to stay in step with the cases in
        // getItem; each title comes from getLocalizedString with a resource id and a key.
        titles = new ArrayList<>();
        ApplicationLevel app = ApplicationLevel.getInstance();
        titles.add(app.getLocalizedString(R.string.faqs, "faqs"));
        titles.add(app.getLocalizedString(R.string.contactus, "contactus"));

    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new HelpWebViewFragment();
            case 1:
                return new WebViewFragment();
        }
        // Reached only for positions beyond 1, which the count of two keeps the pager from
        // requesting.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

}
