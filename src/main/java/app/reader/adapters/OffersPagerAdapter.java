/*
 * Pages through promotional offers read as a JSON array from app settings, each shown by an
 * OfferFragment whose image opens the offer's link when tapped. getItem copies imageUrl and url
 * from the array into fragment arguments, and the fragment builds the full image address from the
 * organisation domain once its activity is created. Both the offers array and the page width are
 * static, so the latest constructor call sets them for every instance.
 */
package app.reader.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Static and reloaded by each constructor; null or empty means no pages.
     */
    private static JSONArray offers;
    private static float pageWidth = 1f;

    public OffersPagerAdapter(FragmentManager fm, Context context, float pageWidth) {
        super(fm);
        // Writes the static field through this, so it changes the page width for every instance.
        this.pageWidth = pageWidth;
        offers = AppUtils.getOfferFields(AppSettingsStore.getInstance(context));
    }

    @Override
    public float getPageWidth(int position) {
        return pageWidth;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new OfferFragment();
        Bundle data = new Bundle();
        // If an offer lacks either key the exception is printed and the fragment gets only the
        // keys put before it, possibly none.
        try {
            JSONObject offer = offers.getJSONObject(position);
            data.putString("IMAGE_URL", offer.getString("imageUrl"));
            data.putString("OFFER_URL", offer.getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public int getCount() {
        // Null and empty both give zero pages; otherwise the array length.
        return (offers == null || offers.length() <= 0) ? 0 : offers.length();
    }

    public static class OfferFragment extends Fragment {
        private ImageView offerImage;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Bundle arguments = getArguments();
            String imageUrl = "https://" + ApplicationLevel.getInstance().getOrganisationDomain() + arguments.getString("IMAGE_URL");
            final String url = arguments.getString("OFFER_URL");
            if (getActivity() != null) {
                Glide.with(getActivity()).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(offerImage);
            }

            // The offer link is handed to AppUtils.openLink with false as the third argument.
            offerImage.setOnClickListener((v)-> openOffer(url, v));
        }

        private void openOffer(String newUrl, View v) {
            AppUtils.openLink(getActivity(), newUrl, false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.store_offers_item, container, false);
            // Caches the image view so onActivityCreated, which runs after this, can load into it
            // and attach the click handler.
            offerImage = view.findViewById(R.id.offer_image);
            return view;
        }
    }

}
