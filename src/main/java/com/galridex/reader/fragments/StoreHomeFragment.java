/*
 * Shows a store home screen as a vertical list: a header row of category tags, then one section
 * per store category, each with a horizontal list of products that loads in pages. onAttach keeps
 * the activity and the app-level object, onCreateView builds the outer list, and onActivityCreated
 * reads the category definitions for the chosen item type from the cached organisation settings
 * and attaches HomeAdapter. The header's CategoryListAdapter and each section's BookListAdapter
 * fetch their rows from the server on AsyncTasks, sharing the fragment's itemType, country, glide
 * and progress views. Paging state (skip, loading flag, loaded items) lives on each
 * StoreHomeEntity, so a rebound section resumes where it stopped.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;
import app.callbacks.StoreMenuClickListener;
import app.network.ApiClient;
import app.network.ApiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreHomeFragment extends Fragment {
    private RequestManager glide;
    /**
     * Filled only while empty in onActivityCreated, so a recreated view reuses the parsed sections
     * and any items their tasks already loaded.
     */
    private ArrayList<StoreHomeEntity> homeItems = new ArrayList<>();
    private Activity activity;
    /**
     * Read from the "ITEM_TYPE" argument. Its value ("eBooks", "assessments" or "packages") picks
     * the category key, the detail screen opened on a thumbnail tap, and the "type" parameter both
     * load tasks send.
     */
    private String itemType;
    ApplicationLevel appLevel;
    /**
     * Prefixed to the MRP and price text in BookListAdapter; set from resources in
     * onActivityCreated.
     */
    private String currencySymbol = "";
    private RecyclerView recyclerView;
    /**
     * Outer spinner, hidden by BookLoadTask.onPostExecute when any section's page arrives.
     */
    private ProgressBar progressBar;
    /**
     * Stays null unless a default country code is selected; while null, book requests leave out
     * the "country" parameter.
     */
    private String country;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(appLevel.getLocalizedString(R.string.store, "store"));
        }

        // Uses the activity saved in onAttach, which runs before onActivityCreated, so it is
        // already set here.
        glide = Glide.with(activity);

        currencySymbol = getResources().getString(R.string.currency_symbol);

        AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(getActivity());

        // When no default country is selected, country keeps its previous value (null on a fresh
        // fragment).
        if (appSettingsStore.isDefaultCountryCodeSelected()) {
            country = appSettingsStore.getCountryCode();
        }

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("ITEM_TYPE")) {
                itemType = args.getString("ITEM_TYPE");
            }
        }

        // Parses sections only once per fragment instance; with homeItems already filled the
        // existing list, and each entity's paging state, go straight to the adapter.
        if (homeItems.size() == 0) {
            JSONArray categoryArr = new JSONArray();
            // Any exception in this block stops parsing; entries added before it stay in homeItems
            // and the adapter is still attached below.
            try {
                JSONObject organisation = appSettingsStore.getOrganisationResponse();
                // For eBooks and packages the key changes when the packageName resource contains
                // "gate" or "upsc"; e.g. "packages" with a name containing "upsc" reads
                // "upscPackagesCategories". Any other item type leaves categoryArr empty, so only
                // the header row shows.
                if (itemType.equals("eBooks")) {
                    String key = "storeEbooksCategories";
                    if (getResources().getString(R.string.packageName).contains("gate")) {
                        key = "gateeBooksCategories";
                    } else if (getResources().getString(R.string.packageName).contains("upsc")) {
                        key = "upsceBooksCategories";
                    }
                    categoryArr = organisation.getJSONArray(key);
                } else if (itemType.equals("assessments")) {
                    String key = "storeAssessmentsCategories";
                    categoryArr = organisation.getJSONArray(key);
                } else if (itemType.equals("packages")) {
                    String key = "storePackagesCategories";
                    if (getResources().getString(R.string.packageName).contains("gate")) {
                        key = "gatePackagesCategories";
                    } else if (getResources().getString(R.string.packageName).contains("upsc")) {
                        key = "upscPackagesCategories";
                    }
                    categoryArr = organisation.getJSONArray(key);
                }

                // For eBooks, entries whose "url" contains "packages" are skipped; for other types
                // every entry becomes a section through AppUtils.parseStoreHomeItem.
                for (byte i = 0; i < categoryArr.length(); i++) {
                    if (itemType.equalsIgnoreCase("eBooks") && !categoryArr.getJSONObject(i).getString("url").contains("packages")) {
                        homeItems.add(AppUtils.parseStoreHomeItem(categoryArr.getJSONObject(i), itemType));
                    } else if (!itemType.equalsIgnoreCase("eBooks")) {
                        homeItems.add(AppUtils.parseStoreHomeItem(categoryArr.getJSONObject(i), itemType));
                    }
                }

            } catch (Exception e) {

            }
        }
        // recyclerView was set in onCreateView, which runs before this callback.
        recyclerView.setAdapter(new HomeAdapter(homeItems));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for Glide, intents, toasts and the overflow menu listener, all of which use it
        // after attach.
        this.activity = activity;
        appLevel = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.store_fragment, parent, false);
        progressBar = (ProgressBar) view.findViewById(R.id.store_progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.store_home_vertical_list);
        // The outer list scrolls vertically; each section row holds its own horizontal list.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Row 0 is the tag header and rows 1..n map to homeItems[row - 1], so getItemCount is n + 1
     * and an empty homeItems still shows the header.
     */
    private class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<StoreHomeEntity> homeItems;

        /**
         * Acts as its own adapter's ProgressListener, so BookListAdapter can hide this section's
         * spinner when items bind or a page arrives.
         */
        private class SectionViewHolder extends RecyclerView.ViewHolder implements ProgressListener {
            private TextView titleView;
            private Button viewMoreButton;
            private ProgressBar progressBar;
            private RecyclerView itemsList;
            private BookListAdapter itemsAdapter;

            public SectionViewHolder(View view) {
                super(view);
                Context context = view.getContext();
                titleView = (TextView) view.findViewById(R.id.store_category_title);
                viewMoreButton = (Button) view.findViewById(R.id.store_category_view_more_btn);

                progressBar = (ProgressBar) view.findViewById(R.id.secondary_progress_bar);

                itemsList = (RecyclerView) view.findViewById(R.id.item_horizontal_list);
                itemsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                // Keeps the inner horizontal list from taking part in nested scrolling with the
                // outer vertical list.
                itemsList.setNestedScrollingEnabled(false);

                // One BookListAdapter per holder; when the holder is recycled, setHomeEntity
                // points it at another section instead of creating a new adapter.
                itemsAdapter = new BookListAdapter();
                itemsAdapter.setProgressListener(this);
                itemsList.setAdapter(itemsAdapter);
            }

            @Override
            public void hideProgress() {
                progressBar.setVisibility(View.GONE);
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private RecyclerView tagsList;
            private CategoryListAdapter tagsAdapter;

            public HeaderViewHolder(View view) {
                super(view);
                Context context = view.getContext();
                tagsList = (RecyclerView) view.findViewById(R.id.tags_horizontal_list);
                tagsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                tagsList.setNestedScrollingEnabled(false);
                tagsAdapter = new CategoryListAdapter();
                tagsList.setAdapter(tagsAdapter);
            }
        }


        public HomeAdapter(ArrayList<StoreHomeEntity> homeItems) {
            this.homeItems = homeItems;
        }

        private boolean isHeaderPosition(int position) {
            return position == 0;
        }

        @Override
        public int getItemCount() {
            return homeItems.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 for the header and 1 for sections; onCreateViewHolder relies on exactly
            // these two values.
            return isHeaderPosition(position) ? 0 : 1;
        }

        /**
         * Opens the full item list for one section, passing its type, title, query, level, sort
         * order and filter label; HOME_ITEMS_JSON is always sent empty.
         */
        private void openItemList(final int dataIndex, View view) {
            Intent intent = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
            intent.putExtra("HOME_ITEMS_JSON", "");
            intent.putExtra("ITEMS_TYPE", homeItems.get(dataIndex).getType());
            intent.putExtra("ITEMS_TITLE", homeItems.get(dataIndex).getTitle());
            intent.putExtra("QUERY_DATA", homeItems.get(dataIndex).getQueryData());
            intent.putExtra("ITEM_LEVEL", homeItems.get(dataIndex).getLevel());
            intent.putExtra("SORT_BY", homeItems.get(dataIndex).getSortBy());
            intent.putExtra("SORT_DIR", homeItems.get(dataIndex).getSortDir());
            intent.putExtra("FILTER_LABEL", homeItems.get(dataIndex).getFilterLabel());
            startActivity(intent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder parentViewHolder, int position) {
            if (parentViewHolder instanceof SectionViewHolder) {
                // Position 0 is the header, so sections are shifted by one
                final int dataIndex = position - 1;
                SectionViewHolder viewHolder = (SectionViewHolder) parentViewHolder;

                viewHolder.titleView.setText(homeItems.get(dataIndex).getTitle());

                // Either starts the first page load for a section with no items or redraws the
                // items it already holds.
                viewHolder.itemsAdapter.setHomeEntity(homeItems.get(dataIndex));

                viewHolder.viewMoreButton.setText(appLevel.getLocalizedString(R.string.course_view_more, "course_view_more"));

                // The lambda captures dataIndex for this bind, so a recycled holder gets a fresh
                // listener with its new index.
                viewHolder.viewMoreButton.setOnClickListener(view -> openItemList(dataIndex, view));
            } else if (parentViewHolder instanceof HeaderViewHolder) {
                HeaderViewHolder viewHolder = (HeaderViewHolder) parentViewHolder;
                // Tags are fetched only while the adapter's list is empty, so rebinding the header
                // does not refetch them.
                viewHolder.tagsAdapter.loadIfEmpty();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            Context context = parent.getContext();
            if (position == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_header, parent, false);
                return new HeaderViewHolder(view);
            } else if (position == 1) {
                View view = LayoutInflater.from(context).inflate(R.layout.store_home_gridview_item, parent, false);
                return new SectionViewHolder(view);
            }
            return null;
        }
    }

    private interface CategoriesCallback {
        void onCategoriesLoaded(ArrayList<StoreCategoryEntity> categories);
    }

    private interface ProgressListener {
        void hideProgress();
    }

    /**
     * Drives the header's tag row: loads category tags in the background and opens
     * StoreCategoryActivity for a tapped tag.
     */
    private class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoriesCallback {
        private CategoryLoadTask task;
        private ArrayList<StoreCategoryEntity> categories = new ArrayList<>();

        private void openCategory(StoreCategoryEntity category, View view) {
            Intent intent = new Intent(getActivity(), StoreCategoryActivity.class);
            intent.putExtra("ITEM_TYPE", itemType);
            intent.putExtra("ITEM_LEVEL", category.getLevel());
            intent.putExtra("ITEM_TITLE", category.getTitle());
            intent.putExtra("QUERY_DATA", category.getQueryData());
            intent.putStringArrayListExtra("BREAD_CRUM", category.getBreadCrum());
            getActivity().startActivity(intent);
        }

        /**
         * Cancels any earlier task before starting a new one; AsyncTask skips onPostExecute for a
         * cancelled task, so only the latest result is appended.
         */
        private void loadCategories() {
            if (task != null) {
                task.cancel(true);
            }
            task = new CategoryLoadTask();
            task.setCallback(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        @Override
        public void onCategoriesLoaded(ArrayList<StoreCategoryEntity> categories) {
            addCategories(categories);
        }

        /**
         * Appends rather than replaces; a null list is ignored but the redraw still happens.
         */
        public void addCategories(ArrayList<StoreCategoryEntity> categories) {
            if (categories != null) {
                this.categories.addAll(categories);
            }
            notifyDataSetChanged();
        }

        /**
         * An empty result leaves the list empty, so the next header bind triggers another request.
         */
        public void loadIfEmpty() {
            if (categories.size() == 0) {
                loadCategories();
            }
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder parentViewHolder, int position) {
            CategoryViewHolder viewHolder = (CategoryViewHolder) parentViewHolder;
            StoreCategoryEntity category = categories.get(position);
            viewHolder.titleView.setText(category.getTitle());
            viewHolder.titleView.setOnClickListener((View view) -> {
                openCategory(category, view);
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_category_tags_view, parent, false);
            return new CategoryViewHolder(view);
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;

            public CategoryViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.store_category_tag_text);
            }
        }

        /**
         * Requests level-0 categories, then may drill one level down, returning level-2 tags with
         * a breadcrumb or, failing that, level-1 tags.
         */
        private class CategoryLoadTask extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {

            CategoriesCallback callback;

            private void setCallback(CategoriesCallback callback) {
                this.callback = callback;
            }

            @Override
            protected ArrayList<StoreCategoryEntity> doInBackground(String... params) {
                // Placeholder kept if the request throws; the body is parsed only when the status
                // code is 200.
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> qparams = new HashMap<>();
                // Starts empty, so the first request sends level "0" with queryData "{}".
                JSONObject queryJson = new JSONObject();
                qparams.put("type", itemType);
                qparams.put("queryData", queryJson.toString());
                qparams.put("level", "0");

                try {
                    response = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/categories/level/v2", qparams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                ArrayList<StoreCategoryEntity> categories = new ArrayList<>();
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray catArr = new JSONArray(response.getBody());
                        // With exactly one level-0 category, asks level 1 filtered by its filter1
                        // value. E.g. if that value is "A", queryData becomes {"...filter1":"A"},
                        // and each usable filter2 value becomes a level-2 tag with breadcrumb
                        // ["A"] and that query.
                        if (catArr.length() == 1) {
                            ArrayList<String> bc = new ArrayList<>();
                            bc.add(catArr.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            queryJson.put("galridex:resource.galridex:filter1", catArr.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            qparams.put("queryData", queryJson.toString());
                            qparams.put("level", "1");
                            ApiResponse resp = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/categories/level/v2", qparams);
                            if (resp.getStatusCode() == 200) {
                                // catArr is replaced only on a 200 reply. A non-200 reply leaves
                                // the level-0 array, so the loop below shows the single level-1
                                // tag; a 200 reply with no entries leads the loop over an empty
                                // array.
                                catArr = new JSONArray(resp.getBody());
                                if (catArr.length() >= 1) {
                                    for (int i = 0; i < catArr.length(); i++) {
                                        String tmpTitle = catArr.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter2");
                                        // Blank titles and the literal texts "{}" and "null" are
                                        // skipped.
                                        if (!tmpTitle.isEmpty() && tmpTitle != null && !tmpTitle.equals("{}") && !tmpTitle.equals("null")) {
                                            StoreCategoryEntity item = new StoreCategoryEntity();
                                            item.setTitle(tmpTitle);
                                            item.setBreadCrum(bc);
                                            item.setQueryData(queryJson.toString());
                                            item.setLevel(2);
                                            item.setCount(catArr.getJSONObject(i).getInt("count"));
                                            categories.add(item);
                                        }
                                    }
                                    return categories;
                                }

                            }

                        } else if (getResources().getString(R.string.packageName).contains("gate") || getResources().getString(R.string.packageName).contains("upsc")) {
                            String bc1 = "GATE";
                            if (getResources().getString(R.string.packageName).contains("upsc")) {
                                bc1 = "UPSC";
                            }
                            ArrayList<String> bc = new ArrayList<>();
                            bc.add(bc1);
                            queryJson.put("galridex:resource.galridex:filter1", bc1);
                            qparams.put("queryData", queryJson.toString());
                            qparams.put("level", "1");
                            ApiResponse resp = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/categories/level/v2", qparams);
                            if (resp.getStatusCode() == 200) {
                                catArr = new JSONArray(resp.getBody());
                                if (catArr.length() >= 1) {
                                    for (int i = 0; i < catArr.length(); i++) {
                                        String tmpTitle = catArr.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter2");
                                        if (!tmpTitle.isEmpty() && tmpTitle != null && !tmpTitle.equals("{}") && !tmpTitle.equals("null")) {
                                            StoreCategoryEntity item = new StoreCategoryEntity();
                                            item.setTitle(tmpTitle);
                                            item.setBreadCrum(bc);
                                            item.setQueryData(queryJson.toString());
                                            item.setLevel(2);
                                            item.setCount(catArr.getJSONObject(i).getInt("count"));
                                            categories.add(item);
                                        }
                                    }
                                    return categories;
                                }

                            }
                        }
                        // Fallback: each usable level-0 entry becomes a level-1 tag with an empty
                        // breadcrumb and empty query data.
                        for (int i = 0; i < catArr.length(); i++) {
                            String title = catArr.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            if (!title.isEmpty() && title != null && !title.equals("{}") && !title.equals("null")) {
                                StoreCategoryEntity item = new StoreCategoryEntity();
                                item.setTitle(title);
                                item.setBreadCrum(new ArrayList<>());
                                item.setQueryData("");
                                item.setLevel(1);
                                item.setCount(catArr.getJSONObject(i).getInt("count"));
                                categories.add(item);
                            }
                        }

                    } catch (Exception e) {
                        // A parse failure keeps whatever tags were built before it.
                        e.printStackTrace();
                    }
                }
                return categories;
            }

            @Override
            protected void onPostExecute(ArrayList<StoreCategoryEntity> categoryEntities) {
                if (callback != null) {
                    callback.onCategoriesLoaded(categoryEntities);
                }
            }
        }
    }

    private interface BooksCallback {
        void onBooksLoaded(ArrayList<BookEntity> books);
    }

    /**
     * Shows one section's products and pages them 12 at a time. bookList is the same list object
     * the current StoreHomeEntity returns, so loaded items stay with the entity.
     */
    private class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BooksCallback {
        private ArrayList<BookEntity> bookList;
        StoreHomeEntity homeEntity;
        private BookLoadTask loadTask;
        ProgressListener progressListener;

        private boolean isLastPosition(int position) {

            // True only for the final loaded row; binding it is what triggers the next page.
            if (bookList.size() - 1 == position) {
                return true;
            }

            return false;
        }

        private class BookViewHolder extends RecyclerView.ViewHolder {
            private TextView mrpView;
            private TextView priceView;
            private TextView thumbnailTitle;
            private TextView itemTitle;
            private TextView publisherView;
            private ImageView thumbnail;
            private ImageView overflowMenu;
            private ProgressBar progressBar;

            public BookViewHolder(View view) {
                super(view);
                mrpView = (TextView) view.findViewById(R.id.mrp_store_item);
                priceView = (TextView) view.findViewById(R.id.price_store_item);
                thumbnailTitle = (TextView) view.findViewById(R.id.thumbnail_title);
                itemTitle = (TextView) view.findViewById(R.id.store_item_title);
                publisherView = (TextView) view.findViewById(R.id.thumbnail_publisher);
                thumbnail = (ImageView) view.findViewById(R.id.img_store_item);
                overflowMenu = (ImageView) view.findViewById(R.id.store_item_overflow_menu);
                progressBar = (ProgressBar) view.findViewById(R.id.small_progress_bar);
                // The listener opens the overflow menu for the book stored as the view's tag in
                // onBindViewHolder.
                overflowMenu.setOnClickListener(new StoreMenuClickListener(activity));
            }
        }

        private void loadMoreBooks() {
            // The loading flag on the entity keeps a second bind of the last row from starting a
            // parallel request.
            if (homeEntity.isLoading()) {
                return;
            }

            // Loads only while the list holds at least skip + 12 items, i.e. the previous page
            // came back full. E.g. skip -12 with 0 items loads (sent skip becomes 0); 12 items
            // with skip 0 loads again with skip 12; if that page brings only 7, 19 < 24 and paging
            // stops. An empty list gets its first page only if skip is -12 or lower.
            if (bookList.size() >= (homeEntity.getSkip() + 12)) {
                homeEntity.setIsLoading(true);

                // Only a task for this same entity is cancelled; a task started for an earlier
                // section keeps running and adds its result to that section's own list.
                if (loadTask != null && loadTask.entity == homeEntity) {
                    loadTask.cancel(true);
                }
                loadTask = new BookLoadTask();
                loadTask.setCallback(this);
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }

        @Override
        public void onBooksLoaded(ArrayList<BookEntity> books) {
            if (books != null) {
                // bookList is the entity's list, so the append also updates the entity;
                // setItemList stores the same reference back.
                bookList.addAll(books);
                homeEntity.setItemList(bookList);
            }
            notifyDataSetChanged();
        }

        public void setHomeEntity(StoreHomeEntity homeEntity) {
            // Swaps to the new section's own list, dropping the previous section's rows from this
            // adapter.
            bookList = homeEntity.getItemList();
            this.homeEntity = homeEntity;
            if (bookList.size() == 0) {
                loadMoreBooks();
            } else {
                notifyDataSetChanged();
            }
        }

        void setProgressListener(ProgressListener listener) {
            progressListener = listener;
        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder parentViewHolder, int position) {
            BookViewHolder viewHolder = (BookViewHolder) parentViewHolder;
            // Binding the last row requests the next page and shows the row spinner if a load
            // started; binding any other row hides both the section spinner and this row's
            // spinner.
            if (isLastPosition(position) && !homeEntity.isLoading()) {
                loadMoreBooks();
                if (homeEntity.isLoading()) {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                progressListener.hideProgress();
                viewHolder.progressBar.setVisibility(View.GONE);
            }

            final BookEntity book = bookList.get(position);
            viewHolder.itemTitle.setText(book.getTitle());
            // Prices are compared as strings. E.g. MRP "500", price "400", discount "20" shows a
            // struck-through symbol+500 and symbol+400; discount "0" shows the MRP unstruck with
            // no price; MRP or price "0" shows only the localized "free" text. The strike flag is
            // cleared explicitly because holders are recycled.
            if (!book.getPrice().equals("0") && !book.getMrp().equals("0")) {
                double disc = Double.parseDouble(book.getDiscount());
                if (disc > 0) {
                    viewHolder.mrpView.setText(currencySymbol + book.getMrp());
                    viewHolder.mrpView.setPaintFlags(viewHolder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    viewHolder.priceView.setText(currencySymbol + book.getPrice());
                } else {
                    viewHolder.mrpView.setText(currencySymbol + book.getMrp());
                    viewHolder.mrpView.setPaintFlags(viewHolder.mrpView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    viewHolder.priceView.setText("");
                }
            } else {
                viewHolder.mrpView.setText("");
                viewHolder.mrpView.setPaintFlags(viewHolder.mrpView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                viewHolder.priceView.setText(appLevel.getLocalizedString(R.string.free, "free"));
            }
            // Glide loads the thumbnail into the recycled ImageView with a cross-fade.
            glide.load(book.getThumbnailUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.thumbnail);
            viewHolder.thumbnailTitle.setText(book.getTitle());
            // A non-empty question count replaces the publisher line with the localized
            // question-count text.
            if (book.getTotalQuestionCount() != null && book.getTotalQuestionCount().length() > 0) {
                viewHolder.publisherView.setText(appLevel.getFormattedLocalizedString(R.string.questionscount, "questionscount", bookList.get(position).getTotalQuestionCount()));
            } else {
                viewHolder.publisherView.setText(book.getPublisher());
            }

            viewHolder.overflowMenu.setTag(book);

            // The detail screen depends on the fragment's itemType; eBooks and packages pass the
            // book's web URL id, assessments pass the book entity itself.
            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemType.equalsIgnoreCase("eBooks")) {
                        Intent i = new Intent(activity, StoreBookDetailActivity.class);
                        i.putExtra("BOOK_WEB_URL", book.getWebUrlId());
                        activity.startActivity(i);
                    } else if (itemType.equalsIgnoreCase("packages")) {
                        Intent i = new Intent(activity, StorePackageDetailActivity.class);
                        i.putExtra("PACKAGE_URL", book.getWebUrlId());
                        activity.startActivity(i);
                    } else if (itemType.equalsIgnoreCase("assessments")) {
                        Intent i = new Intent(activity, StoreAssessmentDetailActivity.class);
                        i.putExtra("BOOK_Entity", book);
                        activity.startActivity(i);
                    }
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_grid_view_item, parent, false);
            return new BookViewHolder(view);
        }

        /**
         * Fetches one page of 12 products for the entity captured when the task is built, which
         * stays fixed even if the adapter later moves to another section.
         */
        private class BookLoadTask extends AsyncTask<String, String, ArrayList<BookEntity>> {

            BooksCallback callback;
            private final StoreHomeEntity entity = homeEntity;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                entity.setIsLoading(true);
                // skip is advanced before the request, so the value sent is the new one; e.g. skip
                // 0 becomes 12 and items 12–23 are asked for.
                entity.setSkip(entity.getSkip() + 12);
            }

            @Override
            protected ArrayList<BookEntity> doInBackground(String... p) {
                // Placeholder kept if the request throws; only a 200 reply is parsed.
                ApiResponse response = new ApiResponse("", AppUtils.sessionCounter);
                Map<String, String> params = new HashMap();
                params.put("queryData", entity.getQueryData());
                params.put("type", itemType);
                params.put("limit", "12");
                params.put("skip", "" + entity.getSkip());
                params.put("isVerticalFilters", "false");
                params.put("categoryLevel", "" + entity.getLevel());
                params.put("sortBy", entity.getSortBy());
                params.put("sortDir", entity.getSortDir());
                params.put("apiVersion", "6");
                if (country != null) {
                    params.put("country", country);
                }

                try {
                    response = ApiClient.sendGet("bs/organizations/" + ApplicationLevel.getInstance().getOrganisationId() + "/subFilters/v3", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                ArrayList<BookEntity> bookEntities = new ArrayList<>();
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.getBody());
                        JSONObject object1 = object.getJSONObject("sub-home");
                        JSONArray dataArr = object1.getJSONArray("data");
                        // Each object in "sub-home"."data" becomes a BookEntity through
                        // AppUtils.parseStoreProduct, using the same type and country as the
                        // request.
                        for (byte i = 0; i < dataArr.length(); i++) {
                            bookEntities.add(AppUtils.parseStoreProduct(dataArr.getJSONObject(i), itemType, country));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return bookEntities;
            }

            @Override
            protected void onPostExecute(ArrayList<BookEntity> list) {
                // Any section's first reply reveals the outer list and hides both the fragment
                // spinner and the adapter's current section spinner.
                recyclerView.setVisibility(View.VISIBLE);
                progressListener.hideProgress();
                progressBar.setVisibility(View.GONE);
                if (list == null) {
                    Toast.makeText(activity, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }

                if (entity.isLoading()) {
                    // Clearing the flag lets binding the last row trigger the next page.
                    entity.setIsLoading(false);
                }

                // If the adapter still shows this entity, the result goes through onBooksLoaded to
                // redraw; otherwise it is appended straight to the entity's list so the rows
                // appear when that section is bound again.
                if (callback != null && entity == homeEntity) {
                    callback.onBooksLoaded(list);
                } else if (list != null) {
                    ArrayList<BookEntity> items = entity.getItemList();
                    items.addAll(list);
                    entity.setItemList(items);
                }

            }

            void setCallback(BooksCallback callback) {
                this.callback = callback;
            }
        }
    }
}
