/*
 * Turns store items into RecyclerView rows whose layout and behaviour depend on the fragment's
 * storeType: "videos", "courses" or any other value. Binding the last row can start the next page
 * directly: it cancels the fragment's running load task and executes a new LoadStoreItemsTask,
 * while the static loadingMore flag blocks repeat requests. The buy and overflow views carry their
 * row position as a tag, and the click handlers read it at click time to find the entry in books.
 * Course stores route the buy tap through variant, single-click and subscription checks, and other
 * stores add the item to the library and refresh the options menu.
 */
package app.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ValidityVariant;
import com.galridex.reader.fragments.StoreItemsFragment;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.BookPurchaseHelper;
import com.galridex.reader.utility.LibraryAddHelper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class StoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Not final because addBooks creates it when it is null; the constructor keeps the caller's
     * list reference rather than a copy.
     */
    private ArrayList<BookEntity> books;
    private final Context context;
    private final ApplicationLevel appLevel;
    /**
     * Supplies storeType, the skip count, the running load task and the activity, so this adapter
     * only works while attached to that fragment.
     */
    private final StoreItemsFragment fragment;
    private final StoreItemListener listener;
    private final RequestManager glideManager;
    private final boolean showRatings;
    private final NumberFormat numberFormat;
    private final Drawable packageIcon;
    /**
     * Taken from the organisation currency code, or from the currency_symbol resource when that
     * code is empty; used as a direct prefix to price text.
     */
    private String currency;
    /**
     * Static and shared by every instance of this class; this class only sets it to true.
     */
    public static boolean loadingMore = false;

    public StoreListAdapter(Context context, ArrayList<BookEntity> books, StoreItemsFragment fragment, StoreItemListener listener) {
        this.books = books;
        this.context = context;
        glideManager = Glide.with(context);
        this.fragment = fragment;
        this.listener = listener;
        appLevel = ApplicationLevel.getInstance();
        packageIcon = context.getResources().getDrawable(R.drawable.ic_package_gray);
        AppSettingsStore settingsStore = AppSettingsStore.getInstance(context);
        showRatings = settingsStore.isOrganisationOptionEnabled("courseRatings");
        numberFormat = NumberFormat.getInstance();
        currency = settingsStore.getOrganisationCurrencyCode();
        // Resolving the fallback here means bind never builds price text with an empty prefix.
        if (currency.isEmpty()) currency = context.getResources().getString(R.string.currency_symbol);
    }

    /**
     * True only for the final index: with 12 entries, only position 11 matches.
     */
    private boolean isLastItem(int position) {
        return (books.size() - 1 == position);
    }

    /**
     * Example: with getSkip() 12, a list of 20 returns early, while a list of 24 passes and starts
     * a new page request.
     */
    private void loadMore() {
        // only fetch the next page once the list holds the fragment's skip count plus a full page of 12
        if (books.size() < fragment.getSkip() + 12) {
            return;
        }

        // Set before the task starts, so binds of the last row skip loadMore until code outside
        // this class clears the flag.
        loadingMore = true;

        // Cancelling with true allows the running task's thread to be interrupted before a new one
        // is started, so only the newest request keeps going.
        if (fragment.loadTask != null)
            fragment.loadTask.cancel(true);

        // Needs an instance of the fragment's inner class to create the task, hence the qualified
        // new.
        fragment.new LoadStoreItemsTask().execute();
    }

    @Override
    public int getItemCount() {
        // Unlike addBooks, this does not check for a null list.
        return books.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // This cast holds because onCreateViewHolder only ever returns a StoreItemViewHolder.
        StoreItemViewHolder gridHolder = (StoreItemViewHolder) holder;
        gridHolder.bind(books.get(position), position, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // storeType "videos" and "courses" are matched exactly here but case-insensitively in bind
        // and onBuyClick. The course layout switches on the same ebook-card resource string, and
        // every other type uses the generic list row.
        if (fragment.storeType.equals("videos"))
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_video_list_item, parent, false);
        else if (fragment.storeType.equals("courses")) {
            if (context.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true"))
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_course_list_item_ebookview, parent, false);
            else
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_course_list_item, parent, false);
        } else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_list_view_item, parent, false);
        return new StoreItemViewHolder(view);
    }

    public void addBooks(ArrayList<BookEntity> bookList) {

        if (books == null) books = new ArrayList<>();
        books.addAll(bookList);
        // A full refresh, so every visible row is bound again after each page.
        notifyDataSetChanged();

    }

    public interface StoreItemListener {
        void onBookClick(BookEntity book);
    }

    private class StoreItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailView;
        private final ImageView overflowMenu;
        private final TextView storeItemTitle;
        private final Button buyButton;
        private final TextView publisherView;
        private final TextView mrpView;
        private final TextView discountView;
        private final TextView thumbnailTitle;
        private final TextView thumbnailPublisher;
        private final RatingBar ratingBar;
        private final TextView ratingLabel;
        private final LinearLayout ratingsContainer;
        private final LinearLayout userCountContainer;
        private final TextView packageLabel;

        public StoreItemViewHolder(View view) {
            super(view);
            mrpView = (TextView) view.findViewById(R.id.mrp_store_item);
            publisherView = (TextView) view.findViewById(R.id.store_item_publisher);
            discountView = (TextView) view.findViewById(R.id.discount_store_item);
            buyButton = (Button) view.findViewById(R.id.price_store_item);
            thumbnailTitle = (TextView) view.findViewById(R.id.thumbnail_title);
            packageLabel = (TextView) view.findViewById(R.id.package_label);
            storeItemTitle = (TextView) view.findViewById(R.id.store_item_title);
            thumbnailPublisher = (TextView) view.findViewById(R.id.thumbnail_publisher);
            thumbnailView = (ImageView) view.findViewById(R.id.img_store_item);
            overflowMenu = (ImageView) view.findViewById(R.id.store_item_overflow_menu);
            userCountContainer = (LinearLayout) view.findViewById(R.id.user_count_container);
            ratingsContainer = (LinearLayout) view.findViewById(R.id.ratings_container);
            ratingBar = (RatingBar) view.findViewById(R.id.avg_rating_bar);
            ratingLabel = (TextView) view.findViewById(R.id.rating_label);
        }

        /**
         * The position comes from the tag set in bind, so the menu acts on whatever entry sits at
         * that index when tapped.
         */
        private void onOverflowClick(View view) {
            int position = (Integer) view.getTag();
            // Passes false, the anchor view for the menu, and the resolved currency to the helper.
            BookPurchaseHelper.showStoreOverflowMenu(books.get(position), context, false, view, currency);
        }

        private void onBuyClick(View view) {
            int position = (Integer) view.getTag();

            // For course stores the checks run in this order: variant detail screen, single-click
            // checkout, subscription, then a plain add.
            if (fragment.storeType.equalsIgnoreCase("courses")) {
                BookEntity book = books.get(position);

                // Variant products open the detail screen and return early, skipping every
                // purchase path.
                if (book.isProductVariant()) {
                    Intent intent = new Intent(context, StoreCourseDetailActivity.class);
                    intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
                    intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                    context.startActivity(intent);
                    return;
                }

                if (book.isSingleClickCheckout()) {
                    // Free means the price or MRP string equals "0" exactly; "0.00" takes the
                    // checkout path.
                    if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
                        BookPurchaseHelper.addBookToLibrary(book, context, true);
                    } else {
                        LibraryAddHelper.addToLibraryOrCheckout(book, context, true);
                    }
                } else if (book.isAllowSubscription()) {
                    // Looks only at the first product variant and its first validity variant: type
                    // "RECURRING" starts billing checkout, and any other type adds the course
                    // directly.
                    ProductVariant variant = book.getProductVariants().get(0);
                    ValidityVariant validity = variant.getValidityVariants().get(0);
                    if (validity.getSubscriptionType().equals("RECURRING")) {
                        BookPurchaseHelper.startBillingCheckout(context, book);
                    } else {
                        BookPurchaseHelper.addBookToLibrary(book, context, true);
                    }
                } else {
                    BookPurchaseHelper.addBookToLibrary(book, context, true);
                }
            } else {
                // Stores other than courses call the helper with false, then invalidate the
                // activity's options menu so it is rebuilt.
                BookPurchaseHelper.addBookToLibrary(books.get(position), context, false);
                fragment.getActivity().invalidateOptionsMenu();
            }
        }

        public void bind(final BookEntity book, int position, final StoreItemListener listener) {
            if (isLastItem(position) && !loadingMore) {
                loadMore();
            }
            // Only some layouts contain the overflow icon, so a null lookup just skips this step.
            if (overflowMenu != null) {
                overflowMenu.setTag(position);
                // The tag is refreshed on every bind because the holder may now show a different
                // position.
                overflowMenu.setOnClickListener(this::onOverflowClick);
            }

            storeItemTitle.setText(book.getTitle());

            // Only course stores get the package ribbon and course-count line. Other stores always
            // show the publisher and hide the ribbon, but leave any compound drawable as it is.
            if (fragment.storeType.equalsIgnoreCase("courses")) {
                if (book.getCourseType().equalsIgnoreCase("package")) {
                    if (book.isHidePackageRibbon()) {
                        packageLabel.setVisibility(View.GONE);
                    } else {
                        packageLabel.setVisibility(View.VISIBLE);
                    }

                    String text = appLevel.getFormattedLocalizedString(R.string.course_count, "course_count", book.getCourseCountInPackage());
                    publisherView.setText(text);
                    publisherView.setCompoundDrawablesWithIntrinsicBounds(packageIcon, null, null, null);
                    publisherView.setCompoundDrawablePadding(5);
                } else {
                    packageLabel.setVisibility(View.GONE);
                    publisherView.setText(book.getPublisher());
                    publisherView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    publisherView.setCompoundDrawablePadding(0);
                }
            } else {
                publisherView.setText(book.getPublisher());
                packageLabel.setVisibility(View.GONE);
            }

            // Stays 0 if parsing throws ParseException, so an unparsable discount is shown as no
            // discount.
            double discount = 0.0;
            try {
                discount = numberFormat.parse(book.getDiscount()).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // With a pre-tax price, the button is always visible and shows that price. Without
            // one, visibility depends on the pricing-plan flag further down.
            if (book.getPriceWithoutTax() != null) {
                buyButton.setVisibility(View.VISIBLE);
                if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
                    mrpView.setText("");
                    mrpView.setPaintFlags(mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    discountView.setText("");
                    buyButton.setText(appLevel.getLocalizedString(R.string.add, "add"));
                } else {
                    // Discounted: the MRP is struck through with no percentage, and the button
                    // charges the pre-tax price.
                    if (discount > 0) {
                        mrpView.setText(currency + book.getMrp());
                        mrpView.setPaintFlags(mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        discountView.setText("");
                        buyButton.setText(appLevel.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currency, book.getPriceWithoutTax()));
                    } else {
                        mrpView.setText("");
                        discountView.setText("");
                        buyButton.setText(appLevel.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currency, book.getPriceWithoutTax()));
                    }
                }
            } else {
                if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
                    mrpView.setText("");
                    mrpView.setPaintFlags(mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    discountView.setText("");
                    buyButton.setText(appLevel.getLocalizedString(R.string.free, "free"));
                } else {
                    // Example: MRP "500", price "400", discount "19.6", currency "$". The MRP
                    // shows "$500" struck through, the discount reads "(20% off)", and the button
                    // is formatted with "$" and "400".
                    if (discount > 0) {
                        mrpView.setText(currency + book.getMrp());
                        mrpView.setPaintFlags(mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        discountView.setText("(" + Math.round(discount) + "% off)");
                        buyButton.setText(appLevel.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currency, book.getPrice()));
                    } else {
                        // With no discount, the MRP text is cleared and the button charges the
                        // MRP.
                        mrpView.setText("");
                        mrpView.setPaintFlags(mrpView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        discountView.setText("");
                        buyButton.setText(appLevel.getFormattedLocalizedString(R.string.buy_button_lable, "buy_button_lable", currency, book.getMrp()));
                    }
                }

                if (book.isPricingPlanAdded()) {
                    buyButton.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space, so rows with and
                    // without a pricing plan line up.
                    buyButton.setVisibility(View.INVISIBLE);
                }
            }

            // Ratings need all three: the organisation option, reviews allowed on the entry, and
            // at least one rating. The rating string is parsed as a float for the bar.
            if (showRatings && book.isAllowReview() && book.getTotalRatings() > 0) {
                ratingLabel.setText(appLevel.getFormattedLocalizedString(R.string.rating_lable, "rating_lable", book.getRating(), book.getTotalRatings()));
                ratingBar.setRating(Float.parseFloat(book.getRating()));
                ratingsContainer.setVisibility(View.VISIBLE);
            } else {
                ratingsContainer.setVisibility(View.GONE);
            }

            // Glide cross-fades the cover in and shows bg_course_cover if loading fails; into()
            // replaces any earlier request on the recycled view.
            glideManager.load(book.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(thumbnailView);

            // In course stores with users, the two thumbnail text views hold the user and
            // discussion counts. Otherwise they hold the title and either the formatted question
            // count or, when that is null or empty, the publisher.
            if (fragment.storeType.equalsIgnoreCase("courses") && book.getUserCount() > 0) {
                thumbnailTitle.setText(String.valueOf(book.getUserCount()));
                thumbnailPublisher.setText(String.valueOf(book.getDiscussionCount()));

                userCountContainer.setVisibility(View.VISIBLE);
            } else {
                userCountContainer.setVisibility(View.GONE);
                thumbnailTitle.setText(book.getTitle());

                if (book.getTotalQuestionCount() != null && book.getTotalQuestionCount().length() > 0)
                    thumbnailPublisher.setText(appLevel.getFormattedLocalizedString(R.string.questionscount, "questionscount", book.getTotalQuestionCount()));
                else
                    thumbnailPublisher.setText(book.getPublisher());
            }

            // The tag is refreshed on every bind so that onBuyClick finds the entry now shown in
            // this recycled row.
            buyButton.setTag(position);

            buyButton.setOnClickListener(this::onBuyClick);

            // Listeners are assigned again on every bind to capture this row's entry; the
            // thumbnail and the whole row share the same click callback.
            thumbnailView.setOnClickListener((v) -> listener.onBookClick(book));

            itemView.setOnClickListener((v) -> listener.onBookClick(book));
        }
    }
}
