/*
 * Pages through a book sample: one PdfViewerFragment per page id, followed by one extra end page
 * with the cover, price and a buy button. FragmentStatePagerAdapter asks getItem for each fragment
 * as it is needed. The book shown on the end page sits in a static field set by the constructor,
 * which the static nested SampleEndFragment reads from there, so the most recently constructed
 * adapter's book is the one shown.
 */
package app.reader.adapters;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.PdfViewerFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.BookPurchaseHelper;

import java.util.ArrayList;

public class SamplePagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> pageIds;
    private String bookId;
    /**
     * Static field shared by all instances; the constructor overwrites it each time an adapter is
     * built.
     */
    private static BookEntity sampleBook;

    public SamplePagerAdapter(FragmentManager fm, ArrayList<String> pageIds, String bookId, BookEntity sampleBk) {
        super(fm);
        this.pageIds = pageIds;
        this.bookId = bookId;
        this.sampleBook = sampleBk;
    }

    @Override
    public int getCount() {
        return pageIds.size() + 1; // +1 for end sample page
    }

    @Override
    public Fragment getItem(int position) {
        // With 3 page ids the count is 4: positions 0 to 2 are PDF pages and position 3 is the end
        // page.
        if (position == pageIds.size()) {
            return new SampleEndFragment();
        } else {
            Fragment fragment = new PdfViewerFragment();
            Bundle bundle = new Bundle();
            // Each PDF page gets its page id, the book id and its own position as fragment
            // arguments.
            bundle.putString("PAGE_ID", pageIds.get(position));
            bundle.putString("BOOK_ID_EXIST", bookId);
            bundle.putInt("POSITION", position);
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    public static class SampleEndFragment extends Fragment {

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.end_of_sample_layout, container, false);
            // An empty stored currency code falls back to the currency_symbol string resource.
            String currencySymbol = AppSettingsStore.getInstance(getContext()).getOrganisationCurrencyCode();
            if (currencySymbol.isEmpty()) {
                currencySymbol = getResources().getString(R.string.currency_symbol);
            }

            ImageView coverImage = v.findViewById(R.id.sample_cover);
            TextView mrpText = v.findViewById(R.id.sample_mrp);
            TextView discountText = v.findViewById(R.id.sample_discount);
            Button buyButton = v.findViewById(R.id.sample_buy_button);

            // The cover is loaded only while the fragment is attached to an activity.
            if (getActivity() != null) {
                Glide.with(getActivity()).load(sampleBook.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(coverImage);
            }

            String disText = "";
            // The discount is a numeric string; one that is not a number throws
            // NumberFormatException. A discount of "12.6" strikes through the MRP and shows " (13
            // % OFF)", since Math.round gives 13.
            if (Double.parseDouble(sampleBook.getDiscount()) > 0) {
                mrpText.setText(currencySymbol + sampleBook.getMrp());
                mrpText.setPaintFlags(mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                disText = " (" + Math.round(Double.parseDouble(sampleBook.getDiscount())) + " % OFF)";

            } else {
                // A zero or negative discount leaves both the MRP and the discount text empty.
                mrpText.setText("");
            }

            discountText.setText(disText);
            buyButton.setText("Buy " + currencySymbol + sampleBook.getPrice());
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookPurchaseHelper.addBookToLibrary(sampleBook, getActivity(), true);
                }
            });

            return v;
        }


    }
}
