/*
 * Pages through book sample sections as ReaderPageFragment instances, optionally followed by a
 * final buy page built by EndOfSampleFragment. The five-argument constructor turns on that extra
 * page and stores the book in a static field, which EndOfSampleFragment reads to show cover,
 * price, discount and a buy button. instantiateItem and destroyItem keep a position-to-fragment
 * map in step with what the pager currently holds, so getFragment can hand out live pages.
 * getItemPosition and saveState make the pager rebuild pages on any data change and keep no saved
 * fragment state.
 */
package app.reader.adapters;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ReaderPageFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.BookPurchaseHelper;

import java.util.ArrayList;

public class BookSamplePagerAdapter extends FragmentStatePagerAdapter {
   
    private ArrayList<String> sampleIds;
    private String source;
    private int pageType;
    /**
     * Static, so it is shared by every adapter instance and by EndOfSampleFragment; the latest
     * five-argument constructor call decides which book the buy page shows.
     */
    private static BookEntity book;
    private boolean showBuyPage = false;
    /**
     * Holds only the fragments the pager has currently instantiated, keyed by position.
     */
    private SparseArray<Fragment> fragments;

    public BookSamplePagerAdapter(FragmentManager fm, ArrayList<String> sampleIds, String source, int pageType) {
        super(fm);
        fragments = new SparseArray<Fragment>();
        this.sampleIds = sampleIds;
        this.source = source;
        this.pageType = pageType;
    }

    public BookSamplePagerAdapter(FragmentManager fm, ArrayList<String> sampleIds, String source, int pageType, BookEntity book) {
        super(fm);
        fragments = new SparseArray<Fragment>();
        this.sampleIds = sampleIds;
        this.source = source;
        this.pageType = pageType;
        showBuyPage = true;
        this.book = book;
    }

    /**
     * Returns null for a position the pager has not instantiated yet or has already destroyed.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the superclass tears the fragment down so getFragment never returns a
        // destroyed page.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }


    @Override
    public int getCount() {
        // With the buy page on, one extra position follows the samples: three sample ids give a
        // count of four, positions 0 to 2 being samples and 3 the buy page.
        return showBuyPage ? sampleIds.size() + 1 : sampleIds.size();
    }

    @Override
    public Fragment getItem(int position) {
        if (!showBuyPage) {
            return ReaderPageFragment.newInstance(sampleIds.get(position), source , pageType);
        } else if (position != sampleIds.size()) {
                return ReaderPageFragment.newInstance(sampleIds.get(position), source, pageType);
        }else {
            return new EndOfSampleFragment();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every item makes notifyDataSetChanged destroy and recreate
        // all pages instead of keeping existing fragments.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a fragment already held by the FragmentManager without
        // calling getItem, so recording it here covers both new and reused pages.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }


    @Override
    public Parcelable saveState() {
        // Returning null means no fragment states are saved, so pages are created fresh after a
        // state restore.
        return null;
    }


    public static class EndOfSampleFragment extends Fragment {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            //get arguments
            Bundle arguments = getArguments();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.end_of_sample_layout, container, false);
            final AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(getContext());
            String currencyCode = appSettingsStore.getOrganisationCurrencyCode();
            ImageView sampleCover = (ImageView) view.findViewById(R.id.sample_cover);
            TextView sampleMrp = (TextView) view.findViewById(R.id.sample_mrp);
            TextView sampleDiscount = (TextView) view.findViewById(R.id.sample_discount);
            Button buyButton = (Button) view.findViewById(R.id.sample_buy_button);

            if (getActivity() != null) {
                Glide.with(getActivity()).load(book.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(sampleCover);
            }


            String discountStr = "";
            // The discount string is parsed as a double, so a non-numeric value throws here; above
            // zero shows the struck-through MRP and a rounded percentage, e.g. "12.6" gives " (13
            // % OFF)", while zero or less blanks both fields.
            if(Double.parseDouble(book.getDiscount()) > 0){
                sampleMrp.setText(currencyCode + book.getMrp());
                sampleMrp.setPaintFlags(sampleMrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                discountStr = " ("+ Math.round(Double.parseDouble(book.getDiscount())) + " % OFF)";
            } else {
                sampleMrp.setText("");
            }
            sampleDiscount.setText(discountStr);

            // Currency code and price are formatted into the buy_button_lable string resource.
            String buttonLabel = getActivity().getString(R.string.buy_button_lable, currencyCode, book.getPrice());
            buyButton.setText(buttonLabel);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passes the shared static book and the hosting activity to
                    // BookPurchaseHelper, with true as the third argument.
                    BookPurchaseHelper.addBookToLibrary(book, getActivity(), true);
                }
            });
            return view;
        }
    }
}
