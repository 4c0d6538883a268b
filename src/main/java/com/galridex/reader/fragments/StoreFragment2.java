/*
 * Shows the video store home as a vertical list. Its first row holds a horizontal strip of
 * category tags, and every later row is a store section with its own horizontal, paged list of
 * items. Sections are parsed once from the cached organisation response. The tags are fetched from
 * the categories/level endpoint the first time the header row binds. Each section's items are
 * fetched twelve at a time from the subFilters endpoint whenever its last item binds. Paging state
 * (skip, loading flag, item list) lives in each StoreHomeEntity, so it outlives recycled view
 * holders and follows a section when an adapter is rebound to it.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.StoreMenuClickListener;
import app.network.ApiClient;
import app.network.ApiResponse;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragment2 extends Fragment {

    ApplicationLevel applicationLevel;
    private RecyclerView recyclerView;
    private StoreHomeAdapter homeAdapter;
    /**
     * Sent as the "type" request parameter by both loaders and checked on item click, where only
     * "videos" opens a detail screen.
     */
    private String itemType = "videos";
    /**
     * Held by the fragment instance, so sections already parsed and items already loaded survive
     * view recreation; the adapter shares this same list.
     */
    private ArrayList<StoreHomeEntity> storeHomeEntities = new ArrayList<>();
    private Activity activity;
    private RequestManager glideRequests;
    private ProgressBar progressBar;
    private String currencySymbol = "";
    /**
     * Stays null unless a default country code is selected, and a null country leaves the
     * "country" parameter out of item requests.
     */
    private String country;
    private AppSettingsStore userSession;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (null != getActivity()) {
            getActivity().setTitle(applicationLevel.getLocalizedString(R.string.store, "store"));
        }

        glideRequests = Glide.with(getActivity());
        currencySymbol = getResources().getString(R.string.currency_symbol);

        userSession = AppSettingsStore.getInstance(getActivity());

        if (userSession.isDefaultCountryCodeSelected())
            country = userSession.getCountryCode();

        getArguments();

        // Parsing only into an empty list keeps a recreated view from adding the same sections
        // twice.
        if (storeHomeEntities.size() == 0) {
            // Any exception, such as a missing "storeVideosCategories" key, is swallowed, leaving
            // whatever sections were added before the failure.
            try {
                JSONObject organisationResponse = userSession.getOrganisationResponse();
                JSONArray categories = organisationResponse.getJSONArray("storeVideosCategories");

                for (byte i = 0; i < categories.length(); i++) {
                    JSONObject itemJsonObject = categories.getJSONObject(i);
                    storeHomeEntities.add(AppUtils.parseStoreHomeItem(itemJsonObject, "videos"));
                }
            } catch (Exception ignored) {
            }
        }

        // A new adapter is made each time, but it wraps the shared list, so existing sections and
        // their loaded items reappear without refetching.
        homeAdapter = new StoreHomeAdapter(storeHomeEntities);
        recyclerView.setAdapter(homeAdapter);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        applicationLevel = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.store_progress_bar);

        recyclerView = (RecyclerView) view.findViewById(R.id.store_home_vertical_list);
        // The outer list scrolls vertically; each section row adds its own horizontal list.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Lets the tag load task hand its result to the tags adapter from onPostExecute, on the main
     * thread.
     */
    private interface CategoriesListener {
        void onCategoriesLoaded(ArrayList<StoreCategoryEntity> categories);
    }

    /**
     * Lets an item adapter hide the section-level progress bar owned by its view holder.
     */
    private interface LoadMoreCallback {
        void hideProgress();
    }

    /**
     * Lets an item load task hand a page of items to the adapter that started it.
     */
    private interface BooksListener {
        void onBooksLoaded(ArrayList<BookEntity> books);
    }

    /**
     * Adapter for the header row's tag strip. It loads tags once through a background task and
     * appends what comes back.
     */
    private class StoreCategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoriesListener {

        private ArrayList<StoreCategoryEntity> categories = new ArrayList<>();
        private StoreCategoriesLoadTask loadTask;

        /**
         * Opens the category screen with the tag's level, title, query data and breadcrumb so that
         * screen can rebuild the same filter.
         */
        private void openCategory(@NonNull StoreCategoryEntity categoryEntity, @NonNull View view) {
            Intent intent = new Intent(getActivity(), StoreCategoryActivity.class);
            intent.putExtra("ITEM_TYPE", itemType);
            intent.putExtra("ITEM_LEVEL", categoryEntity.getLevel());
            intent.putExtra("ITEM_TITLE", categoryEntity.getTitle());
            intent.putExtra("QUERY_DATA", categoryEntity.getQueryData());
            intent.putStringArrayListExtra("BREAD_CRUM", categoryEntity.getBreadCrum());
            getActivity().startActivity(intent);
        }

        /**
         * Cancels any earlier task before starting a new one. It uses the thread-pool executor so
         * the tag load can run alongside section item loads.
         */
        private void loadCategories() {
            cancelActiveLoadTask();
            loadTask = new StoreCategoriesLoadTask();
            loadTask.setListener(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        private void cancelActiveLoadTask() {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
        }

        @Override
        public void onCategoriesLoaded(ArrayList<StoreCategoryEntity> items) {
            appendCategories(items);
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        /**
         * A null list adds nothing, but the adapter still refreshes.
         */
        public void appendCategories(@Nullable ArrayList<StoreCategoryEntity> newCategories) {
            if (newCategories != null) {
                categories.addAll(newCategories);
            }
            notifyDataSetChanged();
        }

        /**
         * Called on every header bind; the emptiness check stops refetching. If a load returned no
         * tags, the next bind tries again.
         */
        public void loadIfEmpty() {
            if (categories.size() == 0) {
                loadCategories();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            StoreCategoryViewHolder categoryViewHolder = (StoreCategoryViewHolder) viewHolder;

            StoreCategoryEntity categoryEntity = categories.get(i);

            categoryViewHolder.titleText.setText(categoryEntity.getTitle());

            // The listener is set again on each bind because recycled holders would otherwise open
            // the category bound earlier.
            categoryViewHolder.titleText.setOnClickListener(view -> openCategory(categoryEntity, view));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.store_category_tags_view, viewGroup, false);

            return new StoreCategoryViewHolder(itemView);
        }

        private class StoreCategoriesLoadTask extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {

            CategoriesListener listener;

            private void setListener(CategoriesListener listener) {
                this.listener = listener;
            }

            @Override
            protected ArrayList<StoreCategoryEntity> doInBackground(String... strings) {
                String endPoint = "";
                // Starts from a locally built response instead of null so the status check below
                // can still run after the request throws.
                ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> params = new HashMap<String, String>();

                JSONObject queryJsonObject = new JSONObject();
                params.put("type", itemType);
                params.put("queryData", queryJsonObject.toString());
                params.put("level", "0");

                try {

                    endPoint = "bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/categories/level";

                    apiResponse = ApiClient.sendGet(endPoint, params);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ArrayList<StoreCategoryEntity> categories = new ArrayList<>();

                if (apiResponse.getStatusCode() == 200) {
                    try {
                        JSONArray items = new JSONArray(apiResponse.getBody());
                        // Drilling down happens only for exactly one top-level category; otherwise
                        // the level-0 rows become the tags directly.
                        if (items.length() == 1) {
                            String id = items.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            ArrayList<String> breadCrumb = new ArrayList<>();
                            breadCrumb.add(id);
                            queryJsonObject.put("galridex:resource.galridex:filter1", id);
                            params.put("queryData", queryJsonObject.toString());
                            params.put("level", "1");
                            apiResponse = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/categories/level", params);
                            if (apiResponse.getStatusCode() == 200) {

                                JSONArray subCategories = new JSONArray(apiResponse.getBody());
                                // the level-1 response also feeds the top-level tags below
                                items = subCategories;

                                // Level-2 tags are made only when the level-1 answer has more than
                                // one row, though those rows still replace items for the loop
                                // below.
                                if (subCategories.length() > 1) {

                                    for (int j = 0; j < subCategories.length(); j++) {

                                        String child = subCategories.getJSONObject(j).getJSONObject("_id").getString("galridex:resource.galridex:filter2");

                                        // Skips values that are empty or that came out as the text
                                        // "{}" or "null" when the field held an object or a JSON
                                        // null.
                                        if (!child.isEmpty() && child != null && !child.equals("{}") && !child.equals("null")) {

                                            StoreCategoryEntity tag = new StoreCategoryEntity();
                                            tag.setTitle(child);
                                            tag.setBreadCrum(breadCrumb);
                                            // Level-2 tags carry the query that already holds the
                                            // parent filter1 value, so opening one narrows within
                                            // that parent.
                                            tag.setQueryData(queryJsonObject.toString());
                                            tag.setLevel(2);
                                            tag.setCount(subCategories.getJSONObject(j).getInt("count"));
                                            categories.add(tag);

                                        }
                                    }
                                }
                            }
                        }
                        // Level-1 tags get an empty breadcrumb and empty query data, so the
                        // category screen starts from the top for them.
                        for (int i = 0; i < items.length(); i++) {
                            String id = items.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            if (!id.isEmpty() && id != null && !id.equals("{}") && !id.equals("null")) {
                                StoreCategoryEntity tag = new StoreCategoryEntity();
                                tag.setTitle(id);
                                tag.setBreadCrum(new ArrayList<>());
                                tag.setQueryData("");
                                tag.setLevel(1);
                                tag.setCount(items.getJSONObject(i).getInt("count"));
                                categories.add(tag);
                            }
                        }
                    } catch (Exception e) {
                        // Any parse failure, including a missing "count" or "_id", ends the parse
                        // but keeps the tags collected so far.
                        e.printStackTrace();
                    }
                }

                // Never returns null; on any failure the list is empty or partial.
                return categories;
            }

            /**
             * AsyncTask calls this only for tasks that weren't cancelled, so a replaced task never
             * appends its tags.
             */
            @Override
            protected void onPostExecute(ArrayList<StoreCategoryEntity> categories) {
                if (listener != null)
                    listener.onCategoriesLoaded(categories);
            }
        }

        private class StoreCategoryViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleText;

            public StoreCategoryViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.store_category_tag_text);
            }
        }

    }

    /**
     * Row 0 is the tag header and row n shows section n - 1, so getItemCount is one more than the
     * section count. For example, three sections give four rows, and row 2 binds section index 1.
     */
    private class StoreHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<StoreHomeEntity> homeEntities;

        public StoreHomeAdapter(ArrayList<StoreHomeEntity> storeHomeEntities) {
            this.homeEntities = storeHomeEntities;
        }

        private boolean isHeaderPosition(int position) {
            return position == 0;
        }

        /**
         * Passes the section's type, title, query, level, sort and filter label so the full list
         * screen repeats the section's query; the home items JSON is sent empty.
         */
        private void openItemList(int position, @NonNull View view) {
            Intent intent = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
            intent.putExtra("HOME_ITEMS_JSON", "");
            intent.putExtra("ITEMS_TYPE", homeEntities.get(position).getType());
            intent.putExtra("ITEMS_TITLE", homeEntities.get(position).getTitle());
            intent.putExtra("QUERY_DATA", homeEntities.get(position).getQueryData());
            intent.putExtra("ITEM_LEVEL", homeEntities.get(position).getLevel());
            intent.putExtra("SORT_BY", homeEntities.get(position).getSortBy());
            intent.putExtra("SORT_DIR", homeEntities.get(position).getSortDir());
            intent.putExtra("FILTER_LABEL", homeEntities.get(position).getFilterLabel());
            startActivity(intent);
        }

        @Override
        public int getItemCount() {
            return homeEntities.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return isHeaderPosition(position) ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof StoreSectionViewHolder) {
                // Converts the adapter row to a section index by skipping the header row.
                position = position - 1;
                StoreHomeAdapter.StoreSectionViewHolder storeSectionViewHolder = (StoreHomeAdapter.StoreSectionViewHolder) holder;
                storeSectionViewHolder.titleText.setText(homeEntities.get(position).getTitle());
                storeSectionViewHolder.itemsAdapter.setHomeEntity(homeEntities.get(position));
                storeSectionViewHolder.viewMoreButton.setText(applicationLevel.getLocalizedString(R.string.course_view_more, "course_view_more"));
                // Copies the shifted index into a variable that never changes so the click lambda
                // can capture it.
                int finalPosition = position;
                storeSectionViewHolder.viewMoreButton.setOnClickListener(view -> openItemList(finalPosition, view));
            } else if (holder instanceof TagsViewHolder) {
                TagsViewHolder viewHolder = (TagsViewHolder) holder;
                // Only starts a tag load the first time; later binds of the same holder reuse the
                // loaded tags.
                viewHolder.tagsAdapter.loadIfEmpty();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final Context context = viewGroup.getContext();

            // getItemViewType only returns 0 or 1, so the final null is not reached through it.
            if (viewType == 0) {
                final View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.store_header, viewGroup, false);
                return new StoreHomeAdapter.TagsViewHolder(itemView);

            } else if (viewType == 1) {
                final View itemView = LayoutInflater.from(context)
                        .inflate(R.layout.store_home_gridview_item, viewGroup, false);
                return new StoreHomeAdapter.StoreSectionViewHolder(itemView);
            }

            return null;
        }

        /**
         * Each holder owns one item adapter for its whole life. Binding to another section swaps
         * that adapter's entity rather than building a new adapter.
         */
        private class StoreSectionViewHolder extends RecyclerView.ViewHolder implements LoadMoreCallback {

            private TextView titleText;
            private Button viewMoreButton;
            private RecyclerView itemsList;
            private ProgressBar progressBar;
            private StoreItemsAdapter itemsAdapter;

            public StoreSectionViewHolder(View itemView) {
                super(itemView);

                final Context context = itemView.getContext();

                titleText = (TextView) itemView.findViewById(R.id.store_category_title);
                viewMoreButton = (Button) itemView.findViewById(R.id.store_category_view_more_btn);
                progressBar = (ProgressBar) itemView.findViewById(R.id.secondary_progress_bar);

                itemsList = (RecyclerView) itemView.findViewById(R.id.item_horizontal_list);
                itemsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                // Turning off nested scrolling leaves vertical scrolling to the outer list while
                // this one scrolls sideways.
                itemsList.setNestedScrollingEnabled(false);

                itemsAdapter = new StoreHomeAdapter.StoreSectionViewHolder.StoreItemsAdapter();
                itemsAdapter.setLoadMoreCallback(this);
                itemsList.setAdapter(itemsAdapter);
            }

            @Override
            public void hideProgress() {
                progressBar.setVisibility(View.GONE);
            }

            private class StoreItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BooksListener {

                /**
                 * setHomeEntity replaces this with the entity's own list, so appended items land
                 * directly in the StoreHomeEntity.
                 */
                private ArrayList<BookEntity> books = new ArrayList<>();
                LoadMoreCallback loadMoreCallback;
                StoreHomeEntity homeEntity;
                private StoreItemsLoadTask loadTask;

                private boolean isLastItem(int position) {
                    return (books.size() - 1) == position;
                }

                /**
                 * Loads only when no request is running and the list holds at least skip + 12
                 * items, meaning every page so far came back full. With skip 12 and 24 items it
                 * proceeds, and onPreExecute moves skip to 24. With 20 items it stops. An empty
                 * list therefore loads only if the entity's skip starts at -12 or lower.
                 */
                private void loadNextPage() {
                    if (homeEntity.isLoading() || books.size() < homeEntity.getSkip() + 12)
                        return;
                    // Marking the entity as loading before the task starts stops repeated binds of
                    // the last item from starting duplicate requests.
                    homeEntity.setIsLoading(true);
                    cancelActiveLoadTask();
                    loadTask = new StoreItemsLoadTask();
                    loadTask.setListener(this);
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }

                private void cancelActiveLoadTask() {
                    // Only a task for the entity now shown is cancelled. A task for a section this
                    // holder was rebound away from keeps running and stores its items in its own
                    // entity.
                    if (loadTask != null && loadTask.entity == homeEntity) {
                        loadTask.cancel(true);
                    }
                }

                @Override
                public void onBooksLoaded(ArrayList<BookEntity> books) {
                    appendBooks(books);
                }

                @Override
                public int getItemCount() {
                    return books.size();
                }

                void setLoadMoreCallback(LoadMoreCallback callback) {
                    this.loadMoreCallback = callback;
                }

                /**
                 * A null page, from a failed request, adds nothing but still refreshes the list.
                 */
                public void appendBooks(@Nullable ArrayList<BookEntity> moreBooks) {

                    if (moreBooks != null) {
                        books.addAll(moreBooks);
                    }
                    notifyDataSetChanged();
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
                    StoreItemViewHolder itemViewHolder = (StoreItemViewHolder) viewHolder;

                    // Binding the last item asks for the next page, and its small spinner shows
                    // only if a request actually started. Every other bind hides both the section
                    // bar and the item's spinner.
                    if (isLastItem(i) && !homeEntity.isLoading()) {
                        loadNextPage();
                        if (homeEntity.isLoading()) {
                            itemViewHolder.progressBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        loadMoreCallback.hideProgress();
                        itemViewHolder.progressBar.setVisibility(View.GONE);
                    }
                    itemViewHolder.itemTitle.setText(books.get(i).getTitle());

                    // If price and MRP are both non-"0", a positive discount shows the MRP struck
                    // through plus the price; for example, MRP "299", price "199" and discount
                    // "33" show both. A zero discount shows only the plain MRP. Otherwise the item
                    // is labelled free. The strike flag is cleared in the other branches because
                    // recycled holders keep old paint flags.
                    if (!books.get(i).getPrice().equals("0") && !books.get(i).getMrp().equals("0")) {
                        // Discount must be a numeric string, or parseDouble throws during binding.
                        double discountDouble = Double.parseDouble(books.get(i).getDiscount());
                        if (discountDouble > 0.0) {
                            itemViewHolder.mrpText.setText(currencySymbol + books.get(i).getMrp());
                            itemViewHolder.mrpText.setPaintFlags(itemViewHolder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            itemViewHolder.priceText.setText(currencySymbol + books.get(i).getPrice());
                        } else {
                            itemViewHolder.mrpText.setText(currencySymbol + books.get(i).getMrp());
                            itemViewHolder.mrpText.setPaintFlags(itemViewHolder.mrpText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            itemViewHolder.priceText.setText("");
                        }
                    } else {
                        itemViewHolder.mrpText.setText("");
                        itemViewHolder.mrpText.setPaintFlags(itemViewHolder.mrpText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        itemViewHolder.priceText.setText(applicationLevel.getLocalizedString(R.string.free, "free"));
                    }

                    glideRequests.load(books.get(i).getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(itemViewHolder.thumbnailImage);
                    itemViewHolder.thumbnailTitle.setText(books.get(i).getTitle());
                    // A non-empty question count replaces the publisher line with a formatted
                    // count.
                    if (books.get(i).getTotalQuestionCount() != null && books.get(i).getTotalQuestionCount().length() > 0) {
                        itemViewHolder.thumbnailPublisher.setText(applicationLevel.getFormattedLocalizedString(R.string.questionscount, "questionscount", books.get(i).getTotalQuestionCount()));
                    } else {
                        itemViewHolder.thumbnailPublisher.setText(books.get(i).getPublisher());
                    }
                    // The position tag lets onItemClick find the book for whatever this recycled
                    // holder currently shows.
                    itemViewHolder.thumbnailImage.setTag(i);
                    itemViewHolder.overflowButton.setTag(books.get(i));
                }

                /**
                 * Shares the entity's list instead of copying it. An empty list triggers a load,
                 * whose result refreshes the view; a filled list refreshes right away.
                 */
                public void setHomeEntity(@NonNull StoreHomeEntity homeEntity) {
                    this.books = homeEntity.getItemList();
                    this.homeEntity = homeEntity;
                    if (books.size() == 0) {
                        loadNextPage();
                    } else {
                        notifyDataSetChanged();
                    }
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                    final View itemView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.store_end_level_video_grid_view_item, viewGroup, false);

                    return new StoreItemViewHolder(itemView);
                }

                private class StoreItemViewHolder extends RecyclerView.ViewHolder {

                    private TextView mrpText;
                    private TextView priceText;
                    private TextView thumbnailTitle;
                    private TextView itemTitle;
                    private TextView thumbnailPublisher;
                    private ImageView thumbnailImage;
                    private ImageView overflowButton;
                    private ProgressBar progressBar;

                    public StoreItemViewHolder(View itemView) {
                        super(itemView);

                        mrpText = (TextView) itemView.findViewById(R.id.mrp_store_item);
                        priceText = (TextView) itemView.findViewById(R.id.price_store_item);
                        thumbnailTitle = (TextView) itemView.findViewById(R.id.thumbnail_title);
                        itemTitle = (TextView) itemView.findViewById(R.id.store_item_title);
                        thumbnailPublisher = (TextView) itemView.findViewById(R.id.thumbnail_publisher);
                        thumbnailImage = (ImageView) itemView.findViewById(R.id.img_store_item);
                        overflowButton = (ImageView) itemView.findViewById(R.id.store_item_overflow_menu);
                        progressBar = (ProgressBar) itemView.findViewById(R.id.small_progress_bar);

                        // The overflow button gets its own listener per holder; the bound book
                        // reaches it through the button's tag.
                        overflowButton.setOnClickListener(new StoreMenuClickListener(activity));

                        thumbnailImage.setOnClickListener(view -> onItemClick(view));
                    }

                    private void onItemClick(@NonNull View view) {
                        int pos = (Integer) view.getTag();
                        // Only the "videos" type opens the detail screen, using the book at the
                        // tagged position.
                        if (itemType.equalsIgnoreCase("videos")) {
                            BookEntity itemEntity = books.get(pos);
                            Intent intent = new Intent(activity, StoreVideoDetailActivity.class);
                            intent.putExtra("VIDEO_WEB_URL", itemEntity.getWebUrlId());
                            activity.startActivity(intent);
                        }
                    }

                }

                private class StoreItemsLoadTask extends AsyncTask<String, String, ArrayList<BookEntity>> {

                    BooksListener listener;
                    /**
                     * The entity is captured when the task is built, so rebinding the adapter to
                     * another section can't redirect this result.
                     */
                    final StoreHomeEntity entity = homeEntity;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Skip advances on the main thread before the request, so doInBackground
                        // sends the new offset and the paging check in loadNextPage sees it at
                        // once.
                        entity.setSkip(entity.getSkip() + 12);
                    }

                    @Override
                    protected ArrayList<BookEntity> doInBackground(String... strings) {
                        String endPoint = "";
                        ApiResponse apiResponse = new ApiResponse("", AppUtils.sessionCounter);
                        Map<String, String> requestExtras = new HashMap<String, String>();
                        requestExtras.put("type", itemType);
                        requestExtras.put("limit", "12");
                        requestExtras.put("skip", entity.getSkip() + "");
                        requestExtras.put("isVerticalFilters", "false");
                        requestExtras.put("queryData", entity.getQueryData());
                        requestExtras.put("categoryLevel", entity.getLevel() + "");
                        requestExtras.put("sortBy", entity.getSortBy());
                        requestExtras.put("sortDir", entity.getSortDir());
                        // The country filter is added only when one was chosen in settings.
                        if (null != country)
                            requestExtras.put("country", country);

                        try {
                            endPoint = "/bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/subFilters";
                            apiResponse = ApiClient.sendGet(endPoint, requestExtras);

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            // An exception returns null, which onPostExecute treats as failure and
                            // uses to roll back skip.
                            return null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                        ArrayList<BookEntity> items = new ArrayList<>();

                        // With a 200 status, a JSON error still returns whatever items were
                        // parsed, and that list is treated as success.
                        if (apiResponse.getStatusCode() == 200) {
                            try {
                                JSONObject responseObject = new JSONObject(apiResponse.getBody());
                                JSONArray array = responseObject.getJSONObject("sub-home").getJSONArray("data");
                                for (byte i = 0; i < array.length(); i++) {
                                    JSONObject item = array.getJSONObject(i);
                                    items.add(AppUtils.parseStoreProduct(item, itemType, country));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return apiResponse.getStatusCode() == 200 ? items : null;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<BookEntity> books) {
                        // The first load to finish reveals the outer list and hides the fragment's
                        // main progress bar, whether it succeeded or failed.
                        recyclerView.setVisibility(View.VISIBLE);
                        StoreFragment2.this.progressBar.setVisibility(View.GONE);
                        if (books == null) {
                            Toast.makeText(activity, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                            // Rolling skip back by 12 makes the next attempt request the same page
                            // again.
                            entity.setSkip(entity.getSkip() - 12);
                        }
                        // Clearing the loading flag lets a later bind of the last item start the
                        // next page.
                        if (entity.isLoading())
                            entity.setIsLoading(false);
                        // Items go through the adapter only while it still shows this entity.
                        // Otherwise a successful page is added straight to the entity's list,
                        // ready for when the section binds again.
                        if (listener != null && homeEntity == entity)
                            listener.onBooksLoaded(books);
                        else if (books != null)
                            entity.getItemList().addAll(books);
                    }

                    void setListener(BooksListener listener) {
                        this.listener = listener;
                    }
                }

            }

        }

        /**
         * Each header holder builds its own tag adapter, so a newly created header holder fetches
         * the tags again.
         */
        private class TagsViewHolder extends RecyclerView.ViewHolder {

            private RecyclerView tagsList;
            private StoreCategoriesAdapter tagsAdapter;

            public TagsViewHolder(View itemView) {
                super(itemView);

                final Context context = itemView.getContext();

                tagsList = (RecyclerView) itemView.findViewById(R.id.tags_horizontal_list);
                tagsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                tagsAdapter = new StoreCategoriesAdapter();
                tagsList.setAdapter(tagsAdapter);
            }
        }

    }

}
