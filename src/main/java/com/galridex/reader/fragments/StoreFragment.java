/*
 * Builds a store home screen as one vertical list: the first row is a horizontal strip of category
 * tags, and each later row is a section with its own horizontal list of courses loaded page by
 * page from the server. onAttach stores the activity and the app object, and onCreateView sets up
 * the vertical list. onActivityCreated then reads organisation settings, turns the configured
 * store filters into storeHomeItems and attaches HomeAdapter, so the view must exist before it
 * runs. HomeAdapter gives the header a CategoryListAdapter and each bound section a new
 * CourseListAdapter. Each of those runs an AsyncTask on the thread pool that calls
 * ApiClient.sendGet and passes its result back through a callback interface on the main thread.
 * Paging state (skip, loading flag, loaded items) lives in each StoreHomeEntity, so it outlasts
 * the short-lived section adapters.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.customviews.WrapContentLinearLayoutManager;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.BookPurchaseHelper;
import com.galridex.reader.utility.LibraryAddHelper;
import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested adapters and tasks are inner classes, so they read itemType, country, currencySymbol,
 * showRatings, glideRequestManager and recyclerView straight from this fragment; all of these are
 * set before HomeAdapter is attached, so they are ready before any row binds.
 */
public class StoreFragment extends Fragment {

    /**
     * Set in onAttach and used as the context for intents, toasts and the Glide request manager.
     */
    private Activity activity;
    /**
     * Supplies localized strings, each looked up by resource id together with a string key.
     */
    ApplicationLevel app;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * One entry per section row. A row's adapter position is its index here plus one, because
     * position 0 is the tag header.
     */
    private final ArrayList<StoreHomeEntity> storeHomeItems = new ArrayList<>();

    /**
     * Read from the ITEM_TYPE argument and sent as "type" to both server endpoints; only "courses"
     * loads store filters.
     */
    private String itemType;
    /**
     * Set only when the user has selected a default country code; while null, no "country"
     * parameter is sent.
     */
    private String country;
    /**
     * Drawn to the left of the publisher text on package cards.
     */
    private Drawable packageIcon;

    private AppSettingsStore userSession;
    /**
     * The organisation currency code, or the currency_symbol resource when that code is empty; it
     * is put before the MRP and passed into the buy-button label.
     */
    private String currencySymbol;


    /**
     * Overwritten in onActivityCreated from the organisation option "courseRatings"; cards show
     * ratings only when this is true.
     */
    private boolean showRatings = true;
    /**
     * Created with the activity, so Glide ties thumbnail loads to that activity's lifecycle.
     */
    private RequestManager glideRequestManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(app.getLocalizedString(R.string.store, "store"));
        }

        glideRequestManager = Glide.with(activity);

        userSession = AppSettingsStore.getInstance(getActivity());

        // Any earlier value is replaced here, so the organisation option alone decides whether
        // ratings show.
        showRatings = userSession.isOrganisationOptionEnabled("courseRatings");

        packageIcon = getResources().getDrawable(R.drawable.ic_package_gray);

        // If no default country is selected, country stays as it was, which for a new fragment is
        // null.
        if (userSession.isDefaultCountryCodeSelected()) {
            country = userSession.getCountryCode();
        }


        currencySymbol = userSession.getOrganisationCurrencyCode();
        // An empty organisation code falls back to the resource symbol, so prices never show a
        // bare number with no prefix.
        if (currencySymbol.isEmpty()) {
            currencySymbol = getResources().getString(R.string.currency_symbol);
        }

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("ITEM_TYPE")) {
            itemType = bundle.getString("ITEM_TYPE");
        }


        // If the view is recreated on the same fragment instance, the sections already parsed are
        // kept and not parsed again, so rows are not duplicated.
        if (storeHomeItems.size() == 0) {
            JSONArray jsonArray = new JSONArray();
            // Any exception while reading the filters is printed and swallowed; sections added
            // before the failure stay, and the screen still gets its header row.
            try {

                // For any item type other than "courses", jsonArray stays empty, so the list holds
                // only the header row.
                if (itemType.equals("courses")) {
                    jsonArray = userSession.getOrganisationResponse().getJSONObject("androidOptions").getJSONArray("storeFilters");
                }


                for (byte i = 0; i < jsonArray.length(); i++) {
                    // Each filter object becomes one StoreHomeEntity, built by AppUtils with the
                    // current item type.
                    storeHomeItems.add(AppUtils.parseStoreHomeItem(jsonArray.getJSONObject(i), itemType));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // A new HomeAdapter is made for every created view; it reads storeHomeItems directly
        // rather than copying it.
        HomeAdapter homeAdapter = new HomeAdapter();
        recyclerView.setAdapter(homeAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.app = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The inflated view is not attached to the container here, because the fragment manager
        // adds the returned view itself.
        View view = inflater.inflate(R.layout.store_fragment, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.store_progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.store_home_vertical_list);

        // The list's own size does not change with its content, so adapter changes do not force
        // the list to re-measure itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Implemented by CategoryListAdapter; CategoryLoadTask calls it from onPostExecute on the main
     * thread.
     */
    private interface StoreCategoryCallback {
        void onCategoriesLoaded(ArrayList<StoreCategoryEntity> entities);
    }

    /**
     * Implemented by CourseListAdapter; BookListLoadTask calls it from onPostExecute on the main
     * thread.
     */
    private interface BookListCallback {
        void onBooksLoaded(ArrayList<BookEntity> entityList);
    }

    /**
     * Maps position 0 to the tag header and position p ≥ 1 to storeHomeItems[p − 1]. With three
     * filters, getItemCount is 4 and positions 1, 2 and 3 show sections 0, 1 and 2.
     */
    private class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        private static final int TAGS_HEADER_TYPE = 0;
        private static final int SECTION_TYPE = 1;

        /**
         * Its CategoryListAdapter is made once for each holder, so categories already loaded are
         * shown again when the holder is rebound.
         */
        private class TagsHeaderViewHolder extends RecyclerView.ViewHolder {

            private final CategoryListAdapter tagsAdapter;

            private TagsHeaderViewHolder(View view) {
                super(view);

                final Context context = view.getContext();

                RecyclerView tagsList = (RecyclerView) view.findViewById(R.id.tags_horizontal_list);
                tagsList.setLayoutManager(new LinearLayoutManager(context,
                        RecyclerView.HORIZONTAL, false));
                // Turns off nested scrolling so the horizontal strip does not take part in the
                // outer vertical list's nested scrolling.
                tagsList.setNestedScrollingEnabled(false);

                tagsAdapter = new CategoryListAdapter();
                tagsList.setAdapter(tagsAdapter);
            }
        }


        /**
         * Holds a section's title, view-more button, horizontal course list and loading bar; the
         * course adapter is set anew in every onBindViewHolder.
         */
        private class SectionViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;
            private final Button viewMoreButton;
            private final RecyclerView itemList;
            private final ProgressBar loadingBar;

            private SectionViewHolder(View view) {
                super(view);

                final Context context = view.getContext();

                titleView = (TextView) view.findViewById(R.id.store_category_title);
                viewMoreButton = (Button) view.findViewById(R.id.store_category_view_more_btn);
                loadingBar = (ProgressBar) view.findViewById(R.id.secondary_progress_bar);
                itemList = (RecyclerView) view.findViewById(R.id.item_horizontal_list);

                itemList.setLayoutManager(new WrapContentLinearLayoutManager(context,
                        RecyclerView.HORIZONTAL, false));
                // Turns off nested scrolling for the same reason as in the tag header.
                itemList.setNestedScrollingEnabled(false);
            }

        }


        @Override
        public int getItemViewType(int position) {
            if (isHeaderPosition(position)) {
                return TAGS_HEADER_TYPE;
            }

            return SECTION_TYPE;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // one extra row for the category tags header
            return storeHomeItems.size() + 1;
        }


        /**
         * index is already the storeHomeItems index (position − 1). Each of the section's query,
         * sort and filter fields goes into the end-level list screen as an extra, and
         * HOME_ITEMS_JSON is sent as an empty string.
         */
        private void onViewMoreClicked(int index, View v) {

            Intent intent = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
            intent.putExtra("HOME_ITEMS_JSON", "");
            intent.putExtra("ITEMS_TYPE", storeHomeItems.get(index).getType());
            intent.putExtra("ITEMS_TITLE", storeHomeItems.get(index).getTitle());
            intent.putExtra("QUERY_DATA", storeHomeItems.get(index).getQueryData());
            intent.putExtra("ITEM_LEVEL", storeHomeItems.get(index).getLevel());
            intent.putExtra("SORT_BY", storeHomeItems.get(index).getSortBy());
            intent.putExtra("SORT_DIR", storeHomeItems.get(index).getSortDir());
            intent.putExtra("FILTER_LABEL", storeHomeItems.get(index).getFilterLabel());
            startActivity(intent);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {

            Context context = parent.getContext();

            if (viewType == TAGS_HEADER_TYPE) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.store_header, parent, false);

                return new TagsHeaderViewHolder(view);
            } else if (viewType == SECTION_TYPE) {
                final View view = LayoutInflater.from(context)
                        .inflate(R.layout.store_home_gridview_item, parent, false);

                return new SectionViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

            if (holder instanceof SectionViewHolder) {

                final int index = pos - 1;
                final SectionViewHolder sectionHolder = (SectionViewHolder) holder;
                sectionHolder.titleView.setText(storeHomeItems.get(index).getTitle());
                final CourseListAdapter courseListAdapter = new CourseListAdapter();
                // The adapter is attached before bindSection, which may at once notify it of data
                // or start the first page load.
                sectionHolder.itemList.setAdapter(courseListAdapter);
                courseListAdapter.bindSection(storeHomeItems.get(index), sectionHolder.loadingBar);

                sectionHolder.viewMoreButton
                        .setText(app.getLocalizedString(R.string.course_view_more, "course_view_more"));
                sectionHolder.viewMoreButton
                        .setOnClickListener(v -> onViewMoreClicked(index, v));

            } else if (holder instanceof TagsHeaderViewHolder) {
                final TagsHeaderViewHolder headerVH = (TagsHeaderViewHolder) holder;
                // Only the first bind of a header with no categories starts a network load; later
                // binds reuse what is already loaded.
                headerVH.tagsAdapter.loadIfEmpty();
            }

        }


        private boolean isHeaderPosition(int position) {
            return position == 0;
        }
    }

    /**
     * Fills the tag strip from CategoryLoadTask and opens StoreCategoryActivity when a tag is
     * tapped.
     */
    private class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements StoreCategoryCallback {

        /**
         * Categories are only ever appended, so a second load of a non-empty list would add
         * duplicates; loadIfEmpty prevents that.
         */
        private final ArrayList<StoreCategoryEntity> categories = new ArrayList<>();
        /**
         * At most one load is tracked; starting a new one cancels the previous task.
         */
        private CategoryLoadTask loadTask;


        private class CategoryViewHolder extends RecyclerView.ViewHolder {

            private final TextView tagText;

            public CategoryViewHolder(View view) {
                super(view);

                tagText = (TextView) view.findViewById(R.id.store_category_tag_text);
            }

        }

        /**
         * Level-1 tags carry an empty breadcrumb and empty query data. Level-2 tags carry their
         * parent's name as the breadcrumb and a filter on that name as the query data.
         */
        private void onCategoryClicked(StoreCategoryEntity entity, View v) {
            Intent intent = new Intent(StoreFragment.this.getActivity(), StoreCategoryActivity.class);
            intent.putExtra("ITEM_TYPE", itemType);
            intent.putExtra("ITEM_LEVEL", entity.getLevel());
            intent.putExtra("ITEM_TITLE", entity.getTitle());
            intent.putExtra("QUERY_DATA", entity.getQueryData());
            intent.putStringArrayListExtra("BREAD_CRUM", entity.getBreadCrum());
            StoreFragment.this.getActivity().startActivity(intent);
        }

        private void loadCategories() {

            // A cancelled AsyncTask does not run onPostExecute, so an older, slower load cannot
            // add its results after a newer one.
            if (loadTask != null) loadTask.cancel(true);
            loadTask = new CategoryLoadTask();
            loadTask.setCallback(this);
            // The thread-pool executor lets this load run alongside the section page loads instead
            // of queueing behind them; the empty string argument is not read.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        @Override
        public void onCategoriesLoaded(ArrayList<StoreCategoryEntity> entities) {
            addCategories(entities);
        }

        /**
         * A null list adds nothing, but the adapter is still notified.
         */
        public void addCategories(ArrayList<StoreCategoryEntity> entities) {
            if (entities != null) {
                categories.addAll(entities);
            }
            notifyDataSetChanged();
        }

        public void loadIfEmpty() {
            // A load that fails or returns nothing leaves the list empty, so the next header bind
            // tries again.
            if (categories.size() == 0) {
                loadCategories();
            }
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_category_tags_view, parent, false);

            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

            final CategoryViewHolder tagVH = (CategoryViewHolder) holder;
            // Each tag's click handler captures the category bound at that position.
            final StoreCategoryEntity category = categories.get(pos);

            tagVH.tagText.setText(category.getTitle());

            tagVH.tagText.setOnClickListener(v -> onCategoryClicked(category, v));

        }


        /**
         * Loads top-level categories first; when there is exactly one, it loads that category's
         * children instead, so the strip never shows a single tag that leads only to the same
         * results.
         */
        private class CategoryLoadTask
                extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {

            StoreCategoryCallback callback;


            private void setCallback(StoreCategoryCallback callback) {
                this.callback = callback;
            }

            @Override
            protected ArrayList<StoreCategoryEntity> doInBackground(String... strings) {

                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> params = new HashMap<>();
                JSONObject queryObject = new JSONObject();
                params.put("type", itemType);
                params.put("queryData", queryObject.toString());
                // Level 0 with an empty JSON object "{}" as queryData asks for the top-level
                // categories.
                params.put("level", "0");

                if (country != null) {
                    params.put("country", country);
                }

                try {
                    response = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/categories/level/v2", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                ArrayList<StoreCategoryEntity> catEntity = new ArrayList<>();
                // Any status other than 200 returns an empty list and adds no tags.
                if (response.getStatusCode() == 200) {
                    try {

                        // The body is a JSON array whose elements each have an "_id" object naming
                        // the category and a "count".
                        JSONArray jsonArray = new JSONArray(response.getBody());

                        // a single top-level category: list its second-level categories instead
                        if (jsonArray.length() == 1) {
                            JSONObject tempJsonObject = jsonArray.getJSONObject(0);
                            // From here tempJsonObject is the "_id" object of the only element,
                            // which holds the top-level name.
                            tempJsonObject = tempJsonObject.getJSONObject("_id");


                            ArrayList<String> breadCrum = new ArrayList<>();
                            // This one-element list is the same instance for every child created
                            // below.
                            breadCrum.add(tempJsonObject.getString("galridex:resource.galridex:filter1"));


                            // The one top-level name narrows the second query, and the same JSON
                            // string becomes every child's queryData. Example: top-level "X" gives
                            // breadCrum ["X"] and queryData
                            // {"galridex:resource.galridex:filter1":"X"}.
                            queryObject.put("galridex:resource.galridex:filter1", tempJsonObject.getString("galridex:resource.galridex:filter1"));
                            params.put("queryData", queryObject.toString());
                            // Level rises from 0 to 1 for the second request; "type" and "country"
                            // carry over unchanged in params.
                            params.put("level", "1");
                            // This call is not inside the inner try, so an IOException here goes
                            // to the outer catch and the method returns the empty list.
                            response = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/categories/level/v2", params);

                            // On a non-200 second response, jsonArray still holds the single
                            // top-level element, so control falls through to the loop below and
                            // that category is shown as a level-1 tag.
                            if (response.getStatusCode() == 200) {

                                jsonArray = new JSONArray(response.getBody());

                                if (jsonArray.length() < 1) {
                                    // A top-level category with no children gives an empty strip
                                    // rather than its own tag.
                                    return catEntity;
                                }


                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jobj = jsonArray.getJSONObject(i).getJSONObject("_id");

                                    // Children are named by the second filter key; blank names and
                                    // the literal strings "{}" and "null" are skipped.
                                    String categoryName = jobj.getString("galridex:resource.galridex:filter2");
                                    if (categoryName.isEmpty() || categoryName == null || categoryName.equals("{}") || categoryName.equals("null")) {
                                        continue;
                                    }

                                    StoreCategoryEntity ce = new StoreCategoryEntity();
                                    ce.setTitle(categoryName);
                                    ce.setBreadCrum(breadCrum);
                                    ce.setQueryData(queryObject.toString());
                                    // Children are level 2; their count comes from the element's
                                    // "count".
                                    ce.setLevel(2);
                                    ce.setCount(jsonArray.getJSONObject(i).getInt("count"));

                                    catEntity.add(ce);
                                }


                                // Returns before the level-1 loop, so the parent is not shown next
                                // to its children.
                                return catEntity;
                            }
                        }

                        // With zero or several top-level categories, each valid name becomes a
                        // level-1 tag with no breadcrumb and empty query data.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jobj = jsonArray.getJSONObject(i).getJSONObject("_id");

                            String categoryName = jobj.getString("galridex:resource.galridex:filter1");
                            if (categoryName.isEmpty() || categoryName == null || categoryName.equals("{}") || categoryName.equals("null")) {
                                continue;
                            }

                            StoreCategoryEntity ce = new StoreCategoryEntity();
                            ce.setTitle(categoryName);
                            ce.setBreadCrum(new ArrayList<>());
                            ce.setQueryData("");
                            ce.setLevel(1);
                            ce.setCount(jsonArray.getJSONObject(i).getInt("count"));

                            catEntity.add(ce);
                        }

                    } catch (Exception e) {
                        // If parsing fails midway, the entries added before the failure are still
                        // returned.
                        e.printStackTrace();
                    }
                }

                return catEntity;
            }

            @Override
            protected void onPostExecute(ArrayList<StoreCategoryEntity> catEntity) {

                if (callback != null) {
                    callback.onCategoriesLoaded(catEntity);
                }
            }
        }

    }


    /**
     * Adapter for one section's horizontal course row. It pages through the section's items twelve
     * at a time and renders price, rating, package and publisher details on each card.
     */
    private class CourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements BookListCallback {

        /**
         * Taken from the section in bindSection; getItemCount reads it, so bindSection must run
         * before the list lays out.
         */
        private ArrayList<BookEntity> books;
        /**
         * The section row's loading bar, hidden when a page result arrives.
         */
        private ProgressBar sectionProgressBar;
        private StoreHomeEntity section;
        private BookListLoadTask loadTask;
        /**
         * Uses the default locale's number format, so discount strings are parsed with that
         * locale's separators.
         */
        private final NumberFormat priceFormat = NumberFormat.getInstance();


        private class BookViewHolder extends RecyclerView.ViewHolder {

            private final ImageView thumbnailView;
            private final TextView titleView;
            private final TextView publisherView;
            private final TextView mrpView;
            private final TextView discountView;
            private final TextView buyButton;
            private final ProgressBar itemProgressBar;
            private final TextView packageLabel;
            private final TextView userCountView;
            private final TextView discussionCountView;
            private final LinearLayout userCountContainer;
            private final LinearLayout ratingsContainer;
            private final RatingBar ratingBar;
            private final TextView ratingLabel;

            /**
             * Looks up every card view once, so that binding only sets their values.
             */
            private BookViewHolder(View view) {
                super(view);

                mrpView = (TextView) view.findViewById(R.id.item_mrp);
                discountView = (TextView) view.findViewById(R.id.item_discount);
                titleView = (TextView) view.findViewById(R.id.course_item_title);
                publisherView = (TextView) view.findViewById(R.id.course_item_publisher);
                thumbnailView = (ImageView) view.findViewById(R.id.course_item_thumnail);
                buyButton = (TextView) view.findViewById(R.id.buy_button);
                itemProgressBar = (ProgressBar) view.findViewById(R.id.small_progress_bar);
                packageLabel = (TextView) view.findViewById(R.id.package_label);
                userCountView = (TextView) view.findViewById(R.id.user_count);
                discussionCountView = (TextView) view.findViewById(R.id.discussion_count);
                userCountContainer = (LinearLayout) view.findViewById(R.id.user_count_container);
                ratingsContainer = (LinearLayout) view.findViewById(R.id.ratings_container);
                ratingBar = (RatingBar) view.findViewById(R.id.avg_rating_bar);
                ratingLabel = (TextView) view.findViewById(R.id.rating_label);

                // Tapping anywhere on the card opens the course detail; the buy button has its own
                // listener.
                view.setOnClickListener(this::onItemClick);
            }

            void onItemClick(View view) {
                // The tag is the position stored at the end of onBindViewHolder; the bounds check
                // ignores a tag that no longer fits the list.
                int position = (Integer) view.getTag();

                if (position >= 0 && position < books.size()) {
                    BookEntity entity = books.get(position);

                    Intent intent = new Intent(activity, StoreCourseDetailActivity.class);
                    intent.putExtra("COURSE_WEB_URL", entity.getWebUrlId());
                    activity.startActivity(intent);
                }
            }

        }


        /**
         * True only for the final loaded card, which is where the next page is requested.
         */
        private boolean isLastPosition(int pos) {
            return books.size() - 1 == pos;
        }

        /**
         * Picks a purchase path. Product variants open the detail screen with a variant message.
         * Single-click checkout adds free books to the library and sends priced ones to
         * LibraryAddHelper. Otherwise a subscription whose first validity option is RECURRING
         * starts billing, and anything else is added to the library.
         */
        private void onBookClicked(BookEntity entity, View v) {
            if (entity.isProductVariant()) {
                Intent intent = new Intent(activity, StoreCourseDetailActivity.class);
                intent.putExtra("COURSE_WEB_URL", entity.getWebUrlId());
                intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                activity.startActivity(intent);
            } else {
                if (entity.isSingleClickCheckout()) {
                    // A book counts as free only when its price or MRP string is exactly "0".
                    if (entity.getPrice().equals("0") || entity.getMrp().equals("0")) {
                        BookPurchaseHelper.addBookToLibrary(entity, activity, true);
                    } else {
                        LibraryAddHelper.addToLibraryOrCheckout(entity, activity, true);
                    }
                } else {
                    // Only the first product variant's first validity variant decides whether the
                    // subscription is recurring.
                    if (entity.isAllowSubscription() && entity.getProductVariants().get(0).getValidityVariants().get(0).getSubscriptionType().equals("RECURRING")) {
                        BookPurchaseHelper.startBillingCheckout(activity, entity);
                    } else {
                        BookPurchaseHelper.addBookToLibrary(entity, activity, true);
                    }
                }
            }
        }

        private void loadMoreBooks() {
            // load the next page only when the previous page came back full
            if (section.isLoading() || books.size() < (section.getSkip() + 12)) {
                return;
            }

            // Set before the task starts, so an onBindViewHolder during this same pass does not
            // start a second load.
            section.setIsLoading(true);

            // A new page replaces any task still running; the cancelled one never reaches
            // onPostExecute.
            if (loadTask != null) loadTask.cancel(true);
            loadTask = new BookListLoadTask();
            loadTask.setListener(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }


        @Override
        public void onBooksLoaded(ArrayList<BookEntity> entityList) {
            if (entityList != null && entityList.size() > 0) {
                section.addItemList(entityList);
            }
            notifyDataSetChanged();
            // The section's row position is its list index plus one for the header. A section not
            // in the list gives position 0, the header, which fails the instanceof check.
            RecyclerView.ViewHolder row = recyclerView.findViewHolderForAdapterPosition(storeHomeItems.indexOf(section) + 1);
            if (row instanceof HomeAdapter.SectionViewHolder) {
                RecyclerView.Adapter<?> current = ((HomeAdapter.SectionViewHolder) row).itemList.getAdapter();
                if (current != null && current != this) {
                    current.notifyDataSetChanged();
                }
            }

            if (sectionProgressBar != null) {
                sectionProgressBar.setVisibility(View.GONE);
            }
        }


        @Override
        public int getItemCount() {
            return books.size();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = parent.getContext();

            // The resource string "true" chooses the ebook card layout; both layouts use the same
            // view ids, so one holder class serves both.
            boolean showEbooks = getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true");

            LayoutInflater inflater = LayoutInflater.from(context);
            View view;

            if (showEbooks) {
                view = inflater
                        .inflate(R.layout.store_course_ebook_grid_view_item, parent, false);
                return new BookViewHolder(view);
            } else {
                view = inflater
                        .inflate(R.layout.store_course_grid_view_item, parent, false);
                return new BookViewHolder(view);
            }

        }


        /**
         * Keeps the row's progress bar and the section. An empty section starts its first page,
         * while a section with items shows them at once with no request.
         */
        public void bindSection(StoreHomeEntity section, ProgressBar pbar) {
            sectionProgressBar = pbar;
            books = section.getItemList();
            this.section = section;

            if (books.size() == 0) {
                loadMoreBooks();
            } else {
                notifyDataSetChanged();
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

            final BookViewHolder bookVH = (BookViewHolder) holder;


            // Binding the last card asks for the next page, and the card's small progress bar
            // shows only if that request actually started.
            if (isLastPosition(pos) && !section.isLoading()) {
                loadMoreBooks();

                bookVH.itemProgressBar.setVisibility(section.isLoading() ? View.VISIBLE : View.GONE);
            } else {
                bookVH.itemProgressBar.setVisibility(View.GONE);
            }


            final BookEntity book = books.get(pos);

            bookVH.titleView.setText(book.getTitle());

            // Stays 0 when the discount string cannot be parsed, which selects the no-discount
            // layouts below.
            double discount = 0;

            try {
                Number parsedDiscount = this.priceFormat.parse(book.getDiscount());
                Objects.requireNonNull(parsedDiscount);
                discount = parsedDiscount.doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // With a tax-free price, the buy label shows that price and no percentage. Without
            // one, it shows the full price and, when discounted, the percentage off.
            if (book.getPriceWithoutTax() != null) {
                if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
                    bookVH.mrpView.setText("");
                    // Holders are reused, so the strike-through flag must be cleared wherever the
                    // MRP is not meant to look struck out.
                    bookVH.mrpView.setPaintFlags(bookVH.mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    bookVH.discountView.setText("");
                    bookVH.buyButton.setText(app.getLocalizedString(R.string.add, "add"));
                } else {
                    if (discount > 0) {
                        bookVH.mrpView.setText(currencySymbol + book.getMrp());
                        bookVH.mrpView.setPaintFlags(bookVH.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        bookVH.discountView.setText("");
                        bookVH.buyButton.setText(app.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, book.getPriceWithoutTax()));
                    } else {
                        bookVH.mrpView.setText("");
                        bookVH.discountView.setText("");
                        bookVH.buyButton.setText(app.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, book.getPriceWithoutTax()));
                    }

                }
            } else {

                if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
                    bookVH.mrpView.setText("");
                    bookVH.mrpView.setPaintFlags(bookVH.mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    bookVH.discountView.setText("");
                    bookVH.buyButton.setText(app.getLocalizedString(R.string.add, "add"));
                } else {
                    if (discount > 0) {
                        bookVH.mrpView.setText(currencySymbol + book.getMrp());
                        bookVH.mrpView.setPaintFlags(bookVH.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        // The parsed discount is rounded to a whole percent: "12.6" shows as "(13%
                        // off)", and "25" as "(25% off)".
                        bookVH.discountView.setText("(" + Math.round(discount) + "% off)");
                        bookVH.buyButton.setText(app.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, book.getPrice()));
                    } else {
                        bookVH.mrpView.setText(currencySymbol + book.getMrp());
                        bookVH.mrpView.setPaintFlags(bookVH.mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        bookVH.discountView.setText("");
                        bookVH.buyButton.setText(app.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, book.getPrice()));
                    }
                }
            }

            // The user and discussion counts show only when the user count is positive; otherwise
            // the container is hidden.
            if (book.getUserCount() > 0) {
                bookVH.userCountView.setText(String.valueOf(book.getUserCount()));
                bookVH.discussionCountView.setText(String.valueOf(book.getDiscussionCount()));
                bookVH.userCountContainer.setVisibility(View.VISIBLE);
            } else {
                bookVH.userCountContainer.setVisibility(View.GONE);
            }

            // Ratings need both the organisation option and the book's own review flag. The bar
            // takes the rating string parsed as a float, and with no ratings the label is cleared
            // and the bar set to zero.
            if (showRatings && book.isAllowReview()) {

                if (book.getTotalRatings() > 0) {
                    bookVH.ratingLabel.setText(app.getFormattedLocalizedString(R.string.rating_lable, "rating_lable", book.getRating(), book.getTotalRatings()));
                    bookVH.ratingBar.setRating(Float.parseFloat(book.getRating()));
                } else {
                    bookVH.ratingLabel.setText("");
                    bookVH.ratingBar.setRating(0f);
                }

                bookVH.ratingsContainer.setVisibility(View.VISIBLE);
            } else {
                bookVH.ratingsContainer.setVisibility(View.GONE);
            }


            //Glide to download thumbnails and cache
            ((RequestBuilder) glideRequestManager
                    .load(book.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(bookVH.thumbnailView);

            // Package courses show the course count with the package icon, plus a ribbon unless
            // the book hides it. Other courses show the publisher, and both icon and padding are
            // reset because holders are reused.
            if (book.getCourseType().equalsIgnoreCase("package")) {
                if (book.isHidePackageRibbon()) {
                    bookVH.packageLabel.setVisibility(View.GONE);
                } else {
                    bookVH.packageLabel.setVisibility(View.VISIBLE);
                }
                bookVH.publisherView.setText(app.getFormattedLocalizedString(R.string.course_count, "course_count", book.getCourseCountInPackage()));
                bookVH.publisherView.setCompoundDrawablesWithIntrinsicBounds(packageIcon, null, null, null);
                bookVH.publisherView.setCompoundDrawablePadding(5);
            } else {
                bookVH.packageLabel.setVisibility(View.GONE);
                bookVH.publisherView.setText(book.getPublisher());
                bookVH.publisherView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                bookVH.publisherView.setCompoundDrawablePadding(0);
            }

            // Read back by onItemClick to find the tapped book.
            bookVH.itemView.setTag(pos);

            // The listener captures this bind's book, so a recycled card acts on the book it is
            // showing.
            bookVH.buyButton.setOnClickListener(v -> onBookClicked(book, v));
        }


        /**
         * Fetches one page of twelve items for the section this adapter is bound to.
         */
        private class BookListLoadTask
                extends AsyncTask<String, String, ArrayList<BookEntity>> {

            BookListCallback listener;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                section.setIsLoading(true);
                section.setSkip(section.getSkip() + 12);
            }

            @Override
            protected ArrayList<BookEntity> doInBackground(String... params) {

                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);

                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("type", itemType);
                queryParams.put("limit", "12");
                queryParams.put("skip", "" + section.getSkip());
                queryParams.put("isVerticalFilters", "false");
                queryParams.put("queryData", section.getQueryData());
                queryParams.put("categoryLevel", "" + section.getLevel());
                queryParams.put("sortBy", section.getSortBy());
                queryParams.put("sortDir", section.getSortDir());
                queryParams.put("apiVersion", "6");

                if (country != null) {
                    queryParams.put("country", country);
                }

                try {
                    response = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/subFilters/v3", queryParams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() != 200) {
                    // Returning null marks a failed request, which onPostExecute reports with a
                    // toast.
                    return null;
                }

                ArrayList<BookEntity> booksList = new ArrayList<>();
                if (response.getStatusCode() == 200) {


                    JSONObject jsonObject = null;
                    try {

                        jsonObject = new JSONObject(response.getBody());

                        // The items are in the "data" array inside the "sub-home" object. Each is
                        // parsed with the user session, country and GST rate, and a JSON error
                        // keeps the items parsed before it.
                        jsonObject = jsonObject.getJSONObject("sub-home");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (byte i = 0; i < jsonArray.length(); i++) {

                            booksList.add(AppUtils.parseCourseProduct(userSession, jsonArray.getJSONObject(i), country, userSession.getGstRate()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                return booksList;
            }


            @Override
            protected void onPostExecute(ArrayList<BookEntity> entityList) {
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                if (entityList == null) {
                    Toast.makeText(activity, app.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }

                if (section.isLoading()) {
                    section.setIsLoading(false);
                }

                if (listener != null) {
                    listener.onBooksLoaded(entityList);
                }
            }

            /**
             * Must be set before execution; without a listener the page result is dropped.
             */
            void setListener(BookListCallback listener) {
                this.listener = listener;
            }
        }
    }

}
