/*
 * Builds the two pages of a ViewPager: a bookmarks list and a highlights list for one book. The
 * tabTitles array drives the page count, the tab labels and which fragment getItem creates. Each
 * fragment receives the book id in its arguments under the key "BOOK_ID_EXIST".
 */
package app.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.AnnotationsFragment;
import com.galridex.reader.fragments.AnnotationsFragment2;

public class BookTabsAdapter extends FragmentPagerAdapter {

    private String bookId;
    /**
     * The order here sets the tab order, and getItem matches these exact strings to choose a
     * fragment.
     */
    private final String tabTitles[] = new String[] {"Bookmarks", "Highlights"};

    public BookTabsAdapter(FragmentManager fm, String bookId) {
        super(fm);
        this.bookId = bookId;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        // The fragment is chosen by title text, not by index, so renaming a title without changing
        // these checks makes getItem return null for that page.
        if (tabTitles[position].equals("Bookmarks")) {
            fragment = new AnnotationsFragment();
            Bundle args = new Bundle();
            args.putString("BOOK_ID_EXIST", bookId);
            fragment.setArguments(args);
        } else if (tabTitles[position].equals("Highlights")) {
            fragment = new AnnotationsFragment2();
            Bundle args = new Bundle();
            args.putString("BOOK_ID_EXIST", bookId);
            fragment.setArguments(args);
        } else
            return null;

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}
